package edu.melvatix.dasu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.drools.event.rule.AfterActivationFiredEvent;
import org.drools.event.rule.DefaultAgendaEventListener;
import org.drools.event.rule.DefaultWorkingMemoryEventListener;
import org.drools.event.rule.ObjectInsertedEvent;
import org.drools.runtime.StatefulKnowledgeSession;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import edu.melvatix.dasu.PluginHarness;
import standin.host.SWTInstance;

/** The view in the stand-in host's SWT UI under a display: page, bridge both ways, server life. Needs DISPLAY (xvfb-run -a). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DasuViewTest {
	/**
	 * Shared by the tests, which run in name order; e_ stops the host, so it must stay last.
	 */
	static Display display;
	static Object view;
	static Browser browser;

	@BeforeClass
	public static void open() throws Exception {
		PluginHarness.start();
		// Created on the test thread, which makes it the display thread; all SWT work and pump run
		// here.
		display = new Display();
		PluginHarness.pi.getUIManager().attachUI(new SWTInstance(display));
		view = PluginHarness.call("edu.melvatix.dasu.ui.DasuView", "getInstance");
		// Polled with pump, since the page only loads while events are dispatched.
		assertTrue("page called dasu_loaded", pump(60000, () -> (Boolean) PluginHarness.call(view, "isLoaded")));
		browser = (Browser) PluginHarness.get(view, "browserUi");
	}

	@AfterClass
	public static void close() throws Exception {
		// The host is stopped before the display goes, because unload is pumped on it.
		stopHost();
		display.dispose();
	}

	/** The page opens from the rules jar over the view's server and shows the values DasuData holds. */
	@Test
	public void a_viewOpensWithLiveValues() throws Exception {
		String json = (String) ((java.util.Map<?, ?>) PluginHarness.get("DasuData", "values")).get("dasu.config.enable.report");
		// The page shows the stored JSON text exactly.
		assertTrue(pump(10000, () -> json.equals(js("var e = document.getElementById('v_dasu.config.enable.report'); return e ? e.textContent : null"))));
		assertEquals(java.util.Locale.getDefault().toString(), js("return document.getElementById('locale').textContent"));
		assertEquals("http://127.0.0.1:" + port() + "/index.html", browser.getUrl());
		assertEquals(404, ((HttpURLConnection) new URL("http://127.0.0.1:" + port() + "/missing.html").openConnection()).getResponseCode());
	}

	/** Each button fires a FactFireAction whose rule runs; the ping rule's probe comes back to the engine as its result. */
	@Test
	public void b_actionsFireIntoTheRuleEngine() throws Exception {
		// The engine may come up after the view, so wait for its session.
		assertTrue(pump(60000, () -> PluginHarness.get("DasuManager", "engine") != null && PluginHarness.get(PluginHarness.get("DasuManager", "engine"), "ksession") != null));
		StatefulKnowledgeSession ks = (StatefulKnowledgeSession) PluginHarness.get(PluginHarness.get("DasuManager", "engine"), "ksession");
		List<String> fired = new CopyOnWriteArrayList<>();
		List<Object> inserted = new CopyOnWriteArrayList<>();
		ks.addEventListener(new DefaultAgendaEventListener() {
			public void afterActivationFired(AfterActivationFiredEvent e) { fired.add(e.getActivation().getRule().getName()); }
		});
		ks.addEventListener(new DefaultWorkingMemoryEventListener() {
			public void objectInserted(ObjectInsertedEvent e) { inserted.add(e.getObject()); }
		});
		browser.execute("document.getElementById('ping').click()");
		assertTrue(pump(30000, () -> fired.contains("UI: ping a host") && inserted.stream().anyMatch(o -> o.getClass().getSimpleName().equals("FactPingProbeResult")
				&& o.toString().contains("ip: 127.0.0.1"))));
		browser.execute("document.getElementById('speed').click(); document.getElementById('upnp').click()");
		assertTrue(pump(20000, () -> fired.containsAll(List.of("UI: speed test", "UI: UPnP test"))));
	}

	/** A value changed in Java reaches the page; one changed on the page reaches DasuData. */
	@Test
	public void c_changedValuesCrossTheBridge() throws Exception {
		Object plot = PluginHarness.cls("edu.melvatix.dasu.ui.BarPlot").getConstructor(String.class, String.class, String[].class, Float[].class, String.class, String.class)
				.newInstance("simulator.test.plot", "rate", null, new Float[] { 1.5f, 2f }, "(hour)", "(MB/s)");
		PluginHarness.call(data(), "update", "simulator.test.plot", PluginHarness.call(plot, "generatePlot"));
		// Null x labels become indices "0" and "1"; the values pass through as 1.5 and 2.
		assertTrue(pump(10000, () -> "[[[\"rate\",{\"0\":1.5,\"1\":2}]],{\"plotTitle\":\"rate\",\"xOrder\":[\"0\",\"1\"]}]"
				.equals(js("return JSON.stringify(values['simulator.test.plot'])"))));
		// Values cross the bridge as JSON text, here the text "true".
		browser.execute("dasu_update('simulator.test.flag', JSON.stringify(true))");
		assertTrue(pump(10000, () -> Boolean.TRUE.equals(PluginHarness.call(data(), "get", "simulator.test.flag"))));
		assertEquals(null, js("return document.getElementById('popups')")); // pop-ups are switched on the config page only
	}

	/** A script error reaches the log through the page's dasu_error (debug mode); malformed bridge calls are refused. */
	@Test
	public void d_scriptErrorsAndBadCalls() throws Exception {
		List<String> logged = new CopyOnWriteArrayList<>();
		Handler h = new Handler() {
			public void publish(LogRecord r) { logged.add(r.getMessage()); }
			public void flush() {}
			public void close() {}
		};
		Logger.getLogger("edu.melvatix.dasu").addHandler(h);
		// Debug mode is needed for script errors to be logged; it is reset in finally for the
		// other tests.
		PluginHarness.cls("Main").getField("DEBUG").setBoolean(null, true);
		// The log message names the page URL in brackets.
		String url = "[http://127.0.0.1:" + port() + "/index.html]";
		try {
			// Thrown from a timer so the error rises in the page, not from execute.
			browser.execute("setTimeout(function () { noSuchFunction(); }, 0)");
			assertTrue(pump(10000, () -> logged.stream().anyMatch(m -> m.startsWith("Javascript error in " + url)
					&& m.contains("noSuchFunction"))));
		} finally {
			PluginHarness.cls("Main").getField("DEBUG").setBoolean(null, false);
			Logger.getLogger("edu.melvatix.dasu").removeHandler(h);
		}
		// Bridge calls with missing or wrongly typed arguments return false.
		assertEquals(false, js("return dasu_fireAction('test')"));
		assertEquals(false, js("return dasu_openWebLink(1)"));
	}

	/** Closing the host (unload) stops the view's HTTP server. */
	@Test
	public void e_closingTheHostEndsTheServer() throws Exception {
		// The port is read while the view still runs.
		int port = port();
		stopHost();
		try {
			new URL("http://127.0.0.1:" + port + "/index.html").openStream().close();
			fail("server still answers");
		} catch (ConnectException e) {
			// expected
		}
	}

	static Object data() throws Exception {
		return PluginHarness.call("DasuData", "getInstance");
	}

	static int port() throws Exception {
		return (Integer) PluginHarness.get(view, "serverPort");
	}

	static Object js(String script) {
		return browser.evaluate(script);
	}

	/** Unload runs off the display thread, which keeps dispatching meanwhile. */
	static void stopHost() throws Exception {
		// Returns at once when the host is already stopped, as it is after e_.
		if (PluginHarness.pi == null) return;
		// Unload runs on its own thread while this thread keeps dispatching, so display work
		// during unload can run.
		Thread t = new Thread(PluginHarness::stop);
		t.start();
		pump(60000, () -> !t.isAlive());
	}

	/** Runs the SWT event loop on this (the display's) thread until the check holds or ms pass. */
	static boolean pump(long ms, PluginHarness.Check check) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (check.holds()) return true;
			// Sleeps only when no event was waiting, so the loop does not spin.
			if (!display.readAndDispatch()) Thread.sleep(20);
		}
		// One last check at the deadline.
		return check.holds();
	}
}
