package edu.melvatix.dasu.measurement.types;

/**
 * Who asked for a measurement: nobody (results dropped), the local rule engine, or one of the
 * sandboxed experiment engines (one per constant other than NULL and RE).
 */
public enum SourceType {
	/**
	 * NULL is a constant name here, not a Java null reference.
	 */
	NULL,
	RE,
	AME,
	AME2,
	AME3
}
