/*
 * Resolves queued names at a DNS server and publishes each outcome as a fact. The worker loop in
 * DasuQueuedProbeModule hands each subtask to probeIp, which takes the server, record type and
 * options from the subtask's params, sends one query and builds a FactDnsProbeResult from the
 * reply, the timeout or the error. On every path the result is reported, the lookup is counted
 * against the server in Statistics, and the result is returned, so the worker also queues it under
 * its looked-up name.
 */
package edu.melvatix.dasu.dynamic.measurement;

import edu.melvatix.dasu.drools.FactDnsTimeout;
import edu.melvatix.dasu.dynamic.drools.FactDnsProbeResult;
import edu.melvatix.dasu.measurement.tasks.ProbeTask.ProbeSubTask;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.util.Util;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/**
 * Worker thread that resolves each queued name (pst.ipAddress) at a DNS server and publishes the
 * reply as a FactDnsProbeResult. Optional params: "server" (default: the first of
 * getMyDnsServers()), "type" (default "A"), "options" (recorded). A timeout also gives a
 * FactDnsTimeout.
 */
public class DasuDnsModule extends DasuQueuedProbeModule<FactDnsProbeResult> {

	public DasuDnsModule() {
		super("DasuDnsModule");
	}

	/**
	 * One list: the DNS servers this machine is set to use, in their order (system property
	 * dasu.dns.server replaces them).
	 */
	public ArrayList<ArrayList<String>> getMyDnsServers() {
		ArrayList<String> servers = new ArrayList<String>();
		// When the system property is set it gives the only server; otherwise the resolver's
		// current configuration is read, and a null from it leaves the list empty.
		String[] configured = System.getProperty("dasu.dns.server") != null
				? new String[] { System.getProperty("dasu.dns.server") } : ResolverConfig.getCurrentConfig().servers();
		if (configured != null)
			servers.addAll(Arrays.asList(configured));
		ArrayList<ArrayList<String>> ret = new ArrayList<ArrayList<String>>();
		ret.add(servers);
		return ret;
	}

	private static String param(ProbeSubTask pst, String key, String def) {
		return pst.params != null && pst.params.get(key) != null ? pst.params.get(key).toString() : def;
	}

	@Override
	protected Object probeIp(ProbeSubTask pst) {
		if (!isActive()) {
			return null;
		}
		ArrayList<String> mine = getMyDnsServers().get(0);
		// With no configured server and no "server" param, the query goes to 127.0.0.1.
		String server = param(pst, "server", mine.isEmpty() ? "127.0.0.1" : mine.get(0));
		String type = param(pst, "type", "A");
		String options = param(pst, "options", null);
		int taskId = pst.taskId == null ? -1 : pst.taskId;
		// Starts as an empty message so that the error path below still has a message to record
		// when building the real query throws.
		Message query = new Message();
		FactDnsProbeResult ret;
		long start = Util.currentTimeMillis();
		try {
			// The name is made absolute against the root; a name or type that fails to parse
			// throws here and lands in the outer catch.
			query = Message.newQuery(Record.newRecord(Name.fromString(pst.ipAddress, Name.root), Type.value(type), DClass.IN));
			// The port comes from the dasu.dns.port property, else the standard DNS port 53.
			SimpleResolver res = Util.getResolver(server, Integer.getInteger("dasu.dns.port", SimpleResolver.DEFAULT_PORT));
			try {
				// Restarting the clock here keeps resolver setup out of the measured time, so only
				// send-to-reply is timed.
				start = Util.currentTimeMillis();
				Message resp = res.send(query);
				ret = new FactDnsProbeResult(server, pst.ipAddress, options, start, resp, Util.currentTimeMillis(), type, taskId);
				// A reply still counts as failed when its rcode is anything but NOERROR, e.g.
				// NXDOMAIN.
				ret.failed = resp.getRcode() != Rcode.NOERROR;
			} catch (SocketTimeoutException e) {
				long end = Util.currentTimeMillis();
				LOGGER.info("DNS: timeout: " + server + " " + pst.ipAddress);
				// A timeout is reported twice: first as a FactDnsTimeout with the resolver's
				// address, then as the ordinary result below, flagged failed and timeout, which
				// carries the query in place of a reply.
				reportProbeResult(new FactDnsTimeout(server, start, end, true, res.getAddress().getAddress().getHostAddress()));
				ret = new FactDnsProbeResult(server, pst.ipAddress, options, start, query, end, type, taskId);
				ret.failed = true;
				ret.timeout = true;
			}
		} catch (Exception e) {
			LOGGER.info("DNS: ERROR: " + server + " " + pst.ipAddress + " " + e);
			ret = new FactDnsProbeResult(server, pst.ipAddress, options, start, query, Util.currentTimeMillis(), type, taskId);
			ret.failed = true;
		}
		ret.setTarget(pst.target);
		// Counted on every path, failures included.
		Statistics.getInstance().addDnsForLookup(server);
		reportProbeResult(ret);
		return ret;
	}

	@Override
	protected String resultKey(FactDnsProbeResult result) {
		// The looked-up name is the key that proccessResult hands on with this result.
		return result.toLookup;
	}
}
