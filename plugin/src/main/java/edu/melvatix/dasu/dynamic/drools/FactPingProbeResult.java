/*
 * Holds one ping result as a ProbeType.PING fact: the target IP and its round-trip time, plus an
 * integer destType that starts at 1 and changes only through setDestType.
 */
package edu.melvatix.dasu.dynamic.drools;

import edu.melvatix.dasu.drools.FactProbeResult;
import edu.melvatix.dasu.measurement.types.ProbeType;

public class FactPingProbeResult extends FactProbeResult {
	
	public String ip = null;
	/**
	 * A boxed Double, so the constructor can store null as well as a number.
	 */
	public Double rtt = -1D;
	public int destType = 1;

	public FactPingProbeResult(String ip, Double rtt) {
		super(ProbeType.PING);
		this.ip = ip;
		this.rtt = rtt;
	}
	
	public String getIp() {
		return ip;
	}

	public Double getRtt() {
		return rtt;
	}
	
	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setRtt(Double rtt) {
		this.rtt = rtt;
	}

	public int getDestType() {
		return destType;
	}

	public void setDestType(int destType) {
		this.destType = destType;
	}
}
