// Stand-in for the host's API: access to the host's core.
package com.aelitis.azureus.core;

import com.aelitis.azureus.core.impl.AzureusCoreImpl;

public class AzureusCoreFactory {
	public static AzureusCore getSingleton() {
		return AzureusCoreImpl.getSingleton();
	}

	public static boolean isCoreRunning() {
		return getSingleton().isStarted();
	}

	/** Calls the listener on this thread, since the stand-in's core runs from its creation. */
	public static void addCoreRunningListener(AzureusCoreRunningListener l) {
		l.azureusCoreRunning(getSingleton());
	}
}
