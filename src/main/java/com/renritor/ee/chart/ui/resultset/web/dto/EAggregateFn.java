package com.renritor.ee.chart.ui.resultset.web.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Aggregation functions for decoupled chart models.
 * <p>
 * Each entry carries a {@link SerializedName} for JSON transport.
 */
public enum EAggregateFn {
    /**
     * Gson maps only these exact strings back to constants; an unknown aggregation name
     * deserializes to null rather than failing.
     */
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
    COUNT;

}
