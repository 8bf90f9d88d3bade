/*
 * Checks what the profiler publishes in debug mode. The class rule restarts the plug-in with the
 * profiler debug filter written into its stored JSON properties. One test fires a ping into the
 * engine and polls DasuData for rule, probe and CPU values. The other races probe events against a
 * Profiler's own snapshot.
 */
package edu.melvatix.dasu.profilers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

import edu.melvatix.dasu.DasuData;
import edu.melvatix.dasu.PluginHarness;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.measurement.types.TaskType;

/** Debug mode (dasu.debug.filter in the stored properties): rule and probe counts published to DasuData, ResourceProfiler beside. */
public class ProfilerTest {
	/**
	 * The edit runs inside restart, so the next start reads the filter. The [0] index fails if no
	 * properties file has that prefix.
	 */
	@ClassRule
	public static final TestRule plugin = PluginHarness.rule(() -> {
		PluginHarness.awaitInitialized();
		PluginHarness.restart(() -> {
			File props = PluginHarness.home.listFiles((d, n) -> n.startsWith("dasu.properties.AS"))[0];
			JSONObject json = new JSONObject(new String(Files.readAllBytes(props.toPath())));
			json.put("dasu.debug.filter", "PROFILER");
			Files.write(props.toPath(), json.toString().getBytes());
		});
	});

	static Object data(String key) throws Exception {
		return PluginHarness.call(PluginHarness.call("DasuData", "getInstance"), "get", key);
	}

	/** Job 4: a fired ping action shows in profiler.rules and profiler.probes; the host JVM's CPU in profiler.cpu. */
	@Test
	@SuppressWarnings("unchecked")
	public void debugModePublishesRuleAndProbeCounts() throws Exception {
		assertEquals(true, PluginHarness.get("Main", "DEBUG"));
		Object profiler = PluginHarness.call("edu.melvatix.dasu.profilers.ResourceProfiler", "getInstance");
		assertTrue((Boolean) PluginHarness.call(profiler, "isActive"));
		Object re = PluginHarness.type("SourceType", "RE");
		// Asserting a ping FactFireAction into the RE engine fires 'UI: ping a host' and then
		// 'Probe results', and each is counted once below.
		PluginHarness.call("edu.melvatix.dasu.measurement.AMCoordinatorV2", "assertToEngine", re, PluginHarness
				.cls("edu.melvatix.dasu.drools.FactFireAction").getConstructor(String.class, String.class).newInstance("ping", "127.0.0.1"));
		// Polls for up to 40 s because the ping completes asynchronously.
		assertTrue(PluginHarness.waitFor(40000, () -> {
			Map<String, List<Object>> probes = (Map<String, List<Object>>) data("profiler.probes");
			return probes != null && probes.containsKey("RE PING") && ((Number) probes.get("RE PING").get(7)).intValue() == 1;
		}));
		Map<String, List<Object>> rules = (Map<String, List<Object>>) data("profiler.rules");
		assertEquals(1, ((Number) rules.get("edu.melvatix.dasu.rules/UI: ping a host").get(0)).intValue());
		assertEquals(1, ((Number) rules.get("edu.melvatix.dasu.rules/Probe results").get(0)).intValue());
		assertTrue(data("profiler.cpu") instanceof Number);
	}

	/** A probe event that arrives while the updater builds its snapshot waits for it, and the probe profiles are still published. */
	@Test
	public void probeEventDuringSnapshot() throws Exception {
		Profiler[] p = new Profiler[1];
		CountDownLatch made = new CountDownLatch(1), published = new CountDownLatch(1);
		DasuData.getInstance().registerListener("profiler.probes", (k, v) -> published.countDown());
		DasuData.getInstance().registerListener("profiler.rules", (k, v) -> {
			try {
				// Waits until p[0] is set and acts only on the first rules publication. After the
				// RE ping below is queued, probes is no longer empty, so later calls return at
				// once.
				if (!made.await(5, TimeUnit.SECONDS) || !p[0].probes.isEmpty()) return;
			} catch (InterruptedException e) {
				return;
			}
			p[0].probeQueued(ping(SourceType.RE)); // on the updater's own thread, before it reads the probe profiles
			for (Profiler.ProbeProfile pp : p[0].probes.values())
				pp.totalDurations = p[0].new Distribution() {
					@Override
					public ArrayList<ArrayList<Double>> ccdf() {
						Thread t = new Thread(() -> p[0].probeQueued(ping(SourceType.AME)));
						t.start();
						try {
							t.join(1000);
						} catch (InterruptedException e) {
						}
						return super.ccdf();
					}
				};
		});
		p[0] = new Profiler();
		made.countDown();
		try {
			assertTrue(published.await(10, TimeUnit.SECONDS));
			assertTrue(PluginHarness.waitFor(2000, () -> p[0].probes.containsKey("AME PING")));
		} finally {
			// Stopped in finally so the updater thread does not outlive a failed assertion.
			p[0].stop();
		}
	}

	private static ProbeTask ping(SourceType st) {
		return new ProbeTask(-1, -1, 0L, 0L, new ArrayList<String>(Arrays.asList("127.0.0.1")), ProbeType.PING, TaskType.BULK, st);
	}
}
