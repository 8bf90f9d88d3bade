package edu.melvatix.pathload;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Pathload receiver: connects to a sender, takes its initial rate from the dispersion of
 * back-to-back trains, then searches the available bandwidth by rate: a fleet of paced streams at
 * rate R whose one-way delays mostly trend upwards means R is above it, mostly flat means below.
 * The result, [abwLow, abwHigh] in Mbit/s, stays -1 when the run fails.
 */
public class PathloadReceiver extends Thread {
	private static PathloadReceiver self;
	private final String sender;
	private volatile boolean active = true;
	private int streams = 0;
	/**
	 * In Mbit/s.
	 */
	public volatile double abwLow = -1, abwHigh = -1;

	private PathloadReceiver(String sender) {
		super("PathloadReceiver");
		setDaemon(true);
		this.sender = sender;
	}

	/** The receiver for sender, or a new one once the last has ended or names another sender. */
	public static synchronized PathloadReceiver getInstance(String senderHost) {
		if (self == null || self.getState() == State.TERMINATED || !self.sender.equals(senderHost))
			self = new PathloadReceiver(senderHost);
		return self;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void run() {
		// The fixed UDP port means a second receiver in the process fails to bind. That failure
		// ends the run through the IOException handler.
		try (DatagramSocket udp = new DatagramSocket(NetworkPrimitives.UDPRCV_PORT); SocketChannel ctl = SocketChannel.open()) {
			udp.setReceiveBufferSize(NetworkPrimitives.UDP_BUFFER_SZ);
			ctl.socket().connect(new InetSocketAddress(sender, NetworkPrimitives.TCPSND_PORT), NetworkPrimitives.TIMEOUT);
			double adr = -1;
			// Train ids run -1 to -5, so they never match fleet streams, which count up from 0.
			// The rate uses receive times in ns: 49 gaps of 1472 bytes over 588,800 ns give 49 *
			// 11776 * 1000 / 588800 = 980 Mbit/s.
			for (int t = 0; t < NetworkPrimitives.MAX_TRAIN && adr < 0 && active; t++) {
				NetworkPrimitives.sendCode(ctl, NetworkPrimitives.SEND_TRAIN);
				List<long[]> p = receive(udp, -1 - t, NetworkPrimitives.TRAIN_LEN, 1000);
				// The sender sends FINISHED_TRAIN after the last train packet. Reading it here
				// keeps the control stream in step.
				expect(ctl, NetworkPrimitives.FINISHED_TRAIN);
				// a good train lost no packet; its dispersion rate bounds the search from above
				if (p.size() == NetworkPrimitives.TRAIN_LEN && p.get(p.size() - 1)[2] > p.get(0)[2])
					adr = (p.size() - 1) * NetworkPrimitives.max_pkt_sz * 8d * 1000 / (p.get(p.size() - 1)[2] - p.get(0)[2]);
			}
			if (adr < 0)
				throw new IOException("no good train");
			// Bits per microsecond equal Mbit/s: 1472 * 8 / 7 ≈ 1682.
			double maxRate = NetworkPrimitives.max_pkt_sz * 8d / NetworkPrimitives.MIN_TIME_INTERVAL;
			// The search starts at twice the train rate, capped by maxRate.
			double lo = 0, hi = Math.min(2 * adr, maxRate);
			if (NetworkPrimitives.DEBUG)
				System.out.println("PathloadReceiver: ADR " + adr + " Mbps");
			// At most 16 fleets. The search stops once the range is no wider than max(1 Mbit/s, 5%
			// of hi); with hi at 200 that is 10 Mbit/s.
			for (int i = 0; i < 16 && active && hi - lo > Math.max(1, 0.05 * hi); i++) {
				double[] sent = new double[1];
				int trend = fleet(udp, ctl, (lo + hi) / 2, sent);
				if (NetworkPrimitives.DEBUG)
					System.out.println("PathloadReceiver: fleet at " + sent[0] + " Mbps: " + (trend < 0 ? "below" : trend > 0 ? "above" : "grey"));
				// A grey fleet (0) is handled like one above the bandwidth: hi comes down to the
				// measured rate.
				if (trend < 0) {
					// lo moves to the rate actually sent, which can differ from the midpoint asked
					// for.
					lo = Math.max(lo, sent[0]);
					// still below at the top of the range: widen it
					if (hi < maxRate && hi - lo <= Math.max(1, 0.05 * hi))
						hi = Math.min(2 * hi, maxRate);
				} else
					hi = Math.max(lo, Math.min(hi, sent[0]));
			}
			// TERMINATE makes the sender leave serve and accept the next receiver.
			NetworkPrimitives.sendCode(ctl, NetworkPrimitives.TERMINATE);
			abwLow = lo;
			abwHigh = hi;
			System.out.println("PathloadReceiver: available bandwidth " + lo + " - " + hi + " Mbps");
			// After PathloadManager.stop() the instance is null.
			if (PathloadManager.getInstance() != null)
				PathloadManager.getInstance().pathloadFinished = true;
		} catch (IOException e) {
			System.err.println("PathloadReceiver: " + sender + ": " + e);
		}
	}

	/**
	 * Sends a fleet of NUM_STREAM streams at rate Mbit/s; sent[0] gets the rate actually sent.
	 * Returns 1 when most streams show increasing delays or loss, -1 when most do not, 0 otherwise.
	 */
	private int fleet(DatagramSocket udp, SocketChannel ctl, double rate, double[] sent) throws IOException {
		int size = NetworkPrimitives.max_pkt_sz;
		// Interval in ns. At 100 Mbit/s it is 11776 * 1000 / 100 = 117,760 ns. It is clamped to
		// 7,000..200,000,000 ns.
		long interval = (long) Math.min(Math.max(size * 8d * 1000 / rate, NetworkPrimitives.MIN_TIME_INTERVAL * 1000d),
				NetworkPrimitives.MAX_TIME_INTERVAL * 1000d);
		// One message carries four tokens. The sender reads size, interval and length as the next
		// three queued values.
		NetworkPrimitives.SendCtrMesg(ctl, (NetworkPrimitives.CTR_CODE | NetworkPrimitives.SEND_FLEET) + ":" + size + ":" + interval + ":"
				+ NetworkPrimitives.STREAM_LEN);
		expect(ctl, NetworkPrimitives.RECV_FLEET);
		int up = 0, flat = 0;
		double bits = 0, nanos = 0;
		for (int s = 0; s < NetworkPrimitives.NUM_STREAM && active; s++) {
			NetworkPrimitives.sendCode(ctl, NetworkPrimitives.CONTINUE_STREAM);
			// Stream ids continue across fleets, so late packets of earlier streams are skipped.
			// The idle wait is 3 intervals in ms, at least 1000; 200,000,000 ns gives 600, raised
			// to 1000.
			List<long[]> p = receive(udp, streams++, NetworkPrimitives.STREAM_LEN, Math.max(1000, 3 * interval / 1000000));
			expect(ctl, NetworkPrimitives.FINISHED_STREAM);
			if (p.size() > 1) {
				// Bits span the sequence numbers and nanos the sender's timestamps, so lost
				// packets in between still count toward the sending rate.
				bits += (p.get(p.size() - 1)[0] - p.get(0)[0]) * size * 8d;
				nanos += p.get(p.size() - 1)[1] - p.get(0)[1];
			}
			// Fewer than 90 of 100 packets counts as increasing: heavy loss is taken as overload.
			int t = p.size() < 0.9 * NetworkPrimitives.STREAM_LEN ? 1 : trend(p);
			if (t > 0)
				up++;
			else if (t < 0)
				flat++;
		}
		// bits * 1000 / nanos is Mbit/s. The requested rate is used when no stream had two
		// packets.
		sent[0] = nanos > 0 ? bits * 1000 / nanos : rate;
		// More than 8.4 of 12, i.e. at least 9 streams, must agree.
		return up > 0.7 * NetworkPrimitives.NUM_STREAM ? 1 : flat > 0.7 * NetworkPrimitives.NUM_STREAM ? -1 : 0;
	}

	/**
	 * Trend of one-way delays over sqrt(n) group medians: the share of increases (PCT) and the
	 * start-to-end change over the total variation (PDT).
	 */
	private static int trend(List<long[]> p) {
		// 100 packets give 10 groups of 10. 95 give 9 groups of 10, and the last 5 are not used.
		// Callers pass at least 90 packets, so g is at least 9.
		int g = (int) Math.sqrt(p.size());
		double[] m = new double[g];
		for (int k = 0; k < g; k++) {
			double[] d = new double[p.size() / g];
			for (int j = 0; j < d.length; j++) {
				long[] q = p.get(k * d.length + j);
				// The two clocks are on different hosts, so the absolute delay has no meaning;
				// only its changes between groups do.
				d[j] = q[2] - q[1];
			}
			Arrays.sort(d);
			m[k] = d[d.length / 2];
		}
		double inc = 0, var = 0;
		for (int k = 1; k < g; k++) {
			if (m[k] > m[k - 1])
				inc++;
			var += Math.abs(m[k] - m[k - 1]);
		}
		double pct = inc / (g - 1), pdt = var == 0 ? 0 : (m[g - 1] - m[0]) / var;
		// Each metric votes up, flat or grey. A sum above 0 means increasing, so one grey and one
		// up gives up.
		int a = pct > 0.66 ? 1 : pct < 0.54 ? -1 : 0, b = pdt > 0.55 ? 1 : pdt < 0.45 ? -1 : 0;
		return a + b > 0 ? 1 : a + b < 0 ? -1 : 0;
	}

	/** Packets of one stream as {seq, sent, received}, until its last packet or idle ms of silence. */
	private static List<long[]> receive(DatagramSocket udp, int stream, int len, long idle) throws IOException {
		List<long[]> got = new ArrayList<long[]>();
		byte[] buf = new byte[NetworkPrimitives.max_pkt_sz];
		DatagramPacket dp = new DatagramPacket(buf, buf.length);
		ByteBuffer bb = ByteBuffer.wrap(buf);
		// The timeout restarts on every receive, so stray packets from other streams extend the
		// wait.
		udp.setSoTimeout((int) idle);
		while (true) {
			try {
				udp.receive(dp);
			} catch (SocketTimeoutException e) {
				return got;
			}
			long now = System.nanoTime();
			if (bb.getInt(0) != stream)
				continue;
			got.add(new long[] { bb.getInt(4), bb.getLong(8), now });
			// If the last packet is lost, the loop ends only after idle ms of silence.
			if (bb.getInt(4) == len - 1)
				return got;
		}
	}

	private static void expect(SocketChannel ctl, int code) throws IOException {
		long got = NetworkPrimitives.RcvCtrMesg(ctl, NetworkPrimitives.TIMEOUT);
		// A timeout returns -1 and fails here, ending the run.
		if (got != (NetworkPrimitives.CTR_CODE | code))
			throw new IOException("sender answered " + got + " instead of " + (NetworkPrimitives.CTR_CODE | code));
	}
}
