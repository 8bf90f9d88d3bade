package edu.melvatix.dasu.sandbox;

import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.measurement.ame.AMEManager;

import java.io.File;
import java.util.logging.Logger;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Java;
import org.apache.tools.ant.types.Path;

/**
 * Runs the sandboxed process in a separate, forked Java Virtual Machine.
 * We use the Ant java task to start the sandboxed JVM. It is started
 * from the main class mainSandboxedProcess.
 */
public class AntJVM extends Thread{ 
	/**
	 * Setting this to true raises the Ant logger from errors only to info messages.
	 */
	private static boolean DEBUG = false;
	protected static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
	
	private Integer maxAMExperiments = 1;
	private String maxMemJVM = "64M"; 
	Integer retCode  = -1;
	
	/**
	 * Constructs sandbox for executing remotely obtained code
	 * @param maxNumAMExperiments	max number of AM experiments the sandboxed process runs at the same time
	 * @param maxMemJVM				max heap size of the sandboxed JVM
	 */
	public AntJVM(Integer maxNumAMExperiments, String maxMemJVM){
		this.maxAMExperiments = maxNumAMExperiments;
		this.maxMemJVM = maxMemJVM;
	}

	/**
	 * Runs sandboxed version of AME in isolated JVM 
	 */
	public void run(){
	    Project project = new Project();
	    project.setBaseDir(new File( System.getProperty( "user.dir" ) ) );
	    project.init();
	
	    DefaultLogger logger = new DefaultLogger();
	    project.addBuildListener( logger );
	    logger.setOutputPrintStream( System.err );
	    logger.setErrorPrintStream( System.err );
	    logger.setMessageOutputLevel( Project.MSG_ERR );
	    
	    if( DEBUG )
	    	logger.setMessageOutputLevel( Project.MSG_INFO );
	    
	    project.fireBuildStarted();
	    
	    
	    Throwable caught = null;
    
	    
	    try{
	    	Java javaTask = new Java();
	    	javaTask.setTaskName( "runjava" );
	    	javaTask.setProject( project );
	    	// Ant appends each setArgs line as arguments, so this becomes args[0] in
	    	// mainSandboxedProcess.main. The sandboxed process reads it as its experiment limit.
	    	javaTask.setArgs(this.maxAMExperiments.toString());
	    	javaTask.setFork(true);
	    	javaTask.setFailonerror(true);
	    	
	    	// classpath of the current JVM plus the location of this code
	    	Path path = new Path( project, System.getProperty( "java.class.path" ) + File.pathSeparator + getClass().getProtectionDomain().getCodeSource().getLocation().getPath());
	    	
	    	File f  = new File(this.getClass().getProtectionDomain().getCodeSource().getLocation().getFile());
	    	
		    // The quotes keep a path containing spaces together as one argument.
		    String dir = "\""+f.toURI().toASCIIString().replace("file:", "file:///")+"\"";
	    	
	    	javaTask.setClasspath(path);
	    	// This becomes args[1], which the sandboxed process uses as the RMI codebase.
	    	javaTask.setArgs(dir);
	    	// args[2] and args[3]: the debug flags, which the child reads into its own Main
	    	javaTask.setArgs(Main.AME_DEBUG_SKIP_DOWNLOAD + " " + Main.AME_DEBUG_SKIP_VERIFICATION);
	    	javaTask.setClassname( mainSandboxedProcess.class.getName() );   // main class of the sandboxed process
	    	javaTask.setJvmargs("-Xmx" + maxMemJVM);  // max memory JVM may request
	    	javaTask.init();
	    	// Blocks until the forked JVM exits. With failonerror set, a nonzero exit code, such
	    	// as the profiler's exit(1), arrives as a BuildException.
	    	retCode = javaTask.executeJava();    			// run sandboxed JVM	
	    	} catch( BuildException e ){
	    		caught = e;
	    		e.printStackTrace();
	    	}
   
	    project.log( "finished" );
	    project.fireBuildFinished( caught );
	    // This runs whether the child exited normally or failed, so the engines are always stopped
	    // once the sandboxed JVM is gone.
	    LOGGER.info("AME: finished... shutting down...");
	    AMEManager.getInstance().stopAMEngines();
	}
	
	/**
	 * Stops sandboxed version of JVM
	 */
	public void stopJVM(){
		LOGGER.info("STOP: stopping AntJVM");
		this.interrupt();	
	}
}
