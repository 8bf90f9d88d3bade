/*
 * Records one HTTP download probe as a ProbeType.HTTP result: the URL, download duration and
 * speed, byte count, task id and an error flag. Both constructors stamp time from
 * Util.currentGMTTime(). The URL-only constructor leaves every measurement at -1 and error false,
 * and error changes only through setError.
 */
package edu.melvatix.dasu.dynamic.drools;

import edu.melvatix.dasu.drools.FactProbeResult;
import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.util.Util;

public class FactHttpProbeResult extends FactProbeResult {
	
	public String url = null;
	/**
	 * These measurement fields hold -1 until the full constructor or a setter assigns them.
	 */
	public double downloadDuration = -1d; 
	public double downloadSpeed = -1d;
	public int noBytes = -1;
	public int taskId = -1;
	/**
	 * Both constructors set this when the object is created, not when a download starts or ends.
	 */
	public long time;
	public boolean error = false;

	/**
	 * Only the URL is stored; duration, speed, byte count and task id keep their -1 defaults.
	 */
	public FactHttpProbeResult(String url) {
		super(ProbeType.HTTP);
		this.url = url;
		time = Util.currentGMTTime();
	}

	public FactHttpProbeResult(String url, double dldDuration,
			double dldSpeed, int noBytes, int taskId) {

		super(ProbeType.HTTP);
		this.url = url;
		downloadDuration = dldDuration;
		downloadSpeed = dldSpeed;
		this.noBytes = noBytes;
		this.taskId = taskId;
		time = Util.currentGMTTime();
	}

	public String getUrl() {
		return url;
	}

	public double getDownloadDuration() {
		return downloadDuration;
	}

	public double getDownloadSpeed() {
		return downloadSpeed;
	}

	public int getNoBytes() {
		return noBytes;
	}

	public int getTaskId() {
		return taskId;
	}

	public long getTime() {
		return time;
	}

	public boolean isError() {
		return error;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setDownloadDuration(double downloadDuration) {
		this.downloadDuration = downloadDuration;
	}

	public void setDownloadSpeed(double downloadSpeed) {
		this.downloadSpeed = downloadSpeed;
	}

	public void setNoBytes(int noBytes) {
		this.noBytes = noBytes;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setError(boolean error) {
		this.error = error;
	}
	
	
}
