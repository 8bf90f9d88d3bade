/*
 * Implements every DatabaseReporter operation as a fixed answer that connects to nothing, stores
 * nothing and sends nothing, so a caller can hold a reporter reference without null checks. One
 * eagerly created instance is shared through getInstance. No method reads or changes any state, so
 * calls may come in any order from any thread. Boolean operations report false, id-producing ones
 * give 0 and object-returning lookups give null, so a caller that acts only on a true result or a
 * nonzero id would skip its follow-up work.
 */
package edu.melvatix.dasu.database;

import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.measurement.TraceEntry;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

public class NullReporter implements DatabaseReporter 
{
	/**
	 * Built once at class load, so getInstance never returns null and every caller shares this
	 * object; the class has no other fields, so sharing carries no state.
	 */
	private static NullReporter instance = new NullReporter();
	
	public static DatabaseReporter getInstance()
	{
		return instance;
	}
	
	/**
	 * Answers false unconditionally, so code that checks canConnect before reporting treats this
	 * reporter as having no server to reach.
	 */
	public boolean canConnect()
	{
		return false;
	}
	
	/**
	 * No connection is ever made; false tells the caller the attempt failed, and disconnect below
	 * has nothing to release.
	 */
	public boolean connect()
	{
		return false;
	}
	
	public void disconnect()
	{
	}
	
	/**
	 * Nothing is stored, and no argument is read, so the result is false for every input,
	 * including out-of-range ids or NaN race results.
	 */
	public boolean insertDataTransferResult(long time, int experimentId, byte type, int size, int sourceId, 
			int destId, int currentId, double raceResultPrimary, double raceResultSecondary)
	{
		return false;
	}
	
	public boolean insertDownloadStatDynamic(int selfId, int downloadId, long timeRecorded, int numPeers, 
			float availability, int completed, int discarded, int downloadRate, int uploadRate, int shareRatio,
			int numKnownNonSeeds, int numKnownSeeds, int state, int priority, long downloaded, long uploaded, 
			int position, int totalNumKnownNonSeeds, int totalNumKnownSeeds, long hashFails, int connectedSeeds, 
			int connectedLeechers, long swarmPeerSpeed)
	{
		return false;
	}
	
	public boolean insertDownloadStatSummary(int selfId, int downloadId, long currentTime, long downloadingTime, 
			long seedingTime, int maxDownloadRateLimit, int maxUploadLimit, long totalUploaded, long totalDownloaded,
			long size, long pieceSize)
	{
		return false;
	}
	
	public boolean insertEvent(int customerId, int edgeId, int peerId, int eventType, long time, int timeZoneId)
	{
		return false;
	}
	
	public boolean insertLocalPeerStatDynamic(int selfId, long currentTime, int uploadRate, int downloadRate,
			int maxDownloadRate, int maxUploadRate, boolean isAutoSpeed, int rst, int numConnections,
			int passiveOpens, int activeOpens, int failedConns, int numTorrents, int numSeedingTorrents,
			int numLeechingTorents, int numConnectedSeeds, int numConnectedLeechers, long bytesSentLpsd,
			long bytesReceivedLpsd, long bytesSentNetstat, long bytesReceivedNetstat, long swarmPeerSpeed,
			long numberOfActiveConnections, long totalBytesSent, long totalBytesReceived, long totalPacketsSent,
			long totalPacketsReceived, long uptime)
	{
		return false;
	}
	
	public boolean insertLocalPeerStatStatic(int selfId, long uptime, int maxUploadRate, int maxDownloadRate)
	{
		return false;
	}
	
	/**
	 * Declared void, so the value is dropped with no signal to the caller.
	 */
	public void insertRatio(long entryId, int edgeClusterId, double value)
	{
	}
	
	/**
	 * Returns 0 instead of a generated entry id; insertRatio calls made with that id are dropped
	 * as well.
	 */
	public long insertRatioEntry(int myId, int customerId, int entries)
	{
		return 0;
	}
	
	public boolean insertRemotePeerStatDynamic(int selfId, int peerId, long currentTime, int bytesReceivedFromPeer,
			int bytesSentToPeer, int currentReceiveRate, int currentSendRate, boolean isSeed, double ping,
			boolean isInterested, boolean isInteresting)
	{
		return false;
	}
	
	public boolean insertRemotePeerStatStatic(int selfId, int peerId, int peerClient, long uptime, int tcpPort, 
			int udpPort, boolean sameCluster, int type, String encryption, long pieceSize)
	{
		return false;
	}
	
	/**
	 * Returns 0 as the entry id, and a follow-up insertTraceEntryData with that id also returns
	 * false.
	 */
	public long insertTraceEntry(int sourceId, int destId, long time, int entries, int taskId)
	{
		return 0;
	}
	
	public boolean insertTraceEntryData(long entryId, int[] myRouterIds, TraceEntry te)
	{
		return false;
	}
	
	/**
	 * Gives 0 for every table, column and value, including null strings since none is read, so
	 * distinct values all map to the same id.
	 */
	public int makeId(String tableName, String colName, String value)
	{
		return 0;
	}
	
	public boolean registerUsage(int myId, long GMTTime, String uuid, long currentTime, String timeZone, boolean failed)
	{
		return false;
	}
	
	/**
	 * The exception is neither logged nor rethrown, so errors passed here disappear.
	 */
	public void reportError(Exception e)
	{
	}
	
	public void setExtendedConnection(boolean extend)
	{
	}
	
	/**
	 * No buffered data exists, so stopReporting and flush both return at once.
	 */
	public void stopReporting()
	{
	}
	
	public void flush()
	{
	}

	/**
	 * Returns null rather than an empty map, so a caller that looks up values in the result
	 * without a null check would throw NullPointerException.
	 */
	public Map<String, Integer> makeIdBatch(String tableName, String columnName, List<String> values) {
		return null;
		
	}

	@Override
	public void updateConfig() {
	}

	@Override
	public void reportIpChange(int oldIp, int newIp, int localIp, long currentGMTTime) {
	}

	/**
	 * Both anomaly methods return void, so a caller gets no sign that the event or alarm was
	 * dropped.
	 */
	@Override
	public void insertAnomalyEvent(int selfId, long timeGMT, double stdDevThresh, int windowSize, int anomalyTypes,
			int uptime, float detectionProb) {
	}

	@Override
	public void insertAnomalyAlarm(int selfId, long timeGMT, double stdDevThresh, int windowSize, int numAnomalies,
			String region, int count, int anomalyType) {
	}

	@Override
	public boolean insertPingResultDasu(int sourceId, int destId, float rtt, long time, int destType, 
			int taskId) 
	{
		
		return false;
	}

	@Override
	public boolean insertHttpResultDasu(int sourceId, int urlId, double downloadDuration, double downloadSpeed,
			long time, int noBytes, int taskId) 
	{
		
		return false;
	}

	@Override
	public boolean insertUpnpTestResult(int sourceId, long testTime, int port,
			String protocol, int success) 
	{
		
		return false;
	}

	/**
	 * Returns null for any address, including null, meaning no ISP information is available.
	 */
	@Override
	public String getIspInfo(String myIp) {
		return null;
	}

	@Override
	public boolean insertUserReports(int sourceId, String downloadIds, String comment) {
		
		return false;
	}
	@Override
	public boolean insertInterference(int sourceId, String type, long timestamp) {
		
		return false;
	}

	@Override
	public boolean insertIspInfo(int sourceId, String prefix, String ispname, long timeRecorded) {
		
		return false;
	}

	@Override
	public boolean insertTask(int sourceId, long timeStamp, int taskId)
	{
		return false;
	}

	@Override
	public boolean insertRSTStat(int sourceId, int destId,
								 long downloadId, int numRst,
								 long timeRecorded, int type,
								 int port, String bitTorrentClient,
								 String source, int isSeed,
								 int amSeed, int numSeeds,
								 int numPeers, String encryption)
	{
		return false;
	}
	
	@Override
	public boolean insertInterferenceEvent(int sourceId, String type, long timestamp, long downloadId, long droppedTo, float mean)
	{
		return false;
	}

	@Override
	public boolean insertLocalPeerStatStatic(int selfId,
			long uptime, int maxUploadRate, int maxDownloadRate,
			int maxPeerConnectionsGlobal, int maxPeerConnectionsPerTorrent,
			int maxPeerConnectionsPerTorrentSeeding, int maxUploadRateSeeding,
			int maxSeedsPerTorrent, int lazyBitfield, int requireEncryption,
			String encryptionMinLevel, int allowNonEncryptedOUT, int allowNonEncryptedIn,
			int useCryptoPortExtension, int tcpPortIn, int udpPortIn) {
		return false;
	}

	@Override
	public boolean insertRemotePeerConnectionStat(int sourceId, int destId, long timeRecorded, int type, int port, String bitTorrentClient, int isSeed, int amSeed, int numSeeds, int numPeers, String encryptionLevel) {
		return false;
	}

	/**
	 * False here means no data may be sent through this reporter.
	 */
	@Override
	public boolean getCanSendData() {
		return false;
	}

	@Override
	public String getCurrentUrl() {
		return null;
	}

	/**
	 * Returns null, so passing this result to String.getBytes(Charset) would throw
	 * NullPointerException.
	 */
	@Override
	public Charset getDefaultCharSet() {
		return null;
	}

	@Override
	public String getDefaultServer() {
		return null;
	}

	/**
	 * False, so no gzip compression is requested through this reporter.
	 */
	@Override
	public boolean isUseGzip() {
		return false;
	}

	/**
	 * The value is ignored, and updateLastFailTime below is empty too, so no failure time is ever
	 * tracked.
	 */
	@Override
	public void setLastFailTime(long l) {
		
	}

	@Override
	public void updateLastFailTime() {
		
	}

	@Override
	public boolean insertSpeedTestResult(int sourceId, long testTime, int downloadSpeed, int uploadSpeed, int encryption, char type, int downloadSpeedNetstat, int uploadSpeedNetstat) {
		
		return false;
	}

	/**
	 * Returns 0 as the scrape entry id; insertScrapeEntryData for that id returns false as well.
	 */
	@Override
	public long insertScrapeEntry(String type, int myId, String url, String hash, int entries, int numSeeds, int numLeechers, int taskId, long time) {
		
		return 0;
	}

	@Override
	public boolean insertScrapeEntryData(long entryId, int peerid, int tcp, int udp) {
		
		return false;
	}

	@Override
	public boolean insertDnsResult(int myId, int dnsId, long requestTime, long responseTime, String query, String type, String Options, String response, 
			boolean failed, long taskId) {
		
		return false;
	}

	@Override
	public boolean insertDnsMapping(int myId, int publicDns, int privateDns, String type, int order, long timeRecorded) {
	
		return false;
	}

	@Override
	public boolean insertNdtResultDasu(int myId, String osName, String osArch, String osVer,
			String interfaceName, String javaVer, String server, double c2sRate,
			double s2cRate, double mylink, int mismatch, double avgrtt,
			int packetSize, int connectionStalledTimes, double connectionIdlePercentage, int c2sPacketQueuing,
			int s2cPacketQueuing, double throughputPacketQueueingDetectedPercentage,
			double connectionReceiverLimitedPercentage, double connectionSenderLimitedPercentage,
			double connectionNetworkLimitedPercentage, int RFC2018, int RFC896, int RFC3168,
			int RFC1323TimeStamping, int RFC1323WindowScaling, int serverScalingFactor,
			int clientScalingFactor, int serverBehindFirewall, int clientBehindFirewall,
			double theoreticalNetworkLimit, double serverBuffer, double serverThroughputLimit,
			double clientBuffer, double clientThroughputLimit, long time, int failed, String errorMsg,
			double c2sRateNetstat, double s2cRateNetstat, double networkFlowControlThroughputLimit, int congestion,
			int congestionSignals, int fastRetran, int timeouts, double outOfOrderPercentage,
			int pktsRetrans, int dupAcksIn, int sACKsRcvd, double packetLoss) {
	
		return false;
	}

	@Override
	public boolean insertConfigEventDasu(int sourceId, String event, long timestamp) {
		
		return false;
	}

	@Override
	public boolean insertStaticUPnPInfo(int myId, String UpstreamMaxBitRate,
			String DownstreamMaxBitRate, String NATEnabled, String Layer1UpstreamMaxBitRate,
			String Layer1DownstreamMaxBitRate, String PortMappingEnabled, String WANAccessType,
			String MaximumActiveConnections, String ExternalIPAddress) {
		
		return false;
	}

	@Override
	public boolean insertFeedback(String type, String name, String email, String message,
			String dump, long systime, long dasuGmtTime) {
		
		return false;
	}
	
	@Override
	public boolean insertDnsTimeout(int myDnsId, int myId, long startTime, long endTime, int giveUp) {
		return false;
	}
	
	/**
	 * The template is neither read nor kept, and the result is false for any FactTemplate,
	 * including null.
	 */
	@Override
	public boolean pushGenericReport(FactTemplate obj) {
		return false;
	}
}
