package edu.melvatix.dasu.timer;

/**
 * A scheduled event of an ITimer.
 */
public interface ITimerEvent {
	/**
	 * Stops further runs of this event.
	 */
	public void cancel();
}
