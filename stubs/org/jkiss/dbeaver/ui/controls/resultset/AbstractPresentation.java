/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.controls.resultset;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.themes.ITheme;

public abstract class AbstractPresentation implements IResultSetPresentation {

    protected IResultSetController controller;

    @Override
    public void createPresentation(IResultSetController controller, Composite parent) {
        this.controller = controller;
    }

    public IResultSetController getController() {
        return controller;
    }

    /** The example host has no result set menu of its own to add to the control. */
    protected void registerContextMenu() {
    }

    /** The example host tracks no focus between presentations. */
    protected void trackPresentationControl() {
    }

    /** The example host runs no workbench, so there is no current workbench theme to pass. */
    protected void applyCurrentThemeSettings() {
        applyThemeSettings(null);
    }

    protected void applyThemeSettings(ITheme currentTheme) {
    }

    @Override
    public void scrollToRow(RowPosition position) {
    }

    @Override
    public ISelection getSelection() {
        return StructuredSelection.EMPTY;
    }

    @Override
    public void dispose() {
    }
}
