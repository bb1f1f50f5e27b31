package com.renritor.ee.chart.ui.resultset.web.dto;

/**
 * Single cell in a result row: raw value and its display text.
 */
public record IChartCell(Object value, String display) {
}
