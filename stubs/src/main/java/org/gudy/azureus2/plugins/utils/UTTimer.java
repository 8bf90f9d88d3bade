// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.utils;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** A timer with one daemon thread; events get their performer called at their time. */
public class UTTimer {
	private final String name;
	private final ScheduledThreadPoolExecutor exec;

	public UTTimer(String name, boolean lowPriority) {
		this.name = name;
		exec = new ScheduledThreadPoolExecutor(1, r -> {
			Thread t = new Thread(r, name);
			t.setDaemon(true);
			if (lowPriority) t.setPriority(Thread.MIN_PRIORITY);
			return t;
		});
	}

	/** One event at the absolute time when (ms since the epoch). */
	public UTTimerEvent addEvent(long when, UTTimerEventPerformer performer) {
		return schedule(performer, Math.max(0, when - System.currentTimeMillis()), 0);
	}

	/** An event every periodMs, the first one periodMs from now. */
	public UTTimerEvent addPeriodicEvent(long periodMs, UTTimerEventPerformer performer) {
		return schedule(performer, periodMs, periodMs);
	}

	public void destroy() { exec.shutdownNow(); }

	private UTTimerEvent schedule(UTTimerEventPerformer performer, long delay, long period) {
		Event e = new Event();
		Runnable r = () -> {
			if (e.cancelled) return;
			try {
				performer.perform(e);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		};
		e.future = period > 0 ? exec.scheduleAtFixedRate(r, delay, period, TimeUnit.MILLISECONDS)
				: exec.schedule(r, delay, TimeUnit.MILLISECONDS);
		return e;
	}

	private class Event implements UTTimerEvent {
		volatile boolean cancelled;
		volatile Future<?> future;

		public void cancel() {
			cancelled = true;
			if (future != null) future.cancel(false);
		}

		public String toString() { return "UTTimerEvent[" + name + "]"; }
	}
}
