package edu.melvatix.dasu.dynamic.measurement;

import edu.melvatix.cs.aqualab.Cattle.json.JSONObject;
import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.dynamic.drools.FactNdtProbeResult;
import edu.melvatix.dasu.measurement.DasuProbeModule;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.tasks.ProbeTask.ProbeSubTask;
import edu.melvatix.dasu.netstat.NetstatBWStats;
import edu.melvatix.dasu.netstat.NetstatBanwidthPerformer;
import edu.melvatix.dasu.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

public class DasuNdtModule extends DasuProbeModule<FactNdtProbeResult> {

	public Hashtable<Long, FactNdtProbeResult> ndtResultTable;

	private ArrayList<ProbeSubTask> toDoServerList = new ArrayList<ProbeSubTask>();

	private static DasuNdtModule self;
	
	protected static Tcpbw100 ndtTest = new Tcpbw100();
	
	// the list from which the servers for testing are chosen
	private static LinkedList<String> servers = new LinkedList<String>();

	
	public DasuNdtModule() {
		super("DasuNdtModule", 1.0f);
		pi = Main.getPluginInterface();

		ndtResultTable = new Hashtable<Long, FactNdtProbeResult>();
		active = true;
	}

	/**
	 * Fills the shared server pool once, from the configuration service. A fetch failure is
	 * ignored and leaves the pool empty. A key whose value cannot be read as a string is skipped.
	 */
	public void loadServerList() {
		if (servers.size() > 0) {
			return;
		}
		JSONObject json = null;
		try {
			json = DasuManager
					.getInstance()
					.getConfigService()
					.GETData(
							"/data/dasu/dynamic/ndt.php"
									+ DasuConfiguration.getInstance()
											.getResourceScriptRequest());

		} catch (Exception e) {
		}
		if (json != null) {
			synchronized (servers) {
				Iterator<String> iter = json.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					try {
						servers.add(json.getString(key));
					} catch (Exception e) {
						LOGGER.info("NDT: " + e.getMessage());
					}
				}
				LOGGER.info("NDT: " + servers);
			}
		}
	}

	public static synchronized DasuNdtModule getInstance() {
		if (self == null) {
			self = new DasuNdtModule();
			self.setDaemon(true);
		}
		return self;
	}

	public void run() {
		// loadServerList locks servers again, which is allowed because the lock is reentrant.
		synchronized (servers) {
			loadServerList();
		}
		while ((Main.isShuttingDown() == false) && isActive()) {
			ProbeSubTask pst = null;
			synchronized (toDoServerList) {
				while (toDoServerList.size() == 0
						&& Main.isShuttingDown() == false) {
					try {
						toDoServerList.wait(sleepInterval * 1000);
					} catch (InterruptedException e) {
						setActive(false);
						LOGGER.info("STOP: Adios...");
						return;
					}
				}

				if (toDoServerList.size() > 0) {
					pst = toDoServerList.remove(0);
				}
			}

			if (pst != null) {
				// A dequeued sub-task waits here while the module is paused, checking every
				// pauseInterval seconds.
				while (isPause() && isActive()) {
					try {
						Thread.sleep(pauseInterval * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				Object ret = probeIp(pst);
				if (ret != null) {
					FactNdtProbeResult result = (FactNdtProbeResult) ret;
					result.setPst(pst);
					this.updateNdtResultQueue(result);

					if (yieldInterval != -1)
						try {
							sleep(yieldInterval);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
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

		synchronized (toDoServerList) {
			for (ProbeSubTask pst : pt.getSubTasks()) {
				// An empty address means "pick a server from the pool" later, in probeIp.
				if (null == pst.ipAddress) {
					pst.ipAddress = "";
				}
				toDoServerList.add(pst);
			}
			toDoServerList.notifyAll();
		}
	}

	@Override
	public void probeWithPriority(ProbeSubTask pst) {
		if (null == pst.ipAddress) {
			pst.ipAddress = "";
		}
		synchronized (toDoServerList) {
			toDoServerList.add(pst);
			toDoServerList.notifyAll();
		}
	}

	@Override
	public void probe(ProbeSubTask pst) {
		if (null == pst) {
			return;
		}
		if (null == pst.ipAddress) {
			pst.ipAddress = "";
		}

		synchronized (toDoServerList) {
			toDoServerList.add(pst);
			toDoServerList.notifyAll();
		}
	}

	protected String getServerFromList() {
		// A server is picked at random so repeated tests spread over the pool. Failed servers are
		// dropped from the pool in updateNdtResultQueue.
		synchronized (servers) {
			Random rand = new Random();
			if (servers.size() == 0) {
				loadServerList();
			}
			if (servers.size() == 0) {
				// Fallback used when the pool is still empty after a reload attempt.
				return "ndt.iupui.donar.measurement-lab.org";
			}
			return servers.get(rand.nextInt(servers.size()));
		}
	}

	protected Object probeIp(ProbeSubTask pst) {
		if (!isActive()) {
			return null;
		}

		// The requested address, empty when none was given, is kept as requestedServer.
		// proccessResult keys the result by it rather than by the chosen server.
		String origAddress = pst.ipAddress;
		if (pst.ipAddress.equals("")) {
			pst.ipAddress = getServerFromList();
		}

		FactNdtProbeResult ret = new FactNdtProbeResult(pst.parent.probeType);
		ret.setTarget(pst.target);
		ret.setPst(pst);
		ret.requestedServer = origAddress;

		// A netstat sampler runs for the length of the test. The first and last recorded sample
		// times bound the window used for the 95th-percentile rates below.
		NetstatBanwidthPerformer nbp = new NetstatBanwidthPerformer(
				Main.getInterfaceName(), "ndt netstat");
		nbp.loop(1000);
		Long timeBefore = NetstatBWStats.getInstance().getMostRecent().timeRecorded;
		LOGGER.info("NDT: NETSTAT BEFORE: "+NetstatBWStats.getInstance());
		

		try {
			HashMap<String, Object> map = ndtTest.dottcp(pst.ipAddress);
			// Each key in the returned map must name a public field of FactNdtProbeResult. An
			// unknown key throws, marks the result failed and leaves the remaining keys unset.
			for (String key : map.keySet()) {
				ret.getClass().getField(key).set(ret, map.get(key));
			}
			ret.interfaceName = Main.getInterfaceName();
			// Both the success path and the IOException path pause 5 s before the sampler is
			// cancelled.
			Thread.sleep(5000);
		} catch (IOException e) {
			LOGGER.info("NDT: ERROR: " + e.getMessage());

			try {
				Thread.sleep(5000);
			} catch (InterruptedException e1) {
				LOGGER.info("NDT: ERROR: " + e1.getMessage());
			}
			ret.failed = true;
		} catch (Exception e) {
			LOGGER.info("NDT: ERROR: " + e.getMessage());
			ret.failed = true;
		}
		nbp.cancelTimer();
		Long timeAfter = NetstatBWStats.getInstance().getMostRecent().timeRecorded;
		ret.c2sRateNetstat = NetstatBWStats.getInstance()
				.getPercentileUploadBetween(timeBefore, timeAfter, 95) / 1000d;
		ret.s2cRateNetstat = NetstatBWStats.getInstance()
				.getPercentileDownloadBetween(timeBefore, timeAfter, 95) / 1000d;

		reportProbeResult(ret);

		StringBuilder sb = new StringBuilder();
		sb.append("NDT: RESULT: " + "timeBefore: " + timeBefore
				+ " timeAfter: " + timeAfter + "\n");
		sb.append("NDT: " + "ndt received:" + ret.getS2cRate() + "\n");
		sb.append("NDT: " + "Netstat 95th received:"
				+ ret.getS2cRateNetstat() + "\n");
		sb.append("NDT: "
				+ "Netstat max received: "
				+ NetstatBWStats.getInstance()
						.getFastestDownloadBetween(timeBefore, timeAfter)
						/ 1000d + "\n");
		sb.append("NDT: " + "ndt sent:" + ret.getC2sRate() + "\n");
		sb.append("NDT: " + "Netstat 95th sent:" + ret.getC2sRateNetstat() + "\n");
		sb.append("NDT: "
				+ "Netstat max sent: "
				+ NetstatBWStats.getInstance()
						.getFastestUploadBetween(timeBefore, timeAfter)
						/ 1000d + "\n");
		sb.append("NDT: " + "message: " + ret.errorMsg + "\n");
		sb.append("NDT: "+"NETSTAT AFTER: "+NetstatBWStats.getInstance()+"\n");
		LOGGER.info(sb.toString());

		// A non-null error message counts as a failure. That flag is set after reportProbeResult
		// has run.
		if (ret.getErrorMsg() != null) {
			ret.failed = true;
		}

		return ret;
	}

	private void updateNdtResultQueue(FactNdtProbeResult result) {
		Long id = this.generateId();
		ndtResultTable.put(id, result);
		updateResultQueue(result, result.getProbeType(), id);

		synchronized (servers) {
			// A failed server is removed so getServerFromList does not choose it again.
			if (result.failed && servers.contains(result.server)) {
				servers.remove(result.server);
			}
		}
	}

	public static LinkedList<String> getServers() {
		return servers;
	}
	
	public void stopModule() {
		LOGGER.info("STOP: stopping DasuNdtModule...");
		setActive(false);
		synchronized (toDoServerList) {
			toDoServerList.notify();
		}
	}

	@Override
	public Pair<String, FactTemplate> proccessResult(long eventId) {
		FactNdtProbeResult ndtResult = this.ndtResultTable.remove(eventId);
		return new Pair<String, FactTemplate>(ndtResult.requestedServer, ndtResult);
	}

}
