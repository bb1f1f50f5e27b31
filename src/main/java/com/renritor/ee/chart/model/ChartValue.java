package com.renritor.ee.chart.model;

/**
 * One row's value under its title (the joined group attribute text).
 */
public class ChartValue {
    /**
     * The value keeps the Number subtype it was given, such as Long or Double.
     */
    private final String title;
    private final Number value;

    public ChartValue(String title, Number value) {
        this.title = title;
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public Number getValue() {
        return value;
    }
}
