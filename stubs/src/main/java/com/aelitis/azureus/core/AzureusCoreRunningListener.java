// Stand-in for the host's API: called once the core runs.
package com.aelitis.azureus.core;

public interface AzureusCoreRunningListener {
	void azureusCoreRunning(AzureusCore core);
}
