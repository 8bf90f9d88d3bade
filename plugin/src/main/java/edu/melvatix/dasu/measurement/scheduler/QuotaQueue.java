package edu.melvatix.dasu.measurement.scheduler;

import java.util.ArrayList;

/**
 * A queue that implements per minute and per hour quotas on the number of
 * measurements scheduled.
 *
 * Note that this is different from implementing the quotas on the number
 * task creation requests performed per time window.
 */
public class QuotaQueue extends UnlimitedQueue {
	/**
	 * With the default of 0, schedulable() is always false and nothing is ever scheduled.
	 */
	private int maxPerMin = 0;
	private int maxPerHour = 0;

	// keep track of when the last few measurements were performed to
	// impose cuotas
	private ArrayList<Long> hourly = new ArrayList<Long>();
	private ArrayList<Long> minutely = new ArrayList<Long>();

	public QuotaQueue(int maxPerMin, int maxPerHour) {
		this.maxPerMin = maxPerMin;
		this.maxPerHour = maxPerHour;
	}
	
	@Override
	public boolean schedulable() {
		Long now = System.currentTimeMillis();
		// Drops stamps older than one hour, i.e. 3,600,000 ms; entries are appended in time order,
		// so only the front needs checking.
		while(hourly.size() > 0 && now - hourly.get(0) > 60*60*1000) {
			hourly.remove(0);
		}
		while(minutely.size() > 0 && now - minutely.get(0) > 60*1000) {
			minutely.remove(0);
		}
		// Both windows must be below their limit, e.g. maxPerMin 5 allows a sixth poll only after
		// the first stamp ages past 60 s.
		if(minutely.size() < maxPerMin && hourly.size() < maxPerHour) {
			return true;
		}
		return false;
	}

	@Override
	protected void schedule() {
		Long now = System.currentTimeMillis();
		// Called from poll(), so one stamp is recorded per successful schedulability check.
		hourly.add(now);
		minutely.add(now);
	}
	
	@Override
	public boolean admittable() {
		return true;
	}

}
