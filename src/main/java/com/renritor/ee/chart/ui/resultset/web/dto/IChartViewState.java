/*
 * Tracks whether the chart settings panel is open and where it sits.
 */
package com.renritor.ee.chart.ui.resultset.web.dto;

public record IChartViewState(Boolean isSettingsOpened, ChartSettingsPlacement chartSettingsPlacement) {
}
