package edu.melvatix.dasu;

import edu.melvatix.dasu.util.DasuClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.gudy.azureus2.plugins.PluginException;
import org.gudy.azureus2.plugins.PluginInterface;
import org.gudy.azureus2.plugins.UnloadablePlugin;

/**
 * <p>A thin shim to create a new classloader which loads Dasu and its
 * dependencies.</p>
 */
public class MainDasu implements UnloadablePlugin {
	private static ClassLoader dasuClassLoader = null;
	public static boolean DEBUG = true;
	static Object main = null;
	
	public MainDasu() {}
	
	@Override
	public void initialize(PluginInterface pluginInterface)
			throws PluginException {
		dasuClassLoader = new DasuClassLoader(this.getClass().getClassLoader(),
				null);
		
		System.out.println("\n\n\n\n\n\n" + this.getClass().getClassLoader() +
				"\n\n\n\n\n\n");
		
		try {
			// Main is loaded through the Dasu class loader, so its type is not visible here and
			// every call to it goes through reflection.
			main = dasuClassLoader.loadClass("edu.melvatix.dasu.Main")
					.newInstance();
			
			// Every public method named initialize is invoked with the plugin interface, so an
			// overload with a different signature would fail with IllegalArgumentException.
			for (Method m : main.getClass().getMethods()) {
				if (m.getName().equals("initialize")) {
					m.invoke(main, pluginInterface);
				}
			}
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException | IllegalArgumentException
				| SecurityException | InvocationTargetException e) {
			// Every failure is printed and reported to the host as a PluginException, so the host
			// does not take the plugin as initialized.
			e.printStackTrace();
			throw new PluginException("Dasu: initialize failed", e);
		}
	}

	@Override
	public void unload() throws PluginException {
		try {
			// If initialize failed, main is null and the NullPointerException is caught and
			// printed like any other failure.
			main.getClass().getMethod("unload").invoke(main);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
