/*
 * Base for probe result facts: holds the probe sub-task, probe type and target, and lets rule code
 * read any public field by name through getField.
 */
package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.types.ProbeType;

public abstract class FactProbeResult extends FactTemplate {

	public ProbeTask.ProbeSubTask pst = null;
	public ProbeType probeType;
	public String target = null;

	public void setPst(ProbeTask.ProbeSubTask pst) {
		this.pst = pst;
	}

	public ProbeTask.ProbeSubTask getPst() {
		return pst;
	}

	public FactProbeResult(ProbeType probeType) {
		this.probeType = probeType;

	}

	public ProbeType getProbeType() {
		return probeType;
	}

	public void setProbeType(ProbeType probeType) {
		this.probeType = probeType;
	}

	public void setTarget(String target) {
		this.target = target;

	}

	public String getTarget() {
		return target;
	}

	/**
	 * Looks the field up on the runtime class, so public fields of subclasses are reachable; any
	 * reflection failure is printed and yields null, the same result as a field that holds null.
	 */
	public Object getField(String field) {
		try {
			return getClass().getField(field).get(this);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

}
