/*
 * Profiles rule firings in Drools knowledge sessions and the life cycle of probe tasks, and
 * publishes the aggregates to DasuData every 15 seconds. Rule activations are timed from
 * beforeActivationFired to afterActivationFired, keyed by propagation number, in a per-rule
 * RuleProfile. Probe events are recorded twice, under an "ALL <probeType>" ProbeProfile and a
 * "<sourceType> <probeType>" one. Each profile keeps running counts, sliding one-hour and
 * one-minute timestamp lists, and Distribution histograms of durations in seconds. A background
 * thread started by the constructor prunes the windows and writes snapshots under "profiler.rules"
 * and "profiler.probes" until stop ends it.
 */
package edu.melvatix.dasu.profilers;

import edu.melvatix.dasu.DasuData;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.util.ProbeEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.drools.definition.rule.Rule;
import org.drools.event.rule.ActivationCancelledEvent;
import org.drools.event.rule.ActivationCreatedEvent;
import org.drools.event.rule.AfterActivationFiredEvent;
import org.drools.event.rule.AgendaEventListener;
import org.drools.event.rule.AgendaGroupPoppedEvent;
import org.drools.event.rule.AgendaGroupPushedEvent;
import org.drools.event.rule.BeforeActivationFiredEvent;
import org.drools.runtime.StatefulKnowledgeSession;
import org.drools.runtime.rule.Activation;

public class Profiler implements AgendaEventListener, ProbeEventListener {

	private static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");

	/**
	 * Histogram of durations in seconds; with log set, a value's bin is floor(log10(value) /
	 * resolution), so each bin spans a hundredth of a decade.
	 */
	public class Distribution {
		public boolean log = true;
		public double resolution = .01;  // 1 = 1 second; .01 = 10 milisseconds
		public int total = 0;	
		public double sum = 0;
		public double max = 0;
		public HashMap<Integer, Integer> bins = new HashMap<Integer, Integer>();
		public int errors = 0;
		/**
		 * max takes the raw value, but a zero becomes .0001 before binning and summing, since
		 * log10 of zero is negative infinity. Example: 0.25 has log10 -0.602, divided by .01 gives
		 * -60.2, floored to bin -61.
		 */
		public void insert(double val) {
			if (val > max) {
				max = val;
			}
			if (val == 0) {
				val = .0001; // assume .1 ms
			}
			try {
				double initVal = val;
				if (log) {
					val = Math.log10(val);
				}
				val = val / resolution;
				int bin = new Double(Math.floor(val)).intValue();
				if (!bins.containsKey(bin)) {
					bins.put(bin, 0);
				}
				bins.put(bin, bins.get(bin) + 1);
				total++;
				sum += initVal;
			} catch (Exception e) {
				errors++;
			}
		}

		/**
		 * Walks bins in ascending order, maps each back to x = 10^(bin*resolution) and emits the
		 * cumulative percentage; the extra first point at 0.99x with 0% starts the curve at zero.
		 * Example: bins {-61:1, -30:3} give (0.243,0), (0.245,25), (0.501,100); no bins give an
		 * empty list.
		 */
		public ArrayList<ArrayList<Double>> cdf() {
			ArrayList<ArrayList<Double>> result = new ArrayList<ArrayList<Double>>();
			ArrayList<Integer> xs = new ArrayList<Integer>(bins.keySet());
			Collections.sort(xs);	
			int soFar = 0;
			for (int bin : xs) {
				double x = new Integer(bin).doubleValue();
				x *= resolution;
				if (log) {
					x = Math.pow(10, x);
				}
				if (soFar == 0) {
					ArrayList<Double> point = new ArrayList<Double>(); // added to start line at 0
					point.add(.99 * x);
					point.add(0d);
					result.add(point);
				}
				soFar += bins.get(bin);
				double frac = (double)soFar / (double)total * 100;  
				ArrayList<Double> point = new ArrayList<Double>();
				point.add(x);
				point.add(frac);
				result.add(point);
			}
			return result;
		}

		/**
		 * Mirror of cdf: starts at 100% just left of the smallest bin and subtracts each bin's
		 * count down to 0%; the same example gives (0.243,100), (0.245,75), (0.501,0).
		 */
		public ArrayList<ArrayList<Double>> ccdf() {
			ArrayList<ArrayList<Double>> result = new ArrayList<ArrayList<Double>>();
			ArrayList<Integer> xs = new ArrayList<Integer>(bins.keySet());
			Collections.sort(xs);	
			int soFar = total;
			for (int bin : xs) {
				double x = new Integer(bin).doubleValue();
				x *= resolution;
				if (log) {
					x = Math.pow(10, x);
				}
				if (soFar == total) {
					ArrayList<Double> point = new ArrayList<Double>(); // added to start line at 100
					point.add(.99 * x);
					point.add(100d);
					result.add(point);
				}
				soFar -= bins.get(bin);
				double frac = (double)soFar / (double)total * 100;  
				ArrayList<Double> point = new ArrayList<Double>();
				point.add(x);
				point.add(frac);
				result.add(point);
			}
			return result;
		}

		/**
		 * Mean of inserted values, where zeros count as .0001, or 0 when nothing was inserted.
		 */
		public double avg() {
			if (total == 0) {
				return 0;
			}
			return sum / total;
		}

		public double max() {
			return max;
		}
	}

	/**
	 * Holds total activations ever, activation timestamps for the last hour and minute (trimmed by
	 * update), start times of running activations keyed by propagation number, and completed
	 * durations.
	 */
	public class RuleProfile {
		public Rule rule;
		public int total = 0;
		public ArrayList<Long> hourly = new ArrayList<Long>();
		public ArrayList<Long> minutely = new ArrayList<Long>();
		public HashMap<Long, Long> active = new HashMap<Long, Long>();
		public Distribution durations;

		public RuleProfile(Rule rule) {
			durations = new Distribution();
			this.rule = rule;
		}

		public void update() {
			Profiler.update(hourly, 60 * 60 * 1000);
			Profiler.update(minutely, 60 * 1000);
		}

		public void logActivate(long id) {
			long now = System.currentTimeMillis();
			active.put(id, now);
			total++;
			hourly.add(now);
			minutely.add(now);
		}

		public void logFinished(long id) {
			long now = System.currentTimeMillis();
			// A finish without a recorded start is ignored; latency goes from milliseconds to
			// seconds.
			if (!active.containsKey(id)) {
				return;
			}
			long start = active.remove(id);
			long latency = now - start;
			durations.insert(latency / 1000.0);
		}
	}


	/**
	 * Sorts the timestamps and drops those older than limit from the front, so the size is the
	 * count inside the window. Example: limit 60000, now 100000, times [30000, 50000] removes
	 * 30000 (70000 old) and keeps 50000.
	 */
	private static void update(ArrayList<Long> times, long limit) {
		long now = System.currentTimeMillis();
		Collections.sort(times);
		while ((times.size() > 0) && (now - times.get(0) > limit) ) {
			times.remove(0);
		}
	}

	/**
	 * queued counts addresses rather than tasks; active holds each task's queue time, remaining
	 * its unfinished count, and activeSub each scheduled subtask's start keyed by (task id,
	 * subtask id).
	 */
	public class ProbeProfile {
		public int queued = 0;
		public int scheduled = 0;
		public int finished = 0;
		public int denied = 0;

		public ArrayList<Long> qHourly = new ArrayList<Long>();
		public ArrayList<Long> qMinutely = new ArrayList<Long>();

		public ArrayList<Long> sHourly = new ArrayList<Long>();
		public ArrayList<Long> sMinutely = new ArrayList<Long>();

		public ArrayList<Long> fHourly = new ArrayList<Long>();
		public ArrayList<Long> fMinutely = new ArrayList<Long>();

		public ArrayList<Long> dHourly = new ArrayList<Long>();
		public ArrayList<Long> dMinutely = new ArrayList<Long>();

		public HashMap<Long, Long> active = new HashMap<Long, Long>();
		public HashMap<Long, Integer> remaining = new HashMap<Long, Integer>();
		public HashMap<Pair, Long> activeSub = new HashMap<Pair, Long>();

		public Distribution totalDurations;

		public Distribution queueDurations;
		public Distribution runDurations;

		/**
		 * equals compares both ids and hashCode is their product cast to int, so equal pairs hash
		 * alike while, for instance, (2,3) and (3,2) merely collide.
		 */
		public class Pair {
			long pt = 0;
			long pst = 0;
			public Pair(long pt, long pst) {
				this.pt = pt;
				this.pst = pst;
			}

			public boolean equals(Object o) {
				if (!(o instanceof Pair)) {
					return false;
				}
				Pair p = (Pair)o;
				if ((p.pt == this.pt) && (p.pst == this.pst)) {
					return true;
				}
				return false;
			}

			public int hashCode() {
				return (int)(pt * pst);
			}

			public String toString() {
				return "<" + pt + "," + pst + ">";
			}
		}

		public ProbeProfile() {
			totalDurations = new Distribution();
			queueDurations = new Distribution();
			runDurations = new Distribution();
		}

		public void update() {
			Profiler.update(qHourly, 60 * 60 * 1000);
			Profiler.update(qMinutely, 60 * 1000);

			Profiler.update(sHourly, 60 * 60 * 1000);
			Profiler.update(sMinutely, 60 * 1000);
			
			Profiler.update(fHourly, 60 * 60 * 1000);
			Profiler.update(fMinutely, 60 * 1000);

			Profiler.update(dHourly, 60 * 60 * 1000);
			Profiler.update(dMinutely, 60 * 1000);
		}

		/**
		 * Each address in the task adds one timestamp to each queue window, matching the rise in
		 * queued.
		 */
		public void logQueued(ProbeTask pt) {
			long now = System.currentTimeMillis();
			active.put(pt.id, now);
			remaining.put(pt.id, pt.ipsToProbe.size());
			queued += pt.ipsToProbe.size();

			for (int i = 0; i < pt.ipsToProbe.size(); i++) {
				qHourly.add(now);
				qMinutely.add(now);
			}
		}

		/**
		 * Scheduling the same pair again overwrites its start time; the repeat is only logged when
		 * debugging.
		 */
		public void logScheduled(long pt, long pst) {
			if (activeSub.containsKey(new Pair(pt, pst))) {
				if (Main.DEBUG) {
					LOGGER.info("PROFILER: *****************\n\n\n\nALREADY IN THE LOG OVERRIDEINGG\n\n\n\n*******************!!! "+pt+" "+pst);
				}
			}

			activeSub.put(new Pair(pt, pst), System.currentTimeMillis());
			
			scheduled++;
			long now = System.currentTimeMillis();
			sHourly.add(now);
			sMinutely.add(now);
		}

		/**
		 * Needs an earlier logQueued for the task and logScheduled for the pair, as a missing
		 * entry unboxes null and throws NullPointerException. Durations in seconds: total from
		 * queueing, run from scheduling, queue between them; e.g. queued 1000, scheduled 4000, now
		 * 9000 gives 8, 5 and 3.
		 */
		public void logFinished(long pt, long pst) {
			long now = System.currentTimeMillis();
			long queueTime = active.get(pt);
			long scheduledTime = activeSub.remove(new Pair(pt, pst));

			totalDurations.insert((now - queueTime) / 1000.0);

			runDurations.insert((now - scheduledTime) / 1000.0);

			queueDurations.insert((scheduledTime - queueTime) / 1000.0);

			// The task's queue time stays in active until its remaining count reaches zero, so
			// later subtasks measure from the same start.
			int count = remaining.remove(pt) - 1;
			if (count == 0) {
				active.remove(pt);
			} else {
				remaining.put(pt, count);
			}

			finished++;
			fHourly.add(now);
			fMinutely.add(now);
		}

		public void logDenied() {
			long now = System.currentTimeMillis();
			denied++;
			dHourly.add(now);
			dMinutely.add(now);
		}
	}

	/**
	 * Both maps are guarded by locking rules.
	 */
	public HashMap<Rule, RuleProfile> rules = new HashMap<Rule, RuleProfile>();
	public HashMap<String, ProbeProfile> probes = new HashMap<String, ProbeProfile>();

	private boolean run = true;
	private Thread updater;
	/**
	 * Pause between snapshots, in milliseconds.
	 */
	private long interval = 15 * 1000;
	public Profiler() {
		// Flush aggregated data to map every 15 seconds
		updater = new Thread() {
			@Override
			public void run() {
				try {
					while (run) {
						// The agenda and probe callbacks lock on the same map, so rule and probe
						// profiles do not change while the snapshot is built.
						synchronized (rules) {
							HashMap<String, ArrayList<Object>> data = new HashMap<String, ArrayList<Object>>();

							for (Map.Entry<Rule, RuleProfile> e : rules.entrySet()) {
								// Trimming first makes the hourly and minutely sizes below count
								// only the last hour and minute.
								e.getValue().update();
								Rule r = e.getKey();
								RuleProfile p = e.getValue();

								String key = r.getPackageName() + "/" + r.getName();

								// Value order per rule: total, last-hour count, last-minute count,
								// duration CCDF, mean, max.
								ArrayList<Object> vals = new ArrayList<Object>();
								vals.add(p.total);
								vals.add(p.hourly.size());
								vals.add(p.minutely.size());
								vals.add(p.durations.ccdf());
								vals.add(p.durations.avg());
								vals.add(p.durations.max());
								data.put(key, vals);
							}

							DasuData.getInstance().update("profiler.rules", data);

							data = new HashMap<String, ArrayList<Object>>();

							for (Map.Entry<String, ProbeProfile> e : probes.entrySet()) {
								e.getValue().update();
								ProbeProfile p = e.getValue();

								String key = e.getKey();

								// Value order: running subtasks; total, hourly and minutely counts
								// for queued, scheduled, finished and denied; total, queue and run
								// CCDFs; then mean and max for queue, run and total durations.
								ArrayList<Object> vals = new ArrayList<Object>();
								vals.add(p.activeSub.size());
								vals.add(p.queued);
								vals.add(p.qHourly.size());
								vals.add(p.qMinutely.size());

								vals.add(p.scheduled);
								vals.add(p.sHourly.size());
								vals.add(p.sMinutely.size());

								vals.add(p.finished);
								vals.add(p.fHourly.size());
								vals.add(p.fMinutely.size());

								vals.add(p.denied);
								vals.add(p.dHourly.size());
								vals.add(p.dMinutely.size());

								vals.add(p.totalDurations.ccdf());
								vals.add(p.queueDurations.ccdf());
								vals.add(p.runDurations.ccdf());

								vals.add(p.queueDurations.avg());
								vals.add(p.queueDurations.max());
								vals.add(p.runDurations.avg());
								vals.add(p.runDurations.max());
								vals.add(p.totalDurations.avg());
								vals.add(p.totalDurations.max());

								data.put(key, vals);
							}

							DasuData.getInstance().update("profiler.probes", data);
						}
						// Sleeping outside the lock lets callbacks proceed meanwhile; the
						// interrupt from stop ends the sleep and the loop through the catch below.
						Thread.sleep(interval);
					}
				} catch (InterruptedException e) {}
			}
		};

		updater.setName("Dasu::Profiler");
		updater.start();
	}

	/**
	 * Clears the loop flag and interrupts, so a sleeping updater exits at once rather than after
	 * its pause.
	 */
	public void stop () {
		LOGGER.info("STOP: stopping Profiler...");
		run = false;
		if (updater.isAlive()) {
			updater.interrupt();
		}
	}

	/**
	 * Registers for agenda events; several sessions can feed the same maps.
	 */
	public void addEngine(StatefulKnowledgeSession ksession) {
		ksession.addEventListener(this);
	}

	@Override
	public void afterActivationFired(AfterActivationFiredEvent event) {
		Activation activation = event.getActivation();
		long id = activation.getPropagationContext().getPropagationNumber();
		Rule r = activation.getRule();

		synchronized (rules) {
			if (!rules.containsKey(r)) {
				rules.put(r, new RuleProfile(r));
			}
			rules.get(r).logFinished(id);
		}
	}

	@Override
	public void activationCancelled(ActivationCancelledEvent arg0) {}

	@Override
	public void activationCreated(ActivationCreatedEvent arg0) {}

	@Override
	public void beforeActivationFired(BeforeActivationFiredEvent event) {
		Activation activation = event.getActivation();
		long id = activation.getPropagationContext().getPropagationNumber();
		Rule r = activation.getRule();
		synchronized (rules) {
			if (!rules.containsKey(r)) {
				rules.put(r, new RuleProfile(r));
			}
			rules.get(r).logActivate(id);
		}

	}

	@Override
	public void agendaGroupPopped(AgendaGroupPoppedEvent arg0) {}

	@Override
	public void agendaGroupPushed(AgendaGroupPushedEvent arg0) {}

	@Override
	public void probeQueued(ProbeTask pt) {
		synchronized (rules) {
			for (String pp : getProbeProfiles(pt)) {
				if (!probes.containsKey(pp)) {
					probes.put(pp, new ProbeProfile());
				}
				probes.get(pp).logQueued(pt);
			}
		}
	}

	@Override
	public void probeScheduled(ProbeTask.ProbeSubTask pst) {
		synchronized (rules) {
			for (String pp : getProbeProfiles(pst.parent)) {
				if (!probes.containsKey(pp)) {
					probes.put(pp, new ProbeProfile());
				}
				probes.get(pp).logScheduled(pst.parent.id, pst.id);
			}
		}

	}

	@Override
	public void probeCompleted(ProbeTask.ProbeSubTask pst) {
		synchronized (rules) {
			for (String pp : getProbeProfiles(pst.parent)) {
				if (!probes.containsKey(pp)) {
					probes.put(pp, new ProbeProfile());
				}
				probes.get(pp).logFinished(pst.parent.id, pst.id);
			}
		}

	}

	@Override
	public void probeDenied(ProbeTask pt) {
		synchronized (rules) {
			for (String pp : getProbeProfiles(pt)) {
				if (!probes.containsKey(pp)) {
					probes.put(pp, new ProbeProfile());
				}
				probes.get(pp).logDenied();
			}
		}

	}

	/**
	 * Example: probe type X from source Y gives the keys "ALL X" and "Y X".
	 */
	private ArrayList<String> getProbeProfiles(ProbeTask pt) {
		ArrayList<String> pps = new ArrayList<String>();
		pps.add("ALL " + pt.probeType.toString());
		pps.add(pt.sourceType.toString() + " " + pt.probeType.toString());
		return pps;
	}
}
