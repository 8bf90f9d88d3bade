package edu.melvatix.dasu.upnp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the Internet gateway device (IGD) over SSDP and reads its WAN counters over SOAP. The
 * SSDP address is set by the system property dasu.upnp.ssdp (host:port, default
 * 239.255.255.250:1900).
 */
public class UPNPDeviceHandler {
	private static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
	private static final String WAN_COMMON = "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1";
	private static final String WAN_IP = "urn:schemas-upnp-org:service:WANIPConnection:1";
	private static final String CONTROL = "urn:schemas-upnp-org:control-1-0";
	private static final int TIMEOUT = 2000;
	/** Control URLs (WAN_COMMON, WAN_IP) of the device found per interface. */
	private static final Map<String, String[]> devices = Collections.synchronizedMap(new HashMap<String, String[]>());

	/**
	 * TotalBytesSent/Received, TotalPacketsSent/Received, NumberOfActiveConnections and Uptime as
	 * decimal strings (a key is left out when the device does not answer it), or null when no
	 * UPnP device answers on interface eth.
	 */
	public static HashMap<String, String> getUPNPDynamicInfo(String eth) throws Exception {
		String[] urls = devices.get(eth);
		HashMap<String, String> ret = new HashMap<String, String>();
		// a device kept from an earlier call is asked first; it is found again when a call to it fails
		if (urls != null && read(urls, ret))
			return ret;
		String location = discover(eth);
		if (location == null) return null;
		String desc = new String(http(location, null, null));
		urls = new String[] { controlUrl(location, desc, WAN_COMMON), controlUrl(location, desc, WAN_IP) };
		devices.put(eth, urls);
		// The failed read may have left partial readings from the stale device, so they are
		// cleared before the new device is asked.
		ret.clear();
		// The result of this read is ignored. A reading that fails on a newly found device is just
		// left out of ret.
		read(urls, ret);
		return ret;
	}

	/** Puts the readings into ret; false if a SOAP call failed. */
	private static boolean read(String[] urls, HashMap<String, String> ret) {
		boolean ok = true;
		if (urls[0] != null) {
			// Each counter uses the action Get<name> and the answer element New<name>, e.g.
			// GetTotalBytesSent answered in NewTotalBytesSent.
			for (String var : new String[] { "TotalBytesSent", "TotalBytesReceived", "TotalPacketsSent", "TotalPacketsReceived" })
				ok &= put(ret, var, urls[0], WAN_COMMON, "Get" + var, "", "New" + var);
			// This value is read through the generic QueryStateVariable action in the control
			// namespace, and its answer comes in an element named return.
			ok &= put(ret, "NumberOfActiveConnections", urls[0], CONTROL, "QueryStateVariable",
					"<u:varName>NumberOfActiveConnections</u:varName>", "return");
		}
		if (urls[1] != null)
			ok &= put(ret, "Uptime", urls[1], WAN_IP, "GetStatusInfo", "", "NewUptime");
		return ok;
	}

	/** Puts the answer of one SOAP call under key; false if the call failed. */
	private static boolean put(HashMap<String, String> map, String key, String url, String ns, String action, String args, String tag) {
		try {
			String val = soap(url, ns, action, args, tag);
			// A missing answer element is not a failure. The key is just left out.
			if (val != null) map.put(key, val.trim());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Sends an M-SEARCH for an IGD and returns the LOCATION of the first answer, or null. */
	static String discover(String eth) throws Exception {
		// The property must hold host:port. Without a colon, ssdp[1] throws.
		String[] ssdp = System.getProperty("dasu.upnp.ssdp", "239.255.255.250:1900").split(":");
		InetAddress addr = InetAddress.getByName(ssdp[0]);
		int port = Integer.parseInt(ssdp[1]);
		// MX: 2 asks devices to answer within 2 s, which fits inside the 2000 ms receive timeout.
		String req = "M-SEARCH * HTTP/1.1\r\nHOST: " + ssdp[0] + ":" + port + "\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\n"
				+ "ST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n\r\n";
		MulticastSocket s = new MulticastSocket();
		try {
			NetworkInterface ni = eth == null ? null : NetworkInterface.getByName(eth);
			// The interface is bound only for a multicast target. An unknown interface name gives
			// null here, and the default interface is used.
			if (ni != null && addr.isMulticastAddress()) s.setNetworkInterface(ni);
			s.setSoTimeout(TIMEOUT);
			s.send(new DatagramPacket(req.getBytes(), req.length(), addr, port));
			byte[] buf = new byte[2048];
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			// Only the first reply is read. Other replies are dropped when the socket closes, and
			// a datagram longer than 2048 bytes is cut off.
			s.receive(p);
			// The pattern is case-insensitive and multiline, so the header matches on any line
			// whatever its case.
			Matcher m = Pattern.compile("(?im)^LOCATION:\\s*(\\S+)").matcher(new String(buf, 0, p.getLength()));
			return m.find() ? m.group(1) : null;
		} catch (SocketTimeoutException e) {
			LOGGER.fine("UPNP: no device answered on " + eth);
			return null;
		} finally {
			s.close();
		}
	}

	/** The controlURL of the first service of that type in the description, made absolute. */
	static String controlUrl(String location, String desc, String serviceType) throws Exception {
		// The controlURL taken is the first one after this serviceType, so the search starts at
		// the service entry itself.
		int i = desc.indexOf("<serviceType>" + serviceType + "</serviceType>");
		if (i < 0) return null;
		Matcher m = Pattern.compile("<controlURL>\\s*(.*?)\\s*</controlURL>").matcher(desc);
		// A relative control URL is resolved against the description's location. A path starting
		// with / keeps the host and port of location and replaces its path.
		return m.find(i) ? new URL(new URL(location), m.group(1)).toString() : null;
	}

	/** Calls one SOAP action and returns the text of the named element of the answer, or null. */
	static String soap(String url, String ns, String action, String args, String tag) throws Exception {
		String body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\"" + ns
				+ "\">" + args + "</u:" + action + "></s:Body></s:Envelope>";
		// The answer element may carry any namespace prefix, and its text up to the next closing
		// tag is taken. SOAPAction is the quoted ns#action.
		Matcher m = Pattern.compile("<(?:\\w+:)?" + tag + ">(.*?)</").matcher(new String(http(url, "\"" + ns + "#" + action + "\"", body)));
		return m.find() ? m.group(1) : null;
	}

	private static byte[] http(String url, String soapAction, String body) throws Exception {
		// An HTTP error status makes getInputStream throw, so callers see a failed call rather
		// than an error body.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(TIMEOUT);
		c.setReadTimeout(TIMEOUT);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
			c.setRequestProperty("SOAPAction", soapAction);
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		InputStream in = c.getInputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;)
			bos.write(buf, 0, n);
		in.close();
		return bos.toByteArray();
	}
}
