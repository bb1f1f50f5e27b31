/*
 * Tests ChartDatasetTransformer.transform on a three-column dataset of region, amount and product,
 * with column 0 as the dimension and column 1 as the only measure. ChartDataSettings supplies
 * regexes per column, the dimension order, the measure to sort by and the value order. The cases
 * cover regex extraction, sorting limited to the row count, tie-breaking by dimension, the
 * fifty-value pivot limit, and PIE charts keeping input order.
 */
package com.renritor.ee.chart.ui.resultset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.renritor.ee.chart.ui.resultset.dto.EAggregateFn;
import com.renritor.ee.chart.ui.resultset.dto.EChartType;
import com.renritor.ee.chart.ui.resultset.dto.IChartAxisData;
import com.renritor.ee.chart.ui.resultset.dto.IChartCell;
import com.renritor.ee.chart.ui.resultset.dto.IChartColumn;
import com.renritor.ee.chart.ui.resultset.dto.IChartDataset;
import com.renritor.ee.chart.ui.resultset.dto.IChartSettings;
import com.renritor.ee.chart.ui.resultset.dto.IColumn;
import com.renritor.ee.chart.ui.resultset.dto.IRechartsMeasureColumn;
import com.renritor.ee.chart.ui.resultset.dto.IStoredAxisSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetController.ColumnOrder;
import org.junit.jupiter.api.Test;

class ChartDatasetTransformerTest {

    /**
     * Every column is STRING, so any conversion here comes from the regexes and not from data
     * kinds.
     */
    private static final List<IChartColumn> COLUMNS = List.of(
        new IChartColumn(0, "region", null, DBPDataKind.STRING, false),
        new IChartColumn(1, "amount", null, DBPDataKind.STRING, false),
        new IChartColumn(2, "product", null, DBPDataKind.STRING, false));

    /**
     * Each three arguments make one row, and each cell displays String.valueOf of its value.
     */
    private static IChartDataset dataset(Object... regionAmountProduct) {
        var rows = new ArrayList<List<IChartCell>>();
        for (int i = 0; i < regionAmountProduct.length; i += 3) {
            var row = new ArrayList<IChartCell>();
            for (int j = 0; j < 3; j++) {
                row.add(new IChartCell(regionAmountProduct[i + j], String.valueOf(regionAmountProduct[i + j])));
            }
            rows.add(row);
        }
        return new IChartDataset(COLUMNS, rows);
    }

    /**
     * The aggregate belongs to the amount measure, and the pivot is passed as text.
     */
    private static IChartSettings settings(EChartType type, int rowCount, EAggregateFn aggregate, String pivot) {
        var axes = new IChartAxisData(new IColumn(0, ""), List.of(new IRechartsMeasureColumn(1, "", aggregate, "", null)));
        return new IChartSettings(type, rowCount, false, null, new IStoredAxisSettings(axes), pivot, null);
    }

    private static List<Object> column(IChartDataset dataset, int index) {
        return dataset.rows().stream().map(row -> row.get(index).value()).toList();
    }

    @Test
    void regexExtractsNumbersFromText() {
        var raw = dataset("a", "12 kg", "p", "b", 7, "p", "c", "none", "p", "d", Double.NaN, "p");
        var data = new ChartDataSettings(Map.of(1, "(?<value>\\d+) kg"), ColumnOrder.NONE, null, ColumnOrder.NONE);
        var result = ChartDatasetTransformer.transform(raw, settings(EChartType.COLUMN, 4, null, null), data);
        // The named group turns 12 kg into the Double 12.0, and 7 stays the same Integer; none has
        // no match and NaN is not finite, so both become null.
        assertEquals(java.util.Arrays.asList(12.0, 7, null, null), column(result, 1));
        // Only the value changes; the display text stays as it was read.
        assertEquals("12 kg", result.rows().getFirst().get(1).display());
        assertSame(raw.rows().get(1), result.rows().get(1), "rows with finite numbers are not copied");
        // A regex that does not compile raises no exception: text cells become null while the
        // number 7 is kept.
        var invalid = new ChartDataSettings(Map.of(1, "("), ColumnOrder.NONE, null, ColumnOrder.NONE);
        assertEquals(java.util.Arrays.asList(null, 7, null, null), column(ChartDatasetTransformer.transform(raw, settings(EChartType.COLUMN, 4, null, null), invalid), 1));
    }

    @Test
    void dimensionOrderSortsCategoriesWithinTheRowCount() {
        var raw = dataset("b", 1, "p", "c", 2, "p", "a", 3, "p", "b", 4, "p", "0", 5, "p");
        var data = new ChartDataSettings(Map.of(), ColumnOrder.DESC, null, ColumnOrder.NONE);
        var result = ChartDatasetTransformer.transform(raw, settings(EChartType.COLUMN, 4, null, null), data);
        // There are five rows but a row count of 4, so only the first four are sorted descending,
        // with b 1 keeping its place before b 4; the fifth row, 0, stays at the end unsorted.
        assertEquals(List.of("c", "b", "b", "a", "0"), column(result, 0));
        assertEquals(List.of(2, 1, 4, 3, 5), column(result, 1));
    }

    @Test
    void valueOrderUsesTheSortMeasureAggregate() {
        // Per region, a has 5 and 1, b has 4 and c has 3.
        var raw = dataset("a", 5, "p", "b", 4, "p", "a", 1, "p", "c", 3, "p");
        var descending = new ChartDataSettings(Map.of(), ColumnOrder.ASC, 1, ColumnOrder.DESC);
        // SUM gives a 6, b 4 and c 3, so a's two rows lead.
        assertEquals(List.of("a", "a", "b", "c"), column(ChartDatasetTransformer.transform(raw, settings(EChartType.BAR, 4, EAggregateFn.SUM, null), descending), 0));
        // AVG gives b 4, a 3 and c 3; the tie between a and c falls to the ascending dimension
        // order.
        assertEquals(List.of("b", "a", "a", "c"), column(ChartDatasetTransformer.transform(raw, settings(EChartType.BAR, 4, EAggregateFn.AVG, null), descending), 0));
        // Column 2 is not a plotted measure, so no sorting happens and the first row is the same
        // object.
        var notPlotted = new ChartDataSettings(Map.of(), ColumnOrder.NONE, 2, ColumnOrder.DESC);
        assertSame(raw.rows().getFirst(), ChartDatasetTransformer.transform(raw, settings(EChartType.BAR, 4, null, null), notPlotted).rows().getFirst());
    }

    @Test
    void pivotKeepsFiftyValuesSortedAndMovesTheRestToTheEnd() {
        // Row i has region b for even i and a for odd i, amount i, and a distinct product from p0
        // to p51.
        var values = new ArrayList<Object>();
        for (int i = 0; i < 52; i++) {
            values.addAll(List.of(i % 2 == 0 ? "b" : "a", i, "p" + i));
        }
        var raw = dataset(values.toArray());
        var data = new ChartDataSettings(Map.of(), ColumnOrder.ASC, null, ColumnOrder.NONE);
        var result = ChartDatasetTransformer.transform(raw, settings(EChartType.COLUMN, 52, null, "2"), data);
        // Rows p0 to p49 are sorted ascending: 25 rows of a fill positions 0 to 24, and b starts
        // at 25.
        assertEquals(List.of("a", "b", "b"), column(result, 0).subList(24, 27));
        // The two rows past fifty pivot values keep their input order after the sorted ones.
        assertEquals(List.of("p50", "p51"), column(result, 2).subList(50, 52));
    }

    @Test
    void pieKeepsTheOriginalOrder() {
        var raw = dataset("b", 1, "p", "a", 2, "p");
        // Both orders and a sort measure are set, yet PIE leaves the rows as given.
        var data = new ChartDataSettings(Map.of(), ColumnOrder.ASC, 1, ColumnOrder.ASC);
        assertEquals(List.of("b", "a"), column(ChartDatasetTransformer.transform(raw, settings(EChartType.PIE, 2, null, null), data), 0));
    }
}
