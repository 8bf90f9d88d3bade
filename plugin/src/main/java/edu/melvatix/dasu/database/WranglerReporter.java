package edu.melvatix.dasu.database;

import edu.melvatix.cs.aqualab.Cattle.Report;
import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.util.Util;

import java.util.Map;
import java.util.logging.Logger;

/**
 * Reports generic facts as JSON to the report collector. Facts are batched per fact class in
 * the persistent reports table and posted by flush() with Cattle's Report; a batch is cleared
 * only when the collector accepts it, so a failed post keeps it for the next flush.
 */
public class WranglerReporter extends NullReporter {
	
	private static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
	
	/**
	 * Built at class load, so reports is bound to the persistent table DasuManager holds at that
	 * moment.
	 */
	private static final WranglerReporter instance = new WranglerReporter();
	
	/** The persistent reports table (kept when DasuManager loads saved data). */
	Map<String, Report> reports = DasuManager.getPersistentDataManager().getReports();
	
	private long lastFailTime = -1;
	private boolean canSendData = true;
	private boolean keyStoreAdded = false;
	
	public static DatabaseReporter getInstance() {
		return instance;
	}
	
	@Override
	public synchronized boolean pushGenericReport(FactTemplate fact) {
		// After stopReporting, facts are dropped and false is returned.
		if (!canSendData) return false;
		// Batches are keyed by simple class name, so same-named fact classes in different packages
		// share one batch.
		String name = fact.getClass().getSimpleName();
		Report report = reports.get(name);
		if (report == null) {
			report = new Report();
			reports.put(name, report);
		}
		report.getJSONList().add(fact.toJSON());
		return true;
	}
	
	@Override
	public synchronized boolean canConnect() {
		// A failure blocks connecting until the reconnect interval has passed. With 60 s, a
		// failure at t allows the next try only after t + 60000 ms.
		return lastFailTime < 0 || Util.currentTimeMillis() - lastFailTime > DasuConfiguration.getInstance().getDbReconnectInterval() * 1000L;
	}
	
	@Override
	public boolean getCanSendData() {
		return canSendData;
	}
	
	/**
	 * Posts every non-empty batch to the collector, unless a recent failure holds sending back.
	 */
	@Override
	public synchronized void flush() {
		if (!canSendData || !canConnect() || !DasuConfiguration.getInstance().isRecordStats()) return;
		// System properties, when set, override the configured host, port and resource on every
		// flush.
		String host = System.getProperty("dasu.report.host", DasuConfiguration.DASU_REPORT_SERVER_HOST);
		int port = Integer.getInteger("dasu.report.port", DasuConfiguration.DASU_REPORT_SERVER_PORT);
		String resource = System.getProperty("dasu.report.resource", DasuConfiguration.DASU_REPORT_RESOURCE);
		boolean ssl = Boolean.getBoolean("dasu.report.ssl");
		// If addKeyStore returns false, it is tried again on the next SSL flush.
		if (ssl && !keyStoreAdded) {
			keyStoreAdded = Report.addKeyStore(DasuConfiguration.getInstance().getKeyStore());
		}
		for (Map.Entry<String, Report> ent : reports.entrySet()) {
			Report report = ent.getValue();
			if (report.getJSONList().size() == 0) continue;
			report.setDestinationHost(host);
			report.setDestinationPort(port);
			report.setResource(resource);
			Report.ReportResult result;
			try {
				result = report.send(ssl);
			} catch (RuntimeException e) {
				result = null;
				LOGGER.info("REPORTER: WranglerReporter: " + e);
			}
			LOGGER.info("REPORTER: WranglerReporter: sent " + ent.getKey() + ": " + result);
			if (result != null && result.success) {
				report.clear();
			} else {
				// The first failure stops the loop, so later batches wait, and canConnect then
				// holds back flush for the reconnect interval.
				lastFailTime = Util.currentTimeMillis();
				return;
			}
		}
	}
	
	@Override
	public void stopReporting() {
		canSendData = false;
	}
}
