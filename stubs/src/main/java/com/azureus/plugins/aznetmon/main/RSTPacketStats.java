// Stand-in for the host's network-monitor plug-in.
package com.azureus.plugins.aznetmon.main;

import java.util.ArrayList;
import java.util.List;

/**
 * Newest-first table of the last TCP counter samples; the first sample ever added is kept as the
 * baseline.
 */
public class RSTPacketStats {
	public static long INTERVAL = 30 * 1000; // in milliseconds
	public static int MAX_NUM_ENTRIES = 100;
	private static RSTPacketStats instance = new RSTPacketStats();
	private final List<RSTPacketData> data = new ArrayList<RSTPacketData>();
	private RSTPacketData baseRSTData = null;

	public static synchronized RSTPacketStats getInstance() {
		return instance;
	}

	public synchronized void add(RSTPacketData d) {
		data.add(0, d);
		if (baseRSTData == null) baseRSTData = d;
		if (data.size() > MAX_NUM_ENTRIES) data.remove(data.size() - 1);
	}

	public synchronized RSTPacketData getMostRecent() {
		return data.isEmpty() ? null : data.get(0);
	}

	public RSTPacketData getBaseRSTData() {
		return baseRSTData;
	}

	/**
	 * One reading of the TCP counters; -1 means not read.
	 */
	public static class RSTPacketData {
		public long timestamp = System.currentTimeMillis();
		public int nConnReset = -1;
		public int nCurrentOpen = -1;
		public int nPassiveOpens = -1;
		public int nActiveOpens = -1;
		public int nFailedConnAttempt = -1;

		public String toString() {
			return "RSTPacketData: <" + timestamp + " reset: " + nConnReset + " current: " + nCurrentOpen
					+ " passive: " + nPassiveOpens + " active: " + nActiveOpens + " failed: " + nFailedConnAttempt + ">";
		}
	}
}
