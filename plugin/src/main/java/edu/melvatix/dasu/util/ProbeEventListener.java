package edu.melvatix.dasu.util;

import edu.melvatix.dasu.measurement.tasks.ProbeTask;

/**
 * Receives the life cycle of probe tasks from the coordinator.
 */
public interface ProbeEventListener {
	public void probeQueued(ProbeTask pt);

	/**
	 * Scheduling and completion are reported per sub-task, queuing and denial per whole task.
	 */
	public void probeScheduled(ProbeTask.ProbeSubTask pst);

	public void probeCompleted(ProbeTask.ProbeSubTask pst);

	public void probeDenied(ProbeTask pt);
}
