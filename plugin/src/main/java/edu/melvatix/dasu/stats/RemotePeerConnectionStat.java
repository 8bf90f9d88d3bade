package edu.melvatix.dasu.stats;

import edu.melvatix.dasu.drools.FactTemplate;

/**
 * A connection to a remote peer; the peer's IP must already be known to Statistics.
 */
public class RemotePeerConnectionStat extends FactTemplate {
	/**
	 * Looked up in peerMap without being registered, so an IP not already there drops the fact.
	 */
	public String peerIp;
	public long timeRecorded;
	public int type;
	public int port;
	public String bitTorrentClient;
	public String encryption;
	public boolean isSeed;
	public boolean amSeed;
	public int numSeeds;
	public int numPeers;
}
