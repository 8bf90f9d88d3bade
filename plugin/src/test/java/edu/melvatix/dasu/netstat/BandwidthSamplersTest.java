/*
 * Runs both bandwidth samplers through their main methods, captures their standard output, and
 * checks the printed byte counts against loopback counters read by PluginHarness.procNetDev before
 * and after each run. A further test checks the UPnPBWStats percentiles, and another checks the
 * ifconfig parser on both output formats.
 */
package edu.melvatix.dasu.netstat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import edu.melvatix.dasu.PluginHarness;
import edu.melvatix.dasu.upnp.UPnPBWStats;
import edu.melvatix.dasu.upnp.UPnPBanwidthPerformer;
import standin.servers.IgdRouter;

/** The two samplers stand-alone (their main, no host) and the Linux parsers they rest on. */
public class BandwidthSamplersTest {

	/**
	 * Swaps System.out for a buffer and restores it in finally, even if main throws; it returns
	 * the last line after trimming, which is "" when nothing was printed.
	 */
	static String runMain(Runnable main) {
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		String[] lines = b.toString().trim().split("\n");
		return lines[lines.length - 1];
	}

	@Test
	public void mainsSampleLoopbackAndTheRouter() throws Exception {
		long before = PluginHarness.procNetDev("lo", 0);
		long rx = Long.parseLong(runMain(() -> NetstatBanwidthPerformer.main(new String[] { "lo" })));
		// Counters only grow, so the printed value must lie between the readings taken before and
		// after.
		assertTrue(before + " <= " + rx + " <= " + PluginHarness.procNetDev("lo", 0), before <= rx && rx <= PluginHarness.procNetDev("lo", 0));

		IgdRouter router = new IgdRouter("lo");
		router.start(0);
		try {
			// Points the sampler's SSDP discovery at the local router's port.
			System.setProperty("dasu.upnp.ssdp", "127.0.0.1:" + router.getSsdpPort());
			String d = runMain(() -> UPnPBanwidthPerformer.main(new String[] { "lo" }));
			long sent = Long.parseLong(d.replaceAll(".*totalBytesSent: (\\d+).*", "$1"));
			assertTrue(d, sent >= before && sent <= PluginHarness.procNetDev("lo", 8));
			// Requires deltaTime to be a four-digit value from 4000 to 9999, followed by a space.
			assertTrue(d, d.matches(".*deltaTime: [4-9]\\d{3} .*"));
		} finally {
			router.stop();
		}
	}

	/** Percentiles of the router rates take only the rates between adjacent samples: 1 and 2 kB/s give a median of 1.5 kB/s. */
	@Test
	public void upnpPercentilesUseOnlyTheSampledRates() {
		UPnPBWStats s = UPnPBWStats.getInstance();
		for (int i = 0; i < 3; i++)
			s.add(new UPnPBWStats.UPnPBWData(1000 + i * 30000L, i * (i + 1) / 2 * 30000L, i * (i + 1) / 2 * 30000L, 0, 0, 0, 0));
		assertEquals(1500.0, s.getPercentileUploadBetween(0, 100000, 50f), 1e-6);
		assertEquals(1500.0, s.getPercentileDownloadBetween(0, 100000, 50f), 1e-6);
	}

	@Test
	public void parsesBothIfconfigFormats() {
		NetstatBanwidthPerformer p = new NetstatBanwidthPerformer("eth0", "t");
		// The older net-tools layout, with "RX bytes:" and "TX bytes:" on one line.
		NetstatBWStats.NetstatBWData d = p.parseLinux(("eth0 Link encap:Ethernet\n"
				+ "          RX bytes:1234567 (1.2 MB)  TX bytes:7654321 (7.6 MB)\n").split("\n"));
		assertEquals(1234567, d.bytesReceived);
		assertEquals(7654321, d.bytesSent);
		// The newer layout, with the byte count after "RX packets" or "TX packets" on separate
		// lines.
		d = p.parseLinux(("eth0: flags=4163<UP>  mtu 1500\n        RX packets 20  bytes 3000 (3.0 KB)\n"
				+ "        RX errors 0  dropped 0\n        TX packets 10  bytes 1500 (1.5 KB)\n").split("\n"));
		assertEquals(3000, d.bytesReceived);
		assertEquals(1500, d.bytesSent);
		// no interface: both counters stay -1, an empty result
		assertTrue(p.isResultEmpty(p.parseLinux(new String[] { "eth9: error fetching interface information: Device not found" })));
	}
}
