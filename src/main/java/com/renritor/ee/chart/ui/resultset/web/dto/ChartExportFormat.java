package com.renritor.ee.chart.ui.resultset.web.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Image formats for chart export
 */
public enum ChartExportFormat {
    /**
     * Gson writes and reads these exact uppercase names, so renaming the constant alone keeps the
     * JSON value stable.
     */
    @SerializedName("SVG")
    SVG,
    @SerializedName("PNG")
    PNG,
}
