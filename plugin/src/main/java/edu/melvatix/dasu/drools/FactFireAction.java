/*
 * Records a fired action as a type and an action string, stamped when built with the time from
 * Util.currentTimeMillis().
 */
package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.util.Util;

public class FactFireAction extends FactTemplate {
    private static final long serialVersionUID = 1L;

    public String type, action;
    /**
     * Boxed, so setStartTime(null) is accepted and getStartTime then returns null.
     */
    public Long startTime;

    public FactFireAction(String type, String action){
        this.type = type;
        this.action = action;
        this.startTime = Util.currentTimeMillis();
    }
    public String getType() {
        return type;
    }

    public String getAction() {
        return action;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }
}
