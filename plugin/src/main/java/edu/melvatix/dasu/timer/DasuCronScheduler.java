package edu.melvatix.dasu.timer;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.drools.FactFireAction;
import edu.melvatix.dasu.measurement.AMCoordinatorV2;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * Runs the registered cron jobs (kept in the persistent data): it wakes every schedulerInterval
 * seconds and fires each job once in every hour and weekday it names, as a FactFireAction of the
 * job's type and command asserted into the rule engine.
 */
public class DasuCronScheduler extends DasuWorker {
	private static DasuCronScheduler self = null;

	private DasuCronScheduler() {
		super("SCHEDULER");
	}

	public static synchronized DasuCronScheduler getInstance() {
		if (self == null)
			self = new DasuCronScheduler();
		return self;
	}

	private Hashtable<String, CronjobEntry> getSchedule() {
		return DasuManager.getPersistentDataManager().getCronjobSchedule();
	}

	public void registerCronJob(CronjobEntry job) {
		LOGGER.info("SCHEDULER: registering cron job " + job);
		getSchedule().put(job.getId(), job);
	}

	public void removeCronJob(CronjobEntry job) {
		LOGGER.info("SCHEDULER: removing cron job " + job.getId());
		getSchedule().remove(job.getId());
	}

	protected int intervalSeconds() {
		return DasuConfiguration.getInstance().getSchedulerInterval();
	}

	/** Fires the jobs due in this hour and weekday that have not run in it yet. */
	protected void runPass() {
		long now = Util.currentGMTTime();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so this maps Sunday to 0 and Saturday to 6.
		int day = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		// Example: 10:37:12 truncates to 10:00:00. Comparing lastRun with this makes a job fire
		// once per hour, however short the interval.
		long hourStart = now - now % 3600000L;
		// A copy is iterated, so jobs may be added or removed during the pass.
		for (CronjobEntry job : new ArrayList<CronjobEntry>(getSchedule().values())) {
			if (job.lastRun != hourStart && job.getHours().contains(hour) && job.getDays().contains(day)) {
				// Marked before asserting, so a failing assert is not retried within the same
				// hour.
				job.lastRun = hourStart;
				LOGGER.info("SCHEDULER: running cron job " + job);
				AMCoordinatorV2.assertToEngine(SourceType.RE,
						new FactFireAction(job.getType().toString(), job.getCommand()));
			}
		}
	}
}
