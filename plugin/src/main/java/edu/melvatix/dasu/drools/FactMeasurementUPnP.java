/*
 * Turns successive cumulative UPnP counter readings into per-interval differences and keeps them
 * in the inherited entryList window. It exposes the latest difference, two time spans, and each
 * counter's mean and population standard deviation through bean getters. A sample enters through
 * the constructor or addEntry, is differenced against lastMeasurement, and is handed to updateAll.
 * updateAll appends it, copies it into the public fields, recomputes the time spans and calls
 * updateDynamic2 for the statistics. lastMeasurement must hold the previous raw reading before
 * each addEntry, so readings have to arrive in time order.
 */
package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.stats.UPnPSystemStats;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;

public class FactMeasurementUPnP extends FactMeasurement<UPnPSystemStats>
{
	/**
	 * Copied from each sample and never differenced, so it stays an absolute time.
	 */
	public long timeRecorded = -1;		// System time of the measurement in ms
	/**
	 * Holds the raw reading only until addEntry runs; updateAll then overwrites this and the three
	 * counters below with the difference from the previous reading, so they are 0 after the first
	 * sample.
	 */
	public long numberOfActiveConnections = -1;
	public long totalBytesSent = -1;
	public long totalBytesReceived = -1;
	public long totalPacketsSent = -1;
	public long totalPacketsReceived = -1;
	/**
	 * Like timeRecorded, uptime is copied but not differenced.
	 */
	public long uptime = -1;


	/**
	 * Seconds between the last two entries, truncated by integer division; 0 while the window
	 * holds one entry.
	 */
	private long shortDeltaTime = -1;	// recalculated from the measurement list
	/**
	 * Seconds between the first and last entry of the window.
	 */
	private long longDeltaTime = -1;

	/**
	 * Means over the differences stored in entryList, replaced on each updateAll; they keep their
	 * last values if the reflective computation throws.
	 */
	private Float averageNumberOfActiveConnections = 0F;
	private Float averageTotalBytesSent = 0F;
	private Float averageTotalBytesReceived = 0F;
	private Float averageTotalPacketsSent = 0F;
	private Float averageTotalPacketsReceived = 0F;

	/**
	 * Population standard deviations over the same differences as the averages.
	 */
	private Float stdevNumberOfActiveConnections = 0F;
	private Float stdevTotalBytesSent = 0F;
	private Float stdevTotalBytesReceived = 0F;
	private Float stdevTotalPacketsSent = 0F;
	private Float stdevTotalPacketsReceived = 0F;

	/**
	 * Raw, undifferenced copy of the previous reading, used as the baseline for the next
	 * difference; when the window is empty the first sample replaces this default instance.
	 */
	private UPnPSystemStats lastMeasurement = new UPnPSystemStats();

	public FactMeasurementUPnP(UPnPSystemStats ups)
	{
		super();

		this.timeRecorded = ups.timeRecorded;
		this.numberOfActiveConnections = ups.numberOfActiveConnections;
		this.totalBytesSent = ups.totalBytesSent;
		this.totalBytesReceived = ups.totalBytesReceived;
		this.totalPacketsSent = ups.totalPacketsSent;
		this.totalPacketsReceived = ups.totalPacketsReceived;
		this.uptime = ups.uptime;

		if (DEBUG) LOGGER.info(ups.toString());

		// The fields set above are then overwritten with differences, which are all 0 for a first
		// sample because it is subtracted from its own copy.
		addEntry(ups);
	}


	/**
	 * Adds one cumulative reading as a difference from lastMeasurement; the passed object is
	 * modified in place, so a caller must not reuse it as a raw reading afterwards.
	 */
	public void addEntry(UPnPSystemStats ups)
	{
		// The clone keeps the raw values from before the subtraction below changes ups.
		UPnPSystemStats tmp = (UPnPSystemStats) ups.clone();

		// remove the first entry if the window is too large
		int size = entryList.size();
		// With nothing stored, the sample becomes its own baseline, so its first differences are
		// 0.
		if (size == 0) lastMeasurement = tmp;
		// Dropping the oldest entry before updateAll appends keeps the window at maxNumEntries and
		// marks it full.
		if (size == maxNumEntries) {
			entryList.removeFirst();
			windowFull = true;
		}

		// store the difference to the previous measurement
		ups.numberOfActiveConnections -= lastMeasurement.numberOfActiveConnections;
		ups.totalBytesSent -= lastMeasurement.totalBytesSent;
		ups.totalBytesReceived -= lastMeasurement.totalBytesReceived;
		ups.totalPacketsSent -= lastMeasurement.totalPacketsSent;
		ups.totalPacketsReceived -= lastMeasurement.totalPacketsReceived;

		// update all values
		updateAll(ups);

		// Must come after the subtraction, or the next difference would be taken against the
		// current reading instead of this one.
		lastMeasurement = tmp;

		updateTimeStamp();
	}

	/**
	 * Appends an already-differenced sample, makes it the current public values and recomputes
	 * time spans and statistics; when called directly, without addEntry, it caps the list at three
	 * times maxNumEntries.
	 */
	public void updateAll(UPnPSystemStats ups)
	{
		// remove the first entry if the window is too large
		if (entryList.size() == maxNumEntries*3)
			entryList.removeFirst();

		entryList.add(ups);

		this.timeRecorded = ups.timeRecorded;
		this.numberOfActiveConnections = ups.numberOfActiveConnections;
		this.totalBytesSent = ups.totalBytesSent;
		this.totalBytesReceived = ups.totalBytesReceived;
		this.totalPacketsSent = ups.totalPacketsSent;
		this.totalPacketsReceived = ups.totalPacketsReceived;
		this.uptime = ups.uptime;

		// compute long and short delta times in seconds
		if (entryList.size() > 0) {
			// Timestamps are in ms and divided down to whole seconds: entries at 1000, 4500 and
			// 7200 give a long span of 6 and a short span of 2.
			longDeltaTime = (entryList.get(entryList.size()-1).timeRecorded - entryList.get(0).timeRecorded)/1000;
			int lastIndex = entryList.size()-1;
			// With a single entry both indices are the same, giving a short span of 0.
			int fistIndex = (entryList.size() > 1) ? lastIndex-1 : lastIndex;
			shortDeltaTime = (entryList.get(lastIndex).timeRecorded - entryList.get(fistIndex).timeRecorded)/1000;
		}

		// compute average
		try {
			// Reflection errors are only printed, and the averages and deviations then keep their
			// previous values.
			updateDynamic2();
		} catch (Exception e)
		{
			e.printStackTrace();
        }


		if (DEBUG) {
			StringBuilder sb = new StringBuilder();
			sb.append("MEASUREMENT: FactMeasurementSystem\n");

			// Print the list
			for (int i=0; i<entryList.size(); i++) {
				sb.append(entryList.get(i).timeRecorded + " numberOfActiveConnections " + entryList.get(i).numberOfActiveConnections + " totalBytesSent: " + entryList.get(i).totalBytesSent + " totalBytesReceived: " + entryList.get(i).totalBytesReceived + " totalPacketsSent: " + entryList.get(i).totalPacketsSent + " totalPacketsReceived: " + entryList.get(i).totalPacketsReceived + "\n");
			}
			// Print the averages
			sb.append("averageNumberOfActiveConnections: " + averageNumberOfActiveConnections + " averageTotalBytesSent: " + averageTotalBytesSent + " averageTotalBytesReceived: " + averageTotalBytesReceived + " averageTotalPacketsSent: " + averageTotalPacketsSent + " averageTotalPacketsReceived: " + averageTotalPacketsReceived + "\n");
			LOGGER.info(sb.toString());
		}
	}


	public long getTimeRecorded() {
		return timeRecorded;
	}
	public long getShortDeltaTime() {
		return shortDeltaTime;
	}
	public long getLongDeltaTime() {
		return longDeltaTime;
	}
	/**
	 * Unlike the primitive overload further down, this one fires a property change with the old
	 * and new time; a call with a primitive long selects the other overload, and a null argument
	 * throws when unboxed.
	 */
	public void setTimeRecorded(Long timeRecorded) {
		Long temp = this.timeRecorded;
		this.timeRecorded = timeRecorded;
		pcs.firePropertyChange("timeRecorded", new Long(temp), new Long(timeRecorded));
	}

	/**
	 * Computes the same means and population deviations as updateDynamic2, using one fixed set of
	 * locals per counter and summing in int.
	 */
	private void updateDynamic() {
		int size = entryList.size();
		int startIndex = 0;
		int sumNumberOfActiveConnections = 0;
		int sumTotalBytesSent = 0;
		int sumTotalBytesReceived = 0;
		int sumTotalPacketsSent = 0;
		int sumtTotalPacketsReceived = 0;

		// Compute the average, two passes through the data
		for (int i=startIndex; i<size; i++) {
			UPnPSystemStats upnpStat = entryList.get(i);
			sumNumberOfActiveConnections += upnpStat.numberOfActiveConnections;
			sumTotalBytesSent += upnpStat.totalBytesSent;
			sumTotalBytesReceived += upnpStat.totalBytesReceived;
			sumTotalPacketsSent += upnpStat.totalPacketsSent;
			sumtTotalPacketsReceived += upnpStat.totalPacketsReceived;
		}


		// Compute average
		float averageNumberOfActiveConnections = (float)sumNumberOfActiveConnections/size;
		float averageTotalBytesSent = (float)sumTotalBytesSent/size;
		float averageTotalBytesReceived = (float)sumTotalBytesReceived/size;
		float averageTotalPacketsSent = (float)sumTotalPacketsSent/size;
		float averageTotalPacketsReceived = (float)sumtTotalPacketsReceived/size;

		// Second pass through the data
		float sdqNumberOfActiveConnections = 0;
		float sdqTotalBytesSent = 0;
		float sdqTotalBytesReceived = 0;
		float sdqTotalPacketsSent = 0;
		float sdqTotalPacketsReceived = 0;
		for (int i=startIndex; i<size; i++) {
			UPnPSystemStats upnpStat = entryList.get(i);

			sdqNumberOfActiveConnections += Math.pow(averageNumberOfActiveConnections-upnpStat.numberOfActiveConnections, 2);
			sdqTotalBytesSent += Math.pow(averageTotalBytesSent-upnpStat.totalBytesSent, 2);
			sdqTotalBytesReceived += Math.pow(averageTotalBytesReceived-upnpStat.totalBytesReceived, 2);
			sdqTotalPacketsSent += Math.pow(averageTotalPacketsSent-upnpStat.totalPacketsSent, 2);
			sdqTotalPacketsReceived += Math.pow(averageTotalPacketsReceived-upnpStat.totalPacketsReceived, 2);
		}
		// Dividing by size rather than size-1 gives the population deviation: differences 2 and 4
		// have mean 3 and squared distances 1 and 1, so sqrt(2/2) = 1.
		stdevNumberOfActiveConnections = (float) Math.sqrt(sdqNumberOfActiveConnections/size);
		stdevTotalBytesSent = (float) Math.sqrt(sdqTotalBytesSent/size);
		stdevTotalBytesReceived = (float) Math.sqrt(sdqTotalBytesReceived/size);
		stdevTotalPacketsSent = (float) Math.sqrt(sdqTotalPacketsSent/size);
		stdevTotalPacketsReceived = (float) Math.sqrt(sdqTotalPacketsReceived/size);



		this.averageNumberOfActiveConnections = (float)sumNumberOfActiveConnections/size;
		this.averageTotalBytesSent = (float)sumTotalBytesSent/size;
		this.averageTotalBytesReceived = (float)sumTotalBytesReceived/size;
		this.averageTotalPacketsSent = (float)sumTotalPacketsSent/size;
		this.averageTotalPacketsReceived = (float)sumtTotalPacketsReceived/size;

	}


	/**
	 * Reads each counter by name through reflection, so one loop body serves all five: a first
	 * pass sums, a second accumulates squared distances from the mean; it throws
	 * NoSuchFieldException if UPnPSystemStats lacks a public field with one of these names.
	 */
	private void updateDynamic2() throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {

		// Names must match public fields of UPnPSystemStats exactly; set order does not matter
		// because each name is handled independently.
		HashSet<String> slidingWindowVars = new HashSet<String>();
		HashMap<String, Long> sumVars = new HashMap<String, Long>();
		HashMap<String, Float> averageVars = new HashMap<String, Float>();
		HashMap<String, Float> sdqDevVars = new HashMap<String, Float>();

		// public fields of UPnPSystemStats, read by reflection
		slidingWindowVars.add("numberOfActiveConnections");
		slidingWindowVars.add("totalBytesSent");
		slidingWindowVars.add("totalBytesReceived");
		slidingWindowVars.add("totalPacketsSent");
		slidingWindowVars.add("totalPacketsReceived");

		int size = entryList.size();
		int startIndex = 0;

		// Initialize the hashmap
		for (String name : slidingWindowVars) {
			sumVars.put(name, 0L);
			averageVars.put(name, 0F);
			sdqDevVars.put(name, 0F);
		}


		// Compute the average, two passes through the data
		for (int i=startIndex; i<size; i++) {
			UPnPSystemStats upnp = entryList.get(i);

			for (String varName : slidingWindowVars) {
				Field field = upnp.getClass().getField(varName);
				sumVars.put(varName, sumVars.get(varName) + field.getLong(upnp));
			}
		}


		// Compute average for all variables
		for (String name : slidingWindowVars) {
			// Example: differences 100, 200 and 300 sum to 600, giving an average of 200; an empty
			// list gives 0/0, which is NaN.
			averageVars.put(name, (float)sumVars.get(name)/size);
		}

		// Second pass through the data
		for (int i=startIndex; i<size; i++) {
			UPnPSystemStats upnp = entryList.get(i);

			for (String varName : slidingWindowVars) {
				Field field = upnp.getClass().getField(varName);
				// Keeping track of the sum is useful for windows
				sumVars.put(varName, sumVars.get(varName) + field.getLong(upnp));
				// Keep track of the standard deviation
				sdqDevVars.put(varName, (float) (sdqDevVars.get(varName) + Math.pow(averageVars.get(varName) - field.getLong(upnp), 2)));
			}
		}

		// Population deviation, dividing by size: sqrt(20000/3) is about 81.65.
		stdevNumberOfActiveConnections = (float) Math.sqrt(sdqDevVars.get("numberOfActiveConnections")/size);
		stdevTotalBytesSent = (float) Math.sqrt(sdqDevVars.get("totalBytesSent")/size);
		stdevTotalBytesReceived = (float) Math.sqrt(sdqDevVars.get("totalBytesReceived")/size);
		stdevTotalPacketsSent = (float) Math.sqrt(sdqDevVars.get("totalPacketsSent")/size);
		stdevTotalPacketsReceived = (float) Math.sqrt(sdqDevVars.get("totalPacketsReceived")/size);

		// The averages are written only after both passes finish, so an exception in either pass
		// leaves the previous values in place.
		averageNumberOfActiveConnections = averageVars.get("numberOfActiveConnections");
		averageTotalBytesSent = averageVars.get("totalBytesSent");
		averageTotalBytesReceived = averageVars.get("totalBytesReceived");
		averageTotalPacketsSent = averageVars.get("totalPacketsSent");
		averageTotalPacketsReceived = averageVars.get("totalPacketsReceived");

	}



	public long getNumberOfActiveConnections() {
		return numberOfActiveConnections;
	}

	public void setNumberOfActiveConnections(long numberOfActiveConnections) {
		this.numberOfActiveConnections = numberOfActiveConnections;
	}

	public long getTotalBytesSent() {
		return totalBytesSent;
	}

	public void setTotalBytesSent(long totalBytesSent) {
		this.totalBytesSent = totalBytesSent;
	}

	public long getTotalBytesReceived() {
		return totalBytesReceived;
	}

	public void setTotalBytesReceived(long totalBytesReceived) {
		this.totalBytesReceived = totalBytesReceived;
	}

	public long getTotalPacketsSent() {
		return totalPacketsSent;
	}

	public void setTotalPacketsSent(long totalPacketsSent) {
		this.totalPacketsSent = totalPacketsSent;
	}

	public long getTotalPacketsReceived() {
		return totalPacketsReceived;
	}

	public void setTotalPacketsReceived(long totalPacketsReceived) {
		this.totalPacketsReceived = totalPacketsReceived;
	}

	public long getUptime() {
		return uptime;
	}

	public void setUptime(long uptime) {
		this.uptime = uptime;
	}

	public Float getAverageNumberOfActiveConnections() {
		return averageNumberOfActiveConnections;
	}

	/**
	 * Setting a statistic directly does not touch entryList, and the next updateAll overwrites it.
	 */
	public void setAverageNumberOfActiveConnections(
			Float averageNumberOfActiveConnections) {
		this.averageNumberOfActiveConnections = averageNumberOfActiveConnections;
	}

	public Float getAverageTotalBytesSent() {
		return averageTotalBytesSent;
	}

	public void setAverageTotalBytesSent(Float averageTotalBytesSent) {
		this.averageTotalBytesSent = averageTotalBytesSent;
	}

	public Float getAverageTotalBytesReceived() {
		return averageTotalBytesReceived;
	}

	public void setAverageTotalBytesReceived(Float averageTotalBytesReceived) {
		this.averageTotalBytesReceived = averageTotalBytesReceived;
	}

	public Float getAverageTotalPacketsSent() {
		return averageTotalPacketsSent;
	}

	public void setAverageTotalPacketsSent(Float averageTotalPacketsSent) {
		this.averageTotalPacketsSent = averageTotalPacketsSent;
	}

	public Float getAverageTotalPacketsReceived() {
		return averageTotalPacketsReceived;
	}

	public void setAverageTotalPacketsReceived(Float averageTotalPacketsReceived) {
		this.averageTotalPacketsReceived = averageTotalPacketsReceived;
	}

	public Float getStdevNumberOfActiveConnections() {
		return stdevNumberOfActiveConnections;
	}

	public void setStdevNumberOfActiveConnections(
			Float stdevNumberOfActiveConnections) {
		this.stdevNumberOfActiveConnections = stdevNumberOfActiveConnections;
	}

	public Float getStdevTotalBytesSent() {
		return stdevTotalBytesSent;
	}

	public void setStdevTotalBytesSent(Float stdevTotalBytesSent) {
		this.stdevTotalBytesSent = stdevTotalBytesSent;
	}

	public Float getStdevTotalBytesReceived() {
		return stdevTotalBytesReceived;
	}

	public void setStdevTotalBytesReceived(Float stdevTotalBytesReceived) {
		this.stdevTotalBytesReceived = stdevTotalBytesReceived;
	}

	public Float getStdevTotalPacketsSent() {
		return stdevTotalPacketsSent;
	}

	public void setStdevTotalPacketsSent(Float stdevTotalPacketsSent) {
		this.stdevTotalPacketsSent = stdevTotalPacketsSent;
	}

	public Float getStdevTotalPacketsReceived() {
		return stdevTotalPacketsReceived;
	}

	public void setStdevTotalPacketsReceived(Float stdevTotalPacketsReceived) {
		this.stdevTotalPacketsReceived = stdevTotalPacketsReceived;
	}

	public UPnPSystemStats getLastMeasurement() {
		return lastMeasurement;
	}

	/**
	 * Replacing the baseline changes the difference that the next addEntry stores.
	 */
	public void setLastMeasurement(UPnPSystemStats lastMeasurement) {
		this.lastMeasurement = lastMeasurement;
	}


	/**
	 * Plain setter that fires no property change, unlike the Long overload.
	 */
	public void setTimeRecorded(long timeRecorded) {
		this.timeRecorded = timeRecorded;
	}


	public void setShortDeltaTime(long shortDeltaTime) {
		this.shortDeltaTime = shortDeltaTime;
	}


	public void setLongDeltaTime(long longDeltaTime) {
		this.longDeltaTime = longDeltaTime;
	}

}
