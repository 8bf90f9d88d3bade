/*
 * Holds the result of a forced-seeding-through-port test for the rule engine: start and end times,
 * the initial and temporary port, a success flag and an optional error text. Both constructors tag
 * the result with TestType.FORCE_SEEDING_THROUGH_PORT through the parent and stamp the end time at
 * creation.
 */
package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.measurement.types.TestType;
import edu.melvatix.dasu.util.Util;

/**
 * Wrapper of forced seeding through port test results
 * 
 */
public class FactForcedSeedingThroughPortTestResult extends FactTestResult{
    
    /**
     * The caller supplies this, while testEndTime comes from Util.currentGMTTime(), so the two
     * compare only if the caller uses the same clock; the no-argument constructor leaves it 0.
     */
    public long testStartTime;
    public long testEndTime;
    public boolean success = false;
    public long initialPort;
    public long tempPort;
    /**
     * Stays null unless setError is called; no constructor sets it.
     */
    public String error = null;
    
    
    public FactForcedSeedingThroughPortTestResult(){
        super(TestType.FORCE_SEEDING_THROUGH_PORT);
        this.testEndTime = Util.currentGMTTime();
    }
    
    /**
     * With the no-argument constructor, success stays false and both ports stay 0.
     */
    public FactForcedSeedingThroughPortTestResult(long startTime, long initialPort, long tempPort, boolean success){
        super(TestType.FORCE_SEEDING_THROUGH_PORT);
        this.testStartTime = startTime;
        this.initialPort = initialPort;
        this.tempPort = tempPort;
        this.success = success;
        this.testEndTime = Util.currentGMTTime();
    }

    public long getTestStartTime() {
        return testStartTime;
    }

    public long getTestEndTime() {
        return testEndTime;
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    public long getInitialPort() {
        return initialPort;
    }

    public long getTempPort() {
        return tempPort;
    }

    public String getError() {
        return error;
    }

    public void setTestStartTime(long testStartTime) {
        this.testStartTime = testStartTime;
    }

    public void setTestEndTime(long testEndTime) {
        this.testEndTime = testEndTime;
    }

    @Override
    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setInitialPort(long initialPort) {
        this.initialPort = initialPort;
    }

    public void setTempPort(long tempPort) {
        this.tempPort = tempPort;
    }

    public void setError(String error) {
        this.error = error;
    }
    
}
