/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.editors;

import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPartSite;
import org.jkiss.dbeaver.ui.UIStyles;

public class TextEditorUtils {
    public static boolean isDarkThemeEnabled() {
        return UIStyles.isDarkTheme();
    }

    /** The example host has no editor site whose key bindings could be shared. */
    public static void enableHostEditorKeyBindingsSupport(IWorkbenchPartSite site, Control control) {
    }
}
