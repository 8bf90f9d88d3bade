/*
 * Starts the plug-in, watches the main rule session for inserted FactFireAction facts, registers
 * two cron jobs through AMCoordinatorV2 and restarts the scheduler with a 1 s interval. The job
 * for every hour must fire exactly once, while the job for the hour 12 away from the current GMT
 * hour must not fire. The listener is attached before the jobs are added, and the interval is
 * changed before the scheduler thread starts again.
 */
package edu.melvatix.dasu.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.drools.event.rule.ObjectInsertedEvent;
import org.drools.event.rule.ObjectRetractedEvent;
import org.drools.event.rule.ObjectUpdatedEvent;
import org.drools.event.rule.WorkingMemoryEventListener;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;

import edu.melvatix.dasu.PluginHarness;

/** Cron jobs registered through the coordinator's API run as FactFireActions in the main rule engine, once in each matching hour. */
public class DasuCronSchedulerTest {
	@AfterClass
	public static void end() {
		PluginHarness.stop();
	}

	@Test
	public void registeredJobRunsOnceInItsHours() throws Exception {
		PluginHarness.start();
		PluginHarness.awaitInitialized();
		List<String> fired = Collections.synchronizedList(new ArrayList<>());
		Object session = PluginHarness.get(PluginHarness.get("edu.melvatix.dasu.DasuManager", "engine"), "ksession");
		PluginHarness.call(session, "addEventListener", new WorkingMemoryEventListener() {
			public void objectInserted(ObjectInsertedEvent e) {
				Object o = e.getObject();
				// Facts are matched by simple class name, and their action is read reflectively
				// through action().
				if (o.getClass().getSimpleName().equals("FactFireAction")) fired.add(action(o));
			}
			public void objectUpdated(ObjectUpdatedEvent e) {}
			public void objectRetracted(ObjectRetractedEvent e) {}
		});
		String amc = "edu.melvatix.dasu.measurement.AMCoordinatorV2";
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis((Long) PluginHarness.call("edu.melvatix.dasu.util.Util", "currentGMTTime"));
		// Current GMT hour 3 gives 15 and hour 20 gives 8, so this hour never matches the current
		// one while the test runs in the same hour.
		int other = (c.get(Calendar.HOUR_OF_DAY) + 12) % 24;
		// -1 in the hour array means every hour, as the 24-entry hour set checked below shows.
		PluginHarness.call(amc, "addCronJob", "w3-every", new Integer[] { -1 }, new Integer[] { -1 }, "w3 every hour");
		PluginHarness.call(amc, "addCronJob", "w3-other", new Integer[] { other }, new Integer[] { -1 }, "w3 other hour");
		Map<?, ?> schedule = (Map<?, ?>) PluginHarness.call(PluginHarness.call("edu.melvatix.dasu.DasuManager", "getPersistentDataManager"), "getCronjobSchedule");
		assertTrue(schedule.containsKey("w3-every") && schedule.containsKey("w3-other"));
		assertEquals(24, ((java.util.Set<?>) PluginHarness.call(schedule.get("w3-every"), "getHours")).size());

		// a 1 s interval (dasu.schedulerInterval), taken up when the scheduler is started again as DasuManager starts it
		PluginHarness.call(PluginHarness.call("edu.melvatix.dasu.DasuConfiguration", "getInstance"), "updatePropertiesJson", new JSONObject("{\"dasu.schedulerInterval\":1}"));
		Object scheduler = PluginHarness.call("edu.melvatix.dasu.timer.DasuCronScheduler", "getInstance");
		// The scheduler is stopped and run again on a new thread so it takes up the 1 s interval
		// set just above.
		PluginHarness.call(scheduler, "stop");
		PluginHarness.pi.getUtilities().createThread("DasuCronScheduler", (Runnable) scheduler);
		assertTrue(PluginHarness.waitFor(10000, () -> fired.contains("w3 every hour")));
		// 2.5 s spans two more 1 s intervals, so a second run within the same hour would show up
		// as a count of 2.
		Thread.sleep(2500);
		assertEquals(1, Collections.frequency(fired, "w3 every hour"));
		assertTrue(!fired.contains("w3 other hour"));
	}

	/**
	 * Returns null when the field cannot be read, so the listener never throws inside the rule
	 * session.
	 */
	private static String action(Object fact) {
		try {
			return (String) PluginHarness.get(fact, "action");
		} catch (Exception e) {
			return null;
		}
	}
}
