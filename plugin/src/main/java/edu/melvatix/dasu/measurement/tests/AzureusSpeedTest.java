/*
 * Runs one of the client's built-in upload or download speed tests, optionally encrypted, while a
 * netstat sampler records interface throughput, and posts the outcome to the coordinator's shared
 * result table and event list. runTest picks the tester mode from the test type. It then either
 * queues a failure at once, or schedules and starts a test with this object as listener on both
 * the scheduled test and its tester. The tester's complete callback leads to reportComplete, which
 * stops the sampler and pairs the tester's speeds with netstat 95th-percentile rates from the same
 * time window. Every outcome, success or failure, goes through updateSpeedTestResultQueue.
 */
package edu.melvatix.dasu.measurement.tests;

import com.aelitis.azureus.core.networkmanager.admin.NetworkAdminSpeedTestScheduledTest;
import com.aelitis.azureus.core.networkmanager.admin.NetworkAdminSpeedTestScheduledTestListener;
import com.aelitis.azureus.core.networkmanager.admin.NetworkAdminSpeedTestScheduler;
import com.aelitis.azureus.core.networkmanager.admin.NetworkAdminSpeedTester;
import com.aelitis.azureus.core.networkmanager.admin.NetworkAdminSpeedTesterListener;
import com.aelitis.azureus.core.networkmanager.admin.NetworkAdminSpeedTesterResult;
import com.aelitis.azureus.core.networkmanager.admin.impl.NetworkAdminSpeedTestSchedulerImpl;

import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.FactSpeedTestResult;
import edu.melvatix.dasu.measurement.AMCoordinatorV2;
import edu.melvatix.dasu.measurement.types.TestType;
import edu.melvatix.dasu.netstat.NetstatBWStats;
import edu.melvatix.dasu.netstat.NetstatBanwidthPerformer;
import edu.melvatix.dasu.util.Pair;
import edu.melvatix.dasu.util.Util;

import org.eclipse.swt.widgets.Text;
import org.gudy.azureus2.core3.internat.MessageText;
import org.gudy.azureus2.core3.util.Debug;
import org.gudy.azureus2.core3.util.DisplayFormatters;
import org.gudy.azureus2.ui.swt.speedtest.SpeedTestData;

/**
 * Performs Speedtest by invoking azureus native speed test
 */
public class AzureusSpeedTest implements NetworkAdminSpeedTestScheduledTestListener, NetworkAdminSpeedTesterListener{

	private boolean test_running = false;
	// tester mode: 1 for download tests, 0 for upload tests
	int test_mode = 1;
	/**
	 * Whether the tester uses encryption; runTest sets it from the test type, and it is copied
	 * into every queued result.
	 */
	boolean encrypt_mode = false;
	/**
	 * Last requested type; it is stamped on every result, including failures queued by
	 * reportFailure.
	 */
	TestType testType = TestType.AZUREUS_DL;

	/**
	 * Scheduler singleton; runTest asks it for a current test before scheduling a new one.
	 */
	private NetworkAdminSpeedTestScheduler nasts = NetworkAdminSpeedTestSchedulerImpl.getInstance();
	private NetworkAdminSpeedTestScheduledTest	scheduled_test;

	long maxUploadTest;
	long maxDownloadTest;

	boolean DEBUG = false;

	NetstatBanwidthPerformer netstatBWPerf;
	/**
	 * Time of the newest netstat sample when the sampler was started; reportComplete uses it as
	 * the start of the window it reads rates from.
	 */
	Long timeBefore;


	public void runTest(TestType testType) {

		// A type that matches none of the four cases below leaves test_mode and encrypt_mode as an
		// earlier run set them; the starting values are download and unencrypted.
		this.testType = testType;
		if (testType.compareTo(TestType.AZUREUS_UL) == 0) {
			test_mode = 0;
			encrypt_mode  = false;
		}
		if (testType.compareTo(TestType.AZUREUS_UL_ENCRYPTION) == 0) {
			test_mode = 0;
			encrypt_mode   = true;
		}
		if (testType.compareTo(TestType.AZUREUS_DL) == 0) {
			test_mode = 1;
			encrypt_mode  = false;
		}
		if (testType.compareTo(TestType.AZUREUS_DL_ENCRYPTION) == 0) {
			test_mode = 1;
			encrypt_mode  = true;
		}

		test_running = true;
		// When another test is already scheduled, nothing is started and a failed result is queued.
		if( nasts.getCurrentTest() != null ) {
			if(DEBUG)System.out.println(MessageText.getString("SpeedTestWizard.test.panel.already.running"));
			reportFailure(MessageText.getString("SpeedTestWizard.test.panel.already.running"));
		}
		else {
			if(DEBUG)	System.out.println(MessageText.getString("SpeedTestWizard.test.panel.already.running"));

			// The sampler is started before scheduling, so the netstat window covers the whole
			// test; the already-running branch never creates it.
			netstatBWPerf = new NetstatBanwidthPerformer(Main.getInterfaceName(), "ndt netstat");
			netstatBWPerf.loop(1000L);
			timeBefore = NetstatBWStats.getInstance().getMostRecent().timeRecorded;

			try{

				// Scheduling or any of the setup calls below can throw; every Throwable lands in
				// the catch, which cancels the sampler and queues a failure.
				scheduled_test =	nasts.scheduleTest( 1 );

				scheduled_test.getTester().setMode( test_mode );

				scheduled_test.getTester().setUseCrypto( encrypt_mode );

				// Registering on both objects routes stage messages from either to reportStage,
				// while only the tester's complete carries the result.
				scheduled_test.addListener( this );

				scheduled_test.getTester().addListener( this );

				maxUploadTest   = scheduled_test.getMaxUpBytePerSec();
				maxDownloadTest = scheduled_test.getMaxDownBytePerSec();

				scheduled_test.start();
			}catch(Throwable e ){

				String requestNotAccepted = MessageText.getString("SpeedTestWizard.test.panel.not.accepted");

				if(DEBUG) System.out.println(requestNotAccepted + Debug.getNestedExceptionMessage(e));

				// On a refused request the sampler keeps running five more seconds before it is
				// cancelled; a failed result is queued.
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				if (netstatBWPerf != null) netstatBWPerf.cancelTimer();

				reportFailure(requestNotAccepted + Debug.getNestedExceptionMessage(e));

				//TODO: Auto report netstat statistics here too!!!
			}

		}

	}

	@Override
	public void stage(NetworkAdminSpeedTestScheduledTest test, String step) {
		reportStage (step);
	}

	@Override
	public void complete(NetworkAdminSpeedTestScheduledTest test) {
	}

	@Override
	public void stage(NetworkAdminSpeedTester tester, String step) {
		reportStage (step);
	}

	@Override
	public void complete(NetworkAdminSpeedTester tester, NetworkAdminSpeedTesterResult result) {
		// The result is stored in the SWT speed test data singleton as well as being queued below.
		SpeedTestData.getInstance().setResult(result);
		reportComplete (result);
	}

	protected void reportComplete( NetworkAdminSpeedTesterResult result) {

		// This pause runs on the callback thread and keeps the sampler running for five seconds
		// after the test ends, before it is cancelled and the window is closed.
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (netstatBWPerf != null) netstatBWPerf.cancelTimer();

		// The window runs from timeBefore to the newest sample now, so it includes the five-second
		// tail.
		Long timeAfter = NetstatBWStats.getInstance().getMostRecent().timeRecorded;

		// 95th percentile of the samples in the window, divided by 1000; the later intValue
		// truncates it, so 2345.9 becomes 2345.
		Double c2sRateNetstat = NetstatBWStats.getInstance().getPercentileUploadBetween(timeBefore, timeAfter,95.0F)/1000.0;

		Double s2cRateNetstat = NetstatBWStats.getInstance().getPercentileDownloadBetween(timeBefore, timeAfter,95.0F)/1000.0;

		// A failed test is queued as a failed result, so that the coordinator can run later tests.
		if(result.hadError() ) {
			if(DEBUG) {
				String testFailed = MessageText.getString("SpeedTestWizard.test.panel.testfailed");
				System.out.println(testFailed);
				System.out.println(result.getLastError());
			}
			reportFailure(result.getLastError());
		}

		else{

			// Tester speeds are divided by 1000 in integer arithmetic, so 1234567 becomes 1234,
			// and the test time is shifted by Util.dasuTimeOffset like the timestamp in
			// reportFailure.
			FactSpeedTestResult speedResult = new FactSpeedTestResult(testType,
					result.getTestTime() - Util.dasuTimeOffset,
					result.getDownloadSpeed()/1000,
					result.getUploadSpeed()/1000,
					result.hadError(),
					result.getLastError(),
					this.encrypt_mode,
					s2cRateNetstat.intValue(),
					c2sRateNetstat.intValue());

			updateSpeedTestResultQueue(speedResult);

			if(DEBUG) {
				String uploadSpeedStr = MessageText.getString("GeneralView.label.uploadspeed");
				String downlaodSpeedStr = MessageText.getString("GeneralView.label.downloadspeed");
				System.out.println(uploadSpeedStr + " " + DisplayFormatters.formatByteCountToKiBEtcPerSec(result.getUploadSpeed()) + Text.DELIMITER );
				System.out.println(downlaodSpeedStr + " " + DisplayFormatters.formatByteCountToKiBEtcPerSec(result.getDownloadSpeed()) + Text.DELIMITER);


				System.out.println("\n");

				System.out.println("SpeedTest received:" + speedResult.getDownloadSpeed());
				System.out.println("Netstat 95th received:" + speedResult.getDownloadSpeedNetstat() );
				System.out.println("Netstat max received: " + NetstatBWStats.getInstance().getFastestDownloadBetween(timeBefore, timeAfter).doubleValue()/1000.0);

				System.out.println("SpeedTest sent:"+  speedResult.getUploadSpeed());
				System.out.println("Netstat 95th sent:" + speedResult.getUploadSpeedNetstat());
				System.out.println("Netstat max sent: " + NetstatBWStats.getInstance().getFastestUploadBetween(timeBefore, timeAfter).doubleValue()/1000.0);

				System.out.println("Time max Download: " + NetstatBWStats.getInstance().getFastestUploadBetween(timeBefore, timeAfter));

				System.out.println("\n\nMARIO AFTER: " + NetstatBWStats.getInstance());

			}

		}

	}

	/** Queues a failed result; the speeds stay unset (-1). */
	protected void reportFailure(String error) {
		// The timestamp is taken when the failure is reported, not from the tester.
		updateSpeedTestResultQueue(new FactSpeedTestResult(testType, Util.currentTimeMillis() - Util.dasuTimeOffset,
				-1, -1, true, error, encrypt_mode, -1, -1));
	}

	protected void reportStage( String step ){
		if(DEBUG) System.out.println( step );
	}

	protected void updateSpeedTestResultQueue(FactSpeedTestResult result){

		// This nanoTime value is the key that links the event to the stored result.
		Long id = System.nanoTime();

		// The result is stored before the event is added, so a thread woken by notifyAll can
		// already look it up by id.
		synchronized(AMCoordinatorV2.testResultTable){
			AMCoordinatorV2.testResultTable.put(id, result);
		}

		synchronized(AMCoordinatorV2.events){
			AMCoordinatorV2.events.add(new Pair<>(id, result.getTestType()));
			AMCoordinatorV2.events.notifyAll();
		}
	}

}
