package edu.melvatix.dasu.measurement.monitors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.gudy.azureus2.plugins.download.Download;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import edu.melvatix.dasu.PluginHarness;
import edu.melvatix.dasu.measurement.FactWatch;
import standin.host.HostDownload;
import standin.host.HostPeer;

/** The monitors that DasuManager's loop drives, over downloads and peers of the stand-in host. */
public class DownloadMonitorTest {
	private static FactWatch watch;

	@BeforeClass
	public static void start() throws Exception {
		// Started by hand rather than through the class rule, so the loop's period can be changed
		// after install.
		PluginHarness.start();
		watch = FactWatch.install();
		// DEBUG shortens the loop's period from managerSleepInterval (30 s) to 5 s
		PluginHarness.cls("edu.melvatix.dasu.Main").getField("DEBUG").setBoolean(null, true);
	}

	@AfterClass
	public static void end() {
		PluginHarness.stop();
	}

	/** Each pass updates the per-download and per-peer facts; a peer connection that closes with a TCP reset becomes reset facts. */
	@Test
	public void downloadAndResetFactsReachEngineEachPass() throws Exception {
		// 700L << 20 is 734,003,200 bytes and 256 << 10 is 262,144.
		HostDownload d = new HostDownload("w4-disk.iso", 700L << 20, 256 << 10);
		d.state = Download.ST_DOWNLOADING;
		d.stats.downloadAverage = 40000;
		HostPeer peer = d.peerManager.addPeer(new HostPeer("127.0.0.7", 51413, "Transmission 2.0"));
		PluginHarness.pi.getDownloadManager().add(d);
		// The plug-in's id for this download, used to match downloadId in the facts.
		int id = (Integer) PluginHarness.call("edu.melvatix.dasu.Main", "getId", d);

		// At least two facts show at least two passes of the loop.
		assertTrue(PluginHarness.waitFor(60000, () -> FactWatch.of(watch.engine, "FactMeasurementDsd", "downloadId", id).size() >= 2));
		// 40000 is the downloadAverage set above.
		assertEquals(40000, PluginHarness.call(FactWatch.of(watch.engine, "FactMeasurementDsd", "downloadId", id).get(0), "getDownloadRate"));
		assertTrue(FactWatch.of(watch.engine, "FactMeasurementDss", "downloadId", id).size() >= 2);
		assertTrue(FactWatch.of(watch.engine, "FactMeasurementRpss", "peerIp", "127.0.0.7").size() >= 2);
		assertTrue(!FactWatch.of(watch.reported, "DownloadStatsDynamic", "downloadId", id).isEmpty());

		// the peer leaves with a reset (linger 0) between two passes
		d.peerManager.removePeer(peer);
		// Resources close in reverse order; c closes last with SO_LINGER 0, which aborts the
		// connection with a reset instead of a FIN.
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket c = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort()); Socket a = ss.accept()) {
			c.setSoLinger(true, 0);
		}
		Object rst = FactWatch.await(watch.engine, "FactMeasurementPeerRst", "peerIp", "127.0.0.7", 30000);
		assertNotNull(rst);
		// The reset fact holds the download id as a long.
		assertEquals((long) id, PluginHarness.get(rst, "downloadId"));
		assertNotNull(FactWatch.await(watch.engine, "FactMeasurementRst", "downloadId", id, 10000));
		assertNotNull(FactWatch.await(watch.reported, "RSTStat", "peerIp", "127.0.0.7", 10000));
	}
}
