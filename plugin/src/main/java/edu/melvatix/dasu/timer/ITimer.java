package edu.melvatix.dasu.timer;

/**
 * A named timer that runs performers periodically.
 */
public interface ITimer {
	/**
	 * The returned event is the caller's handle for cancelling these runs.
	 */
	public ITimerEvent addPeriodicEvent(long periodMillis, ITimerEventPerformer performer);

	public void destroy();
}
