// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.torrent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import standin.host.HostTorrent;

public class TorrentDownloader {
	private final URL url;

	public TorrentDownloader(URL url) { this.url = url; }

	/** Fetches the .torrent file and reads its name, size and piece size. */
	public Torrent download() throws TorrentException {
		try {
			URLConnection c = url.openConnection();
			c.setConnectTimeout(30000);
			c.setReadTimeout(30000);
			try (InputStream in = c.getInputStream()) {
				return HostTorrent.parse(in.readAllBytes());
			}
		} catch (IOException | RuntimeException e) {
			throw new TorrentException(url + ": " + e, e);
		}
	}
}
