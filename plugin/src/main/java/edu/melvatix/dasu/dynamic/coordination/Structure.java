/*
 * Builds the node tree one task needs under /zookeeper/Task01: the task node, the lease node
 * holding its starting lease string, the client and probe directories, and one directory per probe
 * type. Every node is made only when exists returns null, so rerunning is harmless, and parents
 * are made before children because ZooKeeper refuses to create a node whose parent is missing.
 */
package edu.melvatix.dasu.dynamic.coordination;

import java.util.Collections;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs.Ids;
import org.apache.zookeeper.ZooDefs.Perms;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Stat;

public class Structure implements Watcher{
	ZooKeeper zk;
	public Structure(String hostPort){
		try {
			zk = new ZooKeeper(hostPort, 15000, this);
			// The ZooKeeper constructor returns before the session is up; the one-second pause
			// gives it time to connect before the first exists call.
			Thread.sleep(1000);

			byte[] buffer = "Task01".getBytes();
			String path = "/zookeeper/Task01";
			Stat t = zk.exists(path, false);
			if(t==null){
				// clients may add nodes under the task but not delete (and so replace) the lease
				zk.create(path, buffer, Collections.singletonList(new ACL(Perms.READ | Perms.CREATE, Ids.ANYONE_ID_UNSAFE)), CreateMode.PERSISTENT);
			}
			
			//Create Probes Directory
			path = "/zookeeper/Task01/Probes";
			buffer = "Probes".getBytes();
			t = zk.exists(path, false);
			if(t==null){
				zk.create(path, buffer, Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			}
			
			//Create Update_Lease Node
			path = "/zookeeper/Task01/Update_Lease";
			// Uses the format updateLease parses: probe types split by "|", ranges by ";", each
			// range written as address or prefix, then ":timespan,limit".
			buffer = "PING_203.0.113.0/19:11,12;192.168.2.1:99,15|HTTP_1.2.3.4:9,8".getBytes(); //Inital Value
			t = zk.exists(path, false);
			if(t==null){
				// clients only read the lease
				zk.create(path, buffer, Ids.READ_ACL_UNSAFE, CreateMode.PERSISTENT);
			}
			
			//Create Dasu_Clients Directory
			path = "/zookeeper/Task01/Dasu_Clients";
			buffer = "Dasu_Clients".getBytes();
			t = zk.exists(path, false);
			if(t==null){
				zk.create(path, buffer, Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			}
			
			//Create PING Directory
			path = "/zookeeper/Task01/Probes/PING";

			t = zk.exists(path, false);
			if(t==null){
				// The probe-type directories must exist before reportProbedIps can add address
				// nodes beneath them.
				zk.create(path, buffer, Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			}
			
			//Create TRACEROUTE Directory (ProbeType name, as reportProbedIps writes it)
			path = "/zookeeper/Task01/Probes/TRACEROUTE";
			t = zk.exists(path, false);
			if(t==null){
				zk.create(path, buffer, Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			}
			
			//Create HTTP Directory
			path = "/zookeeper/Task01/Probes/HTTP";
			t = zk.exists(path, false);
			if(t==null){
				zk.create(path, buffer, Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			}
			
		} catch (Exception e) {
			// Any failure skips every node not yet created; the partial tree stays.
			e.printStackTrace();
		}
	}
	/**
	 * Watch events are ignored, since all exists calls pass false.
	 */
	public void process(WatchedEvent event) {
		
	}
	
	public static void main(String args[]){
		String hostPort = System.getProperty("dasu.zookeeper.server", "127.0.0.1:2181");
		new Structure(hostPort);
	}

}
