package edu.melvatix.dasu.measurement.types;

/**
 * Time units for the spans and intervals of historic signals; getVal() is the unit's length in
 * seconds (a month counts 31 days, so each day of any month has its slot).
 */
public enum TimeType {
	SECOND(1),
	MINUTE(60),
	HOUR(60 * 60),
	DAY(24 * 60 * 60),
	WEEK(7 * 24 * 60 * 60),
	MONTH(31 * 24 * 60 * 60),
	/**
	 * A year is 365 days here, 31536000 seconds, well within int range.
	 */
	YEAR(365 * 24 * 60 * 60);

	private final int val;

	private TimeType(int val) {
		this.val = val;
	}

	public int getVal() {
		return val;
	}
}
