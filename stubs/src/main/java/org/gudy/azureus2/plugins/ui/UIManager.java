// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.ui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.gudy.azureus2.plugins.ui.model.BasicPluginConfigModel;
import org.gudy.azureus2.plugins.ui.model.BasicPluginViewModel;

public class UIManager {
	private final List<UIManagerListener> listeners = new CopyOnWriteArrayList<>();
	private final List<UIInstance> instances = new CopyOnWriteArrayList<>();
	private final List<BasicPluginConfigModel> configModels = new CopyOnWriteArrayList<>();
	private final List<BasicPluginViewModel> viewModels = new CopyOnWriteArrayList<>();

	public BasicPluginConfigModel createBasicPluginConfigModel(String section, String key) {
		BasicPluginConfigModel m = new BasicPluginConfigModel(this, section, key);
		configModels.add(m);
		return m;
	}

	public BasicPluginViewModel createBasicPluginViewModel(String name) {
		BasicPluginViewModel m = new BasicPluginViewModel(this, name);
		viewModels.add(m);
		return m;
	}

	/** A listener added while a UI is attached is told about it at once. */
	public void addUIListener(UIManagerListener l) {
		listeners.add(l);
		for (UIInstance ui : instances) l.UIAttached(ui);
	}

	public void removeUIListener(UIManagerListener l) { listeners.remove(l); }

	/** Stand-in: a UI comes up and the listeners get UIAttached. */
	public void attachUI(UIInstance ui) {
		instances.add(ui);
		for (UIManagerListener l : listeners) l.UIAttached(ui);
	}

	/** Stand-in: a UI goes away and the listeners get UIDetached. */
	public void detachUI(UIInstance ui) {
		if (instances.remove(ui)) for (UIManagerListener l : listeners) l.UIDetached(ui);
	}

	public List<BasicPluginConfigModel> getConfigModels() { return configModels; }
	public List<BasicPluginViewModel> getViewModels() { return viewModels; }

	public void modelDestroyed(Object model) {
		configModels.remove(model);
		viewModels.remove(model);
	}
}
