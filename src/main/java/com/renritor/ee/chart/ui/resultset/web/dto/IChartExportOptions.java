/*
 * Carries the file name, image format and transparency flag for a chart export.
 */
package com.renritor.ee.chart.ui.resultset.web.dto;

public record IChartExportOptions(
    String fileName,
    ChartExportFormat format,
    boolean transparent
) {
}
