// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.download;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.gudy.azureus2.plugins.torrent.Torrent;

import standin.host.HostDownload;

public class DownloadManager {
	private final List<Download> downloads = new CopyOnWriteArrayList<>();
	private final DownloadManagerStats stats = new DownloadManagerStats(this);

	public Download[] getDownloads() { return downloads.toArray(new Download[0]); }

	public DownloadManagerStats getStats() { return stats; }

	/** True when no download is downloading and at least one is seeding. */
	public boolean isSeedingOnly() {
		boolean seeding = false;
		for (Download d : downloads) {
			if (d.getState() == Download.ST_DOWNLOADING) return false;
			seeding |= d.getState() == Download.ST_SEEDING;
		}
		return seeding;
	}

	/** Adds a download of the torrent, in state ST_DOWNLOADING. */
	public Download addDownload(Torrent torrent) throws DownloadException {
		if (torrent == null) throw new DownloadException("no torrent");
		HostDownload d = new HostDownload(torrent);
		add(d);
		return d;
	}

	/** Stand-in: a run or a test adds a download it made. */
	public void add(Download d) { downloads.add(d); }

	/** Stand-in: a download goes away. */
	public void remove(Download d) { downloads.remove(d); }
}
