package edu.melvatix.dasu.sandbox;

import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.sandbox.applet.NotifyInterface;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote AM Coordinator interface to 
 * communicate with AME running in sandbox
 */
public interface RemoteAMCoordinatorV2Interface extends Remote {
	/**
	 * Asks the AM coordinator for the next probe task
	 * @param np		notification interface (reference to AME)
	 * @return			result reported by the coordinator
	 */
	boolean nextProbeTask(NotifyInterface np) throws RemoteException;
	
	/**
	 * Executes method with parameters passed as array of objects.
	 * @param methodName 	name of the method to execute
	 * @param params 		method parameters
	 * @return 				value returned by the method
	 * @throws RemoteException
	 */
	public Object syncMethodCall(String methodName, Object[] params) throws RemoteException;
	
	/**
	 * Returns result for the given AME
	 * @param np	notification interface (reference to AME)
	 * @return
	 * @throws RemoteException
	 */
	public FactTemplate getResult(NotifyInterface np) throws RemoteException;
}
