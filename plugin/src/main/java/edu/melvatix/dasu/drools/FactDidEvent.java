/*
 * Holds one event record for the rule engine: a type string, a download id, when it was recorded
 * and how long it lasts. Every constructor starts from the field defaults and replaces only the
 * values it is given.
 */
package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.util.Util;

public class FactDidEvent extends FactTemplate{
    private static final long serialVersionUID = 1L;

    public String type = "";
    public long downloadId = -1;
    /**
     * Set once when the object is built, so only the four-argument constructor or setTimeRecorded
     * can give it a different time.
     */
    public long timeRecorded = Util.currentTimeMillis();
    /**
     * Kept by the no-argument and two-argument constructors; for example new FactDidEvent("t", 7)
     * keeps 30000.
     */
    public long duration = 30000;

    public FactDidEvent(){
    }

    public FactDidEvent(String type, long downloadId){
        this();
        this.type = type;
        this.downloadId = downloadId;
    }

    public FactDidEvent(String type, long downloadId, long timeRecorded, long duration){
        this();
        this.type = type;
        this.downloadId = downloadId;
        this.timeRecorded = timeRecorded;
        this.duration = duration;
    }

    /**
     * Overrides duration but keeps timeRecorded at construction time, unlike the four-argument
     * form.
     */
    public FactDidEvent(String type, long downloadId, long duration){
        this();
        this.type = type;
        this.downloadId = downloadId;
        this.duration = duration;
    }

    public String getType() {
        return type;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public  long getTimeRecorded() {
        return timeRecorded;
    }

    public void setTimeRecorded(long timeRecorded) {
        this.timeRecorded = timeRecorded;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
