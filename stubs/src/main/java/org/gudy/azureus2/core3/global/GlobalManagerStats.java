// Stand-in for the host's API: transfer totals over all downloads.
package org.gudy.azureus2.core3.global;

public interface GlobalManagerStats {
	/** Sum of the peers' rates, in bytes/s, of the swarms of downloading and/or seeding downloads. */
	long getTotalSwarmsPeerRate(boolean downloading, boolean seeding);
}
