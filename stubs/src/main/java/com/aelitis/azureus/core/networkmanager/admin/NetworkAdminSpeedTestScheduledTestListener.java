// Stand-in for the host's API: progress of a scheduled speed test.
package com.aelitis.azureus.core.networkmanager.admin;

public interface NetworkAdminSpeedTestScheduledTestListener {
	void stage(NetworkAdminSpeedTestScheduledTest test, String step);

	void complete(NetworkAdminSpeedTestScheduledTest test);
}
