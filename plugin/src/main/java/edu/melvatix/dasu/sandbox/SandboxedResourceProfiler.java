package edu.melvatix.dasu.sandbox;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.logging.Logger;

/**
 * SandboxedResourceProfiler - Resource Profiler for isolated JVM. 
 */
public class SandboxedResourceProfiler implements Runnable{ 
	/**
	 * At one sample per second, 120 entries keep about two minutes of history.
	 */
	int MAX_NUM_TIME_ENTIES_PER_THEAD = 60*2;
	/**
	 * This is the number of recent samples averaged before the JVM is shut down for high load.
	 */
	int WINDOW_SIZE = 45;
	
	private boolean active = false; 
	private static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
	private Hashtable<Long, ThreadCpuInfo> threadIdsMap = new Hashtable<Long, ThreadCpuInfo>();
	
	private LinkedList<Float> vuzeCpuUsage = new LinkedList<Float>();
	private LinkedList<Long> timeAxis = new LinkedList<Long>();
	private ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
	private final long profileInterval = 1000; 
	private long prevUpdate = System.currentTimeMillis();
		
	private long startTime = System.nanoTime();
	private long prevUpTime = startTime;
	private long upTime = 0;
	private static boolean DEBUG = true;
	
	public void run(){
		// first check if thread CPU is supported by JVM
		if(!threadBean.isThreadCpuTimeSupported()){
			// Without per-thread CPU times there is nothing to measure, so the loop never starts.
			if(DEBUG) LOGGER.severe("PROFILER: ThreadCpuTime is not supportedd!!");
			return;
		}
		
		this.active = true;
		
		try{
			while(isActive()){				
				Long time = System.currentTimeMillis();
				try{
					updateCurrentCpuUsage(time);	
				}catch(Exception e){
					e.printStackTrace();
				}
				
				if( (System.currentTimeMillis() - prevUpdate) > 5000 ){
					// print profiler data   
					if(DEBUG)
						debug(time, 5);
					
					// Runs every five seconds and drops threads that no longer exist, so
					// threadIdsMap does not grow with every short-lived thread.
					cleanList();
					prevUpdate = System.currentTimeMillis(); 
				}
				
				
				// average JVM load over the last WINDOW_SIZE samples; exit if it stays too high
				float averageLoad = 0;
				int windowSize = WINDOW_SIZE;
				for(int i=vuzeCpuUsage.size()-1;i>0 && windowSize>0;i--)
				{
					averageLoad += vuzeCpuUsage.get(i);
					windowSize--;
				}
				
				// The divisor is the number of samples actually summed, which is less than
				// WINDOW_SIZE while history is short.
				averageLoad = averageLoad/(WINDOW_SIZE-windowSize);
				
				// The exit needs a full window of 45 samples. Usage sums all threads, so on
				// several cores it can exceed 100.
				if(averageLoad>50 && windowSize==0)
				{
					System.out.println("\n\n\n\n\n"+vuzeCpuUsage+"\n\n\n");
					System.out.println("\n\n\n\n"+averageLoad+"\n\n\n");
					System.out.println("\n\n\n\n\nSUTDOWN JVM\n\n\n");
					// This ends the whole sandboxed JVM. The parent AntJVM then gets exit code 1.
					System.exit(1);
				}
	
				Thread.sleep(profileInterval);	
			}
		}catch(InterruptedException iex){
			Thread.interrupted();
			throw new RuntimeException("Profiler interrupted");
		}
	}

	private void cleanList() {
		HashSet<Long> activeThreads = new HashSet<Long>();
		
		for(long t: threadBean.getAllThreadIds()){
			activeThreads.add(t);
		}

		// This keeps only entries whose thread id is still reported by the JVM.
		threadIdsMap.keySet().retainAll(activeThreads);
	}

	private void updateCurrentCpuUsage(long time) {
		float totalCpuUsage;
		
		upTime = getUptime();
		// Must run after upTime is set and before prevUpTime is replaced.
		// ThreadCpuInfo.updateCpuUsage reads both fields.
		updateCpuTime(time);
		
		long elapsedCpuTimeTotal = 0;
		long elapsedTime = upTime - prevUpTime;
		
		// Thread deltas are summed only when uptime has advanced past the previous sample.
		// Otherwise the sum stays 0.
		if(prevUpTime>0 && upTime>prevUpTime)
		{
			for(Long threadId: threadIdsMap.keySet()){
				elapsedCpuTimeTotal += threadIdsMap.get(threadId).getElapsedCpuTime(time);
			}
		}
			
		if(vuzeCpuUsage.size()>MAX_NUM_TIME_ENTIES_PER_THEAD)
		{
			vuzeCpuUsage.pop();
			timeAxis.pop();
		}
		
		// CPU nanoseconds over wall nanoseconds. For example, 1.5e9 ns of thread CPU in 1e9 ns
		// gives 150.
		totalCpuUsage = (float)elapsedCpuTimeTotal / elapsedTime * 100;
		vuzeCpuUsage.add(totalCpuUsage);
		prevUpTime = upTime;
	}
	
	private HashMap<Long, Thread> getAllThreads(){
		HashMap<Long, Thread> ret = new HashMap<Long, Thread>();
		// Climbs to the root group so that threads from all groups are enumerated.
		ThreadGroup root = Thread.currentThread().getThreadGroup();
		while (root.getParent() != null) {
		    root = root.getParent();
		}
		
		// Get all threads
		Thread[] threads = new Thread[root.activeCount()];
		// A full array may mean threads were cut off, so the array is doubled and enumeration
		// retried until there is spare room.
		while (root.enumerate(threads, true) == threads.length) {
		    threads = new Thread[threads.length * 2];
		}
		for(Thread t : threads){
			if(t!=null){
				if(!t.isAlive()) t = null;
			}
			
			if(t!=null){
		    	ret.put(t.getId(), t);
		    }
		}
		return ret;
	}
	
	private void updateCpuTime(Long time){
		// Each timestamp is recorded once per sample, and the same value keys every thread's entry
		// for this round.
		this.timeAxis.add(time);
		
		HashMap<Long, Thread> threads = getAllThreads();
		
		for(long threadId: threads.keySet())
		{
			if(threadId!=-1)
			{
				// Create this thread and add it to the hashtable if it does not exist
				if (!this.threadIdsMap.containsKey(threadId)) {
					this.threadIdsMap.put(threadId, new ThreadCpuInfo(threadId, threads.get(threadId)));
				}
		
				// Update the CPU time consumed by this thread
				this.threadIdsMap.get(threadId).addCpuTime(threadBean.getThreadCpuTime(threadId), time);
			}
		}
	}
	
	/**
	 * Gets time in nanoseconds since the profiler was created
	 * @return
	 */
	public long getUptime(){
		return System.nanoTime()-startTime;
	}
	
	/**
	 * Stops profiler loop.
	 */
	public void stop(){
		active = false;
	}
	
	/**
	 * Is profiler loop runnig?
	 * @return
	 */
	public boolean isActive(){
		return this.active;
	}
	
	/**
	 * Logs the most recent CPU usage of the JVM and of each profiled thread.
	 */
	public void debug(Long time, float pct){
		StringBuilder sb = new StringBuilder();
		sb.append( "\nPROFILER: jvm " + vuzeCpuUsage.getLast() + "%\n" );
		
		float reaper_cpu = 0;
		int reaper_count = 0;
		
		for(Long threadId: threadIdsMap.keySet()){
			// Output the most recent CPU usage for this thread
			if(threadIdsMap.get(threadId).getCpuUsageList().size()>0){
				sb.append( "PROFILER: *" + threadIdsMap.get(threadId).getThread().getName() + ": " + threadIdsMap.get(threadId).getCpuUsageList().getLast() + "\n");
			}
		}
		sb.append( "PROFILER: reaper: " + reaper_cpu + "% count: " + reaper_count +  "\n" );
		sb.append( "PROFILER: *******\n" );
		
		sb.append( getClass().getClassLoader() + "\n" );
		
		LOGGER.info("PROFILER: " + sb);
	}
	
	private class ThreadCpuInfo{
		Long threadId;
		LinkedList<Long> cpuTime = new LinkedList<Long>();
		LinkedList<Long> cpuTimeTimeStamp = new LinkedList<Long>();
		
		LinkedList<Float> cpuUsage = new LinkedList<Float>();
		LinkedList<Long> cpuUsageTimeStamp = new LinkedList<Long>();
		
		Thread thread;
		
		public ThreadCpuInfo(long id, Thread t){
			this.threadId = id;
			this.thread = t;
		}
		
		public void addCpuTime(Long ctime, Long time){
			// Pops both lists together so that cpuTime and cpuTimeTimeStamp stay aligned by index.
			if(cpuTime.size()==MAX_NUM_TIME_ENTIES_PER_THEAD){
				cpuTime.pop();
				cpuTimeTimeStamp.pop();
			}
			
			cpuTime.add(ctime);
			cpuTimeTimeStamp.add(time);
			updateCpuUsage();
		}
		
		public Thread getThread(){
			return this.thread;
		}
		
		/**
		 * Gets elapsed CPU time for this thread with the given timestamp
		 * @param timeStamp
		 * @return
		 */
		public long getElapsedCpuTime(long timeStamp){
			if (this.cpuTimeTimeStamp.size() > 1) {
				int index = -1;
				// The caller usually passes the newest timestamp, so the last element is checked
				// before scanning.
				if (this.cpuTimeTimeStamp.get(this.cpuTimeTimeStamp.size() - 1).equals(timeStamp)) {
					index = this.cpuTimeTimeStamp.size() - 1;
				} else {
					index = this.cpuTimeTimeStamp.indexOf(timeStamp);
				}
				if (index != -1) {
					// This is the CPU time between the matched sample and the one before it. The
					// result is 0 with fewer than two samples or an unknown timestamp.
					return this.cpuTime.get(index) - this.cpuTime.get(index - 1);
				}
			}
			return 0;
		}
		
		/**
		 * Gets the CPU time for this thread at a given timestamp
		 * @param timeStamp
		 * 		The timestamp that specifies what CPU time should be returned
		 * @return
		 * 		The CPU time for this thread with the given timestamp
		 */
		public long getCpuTime(Long timeStamp) {
			if (this.cpuTimeTimeStamp.size() > 0) {
				int index = -1;
				if (this.cpuTimeTimeStamp.get(this.cpuTimeTimeStamp.size() - 1).equals(timeStamp)) {
					index = this.cpuTimeTimeStamp.size() - 1;
				} else {
					index = this.cpuTimeTimeStamp.indexOf(timeStamp);
				}
				if (index != -1) {
					return this.cpuTime.get(index);
				}
			}
			return 0;
		}
		
		/**
		 * Gets the cpu usage for this thread at a given timestamp
		 * @param timeStamp
		 * @return
		 */
		public float getCpuUsage(Long timeStamp){
			if (this.cpuUsageTimeStamp.size() > 0) {
				int index = -1;
				if (this.cpuUsageTimeStamp.get(this.cpuUsageTimeStamp.size() - 1).equals(timeStamp)) {
					index = this.cpuUsageTimeStamp.size() - 1;
				} else {
					index = this.cpuUsageTimeStamp.indexOf(timeStamp);
				}
				if (index != -1) {
					return this.cpuUsage.get(index);
				}
			}
			return 0;
		}
		
		/**
		 * Gets all of the CPU usages for this thread
		 * @return
		 */
		public LinkedList<Float> getCpuUsageList(){
			return cpuUsage;
		}
		
		/**
		 * Gets all the timestamps for the CPU usages for this thread
		 * @return
		 */
		public LinkedList<Long> getTimeStamp(){
			return cpuUsageTimeStamp;
		}
		
		/**
		 * Updates the CPU usage information for this thread
		 * @return
		 * 		True if the CPU usage information was updated, otherwise False
		 */
		private boolean updateCpuUsage(){
			int lastIndex;
			long elapsedCpuTime;
			// Uses the outer profiler's current upTime and prevUpTime, so this is only meaningful
			// during updateCurrentCpuUsage.
			long elapsedTime = upTime - prevUpTime;
			
			if(prevUpTime>0 && upTime>prevUpTime)
				if(cpuTime.size() > 1){
					lastIndex = cpuTime.size()-1;
					elapsedCpuTime = cpuTime.get(lastIndex) - cpuTime.get(lastIndex - 1);
					if(cpuUsage.size()==MAX_NUM_TIME_ENTIES_PER_THEAD){
						cpuUsage.pop();
						cpuUsageTimeStamp.pop();
					}
					float usage = (float)elapsedCpuTime / elapsedTime * 100;
					cpuUsage.add(usage);
					// The usage entry carries the timestamp of the newer of the two CPU samples it
					// was derived from.
					cpuUsageTimeStamp.add(cpuTimeTimeStamp.get(lastIndex));
					return true;
				}
			return false;
		}
	}
	
	public static void main(String args[]) throws  InterruptedException{
		SandboxedResourceProfiler sp = new SandboxedResourceProfiler();
		Thread t = new Thread(sp);
		t.start();
		
		
		// Keeps the process alive while the profiler runs. The profiler ends it via System.exit on
		// sustained load.
		while(t.isAlive()){
			Thread.sleep(1000);
		}
	}
}
