// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.download;

public interface DownloadAnnounceResult {
	int getSeedCount();
	int getNonSeedCount();
}
