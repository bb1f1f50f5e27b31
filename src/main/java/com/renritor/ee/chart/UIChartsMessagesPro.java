/*
 * Holds localized tooltip texts for the chart settings. The static initializer has Eclipse NLS
 * fill each public static String field from the bundle named BUNDLE_NAME, matching keys to field
 * names.
 */
package com.renritor.ee.chart;

import org.eclipse.osgi.util.NLS;

public class UIChartsMessagesPro {
    public static String chart_settings_row_count_tooltip;
    public static String chart_settings_sample_count_tooltip;
    public static String chart_settings_sorting_order_tooltip;

    private static final String BUNDLE_NAME = "com.renritor.ee.chart.UIChartsMessagesPro"; //$NON-NLS-1$

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, UIChartsMessagesPro.class);
    }

    private UIChartsMessagesPro() {
    }
}
