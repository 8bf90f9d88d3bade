package edu.melvatix.pathload;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * Pathload sender: listens on TCP TCPSND_PORT for receivers and, as each asks over the control
 * connection, sends it back-to-back trains and paced UDP streams to its UDPRCV_PORT. Each packet
 * carries its stream id, sequence number and send time (System.nanoTime).
 */
public class PathloadSender extends Thread {
	private static PathloadSender self;
	private volatile boolean active = true;

	private PathloadSender() {
		super("PathloadSender");
		setDaemon(true);
	}

	/** The running sender, or a new one once the last has ended. */
	public static synchronized PathloadSender getInstance() {
		if (self == null || self.getState() == State.TERMINATED)
			self = new PathloadSender();
		return self;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void run() {
		try (ServerSocketChannel ssc = ServerSocketChannel.open(); DatagramSocket udp = new DatagramSocket()) {
			// Lets the port be bound again soon after a previous sender closed, while old
			// connections are still in TIME_WAIT.
			ssc.socket().setReuseAddress(true);
			ssc.socket().bind(new InetSocketAddress(NetworkPrimitives.TCPSND_PORT));
			// accept wakes every TIMEOUT ms, so the loop notices when active is cleared.
			ssc.socket().setSoTimeout(NetworkPrimitives.TIMEOUT);
			udp.setSendBufferSize(NetworkPrimitives.UDP_BUFFER_SZ);
			while (active) {
				Socket s;
				try {
					s = ssc.socket().accept();
				} catch (SocketTimeoutException e) {
					continue;
				}
				try (SocketChannel ctl = s.getChannel()) {
					if (NetworkPrimitives.DEBUG)
						System.out.println("PathloadSender: receiver " + s.getInetAddress());
					// Receivers are served one at a time. Others wait in the accept backlog until
					// serve returns.
					serve(ctl, udp, new InetSocketAddress(s.getInetAddress(), NetworkPrimitives.UDPRCV_PORT));
				} catch (IOException e) {
					System.err.println("PathloadSender: " + e);
				}
			}
		} catch (IOException e) {
			System.err.println("PathloadSender: " + e);
		}
	}

	/** Answers one receiver's requests until it terminates or goes silent. */
	private void serve(SocketChannel ctl, DatagramSocket udp, InetSocketAddress to) throws IOException {
		// Defaults that apply to a CONTINUE_STREAM sent before any SEND_FLEET.
		int size = NetworkPrimitives.max_pkt_sz, len = NetworkPrimitives.STREAM_LEN, streams = 0, trains = 0;
		long interval = 0;
		while (active) {
			long code = NetworkPrimitives.RcvCtrMesg(ctl, NetworkPrimitives.TIMEOUT);
			if (code == (NetworkPrimitives.CTR_CODE | NetworkPrimitives.SEND_TRAIN)) {
				// Train ids -1, -2, … and interval 0 match what the receiver waits for.
				send(udp, to, -1 - trains++, NetworkPrimitives.TRAIN_LEN, NetworkPrimitives.max_pkt_sz, 0);
				NetworkPrimitives.sendCode(ctl, NetworkPrimitives.FINISHED_TRAIN);
			} else if (code == (NetworkPrimitives.CTR_CODE | NetworkPrimitives.SEND_FLEET)) {
				// These three values arrived in the same message as SEND_FLEET and are taken from
				// the queue. A missing one reads as -1.
				size = (int) NetworkPrimitives.RcvCtrMesg(ctl, NetworkPrimitives.TIMEOUT).longValue();
				interval = NetworkPrimitives.RcvCtrMesg(ctl, NetworkPrimitives.TIMEOUT);
				len = (int) NetworkPrimitives.RcvCtrMesg(ctl, NetworkPrimitives.TIMEOUT).longValue();
				NetworkPrimitives.sendCode(ctl, NetworkPrimitives.RECV_FLEET);
			} else if (code == (NetworkPrimitives.CTR_CODE | NetworkPrimitives.CONTINUE_STREAM)) {
				send(udp, to, streams++, len, size, interval);
				NetworkPrimitives.sendCode(ctl, NetworkPrimitives.FINISHED_STREAM);
			} else {
				// TERMINATE, or -1 when the receiver closed or timed out
				return;
			}
		}
	}

	/** Sends len packets of size bytes, one every interval ns (0: back to back). */
	private static void send(DatagramSocket udp, InetSocketAddress to, int stream, int len, int size, long interval) throws IOException {
		// At least 16 bytes hold the stream id at 0, the sequence number at 4 and the send time at
		// 8.
		ByteBuffer bb = ByteBuffer.allocate(Math.max(size, 16));
		DatagramPacket dp = new DatagramPacket(bb.array(), bb.capacity(), to);
		bb.putInt(0, stream);
		long next = System.nanoTime();
		for (int i = 0; i < len; i++) {
			// Busy-waits, since Thread.sleep works in milliseconds and intervals can be a few
			// microseconds.
			while (System.nanoTime() < next)
				;
			bb.putInt(4, i);
			bb.putLong(8, System.nanoTime());
			udp.send(dp);
			// next follows the schedule, not the actual send time, so packets behind schedule go
			// out back to back until it catches up.
			next += interval;
		}
	}
}
