// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.peers;

public interface Peer {
	String getIp();
	int getTCPListenPort();
	int getUDPListenPort();
	String getClient();
	boolean isInteresting();
	boolean isInterested();
	boolean isSeed();
	PeerManager getManager();
	PeerStats getStats();
}
