// Stand-in for the host's API: the host's configuration store.
package org.gudy.azureus2.core3.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Parameters kept in memory (int values as Long), with the host's keys and defaults the plug-in reads.
 * When the system property {@code azureus.config.path} names a folder, save() writes the set values to
 * its file azureus.config, which is read back when the class loads.
 */
public class COConfigurationManager {
	/**
	 * A set value hides its default, and set calls the key's listeners only when the value really
	 * changes. On load, a saved entry takes the type of its default, so "Max Upload Speed KBs=50"
	 * comes back as Long 50, while a key with no default stays a String. getIntParameter gives 0
	 * for a Boolean or String value, and save writes every set value with toString.
	 */
	private static final Map<String, Object> defaults = new HashMap<String, Object>();
	private static final Map<String, Object> values = new ConcurrentHashMap<String, Object>();
	private static final Map<String, List<ParameterListener>> listeners = new ConcurrentHashMap<String, List<ParameterListener>>();

	static {
		for (String k : new String[] { "TCP.Listen.Port", "UDP.Listen.Port", "UDP.NonData.Listen.Port" }) defaults.put(k, 6881L);
		defaults.put("Max Download Speed KBs", 0L);
		defaults.put("Max Upload Speed KBs", 0L);
		defaults.put("Max Upload Speed Seeding KBs", 0L);
		defaults.put("enable.seedingonly.upload.rate", false);
		defaults.put("Auto Upload Speed Enabled", false);
		defaults.put("Auto Upload Speed Seeding Enabled", false);
		defaults.put("Logger.Enabled", false);
		defaults.put("Max.Peer.Connections.Total", 250L);
		defaults.put("Max.Peer.Connections.Per.Torrent", 50L);
		defaults.put("Max.Peer.Connections.Per.Torrent.When.Seeding", 25L);
		defaults.put("Max.Peer.Connections.Per.Torrent.When.Seeding.Enable", true);
		defaults.put("Max Seeds Per Torrent", 0L);
		defaults.put("Max Uploads Seeding", 4L);
		defaults.put("enable.seedingonly.maxuploads", false);
		defaults.put("Use Lazy Bitfield", false);
		defaults.put("network.transport.encrypted.require", false);
		defaults.put("network.transport.encrypted.min_level", "RC4");
		defaults.put("network.transport.encrypted.fallback.outgoing", false);
		defaults.put("network.transport.encrypted.fallback.incoming", false);
		defaults.put("network.transport.encrypted.use.crypto.port", false);
		File f = file();
		if (f != null && f.isFile()) {
			Properties p = new Properties();
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
				for (String k : p.stringPropertyNames()) {
					String v = p.getProperty(k);
					Object d = defaults.get(k);
					values.put(k, d instanceof Long ? (Object) Long.valueOf(v) : d instanceof Boolean ? (Object) Boolean.valueOf(v) : v);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static File file() {
		String dir = System.getProperty("azureus.config.path");
		return dir == null ? null : new File(dir, "azureus.config");
	}

	/** The value set or the default: Long for int parameters, Boolean, String; null if unknown. */
	public static Object getParameter(String key) {
		Object v = values.get(key);
		return v != null ? v : defaults.get(key);
	}

	public static int getIntParameter(String key) {
		Object v = getParameter(key);
		return v instanceof Number ? ((Number) v).intValue() : 0;
	}

	public static boolean getBooleanParameter(String key) {
		Object v = getParameter(key);
		return v instanceof Boolean ? (Boolean) v : v instanceof Number && ((Number) v).longValue() != 0;
	}

	public static String getStringParameter(String key) {
		Object v = getParameter(key);
		return v == null ? "" : v.toString();
	}

	public static boolean setParameter(String key, int value) { return set(key, (long) value); }

	public static boolean setParameter(String key, long value) { return set(key, value); }

	public static boolean setParameter(String key, boolean value) { return set(key, value); }

	/** Stores the value and, if it changed, calls the key's listeners; returns whether it changed. */
	private static boolean set(String key, Object value) {
		Object old = getParameter(key);
		values.put(key, value);
		if (Objects.equals(old, value)) return false;
		List<ParameterListener> l = listeners.get(key);
		if (l != null) for (ParameterListener pl : l) pl.parameterChanged(key);
		return true;
	}

	public static void addParameterListener(String key, ParameterListener l) {
		listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<ParameterListener>()).add(l);
	}

	public static void removeParameterListener(String key, ParameterListener l) {
		List<ParameterListener> list = listeners.get(key);
		if (list != null) list.remove(l);
	}

	public static synchronized void save() {
		File f = file();
		if (f == null) return;
		Properties p = new Properties();
		for (Map.Entry<String, Object> e : values.entrySet()) p.setProperty(e.getKey(), e.getValue().toString());
		f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			p.store(out, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
