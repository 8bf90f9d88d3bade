// Stand-in for a LAN router's UPnP Internet gateway device (SSDP answer, description, WAN counters over SOAP).
package standin.servers;

import com.azureus.plugins.aznetmon.main.RSTPacketCountPerformer;
import com.azureus.plugins.aznetmon.main.RSTPacketStats;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Answers M-SEARCH on a unicast UDP port and serves the device description and the
 * WANCommonInterfaceConfig/WANIPConnection actions on HTTP. The WAN counters are this machine's
 * counters of interface `iface` (/proc/net/dev), the active connections its established TCP
 * connections (/proc/net/snmp), the uptime the seconds since start().
 * Run: java standin.servers.IgdRouter [iface] [ssdpPort]; point the plug-in at it with
 * -Ddasu.upnp.ssdp=127.0.0.1:ssdpPort.
 */
public class IgdRouter {
	private final String iface;
	private LoopbackUdpResponder ssdp;
	private HttpServer http;
	private long started;

	public IgdRouter(String iface) {
		this.iface = iface;
	}

	/** Starts on loopback; ssdpPort 0 picks a free port (see getSsdpPort). */
	public void start(int ssdpPort) throws Exception {
		InetAddress lo = InetAddress.getLoopbackAddress();
		started = System.currentTimeMillis();
		http = HttpServer.create(new InetSocketAddress(lo, 0), 10);
		http.createContext("/", this::handle);
		http.start();
		ssdp = new LoopbackUdpResponder(ssdpPort) {
			@Override
			byte[] answer(DatagramPacket p) {
				return answerSearch(new String(p.getData(), 0, p.getLength()));
			}
		};
		ssdp.start("IgdRouter SSDP");
	}

	public int getSsdpPort() {
		return ssdp.getPort();
	}

	public void stop() {
		ssdp.close();
		http.stop(0);
	}

	/** The SSDP answer to an M-SEARCH for the gateway (or for all), else null. */
	private byte[] answerSearch(String req) {
		if (!req.startsWith("M-SEARCH") || !(req.contains("InternetGatewayDevice") || req.contains("ssdp:all"))) return null;
		return ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=120\r\nST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n"
				+ "USN: uuid:igd-stand-in::urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\nEXT:\r\n"
				+ "LOCATION: http://127.0.0.1:" + http.getAddress().getPort() + "/desc.xml\r\n\r\n").getBytes();
	}

	private static String service(String type, String path) {
		return "<service><serviceType>urn:schemas-upnp-org:service:" + type + ":1</serviceType><serviceId>urn:upnp-org:serviceId:"
				+ type + "1</serviceId><controlURL>" + path + "</controlURL><eventSubURL>/evt</eventSubURL><SCPDURL>/scpd.xml</SCPDURL></service>";
	}

	private void handle(HttpExchange ex) throws java.io.IOException {
		String path = ex.getRequestURI().getPath();
		String body;
		int code = 200;
		if (path.equals("/desc.xml")) {
			body = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
					+ "<deviceType>urn:schemas-upnp-org:device:InternetGatewayDevice:1</deviceType><friendlyName>IGD stand-in</friendlyName>"
					+ "<deviceList><device><deviceType>urn:schemas-upnp-org:device:WANDevice:1</deviceType><serviceList>"
					+ service("WANCommonInterfaceConfig", "/ctl/common") + "</serviceList><deviceList><device>"
					+ "<deviceType>urn:schemas-upnp-org:device:WANConnectionDevice:1</deviceType><serviceList>"
					+ service("WANIPConnection", "/ctl/ip") + "</serviceList></device></deviceList></device></deviceList></device></root>";
		} else {
			String req = new String(ex.getRequestBody().readAllBytes());
			String action = String.valueOf(ex.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
			action = action.substring(action.indexOf('#') + 1);
			String ns = req.replaceAll("(?s).*xmlns:u=\"([^\"]*)\".*", "$1");
			String out = answer(action, req);
			if (out == null) {
				code = 500;
				// This fault has no detail element with a UPnPError errorCode, unlike the faults
				// of a real UPnP device.
				body = envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring></s:Fault>");
			} else
				body = envelope("<u:" + action + "Response xmlns:u=\"" + ns + "\">" + out + "</u:" + action + "Response>");
		}
		StandInServer.reply(ex, code, "text/xml; charset=\"utf-8\"", body.getBytes("UTF-8"));
		ex.close();
	}

	private static String envelope(String inner) {
		return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + inner + "</s:Body></s:Envelope>";
	}

	/** The answer's argument elements, or null for an unknown action. */
	private String answer(String action, String req) throws java.io.IOException {
		long[] dev = devCounters();
		switch (action) {
		// These counters go out as full 64-bit values; a router's version 1 byte and packet
		// counters are 32-bit (ui4) and wrap at 4294967295.
		case "GetTotalBytesSent": return "<NewTotalBytesSent>" + dev[8] + "</NewTotalBytesSent>";
		case "GetTotalBytesReceived": return "<NewTotalBytesReceived>" + dev[0] + "</NewTotalBytesReceived>";
		case "GetTotalPacketsSent": return "<NewTotalPacketsSent>" + dev[9] + "</NewTotalPacketsSent>";
		case "GetTotalPacketsReceived": return "<NewTotalPacketsReceived>" + dev[1] + "</NewTotalPacketsReceived>";
		case "GetStatusInfo": return "<NewConnectionStatus>Connected</NewConnectionStatus><NewLastConnectionError>ERROR_NONE</NewLastConnectionError><NewUptime>"
				+ (System.currentTimeMillis() - started) / 1000 + "</NewUptime>";
		case "QueryStateVariable":
			return req.contains("NumberOfActiveConnections") ? "<return>" + establishedTcp() + "</return>" : null;
		default: return null;
		}
	}

	/** The 16 counters of iface in /proc/net/dev (0 rx bytes, 1 rx packets, 8 tx bytes, 9 tx packets). */
	private long[] devCounters() throws java.io.IOException {
		long[] ret = new long[16];
		for (String line : Files.readAllLines(Paths.get("/proc/net/dev"))) {
			String[] kv = line.trim().split(":", 2);
			if (kv.length == 2 && kv[0].trim().equals(iface)) {
				String[] v = kv[1].trim().split("\\s+");
				for (int i = 0; i < ret.length && i < v.length; i++) ret[i] = Long.parseLong(v[i]);
			}
		}
		return ret;
	}

	/** CurrEstab of /proc/net/snmp, -1 if not found. */
	private static long establishedTcp() {
		RSTPacketStats.RSTPacketData d = new RSTPacketStats.RSTPacketData();
		RSTPacketCountPerformer.parseSnmp(d);
		return d.nCurrentOpen;
	}

	public static void main(String[] args) throws Exception {
		IgdRouter r = new IgdRouter(args.length > 0 ? args[0] : "eth0");
		r.start(args.length > 1 ? Integer.parseInt(args[1]) : 1900);
		System.out.println("IGD stand-in: SSDP on 127.0.0.1:" + r.getSsdpPort());
		Thread.currentThread().join();
	}
}
