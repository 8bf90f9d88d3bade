// Stand-in for the host's network-monitor plug-in.
package com.azureus.plugins.aznetmon.main;

import java.io.InputStream;

/**
 * Runs one command and collects its standard output and error in the background.
 */
public class RuntimeExec {
	private final String[] cmd;
	private Process process;
	private final StringBuffer out = new StringBuffer();
	private final StringBuffer err = new StringBuffer();
	private Thread outReader, errReader;

	public RuntimeExec(String[] cmd) {
		this.cmd = cmd;
	}

	public void exec() throws Exception {
		process = Runtime.getRuntime().exec(cmd);
		outReader = collect(process.getInputStream(), out);
		errReader = collect(process.getErrorStream(), err);
	}

	private static Thread collect(final InputStream in, final StringBuffer sb) {
		Thread t = new Thread("RuntimeExec reader") {
			public void run() {
				byte[] buf = new byte[4096];
				try {
					for (int n; (n = in.read(buf)) != -1;)
						sb.append(new String(buf, 0, n));
				} catch (Exception e) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** Waits up to 5 s for the stream to end, then returns what was read. */
	private static String read(Thread t, StringBuffer sb) {
		try {
			if (t != null) t.join(5000);
		} catch (InterruptedException e) {
		}
		return sb.toString();
	}

	public String getStdOut() {
		return read(outReader, out);
	}

	public String getStdErr() {
		return read(errReader, err);
	}

	public void destroy() {
		if (process != null) process.destroy();
	}
}
