package com.renritor.ee.chart.ui.resultset.web.dto;

/**
 * Export result returned as data URL.
 */
public record IChartExportResult(String fileName, ChartExportFormat format, String dataUrl) {
}
