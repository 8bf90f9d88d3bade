/*
 * Copies the most recent UPnPBWStats sample into public fields once, at construction; later
 * samples do not change an existing instance. clone() gives an independent copy, since every field
 * is a primitive long.
 */
package edu.melvatix.dasu.stats;

import edu.melvatix.dasu.upnp.UPnPBWStats;

/**
 * Snapshot of the router's latest UPnP counters. Every field stays -1 when no sample exists.
 */
public class UPnPSystemStats implements Cloneable {
	public long timeRecorded = -1;
	public long numberOfActiveConnections = -1;
	public long totalBytesSent = -1;
	public long totalBytesReceived = -1;
	public long totalPacketsSent = -1;
	public long totalPacketsReceived = -1;
	public long uptime = -1;

	public UPnPSystemStats() {
		UPnPBWStats.UPnPBWData d = UPnPBWStats.getInstance().getMostRecent();
		if (d != null) {
			timeRecorded = d.timeRecorded;
			numberOfActiveConnections = d.numberOfActiveConnections;
			totalBytesSent = d.totalBytesSent;
			totalBytesReceived = d.totalBytesReceived;
			totalPacketsSent = d.totalPacketsSent;
			totalPacketsReceived = d.totalPacketsReceived;
			uptime = d.uptime;
		}
	}

	/**
	 * The class implements Cloneable, so Object.clone does not throw here and null is not
	 * returned.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
		}
		return null;
	}

	/**
	 * Lists the seven fields in declaration order, separated by spaces.
	 */
	public String toString() {
		return timeRecorded + " " + numberOfActiveConnections + " " + totalBytesSent + " " + totalBytesReceived + " "
				+ totalPacketsSent + " " + totalPacketsReceived + " " + uptime;
	}
}
