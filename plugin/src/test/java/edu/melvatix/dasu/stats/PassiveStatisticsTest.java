package edu.melvatix.dasu.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import edu.melvatix.dasu.PluginHarness;
import standin.host.HostDownload;
import standin.host.HostPeer;
import standin.servers.IgdRouter;

/** The running plug-in samples the stand-in host's downloads, peers, interface and router. */
public class PassiveStatisticsTest {
	/**
	 * Stays null if start() fails before creating it, which is why end() checks it before
	 * stopping.
	 */
	static IgdRouter router;
	static HostDownload dl;

	@BeforeClass
	public static void start() throws Exception {
		PluginHarness.start();
		String eth = (String) PluginHarness.call("Main", "getInterfaceName");
		// The router is built for the interface name the plug-in itself reports; its SSDP port is
		// read only after start and published through the dasu.upnp.ssdp property, so discovery
		// goes to loopback.
		router = new IgdRouter(eth);
		router.start(0);
		System.setProperty("dasu.upnp.ssdp", "127.0.0.1:" + router.getSsdpPort());
		// A 1 s peer update interval lets peer snapshots appear within the 15 s wait of the first
		// test.
		PluginHarness.call(PluginHarness.call("DasuConfiguration", "getInstance"), "setPeerUpdateIntervalSec", 1);
		dl = new HostDownload("ubuntu.iso", 4000000, 16384);
		// These averages come back as the local peer's downloadRate 51000 and as the adjacent
		// fields ";51000;7000;" in the download record buffered for reporting.
		dl.stats.downloadAverage = 51000;
		dl.stats.uploadAverage = 7000;
		// This peer's 5000 received bytes and seed flag reappear in its first snapshot and as
		// numConnectedSeeds 1; the second peer, left as a non-seed, is the one leecher counted
		// later.
		HostPeer p = dl.peerManager.addPeer(new HostPeer("10.0.0.7", 6881, "Transmission"));
		p.totalReceived = 5000;
		p.seed = true;
		dl.peerManager.addPeer(new HostPeer("10.0.0.8", 6882, "uTorrent"));
		// Added to the host only after stats and peers are set, so the first sample already sees
		// them.
		PluginHarness.pi.getDownloadManager().add(dl);
	}

	@AfterClass
	public static void end() {
		// The plug-in is stopped before the router, so it does not keep sampling a stopped router.
		PluginHarness.stop();
		if (router != null) router.stop();
	}

	/** Wakes DasuManager's loop and the reporter's for one more pass. */
	static void pass() throws Exception {
		// Both loops are woken on every poll, so a single waitFor iteration can see a fresh fact
		// and a fresh reporting record.
		PluginHarness.wake("DasuManager");
		PluginHarness.wake("edu.melvatix.dasu.database.DBReporterManager");
	}

	/**
	 * Returns null when the fact is missing, its entryList is null or the list is empty; otherwise
	 * the newest entry, the last in the list.
	 */
	static Object last(String fact) throws Exception {
		Object f = PluginHarness.get("DasuManager", fact);
		List<?> l = f == null ? null : (List<?>) PluginHarness.get(f, "entryList");
		return l == null || l.isEmpty() ? null : l.get(l.size() - 1);
	}

	@Test
	public void downloadsPeersAndLocalPeerReachEngineAndReporting() throws Exception {
		// Holds once the local peer fact counts the one torrent and the statistics buffer holds at
		// least one byte of download records.
		assertTrue(PluginHarness.waitFor(60000, () -> {
			pass();
			Object lp = last("localPeerFact");
			return lp != null && (Integer) PluginHarness.get(lp, "numTorrents") == 1
					&& ((java.io.ByteArrayOutputStream) PluginHarness.get(
							PluginHarness.call("edu.melvatix.dasu.stats.Statistics", "getInstance"), "dsdBaos")).size() > 0;
		}));
		Object lp = last("localPeerFact");
		assertEquals(51000, PluginHarness.get(lp, "downloadRate"));
		assertEquals(1, PluginHarness.get(lp, "numConnectedSeeds"));
		// per download: DownloadMonitor's fact, and its record in the reporting buffer
		Object dlm = PluginHarness.get(PluginHarness.call("DasuManager", "getInstance"), "dlm");
		Map<?, ?> dsd = (Map<?, ?>) PluginHarness.get(dlm, "dsdFacts");
		assertEquals(1, dsd.size());
		String dsdLines = PluginHarness.get(PluginHarness.call("edu.melvatix.dasu.stats.Statistics", "getInstance"), "dsdBaos").toString();
		assertTrue(dsdLines, dsdLines.contains(";51000;7000;"));
		// per peer: PeerStatistics' records with their snapshots
		Map<?, ?> peers = (Map<?, ?>) PluginHarness.get("edu.melvatix.dasu.stats.PeerStatistics", "peerData");
		Object my = PluginHarness.call("edu.melvatix.dasu.stats.PeerStatistics", "getLocalPeerStatStatic");
		List<?> dlps = (List<?>) PluginHarness.get(my, "dynamicStats");
		// peers and dlps are the plug-in's own collections, so reading them again on each poll
		// sees new entries; both peers are keyed by their IP address.
		assertTrue(PluginHarness.waitFor(15000, () -> peers.containsKey("10.0.0.7") && peers.containsKey("10.0.0.8") && !dlps.isEmpty()
				&& !((List<?>) PluginHarness.call(peers.get("10.0.0.7"), "getDynamicStats")).isEmpty()));
		Object snap = ((List<?>) PluginHarness.call(peers.get("10.0.0.7"), "getDynamicStats")).get(0);
		assertEquals(5000, PluginHarness.get(snap, "bytesReceivedFromPeer"));
		assertEquals(true, PluginHarness.get(snap, "isSeed"));
		// the local peer: its settings, and its snapshots buffered for reporting
		assertEquals(6881, PluginHarness.get(my, "tcpPortIn"));
		assertEquals(1, PluginHarness.get(dlps.get(dlps.size() - 1), "numConnectedLeechers"));
	}

	/** A downloading torrent's own download limit (KB/s) is summed in bytes per second, like the upload limits. */
	@Test
	public void perTorrentDownloadLimitIsInBytesPerSecond() throws Exception {
		// 50 KB/s is expected back as 50000, so a KB counts 1000 bytes here; the wait is for a
		// nonzero value because facts sampled before this line carry 0.
		dl.downloadLimitKB = 50;
		try {
			assertTrue(PluginHarness.waitFor(60000, () -> {
				pass();
				Object lp = last("localPeerFact");
				return lp != null && (Integer) PluginHarness.get(lp, "maxDownloadRateLimitAllActiveTorrents") != 0;
			}));
			assertEquals(50000, PluginHarness.get(last("localPeerFact"), "maxDownloadRateLimitAllActiveTorrents"));
		} finally {
			dl.downloadLimitKB = 0;
		}
	}

	@Test
	public void systemAndUpnpFactsCarryRealCounters() throws Exception {
		String eth = (String) PluginHarness.call("Main", "getInterfaceName");
		assertTrue(PluginHarness.waitFor(60000, () -> {
			pass();
			Object s = last("systemFact"), u = last("localNetworkFact");
			return s != null && (Long) PluginHarness.get(s, "bytesReceived") > 0 && u != null
					&& (Long) PluginHarness.get(u, "totalBytesReceived") > 0;
		}));
		// The interface counter is read after the facts were sampled, so byte counts that only
		// grow must not exceed it.
		long dev = PluginHarness.procNetDev(eth, 0);
		long netstat = (Long) PluginHarness.get(last("systemFact"), "bytesReceived");
		long upnp = (Long) PluginHarness.get(last("localNetworkFact"), "totalBytesReceived");
		assertTrue(netstat + " <= " + dev, netstat > 0 && netstat <= dev);
		assertTrue(upnp + " <= " + dev, upnp > 0 && upnp <= dev);
		// Only its sign is checked, because the number of opens depends on other traffic on the
		// host.
		assertTrue((Integer) PluginHarness.get(last("systemFact"), "activeOpens") >= 0);
	}
}
