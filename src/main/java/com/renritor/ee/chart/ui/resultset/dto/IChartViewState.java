/*
 * View state recording whether settings are open and where they are placed.
 */
package com.renritor.ee.chart.ui.resultset.dto;

public record IChartViewState(Boolean isSettingsOpened, ChartSettingsPlacement chartSettingsPlacement) {
}
