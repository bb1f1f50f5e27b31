/*
 * Aggregation functions for measures; Gson maps each constant to the identical uppercase JSON
 * string, such as SUM.
 */
package com.renritor.ee.chart.ui.resultset.dto;

import com.google.gson.annotations.SerializedName;

public enum EAggregateFn {
    @SerializedName("SUM")
    SUM,
    @SerializedName("AVG")
    AVG,
    @SerializedName("MIN")
    MIN,
    @SerializedName("MAX")
    MAX,
    @SerializedName("FIRST")
    FIRST,
    @SerializedName("LAST")
    LAST,
    @SerializedName("COUNT")
    COUNT
}
