// Stand-in for the host's API: one scheduled speed test.
package com.aelitis.azureus.core.networkmanager.admin;

public interface NetworkAdminSpeedTestScheduledTest {
	NetworkAdminSpeedTester getTester();

	void addListener(NetworkAdminSpeedTestScheduledTestListener listener);

	/** The rate cap of the test in bytes/s; 0 for none. */
	long getMaxUpBytePerSec();

	long getMaxDownBytePerSec();

	/** Starts the test on its own thread; false if it was started before. */
	boolean start();
}
