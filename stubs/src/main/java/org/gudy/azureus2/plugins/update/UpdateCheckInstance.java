// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.update;

public class UpdateCheckInstance {
	public static final int UCI_INSTALL = 1;
	public static final int UCI_UPDATE = 2;
	public static final int UCI_UNINSTALL = 3;

	private final int type;

	public UpdateCheckInstance(int type) { this.type = type; }

	public int getType() { return type; }
}
