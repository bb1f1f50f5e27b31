/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.struct;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class DBStructUtils {

    /** The association from the column's entity attribute to a dictionary entity, if there is one. */
    public static DBSEntityReferrer getEnumerableConstraint(DBRProgressMonitor monitor, DBDAttributeBinding binding) throws DBException {
        DBSEntityAttribute attribute = binding.getEntityAttribute();
        if (attribute == null) {
            return null;
        }
        for (DBSEntityAssociation association : attribute.getParentObject().getAssociations(monitor)) {
            if (association.getAssociatedEntity() instanceof DBSDictionary) {
                for (DBSEntityAttributeRef ref : association.getAttributeReferences(monitor)) {
                    if (ref.getAttribute() == attribute) {
                        return association;
                    }
                }
            }
        }
        return null;
    }

    public static DBSEntity getAssociatedEntity(DBRProgressMonitor monitor, DBSEntityAssociation association) throws DBException {
        return association.getAssociatedEntity();
    }
}
