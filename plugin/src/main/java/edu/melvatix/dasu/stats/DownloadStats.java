package edu.melvatix.dasu.stats;

import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.util.Util;

import org.gudy.azureus2.plugins.download.Download;

/**
 * Holder of the per-download facts: the totals of a download (DownloadStatsSummary) and one
 * snapshot per download and interval (DownloadStatsDynamic). The top-level classes of the same
 * names extend these, so both names can be used.
 */
public class DownloadStats {

	public static class DownloadStatsSummary extends FactTemplate {
		/**
		 * transient keeps the host's download object out of Java serialization of the fact.
		 */
		public transient Download download;
		public String downloadName;
		public int downloadId;
		public long timeRecorded = Util.currentGMTTime();
		/**
		 * Field initializers run in order, so this starts equal to the timeRecorded of the same
		 * object.
		 */
		public long sumarizeTimeStamp = timeRecorded;
		public long downloadingTime;
		public long seedingTime;
		public int maxDownloadRateLimit;
		public int maxUploadLimit;
		public long totalUploaded;
		public long totalDownloaded;
		public long size;
		public long pieceSize;
		public int priority;
	}

	public static class DownloadStatsDynamic extends FactTemplate {
		public int downloadId;
		public long timeRecorded = Util.currentGMTTime();
		public int numPeers;
		public float availability;
		public int completed;
		public int discarded;
		public int downloadRate;
		public int uploadRate;
		public int shareRatio;
		public int numKnownNonSeeds;
		public int numKnownSeeds;
		public int state;
		public int priority;
		public long downloaded;
		public long uploaded;
		public int position;
		public int totalNumKnownNonSeeds;
		public int totalNumKnownSeeds;
		public long hashFails;
		public int connectedSeeds;
		public int connectedLeechers;
		public long swarmPeerSpeed;
	}
}
