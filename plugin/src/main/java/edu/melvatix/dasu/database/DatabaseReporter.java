/*
 * Declares the operations a report back end offers: connecting, turning values into numeric ids,
 * inserting each kind of measurement, and flushing or stopping. Most insert methods return a
 * boolean, and DBReporterManager treats false as a failed submission and queues the entry again.
 * DBReporterManager calls these methods by name through reflection, with boxed numbers, booleans
 * and chars mapped to primitive parameter types and null arguments looked up as String. Because of
 * that, signatures here must use primitives for such values. The default methods do nothing or
 * return false, so an implementation only needs to override the ones it supports.
 */
package edu.melvatix.dasu.database;

import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.measurement.TraceEntry;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

public interface DatabaseReporter {
    public void setExtendedConnection(boolean extendedConnection);
	
	public boolean connect();
	
	public boolean canConnect();
	
	/**
	 * DBReporterManager.makeUUIDid calls this with table "uuids" and column "uuid" and returns the
	 * resulting int unchanged.
	 */
	public int makeId(String table_name, String column_name, String column_val);
	
	public void disconnect();
	
	/**
	 * Queued arguments for this and the other insert methods must match these primitive types
	 * exactly after unboxing. For example, a queued Double for rtt would look up a double
	 * parameter and the lookup would fail.
	 */
	public boolean insertPingResultDasu(int sourceId, int destId, float rtt, long time,
			int destType, int taskId);
	
	public boolean insertHttpResultDasu(int sourceId, int urlId, double downloadDuration, double downloadSpeed, long time,
			int noBytes, int taskId);
	
	/**
	 * A queued Character argument is mapped to char, which matches the type parameter here.
	 */
	public boolean insertSpeedTestResult(int sourceId, long testTime, int downloadSpeed, int uploadSpeed, int encryption, char type, int downloadSpeedNetstat, int uploadSpeedNetstat);
	
	public boolean insertUpnpTestResult(int sourceId, long testTime, int port, String protocol, int success);	
	
	/**
	 * Any String parameter here can receive a queued null, since null arguments are looked up as
	 * String.
	 */
	public boolean insertNdtResultDasu(int myId, String osName, String osArch, 
			String osVer, String interfaceName, String javaVer, String server, 
			double c2sRate, double s2cRate, double mylink, int mismatch, double avgrtt,
			int packetSize, int connectionStalledTimes, double connectionIdlePercentage, int c2sPacketQueuing, int s2cPacketQueuing,
			double throughputPacketQueueingDetectedPercentage, double connectionReceiverLimitedPercentage, double connectionSenderLimitedPercentage,
			double connectionNetworkLimitedPercentage, int RFC2018, int RFC896, int RFC3168,
			int RFC1323TimeStamping, int RFC1323WindowScaling, int serverScalingFactor, int clientScalingFactor, int serverBehindFirewall,
			int clientBehindFirewall, double theoreticalNetworkLimit, double serverBuffer, double serverThroughputLimit, double clientBuffer,
			double clientThroughputLimit, long time, int failed, String errorMsg, double c2sRateNetstat,
			double s2cRateNetstat, double networkFlowControlThroughputLimit, int congestion, int congestionSignals, int fastRetran, int timeouts,
			double outOfOrderPercentage, int pktsRetrans, int dupAcksIn, int sACKsRcvd, double packetLoss);
	
	public boolean insertRSTStat(int sourceId, int destId, long downloadId, int numRst, long timeRecorded, int type, 
			int port, String bitTorrentClient, String source, int isSeed, int amSeed, int numSeeds, 
			int numPeers, String encryption);
	
	public boolean insertRemotePeerConnectionStat(int sourceId, int destId, long timeRecorded, int type, 
			int port, String bitTorrentClient, int isSeed, int amSeed, int numSeeds, int numPeers, 
			String encryption);
	
	/**
	 * Returns a long rather than a boolean. When called through DBReporterManager's queue, the
	 * result is neither put back nor counted toward the size threshold.
	 */
	public long insertTraceEntry(int sourceId, int destId, long time, int entries, int taskId);
	
	/**
	 * Array arguments are not mapped, so a queued int[] matches myRouterIds exactly. TraceEntry
	 * must be queued as that exact class for the lookup to succeed.
	 */
	public boolean insertTraceEntryData(long entryId, int[] myRouterIds, TraceEntry traceEntry);
	
	/**
	 * Also returns a long, so queued calls are handled like insertTraceEntry.
	 */
	public long insertScrapeEntry(String type, int myId, String url, 
			String hash, int entries, int numSeeds,
			int numLeechers, int taskId, long time);
		
	public boolean insertScrapeEntryData(long entryId, int peerId, int tcp, int udp);
	
	public boolean insertDnsResult(int myId, int dnsId, long requestTime, long responseTime, 
			String query, String type, 
			String options, String response, boolean failed, long taskId);
	
	public boolean insertLocalPeerStatDynamic(int selfId, long currentTime, int uploadRate, int downloadRate, int maxDownloadRate, int maxUploadRate, 
			boolean isAutoSpeed, int rst, int numConnections, int passiveOpens, int activeOpens, int failedConns, 
			int numTorrents, int numSeedingTorrents, int numLeechingTorents, int numConnectedSeeds, 
			int numConnectedLeechers, long bytesSentLpsd, long bytesReceivedLpsd, long bytesSentNetstat, long bytesReceivedNetstat, long swarmPeerSpeed,
			long numberOfActiveConnections, long totalBytesSent, long totalBytesReceived, long totalPacketsSent, long totalPacketsReceived, long uptime);

	public boolean insertLocalPeerStatStatic(int selfId, long uptime, int maxUploadRate, int maxDownloadRate, int maxPeerConnectionsGlobal, int maxPeerConnectionsPerTorrent, 
			int maxPeerConnectionsPerTorrentSeeding, int maxUploadRateSeeding, int maxSeedsPerTorrent, int lazyBitfield,
			int requireEncryption, String encryptionMinLevel, int allowNonEncryptedOUT, int allowNonEncryptedIn, int useCryptoPortExtension, int tcpPortIn,
			int udpPortIn);
	
	public boolean insertRemotePeerStatStatic(int selfId, int peerId, int peerClient, long uptime, 
			int tcpPort, int udpPort, boolean sameCluster, int type, String encryption, long pieceSize);
	
	public boolean insertRemotePeerStatDynamic(int selfId, int peerId, long currentTime, int bytesReceivedFromPeer, 
			int bytesSentToPeer, int currentReceiveRate, int currentSendRate, boolean isSeed, double ping, 
			boolean isInterested, boolean isInteresting);

	public boolean insertDownloadStatSummary(int selfId, int downloadId, long currentTime, long downloadingTime, long seedingTime,
			int maxDownloadRateLimit, int maxUploadLimit, long totalUploaded, long totalDownloaded, long size, long pieceSize);
	
	public boolean insertDownloadStatDynamic(int selfId, int downloadId, long timeRecorded, int numPeers, float availability,
			int completed, int discarded, int downloadRate, int uploadRate, int shareRatio, 
			int numKnownNonSeeds, int numKnownSeeds, int state, int priority, long downloaded, long uploaded,
			int position, int totalNumKnownNonSeeds, int totalNumKnownSeeds, long hashFails, int connectedSeeds, int connectedLeechers,
			long swarmPeerSpeed);

	public boolean registerUsage(int myId, long GMTTime, String uuid, long currentTime, String timeZone, boolean failed);	

	/**
	 * DBReporterManager calls this on PhpReporter only when it is enabled, and always on
	 * WranglerReporter.
	 */
	public void stopReporting();
	
	/**
	 * DBReporterManager calls this on the same reporters as stopReporting, on an interval, on
	 * every pass in debug mode, and on the last pass.
	 */
	public void flush();
	
	/**
	 * batchProcessTable treats each returned key as one of the given column values and each
	 * returned number as its database id. A null result counts as nothing still pending.
	 */
	public Map<String, Integer> makeIdBatch(String table_name, String column_name, List<String> column_val);
	
	public void updateConfig();
	
	public void reportIpChange(int oldIp, int newIp, int localIp, long currentGMTTime);
	
	public String getIspInfo(String ip);
	
	public boolean insertUserReports(int sourceId, String downloadIds, String comment);
	
	public boolean insertIspInfo(int sourceId, String prefix, String ispname, long timeRecorded);
	
	public boolean insertInterference(int sourceId, String type, long timestamp);
	
	public boolean insertStaticUPnPInfo(int myId, String UpstreamMaxBitRate, String DownstreamMaxBitRate, 
			String NATEnabled, String Layer1UpstreamMaxBitRate, String Layer1DownstreamMaxBitRate, String PortMappingEnabled, 
			String WANAccessType, String MaximumActiveConnections, String ExternalIPAddress);
	
	public boolean insertInterferenceEvent(int sourceId, String type, long timestamp, long downloadId, long droppedTo, float mean);
	
	public boolean insertTask(int sourceId, long timeStamp, int taskId);
	
	public boolean insertDnsMapping(int myId, int publicDns, int privateDns, String type, int order, long timeRecorded);
	
	public boolean insertDnsTimeout(int myDnsId, int myId, long startTime, long endTime, int giveUp);	

	public void updateLastFailTime();
	
	public void setLastFailTime(long lastFailTime);
	
	public boolean getCanSendData();
	
	public String getDefaultServer();
	
	public String getCurrentUrl();
	
	public Charset getDefaultCharSet();
	
	public boolean isUseGzip();
	
	public boolean insertConfigEventDasu(int dasuId, String event, long tstamp);
	
	public boolean insertFeedback(String type, String name, String email, String message, String dump, long systime, long dasuGmtTime);
	
	/**
	 * DBReporterManager routes every queued call with this name to WranglerReporter, with the
	 * single argument looked up as FactTemplate.
	 */
	public boolean pushGenericReport(FactTemplate fact);
	
	/**
	 * Returns false by default, which a caller checking the Boolean result would treat as a failed
	 * submission.
	 */
	public default boolean pushDbCall(String methodName, Object[] args) { return false; }
	
	public default void reportError(Exception e) {}
	
	public default void insertAnomalyEvent(int selfId, long timeGMT, double stdDevThresh, int windowSize, int anomalyTypes,
			int uptime, float detectionProb) {}
	
	public default void insertAnomalyAlarm(int selfId, long timeGMT, double stdDevThresh, int windowSize, int numAnomalies,
			String region, int count, int anomalyType) {}
}
