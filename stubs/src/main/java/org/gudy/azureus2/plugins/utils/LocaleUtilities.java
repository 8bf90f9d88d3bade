// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.utils;

import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocaleUtilities {
	private final ClassLoader loader;
	private final List<ResourceBundle> bundles = new CopyOnWriteArrayList<>();

	public LocaleUtilities(ClassLoader loader) { this.loader = loader; }

	/** Loads the plug-in's message bundle (e.g. "edu.melvatix.dasu.messages") for the current locale. */
	public void integrateLocalisedMessageBundle(String name) {
		try {
			bundles.add(ResourceBundle.getBundle(name, java.util.Locale.getDefault(), loader));
		} catch (MissingResourceException e) {
			System.out.println("LocaleUtilities: no message bundle " + name);
		}
	}

	/** The text of key from the integrated bundles, or "!key!" when none has it. */
	public String getLocalisedMessageText(String key) {
		for (ResourceBundle b : bundles) if (b.containsKey(key)) return b.getString(key);
		return "!" + key + "!";
	}
}
