/*
 * Drives the running plug-in's config page through the host's UI models and checks where each
 * check-box lands: the configuration singleton, DasuData's values map, the saved properties JSON
 * and the configEvent facts queued in Statistics. The class rule starts the plug-in once for the
 * whole class, waits for initialization and caches the configuration singleton in conf before any
 * test runs. Plug-in objects are reached by class name through PluginHarness's reflection helpers,
 * because they live in the plug-in's own class loader. The report part ends with a restart, so the
 * last check fetches the singleton again instead of using conf.
 */
package edu.melvatix.dasu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.gudy.azureus2.plugins.ui.config.BooleanParameter;
import org.gudy.azureus2.plugins.ui.model.BasicPluginConfigModel;
import org.gudy.azureus2.plugins.ui.model.BasicPluginViewModel;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** The config page's three check-boxes and the log view, in the running plug-in. */
public class ConfigPageTest {
	/**
	 * Belongs to the plug-in instance started by the rule; after a restart it no longer refers to
	 * the running one.
	 */
	private static Object conf;

	/**
	 * Waiting for initialization before calling getInstance means the singleton already exists
	 * when conf is taken.
	 */
	@ClassRule
	public static final TestRule plugin = PluginHarness.rule(() -> {
		PluginHarness.awaitInitialized();
		conf = PluginHarness.call("DasuConfiguration", "getInstance");
	});

	@Test
	public void checkBoxesApplyTheirSetting() throws Exception {
		// The last model with key Dasu.name in section plugins wins; if none matches, page stays
		// null and the getParameter call below fails the test with a NullPointerException.
		BasicPluginConfigModel page = null;
		for (BasicPluginConfigModel m : PluginHarness.pi.getUIManager().getConfigModels())
			if (m.getKey().equals("Dasu.name") && m.getSection().equals("plugins")) page = m;
		BooleanParameter report = (BooleanParameter) page.getParameter("dasu.config.enable.report");
		BooleanParameter popups = (BooleanParameter) page.getParameter("dasu.config.enable.popups");
		BooleanParameter experiments = (BooleanParameter) page.getParameter("dasu.config.enable.experiments");
		// Every later step toggles from this baseline of all three ticked.
		assertTrue(report.getValue() && popups.getValue() && experiments.getValue());

		// report: the setting, the UI value, the saved file and a configEvent sent while still on
		report.setValue(false);
		// Checked at once with no waitFor, so setValue must have applied the setting by the time
		// it returns.
		assertEquals(false, PluginHarness.call(conf, "isSendToDatabase"));
		// DasuData keeps the box's value as the string "false", not as a Boolean.
		assertEquals("false", data().get("dasu.config.enable.report"));
		assertEquals(false, saved().getBoolean("dasu.sendToDatabase"));
		assertTrue(events().contains("enable.report=false"));
		report.setValue(true);
		assertEquals(true, PluginHarness.call(conf, "isSendToDatabase"));
		assertTrue(events().contains("enable.report=true"));

		// popups: the message manager stops and starts again
		Object mm = PluginHarness.call("edu.melvatix.dasu.timer.DasuMessageManager", "getInstance");
		// Up to 5 s is allowed because the manager may become active only some time after
		// initialization.
		assertTrue(PluginHarness.waitFor(5000, () -> (Boolean) PluginHarness.call(mm, "isActive")));
		popups.setValue(false);
		// isActive drops at once, but the thread's end is awaited separately below.
		assertEquals(false, PluginHarness.call(mm, "isActive"));
		assertEquals(false, saved().getBoolean("dasu.enablePopups"));
		// Both the thread ending and a new thread starting are awaited for up to 5 s, checked by
		// name across all JVM threads.
		assertTrue(PluginHarness.waitFor(5000, () -> !threadAlive("DasuMessageManager")));
		popups.setValue(true);
		assertTrue(PluginHarness.waitFor(5000, () -> threadAlive("DasuMessageManager") && (Boolean) PluginHarness.call(mm, "isActive")));

		// experiments: the setting, the UI value the page reads at start, the saved file
		experiments.setValue(false);
		assertEquals(false, PluginHarness.call(conf, "isRunExperiments"));
		assertEquals("false", data().get("dasu.config.enable.experiments"));
		assertEquals(false, saved().getBoolean("dasu.runExperiments"));
		assertTrue(events().contains("enable.runExperiments=false"));

		// the host keeps the boxes' values: report unticked, a restart, the box is still unticked and ticking it turns reporting on
		report.setValue(false);
		// An empty step: nothing changes while stopped, so the unticked value must come from the
		// host's stored settings.
		PluginHarness.restart(() -> {});
		// After the restart the page is taken as the first config model, not searched by key.
		report = (BooleanParameter) PluginHarness.pi.getUIManager().getConfigModels().get(0).getParameter("dasu.config.enable.report");
		assertEquals(false, report.getValue());
		report.setValue(true);
		assertEquals(true, PluginHarness.call(PluginHarness.call("DasuConfiguration", "getInstance"), "isSendToDatabase"));
	}

	@Test
	public void logViewShowsWhatThePluginLogs() throws Exception {
		BasicPluginViewModel view = null;
		for (BasicPluginViewModel m : PluginHarness.pi.getUIManager().getViewModels())
			if (m.getName().equals("Dasu Logs")) view = m;
		assertTrue(view.getLogArea().getText().contains("Initializing Dasu version 0."));
		PluginHarness.call("Main", "logPlugin", "w3 log line");
		assertTrue(view.getLogArea().getText().contains("]: w3 log line\n"));
		assertTrue(!view.getActivity().isVisible() && !view.getProgress().isVisible());
	}

	/**
	 * DasuData's static values map, read live on each call.
	 */
	private static Map<?, ?> data() throws Exception {
		return (Map<?, ?>) PluginHarness.get("DasuData", "values");
	}

	private static JSONObject saved() throws Exception {
		// Re-read and re-parsed on every call, so each assertion sees the file as it is on disk at
		// that moment.
		return new JSONObject(new String(Files.readAllBytes(new File(PluginHarness.home, "dasu.properties.AS0").toPath())));
	}

	/** The events of the configEvent facts queued for reporting. */
	private static List<Object> events() throws Exception {
		// Read live from a static field of Statistics; iterating under the collection's own
		// monitor and copying out only the event field keeps the result independent of later
		// changes.
		Collection<?> facts = (Collection<?>) PluginHarness.get("edu.melvatix.dasu.stats.Statistics", "reportableFacts");
		List<Object> l = new ArrayList<>();
		synchronized (facts) {
			for (Object f : facts)
				if ("configEvent".equals(PluginHarness.get(f, "factType"))) l.add(((Map<?, ?>) PluginHarness.get(f, "contents")).get("event"));
		}
		return l;
	}

	/**
	 * Needs both a live thread and an exact name match; a thread that has ended but is still
	 * listed does not count.
	 */
	private static boolean threadAlive(String name) {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.isAlive() && t.getName().equals(name)) return true;
		return false;
	}
}
