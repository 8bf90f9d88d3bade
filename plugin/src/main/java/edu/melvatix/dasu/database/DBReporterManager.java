/*
 * Sends the reports queued in the CallbackReporter's dbQueue on a background thread, one pass at a
 * time. Each pass copies and sorts the queue keys, takes entries out in ascending key order and
 * calls the queued method by reflection on WranglerReporter or PhpReporter. Entries whose call
 * returns false are put back. Sending stops once the estimated size of sent entries reaches
 * POST_THRESHOLD. Between passes the loop resolves pending database ids, clears large statistics
 * tables when nothing is pending, flushes the reporters on an interval, and then waits on the halt
 * monitor. stop() and run() share terminate, isActive and halt so that one last pass runs before
 * shutdown.
 */
package edu.melvatix.dasu.database;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.drools.ReportableFact;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.util.Util;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * Drains the queued reports of the CallbackReporter and dispatches them to the
 * PhpReporter or WranglerReporter. Only one instance is present.
 */
public class DBReporterManager implements Runnable {

	/**
	 * All reporter threads share the "edu.melvatix.dasu" logger, so output from this class is
	 * mixed with the rest of the program's log.
	 */
	public final static Logger LOGGER = Logger.getLogger ("edu.melvatix.dasu");
    
	/**
	 * Created on the first getInstance call and returned by every later call; the constructor
	 * reads Main.getReporter() only at that point.
	 */
	private static DBReporterManager self = null;
    
    private DatabaseReporter reporter;
    
    /**
     * Both the outer loop and the inner draining loop test this flag, so clearing it ends a pass
     * part-way; the final pass or stop() sets it to false.
     */
    private boolean isActive=false;
	
    /**
     * The loop's sleep and stop() both wait on this monitor, and each calls notifyAll on it to
     * wake the other.
     */
    public Object halt = new Object();
    
    /**
     * Only stop() sets this, and run() copies it into lastPass at the end of each pass.
     */
    private boolean terminate = false;
    
    //SZ: Flush reports when the report size hit threshold.
    static public int POST_THRESHOLD=40 * 1024;  //40kB
    
    // time of the last periodic ("static") flush
    long lastStaticFlushTime = -1;

    private boolean DEBUG=false;

    /**
     * Bytes charged for each reference and also for int and float fields when estimating sizes.
     */
    private static final int SZ_REF = 4;

    /**
     * Longest time in milliseconds that stop() waits for the final pass before stopping the
     * reporters anyway.
     */
    private static final long LAST_PASS_MS = 10000;

    private DBReporterManager() {
        this.isActive = true;
        this.reporter = Main.getReporter();
    }

    public static DBReporterManager getInstance() {
        if (self == null) {
            self = new DBReporterManager();
        }
        return self;
    }

    public DatabaseReporter getReporter() {
        return this.reporter;
    }

    /**
     * Invokes the named report method reflectively; boxed numbers, booleans and chars are
     * mapped to their primitive parameter types.
     *
     * @param methodName name of the method in WranglerReporter or PhpReporter that needs to be invoked
     * @param params list of parameters to that method arguments
     */
    private Object invokeMethod(String methodName, List<Object> params) {
    	if(DEBUG) {
    		LOGGER.info("REPORTE: DBManager.class: invokeMethod: "+methodName+" "+params);
    	}
    	try {
    		// Example: params [Integer 5, null, "x"] gives parameter types [int, String, String],
    		// because a null argument is always looked up as a String parameter.
    		Class<?>[] paramTypes = new Class<?>[params.size()];
    		for(int i=0;i<params.size();) {
    			if(params.get(i)==null)
    				paramTypes[i++] = String.class;
    			else {
    				paramTypes[i] = params.get(i).getClass();
    				// The report methods take primitives, but the queued arguments are boxed. Only
    				// names containing Integer, Long, Float, Boolean, Double or Character are mapped
    				// to primitives; any other class is looked up exactly as it is.
    				if(paramTypes[i].getName().contains("Integer")) {
    					paramTypes[i] = int.class;
    				}
    				if(paramTypes[i].getName().contains("Long")) {
    					paramTypes[i] = long.class;
    				}
    				if(paramTypes[i].getName().contains("Float")) {
    					paramTypes[i] = float.class;
    				}
    				if(paramTypes[i].getName().contains("Boolean")) {
    					paramTypes[i] = boolean.class;
    				}
    				if(paramTypes[i].getName().contains("Double")) {
    					paramTypes[i] = double.class;
    				}
    				if(paramTypes[i].getName().contains("Character")) {
    					paramTypes[i] = char.class;
    				}
    				i++;
    			}
    		}
    		
    		// A single argument that is a FactTemplate, including a subclass instance, is looked
    		// up as FactTemplate so that a method declared with that parameter type is found.
    		if(paramTypes.length==1 && params.get(0) instanceof FactTemplate) {
    			paramTypes[0] = FactTemplate.class;
    		}
    		
    		// pushGenericReport always goes to WranglerReporter. Every other name goes to
    		// PhpReporter, and only when it is enabled in the configuration.
    		if(methodName.equals("pushGenericReport")) {
    			Method method = WranglerReporter.getInstance().getClass().getMethod(methodName, paramTypes);
    			return method.invoke(WranglerReporter.getInstance(), params.toArray());
    		} else {        	
	    		if(DasuConfiguration.getInstance().isEnablePhPReporter()) {
	    			Method method = PhpReporter.getInstance().getClass().getMethod(methodName, paramTypes);
	    			return method.invoke(PhpReporter.getInstance(), params.toArray());	
	    		}
       	
    		}
        } catch(NoSuchMethodException | IllegalAccessException | IllegalArgumentException e) {
        	// No later pass can look up or call this entry either: null drops it instead of re-queueing.
        	LOGGER.info("REPORTER: ERROR: "+methodName+" "+e);
        	return null;
        } catch(Exception e) {
        	LOGGER.info("REPORTER: ERROR: "+e.getCause()+" "+e.getMessage()+" "+e.getLocalizedMessage());
            e.printStackTrace();
        }
        // The result is false after any other exception or when the PHP reporter is disabled. The
        // caller treats Boolean false as a failed submission and puts the entry back in the queue.
        return false;
    }

	@Override
	public void run() {
		
        while(!DasuManager.isInitialized) {
        	try {
        		LOGGER.info("REPORTER: Waiting for DasuManager to start...");
        		Thread.sleep(2000L);
        	} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
		LOGGER.info("REPORTER: DasuManager started, proceed...");
        // True for the one pass that runs after stop() has set terminate.
        boolean lastPass = false;
        while(isActive) {
        	int byteCount=0; //SZ we add up byteCount of what we send and stop once we exceed POST_THRESHOLD
        	if(reporter instanceof CallbackReporter) {

        		// The keys are copied while the key set is locked, so the pass works on a snapshot
        		// and entries added later wait for the next pass.
        		List<Long> entries = new ArrayList<Long>();

        		synchronized(((CallbackReporter)reporter).dbQueue.keySet()) {
        			entries.addAll(((CallbackReporter)reporter).dbQueue.keySet());
        		}

        		Collections.sort(entries);

        		// Failed entries are collected here and put back only after the pass, so the
        		// draining loop cannot take them up again in the same pass.
        		TreeMap<Long, List<Object>> putBack = new TreeMap<Long, List<Object>>();

        		// Example: with POST_THRESHOLD at 40 * 1024 = 40960, the pass stops after the
        		// first successful entry that brings byteCount to 40960 or more; failed entries
        		// add nothing.
        		while(byteCount < DBReporterManager.POST_THRESHOLD && entries.size()>0 && isActive) {
        			printDebug();
        			Long time = entries.remove(0);

        			// Pending ids are resolved before each entry is sent.
        			batchProcessIds();
        			List<Object> toInvoke=null;

        			synchronized(((CallbackReporter)reporter).dbQueue) {
        				// This is null if the key is no longer in the queue, and the entry is then
        				// skipped.
        				toInvoke = ((CallbackReporter)reporter).dbQueue.remove(time);
        				if(DEBUG) {
        					LOGGER.info("REPORTE: map size: "+((CallbackReporter)reporter).dbQueue.size()+" "+ toInvoke);
        				}
        			}

        			if(toInvoke !=null) {
        				String methodName = (String)toInvoke.get(0);
        				// Element 0 of a queued entry is the method name, and the remaining
        				// elements are the arguments.
        				List<Object> params = toInvoke.subList(1, toInvoke.size());
        				Object success = invokeMethod(methodName, params);
        				// A null from a failed lookup, or any result that is not a Boolean, is
        				// neither put back nor counted.
        				if(success instanceof Boolean) {
        					if(!((Boolean) success)) {
        						if(DEBUG) {
        							LOGGER.info("###################REPORTE: Submission failed! put back in queue and try again later!!");
        						}
	        					putBack.put(time, toInvoke);
	        				} else { //SZ ONLY do this if the thing went through correctly!
	        					// sizeof counts only the fields declared by the list's class and
	        					// its supertypes, so each successful entry adds the same amount
	        					// for a given list class, whatever it holds.
	        					byteCount+= sizeof(toInvoke);
	        				}
        				}
        			}
        		}

        		if(putBack.size()!=0) {
        			// Putting the entries back under their original keys keeps their place in the
        			// next pass's sorted order.
        			synchronized(((CallbackReporter)reporter).dbQueue) {
        				((CallbackReporter)reporter).dbQueue.putAll(putBack);
        			}
        			if(DEBUG) {
        				LOGGER.info("REPORTER: some submissions failed, putting back "+putBack.size()+" reports in the queue...");
        			}
        		}
        	}

        	if(Main.DEBUG) {
        		printDebug();

				flush(); // SZ: flush reports on every pass when debugging
			}

			// The tables are cleared only when nothing is queued, no reportable fact is waiting,
			// and the peer or router map holds more than 500 entries. Ids are then resolved again
			// from scratch.
			if((!(reporter instanceof CallbackReporter) || ((CallbackReporter)reporter).dbQueue.size() == 0) 
					&& Statistics.reportableFacts.size() == 0 
					&& (Statistics.getInstance().peerMap.size() > 500 || Statistics.getInstance().routerMap.size() > 500)) {
				Statistics.getInstance().peerMap.clear();
				Statistics.getInstance().routerMap.clear();
				Statistics.getInstance().dnsMap.clear();
				Statistics.getInstance().peerClientMap.clear();
				Statistics.getInstance().urlMap.clear();
				
				Statistics.getInstance().peerIds.clear();
				Statistics.getInstance().routerIds.clear();
				Statistics.getInstance().urlIds.clear();
				Statistics.getInstance().peerClientIds.clear();
				Statistics.getInstance().dnsIds.clear();

				// The public address is added again right after clearing, so it is looked up
				// again.
				Statistics.getInstance().addPeerForLookup(Main.getPublicIpAddress());
			}

			// Execute static flush every so often, based on config interval.
			int staticFlushInterval = DasuConfiguration.getInstance().getDbStaticFlushInterval();
			// The interval is in seconds and is scaled to match the time difference; for example,
			// 300 means 300000. Since lastStaticFlushTime starts at -1, the first pass flushes as
			// soon as the current time exceeds the interval. The last pass always flushes.
			if(lastPass || Util.currentGMTTime() - lastStaticFlushTime >= staticFlushInterval * 1000){
				if(DEBUG) {
					LOGGER.info("REPORTER: DBManager.class: Static flush! Next one in "+staticFlushInterval+" seconds...");
				}
				flush();
				lastStaticFlushTime = Util.currentGMTTime();
			}

			synchronized(halt) {
				try {
					// The pass after stop() set terminate is the last one: it sends what was queued
					// by then, and stop() waits for it.
					if(lastPass) {
						isActive = false;
						halt.notifyAll();
					} else if(!terminate) {
						// If DEBUG is set, this is replaced by a fixed 5 seconds. If terminate is
						// already set, the wait is skipped so that the last pass starts at once.
						int sleepInterval=DasuConfiguration.getInstance().getDBManagerSleepInterval();
						if(DEBUG) {
							sleepInterval=5;
							LOGGER.info("REPORTER: DBManager.class: sleeping for "+sleepInterval+" seconds...");
							halt.wait(sleepInterval*1000);	
							printDebug();
						} else {
							halt.wait(sleepInterval*1000);
						}
					}
					lastPass = terminate;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
        if (DEBUG){
          LOGGER.info("REPORTER: DBManager.class: Hasta Luego...");
        }
    }
	
	/**
	 * Logs queue and table sizes. The PhpReporter report sizes are read by looking up each name in
	 * baos as a public field of Statistics; a lookup that fails is printed and skipped.
	 */
	public void printDebug() {
		StringBuilder sb = new StringBuilder();
        sb.append("\nREPORTER:================================\n");
        sb.append("REPORTER: currentSessionTime: "+new Date(Statistics.getInstance().sessionRestartMonitor.getCurrentSessionStartTime())+"\n");
        sb.append("REPORTER: loadedSessionTime: "+new Date(Statistics.getInstance().sessionRestartMonitor.getLoadedSessionStartTime())+"\n");
        sb.append("REPORTER:================================\n");
        sb.append("REPORTER: Statistics reportableFacts size: "+Statistics.reportableFacts.size()+"\n");
        sb.append("REPORTER: CallbackReporter dbQueue size: "+((CallbackReporter)CallbackReporter.getInstance()).dbQueue.size()+"\n");
        for(String s:((WranglerReporter)WranglerReporter.getInstance()).reports.keySet()) {
        	sb.append("REPORTER: WranglerReporter report "+s+" size: "+((WranglerReporter)WranglerReporter.getInstance()).reports.get(s).getJSONList().size()+"\n");
        }
        
        sb.append("REPORTER: PhpReporter table: peerIds  size: "+Statistics.getInstance().peerIds.size()+"\n");
        sb.append("REPORTER: PhpReporter table: peerMap  size: "+Statistics.getInstance().peerMap.size()+"\n");
        sb.append("REPORTER: PhpReporter table: dnsIds  size: "+Statistics.getInstance().dnsIds.size()+"\n");
        sb.append("REPORTER: PhpReporter table: dnsMap  size: "+Statistics.getInstance().dnsMap.size()+"\n");
        sb.append("REPORTER: PhpReporter table: routerIds  size: "+Statistics.getInstance().routerIds.size()+"\n");
        sb.append("REPORTER: PhpReporter table: routerMap  size: "+Statistics.getInstance().routerMap.size()+"\n");
        
        for(String s:Statistics.getInstance().baos) {
        	try{
	        	sb.append("REPORTER: PhpReporter report "+s+" size: "+((ByteArrayOutputStream)Statistics.getInstance().getClass().getField(s).get(Statistics.getInstance())).size()+"\n");
        	} catch(Exception e) {
        		e.printStackTrace();
        	}
        }
        sb.append("REPORTER:================================\n");
		LOGGER.info(sb.toString());
	}
	
	/**
	 * Returns how many keys still have no database id. It returns 0 when nothing was pending and
	 * also when makeIdBatch returns null. The whole step holds the lock on localMap.
	 */
	public int batchProcessTable(String tableName, String columnName, Hashtable<String, Integer> localMap, Hashtable<Integer, Integer> dbMap) {
		int numRemaining = 0;
		synchronized(localMap) {
	    	LinkedList<String> keys = new LinkedList<>();
	    	for(Map.Entry<String, Integer> ent : localMap.entrySet()) {
	    		// A key is pending while its local id has no entry in dbMap.
	    		if(!dbMap.containsKey(ent.getValue())) {
	    			keys.add(ent.getKey());
	    		}
	    	}
	
	    	if(keys.size() == 0) {
	    		return 0;
	    	}
	    	
	    	if(DEBUG) {
	    		LOGGER.info("REPORTE: "+keys);
	    	}
	    	Map<String, Integer> dbKeys = PhpReporter.getInstance().makeIdBatch(tableName, columnName, keys);
	    	
	        if(dbKeys != null) {
	        	int numFound = 0;
		        for(Map.Entry<String, Integer> ent : dbKeys.entrySet()) {
		        	// Each key in the result is mapped back to its local id, and that local id is
		        	// then mapped to the returned database id.
		        	dbMap.put(localMap.get(ent.getKey()), ent.getValue());
		        	numFound++;
		        }
		        
		        numRemaining = keys.size()-numFound;
	        }
		}
		return numRemaining;
	}
	
	/**
	 * Does nothing unless stats are both recorded and sent to the database.
	 */
	public void batchProcessIds() {
    	if(!DasuConfiguration.getInstance().isRecordStats() || !DasuConfiguration.getInstance().isSendToDatabase()) {
    		return;
    	}
    	
    	int numLoops = 0;
    	
    	while(true) {
    		int totalLeft = 0;
    		
    		totalLeft += batchProcessTable("peerips", "ip", PhpReporter.peerMap, PhpReporter.peerIds); 
    		totalLeft += batchProcessTable("peerclients", "name", PhpReporter.peerClientMap, PhpReporter.peerClientIds);
    		totalLeft += batchProcessTable("routerips", "ip", PhpReporter.routerMap, PhpReporter.routerIds);
    		totalLeft += batchProcessTable("urlids", "url", PhpReporter.urlMap, PhpReporter.urlIds);
    		totalLeft += batchProcessTable("dnsips", "ip", PhpReporter.dnsMap, PhpReporter.dnsIds);
    		
    		numLoops++;
    		
    		// Runs at most 3 rounds, and starts another only while some ids are still unresolved
    		// and PhpReporter can connect.
    		if(totalLeft > 0 && PhpReporter.getInstance().canConnect() && numLoops < 3) {
    			continue;
    		}
    		
    		break;
    	}
	}

    /**
     * this function will terminate the thread that is sending off reports
     */
	public void stop() {
		// The halt notify wakes a sleeping loop for its last pass, which is given up to
		// LAST_PASS_MS; isActive is then cleared and the reporters are stopped last.
		synchronized(this.halt) {
			terminate = true; 
			this.halt.notifyAll();	
			try {
				// The wait is skipped if the loop has already ended. Otherwise it returns on the
				// final pass's notifyAll or after LAST_PASS_MS.
				if(isActive) this.halt.wait(LAST_PASS_MS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Both assignments run even after a timed-out wait, so the reporters are stopped
		// regardless.
		this.isActive = false; 	
		this.stopReporting();
	}
	
	/**
	 * Adds the sizes of non-static fields of the class, its superclasses and its interfaces.
	 * Fields of an interface are counted even though they are static. Example: a class with an int
	 * and a long field gives 4 + 8 = 12.
	 */
	private static int size_inst(Class<?> c) {
		Field flds[] = c.getDeclaredFields();
		int sz = 0;

		for (int i = 0; i < flds.length; i++) {
			Field f = flds[i];

			if (c.isInterface() || (f.getModifiers() & Modifier.STATIC) == 0) {
				sz += size_prim(f.getType());
			}
		}
		if (c.getSuperclass() != null) {
			sz += size_inst(c.getSuperclass());
		}
		Class cv[] = c.getInterfaces();

		for (int i = 0; i < cv.length; i++) {
			sz += size_inst(cv[i]);
		}
		return sz;
	}

	private static int size_prim(Class<?> t) {
		if (t == Boolean.TYPE) {
			return 1;
		}
		if (t == Byte.TYPE) {
			return 1;
		}
		if (t == Character.TYPE) {
			return 2;
		}
		if (t == Short.TYPE) {
			return 2;
		}
		if (t == Integer.TYPE) {
			return SZ_REF;
		} //WARN: treat ints like references!
		if (t == Long.TYPE) {
			return 8;
		}
		if (t == Float.TYPE) {
			return SZ_REF;
		}
		if (t == Double.TYPE) {
			return 8;
		}
		if (t == Void.TYPE) {
			return 0;
		}
		return SZ_REF; //WARN: default to sizeof(reference) or else!
	}

	/**
	 * Example: an int[10] gives 40. An Object[] holding {int[3], "s", null} gives 4 + 12 + 4 + 4 =
	 * 24, because elements that are not arrays count only their reference.
	 */
	private static int size_arr(Object obj, Class<?> c) {
		Class<?> ct = c.getComponentType();
		int len = Array.getLength(obj);

		if (ct.isPrimitive()) {
			return len * size_prim(ct);
		}
		int sz = 0;

		for (int i = 0; i < len; i++) {
			sz += SZ_REF;
			Object element = Array.get(obj, i);

			if (element == null) {
				continue;
			}
			Class elementClass = element.getClass();

			if (elementClass.isArray()) {
				sz += size_arr(element, elementClass);
			}
		}
		return sz;
	}

	/**
	 * Returns 0 for null. It does not follow references held in fields.
	 */
	public static int sizeof(Object obj) {
		if (obj == null) {
			return 0;
		}
		Class c = obj.getClass();

		if (c.isArray()) {
			return size_arr(obj, c);
		}
		return size_inst(c);
	}
    
    /**
     * Returns true only when stats are recorded, the PHP reporter is enabled, and both PhpReporter
     * and WranglerReporter can connect.
     */
    public boolean canConnect() { 
		if(!DasuConfiguration.getInstance().isRecordStats()) {
			return false;
		}
		
		if(DasuConfiguration.getInstance().isEnablePhPReporter()) {
			return PhpReporter.getInstance().canConnect() && WranglerReporter.getInstance().canConnect();
		}
		
		return false;
    }
    
    /**
     * Queues a makeUUID fact, and then returns PhpReporter's id for the uuid. It returns 0 when
     * the PHP reporter is disabled or sending to the database is off.
     */
    public int makeUUIDid(String uuid) {
    	if(DasuConfiguration.getInstance().isSendToDatabase()) {
    		ReportableFact rf = new ReportableFact("makeUUID");
    		rf.getContentsMap().put("timestamp", Util.currentDasuTime());
    		rf.getContentsMap().put("uuid", uuid);
    		Statistics.getInstance().addReportableFact(rf);
    		if(DasuConfiguration.getInstance().isEnablePhPReporter()) {
    			return PhpReporter.getInstance().makeId("uuids", "uuid", uuid);
    		}
    	}
    	return 0;
    }
	
    /**
     * PhpReporter is flushed only when it is enabled, while WranglerReporter is always flushed.
     */
    public void flush() {
		if(DasuConfiguration.getInstance().isEnablePhPReporter()) {
    		PhpReporter.getInstance().flush();
		}
    	WranglerReporter.getInstance().flush();
    }
	
    public void stopReporting() {
		if(DasuConfiguration.getInstance().isEnablePhPReporter()) {
    		PhpReporter.getInstance().stopReporting();
		}
		WranglerReporter.getInstance().stopReporting();
    }
}
