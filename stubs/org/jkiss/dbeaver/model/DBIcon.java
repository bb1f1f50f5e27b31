/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.model;

public class DBIcon implements DBPImage {
    public static final DBIcon SMALL_INFO = new DBIcon("small_info");
    public static final DBIcon SMALL_WARNING = new DBIcon("small_warning");

    private final String location;

    public DBIcon(String location) {
        this.location = location;
    }

    @Override
    public String getLocation() {
        return location;
    }
}
