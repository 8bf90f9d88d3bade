package edu.melvatix.pathload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/** PathloadManager starts a sender and a receiver on this machine; nothing in the plug-in starts pathload, so this is unit level. */
public class PathloadTest {
	@AfterClass
	public static void end() {
		PathloadManager.stop();
	}

	@Test
	public void runOnLoopbackGivesEstimateAndFailsWithoutSender() throws Exception {
		PathloadManager m = new PathloadManager();
		// no sender yet: the receiver's control connection is refused and the estimate stays unset
		m.startPathloadReceiver("127.0.0.1");
		// Bounded wait, so a receiver that hangs ends in failed assertions instead of a stalled
		// run.
		PathloadManager.pathloadReceiver.join(20000);
		assertEquals(-1, PathloadManager.pathloadReceiver.abwLow, 0);
		assertFalse(m.pathloadFinished);

		m.startPathloadSender();
		// Lets the sender start listening first; otherwise the receiver may be refused, as in the
		// run above.
		Thread.sleep(500);
		m.startPathloadReceiver("127.0.0.1");
		PathloadManager.pathloadReceiver.join(60000);
		PathloadReceiver r = PathloadManager.pathloadReceiver;
		assertTrue(m.pathloadFinished);
		assertTrue(r.abwLow + " - " + r.abwHigh, r.abwLow > 0 && r.abwHigh >= r.abwLow);
	}
}
