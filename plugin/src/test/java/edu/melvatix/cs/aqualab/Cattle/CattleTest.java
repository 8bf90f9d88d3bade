/*
 * Exercises Report and HttpsChannel against a local StandInServer. One test posts over HTTP and
 * checks a 404 and a closed port. It then shows an HTTPS post failing before the test key store is
 * registered with Report.addKeyStore and succeeding after. Another test reads config and files
 * over HTTPS once HttpsChannel.main has run with system properties naming that key store. A
 * one-shot hand-written collector feeds malformed answers, and a last test serializes a channel.
 */
package edu.melvatix.cs.aqualab.Cattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.servers.StandInServer;

/** Report posts to the collector and HttpsChannel reads the config service, over TLS trusted through the plug-in's key store. */
public class CattleTest {
	/**
	 * Shared by all tests; started once in begin and stopped in end.
	 */
	private static StandInServer server;
	private static KeyStore pluginStore;

	@BeforeClass
	public static void begin() throws Exception {
		// Both ports are passed as 0, and the tests read the real ones back through getHttpPort
		// and getHttpsPort.
		server = new StandInServer(0, 0, Files.createTempDirectory("cattle").toFile());
		server.start();
		// The config test expects this value back as the string "7" from UpdateConfig.php.
		server.setSetting("dasu.maxPings", "7");
		pluginStore = KeyStore.getInstance("JKS");
		// The plug-in's key store is read from the test classpath and later handed to
		// Report.addKeyStore.
		try (InputStream in = CattleTest.class.getClassLoader().getResourceAsStream("dasu_keyStore.jks")) {
			pluginStore.load(in, "KEYSTORE_PASSWORD".toCharArray());
		}
	}

	@AfterClass
	public static void end() {
		server.stop();
	}

	private static Report report(int port, String resource, String json) {
		Report r = new Report(new JSONObject(json));
		// Each report carries two JSON objects, so the collector answers with received = 2.
		r.getJSONList().add(new JSONObject("{\"n\":2}"));
		r.setDestinationHost("127.0.0.1");
		r.setDestinationPort(port);
		r.setResource(resource);
		return r;
	}

	@Test
	public void reportPostsToTheCollectorAndReadsItsAnswer() throws Exception {
		Report.ReportResult res = report(server.getHttpPort(), "/dasu", "{\"n\":1}").send(false);
		assertTrue(res.toString(), res.success);
		assertEquals(2, res.response.getInt("received"));
		assertTrue(server.getCollected().contains("{\"n\":1}") && server.getCollected().contains("{\"n\":2}"));
		// a wrong resource: HTTP 404, not a success; a closed port: the exception is kept
		res = report(server.getHttpPort(), "/nothere", "{\"n\":3}").send(false);
		assertEquals(404, res.HTTP_code);
		assertFalse(res.success);
		// Starting and stopping a second server yields a port that was free a moment ago and is
		// now closed.
		StandInServer down = new StandInServer(0, 0, server.getFolder());
		down.start();
		int closed = down.getHttpPort();
		down.stop();
		res = report(closed, "/dasu", "{\"n\":4}").send(false);
		assertFalse(res.success);
		assertNotNull(res.exception);
		// TLS: refused until the plug-in's key store is trusted
		assertFalse(report(server.getHttpsPort(), "/dasu", "{\"n\":5}").send(true).success);
		assertTrue(Report.addKeyStore(pluginStore));
		res = report(server.getHttpsPort(), "/dasu", "{\"n\":6}").send(true);
		assertTrue(res.toString(), res.success);
		assertTrue(server.getCollected().contains("{\"n\":6}"));
		assertFalse(server.getCollected().contains("{\"n\":5}"));
	}

	@Test
	public void httpsChannelReadsTheConfigService() throws Exception {
		HttpsChannel ch = new HttpsChannel("https://127.0.0.1", server.getHttpsPort(), "");
		assertNull(ch.GETData("/data/dasu/dynamic/UpdateConfig.php")); // server key not trusted yet
		File store = new File(CattleTest.class.getClassLoader().getResource("dasu_keyStore.jks").toURI());
		System.setProperty("dasu.configserver.keystore", store.getPath());
		System.setProperty("dasu.configserver.host", "https://127.0.0.1");
		System.setProperty("dasu.configserver.port", "" + server.getHttpsPort());
		// main reads the three properties and fetches UpdateConfig.php, and the server logs that
		// path under /config.
		HttpsChannel.main(new String[0]);
		assertTrue(server.getRequests().toString(), server.getRequests().contains("GET /config/data/dasu/dynamic/UpdateConfig.php"));
		JSONObject json = ch.GETData("/data/dasu/dynamic/UpdateConfig.php");
		assertEquals("7", json.getString("dasu.maxPings"));
		File out = new File(server.getFolder(), "got.bin");
		server.putFile("files/a.bin", new byte[] { 1, 2, 3 });
		// A present file makes GETFile return true and write its 3 bytes, while a missing one
		// returns false.
		assertTrue(ch.GETFile("files/a.bin", out.getPath()));
		assertEquals(3, out.length());
		assertFalse(ch.GETFile("files/none.bin", out.getPath() + "2"));
	}

	/** A collector that reads one request (headers and Content-Length body), answers raw and closes. */
	private static int answering(String raw) throws Exception {
		// A backlog of 1 on loopback is enough, because the collector serves exactly one request.
		ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			// Both sockets close after one exchange, so the client sees end of stream right after
			// raw.
			try (ServerSocket l = ss; Socket s = l.accept()) {
				InputStream in = s.getInputStream();
				int len = 0;
				// Headers end at the first empty line. Because line returns an empty string at end
				// of input, the loop also stops on a truncated request.
				for (String h = line(in); !h.isEmpty(); h = line(in))
					if (h.startsWith("Content-Length:")) len = Integer.parseInt(h.substring(15).trim());
				// The body is consumed before answering, so the client finishes writing before it
				// reads.
				in.readNBytes(len);
				s.getOutputStream().write(raw.getBytes(StandardCharsets.ISO_8859_1));
			} catch (Exception e) {
				// the test sees what the client got
			}
		}).start();
		// The socket is already bound when the port is returned, so a connect made before accept
		// runs waits in the backlog.
		return ss.getLocalPort();
	}

	private static String line(InputStream in) throws Exception {
		StringBuilder sb = new StringBuilder();
		// CR is dropped, so CRLF and bare LF lines read the same.
		for (int c = in.read(); c >= 0 && c != '\n'; c = in.read())
			if (c != '\r') sb.append((char) c);
		return sb.toString();
	}

	@Test
	public void reportFailuresAreRecordedAndTextIsFramedInBytes() throws Exception {
		// no status line, or a 200 without a body: failures kept in the result
		for (String raw : new String[] { "", "HTTP/1.0 200 OK\r\n\r\n" }) {
			// The empty answer has no status line, and the 200 has no body to parse; both must end
			// as failures with an exception.
			Report.ReportResult res = report(answering(raw), "/dasu", "{\"n\":7}").send(false);
			assertFalse(raw, res.success);
			assertNotNull(raw, res.exception);
		}
		// non-ASCII text: Content-Length counts the bytes sent
		Report.ReportResult res = report(server.getHttpPort(), "/dasu", "{\"n\":\"\u00e9t\u00e9 \u00e0 Z\u00fcrich\"}").send(false);
		// The collector must parse the whole post, which only works if Content-Length counts UTF-8
		// bytes rather than characters.
		assertTrue(res.toString(), res.success);
		assertEquals(2, res.response.getInt("received"));
	}

	@Test
	public void channelSerializesAsBuilt() throws Exception {
		// Only checks that writeObject does not throw for a freshly built channel.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(new HttpsChannel("https://127.0.0.1", 443, ""));
	}
}
