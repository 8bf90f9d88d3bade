// Shared loop of the loopback UDP stand-ins (DNS, SNTP, SSDP): a daemon thread answers each datagram until the socket closes.
package standin.servers;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

abstract class LoopbackUdpResponder implements Closeable {
	private final DatagramSocket socket;

	/** Binds 127.0.0.1:port (0 picks a free port); start(name) begins answering once the subclass is set up. */
	LoopbackUdpResponder(int port) throws IOException {
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
	}

	final void start(String name) {
		Thread t = new Thread(this::serve, name);
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void close() {
		socket.close();
	}

	/** The reply to the request p, or null for none. */
	abstract byte[] answer(DatagramPacket p) throws IOException;

	/** A failed receive, answer or send while the socket is open; by default the request is dropped. */
	void failed(IOException e) {
	}

	private void serve() {
		byte[] buf = new byte[2048];
		while (!socket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				byte[] out = answer(p);
				if (out != null) socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
			} catch (IOException e) {
				if (!socket.isClosed()) failed(e);
			}
		}
	}
}
