package edu.melvatix.dasu.sandbox;

import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.RuleBasedEngine;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.sandbox.applet.RemoteAMCPolicy;
import edu.melvatix.dasu.sandbox.applet.RmiAMEServerInterface;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.rmi.server.RMISocketFactory;
import java.security.Policy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Main class of the sandboxed JVM. Experiments are requested from the
 * AME server over RMI and their engines are loaded with the sandbox class
 * loader and run in separate threads.
 */
public class mainSandboxedProcess { 
	private static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
	private static AppletClassLoader classLoader = null;
	private static Runnable profiler = null;
	private static Thread profilerThread = null;
	private static HashMap<String, SandboxedActiveEngineClass> ActiveEngines = new HashMap<String, SandboxedActiveEngineClass>();
	private static HashMap<String, ArrayList<String>> ActiveEnginesRequest = new HashMap<String, ArrayList<String>>();
	
	private static RmiAMEServerInterface AMEServer = null; 
	private static Integer maxAMExperiments = 1;
	private static String codesourceRmi = null;
	
	/**
	 * Returns reference to active engine in the same JVM. It is used during initialization
	 * when one active experiments wants to access another active engine. 
	 * 
	 * @param engineId		ID of the engine to be fetch
	 * @return				non-null reference to active engine if active experiment for engineId was identified, otherwise null
	 */
	public static RuleBasedEngine getEngine(SourceType engineId){
		synchronized(ActiveEngines){
		System.out.println("\ngetEngine: " + engineId + " "+ ActiveEngines);	
		// Engines are keyed by SourceType.toString(), the same string used in getAvailableAME.
		if(ActiveEngines.containsKey(engineId.toString())){	
				return ActiveEngines.get(engineId.toString()).getAMEngine();				
		}
		return null;
		}
	}
	
	
	/**
	 * Initializes AME class loader with every entry of the class path.
	 * @throws IOException
	 */
	public static void initClassLoader() throws IOException{

		String path = System.getProperty("java.class.path");
		System.out.println("*" + path + "*");
		ArrayList<URL> urls = new ArrayList<URL>();
		
		// add all urls to class loader
        for (final String url: path.split(File.pathSeparator)) {
        	try {
        		System.out.println("*" + url + "*");
        		urls.add(new URL("file:" + url));
        		
				// The first usable class path entry creates the loader, and later entries are
				// added to it. Entries that throw are printed and skipped.
				if(classLoader == null) 
					classLoader = new AppletClassLoader(new URL("file:" + url));
				else 
					classLoader.addJar(url);
			} catch (Exception e) {
				System.out.println("*" + url + "*" + e.getLocalizedMessage());
			}
        }
		
	}

	/**
	 * Initialize RMI access to privileged applet code.
	 */
	@SuppressWarnings("deprecation")
	public static void initializeAMEServer(){
		try {
			// RMI then loads classes only from the local codebase property set below, not from
			// codebases annotated by the remote side.
			System.getProperties().put("java.rmi.server.useCodebaseOnly", "true");
			
			// initialize property for codebase loader
			System.getProperties().put("java.rmi.server.codebase", codesourceRmi);
			System.out.println( System.getProperties().get("java.rmi.server.codebase") );
	
			// host name advertised by RMI
			System.getProperties().put("java.rmi.server.hostname","127.0.0.1");
	
			// If any lookup step fails, the exception is only printed and AMEServer stays null.
			// The first isServerAlive call in main then throws, and the process exits.
			AMEServer = (RmiAMEServerInterface) Naming.lookup("rmi://localhost/RmiAMEServer");
			
			// install the policy for the remote AM coordinator
			Policy.setPolicy(new RemoteAMCPolicy());
			
			System.setSecurityManager(new RMISecurityManager());
			
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (NotBoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Initialize profiler thread to make sure JVM sandbox does not take up too much CPU/system resources
	 */
	public static void initializeProfiler() throws IOException {
		profiler = new SandboxedResourceProfiler();
		profilerThread = new Thread(profiler);
		profilerThread.setName("DasuSandboxedResourceProfiler");
		profilerThread.start();
	}
	
	/**
	 * Finds next active experiment
	 * @return	AME name, null if not found
	 */
	public static String getAvailableAME(){
		// Enum order decides which experiment type is requested first. NULL and RE are never
		// requested.
		for( SourceType sourceType: SourceType.values() ){
			if(  !sourceType.equals(SourceType.NULL) && !sourceType.equals(SourceType.RE) 
			  && !ActiveEngines.containsKey(sourceType.toString())
			  && !ActiveEnginesRequest.containsKey(sourceType.toString()))
				{
					return sourceType.toString();
				}
		}
		return null;
	}
	
	
	
	
	/**
	 * Main function of sandboxed JVM. Initializes class loader with jar files and the security policy. 
	 * Requests, loads and runs AMEs in parallel while the AME server is alive. 
	 * @param args
	 */
	@SuppressWarnings("deprecation")
	public static void main( String[] args )
    {	
		try {
            RMISocketFactory.setSocketFactory(new RMISocketFactory() {
				// Two minutes applies both to connecting and to blocking reads on RMI client
				// sockets.
				int timeoutMillis = 2 * 60 * 1000;
                @Override
                public Socket createSocket(String host, int port) throws IOException {
                    Socket socket = new Socket();
                    socket.setSoTimeout(timeoutMillis);
                    socket.setSoLinger(false, 0);
                    socket.connect(new InetSocketAddress(host, port), timeoutMillis);
                    return socket;
                }
                @Override
                public ServerSocket createServerSocket(int port) throws IOException {
                    return new ServerSocket(port);
                }
            });
	        
	        // The argument order must match the setArgs order in AntJVM. A missing or bad argument
	        // reaches the outer catch and the process exits.
	        maxAMExperiments = Integer.parseInt(args[0]);
	        codesourceRmi  = args[1];
	        if (args.length > 3) {
	        	Main.AME_DEBUG_SKIP_DOWNLOAD = Boolean.parseBoolean(args[2]);
	        	Main.AME_DEBUG_SKIP_VERIFICATION = Boolean.parseBoolean(args[3]);
	        }
	  
			// Initialize URL class loader
			initClassLoader();
			
			// start profiler of the sandboxed resoures
			initializeProfiler();
			
			// Initialize RMI access to the AME server
			initializeAMEServer();
	    	
	    	// run while the AME server is alive
			while(AMEServer.isServerAlive()){
				String nextEngine = null; 
				
				// request remote experiments in parallel up to maxAMExperiments
				synchronized(ActiveEnginesRequest){
				while( (nextEngine = getAvailableAME())!=null && ( ActiveEnginesRequest.size() + ActiveEngines.size() ) < maxAMExperiments ){
					System.out.println(nextEngine);
					
					// 1. Make asynchronous calls to AME server for remote experiments
					final String engineId = nextEngine;
					// Each request runs on its own thread so that a slow coordinator call does not
					// block the other requests or the main loop.
					Thread t = new Thread(){
			    		public void run(){
			    			// request experiment arguments from coordinator
			    			try {
			    				ArrayList<String> ret = AMEServer.getAMExperiment(engineId); 
			    				
			    				LOGGER.info("AME: " +  ret);
			    				
			    				// store received arguments
			    				if(ret!=null) {
			    					LOGGER.info("AME: Experiment received! " +  ret);
			    					synchronized(ActiveEnginesRequest){
			    						// The null placeholder is replaced with the arguments,
			    						// which marks the entry ready for step 2.
			    						ActiveEnginesRequest.put(engineId, ret );
			    					}
			    				}
			    				else {
			    					// remove for repeating attempt
			    					synchronized(ActiveEnginesRequest){
			    						// Removing the entry lets getAvailableAME offer this id
			    						// again on a later pass.
			    						ActiveEnginesRequest.remove(engineId);
			    					}
			    				}
			    				synchronized(notify){
			    					// Wakes the main loop early instead of letting it wait out the
			    					// full timeout.
			    					notify.notify();
				    			}
							} catch (RemoteException e) {
								e.printStackTrace();
								// remove for repeating attempt
								synchronized(ActiveEnginesRequest){
									ActiveEnginesRequest.remove(engineId);
								}
							}	
			    		}
			    	};
			    	 // place request holder
			    	ActiveEnginesRequest.put(nextEngine, null);
			    	t.start();
			    	
				}
				}
	
				// 2. Cleanup local request storage, i.e. create threads for local instances of requests received from remote side
				// wait for network requests to complete 
				synchronized(notify){
					// Waits at most 25 seconds. Any finished request can end the wait sooner.
					notify.wait(25000);
				}
				synchronized(ActiveEnginesRequest){
				Iterator<Map.Entry<String, ArrayList<String>>> iter = ActiveEnginesRequest.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, ArrayList<String>> entry = iter.next();
					// Entries still null are in flight and are left for a later pass.
					if(entry.getValue()!=null){
						Class<?> engineClass = null;
						
						String engineId = entry.getKey();
						String[] arguments = entry.getValue().toArray(new String[entry.getValue().size()]);
							try {
								// load main class of the experiment using the sandbox class loader 
								Policy.getPolicy().refresh();
								engineClass = classLoader.loadClass( "edu.melvatix.dasu.sandbox.applet.SandboxedActiveEngine");	
								// The loaded class must extend SandboxedActiveEngineClass and have
								// a String[] constructor. Any failure goes to the catch below.
								final SandboxedActiveEngineClass runnable = (SandboxedActiveEngineClass) engineClass.getConstructor(new Class[] {String[].class}).newInstance(new Object[] {arguments});
								
								// run experiment
								Thread t = new Thread(runnable);
								
							    // add newly created application to list of active engines
								synchronized(ActiveEngines){
									ActiveEngines.put(engineId, runnable);
								}
								
								Policy.getPolicy().refresh();
								t.start();
							} catch (Exception e) {
								// report the experiment as completed to the server
								LOGGER.info("AME: Downloaded experiment signature could not be verified, abort...");
								// The failed experiment is reported as completed so the server is
								// told it is finished.
								AMEServer.AMECompleted(engineId);
							}
						// The entry is removed whether or not loading succeeded, so each received
						// experiment is handled only once.
						iter.remove();
					}
				}
				}
				// 3. Cleanup finished AMEs, i.e. delete finished AMEngines from Active requests
				synchronized(notify){
					notify.wait(5000);
				}
				synchronized(ActiveEngines){
				Iterator<Map.Entry<String, SandboxedActiveEngineClass>> iterAE = ActiveEngines.entrySet().iterator();
				while (iterAE.hasNext()) {
					Map.Entry<String, SandboxedActiveEngineClass> entry = iterAE.next();
					if(!entry.getValue().isAlive()){
						iterAE.remove();
						// Only engines whose isAlive() is false are reported as completed, and
						// each is reported once.
						AMEServer.AMECompleted(entry.getKey());
					}
				}
				}
				
				System.out.println(ActiveEngines);
				synchronized(ActiveEnginesRequest){
					System.out.println(ActiveEnginesRequest);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
 
		System.out.println("Server is not online, goodbye...");
		// This also stops the profiler and engine threads. AntJVM then sees exit code 0.
		System.exit(0);
    }
	/**
	 * This is the monitor shared by the request threads and the main loop's timed waits.
	 */
	static public Object notify = new Object();
}
