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

/**
 * Reporter that contacts no server itself. Every insert or report method turns its arguments into
 * a list and adds it to the shared persistent dbQueue, keyed by millisecond timestamp. A true
 * result only means the call was queued.
 */
public class CallbackReporter implements DatabaseReporter {

	private static CallbackReporter instance = new CallbackReporter();
	private static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
	/**
	 * Filled when an instance is built. The static instance below is created at class
	 * initialization, so DasuManager.getPersistentDataManager() must already return a manager when
	 * this class is first loaded.
	 */
	protected TreeMap<Long, List<Object>>dbQueue= DasuManager.getPersistentDataManager().getDbQueue();
	/**
	 * Not final, so the extra logging below runs only if this is switched on at runtime.
	 */
	private static boolean DEBUG = false;
	
	/**
	 * A new reporter is built only when instance is null. The method is synchronized so two
	 * concurrent first callers share one instance.
	 */
	public static synchronized DatabaseReporter getInstance() {
		if(instance == null || (!(instance instanceof CallbackReporter) && !Main.isShuttingDown()))
			instance = new CallbackReporter();
	
		return instance;
	}
	
	/**
	 * The connection and lookup members are no-ops: canConnect, connect and getCanSendData always
	 * return false, makeId returns 0, and the id and ISP lookups return null.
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

	@Override
	public boolean getCanSendData() {
		return false;
	}

	/**
	 * Returns null, as do the charset and default-server getters below; callers get no URL,
	 * charset or server from this reporter.
	 */
	@Override
	public String getCurrentUrl() {
		return null;
	}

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

	@Override
	public boolean insertConfigEventDasu(int myId, String eventType, long time) {
		return pushDbCall("insertConfigEventDasu", new Object[]{myId, eventType, time});
		
	}

	@Override
	public boolean insertDownloadStatDynamic(int myId, int remoteId, long currentTime,
			int activePeers, float availability, int bytesCompleted,
			int bytesDiscarded, int downloadRate, int uploadRate,
			int shareRatio, int numberOfPeers, int numberOfSeeds,
			int state, int priority, long totalDonwload, long totalUpload,
			int queuedPeers, int totalNumberOfPeers, int totalNumberOfSeeds,
			long totalHashFails, int numberOfActivePeers,
			int numberOfActiveSeeds, long peerDownloadSpeed) {
		
		return pushDbCall("insertDownloadStatDynamic", new Object[]{myId, remoteId, currentTime, activePeers, availability, bytesCompleted, bytesDiscarded, downloadRate, uploadRate, shareRatio, numberOfPeers, numberOfSeeds, state, priority, totalDonwload, totalUpload, queuedPeers, totalNumberOfPeers, totalNumberOfSeeds, totalHashFails, numberOfActivePeers, numberOfActiveSeeds, peerDownloadSpeed});

	}

	@Override
	public boolean insertDownloadStatSummary(int myId, int remoteId, long currentTime,
			long activeMilliSeconds, long seedMiliSeconds,
			int maxDownloadRate, int maxUploadRate, long totalUploaded,
			long totalDownloaded, long totalSize, long pieceSize) {
		
		return pushDbCall("insertDownloadStatSummary", new Object[]{myId, remoteId, currentTime, activeMilliSeconds, seedMiliSeconds, maxDownloadRate, maxUploadRate, totalUploaded, totalDownloaded, totalSize, pieceSize});

	}

	@Override
	public boolean insertLocalPeerStatDynamic(int myId, long currentTime,
			int totalUploadRate, int totalDownloadRate, int downloadLimit,
			int uploadLimit, boolean automatic, int open, int upRound,
			int downRound,int openRound, int failedRound, int numberOfTorrents,
			int seedingTorrents, int activeTorrents, int totalSeeds,
			int totalLeechers,long systemOutBytes, long systemInByte,long netstatOutBytes, long netstatInBytes, long peerDownloadSpeed, long ActiveConnections, long totalBytesSent, long totalBytesReceived, long totalPacketsSent, long totalPacketsReceived, long localUptime) {
		
		return pushDbCall("insertLocalPeerStatDynamic", new Object[]{myId, currentTime, totalUploadRate, totalDownloadRate, downloadLimit, uploadLimit, automatic, open, upRound, downRound, openRound, failedRound, numberOfTorrents, seedingTorrents, activeTorrents, totalSeeds, totalLeechers, systemOutBytes, systemInByte, netstatOutBytes, netstatInBytes, peerDownloadSpeed, ActiveConnections, totalBytesSent, totalBytesReceived, totalPacketsSent, totalPacketsReceived, localUptime});
	}

	@Override
	public boolean insertRemotePeerStatDynamic(int myId, int remoteId, long currentTime,
			int downloadRate, int uploadRate, int downloadSpeed,
			int uploadSpeed, boolean isSeed, double peerRound,
			boolean amInterested, boolean peerInterested) {
		
		return pushDbCall("insertRemotePeerStatDynamic", new Object[]{myId, remoteId, currentTime, downloadRate, uploadRate, downloadSpeed, uploadSpeed, isSeed, peerRound, amInterested, peerInterested});

	}

	@Override
	public boolean insertRemotePeerStatStatic(int myId, int remoteId, int remotePeerSource,
			long peerUptime, int torUdpPort, int torTcpPort,
			boolean coerantFlag, int abcType, String connectionDirection,
			long localUptime) {
		
		return pushDbCall("insertRemotePeerStatStatic", new Object[]{myId, remoteId, remotePeerSource, peerUptime, torUdpPort, torTcpPort, coerantFlag, abcType, connectionDirection, localUptime});

	}

	@Override
	public long insertTraceEntry(int myId, int remoteId, long currentTime,
			int result, int traceType) {
		pushDbCall("insertTraceEntry", new Object[]{myId, remoteId, currentTime, result, traceType});
		// Returns 0 whether or not the call was queued, because no row is inserted here and so no
		// entry id exists yet.
		return 0;
	}

	@Override
	public boolean insertTraceEntryData(long currInsertedEntryId,
			int[] routeIds, TraceEntry entry) {
		
		// The id, route array and entry are queued as given; no lookup happens here.
		return pushDbCall("insertTraceEntryData", new Object[]{currInsertedEntryId, routeIds, entry});

	}

	@Override
	public boolean registerUsage(int id, long GMTimestamp, 
								 String uuid, long originalDHTStamp, 
								 String format, boolean lateRegister) {
		
		return pushDbCall("registerUsage", new Object[]{id, GMTimestamp, uuid, originalDHTStamp, format, lateRegister});


	}

	@Override
	public boolean pushDbCall(String methodName, Object[] objects) {
		// Millisecond wall-clock time, read before taking the lock, becomes the queue key; two
		// calls in the same millisecond would collide without the check below.
		long timestamp=System.currentTimeMillis();
		ArrayList<Object> aux=new ArrayList<Object>();
		aux.add(methodName);
		// Element 0 is the method name and the rest are the arguments in parameter order. Changing
		// an argument array changes the queued record layout. objects must be non-null, but its
		// elements may be null.
		for (int i=0; i<objects.length; i++){
			// Objects are stored by reference, so arrays and objects such as routeIds or a
			// TraceEntry are queued as the caller's instances. Primitives are boxed.
			aux.add(objects[i]);
		}
		if(DEBUG){
			LOGGER.info("REPORTER: "+aux);
		}
		//Check if the timestamp has already been used;
		synchronized(dbQueue){
			try {
				if (dbQueue.containsKey(timestamp)){
					// lastKey() cannot throw here because containsKey just proved the map is
					// non-empty. The new key is one past the largest key, not one past the
					// clashing one: with keys {1000, 1005} a call stamped 1000 is stored at 1006.
					// Entries never overwrite each other, but a bumped entry sorts after every
					// queued entry.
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
		// The queuing result is dropped because this method returns nothing.
		pushDbCall("reportIpChange", new Object[]{oldMyIp,newMyIp,localPrivateIp,timeOfChange});
		
	}

	@Override
	public boolean insertPingResultDasu(int remote, int local,
			float maxRoundTripTime, long time, int type, int probeId) {
		return pushDbCall("insertPingResultDasu", new Object[]{remote,local,maxRoundTripTime,time,type, probeId});
	}

	@Override
	public boolean insertHttpResultDasu(int local, int remote,
			double downloadTimeInSeconds, double rate, long time, int avg, int probeId) {
		return pushDbCall("insertHttpResultDasu", new Object[]{local,remote,downloadTimeInSeconds,rate,time,avg,probeId});

	}

	@Override
	public boolean insertUpnpTestResult(int myId, long probeTaskId,
			int portNumber, String localAddress, int succ) {
		return pushDbCall("insertUpnpTestResult", new Object[]{myId,probeTaskId,portNumber,localAddress,succ});
		
	}

	@Override
	public boolean insertUserReports(int myId, String infoHashes, String label) {
		return pushDbCall("insertUserReports", new Object[]{myId,infoHashes,label});
	}

	@Override
	public boolean insertInterference(int myId, String xmlType, long time) {
		return pushDbCall("insertInterference", new Object[]{myId,xmlType,time});

	}

	@Override
	public boolean insertIspInfo(int myId, String Ip, String ISPname,
			long currentTime) {
		return pushDbCall("insertIspInfo", new Object[]{myId,Ip,ISPname,currentTime});

	}

	@Override
	public boolean insertTask(int myId, long timeStamp, int type) {
		if(DEBUG){
			LOGGER.info("REPORTER: insertTask: "+myId + " " +timeStamp + " "+type);
		}
		return pushDbCall("insertTask", new Object[]{myId,timeStamp,type});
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
	public boolean insertSpeedTestResult(int myId, long probeTaskId,
			int downloadSpeed, int uploadSpeed, int taskId, char dirChar,int rate, int netstatUpBytes) {
		return pushDbCall("insertSpeedTestResult", new Object[]{myId, probeTaskId, downloadSpeed, uploadSpeed, taskId, dirChar, rate, netstatUpBytes});
	}

	@Override
	public long insertScrapeEntry(String type, int peerId, String url,
			String hash, int entries, int numSeeds, int numLeechers, int taskId, long time) {
		pushDbCall("insertScrapeEntry", new Object[]{type, peerId, url, hash, entries, numSeeds, numLeechers, taskId, time});
		// Returns 0 whether or not the call was queued; no entry id is produced here.
		return 0;
	}

	@Override
	public boolean insertScrapeEntryData(long entryId, int peerid, int tcp,
			int udp) {
		return pushDbCall("insertScrapeEntryData", new Object[]{entryId, peerid, tcp, udp});
	}

	@Override
	public boolean insertDnsResult(int myId, int dnsId, long querySentTime,
			long timeResponseReceived, String queryDomain,
			String recordType, String recursion, String reportString,boolean responded,long probeId) {
		return pushDbCall("insertDnsResult", new Object[]{myId, dnsId, querySentTime,
				timeResponseReceived, queryDomain,
				recordType, recursion, reportString, responded, probeId});

	}

	@Override
	public boolean insertDnsMapping(int myIp, int fromDns,
			int toDns, String type, int thirdRun, long currentTime) {
		return pushDbCall("insertDnsMapping", new Object[]{myIp, fromDns, toDns, type, thirdRun, currentTime});

	}

	@Override
	public boolean insertNdtResultDasu(int myId, String osName,
			String osArch, String osVer, String interfaceName,
			String javaVer, String server, double rate, double rate2,
			double mylink, int mismatch, double rttBase, int packetSize, int connectionStalledTimes, double connectionIdlePercentage, int packetQueuing,
			int packetQueuing2, double throughputPacketQueueingDetectedPercentage, double downPacketQueueTime, double upPacketQueueTime,
			double congestionLimitedQueueTime, int rfc2018MaxAdvertisedSackBlocks,
			int rfc896CongestionWindow, int rfc3168, int rfc1323RcvdTs, 
			int rfc1323RcvdWs, int rfc1323S2cWScaleFactor, int rfc1323C2sWScaleFactor, 
			int behindNat, int multipleNetworkInterface, 
			double downloadMaxAttainableThroughput, double downMaxBufferSpace,
			double downMaxLinkThroughput, double upMaxBufferSpace, 
			double upMaxLinkThroughput, long testTime, int completed, String message, 
			double cPktSpd, double sPktSpd, double networkLimited, int congestion, int sig, 
			int timeout, int otherErr, double retr, int sendRetrans, int sendDupAcks, int recvTimeout, 
			double upPacketLoss){
		return pushDbCall("insertNdtResultDasu", new Object[]{myId, osName, osArch, osVer, interfaceName, 
				javaVer, server, rate, rate2, mylink, mismatch, rttBase, packetSize, connectionStalledTimes, connectionIdlePercentage, packetQueuing, packetQueuing2, throughputPacketQueueingDetectedPercentage, downPacketQueueTime, 
				upPacketQueueTime, congestionLimitedQueueTime, rfc2018MaxAdvertisedSackBlocks, 
				rfc896CongestionWindow, rfc3168, rfc1323RcvdTs, rfc1323RcvdWs, rfc1323S2cWScaleFactor, 
				rfc1323C2sWScaleFactor, behindNat, multipleNetworkInterface, downloadMaxAttainableThroughput, 
				downMaxBufferSpace, downMaxLinkThroughput, upMaxBufferSpace, upMaxLinkThroughput, 
				testTime, completed, message, cPktSpd, sPktSpd, networkLimited, congestion, sig, timeout, 
				otherErr, retr, sendRetrans, sendDupAcks, recvTimeout, upPacketLoss});
	}

	@Override
	public boolean insertStaticUPnPInfo(int myId, String UpstreamMaxBitRate, String DownstreamMaxBitRate, String NATEnabled, String Layer1UpstreamMaxBitRate,String Layer1DownstreamMaxBitRate, 
			String PortMappingEnabled, String WANAccessType, String MaximumActiveConnections, String ExternalIPAddress) {
		return pushDbCall("insertStaticUPnPInfo", new Object[]{myId, UpstreamMaxBitRate, DownstreamMaxBitRate, NATEnabled, Layer1UpstreamMaxBitRate, Layer1DownstreamMaxBitRate, PortMappingEnabled, WANAccessType, MaximumActiveConnections, ExternalIPAddress});
	}

	@Override
	public boolean insertFeedback(String message, String type, String email,
			String opi, String xml, long systime, long gmtTime) {
		return pushDbCall("insertFeedback",new Object[]{message, type, email, opi, xml, systime, gmtTime});
	}

	@Override
	public boolean insertDnsTimeout(int myDnsId, int myId, long currentTime,
			long currentDateTime, int responded) {
		if(DEBUG){
			LOGGER.info("REPORTER: insertDnsTimeout: "+myDnsId + " " +myId+ " "+currentTime + " "+currentDateTime + " "+responded);
		}
		return pushDbCall("insertDnsTimeout", new Object[]{myDnsId, myId, currentTime, currentDateTime, responded});
	}

	@Override
	public boolean pushGenericReport(FactTemplate report) {
		// The template object itself is queued as the only argument.
		return pushDbCall("pushGenericReport", new Object[]{report});
	}
	
}
