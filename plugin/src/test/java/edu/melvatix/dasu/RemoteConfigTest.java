package edu.melvatix.dasu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.gudy.azureus2.core3.config.COConfigurationManager;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** The update-config timer against the stand-in config service, the debug filter it can set, and the host-setting listeners. */
public class RemoteConfigTest {
	private static Object conf;

	@ClassRule
	public static final TestRule plugin = PluginHarness.rule(() -> {
		PluginHarness.awaitInitialized();
		conf = PluginHarness.call("DasuConfiguration", "getInstance");
	});

	@Test
	public void timerFetchesUpdateConfigAndAppliesIt() throws Exception {
		PluginHarness.server.setSetting("dasu.maxPings", "17");
		// The user's consent flag must not be turned off by the remote config.
		PluginHarness.server.setSetting("dasu.sendToDatabase", "false");
		// 9 is above the hard limit, so the value must stay at 1.
		PluginHarness.server.setSetting("dasu.maxAMExperiments", "9");
		// Not a number, so the DNS timeout must keep its value of 1.
		PluginHarness.server.setSetting("dasu.stats.dnsTimeout", "abc");
		PluginHarness.server.setSetting("dasu.debug.filter", "CONFIG,-REPORTER");
		// Defaults before the update: a 600 s period and DEBUG off.
		assertEquals(600, PluginHarness.call(conf, "getUpdateCheckFreqSec"));
		assertFalse((Boolean) PluginHarness.get("Main", "DEBUG"));
		// the timer is registered again as start-up does, with the period the code reads (dasu.update.updateCheck) set to 1 s
		PluginHarness.call(conf, "updatePropertiesJson", new JSONObject("{\"dasu.update.updateCheck\":1}"));
		// The old timer is destroyed first; otherwise two timers would fetch.
		PluginHarness.call(PluginHarness.get("Main", "updateConfigTimer"), "destroy");
		PluginHarness.call("Main", "startUpdateConfigTimer");
		// Up to 10 s for the 1 s timer to fetch and apply maxPings 17.
		assertTrue(PluginHarness.waitFor(10000, () -> Integer.valueOf(17).equals(PluginHarness.call(conf, "getMaxPings"))));
		assertTrue(PluginHarness.server.getRequests().stream().anyMatch(r -> r.startsWith("GET /data/dasu/dynamic/UpdateConfig.php?ip=")));
		// the user's consent flags stay, as do values above their hard limit or not numbers; the values are saved
		assertEquals(true, PluginHarness.call(conf, "isSendToDatabase"));
		assertEquals(1, PluginHarness.call(conf, "getMaxAMExperiments"));
		assertEquals(1, PluginHarness.call(conf, "getDnsTimeout"));
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(new File(PluginHarness.home, "dasu.properties.AS0").toPath())));
		assertEquals(17, saved.getInt("dasu.maxPings"));
		assertEquals("CONFIG,-REPORTER", saved.getString("dasu.debug.filter"));
		// the debug filter: DEBUG on, the tags it names pass, the one it excludes and other tags do not
		assertTrue((Boolean) PluginHarness.get("Main", "DEBUG"));
		Filter f = Logger.getLogger("edu.melvatix.dasu").getFilter();
		// Only INFO records tagged "TAG: " are filtered. CONFIG passes, -REPORTER excludes its
		// tag, and an unnamed tag fails.
		assertTrue(f.isLoggable(new LogRecord(Level.INFO, "CONFIG: x")));
		assertFalse(f.isLoggable(new LogRecord(Level.INFO, "REPORTER: x")));
		assertFalse(f.isLoggable(new LogRecord(Level.INFO, "SCHEDULER: x")));
		// Lines without a tag and records above INFO pass whatever the tag.
		assertTrue(f.isLoggable(new LogRecord(Level.INFO, "no tag here")));
		assertTrue(f.isLoggable(new LogRecord(Level.WARNING, "REPORTER: x")));
	}

	@Test
	public void hostSettingChangeAssertsItsEvent() throws Exception {
		COConfigurationManager.setParameter("TCP.Listen.Port", 45678);
		// Toggling guarantees a change whatever the current value.
		COConfigurationManager.setParameter("Use Lazy Bitfield", !COConfigurationManager.getBooleanParameter("Use Lazy Bitfield"));
		assertTrue(PluginHarness.waitFor(5000, () -> events().contains("TCPPortChanged") && events().contains("LazyBitfieldChanged")));
		// The UDP port was not touched, so its event must be absent.
		assertFalse(events().contains("UDPPortChanged"));
	}

	/** The types of the FactDidEvents in the main rule engine's session. */
	private static String events() throws Exception {
		Object session = PluginHarness.get(PluginHarness.get("DasuManager", "engine"), "ksession");
		StringBuilder sb = new StringBuilder();
		for (Object o : (Collection<?>) PluginHarness.call(session, "getObjects"))
			if (o.getClass().getSimpleName().equals("FactDidEvent")) sb.append(PluginHarness.get(o, "type")).append(' ');
		return sb.toString();
	}
}
