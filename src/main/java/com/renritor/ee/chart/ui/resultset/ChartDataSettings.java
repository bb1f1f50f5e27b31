package com.renritor.ee.chart.ui.resultset;

import java.util.Map;

import org.jkiss.code.NonNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetController.ColumnOrder;

/**
 * Effective chart data shaping.
 *
 * @param valueRegexes regular expression per result column index
 * @param dimensionOrder order in which category rows are rendered
 * @param sortMeasureIndex measure result column used for value ordering
 * @param valueOrder value ordering applied to category rows
 */
public record ChartDataSettings(
    @NonNull Map<Integer, String> valueRegexes,
    @NonNull ColumnOrder dimensionOrder,
    @Nullable Integer sortMeasureIndex,
    @NonNull ColumnOrder valueOrder
) {
    /** Original result order and no value extraction. */
    public static final ChartDataSettings DEFAULT = new ChartDataSettings(
        Map.of(),
        ColumnOrder.NONE,
        null,
        ColumnOrder.NONE
    );

    public ChartDataSettings {
        // The map is copied so later changes to the caller's map cannot alter these settings; the
        // copy rejects null keys and values.
        valueRegexes = Map.copyOf(valueRegexes);
    }
}
