package edu.melvatix.dasu.timer;

/**
 * The work an ITimer runs; event may be null when called directly.
 */
public interface ITimerEventPerformer {
	/**
	 * Called on each run of the event it was registered with.
	 */
	public void perform(ITimerEvent event);
}
