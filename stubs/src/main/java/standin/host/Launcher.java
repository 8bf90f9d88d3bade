// Stand-in for the host's start-up of a plug-in: reads plugin.properties, loads the plug-in and drives its life cycle.
package standin.host;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import org.eclipse.swt.widgets.Display;
import org.gudy.azureus2.plugins.Plugin;
import org.gudy.azureus2.plugins.UnloadablePlugin;

import standin.servers.StandInServer;

public class Launcher {
	private static HostPluginInterface pi;
	private static Plugin plugin;
	private static SWTInstance swt;

	/** args: [plug-in user folder, default ./plugin-home] [run time in seconds, default until stopped or the window closes] */
	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 0 ? args[0] : "./plugin-home");
		long end = args.length > 1 ? System.currentTimeMillis() + Long.parseLong(args[1]) * 1000 : Long.MAX_VALUE;
		StandInServer server = System.getProperty("standin.servers") == null ? null : startServers(new File(System.getProperty("standin.servers")));
		// one hook: the plug-in's closing reports go out before the stand-in servers stop
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			stop();
			if (server != null) server.stop();
		}, "LauncherShutdown"));
		start(dir);
		Display display = openDisplay();
		if (display != null) {
			swt = new SWTInstance(display);
			pi.getUIManager().attachUI(swt);
			if (end != Long.MAX_VALUE) display.timerExec((int) Math.min(Integer.MAX_VALUE, end - System.currentTimeMillis()), () -> {});
			while (!display.isDisposed() && !swt.allClosed() && System.currentTimeMillis() < end) {
				if (!display.readAndDispatch()) display.sleep();
			}
			stop();
			display.dispose();
		} else {
			while (System.currentTimeMillis() < end) Thread.sleep(Math.min(1000, end - System.currentTimeMillis()));
			stop();
		}
		System.exit(0);
	}

	/** Starts the stand-in servers in folder (with the build's TLS key, dasu.tls.keystore) and points the plug-in's server settings at them. */
	public static StandInServer startServers(File folder) throws Exception {
		StandInServer server = new StandInServer(0, 0, folder);
		server.start();
		String http = "http://127.0.0.1:" + server.getHttpPort();
		String[][] settings = { { "dasu.localaddress.url", http }, { "dasu.server.list.url", http + "/dasu_v4/ws/servers-list.dat" },
				{ "dasu.server.url", http }, { "dasu.config.host", "https://127.0.0.1" }, { "dasu.config.port", "" + server.getHttpsPort() },
				{ "dasu.ntp.server", "127.0.0.1:1" }, { "dasu.dns.server", "127.0.0.1:1" }, { "dasu.upnp.ssdp", "127.0.0.1:1" },
				{ "dasu.report.host", "127.0.0.1" }, { "dasu.report.port", "" + (Boolean.getBoolean("dasu.report.ssl") ? server.getHttpsPort() : server.getHttpPort()) } };
		for (String[] kv : settings) if (System.getProperty(kv[0]) == null) System.setProperty(kv[0], kv[1]);
		System.out.println("Launcher: stand-in servers on " + http + " and https://127.0.0.1:" + server.getHttpsPort());
		return server;
	}

	/** Loads the plug-in named by plugin.properties over the user folder dir, initialises it and completes the host's initialisation. */
	public static synchronized HostPluginInterface start(File dir) throws Exception {
		if (pi != null) throw new IllegalStateException("a plug-in is already running");
		URL res = Launcher.class.getClassLoader().getResource("plugin.properties");
		if (res == null) throw new FileNotFoundException("plugin.properties is not on the class path");
		Properties props = new Properties();
		try (InputStream in = res.openStream()) {
			props.load(in);
		}
		dir.mkdirs();
		ClassLoader loader = new PluginClassLoader(codeSource(res), Launcher.class.getClassLoader());
		HostPluginInterface p = new HostPluginInterface(props, dir.getAbsoluteFile(), loader);
		System.out.println("Launcher: starting " + props.getProperty("plugin.id") + " " + props.getProperty("plugin.version") + " in " + dir.getAbsolutePath());
		plugin = (Plugin) loader.loadClass(props.getProperty("plugin.class")).getDeclaredConstructor().newInstance();
		plugin.initialize(p);
		pi = p;
		p.fireInitializationComplete();
		return p;
	}

	/** Closes the host down: closedownInitiated, unload for an UnloadablePlugin, closedownComplete. */
	public static synchronized void stop() {
		if (pi == null) return;
		HostPluginInterface p = pi;
		pi = null;
		p.fireClosedownInitiated();
		if (plugin instanceof UnloadablePlugin) {
			try {
				((UnloadablePlugin) plugin).unload();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		p.fireClosedownComplete();
		if (swt != null) swt.closeAll();
	}

	/** The plug-in instance made by the last start. */
	public static Plugin getPlugin() { return plugin; }

	/** The running host's PluginInterface, or null. */
	public static HostPluginInterface getPluginInterface() { return pi; }

	private static Display openDisplay() {
		if (System.getenv("DISPLAY") == null) return null;
		try {
			return new Display();
		} catch (Throwable t) {
			System.out.println("Launcher: no SWT display: " + t);
			return null;
		}
	}

	/** The jar or folder that holds the resource. */
	private static URL codeSource(URL res) throws Exception {
		String s = res.toString();
		if (s.startsWith("jar:")) return new URL(s.substring(4, s.indexOf("!/")));
		return new URL(s.substring(0, s.length() - "plugin.properties".length()));
	}

	/** The plug-in's own loader, as in the host: its classes come from its jar first, the host's and Java's from the parent. */
	static class PluginClassLoader extends URLClassLoader {
		private static final String[] PARENT_FIRST = { "java.", "javax.", "sun.", "jdk.", "org.gudy.", "com.aelitis.", "com.azureus.",
				"org.eclipse.swt.", "standin." };

		PluginClassLoader(URL url, ClassLoader parent) { super(new URL[] { url }, parent); }

		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = findLoadedClass(name);
				if (c == null && !parentFirst(name)) {
					try {
						c = findClass(name);
					} catch (ClassNotFoundException e) {
						// not in the plug-in: the parent has it
					}
				}
				if (c == null) return super.loadClass(name, resolve);
				if (resolve) resolveClass(c);
				return c;
			}
		}

		private static boolean parentFirst(String name) {
			for (String p : PARENT_FIRST) if (name.startsWith(p)) return true;
			return false;
		}
	}
}
