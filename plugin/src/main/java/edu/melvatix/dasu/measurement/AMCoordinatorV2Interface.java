package edu.melvatix.dasu.measurement;

import org.json.JSONObject;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;

import java.util.ArrayList;
import java.util.Map;

/**
 * Operations a probe module may ask of the coordinator. Every method declares Exception, so each
 * caller must handle failure itself.
 */
public interface AMCoordinatorV2Interface {

	public void commitFeedback(String key, String device_id, String value, String type, String experiment_id) throws Exception;
	public void commitReportableFact(String value, Map<String,Object> map) throws Exception;
	public boolean addProbeTask(ProbeTask pt) throws Exception;
	public ArrayList<ArrayList<String>> getMyDnsServers() throws Exception;
	public JSONObject getJSONObjectFromServer(Integer probeTaskId,  String subTaskId) throws Exception;
	public float getPluginVersion() throws Exception;
	public String getMyPublicIp() throws Exception;
}
