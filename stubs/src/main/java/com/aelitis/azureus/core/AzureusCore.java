// Stand-in for the host's API: the host's core.
package com.aelitis.azureus.core;

import org.gudy.azureus2.core3.global.GlobalManager;

public interface AzureusCore {
	GlobalManager getGlobalManager();

	boolean isStarted();
}
