package edu.melvatix.dasu.simulator;

import java.util.HashMap;

/**
 * One typed row of a simulator input file: the stat class it becomes and its column values by
 * field name. Events are ordered by timestamp.
 */
public class SimulatedEvent implements Comparable<SimulatedEvent> {
	public String type;
	public Class className;
	/**
	 * Until it is set, -1 sorts the event before any nonnegative time. A null timeStamp makes
	 * compareTo throw.
	 */
	public Long timeStamp = -1L;
	public HashMap<String, String> fields = new HashMap<String, String>();

	public SimulatedEvent(String type, Class className) {
		this.type = type;
		this.className = className;
	}

	public int compareTo(SimulatedEvent o) {
		return timeStamp.compareTo(o.timeStamp);
	}

	public String toString() {
		return "SimulatedEvent: <" + type + " " + timeStamp + " " + fields + ">\n";
	}
}
