// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.utils.resourcedownloader;

import java.net.URL;

public interface ResourceDownloaderFactory {
	ResourceDownloader create(URL url);
	ResourceDownloader getTimeoutDownloader(ResourceDownloader downloader, int timeoutMillis);
}
