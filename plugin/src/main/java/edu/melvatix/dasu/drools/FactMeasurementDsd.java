/*
 * Fact for one download's dynamic statistics. updateAll copies the given sample's fields and
 * recomputes the mean and population standard deviation of the download and upload rates over
 * entryList, the window of samples kept by FactMeasurement. The second constructor passes its
 * sample to addEntry. The getters expose the copied values and these statistics to the rules.
 */
package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.stats.DownloadStatsDynamic;

/**
 * Keeps a window of DownloadStatsDynamic entries of one download; its fields mirror the latest
 * entry, and the rate averages and population standard deviations cover the window.
 */
public class FactMeasurementDsd extends FactMeasurement<DownloadStatsDynamic> {
	private static final long serialVersionUID = 1L;

	/**
	 * Stays -1 until updateAll copies a sample; timeRecorded starts the same way.
	 */
	private long downloadId = -1;
	private long timeRecorded = -1;
	private int numPeers;
	private float availability;
	private int completed;
	private int downloadRate;
	private int uploadRate;
	private int numKnownNonSeeds;
	private int numKnownSeeds;
	private int totalNumKnownNonSeeds;
	private int totalNumKnownSeeds;
	private long downloaded;
	private long uploaded;
	private int connectedSeeds;
	private int connectedLeechers;
	/**
	 * numPendingPeers and numRst are not taken from the sample; they change only through their
	 * setters.
	 */
	private int numPendingPeers;
	private long swarmPeerSpeed;
	private int numRst;

	/**
	 * Boxed so that the getters return Float; each one is 0 until the first updateAll.
	 */
	private Float averageDownload = 0f;
	private Float averageUpload = 0f;
	private Float stdevDownload = 0f;
	private Float stdevUpload = 0f;

	public FactMeasurementDsd() {
	}

	/**
	 * The first sample is handed to FactMeasurement's addEntry.
	 */
	public FactMeasurementDsd(DownloadStatsDynamic dsd) {
		addEntry(dsd);
	}

	@Override
	public void updateAll(DownloadStatsDynamic dsd) {
		downloadId = dsd.downloadId;
		timeRecorded = dsd.timeRecorded;
		numPeers = dsd.numPeers;
		availability = dsd.availability;
		completed = dsd.completed;
		downloadRate = dsd.downloadRate;
		uploadRate = dsd.uploadRate;
		numKnownNonSeeds = dsd.numKnownNonSeeds;
		numKnownSeeds = dsd.numKnownSeeds;
		totalNumKnownNonSeeds = dsd.totalNumKnownNonSeeds;
		totalNumKnownSeeds = dsd.totalNumKnownSeeds;
		downloaded = dsd.downloaded;
		uploaded = dsd.uploaded;
		connectedSeeds = dsd.connectedSeeds;
		connectedLeechers = dsd.connectedLeechers;
		swarmPeerSpeed = dsd.swarmPeerSpeed;

		// The window size divides both sums; with an empty entryList the float division gives NaN
		// rather than throwing an exception.
		int size = entryList.size();
		float sumDown = 0, sumUp = 0, sqDown = 0, sqUp = 0;
		for (DownloadStatsDynamic e : entryList) {
			sumDown += e.downloadRate;
			sumUp += e.uploadRate;
		}
		// The mean must come first, because the squared deviations need it: rates of 100, 200 and
		// 300 give a mean of 200.
		averageDownload = sumDown / size;
		averageUpload = sumUp / size;
		// Population deviation, dividing by n rather than n-1: deviations of -100, 0 and 100
		// square-sum to 20000, divided by 3 that is about 6666.7, and its square root is about
		// 81.6.
		for (DownloadStatsDynamic e : entryList) {
			sqDown += (e.downloadRate - averageDownload) * (e.downloadRate - averageDownload);
			sqUp += (e.uploadRate - averageUpload) * (e.uploadRate - averageUpload);
		}
		stdevDownload = (float) Math.sqrt(sqDown / size);
		stdevUpload = (float) Math.sqrt(sqUp / size);
	}

	public long getDownloadId() {
		return downloadId;
	}

	public long getTimeRecorded() {
		return timeRecorded;
	}

	public int getNumPeers() {
		return numPeers;
	}

	public float getAvailability() {
		return availability;
	}

	public int getCompleted() {
		return completed;
	}

	public int getDownloadRate() {
		return downloadRate;
	}

	public int getUploadRate() {
		return uploadRate;
	}

	public int getNumKnownNonSeeds() {
		return numKnownNonSeeds;
	}

	public int getNumKnownSeeds() {
		return numKnownSeeds;
	}

	public int getTotalNumKnownNonSeeds() {
		return totalNumKnownNonSeeds;
	}

	public int getTotalNumKnownSeeds() {
		return totalNumKnownSeeds;
	}

	public long getDownloaded() {
		return downloaded;
	}

	public long getUploaded() {
		return uploaded;
	}

	public int getConnectedSeeds() {
		return connectedSeeds;
	}

	public int getConnectedLeechers() {
		return connectedLeechers;
	}

	public int getNumPendingPeers() {
		return numPendingPeers;
	}

	public void setNumPendingPeers(int numPendingPeers) {
		this.numPendingPeers = numPendingPeers;
	}

	public long getSwarmPeerSpeed() {
		return swarmPeerSpeed;
	}

	public int getNumRst() {
		return numRst;
	}

	public void setNumRst(int numRst) {
		this.numRst = numRst;
	}

	public Float getAverageDownload() {
		return averageDownload;
	}

	public Float getAverageUpload() {
		return averageUpload;
	}

	public Float getStdevDownload() {
		return stdevDownload;
	}

	public Float getStdevUpload() {
		return stdevUpload;
	}
}
