/*
 * Base for probe modules, each running as its own named thread with a version and active, pause,
 * sleep, pause-interval and yield settings that subclasses read. Subclasses supply the probe entry
 * points, result processing and stop logic. Results are announced by posting an id from generateId
 * with an event type to the shared AMCoordinatorV2.events list, and finished facts go to the
 * Statistics singleton through reportProbeResult.
 */
package edu.melvatix.dasu.measurement;

import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.tasks.ProbeTask.ProbeSubTask;
import edu.melvatix.dasu.measurement.types.EventTypeInterface;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.util.Pair;
import edu.melvatix.dasu.util.PluginInterface;

import java.util.logging.Logger;

public abstract class DasuProbeModule<T> extends Thread {
	protected static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
	private float version;
	protected Boolean active = false;
	protected boolean pause = false;
	protected PluginInterface pi=null; 

	protected int sleepInterval = 30;
	protected int pauseInterval = 10;
	
    /**
     * Volatile so a change made from another thread is seen by the running module; -1 marks no
     * yield interval, the value clearYieldInterval restores.
     */
    protected volatile int yieldInterval = -1;
	protected DasuProbeModule(String moduleName, float version) {
		super(moduleName);
		this.version = version;
	}
	protected void setYieldInterval(int timeInMillis) {
		yieldInterval = timeInMillis;
	}
	protected void clearYieldInterval() {
		yieldInterval = -1;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return this.active;
	}

	public void setPause(boolean paused) {
		this.pause = paused;
	}
	public boolean isPause() {
		return  this.pause;
	}

	public abstract void probeAll(ProbeTask probeTask);
	public abstract void probeWithPriority(ProbeSubTask subTask);
	public abstract void probe(ProbeSubTask subTask);
	abstract protected Object probeIp(ProbeSubTask subTask);
	protected String getIp(){	
		return Main.getPublicIpAddress();
	}
	public static boolean isValidIp(String ip) {
        return ip.matches("^[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}$");
    }

	public abstract void stopModule();

	public float getVersion() {
		return this.version;
	}

	/**
	 * Ids come from System.nanoTime, so they follow the JVM's monotonic clock rather than wall
	 * time.
	 */
	protected Long generateId() {
		return System.nanoTime();
	}
	/**
	 * The add and notifyAll both happen inside the list's own monitor, as notifyAll requires, and
	 * wake any thread waiting on that list.
	 */
	protected synchronized void updateResultQueue(T result, EventTypeInterface type, Long id) {
		
		synchronized (AMCoordinatorV2.events) {
			AMCoordinatorV2.events.add(new Pair<Long, EventTypeInterface>(id, type));
			AMCoordinatorV2.events.notifyAll();
			
		}
	}

	public abstract Pair<String, FactTemplate> proccessResult(long id); 
	
	protected void reportProbeResult(FactTemplate fact) {
		if(Main.DEBUG) LOGGER.info("REPORTER: DasuProbeModule: reportProbeResult: " + fact);
		Statistics.getInstance().addReportableFact(fact);
	}
}
