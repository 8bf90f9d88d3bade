// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.utils;

public interface UTTimerEvent {
	void cancel();
}
