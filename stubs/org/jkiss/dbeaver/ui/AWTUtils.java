/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.ui;

import org.eclipse.swt.graphics.Color;

public class AWTUtils {
    public static java.awt.Color makeAWTColor(Color color) {
        return new java.awt.Color(color.getRed(), color.getGreen(), color.getBlue());
    }
}
