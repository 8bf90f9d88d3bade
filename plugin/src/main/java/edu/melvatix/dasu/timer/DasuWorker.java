package edu.melvatix.dasu.timer;

import java.util.logging.Logger;

/**
 * A worker that runs runPass() on its thread, then waits intervalSeconds() (or until notified),
 * until stop(); run() again restarts it.
 */
public abstract class DasuWorker implements Runnable {
	protected static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");

	private final String tag;
	private volatile boolean active = false;
	private Thread runner = null;

	protected DasuWorker(String tag) {
		this.tag = tag;
	}

	protected abstract void runPass();

	protected abstract int intervalSeconds();

	public boolean isActive() {
		return active;
	}

	/** True while not stopped and the calling thread is the latest runner. */
	protected boolean isRunner() {
		return active && runner == Thread.currentThread();
	}

	public void run() {
		synchronized (this) {
			active = true;
			// A later run() replaces the runner, and the earlier thread's loop ends at its next
			// isRunner check.
			runner = Thread.currentThread();
		}
		LOGGER.info(tag + ": started");
		while (isRunner()) {
			runPass();
			synchronized (this) {
				try {
					// Checked again under the lock stop() uses, so a stop during runPass is not
					// lost in the wait.
					if (isRunner())
						wait(intervalSeconds() * 1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		LOGGER.info(tag + ": stopped");
	}

	/**
	 * Only clears the flag and wakes the wait. A pass in progress finishes first.
	 */
	public synchronized void stop() {
		active = false;
		notifyAll();
	}
}
