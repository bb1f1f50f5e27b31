/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.model;

public enum DBPDataKind {
    NUMERIC,
    STRING,
    DATETIME,
    ROWID,
    OBJECT
}
