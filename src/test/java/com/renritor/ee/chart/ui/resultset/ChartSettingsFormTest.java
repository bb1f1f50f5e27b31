/*
 * Exercises ChartSettingsForm without any widgets: how it picks default axes from column metadata,
 * the order in which validationError reports problems, grouping measures into stacks, and moving
 * measures between positions and stacks. Each form is built from a column list and an
 * IChartSettings; the tests then change its public fields directly and read validationError or the
 * measure list after each step, so every check depends on the state left by the previous one.
 */
package com.renritor.ee.chart.ui.resultset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.ee.chart.ui.resultset.dto.EChartType;
import com.renritor.ee.chart.ui.resultset.dto.IChartColumn;
import com.renritor.ee.chart.ui.resultset.dto.IChartSettings;
import com.renritor.ee.chart.ui.resultset.internal.ChartMessages;

import java.util.List;

import org.eclipse.osgi.util.NLS;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetController.ColumnOrder;
import org.junit.jupiter.api.Test;

class ChartSettingsFormTest {

    /**
     * Six columns: id is numeric with its last flag set, quantity and weight are plain numerics,
     * day is the only datetime column, and region and note are strings.
     */
    static final List<IChartColumn> COLUMNS = List.of(
        new IChartColumn(0, "id", null, DBPDataKind.NUMERIC, true),
        new IChartColumn(1, "region", null, DBPDataKind.STRING, false),
        new IChartColumn(2, "quantity", null, DBPDataKind.NUMERIC, false),
        new IChartColumn(3, "weight", null, DBPDataKind.NUMERIC, false),
        new IChartColumn(4, "day", null, DBPDataKind.DATETIME, false),
        new IChartColumn(5, "note", null, DBPDataKind.STRING, false));

    /**
     * Every form here starts with a row count of 10 and no further options.
     */
    private static ChartSettingsForm form(EChartType type) {
        return new ChartSettingsForm(COLUMNS, new IChartSettings(type, 10, false, null, null));
    }

    @Test
    void defaultAxesPreferNamedMeasureAndDateDimension() {
        var form = form(EChartType.COLUMN);
        // With COLUMNS the form takes day (index 4) as the x column and quantity (index 2) as its
        // single measure, passing over id, whose last flag is true.
        assertEquals(4, form.xColumn.index());
        assertEquals(List.of(2), form.measures.stream().map(m -> m.columnIndex).toList());
        // With only a string column no measure column can be found, so the one placeholder measure
        // holds -1 and the dimension message comes first.
        var noNumbers = new ChartSettingsForm(List.of(COLUMNS.get(1)), new IChartSettings(EChartType.COLUMN, 1, false, null, null));
        assertEquals(-1, noNumbers.measures.getFirst().columnIndex);
        assertEquals(ChartMessages.chart_validation_dimension, noNumbers.validationError());
    }

    @Test
    void validationReportsEachProblem() {
        var form = form(EChartType.COLUMN);
        assertNull(form.validationError());

        form.measures.clear();
        assertEquals(ChartMessages.chart_validation_measures, form.validationError());

        // A measure on column 4, which is the datetime x column at this point.
        var measure = form.addMeasure(null);
        measure.columnIndex = 4;
        assertEquals(ChartMessages.chart_validation_measure_field, form.validationError());
        // The message stays after x moves to region, so this check does not depend only on a clash
        // with the x column.
        form.setXColumn(1);
        assertEquals(ChartMessages.chart_validation_measure_field, form.validationError());
        form.setMeasureColumn(measure, 2);
        // A second measure on quantity duplicates the first, which triggers the unique-fields
        // message.
        form.addMeasure(null).columnIndex = 2;
        assertEquals(ChartMessages.chart_validation_unique_fields, form.validationError());
        form.measures.removeLast();

        measure.regexEnabled = true;
        // Turning on regex parsing without a pattern names the measure's column in the message.
        assertEquals(NLS.bind(ChartMessages.chart_validation_regex_required, "quantity"), form.validationError());
        measure.valueRegex = "(";
        // An unbalanced group fails to compile, and the message starts with the column name.
        assertTrue(form.validationError().startsWith("The regular expression for quantity is not valid"));
        measure.valueRegex = "\\d+";
        assertNull(form.validationError());

        // pivotColumn holds a column index as text; "1" is region, the x column since the earlier
        // setXColumn call, and that is rejected.
        form.pivotColumn = "1";
        assertEquals(ChartMessages.chart_validation_breakdown, form.validationError());
        form.pivotColumn = "5";
        assertNull(form.validationError());
        // A measure carrying a stack id cannot be combined with a breakdown, but switching to a
        // pie chart removes the error.
        form.measures.add(new ChartSettingsForm.Measure(3, "", null, "stack"));
        assertEquals(ChartMessages.chart_validation_breakdown_stacks, form.validationError());
        form.chartType = EChartType.PIE;
        assertNull(form.validationError());
        form.chartType = EChartType.COLUMN;
        form.pivotColumn = null;

        form.valueOrder = ColumnOrder.ASC;
        assertEquals(ChartMessages.chart_validation_sort_measure, form.validationError());
        form.sortMeasure = measure;
        assertNull(form.validationError());
        // Removing the measure used for sorting also resets the value order to NONE, so no stale
        // sort remains.
        form.removeMeasures(List.of(measure));
        assertEquals(ColumnOrder.NONE, form.valueOrder);

        // A row count of zero is rejected.
        form.rowCount = 0;
        assertEquals(ChartMessages.chart_validation_row_count, form.validationError());
    }

    @Test
    void groupMeasuresOnlyForStackableTypesWithoutBreakdown() {
        var form = form(EChartType.COLUMN);
        var first = form.measures.getFirst();
        // The form starts with one measure; addMeasure(null) appends a second.
        var second = form.addMeasure(null);

        form.chartType = EChartType.LINE;
        // A line chart cannot stack, and an area chart with a breakdown cannot either; in both
        // cases groupMeasures returns null instead of a stack id.
        assertNull(form.groupMeasures(List.of(first, second)));
        form.chartType = EChartType.AREA;
        form.pivotColumn = "1";
        assertNull(form.groupMeasures(List.of(first, second)));
        form.pivotColumn = null;

        var stack = form.groupMeasures(List.of(first, second));
        assertNotNull(stack);
        assertEquals(List.of(stack), form.stacks());
        // A measure that already belongs to a stack is refused.
        assertNull(form.groupMeasures(List.of(first)), "grouped measures can not be grouped again");
        form.removeStack(stack);
        assertTrue(form.stacks().isEmpty());
    }

    @Test
    void moveMeasuresReordersAndRestacks() {
        var form = form(EChartType.COLUMN);
        var a = form.measures.getFirst();
        var b = form.addMeasure(null);
        var c = form.addMeasure(null);
        // d is added directly to the list, so it bypasses addMeasure.
        var d = new ChartSettingsForm.Measure(0, "", null, null);
        form.measures.add(d);

        // The index counts positions in the list before the move: 3 is d's slot in [a, b, c, d],
        // so a lands just before d, giving [b, c, a, d].
        assertTrue(form.moveMeasures(List.of(a), null, 3));
        assertEquals(List.of(b, c, a, d), form.measures);

        var stack = form.groupMeasures(List.of(b, d));
        // The members of a stack are listed together at the place of the first member, b, so d
        // moves up ahead of c.
        assertEquals(List.of(b, d, c, a), form.measuresInDisplayOrder());
        // Index 2 is taken from the display order [b, d, c, a]: a goes in before c and joins the
        // stack, giving [b, d, a, c].
        assertTrue(form.moveMeasures(List.of(a), stack, 2));
        assertEquals(List.of(b, d, a, c), form.measures);
        assertEquals(stack, a.stackId);

        // An unknown stack id, the same measure listed twice, and an index past the four measures
        // each leave the list unchanged and return false.
        assertFalse(form.moveMeasures(List.of(c), "missing", 0));
        assertFalse(form.moveMeasures(List.of(c, c), null, 0));
        assertFalse(form.moveMeasures(List.of(c), null, 5));
        form.chartType = EChartType.LINE;
        // Once the chart is a line chart, a measure cannot be moved into a stack, but a measure
        // that is already a member can still be moved within it.
        assertFalse(form.moveMeasures(List.of(c), stack, 0), "a line chart can not stack");
        assertTrue(form.moveMeasures(List.of(a), stack, 0), "but rows may move inside their own stack");
    }
}
