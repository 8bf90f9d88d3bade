/*
 * Remote callback that a coordinator queries for a probe task and engine id, then invokes when
 * that engine's result is ready.
 */
package edu.melvatix.dasu.sandbox.applet;

import edu.melvatix.dasu.measurement.types.SourceType;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * This is an interface for remote notification
 */
public interface NotifyInterface extends Remote {
	public void doneIt() throws RemoteException ;
	public Object getParameter() throws RemoteException ;
	public SourceType getEngineId() throws RemoteException ;

}
