// Stand-in for the host's plug-in API.
package org.gudy.azureus2.plugins.ui;

public interface UIInstance {
}
