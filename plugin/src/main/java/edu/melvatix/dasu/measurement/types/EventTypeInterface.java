package edu.melvatix.dasu.measurement.types;

/**
 * Marker for the kinds of event queued on AMCoordinatorV2.events: a probe result, a test result or
 * an alternate (control) event.
 */
public interface EventTypeInterface {
}
