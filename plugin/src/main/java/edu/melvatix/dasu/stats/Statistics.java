/*
 * Queues measurement facts and sends them to a reporter in batches, giving each peer, router, DNS
 * server, client name and URL a small integer id. Facts enter through addReportableFact into a
 * persisted shared set. Either the periodic timer or the add itself calls perform, which drains
 * the set once it holds more than MAX_REPORT_RESULTS facts. Each drained fact goes to the generic
 * reporter and, when enabled, to commitToPhpReporter, which picks a typed insert call by the
 * fact's simple class name. The inner SessionRestartMonitor chooses which persisted set of id maps
 * the lookup fields point at, so ids carry over between runs. Named byte buffers are restored from
 * persistent data by reflection at construction and written back in stop.
 */
package edu.melvatix.dasu.stats;

import com.googlecode.transloader.ObjectWrapper;
import com.googlecode.transloader.Transloader;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.database.DBReporterManager;
import edu.melvatix.dasu.drools.FactDnsTimeout;
import edu.melvatix.dasu.drools.FactSpeedTestResult;
import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.drools.FactUpnpTestResult;
import edu.melvatix.dasu.drools.ReportableFact;
import edu.melvatix.dasu.dynamic.drools.FactHttpProbeResult;
import edu.melvatix.dasu.dynamic.drools.FactNdtProbeResult;
import edu.melvatix.dasu.dynamic.drools.FactPingProbeResult;
import edu.melvatix.dasu.dynamic.drools.FactScrapeProbeResult;
import edu.melvatix.dasu.dynamic.drools.FactTraceResult;
import edu.melvatix.dasu.measurement.TraceEntry;
import edu.melvatix.dasu.measurement.types.TestType;
import edu.melvatix.dasu.timer.ITimer;
import edu.melvatix.dasu.timer.ITimerEvent;
import edu.melvatix.dasu.timer.ITimerEventPerformer;
import edu.melvatix.dasu.util.Util;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Implements ITimerEventPerformer so the timer created in the constructor can call perform on
 * every interval.
 */
public class Statistics implements ITimerEventPerformer {

	/**
	 * The single instance, created on first call to getInstance.
	 */
	private static Statistics self;
	public static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
	
	// Map of peers to their unique ID in the DB
	public Hashtable<String,Integer> peerMap = null;
	/**
	 * Cleared together with the other id tables each time swapDbIdsToSession changes the active
	 * session.
	 */
	public Hashtable<Integer,Integer> peerIds = new Hashtable<Integer,Integer>();
	/**
	 * Like the other string-to-id maps, this stays null until SessionRestartMonitor's constructor
	 * swaps a session in, so any id lookup before that point would throw.
	 */
	public Hashtable<String,Integer> peerClientMap = null;
	public Hashtable<Integer,Integer> peerClientIds = new Hashtable<Integer,Integer>();
	// Map of routers to their unique ID in the DB
	public Hashtable<String,Integer> routerMap = null;
	public Hashtable<Integer,Integer> routerIds = new Hashtable<Integer,Integer>();
	// Map of urls to their unique ID in the DB
	public Hashtable<String,Integer> urlMap = null;
	public Hashtable<Integer,Integer> urlIds = new Hashtable<Integer,Integer>();
	// Map of DNS servers to their unique ID in the DB
	public Hashtable<String,Integer> dnsMap = null;
	public Hashtable<Integer,Integer> dnsIds = new Hashtable<Integer,Integer>();
	
	/**
	 * Commit-check period in milliseconds: the configured seconds times 1000, so 60 seconds gives
	 * 60000.
	 */
	private final long UPDATE_INTERVAL;
	
	
	
	
	
	/**
	 * Set in the constructor; the id maps are only usable once it exists.
	 */
	public SessionRestartMonitor sessionRestartMonitor = null;
	
	/**
	 * Pending facts, shared across threads; every read or change of it is done while holding its
	 * own lock.
	 */
	public static HashSet<FactTemplate> reportableFacts;
	// Statistic Stores (public: looked up by name via reflection)
	public ByteArrayOutputStream dsdBaos;
	public ByteArrayOutputStream dssBaos;
	public ByteArrayOutputStream eventBaos;
	public ByteArrayOutputStream lpsdBaos;
	public ByteArrayOutputStream lpssBaos;
	public ByteArrayOutputStream pingDasuBaos;
	public ByteArrayOutputStream httpDasuBaos;
	public ByteArrayOutputStream dnsDasuBaos;
	public ByteArrayOutputStream speedTestBaos;
	public ByteArrayOutputStream upnpTestBaos;
	public ByteArrayOutputStream rstStatBaos;
	public ByteArrayOutputStream rpcsBaos;
	public ByteArrayOutputStream ndtDasuBaos;
	public ByteArrayOutputStream ispInfoBaos;
	public ByteArrayOutputStream staticUPnPBaos;
	public ByteArrayOutputStream interferenceBaos;
	public ByteArrayOutputStream eventDasuBaos;
	public ByteArrayOutputStream interferenceEventBaos;
	public ByteArrayOutputStream taskBaos;
	public ByteArrayOutputStream userCommentsBaos;
	public ByteArrayOutputStream reBaos;
	public ByteArrayOutputStream rpsdBaos;
	public ByteArrayOutputStream rpssBaos;
	public ByteArrayOutputStream teBaos;
	public ByteArrayOutputStream tedBaos;
	public ByteArrayOutputStream seBaos;
	public ByteArrayOutputStream sedBaos;
	public ByteArrayOutputStream timeoutDnsBaos;
	
	/**
	 * Each entry must exactly match a public ByteArrayOutputStream field, because loadBaos and
	 * stop look fields up with getField; a name with no such field throws, and the exception is
	 * only printed.
	 */
	public String[] baos = new String[] {
			"dsdBaos",
			"dssBaos",
			"eventBaos",
			"lpsdBaos",
			"lpssBaos",
			"pingDasuBaos",
			"httpDasuBaos",
			"dnsDasuBaos",
			"speedTestBaos",
			"upnpTestBaos",
			"rstStatBaos",
			"rpcsBaos",
			"ndtDasuBaos",
			"ispInfoBaos",
			"staticUPnPBaos",
			"interferenceBaos",
			"eventDasuBaos",
			"interferenceEventBaos",
			"taskBaos",
			"userCommentsBaos",
			"reBaos",
			"rpsdBaos",
			"rpssBaos",
			"teBaos",
			"tedBaos",
			"seBaos",
			"sedBaos",
			"timeoutDnsBaos",
			
	};

	/**
	 * When false, every info-level REPORTER log in this class is skipped; only the unknown-class
	 * error and session messages still log.
	 */
	private boolean DEBUG = false;
	/**
	 * perform commits only when the pending count is strictly greater than this, so with 5 the
	 * sixth pending fact triggers a commit.
	 */
	private int MAX_REPORT_RESULTS = 5;
	
	
	/**
	 * Private so getInstance is the only way to build it. Buffers are created empty first so
	 * loadBaos can replace any that have saved bytes.
	 */
	private Statistics() {
		this.dsdBaos = new ByteArrayOutputStream();
		this.dssBaos = new ByteArrayOutputStream();
		this.eventBaos = new ByteArrayOutputStream();
		this.lpsdBaos = new ByteArrayOutputStream();
		this.lpssBaos = new ByteArrayOutputStream();
		this.pingDasuBaos = new ByteArrayOutputStream();
		this.httpDasuBaos = new ByteArrayOutputStream();
		this.dnsDasuBaos = new ByteArrayOutputStream();
		this.speedTestBaos = new ByteArrayOutputStream();
		this.upnpTestBaos = new ByteArrayOutputStream();
		this.rstStatBaos = new ByteArrayOutputStream();
		this.rpcsBaos = new ByteArrayOutputStream();
		this.ndtDasuBaos = new ByteArrayOutputStream();
		this.ispInfoBaos = new ByteArrayOutputStream();
		this.staticUPnPBaos = new ByteArrayOutputStream();
		this.interferenceBaos = new ByteArrayOutputStream();
		this.eventDasuBaos = new ByteArrayOutputStream();
		this.interferenceEventBaos = new ByteArrayOutputStream();
		this.taskBaos = new ByteArrayOutputStream();
		this.userCommentsBaos = new ByteArrayOutputStream();
		this.reBaos = new ByteArrayOutputStream();
		this.rpsdBaos = new ByteArrayOutputStream();
		this.rpssBaos = new ByteArrayOutputStream();
		this.teBaos = new ByteArrayOutputStream();
		this.tedBaos = new ByteArrayOutputStream();
		this.seBaos = new ByteArrayOutputStream();
		this.sedBaos = new ByteArrayOutputStream();
		this.timeoutDnsBaos = new ByteArrayOutputStream();
		
		// Static set, replaced whenever an instance is built.
		peers = new HashSet<String>();
		// The result depends on the configuration already being loaded when the singleton is first
		// built.
		UPDATE_INTERVAL = DasuConfiguration.getInstance().getDbUpdateFreqSec()
				* 1000;
		timer = Main.createTimer("DasuStatistics");
		// Registers this object so perform runs every UPDATE_INTERVAL milliseconds.
		timer.addPeriodicEvent(UPDATE_INTERVAL, this);
		// Reassigns the same value the field already holds.
		if (DEBUG)
			MAX_REPORT_RESULTS = 5;
		
		// The pending set comes from persistent data, so facts not yet committed live in that set
		// rather than a fresh one.
		reportableFacts = DasuManager.getPersistentDataManager().getReportableFacts();		
		
		// Must run before any fact is committed, because it is what points peerMap, routerMap,
		// dnsMap, peerClientMap and urlMap at real tables.
		sessionRestartMonitor = new SessionRestartMonitor(System.currentTimeMillis());
		// Runs last, overwriting the empty buffers above with saved contents where they exist.
		loadBaos();
		
	}

	/**
	 * Synchronized on the class, so concurrent first calls still build only one instance.
	 */
	synchronized public static Statistics getInstance() {
		if (self == null) {
			self = new Statistics();
		}
		return self;
	}

	
	/**
	 * For each name, saved bytes are copied into a fresh buffer and set on the matching public
	 * field. A name with no saved bytes keeps its constructor buffer. Any exception is printed and
	 * the loop moves on to the next name.
	 */
	public void loadBaos(){
		for (String bao:baos){
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try {
				byte[] bytes = DasuManager.getPersistentDataManager().getBaos().get(bao);
				if (bytes!=null){
					b.write(bytes);			
					getClass().getField(bao).set(this, b);
				}
			} catch (Exception e) {				
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * When sending to the database is turned off in the configuration, the fact is dropped, not
	 * queued. Either way perform is then tried, so a full queue is committed right away instead of
	 * waiting for the timer.
	 */
	public void addReportableFact(FactTemplate fpr) {

		
		synchronized (reportableFacts) {
			if (!DasuConfiguration.getInstance().isSendToDatabase()){
				if (DEBUG){
					LOGGER.info("REPORTER: drop report, data reporting has been disabled by user");
				}
			}
			else {
				reportableFacts.add(fpr);				
					if (DEBUG)
						LOGGER.info("REPORTER: " + fpr.getClass() + " " + reportableFacts.size());
				
			}
			
		}
		
		
		
		// Called after the lock is released; perform and commitReportableFacts take the lock
		// themselves.
		if(!Main.isShuttingDown()) perform(null);
	}
	
	/**
	 * Moves every pending fact into a local set while holding the lock, then reports them with the
	 * lock released, so callers of addReportableFact wait only for the copy. A fact whose
	 * reporting throws is skipped and not put back.
	 */
	private void commitReportableFacts(){
		HashSet<FactTemplate> temp = new HashSet<FactTemplate>();
		synchronized (reportableFacts) {
			Iterator<FactTemplate> iter = reportableFacts.iterator();
			while (iter.hasNext()){
				temp.add(iter.next());
				iter.remove();
			}
		}
		if (DEBUG)
			LOGGER.info("REPORTER: commitReportableFacts " + temp.size());
		if (DEBUG) {
			LOGGER.info("REPORTER: before commitReportableFacts()");
			DBReporterManager.getInstance().printDebug();
		}
		Iterator<FactTemplate> iter = temp.iterator();
		int i = 0;
		while (iter.hasNext()) {
			FactTemplate fpr = iter.next();
			// Empties the local copy as it goes, so each fact is handed on once.
			iter.remove();
			try{
				if (DEBUG)
					LOGGER.info("********************REPORTER: "+(i++)+" pushGenericReport: "+fpr.getClass());
				Main.getReporter().pushGenericReport(fpr);
				// The PHP-reporter setting is read again for each fact, so changing it mid-batch
				// takes effect at the next fact.
				if (DasuConfiguration.getInstance().isEnablePhPReporter()){
					commitToPhpReporter(fpr);
				}
			}
			catch (Exception e){
				if (DEBUG)
					LOGGER.info("REPORTER: ERROR: commitReportableFacts(): " + e.getCause());
			}				
		}
		if (DEBUG) {
			LOGGER.info("REPORTER: after commitReportableFacta()");
			DBReporterManager.getInstance().printDebug();
		}
	}

	/**
	 * Chooses a branch by comparing the fact's simple class name, not by instanceof, so a class of
	 * the same name loaded by another class loader still matches. Most branches catch and drop
	 * their own exceptions; the ReportableFact branch does not, so its errors reach
	 * commitReportableFacts, which skips the fact.
	 */
	private void commitToPhpReporter(FactTemplate fpr){
				
		if (DEBUG)
			LOGGER.info("REPORTER: commitToPhpReporter: "+fpr.getClass()+" "+fpr.getClass().getSimpleName()+" "+fpr.getClass().getClassLoader());
		
		// Id of this machine's public IP, added to peerMap if missing; used as the source id in
		// most inserts.
		int myId = updateIdMap();
		
		// Wrapped up front so branches can call cloneWith to rebuild the fact under this class's
		// loader before casting to the local class.
		ObjectWrapper fprObjectWrapped = Transloader.DEFAULT.wrap(fpr);
		
		// ReportableFact carries a type string plus a contents map; each sub-branch reads its keys
		// and casts them, so a missing numeric key throws on unboxing.
		if (fpr.getClass().getSimpleName().equals("ReportableFact")){
			ReportableFact rf = (ReportableFact)fpr;
			if (rf.getFactType().equals("dnsMapping")){
				// getDnsId gives -1 for a null address and registers addresses not yet seen.
				int publicDnsId = getDnsId((String)rf.getContentsObject("publicDnsIp"));
				int privateDnsId = getDnsId((String)rf.getContentsObject("privateDnsIp"));
				String type = (String) rf.getContentsObject("type");
				// Casting a missing value to Integer and unboxing it throws, which ends this
				// fact's reporting.
				int order = (Integer)rf.getContentsObject("order");
				long timeRecorded = (Long)rf.getContentsObject("timeRecorded");
				Main.getReporter().insertDnsMapping(myId, publicDnsId, privateDnsId, type, order, timeRecorded);
			}
			else if (rf.getFactType().equals("configEvent")){
				String event = (String)rf.getContentsObject("event");
				long timestamp = (Long)rf.getContentsObject("timestamp");
				Main.getReporter().insertConfigEventDasu(myId, event, timestamp);				
			}
			else if (rf.getFactType().equals("interferenceEvent")){				
				String type = (String)rf.getContentsObject("type");
				long timestamp = (Long)rf.getContentsObject("timestamp");
				long downloadId = (Long)rf.getContentsObject("downloadId");
				long droppedTo = (Long)rf.getContentsObject("droppedTo");
				float mean = (Float)rf.getContentsObject("mean");
				Main.getReporter().insertInterferenceEvent(myId, type, timestamp,downloadId, droppedTo, mean);
			}			
			else if (rf.getFactType().equals("interference")){
				String type = (String)rf.getContentsObject("type");
				long timestamp = (Long)rf.getContentsObject("timestamp");
				Main.getReporter().insertInterference(myId, type, timestamp);
			}
			else if (rf.getFactType().equals("feedback")){
				String type = (String)rf.getContentsObject("type");
				String name = (String)rf.getContentsObject("name");
				String email = (String)rf.getContentsObject("email");
				String message = (String)rf.getContentsObject("message");
				String dump = (String)rf.getContentsObject("dump");				
				Long gmttime = rf.getCreationGMTTime();
								
				// Two times are sent: the creation time minus Util.dasuTimeOffset, then the raw
				// creation time; a creation time of 1000 with an offset of 200 sends 800 and 1000.
				// No source id is passed for this type.
				Main.getReporter().insertFeedback(type, name, email, message, dump, gmttime - Util.dasuTimeOffset, gmttime);
			}
			else if (rf.getFactType().equals("userReports")){
				String dids = (String)rf.getContentsObject("dids");
				String comment = (String)rf.getContentsObject("comment");
				Main.getReporter().insertUserReports(myId, dids, comment);
			}
			else if (rf.getFactType().equals("ispInfo")){
				String prefix = (String) rf.getContentsObject("prefix");
				String ispname = (String) rf.getContentsObject("ispname");
				Long timeRecorded = (Long) rf.getContentsObject("timeRecorded");
				Main.getReporter().insertIspInfo(myId, prefix, ispname, timeRecorded);		
			}
			else if (rf.getFactType().equals("ipChange")){
				String oldIp = (String) rf.getContentsObject("oldIp");
				String newIp = (String) rf.getContentsObject("newIp");		
				String localIp = (String) rf.getContentsObject("localIp");	
				Long timestamp = (Long) rf.getContentsObject("timestamp");
				
				// getPeerId adds any address not yet in peerMap, so all three ids resolve even for
				// new addresses.
				int pub = getPeerId(oldIp);
				int nouvel = getPeerId(newIp);		
				int local = getPeerId(localIp);	
				Main.getReporter().reportIpChange(pub, nouvel, local, timestamp);		
			}
			else if (rf.getFactType().equals("registerUsage")){
				Long GMTTime = (Long) rf.getContentsObject("GMTTime");
				String uuid = (String) rf.getContentsObject("uuid");
				Long currentTime = (Long) rf.getContentsObject("currentTime");
				String timeZone = (String) rf.getContentsObject("timeZone");
				Boolean failed = (Boolean) rf.getContentsObject("failed");
			
				Main.getReporter().registerUsage(myId, GMTTime, uuid, currentTime, timeZone, failed);		
			}
			else if (rf.getFactType().equals("completedTask")){
				Long GMTTime = (Long)rf.getContentsObject("GMTTime");
				Integer taskId = (Integer)rf.getContentsObject("taskId");
				Main.getReporter().insertTask(myId, GMTTime, taskId);		
			}			
			else if (rf.getFactType().equals("staticUPnPInfo")){
				
				
				// Each value defaults to an empty string when the key is absent or maps to null,
				// so the string handling below never sees null.
				HashMap<String, Object> vals = rf.getContentsMap();
				
				String UpstreamMaxBitRate = (vals.containsKey("UpstreamMaxBitRate") && vals.get("UpstreamMaxBitRate")!=null)?(String)vals.get("UpstreamMaxBitRate"):"";
				String DownstreamMaxBitRate = (vals.containsKey("DownstreamMaxBitRate") && vals.get("DownstreamMaxBitRate")!=null)?(String)vals.get("DownstreamMaxBitRate"):"";
				String NATEnabled = (vals.containsKey("NATEnabled") && vals.get("NATEnabled")!=null)?(String)vals.get("NATEnabled"):"";
				String Layer1UpstreamMaxBitRate = (vals.containsKey("Layer1UpstreamMaxBitRate") && vals.get("Layer1UpstreamMaxBitRate")!=null)?(String)vals.get("Layer1UpstreamMaxBitRate"):"";
				String Layer1DownstreamMaxBitRate = (vals.containsKey("Layer1DownstreamMaxBitRate") && vals.get("Layer1DownstreamMaxBitRate")!=null)?(String)vals.get("Layer1DownstreamMaxBitRate"):"";
				String PortMappingEnabled = (vals.containsKey("PortMappingEnabled") && vals.get("PortMappingEnabled")!=null)?(String)vals.get("PortMappingEnabled"):"";
				String WANAccessType = (vals.containsKey("WANAccessType") && vals.get("WANAccessType")!=null)?(String)vals.get("WANAccessType"):"";
				String MaximumActiveConnections = (vals.containsKey("MaximumActiveConnections") && vals.get("MaximumActiveConnections")!=null)?(String)vals.get("MaximumActiveConnections"):"";
				String ExternalIPAddress = (vals.containsKey("ExternalIPAddress") && vals.get("ExternalIPAddress")!=null)?(String)vals.get("ExternalIPAddress"):"";
				
				// Stays -1 unless the external address gets a peer id below.
				Integer sourceId = -1;				
				if (ExternalIPAddress.length()>0 && ExternalIPAddress.matches("^[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}$")){
					addPeerForLookup(ExternalIPAddress);
					sourceId = peerMap.get(ExternalIPAddress);
				}
				
				if (NATEnabled!=null){
					// A value equal to "true" in any case becomes "1"; any other value becomes
					// "0".
					NATEnabled = NATEnabled.toLowerCase().equals("true")?"1":"0";
				}
				else NATEnabled = "-1";
				if (PortMappingEnabled!=null){
					PortMappingEnabled = PortMappingEnabled.toLowerCase().equals("true")?"1":"0";
				}
				else PortMappingEnabled = "-1";
				
				
				// sourceId is sent as text, for example "-1" when no external address was
				// registered.
				Main.getReporter().insertStaticUPnPInfo(
						myId, 
						UpstreamMaxBitRate, 
						DownstreamMaxBitRate, 
						NATEnabled, 
						Layer1UpstreamMaxBitRate, 
						Layer1DownstreamMaxBitRate, 
						PortMappingEnabled, 
						WANAccessType, 
						MaximumActiveConnections, 
						sourceId.toString());		
			}
			else {
				if (DEBUG)
					LOGGER.info("REPORTER: Unsupported ReportableFact for PhpReproter: "+rf.getFactType());
			}
			
		}
		else if (fpr.getClass().getSimpleName().equals("RSTStat")){
			try{
				// Cloned into this class's loader so the cast to the local RSTStat type works; the
				// peer is registered just before its id is read.
				RSTStat r = (RSTStat) fprObjectWrapped.cloneWith(getClass().getClassLoader());
				addPeerForLookup(r.peerIp);
				int peerId = peerMap.get(r.peerIp);
				Main.getReporter().insertRSTStat(peerId, myId, r.downloadId, r.numRst, r.timeRecorded, r.type, r.port, r.bitTorrentClient, r.source, boolToInt(r.isSeed), boolToInt(r.amSeed), r.numSeeds, r.numPeers, r.encryption);
			}
			catch (Exception e){
				if (DEBUG)
					LOGGER.info("REPORTER: ERROR: " + e.getMessage());
			}
		}
		else if (fpr.getClass().getSimpleName().equals("DownloadStatsSummary")){
			try{
				// Cast directly without cloning; a ClassCastException is caught below and the fact
				// is dropped.
				DownloadStats.DownloadStatsSummary dss = (DownloadStats.DownloadStatsSummary)fpr;
				Main.getReporter().insertDownloadStatSummary(myId,dss.downloadId,dss.sumarizeTimeStamp,dss.downloadingTime, dss.seedingTime, dss.maxDownloadRateLimit, dss.maxUploadLimit, dss.totalUploaded, dss.totalDownloaded, dss.size, dss.pieceSize);
			}
			catch(Exception e){
				if (DEBUG)
					LOGGER.info("REPORTER: ERROR: " + e.getMessage());
			}
		}
		else if (fpr.getClass().getSimpleName().equals("DynamicLocalPeerStat")){
			try{
				DynamicLocalPeerStat dlps = (DynamicLocalPeerStat)fpr;
				Main.getReporter().insertLocalPeerStatDynamic(myId,dlps.currentTime,dlps.uploadRate,dlps.downloadRate, dlps.maxDownloadRate, dlps.maxUploadRate,dlps.autoSpeed,dlps.rst,dlps.numConnections,dlps.passiveOpens,dlps.activeOpens,dlps.failedConns,dlps.numTorrents,dlps.numSeedingTorrents,dlps.numLeechingTorrents,dlps.numConnectedSeeds,dlps.numConnectedLeechers,dlps.bytesSentLpsd,dlps.bytesReceivedLpsd,dlps.bytesSentNetstat,dlps.bytesReceivedNetstat,dlps.swarmPeerSpeed, dlps.UPnPNumberOfActiveConnections, dlps.UPnPTotalBytesSent, dlps.UPnPTotalBytesReceived, dlps.UPnPTotalPacketsSent, dlps.UPnPTotalPacketsReceived, dlps.UPnPUptime);
			}
			catch(Exception e){
				if (DEBUG)
					LOGGER.info("REPORTER: ERROR: " + e.getMessage());
			}
		}
		else if (fpr.getClass().getSimpleName().equals("StaticLocalPeerStat")){
			try{
				StaticLocalPeerStat lpss = (StaticLocalPeerStat)fpr;
				Main.getReporter().insertLocalPeerStatStatic(myId,lpss.sessionUptimeInSeconds,lpss.maxUploadRate,lpss.maxDownloadRate,lpss.maxPeerConnections,lpss.maxPeerConnectionsPerTorrent,lpss.maxPeerConnectionsPerTorrentSeeding,lpss.maxUploadRateSeeding,lpss.maxSeedsPerTorrent,((lpss.lazyBitfield)? 1 : 0),((lpss.requireEncryption)? 1 : 0),lpss.encryptionMinLevel,((lpss.allowNonEncryptedOut)? 1 : 0),((lpss.allowNonEncryptedIn)? 1 : 0),((lpss.useCryptoPortExtension)? 1 : 0),lpss.tcpPortIn,lpss.udpPortIn);
			}
			catch(Exception e){
				if (DEBUG)
					LOGGER.info("REPORTER: ERROR: " + e.getCause());
			}
		}
		else if (fpr.getClass().getSimpleName().equals("RemotePeerStatDynamic")){
			try{
				RemotePeerStatDynamic rpsd = (RemotePeerStatDynamic) fprObjectWrapped.cloneWith(getClass().getClassLoader());				
				// getPeerId registers an address that is not yet known, so this lookup always
				// yields an id for a non-null address.
				int peerId = getPeerId(rpsd.peerIp);
				Main.getReporter().insertRemotePeerStatDynamic(myId,peerId,rpsd.currentTime,rpsd.bytesReceivedFromPeer,rpsd.bytesSentToPeer,rpsd.currentReceiveRate,rpsd.currentSendRate,rpsd.isSeed,rpsd.ping,rpsd.isInterested,rpsd.isInteresting);
			}
			catch(Exception e){
				if (DEBUG)
					LOGGER.info("REPORTER: ERROR: " + e.getMessage());
			}
		}
		else if (fpr.getClass().getSimpleName().equals("RemotePeerStatStatic")){
			try{
				RemotePeerStatStatic sps = (RemotePeerStatStatic)fpr;
				int peerId = getPeerId(sps.getPeerIp());
				// Client names are normalised by getPeerClientId before they get an id.
				int peerClientId = getPeerClientId(sps.getPeerClientName());
				Main.getReporter().insertRemotePeerStatStatic(myId,peerId,peerClientId,sps.currentLifetime,sps.tcpPort,sps.udpPort,sps.sameCluster,sps.type,sps.encryption,sps.pieceSize);
			}
			catch(Exception e){
				if (DEBUG)
					LOGGER.info("REPORTER: ERROR: "+e.getMessage()+" "+e.getCause());
			}
		}
		else if (fpr.getClass().getSimpleName().equals("DownloadStatsDynamic")){
			try{
				DownloadStats.DownloadStatsDynamic dsd = (DownloadStats.DownloadStatsDynamic)fpr;
				Main.getReporter().insertDownloadStatDynamic(myId, dsd.downloadId, dsd.timeRecorded, dsd.numPeers, dsd.availability, dsd.completed,dsd.discarded,dsd.downloadRate,dsd.uploadRate, dsd.shareRatio,dsd.numKnownNonSeeds,dsd.numKnownSeeds,dsd.state,dsd.priority,dsd.downloaded,dsd.uploaded, dsd.position, dsd.totalNumKnownNonSeeds, dsd.totalNumKnownSeeds, dsd.hashFails, dsd.connectedSeeds, dsd.connectedLeechers, dsd.swarmPeerSpeed);
			}
			catch(Exception e){
				if (DEBUG)
					LOGGER.info("REPORTER: ERROR: " + e.getMessage()+" "+e.getCause());
			}
		}
		else if (fpr.getClass().getSimpleName().equals("FactNdtProbeResult")){
			try{
				FactNdtProbeResult ndt = (FactNdtProbeResult) fprObjectWrapped.cloneWith(getClass().getClassLoader());
				Main.getReporter().insertNdtResultDasu(myId, ndt.osName, ndt.osArch, ndt.osVer, ndt.interfaceName, ndt.javaVer, ndt.server, ndt.c2sRate, ndt.s2cRate, ndt.mylink, ndt.mismatch, ndt.avgrtt, ndt.packetSize, ndt.connectionStalledTimes, ndt.connectionIdlePercentage, boolToInt(ndt.c2sPacketQueuing), boolToInt(ndt.s2cPacketQueuing), ndt.s2cThroughputPacketQueueingDetectedPercentage, ndt.connectionReceiverLimitedPercentage, ndt.connectionSenderLimitedPercentage, ndt.connectionNetworkLimitedPercentage, boolToInt(ndt.RFC2018), boolToInt(ndt.RFC896), boolToInt(ndt.RFC3168), boolToInt(ndt.RFC1323TimeStamping), boolToInt(ndt.RFC1323WindowScaling), ndt.serverScalingFactor, ndt.clientScalingFactor, boolToInt(ndt.serverBehindFirewall), boolToInt(ndt.clientBehindFirewall), ndt.theoreticalNetworkLimit, ndt.serverBuffer, ndt.serverThroughputLimit, ndt.clientBuffer, ndt.clientThroughputLimit, ndt.time, boolToInt(ndt.failed), ndt.errorMsg, ndt.c2sRateNetstat, ndt.s2cRateNetstat, ndt.networkFlowControlThroughputLimit, boolToInt(ndt.congestion),ndt.congestionSignals, ndt.fastRetransmit, ndt.timeouts, ndt.outOfOrderPercentage, ndt.pktsRetrans, ndt.dupAcksIn, ndt.sACKsRcvd, ndt.packetLoss);
			}
			catch(Exception e){
				if (DEBUG)
					LOGGER.info("REPORTER: ERROR: " + e.getMessage());
			}
		}
		else if (fpr.getClass().getSimpleName().equals("FactUpnpTestResult")){
			try{
				FactUpnpTestResult upnp = (FactUpnpTestResult) fprObjectWrapped.cloneWith(getClass().getClassLoader());
				Main.getReporter().insertUpnpTestResult(myId,upnp.testTime,upnp.port,upnp.protocol,boolToInt(upnp.success));
			}
			catch (Exception e){
				if (DEBUG)
					LOGGER.info("REPORTER: ERROR: "+e.getMessage());
			}
		}
		else if (fpr.getClass().getSimpleName().equals("FactSpeedTestResult")){
			try{
				FactSpeedTestResult test = (FactSpeedTestResult) fprObjectWrapped.cloneWith(getClass().getClassLoader());
				// testTypeToString reduces the test type to a single character, 'd' or 'u'.
				Main.getReporter().insertSpeedTestResult(myId, test.testTime, test.downloadSpeed, test.uploadSpeed, boolToInt(test.encryption), testTypeToString(test.testType),test.downloadSpeedNetstat,test.uploadSpeedNetstat);
			}
			catch (Exception e){
				if (DEBUG)
					LOGGER.info("REPORTER: ERROR: "+e.getMessage());
			}
		}
		else if (fpr.getClass().getSimpleName().contains("FactPingProbeResult")){
			try{				
				FactPingProbeResult ping = (FactPingProbeResult) fprObjectWrapped.cloneWith(getClass().getClassLoader());
				// The probe is rebuilt as a PingResultDasu whose source is this machine's public
				// IP; its source id is then replaced by this machine's peer id.
				PingResultDasu p = new PingResultDasu(Main.getPublicIpAddress(), ping.ip, ping.rtt.doubleValue(), ping.getCreationGMTTime(), ping.destType, ping.pst.taskId);
				p.sourceId=myId;
				// Only destType 1 has its destination resolved to a peer id; other types send
				// whatever destId PingResultDasu set.
				if (p.destType == 1){
					addPeerForLookup(p.destIp);
					p.destId = peerMap.get(p.destIp);
				}
				Main.getReporter().insertPingResultDasu(p.sourceId,p.destId,p.rtt,p.time,p.destType,p.taskId);							
			}
			catch (Exception e){
				if (DEBUG)
					LOGGER.info("REPORTER: ERROR: "+e.getCause());
			}
		}
		else if (fpr.getClass().getSimpleName().equals("FactHttpProbeResult")){
			try{
				FactHttpProbeResult http = (FactHttpProbeResult) fprObjectWrapped.cloneWith(getClass().getClassLoader()); 
				String url = http.getUrl();
				// addUrl registers nothing when the database cannot be reached; the lookup then
				// returns null, unboxing throws, and the fact is dropped by the catch.
				addUrl(url);
				int urlId = urlMap.get(url);				
				Main.getReporter().insertHttpResultDasu(myId, urlId, http.downloadDuration, http.downloadSpeed, http.time, http.noBytes, http.taskId);				
			}
			catch (Exception e){
				if (DEBUG)
					LOGGER.info("REPORTER: ERROR: "+e.getMessage());
			}
		}
		else if (fpr.getClass().getSimpleName().equals("RemotePeerConnectionStat")){
			try{
				RemotePeerConnectionStat rpcs = (RemotePeerConnectionStat) fpr;
				// No registration is done here: the peer must already be in peerMap, or unboxing
				// the null result throws and the fact is dropped.
				int peerId = peerMap.get(rpcs.peerIp);
				Main.getReporter().insertRemotePeerConnectionStat(peerId,myId,rpcs.timeRecorded,rpcs.type,rpcs.port,rpcs.bitTorrentClient,boolToInt(rpcs.isSeed),boolToInt(rpcs.amSeed),rpcs.numSeeds,rpcs.numPeers,rpcs.encryption);
			}
			catch (Exception e){
				if (DEBUG)
					LOGGER.info("REPORTER: ERROR: "+e.getMessage());
			}
		}
			
		else if (fpr.getClass().getSimpleName().equals("FactDnsProbeResult")){
			try{	
				// Fields are read by name through reflection, so these must be public fields on
				// the fact's class. getDeclaredMethod finds getSimpleResponse only if that class
				// declares it, not if it inherits it.
				String server = (String) fpr.getClass().getField("server").get(fpr);
				Long requestTime = (Long) fpr.getClass().getField("requestTime").get(fpr);
				Long responseTime = (Long) fpr.getClass().getField("responseTime").get(fpr);
				String toLookup = (String) fpr.getClass().getField("toLookup").get(fpr);
				String type = (String) fpr.getClass().getField("type").get(fpr);
				String options = (String) fpr.getClass().getField("options").get(fpr);
				Boolean failed = (Boolean) fpr.getClass().getField("failed").get(fpr);
				Integer taskId = (Integer) fpr.getClass().getField("taskId").get(fpr);
				String simpleResponse = (String) fpr.getClass().getDeclaredMethod("getSimpleResponse",null).invoke(fpr, (Object[]) null);
				
				// A null server becomes the same empty-string key that addDnsForLookup uses; the
				// server must already be in dnsMap or unboxing throws.
				if (server==null) server = "";
				int dnsId = dnsMap.get(server);
				Main.getReporter().insertDnsResult(myId, dnsId, requestTime, responseTime, toLookup, type, options, simpleResponse, failed, taskId);													
			}
			
			catch (Exception e){
				if (DEBUG)
					LOGGER.info("REPORTER: ERROR: "+e.getMessage());
			}
					
		}
		else if (fpr.getClass().getSimpleName().equals("FactScrapeProbeResult")){
			try{
				FactScrapeProbeResult scrape = (FactScrapeProbeResult) fprObjectWrapped.cloneWith(getClass().getClassLoader());

				// The summary row goes in first; its returned id links the per-peer rows, which
				// are written only when that id is above -1. The ips, ports and UDP ports lists
				// are read in parallel by the same index.
				long entryId = Main.getReporter().insertScrapeEntry(scrape.type, myId, scrape.tracker, scrape.hash, scrape.getIps().size(), scrape.numSeeds, scrape.numLeechers, scrape.taskId, scrape.time);
				if (entryId > -1){
					for (int i = 0; i < scrape.getIps().size(); i++){
						String ip = scrape.getIps().get(i);
						addPeerForLookup(ip);
						int peerid = peerMap.get(ip);
						Main.getReporter().insertScrapeEntryData(entryId, peerid, scrape.getPorts().get(i), scrape.getUdpPorts().get(i));
					}
				}
			}
			catch (Exception e){				
				if (DEBUG)
					LOGGER.info("REPORTER: ERROR: "+e.getMessage());
			}
		}
		else if (fpr.getClass().getSimpleName().equals("FactTraceResult")){
			try{
				FactTraceResult tr = (FactTraceResult) fprObjectWrapped.cloneWith(getClass().getClassLoader());

				// Every address in the trace is registered before any id is read, so the lookups
				// below find an entry.
				addPeerForLookup(tr.dest);
				addPeerForLookup(tr.source);
				for (int i = 0; i < tr.entries.size(); i++){
					TraceEntry te = tr.entries.get(i);
					for (int j = 0; j < te.router.length; j++){						
						String router;
						// A slot past the hop's router count reuses the first router: with
						// numRouters 1 and three slots, slots 1 and 2 both use router[0].
						if (te.numRouters-1 < j){
							router = te.router[0];
						}
						else router = te.router[j];
						
						addRouterForLookup(router);
					}
				}
				int sourceId = myId;
				int destId = peerMap.get(tr.dest);
				// Starts at the last hop; if no trailing hop is silent it stays there.
				int lastIndex = tr.entries.size()-1;
				// skip trailing hops whose three RTTs are all -1 (no reply)
				for (int i = tr.entries.size()-1; i >= 0 ; i--){
					Float[] rtts = tr.entries.get(i).rtt;
					if (rtts[0] + rtts[1] + rtts[2] == -3) lastIndex = i;
					else break;
				}
				
				// The entry is sent with lastIndex, and hop rows 0 through lastIndex are written
				// only when the returned id is above -1.
				long entryId = Main.getReporter().insertTraceEntry(sourceId, destId, tr.timestamp, lastIndex, tr.taskId);
				if (entryId > -1){
					for (int j = 0; j <= lastIndex; j++){
						TraceEntry te = tr.entries.get(j);
					
						// Sized for at most three routers per hop; a longer router array throws on
						// indexing, and the trace is dropped by the catch.
						int[] myRouterIds = new int[3];
						for (int i = 0; i < te.router.length; i++){					
							String router;
							if (te.numRouters-1 < i){
								router = te.router[0];
							}
							else router = te.router[i];
							
							// Routers were all registered in the first pass, so this normally only
							// reads the existing id.
							if (!routerMap.containsKey(router))
								routerMap.put(router, routerMap.size());						
							myRouterIds[i] = routerMap.get(router);					
						}
						Main.getReporter().insertTraceEntryData(entryId, myRouterIds, te);
					}
				}
			}
			catch (Exception e){
				if (DEBUG)
					LOGGER.info("REPORTER: ERROR: "+e.getMessage());
			}
		}
					
				
		else if (fpr.getClass().getSimpleName().equals("FactDnsTimeout")){
			try{
				FactDnsTimeout dns = (FactDnsTimeout)fpr;
				int myDnsId = getDnsId(dns.dnsIp);
				Main.getReporter().insertDnsTimeout(myDnsId,myId,dns.startTime,dns.endTime,boolToInt(dns.gaveUp));
			}
			catch(Exception e){
				if (DEBUG)
					LOGGER.info("REPORTER: ERROR: "+e.getMessage());
			}
		}
		
		
		else LOGGER.severe("REPORTER: ERROR: unkownClass! "+fpr.getClass()+" "+fpr.getClass().getSimpleName()+" "+fpr.getClass().getClassLoader());
		
	}
	
	/**
	 * New names get the map's current size as id, so ids run 0, 1, 2 in first-seen order for as
	 * long as nothing is removed. It always returns true.
	 */
	private boolean addPeerClient(String peerClient){
		synchronized (peerClientMap) {
			if (!peerClientMap.containsKey(peerClient))
				peerClientMap.put(peerClient, peerClientMap.size());
		}
		return true;
	}
	
	/**
	 * The return value tells whether the address was new to the static peers set, not to peerMap;
	 * after a session swap the two can differ.
	 */
	public boolean addPeerForLookup(String peer){
				
		synchronized (peerMap) {
			if (!peerMap.containsKey(peer))
				peerMap.put(peer, peerMap.size());
		}
		synchronized (peers) {
			return peers.add(peer);
		}
	}
	
	public boolean addDnsForLookup(String server){
		
		// A null server is stored under the empty string, matching the lookup done for DNS probe
		// results.
		if (server == null) server = "";
		synchronized (dnsMap) {
			if (!dnsMap.containsKey(server))
				dnsMap.put(server, dnsMap.size());
		}
		return true;		
	}
	
	/**
	 * Returns false, adding nothing, when the database reporter cannot connect; otherwise it gives
	 * the URL the next id if it is new.
	 */
	private boolean addUrl(String url){
		if(!DBReporterManager.getInstance().canConnect())
			return false;
		synchronized (urlMap) {
			if (!urlMap.containsKey(url))
				urlMap.put(url, urlMap.size());
		}
		return true;
	}
	
	/**
	 * Commits every pending fact whatever the threshold, then flushes the database reporter, so
	 * facts reported here reach it before its flush.
	 */
	public void flush() {		
		LOGGER.info("Flushing statistics");
		commitReportableFacts();
		DBReporterManager.getInstance().flush();		
	}	
	
	/**
	 * Passes the value straight to the database reporter manager and returns its result.
	 */
	public int makeUUIDid(String uuid) {
		return DBReporterManager.getInstance().makeUUIDid(uuid);
	}
	/**
	 * Gives 'd' only for AZUREUS_DL or AZUREUS_DL_ENCRYPTION and 'u' for every other test type.
	 */
	private char testTypeToString(TestType testType) {
		char ret='u';
		if (testType.compareTo(TestType.AZUREUS_DL)==0 || testType.compareTo(TestType.AZUREUS_DL_ENCRYPTION)==0) ret = 'd';		
		return ret;
	}
	
	
	/**
	 * The check and put are done under peerMap's lock, so two threads cannot give this machine's
	 * address two different ids.
	 */
	public int updateIdMap() {
		String myIp = Main.getPublicIpAddress();
		synchronized (peerMap) {
			if (!this.peerMap.containsKey(myIp))
				this.peerMap.put(myIp, this.peerMap.size());
			return this.peerMap.get(myIp);
		}
	}

	

	/**
	 * Every address passed to addPeerForLookup; it is never reset by session swaps.
	 */
	private static HashSet<String> peers;

	private static int boolToInt(boolean b) {
		if (b)
			return 1;
		else
			return 0;
	}

	
	private ITimer timer;

	/**
	 * Runs from the timer with an event and from addReportableFact with null; the argument is not
	 * read. Only the size check holds the lock; commitReportableFacts takes it again to drain. Any
	 * exception is printed so the timer keeps running.
	 */
	public void perform(ITimerEvent event) {
		try {
			/*
			 * Push the information to the database
			 */
			boolean commit = false;
			synchronized (reportableFacts) { 
				if (reportableFacts.size() > MAX_REPORT_RESULTS)
					commit = true;
			}	
			if (commit)
				commitReportableFacts();
		} catch (Exception e) {			
			e.printStackTrace();
		}
	}
	
	/**
	 * An IP missing from the current peerMap, for example after a session swap, is added and gets
	 * its new id. A null ip throws, since Hashtable rejects null keys.
	 */
	public int getPeerId(String ip){
		if (peerMap.get(ip) == null){
			addPeerForLookup(ip);
		}
		return peerMap.get(ip);
	}
	
	/**
	 * Returns -1 for a null address; otherwise an unknown address is added first, so a real id
	 * comes back.
	 */
	public int getDnsId(String ip){
		if (ip == null) return -1;
		if (!dnsMap.containsKey(ip)){
			if(!addDnsForLookup(ip)) return -1;
		}
		return dnsMap.get(ip);
	}
	
	/**
	 * The pattern matches any name ending in a bracketed part. "Exeem [x]" becomes "Exeem" because
	 * the lowercase check finds "exeem"; "uTorrent [1.8]" becomes "Unknown". A null client throws
	 * on the first match.
	 */
	public int getPeerClientId(String client){
		// Bracketed or unrecognized client names are collapsed into a
		// single "Unknown" entry (or "Exeem" if that name appears)
		if (client.matches("(.*)\\[(.*)\\]") || 
			client.contains("Unknown") || 
			client.contains("Inconnu")	|| 
			client.contains("Ukjent") || 
			client.contains("Unbekannt") || 
			client.contains("Sconosciuto")){
			// The check is done in lowercase, so "EXEEM" and "exeem" both map to "Exeem".
			if (client.toLowerCase().contains("exeem")){
				client = "Exeem";
			}else{
				client = "Unknown";
			}
		}
		if (peerClientMap.get(client) == null){
			if(!addPeerClient(client)) return -1;
		}
		return peerClientMap.get(client);
	}
	
	
	/**
	 * Stops the timer first so perform no longer fires, then saves each named buffer's bytes under
	 * its name, the reverse of loadBaos. A failing name is printed and skipped.
	 */
	public void stop(){
		if (this.timer!=null)
			this.timer.destroy();
		
		for (String bao:baos){
			try {
				DasuManager.getPersistentDataManager().getBaos().put(bao, ((ByteArrayOutputStream)getClass().getField(bao).get(this)).toByteArray());
			} catch (Exception e) {
				e.printStackTrace();
			} 			
		}
	}
	

	/**
	 * Same id rule as addPeerClient, but nothing is returned.
	 */
	protected void addPeerClientForLookup(String peerClient){
		synchronized (peerClientMap) {
			if (peerClientMap.get(peerClient)==null){
				peerClientMap.put(peerClient,peerClientMap.size());
			}
		}
		
	}
	
	/**
	 * New routers get the map's current size as id, under the map's lock.
	 */
	public void addRouterForLookup(String routerIp){
		synchronized (routerMap) {
			if (routerMap.get(routerIp)==null){
				routerMap.put(routerIp,routerMap.size());
			}
		}		
	}
			
	
	
	/**
	 * Keeps the persisted id tables, keyed by session start time in milliseconds, and, as an inner
	 * class, points the outer instance's five map fields at one session's tables.
	 */
	public class SessionRestartMonitor {
		/**
		 * Start time of the session whose tables the outer fields now use; the current one is when
		 * this run began.
		 */
		private Long loadedSessionStartTime = 0L;
		private Long currentSessionStartTime = 0L;
		
		
		@SuppressWarnings("unchecked")
		public SessionRestartMonitor(long currentTime){
			LOGGER.info("REPORTER: starting session: " + new Date(currentTime));
			currentSessionStartTime = currentTime;


			// On the first run there are no saved sessions, so five empty tables are created under
			// the current time.
			if (DasuManager.getPersistentDataManager().getDbIdMaps().size()==0){
				DasuManager.getPersistentDataManager().getDbIdMaps().put(currentTime, new Hashtable<String,Hashtable<String, Integer>>());
				DasuManager.getPersistentDataManager().getDbIdMaps().get(currentTime).put("peerMap", new Hashtable<String, Integer>());
				DasuManager.getPersistentDataManager().getDbIdMaps().get(currentTime).put("routerMap", new Hashtable<String, Integer>());
				DasuManager.getPersistentDataManager().getDbIdMaps().get(currentTime).put("dnsMap", new Hashtable<String, Integer>());
				DasuManager.getPersistentDataManager().getDbIdMaps().get(currentTime).put("peerClientMap", new Hashtable<String, Integer>());
				DasuManager.getPersistentDataManager().getDbIdMaps().get(currentTime).put("urlMap", new Hashtable<String, Integer>());
			}
			else{
				//swap current
				long previousSessionTime = DasuManager.getPersistentDataManager().getDbIdMaps().lastKey();					
				// Otherwise the newest saved session, the greatest key, is re-keyed to the current
				// time so its tables and ids carry over into this run.
				DasuManager.getPersistentDataManager().getDbIdMaps().put(currentTime,DasuManager.getPersistentDataManager().getDbIdMaps().get(previousSessionTime));
				DasuManager.getPersistentDataManager().getDbIdMaps().remove(previousSessionTime);
				loadedSessionStartTime  = currentTime;				
				LOGGER.info("REPORTER: swapping session: " + new Date(previousSessionTime));
			}	
			// Activates the earliest stored session, which after a restart can be older than the
			// one just re-keyed.
			swapDbIdsToSession(getSessionTimes().get(0));
		}

		public Long getLoadedSessionStartTime() {
			return loadedSessionStartTime;
		}

		public Long getCurrentSessionStartTime() {
			return currentSessionStartTime;
		}

		/**
		 * A new list sorted from oldest to newest; changing it does not affect the stored keys.
		 */
		public List<Long> getSessionTimes(){
			List<Long> ret = new ArrayList<Long>();
			ret.addAll(DasuManager.getPersistentDataManager().getDbIdMaps().keySet());
			
			Collections.sort(ret);
			return ret;
		}

		/**
		 * Refuses, with a warning, a time that is not stored or that is the active session;
		 * anything else is deleted from persistent data.
		 */
		private void removeSession(long sessionTime) {
			if (!DasuManager.getPersistentDataManager().getDbIdMaps().containsKey(sessionTime) || sessionTime==loadedSessionStartTime){
				LOGGER.warning("REPORTER: failed! sessionTime does not exist or is the current active session: " + new Date(sessionTime));
			}		
			else
				DasuManager.getPersistentDataManager().getDbIdMaps().remove(sessionTime);
		}
		
		/**
		 * Times are scanned newest first, so this picks the latest session at or before thisTime.
		 * Example: sessions 100, 200 and 300 with thisTime 250 swap to 200; thisTime 50 returns -1.
		 */
		public synchronized Long swapDbIdsToSessionStartTimeBefore(long thisTime){
			List<Long> sessionTimes = getSessionTimes();
			Collections.reverse(sessionTimes);
			for (long session: sessionTimes){
				// Skips sessions newer than thisTime; the first one left is the latest at or
				// before it.
				if (session > thisTime) continue;
				swapDbIdsToSession(session);
				return session;				
			}
			LOGGER.warning("REPORTER: could not find session with start time previous to: "+new Date(thisTime));
			return (long) -1;
		}

		/**
		 * Requires the active session to be the oldest one, to differ from this run's session, and
		 * to have at least one other session. Then it moves to the second-oldest and deletes the
		 * one that was active. Sessions 100, 200 and 300 with 100 active and 300 current move to
		 * 200, delete 100 and return 200.
		 */
		public synchronized Long swapToNextSessionAndRemoveCurrent(){
			List<Long> sessionTimes = getSessionTimes();
			if (loadedSessionStartTime < sessionTimes.get(0)){
				LOGGER.warning("REPORTER: current session must be the firs session to allow this");
				return (long) -1;
			}
			if (loadedSessionStartTime.equals(currentSessionStartTime)){
				LOGGER.warning("REPORTER: current session is the currentSession");
				return (long) -1;
			}
			if (sessionTimes.size()==1){
				LOGGER.warning("REPORTER: current session is the only one!");
				return (long) -1;
			}
			
			Long loadedSession = loadedSessionStartTime;
			Long newSession = sessionTimes.get(1);				
			swapDbIdsToSession(newSession);
			removeSession(loadedSession);
			return newSession;
		}
		
		
		/**
		 * The outer fields are set to the very tables held in persistent data, so new ids are
		 * written straight into the stored session. The per-type id tables are cleared. An unknown
		 * time only logs and leaves every field unchanged.
		 */
		private void swapDbIdsToSession(long sessionTime){
			LOGGER.info("REPORTER: swapping session: " + new Date(sessionTime));
			if (DasuManager.getPersistentDataManager().getDbIdMaps().containsKey(sessionTime)){
				peerMap = DasuManager.getPersistentDataManager().getDbIdMaps().get(sessionTime).get("peerMap");
				routerMap = DasuManager.getPersistentDataManager().getDbIdMaps().get(sessionTime).get("routerMap");
				dnsMap = DasuManager.getPersistentDataManager().getDbIdMaps().get(sessionTime).get("dnsMap");
				peerClientMap = DasuManager.getPersistentDataManager().getDbIdMaps().get(sessionTime).get("peerClientMap");
				urlMap = DasuManager.getPersistentDataManager().getDbIdMaps().get(sessionTime).get("urlMap");
				
				peerIds.clear();
				routerIds.clear();
				urlIds.clear();
				peerClientIds.clear();
				dnsIds.clear();
				
				loadedSessionStartTime = sessionTime;
				StringBuilder sb=new StringBuilder();
				for (Long s:getSessionTimes()) sb.append("["+new Date(s)+"]");
				LOGGER.info("\n=================================\nREPORTER: existing sessions: "+sb.toString()+"\n=================================\n");											
			}
			else {
				LOGGER.info("REPORTER: could not swap session, sessionTime does not exist: " + new Date(sessionTime));
			}	
		}
		
	}

}
