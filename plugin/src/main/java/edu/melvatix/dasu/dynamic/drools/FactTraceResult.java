package edu.melvatix.dasu.dynamic.drools;

import edu.melvatix.dasu.drools.FactProbeResult;
import edu.melvatix.dasu.measurement.TraceEntry;
import edu.melvatix.dasu.measurement.types.ProbeType;

import java.util.ArrayList;
import java.util.List;

/**
 * Fact for one traceroute from source to dest: one TraceEntry per hop, in hop order; no hops means
 * the trace failed.
 */
public class FactTraceResult extends FactProbeResult {

	public String source = null;
	public String dest = null;
	/**
	 * The constructor stores the caller's list itself, not a copy, so later changes to it show
	 * here. A null list stays null.
	 */
	public List<TraceEntry> entries = new ArrayList<>();
	/**
	 * The constructor always replaces these -1 defaults.
	 */
	public long timestamp = -1L;
	public int taskId = -1;

	public FactTraceResult(String source, String dest, List<TraceEntry> entries, long timestamp, int taskId) {
		super(ProbeType.TRACEROUTE);
		this.source = source;
		this.dest = dest;
		this.entries = entries;
		this.timestamp = timestamp;
		this.taskId = taskId;
	}

	public String getSource() {
		return source;
	}

	public String getDest() {
		return dest;
	}

	public List<TraceEntry> getEntries() {
		return entries;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getTaskId() {
		return taskId;
	}
}
