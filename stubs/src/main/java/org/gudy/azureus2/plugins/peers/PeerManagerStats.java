// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.peers;

public interface PeerManagerStats {
	int getConnectedSeeds();
	int getConnectedLeechers();
}
