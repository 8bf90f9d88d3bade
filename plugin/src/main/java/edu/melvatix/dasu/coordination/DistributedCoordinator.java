package edu.melvatix.dasu.coordination;

import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.types.SourceType;

import java.util.logging.Logger;

/**
 * Class that is responsible for managing the higher level coordination of tasks
 * for the entire set of engines of a given type. This class defines the 
 * framework/interface. Derived classes implement the framework; using various
 * algorithms and protocols.
 */
public abstract class DistributedCoordinator extends Thread {
	/**
	 * The type of engine handeled by this coordinator. Unique to the sub-classes;
	 * e.g. one coordinator per engine type. 
	 */
	public SourceType engineId;
	
	//Current Coordinator Algorithm Version
	private Float version = null;
	
	protected static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
	
	public Float getVersion() {
		// Null when the subclass constructor passes no version.
		return version;
	}
	
	protected DistributedCoordinator(SourceType engineId, String namePrefix, Float version){
		this.engineId = engineId;
		// The thread name is the given prefix with the engine type appended, so coordinators for
		// different engine types get distinct thread names.
		this.setName(namePrefix+engineId);
		this.version = version;
	}
	
	/**
	 * Main function that other engines query; returns true if a given probe task is
	 * schedulable by this engine.
	 * 
	 * @param probe the task in question.
	 * @return true if schedulable -> i.e. coordinator believes no other monitor will do 
	 * the same task.
	 */
	public abstract boolean schedulable(ProbeTask.ProbeSubTask probe);
	
	/**
	 * Stops the coordinator. Implementation dependent.
	 */
	public abstract void stopCoordinator();
}
