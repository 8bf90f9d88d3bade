// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

public class Utilities {
	private static final String OS = System.getProperty("os.name", "").toLowerCase();
	/** Stand-in: when set, getPublicAddress returns this instead of the machine's own address. */
	public static volatile InetAddress publicAddress;

	private final LocaleUtilities locale;

	public Utilities(ClassLoader pluginLoader) { locale = new LocaleUtilities(pluginLoader); }

	public boolean isWindows() { return OS.startsWith("windows"); }
	public boolean isOSX() { return OS.startsWith("mac"); }
	public boolean isLinux() { return OS.contains("linux"); }

	public LocaleUtilities getLocaleUtilities() { return locale; }

	/** Negative, zero or positive as v1 is lower than, equal to or higher than v2 ("2.5.0.2" style). */
	public int compareVersions(String v1, String v2) {
		String[] a = v1.split("[._]"), b = v2.split("[._]");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			String x = i < a.length ? a[i] : "0", y = i < b.length ? b[i] : "0";
			int c;
			try {
				c = Long.compare(Long.parseLong(x), Long.parseLong(y));
			} catch (NumberFormatException e) {
				c = x.compareTo(y);
			}
			if (c != 0) return c;
		}
		return 0;
	}

	/** This machine's address: the first non-loopback IPv4 address of an interface that is up, else loopback. */
	public InetAddress getPublicAddress() {
		// The host asks an outside server for the address others see; this stub looks only at
		// local interfaces, so behind NAT the two differ.
		if (publicAddress != null) return publicAddress;
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) continue;
				for (InetAddress a : Collections.list(ni.getInetAddresses()))
					if (a instanceof Inet4Address && !a.isLinkLocalAddress()) return a;
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		try {
			return InetAddress.getByAddress(InetAddress.getLoopbackAddress().getAddress()); // no host name, as the host's addresses
		} catch (UnknownHostException e) {
			throw new IllegalStateException(e);
		}
	}

	public UTTimer createTimer(String name) { return new UTTimer(name, false); }

	public UTTimer createTimer(String name, boolean lowPriority) { return new UTTimer(name, lowPriority); }

	/** Runs target on a new daemon thread called name. */
	public void createThread(String name, Runnable target) {
		Thread t = new Thread(target, name);
		t.setDaemon(true);
		t.start();
	}
}
