/*
 * Pushes UPnP and speed-test facts through Statistics and waits for them in the server's record
 * tables and collector, checking the ids they carry, that nothing is sent twice, buffering while
 * the server is down, the report switch, and TLS to the collector. Tests run in name order on one
 * plug-in started in begin and build on each other: b_ restarts the server it stops, c_ ticks the
 * box again, d_ leaves the TLS properties set for later tests, and h_ runs last. begin shortens
 * DBReporterManager's intervals and wakes it, so sends happen within the few seconds the waits
 * allow. Later tests also check session-id swaps and PhpReporter's handling of bad URLs, gzip and
 * non-ASCII text.
 */
package edu.melvatix.dasu.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.gudy.azureus2.plugins.ui.config.BooleanParameter;
import org.gudy.azureus2.plugins.ui.model.BasicPluginConfigModel;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import edu.melvatix.dasu.PluginHarness;
import standin.servers.StandInServer;

/** Facts from Statistics through CallbackReporter and DBReporterManager to the stats service and the collector. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReportingTest {
	/**
	 * Fully qualified names are needed because cls only prepends edu.melvatix.dasu. to names
	 * without a dot.
	 */
	private static final String P = "edu.melvatix.dasu.";
	private static StandInServer server;
	private static Object stats;

	@BeforeClass
	public static void begin() throws Exception {
		PluginHarness.start();
		server = PluginHarness.server;
		PluginHarness.awaitInitialized();
		// the db.* settings as updatePropertiesJson applies them, then one wake-up of the sleeping DasuDBManager
		Object conf = PluginHarness.call("DasuConfiguration", "getInstance");
		// Set directly through the setters, the same values updatePropertiesJson would apply from
		// the db.* settings.
		PluginHarness.call(conf, "setDBManagerSleepInterval", 1);
		PluginHarness.call(conf, "setDbStaticFlushInterval", 1);
		PluginHarness.call(conf, "setDbReconnectInterval", 2);
		// Notifies the halt monitor of DBReporterManager's singleton, ending its current wait so
		// the loop runs with the new intervals.
		PluginHarness.wake(P + "database.DBReporterManager");
		stats = PluginHarness.call(P + "stats.Statistics", "getInstance");
	}

	@AfterClass
	public static void end() {
		PluginHarness.stop();
	}

	/** Queues UPnP and speed-test results through Statistics and commits them as its timer does. */
	private static void report(int firstPort, int n) throws Exception {
		Class<?> tt = PluginHarness.cls(P + "measurement.types.TestType");
		// Each iteration queues one UPnP fact and one speed-test fact for the same port;
		// report(6881, 2) covers ports 6881 and 6882.
		for (int i = 0; i < n; i++) {
			PluginHarness.call(stats, "addReportableFact", PluginHarness.cls(P + "drools.FactUpnpTestResult")
					.getConstructor(int.class, boolean.class, String.class, boolean.class).newInstance(firstPort + i, true, "TCP", false));
			// The speed test's time field is the port as a long, which is why its record and its
			// collector JSON carry 6881 where the UPnP fact carries the port.
			PluginHarness.call(stats, "addReportableFact", PluginHarness.cls(P + "drools.FactSpeedTestResult")
					.getConstructor(tt, long.class, int.class, int.class, boolean.class, String.class, boolean.class, int.class, int.class)
					.newInstance(PluginHarness.type("TestType", "AZUREUS_DL"), (long) firstPort + i, 500, 60, false, null, false, 1, 2));
		}
		// Nothing is sent before this commit, so each call to report forms one batch.
		PluginHarness.call(stats, "commitReportableFacts");
	}

	/**
	 * A plain substring match; callers wrap numbers in delimiters so that, for example, ;6881;
	 * does not also match 68810.
	 */
	private static List<String> with(List<String> lines, String field) {
		List<String> l = new ArrayList<>();
		for (String s : lines) if (s.contains(field)) l.add(s);
		return l;
	}

	@Test
	public void a_factsReachStatsServiceWithIdsAndCollector() throws Exception {
		report(6881, 2);
		// Waits on 6882, the last fact queued, in both the record table and the collector before
		// the first one is checked.
		assertTrue(PluginHarness.waitFor(20000, () -> with(server.getRecords("speedtest"), ";6882;").size() == 1
				&& with(server.getCollected(), "\"port\":6882").size() == 1));
		// The id the service stored for this host's current public address, expected as the first
		// field of every record.
		Integer myId = server.getId("peerips", (String) PluginHarness.call("Main", "getPublicIpAddress"));
		String upnp = with(server.getRecords("upnptest"), ";6881;").get(0);
		// srcId is the id the service handed out for this host's address; the speed test's 'd' went through invokeMethod
		assertTrue(upnp, upnp.matches(myId + ";\\d+;6881;TCP;1;\\d+"));
		assertTrue(with(server.getRecords("speedtest"), ";6881;").get(0).matches(myId + ";6881;500;60;0;d;\\d+;1;2"));
		// After 3 s of further passes and flushes each fact must still appear once; the trailing
		// comma in "testTime":6881, keeps longer numbers from matching.
		Thread.sleep(3000); // further passes and flushes send nothing again
		assertEquals(1, with(server.getRecords("upnptest"), ";6881;").size());
		assertEquals(1, with(server.getCollected(), "\"testTime\":6881,").size());
	}

	@Test
	public void b_serverDownKeepsRecordsForTheNextTry() throws Exception {
		server.stop();
		report(7001, 2);
		// Gives the reporter several failed passes against the stopped server before its buffers
		// are inspected.
		Thread.sleep(4000);
		// kept in the PHP reporter's buffer and the collector batch, not retried as queued calls (which would write them again)
		Object php = PluginHarness.call(P + "database.PhpReporter", "getInstance");
		Object batches = PluginHarness.get(PluginHarness.call(P + "database.WranglerReporter", "getInstance"), "reports");
		try {
			assertTrue(PluginHarness.get(php, "upnpTestBaos").toString().contains(";7002;TCP;"));
			assertTrue(PluginHarness.call(((Map<?, ?>) batches).get("FactUpnpTestResult"), "getJSONList").toString().contains("\"port\":7002"));
			// An empty dbQueue shows the failed sends were kept as buffered data, not queued as
			// calls.
			assertTrue(((Map<?, ?>) PluginHarness.get(PluginHarness.call(P + "database.CallbackReporter", "getInstance"), "dbQueue")).isEmpty());
		} finally {
			// Restarted in finally so later tests have a server even when an assertion above
			// fails.
			server.start();
		}
		assertTrue(PluginHarness.waitFor(30000, () -> with(server.getRecords("upnptest"), ";7002;").size() > 0
				&& with(server.getRecords("speedtest"), ";7002;").size() > 0 && with(server.getCollected(), "\"port\":7002").size() > 0));
		Thread.sleep(3000);
		// Both 7001 and 7002 must arrive exactly once after the retry, in both tables and in the
		// collector.
		for (String port : new String[] { "7001", "7002" }) {
			assertEquals(1, with(server.getRecords("upnptest"), ";" + port + ";").size());
			assertEquals(1, with(server.getRecords("speedtest"), ";" + port + ";").size());
			assertEquals(1, with(server.getCollected(), "\"port\":" + port).size());
		}
	}

	@Test
	public void c_reportingSwitchedOffSendsNothing() throws Exception {
		BasicPluginConfigModel page = null;
		for (BasicPluginConfigModel m : PluginHarness.pi.getUIManager().getConfigModels())
			if (m.getKey().equals("Dasu.name")) page = m;
		BooleanParameter box = (BooleanParameter) page.getParameter("dasu.config.enable.report");
		box.setValue(false);
		report(8001, 3);
		// With reporting off, the only thing that reaches the collector is the config event
		// itself, exactly once.
		assertTrue(PluginHarness.waitFor(10000, () -> with(server.getCollected(), "enable.report=false").size() == 1));
		Thread.sleep(3000);
		assertEquals(0, with(server.getRecords("upnptest"), ";8001;").size());
		assertEquals(0, with(server.getCollected(), "\"port\":8001").size());
		// Ticked again so the tests after this one report normally.
		box.setValue(true);
	}

	@Test
	public void d_collectorOverTlsTrustedByThePluginKeyStore() throws Exception {
		System.setProperty("dasu.report.ssl", "true");
		// Both are system properties, so they stay set for every later test in this JVM.
		System.setProperty("dasu.report.port", "" + server.getHttpsPort());
		report(9001, 1);
		assertTrue(PluginHarness.waitFor(10000, () -> with(server.getCollected(), "\"port\":9001").size() == 1));
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void e_sessionOfATimeIsTheLatestStartedBeforeIt() throws Exception {
		Map maps = (Map) PluginHarness.call(PluginHarness.call("DasuManager", "getPersistentDataManager"), "getDbIdMaps");
		// The constructor takes a long followed by ten Hashtables, which is the layout built here.
		Class<?>[] types = new Class<?>[11];
		Object[] args = new Object[11];
		types[0] = long.class;
		args[0] = 100L;
		for (int i = 1; i < 11; i++) {
			types[i] = Hashtable.class;
			args[i] = new Hashtable<>();
		}
		try {
			Object monitor = PluginHarness.cls(P + "database.SessionRestartMonitor2").getConstructor(types).newInstance(args);
			// The same id maps are stored under start times 200 and 300 as well, so only the
			// choice of key is being tested.
			maps.put(200L, maps.get(100L));
			maps.put(300L, maps.get(100L));
			// Of the starts 100, 200 and 300, the latest one not after 250 is 200, and the monitor
			// must also keep 200 as its loaded start.
			assertEquals(200L, PluginHarness.call(monitor, "swapDbIdsToSessionStartTimeBefore", 250L));
			assertEquals(200L, PluginHarness.call(monitor, "getLoadedSessionStartTime"));
		} finally {
			// Removes the three keys even on failure, so the shared map is left as it was.
			for (long t : new long[] { 100, 200, 300 }) maps.remove(t);
		}
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void h_statisticsSessionOfATimeIsTheLatestStartedBeforeIt() throws Exception {
		// last, since a swap clears the reporter's ids
		Map maps = (Map) PluginHarness.call(PluginHarness.call("DasuManager", "getPersistentDataManager"), "getDbIdMaps");
		Object monitor = PluginHarness.get(stats, "sessionRestartMonitor");
		// The first map already present serves as the value for all three fake start times.
		Object live = maps.values().iterator().next();
		for (long t : new long[] { 100, 200, 300 }) maps.put(t, live);
		try {
			// Statistics' own monitor must pick 200 for 250 in the same way; this swap clears the
			// reporter's ids, so no later test may rely on them.
			assertEquals(200L, PluginHarness.call(monitor, "swapDbIdsToSessionStartTimeBefore", 250L));
		} finally {
			for (long t : new long[] { 100, 200, 300 }) maps.remove(t);
		}
	}

	/**
	 * A Class target sets a static field; any other target sets the field on that object.
	 */
	private static void set(Object target, String field, Object value) throws Exception {
		Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(field);
		f.setAccessible(true);
		f.set(target instanceof Class ? null : target, value);
	}

	@Test
	public void f_postsRecoverFromABadUrlAndPlainRepliesAfterGzip() throws Exception {
		Object php = PluginHarness.call(P + "database.PhpReporter", "getInstance");
		// the URL could not be built once: later posts still reach the report script
		set(php, "currentUrl", "nohttp://127.0.0.1/");
		assertTrue(PluginHarness.waitFor(10000, () -> (Integer) PluginHarness.call(php, "makeId", "uuids", "uuid", "f-1") > 0));
		// the service announced gzip once, now it answers plainly: the answer is still read, the flushed buffer emptied
		Class<?> sender = PluginHarness.cls(P + "database.SendDataPhpReporter");
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		buffer.write("1;2\n".getBytes());
		Object send = sender.getConstructor(String.class, ByteArrayOutputStream.class).newInstance("type=plainreply&data=", buffer);
		set(php, "useGzip", true);
		set(sender, "useGzip", true);
		try {
			assertTrue(PluginHarness.waitFor(10000, () -> (Integer) PluginHarness.call(php, "makeId", "uuids", "uuid", "f-2") > 0));
			assertTrue(PluginHarness.waitFor(10000, () -> (Boolean) PluginHarness.call(php, "canConnect")));
			// Called directly, so the send finishes before the buffer is checked.
			PluginHarness.call(send, "run");
		} finally {
			set(php, "useGzip", false);
			set(sender, "useGzip", false);
		}
		// The 4-byte buffer must be empty after the flush, and exactly one plainreply record must
		// reach the service.
		assertEquals(0, buffer.size());
		assertEquals(1, server.getRecords("plainreply").size());
	}

	@Test
	public void g_textAndTrackerUrlsArriveAsWritten() throws Exception {
		Object php = PluginHarness.call(P + "database.PhpReporter", "getInstance");
		// The peer id Statistics holds for this host's public address.
		int me = (Integer) ((Map<?, ?>) PluginHarness.get(stats, "peerMap")).get(PluginHarness.call("Main", "getPublicIpAddress"));
		assertTrue(PluginHarness.waitFor(10000, () -> (Boolean) PluginHarness.call(php, "canConnect")));
		// a character outside US-ASCII goes out as one '?', with no stray byte after it
		assertTrue((Boolean) PluginHarness.call(php, "insertUserReports", me, "5", "nice \uD83D\uDE00"));
		assertEquals(1, with(server.getRecords("usercomments"), ";5;nice_?;").size());
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		buffer.write("1\n".getBytes());
		PluginHarness.call(PluginHarness.cls(P + "database.SendDataPhpReporter").getConstructor(String.class, ByteArrayOutputStream.class)
				.newInstance("type=header&data=\uD83D\uDE00;", buffer), "run");
		// The same applies to the prefix: the emoji before ";" plus the buffer's "1" give the
		// record ?;1.
		assertEquals("[?;1]", server.getRecords("header").toString());
		assertFalse(server.getRecords("usercomments").toString().contains("\0"));
		// a tracker URL with a query string reaches the service as written once the form body is decoded
		String url = "http://127.0.0.1/announce?passkey=a%2Fb&info=1";
		PluginHarness.call(php, "insertScrapeEntry", "TRACKER_SCRAPE", me, url, "abc", 0, 1, 2, 3, 4L);
		// Scrapes are buffered, so this flush is what sends the entry before the se record is
		// read.
		PluginHarness.call(php, "flushScrapes");
		String se = server.getRecords("se").get(0);
		assertTrue(se, URLDecoder.decode(se, "UTF-8").contains(";" + url + ";abc;"));
	}
}
