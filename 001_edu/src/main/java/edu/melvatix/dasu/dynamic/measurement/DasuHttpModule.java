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
import java.util.Map;
import java.util.Map.Entry;

public class DasuHttpModule extends DasuProbeModule<FactHttpProbeResult> {

	public Hashtable<Long, FactHttpProbeResult> httpResultTable;
	
	private ArrayList<ProbeSubTask> toDoUrlList = new ArrayList<ProbeSubTask>();
	
	private static DasuHttpModule self;

	private final int chunkSize = 1024;
	
	public DasuHttpModule() {
		super("DasuHttpModule", 1.0f); 
		pi = Main.getPluginInterface();
		
		httpResultTable = new Hashtable<Long, FactHttpProbeResult>();
		active=true;
	}
	
	/**
	 * The instance is marked daemon so it never keeps the JVM alive. It is not started here.
	 */
	public static synchronized DasuHttpModule getInstance() {
		if (DasuHttpModule.self == null) {
			DasuHttpModule.self = new DasuHttpModule();
			DasuHttpModule.self.setDaemon(true);
		} else {
			return self;
		}
		
		return DasuHttpModule.self;
	}

	public void run() {
		while ((Main.isShuttingDown() == false) && isActive()) {
			ProbeSubTask pst = null;
			synchronized(toDoUrlList) {
				while ((toDoUrlList.size() == 0) && (Main.isShuttingDown() == false)) {
					try {
						// The timed wait rechecks the shutdown flag every sleepInterval seconds,
						// even when nothing is queued.
						toDoUrlList.wait(sleepInterval*1000);
					} catch (InterruptedException e) {
						setActive(false);
						LOGGER.info("STOP: Adios...");
						return;
					}
				}
				
				if (toDoUrlList.size() > 0) {
					// Entries are taken from the head, so sub-tasks run in the order they were
					// added.
					pst = toDoUrlList.remove(0);
					LOGGER.info("Http server "+ pst.ipAddress);
				}
			}
			
			if (pst != null) {
				Object ret = probeIp(pst);
				if (ret != null){
				
				FactHttpProbeResult result = (FactHttpProbeResult)ret;
				result.setPst(pst);
				this.updateHttpResultQueue(result);
				
				if (yieldInterval != -1)
			    	try {
						sleep(yieldInterval);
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
		if (null == pt) {
			return;
		}
		
		synchronized(toDoUrlList) {
			for (ProbeSubTask pst : pt.getSubTasks()) {
				toDoUrlList.add(pst);
			}
			toDoUrlList.notifyAll();
		}
	}
	
	@Override
	public void probeWithPriority(ProbeSubTask pst) {
		if (null == pst) {
			return;
		}
		synchronized(toDoUrlList) {
			toDoUrlList.add(pst);
			toDoUrlList.notifyAll();
		}
	}

	@Override
	public void probe(ProbeSubTask pst) {
		LOGGER.info("HTTP: probe() "+pst);
		if (null == pst) {
			return;
		}
		
		synchronized(toDoUrlList) {
			toDoUrlList.add(pst);
			toDoUrlList.notifyAll();
		}
	}
	
	/**
	 * Downloads the whole body and measures it. If anything fails, the placeholder holding only
	 * the address and target is returned, so the caller still gets a non-null result. Example:
	 * 1,048,576 bytes in 2 s gives a size of 1.0 MB and a rate of 4096 kbps.
	 */
	public FactHttpProbeResult fileUrl(String fAddress, String localFileName, Integer taskId, String target, Map<String, String> headers){
		 FactHttpProbeResult ret = new FactHttpProbeResult(fAddress);
		 ret.setTarget(target);
		 
        URLConnection  uCon = null;
        Long startTime = 0L;
        Long endTime = 0L;
 
        InputStream is = null;
        try {
        		int byteWritten = 0;
        		byte[] buf;
        		int byteRead;
         	        URL url = new URL(fAddress);
                    uCon = url.openConnection();
                    
                    if(headers != null) {
        	            // Iterate and assign all headers to the HTTP request   
        	            for (Entry<String, String> e : headers.entrySet()) {
        	               uCon.setRequestProperty(e.getKey(), e.getValue());
        	            }
        	            
        	            // The connection is opened explicitly only when headers are set. Otherwise
        	            // getInputStream opens it, inside the timed span.
        	            uCon.connect();
        	        }
     
                    // The clock starts after the connection is set up, so the time covers reading
                    // the body.
                    startTime = Util.currentTimeMillis();
                    is = uCon.getInputStream();
                    buf = new byte[chunkSize];
	                while((byteRead = is.read(buf)) != -1) {
		                byteWritten += byteRead;
	                }
	                endTime = Util.currentTimeMillis();
	                
                	// Sizes are converted in steps of 1024: bytes to KB, then KB to MB.
                	float fileSize = (float)((float)byteWritten/(float)1024)/(float)1024;
	                float dldTime =  (float)((float)(endTime-startTime)/(float)1000);
	                // Rate is bits per second divided by 1024. Example: 2,097,152 bytes over 4 s
	                // is 16,777,216 bits / 4 / 1024 = 4096.
	                float dldRate =  (float)(((float)byteWritten * (float)8)/(float)dldTime)/(float)1024;
                	ret = new FactHttpProbeResult(fAddress, dldTime, dldRate, byteWritten, taskId);
                	ret.setTarget(target);
                	reportProbeResult(ret);
                
	                LOGGER.fine("Downloaded Successfully.");
	                LOGGER.fine("File name:\"" + localFileName + "\"\nNo ofbytes: " + byteWritten );

	                LOGGER.fine("File Size: " + ((float)byteWritten / 1024 / 1024) + " MB");
	                LOGGER.fine("Dld Time: " + (((float)(endTime-startTime)) / 1000) + " seconds");
	                
	                Float dr = (float)(((float)byteWritten * 8)/((endTime-startTime)/1000));
	                LOGGER.fine("Dld Speed: " + (dr/1024) + " kbps");            

        } catch (Exception e) {
                LOGGER.info("Http Timeout: "+fAddress);
        } finally {
                try {
                        if(is != null) is.close();
                } catch (IOException e) {
                	LOGGER.info("File not found!: "+localFileName);
                }
        }
		return ret;
	}
	
	@SuppressWarnings("unchecked")
	protected Object probeIp(ProbeSubTask pst) {
		if (!isActive()) {
			return null;
		}
		
		Map<String, String> headers = null;
		if((pst.params!=null)&&(pst.params.containsKey("headers"))){
			headers = (Map<String, String>) pst.params.get("headers");
		}
		
		FactHttpProbeResult ret = new FactHttpProbeResult(pst.ipAddress);
		ret.setTarget(pst.target);
		
		int slashIndex = pst.ipAddress.lastIndexOf('/');
		int periodIndex = pst.ipAddress.lastIndexOf('.');
		
		String fileName = pst.ipAddress.substring(slashIndex+1);

		if(periodIndex >= 1 && slashIndex >= 0 && slashIndex < pst.ipAddress.length() - 1){
			ret = this.fileUrl(pst.ipAddress,fileName, pst.taskId, pst.target, headers);
		} else{
			// No download is made. The placeholder result is still returned and queued by run.
			LOGGER.warning("ERROR: path or file name");
		}
		
		return ret;
	}
	
	private void updateHttpResultQueue(FactHttpProbeResult result) {		
		Long id = this.generateId();
		httpResultTable.put(id, result);
		updateResultQueue(result, result.getProbeType(), id);
	}
	
	public void stopModule() {
		LOGGER.info("STOP: stopping DasuHttpModule...");
		// The worker leaves its wait only when an item arrives or shutdown begins, because the
		// inner loop does not check isActive.
		setActive(false);
		
		synchronized(toDoUrlList) {
			toDoUrlList.notify();
		}
	}
	
	@Override
	public Pair<String, FactTemplate> proccessResult(long eventId) {
		// Removing the entry means each event id can be processed once only.
		FactHttpProbeResult httpProbeResult = this.httpResultTable.remove(eventId);
		return new Pair<String, FactTemplate>(httpProbeResult.url, httpProbeResult);
	}

}
