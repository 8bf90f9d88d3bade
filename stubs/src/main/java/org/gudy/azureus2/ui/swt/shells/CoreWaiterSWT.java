// Stand-in for the host's plug-in API.
package org.gudy.azureus2.ui.swt.shells;

import com.aelitis.azureus.core.AzureusCoreFactory;
import com.aelitis.azureus.core.AzureusCoreRunningListener;

public class CoreWaiterSWT {
	/** The stand-in core is always running, so the listener is called at once. */
	public static void waitForCoreRunning(AzureusCoreRunningListener l) {
		l.azureusCoreRunning(AzureusCoreFactory.getSingleton());
	}
}
