// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.utils;

public interface UTTimerEventPerformer {
	void perform(UTTimerEvent event);
}
