/*
 * A quota queue that also refuses new tasks whenever its minute or hour quota currently blocks
 * scheduling.
 */
package edu.melvatix.dasu.measurement.scheduler;

public class LimitedQuotaQueue extends QuotaQueue {
	public LimitedQuotaQueue(int maxPerMin, int maxPerHour) {
		super(maxPerMin, maxPerHour);
	}
	@Override
	public boolean admittable() {
		return schedulable();
	}
}
