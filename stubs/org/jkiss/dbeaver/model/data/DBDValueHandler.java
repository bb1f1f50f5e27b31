/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.data;

import org.jkiss.dbeaver.model.struct.DBSAttributeBase;

public interface DBDValueHandler {
    String getValueDisplayString(DBSAttributeBase attribute, Object value, DBDDisplayFormat format);
}
