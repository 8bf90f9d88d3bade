// Stand-in for the host's API: the host's manager of all downloads.
package org.gudy.azureus2.core3.global;

public interface GlobalManager {
	GlobalManagerStats getStats();
}
