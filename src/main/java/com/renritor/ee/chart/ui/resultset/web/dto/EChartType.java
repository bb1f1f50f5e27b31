/*
 * Lists the chart kinds a chart model can use.
 */
package com.renritor.ee.chart.ui.resultset.web.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Chart types for decoupled chart models.
 */
public enum EChartType {

    /**
     * Gson reads and writes each constant by its lowercase name.
     */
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
