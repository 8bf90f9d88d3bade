package edu.melvatix.dasu.simulator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * The due events of a tick, in time order, split into batches of equal timestamp.
 */
public class SimulatedEventList implements Iterable<Collection<SimulatedEvent>> {
	private final ArrayList<Collection<SimulatedEvent>> batches = new ArrayList<Collection<SimulatedEvent>>();

	public SimulatedEventList(Collection<SimulatedEvent> events) {
		ArrayList<SimulatedEvent> sorted = new ArrayList<SimulatedEvent>(events);
		Collections.sort(sorted);
		ArrayList<SimulatedEvent> batch = null;
		for (SimulatedEvent e : sorted) {
			// Sorting makes equal timestamps adjacent, so comparing with the first event of the
			// current batch is enough. For example, times 5, 5, 7 give batches [5, 5] and [7].
			if (batch == null || !batch.get(0).timeStamp.equals(e.timeStamp)) {
				batch = new ArrayList<SimulatedEvent>();
				batches.add(batch);
			}
			batch.add(e);
		}
	}

	/** next() hands back null, as InterferenceSimulatorV3.iterNext expects, once no batch is left (a tick with no events). */
	public Iterator<Collection<SimulatedEvent>> iterator() {
		final Iterator<Collection<SimulatedEvent>> it = batches.iterator();
		return new Iterator<Collection<SimulatedEvent>>() {
			public boolean hasNext() {
				return it.hasNext();
			}

			public Collection<SimulatedEvent> next() {
				return it.hasNext() ? it.next() : null;
			}
		};
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("SimulatedEventList: " + batches.size() + " batches\n");
		for (Collection<SimulatedEvent> batch : batches)
			sb.append(batch.size()).append(" events at ").append(batch.iterator().next().timeStamp).append("\n");
		return sb.toString();
	}
}
