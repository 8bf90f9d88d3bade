// Stand-in for the host's peers: a plain object whose values a run or a test sets.
package standin.host;

import org.gudy.azureus2.plugins.peers.Peer;
import org.gudy.azureus2.plugins.peers.PeerManager;
import org.gudy.azureus2.plugins.peers.PeerStats;

public class HostPeer implements Peer, PeerStats {
	public volatile String ip, client;
	public volatile int tcpListenPort, udpListenPort, uploadAverage, downloadAverage;
	public volatile boolean interesting, interested, seed;
	public volatile long totalSent, totalReceived;
	/**
	 * Null until HostPeerManager.addPeer sets it, whereas a peer in the host always belongs to the
	 * peer manager that reports it.
	 */
	volatile PeerManager manager;

	public HostPeer(String ip, int port, String client) {
		this.ip = ip; this.tcpListenPort = port; this.client = client;
	}

	public String getIp() { return ip; }
	public int getTCPListenPort() { return tcpListenPort; }
	public int getUDPListenPort() { return udpListenPort; }
	public String getClient() { return client; }
	public boolean isInteresting() { return interesting; }
	public boolean isInterested() { return interested; }
	public boolean isSeed() { return seed; }
	public PeerManager getManager() { return manager; }
	public PeerStats getStats() { return this; }
	public long getTotalSent() { return totalSent; }
	public long getTotalReceived() { return totalReceived; }
	public int getUploadAverage() { return uploadAverage; }
	public int getDownloadAverage() { return downloadAverage; }
}
