/*
 * Stands in for a host download during simulation: the simulator writes the public fields of the
 * download and of its nested parts, and the getters hand those values back. Each part is created
 * once with its download, so a getter returns the same object on every call and later field writes
 * show through it. Rate limits change only through their setters, and stop and restart always
 * throw.
 */
package edu.melvatix.dasu.simulator;

import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.download.DownloadAnnounceResult;
import org.gudy.azureus2.plugins.download.DownloadException;
import org.gudy.azureus2.plugins.download.DownloadScrapeResult;
import org.gudy.azureus2.plugins.download.DownloadStats;
import org.gudy.azureus2.plugins.peers.Peer;
import org.gudy.azureus2.plugins.peers.PeerManager;
import org.gudy.azureus2.plugins.peers.PeerManagerStats;
import org.gudy.azureus2.plugins.torrent.Torrent;

/**
 * A download replayed from the simulator's input files. Its parts are plain public fields, which
 * the simulator fills and the host interfaces read.
 */
public class SimulatedDownload implements Download {
	/**
	 * Fixed at construction; it names the download and appears in the messages of stop and
	 * restart.
	 */
	private final int downloadId;
	public int priority;
	public int state;
	public int position;
	public long swarmPeerSpeed;
	/**
	 * Both limits start at 0 and change only through their setters.
	 */
	private int maxDownloadKBPerSecond;
	private int uploadRateLimitBytesPerSecond;
	private final SimTorrent torrent = new SimTorrent();
	private final SimStats stats = new SimStats();
	private final SimAnnounceResult announce = new SimAnnounceResult();
	private final SimScrapeResult scrape = new SimScrapeResult();
	private final SimPeerManager peerManager = new SimPeerManager();

	public SimulatedDownload(int downloadId) {
		this.downloadId = downloadId;
	}

	public int getDownloadId() {
		return downloadId;
	}

	public int getState() {
		return state;
	}

	public int getPriority() {
		return priority;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * For id 7 this gives simulated-7.
	 */
	public String getName() {
		return "simulated-" + downloadId;
	}

	/**
	 * No creation time is replayed, so 0 is returned.
	 */
	public long getCreationTime() {
		return 0;
	}

	public int getMaximumDownloadKBPerSecond() {
		return maxDownloadKBPerSecond;
	}

	public void setMaximumDownloadKBPerSecond(int kb) {
		maxDownloadKBPerSecond = kb;
	}

	public int getUploadRateLimitBytesPerSecond() {
		return uploadRateLimitBytesPerSecond;
	}

	public void setUploadRateLimitBytesPerSecond(int bytes) {
		uploadRateLimitBytesPerSecond = bytes;
	}

	public SimTorrent getTorrent() {
		return torrent;
	}

	public SimStats getStats() {
		return stats;
	}

	public SimAnnounceResult getLastAnnounceResult() {
		return announce;
	}

	public SimScrapeResult getLastScrapeResult() {
		return scrape;
	}

	public SimPeerManager getPeerManager() {
		return peerManager;
	}

	/** A replayed download cannot be stopped. */
	public void stop() throws DownloadException {
		// Callers that stop or restart downloads must catch this for each simulated one.
		throw new DownloadException("simulated download " + downloadId);
	}

	/** A replayed download cannot be restarted. */
	public void restart() throws DownloadException {
		throw new DownloadException("simulated download " + downloadId);
	}

	public static class SimTorrent implements Torrent {
		public long pieceSize;
		public long size;

		public long getPieceSize() {
			return pieceSize;
		}

		public long getSize() {
			return size;
		}
	}

	public static class SimStats implements DownloadStats {
		/**
		 * The getters return these unchanged, so the simulator must write them already in the
		 * units the download interfaces use.
		 */
		public long downloadingTime, seedingTime, totalUploaded, totalDownloaded;
		public float availability;
		/**
		 * The int counters are widened by the getters that return long, and downloadRate and
		 * uploadRate are served as the download and upload averages.
		 */
		public int completed, discarded, hashFails, downloadRate, shareRatio, uploadRate;

		public float getAvailability() {
			return availability;
		}

		public int getCompleted() {
			return completed;
		}

		public long getDiscarded() {
			return discarded;
		}

		public long getDownloadAverage() {
			return downloadRate;
		}

		public long getUploadAverage() {
			return uploadRate;
		}

		public int getShareRatio() {
			return shareRatio;
		}

		public long getHashFails() {
			return hashFails;
		}

		public long getDownloaded() {
			return totalDownloaded;
		}

		public long getUploaded() {
			return totalUploaded;
		}

		public long getSecondsDownloading() {
			return downloadingTime;
		}

		public long getSecondsOnlySeeding() {
			return seedingTime;
		}
	}

	public static class SimAnnounceResult implements DownloadAnnounceResult {
		/**
		 * Counts from the last announce; SimScrapeResult below keeps the scrape totals in separate
		 * fields.
		 */
		public int numKnownNonSeeds, numKnownSeeds;

		public int getSeedCount() {
			return numKnownSeeds;
		}

		public int getNonSeedCount() {
			return numKnownNonSeeds;
		}
	}

	public static class SimScrapeResult implements DownloadScrapeResult {
		public int totalNumKnownNonSeeds, totalNumKnownSeeds;

		public int getSeedCount() {
			return totalNumKnownSeeds;
		}

		public int getNonSeedCount() {
			return totalNumKnownNonSeeds;
		}
	}

	/** Knows only the number of peers, not the peers themselves. */
	public class SimPeerManager implements PeerManager {
		/**
		 * Set directly; getPeers does not reflect it.
		 */
		public int numPeers;
		private final SimPeerManagerStats stats = new SimPeerManagerStats();

		public SimPeerManagerStats getStats() {
			return stats;
		}

		/**
		 * A new empty array on each call, so callers that walk the peers see none.
		 */
		public Peer[] getPeers() {
			return new Peer[0];
		}

		public Download getDownload() {
			return SimulatedDownload.this;
		}
	}

	public static class SimPeerManagerStats implements PeerManagerStats {
		public int connectedSeeds, connectedLeechers;

		public int getConnectedSeeds() {
			return connectedSeeds;
		}

		public int getConnectedLeechers() {
			return connectedLeechers;
		}
	}
}
