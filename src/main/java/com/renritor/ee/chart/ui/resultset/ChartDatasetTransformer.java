/*
 * Prepares a chart dataset for rendering in two passes. First, for each measure column that has a
 * configured regular expression, cells whose value is not already a finite number are replaced by
 * a number parsed from the regex match, and their display text is kept. Then, unless the chart is
 * a pie or no ordering is requested, the leading rowCount rows are grouped by X-axis display text.
 * Those groups are reordered by an aggregated measure value, by category text, or by both. Axes
 * come from ChartSettingsForm, and column references are mapped from result column index to row
 * position throughout.
 */
package com.renritor.ee.chart.ui.resultset;

import com.renritor.ee.chart.ui.resultset.dto.EAggregateFn;
import com.renritor.ee.chart.ui.resultset.dto.EChartType;
import com.renritor.ee.chart.ui.resultset.dto.IChartAxisData;
import com.renritor.ee.chart.ui.resultset.dto.IChartCell;
import com.renritor.ee.chart.ui.resultset.dto.IChartDataset;
import com.renritor.ee.chart.ui.resultset.dto.IChartSettings;
import com.renritor.ee.chart.ui.resultset.dto.IRechartsMeasureColumn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jkiss.code.NonNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetController.ColumnOrder;

/** Extracts recoverable numeric values from chart cells and sorts category rows before rendering. */
public final class ChartDatasetTransformer {
    private static final Log log = Log.getLog(ChartDatasetTransformer.class);
    /**
     * Cap on distinct pivot display values kept in the sorted scope; rows that bring a 51st or
     * later value are moved after all sorted groups.
     */
    private static final int MAX_PIVOT_VALUES = 50;

    private ChartDatasetTransformer() {
    }

    /**
     * Returns a new dataset with the same columns. The raw rows list is not modified, and a row is
     * copied only when one of its cells is rewritten.
     */
    public static @NonNull IChartDataset transform(
        @NonNull IChartDataset raw,
        @NonNull IChartSettings settings,
        @NonNull ChartDataSettings dataSettings
    ) {
        // Maps each result column index to its position in a row, because settings refer to
        // columns by index while cells are addressed by position.
        var positions = new HashMap<Integer, Integer>();
        for (int i = 0; i < raw.columns().size(); i++) {
            positions.put(raw.columns().get(i).index(), i);
        }
        var axisData = resolveAxes(raw, settings);
        var extractions = new HashMap<Integer, Extraction>();
        for (var measure : axisData.yColumns()) {
            var position = positions.get(measure.index());
            var regex = dataSettings.valueRegexes().get(measure.index());
            // Measures with no regex, or whose column is absent, are skipped. When two measures
            // share a position, the first one's extraction wins.
            if (position == null || regex == null || extractions.containsKey(position)) {
                continue;
            }
            try {
                var pattern = Pattern.compile(regex);
                // The named group "value" is used when present; otherwise group 0, the whole
                // match, is used.
                extractions.put(position, new Extraction(pattern, pattern.namedGroups().getOrDefault("value", 0)));
            } catch (PatternSyntaxException e) {
                log.warn("Invalid chart value regex for column " + measure.index() + "; nonnumeric values will be absent");
                // A null extraction still marks the column, so its nonnumeric cells become null
                // values instead of keeping their text.
                extractions.put(position, null);
            }
        }

        var processedRows = new ArrayList<List<IChartCell>>(raw.rows().size());
        for (var source : raw.rows()) {
            var row = source;
            for (var entry : extractions.entrySet()) {
                var cell = cell(source, entry.getKey());
                // Missing cells and finite numbers are left untouched; NaN, infinities, text and
                // other objects go through extraction.
                if (cell == null
                    || cell.value() instanceof Number number && Double.isFinite(number.doubleValue())) {
                    continue;
                }
                // Copy-on-write: a row is copied once, on the first cell that needs rewriting, so
                // untouched rows stay shared with the input.
                if (row == source) {
                    row = new ArrayList<>(source);
                }
                row.set(entry.getKey(), new IChartCell(extract(cell.value(), entry.getValue()), cell.display()));
            }
            processedRows.add(row);
        }

        // The rowCount setting bounds which rows are sorted. For example, rowCount 10 with 25 rows
        // sorts only the first 10, and a negative value gives 0 and returns early.
        int rowLimit = Math.clamp(settings.rowCount(), 0, processedRows.size());
        if (settings.chartType() == EChartType.PIE
            || rowLimit == 0
            || dataSettings.dimensionOrder() == ColumnOrder.NONE
                && dataSettings.valueOrder() == ColumnOrder.NONE) {
            return new IChartDataset(raw.columns(), processedRows);
        }

        // A view over the leading rows. Reading it before the writes below works because set does
        // not change the list's structure.
        var scope = processedRows.subList(0, rowLimit);
        // The pivot setting holds a column index as text. It resolves to null when the setting is
        // empty or no column matches.
        var pivotPosition = settings.pivotColumn() == null || settings.pivotColumn().isEmpty()
            ? null
            : raw.columns().stream()
                .filter(column -> Integer.toString(column.index()).equals(settings.pivotColumn()))
                .map(column -> positions.get(column.index()))
                .findFirst()
                .orElse(null);
        var valueColumn = axisData.yColumns().stream()
            .filter(column -> Objects.equals(column.index(), dataSettings.sortMeasureIndex()))
            .findFirst()
            .orElse(null);
        // Value ordering needs both a direction and a sort measure that is among the resolved Y
        // columns; otherwise only category ordering can apply.
        boolean sortByValue = dataSettings.valueOrder() != ColumnOrder.NONE && valueColumn != null;
        if (!sortByValue && dataSettings.dimensionOrder() == ColumnOrder.NONE) {
            return new IChartDataset(raw.columns(), processedRows);
        }
        // Groups keep the order in which each category first appears, and rows inside a group keep
        // their original relative order.
        var groups = new LinkedHashMap<String, List<List<IChartCell>>>();
        var pivotValues = new HashSet<String>();
        var omittedRows = new ArrayList<List<IChartCell>>();
        for (var row : scope) {
            if (pivotPosition != null) {
                var pivotValue = display(row, pivotPosition);
                if (!pivotValues.contains(pivotValue)) {
                    // Once 50 distinct pivot values are seen, rows with a new value are set aside
                    // rather than grouped; rows with an already seen value are still grouped.
                    if (pivotValues.size() == MAX_PIVOT_VALUES) {
                        omittedRows.add(row);
                        continue;
                    }
                    pivotValues.add(pivotValue);
                }
            }
            // Rows whose X cell is missing are grouped under the empty string.
            groups.computeIfAbsent(display(row, positions.get(axisData.xColumn().index())), ignored -> new ArrayList<>()).add(row);
        }
        var groupValues = new HashMap<String, Double>();
        // Each category gets one aggregated measure value. For example, SUM over rows A=3, B=5,
        // A=4 gives A=7 and B=5, so DESC order puts both A rows before B.
        if (sortByValue) {
            for (var group : groups.entrySet()) {
                groupValues.put(group.getKey(), aggregate(group.getValue(), positions.get(valueColumn.index()), valueColumn.aggregateFn()));
            }
        }
        var groupKeys = new ArrayList<>(groups.keySet());
        // List.sort is stable, so categories that compare equal keep first-appearance order. Value
        // order decides first; category text, compared with String.compareTo, breaks ties or
        // decides alone when value ordering is off.
        groupKeys.sort((left, right) -> {
            int comparison = 0;
            if (sortByValue) {
                var leftValue = groupValues.get(left);
                var rightValue = groupValues.get(right);
                comparison = Double.compare(leftValue, rightValue);
                if (dataSettings.valueOrder() == ColumnOrder.DESC) {
                    comparison = -comparison;
                }
            }
            if (comparison == 0 && dataSettings.dimensionOrder() != ColumnOrder.NONE) {
                comparison = left.compareTo(right);
                if (dataSettings.dimensionOrder() == ColumnOrder.DESC) {
                    comparison = -comparison;
                }
            }
            return comparison;
        });
        // Writes the reordered rows back over the leading positions. Every scope row is either
        // grouped or omitted, so exactly rowLimit slots are rewritten and rows beyond the limit
        // keep their places.
        int target = 0;
        for (var groupKey : groupKeys) {
            for (var row : groups.get(groupKey)) {
                processedRows.set(target++, row);
            }
        }
        // Rows cut off by the pivot cap go last, in their original order.
        for (var row : omittedRows) {
            processedRows.set(target++, row);
        }
        return new IChartDataset(raw.columns(), processedRows);
    }

    /**
     * Builds the axis data from ChartSettingsForm, turning each resolved measure into a measure
     * column with its column index, label, aggregate function and stack id.
     */
    static @NonNull IChartAxisData resolveAxes(@NonNull IChartDataset raw, @NonNull IChartSettings settings) {
        var resolved = new ChartSettingsForm(raw.columns(), settings);
        return new IChartAxisData(
            resolved.xColumn,
            resolved.measures.stream()
                .map(measure -> new IRechartsMeasureColumn(
                    measure.columnIndex,
                    measure.label,
                    measure.aggregateFn,
                    "",
                    measure.stackId
                ))
                .toList()
        );
    }

    /**
     * Null, negative or past-the-end positions yield null rather than throwing, since rows may be
     * shorter than the column list.
     */
    private static IChartCell cell(List<IChartCell> row, Integer position) {
        return position == null || position < 0 || position >= row.size()
            ? null
            : row.get(position);
    }

    private static String display(List<IChartCell> row, Integer position) {
        var cell = cell(row, position);
        return cell == null ? "" : cell.display();
    }

    /**
     * Only text values are searched. The first match anywhere in the text is used, and a group
     * that did not take part in the match yields null.
     */
    private static @Nullable Double extract(Object value, Extraction extraction) {
        if (!(value instanceof CharSequence text) || extraction == null) {
            return null;
        }
        var matcher = extraction.pattern().matcher(text);
        return matcher.find() ? number(matcher.group(extraction.group())) : null;
    }

    /**
     * Accepts numbers, or text with surrounding whitespace. Text that does not parse, other types,
     * and non-finite results all give null, so "NaN" or "Infinity" never reach sorting.
     */
    private static @Nullable Double number(@Nullable Object value) {
        double number;
        if (value instanceof Number numericValue) {
            number = numericValue.doubleValue();
        } else if (value instanceof CharSequence text) {
            try {
                number = Double.parseDouble(text.toString().strip());
            } catch (NumberFormatException e) {
                return null;
            }
        } else {
            return null;
        }
        return Double.isFinite(number) ? number : null;
    }

    /**
     * Aggregates only cells that hold a number or parseable text. Other cells are skipped
     * entirely, so COUNT counts numeric values, not rows.
     */
    private static double aggregate(List<List<IChartCell>> rows, Integer position, EAggregateFn aggregate) {
        var values = new ArrayList<Double>();
        var sum = 0d;
        for (var row : rows) {
            var cell = cell(row, position);
            var value = cell == null ? null : number(cell.value());
            if (value != null) {
                values.add(value);
                sum += value;
            }
        }
        // A group with no numeric value sorts as 0.
        if (values.isEmpty()) {
            return 0d;
        }
        // A missing aggregate function falls back to SUM. FIRST and LAST refer to numeric values
        // in group row order; for example, [null, 2, 9] gives 2 and 9.
        return switch (aggregate == null ? EAggregateFn.SUM : aggregate) {
            case SUM -> sum;
            case AVG -> sum / values.size();
            case MIN -> Collections.min(values);
            case MAX -> Collections.max(values);
            case FIRST -> values.getFirst();
            case LAST -> values.getLast();
            case COUNT -> values.size();
        };
    }

    /**
     * Compiled pattern plus the index of the group whose text is parsed as the number.
     */
    private record Extraction(@NonNull Pattern pattern, int group) {
    }
}
