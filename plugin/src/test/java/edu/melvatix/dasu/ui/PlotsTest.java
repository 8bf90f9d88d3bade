package edu.melvatix.dasu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.simple.JSONValue;
import org.junit.Test;

/** The JSON the page gets from the plots DasuManager and the simulator hand it. */
public class PlotsTest {
	/** As DasuManager.testing() hands it: no x labels (indices), one series, hoverable; then a second series and a refused one. */
	@Test
	public void barPlotDrawsSeriesOverTheXOrder() {
		// Null x labels become the indices "0", "1", "2".
		BarPlot p = new BarPlot("simulator.timeofday.maxDownloadRateLpsd.24", "max", null, new Float[] { 3f, 0.5f, 7f }, "(hour)", "(MB/s)");
		p.addOption("hoverable", true);
		assertEquals(Arrays.asList(Arrays.asList(Arrays.asList("max", map("0", 3.0, "1", 0.5, "2", 7.0))),
				map("plotTitle", "max", "xOrder", Arrays.asList("0", "1", "2"), "hoverable", true)), json(p.generatePlot()));
		// A series whose length differs from the x order is refused.
		assertFalse(p.addSeries("short", new Float[] { 1f }));
		assertTrue(p.addSeries("pctl", new Float[] { 1f, 2f, 3f }));
		assertTrue(((java.util.List<?>) json(p.generatePlot()).get(0)).contains(Arrays.asList("pctl", map("0", 1.0, "1", 2.0, "2", 3.0))));
		// Labels and values of different lengths give an empty plot with empty options, which
		// takes no series.
		BarPlot empty = new BarPlot("id", "t", new String[] { "a", "b" }, new Float[] { 1f }, null, null);
		assertEquals(Arrays.asList(Arrays.asList(), map()), json(empty.generatePlot()));
		assertFalse(empty.addSeries("more", new Float[] { 1f }));
		// A plot made with no arguments takes no series either.
		assertFalse(new BarPlot().addSeries("more", new Float[] { 1f }));
	}

	/** x and y pair from their newest ends; the axis titles join the options only when asked. */
	@Test
	public void linePlotPairsNewestPoints() {
		// Three x and two y values pair from the newest end: (2, 10) and (3, 20); x = 1 is
		// dropped.
		LinePlot p = new LinePlot("FactMeasurementSystem_rst", "rst", Arrays.asList(1L, 2L, 3L), Arrays.asList(10f, 20f), "(time)", "(rsts)", 5);
		assertEquals(Arrays.asList(Arrays.asList(Arrays.asList("rst", Arrays.asList(Arrays.asList(2L, 10.0), Arrays.asList(3L, 20.0)))),
				map("plotTitle", "rst", "numTicks", 5L)), json(p.generatePlot()));
		p.enableAxisTitles();
		assertEquals(map("plotTitle", "rst", "numTicks", 5L, "xLabel", "(time)", "yLabel", "(rsts)"), json(p.generatePlot()).get(1));
	}

	/** Through JSON text and back, as DasuData stores the value and the page parses it. */
	static java.util.List<?> json(Object plot) {
		return (java.util.List<?>) JSONValue.parse(JSONValue.toJSONString(plot));
	}

	static java.util.Map<String, Object> map(Object... kv) {
		java.util.Map<String, Object> m = new java.util.HashMap<>();
		// Keys and values alternate; an odd count throws.
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}
}
