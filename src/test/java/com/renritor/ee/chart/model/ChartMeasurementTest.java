/*
 * Tests ChartMeasurement: parsing of number text, and loading of titles and values from a viewer's
 * model. load takes the first two visible columns as group attributes and the third as the value,
 * and renders each result as title=value. That shows both how titles are joined and which rows are
 * dropped.
 */
package com.renritor.ee.chart.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renritor.ee.chart.ChartTestData;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetViewer;
import org.junit.jupiter.api.Test;

class ChartMeasurementTest {

    @Test
    void parseNumberTriesLongThenDoubleThenBigDecimal() {
        assertEquals(42L, ChartMeasurement.parseNumber("42"));
        assertEquals(4.5, ChartMeasurement.parseNumber("4.5"));
        // Past the Long range the text falls through to Double, giving 1e20.
        assertEquals(1e20, ChartMeasurement.parseNumber("100000000000000000000"));
        // Text with a unit is not a number by itself; a regex is what extracts the digits.
        assertNull(ChartMeasurement.parseNumber("12 kg"));
        assertNull(ChartMeasurement.parseNumber(""));
        // Double rejects neither of these forms, so BigInteger and BigDecimal stay unreachable.
        assertEquals(Double.class, ChartMeasurement.parseNumber("1e400").getClass());
        assertEquals(false, ChartMeasurement.parseNumber("7") instanceof BigInteger || ChartMeasurement.parseNumber("7.0") instanceof BigDecimal);
    }

    private static List<String> load(ResultSetViewer viewer, String regex) {
        var measurement = new ChartMeasurement();
        var attributes = viewer.getModel().getVisibleAttributes();
        measurement.setGroupAttributes(List.of(attributes.get(0), attributes.get(1)));
        measurement.setValueAttribute(attributes.get(2));
        measurement.setValueRegex(regex);
        measurement.loadDataFromModel(new VoidProgressMonitor(), viewer);
        return measurement.getValues().stream().map(v -> v.getTitle() + "=" + v.getValue()).toList();
    }

    @Test
    void loadsNumbersAndNumberTextJoiningTitles() {
        // Row x joins x and 1 into x1 and parses 5; row y's null group adds nothing, giving y; row
        // z's text n/a and row w's null value are both dropped.
        var viewer = ChartTestData.resultSet("t", new String[]{"a:STRING", "b:NUMERIC", "v:STRING"},
            new Object[]{"x", 1L, "5"}, new Object[]{"y", null, "2.5"}, new Object[]{"z", 3L, "n/a"}, new Object[]{"w", 4L, null});
        assertEquals(List.of("x1=5", "y=2.5"), load(viewer, null));
        // A NUMERIC value is taken as it is, and the group texts 1 and 23 join with no separator
        // into 123.
        var numeric = ChartTestData.resultSet("t", new String[]{"a:STRING", "b:STRING", "v:NUMERIC"}, new Object[]{"1", "23", 7.5});
        assertEquals(List.of("123=7.5"), load(numeric, null));
    }

    @Test
    void regexTakesTheValueGroupOrTheWholeMatch() {
        // Column b is empty, so the titles are just x, y and z; row z's text has only a dot before
        // kg.
        var viewer = ChartTestData.resultSet("t", new String[]{"a:STRING", "b:STRING", "v:STRING"},
            new Object[]{"x", "", "weight 12 kg, 3 boxes"}, new Object[]{"y", "", "about 4.5 kg"}, new Object[]{"z", "", ". kg"});
        // With the named group, x yields 12 and y 4.5, while z's captured "." does not parse and
        // is dropped; without a group the first match is taken, so x gives 12 and not 3.
        assertEquals(List.of("x=12", "y=4.5"), load(viewer, "(?<value>[\\d.]+) kg"));
        assertEquals(List.of("x=12", "y=4.5"), load(viewer, "[\\d.]+"));
        // Without the group the whole match "12 kg" is parsed, fails, and is dropped without an error box.
        assertEquals(List.of(), load(viewer, "[\\d.]+ kg"));
    }
}
