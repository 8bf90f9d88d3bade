// Stand-in for the host's plug-in API.
package org.gudy.azureus2.ui.swt.plugins;

import org.gudy.azureus2.plugins.ui.UIInstance;

public interface UISWTInstance extends UIInstance {
	String VIEW_MAIN = "Main";

	void addView(String parentViewID, String viewID, UISWTViewEventListener listener);
	void removeViews(String parentViewID, String viewID);
}
