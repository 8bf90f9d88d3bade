package edu.melvatix.dasu.measurement.types;

/**
 * Probe kinds; the name is the key of the module in probe.modules.properties. The limits bound the
 * probes of each kind that sources other than RE may queue.
 */
public enum ProbeType implements EventTypeInterface {
	/**
	 * Each pair is (per minute, per hour), and in every row the hourly cap is at least the
	 * per-minute cap.
	 */
	PING(10, 100),
	HTTP(2, 20),
	DNS(10, 100),
	NDT(1, 2),
	NDT2(1, 2),
	TRACEROUTE(2, 20),
	SCRAPE(2, 20);

	private final int maxPerMin;
	private final int maxPerHour;

	private ProbeType(int maxPerMin, int maxPerHour) {
		this.maxPerMin = maxPerMin;
		this.maxPerHour = maxPerHour;
	}

	public int getMaxPerMin() {
		return maxPerMin;
	}

	public int getMaxPerHour() {
		return maxPerHour;
	}
}
