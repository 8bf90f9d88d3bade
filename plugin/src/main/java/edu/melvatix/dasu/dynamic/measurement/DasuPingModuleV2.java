package edu.melvatix.dasu.dynamic.measurement;

import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.dynamic.drools.FactPingProbeResult;
import edu.melvatix.dasu.measurement.DasuProbeModule;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.tasks.ProbeTask.ProbeSubTask;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.util.Pair;
import edu.melvatix.dasu.util.PingManager;
import edu.melvatix.dasu.util.Util;

import java.util.ArrayList;
import java.util.Hashtable;

public class DasuPingModuleV2 extends DasuProbeModule<FactPingProbeResult> {
    /**
     * Results keyed by each result's own getId until proccessResult removes them.
     */
    public Hashtable<Long, FactPingProbeResult> pingResultTable;
    private ArrayList<ProbeSubTask> toDoIpList = new ArrayList<ProbeSubTask>();

    private static DasuPingModuleV2 self;

    public DasuPingModuleV2() {
        super("DasuPingModule", 1.0f);
        this.pi = Main.getPluginInterface();

        this.pingResultTable = new Hashtable<Long, FactPingProbeResult>();

        active = true;
    }

    /**
     * Lazily creates the single instance, marked daemon before it is started.
     */
    public static synchronized DasuPingModuleV2 getInstance() {
        if (self == null) {
            self = new DasuPingModuleV2();
            self.setDaemon(true);
            return self;
        } else {
            return self;
        }
    }

    @Override
    public void run() {
        while (!Main.isShuttingDown() && isActive()) {
            ProbeSubTask pst = null;
            synchronized (toDoIpList) {
                while (toDoIpList.size() == 0) {
                    if (Main.isShuttingDown() || !isActive())
                        break;

                    try {
                        // The timeout of sleepInterval seconds lets the loop recheck the shutdown
                        // and active flags without a notify.
                        toDoIpList.wait(sleepInterval * 1000);
                    } catch (InterruptedException e) {
                        setActive(false);

                        LOGGER.info("STOP: Adios...");
                        return;
                    }
                }

                if (toDoIpList.size() > 0) {
                    pst = toDoIpList.remove(0);
                    LOGGER.info("Ping server " + pst.ipAddress);
                }
            }
            if (pst != null) {
            	// Valid addresses are queued later from the ping callback; invalid ones are not
            	// pinged and get a result with rtt -1, which is queued but not reported.
            	if (Util.isValidIp(pst.ipAddress)) {
            		probeIp(pst);
            	} else {
                    FactPingProbeResult fppr = new FactPingProbeResult(pst.ipAddress, -1.0);
                    fppr.setTarget(pst.target);
                    fppr.setPst(pst);
                    
                    updatePingResultQueue(fppr);

            	}
            	// Unlike the other probe modules, the pause follows every sub-task, invalid ones
            	// included.
            	if (this.yieldInterval != -1) {
                    try {
						this.sleep(this.yieldInterval);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
            	}
            }
        }

        LOGGER.info("STOP: Adios...");

    }

    @Override
    public void probeAll(ProbeTask pt) {
        if (pt != null) {
            synchronized (toDoIpList) {
                for (ProbeSubTask pst : pt.getSubTasks()) {
               		toDoIpList.add(pst);
                }

                toDoIpList.notifyAll();
            }
        }
    }

    @Override
    public void probeWithPriority(ProbeSubTask pst) {
        if (pst != null) {
        	synchronized (toDoIpList) {
       			// Inserting at index 0 makes two priority sub-tasks run newest first.
       			toDoIpList.add(0, pst);
       			toDoIpList.notifyAll();
        	}
        }
    }
    
    @Override
    public void probe(ProbeSubTask pst) {
        if (pst != null) {
        	synchronized (toDoIpList) {
       			toDoIpList.add(pst);
       			toDoIpList.notifyAll();
        	}
        }
    }

    @Override
    protected Object probeIp(final ProbeSubTask pst) {
    	if (isActive()) {
    		PingManager.getInstance().doPing(pst.ipAddress, pi, new Util.PingResponse() {
                @Override
                public void response(double rtt) {
                    FactPingProbeResult fppr = new FactPingProbeResult(pst.ipAddress, rtt);
                    fppr.setTarget(pst.target);
                    fppr.setPst(pst);
                    
                    // A negative rtt marks no reply; only replies are reported, but every response
                    // is stored and queued.
                    if (rtt >= 0) {
                    	reportProbeResult(fppr);
                    }
                    
                    updatePingResultQueue(fppr);
                    
                    // put the address into a queue so that Statistics can request data on this address
                    Statistics.getInstance().addPeerForLookup(pst.ipAddress);
                }
            });
    	}
    	
    	return null;
        
    }
    
    private void updatePingResultQueue(FactPingProbeResult fppr) {
        // The key is the result's own id, so proccessResult must be given that id.
        this.pingResultTable.put(fppr.getId(), fppr);
        updateResultQueue(fppr, fppr.getProbeType(), fppr.getId());
    }

    @Override
    public void stopModule() {
        LOGGER.info("STOP: stopping DasuPingModule...");
        this.setActive(false);
        synchronized(toDoIpList){
            this.toDoIpList.notify();
        }
        
        // Clearing the singleton lets getInstance create a fresh module, since a thread that has
        // run cannot be started again.
        self = null;
    }
    

	@Override
	public Pair<String, FactTemplate> proccessResult(long eventId) {
		// Removing the entry means each id is processed once; the pair is keyed by the pinged
		// address.
		FactPingProbeResult pingResult = this.pingResultTable.remove(eventId);
		return new Pair<String, FactTemplate>(pingResult.getIp(), pingResult);
	}
	
}
