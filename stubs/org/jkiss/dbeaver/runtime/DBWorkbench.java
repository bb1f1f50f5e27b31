/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.runtime;

import org.eclipse.swt.SWT;
import org.jkiss.dbeaver.ui.UIUtils;

public class DBWorkbench {
    private static final PlatformUI PLATFORM_UI = new PlatformUI();

    public static PlatformUI getPlatformUI() {
        return PLATFORM_UI;
    }

    public static class PlatformUI {
        public void showError(String title, String message, Throwable error) {
            String text = error == null ? message : message + "\n\n" + error.getMessage();
            UIUtils.showMessageBox(UIUtils.getActiveShell(), title, text, SWT.ICON_ERROR);
        }
    }
}
