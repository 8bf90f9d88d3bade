// Stand-in for the host's API: schedules the host's speed tests, one at a time.
package com.aelitis.azureus.core.networkmanager.admin;

public interface NetworkAdminSpeedTestScheduler {
	/** The test scheduled and not yet finished, or null. */
	NetworkAdminSpeedTestScheduledTest getCurrentTest();

	/** Schedules a test of the type (1 = BitTorrent transfer); throws when a test is already scheduled. */
	NetworkAdminSpeedTestScheduledTest scheduleTest(int type);
}
