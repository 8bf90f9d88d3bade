package edu.melvatix.dasu.dynamic.measurement;

import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.dynamic.drools.FactHttpProbeResult;
import edu.melvatix.dasu.measurement.DasuProbeModule;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.tasks.ProbeTask.ProbeSubTask;
import edu.melvatix.dasu.util.Pair;
import edu.melvatix.dasu.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class DasuHttpModule extends DasuProbeModule<FactHttpProbeResult> {
    /**
     * Holds each published result until proccessResult removes it by the id it was stored under.
     */
    public Hashtable<Long, FactHttpProbeResult> httpResultTable;
    /**
     * Queue of pending sub-tasks, guarded by its own monitor; index 0 is taken next.
     */
    private ArrayList<ProbeSubTask> toDoUrlList = new ArrayList<ProbeSubTask>();

    private static DasuHttpModule self;
    
    /**
     * Size of the read buffer; the downloaded bytes are only counted, never kept.
     */
    private final int chunkSize = 1024; //number of bytes read at once
    
    public DasuHttpModule() {
        super("DasuHttpModule", 1.0f);
        this.pi = Main.getPluginInterface();

        this.httpResultTable = new Hashtable<Long, FactHttpProbeResult>();

        active = true;
    }
    
    /**
     * Lazily creates the single instance and marks it daemon before any start, because setDaemon
     * throws once the thread is running.
     */
    public static synchronized DasuHttpModule getInstance() {
        if (self == null) {
            self = new DasuHttpModule();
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
            synchronized (toDoUrlList) {
                // The wait has a timeout of sleepInterval seconds, so the shutdown and active
                // flags are rechecked even if no producer calls notify; a break here leaves pst
                // null and the outer loop condition then ends the thread.
                while (toDoUrlList.size() == 0) {
                    if (Main.isShuttingDown() || !isActive())
                        break;

                    try {
                        toDoUrlList.wait(sleepInterval * 1000);
                    } catch (InterruptedException e) {
                        setActive(false);

                        LOGGER.info("STOP: Adios...");
                        return;
                    }
                }

                if (toDoUrlList.size() > 0) {
                    pst = toDoUrlList.remove(0);
                    LOGGER.info("Http server " + pst.ipAddress);
                }
            }
            // The probe runs outside the lock, so producers can keep queueing during a slow
            // download.
            if (pst != null) {
                Object ret = probeIp(pst); 

                // probeIp returns null only when the module is inactive; failed downloads still
                // come back as a result carrying just the address and target, and are queued too.
                if (ret != null) {
                    FactHttpProbeResult result = (FactHttpProbeResult) ret;
                    result.setPst(pst);

                    updateHttpResultQueue(result);

                    // A yieldInterval of -1 turns off the pause between probes; otherwise it is
                    // passed to sleep as milliseconds.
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
            synchronized (toDoUrlList) {
                for (ProbeSubTask pst : pt.getSubTasks()) {
                    toDoUrlList.add(pst);
                }

                // One notifyAll per batch wakes the worker after every sub-task is in place.
                toDoUrlList.notifyAll();
            }
        }
    }

    /**
     * Puts the sub-task at the head of the queue, ahead of those queued by probe().
     */
    public void probeWithPriority(ProbeSubTask pst) {
        if (pst != null) {
            synchronized (toDoUrlList){
                // Each priority call inserts at index 0, so two priority sub-tasks run newest
                // first.
                toDoUrlList.add(0, pst);
                toDoUrlList.notifyAll();
            }
        }
    }
    
    @Override
    public void probe(ProbeSubTask pst) {
    	LOGGER.info("HTTP: probe() " + pst);
        if (pst != null) {
           synchronized (toDoUrlList){
                toDoUrlList.add(pst);
                toDoUrlList.notifyAll();
            }
        }
    }

    /**
     * Returns the bare result built here if any step throws; the full result is built and reported
     * only after the whole body has been read.
     */
    public FactHttpProbeResult fileUrl(String fAddress, String localFileName, Integer taskId, String target, Map<String, String> headers) 
    {
    	FactHttpProbeResult ret = new FactHttpProbeResult(fAddress);
    	ret.setTarget(target);
    	
        URLConnection  uCon = null;
 
        Long startTime = 0L;
        Long endTime = 0L;
 
        InputStream is = null;
        try {
            int ByteWritten = 0;
            URL Url;
 
            byte[] buf;
            int ByteRead;
 
            Url = new URL(fAddress);
 
            uCon = Url.openConnection();
            
            // Request properties must be set before connect; without headers, getInputStream opens
            // the connection itself, inside the timed span.
            if (headers != null) {
            	Iterator<Map.Entry<String, String>> iterator = headers.entrySet().iterator();
            	while (iterator.hasNext()) {
            		Map.Entry<String, String> e = iterator.next();
            		uCon.setRequestProperty(e.getKey(), e.getValue());
            	}
            	
            	uCon.connect();
            }
            
            startTime = Util.currentTimeMillis();
                        
            is = uCon.getInputStream();
            buf = new byte[chunkSize];
            // Reads until read returns -1 at end of stream, adding each chunk length to
            // ByteWritten.
            while ((ByteRead = is.read(buf)) != -1) {
                ByteWritten += ByteRead;
            }
            endTime = Util.currentTimeMillis();
            
            // Example: 2,097,152 bytes in 4000 ms gives fileSize 2.0, dldTime 4.0 and dldRate
            // 2,097,152 * 8 / 4 / 1024 = 4096.
            float fileSize = (float)ByteWritten / 1024f / 1024f;
            float dldTime = (float)(endTime - startTime) / 1000f;
            float dldRate = ByteWritten * 8f / dldTime / 1024;
            // A null taskId throws here, so the catch returns the bare result and nothing is
            // reported.
            ret = new FactHttpProbeResult(fAddress, dldTime, dldRate, ByteWritten, taskId.intValue());
            ret.setTarget(target);

     		reportProbeResult(ret);

            LOGGER.fine("Downloaded Successfully.");
            LOGGER.fine("File name:\"" + localFileName + "\"\nNo ofbytes: " + ByteWritten );
 
            //Calculate File Size
            LOGGER.fine("File Size: "+ ((float)ByteWritten/1024/1024) +" MB");
             
            //Calculate Dld Time
            LOGGER.fine("Dld Time: "+ ((float)(endTime-startTime)/1000) +" seconds");
             
            //Calculate Dld Rate over whole seconds
            Float dr;
            // The divisor is whole seconds from long division, so 4500 ms counts as 4; below 1000
            // ms it is 0 and the float division gives Infinity instead of throwing.
            dr = ByteWritten*8.0f / ((endTime-startTime)/1000L);
            LOGGER.fine("Dld Speed: "+ (dr/1024) +" kbps");            
            
        } catch (Exception e) { //Read Exception
        	LOGGER.info("Http Timeout: " + fAddress);
        } finally{
        	try {
        		if (is != null)
        			is.close();
        	} catch (IOException e) {
        		LOGGER.info("File not found!: " + localFileName);
        	}
        }
        
        return ret;

    }

    @SuppressWarnings("unchecked")
    @Override
    protected Object probeIp(ProbeSubTask pst) {
        if (!isActive()) {
            return null;
        }
        
        Map<String, String> headers = null;
        
        // Optional request headers travel in the sub-task params under the key "headers".
        if (pst.params != null && pst.params.containsKey("headers")) {
        	headers = (Map<String, String>)pst.params.get("headers");
        }

        FactHttpProbeResult ret = new FactHttpProbeResult(pst.ipAddress);
        ret.setTarget(pst.target);
        
        int slashIndex = pst.ipAddress.lastIndexOf('/');
        int periodIndex = pst.ipAddress.lastIndexOf('.');
        String fileName = pst.ipAddress.substring(slashIndex + 1);
        // The period may sit anywhere, host name included, so no file extension is required.
        if (periodIndex >= 1 && slashIndex >=0 && slashIndex < pst.ipAddress.length() - 1)
        	ret = fileUrl(pst.ipAddress, fileName, pst.taskId, pst.target, headers);
        else
        	LOGGER.warning("ERROR: path or file name");

        return ret;
    }

	private void updateHttpResultQueue(FactHttpProbeResult result) {
        // The entry is stored before updateResultQueue publishes the id, so proccessResult can
        // find it.
        Long id = generateId();
        this.httpResultTable.put(id, result);
        updateResultQueue(result, result.getProbeType(), id);
    }
	
    @Override
    public void stopModule() {
        LOGGER.info("STOP: stopping DasuHttpModule...");
        // Clearing the flag and then notifying under the lock wakes an idle worker, which rechecks
        // isActive and exits.
        this.setActive(false);
        synchronized(toDoUrlList){
            this.toDoUrlList.notify();
        }
    }
    

	@Override
	public Pair<String, FactTemplate> proccessResult(long eventId) {
		// Removing the entry means each id can be processed only once; the pair is keyed by the
		// result's url.
		FactHttpProbeResult httpProbeResult = this.httpResultTable.remove(eventId);
		return new Pair<String, FactTemplate>(httpProbeResult.url, httpProbeResult);
	}
}
