package edu.melvatix.dasu;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Assert;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;

import standin.host.HostPluginInterface;
import standin.host.Launcher;
import standin.servers.StandInServer;

/**
 * Starts the plug-in as the host does (standin.host.Launcher), with every server the code names pointed
 * at a StandInServer on this machine. The plug-in's classes live in its own class loaders, so tests
 * reach them by name through {@link #call} and {@link #get}.
 */
public final class PluginHarness {
	/**
	 * Set by start(). restart() replaces pi, stop() clears it.
	 */
	public static StandInServer server;
	public static File home;
	public static HostPluginInterface pi;

	private PluginHarness() {}

	/** Starts the servers (Launcher.startServers: settings a test set before stay) and the plug-in once per JVM. */
	public static synchronized HostPluginInterface start() throws Exception {
		// One plug-in per JVM: later calls, from any test class, get the running one and the same
		// home.
		if (pi != null) return pi;
		File tmp = Files.createTempDirectory("dasu-test").toFile();
		home = new File(tmp, "home");
		// The servers start before the plug-in, which contacts them while starting.
		server = Launcher.startServers(new File(tmp, "server"));
		pi = Launcher.start(home);
		return pi;
	}

	/** Stops the plug-in, runs whileStopped, starts it again over the same home and waits until it is initialized. */
	public static void restart(Step whileStopped) throws Exception {
		Launcher.stop();
		whileStopped.run();
		// The same home is reused, so the files written at unload are loaded again.
		pi = Launcher.start(home);
		awaitInitialized();
	}

	public static void stop() {
		Launcher.stop();
		pi = null;
		// server is null when stop runs before any start.
		if (server != null) server.stop();
	}

	/**
	 * For a @ClassRule: starts the plug-in, runs ready, then the class, and stops the plug-in afterwards
	 * (also when a step fails), as @BeforeClass and @AfterClass would.
	 */
	public static TestRule rule(Step ready) {
		return (base, description) -> new Statement() {
			@Override
			public void evaluate() throws Throwable {
				// start() is inside the try, so the plug-in is stopped even when start, ready or a
				// test fails.
				try {
					start();
					ready.run();
					base.evaluate();
				} finally {
					stop();
				}
			}
		};
	}

	/** Fails unless DasuManager is initialized within 30 s. */
	public static void awaitInitialized() throws Exception {
		// Polls every 200 ms through waitFor.
		Assert.assertTrue(waitFor(30000, () -> Boolean.TRUE.equals(get("DasuManager", "isInitialized"))));
	}

	/** Wakes the sleeping loop of a singleton (its getInstance()) that waits on its field halt. */
	public static void wake(String singletonClass) throws Exception {
		Object halt = get(call(singletonClass, "getInstance"), "halt");
		// notifyAll needs the monitor of halt; without it the call throws
		// IllegalMonitorStateException.
		synchronized (halt) {
			halt.notifyAll();
		}
	}

	/** The constant of the plug-in's enum edu.melvatix.dasu.measurement.types.&lt;enumType&gt;. */
	public static Object type(String enumType, String name) throws Exception {
		for (Object c : cls("edu.melvatix.dasu.measurement.types." + enumType).getEnumConstants())
			if (c.toString().equals(name)) return c;
		throw new IllegalArgumentException(name);
	}

	/** Column col of the interface's line in /proc/net/dev (0 bytes received, 8 bytes sent), or -1. */
	public static long procNetDev(String iface, int col) throws Exception {
		for (String l : Files.readAllLines(Paths.get("/proc/net/dev")))
			if (l.trim().startsWith(iface + ":"))
				return Long.parseLong(l.trim().substring(iface.length() + 1).trim().split("\\s+")[col]);
		return -1;
	}

	public interface Step {
		void run() throws Exception;
	}

	/** The loader of the plug-in's Main (the DasuClassLoader MainDasu made). */
	public static ClassLoader loader() throws Exception {
		Field f = Launcher.getPlugin().getClass().getDeclaredField("main");
		f.setAccessible(true);
		// main is a static field, read with null; the loader of its value's class is the one
		// wanted.
		return f.get(null).getClass().getClassLoader();
	}

	public static Class<?> cls(String name) throws Exception {
		// A name without a dot is taken from edu.melvatix.dasu. The class is initialized on load.
		return Class.forName(name.contains(".") ? name : "edu.melvatix.dasu." + name, true, loader());
	}

	/** Calls a static method (target a class name) or an instance method by name and argument count. */
	public static Object call(Object target, String method, Object... args) throws Exception {
		Class<?> c = target instanceof String ? cls((String) target) : target.getClass();
		Object o = target instanceof String ? null : target;
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			for (Method m : k.getDeclaredMethods()) {
				// The first method found from the class upwards wins. Overloads with the same
				// count differ only through fits, where null matches any type.
				if (m.getName().equals(method) && m.getParameterCount() == args.length && fits(m.getParameterTypes(), args)) {
					m.setAccessible(true);
					// Private methods are reached too. An exception from the method arrives
					// wrapped in an InvocationTargetException.
					return m.invoke(o, args);
				}
			}
		}
		throw new NoSuchMethodException(c.getName() + "." + method);
	}

	/** Reads a field, static (target a class name) or of an object. */
	public static Object get(Object target, String field) throws Exception {
		Class<?> c = target instanceof String ? cls((String) target) : target.getClass();
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(field);
				f.setAccessible(true);
				// A field declared in a subclass hides one of the same name higher up.
				return f.get(target instanceof String ? null : target);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(c.getName() + "." + field);
	}

	/** Waits up to ms for the condition; returns whether it held. */
	public static boolean waitFor(long ms, Check check) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (check.holds()) return true;
			Thread.sleep(200);
		}
		// One last check after the deadline, so a condition that turns true during the final sleep
		// still counts.
		return check.holds();
	}

	public interface Check {
		boolean holds() throws Exception;
	}

	private static boolean fits(Class<?>[] types, Object[] args) {
		for (int i = 0; i < types.length; i++) {
			// null fits any parameter, even a primitive one; invoke then fails on it.
			if (args[i] == null) continue;
			Class<?> t = types[i].isPrimitive() ? box(types[i]) : types[i];
			if (!t.isInstance(args[i])) return false;
		}
		return true;
	}

	private static Class<?> box(Class<?> p) {
		return p == int.class ? Integer.class : p == long.class ? Long.class : p == boolean.class ? Boolean.class
				: p == double.class ? Double.class : p == float.class ? Float.class : p == char.class ? Character.class
				: p == short.class ? Short.class : Byte.class;
	}
}
