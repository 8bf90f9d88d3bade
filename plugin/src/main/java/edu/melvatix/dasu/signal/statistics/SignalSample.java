package edu.melvatix.dasu.signal.statistics;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.measurement.types.TimeType;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The SignalSample class encapsulates an abstract sample of an arbitrary
 * signal. The sample is discretized into one sample per time period of length
 * timeSpan. The samples themselves can represent the average, the max/min, or
 * just some value from the time period.
 * 
 */

public class SignalSample implements Serializable{

	private static final long serialVersionUID = 1221642255540144145L;

	private String name; // Signal Name.

	private TimeType timeSpanType;

	private TimeType intervalType;

	private int intervalLength;

	private LinkedHashMap<Integer, Float> values;

	private LinkedHashMap<Integer, Long> timeStamps;

	private static boolean DEBUG = false;

	private String units; // Signal units (for example dB or Watts)

	/**
	 * Default constructor. Initializes any data structures, do sanity checking
	 * on the data seen.
	 * 
	 * @param signalName
	 *            String containg the name of the signal
	 * @param timeSpanType
	 *            TimeType containing the length of time covered by this object
	 * @param intervalType
	 *            TimeType containing the discretization of each sample
	 * @param intervalLength
	 *            int the multiplicative factor of the discretization
	 * @param units
	 *            String containing the units of the signal (null if you don't
	 *            care)
	 * @throws Exception
	 *             for invalid combinations of timeSpanType, intervalType, and
	 *             intervalLength
	 */
	public SignalSample(String signalName, TimeType timeSpanType,
			TimeType intervalType, int intervalLength, String units)
			throws Exception {
		// Constructor-time dump of the three time parameters, only when DEBUG is on.
		if (DEBUG) {
			System.out.println("DEBUG: New SignalSample(): ");
			System.out.println("timeSpanType: " + timeSpanType);
			System.out.println("intervalType: " + intervalType);
			System.out.println("intervalLength: " + intervalLength);
		}
		name = signalName;
		// The time span must be larger than the interval type, must hold at
		// least one interval, and must not hold too many intervals.
		if (timeSpanType.getVal() <= intervalType.getVal()) {
			throw new Exception(
					"Interval length must be great than intervalType");
		}

		// A single slot of intervalLength units may not exceed the span, so at least one slot
		// always fits.
		if (((intervalType.getVal() * intervalLength) > timeSpanType.getVal())) {
			throw new Exception(
					"The number of intervals of the specified type exceed the specified time span");
		}

		// Caps the slot count, span / (unit * intervalLength), at the configured maximum entries
		// per historic signal.
		if ((timeSpanType.getVal() / (intervalType.getVal() * intervalLength)) > DasuConfiguration
				.getInstance().getMaxNumEntriesPerHistoricSignal()) {
			throw new Exception(
					"The number of samples per timeSpan is too large");
		}
		// Set the member attributes from user input
		this.timeSpanType = timeSpanType;
		this.intervalType = intervalType;
		this.intervalLength = intervalLength;
		this.units = units;

		// Instantiate the data structures.
		values = new LinkedHashMap<Integer, Float>();
		timeStamps = new LinkedHashMap<Integer, Long>();

		// The following nested if statements handle the odd combination of
		// days/week/months.
		// The else clause handles all the obviously linear time-slices (e.g.
		// seconds into minutes, seconds into hours, hours into days, etc).
		if (timeSpanType.equals(TimeType.YEAR)) {
			if (intervalType.equals(TimeType.MONTH)) {
				// Calendar Month refers to interval. Evaluates to Jan = 0, Feb
				// =1, etc.
				for (int i = 0; i <= Calendar.getInstance().getMaximum(
						Calendar.MONTH); i += intervalLength) {
					values.put(i / intervalLength, -1f);
					timeStamps.put(i / intervalLength, -1L);
				}
			} else if (intervalType.equals(TimeType.WEEK)) {
				// Calendar Week of Year refers to interval.
				for (int i = 0; i <= Calendar.getInstance().getMaximum(
						Calendar.WEEK_OF_YEAR); i += intervalLength) {
					values.put(i / intervalLength, -1f);
					timeStamps.put(i / intervalLength, -1L);
				}

			} else if (intervalType.equals(TimeType.DAY)) {
				// Calendar Day of Year refers to interval.
				for (int i = 0; i <= Calendar.getInstance().getMaximum(
						Calendar.DAY_OF_YEAR); i += intervalLength) {
					values.put(i / intervalLength, -1f);
					timeStamps.put(i / intervalLength, -1L);
				}
			} else {
				// Any other interval under a YEAR span has no Calendar mapping, so the constructor
				// refuses it.
				throw new Exception(
						"The number of samples per timeSpan is too large");
			}
		} else {
			// Keys are 0..ceil(span / step) - 1. If getVal() is in seconds, a DAY span with a HOUR
			// interval of length 2 steps by 7200 and yields keys 0..11. toInterval divides seconds
			// by the same divisor, so both sides must agree.
			for (int i = 0; i < timeSpanType.getVal(); i += intervalLength
					* intervalType.getVal()) {
				values.put((i / (intervalLength * intervalType.getVal())),
						-1f);
				timeStamps.put((i / (intervalLength * intervalType.getVal())),
						-1L);
			}
		}
		// Prints every slot key on each construction, whatever DEBUG is set to.
		for (Integer k : values.keySet()) {
			System.out.println("index: " + k);
		}
	}

	/**
	 * This simple getter simply returns the name of the signal sample.
	 * 
	 * @return String containing signal name
	 */
	public String getName() {
		return name;
	}

	/**
	 * This simple getter returns the units.
	 * 
	 * @return String containing the units of the signal (null if user did not
	 *         provide one)
	 */
	public String getUnits() {
		return units;
	}

	/**
	 * This getter returns the time the measurement was made for a given point
	 * on the time line.
	 * 
	 * @param time
	 *            unix timestamp of the time
	 * @return long representing the unix timestamp of the actual timepoint the
	 *         measurement was made.
	 */
	public long getTimeStamp(long time) {
		// A time whose slot has no key makes get() return null, and unboxing it to long throws
		// NullPointerException.
		return timeStamps.get(toInterval(time));
	}

	/**
	 * This getter returns the hash of timestamps
	 * 
	 * @return HashMap<Integer, Long> containing the hash of timestamps
	 */
	public HashMap<Integer, Long> getTimeStampsHash() {
		// Returns the live map, so callers that change it change this sample.
		return timeStamps;
	}
	/**
	 * This getter returns the hash of values
	 * 
	 * @return HashMap<Integer, Float> containing the hash of values
	 */
	public HashMap<Integer, Float> getValuesHash() {
		return values;
	}

	/**
	 * This getter returns the value of the signal at a given point in the time
	 * line.
	 * 
	 * @param time
	 *            unix timestamp of the time
	 * @return float value when we took the measurement
	 */
	public float get(long time) {
		// Same unboxing rule as getTimeStamp. An unset slot returns the -1 marker.
		return values.get(toInterval(time));
	}

	/**
	 * Nicely formatted output representation of signal sample.
	 * 
	 * @return String containing the name, timeSpanType, value and time-stamp
	 *         arrays, and units of the signal sample.
	 */
	public String toString() {
		String ret = "";
		ret += "SingnalSample: ";
		ret += name + " ";
		ret += "timeSpanType: ";
		ret += timeSpanType + " ";
		ret += "intervalType: ";
		ret += intervalType + " ";
		ret += "invervalLength: ";
		ret += intervalLength + " ";
		ret += "units: ";
		ret += units + "\n";
		ret += values + "\n";
		ret += timeStamps + "\n";
		return ret;
	}

	/**
	 * Setter to insert a measurement into the sample. The value and the given
	 * time stamp are stored in the interval the time stamp falls into.
	 * 
	 * @param time
	 *            unix timestamp of the time
	 * @param val
	 *            float of the actual measurement
	 * @return true if the measurement was inserted, false otherwise
	 */
	public boolean set(long time, float val) {
		// Only slots created by the constructor are accepted. set() never adds keys, and a later
		// call for the same slot overwrites the earlier one.
		int key = toInterval(time);
		if (!values.containsKey(key)) {
			System.out.println("There's something wrong with the timeline!!");
			return false;
		} 
		values.put(key, val);
		timeStamps.put(key, time);
		return true;
	}

	/**
	 * Getter to determine if a value has been set for the interval the given
	 * time falls into.
	 * 
	 * @param time
	 *            unix timestamp of the time
	 * @return true if the value at the time specified differs from the
	 *         initialization value, false otherwise
	 */
	public boolean isSet(long time) {
		int key = toInterval(time);
		if (values.containsKey(key)) {
			// -1 is the unset marker, so a real measurement of exactly -1 reads as unset.
			if (values.get(key) != -1f) {
				return true;
			}
		}

		return false;
	}

	/**
	 * This simple private helper method is responsible for mapping the long
	 * unix time and returning the corresponding interval.
	 * 
	 * @param timeRecorded
	 *            long containing the unix timestamp.
	 * @return int representing which interval (day, week, month, etc)
	 */
	private int toInterval(long timeRecorded) {
		// Create a calendar object for the epoch time.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeRecorded);
		int interval = 0;

		// The code desends the set of possible time periods from the largest to
		// the smallest considering all fixed discret intervals individually.
		// Each if clause converts time to seconds, minutes or hours,
		// resulting in a number of seconds/minutes/hours as the interval.
		//
		// Finally, the interval is mapped into the desired grain of granularity
		// specified in the signal sample.
		if (this.timeSpanType.equals(TimeType.YEAR)) {
			if (this.intervalType.equals(TimeType.MONTH)) {
				// The month of the year divided by the intervalLength specified.
				Double result = Math.floor((double) c.get(Calendar.MONTH)
						/ intervalLength);
				return result.intValue();
			} else if (this.intervalType.equals(TimeType.WEEK)) {
				// To make the numbers work out nicely, we subtract 1 from the
				// week of the year and divide by the intervalLength specified.
				Double result = Math.floor((double) (c.get(Calendar.WEEK_OF_YEAR) - 1)
						/ intervalLength);
				return result.intValue();
			} else if (this.intervalType.equals(TimeType.DAY)) {
				// Same reasoning as above, using the day of the year.
				Double result = Math
						.floor((double) (c.get(Calendar.DAY_OF_YEAR) - 1) / (double) intervalLength);
				return result.intValue();
			}
		}

		// The nested branches below turn the time into seconds since the start of the span. A
		// combination not listed leaves interval at 0, i.e. slot 0.
		if (this.timeSpanType.equals(TimeType.MONTH)) {
			if (this.intervalType.equals(TimeType.WEEK)) {
				// Weeks are 7-day blocks from the 1st, so a 31-day month has weeks 0..4, the slots
				// the constructor made.
				int week = (c.get(Calendar.DAY_OF_MONTH) - 1) / 7;
				interval = week * 7 * 24 * 60 * 60;
			} else if (this.intervalType.equals(TimeType.DAY)) {
				int day = c.get(Calendar.DAY_OF_MONTH) - 1;
				interval = day * 24 * 60 * 60;
			} else if (this.intervalType.equals(TimeType.HOUR)) {
				int day = c.get(Calendar.DAY_OF_MONTH) - 1;
				int hour = c.get(Calendar.HOUR_OF_DAY);
				interval = (day * 24 * 60 * 60) + (hour * 60 * 60);
			} else if (this.intervalType.equals(TimeType.MINUTE)) {
				int day = c.get(Calendar.DAY_OF_MONTH) - 1;
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int min = c.get(Calendar.MINUTE);
				interval = (day * 24 * 60 * 60) + (hour * 60 * 60) + (min * 60);
			} else if (this.intervalType.equals(TimeType.SECOND)) {
				int day = c.get(Calendar.DAY_OF_MONTH) - 1;
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int min = c.get(Calendar.MINUTE);
				int sec = c.get(Calendar.SECOND);
				interval = (day * 24 * 60 * 60)
						+ (hour * 60 * 60) + (min * 60) + sec;
			}
		} else if (this.timeSpanType.equals(TimeType.WEEK)) {
			if (this.intervalType.equals(TimeType.DAY)) {
				int day = c.get(Calendar.DAY_OF_WEEK) - 1;
				interval = day * 24 * 60 * 60;
			} else if (this.intervalType.equals(TimeType.HOUR)) {
				int day = c.get(Calendar.DAY_OF_WEEK) - 1;
				int hour = c.get(Calendar.HOUR_OF_DAY);
				interval = (day * 24 * 60 * 60) + (hour * 60 * 60);
			} else if (this.intervalType.equals(TimeType.MINUTE)) {
				int day = c.get(Calendar.DAY_OF_WEEK) - 1;
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int min = c.get(Calendar.MINUTE);
				interval = (day * 24 * 60 * 60) + (hour * 60 * 60) + (min * 60);
			} else if (this.intervalType.equals(TimeType.SECOND)) {
				int day = c.get(Calendar.DAY_OF_WEEK) - 1;
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int min = c.get(Calendar.MINUTE);
				int sec = c.get(Calendar.SECOND);
				interval = (day * 24 * 60 * 60) + (hour * 60 * 60)
						+ (min * 60) + sec;
			}
		} else if (this.timeSpanType.equals(TimeType.DAY)) {
			if (this.intervalType.equals(TimeType.HOUR)) {
				int hour = c.get(Calendar.HOUR_OF_DAY);
				interval = hour * 60 * 60;
			} else if (this.intervalType.equals(TimeType.MINUTE)) {
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int min = c.get(Calendar.MINUTE);
				interval = (hour * 60 * 60) + (min * 60);
			} else if (this.intervalType.equals(TimeType.SECOND)) {
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int min = c.get(Calendar.MINUTE);
				int sec = c.get(Calendar.SECOND);
				interval = (hour * 60 * 60) + (min * 60) + sec;
			}
		} else if (this.timeSpanType.equals(TimeType.HOUR)) {
			if (this.intervalType.equals(TimeType.MINUTE)) {
				int min = c.get(Calendar.MINUTE);
				interval = min * 60;
			} else if (this.intervalType.equals(TimeType.SECOND)) {
				int min = c.get(Calendar.MINUTE);
				int sec = c.get(Calendar.SECOND);
				interval = (min * 60) + sec;
			}
		} else if (this.timeSpanType.equals(TimeType.MINUTE)) {
			if (this.intervalType.equals(TimeType.SECOND)) {
				int sec = c.get(Calendar.SECOND);
				interval = sec;
			}
		}

		if (DEBUG) {
			System.out.println("interval: " + interval);
			System.out.println("divisor: " + (intervalLength * intervalType.getVal()));
		}
		
		// Divide as appropriate for the discretization specified by the user. 
		Double result = Math.floor((double) interval
				/ (intervalLength * intervalType.getVal()));
		return result.intValue();
	}
}
