/*
 * Snapshot of the most recent TCP connection counters held by RSTPacketStats and, when present,
 * the most recent netstat byte totals from NetstatBWStats. Every value that is unavailable stays
 * -1. If there is no TCP sample, nothing is read, not even bandwidth. The bandwidth fields also
 * stay -1 whenever NetstatBWStats has no sample. clone gives a field copy, and toString prints
 * space-separated values without the reset count.
 */
package edu.melvatix.dasu.stats;

import com.azureus.plugins.aznetmon.main.RSTPacketStats;

import edu.melvatix.dasu.netstat.NetstatBWStats;

public class NetstatSystemStats implements Cloneable {

	public long timeRecorded = -1;
	
	public int rst = -1;

	public int numConnections = -1;

	public int passiveOpens = -1;

	public int activeOpens = -1;

	public int failedConns = -1;

	public long bytesSent = -1;
	public long bytesReceived = -1;
	
	public NetstatSystemStats() {
		if (RSTPacketStats.getInstance().getMostRecent()!=null) {
			timeRecorded = RSTPacketStats.getInstance().getMostRecent().timestamp;
			rst = RSTPacketStats.getInstance().getMostRecent().nConnReset;
			numConnections = RSTPacketStats.getInstance().getMostRecent().nCurrentOpen;
			passiveOpens = RSTPacketStats.getInstance().getMostRecent().nPassiveOpens;
			activeOpens = RSTPacketStats.getInstance().getMostRecent().nActiveOpens;
			failedConns = RSTPacketStats.getInstance().getMostRecent().nFailedConnAttempt;
			if (NetstatBWStats.getInstance().getMostRecent()!=null){
				bytesSent = NetstatBWStats.getInstance().getMostRecent().bytesSent;
				bytesReceived = NetstatBWStats.getInstance().getMostRecent().bytesReceived;
			}
		}
		
	}

	/**
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
		}
		return null;
	}

	public String toString() {
		return timeRecorded+" "+numConnections + " " + passiveOpens + " " + activeOpens + " "+failedConns +" " +bytesSent+" "+bytesReceived; 
	}
}
