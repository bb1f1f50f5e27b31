/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.controls.resultset;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAssociation;
import org.jkiss.dbeaver.model.struct.DBSEntityReferrer;
import org.jkiss.dbeaver.model.struct.DBStructUtils;

public class ResultSetUtils {

    public static DBSEntityReferrer getEnumerableConstraint(DBDAttributeBinding binding) {
        try {
            return DBStructUtils.getEnumerableConstraint(new VoidProgressMonitor(), binding);
        } catch (DBException e) {
            return null;
        }
    }

    public static DBSEntity getAssociatedEntity(DBSEntityReferrer referrer) {
        return referrer instanceof DBSEntityAssociation association ? association.getAssociatedEntity() : null;
    }
}
