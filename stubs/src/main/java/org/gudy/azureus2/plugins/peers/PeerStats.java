// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.peers;

public interface PeerStats {
	long getTotalSent();
	long getTotalReceived();
	int getUploadAverage();
	int getDownloadAverage();
}
