/*
 * Turns each time-ordered batch of simulated events into stat objects from
 * InterferenceSimulatorV3.createObject, one list per batch.
 */
package edu.melvatix.dasu.simulator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The batches of a SimulatedEventList turned into stat objects, one list per batch.
 */
public class SimulatedStatsList implements Iterable<Collection<Object>> {
	private final ArrayList<Collection<Object>> batches = new ArrayList<Collection<Object>>();

	public SimulatedStatsList(SimulatedEventList events) {
		for (Collection<SimulatedEvent> batch : events) {
			ArrayList<Object> stats = new ArrayList<Object>();
			for (SimulatedEvent e : batch) {
				Object o = InterferenceSimulatorV3.createObject(e);
				// Events that yield no object are dropped, but an empty list is still kept, so
				// batches stay aligned.
				if (o != null) stats.add(o);
			}
			batches.add(stats);
		}
	}

	public Iterator<Collection<Object>> iterator() {
		return batches.iterator();
	}
}
