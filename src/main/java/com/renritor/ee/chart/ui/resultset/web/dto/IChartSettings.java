/*
 * Immutable chart widget settings, swapped whole instead of changed in place.
 */
package com.renritor.ee.chart.ui.resultset.web.dto;

import com.google.gson.JsonObject;

/**
 * Chart widget configuration model.
 */
public record IChartSettings(
    EChartType chartType,
    int rowCount,
    boolean showValues,
    JsonObject axisSettings,
    String pivotColumn
) {
    /**
     * Builds a new record with only the type replaced, reusing the same axisSettings object.
     */
    public IChartSettings withChartType(EChartType type) {
        return new IChartSettings(type, rowCount, showValues, axisSettings, pivotColumn);
    }
}
