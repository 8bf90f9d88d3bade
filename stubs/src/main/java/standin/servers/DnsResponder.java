// Stands in for a DNS server: answers A, PTR and TXT queries on loopback UDP from a map it is given.
package standin.servers;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

/**
 * Stands in for a DNS server: a UDP responder on loopback that answers A queries from the map it
 * is given (name without trailing dot, case-insensitive, to dotted IPv4); PTR and TXT queries get the
 * mapped value as host name or text; unknown names get NXDOMAIN.
 */
public class DnsResponder implements Closeable {
	private final DatagramSocket socket;
	private final Map<String, String> names;

	public DnsResponder(int port, Map<String, String> names) throws IOException {
		this.socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		this.names = names;
		Thread t = new Thread(this::serve, "DnsResponder");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void close() {
		socket.close();
	}

	private void serve() {
		byte[] buf = new byte[512];
		while (!socket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				Message q = new Message(java.util.Arrays.copyOf(p.getData(), p.getLength()));
				Record question = q.getQuestion();
				Message r = new Message(q.getHeader().getID());
				r.getHeader().setFlag(Flags.QR);
				r.getHeader().setFlag(Flags.RA);
				if (q.getHeader().getFlag(Flags.RD))
					r.getHeader().setFlag(Flags.RD);
				r.addRecord(question, Section.QUESTION);
				String name = question.getName().toString(true).toLowerCase();
				String ip = null;
				for (Map.Entry<String, String> e : names.entrySet())
					if (e.getKey().toLowerCase().equals(name))
						ip = e.getValue();
				if (question.getType() == Type.A && ip != null)
					r.addRecord(new ARecord(question.getName(), DClass.IN, 60, InetAddress.getByName(ip)), Section.ANSWER);
				else if (question.getType() == Type.PTR && ip != null)
					r.addRecord(new PTRRecord(question.getName(), DClass.IN, 60, Name.fromString(ip, Name.root)), Section.ANSWER);
				else if (question.getType() == Type.TXT && ip != null)
					r.addRecord(new TXTRecord(question.getName(), DClass.IN, 60, ip), Section.ANSWER);
				else if (ip == null)
					r.getHeader().setRcode(Rcode.NXDOMAIN);
				byte[] out = r.toWire(512);
				socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
			} catch (IOException e) {
				// a malformed query is dropped; a closed socket ends the loop
			}
		}
	}
}
