package edu.melvatix.dasu.measurement.types;

/**
 * Control events of the coordinator: a queued request to launch an RE probe, and the stop signal.
 */
public enum AlternateType implements EventTypeInterface {
	/**
	 * Unlike probe and test kinds, these constants carry no rate limits.
	 */
	RE_REQUEST,
	HALT
}
