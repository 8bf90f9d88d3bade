package edu.melvatix.dasu.sandbox;

import edu.melvatix.dasu.drools.RuleBasedEngine;
import edu.melvatix.dasu.measurement.AMCoordinatorV2Interface;

/**
 * This abstract class is intended to provide interface between 
 * isolated (sandboxed) AME process and privileged applets controller. 
 * It wraps SandboxedActiveEngine instances loaded by the sandboxed
 * class loader.
 */
public abstract class SandboxedActiveEngineClass implements Runnable{
	/**
	 * Gets reference to the AM coordinator
	 */
	public abstract AMCoordinatorV2Interface  getCoordinator();
	
	/**
	 * Return reference to instance of AME engine 
	 */
	public abstract RuleBasedEngine getAMEngine();
	
	/**
	 * Returns true until AME has finished
	 */
	public abstract boolean isAlive();
}
