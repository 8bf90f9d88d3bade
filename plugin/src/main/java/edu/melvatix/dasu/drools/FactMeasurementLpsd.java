/*
 * Keeps a sliding window of local peer measurements and exposes the latest values, window averages
 * and population standard deviations as bean properties. Each new DynamicLocalPeerStat goes
 * through addEntry, which turns its byte counters into differences from the previous sample, trims
 * the window and a longer log, and then calls updateAll. updateAll copies the current values and
 * recomputes the statistics by reflection in updateDynamic2. Peer connection and encryption
 * settings are read from PeerStatistics' static local peer stat on construction and on each
 * update, while the listen ports are read from the client configuration only at construction. The
 * first group of setters notifies property listeners; updateAll and the settings setters write
 * fields without any event.
 */
package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.stats.DynamicLocalPeerStat;
import edu.melvatix.dasu.stats.PeerStatistics;
import edu.melvatix.dasu.util.Util;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;

import org.gudy.azureus2.core3.config.COConfigurationManager;

/**
 * A JavaBean that provides information which be modified by drools.
 * 
 */
public class FactMeasurementLpsd  extends FactMeasurement<DynamicLocalPeerStat> {

	//
	// Data points to be observed
	//
	private long timeRecorded = -1;
	/**
	 * The -1 defaults mark values not yet taken from a measurement; the constructor and each
	 * updateAll call overwrite them.
	 */
	private int uploadRate = -1;
	private int downloadRate = -1;
	private int maxUploadRate = -1;
	private int maxDownloadRate = -1;
	private boolean autoSpeed = false;
	private int numTorrents = 0;
	private int numLeechingTorrents = 0;
	private int numSeedingTorrents = 0;
	/**
	 * These two counters are public, so callers can also write them directly and bypass
	 * setNumConnectedSeeds and its change event.
	 */
	public int numConnectedSeeds = 0;
	public int numConnectedLeechers = 0;
	/**
	 * After addEntry these hold the bytes moved since the previous entry, not a running total.
	 */
	private long bytesSent = -1;
	private long bytesReceived = -1;
	/**
	 * Both time spans stay -1 until updateAll runs with at least one entry in the window.
	 */
	private int longDeltaTime = -1;
	private int shortDeltaTime = -1;
	/**
	 * Copied from each measurement as is; unlike the byte counters it is not differenced.
	 */
	private long swarmPeerSpeed = -1;
	/**
	 * Settings fields refreshed from PeerStatistics' static local peer stat rather than from the
	 * measurement itself.
	 */
	public int maxPeerConnectionsGlobal; 
	public int maxPeerConnectionsPerTorrent; 
	public int maxPeerConnectionsPerTorrentSeeding = -1; 
	public int maxUploadRateSeeding = -1; 
	public int maxSeedsPerTorrent;
	public boolean lazyBitfield;
	public boolean requireEncryption;
	public String encryptionMinLevel;
	public boolean allowNonEncryptedOut;
	public boolean allowNonEncryptedIn; 
	public boolean useCryptoPortExtension;
	/**
	 * The listen ports are read from configuration only in the one-argument constructor; updateAll
	 * never refreshes them.
	 */
	private int tcpPortIn;
	private int udpPortIn;
	/**
	 * Copied from every measurement, including the first one in the constructor.
	 */
	private int maxUploadRateLimitAllActiveTorrents;
	private int maxDownloadRateLimitAllActiveTorrents;

	// average and stdev values
	private Float averageUpload = 0f;
	/**
	 * Means over the current window, held as Float objects so the getters return boxed values;
	 * they stay 0 until updateDynamic2 first succeeds.
	 */
	private Float averageDownload = 0f;
	private Float averageNumConnectedSeeds = 0f;
	private Float averageNumConnectedLeechers = 0f;
	private Float averageBytesSent = 0f;
	private Float averageBytesReceived = 0f;
	private Float averageSwarmPeerSpeed = 0f;
		
	/**
	 * Population standard deviations over the same window (squared deviations divided by the entry
	 * count, not count minus one).
	 */
	private Float stdevUpload = 0f;
	private Float stdevDownload = 0f;
	private Float stdevNumConnectedSeeds = 0f;
	private Float stdevNumConnectedLeechers = 0f;
	private Float stdevBytesSent = 0f;
	private Float stdevBytesReceived = 0f;
	private Float stdevSwarmPeerSpeed = 0f;
	
	/**
	 * Holds an unmodified clone of the previous entry, which addEntry uses as the baseline for the
	 * byte differences; this initial placeholder is replaced by the first addEntry, since the
	 * window is empty at that point.
	 */
	private DynamicLocalPeerStat lastMeasurement = new DynamicLocalPeerStat(Util.currentGMTTime());
	
	/**
	 * Leaves every field at its default and the window empty, so all statistics stay at zero until
	 * addEntry is called.
	 */
	public FactMeasurementLpsd() {
	}
	
	/**
	 * Copies the raw measurement first, then reads settings and ports, and only then adds the
	 * entry, which runs updateAll and overwrites most of these fields again.
	 */
	public FactMeasurementLpsd(DynamicLocalPeerStat lpsd) {
		timeRecorded= lpsd.currentTime;
		uploadRate = lpsd.uploadRate;
		downloadRate = lpsd.downloadRate;
		maxUploadRate = lpsd.maxUploadRate;
		maxDownloadRate = lpsd.maxDownloadRate;
		autoSpeed = lpsd.autoSpeed;

		numTorrents = lpsd.numTorrents;
		numLeechingTorrents = lpsd.numLeechingTorrents;
		numSeedingTorrents = lpsd.numSeedingTorrents;
		
		numConnectedSeeds = lpsd.numConnectedSeeds;
		numConnectedLeechers = lpsd.numConnectedLeechers;
		
		bytesSent = lpsd.bytesSentLpsd;
		bytesReceived = lpsd.bytesReceivedLpsd;
		swarmPeerSpeed = lpsd.swarmPeerSpeed ;
		maxUploadRateLimitAllActiveTorrents = lpsd.maxUploadRateLimitAllActiveTorrents;
		maxDownloadRateLimitAllActiveTorrents = lpsd.maxDownloadRateLimitAllActiveTorrents;
		
		// Read straight from the static local peer stat, without the getInstance() null check that
		// updateAll performs.
		this.maxPeerConnectionsGlobal = PeerStatistics.getLocalPeerStatStatic().maxPeerConnections;
		this.maxPeerConnectionsPerTorrent = PeerStatistics.getLocalPeerStatStatic().maxPeerConnectionsPerTorrent;
		this.maxPeerConnectionsPerTorrentSeeding = PeerStatistics.getLocalPeerStatStatic().maxPeerConnectionsPerTorrentSeeding;
		this.maxUploadRateSeeding = PeerStatistics.getLocalPeerStatStatic().maxUploadRateSeeding;
		this.maxSeedsPerTorrent = PeerStatistics.getLocalPeerStatStatic().maxSeedsPerTorrent;
		this.lazyBitfield = PeerStatistics.getLocalPeerStatStatic().lazyBitfield;
		this.requireEncryption = PeerStatistics.getLocalPeerStatStatic().requireEncryption;
		this.encryptionMinLevel = PeerStatistics.getLocalPeerStatStatic().encryptionMinLevel;
		this.allowNonEncryptedOut = PeerStatistics.getLocalPeerStatStatic().allowNonEncryptedOut;
		this.allowNonEncryptedIn = PeerStatistics.getLocalPeerStatStatic().allowNonEncryptedIn;
		this.useCryptoPortExtension = PeerStatistics.getLocalPeerStatStatic().useCryptoPortExtension;
		
		// The only place the listen ports are filled in.
		this.tcpPortIn = COConfigurationManager.getIntParameter( "TCP.Listen.Port" );
		this.udpPortIn = COConfigurationManager.getIntParameter( "UDP.Listen.Port" );
		
		// For a first entry the window is empty, so the byte counters are taken relative to the
		// entry's own clone, and bytesSent and bytesReceived are replaced by that difference.
		this.addEntry(lpsd);
	}
	
	@Override
	public void addEntry(DynamicLocalPeerStat ent) 
	{	
		// Cloned before the counters below are changed, so tmp keeps the raw running totals needed
		// as the next baseline.
		DynamicLocalPeerStat tmp = (DynamicLocalPeerStat) ent.clone();
		// With no previous entry the baseline is this entry's own snapshot rather than the
		// constructor placeholder.
		if (this.entryList.size() == 0) {
			lastMeasurement = tmp;
		}
		// Checked before the add, so after it the window holds at most maxNumEntries; windowFull
		// is set here and never cleared in this class.
		if (entryList.size() == maxNumEntries) {
			entryList.removeFirst();
			windowFull = true;
		}
		// The log keeps three times as many entries as the window, and its oldest entry is dropped
		// once it reaches that size.
		if (entryLog.size() == 3 * maxNumEntries) {
			entryLog.removeFirst();
		}
		// Example: previous raw bytesSentLpsd 1000 and new raw 1500 store 500 in the entry; the
		// next entry is then measured against 1500.
		ent.bytesSentLpsd = ent.bytesSentLpsd - lastMeasurement.bytesSentLpsd;
		ent.bytesReceivedLpsd = ent.bytesReceivedLpsd - lastMeasurement.bytesReceivedLpsd;
		// The caller's object is changed in place, and the same instance is shared by both lists.
		entryLog.add(ent);
		entryList.add(ent);
		// Runs after the add so the recomputed averages and time spans include this entry.
		updateAll(ent);
		// Must come after the subtraction; setting it earlier would make each entry its own
		// baseline.
		lastMeasurement = tmp;

		// Called once per added entry, after the statistics are up to date.
		updateTimeStamp();
	}
	
	@Override
	public void updateAll(DynamicLocalPeerStat lpsd) {
		// During shutdown the current values stay frozen, but the statistics below are still
		// recomputed from the window.
		if (!Main.isShuttingDown()) {
			//Update only is not shutting down
			timeRecorded= lpsd.currentTime;
			uploadRate = lpsd.uploadRate;
			downloadRate = lpsd.downloadRate;
			maxUploadRate = lpsd.maxUploadRate;
			maxDownloadRate = lpsd.maxDownloadRate;
			autoSpeed = lpsd.autoSpeed;
	
			numTorrents = lpsd.numTorrents;
			numLeechingTorrents = lpsd.numLeechingTorrents;
			numSeedingTorrents = lpsd.numSeedingTorrents;
			
			numConnectedSeeds = lpsd.numConnectedSeeds;
			numConnectedLeechers = lpsd.numConnectedLeechers;
	
			maxUploadRateLimitAllActiveTorrents = lpsd.maxUploadRateLimitAllActiveTorrents;
			maxDownloadRateLimitAllActiveTorrents = lpsd.maxDownloadRateLimitAllActiveTorrents;
			// With an empty window both time spans keep their previous values.
			if (entryList.size() > 0) {
				// Whole-window span, first to last entry, using integer division by 1000. Example:
				// entries at 0, 30000 and 60500 give 60.
				Long ld = (entryList.get(entryList.size()-1).currentTime - entryList.get(0).currentTime) / 1000;
				longDeltaTime = ld.intValue();
				int lastIndex = entryList.size() - 1;
				// Span between the last two entries; with a single entry both indexes are the same
				// and the result is 0. Example: 30000 and 60500 give 30, because integer division
				// drops the .5.
				int fistIndex = (entryList.size() > 1) ? (lastIndex - 1) : lastIndex;
				Long sd = (entryList.get(lastIndex).currentTime - entryList.get(fistIndex).currentTime) / 1000;
				shortDeltaTime = sd.intValue();
			}
			
			// an LPSD contains the difference since last measurement
			bytesSent = lpsd.bytesSentLpsd;
			bytesReceived = lpsd.bytesReceivedLpsd;
	
			swarmPeerSpeed = lpsd.swarmPeerSpeed ;
			
			// Settings are refreshed only while a PeerStatistics instance exists; otherwise the
			// previous values are kept.
			if (PeerStatistics.getInstance() != null) {
				this.maxPeerConnectionsGlobal = PeerStatistics.getLocalPeerStatStatic().maxPeerConnections;
				this.maxPeerConnectionsPerTorrent = PeerStatistics.getLocalPeerStatStatic().maxPeerConnectionsPerTorrent;
				this.maxPeerConnectionsPerTorrentSeeding = PeerStatistics.getLocalPeerStatStatic().maxPeerConnectionsPerTorrentSeeding;
				this.maxUploadRateSeeding = PeerStatistics.getLocalPeerStatStatic().maxUploadRateSeeding;
				this.maxSeedsPerTorrent = PeerStatistics.getLocalPeerStatStatic().maxSeedsPerTorrent;
				this.lazyBitfield = PeerStatistics.getLocalPeerStatStatic().lazyBitfield;
				this.requireEncryption = PeerStatistics.getLocalPeerStatStatic().requireEncryption;
				this.encryptionMinLevel = PeerStatistics.getLocalPeerStatStatic().encryptionMinLevel;
				this.allowNonEncryptedOut = PeerStatistics.getLocalPeerStatStatic().allowNonEncryptedOut;
				this.allowNonEncryptedIn = PeerStatistics.getLocalPeerStatStatic().allowNonEncryptedIn;
				this.useCryptoPortExtension = PeerStatistics.getLocalPeerStatStatic().useCryptoPortExtension;
			}
		}
		// A reflection failure is only printed, and the averages and deviations keep their
		// previous values because updateDynamic2 assigns them only at the end.
		try {
			updateDynamic2();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Debug dump of every windowed entry followed by the current upload and download averages.
		if (DEBUG) {
			StringBuilder sb = new StringBuilder();
			sb.append("MEASUREMENT: FactMeasurementLpsd\n");
			for (int i=0; i<this.entryList.size(); i++) {
				sb.append(entryList.get(i).currentTime+" downloadRate "+entryList.get(i).downloadRate+
						" uploadRate: "+entryList.get(i).uploadRate+ " maxUploadRate: "+entryList.get(i).maxUploadRate+" maxDownloadRate: "+entryList.get(i).maxDownloadRate+
						" numTorrents: "+entryList.get(i).numTorrents+ " numLeechingTorrents: "+entryList.get(i).numLeechingTorrents+
								" numSeedingTorrents: "+entryList.get(i).numSeedingTorrents+" numConnectedSeeds: "+entryList.get(i).numConnectedSeeds+
								" numConnectedLeechers: "+entryList.get(i).numConnectedLeechers+		
								" bytesSent: "+entryList.get(i).bytesSentLpsd+
								" bytesReceived: "+entryList.get(i).bytesReceivedLpsd);
			}
			sb.append("avgDownloadRate: "+this.averageDownload+" avgUploadRate: "+ this.averageUpload);
			LOGGER.info(sb.toString());
		}
	}
	
	

	//
	// getters
	//
	
	public long getTimeRecorded() {
		return timeRecorded;
	}

	public int getUploadRate() {
		return uploadRate;
	}

	public int getDownloadRate() {
		return downloadRate;
	}

	public int getMaxUploadRate() {
		return maxUploadRate;
	}

	public int getMaxDownloadRate() {
		return maxDownloadRate;
	}

	public boolean isAutoSpeed() {
		return autoSpeed;
	}

	public int getNumTorrents() {
		return numTorrents;
	}

	public int getNumLeechingTorrents() {
		return numLeechingTorrents;
	}

	public int getNumSeedingTorrents() {
		return numSeedingTorrents;
	}

	public int getNumConnectedSeeds() {
		return numConnectedSeeds;
	}

	public int getNumConnectedLeechers() {
		return numConnectedLeechers;
	}

	/**
	 * Seconds between the two newest entries: 0 with one entry and -1 before any update.
	 */
	public int getShortDeltaTime() {
		return shortDeltaTime;
	}

	/**
	 * Span from the oldest to the newest windowed entry, 0 with one entry and -1 before any
	 * update.
	 */
	public int getLongDeltaTime() {
		return longDeltaTime;
	}

	public long getBytesSent() {
		return bytesSent;
	}

	public long getBytesReceived() {
		return bytesReceived;
	}

	public long getSwarmPeerSpeed() {
		return swarmPeerSpeed;
	}

	public int getMaxPeerConnectionsGlobal() {
		return maxPeerConnectionsGlobal;
	}

	public int getMaxUploadRateLimitAllActiveTorrents() {
		return maxUploadRateLimitAllActiveTorrents;
	}

	public int getMaxDownloadRateLimitAllActiveTorrents() {
		return maxDownloadRateLimitAllActiveTorrents;
	}

	public int getMaxPeerConnectionsPerTorrent() {
		return maxPeerConnectionsPerTorrent;
	}

	public int getMaxPeerConnectionsPerTorrentSeeding() {
		return maxPeerConnectionsPerTorrentSeeding;
	}

	public int getMaxUploadRateSeeding() {
		return maxUploadRateSeeding;
	}

	public int getMaxSeedsPerTorrent() {
		return maxSeedsPerTorrent;
	}

	public boolean isLazyBitfield() {
		return lazyBitfield;
	}

	public boolean isRequireEncryption() {
		return requireEncryption;
	}

	public String getEncryptionMinLevel() {
		return encryptionMinLevel;
	}

	public boolean isAllowNonEncryptedOut() {
		return allowNonEncryptedOut;
	}

	public boolean isAllowNonEncryptedIn() {
		return allowNonEncryptedIn;
	}

	public boolean isUseCryptoPortExtension() {
		return useCryptoPortExtension;
	}

	public int getTcpPortIn() {
		return tcpPortIn;
	}

	public int getUdpPortIn() {
		return udpPortIn;
	}
	
	public Float getAverageUpload() {
		return averageUpload;
	}

	public Float getAverageDownload() {
		return averageDownload;
	}

	public Float getAverageNumConnectedSeeds() {
		return averageNumConnectedSeeds;
	}

	public Float getAverageNumConnectedLeechers() {
		return averageNumConnectedLeechers;
	}

	public Float getAverageBytesSent() {
		return averageBytesSent;
	}

	public Float getAverageBytesReceived() {
		return averageBytesReceived;
	}

	public Float getAverageSwarmPeerSpeed() {
		return averageSwarmPeerSpeed;
	}

	public Float getStdevUpload() {
		return stdevUpload;
	}

	public Float getStdevDownload() {
		return stdevDownload;
	}

	public Float getStdevNumConnectedSeeds() {
		return stdevNumConnectedSeeds;
	}

	public Float getStdevNumConnectedLeechers() {
		return stdevNumConnectedLeechers;
	}

	public Float getStdevBytesSent() {
		return stdevBytesSent;
	}

	public Float getStdevBytesReceived() {
		return stdevBytesReceived;
	}

	public Float getStdevSwarmPeerSpeed() {
		return stdevSwarmPeerSpeed;
	}

	
	//
	// Setters
	//
	
	public void setTimeRecorded(long timeRecorded) {
		// Each setter in this group boxes the old and new values and passes them to pcs so
		// listeners get the property name and both values.
		Long temp = this.timeRecorded;
		this.timeRecorded = timeRecorded;
		pcs.firePropertyChange("timeRecorded", new Long(temp), new Long(timeRecorded));
	}
	
	public void setUploadRate(int uploadRate) {
		Integer temp = this.uploadRate;
		this.uploadRate = uploadRate;
		pcs.firePropertyChange("uploadRate", new Integer(temp), new Integer(uploadRate));
	}

	public void setDownloadRate(int downloadRate) {
		Integer temp = this.downloadRate;
		this.downloadRate = downloadRate;
		pcs.firePropertyChange("downloadRate", new Integer(temp), new Integer(downloadRate));
	}

	public void setMaxUploadRate(int maxUploadRate) {
		Integer temp = this.maxUploadRate;
		this.maxUploadRate = maxUploadRate;
		pcs.firePropertyChange("maxUploadRate", new Integer(temp), new Integer(maxUploadRate));
	}

	public void setMaxDownloadRate(int maxDownloadRate) {
		Integer temp = this.maxDownloadRate;
		this.maxDownloadRate = maxDownloadRate;
		pcs.firePropertyChange("maxDownloadRate", new Integer(temp), new Integer(maxDownloadRate));
	}

	public void setAutoSpeed(boolean autoSpeed) {
		boolean temp = this.autoSpeed;
		this.autoSpeed = autoSpeed;
		pcs.firePropertyChange("autoSpeed", new Boolean(temp), new Boolean(autoSpeed));
	}

	public void setNumTorrents(int numTorrents) {
		Integer temp = this.numTorrents;
		this.numTorrents = numTorrents;
		pcs.firePropertyChange("numTorrents", new Integer(temp), new Integer(numTorrents));
	}

	public void setNumLeechingTorrents(int numLeechingTorrents) {
		Integer temp = this.numLeechingTorrents;
		this.numLeechingTorrents = numLeechingTorrents;
		pcs.firePropertyChange("numLeechingTorrents", new Integer(temp), new Integer(numLeechingTorrents));
	}

	public void setNumSeedingTorrents(int numSeedingTorrents) {
		Integer temp = this.numSeedingTorrents;
		this.numSeedingTorrents = numSeedingTorrents;
		pcs.firePropertyChange("numSeedingTorrents", new Integer(temp), new Integer(numSeedingTorrents));
	}

	public void setNumConnectedSeeds(int numConnectedSeeds) {
		Integer temp = this.numConnectedSeeds;
		this.numConnectedSeeds = numConnectedSeeds;
		pcs.firePropertyChange("numConnectedSeeds", new Integer(temp), new Integer(numConnectedSeeds));
	}

	public void setNumConnectedLeechers(int numConnectedLeechers) {
		Integer temp = this.numConnectedLeechers;
		this.numConnectedLeechers = numConnectedLeechers;
		pcs.firePropertyChange("numConnectedLeechers", new Integer(temp), new Integer(numConnectedLeechers));
	}

	public void setBytesSent(long bytesSent) {
		Long temp = this.bytesSent;
		this.bytesSent = bytesSent;
		pcs.firePropertyChange("bytesSent", new Long(temp), new Long(bytesSent));
	}

	public void setBytesReceived(long bytesReceived) {
		Long temp = this.bytesReceived;
		this.bytesReceived = bytesReceived;
		pcs.firePropertyChange("bytesReceived", new Long(temp), new Long(bytesReceived));
	}

	public void setSwarmPeerSpeed(long swarmPeerSpeed) {
		Long temp = this.swarmPeerSpeed;
		this.swarmPeerSpeed = swarmPeerSpeed;
		pcs.firePropertyChange("swarmPeerSpeed", new Long(temp), new Long(swarmPeerSpeed));
	}

	public void setAverageUpload(float averageUpload) {
		Float temp = this.averageUpload;
		this.averageUpload = averageUpload;
		pcs.firePropertyChange("averageUpload", new Float(temp), new Float(averageUpload));
	}

	public void setAverageDownload(float averageDownload) {
		Float temp = this.averageDownload;
		this.averageDownload = averageDownload;
		pcs.firePropertyChange("averageDownload", new Float(temp), new Float(averageDownload));
	}

	public void setAverageNumConnectedSeeds(float averageNumConnectedSeeds) {
		Float temp = this.averageNumConnectedSeeds;
		this.averageNumConnectedSeeds = averageNumConnectedSeeds;
		pcs.firePropertyChange("averageNumConnectedSeeds", new Float(temp), new Float(averageNumConnectedSeeds));
	}

	public void setAverageNumConnectedLeechers(float averageNumConnectedLeechers) {
		Float temp = this.averageNumConnectedLeechers;
		this.averageNumConnectedLeechers = averageNumConnectedLeechers;
		pcs.firePropertyChange("averageNumConnectedLeechers", new Float(temp), new Float(averageNumConnectedLeechers));
	}

	public void setAverageBytesSent(float averageBytesSent) {
		Float temp = this.averageBytesSent;
		this.averageBytesSent = averageBytesSent;
		pcs.firePropertyChange("averageBytesSent", new Float(temp), new Float(averageBytesSent));
	}

	public void setAverageBytesReceived(float averageBytesReceived) {
		Float temp = this.averageBytesReceived;
		this.averageBytesReceived = averageBytesReceived;
		pcs.firePropertyChange("averageBytesReceived", new Float(temp), new Float(averageBytesReceived));
	}

	public void setAverageSwarmPeerSpeed(float averageSwarmPeerSpeed) {
		Float temp = this.averageSwarmPeerSpeed;
		this.averageSwarmPeerSpeed = averageSwarmPeerSpeed;
		pcs.firePropertyChange("averageSwarmPeerSpeed", new Float(temp), new Float(averageSwarmPeerSpeed));
	}

	public void setStdevUpload(float stdevUpload) {
		Float temp = this.stdevUpload;
		this.stdevUpload = stdevUpload;
		pcs.firePropertyChange("stdevUpload", new Float(temp), new Float(stdevUpload));
	}

	public void setStdevDownload(float stdevDownload) {
		Float temp = this.stdevDownload;
		this.stdevDownload = stdevDownload;
		pcs.firePropertyChange("stdevDownload", new Float(temp), new Float(stdevDownload));
	}

	public void setStdevNumConnectedSeeds(float stdevNumConnectedSeeds) {
		Float temp = this.stdevNumConnectedSeeds;
		this.stdevNumConnectedSeeds = stdevNumConnectedSeeds;
		pcs.firePropertyChange("stdevNumConnectedSeeds", new Float(temp), new Float(stdevNumConnectedSeeds));
	}

	public void setStdevNumConnectedLeechers(float stdevNumConnectedLeechers) {
		Float temp = this.stdevNumConnectedLeechers;
		this.stdevNumConnectedLeechers = stdevNumConnectedLeechers;
		pcs.firePropertyChange("stdevNumConnectedLeechers", new Float(temp), new Float(stdevNumConnectedLeechers));
	}

	public void setStdevBytesSent(float stdevBytesSent) {
		Float temp = this.stdevBytesSent;
		this.stdevBytesSent = stdevBytesSent;
		pcs.firePropertyChange("stdevBytesSent", new Float(temp), new Float(stdevBytesSent));
	}

	public void setStdevBytesReceived(float stdevBytesReceived) {
		Float temp = this.stdevBytesReceived;
		this.stdevBytesReceived = stdevBytesReceived;
		pcs.firePropertyChange("stdevBytesReceived", new Float(temp), new Float(stdevBytesReceived));
		}

	public void setStdevSwarmPeerSpeed(float stdevSwarmPeerSpeed) {
		Float temp = this.stdevSwarmPeerSpeed;
		this.stdevSwarmPeerSpeed = stdevSwarmPeerSpeed;
		pcs.firePropertyChange("stdevSwarmPeerSpeed", new Float(temp), new Float(stdevSwarmPeerSpeed));
	}

	/**
	 * Unlike the setters above, the settings setters fire no property change.
	 */
	public void setMaxPeerConnectionsGlobal(int maxPeerConnectionsGlobal) {
		this.maxPeerConnectionsGlobal = maxPeerConnectionsGlobal;
	}

	public void setMaxUploadRateLimitAllActiveTorrents(
			int maxUploadRateLimitAllActiveTorrents) {
		this.maxUploadRateLimitAllActiveTorrents = maxUploadRateLimitAllActiveTorrents;
	}

	public void setMaxDownloadRateLimitAllActiveTorrents(
			int maxDownloadRateLimitAllActiveTorrents) {
		this.maxDownloadRateLimitAllActiveTorrents = maxDownloadRateLimitAllActiveTorrents;
	}

	public void setMaxPeerConnectionsPerTorrent(int maxPeerConnectionsPerTorrent) {
		this.maxPeerConnectionsPerTorrent = maxPeerConnectionsPerTorrent;
	}

	public void setMaxPeerConnectionsPerTorrentSeeding(
			int maxPeerConnectionsPerTorrentSeeding) {
		this.maxPeerConnectionsPerTorrentSeeding = maxPeerConnectionsPerTorrentSeeding;
	}

	public void setMaxUploadRateSeeding(int maxUploadRateSeeding) {
		this.maxUploadRateSeeding = maxUploadRateSeeding;
	}

	public void setMaxSeedsPerTorrent(int maxSeedsPerTorrent) {
		this.maxSeedsPerTorrent = maxSeedsPerTorrent;
	}

	public void setLazyBitfield(boolean lazyBitfield) {
		this.lazyBitfield = lazyBitfield;
	}

	public void setRequireEncryption(boolean requireEncryption) {
		this.requireEncryption = requireEncryption;
	}

	public void setEncryptionMinLevel(String encryptionMinLevel) {
		this.encryptionMinLevel = encryptionMinLevel;
	}

	public void setAllowNonEncryptedOut(boolean allowNonEncryptedOut) {
		this.allowNonEncryptedOut = allowNonEncryptedOut;
	}

	public void setAllowNonEncryptedIn(boolean allowNonEncryptedIn) {
		this.allowNonEncryptedIn = allowNonEncryptedIn;
	}

	public void setUseCryptoPortExtension(boolean useCryptoPortExtension) {
		this.useCryptoPortExtension = useCryptoPortExtension;
	}

	public void setTcpPortIn(int tcpPortIn) {
		this.tcpPortIn = tcpPortIn;
	}
	
	public void setUdpPortIn(int udpPortIn) {
		this.udpPortIn = udpPortIn;
	}

	//
	// Some helpful actions
	//
	
	//Note: bytesSent and bytesReceived will return total data since last window period.
	public float getShortDeltaAverageUploadRate() {
		// Long-by-int division truncates before the result is widened to float; a zero span
		// divides by 1 instead. Example: 4510 bytes over 30 gives 150, not 150.33.
		return (getBytesSent() / (getShortDeltaTime() != 0 ? getShortDeltaTime() : 1) );
	}
	
	public float getLongDeltaAverageUploadRate() {
		// The window mean of uploadRate, not a rate derived from byte counts.
		return getAverageUpload();
	}

	//Note: bytesSent and bytesReceived will return total data since last window period.
	public float getShortDeltaAverageDownloadRate() {
		// Same truncating division as the upload variant, applied to the received-byte difference
		// of the newest entry.
		return (getBytesReceived() / (getShortDeltaTime() != 0 ? getShortDeltaTime() : 1) );
	}

	public float getLongDeltaAverageDownloadRate() {
		// The window mean of downloadRate.
		return getAverageDownload();
	}
	
	/**
	 * Computes mean and population standard deviation for each listed DynamicLocalPeerStat field
	 * by looking the field up by name, so adding a tracked variable only needs its name in the
	 * set.
	 */
	private void updateDynamic2() throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
		HashSet<String> slidingWindowVars = new HashSet<String>();
		HashMap<String, Long> sumVars = new HashMap<String, Long>();
		HashMap<String, Float> averageVars = new HashMap<String, Float>();
		HashMap<String, Float> sdqDevVars = new HashMap<String, Float>();
		
		// Each name must be a public field of DynamicLocalPeerStat readable through Field.getLong,
		// so an int or long field works but a missing or non-public name throws
		// NoSuchFieldException.
		slidingWindowVars.add("uploadRate");
		slidingWindowVars.add("downloadRate");
		slidingWindowVars.add("maxUploadRate");
		slidingWindowVars.add("maxDownloadRate");
		slidingWindowVars.add("numConnectedSeeds");
		slidingWindowVars.add("numConnectedLeechers");
		slidingWindowVars.add("bytesSentLpsd");
		slidingWindowVars.add("bytesReceivedLpsd");
		slidingWindowVars.add("swarmPeerSpeed");
		// With an empty window size is 0, and the float divisions below yield NaN.
		int size = entryList.size();
		int startIndex = 0;
		// Every variable starts at zero so the accumulating puts below can read an existing value.
		for (String varName : slidingWindowVars) {
			sumVars.put(varName, new Long(0));
			averageVars.put(varName, new Float(0));
			sdqDevVars.put(varName, new Float(0));
		}
		// fields are looked up by name so every tracked variable is handled the same way
		for (int i = startIndex; i < size; i++) {
			DynamicLocalPeerStat lpsd = entryList.get(i);
			for (String varName : slidingWindowVars) {
				// getField only finds public fields, including inherited ones.
				Field field = lpsd.getClass().getField(varName);
				sumVars.put(varName, new Long(sumVars.get(varName).longValue() + field.getLong(lpsd)));
			}
		}
		
		for (String varName : slidingWindowVars) {
			// Float division of the long sum. Example: uploadRate 10, 20 and 30 give 60 / 3 = 20.
			averageVars.put(varName, new Float((float) sumVars.get(varName).longValue() / (float) size));
		}
		// Second pass: adds each entry's squared distance from the mean computed in the first
		// pass.
		for (int i = startIndex; i < size; i++) {
			DynamicLocalPeerStat lpsd = entryList.get(i);
			for (String varName : slidingWindowVars) {
				Field field = lpsd.getClass().getField(varName);
				sumVars.put(varName, new Long(sumVars.get(varName).longValue() + field.getLong(lpsd)));
				sdqDevVars.put(varName, new Float((float) (sdqDevVars.get(varName).floatValue() + 
						Math.pow((averageVars.get(varName) - (float) field.getLong(lpsd)), 2.0d))));
			}
		}
		// Square root of the mean squared deviation. Example: 10, 20 and 30 around a mean of 20
		// give (100 + 0 + 100) / 3 ≈ 66.67, and a root of about 8.16.
		stdevUpload = new Float((float) Math.sqrt(sdqDevVars.get("uploadRate") / (float) size));
		stdevDownload = new Float((float) Math.sqrt(sdqDevVars.get("downloadRate") / (float) size));
		stdevNumConnectedSeeds = new Float((float) Math.sqrt(sdqDevVars.get("numConnectedSeeds") / (float) size));
		stdevNumConnectedLeechers = new Float((float) Math.sqrt(sdqDevVars.get("numConnectedLeechers") / (float) size));
		stdevBytesSent = new Float((float) Math.sqrt(sdqDevVars.get("bytesSentLpsd") / (float) size));
		stdevBytesReceived = new Float((float) Math.sqrt(sdqDevVars.get("bytesReceivedLpsd") / (float) size));
		stdevSwarmPeerSpeed = new Float((float) Math.sqrt(sdqDevVars.get("swarmPeerSpeed") / (float) size));
		
		// Averages are assigned only after every deviation is computed, so an exception earlier
		// leaves all of them unchanged.
		averageUpload = averageVars.get("uploadRate");
		averageDownload = averageVars.get("downloadRate");
		averageNumConnectedSeeds = averageVars.get("numConnectedSeeds");
		averageNumConnectedLeechers =averageVars.get("numConnectedLeechers");
		averageBytesSent = averageVars.get("bytesSentLpsd");
		averageBytesReceived = averageVars.get("bytesReceivedLpsd");
		averageSwarmPeerSpeed = averageVars.get("swarmPeerSpeed");
		
	}
	
	/**
	 * Same mean and population deviation as updateDynamic2, but with direct field access and
	 * without the swarmPeerSpeed statistics.
	 */
	public void updateDynamic() {
		int size = this.entryList.size();
		int startIndex = 0;
		// The int fields are summed in int and the byte differences in long.
		int sumUpload = 0;
		int sumDownload = 0;
		int sumMaxUpload = 0;
		int sumMaxDownload = 0;
		int sumNumConnectedSeeds = 0;
		int sumNumConnectedLeechers = 0;
		long sumBytesSent = 0;
		long sumBytesReceived = 0;

		for (int i = startIndex; i < size; i++) {
			DynamicLocalPeerStat lpsd = entryList.get(i);
			sumUpload += lpsd.uploadRate;
			sumDownload += lpsd.downloadRate;
			sumMaxUpload += lpsd.maxUploadRate;
			sumMaxDownload += lpsd.maxDownloadRate;
			sumNumConnectedSeeds += lpsd.numConnectedSeeds;
			sumNumConnectedLeechers += lpsd.numConnectedLeechers;
			sumBytesSent += lpsd.bytesSentLpsd;
			sumBytesReceived += lpsd.bytesReceivedLpsd;
		}
		// As in updateDynamic2, an empty window gives 0 / 0, which is NaN in float division.
		float averageUpload = (float) sumUpload / (float) size;
		float averageDownload = (float) sumDownload / (float) size;
		float averageMaxUpload = (float) sumMaxUpload / (float) size;
		float averageMaxDownload = (float) sumMaxDownload / (float) size;
		float averageNumConnectedSeeds = (float) sumNumConnectedSeeds / (float) size;
		float averageNumConnectedLeechers = (float) sumNumConnectedLeechers / (float) size;
		float averageBytesSent = (float) sumBytesSent / (float) size;
		float averageBytesReceived = (float) sumBytesReceived / (float) size;

		float sdqDevUpload = 0f;
		float sdqDevDownload = 0f;
		float sdqDevMaxUpload = 0f;
		float sdqDevMaxDownload = 0f;
		float sdqDevNumConnectedSeeds = 0f;
		float sdqDevNumConnectedLeechers = 0f;
		float sdqDevBytesSent = 0f;
		float sdqDevBytesReceived = 0f;
		
		// Second pass over the window, measuring each value against the means from the first pass.
		for (int i = startIndex; i < size; i++) {
			DynamicLocalPeerStat lpsd = entryList.get(i);
			sdqDevUpload += Math.pow((averageUpload - (float) lpsd.uploadRate), 2.0d);
			sdqDevDownload += Math.pow((averageDownload - (float) lpsd.downloadRate), 2.0d);
			sdqDevMaxUpload += Math.pow((averageMaxUpload - (float) lpsd.maxUploadRate), 2.0d);
			sdqDevMaxDownload += Math.pow((averageMaxDownload - (float) lpsd.maxDownloadRate), 2.0d);
			sdqDevNumConnectedSeeds += Math.pow((averageNumConnectedSeeds - (float) lpsd.numConnectedSeeds), 2.0d);
			sdqDevNumConnectedLeechers += Math.pow((averageNumConnectedLeechers - (float) lpsd.numConnectedLeechers), 2.0d);
			sdqDevBytesSent += Math.pow((averageBytesSent - (float) lpsd.bytesSentLpsd), 2.0d);
			sdqDevBytesReceived += Math.pow((averageBytesReceived - (float) lpsd.bytesReceivedLpsd), 2.0d);
		}
		// The float sum divided by the int size is computed in float before the square root.
		this.stdevUpload = (float) Math.sqrt(sdqDevUpload / size);
		this.stdevDownload = (float) Math.sqrt(sdqDevDownload / size);
		this.stdevNumConnectedSeeds = (float) Math.sqrt(sdqDevNumConnectedSeeds / size);
		this.stdevNumConnectedLeechers = (float) Math.sqrt(sdqDevNumConnectedLeechers / size);
		this.stdevBytesSent = (float) Math.sqrt(sdqDevBytesSent / size);
		this.stdevBytesReceived = (float) Math.sqrt(sdqDevBytesReceived / size);
		// this. is required because the local averages share the fields' names and would otherwise
		// shadow them.
		this.averageUpload = averageUpload;
		this.averageDownload = averageDownload;
		this.averageNumConnectedSeeds = averageNumConnectedSeeds;
		this.averageNumConnectedLeechers = averageNumConnectedLeechers;
		this.averageBytesSent = averageBytesSent;
		this.averageBytesReceived = averageBytesReceived;

	}

}
