// Stand-in for the host's API: one entry of the host's log.
package org.gudy.azureus2.core3.logging;

public class LogEvent {
	public static final int LT_INFORMATION = 0;
	public static final int LT_WARNING = 1;
	public static final int LT_ERROR = 3;

	public final LogIDs logID;
	public final int entryType;
	public final String text;
	public final long timeStamp = System.currentTimeMillis();

	public LogEvent(LogIDs logID, int entryType, String text) {
		this.logID = logID;
		this.entryType = entryType;
		this.text = text;
	}
}
