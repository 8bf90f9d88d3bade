// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.config;

public interface ConfigParameterListener {
	void configParameterChanged(ConfigParameter param);
}
