package edu.melvatix.dasu.dynamic.measurement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * NDT client side: a control connection to the server, a client-to-server and a server-to-client
 * throughput phase on ports the server announces, then the server's variables. Rates are in kbit/s,
 * avgrtt in ms, buffers in bytes. Keys are FactNdtProbeResult's field names. Holds no per-test
 * state, so one instance serves concurrent tests.
 */
public class Tcpbw100 {
	private static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
	private static final int TIMEOUT = 15000;
	private static final int RTT_SAMPLES = 5;

	/** Runs one test against host; failures come back as errorMsg, always with server set. */
	public HashMap<String, Object> dottcp(String host) throws IOException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("server", host);
		map.put("osName", System.getProperty("os.name"));
		map.put("osArch", System.getProperty("os.arch"));
		map.put("osVer", System.getProperty("os.version"));
		map.put("javaVer", System.getProperty("java.version"));
		// The control port comes from the dasu.ndt.port system property, with a default of 3001.
		int port = Integer.getInteger("dasu.ndt.port", 3001);
		try (Socket ctl = open(host, port)) {
			// Every control-channel read waits at most 15 s.
			ctl.setSoTimeout(TIMEOUT);
			BufferedReader in = new BufferedReader(new InputStreamReader(ctl.getInputStream(), "US-ASCII"));
			PrintWriter out = new PrintWriter(ctl.getOutputStream(), true);
			out.println("NDT 1");
			expect(in.readLine(), "OK");

			double rtt = 0;
			for (int i = 0; i < RTT_SAMPLES; i++) {
				long t = System.nanoTime();
				out.println("ECHO " + i);
				expect(in.readLine(), "ECHO");
				// nanoTime difference in ms. The sum over 5 echo round trips is averaged below,
				// e.g. a 100 ms total gives 20 ms.
				rtt += (System.nanoTime() - t) / 1e6;
			}
			rtt /= RTT_SAMPLES;
			map.put("avgrtt", rtt);

			// client to server: send until the server's duration is up, the server reports its rate
			out.println("C2S");
			// The reply is "C2S <port> <duration ms>", split on single spaces, e.g. "C2S 3002
			// 10000" sends for 10 s to port 3002.
			String[] c2s = expect(in.readLine(), "C2S");
			try (Socket s = open(host, Integer.parseInt(c2s[1]))) {
				map.put("clientBuffer", (double) s.getSendBufferSize());
				OutputStream os = s.getOutputStream();
				byte[] buf = new byte[8192];
				long end = System.currentTimeMillis() + Long.parseLong(c2s[2]);
				while (System.currentTimeMillis() < end)
					os.write(buf);
			}
			map.put("c2sRate", Double.parseDouble(expect(in.readLine(), "C2SRATE")[1]));

			// server to client: read until the server closes, rate measured here
			out.println("S2C");
			String[] s2c = expect(in.readLine(), "S2C");
			long bytes = 0, start, stop;
			try (Socket s = open(host, Integer.parseInt(s2c[1]))) {
				// The read timeout is 15 s plus the server's announced send duration.
				s.setSoTimeout(TIMEOUT + Integer.parseInt(s2c[2]));
				InputStream is = s.getInputStream();
				byte[] buf = new byte[65536];
				// The clock starts only after the first read returns, so connection setup and
				// waiting for the first byte are not timed. The bytes of that first read are still
				// counted.
				int n = is.read(buf);
				start = System.nanoTime();
				while (n > 0) {
					bytes += n;
					n = is.read(buf);
				}
				stop = System.nanoTime();
			}
			// bytes to bits, divided by seconds and then by 1000, e.g. 12,500,000 bytes in 10 s
			// gives 10,000 kbit/s. Equal timestamps give 0.
			double s2cRate = stop > start ? bytes * 8d / ((stop - start) / 1e9) / 1000d : 0;
			map.put("s2cRate", s2cRate);
			out.println("S2CRATE " + s2cRate);

			HashMap<String, Double> vars = new HashMap<String, Double>();
			String line;
			// Server variables arrive as "name: value" lines until "END". A line without ':' or
			// with a non-numeric value throws, and the test ends with errorMsg.
			while ((line = in.readLine()) != null && !line.equals("END")) {
				String[] kv = line.split(":", 2);
				vars.put(kv[0].trim(), Double.valueOf(kv[1].trim()));
			}
			if (line == null)
				throw new IOException("server closed before its results");
			map.put("variablesMap", vars);
			if (vars.containsKey("SndBuf"))
				map.put("serverBuffer", vars.get("SndBuf"));
			// throughput a window of this size allows at this rtt, in kbit/s
			if (rtt > 0) {
				// Bytes times 8 divided by ms gives kbit/s, e.g. a 65,536-byte buffer at 50 ms
				// allows about 10,486 kbit/s.
				map.put("clientThroughputLimit", (Double) map.get("clientBuffer") * 8d / rtt);
				if (vars.containsKey("SndBuf"))
					map.put("serverThroughputLimit", vars.get("SndBuf") * 8d / rtt);
			}
		} catch (IOException | RuntimeException e) {
			LOGGER.info("NDT: ERROR: " + host + ":" + port + " " + e);
			// The keys set before the failure stay in the map next to errorMsg.
			map.put("errorMsg", e.getMessage() == null ? e.toString() : e.getMessage());
		}
		return map;
	}

	private static Socket open(String host, int port) throws IOException {
		Socket s = new Socket();
		s.connect(new InetSocketAddress(host, port), TIMEOUT);
		return s;
	}

	private static String[] expect(String line, String word) throws IOException {
		if (line == null || !line.startsWith(word))
			throw new IOException("NDT protocol: expected " + word + ", got " + line);
		return line.split(" ");
	}
}
