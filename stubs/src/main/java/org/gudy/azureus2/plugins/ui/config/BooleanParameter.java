// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.ui.config;

public class BooleanParameter extends Parameter {
	private volatile boolean value;

	public BooleanParameter(String key, boolean def) { super(key); value = def; }

	public boolean getValue() { return value; }

	/** Stand-in for the user ticking the check-box: a change calls the listeners. */
	public void setValue(boolean b) {
		if (b == value) return;
		value = b;
		fireChanged();
	}
}
