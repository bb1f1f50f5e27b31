/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.controls.resultset;

import java.util.Map;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;

public interface IResultSetPresentation {

    enum RowPosition {
        FIRST,
        LAST
    }

    void createPresentation(IResultSetController controller, Composite parent);

    Control getControl();

    void refreshData(boolean refreshMetadata, boolean append, boolean keepState);

    void formatData(boolean refreshData);

    void clearMetaData();

    void updateValueView();

    void changeMode(boolean recordMode);

    void scrollToRow(RowPosition position);

    DBDAttributeBinding getCurrentAttribute();

    Map<Transfer, Object> copySelection(ResultSetCopySettings settings);

    ISelection getSelection();

    void dispose();
}
