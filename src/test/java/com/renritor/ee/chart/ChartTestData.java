/*
 * Builds result-set viewers for tests from column specs and row arrays, with one row-less
 * MemoryTable as parent of every binding, so tests can add dictionary associations to it and find
 * it again through table.
 */
package com.renritor.ee.chart;

import com.renritor.ee.chart.example.ChartExample;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;
import org.jkiss.dbeaver.model.impl.MemoryTable;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetViewer;

/** Result sets for tests: columns given as "name:KIND", all read from one in-memory table; the container is a file name. */
public final class ChartTestData {

    public static ResultSetViewer resultSet(String containerId, String[] columns, Object[]... rows) {
        // Each spec is split on ':', e.g. amount:NUMERIC gives the name amount; an unknown KIND
        // makes valueOf throw IllegalArgumentException.
        var names = Arrays.stream(columns).map(c -> c.split(":")[0]).toList();
        var table = new MemoryTable(containerId, names, List.of(), 0);
        var bindings = new ArrayList<DBDAttributeBinding>();
        for (int i = 0; i < columns.length; i++) {
            var kind = DBPDataKind.valueOf(columns[i].split(":")[1]);
            bindings.add(new DBDAttributeBinding(i, names.get(i), kind, table.getColumns().get(i), table));
        }
        var viewer = new ResultSetViewer(ChartExample.fileContainer(Path.of(containerId)));
        // Rows are passed as given without conversion, so their values must already suit each
        // column's kind.
        viewer.getModel().setData(bindings, Arrays.asList(rows));
        return viewer;
    }

    public static MemoryTable table(ResultSetViewer viewer) {
        // This goes from the first visible attribute to its table, so the viewer needs at least
        // one column.
        return (MemoryTable) viewer.getModel().getVisibleAttributes().getFirst().getEntityAttribute().getParentObject();
    }
}
