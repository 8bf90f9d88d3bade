/*
 * Turns every reporting call into a queued record instead of talking to a database. Each insert or
 * report method packs its own name and its arguments, in parameter order, into an array and passes
 * it to pushDbCall. pushDbCall stores the record in the timestamp-keyed queue obtained from the
 * persistent data manager. The connection, id-lookup, configuration and server-info methods do no
 * work and return false, 0, null or nothing. The queue map is the only state the methods share,
 * and access to it is synchronized on the map itself.
 */
package edu.melvatix.dasu.database;

import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.measurement.TraceEntry;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

public class CallbackReporter implements DatabaseReporter {

	/**
	 * Created eagerly when the class is first loaded, so the field initializer below also runs at
	 * that point.
	 */
	private static CallbackReporter instance = new CallbackReporter();
	private static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
	/**
	 * Every record goes into this map, which comes from the persistent data manager when the
	 * instance is built, so that manager must already be reachable then. Keys are millisecond
	 * timestamps made unique in pushDbCall, and each value lists the method name first and then
	 * its arguments. Because it is a TreeMap, iteration visits records in key order.
	 */
	protected TreeMap<Long, List<Object>>dbQueue= DasuManager.getPersistentDataManager().getDbQueue();
	/**
	 * Not final but never assigned in this class, so the REPORTER log lines below stay off unless
	 * it is changed here.
	 */
	private static boolean DEBUG = false;
	
	/**
	 * Builds a new reporter only when the test below holds, which for this field's type means when
	 * it is null; otherwise every caller gets the same shared instance. The method is synchronized
	 * so two callers cannot both build one.
	 */
	public static synchronized DatabaseReporter getInstance() {
		if(instance == null || (!(instance instanceof CallbackReporter) && !Main.isShuttingDown()))
			instance = new CallbackReporter();
	
		return instance;
	}
	
	/**
	 * This reporter never opens a connection, so it always reports that it cannot connect and that
	 * connecting failed.
	 */
	@Override
	public boolean canConnect() {
		return false;
	}

	@Override
	public boolean connect() {
		return false;
	}

	@Override
	public void disconnect() {
		//do nothing
	}

	/**
	 * No id is assigned here; callers always receive 0 whatever table, column or value they pass.
	 */
	@Override
	public int makeId(String table, String column, String value) {
		return 0;
	}

	public void setExtendedConnection(boolean useExtended){
		//do nothing
	}
	
	@Override
	public void flush() {
		//do nothing
	}

	/**
	 * Returns null rather than an empty map, so a caller that reads the result must handle null.
	 */
	@Override
	public Map<String, Integer> makeIdBatch(String table, String column, List<String> names){
		return null;
	}

	@Override
	public void stopReporting() {
		//do nothing
	}

	@Override
	public String getIspInfo(String ipAddress){
		return null;
	}

	/**
	 * Always false, so code that checks this before sending will see this reporter as unable to
	 * send directly.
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
	 * No charset, URL or server is configured here, so these getters return null and callers must
	 * not dereference the results without a check.
	 */
	@Override
	public Charset getDefaultCharSet() {
		return null;
	}

	@Override
	public String getDefaultServer() {
		return null;
	}

	@Override
	public boolean isUseGzip() {
		return false;
	}

	@Override
	public void setLastFailTime(long l) {
		//do nothing
	}

	@Override
	public void updateLastFailTime() {
	}

	@Override
	public void updateConfig() {
		//do nothing
	}

	/**
	 * Like the insert methods below, this returns pushDbCall's result: true once the record is
	 * queued, false only if queuing threw.
	 */
	@Override
	public boolean insertConfigEventDasu(int myId, String eventType, long time) {
		return pushDbCall("insertConfigEventDasu", new Object[]{myId, eventType, time});
		
	}

	@Override
	public boolean insertDownloadStatDynamic(int selfId, int downloadId, long timeRecorded,
			int numPeers, float availability, int completed,
			int discarded, int downloadRate, int uploadRate,
			int shareRatio, int numKnownNonSeeds, int numKnownSeeds,
			int state, int priority, long downloaded, long uploaded,
			int position, int totalNumKnownNonSeeds, int totalNumKnownSeeds,
			long hashFails, int connectedSeeds,
			int connectedLeechers, long swarmPeerSpeed) {
		
		// The queued list is positional, so the array order must match the parameter order; adding
		// or moving a parameter changes the meaning of every later slot.
		return pushDbCall("insertDownloadStatDynamic", new Object[]{selfId, downloadId, timeRecorded, numPeers, availability, completed, discarded, downloadRate, uploadRate, shareRatio, numKnownNonSeeds, numKnownSeeds, state, priority, downloaded, uploaded, position, totalNumKnownNonSeeds, totalNumKnownSeeds, hashFails, connectedSeeds, connectedLeechers, swarmPeerSpeed});

	}

	@Override
	public boolean insertDownloadStatSummary(int selfId, int downloadId, long currentTime,
			long downloadingTime, long seedingTime,
			int maxDownloadRateLimit, int maxUploadLimit, long totalUploaded,
			long totalDownloaded, long size, long pieceSize) {
		
		return pushDbCall("insertDownloadStatSummary", new Object[]{selfId, downloadId, currentTime, downloadingTime, seedingTime, maxDownloadRateLimit, maxUploadLimit, totalUploaded, totalDownloaded, size, pieceSize});

	}

	@Override
	public boolean insertLocalPeerStatDynamic(int selfId, long currentTime,
			int uploadRate, int downloadRate, int maxDownloadRate,
			int maxUploadRate, boolean isAutoSpeed, int rst, int numConnections,
			int passiveOpens,int activeOpens, int failedConns, int numTorrents,
			int numSeedingTorrents, int numLeechingTorents, int numConnectedSeeds,
			int numConnectedLeechers,long bytesSentLpsd, long bytesReceivedLpsd,long bytesSentNetstat, long bytesReceivedNetstat, long swarmPeerSpeed, long numberOfActiveConnections, long totalBytesSent, long totalBytesReceived, long totalPacketsSent, long totalPacketsReceived, long uptime) {
		
		return pushDbCall("insertLocalPeerStatDynamic", new Object[]{selfId, currentTime, uploadRate, downloadRate, maxDownloadRate, maxUploadRate, isAutoSpeed, rst, numConnections, passiveOpens, activeOpens, failedConns, numTorrents, numSeedingTorrents, numLeechingTorents, numConnectedSeeds, numConnectedLeechers, bytesSentLpsd, bytesReceivedLpsd, bytesSentNetstat, bytesReceivedNetstat, swarmPeerSpeed, numberOfActiveConnections, totalBytesSent, totalBytesReceived, totalPacketsSent, totalPacketsReceived, uptime});
	}

	@Override
	public boolean insertRemotePeerStatDynamic(int selfId, int peerId, long currentTime,
			int bytesReceivedFromPeer, int bytesSentToPeer, int currentReceiveRate,
			int currentSendRate, boolean isSeed, double ping,
			boolean isInterested, boolean isInteresting) {
		
		return pushDbCall("insertRemotePeerStatDynamic", new Object[]{selfId, peerId, currentTime, bytesReceivedFromPeer, bytesSentToPeer, currentReceiveRate, currentSendRate, isSeed, ping, isInterested, isInteresting});

	}

	@Override
	public boolean insertRemotePeerStatStatic(int selfId, int peerId, int peerClient,
			long uptime, int tcpPort, int udpPort,
			boolean sameCluster, int type, String encryption,
			long pieceSize) {
		
		return pushDbCall("insertRemotePeerStatStatic", new Object[]{selfId, peerId, peerClient, uptime, tcpPort, udpPort, sameCluster, type, encryption, pieceSize});

	}

	@Override
	public long insertTraceEntry(int sourceId, int destId, long time,
			int entries, int taskId) {
		pushDbCall("insertTraceEntry", new Object[]{sourceId, destId, time, entries, taskId});
		// No row exists yet, so the returned entry id is always 0, and the queuing result is
		// discarded.
		return 0;
	}

	@Override
	public boolean insertTraceEntryData(long currInsertedEntryId,
			int[] routeIds, TraceEntry entry) {
		
		// The routeIds array and the entry object are stored by reference, so changes made to them
		// after this call will show in the queued record.
		return pushDbCall("insertTraceEntryData", new Object[]{currInsertedEntryId, routeIds, entry});

	}

	@Override
	public boolean registerUsage(int myId, long GMTTime, 
								 String uuid, long currentTime, 
								 String timeZone, boolean failed) {
		
		return pushDbCall("registerUsage", new Object[]{myId, GMTTime, uuid, currentTime, timeZone, failed});


	}

	/**
	 * Builds one record and files it under a unique key. For example, insertTask(5, 1000L, 7)
	 * yields the list ["insertTask", 5, 1000, 7].
	 */
	@Override
	public boolean pushDbCall(String methodName, Object[] objects) {
		// The time is read before the lock is taken, so it may be slightly behind the queue's
		// newest key by the time the map is touched.
		long timestamp=System.currentTimeMillis();
		ArrayList<Object> aux=new ArrayList<Object>();
		aux.add(methodName);
		// A null objects array throws NullPointerException here, outside the try below, so it is
		// not turned into a false return.
		for (int i=0; i<objects.length; i++){
			aux.add(objects[i]);
		}
		if(DEBUG){
			LOGGER.info("REPORTER: "+aux);
		}
		//Check if the timestamp has already been used;
		synchronized(dbQueue){
			try {
				// A key already in use is never overwritten; the record moves to one past the
				// newest key instead. For example, with keys 1000 and 1001 present, a call at 1000
				// is filed under 1002. lastKey cannot fail here because containsKey returned true,
				// so the map is not empty. A timestamp that is new but older than lastKey is used
				// as it is.
				if (dbQueue.containsKey(timestamp)){
					timestamp=dbQueue.lastKey()+1;
				}
				dbQueue.put(timestamp, aux);
				return true;
			}catch (Exception e){
				e.printStackTrace();
				return false;
			}
		}
	}

	@Override
	public void reportIpChange(int oldMyIp, int newMyIp,
			int localPrivateIp, long timeOfChange) {
		// The interface method returns void, so the caller gets no sign of whether queuing
		// succeeded.
		pushDbCall("reportIpChange", new Object[]{oldMyIp,newMyIp,localPrivateIp,timeOfChange});
		
	}

	@Override
	public boolean insertPingResultDasu(int sourceId, int destId,
			float rtt, long time, int destType, int taskId) {
		return pushDbCall("insertPingResultDasu", new Object[]{sourceId,destId,rtt,time,destType, taskId});
	}

	@Override
	public boolean insertHttpResultDasu(int sourceId, int urlId,
			double downloadDuration, double downloadSpeed, long time, int noBytes, int taskId) {
		return pushDbCall("insertHttpResultDasu", new Object[]{sourceId,urlId,downloadDuration,downloadSpeed,time,noBytes,taskId});

	}

	@Override
	public boolean insertUpnpTestResult(int sourceId, long testTime,
			int port, String protocol, int success) {
		return pushDbCall("insertUpnpTestResult", new Object[]{sourceId,testTime,port,protocol,success});
		
	}

	@Override
	public boolean insertUserReports(int sourceId, String downloadIds, String comment) {
		return pushDbCall("insertUserReports", new Object[]{sourceId,downloadIds,comment});
	}

	@Override
	public boolean insertInterference(int sourceId, String type, long timestamp) {
		return pushDbCall("insertInterference", new Object[]{sourceId,type,timestamp});

	}

	@Override
	public boolean insertIspInfo(int sourceId, String prefix, String ispname,
			long timeRecorded) {
		return pushDbCall("insertIspInfo", new Object[]{sourceId,prefix,ispname,timeRecorded});

	}

	@Override
	public boolean insertTask(int sourceId, long timeStamp, int taskId) {
		// Gives an extra trace line for tasks, on top of the generic log line that pushDbCall
		// writes when DEBUG is on.
		if(DEBUG){
			LOGGER.info("REPORTER: insertTask: "+sourceId + " " +timeStamp + " "+taskId);
		}
		return pushDbCall("insertTask", new Object[]{sourceId,timeStamp,taskId});
	}

	@Override
	public boolean insertRSTStat(int sourceId, int destId, long downloadId,
			int numRst, long timeRecorded, int type, int port, String bitTorrentClient, String source,
			int isSeed, int amSeed, int numSeeds, int numPeers, String encryption) {
		return pushDbCall("insertRSTStat", new Object[]{sourceId,destId,downloadId,numRst,timeRecorded,type,port,bitTorrentClient,source,isSeed,amSeed,numSeeds,numPeers,encryption});
	}

	@Override
	public boolean insertInterferenceEvent(int sourceId, String typeString, long timestamp,
			long downloadId, long droppedTo, float mean) {
		return pushDbCall("insertInterferenceEvent", new Object[]{sourceId,typeString,timestamp,downloadId,droppedTo,mean});
	}

	@Override
	public boolean insertLocalPeerStatStatic(int selfId, long uptime, int maxUploadRate, int maxDownloadRate,
			int maxPeerConnectionsGlobal, int maxPeerConnectionsPerTorrent, int maxPeerConnectionsPerTorrentSeeding, int maxUploadRateSeeding, int maxSeedsPerTorrent,
			int lazyBitfield, int requireEncryption, String encryptionMinLevel, int allowNonEncryptedOUT,
			int allowNonEncryptedIn, int useCryptoPortExtension, int tcpPortIn, int udpPortIn) {
		return pushDbCall("insertLocalPeerStatStatic", new Object[]{selfId, uptime, maxUploadRate, maxDownloadRate, maxPeerConnectionsGlobal, maxPeerConnectionsPerTorrent, maxPeerConnectionsPerTorrentSeeding, maxUploadRateSeeding, maxSeedsPerTorrent, lazyBitfield, requireEncryption, encryptionMinLevel, allowNonEncryptedOUT, allowNonEncryptedIn, useCryptoPortExtension, tcpPortIn, udpPortIn});

	}

	@Override
	public boolean insertRemotePeerConnectionStat(int sourceId, int destId, long timeRecorded,
			int type, int port, String bitTorrentClient, int isSeed, int amSeed, int numSeeds, int numPeers, String encryptionLevel) {
		return pushDbCall("insertRemotePeerConnectionStat", new Object[]{sourceId, destId, timeRecorded, type, port, bitTorrentClient, isSeed, amSeed, numSeeds, numPeers, encryptionLevel});

	}

	@Override
	public boolean insertSpeedTestResult(int sourceId, long testTime,
			int downloadSpeed, int uploadSpeed, int encryption, char type,int downloadSpeedNetstat, int uploadSpeedNetstat) {
		return pushDbCall("insertSpeedTestResult", new Object[]{sourceId, testTime, downloadSpeed, uploadSpeed, encryption, type, downloadSpeedNetstat, uploadSpeedNetstat});
	}

	@Override
	public long insertScrapeEntry(String type, int myId, String url,
			String hash, int entries, int numSeeds, int numLeechers, int taskId, long time) {
		pushDbCall("insertScrapeEntry", new Object[]{type, myId, url, hash, entries, numSeeds, numLeechers, taskId, time});
		// As with insertTraceEntry, a 0 id is returned, so any follow-up call that passes this id
		// on to insertScrapeEntryData will pass 0.
		return 0;
	}

	@Override
	public boolean insertScrapeEntryData(long entryId, int peerid, int tcp,
			int udp) {
		return pushDbCall("insertScrapeEntryData", new Object[]{entryId, peerid, tcp, udp});
	}

	@Override
	public boolean insertDnsResult(int myId, int dnsId, long requestTime,
			long responseTime, String query,
			String type, String options, String response,boolean failed,long taskId) {
		return pushDbCall("insertDnsResult", new Object[]{myId, dnsId, requestTime,
				responseTime, query,
				type, options, response, failed, taskId});

	}

	@Override
	public boolean insertDnsMapping(int myId, int publicDns,
			int privateDns, String type, int order, long timeRecorded) {
		return pushDbCall("insertDnsMapping", new Object[]{myId, publicDns, privateDns, type, order, timeRecorded});

	}

	@Override
	public boolean insertNdtResultDasu(int myId, String osName,
			String osArch, String osVer, String interfaceName,
			String javaVer, String server, double c2sRate, double s2cRate,
			double mylink, int mismatch, double avgrtt, int packetSize, int connectionStalledTimes, double connectionIdlePercentage, int c2sPacketQueuing,
			int s2cPacketQueuing, double throughputPacketQueueingDetectedPercentage, double connectionReceiverLimitedPercentage, double connectionSenderLimitedPercentage,
			double connectionNetworkLimitedPercentage, int RFC2018,
			int RFC896, int RFC3168, int RFC1323TimeStamping, 
			int RFC1323WindowScaling, int serverScalingFactor, int clientScalingFactor, 
			int serverBehindFirewall, int clientBehindFirewall, 
			double theoreticalNetworkLimit, double serverBuffer,
			double serverThroughputLimit, double clientBuffer, 
			double clientThroughputLimit, long time, int failed, String errorMsg, 
			double c2sRateNetstat, double s2cRateNetstat, double networkFlowControlThroughputLimit, int congestion, int congestionSignals, 
			int fastRetran, int timeouts, double outOfOrderPercentage, int pktsRetrans, int dupAcksIn, int sACKsRcvd, 
			double packetLoss){
		// This record has the most slots of any in this class; its argument order must stay in
		// step with the parameter list, as for the other records.
		return pushDbCall("insertNdtResultDasu", new Object[]{myId, osName, osArch, osVer, interfaceName, 
				javaVer, server, c2sRate, s2cRate, mylink, mismatch, avgrtt, packetSize, connectionStalledTimes, connectionIdlePercentage, c2sPacketQueuing, s2cPacketQueuing, throughputPacketQueueingDetectedPercentage, connectionReceiverLimitedPercentage, 
				connectionSenderLimitedPercentage, connectionNetworkLimitedPercentage, RFC2018, 
				RFC896, RFC3168, RFC1323TimeStamping, RFC1323WindowScaling, serverScalingFactor, 
				clientScalingFactor, serverBehindFirewall, clientBehindFirewall, theoreticalNetworkLimit, 
				serverBuffer, serverThroughputLimit, clientBuffer, clientThroughputLimit, 
				time, failed, errorMsg, c2sRateNetstat, s2cRateNetstat, networkFlowControlThroughputLimit, congestion, congestionSignals, fastRetran, 
				timeouts, outOfOrderPercentage, pktsRetrans, dupAcksIn, sACKsRcvd, packetLoss});
	}

	@Override
	public boolean insertStaticUPnPInfo(int myId, String UpstreamMaxBitRate, String DownstreamMaxBitRate, String NATEnabled, String Layer1UpstreamMaxBitRate,String Layer1DownstreamMaxBitRate, 
			String PortMappingEnabled, String WANAccessType, String MaximumActiveConnections, String ExternalIPAddress) {
		return pushDbCall("insertStaticUPnPInfo", new Object[]{myId, UpstreamMaxBitRate, DownstreamMaxBitRate, NATEnabled, Layer1UpstreamMaxBitRate, Layer1DownstreamMaxBitRate, PortMappingEnabled, WANAccessType, MaximumActiveConnections, ExternalIPAddress});
	}

	@Override
	public boolean insertFeedback(String type, String name, String email,
			String message, String dump, long systime, long dasuGmtTime) {
		return pushDbCall("insertFeedback",new Object[]{type, name, email, message, dump, systime, dasuGmtTime});
	}

	@Override
	public boolean insertDnsTimeout(int myDnsId, int myId, long startTime,
			long endTime, int giveUp) {
		if(DEBUG){
			LOGGER.info("REPORTER: insertDnsTimeout: "+myDnsId + " " +myId+ " "+startTime + " "+endTime + " "+giveUp);
		}
		return pushDbCall("insertDnsTimeout", new Object[]{myDnsId, myId, startTime, endTime, giveUp});
	}

	@Override
	public boolean pushGenericReport(FactTemplate report) {
		// The whole fact object becomes the single argument slot, so the record is
		// ["pushGenericReport", report].
		return pushDbCall("pushGenericReport", new Object[]{report});
	}
	
}
