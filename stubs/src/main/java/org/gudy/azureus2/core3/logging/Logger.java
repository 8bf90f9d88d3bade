// Stand-in for the host's API: the host's log, written to java.util.logging logger "host" while "Logger.Enabled" is set.
package org.gudy.azureus2.core3.logging;

import java.util.logging.Level;

import org.gudy.azureus2.core3.config.COConfigurationManager;

public class Logger {
	private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("host");

	public static boolean isEnabled() {
		return COConfigurationManager.getBooleanParameter("Logger.Enabled");
	}

	public static void log(LogEvent event) {
		if (!isEnabled()) return;
		Level level = event.entryType == LogEvent.LT_ERROR ? Level.SEVERE : event.entryType == LogEvent.LT_WARNING ? Level.WARNING : Level.INFO;
		LOG.log(level, "[" + event.logID + "] " + event.text);
	}
}
