package edu.melvatix.dasu.stats;

import edu.melvatix.dasu.drools.FactTemplate;

import java.util.ArrayList;
import java.util.List;

/** Buffer handling shared by the peer stats: snapshots are buffered and reported in batches. */
final class ReportBuffer {
	private ReportBuffer() {
	}

	/** Adds e under the buffer's lock; true once the buffer holds max entries or more. */
	static <E> boolean add(List<E> buf, E e, int max) {
		synchronized (buf) {
			buf.add(e);
		}
		// size is read after the lock is released, so two adders can both see the threshold and
		// both flush; flushing an empty buffer reports nothing.
		return buf.size() >= max;
	}

	/** Reports every buffered entry and empties the buffer. */
	static void flush(List<? extends FactTemplate> buf) {
		List<FactTemplate> toReport;
		synchronized (buf) {
			// The buffer is copied and cleared under the lock, so reporting runs unlocked and each
			// entry is reported once.
			toReport = new ArrayList<FactTemplate>(buf);
			buf.clear();
		}
		for (FactTemplate f : toReport)
			Statistics.getInstance().addReportableFact(f);
	}
}
