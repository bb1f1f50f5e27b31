/*
 * Column reference pairing a numeric index with a display label.
 */
package com.renritor.ee.chart.ui.resultset.dto;

public record IColumn(int index, String label) {
}
