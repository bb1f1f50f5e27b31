/*
 * Keeps chart settings for each key in one static map for the life of the process, shared by every
 * caller and thread. load always returns a usable state, falling back to defaults, and save stores
 * the latest state for a key.
 */
package com.renritor.ee.chart.ui.resultset;

import com.renritor.ee.chart.ui.resultset.dto.EChartType;
import com.renritor.ee.chart.ui.resultset.dto.IChartSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory chart state, keyed by a caller-supplied string. Not persisted across restarts.
 */
record ChartSessionState(IChartSettings settings, ChartDataSettings dataSettings) {
    /**
     * Concurrent map, since different threads may load and save at the same time; a later save for
     * the same key replaces the earlier one.
     */
    private static final Map<String, ChartSessionState> cache = new ConcurrentHashMap<>();

    /**
     * A null key or a missing entry gives a column chart with no axis settings and default data
     * settings. In every case the row count comes from the caller and is never taken from the
     * stored value.
     */
    static ChartSessionState load(String key, int rowCount) {
        var saved = key == null ? null : cache.get(key);
        if (saved == null) {
            return new ChartSessionState(
                new IChartSettings(EChartType.COLUMN, rowCount, false, null, null),
                ChartDataSettings.DEFAULT
            );
        }
        return new ChartSessionState(saved.settings().withRowCount(rowCount), saved.dataSettings());
    }

    /**
     * A null key is ignored, so state without a key is never kept.
     */
    static void save(String key, IChartSettings settings, ChartDataSettings dataSettings) {
        if (key != null) {
            cache.put(key, new ChartSessionState(settings, dataSettings));
        }
    }
}
