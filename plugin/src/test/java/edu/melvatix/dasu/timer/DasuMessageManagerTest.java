/*
 * Drives DasuMessageManager through AMCoordinatorV2.addPopup and counts alert text in the log area
 * of the "Dasu Logs" view. A non-repeatable id sent twice is shown once and a repeatable one
 * twice. With pop-ups switched off on the config page, alerts are held back, one whose 1 s timeout
 * passes meanwhile is dropped, and the persistent message log keeps only the ids that were shown.
 */
package edu.melvatix.dasu.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.gudy.azureus2.plugins.ui.config.BooleanParameter;
import org.gudy.azureus2.plugins.ui.model.BasicPluginConfigModel;
import org.gudy.azureus2.plugins.ui.model.BasicPluginViewModel;
import org.junit.AfterClass;
import org.junit.Test;

import edu.melvatix.dasu.PluginHarness;

/** Pop-ups asked through the coordinator's API shown as host alerts: once per id unless repeatable, dropped past their timeout. */
public class DasuMessageManagerTest {
	private static final String AMC = "edu.melvatix.dasu.measurement.AMCoordinatorV2";
	/**
	 * Set at the start of the test; shown() reads it, so it must be found before any count is
	 * taken.
	 */
	private static BasicPluginViewModel view;

	@AfterClass
	public static void end() {
		PluginHarness.stop();
	}

	@Test
	public void popupsShownAsAlerts() throws Exception {
		PluginHarness.start();
		PluginHarness.awaitInitialized();
		for (BasicPluginViewModel m : PluginHarness.pi.getUIManager().getViewModels())
			if (m.getName().equals("Dasu Logs")) view = m;
		// The same non-repeatable id w3-1 is sent twice but counted once below, while w3-2, sent
		// with true, is counted twice.
		PluginHarness.call(AMC, "addPopup", "w3 once", "w3-1", -1, false);
		PluginHarness.call(AMC, "addPopup", "w3 once", "w3-1", -1, false);
		PluginHarness.call(AMC, "addPopup", "w3 again", "w3-2", -1, true, false, "more");
		PluginHarness.call(AMC, "addPopup", "w3 again", "w3-2", -1, true, false, "more");
		// The trailing "more" line is matched too, so this checks the extra text of each
		// repeatable alert.
		assertTrue(PluginHarness.waitFor(5000, () -> shown("ALERT: w3 again\nmore\n") == 2));
		assertEquals(1, shown("ALERT: w3 once\n"));

		// with pop-ups off they wait; one whose 1 s timeout passes meanwhile is dropped
		BasicPluginConfigModel page = PluginHarness.pi.getUIManager().getConfigModels().get(0);
		BooleanParameter popups = (BooleanParameter) page.getParameter("dasu.config.enable.popups");
		popups.setValue(false);
		PluginHarness.call(AMC, "addPopup", "w3 late", "w3-3", 1, false);
		PluginHarness.call(AMC, "addPopup", "w3 waits", "w3-4", -1, false);
		// 1.5 s is longer than w3-3's 1 s timeout, so that pop-up has expired before pop-ups are
		// switched back on.
		Thread.sleep(1500);
		assertEquals(0, shown("ALERT: w3 waits"));
		popups.setValue(true);
		assertTrue(PluginHarness.waitFor(5000, () -> shown("ALERT: w3 waits\n") == 1));
		assertEquals(0, shown("ALERT: w3 late"));
		Map<?, ?> log = (Map<?, ?>) PluginHarness.call(PluginHarness.call("edu.melvatix.dasu.DasuManager", "getPersistentDataManager"), "getMessageLog");
		assertTrue(log.containsKey("w3-1") && log.containsKey("w3-4"));
		assertFalse(log.containsKey("w3-3"));
	}

	/**
	 * Restarting the search at i + 1 counts overlapping matches: "aa" in "aaa" gives 2.
	 */
	private static int shown(String s) {
		String text = view.getLogArea().getText();
		int n = 0;
		for (int i = text.indexOf(s); i >= 0; i = text.indexOf(s, i + 1)) n++;
		return n;
	}
}
