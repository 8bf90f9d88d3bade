// Stand-in for the host's plug-in API.
package org.gudy.azureus2.ui.swt.plugins;

public interface UISWTViewEventListener {
	boolean eventOccurred(UISWTViewEvent event);
	String getFullTitle();
	String getData();
}
