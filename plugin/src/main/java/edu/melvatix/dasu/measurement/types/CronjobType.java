package edu.melvatix.dasu.measurement.types;

/**
 * Kind of a cron job; CUSTOM is the one registered through AMCoordinatorV2.addCronJob.
 */
public enum CronjobType {
	/**
	 * The only constant, so every cron job has this kind.
	 */
	CUSTOM
}
