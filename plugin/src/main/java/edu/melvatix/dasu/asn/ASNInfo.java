package edu.melvatix.dasu.asn;

/**
 * The autonomous system and country of an address; "" when unknown.
 */
public class ASNInfo {
	private final String as;
	private final String country;

	/**
	 * Values are stored as given, so a null is kept rather than turned into "".
	 */
	public ASNInfo(String as, String country) {
		this.as = as;
		this.country = country;
	}

	public String getAS() {
		return as;
	}

	public String getCountry() {
		return country;
	}

	public String toString() {
		return "AS" + as + " " + country;
	}
}
