// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.ui.components;

public class UITextField {
	private volatile boolean visible = true;

	public void setVisible(boolean visible) { this.visible = visible; }
	public boolean isVisible() { return visible; }
}
