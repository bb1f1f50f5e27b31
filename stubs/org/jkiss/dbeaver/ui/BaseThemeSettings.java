/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;

public class BaseThemeSettings {
    public static final BaseThemeSettings instance = new BaseThemeSettings();

    public final Color colorError;
    public final Font baseFont;

    private BaseThemeSettings() {
        Display display = Display.getDefault();
        colorError = display.getSystemColor(SWT.COLOR_RED);
        baseFont = display.getSystemFont();
    }
}
