package edu.melvatix.dasu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

import standin.host.Launcher;

public class LifeCycleTest {
	@AfterClass
	public static void end() {
		PluginHarness.stop();
	}

	/** The launcher reaches MainDasu.initialize, which loads Main through the DasuClassLoader and starts it. */
	@Test
	public void launcherStartsMainThroughTheClassLoader() throws Exception {
		PluginHarness.start();
		assertEquals("edu.melvatix.dasu.MainDasu", Launcher.getPlugin().getClass().getName());
		assertEquals("edu.melvatix.dasu.util.DasuClassLoader", PluginHarness.loader().getClass().getName());
		assertTrue(PluginHarness.waitFor(30000, () -> Boolean.TRUE.equals(PluginHarness.get("DasuManager", "isInitialized"))));
	}
}
