// Stand-in for the host's API: listener on one configuration parameter.
package org.gudy.azureus2.core3.config;

public interface ParameterListener {
	void parameterChanged(String parameterName);
}
