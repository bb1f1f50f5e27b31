/*
 * Pairs an x column with its measures; the compact constructor stores an unmodifiable copy of the
 * list and rejects nulls.
 */
package com.renritor.ee.chart.ui.resultset.dto;

import java.util.List;

public record IChartAxisData(IColumn xColumn, List<IRechartsMeasureColumn> yColumns) {
    public IChartAxisData{
        yColumns = List.copyOf(yColumns);
    }
}
