/*
 * Temporarily moves the client's TCP listen port to a given port while seeding and posts a result
 * saying whether the switch was made and reverted without outside interference. run changes
 * nothing unless at least one download is seeding. Otherwise it saves the current port, switches
 * to the new one, restarts every seeding download and waits up to sleepInterval minutes for some
 * other change to TCP.Listen.Port. If nothing changed, the old port is restored, seeders restart
 * again and success is set; a change during the wait leaves the port as it is. The finally block
 * always clears the active flag and posts one result.
 */
package edu.melvatix.dasu.measurement.tests;

import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.FactForcedSeedingThroughPortTestResult;
import edu.melvatix.dasu.measurement.AMCoordinatorV2;
import edu.melvatix.dasu.util.Pair;
import edu.melvatix.dasu.util.PluginInterface;
import edu.melvatix.dasu.util.Util;

import org.gudy.azureus2.core3.config.COConfigurationManager;
import org.gudy.azureus2.core3.config.ParameterListener;
import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.download.DownloadException;

public class DasuPortThrottlingTest extends Thread{

	/**
	 * Set true at the start of run and false in its finally block.
	 */
	private boolean isActive;

	private PluginInterface pi = Main.getPluginInterface();

	private boolean DEBUG = false;

	/**
	 * Length of the wait in minutes; the default of 1 gives a wait of 60000 ms.
	 */
	private int sleepInterval = 1; //in minutes

	/**
	 * Port read from the configuration before the switch; it is restored on the normal path and
	 * after a DownloadException.
	 */
	private long serverTCPListenPort;

	private long tempServerTCPListenPort;

	private ParameterListener listener;
	private long testStartTime;

	/**
	 * Set only when the port was switched and reverted with no outside change; it picks which
	 * result constructor is used.
	 */
	private boolean success = false;
	private Boolean awake = false;
	// monitor guarding awake; awake itself is reassigned so it cannot serve as the lock
	private final Object awakeLock = new Object();

	public DasuPortThrottlingTest(long toPort) {
		super("DasuPortThrottlingTest");
		this.tempServerTCPListenPort = toPort;

	}

	public DasuPortThrottlingTest(long toPort, int sleepInterval) {
		super("DasuPortThrottlingTest");
		this.tempServerTCPListenPort = toPort;
		this.sleepInterval = sleepInterval;

	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public boolean isActive() {
		return this.isActive;
	}

	/**
	 * Registered only after this thread's own port change, so that change does not set awake.
	 */
	private void addListener() {
		listener = new ParameterListener() {
			@Override
			public void parameterChanged(String name) {
				synchronized (awakeLock) {
					awake = true;
					awakeLock.notify();
				}
				if (DEBUG) System.out.println("Port Number changed to: " + COConfigurationManager.getParameter(name));
			}
		};
		COConfigurationManager.addParameterListener("TCP.Listen.Port", listener);
	}

	@Override
	public synchronized void start() {
		super.start();
	}

	@Override
	public void run() {

		try {

			setActive(true);

			testStartTime = Util.currentGMTTime();

			// With no seeding download nothing is changed, success stays false and finally posts
			// the no-argument result.
			boolean doit = false;

			for (Download d: pi.getDownloadManager().getDownloads()) {
				if (d.getState() == Download.ST_SEEDING) {
					doit = true;
					break;
				}
			}

			if (doit) {

				serverTCPListenPort = (Long) COConfigurationManager.getParameter("TCP.Listen.Port");

				if (DEBUG) System.out.println("DasuPortThrottlingTest: temporaryServerTCPListenPort: serverTCPListenPort: " + serverTCPListenPort);

				//*********************************************************************
				// Change port
				//*********************************************************************
				if (DEBUG) System.out.println("DasuPortThrottlingTest: Changing port number to: " + tempServerTCPListenPort);
				COConfigurationManager.setParameter("TCP.Listen.Port", tempServerTCPListenPort);
				COConfigurationManager.save();

				//*********************************************************************
				// Force download restart
				//*********************************************************************
				if (DEBUG) System.out.println("DasuPortThrottlingTest: Restarting all downloads...");
				// Only downloads that are seeding at this moment are stopped and restarted.
				for (Download d: pi.getDownloadManager().getDownloads()) {
					if (d.getState() == Download.ST_SEEDING) {
						d.stop();
						d.restart();
					}
				}

				//*********************************************************************
				// Add parameter listener and wait for external port changes
				//*********************************************************************
				addListener();

				//*********************************************************************
				// Go to sleep waiting for external modifications
				//*********************************************************************
				if (DEBUG) System.out.println("DasuPortThrottlingTest: going to sleep... ");
				synchronized (awakeLock) {
					// awake is checked first, so a change that arrives between addListener and
					// this point is not lost; otherwise wait returns on notify or after
					// sleepInterval minutes.
					if (!awake) awakeLock.wait(this.sleepInterval * 60 * 1000); //sleep in minutes
				}


				if (DEBUG) System.out.println("DasuPortThrottlingTest: waking up...");
				synchronized (awakeLock) {
					// Checked again under the lock, so a change that lands just as the wait times
					// out still counts as a modification.
					if (!awake) {

						COConfigurationManager.removeParameterListener("TCP.Listen.Port", listener);

						//Reverting to the old port
						COConfigurationManager.setParameter("TCP.Listen.Port", serverTCPListenPort);
						COConfigurationManager.save();
						//Restart downloads again
						for (Download d: pi.getDownloadManager().getDownloads()) {
							if (d.getState() == Download.ST_SEEDING) {
								d.stop();
								d.restart();
							}
						}

						this.success = true;

					} else {
						// Only the listener is removed; the port keeps the value the outside
						// change set, and success stays false.
						handlePortModification();
					}
				}
			}

			if (DEBUG) System.out.println("DasuPortThrottlingTest: Done");

		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (DownloadException e) {
			// If stopping or restarting a download fails, the listener is removed and the old port
			// is written back; success stays false.
			COConfigurationManager.removeParameterListener("TCP.Listen.Port", listener);
			COConfigurationManager.setParameter("TCP.Listen.Port", serverTCPListenPort);
			COConfigurationManager.save();
		} finally {
			// This runs on every path, so each run posts exactly one result.
			setActive(false);
			updateTestResultQueue();
		}
	}

	private void handlePortModification() {
		if (DEBUG) System.out.println("DasuPortThrottlingTest: Port modified in the middle of test!");
		COConfigurationManager.removeParameterListener("TCP.Listen.Port", listener);
	}

	public void updateTestResultQueue(){

		Long id = System.nanoTime();

		FactForcedSeedingThroughPortTestResult result = null;

		// On failure the no-argument constructor is used, so the start time and ports are not
		// passed on.
		if (success == false) {
			result = new FactForcedSeedingThroughPortTestResult();
		} else {
			result = new FactForcedSeedingThroughPortTestResult(testStartTime, serverTCPListenPort, tempServerTCPListenPort, success);
		}

		synchronized(AMCoordinatorV2.testResultTable){
			AMCoordinatorV2.testResultTable.put(id, result);
		}

		synchronized(AMCoordinatorV2.events){
			AMCoordinatorV2.events.add(new Pair<>(id, result.getTestType()));
			AMCoordinatorV2.events.notifyAll();
		}
	}

}
