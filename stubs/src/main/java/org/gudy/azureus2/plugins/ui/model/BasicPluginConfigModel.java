// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.ui.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.gudy.azureus2.plugins.ui.UIManager;
import org.gudy.azureus2.plugins.ui.config.BooleanParameter;
import org.gudy.azureus2.plugins.ui.config.Parameter;

/** A config page; its parameters are kept by key for the stand-in UI and for tests. */
public class BasicPluginConfigModel {
	private final UIManager manager;
	private final String section, key;
	private final Map<String, Parameter> parameters = new ConcurrentHashMap<>();

	public BasicPluginConfigModel(UIManager manager, String section, String key) {
		this.manager = manager; this.section = section; this.key = key;
	}

	/** The value kept from an earlier start, if any, stands in for def; each change is kept. */
	public BooleanParameter addBooleanParameter2(String key, String label, boolean def) {
		String kept = manager.getParameterValue(key);
		BooleanParameter p = add(new BooleanParameter(key, kept == null ? def : Boolean.parseBoolean(kept)));
		p.addConfigParameterListener(c -> manager.setParameterValue(key, String.valueOf(p.getValue())));
		return p;
	}

	public Parameter addLabelParameter2(String label) { return add(new Parameter(label)); }

	/**
	 * The url is ignored in this stub; the host's page shows a link that opens it.
	 */
	public Parameter addHyperlinkParameter2(String label, String url) { return add(new Parameter(label)); }

	public void destroy() { manager.modelDestroyed(this); }

	public String getSection() { return section; }
	public String getKey() { return key; }
	public Parameter getParameter(String key) { return parameters.get(key); }

	private <T extends Parameter> T add(T p) {
		parameters.put(p.getKey(), p);
		return p;
	}
}
