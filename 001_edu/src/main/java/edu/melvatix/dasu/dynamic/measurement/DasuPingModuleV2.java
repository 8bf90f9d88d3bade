package edu.melvatix.dasu.dynamic.measurement;

import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.dynamic.drools.FactPingProbeResult;
import edu.melvatix.dasu.measurement.DasuProbeModule;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.tasks.ProbeTask.ProbeSubTask;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.util.Pair;
import edu.melvatix.dasu.util.PingManager;
import edu.melvatix.dasu.util.Util;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Queues ping sub-tasks and pings each address, collecting the results.
 */
public class DasuPingModuleV2 extends DasuProbeModule<FactPingProbeResult> {
	
	public Hashtable<Long, FactPingProbeResult> pingResultTable;

	private ArrayList<ProbeSubTask> toDoIpList = new ArrayList<ProbeSubTask>();

	private static DasuPingModuleV2 self;

	public DasuPingModuleV2() {
		super("DasuPingModule", 1.0f);

		pi = Main.getPluginInterface();

		pingResultTable = new Hashtable<Long, FactPingProbeResult>();
		
		active=true;
	}
	
	public static synchronized DasuPingModuleV2 getInstance() {
		if (DasuPingModuleV2.self == null) {
			DasuPingModuleV2.self = new DasuPingModuleV2();
			DasuPingModuleV2.self.setDaemon(true);
		} else {
			return self;
		}

		return DasuPingModuleV2.self;
	}


	public void run() {
		while ((Main.isShuttingDown() == false) && isActive()) {
			ProbeSubTask pst = null;
			synchronized (toDoIpList) {
				while ((toDoIpList.size() == 0)
						&& ((Main.isShuttingDown() == false))) {
					try {
						toDoIpList.wait(sleepInterval * 1000);
					} catch (InterruptedException e) {
						setActive(false);
						LOGGER.info("STOP: Adios...");
						return;
					}
				}

				if (toDoIpList.size() > 0) {
					pst = (ProbeSubTask) toDoIpList.remove(0);
					LOGGER.info("Ping server "+ pst.ipAddress);
				}
			}

			if (pst != null) {
				// An invalid address is never pinged. It gets a result with rtt -1 that is queued
				// straight away, so the caller still gets an answer.
				if (Util.isValidIp(pst.ipAddress)) {
					probeIp(pst);
				} else {
					FactPingProbeResult fppr = new FactPingProbeResult(
							pst.ipAddress, -1);
					fppr.setTarget(pst.target);
					fppr.setPst(pst);
					this.updatePingResultQueue(fppr);
				}

				// The pause after each sub-task also applies to invalid addresses and to pings
				// whose results are still pending.
				if (yieldInterval != -1)
			    	try {
						sleep(yieldInterval);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			}
		}
		LOGGER.info("STOP: Adios...");
	}

	@Override
	public void probeAll(ProbeTask pt) {
		if (null == pt) {
			return;
		}

		synchronized (toDoIpList) {
			for (ProbeSubTask pst : pt.getSubTasks()) {
				toDoIpList.add(pst);
			}
			toDoIpList.notifyAll();
		}
	}

	@Override
	public void probeWithPriority(ProbeSubTask pst) {
		if (null == pst) {
			return;
		}
		synchronized (toDoIpList) {
			toDoIpList.add(pst);
			toDoIpList.notifyAll();
		}
	}

	@Override
	public void probe(ProbeSubTask pst) {
		if (null == pst) {
			return;
		}

		synchronized (toDoIpList) {
			toDoIpList.add(pst);
			toDoIpList.notifyAll();
		}
	}

	/**
	 * Always returns null, because the ping result arrives later through the callback.
	 */
	protected Object probeIp(final ProbeSubTask pst) {
		if (!isActive()) {
			return null;
		}
		
		PingManager.getInstance().doPing(pst.ipAddress, pi,
				new Util.PingResponse() {
					public void response(double rtt) {
						FactPingProbeResult fppr = new FactPingProbeResult(
								pst.ipAddress, rtt);
						fppr.setTarget(pst.target);
						fppr.setPst(pst);
						// A negative rtt means the ping failed. It is still queued but not
						// reported.
						if (rtt >= 0) {
							reportProbeResult(fppr);
						}
						updatePingResultQueue(fppr);
						// put the address into a queue so that Statistics can
						// request data on this address
						Statistics.getInstance().addPeerForLookup(pst.ipAddress);
					}
				});
		// results are delivered asynchronously through the callback
		return null;
	}

	private void updatePingResultQueue(FactPingProbeResult fppr) {
		// Results are keyed by their own id, not by generateId.
		pingResultTable.put(fppr.getId(), fppr);
		updateResultQueue(fppr, fppr.getProbeType(), fppr.getId());
	}

	public void stopModule() {
		LOGGER.info("STOP: stopping DasuPingModule...");
		setActive(false);
		synchronized (toDoIpList) {
			toDoIpList.notify();
		}
		// Clearing the singleton lets getInstance build a new module, since a stopped thread
		// cannot be started again.
		DasuPingModuleV2.self = null;
	}
	 
	@Override
	public Pair<String, FactTemplate> proccessResult(long eventId) {
		FactPingProbeResult pingResult = this.pingResultTable.remove(eventId);
		return new Pair<String, FactTemplate>(pingResult.getIp(), pingResult);
	}

}
