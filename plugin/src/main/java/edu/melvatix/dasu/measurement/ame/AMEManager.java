/*
 * Runs the active-measurement side over local Java RMI: it exports itself and an
 * RmiAMCoordinatorImpl in a registry on the standard port, starts an AntJVM, and answers
 * getAMExperiment polls by fetching an experiment rule file and its signature, then starting an
 * AMEngine with a distributed coordinator for that engine id. The static singleton, engine table,
 * active flag and halt monitor are shared by all callers. initialize must run before polls are
 * useful, and stop wakes waiting polls, tears down RMI and the JVM, clears the singleton and stops
 * the engines. AMECompleted removes a finished engine and records the task as done.
 */
package edu.melvatix.dasu.measurement.ame;

import org.json.JSONObject;
import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.asn.NetworkAdminASNLookupImpl;
import edu.melvatix.dasu.coordination.DistributedCoordinator;
import edu.melvatix.dasu.drools.ReportableFact;
import edu.melvatix.dasu.dynamic.coordination.UnlimitedDistributedCoordinator;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.sandbox.AntJVM;
import edu.melvatix.dasu.sandbox.applet.RmiAMCoordinatorImpl;
import edu.melvatix.dasu.sandbox.applet.RmiAMEServerInterface;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.util.Util;

import java.io.File;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

@SuppressWarnings("serial")
public class AMEManager extends UnicastRemoteObject implements RmiAMEServerInterface {
	private static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
	/**
	 * One engine per source type; put replaces any earlier engine for the same type without
	 * stopping it.
	 */
	public static Hashtable<SourceType, AMEngine> AMEngines = new Hashtable<SourceType, AMEngine>();
	private static AntJVM antJvm = null;
	public static RmiAMCoordinatorImpl rmiAMCoordinator = null;
	private static AMEManager self;
	private static Boolean isActive = false;
	/**
	 * Monitor that getAMExperiment waits on and stop notifies, so a stop ends a pending poll early
	 * instead of after its full interval.
	 */
	private static Object halt = new Object(); 


	protected AMEManager() throws RemoteException {}

	public boolean isActive(){
		return isActive;
	}

	/**
	 * Creates the singleton lazily without locking; if exporting the remote object fails, the
	 * error is only logged and null is returned.
	 */
	public static AMEManager  getInstance() {
		if(self == null) {
			try {
				self = new AMEManager();
			} catch (Exception e) {
				LOGGER.info("AME: ERROR: " + e.getLocalizedMessage());
			}
		}
		return self;
	}

	public void initializeJVM() {
		LOGGER.info("AME: Starting AntJVM");
		antJvm = new AntJVM(DasuConfiguration.getInstance().getMaxAMExperiments(),
				DasuConfiguration.getInstance().getMaxMemJVM());
		antJvm.start(); 
	}
	public boolean isJvmActive() {
		if(antJvm != null)
			return antJvm.isAlive();
		else return false;
	}

	/**
	 * Chooses the coordinator class from the distributedCoordinator key in the probe module
	 * properties, loads it with the Dasu class loader and builds it through its (SourceType,
	 * String) constructor; without that key it uses UnlimitedDistributedCoordinator. Any failure
	 * is only printed, and then no engine is registered.
	 */
	private void startDistributedCoordinator(String filename, String sigFilename, Integer taskId, SourceType engineId) {
		try {
			DistributedCoordinator coordinator = null;
			ClassLoader cl = DasuManager.getDasuClassLoader();
			
			Properties map = DasuConfiguration.getInstance().getProbeModulesProperties();
		
			 
			if(map.containsKey("distributedCoordinator")) { 
				coordinator = ((DistributedCoordinator)cl
					.loadClass(map.getProperty("distributedCoordinator"))
						.getDeclaredConstructor(SourceType.class, String.class)
	                .newInstance(engineId, "DasuDistributedCoordinator_"));
			} else {
				 coordinator = new UnlimitedDistributedCoordinator(engineId, "DasuDistributedCoordinator_");
			}
			AMEngines.put(engineId, new AMEngine(filename, sigFilename, taskId, engineId, coordinator));
			LOGGER.info("AME: "+ " starting coordinator version "+coordinator.getVersion() + " of type " +coordinator.getClass().getSimpleName());
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Sets the RMI system properties before anything is exported, then binds the coordinator and
	 * this server by name; returns false if any step outside registry creation fails.
	 */
	public boolean initializeRmiServers(){
		try {
			File f = new File (getClass().getProtectionDomain().getCodeSource().getLocation().getFile());
			String dir = f.toURI().toASCIIString().replace("file:", "file:///");
			System.getProperties().put("java.rmi.server.useCodebaseOnly", "true");
			System.getProperties().put("java.rmi.server.codebase", dir);
			System.out.println(System.getProperties().get("java.rmi.server.codebase"));
			// Stubs handed out by this JVM then point at the loopback address.
			System.getProperties().put("java.rmi.server.hostname","127.0.0.1");
			try {
				// A failure here, for instance when a registry already holds that port, is only
				// logged, and binding goes on against whatever registry is present.
				LocateRegistry.createRegistry(Registry.REGISTRY_PORT);
				LOGGER.info("RMI: java RMI registry created.");
			} catch(Exception e){
				LOGGER.info("RMI: " +e.getMessage());
			}
			rmiAMCoordinator = new RmiAMCoordinatorImpl();
			Naming.rebind("rmi://localhost/RmiAMCCoordinator", rmiAMCoordinator);
			LOGGER.info("RMI: RmiAMCCoordinator bound in registry");	
			Naming.rebind("rmi://localhost/RmiAMEServer",this);
			LOGGER.info("RMI: RmiAMEServer bound in registry");	
			return true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}



	/**
	 * RMI setup runs only while rmiAMCoordinator is null, which is on first use or after stop; if
	 * it fails, the JVM is not started and isActive is left unchanged.
	 */
	public void initialize() throws Exception{
		if(rmiAMCoordinator == null) {
			
			if(!initializeRmiServers()){
				LOGGER.severe("RMI: ERROR: Could not initialized RMI Servers!");
				return;
			}
		}
		if(!isJvmActive())
			initializeJVM();
		
		isActive = true;
	}
	
	private void stopRmiServers() {
		try {
			LOGGER.info("STOP: Stopping RmiServers");
			Naming.unbind("rmi://localhost/RmiAMCCoordinator");
			UnicastRemoteObject.unexportObject(rmiAMCoordinator, true);
			Naming.unbind("rmi://localhost/RmiAMEServer");
			UnicastRemoteObject.unexportObject(this, true);
		} catch (NoSuchObjectException e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (NotBoundException e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		LOGGER.info("STOP: Stopping AMEManager...");
		// Clearing the flag and notifying under halt wakes any getAMExperiment waiting there,
		// which then sees isActive false and returns null.
		synchronized(halt) {
			isActive = false;
			halt.notifyAll();
		}
		if(antJvm != null)
			antJvm.stopJVM();

		if(rmiAMCoordinator != null) 
			stopRmiServers();

		// Cleared so that a later getInstance() exports a new server, and initialize() binds RMI
		// again and starts a new JVM.
		antJvm = null;
		rmiAMCoordinator = null;
		self = null;
		// Engines are stopped but left in AMEngines.
		stopAMEngines();
	}
	public void stopAMEngines() {
		for(SourceType st : AMEngines.keySet()) {
			AMEngines.get(st).stop();
		}
	}

	/**
	 * Long-poll for a new experiment: blocks on halt for 60 seconds, or 15 with the debug skip
	 * flag, and returns null if stopped by then. On success the list holds the rule file path, the
	 * signature path, the task id and the engine id in that order, and a coordinator has been
	 * started for the engine; engineId must name a SourceType constant, or valueOf throws.
	 */
	public ArrayList<String> getAMExperiment(String engineId) throws RemoteException {
		LOGGER.info("AME: experiment request " +engineId);
		int AMECheckupInterval = 60;
		if(Main.AME_DEBUG_SKIP_DOWNLOAD) AMECheckupInterval = 15;
		synchronized (halt) {
			try {
				// An interrupt counts as a stop request and marks the whole manager inactive, not
				// just this poll.
				halt.wait(AMECheckupInterval * 1000);
			} catch (InterruptedException e) {
				isActive = false;
				LOGGER.info("STOP: abort request " +engineId);
			}
		}

		if(!isActive)
			return null;
		
		// The debug path skips the download and expects both files already in the plugin directory
		// under the engine-specific names, with a fixed task id.
		if(Main.AME_DEBUG_SKIP_DOWNLOAD) {
			Integer taskId = 8980322;
			ArrayList<String> ret = new ArrayList<String>();
			ret.add(Main.getDir() +"/AMExperiment."+engineId+".drl");
			ret.add(Main.getDir() +"/AMExperiment."+engineId+".signature");
			LOGGER.info("AME: DasuManager.class: Skipping AMExperiment.drl download due to DEBUG flag!");
			ret.add(taskId.toString());
			ret.add(engineId);
			startDistributedCoordinator(ret.get(0), ret.get(1), taskId, SourceType.valueOf(engineId));
			return ret;
		}

		String myIp = Main.getPublicIpAddress();
		String resource =  DasuConfiguration.DASU_SCRIPT_AME + "?ip=" + myIp + "&UUID=" + DasuConfiguration.getInstance().getUUID();
		if(NetworkAdminASNLookupImpl.getInstance() != null && NetworkAdminASNLookupImpl.getInstance().getASNInfo() != null) {
			resource = resource.concat("&asn=" + NetworkAdminASNLookupImpl.getInstance().getASNInfo().getAS() +
					"&cc="  + NetworkAdminASNLookupImpl.getInstance().getASNInfo().getCountry());

		}
		// A null reply means the server has no experiment to hand out, which ends this poll with
		// null.
		JSONObject json = DasuManager.getInstance().getConfigService().GETData(DasuConfiguration.DASU_SCRIPT_AME + DasuConfiguration.getInstance().getResourceScriptRequest());
		if (json == null) { 
			LOGGER.info("AME: DasuManager.class: AMEngine: No new experiment to load...");
			return null;
		}

		String interfFile = "AMExperiment."+ engineId +".drl";
		String interfSignature = "AMExperiment."+ engineId +".signature";

		String dir = Main.getDir() + File.separator;
		String configUrl = null;
		Integer taskId = null;
		String signatureUrl = null;
		boolean isNewFile = false;
		boolean isSigFile = false;
		try {
			// Only three keys are read; a type error on one of them ends the loop and leaves keys
			// not yet reached unset, and the task-id check below then rejects a missing id.
			for(Iterator<String> iter = json.keys(); iter.hasNext();) {
				String key = iter.next();
				if(key.equals("dasu.ame.drl"))
					configUrl = json.getString(key);
				if(key.equals("dasu.ame.signature"))
					signatureUrl = json.getString(key);
				if(key.equals("dasu.ame.taskid"))
					taskId = json.getInt(key);
			}
		} catch (Exception e) {
			LOGGER.warning("AME: ERROR: invalid json object");
		} 

		// A missing, zero or negative task id means nothing is downloaded.
		if(taskId != null && taskId > 0) { 
			LOGGER.info("AME: DasuManager.class: New AM experiment found... downloading");
			isNewFile = DasuManager.getInstance().getConfigService().GETFile(configUrl, dir+interfFile);
			isSigFile = DasuManager.getInstance().getConfigService().GETFile(signatureUrl, dir + interfSignature);
		 
			// Both downloads must report success; otherwise no coordinator starts and null is
			// returned.
			if(isNewFile && isSigFile) { 
				ArrayList<String> ret = new ArrayList<String>();
				ret.add(dir+interfFile);
				ret.add(dir+interfSignature);
				ret.add(taskId.toString());
				ret.add(engineId);
				startDistributedCoordinator(ret.get(0), ret.get(1), taskId, SourceType.valueOf(engineId));
				return ret;
			} else {
				LOGGER.info("AME: DasuManager.class: Active Measurement file and/or signature file missing!"); 
			}
		} else LOGGER.info("AME: Invalid taskId");


		return null;

	}

	/**
	 * Stops and removes the engine, records the completion time in the persistent task log under
	 * its task id and queues a completedTask fact with that time and id; an engine id with no
	 * entry is only logged.
	 */
	public void AMECompleted(String engineId) {
		if(AMEngines.containsKey(SourceType.valueOf(engineId))) {
			AMEngine ame = AMEngines.remove(SourceType.valueOf(engineId));
			Integer taskId = ame.taskId;
			ame.stop();
			DasuManager.getPersistentDataManager().getTaskLogHistory().put(taskId, Util.currentGMTTime());
			ReportableFact rf = new ReportableFact("completedTask");
			rf.getContentsMap().put("GMTTime", Util.currentGMTTime());
			rf.getContentsMap().put("taskId", taskId); 
			Statistics.getInstance().addReportableFact(rf);
			LOGGER.info("AME: completed task from on engine " + engineId + " with taskId " + taskId);
		} else LOGGER.severe("AME: ERROR: Removing engineId without Distributed Coordinator!");
	}
    /**
     * Alive here means the AntJVM thread is running, not that the RMI objects are still bound.
     */
    public boolean isServerAlive(){
    	return isJvmActive();
    }
}
