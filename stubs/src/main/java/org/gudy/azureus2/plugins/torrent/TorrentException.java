// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.torrent;

public class TorrentException extends Exception {
	public TorrentException(String message) { super(message); }
	public TorrentException(String message, Throwable cause) { super(message, cause); }
}
