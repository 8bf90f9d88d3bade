// Stand-in for the host's torrent objects: name, size and piece size read from a .torrent file.
package standin.host;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;

import org.gudy.azureus2.plugins.torrent.Torrent;

public class HostTorrent implements Torrent {
	public String name;
	public long size, pieceSize;

	public HostTorrent(String name, long size, long pieceSize) { this.name = name; this.size = size; this.pieceSize = pieceSize; }

	public String getName() { return name; }
	public long getSize() { return size; }
	public long getPieceSize() { return pieceSize; }

	/** Reads the info dictionary of a bencoded .torrent file. */
	@SuppressWarnings("unchecked")
	public static HostTorrent parse(byte[] data) {
		Map<String, Object> info = (Map<String, Object>) ((Map<String, Object>) new Bencode(data).next()).get("info");
		long size = 0;
		if (info.get("length") != null) size = (Long) info.get("length");
		else for (Object f : (List<Object>) info.get("files")) size += (Long) ((Map<String, Object>) f).get("length");
		return new HostTorrent(new String((byte[]) info.get("name"), StandardCharsets.UTF_8), size, (Long) info.get("piece length"));
	}

	private static class Bencode {
		private final byte[] b;
		private int i;

		Bencode(byte[] b) { this.b = b; }

		Object next() {
			char c = (char) b[i];
			if (c == 'i') {
				int e = indexOf('e');
				long v = Long.parseLong(new String(b, i + 1, e - i - 1, StandardCharsets.US_ASCII));
				i = e + 1;
				return v;
			}
			if (c == 'l' || c == 'd') {
				i++;
				List<Object> l = new ArrayList<>();
				while (b[i] != 'e') l.add(next());
				i++;
				if (c == 'l') return l;
				Map<String, Object> m = new LinkedHashMap<>();
				for (int k = 0; k < l.size(); k += 2) m.put(new String((byte[]) l.get(k), StandardCharsets.UTF_8), l.get(k + 1));
				return m;
			}
			int colon = indexOf(':');
			int len = Integer.parseInt(new String(b, i, colon - i, StandardCharsets.US_ASCII));
			byte[] s = new byte[len];
			System.arraycopy(b, colon + 1, s, 0, len);
			i = colon + 1 + len;
			return s;
		}

		private int indexOf(char ch) {
			int j = i;
			while (b[j] != ch) j++;
			return j;
		}
	}
}
