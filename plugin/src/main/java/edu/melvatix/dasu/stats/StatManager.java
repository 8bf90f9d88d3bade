package edu.melvatix.dasu.stats;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.ReportableFact;
import edu.melvatix.dasu.timer.ITimer;
import edu.melvatix.dasu.util.Util;

import java.util.TimeZone;
import java.util.logging.Logger;

/**
 * Starts and stops the passive statistics: PeerStatistics runs on its own periodic timer.
 */
public class StatManager {
	private static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");

	private static ITimer timer = null;

	/**
	 * Reports this client's use: times, time zone, UUID and whether the time sync failed.
	 */
	public static void registerUsage() {
		ReportableFact rf = new ReportableFact("registerUsage");
		rf.getContentsMap().put("GMTTime", Util.currentGMTTime());
		rf.getContentsMap().put("uuid", DasuConfiguration.getInstance().getUUID());
		rf.getContentsMap().put("currentTime", Util.currentTimeMillis());
		rf.getContentsMap().put("timeZone", TimeZone.getDefault().getID());
		// Main stores -1 as the offset when the NTP lookup failed.
		rf.getContentsMap().put("failed", Util.dasuTimeOffset == -1);
		Statistics.getInstance().addReportableFact(rf);
	}

	/**
	 * Schedules PeerStatistics every PeerStatistics.getInterval() ms; the instance is made first,
	 * as its constructor may shorten the intervals.
	 */
	public static synchronized void start() {
		// Repeated calls are ignored until stop clears the timer.
		if (timer != null) return;
		PeerStatistics ps = PeerStatistics.getInstance();
		LOGGER.info("STATS: starting peer statistics every " + PeerStatistics.getInterval() + " ms");
		timer = Main.createTimer("DasuPeerStatistics");
		timer.addPeriodicEvent(PeerStatistics.getInterval(), ps);
	}

	/**
	 * Stops the timer, reports what PeerStatistics still holds and commits the queued facts.
	 */
	public static synchronized void stop() {
		LOGGER.info("STOP: stopping StatManager...");
		if (timer != null) {
			timer.destroy();
			timer = null;
		}
		// Stopped after the timer is destroyed, so no periodic run adds facts after its final
		// report; Statistics.flush then commits those facts.
		PeerStatistics.getInstance().stop();
		Statistics.getInstance().flush();
	}
}
