package edu.melvatix.dasu.stats;

import edu.melvatix.dasu.drools.FactTemplate;

/**
 * TCP resets seen on a peer connection of a download. Plain data: it is deep-copied when reported.
 */
public class RSTStat extends FactTemplate {
	public long downloadId;
	public String peerIp;
	public long timeRecorded;
	public int numRst;
	public int type;
	public int port;
	public String bitTorrentClient;
	public String source;
	public String encryption;
	public boolean isSeed;
	public boolean amSeed;
	public int numSeeds;
	public int numPeers;

	public RSTStat() {
	}

	/**
	 * Only the four identifying fields are set; the rest keep their Java defaults (0, false, null)
	 * until assigned.
	 */
	public RSTStat(long downloadId, String peerIp, long timeRecorded, int numRst) {
		this.downloadId = downloadId;
		this.peerIp = peerIp;
		this.timeRecorded = timeRecorded;
		this.numRst = numRst;
	}
}
