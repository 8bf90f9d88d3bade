/*
 * Starts the experiment child JVM with an unsigned experiment whose only rule spins for 120 s, and
 * checks that the child's profiler ends it early. Main's debug flags skip download and
 * verification, and the coordinator class is set through the probe-modules properties. The test
 * then waits for the child to appear and then to vanish.
 */
package edu.melvatix.dasu.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

import edu.melvatix.dasu.PluginHarness;

/** The plug-in's debug flags reach the child, and the child's profiler ends it when an experiment burns CPU. */
public class AMEProfilerTest {
	@ClassRule
	public static final TestRule plugin = PluginHarness.rule(PluginHarness::awaitInitialized);

	@Test
	public void profilerEndsChildRunningUnverifiedBusyExperiment() throws Exception {
		Class<?> main = PluginHarness.cls("Main");
		// These static flags are set before startAME so they are passed on when the child is
		// forked.
		main.getField("AME_DEBUG_SKIP_DOWNLOAD").set(null, true);
		main.getField("AME_DEBUG_SKIP_VERIFICATION").set(null, true);
		String dir = (String) PluginHarness.call("Main", "getDir");
		// unsigned: only the debug flag, passed on to the child, lets it run
		Files.writeString(new File(dir, "AMExperiment.AME.drl").toPath(), "//dasu_v_8980322\npackage edu.melvatix.dasu.ame\n"
				+ "global edu.melvatix.dasu.drools.FactHalt halt\nglobal edu.melvatix.dasu.measurement.AMCoordinatorV2Interface AMCoordinator\n"
				+ "rule \"busy\"\nwhen\nthen\n\tlong until = System.currentTimeMillis() + 120000L;\n"
				+ "\twhile (System.currentTimeMillis() < until) { }\nend\n");
		Files.writeString(new File(dir, "AMExperiment.AME.signature").toPath(), "not a signature");
		// the coordinator the experiment service names in probe.modules.properties
		((java.util.Properties) PluginHarness.call(PluginHarness.call("DasuConfiguration", "getInstance"), "getProbeModulesProperties"))
				.setProperty("distributedCoordinator", "edu.melvatix.dasu.dynamic.coordination.ZooKeeperDistributedCoordinator");
		Object ame = PluginHarness.call("edu.melvatix.dasu.measurement.ame.AMEManager", "getInstance");
		PluginHarness.call(PluginHarness.call("DasuManager", "getInstance"), "startAME");
		// Waits up to 20 s for the child JVM and exactly one engine, because the coordinator
		// thread is read from that engine.
		assertTrue(PluginHarness.waitFor(20000, () -> (Boolean) PluginHarness.call(ame, "isJvmActive")
				&& ((Map<?, ?>) PluginHarness.get(ame, "AMEngines")).size() == 1));
		Object engine = ((Map<?, ?>) PluginHarness.get(ame, "AMEngines")).values().iterator().next();
		Thread coordinator = (Thread) PluginHarness.get(engine, "coordinator");
		assertEquals("ZooKeeperDistributedCoordinator", coordinator.getClass().getSimpleName());
		assertTrue(coordinator.isAlive());
		long busy = System.currentTimeMillis();
		// 75 s is well under the rule's 120 s, so a child that ends within it was stopped rather
		// than finished.
		assertTrue(PluginHarness.waitFor(75000, () -> !(Boolean) PluginHarness.call(ame, "isJvmActive")));
		// the profiler's 45-sample mean must pass 50 %: about 23 s of the busy rule
		assertTrue(System.currentTimeMillis() - busy > 15000);
		// The coordinator thread ends together with the child.
		assertFalse(coordinator.isAlive());
		Object data = PluginHarness.call("DasuManager", "getPersistentDataManager");
		// There is no task log entry under the experiment's version id, 8980322, taken from its
		// header line.
		assertFalse(((Map<?, ?>) PluginHarness.call(data, "getTaskLogHistory")).containsKey(8980322));
	}
}
