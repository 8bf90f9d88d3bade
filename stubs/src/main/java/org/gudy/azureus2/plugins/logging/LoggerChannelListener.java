// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.logging;

public interface LoggerChannelListener {
	void messageLogged(int type, String content);
	void messageLogged(String str, Throwable error);
}
