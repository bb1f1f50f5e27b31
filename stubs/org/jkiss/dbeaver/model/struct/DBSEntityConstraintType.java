/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.struct;

public class DBSEntityConstraintType {
    public static final DBSEntityConstraintType PRIMARY_KEY = new DBSEntityConstraintType(true);
    public static final DBSEntityConstraintType ASSOCIATION = new DBSEntityConstraintType(false);

    private final boolean unique;

    private DBSEntityConstraintType(boolean unique) {
        this.unique = unique;
    }

    public boolean isUnique() {
        return unique;
    }
}
