/*
 * Turns a measurement's flat list of chart values into the entries a chart draws. A lazy stream
 * keeps at most maxRowCount raw values, then groups them by title in first-appearance order and
 * reduces each group with the sample function. It then optionally sorts the groups by value and/or
 * title and finally keeps at most maxSampleCount groups. Because truncation comes after sorting, a
 * descending Y order with a limit of 5 keeps the five largest groups.
 */
package com.renritor.ee.chart.model;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jkiss.dbeaver.ui.controls.resultset.IResultSetController.ColumnOrder;

public class SortedDatasetValuesFactory {
    /**
     * Settings are read each time a stream is built, so changes between calls take effect on the
     * next call.
     */
    private final ChartMeasurement measurement;

    public SortedDatasetValuesFactory(ChartMeasurement measurement) {
        this.measurement = measurement;
    }

    public List<DatasetValue> getSortedValuesForDataset() {
        return getSortedValuesStreamForDataset().toList();
    }

    public Stream<DatasetValue> getSortedValuesStreamForDataset() {
        // Each group becomes one entry whose row key is the Y title, giving a single series, and
        // whose column key is the group title.
        return getGroupedValues()
                .map(entry -> new DatasetValue(entry.getValue(), measurement.getTitleY(), entry.getKey()));
    }

    private Stream<Entry<String, Number>> getGroupedValues() {
        final Function<List<Number>, Number> listReductionFunction = measurement.getSampleFunction()::execute;
        final Collector<ChartValue, ?, Number> valueGroupingCollector = Collectors.collectingAndThen(
                Collectors.mapping(ChartValue::getValue, Collectors.toList()),
                listReductionFunction
        );

        // LinkedHashMap keeps groups in the order their titles first appear in values, which is
        // the final order when no sorting is requested.
        Stream<Entry<String, Number>> groupedValues = getChartValueStream()
                .collect(Collectors.groupingBy(ChartValue::getTitle, LinkedHashMap::new, valueGroupingCollector))
                .entrySet()
                .stream();

        if (isSortingNeeded()) {
            groupedValues = groupedValues.sorted(defineNeededComparator());
        }

        final long maxSampleCount = measurement.getMaxSampleCount();

        if (maxSampleCount > 0) {
            groupedValues = groupedValues.limit(maxSampleCount);
        }
        return groupedValues;
    }

    private boolean isSortingNeeded() {
        return measurement.getAxisOrderX() != ColumnOrder.NONE || measurement.getAxisOrderY() != ColumnOrder.NONE;
    }

    /**
     * With both axes ordered, the value order decides first and the title order only breaks ties
     * between equal values.
     */
    private Comparator<Entry<String, Number>> defineNeededComparator() {
        if (measurement.getAxisOrderX() == ColumnOrder.NONE) {
            return getYAxisComparator();
        } else if (measurement.getAxisOrderY() == ColumnOrder.NONE) {
            return getXAxisComparator();
        } else {
            return getYAxisComparator()
                    .thenComparing(getXAxisComparator());
        }
    }

    private Comparator<Entry<String, Number>> getXAxisComparator() {
        // Titles compare as strings, so "10" sorts before "9".
        Comparator<Entry<String, Number>> comparator = Entry.comparingByKey();

        if (measurement.getAxisOrderX() == ColumnOrder.DESC) {
            comparator = comparator.reversed();
        }
        return comparator;
    }

    private Comparator<Entry<String, Number>> getYAxisComparator() {
        // Two values of the same type among Long, BigInteger and BigDecimal compare exactly; any
        // other pair, such as Long 5 against Double 4.5, compares as doubles. In ascending order a
        // null sorts before any number.
        Comparator<Number> comparator = (n1, n2) -> switch (n1) {
            case null -> n2 == null ? 0 : -1;
            case Long l1 when n2 instanceof Long l2 -> Long.compare(l1, l2);
            case BigInteger bi1 when n2 instanceof BigInteger bi2 -> bi1.compareTo(bi2);
            case BigDecimal bd1 when n2 instanceof BigDecimal bd2 -> bd1.compareTo(bd2);
            default -> n2 == null ? 1 : Double.compare(n1.doubleValue(), n2.doubleValue());
        };

        if (measurement.getAxisOrderY() == ColumnOrder.DESC) {
            comparator = comparator.reversed();
        }

        return Entry.comparingByValue(comparator);
    }

    private Stream<ChartValue> getChartValueStream() {
        Stream<ChartValue> values = measurement.getValues().stream();
        final long maxRowCount = measurement.getMaxRowCount();

        // This cap applies to raw values before grouping, so it can cut a group short and change
        // its reduced value.
        if (maxRowCount > 0) {
            values = values.limit(maxRowCount);
        }
        return values;
    }

    /**
     * One chart data point: the reduced sample, the series key (the Y title) and the category key
     * (the group title).
     */
    public record DatasetValue(Number value, Comparable rowKey, Comparable columnKey) {
    }
}
