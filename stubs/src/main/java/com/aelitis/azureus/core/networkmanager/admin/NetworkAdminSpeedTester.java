// Stand-in for the host's API: the transfer part of a speed test.
package com.aelitis.azureus.core.networkmanager.admin;

public interface NetworkAdminSpeedTester {
	/** 0 measures upload only, 1 download only. */
	void setMode(int mode);

	void setUseCrypto(boolean useCrypto);

	void addListener(NetworkAdminSpeedTesterListener listener);
}
