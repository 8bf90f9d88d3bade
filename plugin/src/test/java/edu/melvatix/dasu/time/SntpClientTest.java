package edu.melvatix.dasu.time;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.DatagramSocket;

import org.junit.Test;

import standin.servers.SntpServer;

public class SntpClientTest {
	/** The offset is the local clock minus the server's: a server 30 s behind gives +30 s. */
	@Test
	public void offsetFromServerBehind() throws Exception {
		// Port 0 takes a free port; the server's clock runs 30 s behind.
		try (SntpServer s = new SntpServer(0, -30000)) {
			long offset = SntpClient.getOffset("127.0.0.1:" + s.getPort());
			// One second of slack covers the round trip and local timing.
			assertTrue("offset " + offset, Math.abs(offset - 30000) < 1000);
		}
	}

	/** No server: an IOException, which Main turns into its fallback offset. */
	@Test
	public void noServerThrows() throws Exception {
		int port;
		// The socket is closed before use, so nothing answers on that port.
		try (DatagramSocket d = new DatagramSocket()) {
			port = d.getLocalPort();
		}
		try {
			SntpClient.getOffset("127.0.0.1:" + port);
			fail();
		} catch (IOException e) {
			// expected
		}
	}
}
