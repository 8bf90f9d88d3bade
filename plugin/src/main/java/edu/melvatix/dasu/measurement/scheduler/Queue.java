package edu.melvatix.dasu.measurement.scheduler;

import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.tasks.ProbeTask.ProbeSubTask;
import edu.melvatix.dasu.util.Pair;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.logging.Logger;

/**
 * A generic queue
 *
 */
public abstract class Queue {
	/**
	 * Ordered by the Long key, which is a System.nanoTime() stamp, so the oldest insertion runs
	 * first.
	 */
	protected PriorityBlockingQueue<Pair<Long, ProbeSubTask>> q = new PriorityBlockingQueue<Pair<Long, ProbeSubTask>>();
	protected final static Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");

	/**
	 * @param pt
	 * @return true if it was successfully inserted false otherwise
	 */
	public boolean push(ProbeTask pt) {
		if (pt == null) return false;
		if(!admittable())
			return false;
		// XXX: what priority should be used if something is already in the queue with the same id?
		for(ProbeSubTask pst : pt.getSubTasks()) {
			// Each subtask gets its own fresh timestamp, so subtasks of one task keep insertion
			// order.
			long t = System.nanoTime();
			// The pair uses a fresh timestamp, so this check only matches if the Pair equality
			// ignores the key; the add below happens either way.
			if(q.contains(new Pair<Long, ProbeSubTask>(t, pst)) && Main.DEBUG)
				LOGGER.info("SCHEDULER: ###################\n\n\n\nALREADY IN THE QUEUE OVERRIDEINGG\n\n\n\n##############!!! " + pt + " " + pst);
			
			q.add(new Pair<Long, ProbeSubTask>(t, pst));
		}
		return true;
	}
	
	/**
	 * @return true if the queue is currently able to schedule more tasks
	 */
	public abstract boolean schedulable();
	public abstract boolean admittable();

	/** 
	 * Does any book keeping required by the underlying implementation
	 * [Quotas, window preservation etc.] when a task is taken from the queue
	 */
	protected abstract void schedule();
	
	/**
	 * @return the front of the queue or null if the queue cannot schedule a task
	 */
	public Pair<Long, ProbeSubTask> peek() {
		// A queue out of quota hides its head, so the scheduler skips it.
		if(!schedulable()) return null;
		return q.peek();
	}
	
	/**
	 * @return the front of the queue or null if the queue cannot schedule a task
	 */
	public Pair<Long, ProbeSubTask> poll() {
		if(!schedulable())  return null;
		// Quota bookkeeping is recorded before checking for an element, so polling an empty quota
		// queue still uses up a slot.
		schedule();
		if(q.size() > 0)
			return q.poll();
		return null;
	}
	/**
	 * @return the number of queue elements
	 */
	public int size() {
		return q.size();
	}
	/**
	 * Remove the first element from the queue and change its priority so that the
	 * remaining queue elements still have their ordering preseved. 
	 */
	public void pollAndPushToSecond() {
		// Taken from q itself, so a reorder uses none of the quota; the subtask is put back.
		Pair<Long, ProbeSubTask> pair = q.poll();
		if(pair != null) {
			Pair<Long, ProbeSubTask> next = q.peek();
			if(next != null) {
				long t = next.getKey();
				// Key one past the current head, e.g. head 500 gives 501, so it sorts right behind
				// it unless another entry already has 501.
				t++; // so that it comes second.
				q.add(new Pair<Long, ProbeSubTask>(t, pair.getValue()));
			} else {
				// Nothing else is queued, so reinserting with a new stamp places it alone at the
				// front.
				long t = System.nanoTime();
				q.add(new Pair<Long, ProbeSubTask>(t, pair.getValue()));
			}
		}
	}
	/**
	 * Re-adds the head with a current timestamp so it sorts after everything already queued.
	 */
	public void pollAndPushToBack() {
		Pair<Long, ProbeSubTask> pair = q.poll();
		if(pair != null) {
			long t = System.nanoTime();
			q.add(new Pair<Long, ProbeSubTask>(t, pair.getValue()));
		}
	}
}
