package edu.melvatix.dasu.dynamic.measurement;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.dynamic.drools.FactTraceResult;
import edu.melvatix.dasu.measurement.TraceEntry;
import edu.melvatix.dasu.measurement.tasks.ProbeTask.ProbeSubTask;
import edu.melvatix.dasu.util.Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Worker thread that runs the system's traceroute to each queued address and publishes the hops as
 * a FactTraceResult. Low-priority tasks (peer traceroutes) wait behind the others and are dropped
 * when traceroutes are switched off.
 */
public class DasuTracerouteModule extends DasuQueuedProbeModule<FactTraceResult> {
	private ArrayList<ProbeSubTask> lowPriorityList = new ArrayList<ProbeSubTask>();

	public DasuTracerouteModule() {
		super("DasuTracerouteModule");
	}

	@Override
	protected ProbeSubTask nextTask() {
		ProbeSubTask pst = super.nextTask();
		// A low-priority task is handed out only when the inherited queue gives nothing, so peer
		// traceroutes never overtake other work.
		return pst != null || lowPriorityList.isEmpty() ? pst : lowPriorityList.remove(0);
	}

	/** Queues behind all other tasks; dropped when traceroutes are switched off. */
	public void probeWithLowPriority(ProbeSubTask pst) {
		// A null task, or any task arriving while traceroutes are switched off, is dropped without
		// notice.
		if (pst != null && DasuConfiguration.getInstance().isDoTraceroute()) {
			synchronized (toDoList) {
				lowPriorityList.add(pst);
				toDoList.notifyAll();
			}
		}
	}

	@Override
	protected Object probeIp(ProbeSubTask pst) {
		if (!isActive()) {
			return null;
		}
		long timestamp = Util.currentGMTTime();
		List<TraceEntry> entries = new ArrayList<TraceEntry>();
		try {
			// -n skips reverse lookups and -q 3 sends three probes per hop. stderr is merged into
			// stdout, so error text goes through parseHop, where it is discarded because it does
			// not start with a hop number.
			Process p = new ProcessBuilder("traceroute", "-n", "-q", "3", pst.ipAddress).redirectErrorStream(true).start();
			// After a timeout the process is killed, but whatever it printed so far is still
			// parsed.
			if (!p.waitFor(DasuConfiguration.getInstance().getTracerouteTimeout(), TimeUnit.SECONDS)) {
				LOGGER.info("TRACEROUTE: timeout: " + pst.ipAddress);
				p.destroyForcibly();
			}
			BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
			for (String line; (line = r.readLine()) != null;) {
				TraceEntry te = parseHop(line);
				if (te != null)
					entries.add(te);
			}
			r.close();
		} catch (Exception e) {
			LOGGER.info("TRACEROUTE: ERROR: " + pst.ipAddress + " " + e);
		}
		// A result is reported even after an error or timeout, possibly with no hops.
		FactTraceResult ret = new FactTraceResult(getIp(), pst.ipAddress, entries, timestamp, pst.taskId == null ? -1 : pst.taskId);
		ret.setTarget(pst.target);
		reportProbeResult(ret);
		return ret;
	}

	/**
	 * Reads one hop line such as " 3  10.0.0.1  1.2 ms 10.0.0.2  1.4 ms  *": rtt per probe (-1 for
	 * "*"), distinct routers in order; a hop where none answered gets router "*".
	 */
	static TraceEntry parseHop(String line) {
		// Header and blank lines fail the hop-number test and give null.
		List<String> tok = new ArrayList<String>(Arrays.asList(line.trim().split("\\s+")));
		if (tok.isEmpty() || !tok.get(0).matches("\\d+"))
			return null;
		TraceEntry te = new TraceEntry();
		int probe = 0;
		// Stops once every rtt slot is filled. A number followed by "ms" is one probe's rtt and
		// consumes two tokens. Annotations starting with "!" are skipped, and routers are capped
		// at the array size with duplicates dropped.
		for (int i = 1; i < tok.size() && probe < te.rtt.length; i++) {
			String t = tok.get(i);
			if (t.equals("*")) {
				probe++;
			} else if (i + 1 < tok.size() && tok.get(i + 1).equals("ms")) {
				te.rtt[probe++] = Float.valueOf(t);
				i++;
			} else if (!t.startsWith("!") && te.numRouters < te.router.length && !Arrays.asList(te.router).contains(t)) {
				te.router[te.numRouters++] = t;
			}
		}
		if (te.numRouters == 0)
			te.router[0] = "*";
		return te;
	}

	@Override
	protected String resultKey(FactTraceResult result) {
		return result.dest;
	}
}
