/*
 * Drives the JFreeChart-based chart view end to end through the example window. Each test writes
 * sales.csv and regions.csv to a temporary directory, opens the window with the region column
 * pointed at regions.csv, and works the context menus and settings dialog through ExampleWindow.
 * It then reads the chart type, axis label and category values back from the JFreeChart plot.
 * Handlers for dialogs are queued with onShell before the action that opens them, and closeAll
 * after each test disposes the shells and rethrows any failure from a handler.
 */
package com.renritor.ee.chart.ui.resultset;

import static com.renritor.ee.chart.ui.resultset.ExampleWindow.button;
import static com.renritor.ee.chart.ui.resultset.ExampleWindow.click;
import static com.renritor.ee.chart.ui.resultset.ExampleWindow.find;
import static com.renritor.ee.chart.ui.resultset.ExampleWindow.onShell;
import static com.renritor.ee.chart.ui.resultset.ExampleWindow.selectMenu;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jkiss.dbeaver.ui.charts.BaseChartComposite;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResultsChartPresentationTest {

    @TempDir
    Path dir;
    Path csv;
    Shell shell;

    @BeforeEach
    void writeFiles() throws Exception {
        csv = ExampleWindow.write(dir, "sales.csv", ExampleWindow.SALES);
        // Maps each region code to a name and a manager; the dictionary tests read their labels
        // from these columns.
        ExampleWindow.write(dir, "regions.csv", "code,name,manager", "N,North,Ann", "S,South,Bob", "E,East,Cid", "W,West,Dee");
    }

    @AfterEach
    void close() throws Throwable {
        ExampleWindow.closeAll();
    }

    private void open() throws Exception {
        // The region= argument links the region column to regions.csv, the dictionary the later
        // tests use.
        shell = ExampleWindow.open("chart", csv.toString(), "region=" + dir.resolve("regions.csv"));
    }

    private BaseChartComposite canvas() {
        return find(shell, BaseChartComposite.class).getFirst();
    }

    private JFreeChart chart() {
        return canvas().getChart();
    }

    private Map<String, Number> values() {
        // Assumes a CategoryPlot, so this only works for bar, line and area charts; pie charts go
        // through pieValue instead. Only series 0 is read.
        CategoryDataset dataset = ((CategoryPlot) chart().getPlot()).getDataset();
        var values = new LinkedHashMap<String, Number>();
        for (int column = 0; column < dataset.getColumnCount(); column++) {
            // Category keys are trimmed so that they compare with plain region codes; pie keys are
            // looked up with their leading space, as in " N".
            values.put(dataset.getColumnKey(column).toString().trim(), dataset.getValue(0, column));
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    private Number pieValue(String key) {
        return ((PiePlot<String>) chart().getPlot()).getDataset().getValue(key);
    }

    /** Opens the configuration dialog from the context menu and edits it before the dialog closes. */
    private void configure(java.util.function.Consumer<Shell> edit) {
        // Queued before the menu pick because opening the dialog blocks inside its modal loop
        // until the handler closes it.
        onShell("Charts for [sales.csv]", edit);
        selectMenu(canvas(), "Chart settings");
    }

    /**
     * Sets the combo's text and sends Modify instead of selecting an index, so values outside the
     * item list, such as the empty string, can be entered.
     */
    private static void choose(Combo combo, String item) {
        combo.setText(item);
        combo.notifyListeners(SWT.Modify, new Event());
    }

    @Test
    void openingDrawsValuesGroupedByTitle() throws Exception {
        open();
        assertInstanceOf(BarRenderer.class, ((CategoryPlot) chart().getPlot()).getRenderer());
        assertEquals("region", ((CategoryPlot) chart().getPlot()).getDomainAxis().getLabel());
        // The default chart sums amount by region: N gives 120 + 60 = 180, and S, E and W have one
        // row each.
        assertEquals(Map.of("N", 180.0, "S", 80.0, "E", 95.0, "W", 140.0), values());
    }

    @Test
    void unusableDataShowsNoChartAndOpensTheDialog() throws Exception {
        // A file with a single numeric column leaves no usable dimension, so opening brings up the
        // dialog at once with OK disabled.
        csv = ExampleWindow.write(dir, "sales.csv", "amount", "1", "2");
        List<String> opened = new ArrayList<>();
        // The handler is queued before open because the dialog appears while the window is still
        // opening.
        onShell("Charts for [sales.csv]", dialog -> {
            opened.add(dialog.getText());
            assertFalse(button(dialog, IDialogConstants.OK_LABEL).isEnabled());
            click(button(dialog, IDialogConstants.CANCEL_LABEL));
        });
        shell = ExampleWindow.open("chart", csv.toString());
        assertEquals(List.of("Charts for [sales.csv]"), opened);
        // After Cancel the chart shows a placeholder title instead of data.
        assertEquals("Can not generate chart from data", chart().getTitle().getText());
    }

    @Test
    void viewAsSwitchesTheChartType() throws Exception {
        open();
        selectMenu(canvas(), "View as", "Line");
        assertInstanceOf(LineAndShapeRenderer.class, ((CategoryPlot) chart().getPlot()).getRenderer());
        selectMenu(canvas(), "View as", "Pie");
        assertInstanceOf(PiePlot.class, chart().getPlot());
        // The pie keeps the summed value for N.
        assertEquals(180.0, pieValue(" N"));
    }

    @Test
    void configurationDialogRedrawsWithItsSettings() throws Exception {
        open();
        configure(dialog -> {
            // Combo indexes follow the depth-first order of find, so they change if the dialog
            // layout changes.
            List<Combo> combos = find(dialog, Combo.class);
            var ok = button(dialog, IDialogConstants.OK_LABEL);
            choose(combos.get(2), "");
            assertFalse(ok.isEnabled(), "OK needs both axes");
            choose(combos.get(2), "amount");
            assertTrue(ok.isEnabled());
            choose(combos.get(1), "Descending");
            choose(combos.get(4), "MAX");
            choose(combos.get(5), "Line");
            find(dialog, Text.class).get(3).setText("2");
            click(ok);
        });
        assertInstanceOf(LineAndShapeRenderer.class, ((CategoryPlot) chart().getPlot()).getRenderer());
        // The expected result matches region keys sorted descending (W, S, N, E) and cut to the
        // two allowed by the text field: W 140 and S 80.
        assertEquals(List.of(Map.entry("W", 140.0), Map.entry("S", 80.0)), List.copyOf(values().entrySet()));
    }

    @Test
    void regexThatMatchesNothingListsAtMostThreeFailures() throws Exception {
        open();
        List<String> messages = new ArrayList<>();
        configure(dialog -> {
            List<Combo> combos = find(dialog, Combo.class);
            // Product holds Tea and Coffee, so the pattern \d+ matches none of the five rows.
            choose(combos.get(2), "product");
            click(button(dialog, "Parse value with regex"));
            find(dialog, Text.class).get(2).setText("\\d+");
            // OK loads the data, then the redraw loads it again: the box comes once for each load.
            for (int i = 0; i < 2; i++) {
                onShell("Failed to parse values with regex", box -> {
                    find(box, Label.class).forEach(label -> messages.add(label.getText()));
                    click(button(box, IDialogConstants.OK_LABEL));
                });
            }
            click(button(dialog, IDialogConstants.OK_LABEL));
        });
        // Only the first three failures (Tea, Tea, Coffee) are listed, and the other two are
        // counted. contains is used because the box appears twice and has other labels as well.
        assertTrue(messages.contains("Failed to parse 'Tea' value with regex: \\d+\nFailed to parse 'Tea' value with regex: \\d+\n"
            + "Failed to parse 'Coffee' value with regex: \\d+\nAnd 2 similar errors"), messages.toString());
    }

    @Test
    void dictionaryLabelsReplaceKeysAndEditDictionaryChangesThem() throws Exception {
        open();
        configure(dialog -> {
            // With the dictionary on, region codes are replaced by names in the order the codes
            // first appear in the data.
            click(button(dialog, "Use dictionary"));
            click(button(dialog, IDialogConstants.OK_LABEL));
        });
        assertEquals(List.of("North", "South", "East", "West"), List.copyOf(values().keySet()));
        configure(dialog -> {
            // Queued before the link is clicked because the dictionary page opens as a modal shell
            // of its own.
            onShell("Dictionary regions", page -> {
                click(button(page, "name"));
                // Toggling name and then manager makes the labels come from the manager column.
                click(button(page, "manager"));
                click(button(page, IDialogConstants.OK_LABEL));
            });
            click(find(dialog, Link.class).getFirst());
            click(button(dialog, IDialogConstants.OK_LABEL));
        });
        assertEquals(List.of("Ann", "Bob", "Cid", "Dee"), List.copyOf(values().keySet()));
    }

    @Test
    void refreshKeepsTheConfiguration() throws Exception {
        open();
        selectMenu(canvas(), "View as", "Pie");
        // Rewrites the file behind the open window so that F5 has new data to load.
        ExampleWindow.write(dir, "sales.csv", "region,month,product,amount", "N,2024-01-01,Tea,5", "S,2024-01-01,Tea,7");
        ExampleWindow.pressKey(canvas(), SWT.F5, 0);
        assertInstanceOf(PiePlot.class, chart().getPlot());
        // The pie chart type survives the refresh, and its value for S now comes from the
        // rewritten file.
        assertEquals(7.0, pieValue(" S"));
    }
}
