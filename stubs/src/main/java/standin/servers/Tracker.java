// Stands in for a BitTorrent HTTP tracker: bencoded announce and scrape answers from the peers it knows.
package standin.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for a BitTorrent HTTP tracker on loopback: /announce and /scrape answer in bencoding
 * from the peers it has been told about (addPeer) or that announced to it (left=0 counts as seed).
 * Announce lists peers as dictionaries with ip, port, udp_port and seed; event=stopped removes.
 */
public class Tracker implements Closeable {
	private final HttpServer server;
	/** hex info-hash -> "ip:port" -> {ip, port, udp_port, seed} */
	private final Map<String, Map<String, Map<String, Object>>> swarms = new HashMap<>();

	public Tracker(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/announce", this::announce);
		server.createContext("/scrape", this::scrape);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getAnnounceUrl() {
		return "http://127.0.0.1:" + getPort() + "/announce";
	}

	public void close() {
		server.stop(0);
	}

	public synchronized void addPeer(String hexHash, String ip, int port, int udpPort, boolean seed) {
		Map<String, Object> p = new TreeMap<>();
		p.put("ip", ip);
		p.put("port", (long) port);
		p.put("udp_port", (long) udpPort);
		p.put("seed", seed ? 1L : 0L);
		swarms.computeIfAbsent(hexHash.toLowerCase(), k -> new LinkedHashMap<>()).put(ip + ":" + port, p);
	}

	private static Map<String, List<String>> query(HttpExchange ex) {
		Map<String, List<String>> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String kv : raw == null ? new String[0] : raw.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0)
				q.computeIfAbsent(kv.substring(0, eq), k -> new ArrayList<>())
						.add(URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.ISO_8859_1));
		}
		return q;
	}

	private static String hex(String raw) {
		StringBuilder sb = new StringBuilder();
		for (byte b : raw.getBytes(StandardCharsets.ISO_8859_1))
			sb.append(String.format("%02x", b & 255));
		return sb.toString();
	}

	private synchronized void announce(HttpExchange ex) throws IOException {
		Map<String, List<String>> q = query(ex);
		Map<String, Object> answer = new TreeMap<>();
		if (!q.containsKey("info_hash") || !q.containsKey("port")) {
			answer.put("failure reason", "missing info_hash or port");
		} else {
			String hash = hex(q.get("info_hash").get(0));
			String ip = q.containsKey("ip") ? q.get("ip").get(0) : ex.getRemoteAddress().getAddress().getHostAddress();
			int port = Integer.parseInt(q.get("port").get(0));
			String self = ip + ":" + port;
			Map<String, Map<String, Object>> swarm = swarms.computeIfAbsent(hash, k -> new LinkedHashMap<>());
			if (q.containsKey("event") && q.get("event").get(0).equals("stopped"))
				swarm.remove(self);
			else
				addPeer(hash, ip, port, q.containsKey("udp_port") ? Integer.parseInt(q.get("udp_port").get(0)) : -1,
						q.containsKey("left") && q.get("left").get(0).equals("0"));
			List<Object> peers = new ArrayList<>();
			for (Map.Entry<String, Map<String, Object>> e : swarm.entrySet())
				if (!e.getKey().equals(self))
					peers.add(e.getValue());
			long seeds = seeds(swarm);
			answer.put("interval", 1800L);
			answer.put("complete", seeds);
			answer.put("incomplete", swarm.size() - seeds);
			answer.put("peers", peers);
		}
		reply(ex, answer);
	}

	private synchronized void scrape(HttpExchange ex) throws IOException {
		Map<String, Object> files = new TreeMap<>();
		for (String raw : query(ex).getOrDefault("info_hash", new ArrayList<>())) {
			Map<String, Map<String, Object>> swarm = swarms.get(hex(raw));
			if (swarm == null)
				continue;
			Map<String, Object> f = new TreeMap<>();
			long seeds = seeds(swarm);
			f.put("complete", seeds);
			f.put("incomplete", swarm.size() - seeds);
			f.put("downloaded", 0L);
			files.put(raw, f);
		}
		Map<String, Object> answer = new TreeMap<>();
		answer.put("files", files);
		reply(ex, answer);
	}

	private static long seeds(Map<String, Map<String, Object>> swarm) {
		return swarm.values().stream().filter(p -> (Long) p.get("seed") == 1L).count();
	}

	private static void reply(HttpExchange ex, Object answer) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bencode(answer, bos);
		StandInServer.reply(ex, 200, "text/plain", bos.toByteArray());
		ex.close();
	}

	@SuppressWarnings("unchecked")
	private static void bencode(Object o, ByteArrayOutputStream out) {
		if (o instanceof Long || o instanceof Integer) {
			out.writeBytes(("i" + o + "e").getBytes(StandardCharsets.ISO_8859_1));
		} else if (o instanceof String) {
			byte[] b = ((String) o).getBytes(StandardCharsets.ISO_8859_1);
			out.writeBytes((b.length + ":").getBytes(StandardCharsets.ISO_8859_1));
			out.writeBytes(b);
		} else if (o instanceof List) {
			out.write('l');
			for (Object e : (List<Object>) o)
				bencode(e, out);
			out.write('e');
		} else {
			out.write('d');
			for (Map.Entry<String, Object> e : new TreeMap<>((Map<String, Object>) o).entrySet()) {
				bencode(e.getKey(), out);
				bencode(e.getValue(), out);
			}
			out.write('e');
		}
	}
}
