// Stand-in for the host's downloads: a plain object whose values a run or a test sets.
package standin.host;

import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.download.DownloadAnnounceResult;
import org.gudy.azureus2.plugins.download.DownloadException;
import org.gudy.azureus2.plugins.download.DownloadScrapeResult;
import org.gudy.azureus2.plugins.download.DownloadStats;
import org.gudy.azureus2.plugins.torrent.Torrent;

public class HostDownload implements Download {
	public volatile int state = ST_DOWNLOADING, priority, position;
	public volatile int uploadLimitBytes, downloadLimitKB;
	public final long creationTime = System.currentTimeMillis();
	public final HostTorrent torrent;
	public final Stats stats = new Stats();
	public final Counts announce = new Counts(), scrape = new Counts();
	public final HostPeerManager peerManager = new HostPeerManager(this);
	private volatile int stateBeforeStop = ST_DOWNLOADING;

	public HostDownload(String name, long size, long pieceSize) { this(new HostTorrent(name, size, pieceSize)); }

	public HostDownload(Torrent t) {
		// A torrent that is not a HostTorrent keeps only its size and piece size, and the download
		// is then named "download" rather than taking the torrent's name as the host's downloads
		// do.
		torrent = t instanceof HostTorrent ? (HostTorrent) t : new HostTorrent("download", t.getSize(), t.getPieceSize());
	}

	public int getState() { return state; }
	public String getName() { return torrent.name; }
	public long getCreationTime() { return creationTime; }
	public int getPriority() { return priority; }
	public int getPosition() { return position; }
	public Torrent getTorrent() { return torrent; }
	public DownloadStats getStats() { return stats; }
	public HostPeerManager getPeerManager() { return state == ST_DOWNLOADING || state == ST_SEEDING ? peerManager : null; }
	public DownloadAnnounceResult getLastAnnounceResult() { return announce; }
	public DownloadScrapeResult getLastScrapeResult() { return scrape; }
	public int getUploadRateLimitBytesPerSecond() { return uploadLimitBytes; }
	public void setUploadRateLimitBytesPerSecond(int limit) { uploadLimitBytes = limit; }
	public int getMaximumDownloadKBPerSecond() { return downloadLimitKB; }
	public void setMaximumDownloadKBPerSecond(int limit) { downloadLimitKB = limit; }

	/** Stops the download; restart brings back the state it had. */
	public synchronized void stop() throws DownloadException {
		if (state == ST_STOPPED) throw new DownloadException("download '" + getName() + "' is already stopped");
		stateBeforeStop = state;
		state = ST_STOPPED;
	}

	public synchronized void restart() throws DownloadException {
		if (state != ST_STOPPED) throw new DownloadException("download '" + getName() + "' is not stopped");
		state = stateBeforeStop;
	}

	public String toString() { return getName(); }

	public static class Stats implements DownloadStats {
		public volatile float availability;
		public volatile int completed, shareRatio;
		public volatile long discarded, downloadAverage, uploadAverage, hashFails, downloaded, uploaded,
				secondsDownloading, secondsOnlySeeding;

		public float getAvailability() { return availability; }
		public int getCompleted() { return completed; }
		public long getDiscarded() { return discarded; }
		public long getDownloadAverage() { return downloadAverage; }
		public long getUploadAverage() { return uploadAverage; }
		public int getShareRatio() { return shareRatio; }
		public long getHashFails() { return hashFails; }
		public long getDownloaded() { return downloaded; }
		public long getUploaded() { return uploaded; }
		public long getSecondsDownloading() { return secondsDownloading; }
		public long getSecondsOnlySeeding() { return secondsOnlySeeding; }
	}

	public static class Counts implements DownloadAnnounceResult, DownloadScrapeResult {
		public volatile int seeds, nonSeeds;

		public int getSeedCount() { return seeds; }
		public int getNonSeedCount() { return nonSeeds; }
	}
}
