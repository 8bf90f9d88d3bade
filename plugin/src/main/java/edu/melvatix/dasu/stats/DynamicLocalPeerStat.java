/*
 * Captures one timestamped snapshot of the local client's transfer state as a rule fact. The
 * snapshot holds aggregate send and receive rates, configured speed caps, torrent counts by state,
 * connected seeds and leechers, and summed per-download rate limits. The timed constructor reads
 * these live from the download manager and configuration. When DasuManager.USE_SIMULATION_V2 is
 * set, it copies them from the interference simulator through useSimulation instead.
 * PeerStatistics fills the TCP counter, netstat and UPnP fields afterwards, and toString lists
 * every public field by reflection.
 */
package edu.melvatix.dasu.stats;

import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.util.Util;

import java.lang.reflect.Field;
import java.util.Date;

import org.gudy.azureus2.core3.config.COConfigurationManager;
import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.download.DownloadManager;

public class DynamicLocalPeerStat extends FactTemplate implements Cloneable {
	/**
	 * Stamped when the object is created; the timed constructor then replaces it with its
	 * argument.
	 */
	public long currentTime = Util.currentGMTTime();

	/**
	 * A value of -1 in this and the other rate fields marks a rate that was never read, for
	 * example when the simulator returns no stat.
	 */
	public int uploadRate = -1;

	public int downloadRate = -1;

	public int maxUploadRate = -1;

	public int maxDownloadRate = -1;

	public boolean autoSpeed;

	public int rst;

	public int numConnections;

	public int passiveOpens;

	public int activeOpens;

	public int failedConns;

	public int numTorrents = 0;

	public int numLeechingTorrents = 0;

	public int numSeedingTorrents = 0;

	public int numConnectedSeeds = 0;

	public int numConnectedLeechers = 0;

	public long bytesSentLpsd;

	public long bytesReceivedLpsd;

	public long swarmPeerSpeed;
	
	public long bytesSentNetstat;
	public long bytesReceivedNetstat;
	
	/**
	 * These UPnP values stay -1 unless PeerStatistics gets a UPnP bandwidth reading.
	 */
	public long UPnPNumberOfActiveConnections = -1;
	public long UPnPTotalBytesSent = -1;
	public long UPnPTotalBytesReceived = -1;
	public long UPnPTotalPacketsSent = -1;
	public long UPnPTotalPacketsReceived = -1;
	public long UPnPUptime = -1;

	public int maxUploadRateLimitAllActiveTorrents = 0;
	public int maxDownloadRateLimitAllActiveTorrents = 0;

	/**
	 * Leaves every field at its initializer, with currentTime set to the current GMT time; nothing
	 * is read from the client.
	 */
	public DynamicLocalPeerStat() {
	}
	
	public DynamicLocalPeerStat(long currentTime) {
		this.currentTime = currentTime;
		if (!DasuManager.USE_SIMULATION_V2){
			DownloadManager dm = Main.getPluginInterface().getDownloadManager();
	downloadRate = dm.getStats().getDataReceiveRate();
	uploadRate = dm.getStats().getDataSendRate();
	// The configured cap is in KB/s and is scaled by 1000, so a setting of 50 gives 50000.
	maxDownloadRate = COConfigurationManager.getIntParameter(
				"Max Download Speed KBs") * 1000;
	maxUploadRate = COConfigurationManager.getIntParameter("Max Upload Speed KBs") * 1000;
	autoSpeed = checkAutoSpeed();
	numTorrents = dm.getDownloads().length;
	bytesSentLpsd = dm.getStats().getDataBytesSent();
	bytesReceivedLpsd = dm.getStats().getDataBytesReceived();
	swarmPeerSpeed = Main.getGlobalManager().getStats().getTotalSwarmsPeerRate(true,
				false);
	numConnectedSeeds = 0;
	numConnectedLeechers = 0;
	// The upload limit is summed over every download, whatever its state. The download limit is
	// summed only over downloading ones and is converted from KB/s, e.g. 100 becomes 100000.
	for (Download d : dm.getDownloads()) {
		// get the overall upload limit
		maxUploadRateLimitAllActiveTorrents += d.getUploadRateLimitBytesPerSecond() ;
		if (d.getState() == Download.ST_SEEDING)
			numSeedingTorrents ++;
		if (d.getState() == Download.ST_DOWNLOADING)  {
			numLeechingTorrents ++;
			maxDownloadRateLimitAllActiveTorrents += d.getMaximumDownloadKBPerSecond()*1000;
		}
		// A download without a peer manager adds nothing to the connected seed and leecher counts.
		if (d.getPeerManager() != null) {
			numConnectedSeeds += d.getPeerManager().getStats().getConnectedSeeds();
			numConnectedLeechers += d.getPeerManager().getStats().getConnectedLeechers();
		}
	}}
	else {
			useSimulation();			
		}
	}
	
	/**
	 * Copies the collected values from the simulator's stat for this class into this instance.
	 * currentTime and the TCP counter, netstat and UPnP fields are kept as they are. When the
	 * simulator has no stat, every field keeps its default, so the rates stay -1.
	 */
	public void useSimulation(){
		
		DynamicLocalPeerStat dlpsd = (DynamicLocalPeerStat)DasuManager.interferenceSimulator.iterGetStat(DynamicLocalPeerStat.class);
		if (dlpsd!=null){
		downloadRate = dlpsd.downloadRate;
			uploadRate = dlpsd.uploadRate;
	maxDownloadRate = dlpsd.maxDownloadRate;
	maxUploadRate = dlpsd.maxUploadRate;
	autoSpeed = dlpsd.autoSpeed;
	numTorrents = dlpsd.numTorrents;
	bytesSentLpsd = dlpsd.bytesSentLpsd;
	bytesReceivedLpsd = dlpsd.bytesReceivedLpsd;
	swarmPeerSpeed = dlpsd.swarmPeerSpeed;
	numConnectedSeeds = dlpsd.numConnectedSeeds;
	numConnectedLeechers = dlpsd.numConnectedLeechers;
	maxUploadRateLimitAllActiveTorrents = dlpsd.maxUploadRateLimitAllActiveTorrents;	
	numSeedingTorrents = dlpsd.numSeedingTorrents;
	numLeechingTorrents = dlpsd.numLeechingTorrents;
	maxDownloadRateLimitAllActiveTorrents = dlpsd.maxDownloadRateLimitAllActiveTorrents;
	System.out.println("DynamicLocalPeerStat: USE SIMULATION!*****************************"+" "+bytesSentLpsd+" ("+new Date(currentTime)+") "+ currentTime);
		}
		else {
			System.out.println("DynamicLocalPeerStat: USE SIMULATION!*****************************"+" "+null);
			
		}
	}
	
	/**
	 * Returns true when auto upload speed is enabled. Otherwise, if the client is seeding only, it
	 * returns the seeding-specific auto speed setting. In the remaining case it rereads the
	 * general setting, which has just been read as false.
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
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {
		// The superclass clone gives a field-by-field copy; if it throws
		// CloneNotSupportedException, the method returns null.
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
		}
		return null;
	}

	@Override
	public String toString() {
		String ret = "DynamicLocalPeerStat: <";

		try {
			// getFields returns public fields, including inherited public ones, so every primitive
			// stat appears boxed; the null check only drops null reference fields. If reflection
			// fails, the error is printed and the text built so far is still closed and returned.
			Field[] fields = getClass().getFields();
			for (Field f : fields) {
				if (f.get(this) != null)
					ret += f.getName() + ": " + f.get(this).toString() + " ";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ret += ">";

		return ret;

	}
}
