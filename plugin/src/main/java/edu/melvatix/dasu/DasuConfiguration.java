/*
 * Holds the plugin's runtime settings in one lazily created instance and keeps them in a JSON
 * document on disk. Startup goes through initializeProperties. It moves the identifiers out of an
 * older per-domain properties file, fixes the per-AS file name, and reads the first existing JSON
 * file (or the bundled default) into the static propsJson. loadPropertiesJson then applies that
 * object, so it expects initializeProperties to have run first. Applying a JSON copies the
 * recognised keys into fields, assigns a UUID and numeric id while they are missing, and writes
 * every field back into the same object and the first writable location.
 */
package edu.melvatix.dasu;

import com.azureus.plugins.aznetmon.main.RSTPacketStats;

import org.json.JSONException;
import org.json.JSONObject;
import edu.melvatix.dasu.asn.NetworkAdminASNLookupImpl;
import edu.melvatix.dasu.drools.ReportableFact;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Logger;

import org.gudy.azureus2.core3.util.Debug;

/**
 * Setters with a hard limit ignore values above it. Every other setter stores its value unchecked.
 * Fields change only through setters or updatePropertiesJson, and are persisted by
 * writePropertiesJson.
 */
public class DasuConfiguration
{	
	private static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
		
	/**
	 * Sole instance, created on first getInstance call and shared by all callers.
	 */
	private static DasuConfiguration self = null;
	public static final String DASU_SERVER_LIST_LOC = "http://server-a.example/dasu_v4/ws/servers-list.dat";
	public static final String DASU_DEFAULT_SERVER = "http://server-a.example";
	public static final String DASU_DEFAULT_REPORTER_SCRIPT = "/dasu_v4/ws/reportStats.php";
	public static final String DASU_CONFIG = "/dasu/ws/dasuConfig.properties";
	public static final String DASU_MESSAGES = "/dasu/ws/message-list.dat";
	public static final String DASU_FILENAME_PREFIX = "DasuUiRulesModules_";
	public static final String DASU_FILENAME_SUFFIX = ".jar";
	public static final String DASU_AME_FILENAME_PREFIX = "AMExperiment";
	public static final String DASU_AME_FILENAME_SUFFIX = ".drl";
	public static final String DASU_AME_SIGNATURE_SUFFIX = ".signature";
	
	// XXX Hardcoded report server host and port
	public static final String DASU_REPORT_SERVER_HOST = "collector-b.example";
	public static final Integer DASU_REPORT_SERVER_PORT = 8088;
	public static final String DASU_REPORT_RESOURCE = "/dasu";
	
	// XXX Hardcoded config server host and port
	public static final String DASU_CONFIG_SERVER_HOST = "https://settings-c.example";
	public static final Integer DASU_CONFIG_SERVER_PORT = 443;
	public static final String DASU_CONFIG_SERVER_RESOURCE = "";
	public static final String DASU_CONFIG_DYNAMIC = "/data/dasu/dyn_version/";
	public static final String DASU_CONFIG_PROPERTIES = "/data/dasu/config_properties";
	public static final String DASU_MESSAGE_LIST = "/data/dasu/message_list";
	public static final String DASU_SCRIPT_NDT = "/data/dasu/dynamic/ndt.php";
	public static final String DASU_SCRIPT_AME = "/data/dasu/dynamic/AMExperiment.php";
	public static final String DASU_SCIPT_UPDATE_CONFIG = "/data/dasu/dynamic/UpdateConfig.php";
	public static final String DASU_SCRIPT_AME_ON_DEMAND = "/data/dasu/dynamic/communicateWithTaskManager.php";
	
	// XXX Hardcoded
	public static final String KEYSTORE_JKS = "dasu_keyStore.jks";
	public static final String KEYSTORE_PASS = "KEYSTORE_PASSWORD";
	
	// PROPERTIES 
	protected static ArrayList<String> propertiesLocations = new ArrayList<String>();
	/**
	 * Base file name. initializeProperties appends ".AS<asn>" to it in place.
	 * checkPropertiesPreviousVersionDasu needs the un-suffixed base, so it has to run before that
	 * append.
	 */
	public static String propertiesFileName = "dasu.properties";
	/**
	 * Shared JSON from the last read or write. It stays null until loadPropertiesJsonFromLocation
	 * or writePropertiesJson assigns it. updatePropertiesJson changes whatever object it is given
	 * and writes that object back.
	 */
	protected static JSONObject propsJson = null;
	
	/**
	 * Stays null until loadKeyStore succeeds in creating it.
	 */
	private static KeyStore dasuKeyStore = null;
	
	public static final String PROBE_MODULES_PROPERTIES = "probe.modules.properties";
	
	/**
	 * Overwritten by the "dasu.config.dynamic.resource" key.
	 */
	private String dasuConfigDynamicResource = "release";
	
	private boolean enablePhPReporter = true;
	private boolean enableAzureusSpeedTest = true;

	private int peerUpdateIntervalSec = 30;
	private boolean doTraceroute = true;
	private boolean doAnaLookup = true;
	private int tracerouteTimeout = 60;
	private int dnsTimeout = 1;
	private int dbUpdateFreqSec = 30;
	private int updateCheckFreqSec = 600;
	
	private int maxPeers = 100;
	
	// UUID
	private String uuid = null;
	/**
	 * The UUIDid field uses -1 as "no numeric id yet". updatePropertiesJson takes a stored id, or
	 * asks Statistics for one, only while it is -1. A null uuid likewise means not yet assigned.
	 */
	private int UUIDid = -1;
	
	//TODO the magic numbers 
	private int schedulerInterval = 302;
	private int AMCSleepInterval = 30;
	private int managerSleepInterval = 30;
	private int AMECheckupInterval = 300;
	private int messageManagerInterval = 3600;
	private int dbStaticFlushInterval = 900;
	private int DBManagerSleepInterval = 120;
	private int maxLogEntries = 200;
	private int maxHistoricSignals = 20;
	
	private float inferenceVersion = 2.0f; 

	private int maxDataFileSize = 20971520; //(1024*1024*20)
	
	private int maxNumEntriesPerHistoricSignal = 370; 
	/**
	 * These final caps are used only by the four limited setters. A value above the cap leaves the
	 * current value unchanged, and no lower bound is checked.
	 */
	private final  int maxHistoricSignalsHARDLIMIT = 40;
	private int maxPings = 10;
	private final  int maxNumEntriesPerHistoricSignalHARDLIMIT = 740;
	private final  int maxPingsHARDLIMIT = 40;
	private int maxAMExperiments = 1;
	private String maxMemJVM = "64M";
	private final  int maxAMExperimentsHARDLIMIT = 3;
	private int dbReconnectInterval = 300;
	private int reportingTimeout = 60;
	private boolean ignoreStateChangeRST = false;
	private int stateChangeRSTInterval = 2;
	private int sampleInterval = 30;
	private int RSTimeWindowSize = 1;
	private int timeSpan = 5;
	
	/**
	 * Replaced wholesale by setProbeModulesProperties. It is not part of the JSON document.
	 */
	private Properties probeModulesProperties = new Properties();
	
	/**
	 * The first, second and fourth of these booleans are read from JSON only when override is
	 * true. The third, enablePhPReporter and enableAzureusSpeedTest are read by the same rule.
	 * updatePropertiesJson(JSONObject) therefore cannot change them, though writePropertiesJson
	 * still writes all of them.
	 */
	private boolean recordStats = true;
	private boolean sendToDatabase = true;
	private boolean enablePopups = true;
	private boolean runExperiments = true;
	
	private DasuConfiguration() {}
	
	/**
	 * Synchronized, so concurrent first calls build only one instance. The keystore is loaded
	 * inside the same block. A failure there is printed and swallowed, so the instance is still
	 * returned while getKeyStore may give null or a keystore whose load failed.
	 */
	public synchronized static DasuConfiguration getInstance()
	{
		if (self == null)
		{
			self = new DasuConfiguration();
			try {
				loadKeyStore();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return self;
	}
	
	/**
	 * Builds a query string such as
	 * "?ip=<ip>&uuid=<uuid>&asn=<as>&cc=<cc>&clientversion=<v>&interfversion=2.0". With the
	 * default inferenceVersion of 2.0f, the last value prints as "2.0".
	 */
	public String getResourceScriptRequest() {
		StringBuilder resource = new StringBuilder();

		resource.append("?ip=" + Main.getPublicIpAddress() + "&uuid=" + DasuConfiguration.getInstance().getUUID());
		// The asn and cc pair is added only when both the lookup instance and its info are
		// non-null. Otherwise the string goes straight from uuid to clientversion.
		if (NetworkAdminASNLookupImpl.getInstance() != null && NetworkAdminASNLookupImpl.getInstance().getASNInfo()!= null)
		{
			resource.append("&asn=" + NetworkAdminASNLookupImpl.getInstance().getASNInfo().getAS() + "&cc=" + NetworkAdminASNLookupImpl.getInstance().getASNInfo().getCountry());
		}
		
		resource.append("&clientversion=" + Main.getPluginInterface().getPluginVersion() + "&interfversion=" + getInferenceVersion());
		
		return resource.toString();
	}
	
	public int getDbUpdateFreqSec()
	{
		return dbUpdateFreqSec;
	}
	
	/**
	 * Returns whatever loadKeyStore left: null if KeyStore.getInstance failed.
	 */
	public KeyStore getKeyStore() {
		return dasuKeyStore;
	}
	
	public void setDbUpdateFreqSec(int dbUpdateFreqSec)
	{
		this.dbUpdateFreqSec = dbUpdateFreqSec;
	}

	public int getTracerouteTimeout()
	{
		return tracerouteTimeout;
	}

	public void setTracerouteTimeout(int tracerouteTimeout)
	{
		this.tracerouteTimeout = tracerouteTimeout;
	}

	public int getDnsTimeout()
	{
		return dnsTimeout;
	}

	public void setDnsTimeout(int dnsTimeout)
	{
		this.dnsTimeout = dnsTimeout;
	}

	public int getMaxPeers()
	{
		return maxPeers;
	}

	public void setMaxPeers(int maxPeers)
	{
		this.maxPeers = maxPeers;
	}

	public int getUpdateCheckFreqSec()
	{
		return updateCheckFreqSec;
	}

	public void setUpdateCheckFreqSec(int updateCheckFreqSec)
	{
		this.updateCheckFreqSec = updateCheckFreqSec;
	}

	public boolean isDoTraceroute()
	{
		return doTraceroute;
	}

	public boolean isDoAnaLookup()
	{
		return doAnaLookup;
	}

	public void setDoTraceroute(boolean doTraceroute)
	{
		this.doTraceroute = doTraceroute;
	}

	public void setDoAnaLookup(boolean doAnaLookup)
	{
		this.doAnaLookup = doAnaLookup;
	}

	public int getPeerUpdateIntervalSec()
	{
		return peerUpdateIntervalSec;
	}

	public void setPeerUpdateIntervalSec(int peerUpdateIntervalSec)
	{
		this.peerUpdateIntervalSec = peerUpdateIntervalSec;
	}

	public boolean isRecordStats()
	{
		return recordStats;
	}

	public void setRecordStats(boolean recordStats)
	{
		this.recordStats = recordStats;
	}
	
	public boolean isEnablePopups() {
		return enablePopups;
	}
	
	public void setEnablePopups(boolean enablePopups) {
		this.enablePopups = enablePopups;
	}
	
	public boolean isEnablePhPReporter() {
		return enablePhPReporter;
	}

	public void setEnablePhPReporter(boolean enablePhPReporter) {
		this.enablePhPReporter = enablePhPReporter;
	}
	
	public boolean isEnableAzureusSpeedTest() {
		return enableAzureusSpeedTest;
	}

	public void setEnableAzureusSpeedTest(boolean enableAzureusSpeedTest) {
		this.enableAzureusSpeedTest = enableAzureusSpeedTest;
	}

	public boolean isSendToDatabase() {
		return sendToDatabase;
	}

	public void setSendToDatabase(boolean sendToDatabase) {
		this.sendToDatabase = sendToDatabase;
	}

	public void setProbeModulesProperties(Properties prop) {
		probeModulesProperties = prop;
	}
	
	/**
	 * Load dasuKeyStore file from jar
	 */
	private static void loadKeyStore() throws Exception
	{
		dasuKeyStore = KeyStore.getInstance("JKS");
		// The try-with-resources block closes the stream. If the resource is absent the stream is
		// null, and KeyStore.load with a null stream initialises an empty keystore instead of
		// failing.
		try (InputStream is = Main.getPluginInterface().getPluginClassLoader().getResourceAsStream(KEYSTORE_JKS)) {
			dasuKeyStore.load(is, KEYSTORE_PASS.toCharArray());
		}
	}
	
	public int getDbReconnectInterval()  {
		return this.dbReconnectInterval;
	}
	
	public void setDbReconnectInterval(int dbReconnectInterval)  {
		this.dbReconnectInterval = dbReconnectInterval;
	}
	
	public void setReportingTimeout(int timeout)  {
		this.reportingTimeout = timeout;
	}
    
	public int getReportingTimeout()  {
		return this.reportingTimeout;
	}

	/**
	 * With the cap of 40, a call with 40 stores it and a call with 41 keeps the previous value.
	 */
	public void setMaxPings(int value)  {
		if (value <= maxPingsHARDLIMIT)
			this.maxPings = value;
	}
    
	public int getMaxPings()  {
		return this.maxPings;
	}

	/**
	 * With the cap of 3, a call with 3 is stored and a call with 4 is ignored.
	 */
	public void setMaxAMExperiments(int value)  {
		if (value <= maxAMExperimentsHARDLIMIT)
			this.maxAMExperiments = value;
	}
    
	public int getMaxAMExperiments()  {
		return this.maxAMExperiments;
	}

	public void setMaxMemJVM(String value)  {
		this.maxMemJVM = value;
	}
    
	public String getMaxMemJVM()  {
		return this.maxMemJVM;
	}

	public void setInferenceVersion(float value)  {
		this.inferenceVersion = value;
	}
	
	public float getInferenceVersion()  {
		return this.inferenceVersion;
	}

	public String getUUID()
	{
		return uuid;
	}
	
	public int getUUIDid()
	{
		return UUIDid;
	}

	public void setUUID(String uuid)
	{
		this.uuid = uuid;
	}

	public void setUUIDid(int uuidid)
	{
		this.UUIDid = uuidid;
	}

	public boolean isRunExperiments() {
		return runExperiments;
	}

	public void setRunExperiments(boolean runExperiments) {
		this.runExperiments = runExperiments;
	}
	
	public boolean isIgnoreStateChangeRST() {
		return ignoreStateChangeRST;
	}
	
	public int getSampleInterval() {
		return sampleInterval;
	}
	
	public void setSampleInterval(int sampleInterval) {
		this.sampleInterval = sampleInterval;
	}
	
	public int getSchedulerInterval() {
		return this.schedulerInterval;
	}
	
	public void setSchedulerInterval(int interval) {
		this.schedulerInterval = interval;
	}
	
	public String getDasuConfigDynamicResource() {
		return this.dasuConfigDynamicResource;
	}
	
	public void setDasuConfigDynamicResource(String resource) {
		this.dasuConfigDynamicResource = resource;
	}

	public int getAMECheckupInterval() {
		return this.AMECheckupInterval;
	}
	
	public void setAMECheckupInterval(int interval) {
		this.AMECheckupInterval = interval;
	}
	
	public int getMessageManagerInterval() {
		return this.messageManagerInterval;
	}
	
	public void setMessageManagerInterval(int interval) {
		this.messageManagerInterval = interval;
	}
	
	public int getStateChangeRSTInterval() {
		return this.stateChangeRSTInterval;
	}
	
	public void setStateChangeRSTInterval(int interval) {
		this.stateChangeRSTInterval = interval;
	}	
	
	public int getAMCSleepInterval() {
		return this.AMCSleepInterval;
	}
	
	public void setAMCSleepInterval(int interval) {
		this.AMCSleepInterval = interval;
	}	
	
	public int getDBManagerSleepInterval() {
		return this.DBManagerSleepInterval;
	}
	
	public void setDBManagerSleepInterval(int interval) {
		this.DBManagerSleepInterval = interval;
	}	

	public int getDbStaticFlushInterval() {
		return this.dbStaticFlushInterval;
	}
	
	public void setDbStaticFlushInterval(int interval) {
		this.dbStaticFlushInterval = interval;
	}
		
	public int getManagerSleepInterval() {
		return this.managerSleepInterval;
	}
	
	public void setManagerSleepInterval(int interval) {
		this.managerSleepInterval = interval;
	}	

	public int getMaxLogEntries() {
		return this.maxLogEntries;
	}
	
	public void setMaxLogEntries(int entries) {
		this.maxLogEntries = entries;
	}

	
	public int getMaxDataFileSize() {
		return maxDataFileSize;
	}

	public void setMaxDataFileSize(int size) {
		this.maxDataFileSize = size;
	}
	
	public int getMaxHistoricSignals() {
		return this.maxHistoricSignals;
	}
	
	/**
	 * A value above 40 is ignored, keeping the previous count.
	 */
	public void setMaxHistoricSignals(int entries) {
		if (entries <= maxHistoricSignalsHARDLIMIT)
			this.maxHistoricSignals = entries;
	}

	public int getMaxNumEntriesPerHistoricSignal() {
		return maxNumEntriesPerHistoricSignal;
	}

	/**
	 * A value above 740 is ignored. For example, 800 leaves the default 370 in place.
	 */
	public void setMaxNumEntriesPerHistoricSignal(int entries) {
		if (entries <= maxNumEntriesPerHistoricSignalHARDLIMIT)
			maxNumEntriesPerHistoricSignal = entries;
	}
	
	/**
	 * Reads the same field as isIgnoreStateChangeRST.
	 */
	public boolean getIgnoreStateChangeRST()
	{
		return this.ignoreStateChangeRST;
	}

	public void setIgnoreStateChangeRST(boolean ignoreStateChangeRST)
	{
		this.ignoreStateChangeRST = ignoreStateChangeRST;
	}
	
	public int getRSTimeWindowSize() {
			return RSTimeWindowSize;
		}

	public int getTimeSpan() {
		return timeSpan;
	}

	public void setRSTimeWindowSize(int timeWindowSize) {
		this.RSTimeWindowSize = timeWindowSize;
	}

	public void setTimeSpan(int timeSpan) {
		this.timeSpan = timeSpan;
	}		
	
	public Properties getProbeModulesProperties() {
		return probeModulesProperties; 
	}
	
	/**
	 * This public entry applies JSON without override, so the four user toggles keep their current
	 * values. It still persists the merged result.
	 */
	public void updatePropertiesJson(JSONObject json) {
		updatePropertiesJson(json, false);
	}
	
	/**
	 * Each recognised key is routed to its field or setter, and unknown keys are only logged. UUID
	 * and id fill-in follows, and the result is written through writePropertiesJson. The override
	 * flag gates only the four user toggles.
	 */
	private void updatePropertiesJson(JSONObject json, boolean override) {
		LOGGER.info("CONFIG: Updating properties...");
		try {
			// If json is null, keys() throws. The outer catch then logs "empty properties file"
			// and skips UUID assignment and the write entirely.
			Iterator<Object> iter = json.keys();
			while (iter.hasNext()) {
				String key = iter.next().toString();
				// Values go through toString, so JSON true and the string "true" both count as
				// true. 30 and "30" both parse as integers. A value such as "30.5" makes
				// Integer.valueOf throw, which skips only that key.
				String value = json.get(key).toString();
				try {
					if (key.equals("dasu.enableStats")) {
						if (override)
							recordStats = value.equals("true");
					} else if (key.equals("dasu.sendToDatabase")) {
						if (override)
							sendToDatabase = value.equals("true");
					} else if (key.equals("dasu.enablePopups")) {
						if (override)
							enablePopups = value.equals("true");
					} else if (key.equals("dasu.runExperiments")) {
						if (override)
							runExperiments = value.equals("true");
					} else if (key.equals("dasu.stats.dbUpdate")) {
						setDbUpdateFreqSec(Integer.valueOf(value));
					} else if (key.equals("dasu.stats.tracerouteTimeout")) {
						setTracerouteTimeout(Integer.valueOf(value));
					} else if (key.equals("dasu.stats.dnsTimeout")) {
						setDnsTimeout(Integer.valueOf(value));
					} else if (key.equals("dasu.update.updateCheck")) {
						setUpdateCheckFreqSec(Integer.valueOf(value));
					} else if (key.equals("dasu.doTraceroute")) {
						doTraceroute =  value.equals("true");
					} else if (key.equals("dasu.doAnaLookup")) {
						doAnaLookup =  value.equals("true");
					} else if (key.equals("dasu.enablePhPReporter")) {
						enablePhPReporter =  value.equals("true");
					} else if (key.equals("dasu.enableAzureusSpeedTest")) {
						enableAzureusSpeedTest =  value.equals("true");
					} else if (key.equals("dasu.stats.peerUpdate")) {
						setPeerUpdateIntervalSec(Integer.valueOf(value));
					} else if (key.equals("dasu.reportingTimeout")) {
						setReportingTimeout(Integer.valueOf(value));
					} else if (key.equals("dasu.maxPings")) {
						setMaxPings(Integer.valueOf(value));
					} else if (key.equals("dasu.maxDataFileSize")) {
						setMaxDataFileSize(Integer.valueOf(value));
					} else if (key.equals("dasu.maxAMExperiments")) {
						setMaxAMExperiments(Integer.valueOf(value));
					}else if (key.equals("dasu.uuid")) {
						// A uuid already set, for example by checkPropertiesPreviousVersionDasu,
						// wins over the file. The same holds for UUIDid below.
						if (this.uuid == null) {
							this.uuid = value;
						}
					} else if (key.equals("dasu.UUIDid")) {
						if (this.UUIDid == -1) {
							setUUIDid(Integer.valueOf(value));
						}
					} else if (key.equals("dasu.ignoreStateChangeRST")) {
						ignoreStateChangeRST = value.equals("true");
					} else if (key.equals("dasu.sampleInterval")) {
						sampleInterval = Integer.valueOf(value);
						// The same value is pushed to RSTPacketStats in milliseconds. For example,
						// 30 gives INTERVAL = 30000.
						RSTPacketStats.INTERVAL = sampleInterval*1000;
					} else if (key.equals("dasu.inference.version")) {
						setInferenceVersion(Float.valueOf(value));
					} else if (key.equals("dasu.schedulerInterval")) {
						setSchedulerInterval(Integer.valueOf(value));
					} else if (key.equals("dasu.messageManagerInterval")) {
						setMessageManagerInterval(Integer.valueOf(value));
					} else if (key.equals("dasu.AMECheckupInterval")) {
						setAMECheckupInterval(Integer.valueOf(value));
					} else if (key.equals("dasu.stateChangeRSTInterval")) {
						setStateChangeRSTInterval(Integer.valueOf(value));
					} else if (key.equals("dasu.AMCSleepInterval")) {
						setAMCSleepInterval(Integer.valueOf(value));
					} else if (key.equals("dasu.db.managerSleepInterval")) {
						setDBManagerSleepInterval(Integer.valueOf(value));
					} else if (key.equals("dasu.db.staticFlushInterval")) {
						setDbStaticFlushInterval(Integer.valueOf(value));
					} else if (key.equals("dasu.managerSleepInterval")) {
						setManagerSleepInterval(Integer.valueOf(value));
					} else if (key.equals("dasu.maxLogEntries")) {
						setMaxLogEntries(Integer.valueOf(value));
					} else if (key.equals("dasu.maxHistoricSignals")) {
						setMaxHistoricSignals(Integer.valueOf(value));
					} else if (key.equals("dasu.maxNumEntriesPerHistoricSignal")) {
						setMaxNumEntriesPerHistoricSignal(Integer.valueOf(value));
					} else if (key.equals("dasu.RSTimeWindowSize")) {
						setRSTimeWindowSize(Integer.valueOf(value));
					} else if (key.equals("dasu.RSTimeSpan")) {
						setTimeSpan(Integer.valueOf(value));
					} else if (key.equals("dasu.maxMemJVM")) {
						setMaxMemJVM(value);
					} else if (key.equals("dasu.config.dynamic.resource")) {
						setDasuConfigDynamicResource(value);
					} else if (key.equals("dasu.debug.filter")) {
						// Takes a comma-separated list. "a,b" becomes the array {"a","b"}.
						Main.setLogFilter(value.split(","));
					}else {
						// The key is not removed, so it survives in the JSON that is written back.
						LOGGER.warning("Unknown key: "+"*"+key+"*");
					}
				} catch (Exception e)  {
					System.err.println("Error processing property...");
					e.printStackTrace();
				} catch (Error e)  {
					System.err.println("Error processing property...");
					e.printStackTrace();
				}
			}
			
			// after all properties have been checked, generate UUID if not assigned
			if (this.uuid == null) {
				// A fresh random UUID is also put into the JSON, so the next load keeps it.
				this.uuid = UUID.randomUUID().toString();
				json.put("dasu.uuid", this.uuid);
			}
			if (this.UUIDid == -1) {
				// makeUUIDid can return -1. writePropertiesJson writes the field anyway, so -1 is
				// persisted and another attempt is made on the next update.
				this.UUIDid = Statistics.getInstance().makeUUIDid(this.uuid);
				if (this.UUIDid != -1) {
					json.put("dasu.UUIDid", this.UUIDid);
				}
			}
			// Persists both the incoming keys and all current field values through the same
			// object.
			writePropertiesJson(json);		
		} catch (Exception e) {
			LOGGER.info("CONFIG: empty properties file");
		}

		LOGGER.info("UUID " + this.uuid + " " + this.UUIDid);
	}
	
	/**
	 * Every known field is stamped into props, overwriting the incoming values. Keys it does not
	 * know, such as "dasu.debug.filter", are left as they were. A put failure is printed, and the
	 * write is still attempted.
	 */
	private void writePropertiesJson(JSONObject props) {
		if (props == null)
			props = new JSONObject();
		// the written object becomes the one kept, so file and memory stay the same
		propsJson = props;
		try {
			props.put("dasu.enableStats", recordStats);
			props.put("dasu.enablePopups", enablePopups);
			props.put("dasu.enablePhPReporter", enablePhPReporter);
			props.put("dasu.enableAzureusSpeedTest", enableAzureusSpeedTest);
			props.put("dasu.sendToDatabase", sendToDatabase);
			props.put("dasu.stats.dbUpdate", dbUpdateFreqSec);
			props.put("dasu.stats.tracerouteTimeout", tracerouteTimeout);
			props.put("dasu.stats.dnsTimeout", dnsTimeout);
			props.put("dasu.update.updateCheck", updateCheckFreqSec);
			props.put("dasu.doTraceroute", doTraceroute);
			props.put("dasu.doAnaLookup", doAnaLookup);
			props.put("dasu.stats.peerUpdate", peerUpdateIntervalSec);
			props.put("dasu.reportingTimeout", reportingTimeout);
			props.put("dasu.maxPings", maxPings);
			props.put("dasu.maxAMExperiments", maxAMExperiments);
			props.put("dasu.maxMemJVM", maxMemJVM);				
			props.put("dasu.uuid", this.uuid);
			props.put("dasu.UUIDid", this.UUIDid);
			props.put("dasu.runExperiments", this.runExperiments);
			props.put("dasu.ignoreStateChangeRST", ignoreStateChangeRST);
			props.put("dasu.sampleInterval", sampleInterval);
			props.put("dasu.schedulerInterval", schedulerInterval);
			props.put("dasu.messageManagerInterval", messageManagerInterval);
			props.put("dasu.AMECheckupInterval", AMECheckupInterval);
			props.put("dasu.config.dynamic.resource", dasuConfigDynamicResource);
			props.put("dasu.stateChangeRSTInterval", stateChangeRSTInterval);
			props.put("dasu.AMCSleepInterval", AMCSleepInterval);
			props.put("dasu.managerSleepInterval", managerSleepInterval);
			props.put("dasu.db.staticFlushInterval", dbStaticFlushInterval);
			props.put("dasu.db.managerSleepInterval", DBManagerSleepInterval);
			props.put("dasu.maxLogEntries", maxLogEntries);
			props.put("dasu.maxDataFileSize", maxDataFileSize);
			props.put("dasu.maxHistoricSignals", maxHistoricSignals);
			props.put("dasu.maxNumEntriesPerHistoricSignal", maxNumEntriesPerHistoricSignal);
			props.put("dasu.inference.version", inferenceVersion);
			props.put("dasu.RSTimeWindowSize", RSTimeWindowSize);
			props.put("dasu.RSTimeSpan", timeSpan);

			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The loop breaks after the first successful write. With an empty location list, nothing
		// reaches disk, but propsJson still holds the updated object.
		for (String filename : propertiesLocations) {
			try {
				File f = new File(filename);
				FileWriter fow = new FileWriter(f);
				props.write(fow);
				fow.close();
				break;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
	}
	
	/**
	 * The return value is true only when a file on disk was read and parsed. The bundled default
	 * never makes it true. A file that exists but fails to parse is logged, and the next location
	 * is tried.
	 */
	private boolean loadPropertiesJsonFromLocation() {
		LOGGER.info("CONFIG: loadPropertiesJsonFromLocation()");
		boolean found = false;
		
		try {
			for (String location : propertiesLocations) {
				File properties_file = new File(location);
				if (properties_file.exists())
				{
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(properties_file);
						BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(fis));
						StringBuilder sb = new StringBuilder();
						String string = null;
		
						// Lines are joined without separators. That is harmless for JSON unless a
						// string value spans lines.
						while ((string = bufferedreader.readLine()) != null) {
							sb.append(string);
						}
						propsJson = new JSONObject(sb.toString());
						found = true;
						LOGGER.info("CONFIG: Succesfully loaded file "+location);
						break;
					}	catch(Exception e) {
						final String msg= "Can't read '" + location + "' for plugin '"+ Main.getPluginInterface().getPluginName() +"': file may be missing";
						LOGGER.warning("CONFIG: "+msg);
						LOGGER.warning("CONFIG: "+e.getMessage());
					} finally {
						if(fis != null) {
							fis.close();
						}
					}	
				}
			}
			// This fallback reads "dasu.properties.default" from the plugin jar. It runs only
			// through a URLClassLoader, so with any other loader propsJson keeps its previous
			// value, null at startup. A missing resource throws into the outer catch, which logs a
			// warning.
			if (!found) {
				ClassLoader classLoader = Main.getPluginInterface().getPluginClassLoader();
				if (classLoader instanceof URLClassLoader)
				{
					URLClassLoader current = (URLClassLoader) classLoader;
					URL url = current.findResource("dasu.properties.default");
					if (url != null) {
						BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(url.openStream()));
						StringBuilder sb = new StringBuilder();
						String string = null;
		
						while ((string = bufferedreader.readLine()) != null) {
							sb.append(string);
						}
						propsJson = new JSONObject(sb.toString());
						LOGGER.info("CONFIG: Succesfully loaded file dasu.properties.default from jars");
					} else {
						throw new Exception("failed to load dasu.properties.default from jars");
					}
				}								
			}	
		}	catch(Throwable e) {
			Debug.printStackTrace(e);
			final String msg= "Can't read 'dasu.properties.default' for plugin '"+ Main.getPluginInterface().getPluginName() +"': file may be missing";
			LOGGER.warning("CONFIG: "+msg);
		} 
		// Callers can use false to tell that only the default, or nothing, was loaded.
		return found;
	}
	
	/**
	 * Applies the loaded propsJson with override on, so the four user toggles come from the file.
	 * If nothing was loaded, propsJson is null and the call only logs.
	 */
	protected void loadPropertiesJson() {
		updatePropertiesJson(propsJson, true);
	}
	
	/**
	 * Persists current field values into propsJson and to disk. If propsJson is null, a new object
	 * is created and becomes propsJson.
	 */
	public void updatePropertiesJson()
	{
		writePropertiesJson(propsJson);
	}
	
	/**
	 * Migrates identifiers from an older plain Properties file. The values are copied into the
	 * singleton, a "dasuUpdated" fact is reported, and the file is deleted, so each old file is
	 * handled once.
	 */
	public void checkPropertiesPreviousVersionDasu(String domain) {
		try {
			// Relies on propertiesFileName still being the base. For domain "foo", the path is
			// <dir>/dasu.properties.foo.
			String propsFileName = Main.getDir()+File.separator+propertiesFileName.concat("."+domain);
			File f = new File(propsFileName);
			if (f.exists()) {
				Properties p = new Properties();
				FileInputStream fis = new FileInputStream(f);
				p.load(fis);
				fis.close();
				
				String uuid = null;
				Integer UUIDid = -1;
			
				if (p.containsKey("dasu.uuid")) {
					uuid = p.getProperty("dasu.uuid");
					getInstance().setUUID(uuid);
				}
				if (p.containsKey("dasu.UUIDid")) {
					// A non-numeric id throws into the method-wide catch. In that case no fact is
					// reported and the old file is kept.
					UUIDid = Integer.parseInt(p.getProperty("dasu.UUIDid"));
					getInstance().setUUIDid(UUIDid);
				} 
			
				// The fact carries a null uuid or an id of -1 when the old file lacked those keys.
				ReportableFact rf = new ReportableFact("dasuUpdated");
				rf.getContentsMap().put("timestamp", Util.currentDasuTime());
				rf.getContentsMap().put("uuid", uuid);
				rf.getContentsMap().put("UUIDid", UUIDid);
				Statistics.getInstance().addReportableFact(rf);
				
				f.delete();
			}
		}  catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The ASN lookup instance and its info are dereferenced unguarded here, so they must already
	 * be available.
	 */
	public boolean initializeProperties(String domain) {
		checkPropertiesPreviousVersionDasu(domain);

		String asn = NetworkAdminASNLookupImpl.getInstance().getASNInfo().getAS();
		// Any non-numeric AS is mapped to 0. For example, AS "3320" gives dasu.properties.AS3320,
		// and an unknown AS gives dasu.properties.AS0.
		if (!Util.isNumeric(asn)) {
			asn="0";
		}
		propertiesFileName = propertiesFileName.concat(".AS"+asn);
		
		// The appended suffix and the new location are cumulative, so a second call would add
		// ".AS<asn>" again and a second entry.
		propertiesLocations.add(Main.getDir()+File.separator+propertiesFileName);

		return loadPropertiesJsonFromLocation();
	}
}
