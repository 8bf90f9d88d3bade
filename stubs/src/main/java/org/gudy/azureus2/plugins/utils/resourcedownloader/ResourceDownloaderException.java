// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.utils.resourcedownloader;

public class ResourceDownloaderException extends Exception {
	public ResourceDownloaderException(String message) { super(message); }
	public ResourceDownloaderException(String message, Throwable cause) { super(message, cause); }
}
