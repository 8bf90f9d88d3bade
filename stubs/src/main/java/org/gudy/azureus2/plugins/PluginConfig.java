// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins;

import java.io.File;

public class PluginConfig {
	private final File dir;

	public PluginConfig(File dir) { this.dir = dir; }

	/** A file in the plug-in's user folder; "" gives the folder itself. */
	public File getPluginUserFile(String name) { return new File(dir, name); }
}
