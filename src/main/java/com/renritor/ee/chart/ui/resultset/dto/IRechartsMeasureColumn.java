/*
 * Measure column with its index, label, aggregation, data key and stack id.
 */
package com.renritor.ee.chart.ui.resultset.dto;

public record IRechartsMeasureColumn(int index, String label, EAggregateFn aggregateFn, String dataKey, String stackId) {
}
