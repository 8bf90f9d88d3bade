// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.update;

public interface UpdateManagerListener {
	void checkInstanceCreated(UpdateCheckInstance instance);
}
