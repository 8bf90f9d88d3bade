/*
 * Tests the signal statistics in three ways. Session and historic samples are reached through
 * AMCoordinatorV2's static calls on a running plug-in, and SignalSample's month folding is also
 * called directly. SignalManipulation's and MovingWindow's arithmetic runs on the fixed series S.
 * Tests that need the plug-in start it themselves, the after-class hook stops it, and the pure
 * calculations run without it.
 */
package edu.melvatix.dasu.signal.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Test;

import edu.melvatix.dasu.PluginHarness;

public class SignalStatisticsTest {
	/**
	 * Three plateaus broken by jumps to 10 and 30. Sorted, the series reads 1..8, 10, 30, which
	 * the percentile and median checks rely on.
	 */
	static final Float[] S = { 1f, 2f, 3f, 10f, 4f, 5f, 6f, 30f, 7f, 8f };

	@AfterClass
	public static void end() {
		PluginHarness.stop();
	}

	/** Session and historic holders of the running plug-in, reached through AMCoordinatorV2's sample calls. */
	@Test
	public void holdersThroughTheCoordinator() throws Exception {
		PluginHarness.start();
		PluginHarness.awaitInitialized();
		String amc = "edu.melvatix.dasu.measurement.AMCoordinatorV2";
		// With capacity 3, only the last three values, 2, 3 and 4, remain after writing 1..4, each
		// with its timestamp. Setting an unknown name returns false.
		assertTrue((Boolean) PluginHarness.call(amc, "sessionSampleCreate", "rtt", 3));
		assertFalse((Boolean) PluginHarness.call(amc, "sessionSampleSetValue", "none", 1f));
		for (float v : new float[] { 1, 2, 3, 4 })
			PluginHarness.call(amc, "sessionSampleSetValue", "rtt", v);
		assertEquals(Arrays.asList(2f, 3f, 4f), new ArrayList<Object>((Collection<?>) PluginHarness.call(amc, "sessionSampleGetValues", "rtt")));
		assertEquals(3, ((Collection<?>) PluginHarness.call(amc, "sessionSampleGetTimeStamps", "rtt")).size());

		Object day = PluginHarness.type("TimeType", "DAY"), hour = PluginHarness.type("TimeType", "HOUR");
		// A day span in hour slots has 24 slots, so the later write, one day and a minute on,
		// replaces 5 with 9.
		assertTrue((Boolean) PluginHarness.call(amc, "historicSampleCreate", "down", day, hour, 1));
		long t = 1600000000000L; // 12:26:40 GMT
		assertTrue((Boolean) PluginHarness.call(amc, "historicSampleSetValue", "down", "rate", t, 5f, "kbps"));
		PluginHarness.call(amc, "historicSampleSetValue", "down", "rate", t + 24 * 3600000L + 60000, 9f, "kbps");
		// the same hour of the next day folds onto the same slot
		assertEquals(9f, (Float) PluginHarness.call(amc, "historicSampleGetValue", "down", "rate", t), 0f);
		assertEquals(24, ((Collection<?>) PluginHarness.call(amc, "historicSampleGetValues", "down", "rate")).size());
		assertEquals(-1f, (Float) PluginHarness.call(amc, "historicSampleGetValue", "none", "rate", t), 0f);
		assertFalse((Boolean) PluginHarness.call(amc, "historicSampleCreate", "bad", hour, day, 1)); // span shorter than interval
		assertFalse((Boolean) PluginHarness.call(amc, "historicSampleExists", "bad"));
	}

	@Test
	public void percentilesAndSummaries() {
		// With n = 10, rank 0.9 × 11 = 9.9 of the sorted values gives 10 + 0.9 × (30 − 10) = 28.
		// The median is (5 + 6) / 2 and the mean is 76 / 10. The deviation divides the squared sum
		// 626.4 by n − 1, giving √69.6 ≈ 8.34.
		assertEquals(28f, SignalManipulation.getPercentile(S, 90), 1e-4);
		assertEquals(5.5f, SignalManipulation.getMedian(Arrays.asList(S)), 1e-4);
		assertEquals(7.6f, SignalManipulation.getAverage(S), 1e-4);
		assertEquals(8.34f, SignalManipulation.getStdDev(S), 0.01);
		assertEquals(30f, SignalManipulation.getMax(S), 0);
		assertEquals(1f, SignalManipulation.getMin(S), 0);
		assertTrue(SignalManipulation.getPercentile(new Float[0], 50).isNaN());
		assertEquals(1f, SignalManipulation.getPearsonCorrelation(S, S), 1e-4);
	}

	/** The 50th percentile of 1..4 is 2.5, between two values: the nearest higher value (3, at index 2) is chosen. */
	@Test
	public void percentileIndexBetweenTwoValues() {
		assertEquals(2, SignalManipulation.getPercentileIndexPosition(new Float[] { 4f, 1f, 3f, 2f }, 50));
	}

	/**
	 * Month spans fold a time onto its day of the month: Tuesday 1 September 12:00 is slot 2 of 6-hour slots, the
	 * 30th 18:00 slot 119 of 124, and Monday 31 August (a sixth calendar week) the fifth week.
	 */
	@Test
	public void monthSpansFoldOntoTheDayOfTheMonth() throws Exception {
		PluginHarness.start();
		PluginHarness.awaitInitialized();
		Object month = PluginHarness.type("TimeType", "MONTH"), week = PluginHarness.type("TimeType", "WEEK"),
				second = PluginHarness.type("TimeType", "SECOND");
		long sep1 = time(Calendar.SEPTEMBER, 1, 12), sep30 = time(Calendar.SEPTEMBER, 30, 18), aug31 = time(Calendar.AUGUST, 31, 12);
		Constructor<?> c = PluginHarness.cls("edu.melvatix.dasu.signal.statistics.SignalSample").getConstructor(String.class,
				month.getClass(), month.getClass(), int.class, String.class);
		// 21600 s is 6 hours, so there are four slots a day. The expected slots match (day − 1) ×
		// 4 + hour / 6: day 30 at 18 gives 29 × 4 + 3 = 119, and 31 days give 124 slots.
		Object s = c.newInstance("rate", month, second, 21600, "kbps");
		assertTrue((Boolean) PluginHarness.call(s, "set", sep1, 7f));
		assertTrue((Boolean) PluginHarness.call(s, "set", sep30, 5f));
		assertEquals(7f, ((Map<?, ?>) PluginHarness.call(s, "getValuesHash")).get(2));
		assertEquals(5f, ((Map<?, ?>) PluginHarness.call(s, "getValuesHash")).get(119));
		Object w = c.newInstance("rate", month, week, 1, "kbps");
		// set accepts a time in a sixth calendar week, and get reads it back from the same slot.
		assertTrue((Boolean) PluginHarness.call(w, "set", aug31, 3f));
		assertEquals(3f, (Float) PluginHarness.call(w, "get", aug31), 0f);

		String amc = "edu.melvatix.dasu.measurement.AMCoordinatorV2";
		// The same folding goes through the coordinator, whose value list is indexed by slot, so
		// positions 2 and 119 hold the two values.
		assertTrue((Boolean) PluginHarness.call(amc, "historicSampleCreate", "monthSec", month, second, 21600));
		PluginHarness.call(amc, "historicSampleSetValue", "monthSec", "rate", sep1, 7f, "kbps");
		PluginHarness.call(amc, "historicSampleSetValue", "monthSec", "rate", sep30, 5f, "kbps");
		List<?> v = new ArrayList<Object>((Collection<?>) PluginHarness.call(amc, "historicSampleGetValues", "monthSec", "rate"));
		assertEquals(Arrays.asList(7f, 5f), Arrays.asList(v.get(2), v.get(119)));
		assertTrue((Boolean) PluginHarness.call(amc, "historicSampleCreate", "monthWeek", month, week, 1));
		PluginHarness.call(amc, "historicSampleSetValue", "monthWeek", "rate", aug31, 3f, "kbps");
		assertEquals(3f, (Float) PluginHarness.call(amc, "historicSampleGetValue", "monthWeek", "rate", aug31), 0f);
	}

	static long time(int month, int day, int hour) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes every field, milliseconds included, so the result falls exactly on the
		// hour in the default time zone.
		c.clear();
		c.set(2020, month, day, hour, 0, 0);
		return c.getTimeInMillis();
	}

	/** A moving window flags the jumps to 10 (after 1,2,3) and to 30 (after 4,5,6) by their z-scores. */
	@Test
	public void movingWindowChangeDetection() {
		Long[] time = new Long[S.length];
		for (int i = 0; i < time.length; i++)
			time[i] = i * 1000L;
		// The window size is 3. The first window has mean (1 + 2 + 3) / 3 = 2 and sample deviation
		// 1, so the next value scores (10 − 2) / 1 = 8. The window 4, 5, 6 scores 30 as (30 − 5) /
		// 1 = 25. The window 2, 3, 10 has deviation √19 ≈ 4.36, so 4 scores about −0.23.
		MovingWindow mw = new MovingWindow(S, time, 3);
		List<Float> mean = new ArrayList<Float>(mw.getMean());
		assertEquals(2f, mean.get(0), 1e-4);
		List<Float> z = new ArrayList<Float>(mw.getVarianceFromStdev());
		assertEquals(8f, z.get(0), 1e-4);
		assertEquals(25f, z.get(4), 1e-4);
		assertTrue(Math.abs(z.get(1)) < 1);
	}
}
