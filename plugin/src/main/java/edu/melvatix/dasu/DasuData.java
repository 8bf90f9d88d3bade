package edu.melvatix.dasu;

import edu.melvatix.dasu.ui.DasuView;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;

/*
 * A synchronized hashtable and proxy for the DasuView.
 */
public class DasuData {
	private static DasuData self = null;
	private DasuView ui = null;
	/**
	 * The data is stored in JSON format so that we can send it to the UI 
	 * directly.
	 */
	public static Hashtable<String, String> values = new Hashtable<String, String>();
	/**
	 * Listeners for changes to data. Map from key to DasuDataListener.
	 */
	public HashMap<String, HashSet<DasuDataListener>> listeners = new HashMap<String, HashSet<DasuDataListener>>();
	/**
	 * Keys marked as persistent.
	 */
	public static HashSet<String> persistentKeys = new HashSet<String>();
	
	private DasuData() {
	}
	
	public static DasuData getInstance() {
		if (self == null)
			self = new DasuData();
		
		return self;
	}
	
	public void setUi(DasuView dv) {
		this.ui = dv;
	}
	
	public DasuView getUi() {
		return ui;
	}
	
	/**
	 * Configuration has changed in the UI, so update it in Java.
	 */
	public void updateFromUi(String key, Object val) {
		synchronized (values) {
			this.updateDb(key, val);
		}
	}
	
	public String dump() {
		synchronized (values) {
			return JSONValue.toJSONString(values);
		}
	}
	
	public Object get(String key) {
		synchronized (values) {
			if(!values.containsKey(key))
				return null;
			
			JSONParser p = new JSONParser();
			try {
				// A value that fails to parse is logged and get() falls through to return null,
				// the same result as a missing key.
				return p.parse(values.get(key));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	public void markPersistent(String key) {
		persistentKeys.add(key);
	}
	
	public void unmarkPersistent(String key) {
		if (persistentKeys.contains(key))
			persistentKeys.remove(key);
	}
	
	/**
	 * Update for configuration changes in Java. Push back to UI.
	 */
	public void update(String key, Object val) {
		synchronized (values) {
			this.updateDb(key, val);
			
			// The single & evaluates both sides, so isShuttingDown is called even when the UI is
			// not loaded; the push is skipped while shutting down.
			if (ui != null && ui.isLoaded() & !Main.isShuttingDown())
				ui.asyncExecJs("storage_updated('" + key + "', " + values.get(key) + ");");
		}
	}
	
	/**
	 * Performs the actual update of the value in the hashtable. Also performs
	 * any registered callbacks.
	 */
	private void updateDb(String key, Object val) {
		// Values are stored serialized, so get() reparses on every read and returns a fresh object
		// rather than the one passed in.
		values.put(key, JSONValue.toJSONString(val));
		
		// Listeners run on the caller's thread while the values lock is held, so a listener that
		// blocks stalls every other reader and writer.
		if(listeners.containsKey(key))
			for(DasuDataListener ddl : listeners.get(key))
				ddl.updated(key, val);
	}
	
	public void flushToUi() {
		if (ui != null && ui.isLoaded()) {
			synchronized (values) {
				for (String key : values.keySet()) {
					ui.asyncExecJs("storage_updated('" + key + "', " + values.get(key) + ");");
				}
			}
		}
	}
	
	/**
	 * Listeners are kept in a set per key, so registering the same listener twice still gives one
	 * callback per update.
	 */
	public void registerListener(String key, DasuDataListener ddl) {
		synchronized (values) {
			if(!listeners.containsKey(key))
				listeners.put(key, new HashSet<DasuDataListener>());
			
			listeners.get(key).add(ddl);
		}
	}
	
	public interface DasuDataListener {
		public void updated(String key, Object val);
	}
}
