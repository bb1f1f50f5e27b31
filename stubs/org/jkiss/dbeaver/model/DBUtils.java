/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAssociation;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSEntityAttributeRef;
import org.jkiss.dbeaver.model.struct.DBSEntityConstraint;
import org.jkiss.dbeaver.model.struct.DBSEntityReferrer;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.rdb.DBSTableIndex;

public class DBUtils {

    public static <T extends DBPNamedObject> T findObject(Collection<T> objects, String name) {
        for (T object : objects) {
            if (object.getName().equalsIgnoreCase(name)) {
                return object;
            }
        }
        return null;
    }

    public static String getObjectFullId(DBSObject object) {
        return object instanceof DBPQualifiedObject qualified
            ? qualified.getFullyQualifiedName(DBPEvaluationContext.UI)
            : object.getName();
    }

    public static boolean isNullValue(Object value) {
        // This stub treats only a Java null as a null value, whereas the host also counts a
        // DBDValue whose isNull() is true.
        return value == null;
    }

    /** The attribute of the referenced key that stands at the same position as the given source attribute. */
    public static DBSEntityAttribute getReferenceAttribute(DBRProgressMonitor monitor, DBSEntityAssociation association,
                                                           DBSEntityAttribute sourceAttribute, boolean reference) throws DBException {
        // The reference flag is ignored here, so this stub always looks the attribute up on the
        // association's side and returns the referenced key's column at the same position. In the
        // host, true reverses the lookup: it finds the attribute among the referenced key's
        // columns and returns the association's column.
        List<? extends DBSEntityAttributeRef> sources = association.getAttributeReferences(monitor);
        if (!(association.getReferencedConstraint() instanceof DBSEntityReferrer key)) {
            return null;
        }
        List<? extends DBSEntityAttributeRef> targets = key.getAttributeReferences(monitor);
        for (int i = 0; i < sources.size() && i < targets.size(); i++) {
            if (sources.get(i).getAttribute() == sourceAttribute) {
                return targets.get(i).getAttribute();
            }
        }
        return null;
    }

    /** Associations of other entities whose referenced key holds this attribute. */
    public static List<DBSEntityReferrer> getAttributeReferrers(DBRProgressMonitor monitor, DBSEntityAttribute attribute,
                                                                boolean includeVirtual) throws DBException {
        List<DBSEntityReferrer> result = new ArrayList<>();
        for (DBSEntityAssociation association : attribute.getParentObject().getReferences(monitor)) {
            if (association.getReferencedConstraint() instanceof DBSEntityReferrer key && contains(monitor, key, attribute)) {
                result.add(association);
            }
        }
        return result;
    }

    /** The in-memory tables hold no indexes. */
    public static DBSTableIndex findAttributeIndex(DBRProgressMonitor monitor, DBSEntityAttribute attribute) throws DBException {
        // Unlike the host, which searches the attribute's table indexes for one that holds it,
        // this stub never finds an index.
        return null;
    }

    public static DBSEntityConstraint getConstraint(DBRProgressMonitor monitor, DBSEntity entity,
                                                    DBSEntityAttribute attribute) throws DBException {
        for (DBSEntityConstraint constraint : entity.getConstraints(monitor)) {
            if (constraint instanceof DBSEntityReferrer referrer && contains(monitor, referrer, attribute)) {
                return constraint;
            }
        }
        return null;
    }

    static boolean contains(DBRProgressMonitor monitor, DBSEntityReferrer referrer, DBSEntityAttribute attribute) throws DBException {
        for (DBSEntityAttributeRef ref : referrer.getAttributeReferences(monitor)) {
            if (ref.getAttribute() == attribute) {
                return true;
            }
        }
        return false;
    }
}
