// Stand-in for the host's API: the host's named thread, whose body is runSupport().
package org.gudy.azureus2.core3.util;

public abstract class AEThread extends Thread {
	public AEThread(String name) {
		super(name);
	}

	@Override
	public void run() {
		try {
			runSupport();
		} catch (Throwable e) {
			Debug.printStackTrace(e);
		}
	}

	public abstract void runSupport();
}
