/*
 * Measures the plugin's own CPU load from per-thread CPU time; run() is meant for a thread of its
 * own and loops until stop() clears the volatile flag or the thread is interrupted, while
 * getInstance hands out one shared profiler and isActive tells whether the loop is running.
 */
package edu.melvatix.dasu.profilers;

import edu.melvatix.dasu.DasuData;
import edu.melvatix.dasu.Main;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Logger;

/**
 * ResourceProfiler - CPU profiler of the host JVM: every second it sums the CPU time of all
 * threads, and every five seconds it publishes the mean over the last WINDOW_SIZE samples as
 * "profiler.cpu" (percent, summed over cores).
 */
public class ResourceProfiler implements Runnable {
	private static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
	private static ResourceProfiler self = null;

	private final int WINDOW_SIZE = 45;
	private final long profileInterval = 1000;
	private volatile boolean active = false;
	private ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
	/**
	 * Maps each thread id to its CPU nanoseconds at the previous sample; a thread first seen in
	 * this sample adds nothing yet, so the very first sample is 0%.
	 */
	private HashMap<Long, Long> lastCpuTime = new HashMap<Long, Long>();
	private LinkedList<Float> vuzeCpuUsage = new LinkedList<Float>();

	public static synchronized ResourceProfiler getInstance() {
		if (self == null)
			self = new ResourceProfiler();
		return self;
	}

	public void run() {
		if (!threadBean.isThreadCpuTimeSupported()) {
			LOGGER.severe("PROFILER: ThreadCpuTime is not supported");
			return;
		}
		active = true;
		long prevTime = System.nanoTime();
		int samples = 0;
		try {
			while (active) {
				Thread.sleep(profileInterval);
				long now = System.nanoTime();
				long elapsedCpuTime = 0;
				HashMap<Long, Long> cpuTime = new HashMap<Long, Long>();
				for (long id : threadBean.getAllThreadIds()) {
					long t = threadBean.getThreadCpuTime(id);
					// A negative time means the thread ended or cannot be measured; it is skipped,
					// and so it is also left out of the next baseline.
					if (t < 0)
						continue;
					Long prev = lastCpuTime.get(id);
					if (prev != null)
						elapsedCpuTime += t - prev;
					cpuTime.put(id, t);
				}
				lastCpuTime = cpuTime;
				// Percent of one core: 2e9 ns of CPU over 1e9 ns of wall time gives 200, that is,
				// two cores busy.
				vuzeCpuUsage.add((float) elapsedCpuTime / (now - prevTime) * 100);
				if (vuzeCpuUsage.size() > WINDOW_SIZE)
					vuzeCpuUsage.removeFirst();
				prevTime = now;

				if (++samples % 5 == 0) {
					float average = 0;
					for (Float f : vuzeCpuUsage)
						average += f;
					// The list holds at least the sample just added, so this never divides by
					// zero.
					average /= vuzeCpuUsage.size();
					DasuData.getInstance().update("profiler.cpu", average);
					if (Main.DEBUG)
						LOGGER.info("PROFILER: jvm " + average + "% over " + vuzeCpuUsage.size() + " s");
				}
			}
		} catch (InterruptedException e) {
		}
		active = false;
	}

	public boolean isActive() {
		return active;
	}

	public void stop() {
		active = false;
	}
}
