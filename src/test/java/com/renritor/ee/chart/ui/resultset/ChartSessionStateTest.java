/*
 * Checks that ChartSessionState remembers chart and data settings per container key: an unknown
 * key gives column-chart defaults with the caller's row count, a null key remembers nothing, and a
 * saved state comes back unchanged except for the row count passed to load.
 */
package com.renritor.ee.chart.ui.resultset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renritor.ee.chart.ui.resultset.dto.EChartType;
import com.renritor.ee.chart.ui.resultset.dto.IChartSettings;

import java.util.Map;

import org.jkiss.dbeaver.ui.controls.resultset.IResultSetController.ColumnOrder;
import org.junit.jupiter.api.Test;

class ChartSessionStateTest {

    @Test
    void unknownKeyGivesColumnDefaults() {
        var state = ChartSessionState.load("unknown-container", 7);
        assertEquals(new IChartSettings(EChartType.COLUMN, 7, false, null, null), state.settings());
        assertEquals(ChartDataSettings.DEFAULT, state.dataSettings());
        // Saving under a null key is not kept, so the next load still yields COLUMN rather than
        // the PIE saved here.
        ChartSessionState.save(null, state.settings().withChartType(EChartType.PIE), state.dataSettings());
        assertEquals(EChartType.COLUMN, ChartSessionState.load(null, 1).settings().chartType());
    }

    @Test
    void savedStateComesBackWithTheCallersRowCount() {
        var data = new ChartDataSettings(Map.of(1, "\\d+"), ColumnOrder.DESC, null, ColumnOrder.NONE);
        ChartSessionState.save("saved-container", new IChartSettings(EChartType.AREA, 3, true, null, "1"), data);
        var state = ChartSessionState.load("saved-container", 12);
        // The saved row count of 3 is replaced by the 12 given to load, while every other setting
        // round-trips.
        assertEquals(new IChartSettings(EChartType.AREA, 12, true, null, "1"), state.settings());
        assertEquals(data, state.dataSettings());
        assertNull(state.settings().showBrush());
    }
}
