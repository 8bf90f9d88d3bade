/*
 * Checks whether a given TCP port can be reached from outside, using the client's NAT checker, and
 * posts the outcome to the coordinator's result table and event list. runTest rewrites the
 * listen-port settings, then waits for the core to be running and starts a Checker thread for the
 * requested port. The Checker maps the NAT checker's result code to a success flag and an error
 * flag and hands them to updateUpnpTestResultQueue.
 */
package edu.melvatix.dasu.measurement.tests;

import com.aelitis.azureus.core.AzureusCore;
import com.aelitis.azureus.core.AzureusCoreFactory;
import com.aelitis.azureus.core.AzureusCoreRunningListener;
import com.aelitis.azureus.core.networkmanager.admin.NetworkAdmin;

import edu.melvatix.dasu.drools.FactUpnpTestResult;
import edu.melvatix.dasu.measurement.AMCoordinatorV2;
import edu.melvatix.dasu.util.Pair;

import org.gudy.azureus2.core3.config.COConfigurationManager;
import org.gudy.azureus2.core3.internat.MessageText;
import org.gudy.azureus2.core3.ipchecker.natchecker.NatChecker;
import org.gudy.azureus2.core3.util.AEThread;
import org.gudy.azureus2.ui.swt.shells.CoreWaiterSWT;

/**
 * Performs upnp test to check if port is forwarded
 */
public class AzureusUpnpTest{

	int serverTCPListenPort;
	/**
	 * Checker thread of the latest runTest call; each call replaces it.
	 */
	Checker checker;

	boolean DEBUG = false;

	//TODO: support arbitrary port testing
	public class Checker extends AEThread {

		private int TCPListenPort;
		private boolean      bContinue;
		private final AzureusCore        core;

		public Checker(AzureusCore			_core, int tcp_listen_port) {
			super("NAT Checker");
			core		= _core;
			TCPListenPort	= tcp_listen_port;
			bContinue		= true;
		}

		@Override
		public void runSupport() {

			if(DEBUG) System.out.println(MessageText.getString("configureWizard.nat.testing") + " " + TCPListenPort + " ... ");

			// Binds to the first address that getMultiHomedServiceBindAddresses(true) returns and
			// tests the port this Checker was built with.
			NatChecker checker = new NatChecker(
					AzureusCoreFactory.getSingleton(),
					NetworkAdmin.getSingleton().getMultiHomedServiceBindAddresses( true)[0],
					TCPListenPort,
					false);

			switch( checker.getResult() ) {
			// port reachable
			case 1: {
				if(DEBUG) System.out.println(MessageText.getString("configureWizard.nat.ok") + "\n" + checker.getAdditionalInfo() );
				updateUpnpTestResultQueue(TCPListenPort, true);
				break;
			}
			// port not reachable
			case 2: {
				if(DEBUG) System.out.println("\n" +MessageText.getString("configureWizard.nat.ko") + " - " + checker.getAdditionalInfo() + ".\n" );
				updateUpnpTestResultQueue(TCPListenPort, false);
				break;
			}
			// Any code other than 1 or 2 is treated as a failed check, so the result carries
			// error=true as well as success=false.
			default: {
				if(DEBUG)  System.out.println("\n" + MessageText.getString("configureWizard.nat.unable") + ". \n(" + checker.getAdditionalInfo() + ").\n" );
				updateUpnpTestResultQueue(TCPListenPort, false, true);
				break;
			}
			}
		}
	}

	public void runTest(final int TCPListenPort) {

		// serverTCPListenPort and old_tcp both come from TCP.Listen.Port, so the TCP write below
		// stores the value already set, and each UDP port is written only when it already equals
		// it; the port that gets tested is the argument, not this setting.
		serverTCPListenPort = COConfigurationManager.getIntParameter("TCP.Listen.Port");

		int old_tcp     = COConfigurationManager.getIntParameter( "TCP.Listen.Port" );
		int old_udp     = COConfigurationManager.getIntParameter( "UDP.Listen.Port" );
		int old_udp2    = COConfigurationManager.getIntParameter( "UDP.NonData.Listen.Port" );


		COConfigurationManager.setParameter("TCP.Listen.Port", serverTCPListenPort);

		if ( old_tcp == old_udp  ){ COConfigurationManager.setParameter("UDP.Listen.Port", serverTCPListenPort); }

		if ( old_tcp == old_udp2  ){ COConfigurationManager.setParameter("UDP.NonData.Listen.Port", serverTCPListenPort); }

		COConfigurationManager.save();

		// The Checker starts only once the core is running; runTest returns without waiting for
		// it.
		CoreWaiterSWT.waitForCoreRunning(new AzureusCoreRunningListener() {
			@Override
			public void azureusCoreRunning(AzureusCore core) {

				checker = new Checker( core, TCPListenPort );
				checker.start();
			}
		});
	}

	/**
	 * The short forms default the protocol to tcp and, in this one, the error flag to false.
	 */
	protected void updateUpnpTestResultQueue(int port, boolean success){
		updateUpnpTestResultQueue(port, success,"tcp",false);
	}

	protected void updateUpnpTestResultQueue(int port, boolean success, boolean error){
		updateUpnpTestResultQueue(port, success, "tcp", error);
	}

	protected void updateUpnpTestResultQueue(int port, boolean success, String protocol, boolean error){

		// The result is stored under this nanoTime key before the event is posted, so a thread
		// woken by notifyAll finds it in the table.
		Long id = System.nanoTime();

		FactUpnpTestResult result = new FactUpnpTestResult(port, success,protocol,error);

		synchronized(AMCoordinatorV2.testResultTable){
			AMCoordinatorV2.testResultTable.put(id, result);
		}

		synchronized(AMCoordinatorV2.events){
			AMCoordinatorV2.events.add(new Pair<>(id, result.getTestType()));
			AMCoordinatorV2.events.notifyAll();
		}
	}
}
