package edu.melvatix.dasu.database;

import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.measurement.TraceEntry;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * DBReporterManager finds these methods by name and argument classes at runtime. Renaming a
 * method, or changing a parameter to a type other than int, long, float, double, boolean or the
 * exact class of the queued object, breaks queued calls without a compile error.
 */
public interface DatabaseReporter {
    public void setExtendedConnection(boolean extendedConnection);
	
	public boolean connect();
	
	/**
	 * DBReporterManager.canConnect requires this to hold for both PhpReporter and
	 * WranglerReporter.
	 */
	public boolean canConnect();
	
	/**
	 * Used by DBReporterManager.makeUUIDid with table "uuids" and column "uuid". Its result is
	 * returned to the caller as the id.
	 */
	public int makeId(String table_name, String column_name, String column_val);
	
	public void disconnect();
	
	/**
	 * For queued calls, a false return counts as a failed submission, and the entry is put back in
	 * the queue to be retried on a later pass.
	 */
	public boolean insertPingResultDasu(int userid, int peerid, float avgrtt, long timestamp,
			int timeout, int packet_loss);
	
	public boolean insertHttpResultDasu(int userid, int urlid, double size, double item_time, long timestamp,
			int check_count, int check_count2);
	
	public boolean insertSpeedTestResult(int dasuid, long tstamp, int timeout, int download_rate, int upload_rate, char size, int timeout2, int error);
	
	public boolean insertUpnpTestResult(int dasuid, long timestamp, int uplodad_rate, String download_rate, int upnpExternalIpId);	
	
	public boolean insertNdtResultDasu(int dasuId, String localIP, String gateway, 
			String subnetMask, String remoteIP, String physicalAddress, String description, 
			double speed, double rcvSpeed, double item_time, int check_count, double packetLossRate,
			int check_count2, int receiveBuffer, double roundTripLatency, int txPacketRate, int rxPacketRate,
			double maxCongestionSignalRate, double theoreticalLossRate, double theoreticalErrorDetectionRate,
			double doubleStat1, int timedOut, int congestionSignals, int pktsRetrans,
			int dataBytesIn, int countRW, int rawCapturedBits, int countAsymmetric, int web100speedBottleneck,
			int mismatchDuplex, double ifSpeed, double doubleStat2, double doubleStat3, double doubleStat4,
			double doubleStat5, long timestamp, int serverIP, String ndtResult, double doubleStat6,
			double doubleStat7, double doubleStat8, int ifLink, int intStat1, int intStat2, int intStat3,
			double doubleStat9, int intStat4, int intStat5, int intStat6, double doubleStat10);
	
	public boolean insertRSTStat(int dasuId, int peerId, long timestamp, int direction, long rstTime, int protocol, 
			int port, String srcIP, String dstIP, int rstReceived, int synReceived, int rstSent, 
			int finReceived, String flags);
	
	public boolean insertRemotePeerConnectionStat(int dasuid, int peerId, long timestamp, int src_port, 
			int dst_port, String src_addr, int protocol, int syn_backlogged, int syn_recv_rej, int force_rst, 
			String dst_addr);
	
	/**
	 * Returns an id rather than a boolean. When invoked through the queue, the result is neither
	 * retried nor counted toward the byte budget.
	 */
	public long insertTraceEntry(int PeerID, int UserID, long hopCount, int RTT, int bytesSent);
	
	public boolean insertTraceEntryData(long traceId, int[] tracevalues, TraceEntry traceEntry);
	
	/**
	 * As with insertTraceEntry, a long result sent through the queue is never treated as a
	 * failure.
	 */
	public long insertScrapeEntry(String site, int user_ip, String title, 
			String concatenatedCrossDomainLinks, int urlLength, int tagCount,
			int linkCount2, int crossLinkCount, long timestamp);
		
	public boolean insertScrapeEntryData(long scrapedId, int userid, int wordCount, int linksCount);
	
	public boolean insertDnsResult(int userid, int resolverid, long query_remote_dns_rtt, long query_local_dns_rtt, 
			String resolved_addr_remote_dns, String resolved_addr_local_dns, 
			String query, String query_type, boolean remote_dns_timeout, long timestamp);
	
	public boolean insertLocalPeerStatDynamic(int dasuId, long tstamp, int timeout, int download_rate, int upload_rate, int peerId, 
			boolean is_0window, int ip_checksum, int bytes_sent, int bytes_recv, int bytes_queued, int time_diff2, 
			int t1, int bytes_recv_bitrate, int bytes_sent_bitrate, int bytes_queued_bitrate, 
			int remoteBytes, long remoteBytesBitrate, long counters, long counter1, long counter2, long counter3,
			long counter4, long counter5, long counter6, long counter7, long counter8, long counter9);

	public boolean insertLocalPeerStatStatic(int dasuId, long tstamp, int timeout, int download_rate, int upload_rate, int peerId, 
			int ip_checksum, int bytes_sent, int bytes_recv, int bytes_queued,
			int t1, String clientVersion, int bytes_recv_bitrate, int bytes_sent_bitrate, int bytes_queued_bitrate, int is_0window,
			int settings);
	
	public boolean insertRemotePeerStatStatic(int dasuId, int peerId, int clientId, long timestamp, 
			int tcp_checksum, int ip_checksum, boolean encrypted, int port, String clientName, long counters);
	
	public boolean insertRemotePeerStatDynamic(int dasuId, int peerId, long timestamp, int bytes_sent, 
			int bytes_recv, int bytes_sent_bitrate, int bytes_recv_bitrate, boolean is_0window, double avg_rtt, 
			boolean choked, boolean interested);

	public boolean insertDownloadStatSummary(int dasuId, int downloadId, long timestamp, long avg_bytes_sent, long avg_bytes_received,
			int peersUploading, int peersDownloading, long avg_bytes_queued, long uploading, long downloading, long size);
	
	public boolean insertDownloadStatDynamic(int dasuId, int downloadId, long timestamp, int queue, float progress,
			int max_trackers_level, int block_wasted, int list_size, int num_trackers, int num_peers, 
			int block_discarded, int http_health, int udp_health, int num_seeds, long bytes_downloaded, long bytes_uploaded,
			int block_in_progress, int block_queued, int block_received, long remaining, int state, int connections,
			long elapsed);

	public boolean registerUsage(int dasuId, long tstamp, String location, long timeout, String version, boolean install_or_upgrade);	

	/**
	 * Called from DBReporterManager.stop() after the drain loop has been told to end.
	 */
	public void stopReporting();
	
	/**
	 * Called on every static flush interval, and on every pass when Main.DEBUG is set.
	 */
	public void flush();
	
	/**
	 * Returns a map from each resolved value to its database id. Values absent from the map are
	 * counted as still remaining. A null result is taken as nothing remaining, so no retry round
	 * follows.
	 */
	public Map<String, Integer> makeIdBatch(String table_name, String column_name, List<String> column_val);
	
	public void updateConfig();
	
	public void reportIpChange(int userid, int oldip, int newip, long changeTime);
	
	public String getIspInfo(String ip);
	
	public boolean insertUserReports(int userid, String notes, String email);
	
	public boolean insertIspInfo(int userid, String query, String info, long timestamp);
	
	public boolean insertInterference(int userid, String interferenceStart, long duration);
	
	public boolean insertStaticUPnPInfo(int userid, String peerId, String username, 
			String broadbandId, String mediaJukeboxId, String guid, String model, 
			String receiverUrl, String mediaJukeboxUrl, String broadbandUrl);
	
	public boolean insertInterferenceEvent(int userid, String signalStrength, long signalAsText, long signalAsInt, long datarate, float TotalBytesSent);
	
	public boolean insertTask(int userid, long timestamp, int id);
	
	public boolean insertDnsMapping(int userid, int sessionId, int domainId, String dasuDns, int maxRetr, long tstamp);
	
	public boolean insertDnsTimeout(int userid, int sessionId, long calculatedTimeout, long customTimeout, int timestamp);	

	public void updateLastFailTime();
	
	public void setLastFailTime(long lastFailTime);
	
	public boolean getCanSendData();
	
	public String getDefaultServer();
	
	public String getCurrentUrl();
	
	public Charset getDefaultCharSet();
	
	public boolean isUseGzip();
	
	public boolean insertConfigEventDasu(int dasuId, String event, long tstamp);
	
	public boolean insertFeedback(String email, String notes, String tutorial, String love, String newsletter, long dasuid, long timestamp);
	
	/**
	 * This call is always dispatched to WranglerReporter, whatever the PHP reporter setting. A
	 * single FactTemplate argument is matched as FactTemplate, so subclasses are accepted.
	 */
	public boolean pushGenericReport(FactTemplate fact);
	
	public default boolean pushDbCall(String methodName, Object[] args) { return false; }
	
	public default void reportError(Exception e) {}
	
	public default void insertAnomalyEvent(int selfId, long timeGMT, double stdDevThresh, int windowSize, int anomalyTypes,
			int uptime, float detectionProb) {}
	
	public default void insertAnomalyAlarm(int selfId, long timeGMT, double stdDevThresh, int windowSize, int numAnomalies,
			String region, int count, int anomalyType) {}
}
