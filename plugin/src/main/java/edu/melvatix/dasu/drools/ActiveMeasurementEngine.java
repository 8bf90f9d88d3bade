package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.measurement.AMCoordinatorV2Interface;
import edu.melvatix.dasu.security.DigitalSignatureManager;

import java.io.DataInputStream;
import java.net.URL;
import java.util.logging.Logger;

/**
 * Extends RuleBasedEngine, specializes it for Active Measurement
 */
public class ActiveMeasurementEngine extends RuleBasedEngine {

    private final static Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
    /**
     * Measurement coordinator instance, allows for communication between AM and
     * AMCoordinator
     */
    private AMCoordinatorV2Interface AMCoordinator = null;

    
    /**
     * Constructor
     * @param filename File to be loaded by KnowledgeBase
     * @param sigFilename Signature of @filename
     * @param taskId Filename's taskId, if different cancels rules
     */
    public ActiveMeasurementEngine(String filename, String sigFilename, Integer taskId) throws Exception {
        super("DasuActiveMeasurementEngine", filename, sigFilename, taskId);
    }

    /**
     * 
     * @param filename File to be loaded by KnowledgeBase
     * @param sigFilename Signature of @filename
     * @param taskId Filename's taskId, if different cancels rules
     * @param AMCoordinator Coordinator made available to the rules
     * @param engineId Suffix of the engine name
     */
    public ActiveMeasurementEngine(String filename, String sigFilename, Integer taskId, AMCoordinatorV2Interface AMCoordinator, String engineId) throws Exception {
        super("DasuActiveMeasurementEngine_" + engineId, filename, sigFilename, taskId);
        this.AMCoordinator = AMCoordinator;
    }

    
    /**
     * 
     * Loads file into knowledgebase and initializes session
     * @return Operation success
     */
    @Override
    public boolean loadRules() {
        LOGGER.info("RULEENGINE: ActiveMeasurementEngine.class: Verify signature of downloaded file...");

        // Both checks always run, so a file that fails both logs both warnings.
        boolean verified = DigitalSignatureManager.verify(filename, sigFilename);
        // The task id comes from the rule file itself, so a validly signed file for another task
        // is still rejected below.
        Integer inVer = extractTaskId(filename);
        if (!verified) {
            LOGGER.warning("AME: Experiment could not be verified. Invalid digital signature! ");
        }
        //check taskId 
        if (!inVer.equals(taskId)) {
            // A task id mismatch rejects the file even when its signature is valid.
            verified = false;
            LOGGER.warning("AME: Invalid file! TaskId differ! " + taskId + " " + inVer);
        }
        
        //Debug mode 
        if (Main.AME_DEBUG_SKIP_VERIFICATION) {
            LOGGER.info("AME: ActiveMeasurementEngine.class: ignoring verification because of DEBUG mode");
            // Debug mode overrides both checks, and inVer is forced to taskId so the final test
            // below passes too.
            verified = true;
            inVer = taskId;
        }

        // Rules are only loaded when the signature and the task id both check out; otherwise no
        // session is created and false is returned.
        if (verified && inVer.equals(taskId)) {
            kbase = loadRules(filename);

            //kbase is going to create the session.
            ksession = kbase.newStatefulKnowledgeSession();

            FactHalt halt = new FactHalt(false);
            // The name "halt" must match the global used in the loaded rules, and it starts as
            // false.
            ksession.setGlobal("halt", halt);

            //creating a global variable to allow rules to communicate with AM coordinator
            if (AMCoordinator != null) {
                // The first constructor never sets a coordinator, so engines built with it get no
                // AMCoordinator global.
                ksession.setGlobal("AMCoordinator", AMCoordinator);
            }

            return true;
        }
        return false;
        
    }

    
    
    /**
     * Sets the coordinator AMCoordinatorV2Interface
     * @param coord Coordinator v2
     */
    public void setAMCoordinator(AMCoordinatorV2Interface coord) {
        // Call only after loadRules has returned true, because this writes to the session that
        // loadRules creates.
        ksession.setGlobal("AMCoordinator", coord);
    }


    /**
     * Dispose of the ksession 
     */
    @Override
    protected void destroySession() {
        // The session is null when loadRules never succeeded, and the engine is marked inactive
        // either way.
        if (ksession != null) {
            ksession.dispose();
        }
        
        //setup AME to be inactive
        this.setActive(false);
    }

    /**
     * Extracts taskID from @param DRL file
     * @param drlFileName
     * @return Integer taskId
     */
    protected Integer extractTaskId(String drlFileName) {
        // The path is turned into a file: URL so it can be opened through URL.openStream.
        drlFileName = "file:" + drlFileName;
        // -1 is returned when the file cannot be read or no line yields a number.
        Integer version = -1;
        try {
            URL url = new URL(drlFileName);
            if (url != null) {
              DataInputStream in = new DataInputStream(url.openStream());
              String line;
              while((line = in.readLine()) != null) {
                  // Every line is scanned, so the last matching line that parses wins.
                  if( line.contains("_v_")) {
                      String[] f = line.split("_");
                      try{
                        // The third underscore-separated token is parsed, e.g. "x_v_12" splits
                        // into ["x","v","12"] and gives 12; a parse failure keeps the earlier
                        // value.
                        version = Integer.parseInt(f[2]);
                      }catch(Exception e){
                      }
                  }
              }
            }
        } catch (Exception e) {
        }
        return version;
    }
}
