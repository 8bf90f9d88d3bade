package edu.melvatix.dasu.measurement.types;

/**
 * How a probe task's results are written; BULK is the only mode used.
 */
public enum TaskType {
	/**
	 * Sole constant, so a switch over TaskType has no other case.
	 */
	BULK
}
