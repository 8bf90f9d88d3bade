/*
 * Replays stats recorded as comma-separated text files in a directory as a simulated timeline,
 * turning each line into typed events and rebuilding stats objects and simulated downloads from
 * them. initialize maps each file to the event types it yields and to which column fills which
 * field. The constructor opens one iterator per file, loads a first chunk of events into a
 * priority queue and takes the queue head's timestamp as the simulation start. Simulated time is
 * start plus tick count times seconds per tick; increaseTick advances it and loads more lines,
 * iterGetNextTickEvents drains every queued event before the next tick time, and iterNext,
 * iterGetDownloads, iterGetStat and iterGetStats then read the current group. addToInputPlot
 * separately turns measurement facts into line plots and publishes the selected ones through
 * DasuData.
 */
package edu.melvatix.dasu.simulator;

import com.azureus.plugins.aznetmon.main.RSTPacketStats;

import edu.melvatix.dasu.DasuData;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.FactMeasurementDsd;
import edu.melvatix.dasu.drools.FactMeasurementLpsd;
import edu.melvatix.dasu.drools.FactMeasurementSystem;
import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.netstat.NetstatBWStats;
import edu.melvatix.dasu.stats.DownloadStatsDynamic;
import edu.melvatix.dasu.stats.DownloadStatsSummary;
import edu.melvatix.dasu.stats.DynamicLocalPeerStat;
import edu.melvatix.dasu.stats.RSTStat;
import edu.melvatix.dasu.stats.RemotePeerStatDynamic;
import edu.melvatix.dasu.stats.RemotePeerStatStatic;
import edu.melvatix.dasu.stats.StaticLocalPeerStat;
import edu.melvatix.dasu.timer.ITimer;
import edu.melvatix.dasu.timer.ITimerEvent;
import edu.melvatix.dasu.timer.ITimerEventPerformer;
import edu.melvatix.dasu.ui.LinePlot;
import edu.melvatix.dasu.upnp.UPnPBWStats;
import edu.melvatix.dasu.util.Pair;
import edu.melvatix.dasu.util.TextFile;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;

import org.gudy.azureus2.plugins.download.Download;

/**
 * All simulation state is held in instance fields except downloadSummary, which is static and so
 * shared by every instance and by the static helpers getDownloads and createObject.
 */
public class InterferenceSimulatorV3 {
	
	/**
	 * Set true only at the end of the constructor, after the first chunk of events is loaded; this
	 * class never sets it back to false.
	 */
	private boolean active = false;	
	
	/**
	 * -1 until a non-empty first load. While it is -1, the time methods return the wall clock, and
	 * loadEvents also returns after every 4000 events.
	 */
	private long simulationInitialTime = -1;
	/**
	 * Simulated seconds that one tick stands for. It starts at 1 and is replaced only through
	 * setTickIncrementSeconds, including when the DasuData key changes.
	 */
	private int tickIncrementSeconds = 1;
	/**
	 * Number of increaseTick calls so far; simulated time is derived from it rather than stored.
	 */
	private int tick = 0; 
	/** Keeps the tick time where it was when the seconds per tick change (see setTickIncrementSeconds) */
	private long tickOffsetMillis = 0;
	/**
	 * Created lazily by the first increaseTick through startUiUpdater, which sets it on
	 * DasuManager.interferenceSimulator.
	 */
	private ITimer tickTimer;
	/**
	 * Latest DownloadStatsSummary per download id, kept across ticks so a DownloadStatsDynamic
	 * event in a later group still finds the summary that came before it.
	 */
	public static HashMap<Integer, DownloadStatsSummary> downloadSummary = new HashMap<Integer, DownloadStatsSummary>();
	
	/**
	 * Loaded but not yet consumed events from every file. The head is whatever SimulatedEvent's
	 * ordering puts first, and getCurrStatsHelper removes events by comparing their timeStamp to
	 * the next tick time.
	 */
	public PriorityQueue<SimulatedEvent> eventQueue = new PriorityQueue<SimulatedEvent>();
	
	/**
	 * Event type name mapped to the class createObject instantiates for it.
	 */
	private HashMap<String, Class> classes = new HashMap<String, Class>();
	/**
	 * Keyed by file name, then event type, then (column index, field name) pairs; one file can
	 * yield several types per line, and one column can fill several fields.
	 */
	private HashMap<String, HashMap<String, ArrayList<Pair<Integer,String>>>> fields = new HashMap<String, HashMap<String, ArrayList<Pair<Integer,String>>>>();
	/**
	 * One open line iterator per file, advanced a chunk at a time so later loads continue where
	 * earlier ones stopped.
	 */
	private HashMap<String, Iterator<String>> iterators = new HashMap<String, Iterator<String>>();
	/**
	 * Directory holding the recorded files, joined with each file name by a '/'.
	 */
	private String dir = null;
	
	/**
	 * Look-ahead in ticks: loadEvents stops once a line lies more than this many ticks past the
	 * next tick time.
	 */
	private int numTimeEpocsToLoadInAdvance = 5;
	
	/**
	 * Events drained for the next tick, grouped by SimulatedEventList; iterEventList walks those
	 * groups, and currEvents holds the group last returned by iterNext.
	 */
	private SimulatedEventList eventList = null;
	private Iterator<Collection<SimulatedEvent>> iterEventList = null; 
	private Collection<SimulatedEvent> currEvents = null;
	/** The downloads of currEvents, built once per tick (see iterGetDownloads) */
	private Collection<SimulatedEvent> downloadsFor = null;
	/**
	 * Cached result of getDownloads for the collection held in downloadsFor.
	 */
	private Download[] currDownloads = null;
	
	/**
	 * The order of steps matters: initialize fills fields before loadIterators opens one file per
	 * key, and loadTimeline must fill the queue before setSimulationInitialTime reads its head.
	 * setTickIncrementSeconds runs at tick 0, so it adds nothing to tickOffsetMillis.
	 */
	public InterferenceSimulatorV3(String dir, int tickIncrementSeconds){
		this.dir = dir;
		setTickIncrementSeconds(tickIncrementSeconds);
		
		initialize();
		loadIterators();
		loadTimeline();
		setSimulationInitialTime();
		
		System.out.println(fields);
		
		active = true;
		
		// Later changes to the key re-scale time from the current tick on; a value that is not an
		// integer makes parseInt throw inside the listener.
		DasuData.getInstance().registerListener("simulator.second.equivalence",
                new DasuData.DasuDataListener() {
                        
                        public void updated(String key, Object val) {
                        	setTickIncrementSeconds(Integer.parseInt(val.toString()));                         	
                        }
                });
		
        DasuData.getInstance().markPersistent("simulator.second.equivalence");
	}	
	
	public boolean isActive(){
		return active;
	}
	
	/**
	 * Reads lines from the file's iterator until it runs out or a stop rule fires, making one
	 * event per mapped type per line, so a file with four types yields four events per line. Each
	 * event's timeStamp comes from its timeRecorded or timestamp column. A line with at least 3
	 * columns but fewer than a mapped position throws ArrayIndexOutOfBoundsException, and a bad
	 * number throws NumberFormatException; both leave this method.
	 */
	private Collection<SimulatedEvent> loadEvents(String fileName, HashMap<String, ArrayList<Pair<Integer,String>>> typeFields){
		ArrayList<SimulatedEvent> ret = new ArrayList<SimulatedEvent>();
		Long currTime = nextTickTime();
		// Limit in seconds: with 5 ticks ahead and 60 seconds per tick it is 300, so loading stops
		// once a line's timestamp is more than 300,000 ms past currTime.
		long limit = numTimeEpocsToLoadInAdvance * tickIncrementSeconds;
		while(iterators.get(fileName).hasNext()){
			String line = iterators.get(fileName).next();
			String[] l = line.split(",");
			// Lines with fewer than 3 columns are skipped without making any event.
			if(l.length < 3){
				continue;
			}
			
			Long currTimeStamp = -1L;
			// HashMap order, so the events of one line are added in no fixed order, and
			// currTimeStamp ends as the last one's timestamp.
			for(String type : typeFields.keySet()){
				SimulatedEvent event = new SimulatedEvent(type, classes.get(type));
				for(Pair<Integer,String> pair : typeFields.get(type)){
					Integer pos = pair.getKey();
					String field = pair.getValue();
					
					if(field.equals("timeRecorded") || field.equals("timestamp")){
						event.timeStamp = Long.parseLong(l[pos]);
					}
					
					event.fields.put(field,l[pos]);
				}
				ret.add(event);
				
				currTimeStamp = event.timeStamp;
			}
			
			// before the start time is known, events are loaded in batches
			if(simulationInitialTime == -1 && ret.size() % 4000 == 0){
				// The check runs after a whole line, so the count must land exactly on a multiple
				// of 4000: with four types per line that happens every 1000 lines, with one type
				// every 4000.
				return ret;
			}
			
			// The line that crosses the limit is already in ret and is returned with it; the next
			// load resumes at the following line. Before the start time is set, currTime is the
			// wall clock.
			if (currTimeStamp - currTime > limit * 1000){
				System.out.println(new Date(currTimeStamp) + " " + new Date(currTime) + " break!!!");
				return ret;
			}
		}
		return ret;
	}
	
	/**
	 * Removes every queued event whose timeStamp is before the next tick time and returns those
	 * whose type contains the simple class name taken from statsName; the others are queued again.
	 * With a null statsName every such event matches, and with peek true the matches are queued
	 * again too, leaving the queue as it was. An empty queue gives an empty list.
	 */
	private Collection<SimulatedEvent> getCurrStatsHelper(String statsName, boolean peek){		
		String name = null;
		
		Long currTime = nextTickTime();		
		
		if(statsName != null){
			// Keeps the part after the last '.' and then after the last '$', so a nested class
			// name such as a.b.Outer$Inner becomes Inner.
			name = statsName.contains(".") ? statsName.substring(statsName.lastIndexOf(".")+1) : statsName;
			name = name.contains("$")  ? name.substring(name.lastIndexOf("$")+1) : name;
		}
				
		ArrayList<SimulatedEvent> events = new ArrayList<SimulatedEvent>();
		ArrayList<SimulatedEvent> eventsToPutBack = new ArrayList<SimulatedEvent>();
		if(eventQueue.size() > 0){			
      try {				
        System.out.println("getCurrStatsHelper(): " + name + " " + currTime + " " + eventQueue.peek().timeStamp);
        // Strict less-than: an event stamped exactly at the next tick time waits for the following
        // drain.
        while (eventQueue.size() > 0
            && (eventQueue.peek().timeStamp).compareTo(currTime) < 0) {
          SimulatedEvent event = eventQueue.remove();
          // Matching uses contains, so a name that is part of a longer type name also matches.
          if ((name != null && event.type.contains(name)) || name == null) {
            events.add(event);
          } else {
            eventsToPutBack.add(event);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      } 
      // Runs even after a caught exception, so events already set aside are not dropped.
      eventQueue.addAll(eventsToPutBack);
			if(peek){
				eventQueue.addAll(events);
			}
		} 
		
		return events;	
	}		
	
	/**
	 * Returns the matching events due before the next tick while leaving them all in the queue.
	 */
	private Collection<SimulatedEvent> peekCurrStats(String statsName){
		return getCurrStatsHelper(statsName, true);
	}
	
	/**
	 * Returns the events whose type contains statsName, leaving allEvents untouched; a null
	 * allEvents gives an empty list. The result is an ArrayList, which getDownloads relies on when
	 * it casts it.
	 */
	protected static Collection<SimulatedEvent> peekStats(String statsName, Collection<SimulatedEvent> allEvents){
		ArrayList<SimulatedEvent> ret = new ArrayList<SimulatedEvent>();
		if(allEvents != null){
			for(SimulatedEvent event : allEvents){	
				if(event.type.contains(statsName)){
					ret.add(event);
				}
			}
			return ret;
		} else {
			return ret;
		}
	}		
	
	/**
	 * Like peekStats but also removes each match from allEvents, so the collection's iterator must
	 * support remove; a null allEvents throws NullPointerException.
	 */
	protected static Collection<SimulatedEvent> pollStats(String statsName, Collection<SimulatedEvent> allEvents){
		ArrayList<SimulatedEvent> ret = new ArrayList<SimulatedEvent>();
		for(Iterator<SimulatedEvent> iter = allEvents.iterator(); iter.hasNext();){
			SimulatedEvent event = iter.next();
			if(event.type.contains(statsName)){
				ret.add(event);
				iter.remove();
			}
		}
		return ret;
	}	
			
	/**
	 * Rebuilds the downloads of one event group in two passes: summaries first update the shared
	 * downloadSummary, then each DownloadStatsDynamic event becomes a SimulatedDownload filled
	 * from its own columns and its download's summary. An exception while handling one event is
	 * printed and only that event is skipped, so the array may hold fewer downloads than there
	 * were dynamic events.
	 */
	protected static Download[] getDownloads(Collection<SimulatedEvent> allEvents){				
		ArrayList<SimulatedEvent> events = (ArrayList<SimulatedEvent>) peekStats("DownloadStatsSummary", allEvents);		

		Iterator<SimulatedEvent> iter = events.iterator();
		while(iter.hasNext()){
			SimulatedEvent event = iter.next();
			try {
				int did = Integer.parseInt(event.fields.get("downloadId"));
				DownloadStatsSummary dss = (DownloadStatsSummary) InterferenceSimulatorV3.createObject(event);				
							
				// A summary replaces the stored one only when strictly newer; an equal or older
				// timeRecorded keeps the stored one.
				if(!downloadSummary.containsKey(did)){
					downloadSummary.put(did, dss);
				} else {
					if(downloadSummary.get(did).timeRecorded < dss.timeRecorded){
						downloadSummary.put(did, dss);
					} else {
						System.out.println("SIMULATOR: Something odd... DownloadStatsSummary in wrong order!\n\n");
					}
				}
			} catch(Exception e){
				e.printStackTrace();
			}
		}							
		
		events = (ArrayList<SimulatedEvent>) peekStats("DownloadStatsDynamic", allEvents);				
		iter = events.iterator();
		ArrayList<SimulatedDownload> downloads = new ArrayList<SimulatedDownload>();
		while(iter.hasNext()){
			SimulatedEvent event = iter.next();
			try {									
				int did = Integer.parseInt(event.fields.get("downloadId"));								
				
				SimulatedDownload dld = new SimulatedDownload(did);
				
				// A dynamic event is dropped when no summary for its download has been seen yet,
				// in this or an earlier group, or when the stored summary is newer than the event.
				if(!downloadSummary.containsKey(did)){
					System.out.println("SIMULATOR: Summary has not appeared yet! for downloadId: " + did + " what do I do, discard?");											
				} else if(downloadSummary.get(did).timeRecorded > event.timeStamp){
					System.out.println("SIMULATOR: Something odd... DownloadStatsStatic timestamp before Summary!");
				} else {				
					DownloadStatsSummary dls = downloadSummary.get(did);										
														
					dld.getTorrent().pieceSize = dls.pieceSize;										
					dld.getTorrent().size = dls.size;
					
					// Extrapolates times from the summary: a summary at 1,000,000 ms with
					// downloadingTime 500 and an event at 1,060,000 ms give a 60 s difference and
					// downloadingTime 560. The same difference is added to seedingTime.
					long timeDiffSec = (event.timeStamp - dls.timeRecorded)/1000; 
					dld.getStats().downloadingTime = timeDiffSec + dls.downloadingTime;
					dld.getStats().seedingTime = timeDiffSec + dls.seedingTime;
								
					dld.setMaximumDownloadKBPerSecond(dls.maxDownloadRateLimit);
					dld.setUploadRateLimitBytesPerSecond(dls.maxUploadLimit);
					
					dld.getStats().totalUploaded = Long.parseLong(event.fields.get("totalUploaded"));
					
					dld.getStats().totalDownloaded = Long.parseLong(event.fields.get("totalDownloaded"));
					dld.priority = Integer.parseInt(event.fields.get("priority"));
					
					dld.getStats().availability = Float.parseFloat(event.fields.get("availability"));
					dld.getStats().completed = Integer.parseInt(event.fields.get("completed"));
					dld.getStats().discarded = Integer.parseInt(event.fields.get("discarded"));
					dld.getStats().hashFails = Integer.parseInt(event.fields.get("hashFails"));
					dld.getStats().downloadRate = Integer.parseInt(event.fields.get("downloadRate"));
					dld.getStats().shareRatio = Integer.parseInt(event.fields.get("shareRatio"));					
					dld.getStats().uploadRate = Integer.parseInt(event.fields.get("uploadRate"));
					
					dld.getLastAnnounceResult().numKnownNonSeeds = Integer.parseInt(event.fields.get("numKnownNonSeeds"));
					dld.getLastAnnounceResult().numKnownSeeds = Integer.parseInt(event.fields.get("numKnownSeeds"));
					
					dld.getLastScrapeResult().totalNumKnownNonSeeds = Integer.parseInt(event.fields.get("totalNumKnownNonSeeds"));
					dld.getLastScrapeResult().totalNumKnownSeeds = Integer.parseInt(event.fields.get("totalNumKnownSeeds"));

					dld.state = Integer.parseInt(event.fields.get("state"));
					
					dld.position = Integer.parseInt(event.fields.get("position"));
					
					dld.swarmPeerSpeed = Long.parseLong(event.fields.get("swarmPeerSpeed"));
					
					dld.getPeerManager().numPeers = Integer.parseInt(event.fields.get("numPeers"));
															
					dld.getPeerManager().getStats().connectedSeeds = Integer.parseInt(event.fields.get("connectedSeeds"));
					dld.getPeerManager().getStats().connectedLeechers = Integer.parseInt(event.fields.get("connectedLeechers"));
					
					downloads.add(dld);
				}				
				
			} catch(Exception e){
				e.printStackTrace();
			}
		}								
		
		return downloads.toArray(new Download[downloads.size()]);				
	}
	
	/**
	 * Instantiates the event's class through its public no-argument constructor and fills each
	 * public field, inherited ones included, whose name is a key of the event's fields. Strings
	 * are copied, and boolean, float, int, double and long fields, primitive or boxed, are parsed;
	 * fields of other types and null values keep their defaults. A field whose set fails is
	 * skipped with a message, but a parse failure or a missing constructor makes the whole call
	 * return null, as does a null field map.
	 */
	protected static Object createObject(SimulatedEvent event){
		Map<String, String> map = event.fields;
		Class c = event.className;
		
		if(event.type.contains("Netstat")){
			System.out.println("NetstatBWData: USE SIMULATION!**** createObject(): " + event + " ");
		}
		
		if(event.type.contains("RST")){
			System.out.println("RSTPacketData: USE SIMULATION!**** createObject(): " + event + " ");
		}
		
		if(map != null){
			try {				
				Object obj = c.getConstructor().newInstance();
				for(Field f : c.getFields()){
					Object value = null;
					
					if(map.containsKey(f.getName())){
						
						if(event.type.contains("Netstat")){
							System.out.println("NetstatBWData: USE SIMULATION!**** createObject(): " + f.getName());
						}
						
						if(event.type.contains("RSTtat")){
							System.out.println("RSTPacketData: USE SIMULATION!**** createObject(): " + f.getName());
						}
						
						String val = map.get(f.getName());
						
						if(val != null){						
							// For a primitive field type, Class.toString is the bare name such as
							// int, so each branch matches both the primitive and its boxed class.
							if(f.getType().equals(String.class)){
								value = val;												
							} else if(f.getType().equals(Boolean.class) || f.getType().toString().equals("boolean")){
								// "true" or "1" (the upload format's form) is true, anything else false.
								value = val.equals("true") || val.equals("1");
							} else if(f.getType().equals(Float.class) || f.getType().toString().equals("float")){
								value = Float.parseFloat(val);
							}  else if(f.getType().equals(Integer.class) || f.getType().toString().equals("int")){
								value = Integer.parseInt(val);
							}  else if(f.getType().equals(Double.class) || f.getType().toString().equals("double")){
								value = Double.parseDouble(val);
							} else if(f.getType().equals(Long.class) || f.getType().toString().equals("long")){
								value = Long.parseLong(val);
							}  
						}
						
						if(event.type.contains("Netstat")){
							System.out.println("NetstatBWData: USE SIMULATION!**** createObject(): " + f.getName() + " " + value);
						}
						
						if(event.type.contains("RST")){
							System.out.println("RSTPacketData: USE SIMULATION!**** createObject(): " + f.getName() + " " + value);
						}
						
					}
					// value stays null when the name is absent, the string is null or the type is
					// not handled, so such fields keep what the constructor set.
					try {
						if(value != null){
							f.set(obj, value);
						}
					} catch (Exception e){
						System.out.println("Field value assignment failed! " + f.getName());
						e.printStackTrace();
					}
				}	
				
				if(event.type.contains("Netstat")){
					System.out.println("NetstatBWData: USE SIMULATION!**** createObject(): set " + obj);
				}
				return obj;
			} catch (Exception e){
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
	} 	
	
	/**
	 * Called only from the constructor in this class, so an empty first load leaves the start at
	 * -1 and the time methods on the wall clock.
	 */
	private void setSimulationInitialTime(){
		if(simulationInitialTime == -1 && eventQueue.size() > 0){
			simulationInitialTime = eventQueue.peek().timeStamp;
		}
	}
	
	/**
	 * Appends the next chunk of every file to the queue; each file's iterator carries on from
	 * where the last load stopped.
	 */
	private void loadTimeline(){
		for(String fileName : fields.keySet()){
			eventQueue.addAll(loadEvents(fileName, fields.get(fileName)));
		}
	}
	
	/**
	 * Replaces each configured file's iterator with one from a new TextFile on dir plus the file
	 * name.
	 */
	public void loadIterators(){
		for(String fileName : fields.keySet()){
			iterators.put(fileName, new TextFile(dir + "/" + fileName).iterator());
		}
	}
	
	/**
	 * Empties the queue in its own order to print each event with its gap from the previous one in
	 * whole minutes and seconds, then puts every event back; the first gap is measured from 0.
	 */
	public void printQueue(){
		System.out.println("printQueue(): " + eventQueue.size() + "\n");
		ArrayList<SimulatedEvent> queue = new ArrayList<SimulatedEvent>();
		Long prev = 0L;
		while(eventQueue.size() > 0){
			SimulatedEvent e = eventQueue.remove();
			System.out.print((e.timeStamp - prev)/1000/60 + " " + (e.timeStamp - prev)/1000 + "\t " + e);
			prev = e.timeStamp;
			queue.add(e);
		}
		eventQueue.addAll(queue);
	}		
	
	/**
	 * Uses nextTickTime's formula, but once a group is current, the timestamp of the first event
	 * it iterates instead, so during a tick the clock follows the recorded data. Example: start
	 * 1,000,000 ms, offset 0, 60 seconds per tick and tick 3 give 1,180,000 ms when no group is
	 * current.
	 */
	public long currentGMTTime(){
		long ret = -1L;
		if(simulationInitialTime == -1){
			ret = System.currentTimeMillis();
		} else {
			ret = simulationInitialTime + tickOffsetMillis + (tickIncrementSeconds*tick) * 1000L;
			if(currEvents != null && currEvents.size() > 0){
				ret = currEvents.iterator().next().timeStamp;
			} 
		}
		return ret;
	}	
	
	/**
	 * Boundary for draining: events stamped before this time belong to the ticks so far. Before
	 * the start is known, it is the wall clock.
	 */
	public long nextTickTime(){
		long ret = -1L;
		if(simulationInitialTime == -1){
			ret = System.currentTimeMillis();
		} else {
			ret = simulationInitialTime + tickOffsetMillis + (tickIncrementSeconds*tick) * 1000L;
		}
		return ret;
	}
	
	/**
	 * Shifts tickOffsetMillis so the time at the current tick is unchanged. At tick 10, going from
	 * 1 to 60 seconds per tick adds (1 - 60) * 1000 * 10 = -590,000 ms, and start - 590,000 + 60 *
	 * 10 * 1000 equals start + 10,000, the same as before; later ticks then advance 60 s each.
	 */
	private void setTickIncrementSeconds(int incrementSeconds){
		System.out.println("SIMULATOR: tick increase! each second will represent " + incrementSeconds + " seconds instead...");
		tickOffsetMillis += (tickIncrementSeconds - incrementSeconds) * 1000L * tick;
		tickIncrementSeconds = incrementSeconds;
	}
	
	/**
	 * Static, so it works on DasuManager.interferenceSimulator rather than on whichever instance
	 * triggered it, and stores the timer there. The periodic event publishes the simulated time
	 * elapsed since the start as text under simulator.elapsed.time.
	 */
	public static void startUiUpdater(){
		DasuManager.interferenceSimulator.tickTimer = Main.createTimer("SimulatorUiTimer");
		DasuManager.interferenceSimulator.tickTimer.addPeriodicEvent(100L, new ITimerEventPerformer(){
			
			public void perform(ITimerEvent event) {
				try{
					long millis = DasuManager.interferenceSimulator.currentGMTTime() - DasuManager.interferenceSimulator.simulationInitialTime;					
					// Splits millis into units by subtracting the whole larger unit from each
					// unit's total: 788,645,000 ms is 9 days, 3 h, 4 min and 5 s, shown as 1
					// weeks, 2 days, 3 hour, 4 min, 5 sec.
					String date = String.format("%d weeks, %d days, %d hour, %d min, %d sec",					    
					    TimeUnit.MILLISECONDS.toDays(millis) / 7,
					    TimeUnit.MILLISECONDS.toDays(millis) - (7 * (TimeUnit.MILLISECONDS.toDays(millis) / 7)),
					    TimeUnit.MILLISECONDS.toHours(millis) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(millis)),
					    TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
					    TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))					    
					);
					System.out.println(" ********************* " + date + " ******************");
					
					DasuData.getInstance().update("simulator.elapsed.time", date);					
				} catch (Exception e){
					e.printStackTrace();
				}
			}
			
		});
	}
	
	public int getTickIncrementSeconds(){
		return tickIncrementSeconds;
	}
	
	public int getTick(){
		return tick;
	}	
	
	/**
	 * Advances one tick, then loads the next chunk of each file against the new, later next tick
	 * time, so the look-ahead moves with the clock. Only the first call, while tickTimer is null,
	 * starts the UI timer.
	 */
	public void increaseTick(){
				
		System.out.println("\n\n\n\n\n\n\n\n\n\n\n###########increaseTick(): " + new Date(System.currentTimeMillis()) + "############\n\n\n\n\n\n\n\n\n");
		tick++;		
		loadTimeline();		
		if(tickTimer == null){
			startUiUpdater();
		}
	}
	
	/**
	 * Drains rather than peeks every event before the next tick time, so a drained event is not
	 * returned again by a later drain.
	 */
	private SimulatedEventList getNextTickEvents(){
		Collection<SimulatedEvent> events = getCurrStatsHelper(null, false);
		
		SimulatedEventList e = new SimulatedEventList(events);
		System.out.print("\n\n\n\n" + e + "\n\n\n\n");
		return  new SimulatedEventList(events);

	}
	
	/**
	 * Must run before iterHasNext and iterNext, which read the iterator it sets; calling it again
	 * replaces the list and iterator with a fresh drain.
	 */
	public void iterGetNextTickEvents(){
		eventList = getNextTickEvents();
		iterEventList = eventList.iterator();
	}
	
	public boolean iterHasNext(){
		return iterEventList.hasNext();
	}
	
	/**
	 * Makes the next group current; the current-group readers below all work on it until the next
	 * call.
	 */
	public void iterNext(){
		currEvents = iterEventList.next();
		if(currEvents == null){
			System.out.println("\n\n\n\niterNext(): WARNING, iterator is returning null!!\n\n\n\n\n");
		}
	}
	
	/**
	 * Caches by identity: the downloads are rebuilt only when iterNext has made a different
	 * collection current, so repeated calls within one group return the same array. Synchronized
	 * so concurrent callers share one build.
	 */
	public synchronized Download[] iterGetDownloads(){
		if(downloadsFor != currEvents || currDownloads == null){
			currDownloads = getDownloads(currEvents);
			downloadsFor = currEvents;
		}
		return currDownloads;
	}
		
	/**
	 * Takes a Class and returns an object built from the first current event whose type equals its
	 * simple name exactly, unlike the contains matching elsewhere. Any other argument, no current
	 * group or no match gives null.
	 */
	public Object iterGetStat(Object stat){			
		
		if(stat instanceof Class){
			String  statsName = ((Class) stat).getName();
			
			String name = statsName.contains(".") ? statsName.substring(statsName.lastIndexOf(".")+1) : statsName;
			name = name.contains("$")  ? name.substring(name.lastIndexOf("$")+1) : name; 
			
			if(currEvents != null){				
				for(Iterator<SimulatedEvent> iter = currEvents.iterator(); iter.hasNext();){
					SimulatedEvent event = iter.next();					
					if(event.type.equals(name)){
						System.out.println("????????????????" + "\t" + event.timeStamp + "\t" + new Date(event.timeStamp) + "\t" + event.type);
						return createObject(event);
					}
				}				
			}
		}
		return null;
	}
	
	/**
	 * Builds one object per current event and leaves out those for which createObject gives null;
	 * iterNext must have set a group first, or this throws NullPointerException.
	 */
	public Collection<Object> iterGetStats(){
		LinkedList<Object> ret = new LinkedList<Object>();
		for(Iterator<SimulatedEvent> iter = currEvents.iterator(); iter.hasNext();){
			SimulatedEvent event = iter.next();
			Object obj = createObject(event);
			if(obj != null){
				ret.add(obj);
			}
		}
		return ret;
	}
			
	
	/**
	 * Drains the next tick's events straight into a SimulatedStatsList without touching eventList,
	 * iterEventList or currEvents.
	 */
	public SimulatedStatsList getNextTickStats(){
		return new SimulatedStatsList(getNextTickEvents());
	}	
	
	/**
	 * Registers the class for each event type and, per file, which columns fill which fields.
	 * localPeerStatDynamicDasu.txt yields four events per line that read overlapping columns;
	 * column 1, for example, is the time of all four.
	 */
	private void initialize(){				
		classes.put("DownloadStatsDynamic", DownloadStatsDynamic.class);
		classes.put("DynamicLocalPeerStat", DynamicLocalPeerStat.class);
		classes.put("UPnPBWData", UPnPBWStats.UPnPBWData.class);
		classes.put("RSTPacketData", RSTPacketStats.RSTPacketData.class);
		classes.put("NetstatBWData", NetstatBWStats.NetstatBWData.class);
		classes.put("RSTStat", RSTStat.class);
		classes.put("DownloadStatsSummary", DownloadStatsSummary.class);
		classes.put("StaticLocalPeerStat", StaticLocalPeerStat.class);
		classes.put("RemotePeerStatStatic", RemotePeerStatStatic.class);
		classes.put("RemotePeerStatDynamic", RemotePeerStatDynamic.class);
		
		fields.put("downloadStatDynamicDasu.txt", new HashMap<String, ArrayList<Pair<Integer,String>>>());
		fields.put("downloadStatSummaryDasu.txt", new HashMap<String, ArrayList<Pair<Integer,String>>>());
		fields.put("localPeerStatDynamicDasu.txt", new HashMap<String, ArrayList<Pair<Integer,String>>>());
				
		fields.get("downloadStatDynamicDasu.txt").put("DownloadStatsDynamic", new ArrayList<Pair<Integer,String>>());
		fields.get("downloadStatSummaryDasu.txt").put("DownloadStatsSummary", new ArrayList<Pair<Integer,String>>());
		fields.get("localPeerStatDynamicDasu.txt").put("DynamicLocalPeerStat", new ArrayList<Pair<Integer,String>>());
		fields.get("localPeerStatDynamicDasu.txt").put("RSTPacketData", new ArrayList<Pair<Integer,String>>());
		fields.get("localPeerStatDynamicDasu.txt").put("NetstatBWData", new ArrayList<Pair<Integer,String>>());
		fields.get("localPeerStatDynamicDasu.txt").put("UPnPBWData", new ArrayList<Pair<Integer,String>>());

		
		fields.get("downloadStatDynamicDasu.txt").get("DownloadStatsDynamic").add(new Pair(0, "peerId"));		
		fields.get("downloadStatDynamicDasu.txt").get("DownloadStatsDynamic").add(new Pair(1, "downloadId"));
		fields.get("downloadStatDynamicDasu.txt").get("DownloadStatsDynamic").add(new Pair(2, "timeRecorded"));
		
		fields.get("downloadStatDynamicDasu.txt").get("DownloadStatsDynamic").add(new Pair(3, "numPeers"));
		fields.get("downloadStatDynamicDasu.txt").get("DownloadStatsDynamic").add(new Pair(4, "availability"));
		fields.get("downloadStatDynamicDasu.txt").get("DownloadStatsDynamic").add(new Pair(5, "completed"));
		fields.get("downloadStatDynamicDasu.txt").get("DownloadStatsDynamic").add(new Pair(6, "discarded"));
		fields.get("downloadStatDynamicDasu.txt").get("DownloadStatsDynamic").add(new Pair(7, "downloadRate"));		
		fields.get("downloadStatDynamicDasu.txt").get("DownloadStatsDynamic").add(new Pair(8, "uploadRate"));
		fields.get("downloadStatDynamicDasu.txt").get("DownloadStatsDynamic").add(new Pair(9, "shareRatio"));
		fields.get("downloadStatDynamicDasu.txt").get("DownloadStatsDynamic").add(new Pair(10, "numKnownNonSeeds"));
		fields.get("downloadStatDynamicDasu.txt").get("DownloadStatsDynamic").add(new Pair(11, "numKnownSeeds"));
		fields.get("downloadStatDynamicDasu.txt").get("DownloadStatsDynamic").add(new Pair(12, "state"));
		fields.get("downloadStatDynamicDasu.txt").get("DownloadStatsDynamic").add(new Pair(13, "priority"));
		fields.get("downloadStatDynamicDasu.txt").get("DownloadStatsDynamic").add(new Pair(14, "position"));
		fields.get("downloadStatDynamicDasu.txt").get("DownloadStatsDynamic").add(new Pair(15, "totalDownloaded"));
		// Column 15 fills both totalDownloaded and downloaded, and column 16 both totalUploaded
		// and uploaded, so a class with either field name gets the value; getDownloads reads the
		// total names.
		fields.get("downloadStatDynamicDasu.txt").get("DownloadStatsDynamic").add(new Pair(15, "downloaded"));
		fields.get("downloadStatDynamicDasu.txt").get("DownloadStatsDynamic").add(new Pair(16, "totalUploaded"));		
		fields.get("downloadStatDynamicDasu.txt").get("DownloadStatsDynamic").add(new Pair(16, "uploaded"));
		fields.get("downloadStatDynamicDasu.txt").get("DownloadStatsDynamic").add(new Pair(17, "totalNumKnownNonSeeds"));
		fields.get("downloadStatDynamicDasu.txt").get("DownloadStatsDynamic").add(new Pair(18, "totalNumKnownSeeds"));
		fields.get("downloadStatDynamicDasu.txt").get("DownloadStatsDynamic").add(new Pair(19, "hashFails"));
		fields.get("downloadStatDynamicDasu.txt").get("DownloadStatsDynamic").add(new Pair(20, "UUIDid"));
		fields.get("downloadStatDynamicDasu.txt").get("DownloadStatsDynamic").add(new Pair(21, "connectedSeeds"));
		fields.get("downloadStatDynamicDasu.txt").get("DownloadStatsDynamic").add(new Pair(22, "connectedLeechers"));
		fields.get("downloadStatDynamicDasu.txt").get("DownloadStatsDynamic").add(new Pair(23, "swarmPeerSpeed"));
		fields.get("downloadStatDynamicDasu.txt").get("DownloadStatsDynamic").add(new Pair(24, "serverTimestamp"));

		fields.get("downloadStatSummaryDasu.txt").get("DownloadStatsSummary").add(new Pair(0, "peerId"));		
		fields.get("downloadStatSummaryDasu.txt").get("DownloadStatsSummary").add(new Pair(1, "downloadId"));		
		fields.get("downloadStatSummaryDasu.txt").get("DownloadStatsSummary").add(new Pair(2, "timeRecorded"));		
		fields.get("downloadStatSummaryDasu.txt").get("DownloadStatsSummary").add(new Pair(3, "downloadingTime"));		
		fields.get("downloadStatSummaryDasu.txt").get("DownloadStatsSummary").add(new Pair(4, "seedingTime"));			
		fields.get("downloadStatSummaryDasu.txt").get("DownloadStatsSummary").add(new Pair(5, "maxDownloadRateLimit"));		
		fields.get("downloadStatSummaryDasu.txt").get("DownloadStatsSummary").add(new Pair(6, "maxUploadLimit"));	
		fields.get("downloadStatSummaryDasu.txt").get("DownloadStatsSummary").add(new Pair(7, "totalUploaded"));	
		fields.get("downloadStatSummaryDasu.txt").get("DownloadStatsSummary").add(new Pair(8, "totalDownloaded"));	
		fields.get("downloadStatSummaryDasu.txt").get("DownloadStatsSummary").add(new Pair(9, "size"));	
		fields.get("downloadStatSummaryDasu.txt").get("DownloadStatsSummary").add(new Pair(10, "pieceSize"));	
		fields.get("downloadStatSummaryDasu.txt").get("DownloadStatsSummary").add(new Pair(11, "UUIDid"));	
		
		fields.get("localPeerStatDynamicDasu.txt").get("DynamicLocalPeerStat").add(new Pair(0, "peerId"));	
		fields.get("localPeerStatDynamicDasu.txt").get("DynamicLocalPeerStat").add(new Pair(1, "timeRecorded"));	
		// Column 1 fills both timeRecorded and currentTime.
		fields.get("localPeerStatDynamicDasu.txt").get("DynamicLocalPeerStat").add(new Pair(1, "currentTime"));
		fields.get("localPeerStatDynamicDasu.txt").get("DynamicLocalPeerStat").add(new Pair(2, "uploadRate"));	
		fields.get("localPeerStatDynamicDasu.txt").get("DynamicLocalPeerStat").add(new Pair(3, "downloadRate"));			
		fields.get("localPeerStatDynamicDasu.txt").get("DynamicLocalPeerStat").add(new Pair(4, "autoSpeed"));			
		fields.get("localPeerStatDynamicDasu.txt").get("DynamicLocalPeerStat").add(new Pair(5, "rst"));			
		fields.get("localPeerStatDynamicDasu.txt").get("DynamicLocalPeerStat").add(new Pair(6, "numConnections"));			
		fields.get("localPeerStatDynamicDasu.txt").get("DynamicLocalPeerStat").add(new Pair(7, "passiveOpens"));			
		fields.get("localPeerStatDynamicDasu.txt").get("DynamicLocalPeerStat").add(new Pair(8, "activeOpens"));			
		fields.get("localPeerStatDynamicDasu.txt").get("DynamicLocalPeerStat").add(new Pair(9, "failedConns"));			
		fields.get("localPeerStatDynamicDasu.txt").get("DynamicLocalPeerStat").add(new Pair(10, "UUIDid"));			
		fields.get("localPeerStatDynamicDasu.txt").get("DynamicLocalPeerStat").add(new Pair(11, "numTorrents"));			
		fields.get("localPeerStatDynamicDasu.txt").get("DynamicLocalPeerStat").add(new Pair(12, "numSeedingTorrents"));			
		fields.get("localPeerStatDynamicDasu.txt").get("DynamicLocalPeerStat").add(new Pair(13, "numLeechingTorrents"));			
		fields.get("localPeerStatDynamicDasu.txt").get("DynamicLocalPeerStat").add(new Pair(14, "numConnectedSeeds"));			
		fields.get("localPeerStatDynamicDasu.txt").get("DynamicLocalPeerStat").add(new Pair(15, "numConnectedLeechers"));			
		fields.get("localPeerStatDynamicDasu.txt").get("DynamicLocalPeerStat").add(new Pair(16, "bytesSentLpsd"));			
		fields.get("localPeerStatDynamicDasu.txt").get("DynamicLocalPeerStat").add(new Pair(17, "bytesReceivedLpsd"));			
		fields.get("localPeerStatDynamicDasu.txt").get("DynamicLocalPeerStat").add(new Pair(18, "bytesSentNetstat"));			
		fields.get("localPeerStatDynamicDasu.txt").get("DynamicLocalPeerStat").add(new Pair(19, "bytesReceivedNetstat"));			
		fields.get("localPeerStatDynamicDasu.txt").get("DynamicLocalPeerStat").add(new Pair(20, "swarmPeerSpeed"));			
		fields.get("localPeerStatDynamicDasu.txt").get("DynamicLocalPeerStat").add(new Pair(21, "UPnPNumberOfActiveConnections"));			
		fields.get("localPeerStatDynamicDasu.txt").get("DynamicLocalPeerStat").add(new Pair(22, "UPnPTotalBytesSent"));			
		fields.get("localPeerStatDynamicDasu.txt").get("DynamicLocalPeerStat").add(new Pair(23, "UPnPTotalBytesReceived"));			
		fields.get("localPeerStatDynamicDasu.txt").get("DynamicLocalPeerStat").add(new Pair(24, "UPnPTotalPacketsSent"));			
		fields.get("localPeerStatDynamicDasu.txt").get("DynamicLocalPeerStat").add(new Pair(25, "UPnPTotalPacketsReceived"));			
		fields.get("localPeerStatDynamicDasu.txt").get("DynamicLocalPeerStat").add(new Pair(26, "UPnPUptime"));			
		
		fields.get("localPeerStatDynamicDasu.txt").get("UPnPBWData").add(new Pair(1, "timeRecorded"));	
		fields.get("localPeerStatDynamicDasu.txt").get("UPnPBWData").add(new Pair(21, "numberOfActiveConnections"));	
		fields.get("localPeerStatDynamicDasu.txt").get("UPnPBWData").add(new Pair(22, "totalBytesSent"));	
		fields.get("localPeerStatDynamicDasu.txt").get("UPnPBWData").add(new Pair(23, "totalBytesReceived"));	
		fields.get("localPeerStatDynamicDasu.txt").get("UPnPBWData").add(new Pair(24, "totalPacketsSent"));	
		fields.get("localPeerStatDynamicDasu.txt").get("UPnPBWData").add(new Pair(25, "totalPacketsReceived"));	
		fields.get("localPeerStatDynamicDasu.txt").get("UPnPBWData").add(new Pair(26, "uptime"));	

		// This type's time column is named timestamp, the other name loadEvents accepts for
		// timeStamp.
		fields.get("localPeerStatDynamicDasu.txt").get("RSTPacketData").add(new Pair(1, "timestamp"));	
		fields.get("localPeerStatDynamicDasu.txt").get("RSTPacketData").add(new Pair(5, "nConnReset"));	
		
		// Columns 6..9 are numConnections, passiveOpens, activeOpens, failedConns.
		fields.get("localPeerStatDynamicDasu.txt").get("RSTPacketData").add(new Pair(6, "nCurrentOpen"));	
		fields.get("localPeerStatDynamicDasu.txt").get("RSTPacketData").add(new Pair(7, "nPassiveOpens"));
		fields.get("localPeerStatDynamicDasu.txt").get("RSTPacketData").add(new Pair(8, "nActiveOpens"));
		fields.get("localPeerStatDynamicDasu.txt").get("RSTPacketData").add(new Pair(9, "nFailedConnAttempt"));
		
		fields.get("localPeerStatDynamicDasu.txt").get("NetstatBWData").add(new Pair(1, "timeRecorded"));	
		fields.get("localPeerStatDynamicDasu.txt").get("NetstatBWData").add(new Pair(18, "bytesSent"));	
		fields.get("localPeerStatDynamicDasu.txt").get("NetstatBWData").add(new Pair(19, "bytesReceived"));	
	}
	
	// Plotted signals and their axis labels, per fact type
	List<String> factDsdFields= new ArrayList<String>();
	/**
	 * Each label list matches its field list by position: 16 entries for FactMeasurementDsd, 7 for
	 * FactMeasurementSystem and 26 for FactMeasurementLpsd.
	 */
	List<String> factDsdLabels= new ArrayList<String>();
	HashMap<String, List<String>> factFields = new HashMap<String, List<String>>();
	HashMap<String, List<String>> factLabels = new HashMap<String, List<String>>();
	
	/**
	 * One PlotObject per download id for FactMeasurementDsd facts, and one per type name for the
	 * other two fact types.
	 */
	HashMap<Long, PlotObject> factDsDPlotMap = new HashMap<Long, PlotObject>();
	HashMap<String, PlotObject> factPlots = new HashMap<String, PlotObject>();		
	
	/**
	 * Adds a fact's values to its plots and publishes through DasuData only the plots whose
	 * Type_signal key is in the simulator.update.plots list. Facts of any type other than the
	 * three measurement types are ignored.
	 */
	public void addToInputPlot(FactTemplate factObject) {
		// Filled on the first call; an empty factDsdFields means nothing has been set up yet.
		if(factDsdFields.size() == 0){
			factDsdFields.addAll(Arrays.asList("numPeers","availability","completed","downloadRate","uploadRate","numKnownNonSeeds","numKnownSeeds","totalNumKnownNonSeeds","totalNumKnownSeeds","downloaded","uploaded","connectedSeeds","connectedLeechers","numPendingPeers","swarmPeerSpeed","numRst"));
			factDsdLabels.addAll(Arrays.asList("(peers)","(availability)","(%)","(kbps)","(kbps)","(nonSeeds)","(seeds)","(nonSeeds)","(seeds)","(bytes)","(bytes)","(seeds)","(leechers)","(peers)","(bps)","(rst)"));
			
			factFields.put("FactMeasurementSystem", Arrays.asList("rst","numConnections","passiveOpens","activeOpens","failedConns","bytesSent","bytesReceived"));
			factLabels.put("FactMeasurementSystem", Arrays.asList("(rsts)","(connections)","(connections)","(connections)","(connections)","(bytes)","(bytes)"));
			
			factFields.put("FactMeasurementLpsd", Arrays.asList("uploadRate","downloadRate","maxUploadRate","maxDownloadRate","numTorrents","numLeechingTorrents","numSeedingTorrents","numConnectedSeeds","numConnectedLeechers","bytesSent","bytesReceived","swarmPeerSpeed","maxPeerConnectionsGlobal","maxPeerConnectionsPerTorrent","maxPeerConnectionsPerTorrentSeeding","maxUploadRateSeeding","maxSeedsPerTorrent","maxUploadRateLimitAllActiveTorrents","maxDownloadRateLimitAllActiveTorrents","averageUpload","averageDownload","averageNumConnectedSeeds","averageNumConnectedLeechers","averageBytesSent","averageBytesReceived","averageSwarmPeerSpeed"));
			factLabels.put("FactMeasurementLpsd", Arrays.asList("(bps)","(bps)","(bps)","(bps)","(torrents)","(torrents)","(torrents)","(seeds)","(leecers)","(bps)","(bps)","(bps)","(connections)","(conections)","(connections)","(bps)","(seeds)","(bps)","(bps)","(bps)","(bps)","(seeds)","(leecers)","(bytes)","(bytes)","(bps)"));	
		}
		
		ArrayList<String> plotsToShow = (ArrayList<String>)DasuData.getInstance().get("simulator.update.plots");
		
		// When no list is stored, no plot is published, though values are still added.
		if(plotsToShow == null){
			plotsToShow = new ArrayList<String>();
		}
		
		if(factObject instanceof FactMeasurementDsd){
			Long did = ((FactMeasurementDsd) factObject).getDownloadId();
			Long time = ((FactMeasurementDsd) factObject).getTimeRecorded();
			
			if(!factDsDPlotMap.containsKey(did)){
				factDsDPlotMap.put(did, new PlotObject("FactMeasurementDsd", did.toString()));
				factDsDPlotMap.get(did).addFields(factDsdFields, factDsdLabels);
			}
			
			factDsDPlotMap.get(did).addToPlot(factObject, time);
			
			HashMap<String, ArrayList<Object>> dsdPlots = null;
			
			for(String signal : factDsdFields){
				LinePlot plot = factDsDPlotMap.get(did).getPlot(signal);
				plot.enableAxisTitles();
				
				// The value stored under a plot id maps download id strings to plots; this
				// download's entry is replaced and the others are kept, so one published value
				// carries every download for that signal.
				dsdPlots = (HashMap<String, ArrayList<Object>>)DasuData.getInstance().get(plot.getId());
				if(dsdPlots == null){
					dsdPlots = new HashMap<String, ArrayList<Object>>();	
				}				
				dsdPlots.put(did.toString(), plot.generatePlot());
				
				// Publishing is decided per signal, so only selected signals reach DasuData.
				if(plotsToShow.contains("FactMeasurementDsd_" + signal)){
					DasuData.getInstance().update(plot.getId(), dsdPlots);
				}
			}
		} else {
			Long time = null;	
			String type = null;
			if(factObject instanceof FactMeasurementSystem){			
				time = ((FactMeasurementSystem) factObject).getTimeRecorded();
				type = "FactMeasurementSystem";
			} else if (factObject instanceof FactMeasurementLpsd) {
				time = ((FactMeasurementLpsd) factObject).getTimeRecorded();
				type = "FactMeasurementLpsd";
			}
			
			if(type != null){
				if(!factPlots.containsKey(type)){
					factPlots.put(type, new PlotObject(type));
					factPlots.get(type).addFields(factFields.get(type), factLabels.get(type));
				}
				
				factPlots.get(type).addToPlot(factObject,time);
				for(String signal : factFields.get(type)){				
					LinePlot plot = factPlots.get(type).getPlot(signal);
					// Null-checked here, unlike in the FactMeasurementDsd branch, so a signal
					// without a plot is skipped.
					if(plot != null){
						plot.enableAxisTitles();
						
						if(plotsToShow.contains(type + "_" + signal)){
							DasuData.getInstance().update(plot.getId(), plot.generatePlot());
						}
					}
				}
			}	
		} 
	}
	
}
