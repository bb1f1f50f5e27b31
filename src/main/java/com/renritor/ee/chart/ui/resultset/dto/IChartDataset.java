/*
 * Tabular chart data made of column descriptors plus rows of cells.
 */
package com.renritor.ee.chart.ui.resultset.dto;

import java.util.List;

public record IChartDataset(List<IChartColumn> columns, List<List<IChartCell>> rows) {
}
