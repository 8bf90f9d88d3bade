// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.torrent;

import java.net.URL;

public class TorrentManager {
	public TorrentDownloader getURLDownloader(URL url) throws TorrentException { return new TorrentDownloader(url); }
}
