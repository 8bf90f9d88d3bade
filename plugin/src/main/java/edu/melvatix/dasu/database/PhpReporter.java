/*
 * Sends measurement records over HTTP to a form script rather than writing them to a database.
 * Each insert method maps caller ids to reported ids through the Statistics id tables, turns its
 * arguments into one semicolon-separated, newline-terminated line, and appends that line to a
 * per-type buffer owned by Statistics. Some buffers are posted once they pass POST_THRESHOLD or
 * when flush runs, while other record types, id lookups and one-off requests are posted at once.
 * Every post runs through sendData, post and getResponse, which write a "type=...&data=" header
 * followed by the buffered lines as one form body to currentUrl, then read back a short text
 * reply. Replies are classed as Error, Fail, Success or a length-prefixed id, and a failure starts
 * a randomized backoff, checked by canConnect, during which nothing is sent.
 */
package edu.melvatix.dasu.database;

import com.azureus.plugins.aznetmon.main.RSTPacketStats;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.measurement.TraceEntry;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.util.Pair;
import edu.melvatix.dasu.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class PhpReporter implements DatabaseReporter {
	
	private static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
	/**
	 * Aliases of the Statistics singleton's id tables, bound once when this class loads. The
	 * insert methods replace each caller id with the value found in peerIds, dnsIds, routerIds,
	 * peerClientIds or urlIds before writing it. When a key is missing, most inserts return false
	 * (or -1) and queue nothing, so a record can only go out after its ids have been registered in
	 * these tables.
	 */
	public static Hashtable<Integer,Integer> peerIds = Statistics.getInstance().peerIds;
	public static Hashtable<String,Integer> peerMap = Statistics.getInstance().peerMap;
	public static Hashtable<Integer,Integer> routerIds = Statistics.getInstance().routerIds;
	public static Hashtable<String,Integer> routerMap = Statistics.getInstance().routerMap;
	public static Hashtable<Integer,Integer> peerClientIds = Statistics.getInstance().peerClientIds;
	public static Hashtable<String,Integer> peerClientMap = Statistics.getInstance().peerClientMap;
	public static Hashtable<Integer,Integer> dnsIds = Statistics.getInstance().dnsIds;
	public static Hashtable<String,Integer> dnsMap = Statistics.getInstance().dnsMap;
	public static Hashtable<Integer,Integer> urlIds = Statistics.getInstance().urlIds;
	public static Hashtable<String,Integer> urlMap = Statistics.getInstance().urlMap;
	
	final static boolean TESTING = true;
	
	private static final boolean TESTING_GZIP = false;
	
	private static final String DEFAULT_ENCODING = "US-ASCII";
	private static final String BYTE_ENCODING = "ISO-8859-1";
	/**
	 * Set by the static block below and used to encode every header and record. US-ASCII is one of
	 * the charsets every Java platform must support.
	 */
	static Charset DEFAULT_CHARSET;
	
	static{
		try{
			Charset.forName(BYTE_ENCODING);//ISO-8859-1
			DEFAULT_CHARSET=Charset.forName(DEFAULT_ENCODING);
		}catch(Throwable t){t.printStackTrace();}
	}
	
	/**
	 * Copied from DBReporterManager once, when this class loads. Threshold-buffered inserts post
	 * only when the buffer size in bytes is strictly above this value, so with a threshold of 4096
	 * a buffer of exactly 4096 bytes still waits for the next record or for flush.
	 */
	public static int POST_THRESHOLD = DBReporterManager.POST_THRESHOLD;
	
	
	/**
	 * Resolved once at class load from a random base URL, or from the current base URL when the
	 * class loads before DasuManager exists (e.g. makeUUIDid at start-up). After a connection
	 * failure, currentUrl moves to the same script on another random base URL.
	 */
	private static final String DEFAULT_SERVER = (DasuManager.getInstance() == null ? DasuManager.currentDasuUrl
			: DasuManager.getInstance().getNewRandomDasuUrl())+DasuConfiguration.DASU_DEFAULT_REPORTER_SCRIPT;
	
	private NumberFormat nf = NumberFormat.getInstance();
	
	/**
	 * Shared instance handed out by getInstance; the constructor itself stays public.
	 */
	private static PhpReporter currentInstance = null;

	/**
	 * These buffers belong to the Statistics singleton, not to this object. Records queued by one
	 * PhpReporter instance therefore stay queued for the next instance, and every instance appends
	 * to the same streams.
	 */
	private ByteArrayOutputStream dsdBaos = Statistics.getInstance().dsdBaos;
	private ByteArrayOutputStream dssBaos = Statistics.getInstance().dssBaos;
	private ByteArrayOutputStream eventBaos = Statistics.getInstance().eventBaos;
	private ByteArrayOutputStream lpsdBaos = Statistics.getInstance().lpsdBaos;
	private ByteArrayOutputStream lpssBaos = Statistics.getInstance().lpssBaos;
	private ByteArrayOutputStream pingDasuBaos = Statistics.getInstance().pingDasuBaos;
	private ByteArrayOutputStream httpDasuBaos = Statistics.getInstance().httpDasuBaos;
	private ByteArrayOutputStream dnsDasuBaos = Statistics.getInstance().dnsDasuBaos;
	private ByteArrayOutputStream speedTestBaos = Statistics.getInstance().speedTestBaos;
	private ByteArrayOutputStream upnpTestBaos = Statistics.getInstance().upnpTestBaos;
	private ByteArrayOutputStream rstStatBaos = Statistics.getInstance().rstStatBaos;
	private ByteArrayOutputStream rpcsBaos = Statistics.getInstance().rpcsBaos;
	private ByteArrayOutputStream ndtDasuBaos = Statistics.getInstance().ndtDasuBaos;
	private ByteArrayOutputStream ispInfoBaos = Statistics.getInstance().ispInfoBaos;
	private ByteArrayOutputStream staticUPnPBaos = Statistics.getInstance().staticUPnPBaos;
	private ByteArrayOutputStream interferenceBaos=Statistics.getInstance().interferenceBaos;
	private ByteArrayOutputStream eventDasuBaos=Statistics.getInstance().eventDasuBaos;
	private ByteArrayOutputStream interferenceEventBaos=Statistics.getInstance().interferenceEventBaos;
	private ByteArrayOutputStream taskBaos = Statistics.getInstance().taskBaos;
	private ByteArrayOutputStream userCommentsBaos = Statistics.getInstance().userCommentsBaos;
	
	private ByteArrayOutputStream reBaos = Statistics.getInstance().reBaos;
	
	private ByteArrayOutputStream rpsdBaos = Statistics.getInstance().rpsdBaos;
	private ByteArrayOutputStream rpssBaos = Statistics.getInstance().rpssBaos;
	
	/**
	 * insertTraceEntry and insertTraceEntryData both append to tedBaos, and the first line of that
	 * buffer carries TE_HEADER itself.
	 */
	private ByteArrayOutputStream teBaos = Statistics.getInstance().teBaos;
	private ByteArrayOutputStream tedBaos = Statistics.getInstance().tedBaos;
	/**
	 * insertScrapeEntry and insertScrapeEntryData both append to sedBaos, whose first line carries
	 * SE_HEADER in the same way.
	 */
	private ByteArrayOutputStream seBaos = Statistics.getInstance().seBaos;
	private ByteArrayOutputStream sedBaos = Statistics.getInstance().sedBaos;
	private ByteArrayOutputStream timeoutDnsBaos = Statistics.getInstance().timeoutDnsBaos;

	
	/**
	 * Header and buffer pairs in a fixed order. flush walks this list, and the two-argument
	 * sendData compares by identity against it to decide whether a failed post can count as still
	 * queued.
	 */
	private ArrayList<Pair<String,ByteArrayOutputStream>> buffers;
	
	/**
	 * Full script URL that every post goes to. It starts as DEFAULT_SERVER and is replaced by
	 * getResponse when the URL is malformed or cannot be opened.
	 */
	private String currentUrl;
	
	/**
	 * Static, so it is shared by every instance. The constructor sets it true and stopReporting
	 * sets it false, which means building a new instance turns sending back on.
	 */
	private static boolean canSendData;
	
	/**
	 * A value of -1 means no backoff is in force. Any other value is a randomized reference time
	 * set by updateLastFailTime, and canConnect refuses to connect until the reconnect interval
	 * has passed since it. getResponse resets it to -1 once a connection object opens.
	 */
	private Long lastFailTime = -1L;
	
	/**
	 * Becomes true once connect has asked for the server config. updateLastFailTime clears it, so
	 * the first connect after a failure asks again.
	 */
	private boolean hasConfig = false;
	
	/**
	 * Starts false, so the first post always goes out uncompressed. getResponse sets it once a
	 * reply carries any header value of exactly "gzip", and nothing shown sets it back.
	 */
	private boolean useGzip=false;

	private static final boolean REPORT_ERROR=false;
	
	
	/**
	 * Creates the shared instance on the first call, under the class lock, and returns that same
	 * instance on later calls.
	 */
	public static synchronized DatabaseReporter getInstance(){
		if(currentInstance == null || (!(currentInstance instanceof PhpReporter) && !Main.isShuttingDown())){
			currentInstance = new PhpReporter();
		}
		return currentInstance;
	}
	
	public synchronized boolean getCanSendData(){
		return canSendData;
	}
	
	public synchronized String getDefaultServer(){
		return DEFAULT_SERVER;
	}

	public synchronized String getCurrentUrl(){
		return currentUrl;
	}
	
	public synchronized Charset getDefaultCharSet(){
		return DEFAULT_CHARSET;
	}
	
	public synchronized boolean isUseGzip(){
		return useGzip;
	}
	
	/**
	 * Each header opens a form-encoded body. getResponse writes the header bytes and then the
	 * buffer bytes with nothing between them, so the buffered lines follow "data=" directly.
	 */
	private static final String DSD_HEADER ="type=dsd&data=";
	private static final String DSS_HEADER ="type=dss&data=";
	private static final String EVENT_HEADER = "type=event&data=";
	private static final String LPSD_HEADER = "type=lpsd&data=";
	private static final String LPSS_HEADER = "type=lpss&data=";
	private static final String PING_HEADER_DASU = "type=pingdasu&data=";
	private static final String HTTP_HEADER_DASU = "type=httpdasu&data=";
	private static final String TIMEOUT_HEADER_DNS = "type=dnstimeout&data=";
	private static final String DNS_HEADER_DASU = "type=dnsdasu&data=";
	private static final String SPEED_TEST_HEADER = "type=speedtest&data=";
	private static final String UPNP_TEST_HEADER = "type=upnptest&data=";
	private static final String RST_STAT_HEADER="type=rststat&data=";
	private static final String RPCS_STAT_HEADER="type=rpcstat&data=";
	private static final String NDT_HEADER_DASU="type=ndtdasu&data=";
	private static final String INTERFERENCE_HEADER ="type=interference&data=";
	private static final String EVENT_DASU_HEADER ="type=eventdasu&data=";
	private static final String FEEDBACK_HEADER ="type=feedback&data=";
	private static final String INTERFERENCE_EVENT_HEADER ="type=interferenceevent&data=";
	private static final String TASK_HEADER="type=task&data=";
	private static final String USER_COMMENTS_HEADER="type=usercomments&data=";
	private static final String ISP_INFO_HEADER="type=ispinfo&data=";
	private static final String STATIC_UPNP_HEADER="type=supnp&data=";
	
	private static final String RE_HEADER="type=re&data=";
	
	private static final String RPSD_HEADER="type=rpsd&data=";
	private static final String RPSS_HEADER="type=rpss&data=";
	
	private static final String TE_HEADER = "type=te&data=";
	/**
	 * An empty header still produces a valid body because insertTraceEntry writes TE_HEADER at the
	 * start of the buffer's first line. Posting this buffer with no header of its own therefore
	 * still yields a body that begins type=te&data=. SED_HEADER relies on the same rule for the
	 * scrape buffer.
	 */
	private static final String TED_HEADER = "";
	private static final String SE_HEADER = "type=se&data=";
	private static final String SED_HEADER = "";
	
	/**
	 * Registers every type header with its shared buffer for flush and points currentUrl at
	 * DEFAULT_SERVER. Because canSendData is static, this also turns sending back on for all
	 * instances.
	 */
	public PhpReporter(){
		
		canSendData = true;
		
		nf.setMaximumFractionDigits(4);
		currentUrl = DEFAULT_SERVER;
		buffers = new ArrayList<Pair<String,ByteArrayOutputStream>>();
		buffers.add(new Pair<String,ByteArrayOutputStream>(DSD_HEADER,dsdBaos));
		buffers.add(new Pair<String,ByteArrayOutputStream>(DSS_HEADER,dssBaos));
		buffers.add(new Pair<String,ByteArrayOutputStream>(EVENT_HEADER,eventBaos));
		buffers.add(new Pair<String,ByteArrayOutputStream>(LPSD_HEADER,lpsdBaos));
		buffers.add(new Pair<String,ByteArrayOutputStream>(LPSS_HEADER,lpssBaos));
		buffers.add(new Pair<String,ByteArrayOutputStream>(PING_HEADER_DASU,pingDasuBaos));
		buffers.add(new Pair<String,ByteArrayOutputStream>(TIMEOUT_HEADER_DNS, timeoutDnsBaos));
		buffers.add(new Pair<String,ByteArrayOutputStream>(HTTP_HEADER_DASU,httpDasuBaos));
		buffers.add(new Pair<String,ByteArrayOutputStream>(DNS_HEADER_DASU,dnsDasuBaos));
		buffers.add(new Pair<String,ByteArrayOutputStream>(SPEED_TEST_HEADER,speedTestBaos));
		buffers.add(new Pair<String,ByteArrayOutputStream>(UPNP_TEST_HEADER,upnpTestBaos));
		buffers.add(new Pair<String,ByteArrayOutputStream>(RST_STAT_HEADER,rstStatBaos));
		buffers.add(new Pair<String,ByteArrayOutputStream>(RPCS_STAT_HEADER,rpcsBaos));
		buffers.add(new Pair<String,ByteArrayOutputStream>(NDT_HEADER_DASU,ndtDasuBaos));
		buffers.add(new Pair<String,ByteArrayOutputStream>(INTERFERENCE_HEADER,interferenceBaos));
		buffers.add(new Pair<String,ByteArrayOutputStream>(EVENT_DASU_HEADER,eventDasuBaos));
		buffers.add(new Pair<String,ByteArrayOutputStream>(INTERFERENCE_EVENT_HEADER,interferenceEventBaos));
		buffers.add(new Pair<String,ByteArrayOutputStream>(TASK_HEADER,taskBaos));
		buffers.add(new Pair<String,ByteArrayOutputStream>(ISP_INFO_HEADER,ispInfoBaos));
		buffers.add(new Pair<String,ByteArrayOutputStream>(STATIC_UPNP_HEADER,staticUPnPBaos));
		buffers.add(new Pair<String,ByteArrayOutputStream>(USER_COMMENTS_HEADER,userCommentsBaos));
		buffers.add(new Pair<String,ByteArrayOutputStream>(RE_HEADER,reBaos));
		buffers.add(new Pair<String,ByteArrayOutputStream>(RPSD_HEADER,rpsdBaos));
		buffers.add(new Pair<String,ByteArrayOutputStream>(RPSS_HEADER,rpssBaos));
		buffers.add(new Pair<String,ByteArrayOutputStream>(TE_HEADER,teBaos));
		buffers.add(new Pair<String,ByteArrayOutputStream>(TED_HEADER,tedBaos));
		buffers.add(new Pair<String,ByteArrayOutputStream>(SE_HEADER,seBaos));
		buffers.add(new Pair<String,ByteArrayOutputStream>(SED_HEADER,sedBaos));
		
	}
	
	/**
	 * Refuses connections while a backoff is in force. Take a reconnect interval of 60 (seconds,
	 * given the *1000) and a lastFailTime of now + 18000 ms. The check then fails until now +
	 * 78000 ms. Before lastFailTime is reached, the difference is negative, which also fails the
	 * check.
	 */
	public boolean canConnect(){
		if (lastFailTime >= 0 && (Util.currentTimeMillis() - lastFailTime)<=DasuConfiguration.getInstance().getDbReconnectInterval()*1000){
			return false;
		} else return true;
		
	}
	
	/**
	 * Posts a config request on the first call. The flag is set before posting, so a request that
	 * gets an "Error" reply is not repeated. A "Fail" reply or an I/O error clears the flag
	 * through updateLastFailTime, so the next call asks again. Always returns true.
	 */
	public boolean connect(){
		if (!hasConfig){
			hasConfig = true;
			sendData("type=config",null);
		}
		return true;
	}
	
	/**
	 * Downloads a properties file and copies each known key into DasuConfiguration. Numbers are
	 * parsed with Integer.valueOf or Float.valueOf. Booleans are true only for the exact text
	 * "true", so "TRUE" sets false. A bad value or an unknown key affects only that entry: the
	 * message or stack trace is printed and the loop moves on to the next key.
	 */
	public synchronized void updateConfig(){
		// Skipped during shutdown, so a config reply that arrives then does not start a download.
		if(Main.isShuttingDown()) return;
		DasuConfiguration oc =DasuConfiguration.getInstance();
		// Each call draws a new random base URL, independent of currentUrl. The 60000 is passed
		// straight to Main.downloadFromURL.
		Properties props = Main.downloadFromURL(DasuManager.getInstance().getNewRandomDasuUrl()+"/dasu/ws/dasuConfig.properties", 60000); 
	    for (Map.Entry<Object,Object> ent : props.entrySet()){
	    	try{
	    	String key = (String)ent.getKey();
	    	String value = (String)ent.getValue();
	    	
	    	if (key.equals("dasu.stats.dbUpdate")){
	    		oc.setDbUpdateFreqSec(Integer.valueOf(value));
	    	} else if (key.equals("dasu.update.updateCheck")) {
	    		oc.setUpdateCheckFreqSec(Integer.valueOf(value));
	    	} else if (key.equals("dasu.doTraceroute")) {
	    		oc.setDoTraceroute(value.equals("true"));
	    	} else if (key.equals("dasu.enablePhPReporter")) {
	    		oc.setEnablePhPReporter(value.equals("true"));
	    	} else if (key.equals("dasu.doAnaLookup")) {
	    		oc.setDoAnaLookup(value.equals("true"));
	    	} else if (key.equals("dasu.stats.peerUpdate")) {
	    		oc.setPeerUpdateIntervalSec(Integer.valueOf(value));
	    	} else if (key.equals("dasu.reportingTimeout")) {
	    		oc.setReportingTimeout(Integer.valueOf(value));
	    	} else if (key.equals("dasu.maxPings")) {
	    		oc.setMaxPings(Integer.valueOf(value));
	    	}  else if (key.equals("dasu.maxAMExperiments")) {
	    		oc.setMaxAMExperiments(Integer.valueOf(value));
	    	} else if (key.equals("dasu.ignoreStateChangeRST")) {
	    		oc.setIgnoreStateChangeRST(value.equals("true"));
	    	} else if (key.equals("dasu.sampleInterval")) {
	    		oc.setSampleInterval(Integer.valueOf(value));
	    		// RSTPacketStats keeps its own copy of the interval, set to the stored value times
	    		// 1000, so 30 becomes 30000. A later change to the sample interval made elsewhere
	    		// does not reach it unless this key is read again.
	    		RSTPacketStats.INTERVAL = oc.getSampleInterval() * 1000;
	    	} else if (key.equals("dasu.enableAzureusSpeedTest")) {
	    		oc.setEnableAzureusSpeedTest(value.equals("true"));
	    } else if (key.equals("dasu.inference.version")) {
			oc.setInferenceVersion(Float.valueOf(value));
		} else if (key.equals("dasu.schedulerInterval")) {
    		oc.setSchedulerInterval(Integer.valueOf(value));
    	} else if (key.equals("dasu.messageManagerInterval")) {
    		oc.setMessageManagerInterval(Integer.valueOf(value));
    	} else if (key.equals("dasu.AMECheckupInterval")) {
    		oc.setAMECheckupInterval(Integer.valueOf(value));
    	} else if (key.equals("dasu.stateChangeRSTInterval")) {
    		oc.setStateChangeRSTInterval(Integer.valueOf(value));
    	} else if (key.equals("dasu.AMCSleepInterval")) {
    		oc.setAMCSleepInterval(Integer.valueOf(value));
    	} else if (key.equals("dasu.db.managerSleepInterval")) {
    		oc.setDBManagerSleepInterval(Integer.valueOf(value));
    	} else if (key.equals("dasu.db.staticFlushInterval")) {
    		oc.setDbStaticFlushInterval(Integer.valueOf(value));
    	} else if (key.equals("dasu.managerSleepInterval")) {
    		oc.setManagerSleepInterval(Integer.valueOf(value));
    	} else if (key.equals("dasu.maxLogEntries")) {
    		oc.setMaxLogEntries(Integer.valueOf(value));
    	} else if (key.equals("dasu.maxHistoricSignals")) {
    		oc.setMaxHistoricSignals(Integer.valueOf(value));
    	} else if (key.equals("dasu.maxNumEntriesPerHistoricSignal")) {
    		oc.setMaxNumEntriesPerHistoricSignal(Integer.valueOf(value));
    	} else if (key.equals("dasu.runExperiments")) {
    		oc.setRunExperiments(value.equals("true"));
    	} else if (key.equals("dasu.RSTimeWindowSize")){
    		oc.setRSTimeWindowSize(Integer.valueOf(value));
    	} else if (key.equals("dasu.timeSpan")) {
    		oc.setTimeSpan(Integer.valueOf(value));
    	} else if (key.equals("dasu.stats.dnsTimeout")) {
    		oc.setDnsTimeout(Integer.valueOf(value));
	    	} else {
	    		System.err.println("Unknown key: "+key);
	    	}
	    	} catch(Exception e){
	    		System.err.println("Error processing property...");
	    		e.printStackTrace();
	    	}
	    	catch(Error e){
	    		System.err.println("Error processing property...");
	    		e.printStackTrace();
	    	}
	    } 
	    return;
	}
	
	public void disconnect(){
//	DO NOTHING	
	}
	
	/**
	 * The table-style operations of DatabaseReporter are not available in this reporter; each of
	 * these methods throws at once.
	 */
	public void doCreateTable(String s) throws SQLException, IOException, ClassNotFoundException {
		throw new RuntimeException("Not supported!");
	}
	
	public int doInsert(String insert, String select)
			throws IOException, ClassNotFoundException, SQLException {
		throw new RuntimeException("Not supported!");
	}
	
	public int getNextPosition(){
		throw new RuntimeException("Not supported!");
	}
	
	public int getRecordingInterval(String columnName){
		throw new RuntimeException("Not supported!");
	}
	
	public synchronized boolean insertDataTransferResult(long time, int experimentId,
			byte type, int size, int sourceId, int destId, int currentId, double raceResultPrimary, double raceResultSecondary){
		throw new RuntimeException("Not supported!");
	}
	
	
	/**
	 * Returns the raw reply text rather than an id, for callers such as getIspInfo that need the
	 * server's answer itself. Returns null when stats recording is off, during a backoff, after
	 * stopReporting, or on an I/O error. Unlike post, an I/O error here does not start a backoff,
	 * and no reply text is classified.
	 */
	private String sendData(String header){
		if ((!DasuConfiguration.getInstance().isRecordStats()) || (!canConnect())) return null;
		LOGGER.info("******REPORTER: sendData: "+header);
		try {
			if(!canSendData) return null;
			
			return getResponse(header,new ByteArrayOutputStream());
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Sends header plus buffer and interprets the reply. Returns an id of zero or more on success,
	 * and -1 otherwise. The buffer is cleared only by a reply containing "Success". On every other
	 * outcome its content stays and goes out again with the next post of the same buffer. Null
	 * data is replaced by an empty buffer.
	 * A failed post of one of the kept buffers counts as done (0): its records stay there for the
	 * next post or flush, so the queued call must not be retried and write them a second time.
	 */
	private long sendData(String header, ByteArrayOutputStream data){
		long r = post(header, data);
		// The identity check (==) lets only the shared Statistics buffers qualify. A fresh buffer,
		// such as the one insertFeedback builds, still reports the real -1 after a failure, and
		// null data skips the check entirely.
		if (r < 0 && data != null && data.size() > 0)
			for (Pair<String,ByteArrayOutputStream> p : buffers)
				if (p.getValue() == data) return 0;
		return r;
	}
	
	/**
	 * The checks run in order, so a reply containing both "Error" and "Success" counts as an error
	 * and leaves the buffer untouched. Only a "Fail" reply or an I/O error starts a backoff; an
	 * "Error" reply returns -1 without one.
	 */
	private long post(String header, ByteArrayOutputStream data){
		try {
			if(!DasuConfiguration.getInstance().isRecordStats()) return -1;
			if (data == null) data = new ByteArrayOutputStream();
			String response = getResponse(header,data);
			LOGGER.info("******REPORTER: SenData Thread: header: "+header+" reponse: "+response);
			// A null reply comes from a backoff or from a URL that could not be opened. Like an
			// empty reply, it returns -1 and keeps the buffer.
			if (response==null || response.length()==0) return -1;
			
			if (response.contains("Error")) {
				return -1;
			} else if(response.contains("Fail")){
				updateLastFailTime();
				
				return -1;
			} else if(response.contains("Success")){
				data.reset();
				return 0;
			} else if (response.length() > 0){
				// For the config request, any other non-empty reply triggers updateConfig. The
				// reply text itself is not read; the values come from the separate properties
				// download.
				if(header.equals("type=config")){
					updateConfig();
					return 0;
				} else {
					// response format is "<length>:<id>"
					try{
						// The reply "3:417" splits into "3" and "417", the length matches, and 417
						// is returned. "3:4170" or "3:417\n" fails the length check, and a
						// non-numeric part raises NumberFormatException; both give -1. A reply
						// with more than one colon also gives -1.
						String pair[] = response.split("\\:");
						if  (pair.length != 2) return -1;
						
						int size = Integer.parseInt(pair[0]);
						if (pair[1].length() == size){
							return Integer.parseInt(pair[1]);
						}else return -1;
					} catch(NumberFormatException nfe){
						return -1;
					}
					
				}
			} else
				return -1;
			
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			// An I/O error after the connection opened starts a backoff. This covers failures
			// while writing or reading, and HttpURLConnection also raises one here for an HTTP
			// error status.
			e.printStackTrace();
			updateLastFailTime();
		}
		return -1;
		
	}
	
	/**
	 * Places the backoff reference up to half an interval before or after now. With an interval of
	 * 60 and a random draw of 0.2, the offset is 60 * 1000 * 0.3 = 18000 ms. A draw of 0.9 gives
	 * -24000 ms. canConnect therefore waits more than 30 and at most 90 seconds. Also clears
	 * hasConfig, so the next connect asks for config again.
	 */
	public synchronized void updateLastFailTime(){
		lastFailTime=Util.currentTimeMillis()+(long)(DasuConfiguration.getInstance().getDbReconnectInterval()*1000*(.5-Main.getRandom().nextDouble()));
		hasConfig = false;
	}
	
	/**
	 * Sets the backoff reference directly; -1 lifts the backoff.
	 */
	public synchronized void setLastFailTime(long val){
		lastFailTime = val;
	}
	
	/**
	 * Posts header then data as one form-encoded body to currentUrl and returns the raw reply.
	 * Returns null while the canConnect backoff is active, or when the URL cannot be built or
	 * opened. Both of those failures switch to the report script on another random base URL and
	 * start a new backoff.
	 * IOExceptions raised after the connection opens are thrown to the caller.
	 */
	private String getResponse(String header, ByteArrayOutputStream data) throws IOException{
		// Collects a single log entry for this exchange. The finally block writes it whether the
		// exchange succeeds or throws.
		StringBuilder sbout=new StringBuilder();
		sbout.append("\n#######\n");
		sbout.append("REPORTER: getResponse: lastFailTime: "+(new Date(lastFailTime))+"\n");
		// Checked again here because post and sendDataBatch reach this method without a backoff
		// check of their own.
		if (!canConnect()) return null;
		URL url = null;
		URLConnection urlConn = null;
		InputStream is=null;
		OutputStream os=null;
		
		try{
			url = new URL(currentUrl);
			String h = header;
			// Only the first line goes into the log label: the header's first line, or the data's
			// when the header is empty, as for the trace and scrape buffers. A multi-line batch
			// request therefore logs one line.
			if (header.contains("\n")) h = header.split("\\n")[0];
			if ((h==null || h.length()==0)) {
				h=data.toString();
				if (h.contains("\n")) h=h.split("\\n")[0];
			}
			sbout.append("REPORTER: ["+DateFormat.getDateTimeInstance().format(new Date())+"]"+" Connecting to: "+url+"("+h+")"+"\n");
			
		} catch(MalformedURLException e){
			// currentUrl moves to a newly drawn base URL before the backoff starts, so the first
			// attempt after the wait targets that base URL.
			currentUrl = DasuManager.getInstance().getNewRandomDasuUrl()+DasuConfiguration.DASU_DEFAULT_REPORTER_SCRIPT;
			updateLastFailTime();
			return null;
		}
		
		try{
			urlConn = url.openConnection();
			
		} catch(IOException e2){
			currentUrl = DasuManager.getInstance().getNewRandomDasuUrl()+DasuConfiguration.DASU_DEFAULT_REPORTER_SCRIPT;
			updateLastFailTime();
			return null;
		}
		
		// Opening the connection object counts as success and lifts any backoff, even though no
		// bytes have moved yet. For HTTP URLs the network connection is made later, by
		// getOutputStream, and a failure there reaches the caller as an IOException.
		lastFailTime=-1L;
		try{
			
			// US-ASCII is one byte per character. Characters outside ASCII are sent as the charset's
			// replacement byte, one for a surrogate pair.
			byte[] headerB = header.getBytes(DEFAULT_CHARSET);
			byte[] dataB = data.toByteArray();
			// Size of the uncompressed body, used for the 150-byte gzip cut-off and for the log. A
			// 120-byte request always goes out plain, while a 4000-byte buffer is gzipped once
			// useGzip is on.
			final int rawLength=headerB.length+dataB.length;
			
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			
			urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			// Always asks for a gzip reply; whether the reply is then decoded depends on its
			// Content-Encoding, checked further down.
			urlConn.setRequestProperty("accept-encoding", "gzip");
			// The request header and the stream wrapper below use the same condition, so
			// Content-Encoding is declared exactly when the body is compressed.
			if (rawLength>=150 && useGzip){
				urlConn.setRequestProperty("Content-Encoding", "gzip");
			}
			
			os = urlConn.getOutputStream();
			
			if (useGzip && rawLength>=150){
				os = new GZIPOutputStream(os);
			}
			
			sbout.append("REPORTER: [Sending "+(headerB.length+dataB.length)+" bytes]\n");
			
			
			os.write(headerB);
			// With an empty buffer only the header bytes are sent. This is how config requests, id
			// requests and single records carried wholly in the header go out.
			if(data.size() > 0)
				os.write(dataB);
			
			// finish writes the gzip trailer. Without it the body would end as an incomplete gzip
			// stream.
			if(useGzip && os instanceof GZIPOutputStream){
				((GZIPOutputStream)os).finish();
			}
			
			os.flush();
			os.close();
			
			// Any header whose value is exactly "gzip", not only Content-Encoding, turns
			// compression on. The current body has already been sent, so the change affects only
			// later posts.
			Map<String,List<String>> headers = urlConn.getHeaderFields();
			
			// switch to gzip once the server announces it
			for (Map.Entry<String,List<String>> ent : headers.entrySet()){
				for (String s : ent.getValue()){
					if (s.equals("gzip")){
						useGzip=true;
						break;
					}
				}
				if (useGzip) break;
			}
			
			is = urlConn.getInputStream();
			
			// The reply is read through a gzip decoder only when it says it is gzip-encoded.
			if ("gzip".equals(urlConn.getContentEncoding()))
			is = new GZIPInputStream(is);
			
			StringBuffer sb = new StringBuffer();
			// Reads one byte at a time and stops after the 10001st byte, because readCount reaches
			// 10001 only after that byte has been appended. A longer reply is cut to 10001
			// characters, and for a batch request any ids past that point are lost.
			byte[] b = new byte[1];
			boolean eof = false;
			int readCount = 0;
			while (!eof){
				final int c = is.read(b);
				if (c < 0)  break;
				sb.append((char)b[0]);
				
				if(++readCount > 10000){
					LOGGER.info("REPORTER: ERROR: Something wrong!?\n");
					break;
				}
			}
			is.close();
			sbout.append("REPORTER: "+sb.toString());
			
			LOGGER.info(sbout.toString()+"\n#######\n");
			
			return sb.toString();
		} finally{
			sbout.append("REPORTER: [Done]\n#######\n");
			LOGGER.info(sbout.toString());
			if(is != null)
				try {
					is.close();
				} catch (IOException e) {
			LOGGER.info("REPORTER: ERROR: "+e.getCause());
				}
			if(os != null)
				try {
					os.close();
				} catch (IOException e) {
			LOGGER.info("REPORTER: ERROR: "+e.getCause());
				}
		}
	}
	
	public synchronized boolean insertDownloadStatDynamic(int selfId,
				int downloadId, long timeRecorded, int numPeers,
				float availability, int completed, int discarded,
				int downloadRate, int uploadRate, int shareRatio,
				int numKnownNonSeeds, int numKnownSeeds, int state,
				int priority, long downloaded,
				long uploaded, int position, int totalNumKnownNonSeeds,
				int totalNumKnownSeeds, long hashFails, int connectedSeeds,
				int connectedLeechers, long swarmPeerSpeed){
		
		// An unknown local peer is dropped with false and nothing is queued. The fields are
		// positional: position is written before downloaded and uploaded, unlike the parameter
		// order, and the UUID comes before the connected-peer counts.
		if (!peerIds.containsKey(selfId)) return false;
		else selfId = peerIds.get(selfId);
		
		ByteArrayOutputStream baos = dsdBaos;
		
		StringBuilder sb = new StringBuilder();
		sb.append(selfId); sb.append(";");
		sb.append(downloadId); sb.append(";");
		sb.append(timeRecorded); sb.append(";");
		sb.append(numPeers); sb.append(";");
		// availability is a float widened to double, so 0.1f prints as 0.10000000149011612, which
		// formatDouble cuts to 0.1000000.
		sb.append(formatDouble(availability)); sb.append(";");
		sb.append(completed); sb.append(";");
		sb.append(discarded); sb.append(";");
		sb.append(downloadRate); sb.append(";");
		sb.append(uploadRate); sb.append(";");
		sb.append(shareRatio); sb.append(";");
		sb.append(numKnownNonSeeds); sb.append(";");
		sb.append(numKnownSeeds); sb.append(";");
		sb.append(state); sb.append(";");
		sb.append(priority); sb.append(";");
		sb.append(position); sb.append(";");
		sb.append(downloaded); sb.append(";");
		sb.append(uploaded); sb.append(";");
		sb.append(totalNumKnownNonSeeds); sb.append(";");
		sb.append(totalNumKnownSeeds); sb.append(";");
		sb.append(hashFails); sb.append(";");
		sb.append(DasuConfiguration.getInstance().getUUIDid()); sb.append(";");
		sb.append(connectedSeeds); sb.append(";");
		sb.append(connectedLeechers); sb.append(";");
		sb.append(swarmPeerSpeed);
		
		sb.append("\n");
		LOGGER.info("REPORTER: insertDownloadStatDynamic: "+sb.toString());
		
		try {
			// The record is appended before the threshold check, so the record that crosses the
			// threshold goes out in that same post.
			baos.write(DEFAULT_CHARSET.encode(sb.toString()).array());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Until the buffer passes POST_THRESHOLD the call just returns true, and the records wait
		// for a later insert or for flush. After a post, true means an id or Success reply, or a
		// failure that left the records queued in the shared buffer.
		if (baos.size() > POST_THRESHOLD){
			long response = sendData(DSD_HEADER,baos);
		
			if (response >= 0) return true;
			else return false;
		} return true;
	}
	
	/**
	 * Uses the same mapping, encoding and threshold rules as the dynamic download record; here the
	 * UUID is the last field.
	 */
	public synchronized boolean insertDownloadStatSummary(int selfId,
		    int downloadId, long currentTime, long downloadingTime, long seedingTime,
		    int maxDownloadRateLimit, int maxUploadLimit,
		    long totalUploaded, long totalDownloaded, long size, long pieceSize){
		
		LOGGER.info("REPORTER: insertDownloadStatSummary()");
		
		if (!peerIds.containsKey(selfId)) return false;
		else selfId = peerIds.get(selfId);
		
		ByteArrayOutputStream baos = dssBaos;
		StringBuilder sb = new StringBuilder();
		sb.append(selfId); sb.append(";");
		sb.append(downloadId); sb.append(";");
		sb.append(currentTime); sb.append(";");
		sb.append(downloadingTime);  sb.append(";");
		sb.append(seedingTime);  sb.append(";");
		sb.append(maxDownloadRateLimit);  sb.append(";");
		sb.append(maxUploadLimit); sb.append(";");
		sb.append(totalUploaded);  sb.append(";");
		sb.append(totalDownloaded);  sb.append(";");
		sb.append(size);  sb.append(";");
		sb.append(pieceSize); sb.append(";");
		sb.append(DasuConfiguration.getInstance().getUUIDid()); sb.append("\n");
		
		LOGGER.info("REPORTER: insertDownloadStatSummary: "+sb.toString());
		
		try {
			baos.write(DEFAULT_CHARSET.encode(sb.toString()).array());
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (baos.size() > POST_THRESHOLD){
			long response = sendData(DSS_HEADER,baos);
			
			if (response >= 0) return true;
			else return false;
		} return true;
		
	}
	
	/**
	 * Unlike most inserts, the ids are written as given, with no table lookup, so every call
	 * queues a record.
	 */
	public synchronized boolean insertEvent(int customerId,
			int edgeId, int peerId, int eventType, long time, int timeZoneId) {
		
		ByteArrayOutputStream baos = eventBaos;
		StringBuilder sb = new StringBuilder();
		sb.append(customerId);
		sb.append(";");
		sb.append(edgeId);
		sb.append(";");
		sb.append(peerId);
		sb.append(";");
		sb.append(eventType);
		sb.append(";");
		sb.append(time);
		sb.append(";");
		sb.append(timeZoneId);
		sb.append(";");
		sb.append(DasuConfiguration.getInstance().getUUIDid());
		sb.append("\n");
		
		LOGGER.info("REPORTER: insertEvent: "+sb.toString());
		
		try {
			baos.write(DEFAULT_CHARSET.encode(sb.toString()).array());
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (baos.size() > POST_THRESHOLD){
			long response = sendData(EVENT_HEADER,baos);
			
			if (response >= 0) return true;
			else return false;
		} return true;
		
	}
	
	/**
	 * isAutoSpeed is written as 1 or 0. The UUID sits in the middle of the record, after
	 * failedConns; in this positional format, a field's place in the list decides its meaning.
	 */
	public synchronized boolean insertLocalPeerStatDynamic(int selfId,
		    long currentTime, int uploadRate,
		    int downloadRate, int maxDownloadRate,
		    int maxUploadRate, boolean isAutoSpeed, int rst,
		    int numConnections, int passiveOpens,
		    int activeOpens, int failedConns, int numTorrents,
		    int numSeedingTorrents, int numLeechingTorents, int numConnectedSeeds,
		    int numConnectedLeechers, long bytesSentLpsd, long bytesReceivedLpsd,
		    long bytesSentNetstat, long bytesReceivedNetstat, long swarmPeerSpeed,
		    long numberOfActiveConnections, long totalBytesSent, long totalBytesReceived,
		    long totalPacketsSent, long totalPacketsReceived, long uptime){
		
		LOGGER.info("REPORTER: insertLocalPeerStatDynamic");
		
		if (!peerIds.containsKey(selfId)) return false;
		else selfId = peerIds.get(selfId);
			
		ByteArrayOutputStream baos = lpsdBaos;
		StringBuilder sb = new StringBuilder();
		sb.append(selfId); sb.append(";");
		sb.append(currentTime); sb.append(";");
		sb.append(uploadRate); sb.append(";");
		sb.append(downloadRate); sb.append(";");
		sb.append((isAutoSpeed?1:0)); sb.append(";");
		sb.append(rst); sb.append(";");
		sb.append(numConnections); sb.append(";");
		sb.append(passiveOpens); sb.append(";");
		sb.append(activeOpens); sb.append(";");
		sb.append(failedConns); sb.append(";");
		sb.append(DasuConfiguration.getInstance().getUUIDid()); sb.append(";");
		sb.append(numTorrents); sb.append(";");
		sb.append(numSeedingTorrents); sb.append(";");
		sb.append(numLeechingTorents); sb.append(";");
		sb.append(numConnectedSeeds); sb.append(";");
		sb.append(numConnectedLeechers); sb.append(";");
		sb.append(bytesSentLpsd); sb.append(";");
		sb.append(bytesReceivedLpsd); sb.append(";");
		sb.append(bytesSentNetstat); sb.append(";");
		sb.append(bytesReceivedNetstat); sb.append(";");
		sb.append(swarmPeerSpeed); sb.append(";");
		sb.append(numberOfActiveConnections); sb.append(";");
		sb.append(totalBytesSent); sb.append(";");
		sb.append(totalBytesReceived); sb.append(";");
		sb.append(totalPacketsSent); sb.append(";");
		sb.append(totalPacketsReceived); sb.append(";");
		sb.append(uptime);
		sb.append("\n");
		
		LOGGER.info("REPORTER: insertLocalPeerStatDynamic: "+sb.toString());
		
		try {
			baos.write(DEFAULT_CHARSET.encode(sb.toString()).array());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (baos.size() > POST_THRESHOLD){
			long response = sendData(LPSD_HEADER,baos);
			
			if (response >= 0) return true;
			else return false;
		} return true;
		
	}
	
	/**
	 * The record time comes from Util.currentGMTTime at insert rather than from a parameter.
	 * encryptionMinLevel is written as given, so it must not contain ';' or a newline, since those
	 * characters separate fields and records.
	 */
	public synchronized boolean insertLocalPeerStatStatic(int selfId,
		    long uptime, int maxUploadRate, int maxDownloadRate, 
		    int maxPeerConnectionsGlobal, int maxPeerConnectionsPerTorrent,
		    int maxPeerConnectionsPerTorrentSeeding, 
		    int maxUploadRateSeeding, int maxSeedsPerTorrent, int lazyBitfield,
		    int requireEncryption, String encryptionMinLevel, int allowNonEncryptedOUT, int allowNonEncryptedIn,
		    int useCryptoPortExtension, int tcpPortIn, int udpPortIn){
		
		LOGGER.info("REPORTER: insertLocalPeerStatStatic()");
		
		if (!peerIds.containsKey(selfId)) return false;
		else selfId = peerIds.get(selfId);
			
		ByteArrayOutputStream baos = lpssBaos;
		StringBuilder sb = new StringBuilder();
		sb.append(selfId); sb.append(";");
		sb.append(uptime); sb.append(";");
		sb.append(maxUploadRate); sb.append(";");
		sb.append(maxDownloadRate); sb.append(";");
		sb.append(Util.currentGMTTime()); sb.append(";");
		sb.append(DasuConfiguration.getInstance().getUUIDid()); sb.append(";");
		sb.append(maxPeerConnectionsGlobal); sb.append(";");
		sb.append(maxPeerConnectionsPerTorrent); sb.append(";");
		sb.append(maxPeerConnectionsPerTorrentSeeding); sb.append(";");
		sb.append(maxUploadRateSeeding); sb.append(";");
		sb.append(maxSeedsPerTorrent); sb.append(";");
		sb.append(lazyBitfield); sb.append(";");
		sb.append(requireEncryption); sb.append(";");
		sb.append(encryptionMinLevel); sb.append(";");
		sb.append(allowNonEncryptedOUT); sb.append(";");
		sb.append(allowNonEncryptedIn); sb.append(";");
		sb.append(useCryptoPortExtension); sb.append(";");
		sb.append(tcpPortIn); sb.append(";");
		sb.append(udpPortIn);
		sb.append("\n");
		
		LOGGER.info("REPORTER: insertLocalPeerStatStatic: "+sb.toString());
		
		try {
			baos.write(sb.toString().getBytes(DEFAULT_CHARSET));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (baos.size() > POST_THRESHOLD){
			long response = sendData(LPSS_HEADER,baos);
			if (response >= 0) return true;
			else return false;
		} return true;
	}

	/**
	 * Only destId is checked; callers must pass a sourceId that is already in peerIds. rtt is
	 * written through formatDouble.
	 */
	public synchronized boolean insertPingResultDasu(int sourceId,int destId,float rtt,long time,int destType, int taskId){
		LOGGER.info("REPORTER: insertPingResultDasu()");
		if (!peerIds.containsKey(destId)) return false;
		else destId = peerIds.get(destId);
			sourceId = peerIds.get(sourceId);

		ByteArrayOutputStream baos = pingDasuBaos;
		StringBuilder sb = new StringBuilder();
		sb.append(sourceId);
		sb.append(";");
		sb.append(destId);
		sb.append(";");
		sb.append(formatDouble(rtt));
		sb.append(";");
		sb.append(time);
		sb.append(";");
		sb.append(destType);
		sb.append(";");
		sb.append(taskId);
		sb.append(";");
		sb.append(DasuConfiguration.getInstance().getUUIDid());
		sb.append("\n");
		
		LOGGER.info("REPORTER: insertPingResultDasu: "+sb.toString());
		
		try {
			baos.write(DEFAULT_CHARSET.encode(sb.toString()).array());
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (baos.size() > POST_THRESHOLD){
			long response = sendData(PING_HEADER_DASU,baos);
			
			if (response >= 0) return true;
			else return false;
		} return true;
		
	}
	
	/**
	 * Both peers must be mapped. The three boolean flags are written as the words true and false,
	 * whereas other records use 1 and 0.
	 */
	public synchronized boolean insertRemotePeerStatDynamic(int selfId, int peerId,
		    long currentTime, int bytesReceivedFromPeer, int bytesSentToPeer,
		    int currentReceiveRate, int currentSendRate, boolean isSeed,
		    double ping, boolean isInterested, boolean isInteresting){
		
		LOGGER.info("REPORTER: insertRemotePeerStatDynamic()");
		
		if (!peerIds.containsKey(selfId)) return false;
		if (!peerIds.containsKey(peerId)) return false;
		if (peerIds == null) {
			return false;
		} else{
			selfId = peerIds.get(selfId);
			peerId = peerIds.get(peerId);
			}

		ByteArrayOutputStream baos = rpsdBaos;
		StringBuilder sb = new StringBuilder();
		sb.append(selfId);
		sb.append(";");
		sb.append(peerId);
		sb.append(";");
		sb.append(currentTime);
		sb.append(";");
		sb.append(bytesReceivedFromPeer);
		sb.append(";");
		sb.append(bytesSentToPeer);
		sb.append(";");
		sb.append(currentReceiveRate);
		sb.append(";");
		sb.append(currentSendRate);
		sb.append(";");
		sb.append(isSeed);
		sb.append(";");
		sb.append(formatDouble(ping));
		sb.append(";");
		sb.append(isInterested);
		sb.append(";");
		sb.append(isInteresting);
		sb.append(";");
		sb.append(DasuConfiguration.getInstance().getUUIDid());
		sb.append("\n");
		
		try {
			baos.write(DEFAULT_CHARSET.encode(sb.toString()).array());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		LOGGER.info("REPORTER: insertRemotePeerStatDynamic: "+sb.toString());
		
		if (baos.size() > POST_THRESHOLD){
			long response = sendData(RPSD_HEADER,baos);
			
			if (response >= 0) return true;
			else return false;
		} return true;
		
	}

	/**
	 * All three ids must be mapped or the call returns false. sameCluster becomes 1 or 0, the
	 * record time is taken at insert, and encryption is written as given.
	 */
	public synchronized boolean insertRemotePeerStatStatic(int selfId, int peerId, int peerClient,
		    long uptime, int tcpPort, int udpPort, boolean sameCluster,
		    int type, String encryption, long pieceSize){
				
		LOGGER.info("REPORTER: insertRemotePeerStatStatic()");
		
		if (!peerIds.containsKey(selfId)) return false;
		if (!peerIds.containsKey(peerId)) return false;
		if (!peerClientIds.containsKey(peerClient)){
			return false;
			
		} else{
			selfId = peerIds.get(selfId);
			peerId = peerIds.get(peerId);
			peerClient = peerClientIds.get(peerClient);
			}
		ByteArrayOutputStream baos = rpssBaos;
		
		StringBuilder sb = new StringBuilder();
		sb.append(selfId);
		sb.append(";");
		sb.append(peerId);
		sb.append(";");
		sb.append(peerClient);
		sb.append(";");
		sb.append(uptime);
		sb.append(";");
		sb.append(tcpPort);
		sb.append(";");
		sb.append(udpPort);
		sb.append(";");
		sb.append(sameCluster?"1":"0");
		sb.append(";");
		sb.append(Util.currentGMTTime());
		sb.append(";");
		sb.append(DasuConfiguration.getInstance().getUUIDid());
		sb.append(";");
		sb.append(type);
		sb.append(";");
		sb.append(encryption);
		sb.append(";");
		sb.append(pieceSize);
		sb.append("\n");
		
		try {
			baos.write(sb.toString().getBytes(DEFAULT_CHARSET));
		} catch (IOException e) {
			e.printStackTrace();
		}
		LOGGER.info("REPORTER: insertRemotePeerStatStatic: "+sb.toString());
		
		if (baos.size() > POST_THRESHOLD){
			long response =  sendData(RPSS_HEADER,baos);
			if (response >= 0) return true;
			else return false;
		} return true;
		
	}
	
	/**
	 * urlId is looked up without a containsKey check, so it must already be in urlIds. noBytes is
	 * written after downloadSpeed and before time, which differs from the parameter order.
	 */
	public boolean insertHttpResultDasu(int sourceId,
			int urlId, double downloadDuration, double downloadSpeed,
			long time, int noBytes, int taskId) {
		LOGGER.info("REPORTER: insertHttpResultDasu()");
		if (!peerIds.containsKey(sourceId)) return false;
		else sourceId = peerIds.get(sourceId);
		
		urlId =urlIds.get(urlId);
		
		ByteArrayOutputStream baos = httpDasuBaos;
		StringBuilder sb = new StringBuilder();
		sb.append(sourceId);
		sb.append(";");
		sb.append(urlId);
		sb.append(";");
		sb.append(formatDouble(downloadDuration));
		sb.append(";");
		sb.append(formatDouble(downloadSpeed));
		sb.append(";");
		sb.append(noBytes);
		sb.append(";");
		sb.append(time);
		sb.append(";");
		sb.append(taskId);
		sb.append(";");
		sb.append(DasuConfiguration.getInstance().getUUIDid());
		sb.append("\n");
		
		LOGGER.info("REPORTER: insertHttpResultDasu: "+sb.toString());
		
		try {
			baos.write(DEFAULT_CHARSET.encode(sb.toString()).array());
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (baos.size() > POST_THRESHOLD){
			long response = sendData(HTTP_HEADER_DASU,baos);
			
			if (response >= 0) return true;
			else return false;
		} return true;
	}

	/**
	 * Sent at once as its own request. The whole record is in the header and no buffer is used, so
	 * a failed post returns false and the record is not kept for retry.
	 */
	public boolean insertDnsMapping(int myId, int publicDns,
			int privateDns, String type, int order, long timeRecorded){
		LOGGER.info("REPORTER: insertDnsMapping()");
		
		if (!peerIds.containsKey(myId)) return false;
		if (!dnsIds.containsKey(publicDns)) return false;
		if (!dnsIds.containsKey(privateDns)) return false; 
		 else myId = peerIds.get(myId);
		 publicDns = dnsIds.get(publicDns);
		privateDns = dnsIds.get(privateDns);
		 
		String data = "type=dnsMapping&data="+
		myId+";"+
		publicDns+";"+
		privateDns+";"+
		type+";"+
		order+";"+
		timeRecorded+";"+
		DasuConfiguration.getInstance().getUUIDid()+"\n";
		
		LOGGER.info("REPORTER: insertDnsMapping: "+data);
		
		long response = sendData(data,null);
				
		if (response >= 0) return true;
		else return false;
	}
	
	/**
	 * query, type, options and response are written as given and must not contain ';' or a
	 * newline, since those characters separate fields and records. failed becomes 1 or 0.
	 */
	public boolean insertDnsResult(int myId, int dnsId, long requestTime,
			long responseTime, String query, String type, String options,
			String response, boolean failed, long taskId) {
		LOGGER.info("REPORTER: insertDnsResult()");
		if (!peerIds.containsKey(myId)) return false;
		if (!dnsIds.containsKey(dnsId)) return false;
		else {myId = peerIds.get(myId);
			dnsId = dnsIds.get(dnsId);	
		}
		ByteArrayOutputStream baos = dnsDasuBaos;
		StringBuilder sb = new StringBuilder();
		sb.append(myId);
		sb.append(";");
		sb.append(dnsId);
		sb.append(";");
		sb.append(requestTime);
		sb.append(";");
		sb.append(responseTime);
		sb.append(";");
		sb.append(query);
		sb.append(";");
		sb.append(type);
		sb.append(";");
		sb.append(options);
		sb.append(";");
		sb.append(response);
		sb.append(";");
		sb.append((failed ? "1":"0"));
		sb.append(";");
		sb.append(taskId);
		sb.append(";");
		sb.append(DasuConfiguration.getInstance().getUUIDid());
		sb.append("\n");
		
		LOGGER.info("REPORTER: insertDnsResult: "+sb.toString());
		
		try {
			baos.write(sb.toString().getBytes(DEFAULT_CHARSET));
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (baos.size() > POST_THRESHOLD){
			long resp = sendData(DNS_HEADER_DASU,baos);
			
			if (resp >=0) return true;
			else return false;
		} return true;
	}
	
	/**
	 * Posted on every call rather than at the threshold, so each result goes out right away
	 * together with anything still queued in this buffer. type is written as a single character.
	 */
	public boolean insertSpeedTestResult(int sourceId,
			long testTime, int downloadSpeed, int uploadSpeed, int encryption, char type, int downloadSpeedNetstat, int uploadSpeedNetstat) {
		LOGGER.info("REPORTER: insertSpeedTestResult()");
		if (!peerIds.containsKey(sourceId)) return false;
		else sourceId = peerIds.get(sourceId);

		ByteArrayOutputStream baos = speedTestBaos;
		StringBuilder sb = new StringBuilder();
		sb.append(sourceId);
		sb.append(";");
		sb.append(testTime);
		sb.append(";");
		sb.append(downloadSpeed);
		sb.append(";");
		sb.append(uploadSpeed);
		sb.append(";");
		sb.append(encryption);
		sb.append(";");
		sb.append(type);
		sb.append(";");
		sb.append(DasuConfiguration.getInstance().getUUIDid());
		sb.append(";");
		sb.append(downloadSpeedNetstat);
		sb.append(";");
		sb.append(uploadSpeedNetstat);
		
		sb.append("\n");
		
		LOGGER.info("REPORTER: insertSpeedTestResult: "+sb.toString());
		
		try {
			baos.write(DEFAULT_CHARSET.encode(sb.toString()).array());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		long response = sendData(SPEED_TEST_HEADER,baos);
		
		if (response >= 0) return true;
		else return false;	
		}

	/**
	 * Also posted on every call; protocol is written as given.
	 */
	public boolean insertUpnpTestResult(int sourceId, long testTime, int port, String protocol, int success) {
		LOGGER.info("REPORTER: insertUpnpTestResult()");
		if (!peerIds.containsKey(sourceId)) return false;
		else sourceId = peerIds.get(sourceId);
		
		ByteArrayOutputStream baos = upnpTestBaos;
		StringBuilder sb = new StringBuilder();
		sb.append(sourceId);
		sb.append(";");
		sb.append(testTime);
		sb.append(";");
		sb.append(port);
		sb.append(";");
		sb.append(protocol);
		sb.append(";");
		sb.append(success);
		sb.append(";");
		sb.append(DasuConfiguration.getInstance().getUUIDid());
		sb.append("\n");
		
		LOGGER.info("REPORTER: insertUpnpTestResult: "+sb.toString());
		
		try {
			baos.write(sb.toString().getBytes(DEFAULT_CHARSET));
		} catch (IOException e) {
			e.printStackTrace();
		}
		long response = sendData(UPNP_TEST_HEADER,baos);
		if (response >= 0) return true;
		else return false;	
	}

	/**
	 * Starts a trace record in the shared ted buffer; insertTraceEntryData appends the hop line
	 * for it to the same buffer. Returns 0 once the line is queued and -1 when either peer is
	 * unmapped. Nothing is posted here except the pending buffer once it is past the threshold.
	 */
	public synchronized long insertTraceEntry(int sourceId, int destId, long time, int entries, int taskId)  {
		LOGGER.info("REPORTER: insertTraceEntry()");
		if (!peerIds.containsKey(sourceId)) return -1;
		if (!peerIds.containsKey(destId)) return -1;
		else {sourceId = peerIds.get(sourceId);														//map to the database peer id
			destId = peerIds.get(destId);
		}
		
		ByteArrayOutputStream baos = tedBaos;
		// The threshold is checked before the new entry is written. A post therefore falls between
		// groups of lines rather than right after a lone entry line.
		if (baos.size() > POST_THRESHOLD){															//if it is too large
			sendData("",baos);																		//send the pending trace data
		}
	
		// The count written is one more than the argument, so 4 is written as 5.
		entries = entries + 1;
		
		String s;
		// If the threshold post above fails, the old lines stay in the buffer, header included, so
		// this line is appended without one and rides in the same request.
		if (tedBaos.size() == 0){ 																	//buffer empty: this line starts a new request
			s = TE_HEADER+sourceId+";"+destId+";"+time+";"+entries+";"+taskId+";"+DasuConfiguration.getInstance().getUUIDid()+"\n";
		}																							//so it includes the header
		else
		{
			s = sourceId+";"+destId+";"+time+";"+entries+";"+taskId+";"+DasuConfiguration.getInstance().getUUIDid()+"\n";
		}
		
		try {
			baos.write(DEFAULT_CHARSET.encode(s).array());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		LOGGER.info("REPORTER: insertTraceEntry: "+s);

		return 0;
		}

	/**
	 * DHT, TRACKER_ANNOUNCE and TRACKER_SCRAPE map to 3, 2 and 1, and any other type is written as
	 * -1. Returns 0 once the line is queued and -1 for an unmapped peer.
	 */
	public long insertScrapeEntry(String type, int myId, String url, String hash, int entries, int numSeeds, int numLeechers, int taskId, long time) {
		LOGGER.info("REPORTER: insertScrapeEntry()");
		if (!peerIds.containsKey(myId)) return -1;
		else myId = peerIds.get(myId);
		
		// Applies the same pre-write threshold check and header rule as insertTraceEntry, here on
		// the scrape buffer.
		ByteArrayOutputStream baos = sedBaos;
		if (baos.size() > POST_THRESHOLD){
			sendData("",baos);
		}
	int typeId = -1;
	if (type.equals("DHT")) typeId = 3;
	else if (type.equals("TRACKER_ANNOUNCE")) typeId = 2;
	else if (type.equals("TRACKER_SCRAPE")) typeId = 1;
	
	// the server URL-decodes the form body
	url = URLEncoder.encode(url, StandardCharsets.UTF_8);
	String s;
	// SE_HEADER starts only an empty buffer. The URL was percent-encoded above, so "a;b" is
	// written as "a%3Bb" and cannot split the record; hash is written as given.
	if (sedBaos.size() == 0){
		s = SE_HEADER+myId+";"+typeId+";"+url+";"+hash+";"+entries+";"+numSeeds+";"+numLeechers+";"+time+";"+taskId+";"+DasuConfiguration.getInstance().getUUIDid()+"\n";
	}
	else { s = myId+";"+typeId+";"+url+";"+hash+";"+entries+";"+numSeeds+";"+numLeechers+";"+time+";"+taskId+";"+DasuConfiguration.getInstance().getUUIDid()+"\n";
	}
	
	try {
		baos.write(s.getBytes(DEFAULT_CHARSET));
	} catch (IOException e) {
		e.printStackTrace();
	}
	
	LOGGER.info("REPORTER: insertScrapeEntry: "+s);

		return 0;
	}
	
	/**
	 * Posts the scrape buffer at once, whatever its size. The empty header relies on the buffer's
	 * first line starting with SE_HEADER; an empty buffer yields a request with an empty body.
	 */
	public void flushScrapes(){
		sendData("",sedBaos);
	}
	
	
	/**
	 * Appends the hop line for the trace entry written just before. Each mapped router id is
	 * followed by its RTT, so ids 7 and 9 with RTTs 12.5 and 30.0 give "7;12.5;9;30.0". If any
	 * router id is unmapped, nothing is written and false is returned. myRouterIds must hold at
	 * least as many ids as te.rtt has values, and an empty rtt array writes no line, not even a
	 * newline.
	 */
	public synchronized boolean insertTraceEntryData(long entryId, int[] myRouterIds, TraceEntry te){
		LOGGER.info("REPORTER: insertTraceEntryData()");
		int[] routIds = new int[myRouterIds.length];
		for (int h=0; h<myRouterIds.length; h++){
			if(!routerIds.containsKey(myRouterIds[h])) return false;
			else routIds[h]=routerIds.get(myRouterIds[h]);
		}
		
		ByteArrayOutputStream baos = tedBaos;
		StringBuffer sb = new StringBuffer();
		
		for(int i=0;i<te.rtt.length;i++){
			sb.append(routIds[i]);
			sb.append(";");
			sb.append(formatDouble(te.rtt[i].floatValue()));
			if (i==te.rtt.length-1) sb.append("\n");else sb.append(";");
		}
		
		try {
			baos.write(DEFAULT_CHARSET.encode(sb.toString()).array());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		LOGGER.info("REPORTER: insertTraceEntryData: "+sb);
		return true;
	}
	
	/**
	 * Appends one "entryId;peerId;tcp;udp" line after the scrape entry, with entryId written as
	 * passed. For an unmapped peer it logs the id tables and returns false. Like the trace hop
	 * line, this line has no threshold check of its own.
	 */
	public synchronized boolean insertScrapeEntryData(long entryId, int peerId, int tcp, int udp){
		LOGGER.info("REPORTER: insertScrapeEntryData()");
		if (!peerIds.containsKey(peerId)){
			LOGGER.info("REPORTER: "+peerIds);
			LOGGER.info("REPORTER: "+peerMap);
			LOGGER.info("REPORTER: not in peerid!! why? |"+peerId+" "+peerIds.containsKey(peerId)+" "+peerIds.get((long)(10))+"|\n\n\n\n");
			return false;
		}
		else peerId = peerIds.get(peerId);
		ByteArrayOutputStream baos = sedBaos;
		StringBuffer sb = new StringBuffer();
		sb.append(entryId+";"+peerId+";"+tcp+";"+udp+"\n");
		
		try {
			baos.write(DEFAULT_CHARSET.encode(sb.toString()).array());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		LOGGER.info("REPORTER: insertScrapeEntryData: "+sb);
		
		return true;
	}

	/**
	 * Here the DNS id comes first and the peer id second, and both must be mapped. The record is
	 * threshold-buffered like the statistics records.
	 */
	public synchronized boolean insertDnsTimeout(int myDnsId, int myId,
			long startTime, long endTime, int giveUp) {
		LOGGER.info("REPORTER: inserDnsTimeout()");
		if (!peerIds.containsKey(myId)) return false;
		if (!dnsIds.containsKey(myDnsId)) return false;
		else{ myDnsId = dnsIds.get(myDnsId);
				myId = peerIds.get(myId);}
		
		ByteArrayOutputStream baos = timeoutDnsBaos;
		String out = myDnsId+";"+
				myId+";"+
				startTime+";"+
				endTime+";"+
				giveUp+";"+
				DasuConfiguration.getInstance().getUUIDid()+"\n";
		
		try{
		baos.write(DEFAULT_CHARSET.encode(out).array());
		} catch (IOException e){
			e.printStackTrace();
		}
		
		LOGGER.info("REPORTER: inserDnsTimeout: "+out);
		if (baos.size() > POST_THRESHOLD){
			long response = sendData(TIMEOUT_HEADER_DNS,baos);

			if (response >= 0) return true;
			else return false;
		} return true;

	}


	/**
	 * Asks the server for the id of one value. The whole request is in the header, so the reply
	 * "2:42" yields 42, a Success reply yields 0, and any failure yields -1 after the cast to int.
	 * The three parts are sent as given.
	 */
	public int makeId(String tableName, String colName, String value) {
		String data = "type=makeId&data="+
		tableName+";"+colName+";"+value+"\n";
		
		LOGGER.info("REPORTER: makeId: "+data);
		return (int)sendData(data,null);
	}


	/**
	 * Sends one usage record at once. Besides data, the body carries os, clientVer, ruleVer,
	 * currTime, timeZone and failed as separate form fields, with failed written as 1 or 0. The
	 * uuid argument goes into data in place of the configured UUID.
	 */
	public boolean registerUsage(int myId, long GMTTime, String uuid,
			long currentTime, String timeZone, boolean failed) {
		LOGGER.info("REPORTER: registerUsage()");
		if (!peerIds.containsKey(myId)) return false;
		myId = peerIds.get(myId);
		String data = "type=registerUsage&data="+
		myId+";"+GMTTime+";"+uuid+
		"&os="+getOsString()+"&clientVer="+
		Main.getPluginInterface().getPluginVersion()+"&ruleVer="+
		DasuConfiguration.getInstance().getInferenceVersion()+"&currTime="+
		currentTime+"&timeZone="+
		timeZone+"&failed="+(failed?1:0)+"\n";
		LOGGER.info("REPORTER: registerUsage: "+data);
		
		long response = sendData(data,null);
		if (response >= 0) return true;
		else return false;
	}

	/**
	 * Returns the server's raw reply rather than a parsed value, or null under the conditions of
	 * the one-argument sendData. myIp is sent as given.
	 */
	public String getIspInfo(String myIp) {
		LOGGER.info("REPORTER: getIspInfo()");
		
		String data = "type=getispinfo&data="+myIp;
		
		return sendData(data);
	}

	/**
	 * Gives, for example, "Linux;5.4.0;amd64". Only a missing os.name gives "Unknown"; a missing
	 * version or arch is appended as the text "null".
	 */
	public String getOsString(){
		String name = System.getProperty("os.name");
		String version = System.getProperty("os.version");
		String arch = System.getProperty("os.arch");
		if (name != null) return new StringBuilder().append(name).append(";").append(version).append(";").append(arch).toString();
		else return "Unknown";
	}
	
	/**
	 * Errors are not reported through this channel; the call does nothing.
	 */
	@Override
	public void reportError(Exception e) {}

	@Override
	public void setExtendedConnection(boolean extend) {}
	
	/**
	 * Clears the shared flag for all instances; building a new instance sets it again. The
	 * one-argument sendData and makeIdBatch check this flag, but post does not, so the insert
	 * methods keep posting.
	 */
	@Override
	public void stopReporting(){
		canSendData = false;
	}
	

	/**
	 * Starts one SendDataPhpReporter with header and buffer for each non-empty buffer. The ted and
	 * sed buffers are passed with an empty header because their first line carries one.
	 */
	@Override
	public synchronized void flush() {
		LOGGER.info("REPORTER: PhpReporter flushing");
		for (Pair<String,ByteArrayOutputStream> p : buffers){
			if (p.getValue().size() > 0){
				new SendDataPhpReporter(p.getKey(),p.getValue()).start();
			}
				
		}
		
	}

	/**
	 * Generic fact reports are not sent by this reporter, so the result is always false.
	 */
	@Override
	public boolean pushGenericReport(FactTemplate obj) {
		return false;
	}

	/**
	 * Resolves many values to ids in one request: the first line is "table;column", then one
	 * URL-encoded value per line. Values whose id came back as -1 are left out of the map, as are
	 * values past the end of the reply. Returns null once reporting has been stopped.
	 */
	@Override
	public Map<String, Integer> makeIdBatch(String tableName, String columnName,
			List<String> values){
		LOGGER.info("REPORTER: makeIdBatch: "+tableName+": "+values.size());
		if(!canSendData) return null;
		long start = Util.currentTimeMillis();
		HashMap<String,Integer> map = new HashMap<String,Integer>();
		try{
			
			
		String data = "type=makeIds&data="+
		tableName+";"+columnName+"\n";
		
		// Each value is percent-encoded, so a newline inside it cannot create an extra line and
		// shift the ids that follow. For example, "a b" becomes "a+b".
		for (String s : values){
			data=data+URLEncoder.encode(s, StandardCharsets.UTF_8)+"\n";
		}
		LinkedList<Integer> ids = sendDataBatch(data);
		
		Iterator<String> sIt = values.iterator();
		Iterator<Integer> iIt = ids.iterator();
		
		// Ids pair with values by position. Values a, b and c with reply lines "1:5", "x" and
		// "2:12" give ids 5, -1 and 12, and the map {a=5, c=12}. A value listed twice keeps the id
		// of its last occurrence.
		while(sIt.hasNext() && iIt.hasNext()){
			int id = iIt.next();
			if (id == -1){
				sIt.next(); //skip
			}
			else
				map.put(sIt.next(), id);
		}
		
		return map;
		} finally{
			long time = Util.currentTimeMillis() - start;
			LOGGER.info("REPORTER: Took "+(time/1000.0)+" seconds, found "+map.size()+" entries...");
		}
	}
	
	/**
	 * Sends the whole request as the header with an empty buffer and turns each reply line into an
	 * id, or -1 when the line is not a valid "<length>:<id>". Unlike post, it does not treat
	 * "Error", "Fail" or "Success" specially; such a line just becomes -1. A null reply gives an
	 * empty list, and an I/O error starts a backoff and returns the ids parsed so far.
	 */
	private LinkedList<Integer> sendDataBatch(String data){
		LinkedList<Integer> toReturn = new LinkedList<Integer>();
		
		LOGGER.info("REPORTER: sendDataBatch()");
		try {
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			String s = getResponse(data,baos);
			if(s==null) return toReturn;
			
			// one "<length>:<id>" line per requested value
			String[] response = s.split("\\n");
		// split drops trailing empty strings, so a final newline adds no entry. A blank line
		// inside the reply becomes -1, which keeps the later ids aligned with their values.
		for (String str : response){
			try{
				String pair[] = str.split("\\:");
				if  (pair.length != 2) {
					toReturn.add(-1);
					continue;
				}
				
				int size = Integer.parseInt(pair[0]);
				if (pair[1].length() == size){
					toReturn.add(Integer.parseInt(pair[1]));
				}else toReturn.add(-1);
			} catch(NumberFormatException nfe){
				toReturn.add(-1);
			}
		}
		
		return toReturn;
		} catch (IOException e) {
			e.printStackTrace();
			updateLastFailTime();
		}
		return toReturn;
	}
	
	/**
	 * Shortens Double.toString output longer than 10 characters by cutting, not rounding.
	 * 0.123456789012 becomes 0.1234567, its first 9 characters. 1.2345678901234E-5 keeps its first
	 * 7 characters plus the exponent, giving 1.23456E-5. Shorter strings such as 12.5 pass through
	 * unchanged.
	 */
	private String formatDouble(double d){
		String s = Double.toString(d);
		if (s.length()>10){
			if (s.contains("E")){
				return s.substring(0, 7)+s.substring(s.indexOf('E'));
			} else
			return s.substring(0, 9);
		}
		else return s;
	}
	

	/**
	 * All three ids must already be in peerIds, because they are looked up without a check. The
	 * record is sent at once with no buffer, and the result is ignored.
	 */
	@Override
	public void reportIpChange(int oldIp, int newIp, int localIp, long currentGMTTime) {
		oldIp = peerIds.get(oldIp);
		newIp = peerIds.get(newIp);
		localIp = peerIds.get(localIp);
		String data = "type=ipchange&data="+oldIp+";"+newIp+";"+localIp+";"+currentGMTTime+";"+DasuConfiguration.getInstance().getUUIDid()+"\n";
		sendData(data,null);
		
	}

	/**
	 * Posted on every call. The doubles here are written with Double.toString rather than
	 * formatDouble, so they keep full precision and small values stay in exponent form, such as
	 * 1.0E-5. The string fields are written as given.
	 */
	@Override
	public boolean insertNdtResultDasu(int myId, String osName, String osArch, String osVer, String interfaceName,
			String javaVer, String server, double c2sRate, double s2cRate, double mylink, int mismatch,
			double avgrtt, int packetSize, int connectionStalledTimes, double connectionIdlePercentage,
			int c2sPacketQueuing, int s2cPacketQueuing, double throughputPacketQueueingDetectedPercentage,
			double connectionReceiverLimitedPercentage, double connectionSenderLimitedPercentage,
			double connectionNetworkLimitedPercentage, int RFC2018, int RFC896, int RFC3168,
			int RFC1323TimeStamping, int RFC1323WindowScaling, int serverScalingFactor, int clientScalingFactor,
			int serverBehindFirewall, int clientBehindFirewall, double theoreticalNetworkLimit,
			double serverBuffer, double serverThroughputLimit, double clientBuffer, double clientThroughputLimit,
			long time, int failed, String errorMsg,
			double c2sRateNetstat, double s2cRateNetstat, double networkFlowControlThroughputLimit,
			int congestion, int congestionSignals, int fastRetran, int timeouts, double outOfOrderPercentage,
			int pktsRetrans, int dupAcksIn, int sACKsRcvd, double packetLoss
			) {
		LOGGER.info("REPORTER: insertNdtResultDasu()");
		if (!peerIds.containsKey(myId)) return false;
		else myId = peerIds.get(myId);
		ByteArrayOutputStream baos = ndtDasuBaos;
		StringBuilder sb = new StringBuilder();
		sb.append(myId);
		sb.append(";");
		sb.append(osName);
		sb.append(";");
		sb.append(osArch);
		sb.append(";");
		sb.append(osVer);
		sb.append(";");
		sb.append(interfaceName);
		sb.append(";");
		sb.append(javaVer);
		sb.append(";");
		sb.append(server);
		sb.append(";");
		sb.append(c2sRate);
		sb.append(";");
		sb.append(s2cRate);
		sb.append(";");
		sb.append(mylink);
		sb.append(";");
		sb.append(mismatch);
		sb.append(";");
		sb.append(avgrtt);
		sb.append(";");
		sb.append(packetSize);
		sb.append(";");
		sb.append(connectionStalledTimes);
		sb.append(";");
		sb.append(connectionIdlePercentage);
		sb.append(";");
		sb.append(c2sPacketQueuing);
		sb.append(";");
		sb.append(s2cPacketQueuing);
		sb.append(";");
		sb.append(throughputPacketQueueingDetectedPercentage);
		sb.append(";");
		sb.append(connectionReceiverLimitedPercentage);
		sb.append(";");
		sb.append(connectionSenderLimitedPercentage);
		sb.append(";");
		sb.append(connectionNetworkLimitedPercentage);
		sb.append(";");
		sb.append(RFC2018);
		sb.append(";");
		sb.append(RFC896);
		sb.append(";");
		sb.append(RFC3168);
		sb.append(";");
		sb.append(RFC1323TimeStamping);
		sb.append(";");
		sb.append(RFC1323WindowScaling);
		sb.append(";");
		sb.append(serverScalingFactor);
		sb.append(";");
		sb.append(clientScalingFactor);
		sb.append(";");
		sb.append(serverBehindFirewall);
		sb.append(";");
		sb.append(clientBehindFirewall);
		sb.append(";");
		sb.append(theoreticalNetworkLimit);
		sb.append(";");
		sb.append(serverBuffer);
		sb.append(";");
		sb.append(serverThroughputLimit);
		sb.append(";");
		sb.append(clientBuffer);
		sb.append(";");
		sb.append(clientThroughputLimit);
		sb.append(";");
		sb.append(time);
		sb.append(";");
		sb.append(failed);
		sb.append(";");
		sb.append(DasuConfiguration.getInstance().getUUIDid());
		sb.append(";");
		sb.append(c2sRateNetstat);
		sb.append(";");
		sb.append(s2cRateNetstat);
		sb.append(";");
		sb.append(networkFlowControlThroughputLimit);
		sb.append(";");
		sb.append(congestion);
		sb.append(";");
		sb.append(congestionSignals);
		sb.append(";");
		sb.append(fastRetran);
		sb.append(";");
		sb.append(timeouts);
		sb.append(";");
		sb.append(outOfOrderPercentage);
		sb.append(";");
		sb.append(pktsRetrans);
		sb.append(";");
		sb.append(dupAcksIn);
		sb.append(";");
		sb.append(sACKsRcvd);
		sb.append(";");
		sb.append(packetLoss);
		sb.append("\n");
		LOGGER.info("REPORTER: insertNdtResultDasu: "+sb.toString());
		
		try {
			baos.write(sb.toString().getBytes(DEFAULT_CHARSET));
		} catch (IOException e) {
			e.printStackTrace();
		}
		long response = sendData(NDT_HEADER_DASU,baos);
		
		if (response >= 0) return true;
		else return false;
	}

	 
	/**
	 * Only the comment is cleaned. "a & b;c" becomes "a_n_b,c" after ';' turns into ',', space
	 * into '_' and '&' into 'n'. downloadIds is written as given, and the record is posted on
	 * every call.
	 */
	public boolean insertUserReports(int sourceId, String downloadIds, String comment) {
		LOGGER.info("REPORTER: insertUserReports()");
		if (!peerIds.containsKey(sourceId)) return false;
		else sourceId = peerIds.get(sourceId);
		
		
			comment=comment.replace(";", ",");
			comment=comment.replace(" ", "_");
			comment=comment.replace("&","n");
		
		ByteArrayOutputStream baos = userCommentsBaos;
		StringBuilder sb = new StringBuilder();
		sb.append(sourceId);
		sb.append(";");
		sb.append(Util.currentGMTTime());
		sb.append(";");
		sb.append(downloadIds);
		sb.append(";");
		sb.append(comment);
		sb.append(";");
		sb.append(DasuConfiguration.getInstance().getUUIDid());
		sb.append("\n");
		
		LOGGER.info("REPORTER: insertUserReports: "+sb.toString());
		
		try {
			baos.write(sb.toString().getBytes(DEFAULT_CHARSET));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		long response = sendData(USER_COMMENTS_HEADER,baos);
		
		if (response >= 0) return true;
		else return false;	
		}

	/**
	 * The replacements run in order: '&' first, then ';', then space. "A&B; Co" becomes "AnB,_Co".
	 * prefix is written as given.
	 */
	public boolean insertIspInfo(int sourceId, String prefix,
			String ispname, long timeRecorded) {
		
		if (!peerIds.containsKey(sourceId)) return false;
		else sourceId = peerIds.get(sourceId);

		ispname=ispname.replace("&","n");
		ispname=ispname.replace(";",",");
		ispname=ispname.replace(" ", "_");
		ByteArrayOutputStream baos = ispInfoBaos;
		StringBuilder sb = new StringBuilder();
		sb.append(sourceId);
		sb.append(";");
		sb.append(timeRecorded);
		sb.append(";");
		sb.append(prefix);
		sb.append(";");
		sb.append(ispname);
		sb.append(";");
		sb.append(DasuConfiguration.getInstance().getUUIDid());
		
		sb.append("\n");
		
		LOGGER.info("REPORTER: insertIspInfo: "+sb.toString());
		
		try {
			baos.write(sb.toString().getBytes(DEFAULT_CHARSET));
		} catch (IOException e) {
			e.printStackTrace();
		}
		long response = sendData(ISP_INFO_HEADER,baos);
		
		if (response >= 0) return true;
		else return false;	
		}

	/**
	 * An unmapped source is not rejected; it is written as -1 and the event is still posted, as on
	 * every call.
	 */
	public boolean insertConfigEventDasu(int sourceId, String event, long timestamp){
		if (peerIds.containsKey(sourceId)) sourceId = peerIds.get(sourceId);
		else sourceId = -1;
		
		
		ByteArrayOutputStream baos = eventDasuBaos;
		StringBuilder sb = new StringBuilder();
		sb.append(sourceId);
		sb.append(";");
		sb.append(timestamp);
		sb.append(";");
		sb.append(event);
		sb.append(";");
		sb.append(DasuConfiguration.getInstance().getUUIDid());
		sb.append("\n");
		
		LOGGER.info("REPORTER: insertConfigEventDasu: "+sb.toString());
		
		try {
			baos.write(sb.toString().getBytes(DEFAULT_CHARSET));
		} catch (IOException e) {
			e.printStackTrace();
		}
		long response = sendData(EVENT_DASU_HEADER,baos);
		
		if (response >= 0) return true;
		else return false;
	}
	
	/**
	 * Takes its own id from Statistics.updateIdMap instead of a parameter. dump must not be null,
	 * while a null name, email or message is written as "null", and a null type becomes "bug". The
	 * record goes into a fresh buffer, so a failed post returns false and the record is not kept.
	 */
	public boolean insertFeedback(String type, String name, String email, String message, String dump, long systime, long dasuGmtTime) {

		LOGGER.info("REPORTER: insertFeedback()");
		int myId = Statistics.getInstance().updateIdMap();
		if (!peerIds.containsKey(myId)) return false;
		else myId = peerIds.get(myId);
		// '&' is replaced in dump and message so it cannot start a new form field in the body. ';'
		// becomes '|' in dump but ',' in message.
		dump=dump.replace(";", "|");
		dump=dump.replace("&", "AND");
		if(message!=null){
		message=message.replace(";", ",");
		message=message.replace("&","and");}
		if(type==null) type="bug";
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		StringBuilder sb= new StringBuilder();
		sb.append(myId);
		sb.append(";");
		sb.append(systime);
		sb.append(";");
		sb.append(dasuGmtTime);
		sb.append(";");
		sb.append(type);	
		sb.append(";");
		sb.append(name);
		sb.append(";");
		sb.append(email);
		sb.append(";");
		sb.append(message);
		sb.append(";");
		sb.append(DasuConfiguration.getInstance().getUUIDid());
		sb.append(";");
		sb.append(dump);
		
		sb.append("\n");
		
		
	
		LOGGER.info("REPORTER: insertFeedback: "+sb.toString());
		
		try {
			baos.write(sb.toString().getBytes(DEFAULT_CHARSET));
		} catch (IOException e) {
			e.printStackTrace();
		}
		long response = sendData(FEEDBACK_HEADER,baos);
		
		if (response >= 0) return true;
		else return false;	
		}
	
	/**
	 * Posted on every call, together with anything still queued in the interference buffer.
	 */
	public boolean insertInterference(int sourceId, String type, long timestamp){
		LOGGER.info("REPORTER: insertInterference()");
		if (!peerIds.containsKey(sourceId)) return false;
		else sourceId = peerIds.get(sourceId);
		
		ByteArrayOutputStream baos = interferenceBaos;
		StringBuilder sb = new StringBuilder();
		sb.append(sourceId);
		sb.append(";");
		sb.append(timestamp);
		sb.append(";");
		sb.append(type);
		sb.append(";");
		sb.append(DasuConfiguration.getInstance().getUUIDid());
		sb.append("\n");
		
		LOGGER.info("REPORTER: insertInterference: "+sb.toString());
		
		try {
			baos.write(sb.toString().getBytes(DEFAULT_CHARSET));
		} catch (IOException e) {
			e.printStackTrace();
	}
		
		long response = sendData(INTERFERENCE_HEADER,baos);
		
		if(response >= 0) return true;
		else return false;
	}
		
	/**
	 * Threshold-buffered like the statistics records. mean is a float written with its own
	 * toString, not through formatDouble.
	 */
	public boolean insertInterferenceEvent(int sourceId, String type, long timestamp, long downloadId, long droppedTo, float mean){
		
		
		if (!peerIds.containsKey(sourceId)) return false;
		else sourceId = peerIds.get(sourceId);
		
		ByteArrayOutputStream baos = interferenceEventBaos;
		StringBuilder sb = new StringBuilder();
		sb.append(sourceId);
		sb.append(";");
		sb.append(timestamp);
		sb.append(";");
		sb.append(type);
		sb.append(";");
		sb.append(downloadId);
		sb.append(";");
		sb.append(droppedTo);
		sb.append(";");
		sb.append(mean);
		sb.append(";");
		sb.append(DasuConfiguration.getInstance().getUUIDid());
		sb.append("\n");
		LOGGER.info("REPORTER: insertInterferenceEvent()");
		LOGGER.info("REPORTER: "+sb.toString());
		
		try {
			baos.write(sb.toString().getBytes(DEFAULT_CHARSET));
		} catch (IOException e) {
			e.printStackTrace();
	}
		if (baos.size() > POST_THRESHOLD){
			long response = sendData(INTERFERENCE_EVENT_HEADER,baos);
			
			if (response >= 0) return true;
			else return false;
		} return true;
	}
	
	/**
	 * Posted on every call; the record holds the source, the time, the task id and the UUID.
	 */
	public boolean insertTask(int sourceId, long timeStamp,	int taskId){

		LOGGER.info("REPORTER: insertTask()");
		if (!peerIds.containsKey(sourceId)) return false;
		else sourceId = peerIds.get(sourceId);
		ByteArrayOutputStream baos = taskBaos;
		StringBuilder sb = new StringBuilder();
		sb.append(sourceId);
		sb.append(";");
		sb.append(timeStamp);
		sb.append(";");
		sb.append(taskId);
		sb.append(";");
		sb.append(DasuConfiguration.getInstance().getUUIDid());
		sb.append("\n");
		
		LOGGER.info("REPORTER: insertTask: "+sb.toString());
		
		try {
			baos.write(DEFAULT_CHARSET.encode(sb.toString()).array());
		} catch (IOException e) {
			e.printStackTrace();
		}
		long response = sendData(TASK_HEADER,baos);
		
		if (response >= 0) return true;
		else return false;
	}
	
	/**
	 * Both peers must be mapped. bitTorrentClient, source and encryption are written as given, and
	 * encryption is the last field, after the UUID.
	 */
	public boolean insertRSTStat(int sourceId,int destId,long downloadId,
								 int numRst,long timeRecorded,int type,int port,String bitTorrentClient,String source,
								 int isSeed,int amSeed,int numSeeds,int numPeers,String encryption){
		LOGGER.info("REPORTER: insertRSTStat()");
		if (!peerIds.containsKey(sourceId)) return false;
		if (!peerIds.containsKey(destId)) return false;
		else{ sourceId = peerIds.get(sourceId);
			  destId = peerIds.get(destId);
		}
		ByteArrayOutputStream baos = rstStatBaos;
		StringBuilder sb = new StringBuilder();
		sb.append(sourceId);
		sb.append(";");
		sb.append(destId);
		sb.append(";");
		sb.append(downloadId);
		sb.append(";");
		sb.append(timeRecorded);
		sb.append(";");
		sb.append(type);
		sb.append(";");
		sb.append(port);
		sb.append(";");
		sb.append(bitTorrentClient);
		sb.append(";");
		sb.append(source);
		sb.append(";");
		sb.append(isSeed);
		sb.append(";");
		sb.append(amSeed);
		sb.append(";");
		sb.append(numSeeds);
		sb.append(";");
		sb.append(numPeers);
		sb.append(";");
		sb.append(DasuConfiguration.getInstance().getUUIDid());
		sb.append(";");
		sb.append(encryption);
		sb.append("\n");
		LOGGER.info("REPORTER: insertRSTStat: "+sb.toString());
		
		try {
			baos.write(sb.toString().getBytes(DEFAULT_CHARSET));
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (baos.size() > POST_THRESHOLD){
			long response = sendData(RST_STAT_HEADER,baos);
			if (response >= 0) return true;
			else return false;
		}
		return true;
	}
	
	/**
	 * Same layout as insertRSTStat but without downloadId and source, and threshold-buffered in
	 * the same way.
	 */
	public boolean insertRemotePeerConnectionStat(int sourceId,int destId,long timeRecorded,
			   int type,int port,String bitTorrentClient,
			   int isSeed,int amSeed,int numSeeds,int numPeers,String encryption){
	
		LOGGER.info("REPORTER: insertRemotePeerConnectionStat()");
		if (!peerIds.containsKey(sourceId)) return false;
		if (!peerIds.containsKey(destId)) return false;
		else{ sourceId = peerIds.get(sourceId);
			  destId = peerIds.get(destId);
		}
		ByteArrayOutputStream baos = rpcsBaos;
		StringBuilder sb = new StringBuilder();
		sb.append(sourceId);
		sb.append(";");
		sb.append(destId);
		sb.append(";");
		sb.append(timeRecorded);
		sb.append(";");
		sb.append(type);
		sb.append(";");
		sb.append(port);
		sb.append(";");
		sb.append(bitTorrentClient);
		sb.append(";");
		sb.append(isSeed);
		sb.append(";");
		sb.append(amSeed);
		sb.append(";");
		sb.append(numSeeds);
		sb.append(";");
		sb.append(numPeers);
		sb.append(";");
		sb.append(DasuConfiguration.getInstance().getUUIDid());
		sb.append(";");
		sb.append(encryption);
		sb.append("\n");
		LOGGER.info("REPORTER: insertRemotePeerConnectionStat: "+sb.toString());
		
		try {
			baos.write(sb.toString().getBytes(DEFAULT_CHARSET));
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (baos.size() > POST_THRESHOLD){
			long response = sendData(RPCS_STAT_HEADER,baos);
			if (response >= 0) return true;
			else return false;
		}
		return true;
		}

	
	/**
	 * The UPnP values are written as the strings given, after the current GMT time, and the record
	 * is posted on every call.
	 */
	public boolean insertStaticUPnPInfo(int myId,
			String UpstreamMaxBitRate,
			String DownstreamMaxBitRate,
			String NATEnabled,
			String Layer1UpstreamMaxBitRate,
			String Layer1DownstreamMaxBitRate,
			String PortMappingEnabled,
			String WANAccessType,
			String MaximumActiveConnections,
			String ExternalIPAddress) {
		
		LOGGER.info("REPORTER: insertStaticUPnPInfo()");
		
		if (!peerIds.containsKey(myId)) return false;
		else myId = peerIds.get(myId);
		
		ByteArrayOutputStream baos = staticUPnPBaos;
		StringBuilder sb = new StringBuilder();
		
		sb.append(myId);
		sb.append(";");
		sb.append(Util.currentGMTTime());
		sb.append(";");
		sb.append(UpstreamMaxBitRate);
		sb.append(";");
		sb.append(DownstreamMaxBitRate);
		sb.append(";");
		sb.append(NATEnabled);
		sb.append(";");
		sb.append(Layer1UpstreamMaxBitRate);
		sb.append(";");	
		sb.append(Layer1DownstreamMaxBitRate);
		sb.append(";");
		sb.append(PortMappingEnabled);
		sb.append(";");
		sb.append(WANAccessType);
		sb.append(";");
		sb.append(MaximumActiveConnections);
		sb.append(";");
		sb.append(ExternalIPAddress);
		sb.append(";");
		sb.append(DasuConfiguration.getInstance().getUUIDid());
		sb.append("\n");
		
		LOGGER.info("REPORTER: insertStaticUPnPInfo: "+sb.toString());
		
		try{
		baos.write(sb.toString().getBytes(DEFAULT_CHARSET));
		} catch(IOException ioe){
			ioe.printStackTrace();
		}
		
		long response =sendData(STATIC_UPNP_HEADER,baos);
		
			if (response >= 0) return true;
			else return false;

		
	}



}
