/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.struct;

import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.data.DBDLabelValuePair;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBSDictionary extends DBSEntity {
    boolean supportsDictionaryEnumeration();

    /**
     * Labels for exactly the given keys; keyValues holds one array per key, one element per key column.
     * A one-column key comes back as the plain value, a composite key as an Object[].
     */
    List<DBDLabelValuePair> getDictionaryValues(
        DBRProgressMonitor monitor,
        List<DBSEntityAttribute> keyColumns,
        List<Object[]> keyValues,
        List<DBDLabelValuePair> precedingKeys,
        boolean sortAsc,
        boolean sortByValue,
        boolean formatValues) throws DBException;
}
