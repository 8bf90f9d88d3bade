/*
 * Checks cloning a ReportableFact built in the sandbox class loader into another loader. The first
 * test drives a running plugin through PluginHarness reflection and checks that the clone's
 * classes come from the plugin loader. It also checks that shared references, the enum, the array
 * and the self reference survive, then commits the clone and waits for the stats server to record
 * it. The second test clones into the test's own loader to show the copy is independent. It also
 * checks the failures for a loader lacking the class and for a null loader.
 */
package com.googlecode.transloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Test;

import edu.melvatix.dasu.PluginHarness;
import edu.melvatix.dasu.drools.ReportableFact;
import edu.melvatix.dasu.measurement.TraceEntry;
import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.sandbox.AppletClassLoader;

public class TransloaderTest {
	@AfterClass
	public static void end() {
		// Stops the harness that the first test started; this runs once after all tests.
		PluginHarness.stop();
	}

	/** A fact built in the sandbox's loader, holding JDK collections, arrays, an enum, a list of own objects and itself. */
	private static ReportableFact sandboxFact() throws Exception {
		// The sandbox loads ReportableFact from the same location as the test's copy, so the two
		// classes share bytes but not identity.
		URL classes = ReportableFact.class.getProtectionDomain().getCodeSource().getLocation();
		try (AppletClassLoader sandbox = new AppletClassLoader(classes)) {
			ReportableFact f = (ReportableFact) sandbox.loadClass(ReportableFact.class.getName()).getConstructor(String.class).newInstance("ispInfo");
			// The same hop instance is added twice, so the clone can be checked for keeping one
			// shared object.
			TraceEntry hop = new TraceEntry();
			hop.router[0] = "192.0.2.1";
			hop.rtt[0] = 1.5f;
			Map<String, Object> c = f.getContentsMap();
			c.put("prefix", "192.0.2.0/24");
			c.put("ispname", "Test ISP");
			c.put("timeRecorded", 1234L);
			c.put("probe", ProbeType.DNS);
			c.put("counts", new int[] { 1, 2, 3 });
			c.put("hops", new ArrayList<Object>(Arrays.asList(hop, hop)));
			// A self reference makes the object graph cyclic, and the clone must reproduce that
			// cycle.
			c.put("self", f);
			return f;
		}
	}

	/** Cloned into the running plug-in's loader as AMCoordinatorV2 does, then committed there and reported to the stats service. */
	@Test
	public void sandboxFactClonedIntoPluginLoaderAndReported() throws Exception {
		PluginHarness.start();
		PluginHarness.awaitInitialized();
		// Gets the running plugin's loader reflectively through Main.getPluginInterface.
		ClassLoader plugin = (ClassLoader) PluginHarness.call(PluginHarness.call("Main", "getPluginInterface"), "getPluginClassLoader");
		ReportableFact fact = sandboxFact();
		Object sel = PluginHarness.get("com.googlecode.transloader.Transloader", "DEFAULT");
		// Reaches the plugin's own Transloader.DEFAULT by reflection, so the cloning code runs
		// from the plugin's loader.
		Object clone = PluginHarness.call(PluginHarness.call(sel, "wrap", fact), "cloneWith", plugin);

		Class<?> rf = PluginHarness.cls("edu.melvatix.dasu.drools.ReportableFact");
		// The plugin's ReportableFact must differ from the test's, so the clone's class proves
		// which loader it came from.
		assertNotSame(ReportableFact.class, rf);
		assertSame(rf, clone.getClass());
		Map<?, ?> c = (Map<?, ?>) PluginHarness.get(clone, "contents");
		assertEquals("Test ISP", c.get("ispname"));
		// The self entry must point at the clone, not at the original.
		assertSame(clone, c.get("self"));
		assertSame(PluginHarness.type("ProbeType", "DNS"), c.get("probe"));
		assertArrayEquals(new int[] { 1, 2, 3 }, (int[]) c.get("counts"));
		List<?> hops = (List<?>) c.get("hops");
		// Both hops entries must be one object, as they are in the source list.
		assertSame(hops.get(0), hops.get(1));
		assertSame(PluginHarness.cls("edu.melvatix.dasu.measurement.TraceEntry"), hops.get(0).getClass());
		// The cast relies on the plugin's TraceEntry exposing rtt as Float[].
		assertEquals(1.5f, ((Float[]) PluginHarness.get(hops.get(0), "rtt"))[0], 0);
		assertEquals(fact.getId(), PluginHarness.call(clone, "getId"));

		PluginHarness.call("edu.melvatix.dasu.measurement.AMCoordinatorV2", "commitReportableFact", clone);
		PluginHarness.call(PluginHarness.call("edu.melvatix.dasu.stats.Statistics", "getInstance"), "flush");
		// Waits up to 20 s for an ispinfo record holding the prefix and the name with its space
		// turned into an underscore.
		assertTrue(PluginHarness.waitFor(20000, () -> PluginHarness.server.getRecords("ispinfo").stream()
				.anyMatch(r -> r.contains("192.0.2.0/24;Test_ISP"))));
	}

	/** Unit level, own copies: the clone is a separate graph; a loader without the classes and a null loader fail. */
	@Test
	public void cloneIsDeepAndFailuresThrow() throws Exception {
		ReportableFact fact = sandboxFact();
		// Cloning into the test's own loader gives the test's ReportableFact class, so the result
		// can be cast directly.
		ReportableFact copy = (ReportableFact) Transloader.DEFAULT.wrap(fact).cloneWith(getClass().getClassLoader());
		assertNotSame(fact, copy);
		assertSame(copy, copy.getContentsObject("self"));
		assertNotSame(fact.getContentsObject("hops"), copy.getContentsObject("hops"));
		assertNotSame(fact.getContentsObject("counts"), copy.getContentsObject("counts"));
		// A change to the copy's map must leave the original's value unchanged.
		copy.getContentsMap().put("ispname", "changed");
		assertEquals("Test ISP", fact.getContentsObject("ispname"));
		// Adding a listener must not throw on the clone.
		copy.addPropertyChangeListener(e -> {});

		// A loader with no URLs and a null parent cannot find the fact's class. The failure is
		// expected as an IllegalStateException whose cause is ClassNotFoundException.
		try (URLClassLoader empty = new URLClassLoader(new URL[0], null)) {
			Transloader.DEFAULT.wrap(fact).cloneWith(empty);
			fail("cloned into a loader without the fact's class");
		} catch (IllegalStateException e) {
			assertTrue(e.getCause() instanceof ClassNotFoundException);
		}
		try {
			Transloader.DEFAULT.wrap(fact).cloneWith(null);
			fail("null loader");
		} catch (IllegalArgumentException e) {
			// rejected
		}
	}
}
