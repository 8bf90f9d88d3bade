/*
 * Runs the measurement plugin's central control loop, from startup through periodic sampling to
 * shutdown. The constructor restores serialized state and picks a reporting server; run() then
 * starts the helper threads, timers, facts and rule engine in a fixed order and loops, feeding
 * fresh netstat, UPnP and local-peer samples into the engine until stop() clears the shared active
 * flag and wakes it. In replay mode the loop drives the interference simulator instead of real
 * time, and may run several iterations without sleeping. Persistent data is shared through static
 * fields and written to a per-AS file by a timer and at shutdown.
 */
package edu.melvatix.dasu;

import edu.melvatix.cs.aqualab.Cattle.HttpsChannel;
import edu.melvatix.cs.aqualab.Cattle.Report;
import edu.melvatix.dasu.asn.NetworkAdminASNLookupImpl;
import edu.melvatix.dasu.drools.FactDidEvent;
import edu.melvatix.dasu.drools.FactMeasurementLpsd;
import edu.melvatix.dasu.drools.FactMeasurementSystem;
import edu.melvatix.dasu.drools.FactMeasurementUPnP;
import edu.melvatix.dasu.drools.RuleEngine;
import edu.melvatix.dasu.measurement.AMCoordinatorV2;
import edu.melvatix.dasu.measurement.ame.AMEManager;
import edu.melvatix.dasu.measurement.monitors.DownloadMonitor;
import edu.melvatix.dasu.measurement.monitors.ResetMonitor;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.measurement.types.TimeType;
import edu.melvatix.dasu.netstat.NetstatBanwidthPerformer;
import edu.melvatix.dasu.profilers.Profiler;
import edu.melvatix.dasu.profilers.ResourceProfiler;
import edu.melvatix.dasu.signal.statistics.SignalManipulation;
import edu.melvatix.dasu.simulator.InterferenceSimulatorV3;
import edu.melvatix.dasu.stats.DynamicLocalPeerStat;
import edu.melvatix.dasu.stats.NetstatSystemStats;
import edu.melvatix.dasu.stats.StatManager;
import edu.melvatix.dasu.stats.UPnPSystemStats;
import edu.melvatix.dasu.timer.AzureusTimer;
import edu.melvatix.dasu.timer.DasuCronScheduler;
import edu.melvatix.dasu.timer.DasuMessageManager;
import edu.melvatix.dasu.timer.ITimer;
import edu.melvatix.dasu.timer.ITimerEvent;
import edu.melvatix.dasu.timer.ITimerEventPerformer;
import edu.melvatix.dasu.ui.BarPlot;
import edu.melvatix.dasu.upnp.UPnPBanwidthPerformer;
import edu.melvatix.dasu.util.DasuClassLoader;
import edu.melvatix.dasu.util.PluginInterface;
import edu.melvatix.dasu.util.UpdaterV2;
import edu.melvatix.dasu.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.gudy.azureus2.core3.config.COConfigurationManager;
import org.gudy.azureus2.core3.config.ParameterListener;

/**
 * Only one instance is expected: the constructor stores itself in a static field that
 * getInstance() returns, and most state is static so timers and listeners can reach it without a
 * reference.
 */
public class DasuManager implements Runnable{
	
	public static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
	
	/**
	 * Read by the run loop as its continue condition; set true by the constructor and false by
	 * stop().
	 */
	private static boolean isActive = false;
	
	/**
	 * Monitor the run loop waits on between iterations; stop() notifies it so shutdown does not
	 * wait out a full sleep.
	 */
	public Object halt = new Object();
	
	public static boolean isInitialized = false;
	
	/**
	 * Seconds between loop iterations (it is multiplied by 1000 before waiting); re-read in the
	 * constructor once stored properties are applied.
	 */
	private int sleepInterval = DasuConfiguration.getInstance().getManagerSleepInterval();
	
	// replay mode (simulator), switched on with -Ddasu.simulator=true
	public static boolean USE_SIMULATION_V2 = Boolean.getBoolean("dasu.simulator");
	/**
	 * Null until the constructor runs, so getInstance() returns null before then.
	 */
	private static DasuManager self;
	
	public static InterferenceSimulatorV3 interferenceSimulator = null;
	
	public DownloadMonitor dlm;
	public NetstatBanwidthPerformer nbp;
	public UPnPBanwidthPerformer ubp;
	public ResetMonitor rm;
	
	public static RuleEngine engine = null;
	/**
	 * Kept so stop() can detach each configuration listener it registered.
	 */
	private static Hashtable<String, ParameterListener> COConfigurationListeners = new Hashtable<String, ParameterListener>();
	
	private static Profiler profiler = null;
	
	public static FactMeasurementSystem systemFact = null;
	public static FactMeasurementLpsd localPeerFact = null;
	public static FactMeasurementUPnP localNetworkFact = null;
	
	public static PersistentData persistentDataManager = new PersistentData();
	
	protected static PluginInterface pi = Main.getPluginInterface();
	
	/**
	 * The file name carries the AS number from the ASN lookup, so each network AS gets its own
	 * data file.
	 */
	private static String persistentDataFileName = Main.getDir() + File.separatorChar +
			"dasu.data.AS" + NetworkAdminASNLookupImpl.getInstance().getASNInfo().getAS();
	
	private static final boolean DASU_SKIP_SERVER_SWITCH = false;
	/**
	 * Maps a weight threshold in (0,1] to a server URL; getDasuServerList() picks the first entry
	 * whose key is not below a random draw.
	 */
	private static TreeMap<Double, String> DasuUrls = new TreeMap<Double, String>();
	private static final String DEFAULT_DASU_URL = System.getProperty("dasu.server.url", "http://dasu-server.example");
	public static String currentDasuUrl = DEFAULT_DASU_URL;
	
	public static UpdaterV2 updater = null;
	
	private ITimer tickTimer;
	public static long startUpTime = Util.currentTimeMillis();
	
	/**
	 * Extra pause in milliseconds after each loop iteration; -1 disables it. It is volatile
	 * because other threads set it while the loop thread reads it.
	 */
	protected volatile int yieldInterval = -1;
	
	private static ClassLoader dasuClassloader = null;
	
	public static HttpsChannel configService = null;
	
	public static AMEManager ameManager = null;
	ITimer AMETJVMStartTimer = null;
	ITimer PersistentDataDumpTimer = null;
	
	/** Creates a new instance of Dasu */
	public DasuManager() {
		// Published before anything else so callbacks set up during construction can reach the
		// instance.
		self = this;
		isActive = true;
		// Runs before the data file is loaded, so currentDasuUrl is settled early; this blocks on
		// a download of up to 30 seconds.
		this.getDasuServerList();
		
		LOGGER.info("DEBUG: loading persistent data");
		
		// A null result leaves the default PersistentData created by the static initializer in
		// place.
		Object pd = Main.loadObject(persistentDataFileName);
		
		if( pd != null ) {
			// Keeps the original instance so its queue and reports tables can be reused after the
			// swap below.
			PersistentData before = persistentDataManager;
			persistentDataManager = (PersistentData)pd;
			
			File f = new File(persistentDataFileName);
			
			// An oversized file still loads, but its queues, reports, id maps, byte buffers and
			// reportable facts are emptied so the next save writes a smaller file.
			if( f.exists() && f.isFile() && 
					f.length() > DasuConfiguration.getInstance().getMaxDataFileSize() ) {
				persistentDataManager.getDbIdMaps().clear();
				persistentDataManager.getDbQueue().clear();
				persistentDataManager.getReports().clear();
				persistentDataManager.getBaos().clear();
				persistentDataManager.getReportableFacts().clear();
				
				LOGGER.severe("Data file is too large, overriding...");
			}
			// the reporters keep the queue and reports tables they started with: those take the loaded
			// contents (calls queued meanwhile stay, winning a key clash) and become the loaded data's
			TreeMap<Long, List<Object>> q = before.getDbQueue();
			// The table is locked while it is filled, because other threads may be adding to it at
			// the same time.
			synchronized (q) {
				persistentDataManager.getDbQueue().forEach(q::putIfAbsent);
			}
			persistentDataManager.setDbQueue(q);
			Hashtable<String, Report> r = before.getReports();
			// Unlike the queue, reports are replaced outright: anything added to the original
			// table before this point is dropped.
			r.clear();
			r.putAll(persistentDataManager.getReports());
			persistentDataManager.setReports(r);
		}
		
		// apply the stored properties (and make the uuid) before anything reads them
		DasuConfiguration.getInstance().loadPropertiesJson();
		// The field initializer ran before the stored properties were applied, so the value is
		// read again here.
		sleepInterval = DasuConfiguration.getInstance().getManagerSleepInterval();
		
		StatManager.registerUsage();
		StatManager.start();
	}
	
	/**
	 * Returns the most recently constructed manager, or null if none has been built yet.
	 */
	public static DasuManager getInstance() {
		return self;
	}
	
	
	/**
	 * Host and port can be overridden with the dasu.config.host and dasu.config.port system
	 * properties; the keystore is registered first so the channel can use it.
	 */
	private static void initializeConfigService() {
		
		HttpsChannel.addKeyStore(DasuConfiguration.getInstance().getKeyStore());
		
		configService = 
			new HttpsChannel(System.getProperty("dasu.config.host", "https://config-service.example"),
					Integer.getInteger("dasu.config.port", DasuConfiguration.DASU_CONFIG_SERVER_PORT),
					DasuConfiguration.DASU_CONFIG_SERVER_RESOURCE);
	}
	
	public HttpsChannel getConfigService() {
		return DasuManager.configService;
	}
	
	public static ClassLoader getDasuClassLoader() {
		return DasuManager.dasuClassloader;
	}
	
	public static PersistentData getPersistentDataManager() {
		return DasuManager.persistentDataManager;
	}
	
	/**
	 * Each entry maps a client configuration key to the event name asserted to the rule engine
	 * when that key changes.
	 */
	private void launchConfigurationChangeListener() {
		final HashMap<String, String> paramsEvent = new HashMap<String, String>();
		paramsEvent.put("Max Download Speed KBs", "MaxDownloadChanged");
		paramsEvent.put("Max Upload Speed KBs", "MaxUploadChanged");
		paramsEvent.put("Max.Peer.Connections.Total", "MaxConnectionsChanged");
		paramsEvent.put("Max.Peer.Connections.Per.Torrent", "MaxConnectionsPerTorrentChanged");
		paramsEvent.put("Max Seeds Per Torrent", "MaxSeedsPerTorrentChanged");
		paramsEvent.put("Use Lazy Bitfield", "LazyBitfieldChanged");
		paramsEvent.put("network.transport.encrypted.require", "EncryptionRequiredChanged");
		paramsEvent.put("network.transport.encrypted.min_level", "EncrytionLevelChanged");
		paramsEvent.put("network.transport.encrypted.fallback.outgoing", "EncryptionOutgoingChanged");
		paramsEvent.put("network.transport.encrypted.fallback.incoming", "EncryptionIncominChanged");
		paramsEvent.put("network.transport.encrypted.use.crypto.port", "EncryptionCryptoPortChanged");
		paramsEvent.put("TCP.Listen.Port", "TCPPortChanged");
		paramsEvent.put("UDP.Listen.Port", "UDPPortChanged");
		paramsEvent.put("Max.Peer.Connections.Per.Torrent.When.Seeding.Enable", "MaxConnectionsPerTorrentWhenSeedingChanged");
		paramsEvent.put("enable.seedingonly.maxuploads", "MaxUploadWhenSeedingChanged");
		for(final String param : paramsEvent.keySet()) {
			ParameterListener pl = new ParameterListener() {
				// The event is looked up by the name passed to the callback, so one map serves
				// every registered key; the -1 is passed unchanged to FactDidEvent.
				public void parameterChanged(String parameterName) {
					AMCoordinatorV2.assertToEngine(SourceType.RE, new FactDidEvent(paramsEvent.get(parameterName), -1));
				}
			};
			COConfigurationManager.addParameterListener(param, pl);
			// Keyed by parameter, so registering the same key twice would replace the stored
			// listener and stop() could detach only the last one.
			COConfigurationListeners.put(param, pl);
		}
	}
	
	/**
	 * Logs average rates and settings from the three measurement facts, then the download
	 * monitor's and the engine's own dumps; called from the loop only when Main.DEBUG is set.
	 */
	private void printDebug() {
		
		if( localPeerFact != null && systemFact != null ) {
				StringBuilder sb = new StringBuilder();
				// Each rate is bytes divided by the short delta time and then by 1000; a delta of
				// zero is treated as one to avoid dividing by zero. For example, 500000 bytes over
				// a delta of 10 prints 50.
				sb.append("local lpsd: avgUploadRate: " + 
						(localPeerFact.getBytesSent() / ((localPeerFact.getShortDeltaTime() != 0 ? 
								localPeerFact.getShortDeltaTime() : 1)) / 1000) + " kB/s"
						+ " avgDownloadRate: " + 
						(localPeerFact.getBytesReceived() / ((localPeerFact.getShortDeltaTime() != 0 ? 
								localPeerFact.getShortDeltaTime() : 1)) / 1000) + " kB/s"
						+ " deltaTime: " + localPeerFact.getShortDeltaTime() + "\n");
				sb.append("local netstat: avgUploadRate: " + 
						(systemFact.getBytesSent() / ((systemFact.getShortDeltaTime() != 0 ? 
								systemFact.getShortDeltaTime() : 1)) / 1000) + " kB/s"
						+ " avgDownloadRate: " + 
						(systemFact.getBytesReceived() / ((systemFact.getShortDeltaTime() != 0 ? 
								systemFact.getShortDeltaTime() : 1)) / 1000) + " kB/s"
						+ " deltaTime: " + systemFact.getShortDeltaTime() + "\n");
				sb.append("local upnpstat: avgUploadRate: " + 
						(localNetworkFact.getTotalBytesSent() / ((localNetworkFact.getShortDeltaTime() != 0 ? 
								localNetworkFact.getShortDeltaTime() : 1)) / 1000) + " kB/s"
						+ " avgDownloadRate: " + 
						(localNetworkFact.getTotalBytesReceived() / ((localNetworkFact.getShortDeltaTime() != 0 ? 
								localNetworkFact.getShortDeltaTime() : 1)) / 1000) + " kB/s"
						+ " deltaTime: " + localNetworkFact.getShortDeltaTime() + "\n");
				sb.append("local lpsd: uploadRate: " + localPeerFact.getUploadRate() 
						+ " avgUpload: " + localPeerFact.getAverageUpload()
						+ " stdevUpload: " + localPeerFact.getStdevUpload()
						+ " downloadRate: " + localPeerFact.getDownloadRate()
						+ " avgDownload: " + localPeerFact.getAverageDownload()
						+ " stdevDownload: " + localPeerFact.getStdevDownload()
						+ " deltaTime: " + localPeerFact.getLongDeltaTime() + "\n");
				sb.append("local netstat: bytesSent: " + systemFact.getBytesSent() 
						+ " avgBytesSent: " + systemFact.getAverageBytesSent()
						+ " stdevBytesSent: " + systemFact.getStdevBytesSent()
						+ " bytesReceived: " + systemFact.getBytesReceived()
						+ " avgBytesReceived: " + systemFact.getAverageBytesReceived()
						+ " stdevBytesReceived: " + systemFact.getStdevBytesReceived()
						+ " deltaTime: " + systemFact.getLongDeltaTime() + "\n");
				sb.append("local lpsd: numTorrents: " + localPeerFact.getNumTorrents()
						+ " numConnctedSeeds: " + localPeerFact.getNumConnectedSeeds()
						+ " avgNumConnectedSeeds: " + localPeerFact.getAverageNumConnectedSeeds()
						+ " numConnctedLeechers: " + localPeerFact.getNumConnectedLeechers()
						+ " avgNumConnectedLeechers: " + localPeerFact.getAverageNumConnectedLeechers()
						+ " maxPeerConnections: " + localPeerFact.getMaxPeerConnectionsGlobal()
						+ " maxPeerConnectionsPerTorrent: " + localPeerFact.getMaxPeerConnectionsPerTorrent()
						+ " maxPeerConnectionsPerTorrentSeeding: " + localPeerFact.getMaxPeerConnectionsPerTorrentSeeding()
						+ " maxUploadRateSeeding: " + localPeerFact.getMaxUploadRateSeeding()
						+ " maxSeedsPerTorrent: " + localPeerFact.getMaxSeedsPerTorrent()
						+ " lazyBitfield: " + localPeerFact.isLazyBitfield()
						+ " requireEncryption: " + localPeerFact.isRequireEncryption()
						+ " encryptionMinLevel: " + localPeerFact.getEncryptionMinLevel()
						+ " allowNonEncryptedOut: " + localPeerFact.isAllowNonEncryptedOut()
						+ " allowNonEncryptedIn: " + localPeerFact.isAllowNonEncryptedIn()
						+ " useCryptoPortExtension: " + localPeerFact.isUseCryptoPortExtension()
						+ " tcpPortIn: " + localPeerFact.getTcpPortIn()
						+ " udpPortIn: " + localPeerFact.getUdpPortIn() + "\n");
				LOGGER.info("DEBUG: " + sb.toString());
		}
		
		// Runs even when the facts are null, so it needs dlm to be set, which happens late in
		// run().
		dlm.printDebug();
		
		if( engine != null )
			engine.displayFacts();
	}
	
	/**
	 * Pads only 0–9 with a leading zero: 7 becomes "07", while 12 stays "12" and 2012 stays
	 * "2012".
	 */
	public String twoDigit(Integer number) {
		if( number < 10 && number >= 0 )
			return "0" + number;
		return number.toString();
	}
	
	/**
	 * Builds an MMddyyyyHHmmss string followed by the milliseconds. The milliseconds also go
	 * through twoDigit, so 5 ms appears as "05" and 123 ms as "123".
	 */
	public String dateToString(long date) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date);
		String ret = "";
		// MMddyyyyHHmmssSSS
		ret = ret.concat(twoDigit(c.get(Calendar.MONTH) + 1)); // 0 - 11
		ret = ret.concat(twoDigit(c.get(Calendar.DAY_OF_MONTH)));
		ret = ret.concat(twoDigit(c.get(Calendar.YEAR)));
		ret = ret.concat(twoDigit(c.get(Calendar.HOUR_OF_DAY))); // 0 - 23
		ret = ret.concat(twoDigit(c.get(Calendar.MINUTE)));
		ret = ret.concat(twoDigit(c.get(Calendar.SECOND)));
		ret = ret.concat(twoDigit(c.get(Calendar.MILLISECOND)));
		return ret;
	}

	/**
	 * Fills three 24-hour samples with fixed values, publishes two bar plots and prints peak and
	 * off-peak statistics to standard output; nothing else in this class calls it.
	 */
	public void testing() {
		
		System.out.println("currentDasuTime(): " + dateToString(Util.currentDasuTime()));
		System.out.println("currentGMTTime(): " + dateToString(Util.currentGMTTime()));
		
		new AzureusTimer(
				Main.getPluginInterface().getUtilities().createTimer("testTimer"), "testTimer");
		
		Calendar testCal = Calendar.getInstance();
		testCal.setTimeInMillis(Util.currentGMTTime());
		testCal.set(Calendar.HOUR_OF_DAY, 20);
		testCal.set(Calendar.MINUTE, 18);
		testCal.set(Calendar.SECOND, 35);
		testCal.set(Calendar.DAY_OF_MONTH, 6);
		testCal.set(Calendar.MONTH, 0);
		testCal.set(Calendar.YEAR, 2012);
		
		Calendar gmtCal = Calendar.getInstance();
		gmtCal.setTimeInMillis(Util.currentGMTTime());
		
		if( testCal.after(gmtCal) )
			System.out.println("past!");
		
		LOGGER.info("Azureus name: " + Main.getPluginInterface().getAzureusName());
		
		LOGGER.info(Main.getPluginInterface().getAzureusVersion());
		LOGGER.info(Main.getPluginInterface().getApplicationName());
		LOGGER.info(System.getProperty("os.name"));
		LOGGER.info(System.getProperty("os.arch"));
		LOGGER.info(System.getProperty("os.version"));
		LOGGER.info(System.getProperty("java.version"));
		LOGGER.info(System.getProperty("java.vendor"));
		
		LOGGER.info(Main.getInterfaceName());
		LOGGER.info(Main.getInterfaceMAC());
		
		DasuConfiguration.getInstance().setRunExperiments(true);
		
		Float[] maxBT = {(float) 3.0,(float) 3.0,(float) 2.8,(float) 2.9,(float) 2.8,(float) 3.0,(float) 2.9,(float) 3.0,(float) 2.7,(float) 3.1,(float) 3.0,(float) 3.0,(float) 2.9,(float) 2.9,(float) -0.0,(float) -0.0,(float) -0.0,(float) 3.0,(float) -0.0,(float) 2.9,(float) 3.0,(float) 2.8,(float) 2.9,(float) 2.8};
		Float[] pctlBT = {(float) 2.9,(float) 2.6,(float) 2.8,(float) 2.9,(float) 2.7,(float) 3.0,(float) 2.8,(float) 2.9,(float) 2.7,(float) 3.0,(float) 3.0,(float) 2.5,(float) 2.0,(float) 2.2,(float) -0.0,(float) -0.0,(float) -0.0,(float) 2.4,(float) -0.0,(float) 1.8,(float) 2.2,(float) 2.5,(float) 2.7,(float) 2.5};
		Float[] maxNetstat = {(float) 3.0,(float) 3.9,(float) 3.0,(float) 3.0,(float) 2.9,(float) 2.8,(float) 2.9,(float) 3.0,(float) 2.9,(float) 2.9,(float) 3.2,(float) 3.4,(float) 3.0,(float) 2.9,(float) -0.0,(float) -0.0,(float) -0.0,(float) 2.9,(float) -0.0,(float) 3.2,(float) 2.7,(float) 2.9,(float) 2.8,(float) 3.0};
		
		// Scales each value by 100000, so 3.0 becomes 300000, to match the bytesPerSecond unit
		// used below.
		for(int i = 0; i < maxBT.length; i++) {
			maxBT[i] = maxBT[i] * 100000;
			pctlBT[i] = pctlBT[i] * 100000;
			maxNetstat[i] = maxNetstat[i] * 100000;
		}
		
		Calendar c = Calendar.getInstance();
		
		// Only the hour is reset, so the minutes and seconds of the current time carry into every
		// timestamp.
		c.set(Calendar.HOUR_OF_DAY, 0);
		
		Long[] timeRecorded = new Long[maxBT.length];
		for(int i = 0; i < maxBT.length; i++)
			timeRecorded[i] = c.getTimeInMillis() + i * 1000 * 60 * 60; // one hour intervals
		
		// The four samples are created only when historicSampleExists reports the named sample
		// missing; the set-value calls below run either way.
		if( !AMCoordinatorV2.historicSampleExists("time_of_day_bt_max_download_hour_minute_5")) {
			AMCoordinatorV2.historicSampleCreate("time_of_day_bt_bw_limit_max_day_hour_1", TimeType.DAY, TimeType.HOUR, 1);
			AMCoordinatorV2.historicSampleCreate("time_of_day_bt_bw_limit_percentile_day_hour_1", TimeType.DAY, TimeType.HOUR, 1);
			AMCoordinatorV2.historicSampleCreate("time_of_day_netstat_limit_max_day_hour_1", TimeType.DAY, TimeType.HOUR, 1);
			AMCoordinatorV2.historicSampleCreate("time_of_day_netstat_limit_percentile_day_hour_1", TimeType.DAY, TimeType.HOUR, 1);
		}
		
		for(int i = 0; i < maxBT.length; i++) {
			AMCoordinatorV2.historicSampleSetValue("time_of_day_bt_bw_limit_max_day_hour_1",
					"maxDownloadRateLpsd", timeRecorded[i], maxBT[i], "bytesPerSecond");
			AMCoordinatorV2.historicSampleSetValue("time_of_day_bt_bw_limit_percentile_day_hour_1",
					"maxDownloadRateLpsd", timeRecorded[i], pctlBT[i], "bytesPerSecond");
			AMCoordinatorV2.historicSampleSetValue("time_of_day_netstat_limit_max_day_hour_1",
					"maxDownloadRateNetstat", timeRecorded[i], maxNetstat[i], "bytesPerSecond");
		}
		
		BarPlot plot = new BarPlot(
				"simulator.timeofday.maxDownloadRateLpsd.24",	
				"maxDownloadRateLpsd",
				null,
				maxBT,
				"(hour)",
				"(MB/s)"
				);
		 
		plot.addOption("hoverable", true);
		DasuData.getInstance().update(plot.getId(), plot.generatePlot());
		
		plot = new BarPlot(
				"simulator.timeofday.pctlMaxDownloadRateLpsd.24",
				"90th-pctl maxDownloadRateLpsd",
				null,
				pctlBT,
				"(hour)",
				"(MB/s)"
				);
		
		plot.addOption("hoverable", true);
		DasuData.getInstance().update(plot.getId(), plot.generatePlot());
		
		int intervalSize = 5;
		
		// With a step of 5 over 24 values, the windows start at 0, 5, 10, 15 and 20.
		for(int i = 0; i < pctlBT.length; i+=intervalSize) {
			System.out.println("subsignal: " + SignalManipulation.subSignal(pctlBT, i, intervalSize));
			System.out.println("subsignal avg: " + SignalManipulation.getAverage(SignalManipulation.subSignal(pctlBT, i, intervalSize)));
		}
		
		
		List<Integer> peakHour = Arrays.asList(15, 16, 17, 18, 19, 20, 21, 22, 23);
		List<Float> peak = new ArrayList<Float>();
		List<Float> offPeak = new ArrayList<Float>();
		
		for(int i = 0; i < timeRecorded.length; i++) {
			c.setTimeInMillis(timeRecorded[i]);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			
			// Hours 15 through 23 count as peak; every other hour is off-peak.
			if( peakHour.contains(hour) ) {
				
				System.out.println("peak?: " + hour + " " + timeRecorded[i]);
				
				// The -0.0 entries are not greater than zero, so they are excluded from both
				// lists.
				if( pctlBT[i] > 0 )
					peak.add(pctlBT[i]);
			}
			else {
				if( pctlBT[i] > 0 )
					offPeak.add(pctlBT[i]);
			}
		}
		
		System.out.println("peak size: " + peak.size() + " peak avg: " + SignalManipulation.getAverage(peak)
				+ " median: " + SignalManipulation.getMedian(peak) + " stdev: " + SignalManipulation.getStdDev(peak));
		System.out.println("offpeak size: " + offPeak.size() + " offpeak avg: " + SignalManipulation.getAverage(offPeak)
				+ " median: " + SignalManipulation.getMedian(offPeak) + " stdev: " + SignalManipulation.getStdDev(offPeak));
	}
	
	/**
	 * Used outside replay mode. Every 100 ms it publishes the time since startUpTime as weeks,
	 * days, hours, minutes and seconds.
	 */
	public void startUiUpdater() {
		tickTimer = Main.createTimer("NonSimulatorUiTimer");
		tickTimer.addPeriodicEvent(100, new ITimerEventPerformer() {
	    	 public void perform(ITimerEvent event) {
	    		
	    		 long millis = Util.currentTimeMillis() - startUpTime;
	    		 
	    		 // Each unit is the total in that unit minus what the larger unit already covers.
	    		 // For example, 9 days 3 h 4 min 5 s gives 1 week, 2 days, 3 hour, 4 min, 5 sec.
	    		 String elapsedTime = String.format("%d weeks, %d days, %d hour, %d min, %d sec", 
	    				 
	    				 TimeUnit.MILLISECONDS.toDays(millis)/7,
	    				 TimeUnit.MILLISECONDS.toDays(millis)-
	    				 	7 * (TimeUnit.MILLISECONDS.toDays(millis)/7),
	    				 
	    				 TimeUnit.MILLISECONDS.toHours(millis) - 
	    				 TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(millis)),
	    				 
	    				 TimeUnit.MILLISECONDS.toMinutes(millis) - 
	    				 TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
	    			     
	    			     TimeUnit.MILLISECONDS.toSeconds(millis) - 
	    			     TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
	    			     );
	    			     
	    		 
	    		 DasuData.getInstance().update("simulator.elapsed.time", elapsedTime);
	    	 }
		});
	}
	
	
	/**
	 * Creates the simulator only once; later calls do nothing. The stored second equivalence must
	 * be integer text, because it is parsed with Integer.parseInt.
	 */
	public void startSimulation(Object simulationId, String baseDir) {
		
		Object seconds = DasuData.getInstance().get("simulator.second.equivalence");
		
		if( seconds == null )
			seconds = 5 * 60;
		
		if( simulationId == null )
			simulationId = "65601790";
		
		if( interferenceSimulator == null ){
			interferenceSimulator = 
						new InterferenceSimulatorV3(baseDir + "/"
								+ simulationId,
							Integer.parseInt(seconds.toString()));
			
			// Stores the value actually used, so the default becomes visible to other readers of
			// the data store.
			DasuData.getInstance().update("simulator.second.equivalence", seconds.toString());
		}
	}
	
	public void launchSimulatorShutdownListener() {

		// When a restart is requested, this marks the simulation id persistent, so the next
		// writePersistentData saves it and run() can resume the same replay.
		DasuData.getInstance().registerListener("simulator.request.restart",
				new DasuData.DasuDataListener() {
					public void updated(String key, Object val) {
						if ((Boolean) val) {
							try {
								LOGGER.info("SIMULATOR: DasuManager.class: saving simulation variables (do and id)");
								DasuData.getInstance().markPersistent(
										"simulator.simulation.id");

								LOGGER.info("SIMULATOR: DasuManager.class: shutdown!!");

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
	}
	
	protected void setYieldInterval(int timeInMillis) {
		yieldInterval = timeInMillis;
	}
	
	protected void clearYieldInterval() {
		yieldInterval = -1;
	}

	
	/**
	 * Called from a periodic timer, so it also restarts the AME JVM whenever it is found inactive.
	 * Initialization errors are logged and retried on the next tick.
	 */
	public void startAME() {
		if( DasuConfiguration.getInstance().isRunExperiments() ) {
			try {
				if( !AMEManager.getInstance().isJvmActive() ) {
					
					LOGGER.info("AME: Starting/Restarting AMEManager " + new Date());
					ameManager = AMEManager.getInstance();
					ameManager.initialize();
				}
			}
			catch(Exception e) {
				LOGGER.severe("AME: ERROR: couldn't initilize AMEManager!!! " + e.getLocalizedMessage());
			}
		} else {
			LOGGER.info("Running experiments disabled by user...");
		}
	}
	
	public void stopAME() {
		// Clearing the field lets a later startAME create a fresh manager.
		if( ameManager != null && ameManager.isActive() ) {
			ameManager.stop();
			ameManager = null;
		}
	}
	
	/**
	 * Starts the message thread only when popups are enabled and no manager is already running.
	 */
	public void startMessageManager() {
		if( DasuConfiguration.getInstance().isEnablePopups() && 
				!DasuMessageManager.getInstance().isActive() )
			pi.getUtilities().createThread("DasuMessageManager", 
					DasuMessageManager.getInstance());
	}
	
	public void stopMessageManager() {
		DasuMessageManager.getInstance().stop();
	}
	
	/**
	 * The startup order matters: the config service, UI values, simulator or UI timer, bandwidth
	 * performers, updater and class loader, coordinator, facts and engine all come before the
	 * loop. The facts and engine exist before the monitors that feed them are created.
	 */
	public void run() {
		
		Main.createThread("DasuResourceProfiler", ResourceProfiler.getInstance());
		
		initializeConfigService();
		
		// Turns on the client's logger if it is disabled.
		if( !org.gudy.azureus2.core3.logging.Logger.isEnabled() )
			COConfigurationManager.setParameter("Logger.Enabled", true);
		
		// move the restored UI values into the live data store
		synchronized(persistentDataManager) {
			Iterator<String> iter = persistentDataManager.UIValues.keySet().iterator();
			synchronized(DasuData.values) {
				while(iter.hasNext()) {
					String key = iter.next();
					DasuData.values.put(key, persistentDataManager.UIValues.get(key));
					iter.remove();
				}
			}
		}
		
		Object simulationId = null;
		// replay mode needs its simulator (startSimulation picks the default id when none is kept)
		if( USE_SIMULATION_V2 ) {
			// Null when no id was saved; startSimulation then uses its default id.
			simulationId = DasuData.getInstance().get("simulator.simulation.id");
			startSimulation(simulationId, System.getProperty("dasu.simulator.dir", "/files2/tmp/dasu-simulator/"));
			launchSimulatorShutdownListener();
		}
		else {
			startUiUpdater();
		}
		
		nbp = new NetstatBanwidthPerformer(Main.getInterfaceName(), "Netstat BW");
		// Starts the netstat bandwidth sampler with a 1000 ms argument; the loop later calls
		// update() on it.
		nbp.runOnce(1000);
		
		ubp = new UPnPBanwidthPerformer(Main.getInterfaceName(), "UPnP BW");
		ubp.runOnce(1000);
		
		updater = new UpdaterV2(LOGGER);
		
		if( !Main.SKIP_UPDATE_UI_RULES )
			updater.run();
		
		// Startup continues even if no valid rule or UI file was found; the failure is only
		// logged.
		if( !updater.isReady() || !updater.haveValidFile() ) {
			LOGGER.severe("Updater failed to find a working set of rules/UI.");
		}
		
		// The class loader is built from the jar path for the configured inference version, so it
		// depends on the updater having resolved that path.
		dasuClassloader = new DasuClassLoader(getClass().getClassLoader(),
				updater.getJarPath(DasuConfiguration.getInstance().getInferenceVersion()));
		
		Main.createThread("DasuAMCoordinator", AMCoordinatorV2.getInstance());
		
		LOGGER.info("DEBUG: DasuManager.class: initializing facts");
		
		// The facts are created before the engine, and the loop below adds new entries to them.
		systemFact = new FactMeasurementSystem(new NetstatSystemStats());
		localPeerFact = new FactMeasurementLpsd(new DynamicLocalPeerStat(Util.currentGMTTime()));
		localNetworkFact = new FactMeasurementUPnP(new UPnPSystemStats());
		
		LOGGER.info("DEBUG: DasuManager.class: starting rule engine");
		
		// initialize rule engines
		try {
			engine = new RuleEngine(SourceType.RE);
			// A daemon thread does not keep the JVM alive on its own.
			engine.setDaemon(true);
			engine.initialize();
			
			int wait = 0;
			
			// wait up to two minutes for the coordinator to come up
			while(true) {
				
				if( AMCoordinatorV2.isActive() ) {
					
					// Starts the engine thread only if initialization succeeded and the thread is
					// not already running.
					if( !engine.isAlive() && engine.isInitialized() ) {
						engine.start();
					}
					
					if( Main.DEBUG ) {
						profiler = new Profiler();
						engine.profile(profiler);
						AMCoordinatorV2.profile(profiler);
					}
					
					break;
				}
				
				Thread.sleep(2000);
				
				LOGGER.info("DYNAMIC: AMC hasn't started, waiting...");
				
				wait += 2;
				
				// Polls every 2 seconds, adding 2 to the counter each time. The check fails once
				// the counter reaches 122, after 61 polls, and the plugin is then unloaded without
				// entering the loop.
				if( wait > 120 ) {
					LOGGER.severe("The AMC never started... waiting 2 minutes! unloading Dasu!!");
					Main.dasuUnload();
					return;
				}
			}
		
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		LOGGER.info("DEBUG: started rule engine");
		
		pi.getUtilities().createThread("DasuCronScheduler",
				DasuCronScheduler.getInstance());
		
		startMessageManager();
		
		if( DasuConfiguration.getInstance().isRunExperiments() ) {
			if( !USE_SIMULATION_V2 ){
		
				AMETJVMStartTimer = Main.createTimer("DasuAMEJVMTimer");
				Integer AMECheckupInterval = DasuConfiguration.getInstance().getAMECheckupInterval();
				
				// Debug mode shortens the AME checkup period to 15 seconds.
				if( Main.AME_DEBUG_SKIP_DOWNLOAD ) AMECheckupInterval = 15;
				
				LOGGER.info("AME: Starting AMEManager after " + AMECheckupInterval + 
						" seconds..." + new Date());
				
				// The period is configured in seconds and converted to milliseconds. Ticks during
				// shutdown are skipped.
				AMETJVMStartTimer.addPeriodicEvent(AMECheckupInterval * 1000, new ITimerEventPerformer() {
			    	 public void perform(ITimerEvent event) {
			    		 if( !Main.isShuttingDown() )
			    			 getInstance().startAME();
			    	 }
				});
			}
			else {
				LOGGER.info("SIMULATOR: ActiveMeasurement Engine halted due to SIMULATION mode!!\n\n");
			}
		}
		
		PersistentDataDumpTimer = Main.createTimer("DasuPersistentDataDumpTimer");
		
		// Saves persistent data every flush interval, given in seconds, as well as at stop().
		PersistentDataDumpTimer.addPeriodicEvent(
				DasuConfiguration.getInstance().getDbStaticFlushInterval() * 1000, new ITimerEventPerformer() {
		    	 public void perform(ITimerEvent event) {
		    		 if( !Main.isShuttingDown() )
		    			 getInstance().writePersistentData();
		    	 }
			});
		
		// Set only after the engine, timers and cron scheduler are running.
		isInitialized = true;
			
		Main.logPlugin("Inference engine enabled...");	
		
		dlm = new DownloadMonitor(engine);
		
		rm = new ResetMonitor(dlm);
		// The reset monitor wraps dlm, so dlm must be created first.
		rm.runOnce("Netstat Reset Monitor", 1000);
		
		launchConfigurationChangeListener();
		
		boolean again = false;
		
		// Each outer pass advances the simulator by one tick and loads that tick's events. Outside
		// replay mode the inner do-while runs exactly once per pass.
		while( isActive ) {
			
			if( USE_SIMULATION_V2 ){
				interferenceSimulator.increaseTick();
				interferenceSimulator.iterGetNextTickEvents();
			}
			
			do {
				if( USE_SIMULATION_V2 )
					interferenceSimulator.iterNext();
			
				rm.update();
				nbp.update();
				ubp.update();
				
				if( engine != null ) {
					
					dlm.updateFacts();
					// A sample with an upload rate of -1 is ignored.
					DynamicLocalPeerStat dlps = new DynamicLocalPeerStat(Util.currentGMTTime());
					
					if( dlps.uploadRate != -1 ) {
						localPeerFact.addEntry(dlps);
						engine.addFact(localPeerFact);
					}
					
					NetstatSystemStats nss = new NetstatSystemStats();
					
					// only add netstat samples that are new
					if( nss.timeRecorded != -1 &&
							(systemFact.entryList.size() == 0 ||
									(systemFact.entryList.size() > 0 &&
										systemFact.entryList.getLast().timeRecorded !=
											nss.timeRecorded)) ) {
						systemFact.addEntry(nss);
						engine.addFact(systemFact);
					}
					
					UPnPSystemStats uss = new UPnPSystemStats();
					
					if( uss.timeRecorded != -1 ) {
						localNetworkFact.addEntry(uss);
						engine.addFact(localNetworkFact);
					}
				}
				
				LOGGER.info("DEBUG: DasuManager: sleeping for " + 
				sleepInterval + " seconds...");
				
				if( USE_SIMULATION_V2 )
					LOGGER.info("SIMULATOR: DasuManager.class: BEFOREHALT: " + 
							new Date(Util.currentTimeMillis()) + 
							" eventQueue.size(): " + 
							interferenceSimulator.eventQueue.size());
				
				synchronized(halt) {
					try {
						// The wait is skipped while replay events remain for this tick, so those
						// events run back to back. stop() clears isActive and notifies halt, which
						// ends the wait early.
						if( isActive && !again ) {
							// Outside debug mode it waits sleepInterval seconds; in debug mode it
							// waits a fixed 5 seconds.
							if( !Main.DEBUG )
								halt.wait(sleepInterval * 1000);
							else {
								LOGGER.info("STOP: halting...");
								halt.wait(5000);
								LOGGER.info("STOP: halting done...");
							}
						}
					}
					catch(InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				if( USE_SIMULATION_V2 )
					LOGGER.info("SIMULATOR: DasuManager.class: AFTERHALT: " + 
							new Date(System.currentTimeMillis()) + 
							" eventQueue.size(): " + 
							interferenceSimulator.eventQueue.size());
				
				if( USE_SIMULATION_V2 ){
					// May block here until the replay is no longer paused.
					checkPausedSimulation();
					// Repeats the inner loop without sleeping while the simulator still has events
					// for this tick.
					if( interferenceSimulator.iterHasNext() )
						again = true;
					else
						again = false;
				}
				
				if( yieldInterval != -1 ) {
					try {
						// The yield pause adds to the halt wait; it does not replace it.
						Thread.sleep(yieldInterval);
					}
					catch(InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				if( Main.DEBUG ) {
					printDebug();
					LOGGER.info("#######\nPERSISTENT: " + DasuData.getInstance().values + "\n########");
				}
				
			} while(again);
		}
		LOGGER.info("STOP: Adios...");
	}
	
	/**
	 * Blocks the loop, polling once a second, while the play command is "pause". A "step" command
	 * lets one iteration through, then sets the command back to "pause".
	 */
	private void checkPausedSimulation() {
		
		String command = null;
		
		if( (command = (String)DasuData.getInstance().get("simulator.play.command")) != null ) {
			
			while( command != null && command.equals("pause") ) {
			
				try {
					LOGGER.info("SIMULATOR: DasuManager.class: paused!");
					Thread.sleep(1000);
				}
				catch(InterruptedException e) {
					e.printStackTrace();
				}
			
				command = (String)DasuData.getInstance().get("simulator.play.command");
			}
		
			// a single step runs one iteration and pauses again
			if( command != null && command.equals("step") ) {
				DasuData.getInstance().update("simulator.play.command", "pause");
			}
		}

	}
	
	public boolean isRunning() {
		return isActive;
	}
	
	
	/**
	 * Clears the active flag and wakes the loop, then stops the other components. Persistent data
	 * is saved early, before the coordinator and engine are stopped.
	 */
	public void stop() {
		LOGGER.info("STOP: initiating DasuManager unload...");
		isActive = false;
		synchronized(halt) {
			// Wakes one thread waiting on halt, which is the run loop when it is sleeping.
			halt.notify();
			LOGGER.info("STOP: halting keeps going now!");
		}
		
		if( nbp != null )
			nbp.stop();
		if( ubp != null )
			ubp.stop();
		
		if( Main.DEBUG && profiler != null ) {
			
			profiler.stop();
			
		}
	
		writePersistentData();
		DasuCronScheduler.getInstance().stop();
		
		stopMessageManager();
		stopAME();
		if( AMCoordinatorV2.isActive() )
			AMCoordinatorV2.stop();
		
		if( ResourceProfiler.getInstance().isActive() ) {
			LOGGER.info("STOP: Stopping ResourceProfiler");
			ResourceProfiler.getInstance().stop();
		}
		
		LOGGER.info("STOP: Stopping rule engines");
		
		if( engine != null && engine.isAlive() )
			engine.stopEngine();
		
		LOGGER.info("STOP: Destryoing timers...");
		
		if( dlm != null )
			dlm.remove();
		
		if( rm != null )
			rm.destroy();
		if( AMETJVMStartTimer != null )
			AMETJVMStartTimer.destroy();
		
		if( tickTimer != null )
			tickTimer.destroy();
		
		if( PersistentDataDumpTimer != null )
			PersistentDataDumpTimer.destroy();
		
		// Detaches every listener registered by launchConfigurationChangeListener.
		for(String param : COConfigurationListeners.keySet()) 
			COConfigurationManager.removeParameterListener(param, COConfigurationListeners.get(param));
		
		Main.logPlugin("Inference engine disabled...");
		
		try {
			finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		LOGGER.info("STOP: DasuManager: Buh-bye");
	}
	
	
	/**
	 * Copies each key listed in DasuData.persistentKeys that has a live value into UIValues, then
	 * serializes the whole object to the per-AS file. Called by the dump timer and by stop().
	 */
	public void writePersistentData() {
		
		synchronized(persistentDataManager){
		
			// Keys marked persistent but with no current value keep whatever UIValues already
			// holds.
			Iterator<String> iter = DasuData.persistentKeys.iterator();
			
			while(iter.hasNext()) {
				String key = iter.next();
				if( DasuData.values.containsKey(key) )
					persistentDataManager.UIValues.put(key, DasuData.values.get(key));
			}
		
			if( Main.DEBUG ) {
				StringBuilder sb = new StringBuilder();
				sb.append("SERIALIZING: dbQueue " + persistentDataManager.getDbQueue().size() + "\n");
				sb.append("SERIALIZING: reportableFacts " + persistentDataManager.getReportableFacts().size() + "\n");
				
				for(String s : persistentDataManager.getReports().keySet()) {
					sb.append("SERIALIZING: reports " + s + " "
							+ persistentDataManager.getReports().get(s).getJSONList().size() + "\n");
				}
			
				for(Long l : persistentDataManager.getDbIdMaps().keySet()) {
					sb.append("SERIALIZING: dbIdMaps " + new Date(l) + " "
							+ persistentDataManager.getDbIdMaps().get(l) + "\n");
				}
			
				for(String s : persistentDataManager.getBaos().keySet()) {
					sb.append("SERIALIZING: baos " + s + " "
							+ persistentDataManager.getBaos().get(s).length + "\n");
				}
			
				LOGGER.info(sb.toString());
			}
			
			LOGGER.info("SERIALIZING: serializing persistent data...");
			// Written while the lock is held, so the loop's UI-value transfer in run() cannot
			// overlap a save.
			Main.saveObject(persistentDataManager, persistentDataFileName);
		
		}
	}
	
	/**
	 * Seeds the table with the default server under key 1, then adds weighted entries from the
	 * downloaded list. The default is dropped if other servers exist and key 1 still maps to it.
	 */
	public void getDasuServerList() {
		
		// If no downloaded entry has key 1, this keeps a threshold that covers every possible
		// random draw.
		DasuUrls.put((double)1, DEFAULT_DASU_URL);
		
		if( DASU_SKIP_SERVER_SWITCH )
			return;
		
		Properties servers = Main.downloadFromURL(System.getProperty("dasu.server.list.url",
				"http://dasu-server.example/dasu_v4/ws/servers-list.dat"),
				30 * 1000);
		
		// each entry is "url;weight"
		for(Map.Entry<Object, Object> ent : servers.entrySet()) {
			try {
				// The second field becomes the key. Two entries with the same weight overwrite
				// each other, and a malformed entry is printed and skipped.
				String pair[] = ((String)ent.getValue()).split(";");
				DasuUrls.put(Double.parseDouble(pair[1]), pair[0]);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		if( DasuUrls.size() > 1 && 
				DasuUrls.get((double)1).equals(DEFAULT_DASU_URL) )
			DasuUrls.remove((double)1);
		
		// pick the first server whose key is not below a random value
		double val = Main.getRandom().nextDouble();
		
		// Keys are visited in ascending order. With keys 0.3 for A and 1.0 for B, a draw of 0.5
		// selects B. If every key is below the draw, currentDasuUrl keeps the default.
		for(Map.Entry<Double, String> ent : DasuUrls.entrySet()) {
			
			if( val <= ent.getKey() ) { 
				currentDasuUrl = ent.getValue();
				break;
			}
		}
		
		LOGGER.info("CONFIG: DasuUrls: " + DasuUrls);
	}
	
	/**
	 * Picks uniformly among the stored servers, ignoring their weights. With one entry or none it
	 * returns the current URL.
	 */
	public String getNewRandomDasuUrl() {
		if( DasuUrls.size() <= 1 )
			return currentDasuUrl;
		Random random = new Random();
		double index = DasuUrls.keySet().toArray(
				new Double[DasuUrls.size()])[random.nextInt(DasuUrls.size())];
		return DasuUrls.get(index);
	}
	
	/**
	 * Null outside replay mode until startSimulation has run.
	 */
	public InterferenceSimulatorV3 getSimulator() {
		return interferenceSimulator;
	}

}
