// Stand-in for the host's network-monitor plug-in.
package com.azureus.plugins.aznetmon.main;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gudy.azureus2.plugins.PluginInterface;

/**
 * Reads the system's TCP counters (opens, failures, resets, established) from `netstat -s`, or on
 * Linux from /proc/net/snmp when netstat gives nothing.
 */
public class RSTPacketCountPerformer {
	private static final Pattern NUMBER = Pattern.compile("\\d+");
	/** The plug-in interface is not needed to read the counters; null is fine. */
	public RSTPacketCountPerformer(PluginInterface pi) {
	}

	public RSTPacketStats.RSTPacketData getData(String platform) {
		String[] cmd;
		if ("windows".equals(platform)) cmd = new String[] { "cmd.exe", "/C", "netstat -s -p tcp" };
		else if ("OSX".equals(platform)) cmd = new String[] { "/usr/sbin/netstat", "-s", "-p", "tcp" };
		else cmd = new String[] { "netstat", "-s" };
		RSTPacketStats.RSTPacketData d = new RSTPacketStats.RSTPacketData();
		try {
			RuntimeExec re = new RuntimeExec(cmd);
			re.exec();
			parse(re.getStdOut(), d);
			re.destroy();
		} catch (Exception e) {
		}
		if (d.nActiveOpens == -1 && "linux".equals(platform)) parseSnmp(d);
		return d;
	}

	/** Linux/OS X lines start with the number, Windows lines end with "= number". */
	static void parse(String out, RSTPacketStats.RSTPacketData d) {
		for (String line : out.split("\n")) {
			String l = line.trim().toLowerCase();
			Matcher m = NUMBER.matcher(l);
			if (!m.find()) continue;
			int n = (int) Long.parseLong(m.group());
			if (d.nActiveOpens == -1 && (l.contains("active connection openings") || l.startsWith("active opens") || l.endsWith(" connection requests")))
				d.nActiveOpens = n;
			else if (d.nPassiveOpens == -1 && (l.contains("passive connection openings") || l.startsWith("passive opens") || l.endsWith(" connection accepts")))
				d.nPassiveOpens = n;
			else if (d.nFailedConnAttempt == -1 && (l.contains("failed connection attempts") || l.endsWith(" bad connection attempts")))
				d.nFailedConnAttempt = n;
			else if (d.nConnReset == -1 && (l.contains("connection resets received") || l.startsWith("reset connections")))
				d.nConnReset = n;
			else if (d.nCurrentOpen == -1 && (l.contains("connections established") || l.startsWith("current connections")))
				d.nCurrentOpen = n;
		}
	}

	/** The "Tcp:" header line names the columns of the "Tcp:" value line after it. */
	public static void parseSnmp(RSTPacketStats.RSTPacketData d) {
		try {
			List<String> lines = Files.readAllLines(Paths.get("/proc/net/snmp"));
			for (int i = 0; i + 1 < lines.size(); i++) {
				if (!lines.get(i).startsWith("Tcp:") || !lines.get(i + 1).startsWith("Tcp:")) continue;
				String[] k = lines.get(i).split("\\s+"), v = lines.get(i + 1).split("\\s+");
				for (int j = 1; j < k.length && j < v.length; j++) {
					int n = (int) Long.parseLong(v[j]);
					if (k[j].equals("ActiveOpens")) d.nActiveOpens = n;
					else if (k[j].equals("PassiveOpens")) d.nPassiveOpens = n;
					else if (k[j].equals("AttemptFails")) d.nFailedConnAttempt = n;
					else if (k[j].equals("EstabResets")) d.nConnReset = n;
					else if (k[j].equals("CurrEstab")) d.nCurrentOpen = n;
				}
				return;
			}
		} catch (Exception e) {
		}
	}
}
