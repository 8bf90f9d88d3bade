// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.update;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpdateManager {
	private final List<UpdateManagerListener> listeners = new CopyOnWriteArrayList<>();

	public void addListener(UpdateManagerListener l) { listeners.add(l); }
	public void removeListener(UpdateManagerListener l) { listeners.remove(l); }

	/** Stand-in: starts an update check of the given type (e.g. UCI_UNINSTALL) and tells the listeners. */
	public UpdateCheckInstance createUpdateCheckInstance(int type) {
		UpdateCheckInstance uci = new UpdateCheckInstance(type);
		for (UpdateManagerListener l : listeners) l.checkInstanceCreated(uci);
		return uci;
	}
}
