// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.download;

import org.gudy.azureus2.plugins.peers.PeerManager;
import org.gudy.azureus2.plugins.torrent.Torrent;

public interface Download {
	int ST_WAITING = 1;
	int ST_PREPARING = 2;
	int ST_READY = 3;
	int ST_DOWNLOADING = 4;
	int ST_SEEDING = 5;
	int ST_STOPPING = 6;
	int ST_STOPPED = 7;
	int ST_ERROR = 8;
	int ST_QUEUED = 9;

	int getState();
	String getName();
	long getCreationTime();
	int getPriority();
	int getPosition();
	Torrent getTorrent();
	DownloadStats getStats();
	PeerManager getPeerManager();
	DownloadAnnounceResult getLastAnnounceResult();
	DownloadScrapeResult getLastScrapeResult();
	int getUploadRateLimitBytesPerSecond();
	void setUploadRateLimitBytesPerSecond(int limit);
	int getMaximumDownloadKBPerSecond();
	void setMaximumDownloadKBPerSecond(int limit);
	void stop() throws DownloadException;
	void restart() throws DownloadException;
}
