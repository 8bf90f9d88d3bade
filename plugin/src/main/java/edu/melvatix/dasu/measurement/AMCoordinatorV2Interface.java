/*
 * Declares what a measurement coordinator offers to callers: committing feedback and key-value
 * reportable facts, adding a probe task with a boolean result, and fetching DNS server lists, a
 * JSON object for a task and resource, the plugin version and the public IP, each able to throw
 * Exception.
 */
package edu.melvatix.dasu.measurement;

import org.json.JSONObject;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;

import java.util.ArrayList;
import java.util.Map;

public interface AMCoordinatorV2Interface {

	public void commitFeedback(String type, String name, String email, String message, String dump) throws Exception;
	public void commitReportableFact(String type, Map<String,Object> values) throws Exception;
	public boolean addProbeTask(ProbeTask pt) throws Exception;
	public ArrayList<ArrayList<String>> getMyDnsServers() throws Exception;
	public JSONObject getJSONObjectFromServer(Integer taskId,  String resource) throws Exception;
	public float getPluginVersion() throws Exception;
	public String getMyPublicIp() throws Exception;
}
