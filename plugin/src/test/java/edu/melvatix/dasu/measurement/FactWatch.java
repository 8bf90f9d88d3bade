package edu.melvatix.dasu.measurement;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.drools.event.rule.DefaultWorkingMemoryEventListener;
import org.drools.event.rule.ObjectInsertedEvent;
import org.drools.event.rule.ObjectUpdatedEvent;
import org.drools.runtime.StatefulKnowledgeSession;

import edu.melvatix.dasu.PluginHarness;

/**
 * Records what the running plug-in hands on: each fact inserted into or updated in the session of
 * its rule engine (DasuManager.engine), and each fact queued for reporting (Statistics.reportableFacts).
 */
public final class FactWatch extends DefaultWorkingMemoryEventListener {
	/**
	 * Copy-on-write lists, because the engine and reporter threads add while test threads iterate.
	 */
	public final List<Object> engine = new CopyOnWriteArrayList<Object>();
	public final List<Object> reported = new CopyOnWriteArrayList<Object>();

	/** Waits for the rule engine's session and the coordinator, then starts recording. */
	@SuppressWarnings("serial")
	public static FactWatch install() throws Exception {
		final FactWatch w = new FactWatch();
		// The listener can be attached only once the session exists; the coordinator must also be
		// active before tests add probes.
		PluginHarness.waitFor(90000, () -> PluginHarness.get("DasuManager", "engine") != null
				&& PluginHarness.get(PluginHarness.get("DasuManager", "engine"), "ksession") != null
				&& Boolean.TRUE.equals(PluginHarness.call("edu.melvatix.dasu.measurement.AMCoordinatorV2", "isActive")));
		((StatefulKnowledgeSession) PluginHarness.get(PluginHarness.get("DasuManager", "engine"), "ksession")).addEventListener(w);
		PluginHarness.call("edu.melvatix.dasu.stats.Statistics", "getInstance");
		Field f = PluginHarness.cls("edu.melvatix.dasu.stats.Statistics").getField("reportableFacts");
		// The list is appended before super.add, so a fact is recorded even when the set already
		// holds an equal one.
		f.set(null, new HashSet<Object>() {
			@Override
			public boolean add(Object o) {
				w.reported.add(o);
				return super.add(o);
			}
		});
		return w;
	}

	@Override
	public void objectInserted(ObjectInsertedEvent e) {
		engine.add(e.getObject());
	}

	@Override
	public void objectUpdated(ObjectUpdatedEvent e) {
		engine.add(e.getObject());
	}

	/** The facts of the simple class name in list whose field has the value (any value if field is null). */
	public static List<Object> of(List<Object> list, String type, String field, Object value) throws Exception {
		List<Object> ret = new CopyOnWriteArrayList<Object>();
		for (Object o : list)
			if (o.getClass().getSimpleName().equals(type) && (field == null || String.valueOf(value).equals(String.valueOf(PluginHarness.get(o, field)))))
				ret.add(o);
		return ret;
	}

	/** Waits up to ms for such a fact and returns the first, or null. */
	public static Object await(List<Object> list, String type, String field, Object value, long ms) throws Exception {
		// The waitFor result is ignored; the second lookup returns null on timeout.
		PluginHarness.waitFor(ms, () -> !of(list, type, field, value).isEmpty());
		List<Object> l = of(list, type, field, value);
		return l.isEmpty() ? null : l.get(0);
	}
}
