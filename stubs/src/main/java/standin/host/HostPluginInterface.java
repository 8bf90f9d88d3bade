// Stand-in for the host's PluginInterface given to a plug-in, over the plug-in's user folder.
package standin.host;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.gudy.azureus2.plugins.PluginConfig;
import org.gudy.azureus2.plugins.PluginInterface;
import org.gudy.azureus2.plugins.PluginListener;
import org.gudy.azureus2.plugins.download.DownloadManager;
import org.gudy.azureus2.plugins.logging.Logger;
import org.gudy.azureus2.plugins.torrent.TorrentManager;
import org.gudy.azureus2.plugins.ui.UIManager;
import org.gudy.azureus2.plugins.update.UpdateManager;
import org.gudy.azureus2.plugins.utils.Utilities;

public class HostPluginInterface implements PluginInterface {
	public static final String HOST_NAME = "Azureus", HOST_VERSION = "4.3.0.6";

	private final Properties props;
	private final ClassLoader loader;
	private final PluginConfig config;
	private final Utilities utilities;
	private final Logger logger = new Logger();
	private final UIManager uiManager;
	private final UpdateManager updateManager = new UpdateManager();
	private final DownloadManager downloadManager = new DownloadManager();
	private final TorrentManager torrentManager = new TorrentManager();
	private final List<PluginListener> listeners = new CopyOnWriteArrayList<>();
	private volatile boolean initComplete;

	/** props: the plug-in's plugin.properties; dir: its user folder; loader: the loader of its classes. */
	public HostPluginInterface(Properties props, File dir, ClassLoader loader) {
		this.props = props;
		this.loader = loader;
		config = new PluginConfig(dir);
		uiManager = new UIManager(new File(dir, "host-parameters.properties"));
		utilities = new Utilities(loader);
	}

	public Utilities getUtilities() { return utilities; }
	public Logger getLogger() { return logger; }
	public UIManager getUIManager() { return uiManager; }
	public UpdateManager getUpdateManager() { return updateManager; }
	public PluginConfig getPluginconfig() { return config; }
	public ClassLoader getPluginClassLoader() { return loader; }
	public DownloadManager getDownloadManager() { return downloadManager; }
	public TorrentManager getTorrentManager() { return torrentManager; }
	/**
	 * A fixed name and version, whereas the host reports the name and version that are actually
	 * running.
	 */
	public String getAzureusVersion() { return HOST_VERSION; }
	public String getAzureusName() { return HOST_NAME; }
	public String getApplicationName() { return HOST_NAME; }
	public String getPluginVersion() { return props.getProperty("plugin.version"); }
	public String getPluginName() { return props.getProperty("plugin.name"); }

	/** A listener added after initialisation completed gets initializationComplete at once. */
	public void addListener(PluginListener l) {
		listeners.add(l);
		if (initComplete) l.initializationComplete();
	}

	public void removeListener(PluginListener l) { listeners.remove(l); }

	public void fireInitializationComplete() {
		initComplete = true;
		for (PluginListener l : listeners) call(l::initializationComplete);
	}

	public void fireClosedownInitiated() {
		for (PluginListener l : listeners) call(l::closedownInitiated);
	}

	public void fireClosedownComplete() {
		for (PluginListener l : listeners) call(l::closedownComplete);
	}

	/** A listener that fails is reported and the others still run, as in the host. */
	private static void call(Runnable r) {
		try {
			r.run();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
