// Stand-in for the host's API: formatting of byte counts.
package org.gudy.azureus2.core3.util;

public class DisplayFormatters {
	private static final String[] UNITS = { "B", "KiB", "MiB", "GiB", "TiB" };

	/** e.g. 1536 gives "1.5 KiB/s". */
	public static String formatByteCountToKiBEtcPerSec(long n) {
		double v = n;
		int u = 0;
		while (Math.abs(v) >= 1024 && u < UNITS.length - 1) { v /= 1024; u++; }
		return (u == 0 ? String.valueOf(n) : String.format("%.1f", v)) + " " + UNITS[u] + "/s";
	}
}
