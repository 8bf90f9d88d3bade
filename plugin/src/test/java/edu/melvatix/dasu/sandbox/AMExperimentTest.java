package edu.melvatix.dasu.sandbox;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.List;
import java.util.Map;

import org.gudy.azureus2.plugins.ui.config.BooleanParameter;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

import edu.melvatix.dasu.PluginHarness;
import edu.melvatix.dasu.RulesJars;

/** Experiments fetched from the config service, verified and run in the child JVM that AMEManager forks, also after experiments were switched off and on. */
public class AMExperimentTest {
	@ClassRule
	public static final TestRule plugin = PluginHarness.rule(PluginHarness::awaitInitialized);

	/** An experiment signed with the build's key, as the experiment service signs it. */
	static byte[] sign(byte[] data) throws Exception {
		// The build's key must be a DSA key for this algorithm.
		Signature s = Signature.getInstance("SHA1withDSA");
		s.initSign(RulesJars.key().getPrivateKey());
		s.update(data);
		return s.sign();
	}

	/** Rules that ping two loopback addresses through the coordinator, fetch url?ip=IP for each ping result that reaches the engine, and halt once both fetches came back. */
	static String drl(int versionId, String url) {
		// The start of a task call, shared by the ping and HTTP rules.
		String task = "\tAMCoordinator.addProbeTask(new ProbeTask(new Integer(" + versionId + "), ips, ProbeType.";
		// The first line carries the version id. The done rule halts after two HTTP results with
		// bytes, one for each pinged address.
		return "//dasu_v_" + versionId + "\npackage edu.melvatix.dasu.ame\n"
				+ "import edu.melvatix.dasu.dynamic.drools.FactHttpProbeResult\nimport edu.melvatix.dasu.dynamic.drools.FactPingProbeResult\n"
				+ "import edu.melvatix.dasu.measurement.tasks.ProbeTask\nimport edu.melvatix.dasu.measurement.types.ProbeType\n"
				+ "global edu.melvatix.dasu.drools.FactHalt halt\n"
				+ "global edu.melvatix.dasu.measurement.AMCoordinatorV2Interface AMCoordinator\n"
				+ "rule \"ping\"\nwhen\nthen\n\tjava.util.List ips = new java.util.ArrayList();\n\tips.add(\"127.0.0.1\");\n\tips.add(\"127.0.0.2\");\n"
				+ task + "PING));\nend\n"
				+ "rule \"pong\"\nwhen\n\tFactPingProbeResult( $ip : ip )\nthen\n\tjava.util.List ips = new java.util.ArrayList();\n\tips.add(\"" + url + "?ip=\" + $ip);\n"
				+ task + "HTTP));\nend\n"
				+ "rule \"done\"\nwhen\n\tNumber( intValue == 2 ) from accumulate( FactHttpProbeResult( noBytes > 0 ), count(1) )\n"
				+ "then\n\thalt.setHalt(Boolean.TRUE);\nend\n";
	}

	static void put(int taskId, String drl, boolean tamper) throws Exception {
		byte[] data = drl.getBytes(StandardCharsets.UTF_8);
		byte[] sig = sign(data);
		// Flips one bit after signing, so the stored signature no longer matches the bytes served.
		if (tamper) data[data.length - 2] ^= 1;
		PluginHarness.server.putFile("experiments/" + taskId + ".drl", data);
		PluginHarness.server.putFile("experiments/" + taskId + ".signature", sig);
	}

	@Test
	public void childRunsSignedExperimentAndRefusesBadOnes() throws Exception {
		String base = "http://127.0.0.1:" + PluginHarness.server.getHttpPort() + "/ame/";
		for (String f : new String[] { "101.txt", "102.txt", "103.txt" })
			PluginHarness.server.putFile("ame/" + f, "payload".getBytes());
		// served together, so each experiment's engine must outlive the others' arrival to get its ping results
		put(101, drl(101, base + "101.txt"), false);
		// Tampered, so it must be refused.
		put(102, drl(102, base + "102.txt"), true);
		// Correctly signed, but its version line says 999 instead of 103, so it must not run.
		put(103, drl(999, base + "103.txt"), false);
		// A limit of 3, so all three experiments are taken.
		PluginHarness.call(PluginHarness.call("DasuConfiguration", "getInstance"), "setMaxAMExperiments", 3);
		BooleanParameter p = (BooleanParameter) PluginHarness.pi.getUIManager().getConfigModels().get(0).getParameter("dasu.config.enable.experiments");
		Object manager = PluginHarness.call("DasuManager", "getInstance");
		PluginHarness.call(manager, "startAME");
		// Switching off and on, then starting again, checks that experiments still run after a
		// restart.
		p.setValue(false); // stops the running manager and its child
		p.setValue(true);
		PluginHarness.call(manager, "startAME");
		Object data = PluginHarness.call("DasuManager", "getPersistentDataManager");
		Map<?, ?> history = (Map<?, ?>) PluginHarness.call(data, "getTaskLogHistory");
		// All three ids reach the task log, including the two refused ones. This can take up to
		// 240 s.
		assertTrue(PluginHarness.waitFor(240000, () -> history.containsKey(101) && history.containsKey(102) && history.containsKey(103)));
		List<String> req = PluginHarness.server.getRequests();
		// One fetch for each pinged address.
		assertTrue(req.toString(), req.contains("GET /ame/101.txt?ip=127.0.0.1") && req.contains("GET /ame/101.txt?ip=127.0.0.2"));
		assertFalse(req.toString(), req.toString().contains("GET /ame/102.txt") || req.toString().contains("GET /ame/103.txt"));
		// The child is still running after the experiments end.
		assertTrue((Boolean) PluginHarness.call(PluginHarness.call("edu.melvatix.dasu.measurement.ame.AMEManager", "getInstance"), "isJvmActive"));
	}
}
