/*
 * Samples a router's traffic counters over UPnP on a plugin timer and feeds each sample into the
 * shared UPnPBWStats history. Each timer firing calls perform, which records the event and calls
 * update. In device mode, update gets a sample from getData, computes its deltas against the
 * newest stored sample and adds it, or sets a status when nothing was read. In simulation mode,
 * samples come from the interference simulator instead.
 */
package edu.melvatix.dasu.upnp;

import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.netstat.NetstatBWStats;
import edu.melvatix.dasu.upnp.UPnPBWStats.UPnPBWData;
import edu.melvatix.dasu.util.Util;

import java.util.HashMap;
import java.util.logging.Logger;

import org.gudy.azureus2.plugins.utils.UTTimer;
import org.gudy.azureus2.plugins.utils.UTTimerEvent;
import org.gudy.azureus2.plugins.utils.UTTimerEventPerformer;

public class UPnPBanwidthPerformer implements UTTimerEventPerformer {
    
    private static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");

	private String eth;
	private String name;

	public UTTimer timer = null;
	UTTimerEvent timerEvent = null;
  
	public UPnPBanwidthPerformer(String eth, String name) {
		this.name = name;
        this.eth = eth;
    }
	
	/**
	 * Each call makes a new timer and overwrites the field, so cancelTimer only destroys the
	 * latest one.
	 */
	public void loop(long interval) {
		timer = Main.getPluginInterface().getUtilities().createTimer(name, true);
		timer.addPeriodicEvent(interval, this);
	}
	
	public void runOnce(long interval) {
		timer = Main.getPluginInterface().getUtilities().createTimer(name, true);
		timer.addEvent(Util.currentTimeMillis() + interval, this);
	}

	public void cancelTimer() {
		LOGGER.info("Cancelling timeEvent!");
		if (timer != null) timer.destroy();
		
		// timerEvent is set only once perform has run.
		if (timerEvent != null)
			timerEvent.cancel();
	}
	
	public void perform(UTTimerEvent utTimerEvent) {
		timerEvent = utTimerEvent;
		LOGGER.info("UPNP PERFORM!: " + utTimerEvent.toString());

		update();
	}

	/**
	 * In simulation mode this also stores the sample, so callers must not add it again; in device
	 * mode storing is left to the caller.
	 */
	public UPnPBWData getData() {
		if (Main.getPluginInterface() != null && DasuManager.USE_SIMULATION_V2) {
			System.out.println("UPnPBWData: USE SIMULATION! from PeerStatistics");
			System.out.println("UPnPBWData: USE SIMULATION! need to take care of this...!\n\n\n");
			UPnPBWData pktData = (UPnPBWData) DasuManager.interferenceSimulator.iterGetStat(UPnPBWData.class);
			if(pktData != null) { 
				pktData.calculate(UPnPBWStats.getInstance().getMostRecent());
				UPnPBWStats.getInstance().add(pktData);				
			}
			return pktData;
		}
		HashMap<String, String> res = null;
		
		try {
			 // A failed query leaves res null, so the method returns null.
			 res = UPNPDeviceHandler.getUPNPDynamicInfo(eth);
		} catch (Exception e) {
			// ignore
		}
		
		if (res != null) {
			long totalBytesSent = -1;
			long totalBytesReceived = -1;
			long numberOfActiveConnections = -1;
			long totalPacketsSent = -1;
			long totalPacketsReceived = -1;
			long uptime = -1;
			
			// A missing key gives -1. A parse failure aborts the remaining assignments, so that
			// counter and every later one stay -1.
			try {
				totalBytesSent = res.containsKey("TotalBytesSent") ? Long.parseLong(res.get("TotalBytesSent")) : -1;
				totalBytesReceived = res.containsKey("TotalBytesReceived") ? Long.parseLong(res.get("TotalBytesReceived")) : -1;
				numberOfActiveConnections = res.containsKey("NumberOfActiveConnections") ? Long.parseLong(res.get("NumberOfActiveConnections")) : -1;
				totalPacketsSent = res.containsKey("TotalPacketsSent") ? Long.parseLong(res.get("TotalPacketsSent")) : -1;
				totalPacketsReceived = res.containsKey("TotalPacketsReceived") ? Long.parseLong(res.get("TotalPacketsReceived")) : -1;
				uptime = res.containsKey("Uptime") ? Long.parseLong(res.get("Uptime")) : -1;
			} catch (Exception e) {
				// ignore
			}
			return new UPnPBWData(totalBytesSent, totalBytesReceived, numberOfActiveConnections, totalPacketsSent, totalPacketsReceived, uptime);
		}
		return null;		
	}

	public void update() {
		if (Main.getPluginInterface() != null && DasuManager.USE_SIMULATION_V2) {
			System.out.println("UPnPBWData: USE SIMULATION! from update()");
			UPnPBWData pktData = (UPnPBWData) DasuManager.interferenceSimulator.iterGetStat(UPnPBWData.class);
			if(pktData != null) { 
				pktData.calculate(UPnPBWStats.getInstance().getMostRecent());
				UPnPBWStats.getInstance().add(pktData);				
			}
			return;
		}
     	UPnPBWData bwData = this.getData();
		UPnPBWStats stats = UPnPBWStats.getInstance();

		if (bwData != null) {
			// Deltas must be computed before add, while getMostRecent still returns the previous
			// sample.
			bwData.calculate(stats.getMostRecent());
			stats.add(bwData);
		} else {
			stats.setStatus("network device not upnp-capable");
		}
	}

	public void stop() {
		LOGGER.info("STOP: stopping UPnPBandwidthPerformer...");
		cancelTimer();

	}

	/**
	 * Main is a demo for testing purposes.
	 * 
	 * @param args
	 */
    public static void main(String[] args)  
    {   
    	// Two samples taken 5 s apart let the second carry deltas against the first.
    	String eth = args.length > 0 ? args[0] : "en1";
    	UPnPBanwidthPerformer bwperf = new UPnPBanwidthPerformer(eth, "Test");
    	UTTimerEvent empty = new UTTimerEvent() {
			
			@Override
			public void cancel() {
			}
		};
    	bwperf.perform(empty);
    	try {
    		Thread.sleep(5000);
    	}catch (Exception e) {
    		
    	}
    	bwperf.perform(empty);
    	System.out.println(UPnPBWStats.getInstance().getMostRecent());
    }
}
