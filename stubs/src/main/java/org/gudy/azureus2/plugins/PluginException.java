// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins;

public class PluginException extends Exception {
	public PluginException(String message) { super(message); }
	public PluginException(String message, Throwable cause) { super(message, cause); }
}
