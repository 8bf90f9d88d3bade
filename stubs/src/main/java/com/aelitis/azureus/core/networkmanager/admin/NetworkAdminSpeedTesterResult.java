// Stand-in for the host's API: the outcome of a speed test.
package com.aelitis.azureus.core.networkmanager.admin;

public interface NetworkAdminSpeedTesterResult {
	/** When the test ended, in ms since the epoch. */
	long getTestTime();

	/** Measured rates in bytes/s; 0 for a direction not measured. */
	int getDownloadSpeed();

	int getUploadSpeed();

	boolean hadError();

	String getLastError();
}
