// Stand-in for the host's API: debug helpers.
package org.gudy.azureus2.core3.util;

public class Debug {
	public static void printStackTrace(Throwable e) {
		e.printStackTrace();
	}

	/** The messages of the exception and its causes, outermost first (class name where there is no message). */
	public static String getNestedExceptionMessage(Throwable e) {
		StringBuilder sb = new StringBuilder();
		for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
			String m = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
			if (sb.indexOf(m) < 0) sb.append(sb.length() == 0 ? "" : ", ").append(m);
		}
		return sb.toString();
	}
}
