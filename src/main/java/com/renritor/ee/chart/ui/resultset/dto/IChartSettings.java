/*
 * Immutable chart configuration; the with methods return modified copies and leave the original
 * unchanged.
 */
package com.renritor.ee.chart.ui.resultset.dto;

public record IChartSettings(
        EChartType chartType,
        int rowCount,
        boolean showValues,
        Boolean useDictionary,
        IStoredAxisSettings axisSettings,
        String pivotColumn,
        Boolean showBrush) {

    /**
     * This shorter constructor leaves useDictionary and showBrush null, which their boxed Boolean
     * types allow.
     */
    public IChartSettings(
            EChartType chartType,
            int rowCount,
            boolean showValues,
            IStoredAxisSettings axisSettings,
            String pivotColumn) {
        this(chartType, rowCount, showValues, null, axisSettings, pivotColumn, null);
    }

    /**
     * Copies every other component, including the optional flags, and changes only the chart type.
     */
    public IChartSettings withChartType(EChartType chartType) {
        return new IChartSettings(chartType, rowCount, showValues, useDictionary, axisSettings, pivotColumn, showBrush);
    }

    public IChartSettings withRowCount(int rowCount) {
        return new IChartSettings(chartType, rowCount, showValues, useDictionary, axisSettings, pivotColumn, showBrush);
    }

}
