package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.measurement.types.SourceType;

/**
 * Anything the coordinator can assert facts to: the main rule engine or the sandbox's RMI side.
 */
public interface RuleBasedEngineInterface {
	/**
	 * RuleBasedEngine ignores source and forwards the fact to addFact(fact).
	 */
	public void addFact(FactTemplate fact, SourceType source);
}
