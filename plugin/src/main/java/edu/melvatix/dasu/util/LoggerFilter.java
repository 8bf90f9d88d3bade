package edu.melvatix.dasu.util;

import java.util.HashSet;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.regex.Pattern;

/**
 * Filters Dasu's log by the tag before the first ':' of a message ("REPORTER: ...").
 * A name lets its tag through, "-name" keeps it out. Once a name is given, other tags are
 * dropped. Untagged messages and warnings or worse always pass.
 */
public class LoggerFilter implements Filter {
	private static final Pattern TAG = Pattern.compile("[A-Z]+");
	private final HashSet<String> include = new HashSet<String>();
	private final HashSet<String> exclude = new HashSet<String>();

	/**
	 * @param filterArgs
	 *          names of the loggers to listen to, or "-logger" for those to leave out
	 */
	public LoggerFilter(String[] filterArgs) {
		for (String a : filterArgs) {
			a = a.trim();
			// A bare "-" adds an empty name to exclude; blank arguments are ignored.
			if (a.startsWith("-"))
				exclude.add(a.substring(1));
			else if (a.length() > 0)
				include.add(a);
		}
	}

	@Override
	public boolean isLoggable(LogRecord record) {
		String msg = record.getMessage();
		if (record.getLevel().intValue() >= Level.WARNING.intValue() || msg == null)
			return true;
		int i = msg.indexOf(':');
		// With no ':' or ':' at index 0, the tag is "", which fails the pattern, so the message
		// passes.
		String tag = i > 0 ? msg.substring(0, i).trim() : "";
		// Only capital ASCII letters form a tag, so "Error: x" or "HTTP2: x" pass unfiltered.
		if (!TAG.matcher(tag).matches())
			return true;
		// Exclusion is checked first, so a name both included and excluded is dropped.
		if (exclude.contains(tag))
			return false;
		return include.isEmpty() || include.contains(tag);
	}
}
