/*
 * Stored axis settings wrapping a single axis data value.
 */
package com.renritor.ee.chart.ui.resultset.dto;

public record IStoredAxisSettings(IChartAxisData axisData) {
}
