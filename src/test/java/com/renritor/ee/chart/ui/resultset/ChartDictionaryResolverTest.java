/*
 * Tests ChartDictionaryResolver, which replaces a column's display text with labels from the
 * dictionary table associated with that column. Viewers come from ChartTestData, so associations
 * are added to its MemoryTable. Datasets are built from the model's visible attributes and rows,
 * displaying String.valueOf of each value. lookups records the key count of each dictionary
 * lookup, which shows that keys are deduplicated, batched and remembered between resolve calls,
 * and that a column without a dictionary comes back untouched.
 */
package com.renritor.ee.chart.ui.resultset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.renritor.ee.chart.ChartTestData;
import com.renritor.ee.chart.ui.resultset.dto.IChartCell;
import com.renritor.ee.chart.ui.resultset.dto.IChartColumn;
import com.renritor.ee.chart.ui.resultset.dto.IChartDataset;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.model.data.DBDLabelValuePair;
import org.jkiss.dbeaver.model.impl.MemoryTable;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetViewer;
import org.junit.jupiter.api.Test;

class ChartDictionaryResolverTest {

    /**
     * Holds one entry per getDictionaryValues call: the number of key tuples asked for. As an
     * instance field it starts empty in each test, since JUnit creates a new instance per test
     * method.
     */
    private final List<Integer> lookups = new ArrayList<>();

    /** A dictionary table that records how many keys each lookup asks for. */
    private MemoryTable dictionary(String name, List<String> columns, List<Object[]> rows, int keySize) {
        return new MemoryTable(name, columns, rows, keySize) {
            @Override
            public List<DBDLabelValuePair> getDictionaryValues(DBRProgressMonitor monitor, List<DBSEntityAttribute> keyColumns, List<Object[]> keyValues,
                                                               List<DBDLabelValuePair> precedingKeys, boolean sortAsc, boolean sortByValue, boolean formatValues) {
                // The count is recorded before delegating, so the table's own lookup still
                // supplies the labels.
                lookups.add(keyValues.size());
                return super.getDictionaryValues(monitor, keyColumns, keyValues, precedingKeys, sortAsc, sortByValue, formatValues);
            }
        };
    }

    private static IChartDataset dataset(ResultSetViewer viewer) {
        var columns = new ArrayList<IChartColumn>();
        var attributes = viewer.getModel().getVisibleAttributes();
        for (int i = 0; i < attributes.size(); i++) {
            columns.add(new IChartColumn(i, attributes.get(i).getName(), null, attributes.get(i).getDataKind(), false));
        }
        var rows = viewer.getModel().getAllRows().stream()
            .map(row -> java.util.Arrays.stream(row.getValues()).map(v -> new IChartCell(v, String.valueOf(v))).toList())
            .toList();
        return new IChartDataset(columns, rows);
    }

    private static List<String> displays(IChartDataset dataset, int position) {
        return dataset.rows().stream().map(row -> row.get(position).display()).toList();
    }

    private static ChartDictionaryResolver resolver(ResultSetViewer viewer) {
        // Columns and attributes come from the same viewer, so position i in one matches position
        // i in the other.
        return new ChartDictionaryResolver(dataset(viewer).columns(), viewer.getModel().getVisibleAttributes());
    }

    @Test
    void compositeKeyLabelsTheSelectedColumnAndKeepsUnknownKeys() {
        // City codes repeat across countries, so a city is named only by country and code
        // together; FR 2 has no dictionary row.
        var viewer = ChartTestData.resultSet("orders", new String[]{"country:STRING", "city:NUMERIC", "amount:NUMERIC"},
            new Object[]{"FR", 1L, 5L}, new Object[]{"DE", 1L, 6L}, new Object[]{"FR", 2L, 7L}, new Object[]{"FR", 1L, 8L});
        var table = ChartTestData.table(viewer);
        var cities = dictionary("cities", List.of("country", "code", "name"),
            List.of(new Object[]{"FR", 1L, "Paris"}, new Object[]{"DE", 1L, "Berlin"}), 2);
        // Both columns 0 and 1 key the dictionary, whose first two columns form its key because
        // its key size is 2.
        table.addAssociation(List.of(table.getColumns().get(0), table.getColumns().get(1)), cities);

        var resolver = resolver(viewer);
        var raw = dataset(viewer);
        // Position 1, the city column, is the one that resolves to the dictionary.
        assertSame(cities, resolver.getEntity(new VoidProgressMonitor(), 1));
        var resolved = resolver.resolve(new VoidProgressMonitor(), raw, 1);
        // FR 2 has no label and keeps its own display, while rows 0 and 3 both show Paris.
        assertEquals(List.of("Paris", "Berlin", "2", "Paris"), displays(resolved, 1));
        // Only the display changes; the cell value is still the code.
        assertEquals(2L, resolved.rows().get(2).get(1).value());
        // FR 1, DE 1 and FR 2 are the three distinct keys among four rows, and they are asked in
        // one call.
        assertEquals(List.of(3), lookups, "each distinct key is asked once");

        resolver.resolve(new VoidProgressMonitor(), raw, 1);
        // A second resolve on the same resolver makes no lookup, not even for FR 2, which found no
        // label.
        assertEquals(List.of(3), lookups, "known keys, labelled or not, are not asked again");
    }

    @Test
    void keysAreLookedUpInBatchesOfAHundredParameters() {
        var rows = new ArrayList<Object[]>();
        var labels = new ArrayList<Object[]>();
        // 150 distinct keys, each with a label, in a dictionary with key size 1.
        for (long i = 0; i < 150; i++) {
            rows.add(new Object[]{i, 1L});
            labels.add(new Object[]{i, "label " + i});
        }
        var viewer = ChartTestData.resultSet("facts", new String[]{"key:NUMERIC", "value:NUMERIC"}, rows.toArray(Object[][]::new));
        var table = ChartTestData.table(viewer);
        table.addAssociation(List.of(table.getColumns().get(0)), dictionary("keys", List.of("id", "label"), labels, 1));

        var resolved = resolver(viewer).resolve(new VoidProgressMonitor(), dataset(viewer), 0);
        // With one key column each key is one parameter, so 150 keys go as 100 and then 50.
        assertEquals(List.of(100, 50), lookups);
        // The last row carries a label, so the keys of the second batch were resolved too.
        assertEquals("label 149", displays(resolved, 0).getLast());
    }

    @Test
    void columnWithoutDictionaryIsLeftAsItIs() {
        var viewer = ChartTestData.resultSet("plain", new String[]{"name:STRING", "value:NUMERIC"}, new Object[]{"a", 1L});
        var resolver = resolver(viewer);
        var raw = dataset(viewer);
        // The plain table has no association, so there is no entity and resolve returns the very
        // dataset it was given.
        assertNull(resolver.getEntity(new VoidProgressMonitor(), 0));
        assertSame(raw, resolver.resolve(new VoidProgressMonitor(), raw, 0));
    }
}
