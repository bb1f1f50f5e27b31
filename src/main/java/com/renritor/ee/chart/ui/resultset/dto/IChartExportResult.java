/*
 * Export outcome carrying the file name, the format and the produced data URL.
 */
package com.renritor.ee.chart.ui.resultset.dto;

public record IChartExportResult(String fileName, ChartExportFormat format, String dataUrl) {

}
