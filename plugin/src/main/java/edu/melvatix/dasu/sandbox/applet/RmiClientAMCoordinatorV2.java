/*
 * Stands in for the coordinator inside a sandboxed process by forwarding each call over RMI to the
 * coordinator bound in the local registry. Probe tasks go through nextProbeTask with a callback
 * object. Every other call is forwarded by method name with positional arguments through
 * syncMethodCall, and its untyped result is cast back.
 */
package edu.melvatix.dasu.sandbox.applet;

import org.json.JSONObject;
import edu.melvatix.dasu.measurement.AMCoordinatorV2Interface;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.types.SourceType;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Map;

public class RmiClientAMCoordinatorV2 implements AMCoordinatorV2Interface {

	private SourceType engineId;
	
	/**
	 * This is the interface to RuleBasedEngine.
	 */
	private RmiAMCoordinatorInterface remoteAMC = null;

	
	public RmiClientAMCoordinatorV2(SourceType engineId) {
		try {
			// If the lookup fails, the exception is only printed, and both remoteAMC and engineId
			// stay null.
			remoteAMC = (RmiAMCoordinatorInterface) 
					Naming.lookup("rmi://localhost/RmiAMCCoordinator");
			this.engineId = engineId;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean addProbeTask(ProbeTask task) throws RemoteException {
		task.sourceType = engineId;
		// Exported when constructed. The coordinator calls its doneIt once per sub-task result,
		// which pulls the result back and adds it to this engine.
		NotifyRemoteProbeTask notifyProbeTask = new NotifyRemoteProbeTask(task, remoteAMC, engineId);
		return remoteAMC.nextProbeTask(notifyProbeTask);
	}

	@SuppressWarnings("unchecked")
	@Override
	public ArrayList<ArrayList<String>> getMyDnsServers() throws RemoteException {
		// A null argument array means no arguments when invoked reflectively. The coordinator
		// matches methods by name and parameter count.
		return (ArrayList<ArrayList<String>>) remoteAMC.syncMethodCall("getMyDnsServers", null);
	}

	@Override
	public String getMyPublicIp() throws RemoteException {
		return (String) remoteAMC.syncMethodCall("getMyPublicIp", null);
	}

	@Override
	public float getPluginVersion() throws Exception {
		return (Float) remoteAMC.syncMethodCall("getPluginVersion", null);
	}

	@Override
	public void commitFeedback(String type, String name, String email,
			String message, String dump) throws Exception {
		remoteAMC.syncMethodCall("commitFeedback", new Object[]{type, name, email, message, dump});

	}

	@Override
	public void commitReportableFact(String type,
			Map<String, Object> values) throws Exception {
		remoteAMC.syncMethodCall("commitReportableFact", new Object[]{type, values});
	}

	@Override
	public JSONObject getJSONObjectFromServer(Integer taskId, String resource)
			throws Exception {
		return (JSONObject) remoteAMC.syncMethodCall("getJSONObjectFromServer", new Object[]{taskId, resource});
	}

}
