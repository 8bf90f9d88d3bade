// Stands in for the NTP pool (pool.ntp.org): an SNTP (RFC 4330) responder on loopback UDP whose clock runs skewMillis ahead of this machine's.
package standin.servers;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class SntpServer implements Closeable {
	private static final long OFFSET_1900_TO_1970 = 2208988800L;
	private final DatagramSocket socket;
	private final long skew;

	public SntpServer(int port, long skewMillis) throws IOException {
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		skew = skewMillis;
		Thread t = new Thread(this::serve, "SntpServer");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() { return socket.getLocalPort(); }

	public void close() { socket.close(); }

	private void serve() {
		byte[] in = new byte[48];
		while (!socket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(in, in.length);
				socket.receive(p);
				long received = System.currentTimeMillis() + skew;
				if (p.getLength() < 48 || (in[0] & 0x7) != 3) continue;
				byte[] out = new byte[48];
				out[0] = (byte) ((in[0] & 0x38) | 4); // LI 0, the client's version, mode 4 (server)
				out[1] = 1; // stratum 1
				System.arraycopy(in, 40, out, 24, 8); // originate = the client's transmit time
				write(out, 16, received);
				write(out, 32, received);
				write(out, 40, System.currentTimeMillis() + skew);
				socket.send(new DatagramPacket(out, 48, p.getSocketAddress()));
			} catch (IOException e) {
				if (!socket.isClosed()) e.printStackTrace();
			}
		}
	}

	private static void write(byte[] b, int off, long millis) {
		long sec = millis / 1000 + OFFSET_1900_TO_1970, frac = (millis % 1000) * 0x100000000L / 1000;
		for (int i = 3; i >= 0; i--) {
			b[off + i] = (byte) sec;
			b[off + 4 + i] = (byte) frac;
			sec >>= 8;
			frac >>= 8;
		}
	}
}
