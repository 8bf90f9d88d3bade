/*
 * Exercises the running plug-in's rule engine. Class setup starts the harness and reaches the
 * engine, its Drools session and the local peer fact by reflection. It then attaches listeners
 * that append every inserted object and every fired rule name to two shared lists, which the tests
 * poll. The tests share that session and those lists, so later tests see facts and firings left by
 * earlier ones. The last four tests build measurement facts directly and check window and rate
 * arithmetic without the session.
 */
package edu.melvatix.dasu.drools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.drools.KnowledgeBase;
import org.drools.definition.KnowledgePackage;
import org.drools.definition.rule.Rule;
import org.drools.event.rule.AfterActivationFiredEvent;
import org.drools.event.rule.DefaultAgendaEventListener;
import org.drools.event.rule.DefaultWorkingMemoryEventListener;
import org.drools.event.rule.ObjectInsertedEvent;
import org.drools.runtime.StatefulKnowledgeSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import edu.melvatix.dasu.PluginHarness;
import org.gudy.azureus2.core3.config.COConfigurationManager;

/**
 * Name-ascending order runs the tests as a, b, c, d, e and so on, whatever their source order, so
 * c runs before d even though d is written first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
/** The main rule engine of the running plug-in: rules from the verified jar, facts in, rules out to the coordinator. */
public class RuleEngineTest {
	/**
	 * These are held as Object and used only through PluginHarness reflection calls.
	 */
	static Object engine, lpsd;
	static StatefulKnowledgeSession ksession;
	/**
	 * The session's listener callbacks write these lists while the tests poll them, hence the
	 * synchronized wrappers. Nothing clears them, so each test sees every entry recorded since
	 * setup.
	 */
	static final List<String> inserted = Collections.synchronizedList(new ArrayList<String>());
	static final List<String> fired = Collections.synchronizedList(new ArrayList<String>());

	@BeforeClass
	public static void start() throws Exception {
		PluginHarness.start();
		PluginHarness.awaitInitialized();
		engine = PluginHarness.get("DasuManager", "engine");
		ksession = (StatefulKnowledgeSession) PluginHarness.get(engine, "ksession");
		lpsd = PluginHarness.get("DasuManager", "localPeerFact");
		// Waits up to 15 s until the local peer fact and at least one other fact are in working
		// memory. Objects inserted before the listeners are added below are not recorded in
		// inserted.
		assertTrue(PluginHarness.waitFor(15000, () -> ksession.getFactHandle(lpsd) != null && ksession.getFactCount() >= 2));
		ksession.addEventListener(new DefaultWorkingMemoryEventListener() {
			public void objectInserted(ObjectInsertedEvent e) {
				// Each entry is stored as "SimpleName:toString()" so tests can match on the class
				// name or on content such as an event name.
				inserted.add(e.getObject().getClass().getSimpleName() + ":" + e.getObject());
			}
		});
		ksession.addEventListener(new DefaultAgendaEventListener() {
			public void afterActivationFired(AfterActivationFiredEvent e) {
				// Entries are appended after the rule's consequence ran, so list order is firing
				// order, which test b checks with indexOf.
				fired.add(e.getActivation().getRule().getName());
			}
		});
	}

	@AfterClass
	public static void end() {
		PluginHarness.stop();
	}

	/** Job 1: UpdaterV2 extracts and verifies the bundled jar; the engine runs base.drl from it. */
	@Test
	public void a_rulesLoadFromTheVerifiedJar() throws Exception {
		File jar = new File(PluginHarness.home, "DasuUiRulesModules_2.0.jar");
		// The engine's filename field must be exactly the path of the jar under the harness home.
		assertEquals(jar.getPath(), PluginHarness.get(engine, "filename"));
		// getVersion's float is boxed, so it is compared to a boxed 2.0f as an Object.
		assertEquals(2.0f, PluginHarness.call(PluginHarness.get("DasuManager", "updater"), "getVersion"));
		assertTrue((Boolean) PluginHarness.call(engine, "isAlive"));
		List<String> rules = new ArrayList<String>();
		// Rule names are gathered from every package in the knowledge base, since the two rules
		// checked may sit in different packages.
		for (KnowledgePackage p : ((KnowledgeBase) PluginHarness.get(engine, "kbase")).getKnowledgePackages())
			for (Rule r : p.getRules())
				rules.add(r.getName());
		assertTrue(rules.toString(), rules.contains("UI: UPnP test") && rules.contains("Lpsd: upload rate drop"));
	}

	/** An upload-rate drop in a full window is reported, but not while a user event masks it; the event expires after its duration. */
	@Test
	public void b_userEventMasksAnUploadDropUntilItExpires() throws Exception {
		// The last argument is the duration that setDuration later sets to 0. With 60000 ms, the
		// event is still live during the first check, 1.5 s later.
		Object event = PluginHarness.cls("edu.melvatix.dasu.drools.FactDidEvent").getConstructor(String.class, long.class, long.class, long.class)
				.newInstance("MaxUploadChanged", -1L, System.currentTimeMillis(), 60000L);
		PluginHarness.call(engine, "addFact", event);
		PluginHarness.call(lpsd, "setWindowFull", true);
		// A rate of 10 against an average of 1000 and a stdev of 100 lies (1000 - 10) / 100 = 9.9
		// standard deviations below the average.
		PluginHarness.call(lpsd, "setUploadRate", 10);
		PluginHarness.call(lpsd, "setAverageUpload", 1000f);
		PluginHarness.call(lpsd, "setStdevUpload", 100f);
		// The peer fact is passed to addFact again after its setters ran, so the engine sees the
		// changed values.
		PluginHarness.call(engine, "addFact", lpsd);
		// A fixed wait is used because an absence cannot be polled for; 1.5 s gives the engine
		// time to fire if it were going to.
		Thread.sleep(1500);
		assertFalse(fired.toString(), fired.contains("Lpsd: upload rate drop"));
		// With a duration of 0 the event is past its end, and the next addFact gives the engine a
		// reason to evaluate again.
		PluginHarness.call(event, "setDuration", 0L);
		PluginHarness.call(engine, "addFact", lpsd);
		assertTrue(PluginHarness.waitFor(5000, () -> fired.contains("User event expires") && fired.contains("Lpsd: upload rate drop")));
		// The expiry must fire before the drop, which shows the drop was held back only by the
		// live event.
		assertTrue(fired.indexOf("User event expires") < fired.indexOf("Lpsd: upload rate drop"));
	}

	/** A download-rate drop in a full window fires for a download whose (hashed) id is negative: a pop-up and an interference event. */
	@Test
	public void d_downloadDropFiresForANegativeId() throws Exception {
		Object sum = PluginHarness.cls("edu.melvatix.dasu.stats.DownloadStatsSummary").getConstructor().newInstance();
		// The negative id and the name both show up later: the id in the interference event and
		// the name in the pop-up text.
		sum.getClass().getField("downloadId").set(sum, -7);
		sum.getClass().getField("downloadName").set(sum, "w18.iso");
		Object dss = PluginHarness.cls("edu.melvatix.dasu.drools.FactMeasurementDss").getConstructor(sum.getClass()).newInstance(sum);
		Object dsd = PluginHarness.cls("edu.melvatix.dasu.drools.FactMeasurementDsd").getConstructor().newInstance();
		for (int i = 0; i < 10; i++) { // nine minutes at 1000, then 0
			Object e = PluginHarness.cls("edu.melvatix.dasu.stats.DownloadStatsDynamic").getConstructor().newInstance();
			e.getClass().getField("downloadId").set(e, -7);
			// The last entry drops the rate from 1000 to 0.
			e.getClass().getField("downloadRate").set(e, i < 9 ? 1000 : 0);
			PluginHarness.call(dsd, "addEntry", e);
		}
		// The window is marked full by hand instead of waiting for it to fill in real time.
		PluginHarness.call(dsd, "setWindowFull", true);
		PluginHarness.call(engine, "addFact", dss);
		PluginHarness.call(engine, "addFact", dsd);
		assertTrue(PluginHarness.waitFor(5000, () -> fired.contains("Dsd: download rate drop")));
		Map<?, ?> popups = (Map<?, ?>) PluginHarness.call(PluginHarness.call("DasuManager", "getPersistentDataManager"), "getMessageLog");
		// The pop-up is found by text in the message log, allowing up to 10 s after the rule
		// fired.
		assertTrue(PluginHarness.waitFor(10000, () -> popups.toString().contains("The download rate of w18.iso dropped to 0")));
		Collection<?> reported = (Collection<?>) PluginHarness.get("edu.melvatix.dasu.stats.Statistics", "reportableFacts");
		String events = "";
		// The collection is locked while it is iterated, so the loop does not race writers that
		// synchronize on it.
		synchronized (reported) {
			for (Object f : reported)
				if (f.getClass().getSimpleName().equals("ReportableFact") && "interferenceEvent".equals(PluginHarness.get(f, "factType")))
					events += PluginHarness.get(f, "contents");
		}
		// The contents of all interference events are concatenated, and at least one must carry
		// the negative id.
		assertTrue(events, events.contains("downloadId=-7"));
	}

	/** Job 2: facts from the loop, a host setting and a fired action reach the engine; the action's rule calls the coordinator. */
	@Test
	public void c_factsReachTheEngineAndActionsFireTheirRules() throws Exception {
		List<String> facts = new ArrayList<String>();
		for (Object o : ksession.getObjects())
			facts.add(o.getClass().getSimpleName());
		// Both the loop's measurement facts must already be in working memory before any action is
		// sent.
		assertTrue(facts.toString(), facts.contains("FactMeasurementLpsd") && facts.contains("FactMeasurementSystem"));
		// A host configuration change must turn into an inserted object whose text contains
		// MaxUploadChanged.
		COConfigurationManager.setParameter("Max Upload Speed KBs", 77);
		assertTrue(PluginHarness.waitFor(5000, () -> inserted.toString().contains("MaxUploadChanged")));
		Object re = PluginHarness.type("SourceType", "RE");
		// Four actions are sent as RE; the last is a name no rule handles.
		for (String[] a : new String[][] { { "ping", "127.0.0.1" }, { "test", "upnp" }, { "test", "speed" }, { "bogus", "x" } })
			PluginHarness.call("edu.melvatix.dasu.measurement.AMCoordinatorV2", "assertToEngine", re, PluginHarness.cls("edu.melvatix.dasu.drools.FactFireAction")
					.getConstructor(String.class, String.class).newInstance(a[0], a[1]));
		// The timeout is long because the ping, UPnP and speed actions produce result facts that
		// arrive later, and those fire their own rules.
		assertTrue(PluginHarness.waitFor(60000, () -> fired.contains("UI: ping a host") && fired.contains("Probe results")
				&& fired.contains("UPnP test result") && fired.contains("Speed test result")));
		// Exactly one unknown-action firing means only the bogus action fell through; none of the
		// three real ones did.
		assertEquals(fired.toString(), 1, Collections.frequency(fired, "UI: unknown action"));
		assertTrue(inserted.toString(), inserted.toString().contains("FactPingProbeResult") && inserted.toString().contains("FactUpnpTestResult"));
	}

	/**
	 * Builds an edu.melvatix.dasu.stats object with the given timeRecorded, then sets public
	 * fields from name/value pairs. An odd-length list throws ArrayIndexOutOfBoundsException, and
	 * a value that cannot be unboxed or widened to the field's type throws
	 * IllegalArgumentException.
	 */
	static Object sample(String type, long time, Object... fieldValues) throws Exception {
		Object o = PluginHarness.cls("edu.melvatix.dasu.stats." + type).getConstructor().newInstance();
		o.getClass().getField("timeRecorded").set(o, time);
		for (int i = 0; i < fieldValues.length; i += 2)
			o.getClass().getField((String) fieldValues[i]).set(o, fieldValues[i + 1]);
		return o;
	}

	/** RST records arriving over the whole window's span mark it full. */
	@Test
	public void e_rstWindowIsFullOnceItsRecordsSpanIt() throws Exception {
		// Shifting this public static offset moves Util.currentGMTTime, which is read for each
		// record's time.
		java.lang.reflect.Field offset = PluginHarness.cls("edu.melvatix.dasu.util.Util").getField("dasuTimeOffset");
		long before = offset.getLong(null);
		Object rst = PluginHarness.cls("edu.melvatix.dasu.drools.FactMeasurementRst").getConstructor().newInstance();
		int span = (Integer) PluginHarness.call(rst, "getTimeSpan");
		try {
			for (int i = 0; i < 2; i++) { // one record now, one when the clock is half a minute short of the span later
				// The span is in minutes. For example, with a span of 10 the second record is
				// stamped 10 * 60000 - 30000 = 570000 ms after the first.
				offset.setLong(null, before + i * (span * 60000L - 30000));
				PluginHarness.call(rst, "addEntry", sample("RSTStat", (Long) PluginHarness.call("edu.melvatix.dasu.util.Util", "currentGMTTime"), "numRst", 1));
			}
		} finally {
			// The real offset is restored even if addEntry throws, so later code sees the true
			// clock.
			offset.setLong(null, before);
		}
		assertTrue((Boolean) PluginHarness.call(rst, "isWindowFull"));
	}

	/** System rates on the first sample (no interval, nothing sent yet) are 0. */
	@Test
	public void f_systemRatesOnTheFirstSample() throws Exception {
		// This takes the first public constructor and gives it a single sample.
		Object sys = PluginHarness.cls("edu.melvatix.dasu.drools.FactMeasurementSystem").getConstructors()[0]
				.newInstance(sample("NetstatSystemStats", 1000L, "bytesSent", 5000L, "bytesReceived", 5000L));
		// With only one sample there is no earlier one to subtract, so both rates must come out as
		// 0.
		assertEquals(0f, PluginHarness.call(sys, "getShortDeltaAverageUploadRate"));
		assertEquals(0f, PluginHarness.call(sys, "getShortDeltaAverageDownloadRate"));
	}

	/** 10 kB every 10 s is 1000 B/s over the window, full or not. */
	@Test
	public void g_systemRatesOverTheWindow() throws Exception {
		Object sys = PluginHarness.cls("edu.melvatix.dasu.drools.FactMeasurementSystem").getConstructors()[0]
				.newInstance(sample("NetstatSystemStats", 1000L, "bytesSent", 0L, "bytesReceived", 0L));
		// Three entries are kept, so the fourth and later samples push old ones out.
		PluginHarness.call(sys, "setMaxNumEntries", 3);
		for (long i = 1; i < 5; i++) { // while the window fills, then as it slides
			// Each sample adds 10000 bytes 10000 ms after the previous one. At i = 1 that is
			// (10000 - 0) B / 10 s = 1000 B/s, and any retained run of samples gives the same rate
			// once the window slides.
			PluginHarness.call(sys, "addEntry", sample("NetstatSystemStats", 1000L + i * 10000, "bytesSent", i * 10000, "bytesReceived", i * 10000));
			assertEquals(1000f, PluginHarness.call(sys, "getLongDeltaAverageUploadRate"));
		}
		assertEquals(1000f, PluginHarness.call(sys, "getLongDeltaAverageDownloadRate"));
	}

	/** The UPnP fact's uptime follows the newest sample. */
	@Test
	public void h_upnpUptimeFollowsTheSamples() throws Exception {
		Object upnp = PluginHarness.cls("edu.melvatix.dasu.drools.FactMeasurementUPnP").getConstructors()[0]
				.newInstance(sample("UPnPSystemStats", 1000L, "uptime", 100L));
		// The newer sample, taken 30 s later, carries uptime 130, which replaces 100.
		PluginHarness.call(upnp, "addEntry", sample("UPnPSystemStats", 31000L, "uptime", 130L));
		assertEquals(130L, PluginHarness.call(upnp, "getUptime"));
	}
}
