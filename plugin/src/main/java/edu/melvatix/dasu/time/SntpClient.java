/*
 * Sends one 48-byte SNTP request, waits at most five seconds for the reply, and computes the clock
 * offset from four timestamps: t1 and t4 from the local clock, t2 and t3 from the server.
 * writeTimestamp and readTimestamp convert between Java milliseconds and the 64-bit NTP format.
 */
package edu.melvatix.dasu.time;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * A simple SNTP client (RFC 4330) over UDP.
 */
public class SntpClient {
	private static final int NTP_PORT = 123;
	private static final int TIMEOUT = 5000;
	/** Seconds from 1900-01-01 (NTP era 0) to 1970-01-01. */
	private static final long OFFSET_1900_TO_1970 = 2208988800L;

	/**
	 * Asks host ("name" or "name:port") for the time.
	 * 
	 * @return local clock minus server clock, in milliseconds
	 */
	public static long getOffset(String host) throws SocketException, UnknownHostException,
			IOException {
		int port = NTP_PORT;
		int i = host.indexOf(':');
		// A port is split off only when there is exactly one colon after the first character;
		// "host:8123" gives port 8123, while a string with several colons is used whole as the
		// host.
		if (i > 0 && host.indexOf(':', i + 1) < 0) {
			port = Integer.parseInt(host.substring(i + 1));
			host = host.substring(0, i);
		}
		DatagramSocket socket = new DatagramSocket();
		try {
			socket.setSoTimeout(TIMEOUT);
			byte[] buf = new byte[48];
			buf[0] = 0x1B; // LI 0, version 3, mode 3 (client)
			long t1 = System.currentTimeMillis();
			writeTimestamp(buf, 40, t1);
			socket.connect(InetAddress.getByName(host), port);
			socket.send(new DatagramPacket(buf, buf.length));
			DatagramPacket response = new DatagramPacket(new byte[48], 48);
			socket.receive(response);
			long t4 = System.currentTimeMillis();
			byte[] r = response.getData();
			// Rejects a reply that is shorter than 48 bytes, whose mode is not 4 (server), or
			// whose stratum byte is 0.
			if (response.getLength() < 48 || (r[0] & 0x7) != 4 || (r[1] & 0xff) == 0)
				throw new IOException("SNTP: invalid reply from " + host);
			long t2 = readTimestamp(r, 32);
			long t3 = readTimestamp(r, 40);
			// Halving the two differences gives server minus local time, and the sign flip makes
			// it local minus server. For example, t1=1000, t2=1600, t3=1602 and t4=1010 give
			// (600+592)/2=596, so the method returns -596.
			return -(((t2 - t1) + (t3 - t4)) / 2);
		} finally {
			socket.close();
		}
	}

	private static long readTimestamp(byte[] b, int off) {
		long sec = 0, frac = 0;
		for (int i = 0; i < 4; i++) {
			sec = (sec << 8) | (b[off + i] & 0xff);
			frac = (frac << 8) | (b[off + 4 + i] & 0xff);
		}
		// The fraction counts units of 1/2^32 seconds; 0x80000000 becomes 500 ms.
		return (sec - OFFSET_1900_TO_1970) * 1000 + frac * 1000 / 0x100000000L;
	}

	private static void writeTimestamp(byte[] b, int off, long millis) {
		long sec = millis / 1000 + OFFSET_1900_TO_1970;
		long frac = (millis % 1000) * 0x100000000L / 1000;
		// Fills each four-byte word from its last byte backwards, which yields big-endian order.
		for (int i = 3; i >= 0; i--) {
			b[off + i] = (byte) sec;
			b[off + 4 + i] = (byte) frac;
			sec >>= 8;
			frac >>= 8;
		}
	}
}
