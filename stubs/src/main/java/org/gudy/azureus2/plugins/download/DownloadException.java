// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.download;

public class DownloadException extends Exception {
	public DownloadException(String message) { super(message); }
	public DownloadException(String message, Throwable cause) { super(message, cause); }
}
