// Stand-in for the host's plug-in API.
package org.gudy.azureus2.pluginsimpl.local.utils.resourcedownloader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.gudy.azureus2.plugins.utils.resourcedownloader.ResourceDownloader;
import org.gudy.azureus2.plugins.utils.resourcedownloader.ResourceDownloaderException;
import org.gudy.azureus2.plugins.utils.resourcedownloader.ResourceDownloaderFactory;

public class ResourceDownloaderFactoryImpl implements ResourceDownloaderFactory {
	private static final ResourceDownloaderFactoryImpl SINGLETON = new ResourceDownloaderFactoryImpl();

	public static ResourceDownloaderFactory getSingleton() { return SINGLETON; }

	public ResourceDownloader create(URL url) { return new URLDownloader(url, 0); }

	public ResourceDownloader getTimeoutDownloader(ResourceDownloader downloader, int timeoutMillis) {
		// Unlike the host's factory, which wraps any downloader in a timeout downloader, this stub
		// takes only a URLDownloader made by create; any other kind throws ClassCastException.
		return new URLDownloader(((URLDownloader) downloader).url, timeoutMillis);
	}

	/** Fetches its URL in full with a plain URL connection (HTTP status 400 and up is a failure). */
	static class URLDownloader implements ResourceDownloader {
		final URL url;
		final int timeout;
		private volatile URLConnection conn;

		URLDownloader(URL url, int timeout) { this.url = url; this.timeout = timeout; }

		public String getName() { return url.toString(); }

		public InputStream download() throws ResourceDownloaderException {
			try {
				conn = url.openConnection();
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
				if (conn instanceof HttpURLConnection) {
					int code = ((HttpURLConnection) conn).getResponseCode();
					if (code >= 400) throw new ResourceDownloaderException(url + ": HTTP " + code);
				}
				try (InputStream in = conn.getInputStream()) {
					return new ByteArrayInputStream(in.readAllBytes());
				}
			} catch (IOException e) {
				throw new ResourceDownloaderException(url + ": " + e, e);
			}
		}

		public void cancel() {
			if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();
		}
	}
}
