// Stand-in for the host's API: the host's core, running from its creation (the stand-in has nothing to start).
package com.aelitis.azureus.core.impl;

import org.gudy.azureus2.core3.global.GlobalManager;

import com.aelitis.azureus.core.AzureusCore;

public class AzureusCoreImpl implements AzureusCore {
	private static final AzureusCoreImpl singleton = new AzureusCoreImpl();

	/** With no download engine in the stand-in, no swarm moves data. */
	private final GlobalManager globalManager = () -> (downloading, seeding) -> 0L;

	public static AzureusCore getSingleton() {
		return singleton;
	}

	@Override
	public GlobalManager getGlobalManager() {
		return globalManager;
	}

	@Override
	public boolean isStarted() {
		return true;
	}
}
