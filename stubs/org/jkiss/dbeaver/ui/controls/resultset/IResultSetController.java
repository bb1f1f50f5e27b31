/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.controls.resultset;

import org.eclipse.ui.IWorkbenchPartSite;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;

public interface IResultSetController {

    ResultSetModel getModel();

    DBSDataContainer getDataContainer();

    IWorkbenchPartSite getSite();

    enum ColumnOrder {
        NONE("None"),
        ASC("Ascending"),
        DESC("Descending");

        private final String text;

        ColumnOrder(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
