/*
 * Records one DNS lookup that ran from startTime to endTime against a server, with a flag telling
 * whether the lookup gave up.
 */
package edu.melvatix.dasu.drools;

public class FactDnsTimeout extends FactTemplate {
    private static final long serialVersionUID = 1L;

    /**
     * There is no setter, so only the five-argument constructor sets this; the no-argument
     * constructor leaves it null.
     */
    public String dnsIp;
    public String server = "";
    public long startTime;
    public long endTime;
    public boolean gaveUp = false;

    /**
     * Leaves server empty, gaveUp false, both times 0 and dnsIp null.
     */
    public FactDnsTimeout(){

    }

    public FactDnsTimeout(String server, long startTime, long endTime, boolean gaveUp, String dnsIp){
        this.server = server;
        this.startTime = startTime;
        this.endTime = endTime;
        this.gaveUp = gaveUp;
        this.dnsIp = dnsIp;
    }

    public String getDnsIp() {
        return dnsIp;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Reads the endTime field, and setEndTine below writes it, whatever the spelling of these
     * accessor names.
     */
    public long getEndTine() {
        return endTime;
    }

    public void setEndTine(long endTine) {
        this.endTime = endTine;
    }

    public boolean isGaveUp() {
        return gaveUp;
    }

    public void setGaveUp(boolean gaveUp) {
        this.gaveUp = gaveUp;
    }
}
