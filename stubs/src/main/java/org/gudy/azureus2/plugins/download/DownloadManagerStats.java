// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.download;

/** Totals over the manager's downloads; the session starts when the manager is made. */
public class DownloadManagerStats {
	private final DownloadManager manager;
	private final long start = System.currentTimeMillis();

	public DownloadManagerStats(DownloadManager manager) { this.manager = manager; }

	public int getDataSendRate() {
		long s = 0;
		for (Download d : manager.getDownloads()) s += d.getStats().getUploadAverage();
		return (int) s;
	}

	public int getDataReceiveRate() {
		long s = 0;
		for (Download d : manager.getDownloads()) s += d.getStats().getDownloadAverage();
		return (int) s;
	}

	public long getDataBytesSent() {
		long s = 0;
		for (Download d : manager.getDownloads()) s += d.getStats().getUploaded();
		return s;
	}

	public long getDataBytesReceived() {
		long s = 0;
		for (Download d : manager.getDownloads()) s += d.getStats().getDownloaded();
		return s;
	}

	public long getSessionUptimeSeconds() { return (System.currentTimeMillis() - start) / 1000; }
}
