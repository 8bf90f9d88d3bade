package edu.melvatix.dasu.stats;

/**
 * One ping result as it is reported: source and destination ids are filled in by Statistics.
 */
public class PingResultDasu {
	/**
	 * -1 until Statistics fills it in; destId stays -1 unless destType is 1, when the destination
	 * IP is registered as a peer.
	 */
	public int sourceId = -1;
	public int destId = -1;
	public String sourceIp;
	public String destIp;
	public float rtt;
	public long time;
	public int destType;
	public int taskId;

	public PingResultDasu(String sourceIp, String destIp, double rtt, long time, int destType, int taskId) {
		this.sourceIp = sourceIp;
		this.destIp = destIp;
		this.rtt = (float) rtt;
		this.time = time;
		this.destType = destType;
		this.taskId = taskId;
	}
}
