/*
 * Samples the byte counters of one network interface by running the platform's counter command,
 * parsing its text output, and storing each sample in the shared NetstatBWStats history. A UT
 * timer from the plugin interface calls perform, either repeatedly (loop) or once (runOnce), and
 * perform hands off to update. update either draws a sample from the interference simulator or
 * runs runNetstat. In the second case parseOutput picks a parser by platform, calculates the new
 * sample against the latest stored one, and adds it. getData runs the same command and computes a
 * sample without storing it, and stop tears down the timer and any command process.
 */
package edu.melvatix.dasu.netstat;

import com.azureus.plugins.aznetmon.main.RuntimeExec;

import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.netstat.NetstatBWStats.NetstatBWData;
import edu.melvatix.dasu.util.Util;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.gudy.azureus2.plugins.utils.UTTimer;
import org.gudy.azureus2.plugins.utils.UTTimerEvent;
import org.gudy.azureus2.plugins.utils.UTTimerEventPerformer;

@SuppressWarnings("unused")
public class NetstatBanwidthPerformer implements UTTimerEventPerformer {
	private static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
	/**
	 * Set by loop or runOnce and destroyed by cancelTimer.
	 */
	public UTTimer timer = null;
	/**
	 * The last event delivered to perform, kept so cancelTimer can cancel it.
	 */
	UTTimerEvent timerEvent = null;
	/**
	 * The most recent command process, destroyed right after its output is read and again by stop.
	 */
	RuntimeExec re = null;
	/**
	 * Read from Main at construction and compared against "windows", "OSX" and "linux" to choose
	 * both the command and the parser.
	 */
	public String platform;
	/**
	 * Passed to ifconfig on Linux and searched for in netstat rows on OSX; the Windows command
	 * does not use it.
	 */
	private String eth;
	private String name;
	public NetstatBanwidthPerformer(String eth, String name) {
		this.eth = eth;
		this.platform = Main.getPlatform();
		this.name = name;
	}
	
	/**
	 * Each call builds a fresh timer and schedules perform every interval milliseconds on it.
	 */
	public void loop(long interval) {
		this.timer = Main.getPluginInterface().getUtilities().createTimer(this.name, true);
		this.timer.addPeriodicEvent(interval, this);
	}
	
	// runs just once after 'interval' milliseconds
	// use this when you need the benefit of rate sampling w/o looping
	public void runOnce(long interval) {
		this.timer = Main.getPluginInterface().getUtilities().createTimer(this.name, true);
		// addEvent takes an absolute time, so the delay is added to the current clock.
		this.timer.addEvent(Util.currentTimeMillis() + interval, this);
	}
	
	/**
	 * Either step is skipped while its field is still null, that is, before a timer was created or
	 * an event was delivered.
	 */
	public void cancelTimer() {
		LOGGER.info("Cancelling timeEvent!");
		if (this.timer != null) {
			this.timer.destroy();
		}
		if (this.timerEvent != null) {
			this.timerEvent.cancel();
		}
	}
	
	public void perform(UTTimerEvent timerEvent) {
		// Stored before updating, so cancelTimer can reach the event that is currently firing.
		this.timerEvent = timerEvent;
		
		LOGGER.finer("NETSTAT: BANDWIDTHPERF PERFORM!: "+timerEvent.toString());
		
		update();
	}
	
	public void update() {
		// Simulated samples are used only when a plugin interface exists and the simulation flag
		// is set; otherwise the real command runs.
		if (Main.getPluginInterface() != null && DasuManager.USE_SIMULATION_V2) {
			System.out.println("NetstatBWData: USE SIMULATION!*** from update(): ");
			NetstatBWData pktData = (NetstatBWData)DasuManager.interferenceSimulator.iterGetStat(NetstatBWData.class);
			System.out.println("NetstatBWData: USE SIMULATION!**** from update(): pktData1 "+pktData);
			// A simulated sample whose timeRecorded equals that of the latest stored sample is
			// skipped, so repeated draws of one sample do not enter the history twice; with an
			// empty history the first non-null sample is always added.
			if ((pktData != null) && 
					((NetstatBWStats.getInstance().getMostRecent()==null) || (NetstatBWStats.getInstance().getMostRecent().timeRecorded != pktData.timeRecorded)) ) {
				System.out.println("NetstatBWData: USE SIMULATION!*** from update(): pktData2: "+pktData.timeRecorded);
				// calculate receives null when the history is still empty.
				pktData.calculate(NetstatBWStats.getInstance().getMostRecent());
				NetstatBWStats.getInstance().add(pktData);
			}
			return;
		}

		// Slot 0 holds stdout, which stays null if runNetstat failed before reading output, so
		// nothing is parsed or stored in that case.
		Object[] res = runNetstat();
		String output = (String) res[0];
		if (output != null) {
			parseOutput(output);	
		}
	}

	private Object[] runNetstat() {
		// Slots: 0 is stdout, 1 is stderr, 2 is the exception caught while running the command.
		Object[] toReturn = new Object[3];

		try {
			String[] cmd = new String[3];
			// determine netstat cmd
			if (platform.equals("windows")) {
				cmd = new String[3];
				cmd[0] = "cmd.exe";
				cmd[1] = "/C";
				cmd[2] = "netstat -e";
			} else if (platform.equals("OSX")) {
				cmd = new String[2];
				cmd[0] = "/usr/sbin/netstat"; //NOT SURE ABOUT 64-BIT
				cmd[1] = "-ib"; // Mac
			} else if (platform.equals("linux")) {
				cmd = new String[2];
				cmd[0] = "/sbin/ifconfig"; // probably some  linux has it in /sbin
				cmd[1] = eth; 
			}
			re = new RuntimeExec(cmd);
			re.exec();	
			// Output is read one second after the command starts, with no other wait for the
			// process to finish.
			try {
				Thread.sleep(1000);
			} catch (Exception e) {}
			
			toReturn[0] = re.getStdOut();
			toReturn[1] = re.getStdErr();
			re.destroy();
			
			LOGGER.info("NETSTAT: interface: "+ eth);
			LOGGER.info("NETSTAT: platform: "+ platform);
			LOGGER.info("NETSTAT: cmd: "+ Arrays.asList(cmd));
			LOGGER.info("NETSTAT: err: "+ toReturn[1]);
			LOGGER.info("NETSTAT: output: "+ toReturn[0]);
		} catch (Exception e) {
			LOGGER.severe(e.toString());
			toReturn[2] = e;
		}
		return toReturn;
	}
	
	/**
	 * Returns null in simulation mode or when no stdout was captured; the sample is calculated
	 * against the latest stored one but is not added to the history.
	 */
	public NetstatBWData getData(String platform) {
		if (DasuManager.USE_SIMULATION_V2) {
			return null;
		}
		Object[] res = runNetstat();

		if (res[0] != null) { // normal exit
			return getParsedOutput((String) res[0]);
		} else {
			return null;
		}
	}

	/**
	 * Any platform other than OSX and windows is parsed as Linux ifconfig output here, while
	 * getParsedOutput sends such platforms to the Windows parser.
	 */
	void parseOutput(String output) {
		final String[] lines = output.split("\n"); // split into lines
		if (lines.length > 0) {  
			NetstatBWData bwData;
			if (platform.equals("OSX")) {
				bwData = parseOSX(lines);
			} else if (platform.equals("windows")) {
				bwData = parse(lines);
			} else { 
				bwData = parseLinux(lines);
			}

			NetstatBWStats stats = NetstatBWStats.getInstance();

			// calculate is given the history's latest sample before this one is added.
			bwData.calculate(stats.getMostRecent());

			stats.add(bwData);
		}
	}

	NetstatBWData getParsedOutput(String output) {
		final String[] lines = output.split("\n"); // split into lines
		if (lines.length > 0) {  
			NetstatBWData bwData;
			if (platform.equals("OSX")) {
				bwData = parseOSX(lines);
			} else if (platform.equals("linux")) {
				bwData = parseLinux(lines);
			}else { 
				bwData = parse(lines);			
			}

			NetstatBWStats stats = NetstatBWStats.getInstance();

			bwData.calculate(stats.getMostRecent());

			return bwData;
		}

		return null;
	}

	/**
	 * On a line containing "Bytes", after collapsing whitespace, token 1 is taken as received and
	 * token 2 as sent, e.g. "Bytes   12345   6789" gives 12345 and 6789; if several lines match,
	 * the last one wins.
	 */
	NetstatBWData parse(String[] lines) {
		final NetstatBWData bwData = new NetstatBWData();

		for (int i=0; i<lines.length; i++) {  // Windows
			if (lines[i].contains("Bytes")) {
				lines[i] = lines[i].replaceAll("\\s+", " ");   // replace consecutive spaces with one space
				String[] value = lines[i].split(" ");        
				if (value.length>=2) {
					LOGGER.finer(lines[i]);
					bwData.bytesReceived = Long.parseLong(value[1]);
					bwData.bytesSent = Long.parseLong(value[2]);  
					LOGGER.fine("bytesReceived: "+ bwData.bytesReceived + " bytesSent: "+ bwData.bytesSent);
				}
			}
		}
		return bwData;
	}

	NetstatBWData parseOSX(String[] lines) {
		final NetstatBWData bwData = new NetstatBWData();

		for (int i=0; i<lines.length; i++) {  // OSX
			// A row must contain "Link", a "<" and the interface name; after collapsing
			// whitespace, tokens 6 and 9 are parsed as received and sent bytes.
			if (lines[i].contains("Link") && lines[i].contains("<")  && lines[i].contains(eth)) {
				lines[i] = lines[i].replaceAll("\\s+", " ");
				String[] value = lines[i].split(" ");

				if (value.length>=2) {
					bwData.bytesReceived = Long.parseLong(value[6]);
					bwData.bytesSent = Long.parseLong(value[9]);
				}
			}
		}
		return bwData;
	}

	NetstatBWData parseLinux(String[] lines) {
		final NetstatBWData bwData = new NetstatBWData();

		for (int i=0; i<lines.length; i++) {  // LINUX
			LOGGER.finer(lines[i]);
			if (lines[i].contains("RX bytes")) {
				lines[i] = lines[i].replaceAll("\\s+", " ");  // replace consecutive spaces with one space
				String[] value = lines[i].split(" ");

				if (value.length>=2) {
					// line looks like "RX bytes:<b1> (<c1>) TX bytes:<b2> (<c2>)";
					// the byte counts follow the ':' in tokens 2 and 6
					String[] subvalue = value[2].split(":");
					// The indexes count the empty token that split yields for the line's leading
					// indentation, e.g. "   RX bytes:500 (500.0 B)  TX bytes:700 (700.0 B)"
					// becomes ["", "RX", "bytes:500", "(500.0", "B)", "TX", "bytes:700", ...],
					// giving 500 received and 700 sent.
					bwData.bytesReceived = Long.parseLong(subvalue[1]);
					subvalue = value[6].split(":");
					bwData.bytesSent = Long.parseLong(subvalue[1]);
				}
			} else if (lines[i].contains("X packets") && lines[i].contains(" bytes ")) {
				// net-tools 2.x prints "RX packets <n>  bytes <b> (...)" and the same for TX
				String[] value = lines[i].trim().split("\\s+");
				// Both RX and TX lines match "X packets", so token 0 decides which counter token 4
				// fills, e.g. "RX packets 10  bytes 2048 (2.0 KB)" sets received to 2048.
				if (value[0].equals("RX")) bwData.bytesReceived = Long.parseLong(value[4]);
				if (value[0].equals("TX")) bwData.bytesSent = Long.parseLong(value[4]);
			}
		} 
		return bwData;
	}

	/**
	 * Returns an empty array for null; each element is cast to Integer and unboxed, so any other
	 * element type throws ClassCastException.
	 */
	int[] toIntArray(List l) {
		if (l==null) return new int[0];
		int size = l.size();
		int[] retVal = new int[size];
		for (int i=0; i<size; i++) {
			retVal[i] = (Integer)l.get(i);
		}
		return retVal;
	}

	/**
	 * True only when both counters are -1; a single -1 still counts as a result.
	 */
	boolean isResultEmpty(NetstatBWData bwData) {
		if ((bwData.bytesReceived == -1) && (bwData.bytesSent == -1))
			return true;

		return false;
	}

	/**
	 * Stops scheduling first, then destroys the last command process if one was ever started.
	 */
	public void stop(){
		LOGGER.info("STOP: stopping NetstatBandwidthPerformer...");
		cancelTimer();    // Stop timer
		if (re != null) {
			re.destroy();
		}
	}
	
	/**
	 * Manual check: samples the interface named by the first argument (default en1) twice, five seconds apart, and prints the stored
	 * received byte count.
	 */
	public static void main(String[] a) {
		String eth = a.length > 0 ? a[0] : "en1";
		NetstatBanwidthPerformer bwperf = 
			new NetstatBanwidthPerformer(eth, "Test");
		
		// perform only stores and logs the event, so a no-op cancel is enough for a manual run.
		UTTimerEvent empty = new UTTimerEvent() {
			@Override
			public void cancel() {  }	
		};
		bwperf.perform(empty);
		
		try { Thread.sleep(5000); } catch (Exception e) {  }
		
		// This sample is calculated against the one stored five seconds earlier.
		bwperf.perform(empty);
		
		System.out.println(NetstatBWStats.getInstance().getMostRecent().bytesReceived);
	}
}
