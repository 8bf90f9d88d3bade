package edu.melvatix.dasu.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The sandbox's main methods, each in a JVM of its own. */
public class SandboxMainsTest {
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
			while ((line = r.readLine()) != null && !line.startsWith("PROFILER: jvm ")) { }
			assertTrue(line != null && line.matches("PROFILER: jvm [0-9.E-]+%"));
			assertTrue(p.isAlive());
		} finally {
			p.destroy();
		}
	}

	/** With no AME server bound in the RMI registry the sandboxed process says so and exits 0. */
	@Test
	public void sandboxedProcessMainWithoutServerExits() throws Exception {
		Process p = fork(mainSandboxedProcess.class, "1", "file:///nowhere/");
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.exitValue());
		assertTrue(out, out.contains("Server is not online, goodbye..."));
	}
}
