package edu.melvatix.dasu.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import edu.melvatix.dasu.PluginHarness;
import edu.melvatix.dasu.sandbox.applet.RmiAMEServerInterface;

/** The sandbox's main methods, each in a JVM of its own. */
public class SandboxMainsTest {
	/**
	 * Runs the class with this JVM's java and classpath. stderr is merged into stdout, so one
	 * stream holds everything and reading it keeps the child from blocking on a full pipe.
	 */
	static Process fork(Class<?> main, String... args) throws Exception {
		String[] cmd = new String[4 + args.length];
		cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = main.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	/** The standalone profiler samples the JVM's threads and logs their load. */
	@Test
	public void resourceProfilerMainReportsLoad() throws Exception {
		Process p = fork(SandboxedResourceProfiler.class);
		try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			String line;
			// Skips lines until the load report. line is null if the process ends first.
			while ((line = r.readLine()) != null && !line.startsWith("PROFILER: jvm ")) { }
			// The number may be in exponent notation, such as 1.0E-4.
			assertTrue(line != null && line.matches("PROFILER: jvm [0-9.E-]+%"));
			// Still running, so sampling goes on after the first report.
			assertTrue(p.isAlive());
		} finally {
			p.destroy();
		}
	}

	/** With no AME server bound in the RMI registry the sandboxed process says so and exits 0. */
	@Test
	public void sandboxedProcessMainWithoutServerExits() throws Exception {
		// An experiment limit of 1.
		Process p = fork(mainSandboxedProcess.class, "1", "file:///nowhere/");
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.exitValue());
		assertTrue(out, out.contains("Server is not online, goodbye..."));
	}

	/** A stand-in AME server bound where AMEManager binds it (registry on 1099, loopback only); answer() gives each experiment request its reply. */
	static abstract class AmeServer implements RmiAMEServerInterface {
		/**
		 * Synchronized because RMI calls arrive on RMI threads while the test thread polls the
		 * list.
		 */
		final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch completed = new CountDownLatch(1);

		abstract ArrayList<String> answer(int n) throws Exception;

		public ArrayList<String> getAMExperiment(String id) throws RemoteException {
			asked.add(id);
			try {
				// n counts this request as well, so the first request gets n == 1.
				return answer(asked.size());
			} catch (RemoteException e) {
				throw e;
			} catch (Exception e) {
				return null;
			}
		}

		public void AMECompleted(String id) {
			completed.countDown();
			try {
				Thread.sleep(1500); // the main loop is inside its pass over the requests meanwhile
			} catch (InterruptedException e) {
			}
		}

		public boolean isServerAlive() {
			return true;
		}

		/** Runs the sandboxed process with the given experiment limit against this server until it asked n times; returns whether it did. */
		boolean askedTimes(String max, int n, long ms) throws Exception {
			// Makes the exported stubs carry the loopback address.
			System.setProperty("java.rmi.server.hostname", "127.0.0.1");
			RMIServerSocketFactory loopback = port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			// Port 1099 is fixed because the child looks there, so only one such registry can
			// exist at a time.
			Registry registry = LocateRegistry.createRegistry(1099, null, loopback);
			Process p = null;
			try {
				// Exported on any free port, with the same loopback-only sockets.
				registry.rebind("RmiAMEServer", UnicastRemoteObject.exportObject(this, 0, null, loopback));
				p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
						mainSandboxedProcess.class.getName(), max, "file:///nowhere/").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
				return PluginHarness.waitFor(ms, () -> asked.size() >= n);
			} finally {
				// The child is killed and waited for before the server goes away.
				if (p != null) p.destroyForcibly().waitFor();
				UnicastRemoteObject.unexportObject(this, true);
				// The registry is unexported too, so a later test can create one on 1099 again in
				// this JVM.
				UnicastRemoteObject.unexportObject(registry, true);
				// the registry's port is free again only once its accept thread has left accept
				PluginHarness.waitFor(5000, () -> {
					try (ServerSocket ss = loopback.createServerSocket(1099)) {
						return true;
					} catch (java.io.IOException e) {
						return false;
					}
				});
			}
		}
	}

	/** A request answered with nothing while the main loop is handling another experiment's reply: the process goes on and asks again. */
	@Test
	public void sandboxedProcessSurvivesRequestEndingDuringItsPass() throws Exception {
		AmeServer server = new AmeServer() {
			// The first reply is unusable. The second request is held until AMECompleted has been
			// called, so its null answer lands during the main loop's pass. A third request shows
			// the process went on.
			ArrayList<String> answer(int n) throws Exception {
				if (n == 1) return new ArrayList<String>(Collections.singletonList("unusable"));
				if (n == 2) completed.await(60, TimeUnit.SECONDS);
				else Thread.sleep(1000);
				return null;
			}
		};
		// A limit of 2, so a second request is made while the first experiment is still being
		// handled.
		assertTrue(server.askedTimes("2", 3, 60000));
	}

	/** A request that fails with a RemoteException is made again. */
	@Test
	public void sandboxedProcessAsksAgainAfterFailedRequest() throws Exception {
		AmeServer server = new AmeServer() {
			// The first request fails. A second request shows it was made again.
			ArrayList<String> answer(int n) throws Exception {
				if (n == 1) throw new RemoteException("refused");
				// Slows the repeated requests.
				Thread.sleep(1000);
				return null;
			}
		};
		assertTrue(server.askedTimes("1", 2, 60000));
	}
}
