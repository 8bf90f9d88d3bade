package edu.melvatix.dasu.sandbox.applet;

import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.sandbox.mainSandboxedProcess;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.logging.Logger;

/**
 * NotifyRemoteProbeTask.java
 * Auxiliary class used to allow fact callbacks to go through RMI
 */
public class NotifyRemoteProbeTask extends UnicastRemoteObject implements NotifyInterface{

	private static final long serialVersionUID = 1L;

	/**
	 * coordinator
	 */
	private RmiAMCoordinatorInterface remoteAMC;

	/**
	 * the ProbeTask to be processed 
	 */
	private ProbeTask probeTask;

	/**
	 * the engine id
	 */
	private SourceType engineId;
	
	/**
  	 * This is the global logger for Dasu.
 	 **/
	private Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");


	/**
	 * The UnicastRemoteObject constructor exports this object for RMI, hence the RemoteException.
	 */
	public NotifyRemoteProbeTask( ProbeTask pt, RmiAMCoordinatorInterface rt, SourceType engine)
			throws RemoteException
	{
		this.remoteAMC = rt;
		this.probeTask = pt;
		this.engineId = engine;
	}

	public ProbeTask getProbeTask() {
		return probeTask;
	}

	public SourceType getEngineId() {
		return engineId;
	}

	/**
	 *  The method to be executed when calling remote function (return results)
	 */
	public void doneIt() {
		try {
			// Passes itself so the coordinator can look up this task's result; if no engine exists
			// for engineId, the fact is dropped.
			FactTemplate fact = remoteAMC.getResult(this);
			if(mainSandboxedProcess.getEngine(engineId) != null)
				mainSandboxedProcess.getEngine(engineId).addFact(fact);
		} catch (Exception e) {
			// Failures are only printed, so the remote caller of doneIt never sees them.
			e.printStackTrace();
		}
	}

	public Object getParameter() {
		return probeTask;
	}

}
