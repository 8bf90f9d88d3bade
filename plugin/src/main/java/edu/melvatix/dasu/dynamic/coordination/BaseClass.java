/*
 * Runs one client round against a ZooKeeper server named by a system property: registers the fixed
 * client id under Task01, prints the raw lease string, then reports each address from a
 * comma-separated property as PING probes.
 */
package edu.melvatix.dasu.dynamic.coordination;

import edu.melvatix.dasu.measurement.types.ProbeType;

import java.util.ArrayList;

public class BaseClass {
	
	public static void main(String args[]){
		
		String UUID_No ="UUID_001";
		String hostPort = System.getProperty("dasu.zookeeper.server", "localhost:2181");
		String TaskID = "Task01";
		ArrayList<String> ListOfIPs = new ArrayList<String>();
		for (String ip : System.getProperty("dasu.coordination.ips", "203.0.113.9,203.0.113.15,203.0.113.203").split(","))
			ListOfIPs.add(ip);
		ZooKeeperConnection Client = new ZooKeeperConnection(hostPort);
		// Registration comes first, but reportProbedIps still runs even if registration returned
		// false.
		Client.registerWithZookeeper(UUID_No,TaskID);
		System.out.println(Client.pullUpdatedLease(TaskID));
		Client.reportProbedIps(UUID_No,TaskID,ListOfIPs,ProbeType.PING);
	}
}
