/*
 * Starts an in-process ZooKeeper server on a free loopback port. Its address and two client
 * addresses are passed through system properties to the coordination classes, and a separate
 * client zk inspects what those classes write under /zookeeper/Task01. The server lives for the
 * whole class, so nodes written by one test remain for the next. Structure.main is called at the
 * start of several tests to make the task tree they need. The last test runs EnumClass in a child
 * JVM with extra module openings.
 */
package edu.melvatix.dasu.dynamic.coordination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import edu.melvatix.dasu.PluginHarness;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.util.Pair;

/** The coordination classes against a ZooKeeper server on loopback. */
public class CoordinationTest {
	static ServerCnxnFactory factory;
	static ZooKeeper zk;
	/**
	 * This is the task root that Structure and the connection classes write to for task "Task01".
	 */
	static final String T = "/zookeeper/Task01";

	@BeforeClass
	public static void begin() throws Exception {
		File dir = Files.createTempDirectory("zk").toFile();
		// Port 0 lets the OS choose a free port; the second argument caps client connections at
		// 20.
		factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 20);
		// The same temporary directory holds both snapshots and logs, with a 2000 ms tick.
		factory.startup(new ZooKeeperServer(dir, dir, 2000));
		// Both properties are set before any test runs, so the coordination classes can read the
		// server address and client addresses from them.
		System.setProperty("dasu.zookeeper.server", "127.0.0.1:" + factory.getLocalPort());
		System.setProperty("dasu.coordination.ips", "127.0.0.1,127.0.0.2");
		// The watcher ignores every event; this client is only for reading and writing nodes
		// directly.
		zk = new ZooKeeper("127.0.0.1:" + factory.getLocalPort(), 15000, e -> { });
	}

	@AfterClass
	public static void end() throws Exception {
		zk.close();
		factory.shutdown();
	}

	/** Structure makes the task tree, BaseClass registers, pulls the lease and reports the probed addresses. */
	@Test
	public void structureAndBaseClassMains() throws Exception {
		Structure.main(new String[0]);
		for (String p : new String[] { "/Update_Lease", "/Dasu_Clients", "/Probes/PING", "/Probes/TRACEROUTE", "/Probes/HTTP" })
			assertNotNull(p, zk.exists(T + p, false));
		BaseClass.main(new String[0]);
		assertNotNull(zk.exists(T + "/Dasu_Clients/UUID_001", false));
		for (String ip : new String[] { "127.0.0.1", "127.0.0.2" }) {
			String n = T + "/Probes/PING/" + ip.replace('.', '/') + "/UUID_001";
			List<String> times = zk.getChildren(n, false);
			assertEquals(1, times.size());
			// Each report child's data is the probed address itself.
			assertEquals(ip, new String(zk.getData(n + "/" + times.get(0), false, null)));
		}
	}

	/** Every probe type reports under its own node, TRACEROUTE too; the lease is parsed per type and CIDR. */
	@Test
	public void connectionReportsAndParsesLease() throws Exception {
		Structure.main(new String[0]);
		ZooKeeperConnection c = new ZooKeeperConnection(System.getProperty("dasu.zookeeper.server"));
		// "bad" is passed with a valid address, and only the valid one is checked for a node.
		c.reportProbedIps("U2", "Task01", new ArrayList<String>(Arrays.asList("10.1.2.3", "bad")), ProbeType.TRACEROUTE);
		assertEquals(1, zk.getChildren(T + "/Probes/TRACEROUTE/10/1/2/3/U2", false).size());
		assertTrue(c.registerWithZookeeper("U2", "Task01"));
		// Registering the same id a second time returns false.
		assertFalse(c.registerWithZookeeper("U2", "Task01"));
		c.pullUpdatedLease("Task01");
		assertEquals(new Pair<Integer, Integer>(11, 12), lease(c, ProbeType.PING, "203.0.113.5"));
		assertEquals(new Pair<Integer, Integer>(99, 15), lease(c, ProbeType.PING, "192.168.2.1"));
		// (-1, -1) is returned when no subnet in the lease covers the address.
		assertEquals(new Pair<Integer, Integer>(-1, -1), lease(c, ProbeType.PING, "192.168.2.2"));
		assertEquals(new Pair<Integer, Integer>(9, 8), lease(c, ProbeType.HTTP, "1.2.3.4"));
	}

	/** A client can read the lease that Structure made but neither change it nor delete it to put another in its place. */
	@Test
	public void leaseIsReadOnlyForClients() throws Exception {
		Structure.main(new String[0]);
		assertNotNull(zk.getData(T + "/Update_Lease", false, null));
		try {
			// Version -1 matches any version, so a refusal here can come only from the node's ACL.
			zk.setData(T + "/Update_Lease", "PING_0.0.0.0/0:1,1000".getBytes(), -1);
			fail("lease changed");
		} catch (KeeperException.NoAuthException e) {
		}
		try {
			zk.delete(T + "/Update_Lease", -1);
			fail("lease deleted");
		} catch (KeeperException.NoAuthException e) {
		}
	}

	/** A lease pulled again after it changed replaces the old one: a subnet taken out of it no longer applies. */
	@Test
	public void pulledLeaseReplacesOldOne() throws Exception {
		// Task02 is created with an open ACL, unlike Structure's lease, so the test itself can
		// rewrite the lease below.
		zk.create("/zookeeper/Task02", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		zk.create("/zookeeper/Task02/Update_Lease", "PING_10.0.0.0/24:1,2".getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		ZooKeeperConnection c = new ZooKeeperConnection(System.getProperty("dasu.zookeeper.server"));
		c.pullUpdatedLease("Task02");
		assertEquals(new Pair<Integer, Integer>(1, 2), lease(c, ProbeType.PING, "10.0.0.5"));
		zk.setData("/zookeeper/Task02/Update_Lease", "PING_10.0.1.0/24:3,4".getBytes(), -1);
		c.pullUpdatedLease("Task02");
		assertEquals(new Pair<Integer, Integer>(-1, -1), lease(c, ProbeType.PING, "10.0.0.5"));
		assertEquals(new Pair<Integer, Integer>(3, 4), lease(c, ProbeType.PING, "10.0.1.5"));
	}

	/**
	 * Looks up the lease table for one probe type and calls its getLease through reflection.
	 */
	private static Object lease(ZooKeeperConnection c, ProbeType t, String ip) throws Exception {
		return PluginHarness.call(c.leaseMap.get(t), "getLease", ip);
	}

	/** The coordinators admit every sub-task and their threads end on stopCoordinator. */
	@Test
	public void coordinatorsScheduleAndStop() throws Exception {
		ProbeTask.ProbeSubTask pst = new ProbeTask.ProbeSubTask("127.0.0.1", SourceType.AME, 1, null, null);
		for (edu.melvatix.dasu.coordination.DistributedCoordinator d : Arrays.asList(
				new UnlimitedDistributedCoordinator(SourceType.AME, "U_"), new ZooKeeperDistributedCoordinator(SourceType.AME2, "Z_"))) {
			d.start();
			assertTrue(d.schedulable(pst));
			d.stopCoordinator();
			// The join is bounded at 2 s, so a thread that fails to stop turns into an assertion
			// failure rather than a hang.
			d.join(2000);
			assertFalse(d.isAlive());
		}
	}

	/** EnumClass.main makes a SourceType constant through the constructor accessor (needs the JDK's reflection opened). */
	@Test
	public void enumClassMain() throws Exception {
		// The child JVM gets the same classpath and opens the reflection packages EnumClass needs;
		// output and errors are merged.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-opens", "java.base/java.lang.reflect=ALL-UNNAMED", "--add-opens", "java.base/jdk.internal.reflect=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"), EnumClass.class.getName()).redirectErrorStream(true).start();
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		String out = new String(p.getInputStream().readAllBytes());
		// The child must print the class name, the new constant's name and Integer.MAX_VALUE,
		// separated by colons.
		assertTrue(out, out.contains("class " + SourceType.class.getName() + ":VACATION:" + Integer.MAX_VALUE));
	}
}
