// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.peers;

import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.download.DownloadException;

public interface PeerManager {
	Download getDownload() throws DownloadException;
	Peer[] getPeers();
	PeerManagerStats getStats();
}
