/*
 * A process-wide singleton that queues ping requests and drains them on a few daemon worker
 * threads. doPing enqueues under the queue lock and starts a new worker only while fewer than the
 * configured maximum are running. Each worker polls under that same lock until the queue is empty
 * or the manager is stopped, then decrements the count and exits. activate must be called first,
 * because a request made while the manager is inactive is answered with -1 at once.
 */
package edu.melvatix.dasu.util;

import edu.melvatix.dasu.DasuConfiguration;

import java.net.InetAddress;
import java.util.LinkedList;
import java.util.logging.Logger;

/**
 * Runs pings in the background, at most getMaxPings() at a time; each result goes to its
 * callback as the round-trip time in ms, or -1 on failure.
 */
public class PingManager {
	private static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
	private static final int TIMEOUT = 5000;
	private static PingManager self = null;

	private final LinkedList<Object[]> queue = new LinkedList<Object[]>();
	private volatile boolean active = false;
	/**
	 * Guarded by the queue lock, and compared against getMaxPings each time a worker would be
	 * spawned.
	 */
	private int workers = 0;

	public static synchronized PingManager getInstance() {
		if (self == null)
			self = new PingManager();
		return self;
	}

	public static void activate() {
		getInstance().active = true;
	}

	/** Drops the queued pings; running ones finish but report nothing more. */
	public static void stop() {
		PingManager pm = getInstance();
		synchronized (pm.queue) {
			pm.active = false;
			pm.queue.clear();
		}
	}

	public void doPing(String ip, PluginInterface pi, Util.PingResponse cb) {
		synchronized (queue) {
			if (active) {
				queue.add(new Object[] { ip, cb });
				if (workers < DasuConfiguration.getInstance().getMaxPings()) {
					workers++;
					Thread t = new Thread(new Runnable() {
						public void run() {
							work();
						}
					}, "DasuPingManager");
					t.setDaemon(true);
					t.start();
				}
				return;
			}
		}
		// This is reached only when the manager is inactive. The callback runs on the caller's
		// thread, outside the lock.
		cb.response(-1);
	}

	private void work() {
		while (true) {
			Object[] req;
			synchronized (queue) {
				req = queue.poll();
				// The count drops under the same lock doPing takes, so a request added after this
				// check sees the worker gone and spawns a new one.
				if (req == null || !active) {
					workers--;
					return;
				}
			}
			double rtt = ping((String) req[0]);
			try {
				((Util.PingResponse) req[1]).response(rtt);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static double ping(String ip) {
		try {
			InetAddress addr = InetAddress.getByName(ip);
			long start = System.nanoTime();
			// The round trip is elapsed nanoseconds divided by 1e6. For example, 12,500,000 ns
			// gives 12.5 ms.
			if (addr.isReachable(TIMEOUT))
				return (System.nanoTime() - start) / 1e6;
		} catch (Exception e) {
			LOGGER.info("PING: " + ip + " " + e);
		}
		return -1;
	}
}
