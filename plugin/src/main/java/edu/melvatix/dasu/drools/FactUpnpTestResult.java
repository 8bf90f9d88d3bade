package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.measurement.types.TestType;
import edu.melvatix.dasu.util.Util;

/**
 * UPnP reachability test result; error marks a test that could not be run.
 */
public class FactUpnpTestResult extends FactTestResult {
	private static final long serialVersionUID = 1L;

	/**
	 * Set at construction, separate from FactTemplate's creationGMTTime. The two may differ by the
	 * time spent between the two initializers.
	 */
	public long testTime = Util.currentGMTTime();
	public int port;
	public String protocol;
	public boolean error;

	public FactUpnpTestResult(int port, boolean success, String protocol, boolean error) {
		super(TestType.AZUREUS_UPNP);
		this.port = port;
		this.success = success;
		this.protocol = protocol;
		this.error = error;
	}
}
