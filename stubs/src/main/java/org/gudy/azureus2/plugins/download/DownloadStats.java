// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.download;

public interface DownloadStats {
	float getAvailability();
	int getCompleted();
	long getDiscarded();
	long getDownloadAverage();
	long getUploadAverage();
	int getShareRatio();
	long getHashFails();
	long getDownloaded();
	long getUploaded();
	long getSecondsDownloading();
	long getSecondsOnlySeeding();
}
