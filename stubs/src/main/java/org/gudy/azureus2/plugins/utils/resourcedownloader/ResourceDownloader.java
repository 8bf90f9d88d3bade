// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.utils.resourcedownloader;

import java.io.InputStream;

public interface ResourceDownloader {
	String getName();
	InputStream download() throws ResourceDownloaderException;
	void cancel();
}
