// Stand-in for the host's SWT UI: each added view opens in its own window.
package standin.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.gudy.azureus2.ui.swt.plugins.UISWTInstance;
import org.gudy.azureus2.ui.swt.plugins.UISWTViewEvent;
import org.gudy.azureus2.ui.swt.plugins.UISWTViewEventListener;

public class SWTInstance implements UISWTInstance {
	/** Period of TYPE_REFRESH events, in ms. */
	public static final int REFRESH_MS = 1000;

	private final Display display;
	private final Map<String, Shell> views = new ConcurrentHashMap<>();
	private volatile boolean opened;

	public SWTInstance(Display display) { this.display = display; }

	/** True once a view was opened and all views are closed again. */
	public boolean allClosed() { return opened && views.isEmpty(); }

	public void addView(String parentViewID, String viewID, UISWTViewEventListener l) {
		onDisplay(() -> open(parentViewID + "/" + viewID, viewID, l));
	}

	public void removeViews(String parentViewID, String viewID) {
		onDisplay(() -> {
			Shell s = views.get(parentViewID + "/" + viewID);
			if (s != null && !s.isDisposed()) s.dispose();
		});
	}

	/** Closes every view. */
	public void closeAll() {
		onDisplay(() -> {
			for (Shell s : views.values()) if (!s.isDisposed()) s.dispose();
		});
	}

	private void open(String key, String title, UISWTViewEventListener l) {
		// TYPE_CREATE here carries null data, whereas Azureus passes the view itself; as in
		// Azureus, a listener that answers false gets no window.
		if (views.containsKey(key) || !l.eventOccurred(new UISWTViewEvent(UISWTViewEvent.TYPE_CREATE, null))) return;
		Shell shell = new Shell(display);
		shell.setText(title);
		shell.setLayout(new FillLayout());
		shell.setSize(1024, 768);
		Composite c = new Composite(shell, SWT.NONE);
		c.setLayout(new FillLayout());
		views.put(key, shell);
		opened = true;
		shell.addDisposeListener(e -> {
			views.remove(key);
			l.eventOccurred(new UISWTViewEvent(UISWTViewEvent.TYPE_DESTROY, null));
		});
		l.eventOccurred(new UISWTViewEvent(UISWTViewEvent.TYPE_INITIALIZE, c));
		shell.layout();
		shell.open();
		display.timerExec(REFRESH_MS, new Runnable() {
			public void run() {
				if (shell.isDisposed()) return;
				l.eventOccurred(new UISWTViewEvent(UISWTViewEvent.TYPE_REFRESH, null));
				display.timerExec(REFRESH_MS, this);
			}
		});
	}

	private void onDisplay(Runnable r) {
		if (display.isDisposed()) return;
		if (Display.getCurrent() == display) r.run();
		else display.asyncExec(r);
	}
}
