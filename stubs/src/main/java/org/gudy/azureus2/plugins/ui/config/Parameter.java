// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.ui.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.gudy.azureus2.plugins.config.ConfigParameter;
import org.gudy.azureus2.plugins.config.ConfigParameterListener;

/** A config-page entry; its listeners are called when its value changes. */
public class Parameter implements ConfigParameter {
	private final String key;
	private final List<ConfigParameterListener> listeners = new CopyOnWriteArrayList<>();

	public Parameter(String key) { this.key = key; }

	public String getKey() { return key; }
	public void addConfigParameterListener(ConfigParameterListener l) { listeners.add(l); }
	public void removeConfigParameterListener(ConfigParameterListener l) { listeners.remove(l); }

	protected void fireChanged() {
		for (ConfigParameterListener l : listeners) l.configParameterChanged(this);
	}
}
