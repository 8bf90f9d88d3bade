package edu.melvatix.dasu.asn;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.util.Util;

import java.net.InetAddress;
import java.util.logging.Logger;

import org.xbill.DNS.Record;
import org.xbill.DNS.TXTRecord;

/**
 * Finds the AS and country of the public address with a DNS TXT query to an IP-to-ASN zone
 * (system property dasu.asn.zone, default origin.asn.cymru.com), whose answer reads
 * "AS | prefix | CC | registry | date". The DNS server is Util's (dasu.dns.server). The lookup is
 * synchronous; the info is never null and holds "" when nothing is known.
 */
public class NetworkAdminASNLookupImpl {
	private static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
	private static NetworkAdminASNLookupImpl self = null;

	private InetAddress address = null;
	private ASNInfo info = new ASNInfo("", "");

	public static synchronized NetworkAdminASNLookupImpl getInstance() {
		if (self == null)
			self = new NetworkAdminASNLookupImpl();
		return self;
	}

	public synchronized void setAddress(InetAddress addr) {
		// A null or unchanged address keeps the current info, so repeated calls with one address
		// cost no query.
		if (addr == null || addr.equals(address))
			return;
		address = addr;
		// The DNS query runs while this object's lock is held, so getASNInfo waits until it
		// finishes.
		info = lookup(addr);
		LOGGER.info("CONFIG: ASN of " + addr.getHostAddress() + ": " + info);
	}

	public synchronized ASNInfo getASNInfo() {
		return info;
	}

	private static ASNInfo lookup(InetAddress addr) {
		byte[] b = addr.getAddress();
		// Only IPv4 addresses are looked up. The address is recorded before this runs, so an IPv6
		// address, a disabled lookup or a failure is not retried until the address changes.
		if (b.length != 4 || !DasuConfiguration.getInstance().isDoAnaLookup())
			return new ASNInfo("", "");
		try {
			String name = (b[3] & 0xff) + "." + (b[2] & 0xff) + "." + (b[1] & 0xff) + "."
					+ (b[0] & 0xff) + "." + System.getProperty("dasu.asn.zone", "origin.asn.cymru.com") + ".";
			Record[] records = Util.doLookup(new String[] { name, "TXT" });
			if (records != null && records.length > 0) {
				String[] f = ((TXTRecord) records[0]).getStrings().get(0).toString().split("\\|");
				return new ASNInfo(f[0].trim().split("\\s+")[0], f.length > 2 ? f[2].trim() : "");
			}
		} catch (Exception e) {
			LOGGER.info("CONFIG: ASN lookup failed: " + e);
		}
		return new ASNInfo("", "");
	}
}
