package edu.melvatix.dasu.measurement;

import com.googlecode.transloader.ObjectWrapper;
import com.googlecode.transloader.Transloader;

import org.json.JSONObject;
import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.FactProbeResult;
import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.drools.FactTestResult;
import edu.melvatix.dasu.drools.FactUpnpTestResult;
import edu.melvatix.dasu.drools.ReportableFact;
import edu.melvatix.dasu.drools.RuleBasedEngineInterface;
import edu.melvatix.dasu.measurement.ame.AMEManager;
import edu.melvatix.dasu.measurement.scheduler.LimitedQuotaQueue;
import edu.melvatix.dasu.measurement.scheduler.Scheduler;
import edu.melvatix.dasu.measurement.scheduler.UnlimitedQueue;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.tasks.TestTask;
import edu.melvatix.dasu.measurement.tests.AzureusSpeedTest;
import edu.melvatix.dasu.measurement.tests.AzureusUpnpTest;
import edu.melvatix.dasu.measurement.tests.DasuPortThrottlingTest;
import edu.melvatix.dasu.measurement.types.AlternateType;
import edu.melvatix.dasu.measurement.types.CronjobType;
import edu.melvatix.dasu.measurement.types.EventTypeInterface;
import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.measurement.types.TaskType;
import edu.melvatix.dasu.measurement.types.TestType;
import edu.melvatix.dasu.measurement.types.TimeType;
import edu.melvatix.dasu.profilers.Profiler;
import edu.melvatix.dasu.signal.holders.HistoricSignalHolder;
import edu.melvatix.dasu.signal.holders.SessionSignalHolder;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.timer.CronjobEntry;
import edu.melvatix.dasu.timer.DasuCronScheduler;
import edu.melvatix.dasu.timer.DasuMessageManager;
import edu.melvatix.dasu.timer.ITimer;
import edu.melvatix.dasu.timer.ITimerEvent;
import edu.melvatix.dasu.timer.ITimerEventPerformer;
import edu.melvatix.dasu.util.HashMapCache;
import edu.melvatix.dasu.util.Pair;
import edu.melvatix.dasu.util.Util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.logging.Logger;

import org.gudy.azureus2.core3.util.AEThread;
import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.download.DownloadException;
import org.gudy.azureus2.plugins.download.DownloadManager;
import org.gudy.azureus2.plugins.torrent.Torrent;
import org.gudy.azureus2.plugins.torrent.TorrentDownloader;
import org.gudy.azureus2.plugins.torrent.TorrentException;
import org.gudy.azureus2.plugins.torrent.TorrentManager;

/**
 * 
 * This is the main coordinating interface for all active measurements, whether initiated from the RE
 * module, or triggered from the server. <br>
 * <br>
 * the performing active measurement tasks (probes) is the responsibility of {@link DasuProbeModule}. {@link AMCoordinatorV2} primarily manages
 * the dispatch of tests and probes. There are two types of probes AME initiated and RE initiated. AME initiated probes are separated from RE
 * probes. The RE probes assert the computed facts {@link ReportableFact} and AME probes are communicated to the server. Also, AME
 * initiated probes are subject to a limit on the number of active measurements.
 * 
 */
public class AMCoordinatorV2 implements Runnable {
	
	/** The LOGGER. */
	private static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
	
	/** Determines if the thread has to be active or not, setting this value to <b>FALSE</b> prompts the AMCoordinator to "gracefully" exit */
	private static boolean active = false;
	
	/** Paused status */
	private static boolean pause = false;
	
	/** The self instance. */
	private static AMCoordinatorV2 self = null;
	
	/** The sleep interval is provided by Dasu Config and is actually just a fail safe condition to ensure the thread wakes up and does some work. */
	private static int sleepInterval = -1;
	
	/**
	 * Probe modules maps and makes available a reference to the ProbeTable where IDs can be used to communicate with active measurement
	 * modules
	 */
	private static Hashtable<ProbeType, DasuProbeModule> probeModules = null;
	
	/**
	 * Only one test can be launched at the same time. <br>
	 * <br>
	 * testQueue is a simple non-persistent queue of {@link TestTask} entries waiting to be launched.
	 */
	private static BlockingQueue<TestTask> testQueue = null;
	
	/** The lookup table for test results. */
	public static Hashtable<Long, FactTestResult> testResultTable = null;
	
	/** The dispatched tests that were launched and awaiting the completion of execution */
	private static Hashtable<TestType, SourceType> dispatchedTests = null;
	
	private static int shortTermInterval = 1;
	private static ITimer hourlyHistoryUpdaterTimer;
	
	/** This table maintains the recent history of SUCCESSFUL tests */
	private static LinkedHashMap<Pair<TestType, String>, Long> shortTermTestHistory = null;
	private static Hashtable<TestType, Integer> shortTermTestTally = null;
	private static LinkedHashMap<TestType, Pair<String, Long>> temporaryShortTermTestHistory = new LinkedHashMap<TestType, Pair<String, Long>>();
	private static Hashtable<TestType, Integer> hourlyTestTally = null;
	
	/** The priority probe task queue tracks all the pending probes requested by the RE */
	private static BlockingQueue<ProbeType> REProbeTaskQueue = null;
	
	/** The Active measurement events. */
	public static PriorityBlockingQueue<Pair<Long, EventTypeInterface>> events = null;
	
	/** dispatchedEvents of probes, keeps track of all the active measurement tasks that are still underway */
	private static Hashtable<Pair<ProbeType, String>, SourceType> dispatchedEvents = null;
	
	/** A simple history log of tasks */
	private static HashMapCache<Integer, Long> taskLogHistory = null;
	
	/** The torrents that were stopped for an NDT probe and have to be restarted afterwards */
	private static LinkedList<Download> activeTorrents = new LinkedList<Download>();
	
	/** The historic samples hash. */
	private static Hashtable<String, HistoricSignalHolder> historicSamples = null;
	
	/** The samples hash. */
	private static Hashtable<String, SessionSignalHolder> sessionSamples = new Hashtable<String, SessionSignalHolder>();
	
	/** A list of probe schedulers. These interfaces coordinate fine tune access. */
	private static HashMap<ProbeType, Scheduler> probeSchedulers = new HashMap<ProbeType, Scheduler>();
	
	private static Scheduler getScheduler(ProbeType pt) {
		if (pt == null) {
			return null;
		}
		
		// One scheduler is created lazily per probe type. RE requests go to an unbounded queue.
		// Every other source shares a quota queue limited by the probe type's per-minute and
		// per-hour maxima.
		if (!probeSchedulers.containsKey(pt)) {
			Scheduler s = new Scheduler();
			// for requests from RE
			s.addQueue(SourceType.RE.toString(), new UnlimitedQueue());
			// for requests from every other source
			s.addQueue("not-RE", new LimitedQuotaQueue(pt.getMaxPerMin(), pt.getMaxPerHour()));
			probeSchedulers.put(pt, s);
		}
		return probeSchedulers.get(pt);
	}
	
	/**
	 * The returned names must equal the queue names registered in getScheduler.
	 */
	private static String getSchedulerQueue(ProbeTask pt) {
		if (pt.sourceType == SourceType.RE) {
			return SourceType.RE.toString();
		} else {
			return "not-RE";
		}
	}
	
	/** Profiler gathers data about various Probe modules utility and frequency of operations. */
	public static Profiler profiler = null;
	
	/** Starts up the {@link AMCoordinatorV2} */
	private AMCoordinatorV2() {
		
		if (Main.DEBUG) {
			LOGGER.info("DEBUG: AMCoordinator.class: startDasuAmModules()");
		}
		
		sleepInterval = DasuConfiguration.getInstance().getAMCSleepInterval();
		
		/**
		 * The short term test history is based on how many test of that type were launched in the past shortTermInterval minutes
		 */
		shortTermTestHistory = DasuManager.getPersistentDataManager().getShortTermTestHistory();
		
		shortTermTestTally = DasuManager.getPersistentDataManager().getShortTermTestTally();
		
		/** Hourly tally resets every hour */
		hourlyTestTally = DasuManager.getPersistentDataManager().getHourlyTestTally();
		
		/** taskLogHistory that keeps track of previous tasks */
		taskLogHistory = DasuManager.getPersistentDataManager().getTaskLogHistory();
		
		historicSamples = DasuManager.getPersistentDataManager().getHistoricSamplesV2();
	}
	
	/**
	 * Returns the instance of the {@link AMCoordinatorV2}
	 */
	public static AMCoordinatorV2 getInstance() {
		if (self == null)
			self = new AMCoordinatorV2();
		
		return self;
	}
	
	/** Enforces profiling for active measurement */
	public static void profile(Profiler p) {
		profiler = p;
	}
	
	/**
	 * This is for persistent test history (on disk), which is consulted while deciding if sufficient time has elapsed before launching the
	 * same test again.
	 */
	private static void initializeProbeLimits() {
		
		// initialize tally hashes
		for (TestType t : TestType.values()) {
			if (!shortTermTestTally.containsKey(t)) {
				shortTermTestTally.put(t, 0);
				hourlyTestTally.put(t, 0);
			}
		}
		
		launchHourlyProbeHistoryUpdater();
	}
	
	/** Prepares the probes and various histories and initializes them from previous history. */
	private static void initialize() {
		
		// The collections are created before the modules start, because startDasuAmModules fills
		// probeModules.
		probeModules = new Hashtable<ProbeType, DasuProbeModule>();
		
		// Initializes the test queue
		testQueue = new LinkedBlockingQueue<TestTask>();
		
		// Initializes the test tracker
		testResultTable = new Hashtable<Long, FactTestResult>();
		
		// Initializes the watchdog dispatchedTest
		dispatchedTests = new Hashtable<TestType, SourceType>();
		
		// Initializes the probe task queue
		REProbeTaskQueue = new LinkedBlockingQueue<ProbeType>();
		
		// Initializes the events tracker, priority concurrent queue implementation, which
		// dasu probe modules and testers assert events to
		events = new PriorityBlockingQueue<Pair<Long, EventTypeInterface>>();
		
		// Initializes the watchdog dispatchedEvents
		dispatchedEvents = new Hashtable<Pair<ProbeType, String>, SourceType>();
		
		try {
			startDasuAmModules();
			
			initializeProbeLimits();
			
		} catch (Exception e) {
			LOGGER.severe("DYNAMIC: Probe Modules could no be loaded.. abort loading dasu...");
			Main.dasuUnload();
		}
		
		setActive(true);
	}
	
	/** Loads and starts the probe modules listed in the probe module properties */
	private static void startDasuAmModules() throws IOException {
		
		// keeps a list of all probe module properties to be loaded at startup
		Properties map = DasuConfiguration.getInstance().getProbeModulesProperties();
		// With no configured entries, the bundled probe.modules.properties resource is loaded
		// instead.
		if (map.size() == 0) {
			map.load(DasuManager.getDasuClassLoader().getResourceAsStream(DasuConfiguration.PROBE_MODULES_PROPERTIES));
		}
		
		try {
			ClassLoader cl = DasuManager.getDasuClassLoader();
			
			// We initialize all / any probe modules listed in the Enumeration
			for (ProbeType pt : ProbeType.values()) {
				try {
					
					// Each key is a ProbeType name and its value the class to load through the
					// Dasu class loader. A failure for one type is printed, and the remaining
					// types still load.
					if (map.containsKey(pt.toString())) {
						LOGGER.info("DYNAMIC: adding: " + map.getProperty(pt.toString()));
						
						probeModules.put(pt, (DasuProbeModule) cl.loadClass(map.getProperty(pt.toString())).newInstance());
						
						if (!probeModules.get(pt).isAlive()) {
							probeModules.get(pt).start();
							LOGGER.info("DYNAMIC: starting: " + map.getProperty(pt.toString()) + " version: "
									+ probeModules.get(pt).getVersion());
						}
						
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					continue;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops all running probe modules.
	 */
	private static void stopDasuAmModules() {
		// We stop all / any probe modules listed in the Enumeration
		for (ProbeType pt : ProbeType.values()) {
			if (probeModules != null && probeModules.get(pt) != null && probeModules.get(pt).isAlive()) {
				// An NDT module that is not idle in TIMED_WAITING is interrupted before stopModule
				// is called.
				if (pt.equals(ProbeType.NDT) && !probeModules.get(pt).getState().equals(Thread.State.TIMED_WAITING)) {
					// very special condition
					probeModules.get(pt).interrupt();
				}
				
				LOGGER.info("STOP: " + pt + " " + probeModules.get(pt).getName());
				probeModules.get(pt).stopModule();
			} else
				continue;
		}
	}
	
	/**
	 * Handles a request to add "test type" tasks to a queue until they can be processed. These tests are for the moment {SPEED TEST like
	 * PORT THROTLTLING, UPNP, or SPEED TEST} Note: Only one test can be run at a time, though no guarantees.
	 * 
	 * @param testType
	 *            , the {@link TestType} of the test task
	 * @return boolean indicating whether the probe was added to the queue.
	 */
	public static boolean addTestTask(TestType testType) {
		return addTestTask(testType, SourceType.RE, null);
	}
	
	/** Enables adding a new task to the TestQueue with parameters specified at runtime as an Object array */
	public static boolean addTestTask(TestType testType, Object[] params) {
		return addTestTask(testType, SourceType.RE, params);
	}
	
	/** Add a new test task to the queue with 1 parameter specified at the runtime */
	public static boolean addTestTask(TestType testType, Object param) {
		return addTestTask(testType, SourceType.RE, new Object[] { param });
	}
	
	/** Queue a test task, using a SourceType and specify parameters as an Object array */
	public static boolean addTestTask(TestType testType, SourceType sourceType, Object[] params) {
		// Expired entries are pruned first so the short-term tally reflects only the current
		// window.
		updateTestHistory();
		
		// upnp and port seeding tests are not subject to the speed test switch
		if (!testType.equals(TestType.AZUREUS_UPNP) && !testType.equals(TestType.FORCE_SEEDING_THROUGH_PORT))
			if (!DasuConfiguration.getInstance().isEnableAzureusSpeedTest()) {
				LOGGER.info("DROP: Azureus Speed test disabled at this time...");
				return false;
			}
		
		// Only non-RE sources are checked against the tallies here, while launchTest checks every
		// source. The short-term limit is maxPerMin times shortTermInterval, e.g. 2 per minute
		// over 1 minute allows 2.
		if (sourceType != SourceType.RE) {
			// Can only run a test if the history store will allow for it...
			if (shortTermTestTally.get(testType) >= testType.getMaxPerMin() * shortTermInterval
					|| hourlyTestTally.get(testType) >= testType.getMaxPerHour()) {
				LOGGER.info("DROP: Too many tests of type " + testType + ", try again later... " + "ShortTerm: "
						+ shortTermTestTally.get(testType) + " hourly: " + hourlyTestTally.get(testType));
				return false;
			}
		}
		
		// the port seeding test has no default port, so it is refused without its parameters
		if (params == null && testType.equals(TestType.FORCE_SEEDING_THROUGH_PORT))
			return false;
		
		if (params != null) {
			return testQueue.add(new TestTask(testType, params, sourceType));
		} else {
			return testQueue.add(new TestTask(testType, sourceType));
		}
	}
	
	/** Add a new probe task to the queue */
	public static boolean addProbeTask(ProbeTask pt) {
		
		if (pt == null)
			return false;
		
		Scheduler s = getScheduler(pt.probeType);
		if (s == null) {
			LOGGER.severe("Queue does not exist " + pt.probeType);
			return false;
		}
		
		if (Main.DEBUG) {
			StringBuilder sb = new StringBuilder();
			for (ProbeType p : probeSchedulers.keySet()) {
				sb.append("AMC: " + p + " " + getScheduler(p).size() + " " + probeModules.get(p).getState() + "\n");
			}
			LOGGER.info(sb.toString());
		}
		
		// A task whose endTime has already passed Util.currentDasuTime() is rejected without being
		// queued; an endTime of 0 or less sets no end.
		if (pt.endTime > 0 && pt.endTime < Util.currentDasuTime())
			return false;
		
		boolean success = s.push(getSchedulerQueue(pt), pt);
		
		if (profiler != null)
			if (success)
				profiler.probeQueued(pt);
			else
				profiler.probeDenied(pt);
		
		// A priority of -1 marks an AME request. No probe module posts a result for it, so a
		// synthetic RE_REQUEST event is queued to make run() call processAMRequest. Its key is one
		// million below the current head's key (head 5,000,000 gives 4,000,000). With an empty
		// queue the key is System.nanoTime().
		if (pt.priority == -1) {
			// AME request, fake a processing event
			
			synchronized (events) {
				Long id = System.nanoTime();
				if (events.size() != 0) {
					id = events.peek().getKey() - 1000000L;
				}
				events.add(new Pair<Long, EventTypeInterface>(id, AlternateType.RE_REQUEST));
				// Wakes run(), which may be blocked in events.wait() for up to sleepInterval
				// seconds.
				events.notifyAll();
			}
		}
		
		return success;
	}
	
	@SuppressWarnings("unchecked")
	private static boolean validateProbe(String ip, ProbeType pt) {
		
		// NDT probes need either a known server or an explicit address
		if (pt.equals(ProbeType.NDT) || pt.equals(ProbeType.NDT2)) {
			LinkedList<String> servers = new LinkedList<String>();
			
			// If the reflective getServers call fails, the list stays empty, so an explicit
			// address is then required.
			try {
				servers = (LinkedList<String>) probeModules.get(pt).getClass().getMethod("getServers").invoke(probeModules.get(pt));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (servers.size() == 0 && ip == null) {
				LOGGER.info("DYNAMIC: Invalid server name " + ip);
				return false;
			}
		}
		return true;
	}
	
	// same as the below, but set the source type
	public static boolean addLowPriorityProbe(String ip, ProbeType pt, SourceType st) {
		if (validateProbe(ip, pt) == false)
			return false;
		
		// Create a new ProbeTask
		ArrayList<String> ipList = new ArrayList<String>();
		ipList.add(ip);
		ProbeTask task = new ProbeTask(-1, -1, (long) 0, (long) 0, ipList, pt, TaskType.BULK, st);
		
		task.sourceType = st;
		
		// Add the probe task to the queue
		return addProbeTask(task);
	}
	
	public static boolean addPriorityProbe(String ip, ProbeType pt) {
		return addPriorityProbe(ip, pt, null);
	}
	
	public static boolean addPriorityProbe(String ip, ProbeType pt, String target) {
		LOGGER.info("AMC: probe " + ip + " " + pt + " " + target);
		if (validateProbe(ip, pt) == false) {
			LOGGER.info("DYNAMIC: probe could not be validated " + ip + " " + pt);
			return false;
		}
		
		// Create a new ProbeTask
		ArrayList<String> ipList = new ArrayList<String>();
		ipList.add(ip);
		ProbeTask task = new ProbeTask(-1, -1, (long) 0, (long) 0, ipList, pt, TaskType.BULK, SourceType.RE);
		task.setTarget(target);
		
		// Add the probe task to the queue
		return addPriorityProbe(task);
	}
	
	/**
	 * Handles a request to add "Probe type" tasks to a queue until they can be processed. These requests are initiated by an external
	 * module like Dasu RE module.
	 * 
	 * @param task
	 *            , the task specification and parameters for this probe
	 * @return boolean indicating whether the probe was added to the queue.
	 */
	public static boolean addPriorityProbe(ProbeTask task) {
		boolean ret = false;
		// Always overrides the caller's source, so the task goes to the unbounded RE scheduler
		// queue.
		task.sourceType = SourceType.RE;
		
		// register the probe type in the RE probe queue, and drop it again if the task is rejected
		if (REProbeTaskQueue != null) {
			
			REProbeTaskQueue.add(task.probeType);
			
			// Add the probe task to the queue
			ret = addProbeTask(task);
			
			if (!ret)
				REProbeTaskQueue.remove(task.probeType);
		}
		
		return ret;
	}
	
	@SuppressWarnings("unchecked")
	private static ProbeTask.ProbeSubTask popProbeSubTask(ProbeType pt) {
		
		PriorityBlockingQueue<Pair<Long, ProbeTask>> taskQueue = null;
		
		ProbeTask.ProbeSubTask ret = null;
		Pair<Long, ProbeTask> firstTask = null;
		
		// a head task whose end time is not before the current time is thrown away
		firstTask = taskQueue.peek();
		// Tasks with taskId -1 or key -1 skip the time-window checks entirely.
		while (firstTask != null
				&& ( (firstTask.getValue().taskId != -1) && (firstTask.getKey().longValue() != -1))) {
			if (firstTask.getValue().endTime >= Util.currentDasuTime()) {
				taskQueue.poll();
				firstTask = null;
			} else {
				if (firstTask.getValue().startTime >= Util.currentDasuTime()) {
					continue;
				}
				firstTask = null;
			}
			break;
		}
		if (firstTask != null) {
			ProbeTask task = firstTask.getValue();
			
			if (task.ipsToProbe.size() == 0) {
				// don't do anything
				taskQueue.poll();
			} else {
				// check to see if (probeType, ip) is round robin dispatched
				if (!dispatchedEvents.keySet().contains(new Pair(firstTask.getValue().probeType, firstTask.getValue().ipsToProbe.get(0)))) {
					// Each sub-task carries one address. The parent is removed from the queue once
					// its address list is empty.
					ret = new ProbeTask.ProbeSubTask(task.ipsToProbe.remove(0), task.sourceType, task.taskId, task.params, task.target);
					ret.setParent(task);
					
					if (task.ipsToProbe.size() == 0) {
						taskQueue.poll();
					}
				}
			}
		}
		
		return ret;
	}
	
	private static void launchNDTProbe(ProbeType pt, ProbeTask.ProbeSubTask pst) {
		LOGGER.info("NDT: launching ndt...");
		
		if (profiler != null)
			profiler.probeScheduled(pst);
		
		// pause all other probe modules
		for (ProbeType pt_temp : probeModules.keySet()) {
			if (!pt_temp.equals(ProbeType.NDT) && !pt_temp.equals(ProbeType.NDT2)) {
				probeModules.get(pt_temp).setPause(true);
			}
		}
		
		int i = 0;
		boolean allPaused = true;
		
		// Polls up to 10 times with 2 s sleeps, so it waits roughly 20 s for every non-NDT module
		// to reach TIMED_WAITING.
		while (i++ < 10) {
			allPaused = true;
			for (ProbeType pt_t : probeModules.keySet()) {
				if (!pt_t.equals(ProbeType.NDT) && !pt_t.equals(ProbeType.NDT2)) {
					allPaused = allPaused && ( probeModules.get(pt_t).getState() == Thread.State.TIMED_WAITING);
				}
			}
			
			if (!allPaused) {
				
				if (Main.DEBUG)
					LOGGER.info("NDT: AMCoordinatorV2.class: Waiting for ProbeModules to pause...");
				
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else
				break;
		}
		
		// give up if the other modules did not pause within 20 seconds
		if (!allPaused) {
			LOGGER.info("NDT: Not every other probe modules paused within 20 seconds, aborting NDT...");
			
			for (ProbeType pt_t : probeModules.keySet()) {
				if (!pt_t.equals(ProbeType.NDT) && !pt_t.equals(ProbeType.NDT2)) {
					probeModules.get(pt_t).setPause(false);
				}
			}
			return;
		}
		
		// stop all active torrents
		if (pt.equals(ProbeType.NDT)) {
			
			if (Main.DEBUG) {
				LOGGER.info("NDT: AMCoordinatorV2.class: Temporarily stopping all (" + activeTorrents.size()
						+ ") active torrents");
			}
			stopActiveTorrents();
		}
		
		// add probe task to the watchdog, under the requested address: the module may replace it
		dispatchedEvents.put(new Pair(pt, pst.ipAddress == null ? "" : pst.ipAddress), pst.sourceType);
		
		// Start the NDT for real
		probeModules.get(pt).probe(pst);
	}
	
	private static void launchProbe(ProbeType pt) {
		
		if (pt == null)
			return;
		
		Scheduler s = getScheduler(pt);
		ProbeTask.ProbeSubTask pst = null;
		if (s == null)
			return;
		
		Integer skipped = 0;
		// At most s.size() rotations, so each queued sub-task is examined once per call. A
		// sub-task whose source has no AME engine runs without any limit. An AME sub-task that its
		// engine refuses is moved to the back.
		for (skipped = 0; skipped < s.size(); skipped++) {
			pst = s.peek();
			if (pst == null)
				break;
			if (!AMEManager.AMEngines.containsKey(pst.getSourceType()))
				break; // if it is not a AME initiated type,no limit
			if (AMEManager.AMEngines.get(pst.getSourceType()).schedulable(pst)) {
				break; // else, all we all good from the scheduling point of
				// view, break and run
			} else
				s.pollAndPushToBack(); // else, change the order
			LOGGER.info("AMC: skip!!!! " + pt + "\n\n\n\n\n");
			// Cleared so that if every AME sub-task was refused, nothing is launched on this pass.
			pst = null;
		}
		
		if (pst != null) {
			LOGGER.info("AMC: launch " + pt + " " + pst);
			// if the probe module is idle, dispatch a task and put it in the watch dog
			if (probeModules.get(pt).getState() == Thread.State.TIMED_WAITING) {
				
				// Taken from the scheduler only now, after the idle check, because the loop above
				// only peeked.
				pst = s.poll();
				
				if (pst != null) {
					
					if (profiler != null)
						profiler.probeScheduled(pst);
					
					// Special hack for traceroute
					if (pt.equals(ProbeType.TRACEROUTE) && pst.sourceType.equals(SourceType.NULL)) {
						try {
							probeModules.get(pt).getClass().getMethod("probeWithLowPriority", ProbeTask.ProbeSubTask.class)
							.invoke(probeModules.get(pt), pst);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// hack that has to be split out to a different structure
					else if (pt.equals(ProbeType.NDT) || pt.equals(ProbeType.NDT2)) {
						// Returns here because launchNDTProbe registers the watchdog entry itself.
						// When it aborts, the sub-task polled above is not requeued.
						launchNDTProbe(pt, pst);
						return;
					} else {
						// Start the probe for real
						probeModules.get(pt).probe(pst);
					}
					
					// add probe task to the watchdog
					dispatchedEvents.put(new Pair(pt, pst.ipAddress == null ? "" : pst.ipAddress), pst.sourceType);
				}
			} else {
				LOGGER.info("AMC: delay, probeModule not idle " + pt + " " + pst);
			}
		}
	}
	
	/** Retrieves a test from the queue and starts running using the appropriate DasuProbeModule */
	private void launchTest() {
		
		updateTestHistory();
		
		/*
		 * check to make sure if no test is already running, if so queue-up the test.
		 */
		if (dispatchedTests.size() == 0) {
			
			TestTask test = testQueue.poll();
			
			// Can only run a test if the history store will allow for it...
			if (shortTermTestTally.get(test.testType) >= test.testType.getMaxPerMin() * shortTermInterval
					|| hourlyTestTally.get(test.testType) >= test.testType.getMaxPerHour()) {
				// wait until next check...
				testQueue.add(test);
				LOGGER.info("RESOURCEPROFILER: WAIT: Too many tests of type " + test.testType
						+ ", wait for some time... " + "ShortTerm: " + shortTermTestTally.get(test.testType)
						+ " hourly: " + hourlyTestTally.get(test.testType));
			} else {
				// Let us register the test for historic purposes
				if (test.params != null) {
					// peek() records the first parameter without consuming it, because the switch
					// below pops it.
					appendToTemporaryTestHistory(test.testType, Integer.toString((Integer) test.params.peek()),
							Util.currentTimeMillis());
				} else {
					appendToTemporaryTestHistory(test.testType, null, Util.currentTimeMillis());
				}
				switch (test.testType) {
					case AZUREUS_UPNP:
						if (test.params != null)
							doUpnpTest((Integer) test.params.pop());
						else
							doUpnpTest();
						break;
					case FORCE_SEEDING_THROUGH_PORT:
						if (test.params != null && test.params.size() > 1)
							doForceSeedingThroughPort((Integer) test.params.pop(), (Integer) test.params.pop());
						else
							doForceSeedingThroughPort((Integer) test.params.pop());
						break;
					default:
						// there is (UL, UL_enc, DL, DL_enc) on this
						doSpeedTest(test.testType);
						break;
				}
				// claim that the test is running (dispatched)
				dispatchedTests.put(test.testType, test.sourceType);
			}
		}
	}
	
	public LinkedList<String> getProbeModules() {
		LinkedList<String> l = new LinkedList<String>();
		for (DasuProbeModule pm : probeModules.values()) {
			l.add(pm.getName());
		}
		return l;
	}
	
	@Override
	public void run() {
		
		// create our short and long term history
		initialize();
		
		// To stop this from spinning the processor, we have some quick and a
		// dirty solution, get initial probes out of the way
		try {
			// A fixed 5 s delay before the first pass.
			Thread.sleep(5000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		if (DasuManager.USE_SIMULATION_V2)
			LOGGER.info("SIMULATOR: AMCoordinatorV2.class: All AMC requests are being skipped dut to SIMULATION mode!!");
		
		while (isActive()) {
			try {
				LOGGER.fine("RESOURCEPROFILER: AMCoordinatorV2: hourlyTestTally: " + hourlyTestTally);
				LOGGER.fine("RESOURCEPROFILER: AMCoordinatorV2: shortTermTestTally: " + shortTermTestTally);
				LOGGER.fine("RESOURCEPROFILER: AMCoordinatorV2: shortTermTestHistory: " + shortTermTestHistory);
			} catch (Exception e) {
			}
			
			for (ProbeType p : probeModules.keySet()) {
				LOGGER.fine("RESOURCEPROFILER: AMCoordinatorV2: " + p + " " + probeModules.get(p).getState());
			}
			
			// a failing launch must not end this thread; no test is launched while an NDT probe is
			// dispatched, whose result is still waited for below
			if (!(testQueue.size() == 0) && !dispatchedNdt()) {
				try {
					launchTest();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// No probes are launched while one of the four Azureus speed tests is dispatched.
			if (!dispatchedSpeedTest() && !dispatchedNdt()) {
				for (ProbeType pt : probeModules.keySet()) {
					launchProbe(pt);
				}
			}
			
			try {
				if (Main.DEBUG) {
					LOGGER.info("DEBUG: AMCoordinatorV2: sleeping for " + sleepInterval + " seconds...");
				}
				
				Pair<Long, EventTypeInterface> event = null;
				
				// In simulation mode the loop always waits and never polls, so queued events are
				// never processed. Otherwise it waits only while active with nothing queued. The
				// timeout is sleepInterval seconds in milliseconds, e.g. 30 gives 30000 ms.
				synchronized (events) {
					if (  (isActive() && events.isEmpty()) || DasuManager.USE_SIMULATION_V2) {
						events.wait(sleepInterval * 1000);
					} else {
						event = events.poll();
					}
				}
				
				// check if we were notified to exit
				if (event != null) {
					// HALT is queued by stop(). Clearing the active flag ends the while loop after
					// this pass.
					if (event.getValue().equals(AlternateType.HALT))
						setActive(false);
					else {
						try {
							processEvent(event);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} // while active
		
		LOGGER.info("STOP: Adios...");
	}
	
	/**
	 * A simple process event routine to take care of management operations after should-be schedulable queue requests have been delay and
	 * scheduled active measurement requests.
	 * 
	 * @param event
	 *            , the event
	 */
	@SuppressWarnings("unchecked")
	private void processEvent(Pair<Long, EventTypeInterface> event) {
		if (event.getValue() instanceof ProbeType) { // push only the eventId
			processProbeModuleResult(event.getKey(), (ProbeType) event.getValue());
		} else if (event.getValue() instanceof TestType) { // push only the eventId
			processTestResult(event.getKey(), (TestType) event.getValue());
		}
		// process AME request
		else if (event.getValue() instanceof AlternateType) {
			// While a speed test or an NDT probe is dispatched, the AME request event is consumed
			// without polling REProbeTaskQueue; the queued task is launched by run() once it ends.
			if (!dispatchedSpeedTest() && !dispatchedNdt())
				processAMRequest(event.getKey());
		}
	}
	
	@SuppressWarnings("unchecked")
	private void processAMRequest(long eventId) {
		// NOTE: getting request from AME, start probing
		ProbeType pt = REProbeTaskQueue.poll();
		launchProbe(pt);
	}
	
	private static RuleBasedEngineInterface getEngine(SourceType source) {
		RuleBasedEngineInterface eng = null;
		// can be AME, RE, or something else
		if (source != null) {
			if (source.equals(SourceType.RE))
				eng = DasuManager.engine;
			// multiple AMEs not demultiplexed
			else if (!source.equals(SourceType.NULL))
				eng = AMEManager.rmiAMCoordinator;
		}
		return eng;
	}
	
	/** Stop AMC */
	public static void stop() {
		
		LOGGER.info("STOP: stopping AMCoordinaorV2...");
		
		// The flag change and the HALT event are made under the events lock that run() waits on,
		// so the waiting thread cannot miss the wake-up.
		synchronized (events) {
			setActive(false);
			events.add(new Pair<Long, EventTypeInterface>((long) 0, AlternateType.HALT));
			events.notify();
		}
		
		if (Main.DEBUG)
			LOGGER.info("STOP: Stopping dasu probe modules...");
		
		stopDasuAmModules();
		
		// The timer is created in initializeProbeLimits, so stop() expects initialize() to have
		// run.
		hourlyHistoryUpdaterTimer.destroy();
		
		// The next getInstance() builds a new instance, which reloads the maps from the persistent
		// data manager.
		self = null;
	}
	
	public static void addTorrentDownload() {
		DownloadManager dm;
		
		try {
			dm = Main.getPluginInterface().getDownloadManager();
			
			URL url = new URL(
			"http://dl.btjunkie.org/torrent/Redhat-Linux-Enterprise-5-Exclusive-DVD-ISO/40323d496af676894143463d5517b4d91f184964f068/download.torrent");
			TorrentManager tm = Main.getPluginInterface().getTorrentManager();
			TorrentDownloader tdlnd = tm.getURLDownloader(url);
			Torrent torrent = tdlnd.download();
			dm.addDownload(torrent);
			
			Download[] dlds = dm.getDownloads();
			
			if (Main.DEBUG) {
				for (Download d : dlds) {
					LOGGER.info("DEBUG: AMCoordinatorV2: " + d.getName());
				}
			}
			
		} catch (DownloadException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (TorrentException e) {
			e.printStackTrace();
		}
	}
	
	/** Launches a speed test once the modules are all cleared to test */
	static public void doSpeedTest(final TestType testType) {
		
		// wait a bit before launching
		try {
			// This 10 s sleep runs on the calling thread, which is the coordinator loop when
			// reached from launchTest. Only the test itself runs on a separate thread.
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		String explicit_path = System.getProperty("azureus.speed.test.challenge.jar.path", null);
		if (Main.DEBUG)
			LOGGER.info("DEBUG: AMCoordinatorV2: " + explicit_path);
		
		// Create a new thread to launch the speed test
		AEThread t = new AEThread("SpeedTest Performer") {
			@Override
			public void runSupport() {
				
				new AzureusSpeedTest().runTest(testType);
			}
		};
		
		// Priority 1 is Thread.MIN_PRIORITY. As a daemon thread, the test does not keep the JVM
		// alive.
		t.setPriority(Thread.MIN_PRIORITY);
		t.setDaemon(true);
		t.start();
		
	}
	
	/** Runs a UPnP test on the default port */
	static public void doUpnpTest() {
		doUpnpTest(12345);
	}
	
	/** Runs an UPNP test using the specified port number */
	static public void doUpnpTest(int portNumber) {
		
		try {
			// Sleeps 10 s and then runs the UPnP test synchronously on the calling thread.
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		new AzureusUpnpTest().runTest(portNumber);
	}
	
	static public void doForceSeedingThroughPort(long port) {
		new DasuPortThrottlingTest(port).start();
	}
	
	static public void doForceSeedingThroughPort(long port, int sleepInterval) {
		new DasuPortThrottlingTest(port, sleepInterval).start();
	}
	
	/**
	 * Assert a fact to a particular rule engine.
	 * 
	 * @param sourceType
	 *            the source type
	 * @param fact
	 *            the fact
	 */
	static public void assertToEngine(SourceType sourceType, FactTemplate fact) {
		if (Main.DEBUG)
			LOGGER.info("DEBUG: AMCoordinatorV2: Asserting to engine " + sourceType + " fact " + fact);
		RuleBasedEngineInterface eng = getEngine(sourceType);
		if (eng != null)
			eng.addFact(fact, sourceType);
	}
	
	/**
	 * Once a test completes it logs the results and removes the record for the test task. It asserts a fact to the Drools
	 * engine thus enabling the Drools engine to act upon the test fact result.
	 * 
	 * @param eventId
	 *            the id of the test result
	 * @param ttype
	 *            the test type
	 */
	@SuppressWarnings("unchecked")
	static private void processTestResult(long eventId, TestType ttype) {
		// Collect the results of the test
		FactTestResult testResult = testResultTable.remove(eventId);
		
		// remove the test from the dispatched tests
		SourceType sourceEngine = dispatchedTests.remove(testResult.getTestType());
		
		// Tell the Rule based engine of the result...
		assertToEngine(sourceEngine, testResult);
		Statistics.getInstance().addReportableFact(testResult);
		
		
		if (Main.DEBUG) {
			LOGGER.info("DEBUG: AMCoordinatorV2: " + testResult);
		}
		
		// If a test fails, then we update the history to reflect failure.
		if (testResult.getTestType().equals(TestType.AZUREUS_UPNP)) {
			if ( ( ( FactUpnpTestResult) testResult).error) {
				// failed test
				rollbackFromTestHistory(testResult.testType);
			} else {
				// successful test
				commitToTestHistory(testResult.testType);
			}
		}
		// port seeding results leave the test history untouched
		else if (testResult.getTestType().equals(TestType.FORCE_SEEDING_THROUGH_PORT)) {
		} else {
			if (!testResult.isSuccess()) {
				// failed test
				rollbackFromTestHistory(testResult.getTestType());
			} else {
				// successful test
				commitToTestHistory(testResult.getTestType());
			}
		}
	}
	
	private static void processNdt(ProbeType pt) {
		
		if (Main.DEBUG)
			LOGGER.info("DEBUG: AMCoordinatorV2: processNdt");
		
		LOGGER.info("NDT: Restarting probe modules...");
		
		// resume the other probe modules
		for (ProbeType pt_temp : probeModules.keySet()) {
			if (!pt_temp.equals(ProbeType.NDT) && !pt_temp.equals(ProbeType.NDT2))
				probeModules.get(pt_temp).setPause(false);
		}
		
		// restart the torrents that were stopped for the NDT
		if (pt.equals(ProbeType.NDT)) {
			restartActiveTorrents();
		}
	}
	
	@SuppressWarnings("unchecked")
	private static void processProbeModuleResult(long eventId, ProbeType ptype) {
		
		// Need type specific behaviour that doesn't belong in the generic class
		DasuProbeModule probeModule = probeModules.get(ptype);
		Pair<String, FactProbeResult> resultPair = probeModule.proccessResult(eventId);
		String eventLabel = resultPair.getKey();
		FactProbeResult factResult = resultPair.getValue();
		
		if (profiler != null)
			profiler.probeCompleted(factResult.pst);
		
		// TODO: set this somewhere in interface for something so that we can
		// remove this hack
		if (ptype.equals(ProbeType.NDT) || ptype.equals(ProbeType.NDT2))
			processNdt(ptype);
		
		// Collect the results and feed them to the engine of the source that asked for them
		dispatchedEvents.remove(new Pair(ptype, eventLabel));
		
		assertToEngine(factResult.pst.sourceType, factResult);
	}
	
	/** Fetches properties from the server and returns their values */
	public static String[] getPropertiesFromServer(String url) {
		HashMap<String, String> map = Main.getPropertiesFromServer(url);
		// Only the values are returned, and their order is whatever the HashMap gives.
		return map.values().toArray(new String[map.size()]);
	}
	
	/**
	 * Gets the properties from server.
	 * 
	 * @param taskId
	 *            the task id
	 * @param resource
	 *            the resource
	 * @return the properties from server
	 */
	public static HashMap<String, String> getPropertiesFromServer(Integer taskId, String resource) {
		HashMap<String, String> ret = new HashMap<String, String>();
		
		JSONObject json = DasuManager.getInstance().getConfigService().GETData(DasuConfiguration.DASU_SCRIPT_AME_ON_DEMAND
				+ DasuConfiguration.getInstance().getResourceScriptRequest() + "&taskid=" + taskId + "&resource="
				+ resource);
		
		if (json != null) {
			
			Iterator<String> iter = json.keys();
			
			while (iter.hasNext()) {
				String key = iter.next();
				
				// A key whose value cannot be read as a string is logged and skipped. The other
				// keys are still returned.
				try {
					ret.put(key, json.getString(key));
					
				} catch (Exception e) {
					LOGGER.info("DYNAMIC: ERROR: " + e.getMessage());
				}
			}
			// No server response yields an empty map, never null.
			return ret;
		}
		return ret;
	}
	
	public static JSONObject getJSONObjectFromServer(Integer taskId, String resource) {
		JSONObject ret = new JSONObject();
		JSONObject json = DasuManager.getInstance().getConfigService().GETData(DasuConfiguration.DASU_SCRIPT_AME_ON_DEMAND
				+ DasuConfiguration.getInstance().getResourceScriptRequest() + "&taskid=" + taskId + "&resource="
				+ resource);
		if (json != null) {
			// An empty JSONObject is returned instead of null when the server gives nothing.
			ret = json;
		}
		return ret;
	}
	
	public static void removeCronJob(String id, Integer[] hour, Integer[] day, String commandToExecute) {
		removeCronJob(id, hour, day, commandToExecute, CronjobType.CUSTOM);
	}
	
	public static void removeCronJob(String id, String commandToExecute, CronjobType cronjobType) {
		removeCronJob(id, new Integer[] { -1 }, new Integer[] { -1 }, commandToExecute, cronjobType);
	}
	
	private static void removeCronJob(String id, Integer[] hour, Integer[] day, String commandToExecute,
			CronjobType cronjobType) {
		ArrayList<Integer> hours = new ArrayList<Integer>(Arrays.asList(hour));
		ArrayList<Integer> days = new ArrayList<Integer>(Arrays.asList(day));
		
		if (hours == null || days == null)
			return;
		
		// a single -1 means every hour / day
		if (hours.size() == 1 && hours.contains(-1)) {
			hours.clear();
			for (int i = 0; i < 24; i++) {
				hours.add(i);
			}
		}
		
		if (days.size() == 1 && days.contains(-1)) {
			days.clear();
			for (int i = 0; i < 7; i++) {
				days.add(i);
			}
		}
		
		// The hour and day lists become sets, so duplicate values collapse.
		CronjobEntry job = new CronjobEntry(id, new HashSet<Integer>(hours), new HashSet<Integer>(days), commandToExecute,
				cronjobType);
		DasuCronScheduler.getInstance().removeCronJob(job);
		return;
	}
	
	public static void addCronJob(String id, Integer[] hour, Integer[] day, String commandToExecute) {
		addCronJob(id, hour, day, commandToExecute, CronjobType.CUSTOM);
	}
	
	public static void addCronJob(String id, String commandToExecute, CronjobType cronjobType) {
		addCronJob(id, new Integer[] { -1 }, new Integer[] { -1 }, commandToExecute, cronjobType);
	}
	
	private static void addCronJob(String id, Integer[] hour, Integer[] day, String commandToExecute,
			CronjobType cronjobType) {
		ArrayList<Integer> hours = new ArrayList<Integer>(Arrays.asList(hour));
		ArrayList<Integer> days = new ArrayList<Integer>(Arrays.asList(day));
		
		if (hours == null || days == null)
			return;
		
		// a single -1 means every hour / day
		if (hours.size() == 1 && hours.contains(-1)) {
			hours.clear();
			for (int i = 0; i < 24; i++) {
				hours.add(i);
			}
		}
		
		if (days.size() == 1 && days.contains(-1)) {
			days.clear();
			for (int i = 0; i < 7; i++) {
				days.add(i);
			}
		}
		
		CronjobEntry job = new CronjobEntry(id, new HashSet<Integer>(hours), new HashSet<Integer>(days), commandToExecute,
				cronjobType);
		
		DasuCronScheduler.getInstance().registerCronJob(job);
		return;
	}
	
	private static void launchHourlyProbeHistoryUpdater() {
		
		hourlyHistoryUpdaterTimer = Main.createTimer("AMCHourlyProbeHistoryUpdaterTimer");
		
		// Every 3,600,000 ms (one hour) all hourly tallies are reset to zero.
		hourlyHistoryUpdaterTimer.addPeriodicEvent(3600000L, new ITimerEventPerformer() {
			
			@Override
			public void perform(ITimerEvent event) {
				
				for (TestType tt : hourlyTestTally.keySet()) {
					hourlyTestTally.put(tt, 0);
				}
				
			}
		}
		);
	}
	
	/**
	 * Clears the {@link shortTermTestHistory} of any tests that occurred more than shortTermInterval minutes prior to the current <br>
	 * runtime and decrements the short term tally accordingly.
	 */
	private static void updateTestHistory() {
		
		synchronized (shortTermTestHistory) {
			Long currTime = Util.currentTimeMillis();
			
			/*
			 * Remove tests that are older than shortTermInterval from shortTermTestHistory
			 */
			Iterator<Map.Entry<Pair<TestType, String>, Long>> iter = shortTermTestHistory.entrySet().iterator();
			// using an iterator for this type of operation is more efficient than
			// traversing the list and removing individual elements.
			
			while (iter.hasNext()) {
				Map.Entry<Pair<TestType, String>, Long> entry = iter.next();
				
				TestType testType = entry.getKey().getKey();
				
				if (Main.DEBUG) {
					LOGGER.info("DEBUG: AMCoordinatorV2: " + testType + " " + ((currTime - entry.getValue()) / 1000000));
				}
				
				// The window is shortTermInterval minutes in milliseconds, e.g. 1 gives 60,000 ms.
				if (currTime - entry.getValue() > shortTermInterval * 1000 * 60) {
					iter.remove();
					
					// Also remove the entry from tally
					shortTermTestTally.put(testType, shortTermTestTally.get(testType) - 1);
				} else {
					// Entries are kept in insertion order, so the scan stops at the first one
					// still inside the window.
					break;
				}
			}
		}
	}
	
	/**
	 * Appends to shortTermTestHistory and increments the tally hash for the {@link TestType tt}
	 * 
	 * @param tt
	 *            , the type of test task launched
	 */
	private static void appendToTestHistory(TestType tt, String val, long timeStamp) {
		synchronized (shortTermTestHistory) {
			shortTermTestHistory.put(new Pair<TestType, String>(tt, val), timeStamp);
		}
		shortTermTestTally.put(tt, shortTermTestTally.get(tt) + 1);
		hourlyTestTally.put(tt, hourlyTestTally.get(tt) + 1);
	}
	
	private static void appendToTemporaryTestHistory(TestType tt, String val, long timeStamp) {
		synchronized (temporaryShortTermTestHistory) {
			// Holds one pending launch per test type, so a second launch before the first result
			// replaces the first.
			temporaryShortTermTestHistory.put(tt, new Pair<String, Long>(val, timeStamp));
		}
	}
	
	private static boolean rollbackFromTestHistory(TestType tt) {
		Pair<String, Long> values = null;
		
		synchronized (temporaryShortTermTestHistory) {
			values = temporaryShortTermTestHistory.remove(tt);
		}
		return values != null;
	}
	
	private static boolean commitToTestHistory(TestType tt) {
		Pair<String, Long> values = null;
		
		synchronized (temporaryShortTermTestHistory) {
			values = temporaryShortTermTestHistory.remove(tt);
		}
		if (values != null) {
			appendToTestHistory(tt, values.getKey(), values.getValue());
			return true;
		}
		return false;
	}
	
	/**
	 * returns true or false based on if a dispatched speed test is still under execution
	 */
	private static boolean dispatchedSpeedTest() {
		if (dispatchedTests.size() != 0 && (
				dispatchedTests.containsKey(TestType.AZUREUS_DL)
				|| dispatchedTests.containsKey(TestType.AZUREUS_UL)
				|| dispatchedTests.containsKey(TestType.AZUREUS_DL_ENCRYPTION)
				|| dispatchedTests.containsKey(TestType.AZUREUS_UL_ENCRYPTION)
		)) {
			return true;
		} else
			return false;
	}
	
	/** returns true while an NDT probe is dispatched (its watchdog keys pair the probe type with an address) */
	private static boolean dispatchedNdt() {
		synchronized (dispatchedEvents) {
			for (Pair<ProbeType, String> p : dispatchedEvents.keySet())
				if (p.getKey().equals(ProbeType.NDT))
					return true;
		}
		return false;
	}
	
	public synchronized static void stopActiveTorrents() {
		// stop all running downloads before continuing
		
		LOGGER.info("NDT: stopping active torents...");
		
		for (Download d : Main.getPluginInterface().getDownloadManager().getDownloads()) {
			// Downloads already stopped or stopping are skipped so they are not added to
			// activeTorrents and later restarted.
			if (d.getState() != Download.ST_STOPPED && d.getState() != Download.ST_STOPPING) {
				try {
					LOGGER.info("NDT: stopping ..." + d.getName());
					d.stop();
					activeTorrents.add(d);
				} catch (DownloadException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (activeTorrents.size() > 0)
			Main.logPlugin("Temporarily stopping all (" + activeTorrents.size() + ") active torrents");
	}
	
	@SuppressWarnings("unchecked")
	public static ArrayList<ArrayList<String>> getMyDnsServers() {
		ArrayList<ArrayList<String>> ret;
		try {
			DasuProbeModule dpm = probeModules.get(ProbeType.DNS);
			// The DNS module is reached reflectively. On any failure, a list holding one empty
			// list is returned.
			return (ArrayList<ArrayList<String>>) dpm.getClass().getMethod("getMyDnsServers").invoke(dpm);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ArrayList<String> arr = new ArrayList<String>();
		ret = new ArrayList<ArrayList<String>>();
		ret.add(arr);
		return ret;
	}
	
	public static String getMyPublicIp() {
		return Main.getPublicIpAddress();
	}
	
	public synchronized static void restartActiveTorrents() {
		// resume all downloads
		
		if (Main.DEBUG) {
			LOGGER.info("NDT: Restarting all " + activeTorrents.size() + " active torrents");
		}
		
		if (activeTorrents.size() > 0)
			Main.logPlugin("Restarting all (" + activeTorrents.size() + ") active torrents");
		
		Iterator<Download> iter = activeTorrents.iterator();
		
		Download d;
		while (iter.hasNext()) {
			try {
				d = iter.next();
				d.restart();
				// Only a successful restart drops the download from the list. One whose restart
				// throws stays in the list and is retried on the next restart.
				iter.remove();
			} catch (DownloadException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static Hashtable<String, SessionSignalHolder> getSessionSample() {
		return sessionSamples;
	}
	
	/**
	 * Session sample exists boolean.
	 * 
	 * @param name
	 *            the name
	 * @return the boolean
	 */
	public static boolean sessionSampleExists(String name) {
		return sessionSamples.containsKey(name);
	}
	
	/**
	 * Session sample create boolean.
	 * 
	 * @param name
	 *            the name
	 * @param size
	 *            the size
	 * @return the boolean
	 */
	public static boolean sessionSampleCreate(String name, int size) {
		// An existing holder is kept and true is returned.
		if (!sessionSampleExists(name)) {
			
			try {
				sessionSamples.put(name, new SessionSignalHolder(size));
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Session sample destroy boolean.
	 * 
	 * @param name
	 *            the name
	 * @return the boolean
	 */
	public static boolean sessionSampleDestroy(String name) {
		if (sessionSampleExists(name))
			sessionSamples.remove(name);
		
		return true;
	}
	
	/**
	 * Session sample set value boolean.
	 * 
	 * @param name
	 *            the name
	 * @param value
	 *            the value
	 * @return the boolean
	 */
	public static boolean sessionSampleSetValue(String name, Object value) {
		if (sessionSampleExists(name)) {
			sessionSamples.get(name).set(value);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Session sample print.
	 * 
	 * @param name
	 *            the name
	 */
	public static void sessionSamplePrint(String name) {
		if (sessionSampleExists(name)) {
			System.out.println(sessionSamples.get(name));
		}
	}
	
	/**
	 * Session sample get values collection.
	 * 
	 * @param name
	 *            the name
	 * @return the collection
	 */
	public static Collection<Object> sessionSampleGetValues(String name) {
		if (sessionSampleExists(name)) {
			return sessionSamples.get(name).getValues();
		}
		
		return null;
	}
	
	/**
	 * Session sample get time stamps collection.
	 * 
	 * @param name
	 *            the name
	 * @return the collection
	 */
	public static Collection<Long> sessionSampleGetTimeStamps(String name) {
		if (sessionSampleExists(name)) {
			return sessionSamples.get(name).getTime();
		}
		
		return null;
	}
	
	/**
	 * Gets the historic sample.
	 * 
	 * @return the historic sample
	 */
	public static Hashtable<String, HistoricSignalHolder> getHistoricSample() {
		return historicSamples;
	}
	
	/**
	 * Historic sample exists boolean.
	 * 
	 * @param name
	 *            the name
	 * @return the boolean
	 */
	public static boolean historicSampleExists(String name) {
		return historicSamples.containsKey(name);
	}
	
	/**
	 * Historic sample exists boolean.
	 * 
	 * @param name
	 *            the name
	 * @param signalName
	 *            the signal name
	 * @return the boolean
	 */
	public static boolean historicSampleExists(String name, String signalName) {
		if (historicSampleExists(name)) {
			return historicSamples.get(name).exists(signalName);
		}
		
		return false;
	}
	
	/**
	 * Historic sample create boolean.
	 * 
	 * @param name
	 *            the
	 *            name
	 * @param timeSpanType
	 *            the time span type
	 * @param intervalType
	 *            the interval type
	 * @param intervalLength
	 *            the interval length
	 * @return the boolean
	 */
	public static boolean historicSampleCreate(String name, TimeType timeSpanType, TimeType intervalType, int intervalLength) {
		if ( !historicSampleExists(name) ) {
			
			// Creation is capped at getMaxLogEntries holders. Once full, no holder is created, but
			// true is still returned.
			if (historicSamples.size() < DasuConfiguration.getInstance().getMaxLogEntries()) {
				try {
					historicSamples.put(name, new HistoricSignalHolder(name, timeSpanType, intervalType, intervalLength));
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		
		if (Main.DEBUG)
			historicSamplePrint(name);
		
		return true;
	}
	
	/**
	 * Historic sample destroy boolean.
	 * 
	 * @param name
	 *            the name
	 * @return the boolean
	 */
	public static boolean historicSampleDestroy(String name) {
		if (historicSampleExists(name)) {
			historicSamples.remove(name);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Historic sample get value float.
	 * 
	 * @param name
	 *            the name
	 * @param signalName
	 *            the signal name
	 * @return the float
	 */
	public static float historicSampleGetValue(String name, String signalName, long timeRecorded) {
		if (historicSampleExists(name)) {
			return historicSamples.get(name).get(signalName, timeRecorded);
		}
		
		// this is sort of standard error
		return -1;
	}
	
	/**
	 * Historic sample get signal holder historic signal holder.
	 * 
	 * @param name
	 *            the name
	 * @return the historic signal holder
	 */
	public static HistoricSignalHolder historicSampleGetSignalHolder(String name) {
		if (historicSampleExists(name)) {
			return historicSamples.get(name);
		}
		
		return null;
	}
	
	public static long historicSampleGetTimeStamp(String name, long timeRecorded) {
		if (historicSampleExists(name)) {
			return historicSamples.get(name).getTimeStamp(timeRecorded);
		}
		
		return -1;
	}
	
	public static long historicSampleGetTimeStamp(String name, String signalName, float value) {
		if (historicSampleExists(name)) {
			LinkedHashMap<Integer, Float> vals = historicSamples.get(name).getValuesHash(signalName);
			
			LinkedHashMap<Integer, Long> times = historicSamples.get(name).getTimeStampsHash();
			
			Iterator<Map.Entry<Integer, Float>> iter = vals.entrySet().iterator();
			
			int index = -1;
			
			while (iter.hasNext()) {
				Map.Entry<Integer, Float> entry = iter.next();
				
				// The float is autoboxed and compared exactly. When several indexes match, the
				// last one wins.
				if (entry.getValue().equals(value)) {
					index = entry.getKey();
				}
			}
			
			// Returns -1 when the value or the holder is not found.
			if (index != -1) {
				return times.get(index);
			} else {
				return -1L;
			}
		}
		
		return -1L;
	}
	
	/**
	 * Historic sample set value boolean.
	 * 
	 * @param name
	 *            the name
	 * @param timeRecorded
	 *            the time stamp
	 * @param value
	 *            the value
	 * @return the boolean
	 */
	public static boolean historicSampleSetValue(String name, String signalName, long timeRecorded, float value, String unit) {
		if (historicSampleExists(name)) {
			historicSamples.get(name).set(signalName, timeRecorded, value, unit);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Historic sample print.
	 * 
	 * @param name
	 *            the name
	 */
	public static void historicSamplePrint(String name) {
		if (historicSampleExists(name)) {
			System.out.println(historicSamples.get(name));
		}
	}
	
	/**
	 * Historic sample get values collection.
	 * 
	 * @param name
	 *            the name
	 * @param signalName
	 *            the signal name
	 * @return the collection
	 */
	public static Collection<Float> historicSampleGetValues(String name, String signalName) {
		if (historicSampleExists(name)) {
			return historicSamples.get(name).getValuesHash(signalName).values();
		}
		
		return null;
	}
	
	/**
	 * Historic sample get time stamps collection.
	 * 
	 * @param name
	 *            the name
	 * @return the collection
	 */
	public static Collection<Long> historicSampleGetTimeStamps(String name) {
		if (historicSampleExists(name)) {
			return historicSamples.get(name).getTimeStampsHash().values();
		}
		
		return null;
	}
	
	/**
	 * Historic Sample Get Values Subset Past Collection <Float>
	 * 
	 * @param name
	 *            the name
	 * @param numIntervals
	 *            the size of subset of values
	 * @return the collection
	 */
	public static Collection<Float> historicSampleGetValuesSubsetPast(String name, String signalName,
			long timeRecorded, int numIntervals) {
		if (historicSampleExists(name)) {
			return historicSamples.get(name).getValuesSubsetPast(signalName, timeRecorded, numIntervals);
		}
		
		return null;
	}
	
	/**
	 * Historic Sample Get Time Stamps Subset past Collection <Long>
	 * 
	 * @param name
	 *            the name
	 * @param numIntervals
	 *            the number of intervals
	 * @return the collection
	 */
	public static Collection<Long> historicSampleGetTimeStampsSubsetPast(String name, String signalName,
			long timeRecorded, int numIntervals) {
		if (historicSampleExists(name)) {
			return historicSamples.get(name).getTimeStampSubsetPast(timeRecorded, numIntervals);
		}
		
		return null;
	}
	
	public static void commitReportableFact(ReportableFact fpr) {
		
		ObjectWrapper fprObjectWrapped = Transloader.DEFAULT.wrap(fpr);
		// The fact is cloned into the plugin class loader before being handed to Statistics.
		ReportableFact rf = (ReportableFact) fprObjectWrapped.cloneWith(Main.getPluginInterface().getPluginClassLoader());
		
		Statistics.getInstance().addReportableFact(rf);
		
	}
	
	public static void commitReportableFact(String type, Map<String, Object> values) throws Exception {
		
		ReportableFact rf = new ReportableFact("commitReportableFact");
		// "type" is written first, so a "type" key in values overwrites it.
		rf.getContentsMap().put("type", type);
		
		for (String s : values.keySet()) {
			rf.getContentsMap().put(s, values.get(s));
		}
		
		Statistics.getInstance().addReportableFact(rf);
		
	}
	
	/** @deprecated */
	public static void commitStaticUPnPInfo(HashMap<String, String> vals) {
		if (vals != null) {
			ReportableFact rf = new ReportableFact("staticUPnPInfo");
			
			for (String key : vals.keySet()) {
				rf.getContentsMap().put(key, vals.get(key));
			}
			
			Statistics.getInstance().addReportableFact(rf);
		}
	}
	
	/** @deprecated */
	public static void commitInterference(String type, Long timestamp) {
		ReportableFact rf = new ReportableFact("interference");
		rf.getContentsMap().put("type", type);
		rf.getContentsMap().put("timestamp", timestamp);
		Statistics.getInstance().addReportableFact(rf);
	}
	
	// /////////////// Dasu Popup Feedback, Bug Report, User Feedback and User Comments
	
	/** @deprecated */
	public static void commitFeedback(String type, String name, String email, String message, String dump) {
		ReportableFact rf = new ReportableFact("feedback");
		rf.getContentsMap().put("type", type);
		rf.getContentsMap().put("name", name);
		rf.getContentsMap().put("email", email);
		rf.getContentsMap().put("message", message);
		rf.getContentsMap().put("dump", dump);
		Statistics.getInstance().addReportableFact(rf);
	}
	
	/** @deprecated */
	public static void commitUserReports(String dids, String comment) {
		
		ReportableFact rf = new ReportableFact("userReports");
		rf.getContentsMap().put("dids", dids);
		rf.getContentsMap().put("comment", comment);
		Statistics.getInstance().addReportableFact(rf);
	}
	
	/** @deprecated */
	public static void commitIspInfo(String prefix, String ispname) {
		ReportableFact rf = new ReportableFact("ispInfo");
		rf.getContentsMap().put("prefix", prefix);
		rf.getContentsMap().put("ispname", ispname);
		rf.getContentsMap().put("timeRecorded", Util.currentGMTTime());
		Statistics.getInstance().addReportableFact(rf);
		
	}
	
	/** @deprecated */
	public static void commitInterferenceEvent(String type, long timestamp, long downloadId, long droppedTo, float mean) {
		ReportableFact rf = new ReportableFact("interferenceEvent");
		rf.getContentsMap().put("type", type);
		rf.getContentsMap().put("timestamp", timestamp);
		rf.getContentsMap().put("downloadId", downloadId);
		rf.getContentsMap().put("mean", mean);
		rf.getContentsMap().put("droppedTo", droppedTo);
		Statistics.getInstance().addReportableFact(rf);
	}
	
	/**
	 * Returns a random Dasu url provided by the {@link DasuManager}
	 */
	public static String getNewRandomDasuUrl() {
		return DasuManager.getInstance().getNewRandomDasuUrl();
	}
	
	// ===== Simple getter and setter functions
	// =============================================================================
	
	public static float getPluginVersion() {
		// Throws NumberFormatException if the plugin version string is not a plain number.
		return Float.parseFloat(Main.getPluginInterface().getPluginVersion());
	}
	
	
	
	public static boolean isActive() {
		return active;
	}
	
	public static boolean isPause() {
		return pause;
	}
	
	public static void setActive(boolean active) {
		AMCoordinatorV2.active = active;
	}
	
	/**
	 * Adds message to the message manager popup queue.
	 */
	public static void addPopup(String msg) {
		DasuMessageManager.getInstance().addMessage("NA", msg, -1, false, false, "");
	}
	
	public static void addPopup(String msg, String id, int timeout, boolean repeatable) {
		DasuMessageManager.getInstance().addMessage(id, msg, timeout, repeatable, false, "");
	}
	
	/**
	 * @deprecated
	 */
	public static void addPopup(String msg, String id, int timeout, boolean repeatable, boolean audible, String details) {
		DasuMessageManager.getInstance().addMessage(id, msg, timeout, repeatable, audible, details);
	}
	
}
