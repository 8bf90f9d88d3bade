/*
 * Ties one active-measurement task, with its rule and signature file paths, task id and source
 * type, to a running distributed coordinator. Construction starts the coordinator, so every
 * AMEngine holds a coordinator that has been started; schedulable hands each subtask decision to
 * it and stop ends it. A standalone main prints current times next to their Date forms.
 */
package edu.melvatix.dasu.measurement.ame;

import edu.melvatix.dasu.coordination.DistributedCoordinator;
import edu.melvatix.dasu.measurement.tasks.ProbeTask.ProbeSubTask;
import edu.melvatix.dasu.measurement.types.SourceType;

import java.util.Date;
import java.util.logging.Logger;

public class AMEngine {
	protected static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
	DistributedCoordinator coordinator;
	String filename;
	String signature;
	Integer taskId;
	SourceType engineId;
	
	/**
	 * Holds one task's experiment files and starts the distributed coordinator that decides
	 * which probe subtasks of the task may be scheduled.
	 */
	public AMEngine(String filename, String signature, Integer taskId, SourceType engineId, DistributedCoordinator dc) throws Exception {
		
		// A null coordinator is refused with a bare Exception; AMEManager catches it, so no engine
		// is registered.
		if(dc == null) throw new Exception();
		this.filename = filename;
		this.signature = signature;
		this.taskId = taskId;
		this.engineId = engineId; 
		this.coordinator = dc;
		coordinator = dc; 
		coordinator.start();
		
			LOGGER.info("AME: "+ engineId + " " + taskId + " " + coordinator);
	}
	
	public void stop() {
		LOGGER.info("AME: STOP: stopping "+ engineId + " " + taskId + " DistributedCoordinator");
		coordinator.stopCoordinator();
	}
	
	/**
	 * The decision belongs entirely to the coordinator; this class adds no checks of its own.
	 */
	public boolean schedulable(ProbeSubTask pst) {
		return coordinator.schedulable(pst);
	}
	
	public String toString() {
		return "AMEngine: " + engineId + "\n" + filename +"\n" +signature + "\n "+taskId + "\n" + coordinator; 
				}
	
	public static void main(String[] args) {
		long time = System.currentTimeMillis();
		long time2 = System.currentTimeMillis();
		System.out.println(time + " "+ new Date(time));
		System.out.println( (time+10) + " " + new Date (time + 10));
		System.out.println(time2 + " " + new Date( time2));
	}
}
