package edu.melvatix.dasu.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.drools.KnowledgeBase;
import org.drools.definition.KnowledgePackage;
import org.drools.definition.rule.Rule;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import edu.melvatix.dasu.PluginHarness;
import edu.melvatix.dasu.RulesJars;

/** Self-update of the rules/UI jar at the plug-in's next start: newer signed jars are taken, altered ones refused. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpdaterV2Test {
	/**
	 * A rule named "Update marker" that retracts FactFireAction facts of type marker; finding it
	 * in the engine's knowledge base shows that the 2.5 jar's rules were loaded.
	 */
	static final String MARKER = "package edu.melvatix.dasu.rules\nimport edu.melvatix.dasu.drools.*\n"
			+ "rule \"Update marker\"\nwhen\n\t$a : FactFireAction( type == \"marker\" )\nthen\n\tretract($a);\nend\n";

	@ClassRule
	public static final TestRule plugin = PluginHarness.rule(PluginHarness::awaitInitialized);

	/**
	 * Gives an empty map when name is null, which builds jars with no extra entry.
	 */
	static Map<String, String> entry(String name, String text) {
		Map<String, String> m = new HashMap<String, String>();
		if (name != null) m.put(name, text);
		return m;
	}

	/**
	 * Writes the jar into the plug-in home as DasuUiRulesModules_<version>.jar, the name the
	 * updater looks for.
	 */
	static void putLocal(String version, byte[] jar) throws Exception {
		Files.write(new File(PluginHarness.home, "DasuUiRulesModules_" + version + ".jar").toPath(), jar);
	}

	/** Job 3: the config service offers 2.5; the next start downloads, verifies and runs it; a local 3.0 with a changed byte is refused. */
	@Test
	public void a_takesTheNewerJarTheServiceOffers() throws Exception {
		PluginHarness.server.putFile("dyn_version/release/DasuUiRulesModules_2.5.jar",
				RulesJars.sign(RulesJars.unsigned("2.5", entry("rules/marker.drl", MARKER))));
		// The local 3.0 is newer than 2.5 but has a changed byte in rules/base.drl, so it is
		// refused; the listing below shows it is no longer in the home directory.
		putLocal("3.0", RulesJars.tamper(RulesJars.sign(RulesJars.unsigned("3.0", entry(null, null))), "rules/base.drl"));
		PluginHarness.restart(() -> {});
		Object updater = PluginHarness.get("DasuManager", "updater");
		assertEquals(2.5f, PluginHarness.call(updater, "getVersion"));
		assertTrue(PluginHarness.server.getRequests().contains("GET /dyn_version/release/DasuUiRulesModules_2.5.jar"));
		assertEquals("[DasuUiRulesModules_2.5.jar]", Arrays.toString(PluginHarness.home.list((d, n) -> n.endsWith(".jar"))));
		Object engine = PluginHarness.get("DasuManager", "engine");
		assertTrue((Boolean) PluginHarness.call(engine, "isAlive"));
		assertTrue(rules(engine).contains("Update marker"));
		assertEquals(2.5f, PluginHarness.call(PluginHarness.call("DasuConfiguration", "getInstance"), "getInferenceVersion"));
	}

	/** A newer jar with a changed byte from the service, a renamed jar and one whose rules do not build are all refused. */
	@Test
	public void b_refusesJarsThatFailACheck() throws Exception {
		PluginHarness.server.putFile("dyn_version/release/DasuUiRulesModules_5.0.jar",
				RulesJars.tamper(RulesJars.sign(RulesJars.unsigned("5.0", entry(null, null))), "ui/index.html"));
		// Named 4.0 but built as 2.5, so its file name and contents disagree.
		putLocal("4.0", RulesJars.sign(RulesJars.unsigned("2.5", entry(null, null))));
		// This jar's only added rule uses the type Nothing, which is never imported, so its rules
		// do not build.
		putLocal("3.5", RulesJars.sign(RulesJars.unsigned("3.5", entry("rules/broken.drl", "rule \"x\" when Nothing( ) then end"))));
		PluginHarness.restart(() -> {});
		assertTrue(PluginHarness.server.getRequests().contains("GET /dyn_version/release/DasuUiRulesModules_5.0.jar"));
		// After all three candidates are refused, 2.5 from the first test is still the version in
		// use.
		assertEquals(2.5f, PluginHarness.call(PluginHarness.get("DasuManager", "updater"), "getVersion"));
		assertEquals("[DasuUiRulesModules_2.5.jar]", Arrays.toString(PluginHarness.home.list((d, n) -> n.endsWith(".jar"))));
		// The engine still holds the 2.5 rules, so a refused candidate leaves the running rules in
		// place.
		assertFalse(rules(PluginHarness.get("DasuManager", "engine")).isEmpty());
	}

	/** The service gives the version as a whole number: the jar it names is taken all the same. */
	@Test
	public void c_takesAVersionGivenAsAWholeNumber() throws Exception {
		PluginHarness.server.putFile("dyn_version/whole/DasuUiRulesModules_3.0.jar", RulesJars.sign(RulesJars.unsigned("3.0", entry(null, null))));
		HttpServer https = (HttpServer) PluginHarness.get(PluginHarness.server, "https");
		// The config endpoint is replaced with a reply that gives the version as the integer 3;
		// the context is removed in finally, even if restart throws.
		https.createContext("/data/dasu/dyn_version/", ex -> {
			byte[] b = "{\"dasu.inference.jar\":\"dyn_version/whole/DasuUiRulesModules_3.0.jar\",\"dasu.inference.version\":3}".getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		try {
			PluginHarness.restart(() -> {});
		} finally {
			https.removeContext("/data/dasu/dyn_version/");
		}
		assertEquals(3.0f, PluginHarness.call(PluginHarness.get("DasuManager", "updater"), "getVersion"));
		assertEquals("[DasuUiRulesModules_3.0.jar]", Arrays.toString(PluginHarness.home.list((d, n) -> n.endsWith(".jar"))));
	}

	/**
	 * Collects rule names across every package in the engine's knowledge base.
	 */
	static java.util.List<String> rules(Object engine) throws Exception {
		java.util.List<String> names = new java.util.ArrayList<String>();
		for (KnowledgePackage p : ((KnowledgeBase) PluginHarness.get(engine, "kbase")).getKnowledgePackages())
			for (Rule r : p.getRules())
				names.add(r.getName());
		return names;
	}
}
