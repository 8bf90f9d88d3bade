/*
 * Records one tracker scrape for a hash as a ProbeType.SCRAPE result, stamped with
 * Util.currentGMTTime() at construction. The short constructor builds an error result: it sets
 * error to true and leaves the lists empty and the counts and timeToWait at -1. The full
 * constructor stores the caller's ips, ports, udpPorts and isSeeds lists by reference, along with
 * the seed and leecher counts and timeToWait, and leaves error false.
 */
package edu.melvatix.dasu.dynamic.drools;

import edu.melvatix.dasu.drools.FactProbeResult;
import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.util.Util;

import java.util.ArrayList;
import java.util.List;

public class FactScrapeProbeResult extends FactProbeResult {

	public String hash = null;
	public String type = null;
	public String tracker = null;
	public long timeToWait = -1L;
	public int taskId = -1;
	public boolean error = false;

	/**
	 * These lists start empty, so an error result has empty lists rather than null; the full
	 * constructor replaces all four with the caller's lists.
	 */
	public List<String> ips = new ArrayList<>();
	public List<Integer> ports = new ArrayList<>(); // TCP ports to connect to.
	public List<Integer> udpPorts = new ArrayList<>(); // UDP ports to connect to
	public List<Boolean> isSeeds = new ArrayList<>();

	/**
	 * Both counts stay at -1 in a result built by the error constructor.
	 */
	public int numSeeds = -1;
	public int numLeechers = -1;

	/**
	 * Both constructors overwrite this -1 default with the current GMT time.
	 */
	public long time = -1L;

	public FactScrapeProbeResult(String hash, String type, int taskId, String trackerUrl) {
		super(ProbeType.SCRAPE);
		this.hash = hash;
		this.time = Util.currentGMTTime();
		this.type = type;
		this.taskId = taskId;
		this.tracker = trackerUrl;
		// Only this constructor marks the result as an error; the full constructor leaves error
		// false.
		this.error = true;
	}

	public FactScrapeProbeResult(String hash, String type, long timeToWait, int taskId, List<String> ips,
			List<Integer> ports, List<Integer> udpPorts, List<Boolean> isSeeds, int numSeeds, int numLeechers,
			String trackerUrl) {
		super(ProbeType.SCRAPE);
		this.hash = hash;
		this.timeToWait = timeToWait;
		this.taskId = taskId;
		this.type = type;
		this.time = Util.currentGMTTime();
		// Keeps the caller's list objects, so later changes to them show through this result.
		this.ips = ips;
		this.ports = ports;
		this.udpPorts = udpPorts;
		this.isSeeds = isSeeds;
		this.numSeeds = numSeeds;
		this.numLeechers = numLeechers;
		this.tracker = trackerUrl;
	}

	public String getHash() {
		return hash;
	}

	/**
	 * Returns the inherited probeType field, set to SCRAPE by the super call unless setProbeType
	 * has replaced it.
	 */
	@Override
	public ProbeType getProbeType() {
		return probeType;
	}

	public String getType() {
		return type;
	}

	public long getTimeToWait() {
		return timeToWait;
	}

	public int getTaskId() {
		return taskId;
	}

	public boolean isError() {
		return error;
	}

	public List<String> getIps() {
		return ips;
	}

	public List<Integer> getPorts() {
		return ports;
	}

	public long getTime() {
		return time;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	/**
	 * Replaces the tag the constructor set, which getProbeType then returns.
	 */
	public void setProbeType(ProbeType probeType) {
		this.probeType = probeType;
	}

	public void getType(String type) {
		this.type = type;
	}

	/**
	 * An int argument is widened and stored in the long field; setTimeToWait(long) stores the same
	 * field.
	 */
	public void setTimeToWait(int timeToWait) {
		this.timeToWait = timeToWait;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public void setIps(List<String> ips) {
		this.ips = ips;
	}

	public void setPorts(List<Integer> ports) {
		this.ports = ports;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getTracker() {
		return tracker;
	}

	public List<Integer> getUdpPorts() {
		return udpPorts;
	}

	public List<Boolean> getIsSeeds() {
		return isSeeds;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setTracker(String tracker) {
		this.tracker = tracker;
	}

	public void setUdpPorts(List<Integer> udpPorts) {
		this.udpPorts = udpPorts;
	}

	public void setIsSeeds(List<Boolean> isSeeds) {
		this.isSeeds = isSeeds;
	}

	public int getNumSeeds() {
		return numSeeds;
	}

	public int getNumLeechers() {
		return numLeechers;
	}

	/**
	 * The long overload of setTimeToWait, writing the same field as the int one.
	 */
	public void setTimeToWait(long timeToWait) {
		this.timeToWait = timeToWait;
	}

	public void setNumSeeds(int numSeeds) {
		this.numSeeds = numSeeds;
	}

	public void setNumLeechers(int numLeechers) {
		this.numLeechers = numLeechers;
	}

}
