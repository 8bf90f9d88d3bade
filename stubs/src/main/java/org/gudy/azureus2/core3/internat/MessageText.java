// Stand-in for the host's API: the host's localised texts (English only).
package org.gudy.azureus2.core3.internat;

import java.util.HashMap;
import java.util.Map;

public class MessageText {
	private static final Map<String, String> TEXTS = new HashMap<String, String>();

	static {
		TEXTS.put("SpeedTestWizard.test.panel.already.running", "A speed test is already running.");
		TEXTS.put("SpeedTestWizard.test.panel.not.accepted", "The speed test request was not accepted: ");
		TEXTS.put("SpeedTestWizard.test.panel.testfailed", "The speed test failed.");
		TEXTS.put("GeneralView.label.uploadspeed", "Upload speed:");
		TEXTS.put("GeneralView.label.downloadspeed", "Download speed:");
		TEXTS.put("configureWizard.nat.testing", "Testing port");
		TEXTS.put("configureWizard.nat.ok", "OK: the port is reachable.");
		TEXTS.put("configureWizard.nat.ko", "Not OK: the port is not reachable");
		TEXTS.put("configureWizard.nat.unable", "Unable to test the port");
	}

	/** The text for the key, or the key itself when there is none. */
	public static String getString(String key) {
		String s = TEXTS.get(key);
		return s == null ? key : s;
	}
}
