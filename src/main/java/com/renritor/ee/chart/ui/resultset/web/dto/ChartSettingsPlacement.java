package com.renritor.ee.chart.ui.resultset.web.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Placement of chart settings panel
 */
public enum ChartSettingsPlacement {
    /**
     * JSON uses lowercase values here, unlike the Java constant names; keep both sides matching.
     */
    @SerializedName("dialog")
    DIALOG,
    @SerializedName("inline")
    INLINE,
}
