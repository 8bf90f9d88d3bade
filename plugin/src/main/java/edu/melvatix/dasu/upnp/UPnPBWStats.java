/*
 * Keeps a single shared history of router bandwidth samples, newest first, and derives rates from
 * it. Callers push samples through add, which stores each at the front and remembers the first one
 * as a baseline. It then drops the oldest entry past the cap, notifies registered listeners and
 * refreshes the status text. Query methods select samples by timestamp and turn adjacent pairs
 * into bytes-per-second figures, either as a percentile or as a maximum.
 */
package edu.melvatix.dasu.upnp;

import com.azureus.plugins.aznetmon.main.DataListener;

import edu.melvatix.dasu.util.Util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.math.stat.univariate.rank.Percentile;

/**
 *  The UPnPBwStats class keeps a running table of the last X BWMeasurements from
 *  the UPnPBanwidthPerformer. UPnPBWStats is a static class that can only
 *  be referenced using the static function getInstance()
 */
public class UPnPBWStats {
	public static long INTERVAL = 30 * 1000; // in Milliseconds
	/**
	 * Cap on history length; add trims back to it after each insert.
	 */
	public static int MAX_NUM_ENTRIES = 100;
	public static final String PLUGIN_MAP_NAME = "plugin.versionserver.data";
	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static UPnPBWStats instance = new UPnPBWStats(INTERVAL);
	/**
	 * Newest first because add inserts at index 0, so the last index holds the oldest sample.
	 */
	private List<UPnPBWData> bwMeasurementDataList;
	private List dataListeners;
	/**
	 * Copy of the first sample ever added; it is set once and survives that sample being trimmed
	 * from the list.
	 */
	private UPnPBWData baseBWData = null;
	private String status;

	public static synchronized UPnPBWStats getInstance() {
		return instance;
	}

	private UPnPBWStats(long interval) {
		bwMeasurementDataList = new ArrayList<UPnPBWData>();
		dataListeners = new ArrayList();
		status = "Initial data is zero. Collection is 10 min interval.";
	}

	public void setStatus(String _status) {
		status = _status;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * The baseline copies the timestamp and counters only. Listeners are notified after trimming,
	 * so they see the capped list.
	 */
	public void add(UPnPBWData d) {
		bwMeasurementDataList.add(0, d);
		if (baseBWData == null) {
			baseBWData = new UPnPBWData(d.timeRecorded, d.totalBytesSent,
					d.totalBytesReceived, d.numberOfActiveConnections,
					d.totalPacketsSent, d.totalPacketsReceived, d.uptime);
		}
		// Removing one entry restores the cap as long as MAX_NUM_ENTRIES is not lowered between
		// calls.
		if (bwMeasurementDataList.size() > MAX_NUM_ENTRIES)
			bwMeasurementDataList.remove(bwMeasurementDataList.size() - 1);
		update();
		setStatus("Last measurement at " + Util.currentGMTTime() + ". Next update in " + (INTERVAL/1000) + " minutes");
	}
	
	public UPnPBWData getMostRecent() {
		if (bwMeasurementDataList.size() > 0)
			return bwMeasurementDataList.get(0);
		return null;
	}
	
	public UPnPBWData getBaseBWData() { return baseBWData; }

	/**
	 * Scans from oldest to newest and returns the first sample inside the window, or null. Integer
	 * division makes the window just under 6 s: a 5999 ms gap gives 5 and matches, while 6000 ms
	 * gives 6 and does not.
	 */
	public UPnPBWData getValAroundTime(long time) {
		UPnPBWData bwData = null;
		if (bwMeasurementDataList.size() > 0) {
			for (int i = bwMeasurementDataList.size() - 1; i >= 0; i--) {
				if (Math.abs(bwMeasurementDataList.get(i).timeRecorded - time)
						/ 1000 <= 5) {
					bwData = bwMeasurementDataList.get(i);
					return bwData;
				}
			}
		}
		return bwData;
	}

	/**
	 * When nothing is available, this returns one default sample stamped now with counters of -1
	 * rather than an empty array.
	 */
	public UPnPBWData[] getMostRecent(int n) {
		int size = this.bwMeasurementDataList.size();
		if (n < size) {
			size = n;
		}
		if (size == 0) {
			UPnPBWData[] def = new UPnPBWData[1];
			def[0] = new UPnPBWData();
			return def;
		} else {
			UPnPBWData[] retVal = new UPnPBWData[size];
			for (int i = 0; i < size; i++) {
				retVal[i] = this.bwMeasurementDataList.get(i);
			}
			return retVal;
		}
	}

	/**
	 * Bounds are inclusive, and the newest-first order is kept, which the rate methods rely on
	 * when pairing entry i with the older entry i+1.
	 */
	private ArrayList<UPnPBWData> getDataBetween(long first, long last) {
		ArrayList<UPnPBWData> retVal = new ArrayList<UPnPBWData>();
		Iterator<UPnPBWData> iter = this.bwMeasurementDataList.iterator();
		while (iter.hasNext()) {
			UPnPBWData data = iter.next();
			if (data.timeRecorded >= first && data.timeRecorded <= last) {
				retVal.add(data);
			}
		}
		return retVal;
	}
	
	/**
	 * Each pair gives bytes per millisecond, and the factor of 1000 turns the result into bytes
	 * per second. Example: 60000 more bytes over 30000 ms gives 2 bytes/ms, so 2000 B/s. The
	 * commons-math Percentile needs a percentile in (0, 100]; with fewer than two samples the
	 * array is empty and evaluate returns NaN.
	 */
	public Double getPercentileUploadBetween(long first, long last, float percentile) {
		ArrayList<UPnPBWData> vals = this.getDataBetween(first, last);
		double[] v = new double[Math.max(vals.size() - 1, 0)];
		Double currSent = 0.0;
		Long currTimeSpan = 1L;
		for (int i = 0; i < vals.size()-1; i++) {
			currSent = (double) (vals.get(i).totalBytesSent - vals.get(i+1).totalBytesSent);
			currTimeSpan = vals.get(i).timeRecorded - vals.get(i+1).timeRecorded;
			v[i] = currSent / (double) currTimeSpan;
		}
		Percentile pt = new Percentile();
		pt.setPercentile(percentile);
		return 1000 * pt.evaluate(v);
	}
	
	public Double getPercentileDownloadBetween(long first, long last, float percentile) {
		ArrayList<UPnPBWData> vals = this.getDataBetween(first, last);
		double[] v = new double[Math.max(vals.size() - 1, 0)];
		Double currReceived = 0.0;
		Long currTimeSpan = 1L;
		for (int i = 0; i < vals.size()-1; i++) {
			currReceived = (double) (vals.get(i).totalBytesReceived - vals.get(i+1).totalBytesReceived);
			currTimeSpan = vals.get(i).timeRecorded - vals.get(i+1).timeRecorded;
			v[i] = currReceived / (double) currTimeSpan;
		}
		Percentile pt = new Percentile();
		pt.setPercentile(percentile);
		return 1000 * pt.evaluate(v);
	}
	
	/**
	 * Pairs with equal timestamps are skipped to avoid dividing by zero. Because ret starts at -1,
	 * fewer than two samples yield -1000.
	 */
	public Double getFastestUploadBetween(long first, long last) {
		ArrayList<UPnPBWData> vals = this.getDataBetween(first, last);
		Long timeSpan = 1L;
		Double currSent = 0.0;
		Long currTimeSpan = 1L;
		Double ret = new Double(-1);
		for (int i = 0; i < vals.size()-1; i++) {
			currSent = (double) (vals.get(i).totalBytesSent - vals.get(i+1).totalBytesSent);
			currTimeSpan = vals.get(i).timeRecorded - vals.get(i+1).timeRecorded;
			if ((currTimeSpan != 0) && (timeSpan != 0) && (currSent / currTimeSpan > ret)) {
				ret = currSent / (double) currTimeSpan;
			}
		}
		return ret * 1000;
	}
	
	/**
	 * Same as the upload version, using the received counter.
	 */
	public Double getFastestDownloadBetween(long first, long last) {
		ArrayList<UPnPBWData> vals = this.getDataBetween(first, last);
		Long timeSpan = 1L;
		Double currReceived = 0.0;
		Long currTimeSpan = 1L;
		Double ret = new Double(-1);
		for (int i = 0; i < vals.size()-1; i++) {
			currReceived = (double) (vals.get(i).totalBytesReceived - vals.get(i+1).totalBytesReceived);
			currTimeSpan = vals.get(i).timeRecorded - vals.get(i+1).timeRecorded;
			if ((currTimeSpan != 0) && (timeSpan != 0) && (currReceived / currTimeSpan > ret)) {
				ret = currReceived / (double) currTimeSpan;
			}
		}
		return ret * 1000;
	}

	/**
	 * The size is read once, so a listener added during this loop is not called in this pass.
	 */
	public synchronized void update() {
		DataListener dl;
		final int size = this.dataListeners.size();
		for (int i = 0; i < size; i++) {
			dl = (DataListener) dataListeners.get(i);
			dl.update();
		}
	}

	public String toString() {
		String ret = new String();
		Iterator<UPnPBWData> iter = this.bwMeasurementDataList.iterator();
		while (iter.hasNext()) {
			UPnPBWData data = iter.next();
			ret = ret.concat(data.toString());
		}
		return ret;
	}

	/**
	 * The UPnPBWData class is initialized by the UPnPBanwidthPerformer and
	 * contains information from a single bandwidth measurement
	 */
	public static class UPnPBWData {
		public long timeRecorded = 0;
		public String msg = "";

		/**
		 * Cumulative device counters; -1 means the value was not reported or not parsed.
		 */
		public long totalBytesSent = -1;
		public long totalBytesReceived = -1;
		public long numberOfActiveConnections = -1;
		public long totalPacketsSent = -1;
		public long totalPacketsReceived = -1;
		public long uptime = -1;
		/**
		 * Filled in by calculate; they stay 0 when it gets no previous sample.
		 */
		public long deltaTime = 0;
		public long deltaBytesSent = 0;
		public long deltaBytesReceived = 0;

		public boolean isDebugMode = false;
		public String[] debugLines = null;

		public UPnPBWData() {
			this.timeRecorded = Util.currentGMTTime();
		}

		public UPnPBWData(long sent, long received, long numberOfActiveConnections, long totalPacketsSent,
	    		long totalPacketsReceived, long uptime) {
			this.timeRecorded = Util.currentGMTTime();
			this.totalBytesSent = sent;
			this.totalBytesReceived = received;
			this.numberOfActiveConnections = numberOfActiveConnections;
			this.totalPacketsSent = totalPacketsSent;
			this.totalPacketsReceived = totalPacketsReceived;
			this.uptime = uptime;
		}
		
		public UPnPBWData(long timeRecorded, long sent, long received, long numberOfActiveConnections, long totalPacketsSent,
	    		long totalPacketsReceived, long uptime) {
			this.timeRecorded = timeRecorded;
			this.totalBytesSent = sent;
			this.totalBytesReceived = received;
			this.totalBytesReceived = received;
			this.numberOfActiveConnections = numberOfActiveConnections;
			this.totalPacketsSent = totalPacketsSent;
			this.totalPacketsReceived = totalPacketsReceived;
			this.uptime = uptime;
		}

		public UPnPBWData(String _msg) {
			msg = _msg;
		}
		
		/**
		 * prev should be the older sample. Example: 1000 bytes sent at t=0, then 4000 at t=30000,
		 * gives deltaBytesSent 3000 and deltaTime 30000.
		 */
		public void calculate(UPnPBWData prev) {
			if (prev != null) {
				this.deltaTime = (this.timeRecorded - prev.timeRecorded);
				this.deltaBytesSent = (this.totalBytesSent - prev.totalBytesSent);
				this.deltaBytesReceived = (this.totalBytesReceived - prev.totalBytesReceived);				
			}
		}

		/**
		 * Reflects over the public fields; only debugLines can be skipped as null, since primitive
		 * fields are boxed.
		 */
		public String toString() {

			String ret = "UPnPBWData: <";
			try {
				for (Field f : this.getClass().getFields()) {
					if (f.get(this) != null)
						ret = ret.concat(f.getName() + ": "
								+ f.get(this).toString() + " ");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			ret = ret.concat(">");
			return ret;
		}
	}
}
