/*
 * Tests SortedDatasetValuesFactory: titles grouped and summed into doubles, ordering by title and
 * by value, and the limits on groups and on raw rows. Every dataset value carries the
 * measurement's Y title as its row key and its title as its column key.
 */
package com.renritor.ee.chart.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.ui.controls.resultset.IResultSetController.ColumnOrder;
import org.junit.jupiter.api.Test;

class SortedDatasetValuesFactoryTest {

    private static ChartMeasurement measurement(Object... titleValuePairs) {
        var measurement = new ChartMeasurement();
        measurement.setTitleY("amount");
        var values = new ArrayList<ChartValue>();
        for (int i = 0; i < titleValuePairs.length; i += 2) {
            values.add(new ChartValue((String) titleValuePairs[i], (Number) titleValuePairs[i + 1]));
        }
        measurement.setValues(values);
        return measurement;
    }

    /**
     * The LinkedHashMap keeps the factory's order, which the keySet checks rely on, because Map.of
     * equality ignores order.
     */
    private static Map<Comparable, Number> dataset(ChartMeasurement measurement) {
        var result = new LinkedHashMap<Comparable, Number>();
        for (var value : new SortedDatasetValuesFactory(measurement).getSortedValuesForDataset()) {
            assertEquals("amount", value.rowKey());
            result.put(value.columnKey(), value.value());
        }
        return result;
    }

    @Test
    void groupsByTitleInFirstSeenOrder() {
        var measurement = measurement("b", 1, "a", 2, "b", 3);
        assertEquals(Map.of("b", 4.0, "a", 2.0), dataset(measurement));
        assertEquals(List.of("b", "a"), List.copyOf(dataset(measurement).keySet()));
    }

    @Test
    void ordersByTitleByValueOrBoth() {
        // b and a tie at 5.
        var measurement = measurement("b", 5, "c", 1, "a", 5);
        measurement.setAxisOrderX(ColumnOrder.ASC);
        assertEquals(List.of("a", "b", "c"), List.copyOf(dataset(measurement).keySet()));
        measurement.setAxisOrderX(ColumnOrder.NONE);
        // By value descending, the tie between b and a keeps first-seen order, and c with 1 comes
        // last.
        measurement.setAxisOrderY(ColumnOrder.DESC);
        assertEquals(List.of("b", "a", "c"), List.copyOf(dataset(measurement).keySet()));
        // By value ascending, c comes first; within the tie at 5 the descending title order puts b
        // before a.
        measurement.setAxisOrderX(ColumnOrder.DESC);
        measurement.setAxisOrderY(ColumnOrder.ASC);
        assertEquals(List.of("c", "b", "a"), List.copyOf(dataset(measurement).keySet()));
    }

    @Test
    void sampleCountKeepsTopGroupsAndRowCountLimitsRawRows() {
        // The grouped sums are a 11, b 3 and c 2.
        var measurement = measurement("a", 1, "b", 3, "c", 2, "a", 10);
        measurement.setAxisOrderY(ColumnOrder.DESC);
        measurement.setMaxSampleCount(2);
        assertEquals(Map.of("a", 11.0, "b", 3.0), dataset(measurement));
        // Only the first three raw rows count, so a is 1, and the top two by value are then b 3
        // and c 2.
        measurement.setMaxRowCount(3);
        assertEquals(Map.of("b", 3.0, "c", 2.0), dataset(measurement));
    }
}
