package edu.melvatix.dasu.measurement.scheduler;

import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.tasks.ProbeTask.ProbeSubTask;
import edu.melvatix.dasu.util.Pair;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Picks among named queues, either by earliest timestamp across queues or by the order queues were
 * added.
 */
public class Scheduler {
	private Hashtable<String,Queue> queues = new Hashtable<String,Queue>();
	private ArrayList<String> queueOrder = new ArrayList<String>();
	private boolean useQueueOrderPriority = false;

	public Scheduler() {
	}
	
	/**
	 * @param useQueueOrderPriority if the queue order (order in which the queues are added ) should be used
	 * 	to deem priority
	 */
	public Scheduler(boolean useQueueOrderPriority) {
		this.useQueueOrderPriority = useQueueOrderPriority;
	}
	
	public boolean addQueue(String name, Queue q) {
		if(queues.containsKey(name)) {
			return false;
		}
		// Order is kept separately because Hashtable iteration order is not insertion order.
		queueOrder.add(name);
		queues.put(name,q);
		return true;
	}
	
	/**
	 * @return array of queue names in order of the queues
	 */
	public ArrayList<String> getQueues() {
		// A copy, so callers cannot change the scheduling order.
		return new ArrayList<String>(queueOrder);
	}
	
	/**
	 * Push a Task to a queue
	 * 
	 * @param qname name of the queue to push to
	 * @param pt ProbeTask to run
	 * @return true if it was successfully inserted false otherwise
	 */
	public boolean push(String qname, ProbeTask pt) {
		// Unknown queue names are rejected instead of creating a queue.
		if(!queues.containsKey(qname)) return false;
		Queue q = queues.get(qname);
		return (q.push(pt));
	}
	
	public boolean admittable(String qname) {
		if(!queues.containsKey(qname)) return false;
		Queue q = queues.get(qname);
		return (q.admittable());
	}
	
	/**
	 * peek() the scheduler for the next task
	 * @return next task to be run
	 */
	public ProbeSubTask peek() {
		Pair<Long, ProbeSubTask> p = null;
		
		for(String qname : queueOrder) {
			Queue q = queues.get(qname);
			Pair<Long, ProbeSubTask> thisP = q.peek();
			if(thisP == null) 
				continue;
			// In order-priority mode the first queue with a schedulable head wins regardless of
			// timestamps.
			if(useQueueOrderPriority) {
				return thisP.getValue();
			}
			// Strict less-than, so on equal timestamps the earlier-added queue wins.
			if(p == null || thisP.getKey() < p.getKey()) {
				p = thisP;
			}
		}
		if(p == null) return null;
		return p.getValue();
	}
	
	/**
	 * poll() the scheduler for the next task
	 * @return next task to be run
	 */
	public ProbeSubTask poll() {
		Pair<Long, ProbeSubTask> p = null;
		String useQName = null;
		// The same selection as peek(), so poll() returns what peek() just showed.
		for(String qname : queueOrder) {
			Queue q = queues.get(qname);
			Pair<Long, ProbeSubTask> thisP = q.peek();
			if(thisP == null) 
				continue;
			if(p == null || thisP.getKey() < p.getKey()) {
				p = thisP;
				useQName = qname;
				if(useQueueOrderPriority) {
					break;
				}
			}
		}
		if(useQName == null) return null;
		// Only the chosen queue is polled, so only its quota is charged.
		p = queues.get(useQName).poll();
		if(p != null)
			return p.getValue();
		return null;
	}

	/**
	 * @return total number of Tasks in all queues
	 */
	public int size () {
		int sum = 0;
		for(String qname : queueOrder) {
			sum += queues.get(qname).size();
		}
		return sum;
	}
	
	/**
	 * Take the task that was peeked() and push it back to the back of the queue (given any time priorities)
	 */
	public void pollAndPushToBack() {
		Pair<Long, ProbeSubTask> p = null;
		String useQName = null;
		// The selection repeats peek() so that it acts on the task peek() returned.
		for(String qname : queueOrder) {
			Queue q = queues.get(qname);
			Pair<Long, ProbeSubTask> thisP = q.peek();
			if(thisP == null) 
				continue;
			if(p == null || thisP.getKey() < p.getKey()) {
				p = thisP;
				useQName = qname;
				if(useQueueOrderPriority) {
					break;
				}
			}
		}
		if(useQName != null)
			queues.get(useQName).pollAndPushToBack();
	}
	
	/**
	 * Take the task that was peeked() and push it to the second position (given any time priorities)
	 */
	public void pollAndPushToSecond() {
		Pair<Long, ProbeSubTask> p = null;
		String useQName = null;
		for(String qname : queueOrder) {
			Queue q = queues.get(qname);
			Pair<Long, ProbeSubTask> thisP = q.peek();
			if(thisP == null) 
				continue;
			if(p == null || thisP.getKey() < p.getKey()) {
				p = thisP;
				useQName = qname;
				if(useQueueOrderPriority) {
					break;
				}
			}
		}
		if(useQName != null)
			queues.get(useQName).pollAndPushToSecond();
	}
}
