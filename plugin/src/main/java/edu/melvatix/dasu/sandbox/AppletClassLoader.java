package edu.melvatix.dasu.sandbox;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader of the sandboxed JVM over the entries of its class path; it delegates to its
 * parent first, so the engine types are shared with the process that loads it.
 */
public class AppletClassLoader extends URLClassLoader {

	public AppletClassLoader(URL url) {
		super(new URL[] { url }, AppletClassLoader.class.getClassLoader());
	}

	/** Adds a class path entry (a jar or a folder path). */
	public void addJar(String path) throws MalformedURLException {
		addURL(new File(path).toURI().toURL());
	}
}
