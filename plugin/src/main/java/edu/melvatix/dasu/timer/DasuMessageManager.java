package edu.melvatix.dasu.timer;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.util.Util;

import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.gudy.azureus2.plugins.logging.LoggerChannel;

/**
 * Shows Dasu's pop-up messages as host alerts while pop-ups are enabled. A message that is not
 * repeatable is shown once per id (the ids shown are kept in the persistent message log); one
 * with a timeout is dropped if it could not be shown within that many seconds. The queue is
 * checked when a message arrives and at least every messageManagerInterval seconds.
 */
public class DasuMessageManager extends DasuWorker {
	private static DasuMessageManager self = null;

	private final LinkedList<Object[]> queue = new LinkedList<Object[]>();
	private LoggerChannel channel = null;

	private DasuMessageManager() {
		super("MESSAGES");
	}

	public static synchronized DasuMessageManager getInstance() {
		if (self == null)
			self = new DasuMessageManager();
		return self;
	}

	/**
	 * @param timeout
	 *          seconds the message may wait to be shown, -1 for no limit
	 */
	public void addMessage(String id, String msg, int timeout, boolean repeatable, boolean audible,
			String details) {
		synchronized (this) {
			// The array layout read by show() is id, text, timeout, repeatable, details, queue
			// time, and the indices there must match.
			queue.add(new Object[] { id, msg, timeout, repeatable, details, Util.currentGMTTime() });
			// Wakes the worker's interval wait, which uses this same monitor, so the message shows
			// without delay.
			notifyAll();
		}
	}

	protected int intervalSeconds() {
		return DasuConfiguration.getInstance().getMessageManagerInterval();
	}

	/** Shows the queued messages while pop-ups are enabled. */
	protected void runPass() {
		if (channel == null)
			channel = Main.getPluginInterface().getLogger().getChannel("Dasu");
		// While pop-ups are off, messages stay queued until a later pass.
		while (DasuConfiguration.getInstance().isEnablePopups()) {
			Object[] m;
			synchronized (this) {
				// Only the poll holds the lock, so addMessage is not blocked while an alert is
				// shown.
				if (!isRunner() || (m = queue.poll()) == null)
					break;
			}
			show(m);
		}
	}

	private void show(Object[] m) {
		String id = (String) m[0], msg = (String) m[1], details = (String) m[4];
		int timeout = (Integer) m[2];
		long now = Util.currentGMTTime();
		// The timeout counts from queueing. With 30, a message still queued 31 s later is dropped.
		if (timeout != -1 && now - (Long) m[5] > timeout * 1000L)
			return;
		// "NA" marks a message without an id: it is known by its text
		String key = "NA".equals(id) ? msg : id;
		LinkedHashMap<String, Long> log = DasuManager.getPersistentDataManager().getMessageLog();
		// The shared log is checked and updated under one lock. Repeatable messages still refresh
		// their time.
		synchronized (log) {
			if (!(Boolean) m[3] && log.containsKey(key))
				return;
			log.put(key, now);
		}
		LOGGER.info("MESSAGES: showing " + key);
		channel.logAlert(LoggerChannel.LT_INFORMATION,
				details == null || details.length() == 0 ? msg : msg + "\n" + details);
	}
}
