// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins;

public interface Plugin {
	void initialize(PluginInterface pluginInterface) throws PluginException;
}
