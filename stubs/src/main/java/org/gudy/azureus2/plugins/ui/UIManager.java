// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.gudy.azureus2.plugins.ui.model.BasicPluginConfigModel;
import org.gudy.azureus2.plugins.ui.model.BasicPluginViewModel;

public class UIManager {
	private final List<UIManagerListener> listeners = new CopyOnWriteArrayList<>();
	private final List<UIInstance> instances = new CopyOnWriteArrayList<>();
	private final List<BasicPluginConfigModel> configModels = new CopyOnWriteArrayList<>();
	private final List<BasicPluginViewModel> viewModels = new CopyOnWriteArrayList<>();
	private final File parameterFile;
	private final Properties parameterValues = new Properties();

	/** parameterFile: where the config pages' parameter values are kept across starts, as the host keeps them in its configuration. */
	public UIManager(File parameterFile) {
		this.parameterFile = parameterFile;
		try (InputStream in = new FileInputStream(parameterFile)) {
			parameterValues.load(in);
		} catch (IOException e) {
			// none kept yet
		}
	}

	/** The kept value of a config parameter, or null. */
	public String getParameterValue(String key) { return parameterValues.getProperty(key); }

	public synchronized void setParameterValue(String key, String value) {
		parameterValues.setProperty(key, value);
		try (OutputStream out = new FileOutputStream(parameterFile)) {
			parameterValues.store(out, "config parameter values");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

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
