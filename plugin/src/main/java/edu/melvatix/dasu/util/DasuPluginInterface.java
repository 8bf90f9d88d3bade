/*
 * Adapts the host's plugin interface to Dasu's own PluginInterface by forwarding each call to the
 * wrapped host object. The one exception is getPluginClassLoader, which prefers dasuClassLoader
 * once it has been set. setPluginInterface must run before any other method: pi starts as null,
 * and every forwarding method dereferences it.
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
 * Dasu's plugin interface: delegates to the host's, but hands out Dasu's own class loader.
 */
public class DasuPluginInterface implements PluginInterface {
	/** The loader holding Dasu's classes and resources; used by getPluginClassLoader when set. */
	public ClassLoader dasuClassLoader = null;
	/**
	 * This is the host object that each call goes to. Until setPluginInterface runs, any
	 * forwarding call throws NullPointerException.
	 */
	private org.gudy.azureus2.plugins.PluginInterface pi = null;

	/**
	 * Calling this again swaps the host object, and later calls forward to the new one.
	 */
	public void setPluginInterface(org.gudy.azureus2.plugins.PluginInterface pi) {
		this.pi = pi;
	}

	public Utilities getUtilities() {
		return pi.getUtilities();
	}

	public Logger getLogger() {
		return pi.getLogger();
	}

	public void addListener(PluginListener l) {
		pi.addListener(l);
	}

	public void removeListener(PluginListener l) {
		pi.removeListener(l);
	}

	public UIManager getUIManager() {
		return pi.getUIManager();
	}

	public UpdateManager getUpdateManager() {
		return pi.getUpdateManager();
	}

	public PluginConfig getPluginconfig() {
		return pi.getPluginconfig();
	}

	public ClassLoader getPluginClassLoader() {
		// The host's loader is used whenever dasuClassLoader is null, so setting the field back to
		// null restores the host's loader.
		return dasuClassLoader != null ? dasuClassLoader : pi.getPluginClassLoader();
	}

	public DownloadManager getDownloadManager() {
		return pi.getDownloadManager();
	}

	public TorrentManager getTorrentManager() {
		return pi.getTorrentManager();
	}

	public String getAzureusVersion() {
		return pi.getAzureusVersion();
	}

	public String getAzureusName() {
		return pi.getAzureusName();
	}

	public String getApplicationName() {
		return pi.getApplicationName();
	}

	public String getPluginVersion() {
		return pi.getPluginVersion();
	}

	public String getPluginName() {
		return pi.getPluginName();
	}
}
