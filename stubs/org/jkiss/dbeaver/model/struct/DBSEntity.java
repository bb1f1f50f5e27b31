/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.struct;

import java.util.List;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBSEntity extends DBSObject {

    /** Associations from this entity's attributes to other entities. */
    List<? extends DBSEntityAssociation> getAssociations(DBRProgressMonitor monitor);

    /** Associations of other entities that point at this entity's keys. */
    List<? extends DBSEntityAssociation> getReferences(DBRProgressMonitor monitor);

    List<? extends DBSEntityConstraint> getConstraints(DBRProgressMonitor monitor);
}
