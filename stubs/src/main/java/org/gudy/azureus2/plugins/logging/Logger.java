// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Logger {
	private final Map<String, LoggerChannel> channels = new ConcurrentHashMap<>();

	public LoggerChannel getChannel(String name) { return channels.computeIfAbsent(name, LoggerChannel::new); }
}
