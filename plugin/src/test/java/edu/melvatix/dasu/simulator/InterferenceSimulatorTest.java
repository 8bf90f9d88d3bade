package edu.melvatix.dasu.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import edu.melvatix.dasu.PluginHarness;

/** Replay mode: the plug-in started with dasu.simulator=true replays the files of the folder its id names. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InterferenceSimulatorTest {
	static final long T0 = 1600000000000L;
	static File dir;

	/**
	 * Tests run in name order against one plug-in run. The first test needs no id kept yet, and
	 * the later ones start from the id the test before them selected.
	 */
	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("dasu-sim").toFile();
		// The folder replayed when no id is kept.
		write("65601790", new int[] { 0, 1, 2 }, 10, 20, 30);
		write("sim2", new int[] { 0, 1, 2 }, 40, 80, 120);
		int[] minutes = new int[24], rates = new int[24];
		for (int i = 0; i < 24; i++) { // minutes 0-2, a 12-minute hole, 15-34 at 1000, then a drop to 0
			minutes[i] = i < 3 ? i : i + 12;
			rates[i] = i < 23 ? 1000 : 0;
		}
		write("hole", minutes, rates);
		// Set before start, because they are read when the plug-in starts.
		System.setProperty("dasu.simulator", "true");
		System.setProperty("dasu.simulator.dir", dir.getPath());
		PluginHarness.start();
	}

	@AfterClass
	public static void end() {
		PluginHarness.stop();
	}

	/** One download and the local peer, a row for each of the minutes, with the rates given. */
	static void write(String id, int[] minutes, int... rates) throws Exception {
		File d = new File(dir, id);
		d.mkdirs();
		StringBuilder dss = new StringBuilder(), dsd = new StringBuilder(), lpsd = new StringBuilder();
		dss.append("1,77," + T0 + ",50,0,100,200,1000,2000,4000000,16384,1\n");
		for (int i = 0; i < minutes.length; i++) {
			long t = T0 + minutes[i] * 60000L;
			// Each minute's rate appears in the dynamic download row and in the local peer row.
			// The local peer row carries it both as is and times 1000.
			dsd.append("1,77," + t + ",5,1.5,300,0," + rates[i] + ",9000,0,4,2,4,0,1,1000,500,10,5,0,1,2,3,0," + t + "\n");
			lpsd.append("1," + t + "," + rates[i] + ",7,0,3,10,20,30,1,1,1,0,1,2,3,100,200," + rates[i] * 1000 + ",4000,0,5,1000,2000,10,20,60\n");
		}
		Files.write(new File(d, "downloadStatSummaryDasu.txt").toPath(), dss.toString().getBytes());
		Files.write(new File(d, "downloadStatDynamicDasu.txt").toPath(), dsd.toString().getBytes());
		Files.write(new File(d, "localPeerStatDynamicDasu.txt").toPath(), lpsd.toString().getBytes());
	}

	static List<?> lpsd() throws Exception {
		return (List<?>) PluginHarness.get(PluginHarness.get("DasuManager", "localPeerFact"), "entryList");
	}

	static void wake() throws Exception {
		// Wakes only while an instance exists, since a restart may be in progress.
		if (PluginHarness.call("DasuManager", "getInstance") != null) PluginHarness.wake("DasuManager");
	}

	/** Wakes DasuManager's loop (it waits once a tick); true once the three recorded minutes were replayed. */
	static boolean replayed() throws Exception {
		wake();
		return PluginHarness.get("DasuManager", "localPeerFact") != null && lpsd().size() >= 4;
	}

	@Test
	public void replaysTheFolderTheKeptIdNames() throws Exception {
		// no id kept yet: the default id's folder is replayed, one loop pass per recorded minute
		assertTrue(PluginHarness.waitFor(30000, InterferenceSimulatorTest::replayed));
		// 30 is the last rate of the default folder.
		assertEquals(30, PluginHarness.get(lpsd().get(lpsd().size() - 1), "uploadRate"));
		Object nbw = PluginHarness.call(PluginHarness.call("edu.melvatix.dasu.netstat.NetstatBWStats", "getInstance"), "getMostRecent");
		// 30 × 1000 bytes, and the change since the previous minute is 30000 − 20 × 1000 = 10000.
		assertEquals(30000L, PluginHarness.get(nbw, "bytesSent"));
		assertEquals(10000L, PluginHarness.get(nbw, "deltaBytesSent"));
		// columns 6..9: current, passive, active, failed
		Object rst = PluginHarness.call(PluginHarness.call("com.azureus.plugins.aznetmon.main.RSTPacketStats", "getInstance"), "getMostRecent");
		assertEquals(Arrays.asList(10, 20, 30, 1), Arrays.asList(PluginHarness.get(rst, "nCurrentOpen"), PluginHarness.get(rst, "nPassiveOpens"),
				PluginHarness.get(rst, "nActiveOpens"), PluginHarness.get(rst, "nFailedConnAttempt")));
		assertEquals("NullReporter", PluginHarness.call("Main", "getReporter").getClass().getSimpleName());
		assertNotNull(PluginHarness.call(PluginHarness.call("DasuData", "getInstance"), "get", "simulator.elapsed.time"));

		// the page picks another simulation and asks for a restart: the id is kept and replayed next start
		Object data = PluginHarness.call("DasuData", "getInstance");
		PluginHarness.call(data, "updateFromUi", "simulator.simulation.id", "sim2");
		PluginHarness.call(data, "updateFromUi", "simulator.request.restart", Boolean.TRUE);
		// The restart request keeps sim2, so the new start replays it.
		PluginHarness.restart(() -> {});
		assertTrue(PluginHarness.waitFor(30000, InterferenceSimulatorTest::replayed));
		// 120 is the last rate of sim2.
		assertEquals(120, PluginHarness.get(lpsd().get(lpsd().size() - 1), "uploadRate"));
		assertEquals("sim2", PluginHarness.call(PluginHarness.call("DasuData", "getInstance"), "get", "simulator.simulation.id"));
	}

	/** A 12-minute hole before a rate drop is replayed as quiet passes, the drop alerts, and the run goes on past the end of the data. */
	@Test
	public void replaysThroughAHoleAndPastTheEnd() throws Exception {
		Object data = PluginHarness.call("DasuData", "getInstance");
		PluginHarness.call(data, "updateFromUi", "simulator.simulation.id", "hole");
		PluginHarness.call(data, "updateFromUi", "simulator.request.restart", Boolean.TRUE);
		PluginHarness.restart(() -> {});
		Map<?, ?> popups = (Map<?, ?>) PluginHarness.call(PluginHarness.call("DasuManager", "getPersistentDataManager"), "getMessageLog");
		assertTrue(PluginHarness.waitFor(60000, () -> {
			wake();
			return popups.toString().contains("dropped to 0 (mean 900.0)");
		}));
		Object sim = PluginHarness.get("DasuManager", "interferenceSimulator");
		// Ticks that keep rising after the last recorded minute show the run goes on past the end
		// of the data.
		int tick = (Integer) PluginHarness.get(sim, "tick");
		assertTrue(PluginHarness.waitFor(30000, () -> {
			wake();
			return (Integer) PluginHarness.get(sim, "tick") > tick + 3;
		}));
	}

	/** The page changes the seconds a tick stands for after several ticks: the simulated clock stays where it was. */
	@Test
	public void secondEquivalenceChangeKeepsTheClock() throws Exception {
		assertTrue(PluginHarness.waitFor(30000, () -> {
			wake();
			Object sim = PluginHarness.get("DasuManager", "interferenceSimulator");
			return sim != null && (Integer) PluginHarness.get(sim, "tick") > 2;
		}));
		Object sim = PluginHarness.get("DasuManager", "interferenceSimulator"), data = PluginHarness.call("DasuData", "getInstance");
		long before, after;
		int tick;
		do { // again if the loop ticked meanwhile
			tick = (Integer) PluginHarness.get(sim, "tick");
			int seconds = (Integer) PluginHarness.call(sim, "getTickIncrementSeconds");
			before = (Long) PluginHarness.call(sim, "nextTickTime");
			// Doubles the seconds each tick stands for.
			PluginHarness.call(data, "updateFromUi", "simulator.second.equivalence", String.valueOf(seconds * 2));
			after = (Long) PluginHarness.call(sim, "nextTickTime");
		} while (tick != (Integer) PluginHarness.get(sim, "tick"));
		// Changing the seconds per tick must leave the next tick time where it was.
		assertEquals(before, after);
	}
}
