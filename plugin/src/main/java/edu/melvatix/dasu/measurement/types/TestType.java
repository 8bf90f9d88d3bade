package edu.melvatix.dasu.measurement.types;

/**
 * Tests run through the host, with the number of successful runs allowed per minute and per hour.
 * Enums are Serializable, as the persisted test history needs.
 */
public enum TestType implements EventTypeInterface {
	AZUREUS_DL(1, 2),
	AZUREUS_UL(1, 2),
	AZUREUS_DL_ENCRYPTION(1, 2),
	AZUREUS_UL_ENCRYPTION(1, 2),
	/**
	 * UPnP allows six runs an hour, every other test allows two, and all of them allow one per
	 * minute.
	 */
	AZUREUS_UPNP(1, 6),
	FORCE_SEEDING_THROUGH_PORT(1, 2);

	private final int maxPerMin;
	private final int maxPerHour;

	private TestType(int maxPerMin, int maxPerHour) {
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
