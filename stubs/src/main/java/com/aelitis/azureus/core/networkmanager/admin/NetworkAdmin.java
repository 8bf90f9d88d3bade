// Stand-in for the host's API: the host's network administration.
package com.aelitis.azureus.core.networkmanager.admin;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class NetworkAdmin {
	private static final NetworkAdmin singleton = new NetworkAdmin();

	public static NetworkAdmin getSingleton() {
		return singleton;
	}

	/** The addresses the host's services bind to: the stand-in binds to all local addresses (the wildcard). */
	public InetAddress[] getMultiHomedServiceBindAddresses(boolean forNIO) {
		return new InetAddress[] { new InetSocketAddress(0).getAddress() };
	}
}
