package com.renritor.ee.chart.ui.resultset.web.dto;

import java.util.List;

/**
 * Tabular dataset payload for chart rendering.
 */
public record IChartDataset(List<IChartColumn> columns, List<List<IChartCell>> rows) {
}
