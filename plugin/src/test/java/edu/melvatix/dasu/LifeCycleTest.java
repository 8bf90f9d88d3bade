/*
 * Starts the plug-in through the host launcher with SNTP and DNS servers on loopback, so the time
 * offset, reverse name and AS lookup have known answers. It then checks start-up, byte-exact
 * writing of a downloaded file, and unload. Name-ordered execution runs the two a_ tests first;
 * both call start(), which returns the running plug-in after the first call, so they share one
 * instance, and b_ unloads it. The thread names recorded in begin, before any start, are what b_
 * requires the JVM to return to. end stops the harness and both servers and clears the public
 * address.
 */
package edu.melvatix.dasu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.gudy.azureus2.plugins.utils.Utilities;
import org.gudy.azureus2.pluginsimpl.local.utils.resourcedownloader.ResourceDownloaderFactoryImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.host.Launcher;
import standin.servers.DnsResponder;
import standin.servers.SntpServer;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifeCycleTest {
	private static SntpServer ntp;
	private static DnsResponder dns;
	private static Set<String> before;

	@BeforeClass
	public static void begin() throws Exception {
		// Port 0 lets the system pick a free port, read back with getPort; 90000 is the offset in
		// ms that the first test expects to see.
		ntp = new SntpServer(0, 90000);
		System.setProperty("dasu.ntp.server", "127.0.0.1:" + ntp.getPort());
		// the host's public address, its reverse name and its AS (TXT "AS | prefix | CC | ...")
		Utilities.publicAddress = InetAddress.getByName("192.0.2.55");
		Map<String, String> names = new HashMap<>();
		names.put("55.2.0.192.in-addr.arpa", "host.example.co.uk");
		// The first field, 64500, is the AS that the dasu.properties.AS64500 and dasu.data.AS64500
		// checks later depend on.
		names.put("55.2.0.192.origin.asn.cymru.com", "64500 | 192.0.2.0/24 | ZZ | test | 2020-01-01");
		dns = new DnsResponder(0, names);
		System.setProperty("dasu.dns.server", "127.0.0.1:" + dns.getPort());
		// Taken before the plug-in starts, so every thread the plug-in creates is outside this
		// set.
		before = threads();
	}

	@AfterClass
	public static void end() {
		PluginHarness.stop();
		ntp.close();
		dns.close();
		Utilities.publicAddress = null;
	}

	/** The launcher reaches MainDasu.initialize, which loads Main through the DasuClassLoader and starts it. */
	@Test
	public void a_launcherStartsMainThroughTheClassLoader() throws Exception {
		PluginHarness.start();
		assertEquals("edu.melvatix.dasu.MainDasu", Launcher.getPlugin().getClass().getName());
		assertEquals("edu.melvatix.dasu.util.DasuClassLoader", PluginHarness.loader().getClass().getName());
		PluginHarness.awaitInitialized();
		// time from the SNTP server (90 s ahead), address, domain, AS, the per-AS properties file
		long offset = (Long) PluginHarness.get("edu.melvatix.dasu.util.Util", "dasuTimeOffset");
		// Allows 2000 ms either side of 90000, so an offset from 88001 to 91999 passes; the
		// message shows the value on failure.
		assertTrue("offset " + offset, Math.abs(offset - 90000) < 2000);
		assertEquals("192.0.2.55", PluginHarness.call("Main", "getCurrentPublicIpAddress"));
		// Derived from the reverse name host.example.co.uk answered above.
		assertEquals("example.co.uk", PluginHarness.call("Main", "getDomainName"));
		assertTrue(new File(PluginHarness.home, "dasu.properties.AS64500").length() > 0);
		assertTrue(Boolean.TRUE.equals(PluginHarness.get("Main", "initialized")));
		Set<String> now = threads();
		// Each name is passed as the assertion message, so a failure names the missing thread.
		for (String t : new String[] { "DasuDBManager", "DasuManager", "DasuUpdateConfigTimer" })
			assertTrue(t, now.contains(t));
	}

	/** A downloaded file is written to the plug-in folder byte for byte, bytes above 127 too. */
	@Test
	public void a_writesADownloadedFileByteForByte() throws Exception {
		PluginHarness.start();
		// Values above 127 and a zero byte would change if the bytes passed through a character
		// conversion on the way to disk.
		byte[] bytes = { 'P', 'K', (byte) 0x80, (byte) 0xe9, (byte) 0xff, 0, 0x7f };
		Object d = ResourceDownloaderFactoryImpl.getSingleton().create(new URL("http://127.0.0.1/x/got.jar"));
		// writeAndLoadFile is called on the object in MainDasu's field main, with the downloader
		// only supplying the target name got.jar.
		PluginHarness.call(PluginHarness.get(Launcher.getPlugin(), "main"), "writeAndLoadFile", d, new ByteArrayInputStream(bytes));
		assertArrayEquals(bytes, Files.readAllBytes(new File(PluginHarness.home, "got.jar").toPath()));
	}

	/** Unloading ends every thread and timer the plug-in started. */
	@Test
	public void b_unloadEndsEveryThreadAndTimer() throws Exception {
		PluginHarness.start();
		PluginHarness.awaitInitialized();
		Launcher.stop();
		// Waits up to 15 s until no thread name remains beyond those present before the start; the
		// next line repeats the difference so a failure lists what is left.
		boolean ok = PluginHarness.waitFor(15000, () -> diff(threads(), before).isEmpty());
		assertTrue("left: " + diff(threads(), before), ok);
		assertEquals(Boolean.FALSE, PluginHarness.get("Main", "initialized"));
		// The data file is written at unload, named with the AS from the DNS answer.
		assertTrue(new File(PluginHarness.home, "dasu.data.AS64500").length() > 0);
		// Unloading must also remove the config page and the log view from the host's UI.
		assertTrue(PluginHarness.pi.getUIManager().getConfigModels().isEmpty() && PluginHarness.pi.getUIManager().getViewModels().isEmpty());
	}

	/** Live thread names, without the JDK's helpers and the stand-in servers' HTTP threads. */
	private static Set<String> threads() {
		Set<String> s = new TreeSet<>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.isAlive() && !t.getName().matches("process reaper|Keep-Alive-.*|Common-Cleaner|Attach Listener|HttpClient.*|HTTP-Dispatcher|idle-timeout-task|pool-\\d+-thread-\\d+"))
				s.add(t.getName());
		return s;
	}

	/**
	 * Returns a minus b in a new set, leaving both arguments unchanged.
	 */
	private static Set<String> diff(Set<String> a, Set<String> b) {
		Set<String> d = new TreeSet<>(a);
		d.removeAll(b);
		return d;
	}
}
