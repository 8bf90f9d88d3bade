/*
 * Adapts the host's UTTimer to ITimer; each periodic callback reaches the performer with the same
 * Event wrapper that addPeriodicEvent returned to the caller.
 */
package edu.melvatix.dasu.timer;

import org.gudy.azureus2.plugins.utils.UTTimer;
import org.gudy.azureus2.plugins.utils.UTTimerEvent;
import org.gudy.azureus2.plugins.utils.UTTimerEventPerformer;

/**
 * An ITimer over the host's UTTimer.
 */
public class AzureusTimer implements ITimer {
	private final UTTimer timer;
	private final String name;

	public AzureusTimer(UTTimer timer, String name) {
		this.timer = timer;
		this.name = name;
	}

	public ITimerEvent addPeriodicEvent(long periodMillis, final ITimerEventPerformer performer) {
		final Event ev = new Event();
		// ev.event is assigned only after the host call returns, so a cancel() made before then
		// finds null and does nothing.
		ev.event = timer.addPeriodicEvent(periodMillis, new UTTimerEventPerformer() {
			public void perform(UTTimerEvent event) {
				performer.perform(ev);
			}
		});
		return ev;
	}

	public void destroy() {
		timer.destroy();
	}

	public String toString() {
		return name;
	}

	private static class Event implements ITimerEvent {
		volatile UTTimerEvent event;

		public void cancel() {
			if (event != null)
				event.cancel();
		}
	}
}
