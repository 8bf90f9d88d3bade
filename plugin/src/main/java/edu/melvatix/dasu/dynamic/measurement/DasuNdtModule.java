/*
 * Runs NDT bandwidth tests from a daemon worker and samples interface traffic through netstat
 * around each test so the two rates can be compared. Sub-tasks arrive through the probe methods;
 * an empty address means a server is picked at random from a static list loaded from the config
 * service. run hands each sub-task to probeIp, which fills a FactNdtProbeResult by reflection from
 * the test's output and adds 95th-percentile netstat rates. updateNdtResultQueue stores and
 * publishes the result and drops a failed server from the shared list. proccessResult removes
 * stored results by id.
 */
package edu.melvatix.dasu.dynamic.measurement;

import org.json.JSONObject;
import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.dynamic.drools.FactNdtProbeResult;
import edu.melvatix.dasu.measurement.DasuProbeModule;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.tasks.ProbeTask.ProbeSubTask;
import edu.melvatix.dasu.netstat.NetstatBWStats;
import edu.melvatix.dasu.netstat.NetstatBanwidthPerformer;
import edu.melvatix.dasu.util.Pair;
import edu.melvatix.dasu.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

public class DasuNdtModule extends DasuProbeModule<FactNdtProbeResult> {
    public Hashtable<Long, FactNdtProbeResult> ndtResultTable;
    private ArrayList<ProbeSubTask> toDoServerList = new ArrayList<ProbeSubTask>();
    
    private static DasuNdtModule self;
    
    /**
     * One tester shared by every instance; it is driven only from probeIp.
     */
    protected static Tcpbw100 ndtTest = new Tcpbw100();
    
    /**
     * Static server list shared across instances and locked on itself; it shrinks as failed
     * servers are removed and is refilled once it is empty.
     */
    private static LinkedList<String> servers = new LinkedList<String>();
    
    public DasuNdtModule() {
        super("DasuNdtModule", 1.0f);
        this.pi = Main.getPluginInterface();

        this.ndtResultTable = new Hashtable<Long, FactNdtProbeResult>();
        active = true;
    }

    /**
     * Refills only when the list is empty; if the fetch throws, json stays null and the list is
     * left unchanged.
     */
    public void loadServerList(){
        // The size check runs before the lock is taken; both callers shown already hold the
        // servers monitor.
        if(servers.size() > 0){
            return;
        }
        JSONObject json = null;

        try {
            json = DasuManager.getInstance().getConfigService().GETData(DasuConfiguration.DASU_SCRIPT_NDT+DasuConfiguration.getInstance().getResourceScriptRequest());
        } catch (Exception e) {
        }

        if(json != null){
            synchronized (servers) {
                // Only the values are used as server names; a value that getString rejects is
                // logged and skipped.
                Iterator<String> iter = json.keys();
                while(iter.hasNext()){
                    String key = iter.next();
                    try {
                        servers.add(json.getString(key));
                    } catch (Exception e) {
                        LOGGER.info("NDT: " + e.getMessage());
                    }
                }
                LOGGER.info("NDT: " + servers);
            }
        }
    }

    public static synchronized DasuNdtModule getInstance() {
        if (self == null) {
            self = new DasuNdtModule();
            self.setDaemon(true);
        }
        return self;
    }

    @Override
    public void run() {
        // Loads the list once when the thread starts; the monitor is re-entrant, so loadServerList
        // can lock it again.
        synchronized (servers) {
            loadServerList();
        }
        while (!Main.isShuttingDown() && isActive()) {
            ProbeSubTask pst = null;
            synchronized (toDoServerList) {
                while (toDoServerList.size() == 0) {
                    if (Main.isShuttingDown() || !isActive())
                        break;

                    try {
                        toDoServerList.wait(sleepInterval * 1000);
                    } catch (InterruptedException e) {
                        setActive(false);

                        LOGGER.info("STOP: Adios...");
                        return;
                    }
                }

                if (toDoServerList.size() > 0) {
                    pst = toDoServerList.remove(0);
                }
            }
            if (pst != null) {
                // While paused, the worker polls every pauseInterval seconds; if the module is
                // deactivated meanwhile, probeIp returns null and nothing is queued.
                while (isPause() && isActive()) {
                    try {
                        Thread.sleep(pauseInterval * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                Object ret = probeIp(pst);
                if (ret != null) {
                    FactNdtProbeResult result = (FactNdtProbeResult) ret;
                    result.setPst(pst);

                    updateNdtResultQueue(result);

                    if (yieldInterval != -1) {
                        try {
                            sleep(yieldInterval);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        LOGGER.info("STOP: Adios...");

    }

    @Override
    public void probeAll(ProbeTask pt) {
        if (pt != null) {
            synchronized (toDoServerList) {
                for (ProbeSubTask pst : pt.getSubTasks()) {
                    // Null addresses become "", which probeIp takes to mean pick a server, and
                    // which keeps its equals call from failing.
                    if(pst.ipAddress == null){
                        pst.ipAddress = "";
                    }
                    toDoServerList.add(pst);
                }

                toDoServerList.notifyAll();
            }
        }
    }

    @Override
    public void probeWithPriority(ProbeSubTask pst) {
        if(pst.ipAddress == null){
            pst.ipAddress = "";
        }
        synchronized (toDoServerList) {
            // Inserting at index 0 makes two priority sub-tasks run newest first.
            toDoServerList.add(0, pst);
            toDoServerList.notifyAll();
        }
    }
    
    @Override
    public void probe(ProbeSubTask pst) {
        if (pst != null) {
            if(pst.ipAddress == null){
                pst.ipAddress = "";
            }
            synchronized (toDoServerList) {
                toDoServerList.add(pst);
                toDoServerList.notifyAll();
            }
        }
    }
    
    /**
     * Picks a random server, tries one reload when the list is empty, and falls back to a fixed
     * host name so a test always has a target.
     */
    protected String getServerFromList(){
        synchronized (servers) {
            Random rand = new Random();
            
            if (servers.size() == 0) {
                loadServerList();
            }
            
            if (servers.size() == 0) {
                return "ndt.iupui.donar.measurement-lab.org";
            }
            
            return servers.get(rand.nextInt(servers.size()));
        }
    }

    @Override
    protected Object probeIp(ProbeSubTask pst) {
        if (!isActive()) {
            return null;
        }

        // The original address is kept for requestedServer, since pst.ipAddress is overwritten
        // with the chosen server below.
        String origAddress = pst.ipAddress;
        if(pst.ipAddress.equals("")){
            pst.ipAddress = getServerFromList();
        }
        
        FactNdtProbeResult ret = new FactNdtProbeResult(pst.parent.probeType);
        ret.setTarget(pst.target);
        ret.setPst(pst);
        ret.requestedServer = origAddress;
        
        // Netstat sampling starts before the test; timeBefore is the newest sample's time, or the
        // current GMT time when there is none.
        NetstatBanwidthPerformer nbp = new NetstatBanwidthPerformer(Main.getInterfaceName(), "ndt netstat");
        nbp.loop(1000L);
        NetstatBWStats.NetstatBWData first = NetstatBWStats.getInstance().getMostRecent();
        Long timeBefore = first == null ? Util.currentGMTTime() : first.timeRecorded;

        LOGGER.info("NDT: NETSTAT BEFORE: " + NetstatBWStats.getInstance());
        
        try {
            // Each key returned by dottcp must match a public field of FactNdtProbeResult; an
            // unknown key or a value of the wrong type throws, and the generic catch marks the
            // result failed.
            HashMap<String, Object> map = ndtTest.dottcp(pst.ipAddress);
            // copy each measured value into the result field of the same name
            for(String key : map.keySet()){
                ret.getClass().getField(key).set(ret, map.get(key));
            }
            ret.interfaceName = Main.getInterfaceName();
            // The 5 s sleep also runs after an IOException, so the netstat window stays open past
            // the end of the test.
            Thread.sleep(5000);
        } catch (IOException e) {
            LOGGER.info("NDT: ERROR: "+e.getMessage());
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e1) {
                LOGGER.info("NDT: ERROR: "+e1.getMessage());
            }
            ret.failed = true;
        } catch (Exception e){
            LOGGER.info("NDT: ERROR: "+e.getMessage());
            ret.failed = true;
        }

        
        // Sampling stops here; timeAfter is the newest sample, closing the window for the
        // percentile queries.
        nbp.cancelTimer();
        Long timeAfter = NetstatBWStats.getInstance().getMostRecent().timeRecorded;
        // The 95th-percentile rate between the two times, divided by 1000: a value of 12,500 is
        // stored as 12.5.
        ret.c2sRateNetstat = NetstatBWStats.getInstance().getPercentileUploadBetween(timeBefore, timeAfter, 95f)/1000d;
        ret.s2cRateNetstat = NetstatBWStats.getInstance().getPercentileDownloadBetween(timeBefore, timeAfter, 95f)/1000d;

        // The result is reported whatever its outcome, before the errorMsg check below.
        reportProbeResult(ret);
        
        StringBuilder sb = new StringBuilder();
        
        sb.append("NDT: RESULT: timeBefore: " + timeBefore + " timeAfter: "+timeAfter+"\n");
        sb.append("NDT: ndt received:"+ret.getS2cRate()+"\n");
        sb.append("NDT: Netstat 95th received:"+ret.getS2cRateNetstat()+"\n");
        // The maximum netstat rates are only logged, not stored on the result.
        sb.append("NDT: Netstat max received: "+(NetstatBWStats.getInstance().getFastestDownloadBetween(timeBefore, timeAfter)/1000d)+"\n");
        sb.append("NDT: ndt sent:"+ret.getC2sRate()+"\n");
        sb.append("NDT: Netstat 95th sent:"+ret.getC2sRateNetstat()+"\n");
        sb.append("NDT: Netstat max sent: "+(NetstatBWStats.getInstance().getFastestUploadBetween(timeBefore, timeAfter)/1000d)+"\n");
        sb.append("NDT: message: "+ret.errorMsg+"\n");
        sb.append("NDT: NETSTAT AFTER: " + NetstatBWStats.getInstance()+"\n");
        
        LOGGER.info(sb.toString());

        // An error message from the test marks the result failed even when dottcp returned
        // normally. That flag is set after reportProbeResult has run.
        if(ret.getErrorMsg() != null){
            ret.failed = true;
        }

        return ret;
    }
    
    /**
     * Stores and publishes the result, then removes a failed result's server from the shared list
     * so random picks skip it; once the list is empty, getServerFromList reloads it.
     */
    private void updateNdtResultQueue(FactNdtProbeResult result) {
        Long id = generateId();
        this.ndtResultTable.put(id, result);
        updateResultQueue(result, result.getProbeType(), id);

        synchronized(servers){
            if(result.failed && servers.contains(result.server)){
                servers.remove(result.server);
            }
        }
    }



    /**
     * Returns the shared list itself, not a copy; callers should lock on it as this class does.
     */
    public static LinkedList<String> getServers() {
        return servers;
    }

    @Override
    public void stopModule() {
        LOGGER.info("STOP: stopping DasuNdtModule...");
        // Clearing the flag and notifying under the lock wakes an idle worker so it can exit.
        this.setActive(false);
        synchronized (toDoServerList) {
            this.toDoServerList.notify();
        }
    }

    @Override
    public Pair<String, FactTemplate> proccessResult(long eventId) {
        // The pair is keyed by requestedServer, which is "" when the server was picked
        // automatically.
        FactNdtProbeResult ndtResult = this.ndtResultTable.remove(eventId);
        return new Pair<String,FactTemplate>(ndtResult.requestedServer, ndtResult);
    }

}
