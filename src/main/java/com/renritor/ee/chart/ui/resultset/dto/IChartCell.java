/*
 * One chart cell holding a raw value alongside its display string.
 */
package com.renritor.ee.chart.ui.resultset.dto;

public record IChartCell(Object value, String display) {
}
