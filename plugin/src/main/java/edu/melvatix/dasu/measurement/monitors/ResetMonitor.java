package edu.melvatix.dasu.measurement.monitors;

import com.azureus.plugins.aznetmon.main.RSTPacketCountPerformer;
import com.azureus.plugins.aznetmon.main.RSTPacketStats;
import com.azureus.plugins.aznetmon.main.RSTPacketStats.RSTPacketData;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.FactMeasurementPeerRst;
import edu.melvatix.dasu.drools.FactMeasurementRst;
import edu.melvatix.dasu.stats.RSTStat;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.util.Util;

import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Logger;

import org.gudy.azureus2.plugins.utils.UTTimer;
import org.gudy.azureus2.plugins.utils.UTTimerEvent;
import org.gudy.azureus2.plugins.utils.UTTimerEventPerformer;

/**
 * Samples the system's TCP counters into RSTPacketStats and blames the connection resets received
 * since the previous sample on the peer connections that closed meanwhile (one reset each, while
 * resets remain). Each blamed connection is reported as an RSTStat and asserted as a
 * FactMeasurementPeerRst, and adds to the FactMeasurementRst window of its download.
 */
public class ResetMonitor implements UTTimerEventPerformer {
	private static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
	private final DownloadMonitor dlm;
	private UTTimer timer = null;
	private UTTimerEvent timerEvent = null;
	/** the peer connections at the previous sample */
	private Map<String, RSTStat> lastConnections = null;
	private final Hashtable<Long, FactMeasurementRst> rstFacts = new Hashtable<Long, FactMeasurementRst>();

	public ResetMonitor(DownloadMonitor dlm) {
		this.dlm = dlm;
	}

	/** Takes one sample interval milliseconds from now, on a timer of the given name. */
	public void runOnce(String timerName, long interval) {
		// Each call creates a new timer and schedules a single event on it, so update runs once
		// when that event fires.
		timer = Main.getPluginInterface().getUtilities().createTimer(timerName, true);
		timer.addEvent(Util.currentTimeMillis() + interval, this);
	}

	/**
	 * The event is kept so that destroy can cancel it.
	 */
	public void perform(UTTimerEvent timerEvent) {
		this.timerEvent = timerEvent;
		update();
	}

	/**
	 * Synchronized so that reading the previous sample and adding the new one cannot interleave
	 * with another update.
	 */
	public synchronized void update() {
		// Read before the new sample is added below, so prev is the sample taken last time.
		RSTPacketData prev = RSTPacketStats.getInstance().getMostRecent();
		RSTPacketData data;
		if (DasuManager.USE_SIMULATION_V2) {
			data = (RSTPacketData) DasuManager.interferenceSimulator.iterGetStat(RSTPacketData.class);
			// In simulation, a missing stat or one with the stored sample's timestamp is skipped,
			// so one reading is never counted twice.
			if (data == null || (prev != null && prev.timestamp == data.timestamp))
				return;
		} else {
			data = new RSTPacketCountPerformer(null).getData(Main.getPlatform());
			// -1 marks unreadable counters. Returning before the add keeps such a sample out of
			// the stored series.
			if (data.nConnReset == -1) {
				LOGGER.info("RESET: TCP counters could not be read");
				return;
			}
		}
		RSTPacketStats.getInstance().add(data);

		Map<String, RSTStat> connections = dlm.getConnections();
		// Resets since the previous sample, e.g. counters 40 then 43 give 3. The first sample
		// gives 0. A counter that went down gives a negative value, which the check below treats
		// as no resets.
		int resets = (prev == null || prev.nConnReset == -1) ? 0 : data.nConnReset - prev.nConnReset;
		boolean ignoreStateChange = DasuConfiguration.getInstance().isIgnoreStateChangeRST();
		// Configured minutes to milliseconds, e.g. 5 gives 300,000.
		long stateChangeMs = DasuConfiguration.getInstance().getStateChangeRSTInterval() * 60 * 1000L;
		if (lastConnections != null && resets > 0) {
			LOGGER.info("RESET: " + resets + " new resets");
			long now = Util.currentGMTTime();
			// Connections are blamed in the map's iteration order until the resets run out.
			// Further closed connections get nothing.
			for (Map.Entry<String, RSTStat> e : lastConnections.entrySet()) {
				if (resets == 0)
					break;
				RSTStat r = e.getValue();
				// resets of a download that was just stopped or started are not interference
				if (connections.containsKey(e.getKey())
						|| (ignoreStateChange && dlm.stateChangedWithin(r.downloadId, stateChangeMs)))
					continue;
				// The stat object from the previous sample is stamped and reported in place.
				r.timeRecorded = now;
				r.numRst = 1;
				resets--;
				Statistics.getInstance().addReportableFact(r);
				dlm.assertFact(new FactMeasurementPeerRst(r));
				// There is one window per download. The first blamed connection creates it and
				// later ones add entries.
				FactMeasurementRst f = rstFacts.get(r.downloadId);
				if (f == null)
					rstFacts.put(r.downloadId, new FactMeasurementRst(r));
				else
					f.addEntry(r);
			}
		}
		// Replaced on every sample that gets this far, so a connection that closed without a
		// matching reset is never blamed later.
		lastConnections = connections;

		// refresh the windows so that old resets age out
		for (FactMeasurementRst f : rstFacts.values()) {
			f.updateEntryList();
			dlm.assertFact(f);
		}
	}

	public void destroy() {
		if (timer != null)
			timer.destroy();
		if (timerEvent != null)
			timerEvent.cancel();
	}
}
