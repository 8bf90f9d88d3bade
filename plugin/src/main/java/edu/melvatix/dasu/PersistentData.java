/*
 * Keeps the program's long-lived state, such as schedules, test histories and tallies, signal
 * samples, UI storage values, database id maps and queues, reports and byte caches, in one object
 * that Java serialization writes to disk. Getters are synchronized on the instance and return the
 * live collections, so every caller works on the same objects. Setters replace a field's reference
 * whole. When the object is serialized, writeObject locks several of the collections before
 * writing the fields.
 */
package edu.melvatix.dasu;

import edu.melvatix.cs.aqualab.Cattle.Report;
import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.measurement.types.TestType;
import edu.melvatix.dasu.signal.holders.HistoricSignalHolder;
import edu.melvatix.dasu.timer.CronjobEntry;
import edu.melvatix.dasu.util.HashMapCache;
import edu.melvatix.dasu.util.Pair;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;

/*
 * Hash tables and other collections that get serialized to disk.
 */
public class PersistentData implements Serializable {
	/**
	 * A stream written under this value can only be read back by a class declaring the same value.
	 */
	private static final long serialVersionUID = 1221642255540144454L;
	
	/**
	 * Field initializers run in textual order, so this must stay above taskLogHistory; moved below
	 * it, the cache would be built with 0. On deserialization no initializer runs, and the value
	 * comes from the stream instead.
	 */
	private int maxLogEntries = DasuConfiguration.getInstance().
			getMaxLogEntries();
	private Hashtable<String, CronjobEntry> cronjobSchedule = 
			new Hashtable<String, CronjobEntry>();
	/**
	 * The configured maxLogEntries is passed to the cache's constructor.
	 */
	private HashMapCache<Integer, Long> taskLogHistory =
			new HashMapCache<Integer, Long>(maxLogEntries);
	/**
	 * A LinkedHashMap keeps insertion order, so iteration runs from the oldest recorded test and
	 * target to the newest.
	 */
	private LinkedHashMap<Pair<TestType, String>, Long> shortTermTestHistory =
			new LinkedHashMap<Pair<TestType, String>, Long>();
	private Hashtable<TestType, Integer> shortTermTestTally =
			new Hashtable<TestType, Integer>();
	private Hashtable<TestType, Integer> hourlyTestTally =
			new Hashtable<TestType, Integer>();
	private Hashtable<String, HistoricSignalHolder> historicSamplesV2 =
			new Hashtable<String, HistoricSignalHolder>();
	// Storage API for data from UI
	public Hashtable<String, String> UIValues = 
			new Hashtable<String, String>();
	/**
	 * Starts as a pair of two nulls rather than null, so getIspInfo returns a pair until a setter
	 * replaces it.
	 */
	private Pair<String, Long> ispInfo = new Pair<String, Long>(null, null);
	/**
	 * Unlike the other fields this starts as null, and the getter returns null until
	 * setRouterStaticUpnpInfo is called.
	 */
	private HashMap<String, String> routerStaticUpnpInfo = null;
	private LinkedHashMap<String, Long> messageLog =
			new LinkedHashMap<String, Long>();
	/**
	 * The TreeMap keeps its Long keys in ascending order.
	 */
	private TreeMap<Long, Hashtable<String, Hashtable<String, Integer>>> 
			dbIdMaps = new TreeMap<Long, Hashtable<String, 
					Hashtable<String, Integer>>>();
	private TreeMap<Long, List<Object>> dbQueue =
			new TreeMap<Long, List<Object>>();
	private Hashtable<String, Report> reports =
			new Hashtable<String, Report>();
	// Byte array cache
	private Hashtable<String, byte[]> baos = new Hashtable<String, byte[]>();
	// Facts that can be reported
	private HashSet<FactTemplate> reportableFacts = new HashSet<FactTemplate>();

	/**
	 * The lock only guards reading the field; the returned collection is the live one, so later
	 * changes by any holder are seen by all.
	 */
	public synchronized Hashtable<String, CronjobEntry> getCronjobSchedule() {
		return cronjobSchedule;
	}
	
	public synchronized HashMapCache<Integer, Long> getTaskLogHistory() {
		return taskLogHistory;
	}
	
	public synchronized LinkedHashMap<Pair<TestType, String>, Long>
	getShortTermTestHistory() {
		return shortTermTestHistory;
	}
	
	public synchronized LinkedHashMap<String, Long> getMessageLog() {
		return messageLog;
	}
	
	public synchronized Hashtable<TestType, Integer> getShortTermTestTally() {
		return shortTermTestTally;
	}
	
	public synchronized Hashtable<TestType, Integer> getHourlyTestTally() {
		return hourlyTestTally;
	}
	
	public synchronized Hashtable<String, HistoricSignalHolder> getHistoricSamplesV2() {
		return historicSamplesV2;
	}
	
	public synchronized Hashtable<String, String> getUIValues() {
		return UIValues;
	}
	
	/**
	 * Setters are not synchronized and swap in a new object, so writeObject locks whatever objects
	 * the fields hold at that moment.
	 */
	public void setCronjobSchedule(Hashtable<String, CronjobEntry> sched) {
		this.cronjobSchedule = sched;
	}
	
	public void setTaskLogHistory(HashMapCache<Integer, Long> taskLogHistory) {
		this.taskLogHistory = taskLogHistory;
	}
	
	public void setShortTermTestHistory(LinkedHashMap<Pair<TestType, String>,
			Long> shortTermTestHistory) {
		this.shortTermTestHistory = shortTermTestHistory;
	}
	
	public void setShortTermTestTally(Hashtable<TestType, Integer> 
			shortTermTestTally) {
		this.shortTermTestTally = shortTermTestTally;
	}
	
	public void setUIValues(Hashtable<String, String> UIValues) {
		this.UIValues = UIValues;
	}
	
	public void setHourlyTestTally(Hashtable<TestType, Integer> 
			hourlyTestTally) {
		this.hourlyTestTally = hourlyTestTally;
	}

	/**
	 * Information about the user's ISP and a timestamp.
	 */
	public Pair<String, Long> getIspInfo() {
		return ispInfo;
	}

	/**
	 * Set information about the user's ISP.
	 */
	public void setIspInfo(Pair<String, Long> ispInfo) {
		this.ispInfo = ispInfo;
	}

	public synchronized HashMap<String, String> getRouterStaticUpnpInfo() {
		return this.routerStaticUpnpInfo;
	}
	
	public void setRouterStaticUpnpInfo(HashMap<String, String> info) {
		this.routerStaticUpnpInfo = info;
	}

	public void setMessageLog(LinkedHashMap<String, Long> log) {
		this.messageLog = log;
	}
	
	public synchronized 
			TreeMap<Long, Hashtable<String, Hashtable<String, Integer>>> 
				getDbIdMaps() {
		return dbIdMaps;
	}
	
	public synchronized HashSet<FactTemplate> getReportableFacts() {
		return reportableFacts;
	}
	
	public void setReportableFacts(HashSet<FactTemplate> facts) {
		reportableFacts = facts;
	}

	public void setDbIdMaps(TreeMap<Long, 
			Hashtable<String, Hashtable<String, Integer>>> maps) {
		dbIdMaps = maps;
	}
	
	public synchronized TreeMap<Long, List<Object>> getDbQueue() {
		return dbQueue;
	}

	public void setDbQueue(TreeMap<Long, List<Object>> queue) {
		dbQueue = queue;
	}
	
	public synchronized Hashtable<String, Report> getReports() {
		return reports;
	}
	
	public void setReports(Hashtable<String, Report> reports) {
		this.reports = reports;
	}
	
	public synchronized Hashtable<String, byte[]> getBaos() {
		return baos;
	}
	
	public void setBaos(Hashtable<String, byte[]> baos) {
		this.baos = baos;
	}
	
	/**
	 * Holds the locks of five collections while the fields are written, so code synchronizing on
	 * any of them cannot change it mid-write. Any other code that holds two of these locks at once
	 * must take them in this same outer-to-inner order, or the two threads can deadlock.
	 */
	private void writeObject(ObjectOutputStream oos)
			throws IOException {
		synchronized (dbIdMaps) {
			synchronized (dbQueue) {
				synchronized (reportableFacts) {
					synchronized (shortTermTestHistory) {
						synchronized (taskLogHistory) {
							// Writes every non-static, non-transient field, including
							// maxLogEntries, while the nested locks are held.
							oos.defaultWriteObject();
						}
					}
				}
			}
		}
	}
}
