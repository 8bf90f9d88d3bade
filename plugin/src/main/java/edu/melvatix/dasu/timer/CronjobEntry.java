package edu.melvatix.dasu.timer;

import edu.melvatix.dasu.measurement.types.CronjobType;

import java.io.Serializable;
import java.util.HashSet;

/**
 * A job run once in each matching hour (0-23) of each matching weekday (0 = Sunday - 6); two
 * entries are equal when their ids are.
 */
public class CronjobEntry implements Serializable {
	/**
	 * lastRun is not transient, so a serialized entry keeps the hour it last ran.
	 */
	private static final long serialVersionUID = 1L;

	private final String id;
	private final HashSet<Integer> hours;
	private final HashSet<Integer> days;
	private final String command;
	private final CronjobType type;
	/** Start of the hour (GMT ms) in which the job last ran. */
	long lastRun = -1;

	/**
	 * The hour and day sets are kept, not copied, so changing them later changes when the job
	 * runs.
	 */
	public CronjobEntry(String id, HashSet<Integer> hours, HashSet<Integer> days, String command,
			CronjobType type) {
		this.id = id;
		this.hours = hours;
		this.days = days;
		this.command = command;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public HashSet<Integer> getHours() {
		return hours;
	}

	public HashSet<Integer> getDays() {
		return days;
	}

	public String getCommand() {
		return command;
	}

	public CronjobType getType() {
		return type;
	}

	@Override
	public boolean equals(Object o) {
		// Only the id is compared; hours, days, command, type and lastRun are ignored.
		return o instanceof CronjobEntry && ((CronjobEntry) o).id.equals(id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id + " hours=" + hours + " days=" + days + " " + type + ": " + command;
	}
}
