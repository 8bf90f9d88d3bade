/*
 * Drives the running plug-in's probe coordinator and catches each probe's result as the engine
 * session inserts it. Setup waits until the engine session exists and at least seven probe modules
 * are registered, then records every inserted object in facts. probe submits a task and scans only
 * the facts added after submission, matching on fact class and on the task the result points back
 * to. Local NDT, DNS and tracker servers on free ports give the probes something to reach. The
 * traceroute line parser and the ping module's stop path are also tested directly, without the
 * engine.
 */
package edu.melvatix.dasu.dynamic.measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.drools.event.rule.DefaultWorkingMemoryEventListener;
import org.drools.event.rule.ObjectInsertedEvent;
import org.drools.runtime.StatefulKnowledgeSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import edu.melvatix.dasu.PluginHarness;
import edu.melvatix.dasu.dynamic.drools.FactDnsProbeResult;
import edu.melvatix.dasu.measurement.FactWatch;
import edu.melvatix.dasu.measurement.TraceEntry;
import standin.servers.DnsResponder;
import standin.servers.NdtServer;
import standin.servers.Tracker;

/** NDT, DNS, traceroute, scrape and ping probes asked of the running plug-in's AMCoordinatorV2; results caught as they reach the engine that asked. */
public class ProbeModulesTest {
	/**
	 * The coordinator is addressed by class name through PluginHarness, which resolves it in the
	 * plug-in's class loader.
	 */
	private static final String AMC = "edu.melvatix.dasu.measurement.AMCoordinatorV2";
	/**
	 * The session listener writes this list while probe scans it, so scans lock the list before
	 * iterating a subList.
	 */
	private static final List<Object> facts = Collections.synchronizedList(new ArrayList<Object>());

	@BeforeClass
	public static void start() throws Exception {
		PluginHarness.start();
		assertTrue(PluginHarness.waitFor(30000, () -> {
			Object e = PluginHarness.get("DasuManager", "engine");
			Object m = PluginHarness.get(AMC, "probeModules");
			// Seven is the number of registered probe modules this test class waits for before
			// probing.
			return e != null && PluginHarness.get(e, "ksession") != null && m != null && ((Map<?, ?>) m).size() >= 7;
		}));
		StatefulKnowledgeSession ks = (StatefulKnowledgeSession) PluginHarness.get(PluginHarness.get("DasuManager", "engine"), "ksession");
		ks.addEventListener(new DefaultWorkingMemoryEventListener() {
			@Override
			public void objectInserted(ObjectInsertedEvent e) {
				facts.add(e.getObject());
			}
		});
	}

	@AfterClass
	public static void end() {
		PluginHarness.stop();
	}

	/** Asks as an AME request (priority -1) with the given params, which the coordinator launches at once; returns the fact for this task that reaches the engine. */
	private static Object probe(String type, String ip, Map<String, Object> params, String factClass, long ms) throws Exception {
		// Each enum constant is resolved by name from the plug-in's own enum types.
		Object pt = PluginHarness.type("ProbeType", type), tt = PluginHarness.type("TaskType", "BULK"), st = PluginHarness.type("SourceType", "RE");
		Constructor<?> c = PluginHarness.cls("edu.melvatix.dasu.measurement.tasks.ProbeTask").getConstructor(Integer.class, Integer.class,
				Long.class, Long.class, List.class, pt.getClass(), tt.getClass(), st.getClass(), Map.class);
		Object t = c.newInstance(7, -1, 0L, 0L, new ArrayList<String>(Arrays.asList(ip)), pt, tt, st, params);
		// Remembering the size means only facts inserted after this submission are scanned.
		int before = facts.size();
		assertEquals(Boolean.TRUE, PluginHarness.call(AMC, "addPriorityProbe", t));
		Object[] found = new Object[1];
		// waitFor's result is ignored; a timeout shows up as the assertNotNull below.
		PluginHarness.waitFor(ms, () -> {
			synchronized (facts) {
				for (Object f : facts.subList(before, facts.size()))
					if (f.getClass().getSimpleName().equals(factClass) && PluginHarness.get(PluginHarness.get(f, "pst"), "parent") == t) found[0] = f;
			}
			return found[0] != null;
		});
		assertNotNull(type + " result " + factClass, found[0]);
		// The fact must come from the plug-in's class loader, not from the test's.
		assertEquals(PluginHarness.loader(), found[0].getClass().getClassLoader());
		return found[0];
	}

	/**
	 * Pairs alternate name, value; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, Object> params(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/**
	 * Binds a free port and closes it at once, returning a port with no listener, so connections
	 * to it are refused.
	 */
	private static int closedPort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** The empty address makes the module pick from ndt.php; a refused server fails and leaves the list, then the list is fetched again for three runs. */
	@Test
	public void ndtProbe() throws Exception {
		// The NDT port is set before the probe so the module connects to the closed port.
		System.setProperty("dasu.ndt.port", "" + closedPort());
		PluginHarness.server.addNdtServer("127.0.0.1");
		// An empty address leaves the server choice to the module.
		Object bad = probe("NDT", "", null, "FactNdtProbeResult", 40000);
		assertEquals(true, PluginHarness.get(bad, "failed"));
		assertEquals("127.0.0.1", PluginHarness.get(bad, "server"));
		assertEquals("", PluginHarness.get(bad, "requestedServer"));
		assertNotNull(PluginHarness.get(bad, "errorMsg"));
		// The refused server must be dropped from the module's list within 5 s.
		assertTrue(PluginHarness.waitFor(5000, () -> ((List<?>) PluginHarness.call("edu.melvatix.dasu.dynamic.measurement.DasuNdtModule", "getServers")).isEmpty()));

		try (NdtServer ndt = new NdtServer(0, 1000)) {
			// A live server on a new port takes the place of the refused one before the next runs.
			System.setProperty("dasu.ndt.port", "" + ndt.getPort());
			for (int run = 0; run < 3; run++) { // each run's result reaches the engine, whichever server the module picked
				Object ok = probe("NDT2", "", null, "FactNdtProbeResult", 40000);
				assertEquals(false, PluginHarness.get(ok, "failed"));
				assertEquals("127.0.0.1", PluginHarness.get(ok, "server"));
				assertTrue((Double) PluginHarness.get(ok, "c2sRate") > 0);
				assertTrue((Double) PluginHarness.get(ok, "s2cRate") > 0);
				assertTrue((Double) PluginHarness.get(ok, "avgrtt") > 0);
				assertFalse(((Map<?, ?>) PluginHarness.get(ok, "variablesMap")).isEmpty());
			}
		}
	}

	/** A name the responder knows, one it does not (NXDOMAIN), and a server that never answers (timeout). */
	@Test
	public void dnsProbe() throws Exception {
		// The responder knows only peer.example. The silent socket is bound but never read, so
		// queries sent to it time out.
		try (DnsResponder dns = new DnsResponder(0, Collections.singletonMap("peer.example", "192.0.2.7"));
				DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			System.setProperty("dasu.dns.server", "127.0.0.1:" + dns.getPort());
			// The property must show up as the first entry of the coordinator's first DNS server
			// list.
			assertEquals("127.0.0.1:" + dns.getPort(), ((List<?>) ((List<?>) PluginHarness.call(AMC, "getMyDnsServers")).get(0)).get(0));
			Object ok = probe("DNS", "peer.example", null, "FactDnsProbeResult", 20000);
			assertEquals(false, PluginHarness.get(ok, "failed"));
			assertTrue((String) PluginHarness.call(ok, "getSimpleResponse"), ((String) PluginHarness.call(ok, "getSimpleResponse")).contains("192.0.2.7"));

			Object nx = probe("DNS", "nobody.example", params("type", "A"), "FactDnsProbeResult", 20000);
			assertEquals(true, PluginHarness.get(nx, "failed"));
			// NXDOMAIN is an answer, so the probe fails without timing out.
			assertEquals(false, PluginHarness.get(nx, "timeout"));

			// A per-task "server" parameter sends this query to the silent socket instead of the
			// default responder.
			Object to = probe("DNS", "peer.example", params("server", "127.0.0.1:" + silent.getLocalPort()), "FactDnsProbeResult", 20000);
			assertEquals(true, PluginHarness.get(to, "timeout"));
		}
		// a probe that got no reply message at all still makes a fact, with an empty answer
		assertEquals("", new FactDnsProbeResult("127.0.0.1", "peer.example", null, 0L, null, 1L, "A", -1).getSimpleResponse());
	}

	/** The ping module's worker ends when it is stopped while it waits for work. */
	@Test
	public void idlePingModuleEndsOnStop() throws Exception {
		DasuPingModuleV2 ping = new DasuPingModuleV2();
		ping.start();
		// TIMED_WAITING is taken as the sign that the worker is idle waiting for work.
		assertTrue(PluginHarness.waitFor(5000, () -> ping.getState() == Thread.State.TIMED_WAITING));
		ping.stopModule();
		ping.join(5000);
		assertFalse(ping.isAlive());
	}

	/** Debian's traceroute to this machine gives one answered hop; the broadcast address, which it refuses, gives no hops. */
	@Test
	public void tracerouteProbe() throws Exception {
		Object ok = probe("TRACEROUTE", "127.0.0.1", null, "FactTraceResult", 30000);
		List<?> hops = (List<?>) PluginHarness.get(ok, "entries");
		assertEquals(1, hops.size());
		// The first router slot of the single hop must be loopback itself.
		assertEquals("127.0.0.1", ((Object[]) PluginHarness.get(hops.get(0), "router"))[0]);
		assertTrue((Float) ((Object[]) PluginHarness.get(hops.get(0), "rtt"))[0] >= 0);

		// The broadcast address is expected to produce a fact with no hops at all.
		Object bad = probe("TRACEROUTE", "255.255.255.255", null, "FactTraceResult", 30000);
		assertTrue(((List<?>) PluginHarness.get(bad, "entries")).isEmpty());
	}

	/** Announce lists the tracker's peers; scrape reads its counts; a torrent the tracker does not know gives the error fact. */
	@Test
	public void scrapeProbe() throws Exception {
		// The info hash is 40 hex characters; the same string is registered with the tracker and
		// sent as the probe's hash.
		String hash = "0123456789abcdef0123456789abcdef01234567";
		try (Tracker tracker = new Tracker(0)) {
			tracker.addPeer(hash, "192.0.2.1", 6881, 6882, true);
			tracker.addPeer(hash, "192.0.2.2", 6883, 6884, false);
			Object ann = probe("SCRAPE", tracker.getAnnounceUrl(), params("hash", hash), "FactScrapeProbeResult", 20000);
			assertEquals(false, PluginHarness.get(ann, "error"));
			assertTrue(((List<?>) PluginHarness.get(ann, "ips")).containsAll(Arrays.asList("192.0.2.1", "192.0.2.2")));
			// Port 6882 is expected among the announced UDP ports.
			assertTrue(((List<?>) PluginHarness.get(ann, "udpPorts")).contains(6882));

			Object scr = probe("SCRAPE", tracker.getAnnounceUrl(), params("hash", hash, "type", "TRACKER_SCRAPE"), "FactScrapeProbeResult", 20000);
			assertEquals(false, PluginHarness.get(scr, "error"));
			assertTrue((Integer) PluginHarness.get(scr, "numSeeds") >= 1);
			assertTrue((Integer) PluginHarness.get(scr, "numLeechers") >= 1);

			// Replacing every '0' with 'f' gives a hash the tracker has not registered.
			Object bad = probe("SCRAPE", tracker.getAnnounceUrl(), params("hash", hash.replace('0', 'f'), "type", "TRACKER_SCRAPE"), "FactScrapeProbeResult", 20000);
			assertEquals(true, PluginHarness.get(bad, "error"));
		}
	}

	/** The same address pinged by the main engine and by an experiment (over the RMI coordinator) while the first is in flight: each result reaches its own source. */
	@Test
	public void sameTargetFromTwoSourcesEachResultBack() throws Exception {
		Object ping = PluginHarness.type("ProbeType", "PING"), ame = PluginHarness.type("SourceType", "AME"), bulk = PluginHarness.type("TaskType", "BULK");
		Object task = PluginHarness.cls("edu.melvatix.dasu.measurement.tasks.ProbeTask").getConstructor(Integer.class, Integer.class, Long.class,
				Long.class, List.class, ping.getClass(), bulk.getClass(), ame.getClass())
				.newInstance(-1, -1, 0L, 0L, new ArrayList<String>(Arrays.asList("127.0.0.9")), ping, bulk, ame);
		Class<?> ni = PluginHarness.cls("edu.melvatix.dasu.sandbox.applet.NotifyInterface");
		CountDownLatch done = new CountDownLatch(1);
		// The proxy hands out the task and the AME id, counts down when doneIt is called, and
		// returns null for every other method.
		Object notify = Proxy.newProxyInstance(ni.getClassLoader(), new Class<?>[] { ni }, (p, m, a) -> {
			if (m.getName().equals("doneIt")) done.countDown();
			return m.getName().equals("getParameter") ? task : m.getName().equals("getEngineId") ? ame : null;
		});
		Object rmi = PluginHarness.cls("edu.melvatix.dasu.sandbox.applet.RmiAMCoordinatorImpl").getConstructor().newInstance();
		Field coordinator = PluginHarness.cls("edu.melvatix.dasu.measurement.ame.AMEManager").getField("rmiAMCoordinator");
		// The static field is set so the coordinator uses this RMI object; the finally block
		// clears it and unexports the object.
		coordinator.set(null, rmi);
		try {
			// The main engine's ping is submitted first, so it is still in flight when the
			// experiment asks for the same address.
			assertEquals(true, PluginHarness.call(AMC, "addPriorityProbe", "127.0.0.9", ping));
			assertEquals(true, PluginHarness.call(rmi, "nextProbeTask", notify));
			assertTrue(done.await(20, TimeUnit.SECONDS));
			// The experiment's result must carry the pinged address.
			assertEquals("127.0.0.9", PluginHarness.get(PluginHarness.call(rmi, "getResult", notify), "ip"));
			assertTrue(PluginHarness.waitFor(20000, () -> pings("127.0.0.9") > 0));
			// Exactly one ping fact for this address reaches the main engine, so the experiment's
			// result did not land there as well.
			assertEquals(1, pings("127.0.0.9"));
		} finally {
			coordinator.set(null, null);
			UnicastRemoteObject.unexportObject((Remote) rmi, true);
		}
	}

	private static int pings(String ip) throws Exception {
		synchronized (facts) {
			// Filters the recorded facts by class name and by the ip field's value.
			return FactWatch.of(facts, "FactPingProbeResult", "ip", ip).size();
		}
	}

	/** Hop lines as Debian's traceroute -n prints them: several routers, silent probes, a silent hop, and lines that are no hop. */
	@Test
	public void parseHop() {
		TraceEntry te = DasuTracerouteModule.parseHop(" 3  10.0.0.1  1.250 ms 10.0.0.2  1.4 ms  *");
		assertEquals(2, (int) te.numRouters);
		assertEquals(Arrays.asList("10.0.0.1", "10.0.0.2"), Arrays.asList(te.router).subList(0, 2));
		assertEquals(1.25f, te.rtt[0], 0.001);
		assertEquals(1.4f, te.rtt[1], 0.001);
		assertEquals(-1f, te.rtt[2], 0);
		// A hop with no answer keeps "*" as its first router but counts zero routers.
		TraceEntry silent = DasuTracerouteModule.parseHop(" 4  * * *");
		assertEquals("*", silent.router[0]);
		assertEquals(0, (int) silent.numRouters);
		// The header line is not a hop, so it parses to null.
		assertEquals(null, DasuTracerouteModule.parseHop("traceroute to 127.0.0.1 (127.0.0.1), 30 hops max, 60 byte packets"));
	}
}
