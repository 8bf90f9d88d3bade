/*
 * Contract with a single no-argument loadData operation for implementers to provide.
 */
package edu.melvatix.dasu.stats;

public interface IStatisticsStorer {
	void loadData();
}
