package edu.melvatix.dasu.measurement.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

import com.aelitis.azureus.core.networkmanager.admin.NetworkAdminSpeedTestScheduledTest;
import com.aelitis.azureus.core.networkmanager.admin.impl.NetworkAdminSpeedTestSchedulerImpl;

import edu.melvatix.dasu.PluginHarness;
import edu.melvatix.dasu.measurement.FactWatch;

/** Speed and UPnP tests asked through AMCoordinatorV2.addTestTask, run one at a time through the host stand-in. */
public class HostTestTasksTest {
	private static final String AMC = "edu.melvatix.dasu.measurement.AMCoordinatorV2";
	private static FactWatch watch;

	@ClassRule
	public static final TestRule plugin = PluginHarness.rule(() -> watch = FactWatch.install());

	/**
	 * With no parameters, null is passed rather than an empty array.
	 */
	private static boolean add(String type, String source, Object... params) throws Exception {
		return (Boolean) PluginHarness.call(AMC, "addTestTask", PluginHarness.type("TestType", type), PluginHarness.type("SourceType", source),
				params.length == 0 ? null : params);
	}

	/**
	 * A speed test while the host's tester is busy fails and does not stall the next, nor runs beside a probe; the upload tally is
	 * rolled back, the download tally counts and refuses a further download test; a UPnP check of an
	 * invalid port is an error, one of a free port succeeds and fills its tally; the hourly tallies survive a restart.
	 */
	@Test
	public void testResultsRoutedAndTalliesLimit() throws Exception {
		// 2,000,000 bytes/s is about 1953 kB/s at 1024 bytes per kB, or 2000 at 1000; the bounds
		// 1500 to 2100 accept either.
		System.setProperty("standin.speedtest.rate", "2000000"); // the stand-in's line rate, bytes/s
		// Checked again after the download test, to show the test leaves this property unchanged.
		System.setProperty("azureus.speed.test.challenge.jar.path", "/opt/host/challenge.jar"); // as the host's user set it
		// Scheduling a host test first keeps the tester busy, so the first upload test fails.
		NetworkAdminSpeedTestScheduledTest busy = NetworkAdminSpeedTestSchedulerImpl.getInstance().scheduleTest(1);
		int port;
		// A free port, closed again so the UPnP check can claim it.
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		assertTrue(add("AZUREUS_UL", "RE"));
		assertTrue(add("AZUREUS_DL", "RE"));
		// 70000 is above 65535, so no such port exists.
		assertTrue(add("AZUREUS_UPNP", "RE", 70000));
		assertTrue(add("AZUREUS_UPNP", "RE", port));

		Object ul = FactWatch.await(watch.engine, "FactSpeedTestResult", "testType", "AZUREUS_UL", 30000);
		assertNotNull(ul);
		// Started only after the upload result, so that test surely met a busy tester.
		busy.start();
		assertEquals(false, PluginHarness.get(ul, "success"));
		assertTrue(PluginHarness.waitFor(5000, () -> watch.reported.contains(ul)));
		// a ping asked while the download test is dispatched is launched only after its result
		Map<?, ?> dispatched = (Map<?, ?>) PluginHarness.get(AMC, "dispatchedTests");
		// The download test must be dispatched before the ping is asked, for the order check to
		// mean anything.
		assertTrue(PluginHarness.waitFor(30000, () -> dispatched.containsKey(PluginHarness.type("TestType", "AZUREUS_DL"))));
		assertEquals(true, PluginHarness.call(AMC, "addPriorityProbe", "127.0.0.9", PluginHarness.type("ProbeType", "PING")));

		Object dl = FactWatch.await(watch.engine, "FactSpeedTestResult", "testType", "AZUREUS_DL", 40000);
		assertNotNull(dl);
		assertEquals(true, PluginHarness.get(dl, "success"));
		int kB = (Integer) PluginHarness.get(dl, "downloadSpeed");
		assertTrue(kB + " kB/s", kB > 1500 && kB <= 2100);
		assertEquals("/opt/host/challenge.jar", System.getProperty("azureus.speed.test.challenge.jar.path"));
		assertTrue(PluginHarness.waitFor(5000, () -> watch.reported.contains(dl)));
		Object ping = FactWatch.await(watch.engine, "FactPingProbeResult", "ip", "127.0.0.9", 40000);
		assertNotNull(ping);
		// The engine list is in insertion order, so the ping came after the download result.
		assertTrue(watch.engine.indexOf(dl) < watch.engine.indexOf(ping));

		Object bad = FactWatch.await(watch.engine, "FactUpnpTestResult", "port", 70000, 20000);
		assertNotNull(bad);
		assertEquals(true, PluginHarness.get(bad, "error"));
		Object ok = FactWatch.await(watch.engine, "FactUpnpTestResult", "port", port, 20000);
		assertNotNull(ok);
		assertEquals(true, PluginHarness.get(ok, "success"));
		assertEquals(false, PluginHarness.get(ok, "error"));
		assertTrue(PluginHarness.waitFor(5000, () -> watch.reported.contains(ok)));

		Map<?, ?> tally = (Map<?, ?>) PluginHarness.get(AMC, "shortTermTestTally");
		// The failed upload test was rolled back to 0, while the successful download test counts
		// 1.
		assertEquals(0, tally.get(PluginHarness.type("TestType", "AZUREUS_UL")));
		assertEquals(1, tally.get(PluginHarness.type("TestType", "AZUREUS_DL")));
		// the tally is committed just after the result is reported
		assertTrue(PluginHarness.waitFor(5000, () -> Integer.valueOf(1).equals(tally.get(PluginHarness.type("TestType", "AZUREUS_UPNP")))));
		// AME requests are refused once the tally holds one; RE requests are still accepted below.
		assertEquals(false, add("AZUREUS_DL", "AME"));
		assertEquals(false, add("AZUREUS_UPNP", "AME"));

		// the rolled-back upload test runs now at another line rate, and measures that one
		System.setProperty("standin.speedtest.rate", "1000000");
		assertTrue(add("AZUREUS_UL", "RE"));
		// Any upload result other than the first, failed one.
		assertTrue(PluginHarness.waitFor(60000, () -> FactWatch.of(watch.engine, "FactSpeedTestResult", "testType", "AZUREUS_UL").stream().anyMatch(f -> f != ul)));
		Object ul2 = FactWatch.of(watch.engine, "FactSpeedTestResult", "testType", "AZUREUS_UL").stream().filter(f -> f != ul).findFirst().get();
		assertEquals(true, PluginHarness.get(ul2, "success"));
		int upKB = (Integer) PluginHarness.get(ul2, "uploadSpeed");
		assertTrue(upKB + " kB/s", upKB > 750 && upKB <= 1050);

		// the hourly tallies are kept over a restart
		PluginHarness.restart(() -> {});
		assertTrue(PluginHarness.waitFor(30000, () -> Boolean.TRUE.equals(PluginHarness.call(AMC, "isActive"))));
		// Looked up again after the restart, not reused from before it.
		Map<?, ?> hourly = (Map<?, ?>) PluginHarness.get(AMC, "hourlyTestTally");
		assertEquals(1, hourly.get(PluginHarness.type("TestType", "AZUREUS_DL")));
	}
}
