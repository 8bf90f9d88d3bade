/*
 * Drives the running plug-in's coordinator through PluginHarness reflection and checks, through
 * the FactWatch recorder set up by the class rule, which facts reach the rule engine and which are
 * queued for reporting. All tests share one plug-in and one recorder, so facts from earlier tests
 * stay in the lists; each test therefore looks its facts up by its own IP or URL. pingTask and
 * httpProbe build ProbeTask objects by picking a constructor by its parameter count. The last test
 * builds a Scheduler and LimitedQuotaQueue directly and needs no running plug-in.
 */
package edu.melvatix.dasu.measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

import com.sun.net.httpserver.HttpServer;

import standin.servers.NdtServer;

import edu.melvatix.dasu.PluginHarness;
import edu.melvatix.dasu.measurement.scheduler.LimitedQuotaQueue;
import edu.melvatix.dasu.measurement.scheduler.Scheduler;
import edu.melvatix.dasu.measurement.scheduler.UnlimitedQueue;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.measurement.types.SourceType;

/** Dispatch, quotas and result routing of the running coordinator, with the ping and HTTP probe modules. */
public class AMCoordinatorV2Test {
	/**
	 * Class name handed to PluginHarness.call and get, so the coordinator's static members are
	 * reached by reflection.
	 */
	private static final String AMC = "edu.melvatix.dasu.measurement.AMCoordinatorV2";
	/**
	 * Assigned once by the class rule's lambda; every test reads the same engine and reported
	 * lists.
	 */
	private static FactWatch watch;

	@ClassRule
	public static final TestRule plugin = PluginHarness.rule(() -> watch = FactWatch.install());

	/** An RE ping reaches DasuPingModuleV2; its result goes to the engine and, measured, to the reporter; an invalid address gives -1. */
	@Test
	public void pingResultRoutedToEngineAndReporter() throws Exception {
		Object ping = PluginHarness.type("ProbeType", "PING");
		assertEquals(true, PluginHarness.call(AMC, "addPriorityProbe", "127.0.0.2", ping));
		Object fact = FactWatch.await(watch.engine, "FactPingProbeResult", "ip", "127.0.0.2", 20000);
		assertNotNull(fact);
		assertTrue((Double) PluginHarness.get(fact, "rtt") >= 0);
		// contains uses equals, so an equal fact must also have been added to reportableFacts.
		assertTrue(watch.reported.contains(fact));

		// Three octets only, yet the coordinator still accepts the probe; the failure shows up
		// only in the result fact.
		assertEquals(true, PluginHarness.call(AMC, "addPriorityProbe", "10.0.0", ping));
		Object bad = FactWatch.await(watch.engine, "FactPingProbeResult", "ip", "10.0.0", 20000);
		assertNotNull(bad);
		// A delta of 0 demands exactly -1.0, the failure value.
		assertEquals(-1.0, (Double) PluginHarness.get(bad, "rtt"), 0);
		assertFalse(watch.reported.contains(bad));
	}

	/** Probes of other sources pass the per-minute quota of their type, then are refused; their results reach no engine; RE stays unlimited. */
	@Test
	public void nonReProbesRefusedPastQuota() throws Exception {
		Object ping = PluginHarness.type("ProbeType", "PING"), none = PluginHarness.type("SourceType", "NULL");
		// The quota is read from the probe type itself, so the loop below uses it up exactly.
		int max = (Integer) PluginHarness.call(ping, "getMaxPerMin");
		for (int i = 0; i < max; i++)
			assertEquals(true, PluginHarness.call(AMC, "addLowPriorityProbe", "127.0.0.3", ping, none));
		Object s = PluginHarness.call(AMC, "getScheduler", ping);
		// The queue must drain, so all max probes have been dispatched within the same minute.
		assertTrue(PluginHarness.waitFor(30000, () -> (Integer) PluginHarness.call(s, "size") == 0));
		assertTrue(PluginHarness.waitFor(10000, () -> FactWatch.of(watch.reported, "FactPingProbeResult", "ip", "127.0.0.3").size() == max));
		// Probe number max + 1 from a non-RE source is refused.
		assertEquals(false, PluginHarness.call(AMC, "addLowPriorityProbe", "127.0.0.3", ping, none));
		// RE probes bypass the spent quota.
		assertEquals(true, PluginHarness.call(AMC, "addPriorityProbe", "127.0.0.4", ping));
		assertNotNull(FactWatch.await(watch.engine, "FactPingProbeResult", "ip", "127.0.0.4", 20000));
		assertTrue(FactWatch.of(watch.engine, "FactPingProbeResult", "ip", "127.0.0.3").isEmpty());
	}

	/** DasuHttpModule downloads the whole body with the task's headers; a refused connection gives the -1 result. */
	@Test
	public void httpProbeSendsHeadersAndRefusedGivesFailure() throws Exception {
		final List<String> seen = new ArrayList<String>();
		// Port 0 picks a free port; a backlog of 0 uses the system default.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			seen.add(ex.getRequestHeaders().getFirst("X-Dasu-Probe"));
			// A length above 0 sends a Content-Length of exactly 300000, so the probe's byte count
			// can be compared with it.
			ex.sendResponseHeaders(200, 300000);
			ex.getResponseBody().write(new byte[300000]);
			ex.close();
		});
		http.start();
		try {
			String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/files/blob.bin";
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("X-Dasu-Probe", "w4");
			Object fact = httpProbe(url, headers);
			// Exactly one request was made, and it carried the task's header value.
			assertEquals(Arrays.asList("w4"), seen);
			assertEquals(300000, PluginHarness.get(fact, "noBytes"));
			assertTrue((Double) PluginHarness.get(fact, "downloadSpeed") > 0);
			assertTrue(watch.reported.contains(fact));
		} finally {
			http.stop(0);
		}
		// The port is taken and its socket closed at once, so the probe's connection to it is
		// refused.
		int closed;
		try (ServerSocket ss = new ServerSocket(0)) {
			closed = ss.getLocalPort();
		}
		// With null headers, the params map sent has no "headers" key.
		Object fail = httpProbe("http://127.0.0.1:" + closed + "/files/blob.bin", null);
		assertEquals(-1, PluginHarness.get(fail, "noBytes"));
		assertEquals(-1.0, (Double) PluginHarness.get(fail, "downloadSpeed"), 0);
		assertFalse(watch.reported.contains(fail));
	}

	/** A task whose end time lies ahead is queued and run; one whose end time has passed is refused. */
	@Test
	public void probeTaskEndTime() throws Exception {
		// End times are set relative to the plug-in's own clock, read through
		// Util.currentDasuTime.
		long now = (Long) PluginHarness.call("edu.melvatix.dasu.util.Util", "currentDasuTime");
		assertEquals(true, PluginHarness.call(AMC, "addPriorityProbe", pingTask(now + 60000, "127.0.0.5")));
		assertNotNull(FactWatch.await(watch.engine, "FactPingProbeResult", "ip", "127.0.0.5", 20000));
		// An end time 60 s in the past is refused at once, so no fact is awaited for it.
		assertEquals(false, PluginHarness.call(AMC, "addPriorityProbe", pingTask(now - 60000, "127.0.0.6")));
	}

	/** While an NDT probe runs, a requested ping waits for the NDT result before it is launched. */
	@Test
	public void ndtHoldsOffOtherProbes() throws Exception {
		try (NdtServer ndt = new NdtServer(0, 3000)) {
			// The server's free port is passed through the system property dasu.ndt.port before
			// the probe is added.
			System.setProperty("dasu.ndt.port", "" + ndt.getPort());
			assertEquals(true, PluginHarness.call(AMC, "addPriorityProbe", "127.0.0.1", PluginHarness.type("ProbeType", "NDT")));
			Map<?, ?> dispatched = (Map<?, ?>) PluginHarness.get(AMC, "dispatchedEvents");
			// The ping is added only once an NDT key shows in dispatchedEvents, so it is requested
			// while NDT runs.
			assertTrue(PluginHarness.waitFor(30000, () -> dispatched.keySet().toString().contains("NDT")));
			assertEquals(true, PluginHarness.call(AMC, "addPriorityProbe", pingTask(0, "127.0.0.7", "127.0.0.8")));
			Object ping7 = FactWatch.await(watch.engine, "FactPingProbeResult", "ip", "127.0.0.7", 60000);
			Object ping8 = FactWatch.await(watch.engine, "FactPingProbeResult", "ip", "127.0.0.8", 60000);
			// A short wait is enough, because by now both pings have arrived and they come after
			// the NDT result.
			Object result = FactWatch.await(watch.engine, "FactNdtProbeResult", null, null, 1000);
			assertNotNull(ping7);
			assertNotNull(ping8);
			assertNotNull(result);
			// The engine list keeps insertion order, so the NDT result must come before both
			// pings.
			assertTrue(watch.engine.indexOf(result) < Math.min(watch.engine.indexOf(ping7), watch.engine.indexOf(ping8)));
		}
	}

	/**
	 * Picks the eight-parameter constructor and passes the given end time, the IPs and PING, BULK
	 * and RE.
	 */
	private static Object pingTask(long endTime, String... ips) throws Exception {
		for (java.lang.reflect.Constructor<?> c : PluginHarness.cls("edu.melvatix.dasu.measurement.tasks.ProbeTask").getConstructors())
			if (c.getParameterCount() == 8)
				return c.newInstance(-1, -1, 0L, endTime, new ArrayList<String>(Arrays.asList(ips)), PluginHarness.type("ProbeType", "PING"),
						PluginHarness.type("TaskType", "BULK"), PluginHarness.type("SourceType", "RE"));
		// With no such constructor the caller passes null to addPriorityProbe.
		return null;
	}

	private static Object httpProbe(String url, Map<String, String> headers) throws Exception {
		Class<?> pt = PluginHarness.cls("edu.melvatix.dasu.measurement.tasks.ProbeTask");
		Map<String, Object> params = new HashMap<String, Object>();
		// The key is set only when headers are given, as in the refused-connection case.
		if (headers != null) params.put("headers", headers);
		Object task = null;
		for (java.lang.reflect.Constructor<?> c : pt.getConstructors())
			if (c.getParameterCount() == 9)
				task = c.newInstance(-1, -1, 0L, 0L, new ArrayList<String>(Arrays.asList(url)), PluginHarness.type("ProbeType", "HTTP"),
						PluginHarness.type("TaskType", "BULK"), PluginHarness.type("SourceType", "RE"), params);
		// The assert lives inside the helper, so a refused task fails the calling test here.
		assertEquals(true, PluginHarness.call(AMC, "addPriorityProbe", task));
		Object fact = FactWatch.await(watch.engine, "FactHttpProbeResult", "url", url, 30000);
		assertNotNull(fact);
		return fact;
	}

	/** The not-RE queue admits and schedules up to its quota; the RE queue stays unlimited beside it. */
	@Test
	public void quotaQueueAndScheduler() {
		Scheduler s = new Scheduler();
		s.addQueue("RE", new UnlimitedQueue());
		// Going by the asserts below, three pushes are accepted but only two tasks can be polled.
		s.addQueue("not-RE", new LimitedQuotaQueue(2, 3));
		for (int i = 0; i < 3; i++)
			assertTrue(s.push("not-RE", task("10.0.0." + i, SourceType.AME)));
		assertEquals("10.0.0.0", s.poll().ipAddress);
		assertEquals("10.0.0.1", s.poll().ipAddress);
		assertEquals(null, s.peek());
		assertEquals(null, s.poll());
		assertFalse(s.push("not-RE", task("10.0.0.9", SourceType.AME)));
		assertTrue(s.push("RE", task("10.0.1.1", SourceType.RE)));
		assertEquals("10.0.1.1", s.poll().ipAddress);
		assertEquals(1, s.size());
		// A queue name that was never added is refused.
		assertFalse(s.push("other", task("10.0.1.2", SourceType.RE)));

		// reordering the head of a quota queue uses none of its quota
		LimitedQuotaQueue q = new LimitedQuotaQueue(2, 3);
		q.push(task("10.0.2.1", SourceType.AME));
		q.push(task("10.0.2.2", SourceType.AME));
		// Moves [2.1, 2.2] to [2.2, 2.1]; pollAndPushToSecond then puts it back to [2.1, 2.2].
		// Both polls below still succeed, so neither move counted against the quota of 2.
		q.pollAndPushToBack();
		q.pollAndPushToSecond();
		assertEquals("10.0.2.1", q.poll().getValue().ipAddress);
		assertEquals("10.0.2.2", q.poll().getValue().ipAddress);
	}

	/**
	 * Builds the task directly from the test classpath's types, with no reflection, because no
	 * plug-in is involved.
	 */
	private static ProbeTask task(String ip, SourceType st) {
		return new ProbeTask(-1, -1, 0L, 0L, new ArrayList<String>(Arrays.asList(ip)), ProbeType.PING,
				edu.melvatix.dasu.measurement.types.TaskType.BULK, st);
	}
}
