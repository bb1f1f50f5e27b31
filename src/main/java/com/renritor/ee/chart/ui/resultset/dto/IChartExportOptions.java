/*
 * Export request naming the output file, the format and background transparency.
 */
package com.renritor.ee.chart.ui.resultset.dto;

public record IChartExportOptions(String fileName, ChartExportFormat format, boolean transparent) {
}
