/*
 * Reads the client's settings from COConfigurationManager into public fields and reports them as
 * one fact, and keeps a buffer of dynamic snapshots that ReportBuffer reports in batches. update()
 * detects a change by comparing a space-joined string of all settings taken before and after the
 * re-read. The first update() only records the values. stop() reports the buffered snapshots first
 * and the configuration after them.
 */
package edu.melvatix.dasu.stats;

import edu.melvatix.dasu.drools.FactTemplate;

import java.util.ArrayList;
import java.util.List;

import org.gudy.azureus2.core3.config.COConfigurationManager;

/**
 * The local client's configuration (limits, connection caps, encryption, ports) and the buffer of
 * its dynamic snapshots (DynamicLocalPeerStat), which are reported in batches of
 * PeerStatistics.MAX_DLPS_ENTRIES.
 */
public class StaticLocalPeerStat extends FactTemplate {
	/**
	 * Set by update() once a re-read differs from the read before it; update() never sets it back
	 * to false.
	 */
	public boolean configChanged = false;
	/** Session uptime as last read by PeerStatistics; reported as sessionUptimeInSeconds. */
	public long uptime;
	public long sessionUptimeInSeconds;
	public int maxUploadRate;
	public int maxDownloadRate;
	public int maxPeerConnections;
	public int maxPeerConnectionsPerTorrent;
	public int maxPeerConnectionsPerTorrentSeeding;
	public int maxUploadRateSeeding;
	public int maxSeedsPerTorrent;
	public boolean lazyBitfield;
	public boolean requireEncryption;
	public String encryptionMinLevel;
	public boolean allowNonEncryptedOut;
	public boolean allowNonEncryptedIn;
	public boolean useCryptoPortExtension;
	public int tcpPortIn;
	public int udpPortIn;

	/**
	 * Transient, so Java serialization leaves the snapshots out; ReportBuffer locks this list
	 * itself whenever it adds to it or drains it.
	 */
	private transient List<DynamicLocalPeerStat> dynamicStats = new ArrayList<DynamicLocalPeerStat>();
	/**
	 * False until the first update(), so that the first read, compared against the fields' default
	 * zeros, falses and null, is not taken as a change.
	 */
	private transient boolean read = false;

	public StaticLocalPeerStat() {
	}

	/**
	 * Re-reads the client's settings; configChanged turns true when one differs from the last read.
	 */
	public void update() {
		// Taken before any field is overwritten. For example, if maxUploadRate is 0 here and the
		// client now returns 50, the two strings differ and configChanged turns true.
		String before = toValues();
		maxUploadRate = COConfigurationManager.getIntParameter("Max Upload Speed KBs");
		maxDownloadRate = COConfigurationManager.getIntParameter("Max Download Speed KBs");
		maxPeerConnections = COConfigurationManager.getIntParameter("Max.Peer.Connections.Total");
		maxPeerConnectionsPerTorrent = COConfigurationManager.getIntParameter("Max.Peer.Connections.Per.Torrent");
		maxPeerConnectionsPerTorrentSeeding = COConfigurationManager.getIntParameter("Max.Peer.Connections.Per.Torrent.When.Seeding");
		maxUploadRateSeeding = COConfigurationManager.getIntParameter("Max Upload Speed Seeding KBs");
		maxSeedsPerTorrent = COConfigurationManager.getIntParameter("Max Seeds Per Torrent");
		lazyBitfield = COConfigurationManager.getBooleanParameter("Use Lazy Bitfield");
		requireEncryption = COConfigurationManager.getBooleanParameter("network.transport.encrypted.require");
		encryptionMinLevel = COConfigurationManager.getStringParameter("network.transport.encrypted.min_level");
		allowNonEncryptedOut = COConfigurationManager.getBooleanParameter("network.transport.encrypted.fallback.outgoing");
		allowNonEncryptedIn = COConfigurationManager.getBooleanParameter("network.transport.encrypted.fallback.incoming");
		useCryptoPortExtension = COConfigurationManager.getBooleanParameter("network.transport.encrypted.use.crypto.port");
		tcpPortIn = COConfigurationManager.getIntParameter("TCP.Listen.Port");
		udpPortIn = COConfigurationManager.getIntParameter("UDP.Listen.Port");
		if (read && !before.equals(toValues()))
			configChanged = true;
		read = true;
	}

	/**
	 * Joins the fifteen settings with spaces; uptime and sessionUptimeInSeconds are left out, so a
	 * growing uptime never counts as a change. A null encryptionMinLevel joins as the text "null".
	 */
	private String toValues() {
		return maxUploadRate + " " + maxDownloadRate + " " + maxPeerConnections + " " + maxPeerConnectionsPerTorrent + " "
				+ maxPeerConnectionsPerTorrentSeeding + " " + maxUploadRateSeeding + " " + maxSeedsPerTorrent + " "
				+ lazyBitfield + " " + requireEncryption + " " + encryptionMinLevel + " " + allowNonEncryptedOut + " "
				+ allowNonEncryptedIn + " " + useCryptoPortExtension + " " + tcpPortIn + " " + udpPortIn;
	}

	/** Reports the configuration. */
	public void flushStatic() {
		// Copied at report time, so the reported fact carries the uptime last set before this
		// call.
		sessionUptimeInSeconds = uptime;
		Statistics.getInstance().addReportableFact(this);
	}

	/** Buffers a snapshot; a full buffer is reported. */
	public void add(DynamicLocalPeerStat dlps) {
		// ReportBuffer.add returns true once the list holds MAX_DLPS_ENTRIES or more, and flush()
		// then reports and empties the whole list.
		if (ReportBuffer.add(dynamicStats, dlps, PeerStatistics.MAX_DLPS_ENTRIES))
			flush();
	}

	/** Reports every buffered snapshot. */
	public void flush() {
		ReportBuffer.flush(dynamicStats);
	}

	public void stop() {
		flush();
		flushStatic();
	}
}
