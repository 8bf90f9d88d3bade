/*
 * Remote coordinator calls made by sandboxed clients: submit a probe task with its callback,
 * invoke coordinator methods by name, and fetch queued results.
 */
package edu.melvatix.dasu.sandbox.applet;

import edu.melvatix.dasu.drools.FactTemplate;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RmiAMCoordinatorInterface extends Remote {
	// sync operations for major coor methods
	public boolean nextProbeTask(NotifyInterface notify) throws RemoteException;
	public Object syncMethodCall(String methodName, Object[] args) throws RemoteException;
	public FactTemplate getResult(NotifyInterface notify) throws RemoteException;
}
