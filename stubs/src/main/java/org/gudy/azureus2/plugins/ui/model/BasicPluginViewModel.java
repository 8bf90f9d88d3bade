// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.ui.model;

import org.gudy.azureus2.plugins.ui.UIManager;
import org.gudy.azureus2.plugins.ui.components.UIProgressBar;
import org.gudy.azureus2.plugins.ui.components.UITextArea;
import org.gudy.azureus2.plugins.ui.components.UITextField;

public class BasicPluginViewModel {
	private final UIManager manager;
	private final String name;
	private final UITextField activity = new UITextField();
	private final UIProgressBar progress = new UIProgressBar();
	private final UITextArea logArea = new UITextArea();

	public BasicPluginViewModel(UIManager manager, String name) { this.manager = manager; this.name = name; }

	public String getName() { return name; }
	public UITextField getActivity() { return activity; }
	public UIProgressBar getProgress() { return progress; }
	public UITextArea getLogArea() { return logArea; }
	public void destroy() { manager.modelDestroyed(this); }
}
