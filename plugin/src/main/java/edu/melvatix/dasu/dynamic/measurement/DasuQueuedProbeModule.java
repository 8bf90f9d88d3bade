package edu.melvatix.dasu.dynamic.measurement;

import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.FactProbeResult;
import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.measurement.DasuProbeModule;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.tasks.ProbeTask.ProbeSubTask;
import edu.melvatix.dasu.util.Pair;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Worker thread that takes queued subtasks one at a time (first in, first out, a priority subtask
 * ahead of the rest), probes each with
 * probeIp and publishes the result with updateProbeResultQueue.
 */
public abstract class DasuQueuedProbeModule<T extends FactProbeResult> extends DasuProbeModule<T> {
	/**
	 * Serves as the queue, the lock around it and the monitor the worker waits on; subclasses that
	 * keep extra queues guard them with this same lock.
	 */
	protected final ArrayList<ProbeSubTask> toDoList = new ArrayList<ProbeSubTask>();
	/**
	 * Holds each published result from updateProbeResultQueue until proccessResult removes it by
	 * its id.
	 */
	private final Hashtable<Long, T> resultTable = new Hashtable<Long, T>();

	protected DasuQueuedProbeModule(String moduleName) {
		super(moduleName, 1.0f);
		this.pi = Main.getPluginInterface();
		active = true;
	}

	/** Next subtask to probe, or null; called holding the toDoList lock. */
	protected ProbeSubTask nextTask() {
		return toDoList.isEmpty() ? null : toDoList.remove(0);
	}

	/** Key under which proccessResult hands a result on. */
	protected abstract String resultKey(T result);

	protected void updateProbeResultQueue(T result) {
		Long id = generateId();
		resultTable.put(id, result);
		updateResultQueue(result, result.getProbeType(), id);
	}

	@Override
	public Pair<String, FactTemplate> proccessResult(long eventId) {
		// Each id can be taken only once; the removal keeps the table from growing with handled
		// results.
		T result = resultTable.remove(eventId);
		return new Pair<String, FactTemplate>(resultKey(result), result);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		while (!Main.isShuttingDown() && isActive()) {
			ProbeSubTask pst = null;
			synchronized (toDoList) {
				// Re-checks after every wake-up, since new work, the wait timeout and stopModule
				// all end the wait; sleepInterval is in seconds, hence the factor 1000.
				while ((pst = nextTask()) == null) {
					if (Main.isShuttingDown() || !isActive())
						break;
					try {
						toDoList.wait(sleepInterval * 1000);
					} catch (InterruptedException e) {
						// An interrupt ends the worker for good by marking the module inactive.
						setActive(false);
						LOGGER.info("STOP: Adios...");
						return;
					}
				}
			}
			if (pst != null) {
				Object ret = probeIp(pst);
				// A null from probeIp means the module went inactive, so nothing is published.
				if (ret != null) {
					T result = (T) ret;
					result.setPst(pst);
					updateProbeResultQueue(result);
					// A yieldInterval of -1 turns off the pause between probes.
					if (yieldInterval != -1) {
						try {
							sleep(yieldInterval);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		LOGGER.info("STOP: Adios...");
	}

	@Override
	public void probeAll(ProbeTask pt) {
		if (pt != null) {
			synchronized (toDoList) {
				toDoList.addAll(pt.getSubTasks());
				toDoList.notifyAll();
			}
		}
	}

	@Override
	public void probeWithPriority(ProbeSubTask pst) {
		if (pst != null) {
			synchronized (toDoList) {
				// Index 0 puts it ahead of everything queued; among several priority subtasks, the
				// last one added runs first.
				toDoList.add(0, pst);
				toDoList.notifyAll();
			}
		}
	}

	@Override
	public void probe(ProbeSubTask pst) {
		if (pst != null) {
			synchronized (toDoList) {
				toDoList.add(pst);
				toDoList.notifyAll();
			}
		}
	}

	@Override
	public void stopModule() {
		LOGGER.info("STOP: stopping " + getName() + "...");
		this.setActive(false);
		synchronized (toDoList) {
			// Wakes a worker waiting for work so it sees the inactive flag and leaves run.
			this.toDoList.notify();
		}
	}
}
