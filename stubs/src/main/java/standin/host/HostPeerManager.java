// Stand-in for the host's peer manager of a download: the peers a run or a test adds.
package standin.host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.peers.Peer;
import org.gudy.azureus2.plugins.peers.PeerManager;
import org.gudy.azureus2.plugins.peers.PeerManagerStats;

public class HostPeerManager implements PeerManager, PeerManagerStats {
	private final Download download;
	private final List<Peer> peers = new CopyOnWriteArrayList<>();

	public HostPeerManager(Download download) { this.download = download; }

	public Download getDownload() { return download; }
	public Peer[] getPeers() { return peers.toArray(new Peer[0]); }
	public PeerManagerStats getStats() { return this; }

	public int getConnectedSeeds() {
		int n = 0;
		for (Peer p : peers) if (p.isSeed()) n++;
		return n;
	}

	public int getConnectedLeechers() { return peers.size() - getConnectedSeeds(); }

	/** Stand-in: a peer connects. */
	public HostPeer addPeer(HostPeer p) {
		p.manager = this;
		peers.add(p);
		return p;
	}

	/** Stand-in: a peer goes away. */
	public void removePeer(Peer p) { peers.remove(p); }
}
