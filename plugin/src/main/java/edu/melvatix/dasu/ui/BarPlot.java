/*
 * Holds bar-chart data as named series of (x key, y value) pairs plus a map of display options,
 * and turns them into nested lists and maps for a JSON converter. The constructors build the first
 * series and record its x keys as the "xOrder" option. addSeries then adds further series that
 * reuse those keys. generatePlot packs every series and the options into one list.
 */
package edu.melvatix.dasu.ui;

import edu.melvatix.dasu.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BarPlot implements Serializable {

	/**
	 * Maps each series title to its points in x-axis order; each pair holds the x key and its y
	 * value.
	 */
	private HashMap<String, ArrayList<Pair<String, Float>>> series = new HashMap<String, ArrayList<Pair<String, Float>>>();
	/**
	 * Holds "xOrder" (set through setXorder), "plotTitle" when the main constructor stores a
	 * series, and any values from addOption; generatePlot returns this same map.
	 */
	private HashMap<String, Object> options = new HashMap<String, Object>();

	private String id = "";

	private String xLabel = "";
	private String yLabel = "";

	public BarPlot() { }

	/**
	 * A null xValues gives index keys, so y values [3.0, 5.0] become points ("0", 3.0) and ("1",
	 * 5.0). When the x and y counts differ it returns early, leaving the plot with no series and
	 * no title.
	 */
	public BarPlot(final String id, String plotTitle, final Collection<String> xValues, final Collection<Float> yValues, final String xLabel, final String yLabel) {
		this.id = id;
		ArrayList<String> xAxis = genXaxis(xValues, yValues);
		ArrayList<Pair<String, Float>> dataValues = new ArrayList<Pair<String, Float>>();
		if (xAxis.size() != yValues.size()) return;

		Iterator<String> xIter = xAxis.iterator();
		Iterator<Float> yIter = yValues.iterator();

		// create pairs of y values to x values
		while (xIter.hasNext()) {
			// Both iterators advance together; the size check above ensures the y iterator is not
			// exhausted first.
			dataValues.add(new Pair<String, Float>(xIter.next(), yIter.next()));
		}

		// Empty y values store nothing, so the plot keeps default labels, no series and no
		// options.
		if (dataValues.size() > 0) {
			if (plotTitle == null) plotTitle = "default";
			if (xLabel != null) this.xLabel = xLabel;
			if (yLabel != null) this.yLabel = yLabel;
			series.put(plotTitle, dataValues);
			setXorder(xAxis);
			addOption("plotTitle", plotTitle);
		}
	}

	public BarPlot(final String id, String plotTitle, final String[] xValues, final Float[] yValues, 
			final String xLabel, final String yLabel) {
		// A null x array is passed on as null so index keys are used; yValues itself must not be
		// null, because Arrays.asList on a null array throws NullPointerException.
		this(id, plotTitle, (xValues == null ? null : Arrays.asList(xValues)), Arrays.asList(yValues), xLabel, yLabel);
		System.out.println(id + " " + plotTitle + " " + xValues + " " + Arrays.asList(yValues) + " " + xLabel + " " + yLabel );
	}

	/**
	 * Stores the given list itself as the series, even when it is empty, and takes the x order
	 * from its keys. Unlike the main constructor it sets no id and no "plotTitle" option.
	 */
	public BarPlot(final ArrayList<Pair<String, Float>> dataValues,
			String plotTitle, final String xlabel, final String ylabel) {
		if (plotTitle == null) plotTitle = "default";
		if (xlabel != null) this.xLabel = xlabel;
		if (ylabel != null) yLabel = ylabel;
		series.put(plotTitle, dataValues);
		ArrayList<String> xAxis = new ArrayList<String>();
		for (Pair<String, Float> p : dataValues) {
			xAxis.add(p.getKey());
		}
		setXorder(xAxis);
	}

	/**
	 * Returns a copy of xValues in iteration order, or "0" to "n-1" for n y values when xValues is
	 * null; the y values are used only for their count.
	 */
	public ArrayList<String> genXaxis(final Collection<String> xValues, final Collection<Float> yValues) {
		ArrayList<String> xAxis = new ArrayList<String>();
		if (xValues == null) {
			// no x labels given, use the indices as labels
			for (Integer i = 0; i < yValues.size(); i++) {
				xAxis.add(i.toString());
			}
		} else { 
			xAxis = new ArrayList<String>(xValues);
		}
		return xAxis;
	}

	public void setXorder(final List<String> order) {
		// Stores a copy, so later changes to the caller's list do not alter the recorded order.
		this.options.put("xOrder", new ArrayList<String>(order));
	}

	public ArrayList<String> getXorder() {
		// Unchecked cast of the stored option; returns null if setXorder was never called.
		return (ArrayList<String>) this.options.get("xOrder");
	}

	/**
	 * The new series reuses the x keys of an existing series and must match its length. The same
	 * title replaces an earlier series, and empty input or a plot with no series returns false.
	 */
	public boolean addSeries(final String title, final Collection<Float> yValues) {
		if (series.isEmpty()) return false;
		// The x keys come from whichever series the HashMap yields first.
		ArrayList<Pair<String, Float>> points = (ArrayList<Pair<String, Float>>) series.values().toArray()[0];
		if (yValues.size() != points.size()) {
			System.out.println("series is not the same length as original");
			return false;
		}
		ArrayList<String> xAxis = new ArrayList<String>();
		for (int i = 0; i < points.size(); i++) {
			xAxis.add(points.get(i).getKey());
		}
		ArrayList<Pair<String, Float>> dataValues = new ArrayList<Pair<String, Float>>();
		Iterator<String> xIter = xAxis.iterator();
		Iterator<Float> yIter = yValues.iterator();
		while (xIter.hasNext()) {
			dataValues.add(new Pair<String, Float>(xIter.next(), yIter.next()));
		}
		if (dataValues.size() > 0) {
			// A fresh list replaces any earlier series with this title before the new points are
			// copied in.
			series.put(title, new ArrayList<Pair<String, Float>>());
			series.get(title).addAll(dataValues);
			return true;
		}
		return false;
	}
	
	public boolean addSeries(final String title, final Float[] yValues) {
		return addSeries(title, Arrays.asList(yValues));
	}

	//reformats data to arrayList to be read by json converter
	private ArrayList<Object> genSeries(final ArrayList<Pair<String, Float>> points) {
		ArrayList<Object> plot =  new ArrayList<Object>();

		for (int i = 0; i < points.size(); i++) {
			Pair<String, Float> p = points.get(i);
			ArrayList<Object> point = new ArrayList<Object>();
			point.add(i);
			point.add(p.getValue());
			plot.add(point);
		}
		return plot;
	}

	/**
	 * Looks the series up again by name and maps x key to value, so duplicate keys keep only their
	 * last value. The result is [name, map].
	 */
	private ArrayList<Object> genSeriesMap(final String name, final ArrayList<Pair<String, Float>> points) {
		ArrayList<Object> ret = new ArrayList<Object>();
		HashMap<String, Float> plotMap = new HashMap<String, Float>();
		for (Pair<String, Float> p : series.get(name)) {
			plotMap.put(p.getKey(), p.getValue());
		}
		ret.add(name);
		ret.add(plotMap);
		return ret;
	}

	/**
	 * Returns [[[name, map], ...], options], with series in HashMap order; the options map is the
	 * live one, not a copy.
	 */
	public ArrayList<Object> generatePlot() {
		ArrayList<Object> all = new ArrayList<Object>();
		ArrayList<Object> ret = new ArrayList<Object>();
		String name = null;
		for (Iterator<String> i = series.keySet().iterator(); i.hasNext(); ) {
			name = i.next();
			all.add(genSeriesMap(name, series.get(name)));
		}
		ret.add(all);
		ret.add(options);
		return ret;
	}

	/**
	 * Returns the stored list itself, or null for a null or unknown name.
	 */
	public ArrayList<Pair<String, Float>> getSeries(final String seriesName) {
		if (seriesName != null && series.containsKey(seriesName)) {
			return series.get(seriesName);
		} else 
			return null;
	}

	public Collection<String> getSeriesNames() {
		return series.keySet();
	}

	public void addOption(final String name, final Object val) {
		options.put(name, val);
	}

	/**
	 * Lists option names other than "xOrder", which has its own getter.
	 */
	public Collection<String> getOptions() {
		ArrayList<String> ret = new ArrayList<String>();
		for (String key : options.keySet()) {
			if (!key.equals("xOrder")) {
				ret.add(key);
			}
		}
		return ret;
	}

	public void setXLabel(final String xlabel) {
		xLabel = xlabel;
	}

	public void setYLabel(final String ylabel) {
		yLabel = ylabel;
	}

	public String getXLabel() {
		return xLabel;
	}

	public String getyLabel() {
		return yLabel;
	}

	public String getxLabel() {
		return xLabel;
	}

	public void setxLabel(String xLabel) {
		this.xLabel = xLabel;
	}

	public void setyLabel(String yLabel) {
		this.yLabel = yLabel;
	}

	/**
	 * Returns the live map, so changes made through it alter this plot.
	 */
	public HashMap<String, ArrayList<Pair<String, Float>>> getSeries() {
		return series;
	}

	public void setSeries(HashMap<String, ArrayList<Pair<String, Float>>> series) {
		this.series = series;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getYLabel() {
		return yLabel;
	}

	
}
