package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.measurement.types.TestType;

/**
 * Speed test fact. A speed that was not measured is recognisable because it keeps its initial -1.
 */
public class FactSpeedTestResult extends FactTestResult {

	public long testTime;
	/**
	 * -1 marks a speed that was not set. The one-argument constructor leaves all four speeds at
	 * -1, testTime at 0 and lastError null.
	 */
	public int downloadSpeed = -1;
	public int uploadSpeed = -1;
	public boolean encryption = false;
	public String lastError;
	public int downloadSpeedNetstat = -1;
	public int uploadSpeedNetstat = -1;


	public FactSpeedTestResult(TestType testType) {
		super(testType);
	}

	/**
	 * Sets every field at once. The speeds are stored as given, including -1.
	 */
	public FactSpeedTestResult(TestType testType, long testTime,
			int downloadSpeed, int uploadSpeed, boolean hadError,
			String lastError, boolean encryption,
			int downloadSpeedNetstat, int uploadSpeedNetstat) {
		super(testType);
		this.testTime = testTime;
		this.downloadSpeed = downloadSpeed;
		this.uploadSpeed = uploadSpeed;
		// success is the inverse of hadError.
		this.success = !hadError;
		this.lastError = lastError;
		this.encryption = encryption;
		this.downloadSpeedNetstat = downloadSpeedNetstat;
		this.uploadSpeedNetstat = uploadSpeedNetstat;
	}


	/**
	 * @return the testTime
	 */
	public long getTestTime() {
		return testTime;
	}

	/**
	 * @return the downloadSpeed
	 */
	public int getDownloadSpeed() {
		return downloadSpeed;
	}

	/**
	 * @return the uploadSpeed
	 */
	public int getUploadSpeed() {
		return uploadSpeed;
	}


	/**
	 * @return the encryption
	 */
	public boolean isEncryption() {
		return encryption;
	}

	/**
	 * @return the lastError
	 */
	public String getLastError() {
		return lastError;
	}

	/**
	 * @param testTime the testTime to set
	 */
	public void setTestTime(long testTime) {
		this.testTime = testTime;
	}

	/**
	 * @param downloadSpeed the downloadSpeed to set
	 */
	public void setDownloadSpeed(int downloadSpeed) {
		this.downloadSpeed = downloadSpeed;
	}

	/**
	 * @param uploadSpeed the uploadSpeed to set
	 */
	public void setUploadSpeed(int uploadSpeed) {
		this.uploadSpeed = uploadSpeed;
	}


	/**
	 * @param encryption the encryption to set
	 */
	public void setEncryption(boolean encryption) {
		this.encryption = encryption;
	}

	/**
	 * @param lastError the lastError to set
	 */
	public void setLastError(String lastError) {
		this.lastError = lastError;
	}

	/**
	 * @return the downloadSpeedNetstat
	 */
	public int getDownloadSpeedNetstat() {
		return downloadSpeedNetstat;
	}

	/**
	 * @return the uploadSpeedNetstat
	 */
	public int getUploadSpeedNetstat() {
		return uploadSpeedNetstat;
	}

	/**
	 * @param downloadSpeedNetstat the downloadSpeedNetstat to set
	 */
	public void setDownloadSpeedNetstat(int downloadSpeedNetstat) {
		this.downloadSpeedNetstat = downloadSpeedNetstat;
	}

	/**
	 * @param uploadSpeedNetstat the uploadSpeedNetstat to set
	 */
	public void setUploadSpeedNetstat(int uploadSpeedNetstat) {
		this.uploadSpeedNetstat = uploadSpeedNetstat;
	}

}
