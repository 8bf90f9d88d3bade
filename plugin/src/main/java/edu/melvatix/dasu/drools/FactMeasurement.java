package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.DasuConfiguration;

import java.util.LinkedList;
import java.util.logging.Logger;

public abstract class FactMeasurement<T> extends FactTemplate {

    /**
     * The update intervalSec (in sec) between each stats
     */
    protected int interval = DasuConfiguration.getInstance().getPeerUpdateIntervalSec();
    /**
     * Length of the measurement window in minutes
     */
    protected int timeSpan = DasuConfiguration.getInstance().getTimeSpan();
    /**
     * Defines the number of entries allowed in Window. This field is calculated
     * from timeSpan and update interval.
     */
    protected int maxNumEntries = timeSpan * 60 / interval;
    /**
     * Keeps track if window is full or not. This is used for rule-based alerts.
     */
    protected boolean windowFull = false;
    /**
     * Defines a number used to multiply the standard deviation to calculate a
     * certain confidence interval. Default is set to 2.3f which is equivalent
     * to 98%. 1.65f is equivalent to 90%, 1.96f is equivalent to 95%, and
     * 2.58f is equivalent to 99%
     */
    protected Float stdevFactor = 2.3f;
    /**
     * Sliding window holding the latest entries
     */
    public LinkedList<T> entryList = new LinkedList<T>();
    //longer log of recent entries, up to three windows
    public LinkedList<T> entryLog = new LinkedList<T>();
    /**
     * Keeps track of last modified entry.
     */
    protected long lastModified = -1;

    protected boolean DEBUG = false;
    
    protected final static Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");

    public FactMeasurement() {
        
    }

    public FactMeasurement(int timeSpan) {
        this.timeSpan = timeSpan;
        // Recomputed because the field initializer used the configured timeSpan, not this one.
        maxNumEntries = timeSpan * 60 / interval;
    }

    public boolean isWindowFull() {
        return windowFull;
    }

    public void setWindowFull(boolean windowFull) {
        boolean temp = this.windowFull;
        this.windowFull = windowFull;
        // Fires a property change with the old and new values, unlike addEntry, which sets
        // windowFull directly.
        pcs.firePropertyChange("windowFull", new Boolean(temp),
                new Boolean(windowFull));
    }

    /**
     * Same field as setStdevFactor.
     */
    public void setstdevFactor(float stdevFactor) {
        this.stdevFactor = stdevFactor;
    }

    public void setTimeSpan(int tmsp) {
        timeSpan = tmsp;
        maxNumEntries = timeSpan * 60 / interval;
        // addEntry trims only at the exact size, so a shorter span drops the surplus here
        while (entryList.size() > maxNumEntries) entryList.removeFirst();
        while (entryLog.size() > 3 * maxNumEntries) entryLog.removeFirst();
    }

    public Float getStdevFactor() {
        return stdevFactor;
    }

    /**
     * Adds a new entry to Windows.
     *
     * @param ent
     */
    public void addEntry(T ent) {
        //window is full then remove oldest entry and add newest one
        if (entryList.size() == maxNumEntries) {
            // After the removal the add below keeps the size at maxNumEntries.
            entryList.removeFirst();
            windowFull = true;
        }
        // The log holds up to three windows of entries, e.g. 60 entries for a window of 20.
        if (entryLog.size() == 3 * maxNumEntries) {
            entryLog.removeFirst();
        }
        entryLog.add(ent);

        entryList.add(ent);
        // Subclasses see the new entry already in entryList when updateAll runs.
        updateAll(ent);

        //update lastModified field
        updateTimeStamp();
    }

    /**
     * Hook for subclasses, and it does nothing here.
     */
    public void updateAll(T ent) {
    }

    public int getInterval() {
        return interval;
    }

    public int getTimeSpan() {
        return timeSpan;
    }

    public int getMaxNumEntries() {
        return maxNumEntries;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setMaxNumEntries(int maxNumEntries) {
        this.maxNumEntries = maxNumEntries;
    }

    public void setStdevFactor(float stdevFactor) {
        this.stdevFactor = stdevFactor;
    }

    /**
     * Sets lastModified field.
     *
     * @param lastModified
     */
    public void setLastModified(Long lastModified) {
        Long temp = this.lastModified;
        this.lastModified = lastModified;
        pcs.firePropertyChange("lastModified", new Long(temp),
                new Long(lastModified));
    }

    /**
     * Updates lastModified field of MeasurementWindow. Automatically calculates
     * nanoTime and saves it in lastModified field.
     */
    protected void updateTimeStamp() {
        // nanoTime only compares within one JVM, so lastModified orders updates but is not a
        // wall-clock time.
        setLastModified(System.nanoTime());
    }
}
