package edu.melvatix.dasu.measurement.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.gudy.azureus2.core3.config.COConfigurationManager;
import org.gudy.azureus2.plugins.download.Download;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

import edu.melvatix.dasu.PluginHarness;
import edu.melvatix.dasu.measurement.FactWatch;
import standin.host.HostDownload;

/** Forced seeding through a port, asked through AMCoordinatorV2.addTestTask. */
public class DasuPortThrottlingTestTest {
	private static final String AMC = "edu.melvatix.dasu.measurement.AMCoordinatorV2";
	private static FactWatch watch;

	@ClassRule
	public static final TestRule plugin = PluginHarness.rule(() -> watch = FactWatch.install());

	/**
	 * The port comes first in the parameter array.
	 */
	private static void add(int port) throws Exception {
		assertEquals(true, PluginHarness.call(AMC, "addTestTask", PluginHarness.type("TestType", "FORCE_SEEDING_THROUGH_PORT"),
				PluginHarness.type("SourceType", "RE"), new Object[] { port, 1 }));
	}

	/** Without a port the test is refused; without a seeding download the port stays and the result fails; with one, the port moves for a minute and comes back. */
	@Test
	public void forcedSeedingMovesListenPortAndPutsItBack() throws Exception {
		// Read first so the restore after the test can be checked.
		int before = COConfigurationManager.getIntParameter("TCP.Listen.Port");
		// Asked with no source and no parameters, the test is refused at once.
		assertEquals(false, PluginHarness.call(AMC, "addTestTask", PluginHarness.type("TestType", "FORCE_SEEDING_THROUGH_PORT")));
		add(41001);
		// There is no seeding download yet, so the result fails and the listen port is never
		// changed.
		Object none = FactWatch.await(watch.engine, "FactForcedSeedingThroughPortTestResult", null, null, 20000);
		assertNotNull(none);
		assertEquals(false, PluginHarness.call(none, "isSuccess"));
		assertEquals(before, COConfigurationManager.getIntParameter("TCP.Listen.Port"));

		HostDownload seed = new HostDownload("w4-seed.iso", 1L << 20, 1 << 16);
		seed.state = Download.ST_SEEDING;
		PluginHarness.pi.getDownloadManager().add(seed);
		// The seeding download is added first, so the test finds it.
		add(41002);
		// any event wakes the coordinator's loop, which otherwise looks at the test queue every AMCSleepInterval (30 s)
		PluginHarness.call(AMC, "addPriorityProbe", "127.0.0.1", PluginHarness.type("ProbeType", "PING"));
		// The port must change within 15 s, far less than the minute it stays moved.
		assertTrue(PluginHarness.waitFor(15000, () -> COConfigurationManager.getIntParameter("TCP.Listen.Port") == 41002));
		assertEquals(Download.ST_SEEDING, seed.getState());
		// Matching tempPort 41002 skips the earlier failed result for 41001. The 70 s wait covers
		// the full minute at the moved port.
		Object moved = FactWatch.await(watch.engine, "FactForcedSeedingThroughPortTestResult", "tempPort", 41002, 70000);
		assertNotNull(moved);
		assertEquals(true, PluginHarness.call(moved, "isSuccess"));
		// initialPort is held as a long.
		assertEquals((long) before, PluginHarness.get(moved, "initialPort"));
		// Checked right after the result appears, so the port is restored before the result is
		// inserted.
		assertEquals(before, COConfigurationManager.getIntParameter("TCP.Listen.Port"));
		assertTrue(PluginHarness.waitFor(5000, () -> watch.reported.contains(moved)));
	}
}
