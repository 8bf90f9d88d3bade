// Stand-in for the host's plug-in API.
package org.gudy.azureus2.ui.swt.speedtest;

import com.aelitis.azureus.core.networkmanager.admin.NetworkAdminSpeedTesterResult;

/** Holds the last speed-test result for the host's speed-test UI. */
public class SpeedTestData {
	private static final SpeedTestData INSTANCE = new SpeedTestData();
	private volatile NetworkAdminSpeedTesterResult result;

	public static SpeedTestData getInstance() { return INSTANCE; }

	public void setResult(NetworkAdminSpeedTesterResult result) { this.result = result; }
	public NetworkAdminSpeedTesterResult getLastResult() { return result; }
}
