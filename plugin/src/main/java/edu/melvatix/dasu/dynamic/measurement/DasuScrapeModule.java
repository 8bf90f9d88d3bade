/*
 * Queries a BitTorrent HTTP tracker about one torrent per queued subtask and publishes what it
 * returns. probeIp builds the request URL from the tracker's announce URL and the info hash, then
 * fetches it with get, which decodes the bencoded body through bdecode. The reply becomes either
 * peer lists or seed and leecher counts. A successful probe is reported and returned; on any
 * exception the placeholder result built first is returned unreported, and the worker still queues
 * it under the tracker URL.
 */
package edu.melvatix.dasu.dynamic.measurement;

import edu.melvatix.dasu.dynamic.drools.FactScrapeProbeResult;
import edu.melvatix.dasu.measurement.tasks.ProbeTask.ProbeSubTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.gudy.azureus2.core3.config.COConfigurationManager;

/**
 * Worker thread that asks an HTTP tracker (pst.ipAddress, its announce URL) about a torrent
 * (params "hash", 40 hex digits) and publishes a FactScrapeProbeResult. params "type"
 * TRACKER_ANNOUNCE (default) announces and lists the peers (per-peer "udp_port" and "seed", when
 * the tracker gives them, else -1 and false); TRACKER_SCRAPE only reads the seed and leecher counts.
 */
public class DasuScrapeModule extends DasuQueuedProbeModule<FactScrapeProbeResult> {
	/**
	 * A 20-character peer id, the 8-character prefix plus 12 zero-padded random digits, chosen
	 * once per module and sent with every announce.
	 */
	private final String peerId = "-DA0100-" + String.format("%012d", Math.abs(new Random().nextLong()) % 1000000000000L);

	public DasuScrapeModule() {
		super("DasuScrapeModule");
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Object probeIp(ProbeSubTask pst) {
		if (!isActive()) {
			return null;
		}
		String tracker = pst.ipAddress;
		String hash = pst.params == null ? null : (String) pst.params.get("hash");
		String type = pst.params == null || pst.params.get("type") == null ? "TRACKER_ANNOUNCE" : (String) pst.params.get("type");
		int taskId = pst.taskId == null ? -1 : pst.taskId;
		// Placeholder that any exception below leaves in place, so a missing hash or a bad reply
		// still yields a result.
		FactScrapeProbeResult ret = new FactScrapeProbeResult(hash, type, taskId, tracker);
		try {
			StringBuilder infoHash = new StringBuilder();
			// Percent-encodes the 40 hex digits pair by pair into the 20 raw hash bytes, e.g.
			// "0a1b..." becomes "%0a%1b..."; a shorter or null hash throws and takes the error
			// path.
			for (int i = 0; i < 40; i += 2)
				infoHash.append('%').append(hash.substring(i, i + 2));
			// Appends to an existing query string when the URL already has one.
			String sep = tracker.contains("?") ? "&" : "?";
			Map<String, Object> answer;
			if (type.equals("TRACKER_SCRAPE")) {
				// Swaps the last "announce" for "scrape" and keeps whatever follows, e.g.
				// ".../announce?k=1" becomes ".../scrape?k=1"; a URL without "announce" throws
				// here.
				String scrape = tracker.substring(0, tracker.lastIndexOf("announce")) + "scrape" + tracker.substring(tracker.lastIndexOf("announce") + 8);
				answer = get(scrape + sep + "info_hash=" + infoHash);
				Map<String, Object> files = (Map<String, Object>) answer.get("files");
				// Only the first file entry is read, since the request names a single hash.
				Map<String, Object> file = files == null ? null : (Map<String, Object>) files.values().stream().findFirst().orElse(null);
				if (file == null)
					throw new Exception("no scrape entry for " + hash + " " + answer.get("failure reason"));
				ret = new FactScrapeProbeResult(hash, type, -1L, taskId, new ArrayList<String>(), new ArrayList<Integer>(),
						new ArrayList<Integer>(), new ArrayList<Boolean>(), num(file.get("complete")), num(file.get("incomplete")), tracker);
			} else {
				// compact=0 asks for the dictionary form of the peer list, but the compact string
				// form is handled below too.
				answer = get(tracker + sep + "info_hash=" + infoHash + "&peer_id=" + peerId + "&port="
						+ COConfigurationManager.getIntParameter("TCP.Listen.Port") + "&uploaded=0&downloaded=0&left=0&compact=0&numwant=200");
				if (answer.containsKey("failure reason"))
					throw new Exception((String) answer.get("failure reason"));
				List<String> ips = new ArrayList<String>();
				List<Integer> ports = new ArrayList<Integer>();
				List<Integer> udpPorts = new ArrayList<Integer>();
				List<Boolean> isSeeds = new ArrayList<Boolean>();
				Object peers = answer.get("peers");
				if (peers instanceof String) {
					// Compact peers take 6 bytes each: four for the IPv4 address, then two for the
					// port, high byte first, so bytes 0x1A 0xE1 give 26*256+225 = 6881. ISO-8859-1
					// maps each char back to its byte, and a trailing partial entry is skipped.
					byte[] b = ((String) peers).getBytes(StandardCharsets.ISO_8859_1);
					for (int i = 0; i + 6 <= b.length; i += 6) {
						ips.add((b[i] & 255) + "." + (b[i + 1] & 255) + "." + (b[i + 2] & 255) + "." + (b[i + 3] & 255));
						ports.add(((b[i + 4] & 255) << 8) | (b[i + 5] & 255));
						udpPorts.add(-1);
						isSeeds.add(false);
					}
				} else if (peers != null) {
					for (Map<String, Object> p : (List<Map<String, Object>>) peers) {
						ips.add((String) p.get("ip"));
						ports.add(num(p.get("port")));
						udpPorts.add(p.containsKey("udp_port") ? num(p.get("udp_port")) : -1);
						// A peer counts as a seed only when its "seed" value is 1; a missing value
						// gives -1 and so false.
						isSeeds.add(num(p.get("seed")) == 1);
					}
				}
				ret = new FactScrapeProbeResult(hash, type, num(answer.get("interval")), taskId, ips, ports, udpPorts, isSeeds,
						num(answer.get("complete")), num(answer.get("incomplete")), tracker);
			}
			ret.setTarget(pst.target);
			reportProbeResult(ret);
		} catch (Exception e) {
			LOGGER.info("SCRAPE: ERROR: " + tracker + " " + hash + " " + e);
			ret.setTarget(pst.target);
		}
		return ret;
	}

	private static int num(Object o) {
		// Bencoded integers decode as Long; a missing key becomes -1.
		return o == null ? -1 : ((Long) o).intValue();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> get(String url) throws Exception {
		URLConnection c = new URL(url).openConnection();
		// Connecting and reading each give up after 30 seconds.
		c.setConnectTimeout(30000);
		c.setReadTimeout(30000);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (InputStream is = c.getInputStream()) {
			is.transferTo(bos);
		}
		// The whole body is read before decoding, and the top-level value is expected to be a
		// dictionary.
		return (Map<String, Object>) bdecode(bos.toByteArray(), new int[1]);
	}

	/** Bencoded value: Long, String (bytes as ISO-8859-1), List or Map. */
	private static Object bdecode(byte[] b, int[] pos) {
		// pos is a one-element cursor shared by the recursive calls and left just past the decoded
		// value.
		byte c = b[pos[0]];
		// Integers run from 'i' to 'e', as in "i42e"; strings are a decimal length, a colon and
		// that many bytes, so "4:spam" gives "spam" and moves pos 6 bytes on.
		if (c == 'i' || Character.isDigit(c)) {
			int end = pos[0];
			while (b[end] != (c == 'i' ? 'e' : ':'))
				end++;
			String n = new String(b, pos[0] + (c == 'i' ? 1 : 0), end - pos[0] - (c == 'i' ? 1 : 0), StandardCharsets.ISO_8859_1);
			if (c == 'i') {
				pos[0] = end + 1;
				return Long.valueOf(n);
			}
			int len = Integer.parseInt(n);
			pos[0] = end + 1 + len;
			return new String(b, end + 1, len, StandardCharsets.ISO_8859_1);
		}
		// Any other lead byte opens a list ('l') or else a dictionary, both closed by 'e', which
		// is skipped at the end.
		pos[0]++;
		if (c == 'l') {
			List<Object> l = new ArrayList<Object>();
			while (b[pos[0]] != 'e')
				l.add(bdecode(b, pos));
			pos[0]++;
			return l;
		}
		Map<String, Object> m = new HashMap<String, Object>();
		while (b[pos[0]] != 'e') {
			// Dictionary keys are decoded as strings; values may be of any kind.
			String k = (String) bdecode(b, pos);
			m.put(k, bdecode(b, pos));
		}
		pos[0]++;
		return m;
	}

	@Override
	protected String resultKey(FactScrapeProbeResult result) {
		// The tracker URL is the key that proccessResult hands on with this result.
		return result.tracker;
	}
}
