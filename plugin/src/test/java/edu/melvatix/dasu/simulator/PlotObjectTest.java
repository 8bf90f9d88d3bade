package edu.melvatix.dasu.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import edu.melvatix.dasu.drools.FactFireAction;
import edu.melvatix.dasu.drools.FactMeasurementSystem;
import edu.melvatix.dasu.stats.NetstatSystemStats;
import edu.melvatix.dasu.ui.LinePlot;

/** PlotObject turns the facts the simulator hands it into 60-point line plots, one per field. */
public class PlotObjectTest {
	/** A system fact as DasuManager keeps it (one fact, a delta per new sample), plotted after each sample. */
	@Test
	public void factFieldsBecomeLinePlots() {
		PlotObject po = new PlotObject("FactMeasurementSystem");
		po.addFields(Arrays.asList("rst", "bytesSent"), Arrays.asList("(rsts)", "(bytes)"));
		FactMeasurementSystem f = new FactMeasurementSystem(stat(100, 1000));
		// The first sample of a fact has no earlier entry, so every field plots 0 at its time.
		assertTrue(po.addToPlot(f, 1000L));
		f.addEntry(stat(104, 1700));
		assertTrue(po.addToPlot(f, 2000L));
		// A fact of another class is not plotted and returns false.
		assertFalse(po.addToPlot(new FactFireAction("test", "speed"), 3000L));
		LinePlot p = po.getPlot("bytesSent");
		assertEquals("FactMeasurementSystem_bytesSent", p.getId());
		List<?> points = points(p);
		assertEquals(60, points.size());
		// The plot always holds 60 points with the newest last; bytesSent went from 1000 to 1700,
		// so the two samples read 0 and 700.
		assertEquals(Arrays.asList(Arrays.asList(1000L, 0f), Arrays.asList(2000L, 700f)), points.subList(58, 60));
		// rst went from 100 to 104, so its newest point is 4.
		assertEquals(Arrays.asList(2000L, 4f), points(po.getPlot("rst")).get(59));
		assertNull(po.getPlot("activeOpens"));
	}

	/** Per-download plot objects (the simulator's did) keep separate samples for the same signal. */
	@Test
	public void downloadsDoNotShareSamples() {
		PlotObject a = new PlotObject("FactMeasurementSystem", "1"), b = new PlotObject("FactMeasurementSystem", "2");
		for (PlotObject po : Arrays.asList(a, b)) po.addFields(Arrays.asList("rst"), Arrays.asList("(rsts)"));
		FactMeasurementSystem f = new FactMeasurementSystem(stat(0, 10));
		f.addEntry(stat(9, 20));
		a.addToPlot(f, 5L);
		f.addEntry(stat(12, 30));
		b.addToPlot(f, 6L);
		// a sampled after the second entry (9 - 0 = 9); b sampled after the third and sees only 12
		// - 9 = 3.
		assertEquals(Arrays.asList(5L, 9f), points(a.getPlot("rst")).get(59));
		assertEquals(Arrays.asList(6L, 3f), points(b.getPlot("rst")).get(59));
	}

	static NetstatSystemStats stat(int rst, long bytes) {
		NetstatSystemStats s = new NetstatSystemStats();
		s.rst = rst;
		s.bytesSent = s.bytesReceived = bytes;
		return s;
	}

	static List<?> points(LinePlot p) {
		// generatePlot gives [series list, options]; this takes the first series' [name, points]
		// pair and returns its points.
		return (List<?>) ((List<?>) ((List<?>) p.generatePlot().get(0)).get(0)).get(1);
	}
}
