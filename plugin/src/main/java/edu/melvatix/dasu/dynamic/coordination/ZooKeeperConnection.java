/*
 * Client-side ZooKeeper session for one task: it registers a client node, reads the task's lease
 * string and parses it into per-probe-type address ranges, and records probed addresses as
 * timestamped nodes. pullUpdatedLease fetches the lease and hands it to updateLease, which
 * rebuilds leaseMap from scratch with one Lease per probe type. Each Lease keeps range starts
 * sorted so getLease can find the range holding an address by binary search. Every public method
 * catches its own exceptions and prints them instead of throwing.
 */
package edu.melvatix.dasu.dynamic.coordination;

import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.util.Pair;
import edu.melvatix.dasu.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.apache.commons.net.util.SubnetUtils;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

public class ZooKeeperConnection implements Watcher {

	/**
	 * Holds the ranges of one probe type, each range keyed by its first address as a long.
	 */
	private class Lease {
		
		private HashMap<Long, Pair<Integer, Integer>> startToLease = new HashMap<Long, Pair<Integer, Integer>>();
		private HashMap<String, Pair<Integer, Integer>> prefixToLease = new HashMap<String, Pair<Integer, Integer>>();
		/**
		 * Maps a range's first address to its last; a single address maps to itself.
		 */
		private HashMap<Long, Long> startToEnd = new HashMap<Long, Long>();
		/**
		 * Sorted after every add so binarySearch can run on it.
		 */
		private ArrayList<Long> rangeStart = new ArrayList<Long>();
		public ProbeType probeType;
		public Stat leaseStat;
	
		public Lease(ProbeType type, Stat stat) {
			this.probeType = type;
			this.leaseStat = stat;
		}

		public void addSubnet(String prefix, String timespanS, String limitS) {
			Integer timespan = Integer.parseInt(timespanS);
			Integer limit = Integer.parseInt(limitS);
			SubnetUtils.SubnetInfo sni = null;
			if(prefix.contains("/"))
				sni = new SubnetUtils(prefix).getInfo();
			
			
			Long start = sni != null ? this.ipToInt(sni.getLowAddress()) : this.ipToInt(prefix);
			Long end = sni != null ? this.ipToInt(sni.getHighAddress()) : this.ipToInt(prefix);
			this.startToEnd.put(start, end);
			this.startToLease.put(start, new Pair<Integer, Integer>(timespan, limit));
			this.rangeStart.add(start);
			Collections.sort(this.rangeStart);
			// Only the first limits seen for a prefix are kept here, while startToLease keeps the
			// last.
			if(!this.prefixToLease.containsKey(prefix))
				this.prefixToLease.put(prefix, new Pair<Integer, Integer>(timespan, limit));
			
		}
	
		private long ipToInt(String addr) {
		    String[] addressBytes = addr.split("\\.");
		    long ip = 0;
		    for(int i=0;i<4;i++) {
		        ip <<= 8;
		        ip |= Integer.parseInt(addressBytes[i]);
		    }
		    return ip;
		}
		
		public Pair<Integer, Integer> getLease(String ip){
			if(ip.contains("/")){
				String lastDigit = ip.substring(ip.lastIndexOf(".")+1, ip.indexOf("/"));
				Integer lastDigitInt = Integer.parseInt(lastDigit);
				lastDigitInt++;
				ip = ip.substring(0, ip.lastIndexOf(".")+1);
				ip = ip.concat(lastDigitInt.toString());
			}
			if(!this.isValidIp(ip))
				return new Pair<Integer, Integer>(-1, -1);
			Long ipVal = this.ipToInt(ip);
			
			int index = binarySearch(this.rangeStart.toArray(new Long[this.startToEnd.size()-1]), ipVal);
			
			// A negative index means the address lies below every range start.
			if(index<0)
				return new Pair<Integer, Integer>(-1,-1);
			long start = this.rangeStart.get(index);
			// The nearest lower start may belong to a range that ends before the address, so the
			// end is checked too.
			if(ipVal < start || ipVal > this.startToEnd.get(start))
				return new Pair<Integer, Integer>(-1, -1);
			return this.startToLease.get(start);
			

		}
		
		public String toString(){
			return this.prefixToLease.toString();
		}
		
		private boolean isValidIp(String candidate){
			Pattern ipPattern = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
			return ipPattern.matcher(candidate).matches();
		}
		
		/**
		 * Returns the index of the greatest element not above target, or -1 if none, e.g. starts
		 * [100, 200] with target 150 ends with high 0, so index 0.
		 */
		private int binarySearch(Comparable[] sorted, Comparable target){
			 int low = 0, high = sorted.length-1, mid = 0;
			 while(low <= high){
			     mid = (low + high)/2;
			     if(sorted[mid].compareTo(target) < 0){
			         low = mid+1;
			     }
			     else if(sorted[mid].compareTo(target) > 0){
			         high = mid-1;
			     }
			     else{
			         return mid; // target found
			     }
			 }
			 return high;
			}
	}
	
	private ZooKeeper zk;
	private String server;
	private String serverPort;
	
	public HashMap <ProbeType, Lease> leaseMap = new HashMap<ProbeType, Lease>();
	
	public ZooKeeperConnection(String hostPort) {

		try {
		this.zk = new ZooKeeper(hostPort, 15000, this);
		// Gives the asynchronous session a second to connect before callers use it.
		Thread.sleep(1000);
		this.server = hostPort.split(":")[0];
		String[] hostParts = hostPort.split(":");
		// For "localhost:2181" the server is "localhost" and the port "2181".
		this.serverPort = hostParts.length > 1 ? hostParts[1] : hostParts[0];
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}
	
	public String getServerName() {
		return this.server;
	}

	public String getServerPort() {
		return this.serverPort;
	}

	public void process(WatchedEvent event) {
		
	}
	
	private void updateLease(String line, Stat stat) {
		// The map is emptied first, so if parsing fails midway it keeps only the entries read
		// before the failure.
		this.leaseMap.clear();
		try{
			for(String entry: line.split("\\|")) {
				//entry contains: PING_127.0.0.1:12,3;192.168.0.1:22,5
				String type = entry.split("_")[0];
				String ips = entry.split("_")[1];
				for(String ipString: ips.split(";")) {
					//ipString contains 127.0.0.1:12,3
					String ip = ipString.split(":")[0];
					String timespan = ipString.split(":")[1].split(",")[0];
					String limit = ipString.split(":")[1].split(",")[1];
					// An unknown type name throws, and the catch below drops the rest of the line.
					ProbeType pt =  ProbeType.valueOf(type);
					if(!this.leaseMap.containsKey(pt)){
						this.leaseMap.put(pt, new Lease(pt, stat));
					}
					this.leaseMap.get(pt).addSubnet(ip, timespan, limit);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		System.out.println(this.leaseMap);

	}
	
	// Fetches the lease string of a task and parses it into leaseMap
	public String pullUpdatedLease(String TaskID){
		
		String result = null;
		Stat stat = new Stat();
		System.out.println(this.zk.getSessionId());
		try {
			// Fails if the task or its lease node is missing; result then stays null and leaseMap
			// is left unchanged.
			byte[] data = this.zk.getData("/zookeeper/"+TaskID+"/Update_Lease", false, stat );
			result = new String(data);
			this.updateLease(result, stat);
		} catch (KeeperException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} 
		return result;
		
	}
	
	// Method that Registers the Client with Zookeeper
	public boolean registerWithZookeeper(String UUID,String TaskID){
		
		byte[] buffer = UUID.getBytes();
		try {
			// Returns false both when the client node already exists and when create fails, such
			// as when another client creates it after this check.
			if (this.zk.exists("/zookeeper/"+TaskID+"/Dasu_Clients/"+UUID, false) != null){
				System.out.println("node "+UUID+ " already exists");
				return false;
			}
				this.zk.create("/zookeeper/"+TaskID+"/Dasu_Clients/"+UUID, buffer, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
		
	}
	
	// Create a node in ZooKeeper if the path doesn't exist
	private void createIfNotExists(String path, CreateMode mode) throws KeeperException, InterruptedException{
		
		// The node's data is its last path segment, e.g. "203" for ".../Probes/PING/203".
		String leaf = path.split("/")[path.split("/").length-1];
		
		if(this.zk.exists(path, false)==null){
				this.zk.create(path, leaf.getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, mode);
		}
		
	}

	// Recursively create the nodes of a path in ZooKeeper
	private void recursiveCreateIfNotExists(String fullPath) throws KeeperException, InterruptedException{
	
		String[] parts = fullPath.split("/");
		// For "/a/b" the parts are "", "a", "b", so "/a" is created before "/a/b".
		String path = parts[0];
		for(int i = 1; i<parts.length; i++){
			path = path.concat("/"+parts[i]);
			createIfNotExists(path, CreateMode.PERSISTENT);
		}
	
	}
	
	// Writes the List of IPs probed to the Zookeeper
	public void reportProbedIps(String UUID_No,String TaskID, ArrayList<String> ListOfIPs,ProbeType probeType){

		int size = ListOfIPs.size();
		for(int i=0;i<size;i++){
			String ip = ListOfIPs.get(i);
			String[] octects = ip.split("\\.");
			String path = "/zookeeper/"+TaskID+"/Probes/"+probeType;
			if(octects.length !=4){
				System.out.println("Invalid IP address"+ListOfIPs.get(i));
				continue;
			}else{
				try {
					// The current time names the leaf node; two reports with the same time value
					// reuse one node, and setData then overwrites it.
					String data = (new Long(Util.currentGMTTime())).toString();
					for(String octect:octects){
						path = path.concat("/"+octect);
						createIfNotExists(path, CreateMode.PERSISTENT);
					}
						
				if (path!=null){
					path = path.concat("/"+UUID_No);
					createIfNotExists(path, CreateMode.PERSISTENT);
					
					path = path.concat("/"+data);
					createIfNotExists(path, CreateMode.PERSISTENT);
					
					 zk.getData(path, false, null);
					
					// Version -1 accepts any node version.
					zk.setData(path, ip.getBytes(), -1);
					
				}
				} catch (Exception e) {
					// A failure only skips the current address; the loop moves on to the next.
					e.printStackTrace();
				}
			} 		
		}
		}
}
