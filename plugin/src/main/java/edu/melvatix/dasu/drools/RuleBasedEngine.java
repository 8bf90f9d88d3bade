package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.profilers.Profiler;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.drools.KnowledgeBase;
import org.drools.KnowledgeBaseFactory;
import org.drools.builder.KnowledgeBuilder;
import org.drools.builder.KnowledgeBuilderConfiguration;
import org.drools.builder.KnowledgeBuilderFactory;
import org.drools.builder.ResourceType;
import org.drools.io.Resource;
import org.drools.io.ResourceFactory;
import org.drools.runtime.StatefulKnowledgeSession;
import org.drools.runtime.rule.FactHandle;

/**
 * A Drools session run on its own thread: subclasses load the rules, facts are inserted from any
 * thread, and the thread fires the rules until the engine is stopped or the rules set the global
 * "halt".
 */
public abstract class RuleBasedEngine extends Thread implements RuleBasedEngineInterface {

	private final static Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");

	protected String filename;
	protected String sigFilename;
	protected Integer taskId;
	protected KnowledgeBase kbase = null;
	protected StatefulKnowledgeSession ksession = null;

	/**
	 * Volatile because other threads call setActive while the run thread reads it.
	 */
	private volatile boolean active = false;
	private boolean initialized = false;
	/**
	 * addFact notifies this lock so a new fact is handled without waiting out the one-second poll.
	 */
	private final Object wakeUp = new Object();

	public RuleBasedEngine(String name, String filename, String sigFilename, Integer taskId) throws Exception {
		super(name);
		this.filename = filename;
		this.sigFilename = sigFilename;
		this.taskId = taskId;
	}

	/** Builds kbase and ksession; false when the rules may not or could not be loaded. */
	public abstract boolean loadRules();

	protected abstract void destroySession();

	/** Builds a knowledge base from one DRL file. */
	protected KnowledgeBase loadRules(String drlPath) {
		List<Resource> drls = new ArrayList<Resource>();
		drls.add(ResourceFactory.newFileResource(drlPath));
		// Uses this class's loader. RuleEngine passes the Dasu class loader instead.
		return buildKnowledgeBase(drls, getClass().getClassLoader());
	}

	/**
	 * Compiles the DRLs with JANINO (the ECJ bundled with Drools cannot read Java 17 classes)
	 * against the class loader that defines the inserted facts.
	 */
	protected KnowledgeBase buildKnowledgeBase(List<Resource> drls, ClassLoader cl) {
		Properties props = new Properties();
		props.setProperty("drools.dialect.java.compiler", "JANINO");
		KnowledgeBuilderConfiguration config = KnowledgeBuilderFactory.newKnowledgeBuilderConfiguration(props, cl);
		KnowledgeBuilder kbuilder = KnowledgeBuilderFactory.newKnowledgeBuilder(config);
		for (Resource drl : drls) {
			kbuilder.add(drl, ResourceType.DRL);
			// Checked after each file, so the first file with errors aborts the build, and no
			// knowledge base is returned.
			if (kbuilder.hasErrors())
				throw new IllegalArgumentException("Could not parse knowledge: " + kbuilder.getErrors());
		}
		KnowledgeBase kb = KnowledgeBaseFactory.newKnowledgeBase(
				KnowledgeBaseFactory.newKnowledgeBaseConfiguration(null, cl));
		kb.addKnowledgePackages(kbuilder.getKnowledgePackages());
		return kb;
	}

	/** Loads the rules; throws when they cannot be loaded. */
	public void initialize() throws Exception {
		if (!loadRules())
			throw new Exception("RULEENGINE: " + getName() + ": rules could not be loaded");
		initialized = true;
		// Call this before start(). run reads ksession through isHalted, and a null ksession
		// throws there.
		setActive(true);
	}

	public boolean isInitialized() {
		return initialized;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/** Inserts the fact, or updates it when this very object is already in the session. */
	public void addFact(FactTemplate fact) {
		if (ksession == null || fact == null)
			return;
		FactHandle h = ksession.getFactHandle(fact);
		if (h == null)
			ksession.insert(fact);
		else
			ksession.update(h, fact);
		synchronized (wakeUp) {
			// Only the run thread waits on wakeUp, so notify reaches it. A notify sent while rules
			// are firing is lost, but the one-second timeout limits the delay.
			wakeUp.notify();
		}
	}

	public void addFact(FactTemplate fact, SourceType source) {
		addFact(fact);
	}

	public void displayFacts() {
		if (ksession == null)
			return;
		StringBuilder sb = new StringBuilder();
		for (Object o : ksession.getObjects())
			sb.append("\n").append(o);
		LOGGER.info("RULEENGINE: " + getName() + ": " + ksession.getFactCount() + " facts" + sb);
	}

	public void profile(Profiler p) {
		if (ksession != null)
			p.addEngine(ksession);
	}

	public void stopEngine() {
		setActive(false);
		// The interrupt ends wait with InterruptedException, which leaves the loop. If it arrives
		// during fireAllRules, the next wait throws at once.
		interrupt();
	}

	private boolean isHalted() {
		Object halt = ksession.getGlobals().get("halt");
		// Only a FactHalt global whose getHalt is TRUE stops the loop. If the global is absent or
		// of another type, the loop keeps running.
		return halt instanceof FactHalt && Boolean.TRUE.equals(((FactHalt) halt).getHalt());
	}

	@Override
	public void run() {
		LOGGER.info("RULEENGINE: " + getName() + " started");
		try {
			while (isActive() && !isHalted()) {
				try {
					ksession.fireAllRules();
				} catch (RuntimeException e) {
					// A failing rule is logged and the loop goes on. Facts inserted before the
					// failure stay in the session.
					LOGGER.warning("RULEENGINE: " + getName() + ": rule failed: " + e);
				}
				synchronized (wakeUp) {
					wakeUp.wait(1000);
				}
			}
		} catch (InterruptedException e) {
		}
		LOGGER.info("RULEENGINE: " + getName() + " stopped");
		// Runs after every normal exit, whether the cause is an interrupt, a halt, or active
		// becoming false.
		destroySession();
	}
}
