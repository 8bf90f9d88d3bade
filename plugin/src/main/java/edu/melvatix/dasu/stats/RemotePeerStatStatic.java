package edu.melvatix.dasu.stats;

import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.gudy.azureus2.plugins.peers.Peer;

/**
 * Record of one remote peer (keyed by IP in PeerStatistics) with the buffer of its dynamic
 * snapshots, which are reported in batches of PeerStatistics.MAX_DPS_ENTRIES.
 */
public class RemotePeerStatStatic extends FactTemplate {
	/**
	 * transient, so the Peer is not part of the serialized state; without it, isDone is true and
	 * updateStats does nothing.
	 */
	private transient Peer peer;
	private String peerIp;
	private String peerClientName;
	public long firstSeen = Util.currentGMTTime();
	public long currentLifetime;
	public long pieceSize;
	public int tcpPort;
	public int udpPort;
	public int type = -1;
	public boolean sameCluster = false;
	public String encryption = "";
	private final List<RemotePeerStatDynamic> dynamicStats = new ArrayList<RemotePeerStatDynamic>();
	private boolean stopped = false;

	public RemotePeerStatStatic() {
	}

	public RemotePeerStatStatic(Peer p) {
		peer = p;
		peerIp = p.getIp();
		peerClientName = p.getClient();
		tcpPort = p.getTCPListenPort();
		udpPort = p.getUDPListenPort();
		// Any missing link in the manager, download or torrent chain throws here and leaves
		// pieceSize at 0.
		try {
			pieceSize = p.getManager().getDownload().getTorrent().getPieceSize();
		} catch (Exception e) {
		}
	}

	public Peer getPeer() {
		return peer;
	}

	public String getPeerIp() {
		return peerIp;
	}

	public String getPeerClientName() {
		return peerClientName;
	}

	public List<RemotePeerStatDynamic> getDynamicStats() {
		return dynamicStats;
	}

	/** The peer is gone once it was stopped or its manager no longer lists it. */
	public boolean isDone() {
		if (stopped || peer == null || peer.getManager() == null)
			return true;
		// The peer counts as live only while it is still in the manager's current peer array,
		// compared with equals.
		return !Arrays.asList(peer.getManager().getPeers()).contains(peer);
	}

	/** Adds a snapshot of the peer's transfer state; a full buffer is reported. */
	public void updateStats() {
		if (peer == null || stopped) return;
		RemotePeerStatDynamic d = new RemotePeerStatDynamic();
		d.peerIp = peerIp;
		d.currentTime = Util.currentGMTTime();
		d.bytesReceivedFromPeer = (int) peer.getStats().getTotalReceived();
		d.bytesSentToPeer = (int) peer.getStats().getTotalSent();
		d.currentReceiveRate = peer.getStats().getDownloadAverage();
		d.currentSendRate = peer.getStats().getUploadAverage();
		d.isSeed = peer.isSeed();
		d.isInterested = peer.isInterested();
		d.isInteresting = peer.isInteresting();
		// Lifetime counts from when this record was built (firstSeen), on the same clock as
		// currentTime.
		currentLifetime = d.currentTime - firstSeen;
		if (ReportBuffer.add(dynamicStats, d, PeerStatistics.MAX_DPS_ENTRIES))
			flush();
	}

	/** Sets the lifetime and reports every buffered snapshot. */
	public void flush() {
		currentLifetime = Util.currentGMTTime() - firstSeen;
		ReportBuffer.flush(dynamicStats);
	}

	public void stop() {
		flush();
		// Set after the flush: from here on updateStats returns at once, so the flush reports the
		// last snapshots.
		stopped = true;
	}
}
