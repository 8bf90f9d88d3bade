package edu.melvatix.dasu.dynamic.coordination;

import edu.melvatix.dasu.measurement.types.ProbeType;

import java.util.ArrayList;

public class BaseClass {
	
	public static void main(String args[]){
		
		String UUID_No ="UUID_001";
		String hostPort = "localhost:2181";
		String TaskID = "Task01";
		ArrayList<String> ListOfIPs = new ArrayList<String>();
		ListOfIPs.add("203.0.113.9");
		ListOfIPs.add("203.0.113.15");
		ListOfIPs.add("203.0.113.203");
		ZooKeeperConnection Client = new ZooKeeperConnection(hostPort);
		Client.registerWithZookeeper(UUID_No,TaskID);
		System.out.println(Client.pullUpdatedLease(TaskID));
		Client.reportProbedIps(UUID_No,TaskID,ListOfIPs,ProbeType.PING);
	}
}
