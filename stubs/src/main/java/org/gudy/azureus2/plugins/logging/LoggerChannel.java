// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.logging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A named log channel: each message goes to the console and to the channel's listeners. */
public class LoggerChannel {
	public static final int LT_INFORMATION = 1;
	public static final int LT_WARNING = 2;
	public static final int LT_ERROR = 3;

	private final String name;
	private final List<LoggerChannelListener> listeners = new CopyOnWriteArrayList<>();

	public LoggerChannel(String name) { this.name = name; }

	public String getName() { return name; }

	public void log(String text) { log(LT_INFORMATION, text); }

	public void log(int type, String text) {
		System.out.println("[" + name + "] " + text);
		for (LoggerChannelListener l : listeners) l.messageLogged(type, text);
	}

	public void log(String text, Throwable error) {
		System.out.println("[" + name + "] " + text + ": " + error);
		for (LoggerChannelListener l : listeners) l.messageLogged(text, error);
	}

	/** An alert the host shows the user as a pop-up; here it is logged like any message. */
	public void logAlert(int type, String text) { log(type, "ALERT: " + text); }

	public void addListener(LoggerChannelListener l) { listeners.add(l); }
	public void removeListener(LoggerChannelListener l) { listeners.remove(l); }
}
