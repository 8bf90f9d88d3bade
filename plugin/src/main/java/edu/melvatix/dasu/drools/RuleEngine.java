package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.security.JarVerifier;
import edu.melvatix.dasu.util.UpdaterV2;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.drools.io.Resource;
import org.drools.io.ResourceFactory;

/**
 * The main rule engine: runs the rules of the rules/UI jar that UpdaterV2 picked and verified.
 * The rules call the static AMCoordinatorV2 API directly, so no globals are set.
 */
public class RuleEngine extends RuleBasedEngine {

	private final static Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");

	public RuleEngine(SourceType source) throws Exception {
		// filename is filled in later by loadRules. sigFilename and taskId stay null in this
		// engine.
		super("DasuRuleEngine_" + source, null, null, null);
	}

	/**
	 * Loads base.drl first, then the other rule files of the jar in use, through the class loader
	 * that defines the facts; the jar's signature is checked again unless RE_DEBUG_SKIP_VERIFICATION.
	 */
	@Override
	public boolean loadRules() {
		UpdaterV2 updater = DasuManager.updater;
		if (updater == null || !updater.haveValidFile()) {
			LOGGER.severe("RULEENGINE: no verified rules jar to load");
			return false;
		}
		// The path follows the updater's current version, so each load reads the jar in use at
		// that moment.
		filename = updater.getJarPath(updater.getVersion());
		try {
			// Verification runs before any rule bytes are read. A verification failure throws, and
			// the catch below returns false.
			if (!Main.RE_DEBUG_SKIP_VERIFICATION)
				JarVerifier.verify(filename, DasuConfiguration.getInstance().getKeyStore());
			else
				LOGGER.info("RULEENGINE: ignoring verification because of DEBUG mode");

			List<Resource> drls = new ArrayList<Resource>();
			for (ByteArrayOutputStream drl : updater.getRulesData())
				drls.add(ResourceFactory.newByteArrayResource(drl.toByteArray()));
			if (drls.isEmpty()) {
				LOGGER.severe("RULEENGINE: no rules in " + filename);
				return false;
			}
			// The facts are inserted through the Dasu class loader, so the rules must resolve
			// their classes through it too.
			kbase = buildKnowledgeBase(drls, DasuManager.getDasuClassLoader());
			ksession = kbase.newStatefulKnowledgeSession();
			LOGGER.info("RULEENGINE: loaded " + drls.size() + " rule files from " + filename);
			return true;
		} catch (Exception e) {
			// This catch also covers the IllegalArgumentException from buildKnowledgeBase when a
			// DRL does not parse.
			LOGGER.severe("RULEENGINE: rules could not be loaded from " + filename + ": " + e);
			return false;
		}
	}

	@Override
	protected void destroySession() {
		if (ksession != null)
			ksession.dispose();
		// Clears active so that isActive reads false after the session is disposed.
		setActive(false);
	}
}
