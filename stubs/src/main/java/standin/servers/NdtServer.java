// Stands in for an NDT (network diagnostic) server: the throughput exchange with the plug-in's Tcpbw100 client, on loopback.
package standin.servers;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stands in for an NDT server (the plug-in's Tcpbw100 client talks to it): control connection,
 * a client-to-server and a server-to-client phase of testMillis each on ephemeral ports, then the
 * measured variables as "name: value" lines closed by END. Binds to loopback.
 */
public class NdtServer implements Closeable {
	private final ServerSocket control;
	private final int testMillis;

	public NdtServer(int port, int testMillis) throws IOException {
		this.control = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.testMillis = testMillis;
		Thread t = new Thread(this::acceptLoop, "NdtServer");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return control.getLocalPort();
	}

	public void close() throws IOException {
		control.close();
	}

	private void acceptLoop() {
		while (!control.isClosed()) {
			try {
				Socket s = control.accept();
				Thread t = new Thread(() -> session(s), "NdtServer session");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void session(Socket ctl) {
		try (Socket c = ctl) {
			c.setSoTimeout(60000 + 2 * testMillis);
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "US-ASCII"));
			PrintWriter out = new PrintWriter(c.getOutputStream(), true);
			StringBuilder vars = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("NDT")) {
					out.println("OK");
				} else if (line.startsWith("ECHO")) {
					out.println(line);
				} else if (line.equals("C2S")) {
					try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
						out.println("C2S " + ss.getLocalPort() + " " + testMillis);
						try (Socket d = ss.accept()) {
							vars.append("RcvBuf: ").append(d.getReceiveBufferSize()).append('\n');
							InputStream is = d.getInputStream();
							byte[] buf = new byte[65536];
							long bytes = 0;
							long start = System.nanoTime();
							for (int n; (n = is.read(buf)) > 0;)
								bytes += n;
							double secs = (System.nanoTime() - start) / 1e9;
							vars.append("C2SBytes: ").append(bytes).append('\n');
							out.println("C2SRATE " + (bytes * 8d / secs / 1000d));
						}
					}
				} else if (line.equals("S2C")) {
					try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
						out.println("S2C " + ss.getLocalPort() + " " + testMillis);
						try (Socket d = ss.accept()) {
							vars.append("SndBuf: ").append(d.getSendBufferSize()).append('\n');
							OutputStream os = d.getOutputStream();
							byte[] buf = new byte[8192];
							long bytes = 0;
							long start = System.nanoTime();
							long end = System.currentTimeMillis() + testMillis;
							while (System.currentTimeMillis() < end) {
								os.write(buf);
								bytes += buf.length;
							}
							double secs = (System.nanoTime() - start) / 1e9;
							vars.append("S2CBytes: ").append(bytes).append('\n');
							vars.append("S2CSentRate: ").append(bytes * 8d / secs / 1000d).append('\n');
						}
					}
				} else if (line.startsWith("S2CRATE")) {
					vars.append("S2CClientRate: ").append(line.substring(8)).append('\n');
					out.print(vars);
					out.println("END");
					return;
				}
			}
		} catch (IOException e) {
			// the client went away: the session ends
		}
	}
}
