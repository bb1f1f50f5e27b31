/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.ui;

import org.jkiss.dbeaver.model.DBIcon;

public class UIIcon {
    public static final DBIcon CHART_BAR = new DBIcon("chart_bar");
    public static final DBIcon CHART_LINE = new DBIcon("chart_line");
    public static final DBIcon CHART_PIE = new DBIcon("chart_pie");
    public static final DBIcon CHART_CURVE = new DBIcon("chart_curve");
    public static final DBIcon SAVE_AS = new DBIcon("save_as");
    public static final DBIcon PICTURE = new DBIcon("picture");
    public static final DBIcon CONFIGURATION = new DBIcon("configuration");
    public static final DBIcon ROW_ADD = new DBIcon("row_add");
    public static final DBIcon ROW_DELETE = new DBIcon("row_delete");
    public static final DBIcon GROUP = new DBIcon("group");
    public static final DBIcon UNGROUP = new DBIcon("ungroup");
}
