/*
 * Reduces the numbers gathered for one chart group to a single sample value;
 * SortedDatasetValuesFactory calls execute once per group title. For [3, 1, 2], AVG gives 2.0, SUM
 * 6.0, FIRST 3, LAST 2, MIN 1.0, MAX 3.0 and COUNT 3.
 */
package com.renritor.ee.chart.model;

import java.util.List;

public enum ChartSampleFunction {
    AVG {
        @Override
        public Number execute(List<Number> values) {
            // An empty list yields 0.0 instead of dividing by zero.
            return values.isEmpty() ? 0.0 : SUM.execute(values).doubleValue() / values.size();
        }
    },
    SUM {
        @Override
        public Number execute(List<Number> values) {
            // Accumulates as double, so the result is a Double and very large Long or BigDecimal
            // inputs lose precision.
            double sum = 0;
            for (Number n : values) {
                sum += n.doubleValue();
            }
            return sum;
        }
    },
    FIRST {
        @Override
        public Number execute(List<Number> values) {
            // FIRST and LAST return the element itself, keeping its original Number type.
            return values.isEmpty() ? 0.0 : values.get(0);
        }
    },
    LAST {
        @Override
        public Number execute(List<Number> values) {
            return values.isEmpty() ? 0.0 : values.get(values.size() - 1);
        }
    },
    MIN {
        @Override
        public Number execute(List<Number> values) {
            // NaN marks "no value yet", so an empty list returns NaN, while AVG, FIRST and LAST
            // return 0.0.
            double min = Double.NaN;
            for (Number n : values) {
                min = Double.isNaN(min) ? n.doubleValue() : Math.min(min, n.doubleValue());
            }
            return min;
        }
    },
    MAX {
        @Override
        public Number execute(List<Number> values) {
            double max = Double.NaN;
            for (Number n : values) {
                max = Double.isNaN(max) ? n.doubleValue() : Math.max(max, n.doubleValue());
            }
            return max;
        }
    },
    COUNT {
        @Override
        public Number execute(List<Number> values) {
            return values.size();
        }
    };

    public abstract Number execute(List<Number> values);
}
