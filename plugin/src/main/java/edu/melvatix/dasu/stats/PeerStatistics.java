/*
 * Singleton timer task that samples the local client and its remote peers. Each perform call
 * refreshes the rate statistics of the shared StaticLocalPeerStat, and hourly it flushes that
 * object's static data and reports finished remote peers. Once per configured peer update
 * interval, perform builds a DynamicLocalPeerStat from download manager totals, TCP counters,
 * netstat and UPnP readings, and adds it to that StaticLocalPeerStat. Remote peer records live in
 * a static cache keyed by IP and are created on demand by getPeerData. Until getInstance has run,
 * getLocalPeerStatStatic returns null.
 */
package edu.melvatix.dasu.stats;

import com.azureus.plugins.aznetmon.main.RSTPacketCountPerformer;
import com.azureus.plugins.aznetmon.main.RSTPacketStats;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.measurement.AMCoordinatorV2;
import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.netstat.NetstatBWStats;
import edu.melvatix.dasu.netstat.NetstatBanwidthPerformer;
import edu.melvatix.dasu.timer.ITimerEvent;
import edu.melvatix.dasu.timer.ITimerEventPerformer;
import edu.melvatix.dasu.upnp.UPnPBWStats;
import edu.melvatix.dasu.upnp.UPnPBanwidthPerformer;
import edu.melvatix.dasu.util.HashMapCache;
import edu.melvatix.dasu.util.Util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.gudy.azureus2.core3.config.COConfigurationManager;
import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.download.DownloadManager;
import org.gudy.azureus2.plugins.peers.Peer;

public class PeerStatistics implements ITimerEventPerformer {
	private final static Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");

	// The update interval is the minimum amount of time between reading the
	// peer statistics from Azureus
	// The upload and download rates are calculated on this interval
	private static int RATE_UPDATE_INTERVAL = 5 * 1000;

	/**
	 * Used only by getInterval; perform takes its recording period from DasuConfiguration instead.
	 */
	private static int PEER_UPDATE_INTERVAL = 30 * 1000;

	public static int MAX_DLPS_ENTRIES = 100;

	public static int MAX_DPS_ENTRIES = 100;

	// if peerdata is above this level we will clear it and calculate peer
	// values
	private static final int MAX_PEER_ENTRIES = 200;

	/**
	 * Longest time getPeerData lets pass between sweeps of the peer cache: 30 minutes by default.
	 */
	private static long PEER_REPORT_INTERVAL = 30 * 60 * 1000;

	/**
	 * Period at which perform flushes the local static stats and reports finished peers.
	 */
	private static long STATIC_DATA_FLUSH_INTERVAL = 60 * 60 * 1000;

	private static PeerStatistics self;

	private static HashMapCache<String, RemotePeerStatStatic> peerData;

	private static StaticLocalPeerStat myStats;

	/**
	 * Set only after a dynamic record has been added; the initial -1 makes the first perform call
	 * update and record at once.
	 */
	private static long lastUpdateTime = -1;

	private static long lastStaticFlushTime = -1;

	/**
	 * Starting at 0 makes the first getPeerData call sweep the cache.
	 */
	private static long lastFlushTime = 0;
	
	// baselines for the net BW monitor and TCP connection monitor
	private Long firstBytesSentNetstat = null;		
	private Long firstBytesReceivedNetstat = null;
	/**
	 * Counters are reported as differences from these first readings. For example, a first reset
	 * count of 120 and a current one of 135 give rst 15.
	 */
	private Integer firstnConnReset = null;
	private Integer firstnCurrentOpen = null;
	private Integer firstnPassiveOpens = null;
	private Integer firstnActiveOpens = null;
	private Integer firstnFailedConnAttempt = null;
	
	// UPnP stuff
	private Long firstBytesSentUPnP = null;
	/**
	 * Like the netstat baselines, these are captured on the first UPnP reading and subtracted from
	 * later ones.
	 */
	private Long firstBytesReceivedUPnP = null;
	private Long firstPacketsSentUPnP = null;
	private Long firstPacketsReceivedUPnP = null;
	
	private PeerStatistics() {
		// The cache is built with twice MAX_PEER_ENTRIES, that is 400.
		peerData = new HashMapCache<String, RemotePeerStatStatic>(2 * MAX_PEER_ENTRIES);

		myStats = new StaticLocalPeerStat();

		// In debug mode every interval shrinks to one minute and both entry limits drop to 2,
		// overriding the static defaults for the whole class.
		if (Main.DEBUG) {
			PEER_REPORT_INTERVAL = 1 * 60 * 1000;
			PEER_UPDATE_INTERVAL = 1 * 60 * 1000;
			RATE_UPDATE_INTERVAL = 1 * 60 * 1000;
			STATIC_DATA_FLUSH_INTERVAL = 1 * 60 * 1000;
			MAX_DLPS_ENTRIES = 2;
			MAX_DPS_ENTRIES = 2;
		}
	}

	/**
	 * Created lazily; the constructor is also what sets up the static peer cache and myStats.
	 */
	public static PeerStatistics getInstance() {
		if (self == null)
			self = new PeerStatistics();
		return self;
	}

	/**
	 * Returns an instance of statistics of the current peer.
	 * 
	 * 
	 * @return An instance of the peer statistics that is currently used and
	 *         updated.
	 */
	public static StaticLocalPeerStat getLocalPeerStatStatic() {
		return myStats;
	}

	/**
	 * Returns the record for the peer's IP, creating and caching one the first time the IP is
	 * seen. It may also sweep the whole cache: all peers and their clients are queued for lookup,
	 * and each record that reports isDone is reported and dropped. Keys are gathered first and
	 * removed after the scan, so the map is not changed while it is iterated.
	 */
	private static RemotePeerStatStatic getPeerData(Peer p) {
		RemotePeerStatStatic psd = peerData.get(p.getIp());

		// this is a new peer, we should create a new record
		if (psd == null) {
			psd = new RemotePeerStatStatic(p);
			synchronized (peerData) {
				peerData.put(p.getIp(), psd);
			}
		}

		// if the list is too long or we are due to flush it (once every 30
		// minutes)
		// then flush the data
		if (peerData.size() > MAX_PEER_ENTRIES
				|| Util.currentTimeMillis() - lastFlushTime > PEER_REPORT_INTERVAL) {
			synchronized (peerData) {
				Set<String> toRemove = new HashSet<String>();

				// first add peers for lookup
				for (Map.Entry<String, RemotePeerStatStatic> ent : peerData.entrySet()) {
					Statistics.getInstance().addPeerForLookup(ent.getKey());
					Statistics.getInstance().addPeerClientForLookup(
							ent.getValue().getPeer().getClient());
				}

				for (Map.Entry<String, RemotePeerStatStatic> sps : peerData.entrySet()) {

					// check if this object has gone stale
					if (sps.getValue().isDone()) {
						reportStaticPeerStat(sps.getValue());
						toRemove.add(sps.getKey());
					}
				}

				// remove stale peer stats
				for (String key : toRemove) {
					peerData.remove(key);
				}

			}

			// The sweep time comes from Util.currentTimeMillis, unlike the GMT timestamps that
			// perform compares.
			lastFlushTime = Util.currentTimeMillis();
		}

		return psd;
	}

	/**
	 * Flushes the record and hands it to Statistics as a reportable fact. Outside shutdown, a peer
	 * first seen more than five minutes (300000 ms) ago also gets a low-priority traceroute probe.
	 */
	private static void reportStaticPeerStat(RemotePeerStatStatic sps) {
		sps.flush();

		Statistics.getInstance().addReportableFact(sps);

		if (Main.isShuttingDown()) {
			return;
		}
		
		if (Util.currentGMTTime() - sps.firstSeen > 5 * 60 * 1000) {

			AMCoordinatorV2.addLowPriorityProbe(sps.getPeer().getIp(), ProbeType.TRACEROUTE,
					SourceType.NULL);
		}

	}

	/**
	 * @see edu.melvatix.dasu.timer.ITimerEventPerformer#perform(edu.melvatix.dasu.timer.ITimerEvent)
	 */
	public void perform(ITimerEvent event) {
		// A null event comes from flush, so there is nothing to cancel.
		if (Main.isShuttingDown()) {
			if (event != null)
				event.cancel();
			return;
		}
		// This check reads lastUpdateTime, which only the dynamic step below sets. So once
		// RATE_UPDATE_INTERVAL has passed, update runs on every call until the next dynamic
		// record.
		if ((Util.currentGMTTime() - lastUpdateTime) >= RATE_UPDATE_INTERVAL) {
			myStats.update();
		}

		if ((Util.currentGMTTime() - lastStaticFlushTime) >= STATIC_DATA_FLUSH_INTERVAL) {
			myStats.flushStatic();
			myStats.configChanged = false;
			lastStaticFlushTime = Util.currentGMTTime();

			// Keys are copied before the loop so finished peers can be removed while they are
			// walked.
			String[] keys = peerData.keySet().toArray(new String[0]);
			synchronized (peerData) {
				for (Map.Entry<String, RemotePeerStatStatic> ent : peerData.entrySet()) {
					Statistics.getInstance().addPeerForLookup(ent.getKey());
					Statistics.getInstance().addPeerClientForLookup(
							ent.getValue().getPeer().getClient());
				}

				for (String peerIp : keys) {
					RemotePeerStatStatic sps = peerData.get(peerIp);
					if (sps != null && sps.isDone()) {
						peerData.remove(peerIp);

						reportStaticPeerStat(sps);
					}
				}

			}
		}

		// record dynamic peer stats once per peer update interval
		if ((Util.currentGMTTime() - lastUpdateTime) >= DasuConfiguration.getInstance()
				.getPeerUpdateIntervalSec() * 1000) {

			int totalUploadRate = 0;
			int totalDownloadRate = 0;
			int maxDownloadRate = -1;
			int maxUploadRate = -1;
			boolean autoSpeedActive = false;
			int numTorrents = 0;
			int numSeedingTorrents = 0;
			int numLeechingTorrents = 0;
			int numConnectedSeeds = 0;
			int numConnectedLeechers = 0;
			long bytesSentLpsd = 0;
			long bytesReceivedLpsd = 0;
			long swarmPeerSpeed = 0;

			DownloadManager dm = Main.getPluginInterface().getDownloadManager();

			totalUploadRate = dm.getStats().getDataSendRate();
			totalDownloadRate = dm.getStats().getDataReceiveRate();
			bytesSentLpsd = dm.getStats().getDataBytesSent();
			bytesReceivedLpsd = dm.getStats().getDataBytesReceived();
			swarmPeerSpeed = Main.getGlobalManager().getStats().getTotalSwarmsPeerRate(true,
					false);
			// Any Exception or Error while reading config leaves the caps at -1 and
			// autoSpeedActive false. These caps are the raw KB/s settings, not scaled by 1000.
			try {
				maxDownloadRate = COConfigurationManager.getIntParameter("Max Download Speed KBs");
				maxUploadRate = COConfigurationManager.getIntParameter("Max Upload Speed KBs");
				autoSpeedActive = checkAutoSpeed();
			} catch (Exception e) {
			} catch (Error e) {
			}

			Download[] dls = dm.getDownloads();
			numTorrents = dm.getDownloads().length;
			// Peer records are touched only for downloads that are downloading or seeding and have
			// a peer manager. This is also what creates new records and may trigger a cache sweep.
			for (Download d : dls) {
				if (d.getState() == Download.ST_SEEDING)
					numSeedingTorrents++;
				if (d.getState() == Download.ST_DOWNLOADING)
					numLeechingTorrents++;
				if (d.getPeerManager() != null) {
					numConnectedSeeds += d.getPeerManager().getStats().getConnectedSeeds();
					numConnectedLeechers += d.getPeerManager().getStats()
							.getConnectedLeechers();
				}

				// if we are seeding or downloading record peer speeds
				if (d.getState() == Download.ST_DOWNLOADING
						|| d.getState() == Download.ST_SEEDING) {

					if (d.getPeerManager() != null) {
						for (Peer p : d.getPeerManager().getPeers()) {
							getPeerData(p).updateStats();
						}
					}
				}
			}

			myStats.uptime = dm.getStats().getSessionUptimeSeconds();

			// The constructor reads live values itself; the assignments below replace them, while
			// the per-download rate limit sums keep the constructor's values. In particular, the
			// max rates become the unscaled KB/s settings.
			DynamicLocalPeerStat dlps = new DynamicLocalPeerStat(Util.currentGMTTime());
			dlps.downloadRate = totalDownloadRate;
			dlps.uploadRate = totalUploadRate;
			dlps.maxUploadRate = maxUploadRate;
			dlps.maxDownloadRate = maxDownloadRate;
			dlps.autoSpeed = autoSpeedActive;
			dlps.numTorrents = numTorrents;
			dlps.numSeedingTorrents = numSeedingTorrents;
			dlps.numLeechingTorrents = numLeechingTorrents;
			dlps.numConnectedSeeds = numConnectedSeeds;
			dlps.numConnectedLeechers = numConnectedLeechers;
			dlps.bytesSentLpsd = bytesSentLpsd;
			dlps.bytesReceivedLpsd = bytesReceivedLpsd;
			dlps.swarmPeerSpeed = swarmPeerSpeed;

			try {
				// TCP counter and netstat readings are taken only on Windows, OS X or Linux; UPnP
				// below is read on any platform.
				if (Main.getPluginInterface().getUtilities().isWindows()
						|| Main.getPluginInterface().getUtilities().isOSX()
						|| Main.getPluginInterface().getUtilities().isLinux()) {

					String platform = Main.getPlatform();
					// RST stats reporting
					if (RSTPacketStats.getInstance().getBaseRSTData() != null){
						RSTPacketStats.RSTPacketData rstData = new RSTPacketCountPerformer(null)
								.getData(platform);
						// The first reading becomes the baseline, so the first record reports 0
						// for each counter.
						if (firstnConnReset == null){
							firstnConnReset = rstData.nConnReset;
							firstnCurrentOpen = rstData.nCurrentOpen;
							firstnPassiveOpens = rstData.nPassiveOpens;
							firstnActiveOpens = rstData.nActiveOpens;
							firstnFailedConnAttempt = rstData.nFailedConnAttempt;
						}
						///do the difference
						dlps.rst = rstData.nConnReset - firstnConnReset;
						dlps.numConnections = rstData.nCurrentOpen - firstnCurrentOpen;
						dlps.passiveOpens = rstData.nPassiveOpens - firstnPassiveOpens;
						dlps.activeOpens = rstData.nActiveOpens - firstnActiveOpens;
						dlps.failedConns = rstData.nFailedConnAttempt - firstnFailedConnAttempt;	
					}

					// Net BW Monitor
					if (NetstatBWStats.getInstance().getBaseBWData() != null){
						NetstatBWStats.NetstatBWData bwNetstat = new NetstatBanwidthPerformer(Main.getInterfaceName(), "PeerStatistics").getData(platform);
						if (firstBytesSentNetstat == null){
							firstBytesSentNetstat = bwNetstat.bytesSent;
							firstBytesReceivedNetstat = bwNetstat.bytesReceived;
						}
						dlps.bytesSentNetstat = bwNetstat.bytesSent - firstBytesSentNetstat;
						dlps.bytesReceivedNetstat = bwNetstat.bytesReceived - firstBytesReceivedNetstat;
					}
					
				}
				
				//UPnP
				if (UPnPBWStats.getInstance().getBaseBWData() != null){
					UPnPBWStats.UPnPBWData bwUPnP = new UPnPBanwidthPerformer(Main.getInterfaceName(), "PeerStatistics").getData();
					if (firstBytesSentUPnP == null){
						firstBytesSentUPnP = bwUPnP.totalBytesSent;
						firstBytesReceivedUPnP = bwUPnP.totalBytesReceived;
						firstPacketsSentUPnP = bwUPnP.totalPacketsSent;
						firstPacketsReceivedUPnP = bwUPnP.totalPacketsReceived;
					}
					dlps.UPnPTotalBytesSent = bwUPnP.totalBytesSent - firstBytesSentUPnP;
					dlps.UPnPTotalBytesReceived = bwUPnP.totalBytesReceived - firstBytesReceivedUPnP;
					dlps.UPnPTotalPacketsSent = bwUPnP.totalPacketsSent - firstPacketsSentUPnP;
					dlps.UPnPTotalPacketsReceived = bwUPnP.totalPacketsReceived - firstPacketsReceivedUPnP;
					// Active connections and uptime are passed through as read, not as
					// differences.
					dlps.UPnPNumberOfActiveConnections = bwUPnP.numberOfActiveConnections;
					dlps.UPnPUptime = bwUPnP.uptime;
				}
				
			} catch (Exception e) {
				// Any exception resets the TCP counter and netstat fields to -1; UPnP fields keep
				// whatever was already set.
				dlps.rst = -1;
				dlps.numConnections = -1;
				dlps.passiveOpens = -1;
				dlps.activeOpens = -1;
				dlps.failedConns = -1;
				dlps.bytesSentNetstat = -1;
				dlps.bytesReceivedNetstat = -1;
			}

			// During shutdown the record is dropped and lastUpdateTime is left unchanged. If add
			// throws, the method returns without advancing it either, so the next call tries
			// again.
			if (!Main.isShuttingDown())
				try {
					myStats.add(dlps);
					lastUpdateTime = Util.currentGMTTime();
				} catch (Exception e) {
					return;
				}
		}
	}

	/**
	 * Same rule as in DynamicLocalPeerStat: true when auto upload is enabled, or when the client
	 * is seeding only and the seeding auto speed setting is on.
	 */
	private boolean checkAutoSpeed() {
		String config = "";
		if (COConfigurationManager.getBooleanParameter("Auto Upload Speed Enabled")) {
			config = "Auto Upload Speed Enabled";
		} else if (Main.getPluginInterface().getDownloadManager().isSeedingOnly()) {
			config = "Auto Upload Speed Seeding Enabled";
		} else {
			config = "Auto Upload Speed Enabled";
		}

		return (COConfigurationManager.getBooleanParameter(config));
	}


	/**
	 * Shorter of the two intervals: 5000 ms with the defaults, 60000 ms in debug mode.
	 */
	public static long getInterval() {
		return Math.min(PEER_UPDATE_INTERVAL, RATE_UPDATE_INTERVAL);
	}

	/**
	 * Flush the current peer statistics This method is usually called when
	 * peer-to-peer communication is shut
	 */
	public void flush() {
		// perform with a null event takes a last sample, subject to the usual interval checks,
		// before anything is flushed.
		perform(null);

		LOGGER.info("STOP: flushing myStats...");
		myStats.flush();

		synchronized (peerData) {
			String[] keys = peerData.keySet().toArray(new String[0]);

			// Every cached peer and its client are queued for lookup before the records are
			// flushed.
			for (Map.Entry<String, RemotePeerStatStatic> ent : peerData.entrySet()) {
				Statistics.getInstance().addPeerForLookup(ent.getKey());
				Statistics.getInstance().addPeerClientForLookup(
						ent.getValue().getPeer().getClient());
			}

			LOGGER.info("STOP: flushing peerData");
			for (String peerIp : keys) {
				RemotePeerStatStatic sps = peerData.get(peerIp);
				sps.flush();
				peerData.remove(sps);
			}
		}
	}

	/**
	 * Shuts down the current monitoring. No more peer statistics will be
	 * collected/ This method is usually called at shutdown.
	 */
	public void stop() {
		// flush runs first, so a final sample and the peer flush happen before myStats is stopped.
		flush();

		myStats.stop();

		synchronized (peerData) {
			String[] keys = peerData.keySet().toArray(new String[0]);

			for (Map.Entry<String, RemotePeerStatStatic> ent : peerData.entrySet()) {
				Statistics.getInstance().addPeerForLookup(ent.getKey());
				Statistics.getInstance().addPeerClientForLookup(
						ent.getValue().getPeer().getClient());
			}

			// Each remaining record is stopped, removed and reported; clear afterwards empties
			// whatever is left.
			for (String peerIp : keys) {
				RemotePeerStatStatic sps = peerData.get(peerIp);
				if (sps != null)
					sps.stop();

				peerData.remove(peerIp);
				reportStaticPeerStat(sps);
			}

			peerData.clear();
		}

	}

	/**
	 * @param peerUpdateInterval
	 *            The PeerUpdateInterval to set.
	 */
	public static void setRecordingInterval(int peerUpdateInterval) {
		PeerStatistics.PEER_UPDATE_INTERVAL = peerUpdateInterval;
	}

}
