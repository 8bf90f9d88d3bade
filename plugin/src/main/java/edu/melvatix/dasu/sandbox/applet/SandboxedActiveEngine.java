package edu.melvatix.dasu.sandbox.applet;

import edu.melvatix.dasu.drools.ActiveMeasurementEngine;
import edu.melvatix.dasu.drools.RuleBasedEngine;
import edu.melvatix.dasu.measurement.AMCoordinatorV2Interface;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.sandbox.SandboxedActiveEngineClass;
import edu.melvatix.dasu.sandbox.mainSandboxedProcess;

import java.util.logging.Logger;

/**
 * Runs one experiment inside the sandbox JVM. mainSandboxedProcess loads this class through the
 * sandbox class loader and calls the String[] constructor reflectively.
 */
public class SandboxedActiveEngine extends SandboxedActiveEngineClass {
	
	public RmiClientAMCoordinatorV2 AMCoordinatorV2  = null;
	public ActiveMeasurementEngine AMEngine = null;

	/**
  	 * This is the global logger for Dasu.
 	 **/
	private static Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");


	private String filename;
	private String sigFilename;
	private Integer taskId;
	private String engineId;
	
	/**
	 * Arguments are data file, signature file, task id and engine id, in that order. The
	 * constructor throws if there are fewer than four, if the task id is not numeric, or if the
	 * engine id is not a SourceType constant name.
	 */
	public SandboxedActiveEngine(String[] args) throws Exception {
		filename = args[0];
		sigFilename = args[1];
		taskId = Integer.parseInt(args[2]);
		engineId = args[3];
		
		// The coordinator is created first because the engine takes it as an argument.
		AMCoordinatorV2 = new RmiClientAMCoordinatorV2(SourceType.valueOf(engineId));
		AMEngine = new ActiveMeasurementEngine(filename, sigFilename, taskId, AMCoordinatorV2, engineId );
		AMEngine.initialize();

		
	}
	
	
	public void run() {
		LOGGER.info("AME: SandboxedActiveEngine.class: File Found... Starting ActiveMeasurementEngine...");
		LOGGER.info("AME: SandboxedActiveEngine.class: " + filename + "\n" + 
					sigFilename + "\n" +
					"taskId: " + taskId + "\n");
		try {
			AMEngine.start();
			
			System.out.println("started: " + AMCoordinatorV2.getClass().getClassLoader());
			System.out.println("started");
			
			System.out.println("started: " + AMCoordinatorV2.getClass().getClassLoader());
			System.out.println("started");
			
			
			// calling displayFacts periodically so coordinator stays up
			// until engine thread completes
			while (AMEngine.isAlive()) {
				// The end of the engine is noticed within five seconds.
				Thread.sleep(5000);
				AMEngine.displayFacts();
			}
			// used to notify parent that sandboxed process is done
			synchronized (mainSandboxedProcess.notify) {
				mainSandboxedProcess.notify.notify();
			}
		}
		catch (Exception e) {
			// An exception skips the notify above, so the parent only finds the end on its next
			// timed wait.
			e.printStackTrace();
			LOGGER.severe(e.getMessage());
		}

		
		
	}
	
	@Override
	public AMCoordinatorV2Interface getCoordinator() {
		return AMCoordinatorV2;
	}

	@Override
	public RuleBasedEngine getAMEngine() {
		return AMEngine;
	}

	@Override
	public boolean isAlive() {
		// also true before run() has started the engine, so that a new engine is not taken for a finished one
		return AMEngine.getState() != Thread.State.TERMINATED;
	}
	
}
