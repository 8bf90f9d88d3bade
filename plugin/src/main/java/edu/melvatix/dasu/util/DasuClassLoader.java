package edu.melvatix.dasu.util;

import edu.melvatix.dasu.MainDasu;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Loads Dasu's classes child-first: with no jar it holds the plug-in's own code (taken from
 * MainDasu's code source); with a jar (the downloaded UI/rules/modules) it holds only that jar,
 * whose classes then win over the plug-in's copies in the parent. The host, the JDK and SWT are
 * always loaded parent-first, so that their types are shared with the host.
 */
public class DasuClassLoader extends URLClassLoader {
	private static final String[] PARENT_FIRST = { "java.", "javax.", "org.gudy.", "com.aelitis.",
			"com.azureus.", "org.eclipse.swt." };

	static {
		// Registering as parallel capable gives getClassLoadingLock a lock per class name, so
		// different classes can load at the same time while each name still loads only once.
		ClassLoader.registerAsParallelCapable();
	}

	public DasuClassLoader(ClassLoader parent, String jarPath) {
		super(urls(jarPath), parent);
	}

	private static URL[] urls(String jarPath) {
		ArrayList<URL> urls = new ArrayList<URL>();
		try {
			if (jarPath != null) {
				urls.add(new File(jarPath).toURI().toURL());
			} else {
				CodeSource cs = MainDasu.class.getProtectionDomain().getCodeSource();
				if (cs != null && cs.getLocation() != null)
					urls.add(cs.getLocation());
			}
		} catch (MalformedURLException e) {
			// A malformed path is only printed; the loader then has no URLs, findClass always
			// fails, and every class comes from the parent.
			e.printStackTrace();
		}
		return urls.toArray(new URL[urls.size()]);
	}

	private static boolean isParentFirst(String name) {
		for (String p : PARENT_FIRST)
			if (name.startsWith(p))
				return true;
		return false;
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// These prefixes use normal parent delegation, so their types are the host's and can be
		// passed across the boundary.
		if (isParentFirst(name))
			return super.loadClass(name, resolve);
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c == null) {
				try {
					// The loader's own URLs are searched first; only a class not found there falls
					// through to the parent.
					c = findClass(name);
				} catch (ClassNotFoundException e) {
					c = getParent().loadClass(name);
				}
			}
			if (resolve)
				resolveClass(c);
			return c;
		}
	}

	@Override
	public URL getResource(String name) {
		URL url = findResource(name);
		// Own resources come before the parent's, matching the class lookup order.
		return url != null ? url : super.getResource(name);
	}

	@Override
	public Enumeration<URL> getResources(String name) throws IOException {
		// Own URLs come first; parent URLs already in the list are skipped, so none appears twice.
		ArrayList<URL> all = Collections.list(findResources(name));
		for (URL u : Collections.list(getParent().getResources(name)))
			if (!all.contains(u))
				all.add(u);
		return Collections.enumeration(all);
	}
}
