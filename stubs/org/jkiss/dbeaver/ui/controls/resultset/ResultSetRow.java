/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.controls.resultset;

public class ResultSetRow {
    private final Object[] values;

    public ResultSetRow(Object[] values) {
        this.values = values;
    }

    public Object[] getValues() {
        return values;
    }
}
