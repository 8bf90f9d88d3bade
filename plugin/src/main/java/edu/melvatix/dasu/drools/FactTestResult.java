package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.measurement.types.TestType;

/**
 * Result of a test run through the host (speed, UPnP, forced seeding).
 */
public abstract class FactTestResult extends FactTemplate {
	/**
	 * Subclasses write success directly, as FactUpnpTestResult's constructor does.
	 */
	private static final long serialVersionUID = 1L;

	public TestType testType;
	/**
	 * Defaults to false, so a result counts as failed until success is set.
	 */
	public boolean success = false;

	public FactTestResult(TestType testType) {
		this.testType = testType;
	}

	public TestType getTestType() {
		return testType;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}
}
