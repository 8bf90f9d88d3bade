// Stand-in for the host's API: the speed-test scheduler, measuring a real transfer over loopback, paced at a set line rate, instead of against the host's test servers.
package com.aelitis.azureus.core.networkmanager.admin.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

import org.gudy.azureus2.core3.util.AEThread;
import org.gudy.azureus2.core3.util.Debug;

import com.aelitis.azureus.core.networkmanager.admin.NetworkAdminSpeedTestScheduledTest;
import com.aelitis.azureus.core.networkmanager.admin.NetworkAdminSpeedTestScheduledTestListener;
import com.aelitis.azureus.core.networkmanager.admin.NetworkAdminSpeedTestScheduler;
import com.aelitis.azureus.core.networkmanager.admin.NetworkAdminSpeedTester;
import com.aelitis.azureus.core.networkmanager.admin.NetworkAdminSpeedTesterListener;
import com.aelitis.azureus.core.networkmanager.admin.NetworkAdminSpeedTesterResult;

/**
 * Each scheduleTest call hands out one Test object that is scheduled test, tester and result at
 * once, and any type but 1 is refused; while it is current, no other test can be scheduled. start
 * runs the test once on a daemon thread. Mode 0 (the default) measures upload only, 1 download
 * only, and any other value both. Tester listeners are called, then scheduled-test listeners, and
 * finished then frees the slot. The rate caps are always 0. An exception keeps its nested message,
 * leaving unmeasured speeds at 0. Pacing at the default 2000000 bytes/s writes 20000-byte chunks
 * every 10 ms, about 6 MB in 3 s.
 */
public class NetworkAdminSpeedTestSchedulerImpl implements NetworkAdminSpeedTestScheduler {
	private static final NetworkAdminSpeedTestSchedulerImpl instance = new NetworkAdminSpeedTestSchedulerImpl();
	/** How long data is sent in each measured direction. */
	private static final long TEST_MILLIS = 3000;

	private Test current;

	public static NetworkAdminSpeedTestScheduler getInstance() {
		return instance;
	}

	@Override
	public synchronized NetworkAdminSpeedTestScheduledTest getCurrentTest() {
		return current;
	}

	@Override
	public synchronized NetworkAdminSpeedTestScheduledTest scheduleTest(int type) {
		if (current != null) throw new IllegalStateException("a speed test is already scheduled");
		if (type != 1) throw new IllegalArgumentException("unknown speed test type " + type);
		return current = new Test();
	}

	private synchronized void finished(Test t) {
		if (current == t) current = null;
	}

	/**
	 * Sends data for TEST_MILLIS from one end of a loopback connection to the other (RC4-encrypted if asked), paced at
	 * the line rate standin.speedtest.rate (bytes/s; loopback itself is faster than an int of bytes/s); returns the
	 * bytes/s received.
	 */
	private static int transfer(boolean up, boolean crypto) throws Exception {
		long rate = Long.getLong("standin.speedtest.rate", 2000000L);
		InetAddress lo = InetAddress.getLoopbackAddress();
		try (ServerSocket ss = new ServerSocket(0, 1, lo); Socket client = new Socket(lo, ss.getLocalPort()); Socket server = ss.accept()) {
			OutputStream out = (up ? client : server).getOutputStream();
			InputStream in = (up ? server : client).getInputStream();
			if (crypto) {
				byte[] key = new byte[16];
				new SecureRandom().nextBytes(key);
				out = new CipherOutputStream(out, rc4(Cipher.ENCRYPT_MODE, key));
				in = new CipherInputStream(in, rc4(Cipher.DECRYPT_MODE, key));
			}
			final OutputStream o = out;
			Thread sender = new Thread(() -> {
				byte[] buf = new byte[65536];
				new Random().nextBytes(buf);
				int chunk = (int) Math.max(1, Math.min(buf.length, rate / 100));
				long begin = System.currentTimeMillis(), end = begin + TEST_MILLIS;
				try (OutputStream os = o) {
					for (long sent = 0; System.currentTimeMillis() < end; sent += chunk) {
						Thread.sleep(Math.max(0, begin + sent * 1000 / rate - System.currentTimeMillis()));
						os.write(buf, 0, chunk);
					}
				} catch (IOException | InterruptedException e) {
				}
			}, "SpeedTest sender");
			sender.setDaemon(true);
			byte[] buf = new byte[65536];
			long bytes = 0, start = System.nanoTime();
			sender.start();
			for (int n; (n = in.read(buf)) != -1;) bytes += n;
			return (int) Math.min(Integer.MAX_VALUE, bytes * 1e9 / Math.max(1, System.nanoTime() - start));
		}
	}

	private static Cipher rc4(int mode, byte[] key) throws Exception {
		Cipher c = Cipher.getInstance("ARCFOUR");
		c.init(mode, new SecretKeySpec(key, "ARCFOUR"));
		return c;
	}

	private class Test implements NetworkAdminSpeedTestScheduledTest, NetworkAdminSpeedTester, NetworkAdminSpeedTesterResult {
		private final List<NetworkAdminSpeedTestScheduledTestListener> listeners = new CopyOnWriteArrayList<NetworkAdminSpeedTestScheduledTestListener>();
		private final List<NetworkAdminSpeedTesterListener> testerListeners = new CopyOnWriteArrayList<NetworkAdminSpeedTesterListener>();
		private volatile int mode, upSpeed, downSpeed;
		private volatile boolean crypto, started;
		private volatile long testTime;
		private volatile String error;

		@Override
		public NetworkAdminSpeedTester getTester() { return this; }

		@Override
		public long getMaxUpBytePerSec() { return 0; }

		@Override
		public long getMaxDownBytePerSec() { return 0; }

		@Override
		public void addListener(NetworkAdminSpeedTestScheduledTestListener l) { listeners.add(l); }

		@Override
		public void addListener(NetworkAdminSpeedTesterListener l) { testerListeners.add(l); }

		@Override
		public void setMode(int mode) { this.mode = mode; }

		@Override
		public void setUseCrypto(boolean useCrypto) { crypto = useCrypto; }

		@Override
		public synchronized boolean start() {
			if (started) return false;
			started = true;
			AEThread t = new AEThread("NetworkAdminSpeedTester") {
				@Override
				public void runSupport() { runTest(); }
			};
			t.setDaemon(true);
			t.start();
			return true;
		}

		private void runTest() {
			try {
				for (NetworkAdminSpeedTestScheduledTestListener l : listeners) l.stage(this, "test scheduled on the loopback test server");
				if (mode != 1) {
					for (NetworkAdminSpeedTesterListener l : testerListeners) l.stage(this, "measuring upload" + (crypto ? " (encrypted)" : ""));
					upSpeed = transfer(true, crypto);
				}
				if (mode != 0) {
					for (NetworkAdminSpeedTesterListener l : testerListeners) l.stage(this, "measuring download" + (crypto ? " (encrypted)" : ""));
					downSpeed = transfer(false, crypto);
				}
			} catch (Throwable e) {
				error = Debug.getNestedExceptionMessage(e);
			}
			testTime = System.currentTimeMillis();
			try {
				for (NetworkAdminSpeedTesterListener l : testerListeners) l.complete(this, this);
				for (NetworkAdminSpeedTestScheduledTestListener l : listeners) l.complete(this);
			} finally {
				finished(this);
			}
		}

		@Override
		public long getTestTime() { return testTime; }

		@Override
		public int getDownloadSpeed() { return downSpeed; }

		@Override
		public int getUploadSpeed() { return upSpeed; }

		@Override
		public boolean hadError() { return error != null; }

		@Override
		public String getLastError() { return error == null ? "" : error; }
	}
}
