package edu.melvatix.dasu.stats;

import edu.melvatix.dasu.drools.FactTemplate;

/**
 * Snapshot of one remote peer's transfer state. Plain data: it is deep-copied when reported.
 */
public class RemotePeerStatDynamic extends FactTemplate {
	public String peerIp;
	public long currentTime;
	public int bytesReceivedFromPeer;
	public int bytesSentToPeer;
	public int currentReceiveRate;
	public int currentSendRate;
	public boolean isSeed;
	public boolean isInterested;
	public boolean isInteresting;
	/** -2 means not measured. */
	public double ping = -2;

	/**
	 * Fields are filled in by RemotePeerStatStatic.updateStats; ping is not set there, so it stays
	 * -2.
	 */
	public RemotePeerStatDynamic() {
	}
}
