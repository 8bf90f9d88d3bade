package edu.melvatix.dasu.netstat;

import edu.melvatix.dasu.util.Util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math.stat.univariate.rank.Percentile;

/**
 * Newest-first table of the last MAX_NUM_ENTRIES interface byte counters read by
 * NetstatBanwidthPerformer; the first sample is kept as the baseline. Rates are in bytes/s.
 */
public class NetstatBWStats {
	/**
	 * Public and not final, so the cap can be reassigned; add applies it on its next call.
	 */
	public static int MAX_NUM_ENTRIES = 100;
	private static NetstatBWStats instance = new NetstatBWStats();
	private final List<NetstatBWData> bwMeasurementDataList = new ArrayList<NetstatBWData>();
	private NetstatBWData baseBWData = null;

	public static synchronized NetstatBWStats getInstance() {
		return instance;
	}

	private NetstatBWStats() {
	}

	public synchronized void add(NetstatBWData d) {
		// Index 0 is always the newest sample; getRatesBetween relies on this order to get
		// positive spans.
		bwMeasurementDataList.add(0, d);
		// The baseline is a copy made once, so trimming the list never drops it.
		if (baseBWData == null) {
			baseBWData = new NetstatBWData();
			baseBWData.timeRecorded = d.timeRecorded;
			baseBWData.bytesSent = d.bytesSent;
			baseBWData.bytesReceived = d.bytesReceived;
		}
		// Drops the oldest sample once the list is over the cap.
		if (bwMeasurementDataList.size() > MAX_NUM_ENTRIES)
			bwMeasurementDataList.remove(bwMeasurementDataList.size() - 1);
	}

	public synchronized NetstatBWData getMostRecent() {
		return bwMeasurementDataList.isEmpty() ? null : bwMeasurementDataList.get(0);
	}

	/**
	 * Not synchronized; null until the first add.
	 */
	public NetstatBWData getBaseBWData() {
		return baseBWData;
	}

	/** Samples with first <= timeRecorded <= last, newest first. */
	private synchronized ArrayList<NetstatBWData> getDataBetween(long first, long last) {
		ArrayList<NetstatBWData> ret = new ArrayList<NetstatBWData>();
		for (NetstatBWData data : bwMeasurementDataList)
			if (data.timeRecorded >= first && data.timeRecorded <= last)
				ret.add(data);
		return ret;
	}

	/** Rates in bytes/s between adjacent samples in [first, last]; pairs with no time span are left out. */
	private double[] getRatesBetween(long first, long last, boolean upload) {
		ArrayList<NetstatBWData> vals = getDataBetween(first, last);
		ArrayList<Double> rates = new ArrayList<Double>();
		for (int i = 0; i < vals.size() - 1; i++) {
			// Newest first, so the span is newer minus older. For example, 2000 ms and 500000
			// bytes give 250000 bytes/s.
			long span = vals.get(i).timeRecorded - vals.get(i + 1).timeRecorded;
			long bytes = upload ? vals.get(i).bytesSent - vals.get(i + 1).bytesSent
					: vals.get(i).bytesReceived - vals.get(i + 1).bytesReceived;
			if (span != 0)
				rates.add(1000.0 * bytes / span);
		}
		double[] ret = new double[rates.size()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = rates.get(i);
		return ret;
	}

	/**
	 * Percentile takes p in (0, 100], for example 95 for the 95th percentile.
	 */
	private static Double percentile(double[] v, float percentile) {
		Percentile pt = new Percentile();
		pt.setPercentile(percentile);
		return pt.evaluate(v);
	}

	/** NaN when fewer than two samples lie in range. */
	public Double getPercentileUploadBetween(long first, long last, float percentile) {
		return percentile(getRatesBetween(first, last, true), percentile);
	}

	public Double getPercentileDownloadBetween(long first, long last, float percentile) {
		return percentile(getRatesBetween(first, last, false), percentile);
	}

	/** -1000 when fewer than two samples lie in range, as in UPnPBWStats. */
	public Double getFastestUploadBetween(long first, long last) {
		return fastest(getRatesBetween(first, last, true));
	}

	public Double getFastestDownloadBetween(long first, long last) {
		return fastest(getRatesBetween(first, last, false));
	}

	private static double fastest(double[] rates) {
		double ret = -1000;
		for (double r : rates)
			ret = Math.max(ret, r);
		return ret;
	}

	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		for (NetstatBWData data : bwMeasurementDataList)
			sb.append(data.toString());
		return sb.toString();
	}

	/**
	 * One reading of the interface byte counters; -1 means not read.
	 */
	public static class NetstatBWData {
		public long timeRecorded;
		public long bytesSent = -1;
		public long bytesReceived = -1;
		public long deltaTime = 0;
		public long deltaBytesSent = 0;
		public long deltaBytesReceived = 0;

		public NetstatBWData() {
			// The timestamp is taken at construction, and the parsers construct the object before
			// reading any counters.
			this.timeRecorded = Util.currentGMTTime();
		}

		/** Deltas are this sample minus prev; a null prev leaves them 0. */
		public void calculate(NetstatBWData prev) {
			if (prev != null) {
				deltaTime = timeRecorded - prev.timeRecorded;
				deltaBytesSent = bytesSent - prev.bytesSent;
				deltaBytesReceived = bytesReceived - prev.bytesReceived;
			}
		}

		public String toString() {
			String ret = "NetstatBWData: <";
			try {
				// getFields lists only public fields, which here are all the data fields.
				for (Field f : getClass().getFields())
					ret = ret.concat(f.getName() + ": " + f.get(this) + " ");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret.concat(">");
		}
	}
}
