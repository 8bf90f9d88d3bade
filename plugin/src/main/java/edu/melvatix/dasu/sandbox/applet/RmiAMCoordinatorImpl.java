package edu.melvatix.dasu.sandbox.applet;

import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.drools.RuleBasedEngineInterface;
import edu.melvatix.dasu.measurement.AMCoordinatorV2;
import edu.melvatix.dasu.measurement.AMCoordinatorV2Interface;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.types.SourceType;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.logging.Logger;

// This class is an implementation of the coordinator side
// of the Rmi backend mirroring some of the AMC for remote sandbox
// instances to display tests' results
public class RmiAMCoordinatorImpl extends UnicastRemoteObject implements RmiAMCoordinatorInterface, RuleBasedEngineInterface{

	private static final long serialVersionUID = 1L;

	/**
	 *  This is the global logger for Dasu.
	 */
	private static Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");

 
	// for sync method calls to be received from client side
	public Object syncMethodCall(String methodName, Object[] args) throws RemoteException {
		Method[] methods = AMCoordinatorV2.class.getDeclaredMethods();
		for (Method method : methods) {
			if (method.getName().equals(methodName) && isCoordinatorInterfaceMethod(method)) {
				try {
					return method.invoke(AMCoordinatorV2.getInstance(), args);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	// only methods that are part of the coordinator interface can be mirrored
	private static boolean isCoordinatorInterfaceMethod(Method method) {
		for (Method m : AMCoordinatorV2Interface.class.getMethods()) {
			if (m.getName().equals(method.getName())
					&& m.getParameterTypes().length == method.getParameterTypes().length) {
				return true;
			}
		}
		return false;
	}

	// used to keep track of notifiable : task pairs
	private HashMap<SourceType, ArrayList<NotifyInterface> > notifyMapSet = null;
	private HashMap<SourceType, ArrayList<FactTemplate> > results = null;
	
	/**
	 *  Constructor, sets up the notification and result maps
	 * @throws RemoteException 
	 */
	public RmiAMCoordinatorImpl() throws RemoteException {
		super();
		notifyMapSet = new HashMap<SourceType, ArrayList<NotifyInterface> >();
		results = new HashMap<SourceType, ArrayList<FactTemplate> >();
	}


	@Override
	// Called from Client gets mirrored over to coordinator
	// two params, one for the task to be added + one for
	// callback object to be notified by
	public boolean nextProbeTask(NotifyInterface notify) throws RemoteException {
		try {
			ProbeTask pt = (ProbeTask) notify.getParameter();
			SourceType id = notify.getEngineId();
			synchronized(notifyMapSet) {
				if( !notifyMapSet.containsKey( notify.getEngineId() ) )
					notifyMapSet.put( notify.getEngineId(), new ArrayList<NotifyInterface>() );
				// one result comes back per sub-task (address), each popping one entry
				notifyMapSet.get(id).addAll(Collections.nCopies(pt.size(), notify));
			}
			return AMCoordinatorV2.addProbeTask(pt);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	// Called from Client: gets mirrored over to coordinator
	// called so client can retrieve result
	public FactTemplate getResult(NotifyInterface notify) throws RemoteException {
		synchronized(results) {
			if( results.containsKey(notify.getEngineId()) ){
				return results.get(notify.getEngineId()).remove(0);
			}
		}
		return null;
	}
	
	//TODO: replace increment index with true id mapping to avoid issues when threads are removed
	@Override
	// Called from coordinator - Ex: scheduler
	// adds fact to a pool of results
	public void addFact(FactTemplate factObject, SourceType engineId) {
		try {
			synchronized(results) {
				if( !results.containsKey( engineId ) )
					results.put( engineId, new ArrayList<FactTemplate>());
				results.get(engineId).add(factObject);
			}
			// fact callback to notify object that result is ready
			synchronized(notifyMapSet) {
				notifyMapSet.get(engineId).remove(0).doneIt();
			}
		} catch (RemoteException e) {
			LOGGER.info("AME: ERROR: " + e.getLocalizedMessage());
		}
	}

}
