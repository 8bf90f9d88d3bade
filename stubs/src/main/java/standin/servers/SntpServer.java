// Stands in for the NTP pool (pool.ntp.org): an SNTP (RFC 4330) responder on loopback UDP whose clock runs skewMillis ahead of this machine's.
package standin.servers;

import java.io.IOException;
import java.net.DatagramPacket;

public class SntpServer extends LoopbackUdpResponder {
	private static final long OFFSET_1900_TO_1970 = 2208988800L;
	private final long skew;

	public SntpServer(int port, long skewMillis) throws IOException {
		super(port);
		skew = skewMillis;
		start("SntpServer");
	}

	@Override
	byte[] answer(DatagramPacket p) {
		byte[] in = p.getData();
		long received = System.currentTimeMillis() + skew;
		if (p.getLength() < 48 || (in[0] & 0x7) != 3) return null;
		byte[] out = new byte[48];
		out[0] = (byte) ((in[0] & 0x38) | 4); // LI 0, the client's version, mode 4 (server)
		out[1] = 1; // stratum 1
		System.arraycopy(in, 40, out, 24, 8); // originate = the client's transmit time
		write(out, 16, received);
		write(out, 32, received);
		write(out, 40, System.currentTimeMillis() + skew);
		return out;
	}

	@Override
	void failed(IOException e) {
		e.printStackTrace();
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
