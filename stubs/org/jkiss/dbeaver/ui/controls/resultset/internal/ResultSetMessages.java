/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.controls.resultset.internal;

/**
 * Fixed English text here; DBeaver loads these from NLS message bundles.
 */
public class ResultSetMessages {
    public static String controls_resultset_filter_column_order = "Order";
    public static String controls_resultset_viewer_status_no_data = "No data";
}
