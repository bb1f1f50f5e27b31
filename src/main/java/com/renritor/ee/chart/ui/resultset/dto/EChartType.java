/*
 * Chart types, which Gson writes and reads as lowercase strings such as column or pie.
 */
package com.renritor.ee.chart.ui.resultset.dto;

import com.google.gson.annotations.SerializedName;

public enum EChartType {
    @SerializedName("column")
    COLUMN,
    @SerializedName("bar")
    BAR,
    @SerializedName("pie")
    PIE,
    @SerializedName("line")
    LINE,
    @SerializedName("area")
    AREA,

}
