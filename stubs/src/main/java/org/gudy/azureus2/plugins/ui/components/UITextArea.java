// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.ui.components;

public class UITextArea {
	private final StringBuilder text = new StringBuilder();

	public synchronized void appendText(String s) { text.append(s); }
	public synchronized String getText() { return text.toString(); }
}
