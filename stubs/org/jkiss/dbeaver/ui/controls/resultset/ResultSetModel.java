/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.controls.resultset;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.model.data.DBDAttributeBinding;

public class ResultSetModel {
    private List<DBDAttributeBinding> attributes = List.of();
    private List<ResultSetRow> rows = List.of();

    public void setData(List<DBDAttributeBinding> attributes, List<Object[]> values) {
        this.attributes = List.copyOf(attributes);
        this.rows = new ArrayList<>();
        for (Object[] row : values) {
            rows.add(new ResultSetRow(row));
        }
    }

    public List<DBDAttributeBinding> getVisibleAttributes() {
        return attributes;
    }

    /** Rows of a result set hold no document column. */
    public DBDAttributeBinding getDocumentAttribute() {
        // This stub always returns null, even when the rows hold documents; the real model returns
        // its document attribute for document results.
        return null;
    }

    public int getRowCount() {
        return rows.size();
    }

    public ResultSetRow getRow(int index) {
        return rows.get(index);
    }

    public List<ResultSetRow> getAllRows() {
        return rows;
    }

    public Object getCellValue(DBDAttributeBinding attribute, ResultSetRow row) {
        return row.getValues()[attribute.getOrdinalPosition()];
    }
}
