/*
 * Values for where chart settings appear; Gson maps them to lowercase dialog or inline.
 */
package com.renritor.ee.chart.ui.resultset.dto;

import com.google.gson.annotations.SerializedName;

public enum ChartSettingsPlacement {
    @SerializedName("dialog")
    DIALOG,
    @SerializedName("inline")
    INLINE
}
