/*
 * Holds the fields of one RSTStat record (time, download id, peer address and port, seed flag,
 * encryption) as a fact for the rules. The constructor copies these fields but adds nothing to the
 * inherited entryList or entryLog. The setters change fields without firing property change
 * events.
 */
package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.stats.RSTStat;

/**
 * Fact wrapper for RSTStat objects
 * 
 * 
 */
public class FactMeasurementPeerRst extends FactMeasurement<RSTStat> {

    /**
     * With the no-argument constructor both of these stay -1, and peerIp and encryption stay null.
     */
    public long timeRecorded = -1;
    public long downloadId = -1;
    public String peerIp;
    public int port;
    public boolean isSeed;
    public String encryption;

    public FactMeasurementPeerRst() {
    }

    /**
     * rststat must not be null, because its fields are read directly.
     */
    public FactMeasurementPeerRst(RSTStat rststat){
        this.timeRecorded = rststat.timeRecorded;
        this.downloadId = rststat.downloadId;
        this.peerIp = rststat.peerIp;
        this.port = rststat.port;
        this.isSeed = rststat.isSeed;
        this.encryption = rststat.encryption;
    }
    
    public long getTimeRecorded() {
        return timeRecorded;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public String getPeerIp() {
        return peerIp;
    }

    public int getPort() {
        return port;
    }

    public boolean isSeed() {
        return isSeed;
    }

    public String getEncryption() {
        return encryption;
    }

    public void setTimeRecorded(long timeRecorded) {
        this.timeRecorded = timeRecorded;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public void setPeerIp(String peerIp) {
        this.peerIp = peerIp;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setSeed(boolean isSeed) {
        this.isSeed = isSeed;
    }

    public void setEncryption(String encryption) {
        this.encryption = encryption;
    }
    
}
