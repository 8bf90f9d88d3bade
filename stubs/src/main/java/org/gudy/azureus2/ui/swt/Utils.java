// Stand-in for the host's plug-in API.
package org.gudy.azureus2.ui.swt;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;

public class Utils {
	/** A browser widget in c, or null when none can be made here. */
	public static Browser createSafeBrowser(Composite c, int style) {
		try {
			return new Browser(c, style);
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	/** Opens url with the desktop's program for it, or only logs it when there is none. */
	public static void launch(String url) {
		boolean done = false;
		try {
			done = Program.launch(url);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		if (!done) System.out.println("Utils.launch: " + url);
	}
}
