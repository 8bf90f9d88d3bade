/*
 * Remote server calls keyed by engine id: fetch an experiment as strings, report its completion,
 * and check that the server responds.
 */
package edu.melvatix.dasu.sandbox.applet;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;

public interface RmiAMEServerInterface extends Remote {
	public ArrayList<String> getAMExperiment(String engineId) throws RemoteException;
	public void AMECompleted(String engineId) throws RemoteException;
	public boolean isServerAlive() throws RemoteException;
}
