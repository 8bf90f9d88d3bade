// Stand-in for the host's network-monitor plug-in.
package com.azureus.plugins.aznetmon.main;

/**
 * Told when a statistics table gets a new sample.
 */
public interface DataListener {
	void update();
}
