// Stand-in for the host's API: progress and result of a speed tester.
package com.aelitis.azureus.core.networkmanager.admin;

public interface NetworkAdminSpeedTesterListener {
	void stage(NetworkAdminSpeedTester tester, String step);

	void complete(NetworkAdminSpeedTester tester, NetworkAdminSpeedTesterResult result);
}
