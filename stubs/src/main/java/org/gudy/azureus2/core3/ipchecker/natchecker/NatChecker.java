// Stand-in for the host's API: the host's port-reachability check, done on this machine instead of by a remote server.
package org.gudy.azureus2.core3.ipchecker.natchecker;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import com.aelitis.azureus.core.AzureusCore;

/**
 * Runs the check in the constructor: while nothing listens on the port, a test listener is opened on
 * it (as the host does), then a connection to the bind address (loopback for the wildcard) and port is
 * tried. Result: 1 reachable, 2 not reachable, 3 unable to test.
 */
public class NatChecker {
	private int result;
	private String additionalInfo;

	public NatChecker(AzureusCore core, InetAddress bind, int port, boolean http) {
		InetAddress target = bind == null || bind.isAnyLocalAddress() ? InetAddress.getLoopbackAddress() : bind;
		ServerSocket listener = null;
		try {
			if (port <= 0 || port > 65535) throw new IllegalArgumentException("invalid port " + port);
			listener = new ServerSocket();
			try {
				listener.bind(new InetSocketAddress(bind, port));
			} catch (IOException e) {
				listener.close();
				listener = null;
			}
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress(target, port), 5000);
				result = 1;
				additionalInfo = "connected to " + target.getHostAddress() + ":" + port + (listener != null ? " (test listener)" : "");
			}
		} catch (ConnectException | SocketTimeoutException e) {
			result = 2;
			additionalInfo = "connection to " + target.getHostAddress() + ":" + port + " failed: " + e.getMessage();
		} catch (Exception e) {
			result = 3;
			additionalInfo = e.toString();
		} finally {
			if (listener != null) try { listener.close(); } catch (IOException e) { }
		}
	}

	public int getResult() {
		return result;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}
}
