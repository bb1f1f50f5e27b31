/*
 * Tests each ChartSampleFunction as it reduces a group of numbers of mixed boxed types, and on an
 * empty list.
 */
package com.renritor.ee.chart.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class ChartSampleFunctionTest {

    /**
     * Integer, Long and Double are mixed: SUM, AVG, MIN and MAX give doubles, FIRST and LAST give
     * the element itself, and COUNT gives an int.
     */
    private static final List<Number> VALUES = List.of(2, 9L, 4.0);

    @Test
    void eachFunctionReducesTheGroup() {
        assertEquals(15.0, ChartSampleFunction.SUM.execute(VALUES));
        assertEquals(5.0, ChartSampleFunction.AVG.execute(VALUES));
        assertEquals(2, ChartSampleFunction.FIRST.execute(VALUES));
        assertEquals(4.0, ChartSampleFunction.LAST.execute(VALUES));
        assertEquals(2.0, ChartSampleFunction.MIN.execute(VALUES));
        assertEquals(9.0, ChartSampleFunction.MAX.execute(VALUES));
        assertEquals(3, ChartSampleFunction.COUNT.execute(VALUES));
    }

    @Test
    void emptyGroupGivesZeroOrNaN() {
        assertEquals(0.0, ChartSampleFunction.SUM.execute(List.of()));
        assertEquals(0.0, ChartSampleFunction.AVG.execute(List.of()));
        assertEquals(0.0, ChartSampleFunction.FIRST.execute(List.of()));
        assertEquals(0.0, ChartSampleFunction.LAST.execute(List.of()));
        // Double.equals treats NaN as equal to NaN, so this boxed comparison passes.
        assertEquals(Double.NaN, ChartSampleFunction.MIN.execute(List.of()));
        assertEquals(Double.NaN, ChartSampleFunction.MAX.execute(List.of()));
        assertEquals(0, ChartSampleFunction.COUNT.execute(List.of()));
    }
}
