// Stand-in for the host's plug-in API.
package org.gudy.azureus2.ui.swt.plugins;

public class UISWTViewEvent {
	public static final int TYPE_CREATE = 0;
	public static final int TYPE_DATASOURCE_CHANGED = 1;
	public static final int TYPE_INITIALIZE = 2;
	public static final int TYPE_FOCUSGAINED = 3;
	public static final int TYPE_FOCUSLOST = 4;
	public static final int TYPE_REFRESH = 5;
	public static final int TYPE_LANGUAGEUPDATE = 6;
	public static final int TYPE_DESTROY = 7;
	public static final int TYPE_CLOSE = 8;

	private final int type;
	private final Object data;

	public UISWTViewEvent(int type, Object data) { this.type = type; this.data = data; }

	public int getType() { return type; }
	public Object getData() { return data; }
}
