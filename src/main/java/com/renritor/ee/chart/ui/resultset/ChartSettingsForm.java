/*
 * Holds the mutable, editable state of the chart settings dialog, built from stored IChartSettings
 * and ChartDataSettings, or from a guess when nothing stored fits the columns. The UI changes the
 * x column, measures and stacks through its methods. Those methods keep the x column out of the
 * measures and clear the sort measure once its row is gone. Measures belong to a stack through a
 * shared stackId string, and display order groups each stack's members together. validationError
 * returns the first problem found, and createResult and createDataSettings refuse to build output
 * until it returns null.
 */
package com.renritor.ee.chart.ui.resultset;

import com.renritor.ee.chart.ui.resultset.dto.EAggregateFn;
import com.renritor.ee.chart.ui.resultset.dto.EChartType;
import com.renritor.ee.chart.ui.resultset.dto.IChartAxisData;
import com.renritor.ee.chart.ui.resultset.dto.IChartColumn;
import com.renritor.ee.chart.ui.resultset.dto.IChartSettings;
import com.renritor.ee.chart.ui.resultset.dto.IColumn;
import com.renritor.ee.chart.ui.resultset.dto.IRechartsMeasureColumn;
import com.renritor.ee.chart.ui.resultset.dto.IStoredAxisSettings;
import com.renritor.ee.chart.ui.resultset.internal.ChartMessages;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.osgi.util.NLS;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetController;

final class ChartSettingsForm {
    /**
     * Marks a dimension or measure with no column chosen; findColumn never matches it, so
     * validation reports it.
     */
    private static final int UNSET_COLUMN_INDEX = -1;
    /**
     * Matches business-value words as whole words, such as total, price or count, with a
     * non-letter or the string edge on each side. With CASE_INSENSITIVE the class [^a-z] also
     * excludes upper-case letters, which is why hasMeasureName first splits camelCase names.
     */
    private static final Pattern MEASURE_NAME_PATTERN = Pattern.compile(
        "(?:^|[^a-z])(?:prices?|values?|numbers?|amounts?|quantit(?:y|ies)|totals?|counts?"
            + "|costs?|balances?|revenues?|sales|profits?)(?:$|[^a-z])",
        Pattern.CASE_INSENSITIVE
    );

    /**
     * The result set's columns, copied once in the constructor; all indexes in this form refer to
     * their index() values.
     */
    final List<IChartColumn> columns;
    /**
     * Measures in their stored order. Members of one stack may be apart in this list until
     * moveMeasures rewrites it in display order.
     */
    final List<Measure> measures = new ArrayList<>();

    EChartType chartType;
    int rowCount;
    boolean showValues;
    boolean showBrush;
    boolean useDictionary;
    IColumn xColumn = new IColumn(UNSET_COLUMN_INDEX, "");
    /**
     * Holds the decimal string of a column index, or null or empty for no breakdown.
     */
    String pivotColumn;
    IResultSetController.ColumnOrder dimensionOrder = IResultSetController.ColumnOrder.NONE;
    IResultSetController.ColumnOrder valueOrder = IResultSetController.ColumnOrder.NONE;
    /**
     * The measure whose values drive valueOrder; it must stay a member of measures, which
     * clearMissingSortMeasure enforces.
     */
    Measure sortMeasure;

    /**
     * Builds from the chart settings first, then applies the data settings. Regexes and the sort
     * measure are matched to measures by column index. valueOrder is restored only when a measure
     * with the stored sort index exists, and a null sort index matches nothing.
     */
    ChartSettingsForm(List<IChartColumn> columns, IChartSettings settings, ChartDataSettings dataSettings) {
        this(columns, settings);
        dimensionOrder = dataSettings.dimensionOrder();
        for (var row : measures) {
            var regex = dataSettings.valueRegexes().get(row.columnIndex);
            if (regex != null) {
                row.regexEnabled = true;
                row.valueRegex = regex;
            }
            if (
                Integer.valueOf(row.columnIndex).equals(dataSettings.sortMeasureIndex())
            ) {
                sortMeasure = row;
                valueOrder = dataSettings.valueOrder();
            }
        }
    }

    /**
     * When the stored axis settings still fit the columns, they are used; otherwise a numeric
     * measure and a dimension are guessed. If no guess works, one unset measure is left for the
     * user to fill in.
     */
    ChartSettingsForm(List<IChartColumn> columns, IChartSettings settings) {
        this.columns = List.copyOf(columns);
        chartType = settings.chartType();
        // Clamps the row count to at least one, so a stored 0 becomes 1.
        rowCount = Math.max(1, settings.rowCount());
        showValues = settings.showValues();
        // A missing showBrush value counts as shown, and a missing useDictionary value counts as
        // off.
        showBrush = !Boolean.FALSE.equals(settings.showBrush());
        useDictionary = Boolean.TRUE.equals(settings.useDictionary());
        pivotColumn = settings.pivotColumn();
        var stored = settings.axisSettings();
        if (stored != null) {
            // Stored settings apply only if their x column still exists and at least one stored y
            // column does. Y columns whose index is gone are dropped, and a missing aggregate
            // becomes SUM.
            var storedXColumn = findColumn(stored.axisData().xColumn().index());
            if (storedXColumn != null) {
                for (var column : stored.axisData().yColumns()) {
                    if (findColumn(column.index()) != null) {
                        measures.add(new Measure(
                            column.index(),
                            customLabel(column.index(), column.label()),
                            column.aggregateFn() == null ? EAggregateFn.SUM : column.aggregateFn(),
                            column.stackId()));
                    }
                }
                if (!measures.isEmpty()) {
                    var xColumn = stored.axisData().xColumn();
                    this.xColumn = new IColumn(xColumn.index(), customLabel(xColumn.index(), xColumn.label()));
                    return;
                }
            }
        }
        var defaultY = columns.stream()
            .filter(column -> column.dataKind() == DBPDataKind.NUMERIC)
            .min(Comparator.comparing((IChartColumn column) -> Boolean.TRUE.equals(column.autoGenerated()))
                .thenComparing(column -> !hasMeasureName(column)))
            .orElse(null);
        if (defaultY != null) {
            var measureIndex = defaultY.index();
            // The dimension is any other column, preferring DATETIME over NUMERIC over other
            // kinds.
            var defaultX = columns.stream()
                .filter(column -> column.index() != measureIndex)
                .min(Comparator.comparingInt(column -> switch (column.dataKind()) {
                    case DATETIME -> 0;
                    case NUMERIC -> 1;
                    default -> 2;
                }))
                .orElse(null);
            if (defaultX != null) {
                xColumn = new IColumn(defaultX.index(), "");
                measures.add(new Measure(measureIndex, "", EAggregateFn.SUM, null));
                return;
            }
        }
        // No numeric column, or no second column for the dimension, was found. The x column stays
        // unset and this single unset measure remains.
        measures.add(new Measure(UNSET_COLUMN_INDEX, "", EAggregateFn.SUM, null));
    }

    private static boolean hasMeasureName(IChartColumn column) {
        // Inserts an underscore at each lower-to-upper case change so the pattern sees word edges.
        // For example, unitPrice becomes unit_Price and matches, while discount does not match
        // because a letter comes before count.
        var normalized = column.name().replaceAll("([a-z0-9])([A-Z])", "$1_$2");
        return MEASURE_NAME_PATTERN.matcher(normalized).find();
    }

    static String columnLabel(IChartColumn column) {
        return column.label() == null ? column.name() : column.label();
    }

    String columnLabel(int index) {
        var column = findColumn(index);
        // Unknown indexes, including the unset one, show the select-field prompt instead of a
        // name.
        return column == null ? ChartMessages.chart_select_field : columnLabel(column);
    }

    private String customLabel(int index, String label) {
        // An empty label means "use the column's own label", so a label equal to it is stored as
        // empty.
        return label == null || label.equals(columnLabel(index)) ? "" : label;
    }

    private IChartColumn findColumn(int index) {
        return columns.stream()
            .filter(column -> column.index() == index)
            .findFirst()
            .orElse(null);
    }

    /**
     * Any measure on the new x column is removed to keep the dimension and measures distinct. If
     * that removed the sort measure, ordering by value is reset too.
     */
    void setXColumn(int index) {
        xColumn = new IColumn(index, "");
        measures.removeIf(row -> row.columnIndex == index);
        clearMissingSortMeasure();
    }

    /**
     * Switching a measure's column resets its label, aggregate and regex, but keeps its stack and
     * sort role.
     */
    void setMeasureColumn(Measure row, int index) {
        row.columnIndex = index;
        row.label = "";
        row.aggregateFn = EAggregateFn.SUM;
        row.regexEnabled = false;
        row.valueRegex = "";
    }

    /**
     * Columns a measure may use: numeric or string, not the x column, and not taken by another
     * measure. Passing the measure itself keeps its own column in the list; null excludes every
     * used column.
     */
    List<IChartColumn> availableColumns(Measure current) {
        return columns.stream()
            .filter(ChartSettingsForm::isMeasureColumn)
            .filter(column -> column.index() != xColumn.index())
            .filter(column -> measures.stream()
                .noneMatch(row -> row != current && row.columnIndex == column.index()))
            .toList();
    }

    private static boolean isMeasureColumn(IChartColumn column) {
        return column.dataKind() == DBPDataKind.NUMERIC || column.dataKind() == DBPDataKind.STRING;
    }

    /**
     * Returns null when no column is free, and otherwise adds a measure on the first free column,
     * in the given stack or ungrouped.
     */
    Measure addMeasure(String stackId) {
        var available = availableColumns(null);
        if (available.isEmpty()) {
            return null;
        }
        var row = new Measure(available.getFirst().index(), "", EAggregateFn.SUM, stackId);
        measures.add(row);
        return row;
    }

    /**
     * Distinct non-null stack ids, in the order their first member appears in measures.
     */
    List<String> stacks() {
        return measures.stream().map(row -> row.stackId).filter(id -> id != null).distinct().toList();
    }

    boolean supportsPivot() {
        return chartType != EChartType.PIE;
    }

    boolean supportsOrdering() {
        return chartType != EChartType.PIE;
    }

    /**
     * A hidden brush counts only for non-pie charts, since && binds tighter than ||.
     */
    boolean hasAdvancedSettings() {
        return showValues
            || !showBrush && chartType != EChartType.PIE
            || dimensionOrder != IResultSetController.ColumnOrder.NONE
            || valueOrder != IResultSetController.ColumnOrder.NONE
            || sortMeasure != null;
    }

    /**
     * Stacking is offered only for column, bar and area charts without a breakdown column.
     */
    private boolean supportsGrouping() {
        return (chartType == EChartType.COLUMN
            || chartType == EChartType.BAR
            || chartType == EChartType.AREA)
            && (pivotColumn == null || pivotColumn.isEmpty());
    }

    boolean canGroupMeasures(List<Measure> selected) {
        return supportsGrouping()
            && !selected.isEmpty()
            && measures.containsAll(selected)
            && selected.stream().allMatch(row -> row.stackId == null);
    }

    String groupMeasures(List<Measure> selected) {
        if (!canGroupMeasures(selected)) {
            return null;
        }
        // Each new stack gets a fresh random id, shared by all the selected measures.
        var id = UUID.randomUUID().toString();
        selected.forEach(row -> row.stackId = id);
        return id;
    }

    void removeMeasures(List<Measure> selected) {
        measures.removeAll(selected);
        clearMissingSortMeasure();
    }

    private void clearMissingSortMeasure() {
        if (sortMeasure != null && !measures.contains(sortMeasure)) {
            sortMeasure = null;
            valueOrder = IResultSetController.ColumnOrder.NONE;
        }
    }

    /**
     * stackId must not be null.
     */
    List<Measure> measuresInStack(String stackId) {
        return measures.stream()
            .filter(row -> stackId.equals(row.stackId))
            .toList();
    }

    /**
     * Each stack's members are pulled up to the position of the stack's first member. For example,
     * [a(s1), b, c(s1)] becomes [a, c, b].
     */
    List<Measure> measuresInDisplayOrder() {
        var ordered = new ArrayList<Measure>();
        var visitedStacks = new HashSet<String>();
        for (var row : measures) {
            if (row.stackId == null) {
                ordered.add(row);
            } else if (visitedStacks.add(row.stackId)) {
                ordered.addAll(measuresInStack(row.stackId));
            }
        }
        return ordered;
    }

    /**
     * Rejects empty or duplicate selections, measures not in the form, and indexes outside
     * 0..size. Ungrouping is always allowed. Moving into a stack needs an existing stack and
     * either grouping support or all measures already in it, so a stack can still be reordered
     * when grouping is off.
     */
    boolean canMoveMeasures(List<Measure> selected, String stackId, int insertionIndex) {
        return !selected.isEmpty()
            && measures.containsAll(selected)
            && new HashSet<>(selected).size() == selected.size()
            && insertionIndex >= 0
            && insertionIndex <= measures.size()
            && (stackId == null
            || stacks().contains(stackId)
            && (supportsGrouping() || selected.stream().allMatch(row -> stackId.equals(row.stackId))));
    }

    boolean moveMeasures(List<Measure> selected, String stackId, int insertionIndex) {
        if (!canMoveMeasures(selected, stackId, insertionIndex)) {
            return false;
        }
        // The moved measures keep their display order, not their selection order.
        var ordered = measuresInDisplayOrder();
        var moved = ordered.stream().filter(selected::contains).toList();
        // Moved rows above the insertion point shift it down once removed. For example, in
        // [a,b,c,d] moving a to index 3 gives removedBefore 1, so a is inserted at 2 of [b,c,d],
        // giving [b,c,a,d].
        var removedBefore = (int) ordered.subList(0, insertionIndex)
            .stream()
            .filter(selected::contains)
            .count();
        ordered.removeAll(moved);
        ordered.addAll(insertionIndex - removedBefore, moved);
        // A null stackId here takes the moved measures out of any stack.
        moved.forEach(row -> row.stackId = stackId);
        // The list is rewritten in display order, which keeps every stack's members next to each
        // other.
        measures.clear();
        measures.addAll(ordered);
        return true;
    }

    /**
     * Ungroups the stack's members but keeps them as measures.
     */
    void removeStack(String stackId) {
        for (var row : measures) {
            if (stackId.equals(row.stackId)) {
                row.stackId = null;
            }
        }
    }

    /**
     * Checks run in a fixed order and the first failure's message is returned; null means the form
     * is valid.
     */
    String validationError() {
        if (findColumn(xColumn.index()) == null) {
            return ChartMessages.chart_validation_dimension;
        }
        if (measures.isEmpty()) {
            return ChartMessages.chart_validation_measures;
        }
        var used = new HashSet<Integer>();
        // Seeding the set with the x index makes a measure on the x column fail as a duplicate
        // field.
        used.add(xColumn.index());
        for (var row : measures) {
            var column = findColumn(row.columnIndex);
            if (column == null || !isMeasureColumn(column)) {
                return ChartMessages.chart_validation_measure_field;
            }
            if (!used.add(row.columnIndex)) {
                return ChartMessages.chart_validation_unique_fields;
            }
            if (row.regexEnabled) {
                if (row.valueRegex.isEmpty()) {
                    return NLS.bind(ChartMessages.chart_validation_regex_required, columnLabel(row.columnIndex));
                }
                try {
                    // Compiling only checks the syntax; the exception's description goes into the
                    // message.
                    Pattern.compile(row.valueRegex);
                } catch (PatternSyntaxException e) {
                    return NLS.bind(
                        ChartMessages.chart_validation_regex_invalid,
                        columnLabel(row.columnIndex),
                        e.getDescription());
                }
            }
        }
        if (supportsPivot() && pivotColumn != null && !pivotColumn.isEmpty()) {
            if (columns.stream()
                .noneMatch(column -> Integer.toString(column.index()).equals(pivotColumn)
                    && column.index() != xColumn.index())) {
                return ChartMessages.chart_validation_breakdown;
            }
            if (!stacks().isEmpty()) {
                return ChartMessages.chart_validation_breakdown_stacks;
            }
        }
        // Ordering by value needs a sort measure still in the list; contains(null) is false.
        if (supportsOrdering()
            && valueOrder != IResultSetController.ColumnOrder.NONE
            && !measures.contains(sortMeasure)) {
            return ChartMessages.chart_validation_sort_measure;
        }
        return rowCount < 1 ? ChartMessages.chart_validation_row_count : null;
    }

    /**
     * Throws IllegalStateException with the validation message when the form is invalid. Regexes
     * are keyed by column index and saved only for measures with regex enabled, which the first
     * constructor reads back.
     */
    ChartDataSettings createDataSettings() {
        var error = validationError();
        if (error != null) {
            throw new IllegalStateException(error);
        }
        var regexes = new HashMap<Integer, String>();
        for (var row : measures) {
            if (row.regexEnabled) {
                regexes.put(row.columnIndex, row.valueRegex);
            }
        }
        return new ChartDataSettings(
            regexes,
            dimensionOrder,
            sortMeasure == null ? null : sortMeasure.columnIndex,
            valueOrder);
    }

    IChartSettings createResult() {
        var error = validationError();
        if (error != null) {
            throw new IllegalStateException(error);
        }
        // Each call gives every y column a new random id.
        var yColumns = measures.stream()
            .map(row -> new IRechartsMeasureColumn(
                row.columnIndex,
                row.label,
                row.aggregateFn,
                UUID.randomUUID().toString(),
                row.stackId))
            .toList();
        return new IChartSettings(
            chartType,
            rowCount,
            showValues,
            useDictionary,
            new IStoredAxisSettings(new IChartAxisData(xColumn, yColumns)),
            pivotColumn,
            showBrush);
    }

    /**
     * One editable measure row. It has no equals override, so list lookups and removals work by
     * identity, and two rows on the same column stay distinct.
     */
    static final class Measure {
        int columnIndex;
        String label;
        EAggregateFn aggregateFn;
        String stackId;
        boolean regexEnabled;
        String valueRegex = "";

        Measure(int columnIndex, String label, EAggregateFn aggregateFn, String stackId) {
            this.columnIndex = columnIndex;
            this.label = label;
            this.aggregateFn = aggregateFn;
            this.stackId = stackId;
        }
    }
}
