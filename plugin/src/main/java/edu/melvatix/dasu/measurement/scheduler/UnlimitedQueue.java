/*
 * A queue with no limits: it always admits and schedules, and keeps no quota bookkeeping.
 */
package edu.melvatix.dasu.measurement.scheduler;

public class UnlimitedQueue extends Queue {
	@Override
	public boolean schedulable() {
		return true;
	}
	@Override
	public boolean admittable() {
		return true;
	}

	@Override
	protected void schedule() {
		return;
	}

}
