/*
 * Declares the host plugin services Dasu calls through. An implementation such as
 * DasuPluginInterface can forward these and substitute its own class loader.
 */
package edu.melvatix.dasu.util;

import org.gudy.azureus2.plugins.PluginConfig;
import org.gudy.azureus2.plugins.PluginListener;
import org.gudy.azureus2.plugins.download.DownloadManager;
import org.gudy.azureus2.plugins.logging.Logger;
import org.gudy.azureus2.plugins.torrent.TorrentManager;
import org.gudy.azureus2.plugins.ui.UIManager;
import org.gudy.azureus2.plugins.update.UpdateManager;
import org.gudy.azureus2.plugins.utils.Utilities;

/**
 * The part of the host's plugin interface that Dasu uses.
 */
public interface PluginInterface {
	public Utilities getUtilities();

	public Logger getLogger();

	public void addListener(PluginListener l);

	public void removeListener(PluginListener l);

	public UIManager getUIManager();

	public UpdateManager getUpdateManager();

	/**
	 * The lowercase c matches the host's method name, so a forwarding implementation can call
	 * straight through.
	 */
	public PluginConfig getPluginconfig();

	/**
	 * Code that loads Dasu classes or resources should use this loader, because an implementation
	 * may return one that differs from the host's.
	 */
	public ClassLoader getPluginClassLoader();

	public DownloadManager getDownloadManager();

	public TorrentManager getTorrentManager();

	public String getAzureusVersion();

	public String getAzureusName();

	public String getApplicationName();

	public String getPluginVersion();

	public String getPluginName();
}
