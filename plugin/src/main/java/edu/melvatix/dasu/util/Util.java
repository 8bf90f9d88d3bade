package edu.melvatix.dasu.util;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.measurement.DasuProbeModule;

import java.nio.ByteBuffer;
import java.util.TimeZone;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.ReverseMap;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/**
 * Static helpers: clocks, address checks and DNS lookups.
 */
public final class Util {
	/** Dasu (NTP) time minus the local clock, in milliseconds. */
	public static long dasuTimeOffset = 0;

	/** Callback for asynchronous pings; a negative rtt means the ping failed. */
	public interface PingResponse {
		public void response(double rtt);
	}

	private Util() {}

	public static void setDasuTimeOffset(long offset) {
		dasuTimeOffset = offset;
	}

	/** The user's clock (UTC milliseconds). */
	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	/** The user's clock corrected by the NTP offset (UTC milliseconds). */
	public static long currentGMTTime() {
		// The offset only shifts the local clock. For example, a local clock 1,000 ms behind NTP
		// has an offset of +1000.
		return System.currentTimeMillis() + dasuTimeOffset;
	}

	/** The corrected clock shifted into the local time zone. */
	public static long currentDasuTime() {
		long gmt = currentGMTTime();
		// getOffset includes daylight saving at that instant, so UTC+1 adds 3,600,000 ms. The
		// result is a local wall-clock count, not a UTC epoch.
		return gmt + TimeZone.getDefault().getOffset(gmt);
	}

	public static boolean isValidIp(String ip) {
		return ip != null && DasuProbeModule.isValidIp(ip);
	}

	public static boolean isNumeric(String s) {
		// Accepts forms such as "-3" and "2.5". Rejects "+3", ".5", "1." and "1e3".
		return s != null && s.matches("-?\\d+(\\.\\d+)?");
	}

	/** 8 big-endian bytes. */
	public static byte[] convertLong(long l) {
		return ByteBuffer.allocate(8).putLong(l).array();
	}

	/**
	 * Builds the resolver for Dasu's DNS queries: the server in the system property dasu.dns.server
	 * ("host" or "host:port"), else the system's; the timeout is the configured DNS timeout.
	 */
	public static SimpleResolver getResolver() throws Exception {
		return getResolver(System.getProperty("dasu.dns.server"), SimpleResolver.DEFAULT_PORT);
	}

	/**
	 * A resolver asking server ("host" or "host:port"; null for the system's), at defaultPort when
	 * it names none, with the configured DNS timeout.
	 */
	public static SimpleResolver getResolver(String server, int defaultPort) throws Exception {
		// Only one colon followed by digits counts as host:port. A string with several colons,
		// such as an IPv6 literal, is passed whole and gets defaultPort.
		boolean hostPort = server != null && server.matches("[^:]+:\\d+");
		SimpleResolver res = new SimpleResolver(hostPort ? server.substring(0, server.indexOf(':')) : server);
		// A port too large for an int makes parseInt throw NumberFormatException.
		res.setPort(hostPort ? Integer.parseInt(server.substring(server.indexOf(':') + 1)) : defaultPort);
		res.setTimeout(DasuConfiguration.getInstance().getDnsTimeout());
		return res;
	}

	/**
	 * A dig-like lookup: {"-x", ip} asks for the PTR record of ip, {name[, type]} for the given
	 * type (A by default). Returns null on any failure, never throws.
	 */
	public static Record[] doLookup(String[] args) {
		try {
			Lookup l;
			if (args[0].equals("-x")) {
				l = new Lookup(ReverseMap.fromAddress(args[1]), Type.PTR);
			} else {
				l = new Lookup(Name.fromString(args[0], Name.root),
						args.length > 1 ? Type.value(args[1]) : Type.A);
			}
			l.setResolver(getResolver());
			Record[] records = l.run();
			// A lookup that completes without success returns null, the same as an exception, so
			// callers cannot tell the two apart.
			return l.getResult() == Lookup.SUCCESSFUL ? records : null;
		} catch (Throwable e) {
			return null;
		}
	}
}
