/*
 * Collects the readings of one NDT test as a single result. These are client system details, the
 * requested and actual server, the rates in each direction, RTT, retransmission and loss counters,
 * TCP option flags, buffer and throughput limits, and a failure flag and message. Both
 * constructors only set the probe type and stamp time with Util.currentGMTTime(). Every measured
 * value arrives later through a setter or a direct write to the public fields, so a partly filled
 * object is normal. Fields initialised to -1 stay at -1 until assigned, while those with no
 * initialiser read as 0, false or null.
 */
package edu.melvatix.dasu.dynamic.drools;

import edu.melvatix.dasu.drools.FactProbeResult;
import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.util.Util;

import java.util.HashMap;

public class FactNdtProbeResult extends FactProbeResult {

	public String osName;
	public String osArch;
	public String osVer;
	public String javaVer;
	public String interfaceName;

	/**
	 * requestedServer and server are separate fields with separate setters; writing one never
	 * changes the other.
	 */
	public String requestedServer;
	public String server;

	// Throughput
	public double c2sRate = -1;
	/**
	 * Both directional rates start at -1 and keep it until setC2sRate or setS2cRate assigns a
	 * value.
	 */
	public double s2cRate = -1;
	/**
	 * Has no initialiser, so it reads 0.0 until set, unlike the two rates above.
	 */
	public double mylink;

	// Other metrics
	public int mismatch;
	/**
	 * avgrtt, packetSize and the stall and idle values default to 0, so 0 cannot be told apart
	 * from not set.
	 */
	public double avgrtt;
	public int packetSize;
	public int connectionStalledTimes;
	public double connectionIdlePercentage;
	/**
	 * Queuing flags default to false, so false alone does not show whether queuing was checked.
	 */
	public boolean c2sPacketQueuing = false;
	public boolean s2cPacketQueuing = false;
	/**
	 * Starts at -1 while the three limited percentages below start at 0, so code reading them must
	 * not treat 0 as unmeasured.
	 */
	public double s2cThroughputPacketQueueingDetectedPercentage = -1;
	public double connectionReceiverLimitedPercentage = 0;
	public double connectionSenderLimitedPercentage = 0;
	public double connectionNetworkLimitedPercentage = 0;

	// Client system details
	public boolean RFC2018;
	/**
	 * These option flags, like the firewall flags below, have no initialiser and read false until
	 * set.
	 */
	public boolean RFC896;
	public boolean RFC3168;
	public boolean RFC1323TimeStamping;
	public boolean RFC1323WindowScaling;
	/**
	 * Both scaling factors start at 0 and are stored as given by their setters.
	 */
	public int serverScalingFactor = 0;
	public int clientScalingFactor = 0;
	public boolean serverBehindFirewall;
	public boolean clientBehindFirewall;

	// Theoretical limits
	public double theoreticalNetworkLimit;
	/**
	 * The buffer and limit values default to 0.0 and are only filled by their setters.
	 */
	public double serverBuffer;
	public double serverThroughputLimit;
	public double clientBuffer;
	public double clientThroughputLimit;
	public double networkFlowControlThroughputLimit;

	// Time for the measurement
	public long time;
	/**
	 * failed and errorMsg are set independently; a failure recorded without a message leaves
	 * errorMsg null.
	 */
	public boolean failed = false;
	public String errorMsg;

	/**
	 * Starts as an empty map rather than null.
	 */
	public HashMap<String, Double> variablesMap = new HashMap<>();

	/**
	 * Declared double but initialised with the long literal -1L, which widens to -1.0.
	 */
	public double s2cRateNetstat = -1L;
	public double c2sRateNetstat = -1L;
	/**
	 * Defaults to false and changes only through setCongestion or a direct field write.
	 */
	public boolean congestion = false;

	/**
	 * These counters and percentages start at -1, kept apart from 0, which a setter may store as a
	 * real count.
	 */
	public int congestionSignals = -1;
	public int fastRetransmit = -1;
	public int timeouts = -1;
	public double outOfOrderPercentage = -1;
	public int pktsRetrans = -1;
	public int dupAcksIn = -1;
	public int sACKsRcvd = -1;
	public double packetLoss = -1;

	/**
	 * Stamps the creation time and tags the result NDT; no measurement is filled in.
	 */
	public FactNdtProbeResult() {
		super(ProbeType.NDT);
		time = Util.currentGMTTime();
	}

	/**
	 * Lets a caller supply another ProbeType while keeping the same fields and time stamp.
	 */
	public FactNdtProbeResult(ProbeType pType) {
		super(pType);
		time = Util.currentGMTTime();
	}

	public String getOsName() {
		return osName;
	}
	
	public String getRequestedServer() {
		return requestedServer;
	}

	public String getOsArch() {
		return osArch;
	}

	public String getOsVer() {
		return osVer;
	}

	public String getJavaVer() {
		return javaVer;
	}

	public String getServer() {
		return server;
	}

	/**
	 * Returns -1 if no client-to-server rate has been assigned.
	 */
	public double getC2sRate() {
		return c2sRate;
	}

	/**
	 * Returns -1 if no server-to-client rate has been assigned.
	 */
	public double getS2cRate() {
		return s2cRate;
	}

	public double getMylink() {
		return mylink;
	}

	public int getMismatch() {
		return mismatch;
	}

	public double getAvgrtt() {
		return avgrtt;
	}

	public int getPacketSize() {
		return packetSize;
	}

	public int getConnectionStalledTimes() {
		return connectionStalledTimes;
	}

	public double getConnectionIdlePercentage() {
		return connectionIdlePercentage;
	}

	public boolean isC2sPacketQueuing() {
		return c2sPacketQueuing;
	}

	public boolean isS2cPacketQueuing() {
		return s2cPacketQueuing;
	}

	public double getS2cThroughputPacketQueueingDetectedPercentage() {
		return s2cThroughputPacketQueueingDetectedPercentage;
	}

	public double getConnectionReceiverLimitedPercentage() {
		return connectionReceiverLimitedPercentage;
	}

	public double getConnectionSenderLimitedPercentage() {
		return connectionSenderLimitedPercentage;
	}

	public double getConnectionNetworkLimitedPercentage() {
		return connectionNetworkLimitedPercentage;
	}

	public boolean isRFC2018() {
		return RFC2018;
	}

	public boolean isRFC896() {
		return RFC896;
	}

	public boolean isRFC3168() {
		return RFC3168;
	}

	public boolean isRFC1323TimeStamping() {
		return RFC1323TimeStamping;
	}

	public boolean isRFC1323WindowScaling() {
		return RFC1323WindowScaling;
	}

	public int getServerScalingFactor() {
		return serverScalingFactor;
	}

	public int getClientScalingFactor() {
		return clientScalingFactor;
	}

	public boolean isServerBehindFirewall() {
		return serverBehindFirewall;
	}

	public boolean isClientBehindFirewall() {
		return clientBehindFirewall;
	}

	public double getTheoreticalNetworkLimit() {
		return theoreticalNetworkLimit;
	}

	public double getServerBuffer() {
		return serverBuffer;
	}

	public double getServerThroughputLimit() {
		return serverThroughputLimit;
	}

	public double getClientBuffer() {
		return clientBuffer;
	}

	public double getClientThroughputLimit() {
		return clientThroughputLimit;
	}

	public double getNetworkFlowControlThroughputLimit() {
		return networkFlowControlThroughputLimit;
	}

	public long getTime() {
		return time;
	}

	public boolean isFailed() {
		return failed;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public boolean isCongestion() {
		return congestion;
	}

	/**
	 * Returns the live map, so entries a caller adds are visible through this result.
	 */
	public HashMap<String, Double> getVariablesMap() {
		return variablesMap;
	}

	/**
	 * Returns -1.0 until setS2cRateNetstat stores a value.
	 */
	public double getS2cRateNetstat() {
		return s2cRateNetstat;
	}

	public double getC2sRateNetstat() {
		return c2sRateNetstat;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public void setOsArch(String osArch) {
		this.osArch = osArch;
	}

	public void setOsVer(String osVer) {
		this.osVer = osVer;
	}

	public void setJavaVer(String javaVer) {
		this.javaVer = javaVer;
	}

	public void setServer(String server) {
		this.server = server;
	}

	/**
	 * Stores the rate as given with no range check, so a negative value passes through unchanged.
	 */
	public void setC2sRate(double rate) {

		this.c2sRate = rate;

	}

	public void setS2cRate(double rate) {

		this.s2cRate = rate;

	}

	public void setMylink(double mylink) {
		this.mylink = mylink;
	}

	public void setMismatch(int mismatch) {
		this.mismatch = mismatch;
	}

	public void setAvgrtt(double avgrtt) {
		this.avgrtt = avgrtt;
	}

	public void setPacketSize(int packetSize) {
		this.packetSize = packetSize;
	}

	public void setConnectionStalledTimes(int connectionStalledTimes) {
		this.connectionStalledTimes = connectionStalledTimes;
	}

	public void setConnectionIdlePercentage(double connectionIdlePercentage) {
		this.connectionIdlePercentage = connectionIdlePercentage;
	}

	public void setC2sPacketQueuing(boolean packetQueuing) {
		this.c2sPacketQueuing = packetQueuing;
	}

	public void setS2cPacketQueuing(boolean packetQueuing) {
		this.s2cPacketQueuing = packetQueuing;
	}

	public void setS2cThroughputPacketQueueingDetectedPercentage(
			double throughputPacketQueueingDetectedPercentage) {
		this.s2cThroughputPacketQueueingDetectedPercentage = throughputPacketQueueingDetectedPercentage;
	}

	public void setConnectionReceiverLimitedPercentage(
			double connectionReceiverLimitedPercentage) {
		this.connectionReceiverLimitedPercentage = connectionReceiverLimitedPercentage;
	}

	public void setConnectionSenderLimitedPercentage(
			double connectionSenderLimitedPercentage) {
		this.connectionSenderLimitedPercentage = connectionSenderLimitedPercentage;
	}

	public void setConnectionNetworkLimitedPercentage(
			double connectionNetworkLimitedPercentage) {
		this.connectionNetworkLimitedPercentage = connectionNetworkLimitedPercentage;
	}

	public void setRFC2018(boolean rfc2018) {
		this.RFC2018 = rfc2018;
	}

	public void setRFC896(boolean rfc896) {
		this.RFC896 = rfc896;
	}

	public void setRFC3168(boolean rfc3168) {
		this.RFC3168 = rfc3168;
	}

	public void setRFC1323TimeStamping(boolean timeStamping) {
		this.RFC1323TimeStamping = timeStamping;
	}

	public void setRFC1323WindowScaling(boolean windowScaling) {
		this.RFC1323WindowScaling = windowScaling;
	}

	public void setServerScalingFactor(int serverScalingFactor) {
		this.serverScalingFactor = serverScalingFactor;
	}

	public void setClientScalingFactor(int clientScalingFactor) {
		this.clientScalingFactor = clientScalingFactor;
	}

	public void setServerBehindFirewall(boolean serverBehindFirewall) {
		this.serverBehindFirewall = serverBehindFirewall;
	}

	public void setClientBehindFirewall(boolean clientBehindFirewall) {
		this.clientBehindFirewall = clientBehindFirewall;
	}

	public void setTheoreticalNetworkLimit(double theoreticalNetworkLimit) {
		this.theoreticalNetworkLimit = theoreticalNetworkLimit;
	}

	public void setServerBuffer(double serverBuffer) {
		this.serverBuffer = serverBuffer;
	}

	public void setServerThroughputLimit(double serverThroughputLimit) {
		this.serverThroughputLimit = serverThroughputLimit;
	}

	public void setClientBuffer(double clientBuffer) {
		this.clientBuffer = clientBuffer;
	}

	public void setNetworkFlowControlThroughputLimit(double networkFlowControlThroughputLimit) {
		this.networkFlowControlThroughputLimit = networkFlowControlThroughputLimit;
	}

	public void setClientThroughputLimit(double clientThroughputLimit) {
		this.clientThroughputLimit = clientThroughputLimit;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	/**
	 * Keeps the caller's map itself rather than copying entries. A null argument is accepted and
	 * makes getVariablesMap return null.
	 */
	public void setVariablesMap(HashMap<String, Double> variablesMap) {
		this.variablesMap = variablesMap;
	}

	public void setS2cRateNetstat(double s2c) {
		this.s2cRateNetstat = s2c;
	}

	public void setC2sRateNetstat(double c2s) {
		this.c2sRateNetstat = c2s;
	}

	public void setCongestion(boolean congestion) {
		this.congestion = congestion;
	}

	/**
	 * Returns -1 until setCongestionSignals assigns a count.
	 */
	public int getCongestionSignals() {
		return congestionSignals;
	}

	public int getFastRetransmit() {
		return fastRetransmit;
	}

	public int getTimeouts() {
		return timeouts;
	}

	public void setCongestionSignals(int congestionSignals) {
		this.congestionSignals = congestionSignals;
	}

	public void setFastRetransmit(int fastRetransmit) {
		this.fastRetransmit = fastRetransmit;
	}

	public void setTimeouts(int timeouts) {
		this.timeouts = timeouts;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}

	/**
	 * Returns -1 until setOutOfOrderPercentage assigns a value.
	 */
	public double getOutOfOrderPercentage() {
		return outOfOrderPercentage;
	}

	public void setOutOfOrderPercentage(double outOfOrderPercentage) {
		this.outOfOrderPercentage = outOfOrderPercentage;
	}

	public int getPktsRetrans() {
		return pktsRetrans;
	}

	public void setPktsRetrans(int pktsRetrans) {
		this.pktsRetrans = pktsRetrans;
	}

	public int getDupAcksIn() {
		return dupAcksIn;
	}

	public void setDupAcksIn(int dupAcksIn) {
		this.dupAcksIn = dupAcksIn;
	}

	public int getSACKsRcvd() {
		return sACKsRcvd;
	}

	public void setSACKsRcvd(int sACKsRcvd) {
		this.sACKsRcvd = sACKsRcvd;
	}

	/**
	 * Returns -1 until setPacketLoss assigns a value.
	 */
	public double getPacketLoss() {
		return packetLoss;
	}

	public void setPacketLoss(double packetLoss) {
		this.packetLoss = packetLoss;
	}

	/**
	 * Changes only requestedServer; the server field is left as it was.
	 */
	public void setRequestedServer(String requestedServer) {
		this.requestedServer = requestedServer;
	}
	
	
}
