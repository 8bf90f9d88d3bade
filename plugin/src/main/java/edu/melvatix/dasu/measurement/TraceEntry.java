/*
 * Serializable record of three round-trip times, each -1 until set, three router strings and a
 * router count that starts at zero.
 */
package edu.melvatix.dasu.measurement;

import java.io.Serializable;

public class TraceEntry implements Serializable{
	private static final long serialVersionUID = -560510359214066760L;

	public Float[] rtt = {-1.0f, -1.0f, -1.0f};
	public String[] router = new String[3];
	public Integer numRouters = 0;

	public TraceEntry () {}
}
