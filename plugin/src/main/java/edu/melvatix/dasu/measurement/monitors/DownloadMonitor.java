/*
 * Samples the host's downloads, or the simulator's replayed ones, each time updateFacts runs. It
 * keeps one summary (Dss) and one dynamic (Dsd) fact per download id and one Rpss fact per
 * download and peer ip, adding each new sample to the existing fact before asserting it again.
 * Dynamic samples of downloading or seeding downloads go to Statistics at once. Summaries go when
 * a download disappears, once an hour, and in remove. State changes seen while sampling are timed
 * per download for stateChangedWithin, and getConnections gives callers in this package a
 * per-connection view.
 */
package edu.melvatix.dasu.measurement.monitors;

import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.FactMeasurementDsd;
import edu.melvatix.dasu.drools.FactMeasurementDss;
import edu.melvatix.dasu.drools.FactMeasurementRpss;
import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.drools.RuleEngine;
import edu.melvatix.dasu.simulator.SimulatedDownload;
import edu.melvatix.dasu.stats.DownloadStatsDynamic;
import edu.melvatix.dasu.stats.DownloadStatsSummary;
import edu.melvatix.dasu.stats.RSTStat;
import edu.melvatix.dasu.stats.RemotePeerStatStatic;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Logger;

import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.peers.Peer;
import org.gudy.azureus2.plugins.peers.PeerManager;

/**
 * Follows the host's downloads (or the simulator's replayed ones) on each call of updateFacts: one
 * summary (Dss) and one dynamic (Dsd) fact per download and one Rpss fact per connected peer go to
 * the rule engine; dynamic samples of active downloads and the summaries (hourly, and when a
 * download leaves) are reported.
 */
public class DownloadMonitor {
	private static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
	/**
	 * One hour in milliseconds, compared against GMT times.
	 */
	private static final long SUMMARY_INTERVAL = 60 * 60 * 1000;

	private final RuleEngine engine;
	/**
	 * Keyed by Main.getId; dsdFacts and states use the same ids and are added and removed together
	 * with this table.
	 */
	private final Hashtable<Integer, FactMeasurementDss> dssFacts = new Hashtable<Integer, FactMeasurementDss>();
	private final Hashtable<Integer, FactMeasurementDsd> dsdFacts = new Hashtable<Integer, FactMeasurementDsd>();
	/**
	 * Keyed "downloadId:ip"; the port is not part of the key.
	 */
	private final Hashtable<String, FactMeasurementRpss> rpssFacts = new Hashtable<String, FactMeasurementRpss>();
	/**
	 * Last state seen per download id, used to detect changes between calls.
	 */
	private final Hashtable<Integer, Integer> states = new Hashtable<Integer, Integer>();
	/** GMT time of the last state change seen, per download id */
	private final Hashtable<Long, Long> stateChanges = new Hashtable<Long, Long>();
	/**
	 * Start of the current summary hour, so the first hourly report comes an hour after
	 * construction.
	 */
	private long lastSummaryTime = Util.currentGMTTime();

	public DownloadMonitor(RuleEngine engine) {
		this.engine = engine;
	}

	private Download[] getDownloads() {
		if (DasuManager.USE_SIMULATION_V2)
			return DasuManager.interferenceSimulator.iterGetDownloads();
		return Main.getPluginInterface().getDownloadManager().getDownloads();
	}

	void assertFact(FactTemplate fact) {
		// Without an engine, facts are still built and kept but never asserted.
		if (engine != null)
			engine.addFact(fact);
	}

	private void noteState(int id, Download d) {
		// The first sighting only records the state; a change time is stamped only when a later
		// call sees a different state.
		Integer old = states.put(id, d.getState());
		if (old != null && old != d.getState())
			stateChanges.put((long) id, Util.currentGMTTime());
	}

	/** True if the download changed state (e.g. stopped) at most ms milliseconds ago. */
	boolean stateChangedWithin(long downloadId, long ms) {
		// E.g. a change stamped at 10,000 with now at 14,000 and ms 5,000 gives 4,000 <= 5,000, so
		// true; a download with no recorded change gives false.
		Long t = stateChanges.get(downloadId);
		return t != null && Util.currentGMTTime() - t <= ms;
	}

	/**
	 * The current peer connections, keyed by download id, ip and port, each as an RSTStat template
	 * (no resets yet) describing the connection.
	 */
	synchronized Map<String, RSTStat> getConnections() {
		HashMap<String, RSTStat> ret = new HashMap<String, RSTStat>();
		for (Download d : getDownloads()) {
			int id = Main.getId(d);
			noteState(id, d);
			PeerManager pm = d.getPeerManager();
			// A download without a peer manager contributes no connections.
			if (pm == null)
				continue;
			boolean amSeed = d.getState() == Download.ST_SEEDING;
			int numSeeds = pm.getStats().getConnectedSeeds(), numPeers = pm.getStats().getConnectedLeechers();
			for (Peer p : pm.getPeers()) {
				RSTStat r = new RSTStat(id, p.getIp(), 0, 0);
				// Fields this view cannot know are filled with placeholders.
				r.type = -1;
				r.port = p.getTCPListenPort();
				r.bitTorrentClient = p.getClient();
				r.source = "";
				r.encryption = "";
				r.isSeed = p.isSeed();
				r.amSeed = amSeed;
				r.numSeeds = numSeeds;
				r.numPeers = numPeers;
				ret.put(id + ":" + r.peerIp + ":" + r.port, r);
			}
		}
		return ret;
	}

	private DownloadStatsSummary summarize(Download d, int id) {
		DownloadStatsSummary s = new DownloadStatsSummary();
		s.download = d;
		s.downloadName = d.getName();
		s.downloadId = id;
		s.downloadingTime = d.getStats().getSecondsDownloading();
		s.seedingTime = d.getStats().getSecondsOnlySeeding();
		s.maxDownloadRateLimit = d.getMaximumDownloadKBPerSecond();
		s.maxUploadLimit = d.getUploadRateLimitBytesPerSecond();
		s.totalUploaded = d.getStats().getUploaded();
		s.totalDownloaded = d.getStats().getDownloaded();
		// Size and piece size stay at their defaults when there is no torrent.
		if (d.getTorrent() != null) {
			s.size = d.getTorrent().getSize();
			s.pieceSize = d.getTorrent().getPieceSize();
		}
		s.priority = d.getPriority();
		return s;
	}

	private DownloadStatsDynamic sample(Download d, int id) {
		DownloadStatsDynamic s = new DownloadStatsDynamic();
		s.downloadId = id;
		s.availability = d.getStats().getAvailability();
		s.completed = d.getStats().getCompleted();
		s.discarded = (int) d.getStats().getDiscarded();
		s.downloadRate = (int) d.getStats().getDownloadAverage();
		s.uploadRate = (int) d.getStats().getUploadAverage();
		s.shareRatio = d.getStats().getShareRatio();
		s.hashFails = d.getStats().getHashFails();
		s.downloaded = d.getStats().getDownloaded();
		s.uploaded = d.getStats().getUploaded();
		s.numKnownSeeds = d.getLastAnnounceResult().getSeedCount();
		s.numKnownNonSeeds = d.getLastAnnounceResult().getNonSeedCount();
		s.totalNumKnownSeeds = d.getLastScrapeResult().getSeedCount();
		s.totalNumKnownNonSeeds = d.getLastScrapeResult().getNonSeedCount();
		s.state = d.getState();
		s.priority = d.getPriority();
		s.position = d.getPosition();
		PeerManager pm = d.getPeerManager();
		if (pm != null) {
			s.connectedSeeds = pm.getStats().getConnectedSeeds();
			s.connectedLeechers = pm.getStats().getConnectedLeechers();
		}
		// For simulated downloads, the peer count comes from the simulator's own peer manager
		// rather than from a peer list.
		if (d instanceof SimulatedDownload) {
			s.numPeers = ((SimulatedDownload) d).getPeerManager().numPeers;
			s.swarmPeerSpeed = ((SimulatedDownload) d).swarmPeerSpeed;
		} else if (pm != null) {
			s.numPeers = pm.getPeers().length;
		}
		return s;
	}

	/** Takes a sample of every download and its peers and asserts the facts. */
	public synchronized void updateFacts() {
		long now = Util.currentGMTTime();
		// Ids and peer keys met in this round; after the loop they decide what to drop.
		HashSet<Integer> seen = new HashSet<Integer>();
		HashSet<String> peersSeen = new HashSet<String>();
		for (Download d : getDownloads()) {
			int id = Main.getId(d);
			seen.add(id);
			noteState(id, d);

			DownloadStatsSummary dss = summarize(d, id);
			FactMeasurementDss fdss = dssFacts.get(id);
			// The first sample creates the fact; later samples are appended to it, and the same
			// object is asserted again.
			if (fdss == null)
				dssFacts.put(id, fdss = new FactMeasurementDss(dss));
			else
				fdss.addEntry(dss);
			assertFact(fdss);

			DownloadStatsDynamic dsd = sample(d, id);
			FactMeasurementDsd fdsd = dsdFacts.get(id);
			if (fdsd == null)
				dsdFacts.put(id, fdsd = new FactMeasurementDsd(dsd));
			else
				fdsd.addEntry(dsd);
			assertFact(fdsd);
			// Only active downloads have their dynamic samples reported.
			if (d.getState() == Download.ST_DOWNLOADING || d.getState() == Download.ST_SEEDING)
				Statistics.getInstance().addReportableFact(dsd);

			if (d.getPeerManager() == null)
				continue;
			for (Peer p : d.getPeerManager().getPeers()) {
				String key = id + ":" + p.getIp();
				peersSeen.add(key);
				FactMeasurementRpss f = rpssFacts.get(key);
				if (f == null) {
					rpssFacts.put(key, f = new FactMeasurementRpss(new RemotePeerStatStatic(p)));
				} else {
					// E.g. first seen at 1,000 with now at 61,000 gives a lifetime of 60,000 ms.
					f.setCurrentLifetime(now - f.getFirstSeen());
					f.readPeer(p);
				}
				assertFact(f);
			}
		}
		// Drops peers absent this round, so a peer that reconnects later starts over with a new
		// first-seen time.
		rpssFacts.keySet().retainAll(peersSeen);

		// downloads that left: report their last summary and forget them
		for (Integer id : new ArrayList<Integer>(dssFacts.keySet())) {
			if (!seen.contains(id)) {
				reportSummary(dssFacts.remove(id));
				dsdFacts.remove(id);
				states.remove(id);
			}
		}
		// E.g. with lastSummaryTime 0, a call at 3,600,000 reports every summary and restarts the
		// hour from now.
		if (now - lastSummaryTime >= SUMMARY_INTERVAL) {
			for (FactMeasurementDss f : dssFacts.values())
				reportSummary(f);
			lastSummaryTime = now;
		}
	}

	private void reportSummary(FactMeasurementDss f) {
		// Reports only the newest entry; a fact with no entries reports nothing.
		if (f != null && f.entryList.size() > 0)
			Statistics.getInstance().addReportableFact(f.entryList.getLast());
	}

	public synchronized void printDebug() {
		StringBuilder sb = new StringBuilder("DEBUG: DownloadMonitor: " + dssFacts.size() + " downloads, "
				+ rpssFacts.size() + " peers\n");
		for (Integer id : dssFacts.keySet()) {
			FactMeasurementDss s = dssFacts.get(id);
			FactMeasurementDsd d = dsdFacts.get(id);
			sb.append(id + " " + s.getDownloadName() + " state: " + states.get(id) + " down: " + d.getDownloadRate()
					+ " (avg " + d.getAverageDownload() + ") up: " + d.getUploadRate() + " (avg "
					+ d.getAverageUpload() + ") peers: " + d.getNumPeers() + "\n");
		}
		LOGGER.info(sb.toString());
	}

	/** Reports the last summary of every download and forgets them all. */
	public synchronized void remove() {
		LOGGER.info("STOP: stopping DownloadMonitor...");
		for (FactMeasurementDss f : dssFacts.values())
			reportSummary(f);
		// After clearing, the next updateFacts builds fresh facts, so the entry lists of every
		// download start over.
		dssFacts.clear();
		dsdFacts.clear();
		rpssFacts.clear();
		states.clear();
		stateChanges.clear();
	}
}
