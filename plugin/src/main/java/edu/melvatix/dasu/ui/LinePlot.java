package edu.melvatix.dasu.ui;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * A single-series line plot for the view, in the shape BarPlot uses:
 * [ [ [title, [[x, y], ...]] ], options ]. Only lists, maps, strings and numbers, so it converts
 * to JSON as it is.
 */
public class LinePlot implements Serializable {
	private String id = "";
	private String title;
	private ArrayList<Object> points = new ArrayList<Object>();
	private HashMap<String, Object> options = new HashMap<String, Object>();
	private String xLabel = "";
	private String yLabel = "";

	/**
	 * x and y are paired from their newest (last) ends, so a longer collection loses its oldest
	 * values. numTicks is the number of axis ticks the page should draw.
	 */
	public LinePlot(String id, String title, Collection<Long> xValues, Collection<Float> yValues, String xLabel,
			String yLabel, int numTicks) {
		this.id = id;
		this.title = (title == null) ? "default" : title;
		if (xLabel != null) this.xLabel = xLabel;
		if (yLabel != null) this.yLabel = yLabel;
		ArrayList<Long> x = new ArrayList<Long>(xValues);
		ArrayList<Float> y = new ArrayList<Float>(yValues);
		// With 5 x values and 3 y values, n is 3, so x indices 2 to 4 are paired with y indices 0
		// to 2.
		int n = Math.min(x.size(), y.size());
		for (int i = 0; i < n; i++) {
			ArrayList<Object> point = new ArrayList<Object>();
			point.add(x.get(x.size() - n + i));
			point.add(y.get(y.size() - n + i));
			points.add(point);
		}
		options.put("plotTitle", this.title);
		options.put("numTicks", numTicks);
	}

	/** Adds the axis labels to the options. */
	public void enableAxisTitles() {
		options.put("xLabel", xLabel);
		options.put("yLabel", yLabel);
	}

	public String getId() {
		return id;
	}

	/**
	 * Wraps the single series in a one-element list so the result matches the multi-series shape.
	 * The options map is added by reference, so a later enableAxisTitles call also changes plots
	 * already returned.
	 */
	public ArrayList<Object> generatePlot() {
		ArrayList<Object> series = new ArrayList<Object>();
		series.add(title);
		series.add(points);
		ArrayList<Object> all = new ArrayList<Object>();
		all.add(series);
		ArrayList<Object> ret = new ArrayList<Object>();
		ret.add(all);
		ret.add(options);
		return ret;
	}
}
