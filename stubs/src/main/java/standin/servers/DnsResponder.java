// Stands in for a DNS server: answers A, PTR and TXT queries on loopback UDP from a map it is given.
package standin.servers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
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
public class DnsResponder extends LoopbackUdpResponder {
	private final Map<String, String> names;

	public DnsResponder(int port, Map<String, String> names) throws IOException {
		super(port);
		this.names = names;
		start("DnsResponder");
	}

	/** A malformed query is dropped. */
	@Override
	byte[] answer(DatagramPacket p) throws IOException {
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
		return r.toWire(512);
	}
}
