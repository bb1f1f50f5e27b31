/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public class UIStyles {
    public static Color getDefaultTextBackground() {
        return Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
    }

    public static Color getDefaultTextForeground() {
        return Display.getDefault().getSystemColor(SWT.COLOR_LIST_FOREGROUND);
    }

    public static Color getDefaultWidgetBackground() {
        return Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
    }

    public static boolean isDarkTheme() {
        return Display.isSystemDarkTheme();
    }

    public static boolean isDarkHighContrastTheme() {
        return isDarkTheme() && Display.getDefault().getHighContrast();
    }
}
