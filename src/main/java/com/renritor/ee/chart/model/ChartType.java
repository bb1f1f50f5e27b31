/*
 * Lists the selectable chart kinds, each pairing a display label with an icon from UIIcon for
 * showing that choice.
 */
package com.renritor.ee.chart.model;

import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.ui.UIIcon;

public enum ChartType {
    BAR("Bar", UIIcon.CHART_BAR),
    LINE("Line", UIIcon.CHART_LINE),
    PIE("Pie", UIIcon.CHART_PIE);

    private final String label;
    private final DBIcon icon;

    ChartType(String label, DBIcon icon) {
        this.label = label;
        this.icon = icon;
    }

    public String getLabel() {
        return label;
    }

    public DBIcon getIcon() {
        return icon;
    }
}
