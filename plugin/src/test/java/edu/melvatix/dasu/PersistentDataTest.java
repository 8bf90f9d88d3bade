package edu.melvatix.dasu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.gudy.azureus2.plugins.update.UpdateCheckInstance;
import org.gudy.azureus2.plugins.utils.Utilities;
import org.junit.AfterClass;
import org.junit.Test;


/** State saved at unload (dasu.data.AS<asn>, dasu.properties.AS<asn>) and loaded again by the next start; IP-change and uninstall events. */
public class PersistentDataTest {
	@AfterClass
	public static void end() {
		// The address is cleared first, so a later start does not see 192.0.2.77.
		Utilities.publicAddress = null;
		PluginHarness.stop();
	}

	@Test
	public void stateAndEventsSurviveARestart() throws Exception {
		PluginHarness.start();
		PluginHarness.awaitInitialized();
		String ip = (String) PluginHarness.call("Main", "getCurrentPublicIpAddress");
		Object data = PluginHarness.call("DasuData", "getInstance");
		// Only keys marked persistent survive the restart: w3.kept comes back, w3.dropped does
		// not.
		PluginHarness.call(data, "markPersistent", "w3.kept");
		PluginHarness.call(data, "update", "w3.kept", "yes");
		PluginHarness.call(data, "update", "w3.dropped", "no");
		String uuid = (String) PluginHarness.call(PluginHarness.call("DasuConfiguration", "getInstance"), "getUUID");

		// the host's public address changes: an ipChange fact from the old to the new address
		Utilities.publicAddress = InetAddress.getByName("192.0.2.77");
		assertEquals("192.0.2.77", PluginHarness.call("Main", "getPublicIpAddress"));
		assertTrue(facts("ipChange", "newIp").contains("192.0.2.77"));
		assertTrue(facts("ipChange", "oldIp").contains(ip));

		// uninstall, then the unload that follows it
		PluginHarness.pi.getUpdateManager().createUpdateCheckInstance(UpdateCheckInstance.UCI_UNINSTALL);
		PluginHarness.restart(() -> {
			// unload gives the queued facts one last send pass: the stats service has both from this run
			assertTrue(PluginHarness.waitFor(20000, () -> PluginHarness.server.getRecords("eventdasu").stream().anyMatch(r -> r.contains(";remove.dasu=true;"))));
			// Exactly one record, so the ipChange was sent once, not once per pass.
			assertEquals(1, PluginHarness.server.getRecords("ipchange").size());
			String queued = String.valueOf(PluginHarness.call(PluginHarness.call("DasuManager", "getPersistentDataManager"), "getDbQueue"));
			// Facts already sent must not stay queued, or the next start would send them again.
			assertFalse(queued, queued.contains("remove.dasu") || queued.contains("192.0.2.77"));
			// dasu.data.AS<asn> holds the raw AS, here none (the properties file says AS0 then)
			assertTrue(new File(PluginHarness.home, "dasu.data.AS").length() > 0);
			assertTrue(new File(PluginHarness.home, "dasu.properties.AS0").length() > 0);
		});
		// the next start loaded both files again
		Map<?, ?> values = (Map<?, ?>) PluginHarness.get("DasuData", "values");
		// Values are held as JSON text, so the string yes comes back with its quotes.
		assertEquals("\"yes\"", values.get("w3.kept"));
		assertEquals(null, values.get("w3.dropped"));
		// The UUID is kept across the restart rather than made anew.
		assertEquals(uuid, PluginHarness.call(PluginHarness.call("DasuConfiguration", "getInstance"), "getUUID"));
	}

	/** One field of the facts of a type that the running plug-in's persistent data holds for reporting. */
	private static List<Object> facts(String type, String field) throws Exception {
		Collection<?> facts = (Collection<?>) PluginHarness.call(PluginHarness.call("DasuManager", "getPersistentDataManager"), "getReportableFacts");
		List<Object> l = new ArrayList<>();
		synchronized (facts) {
			for (Object f : facts)
				if (type.equals(PluginHarness.get(f, "factType"))) l.add(((Map<?, ?>) PluginHarness.get(f, "contents")).get(field));
		}
		return l;
	}
}
