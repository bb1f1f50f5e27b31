/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.struct.rdb;

import org.jkiss.dbeaver.model.struct.DBSEntityReferrer;

public interface DBSTableIndex extends DBSEntityReferrer {
    boolean isUnique();
}
