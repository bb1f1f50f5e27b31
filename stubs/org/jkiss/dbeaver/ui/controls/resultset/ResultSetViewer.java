/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.controls.resultset;

import org.eclipse.ui.IWorkbenchPartSite;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;

/** The result set view's controller: one model and the data container it was read from. */
public class ResultSetViewer implements IResultSetController {
    private final ResultSetModel model = new ResultSetModel();
    private final DBSDataContainer dataContainer;

    public ResultSetViewer(DBSDataContainer dataContainer) {
        this.dataContainer = dataContainer;
    }

    @Override
    public ResultSetModel getModel() {
        return model;
    }

    @Override
    public DBSDataContainer getDataContainer() {
        return dataContainer;
    }

    /** The example host shows the result set in a plain shell, not in a workbench part. */
    @Override
    public IWorkbenchPartSite getSite() {
        return null;
    }
}
