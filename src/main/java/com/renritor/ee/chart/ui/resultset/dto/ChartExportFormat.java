/*
 * Lists the two chart export formats, which Gson writes and reads as SVG or PNG.
 */
package com.renritor.ee.chart.ui.resultset.dto;

import com.google.gson.annotations.SerializedName;

public enum ChartExportFormat {

    @SerializedName("SVG")
    SVG,
    @SerializedName("PNG")
    PNG;

}
