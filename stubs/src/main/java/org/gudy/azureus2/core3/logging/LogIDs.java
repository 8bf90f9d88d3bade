// Stand-in for the host's API: the component a log event belongs to.
package org.gudy.azureus2.core3.logging;

public class LogIDs {
	public static final LogIDs PLUGIN = new LogIDs("plug");

	private final String name;

	private LogIDs(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
