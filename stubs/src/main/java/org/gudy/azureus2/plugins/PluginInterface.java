// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins;

import org.gudy.azureus2.plugins.download.DownloadManager;
import org.gudy.azureus2.plugins.logging.Logger;
import org.gudy.azureus2.plugins.torrent.TorrentManager;
import org.gudy.azureus2.plugins.ui.UIManager;
import org.gudy.azureus2.plugins.update.UpdateManager;
import org.gudy.azureus2.plugins.utils.Utilities;

public interface PluginInterface {
	Utilities getUtilities();
	Logger getLogger();
	void addListener(PluginListener l);
	void removeListener(PluginListener l);
	UIManager getUIManager();
	UpdateManager getUpdateManager();
	PluginConfig getPluginconfig();
	ClassLoader getPluginClassLoader();
	DownloadManager getDownloadManager();
	TorrentManager getTorrentManager();
	String getAzureusVersion();
	String getAzureusName();
	String getApplicationName();
	String getPluginVersion();
	String getPluginName();
}
