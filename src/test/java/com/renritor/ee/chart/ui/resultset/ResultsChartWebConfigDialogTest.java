/*
 * Checks the settings dialog of the browser-based chart end to end. Each test writes a four-row
 * sales file whose weight column carries a kg suffix, together with a regions dictionary, opens
 * the webchart window and waits for the first render of two bars. It then edits the dialog through
 * ExampleWindow helpers and reads the rendered page through expect, which polls a JavaScript
 * snippet until its answer matches. Widgets are located by text, tooltip or depth-first index, so
 * the assertions depend on the dialog's layout.
 */
package com.renritor.ee.chart.ui.resultset;

import static com.renritor.ee.chart.ui.resultset.ExampleWindow.button;
import static com.renritor.ee.chart.ui.resultset.ExampleWindow.click;
import static com.renritor.ee.chart.ui.resultset.ExampleWindow.find;
import static com.renritor.ee.chart.ui.resultset.ExampleWindow.onShell;
import static com.renritor.ee.chart.ui.resultset.ExampleWindow.pressKey;
import static com.renritor.ee.chart.ui.resultset.ExampleWindow.selectMenu;
import static com.renritor.ee.chart.ui.resultset.ResultsChartWebPresentationTest.expect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.ee.chart.ui.resultset.internal.ChartMessages;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResultsChartWebConfigDialogTest {

    /**
     * Returns the x-axis tick labels joined with '|', so the order of categories can be compared
     * as one string.
     */
    static final String TICKS = "return Array.from(document.querySelectorAll('.recharts-xAxis-tick-labels .recharts-cartesian-axis-tick-value')).map(t => t.textContent).join('|')";

    @TempDir
    Path dir;
    Browser browser;

    @BeforeEach
    void open() throws Exception {
        var csv = ExampleWindow.write(dir, "sales.csv", "region,month,amount,weight",
            "N,2024-01-01,120,3 kg", "S,2024-01-01,80,5 kg", "E,2024-02-01,95,1 kg", "N,2024-02-01,60,2 kg");
        ExampleWindow.write(dir, "regions.csv", "code,name,manager", "N,North,Ann", "S,South,Bob", "E,East,Cid");
        Shell shell = ExampleWindow.open("webchart", csv.toString(), "region=" + dir.resolve("regions.csv"));
        browser = find(shell, Browser.class).getFirst();
        ExampleWindow.waitUntil(browser::isVisible);
        // The default x column is month, and the data covers two months, so the first render has
        // two bars.
        expect(browser, 2.0, ResultsChartWebPresentationTest.BARS);
    }

    @AfterEach
    void close() throws Throwable {
        ExampleWindow.closeAll();
    }

    private void settings(Consumer<Shell> edit) {
        onShell(ChartMessages.chart_settings_title, edit);
        selectMenu(browser, ChartMessages.chart_menu_settings);
    }

    private static void choose(Combo combo, String item) {
        // Selects by index and sends Selection, which is the event these combos are driven with
        // here; an item missing from the list gives index -1.
        combo.select(List.of(combo.getItems()).indexOf(item));
        combo.notifyListeners(SWT.Selection, new Event());
    }

    private static void select(Tree tree, TreeItem... items) {
        tree.setSelection(items);
        Event event = new Event();
        // Listeners can read the item from event.item, so it is set to the first selected item, or
        // null for an empty selection.
        event.item = items.length == 0 ? null : items[0];
        tree.notifyListeners(SWT.Selection, event);
    }

    /** A new measure opens in its field editor; Enter there closes it. */
    private static void commitCellEditor(Tree tree) {
        // Cell editors are children of the tree; only the one that is showing receives the
        // DefaultSelection, which acts as Enter.
        for (var editor : tree.getChildren()) {
            if (editor.isVisible()) {
                editor.notifyListeners(SWT.DefaultSelection, new Event());
            }
        }
    }

    private static Button action(Shell dialog, String tooltip) {
        // Icon buttons are matched by a tooltip prefix because they carry no text.
        return find(dialog, Button.class).stream().filter(b -> b.getToolTipText() != null && b.getToolTipText().startsWith(tooltip)).findFirst().orElseThrow();
    }

    private static String validation(Shell dialog) {
        // Picks the first visible label whose text looks like one of the validation messages, or
        // "" when none is shown.
        return find(dialog, Label.class).stream().filter(Label::isVisible).map(Label::getText)
            .filter(text -> text.startsWith("Add at least") || text.contains("breakdown") || text.startsWith("Enter a regular")).findFirst().orElse("");
    }

    @Test
    void settingsDialogShapesTheChart() throws Exception {
        settings(dialog -> {
            List<Combo> combos = find(dialog, Combo.class);
            Tree tree = find(dialog, Tree.class).getFirst();
            Button ok = button(dialog, IDialogConstants.OK_LABEL);
            choose(combos.get(1), "region");
            // The first text field is the x-axis label; the page later reports "Region" as the x
            // column label.
            find(dialog, Text.class).getFirst().setText("Region");

            select(tree, tree.getItem(0));
            // Deleting the only measure leaves none, so the dialog shows the measures message and
            // disables OK.
            pressKey(tree, SWT.DEL, 0);
            assertEquals(ChartMessages.chart_validation_measures, validation(dialog));
            assertFalse(ok.isEnabled());
            click(action(dialog, ChartMessages.chart_add_measure));
            commitCellEditor(tree);
            // Insert adds a measure just as the add button does; each new measure opens an editor
            // that has to be committed.
            pressKey(tree, SWT.INSERT, 0);
            commitCellEditor(tree);
            assertTrue(ok.isEnabled());
            // The two new measures default to amount and then weight.
            assertEquals(List.of("amount", "weight"), List.of(tree.getItem(0).getText(), tree.getItem(1).getText()));

            select(tree, tree.getItem(1));
            click(button(dialog, ChartMessages.chart_extract_numbers));
            assertEquals(ChartMessages.chart_validation_regex_required.replace("{0}", "weight"), validation(dialog));
            // The regex field is found by its hint text, and the named group value captures the
            // digits in a value such as "3 kg".
            find(dialog, Text.class).stream().filter(t -> "(?<value>...)".equals(t.getMessage())).findFirst().orElseThrow().setText("(?<value>\\d+) kg");

            select(tree, tree.getItems());
            // MOD1+G groups the selected measures, so the tree then shows a single top-level stack
            // item.
            pressKey(tree, 'g', SWT.MOD1);
            assertEquals(1, tree.getItemCount(), "both measures are in one stack");
            choose(combos.get(2), "month");
            // A breakdown cannot be combined with a stack, so choosing month as the breakdown
            // shows this message.
            assertEquals(ChartMessages.chart_validation_breakdown_stacks, validation(dialog));
            select(tree, tree.getItem(0));
            // MOD1+Shift+G ungroups the stack, which clears the error.
            pressKey(tree, 'g', SWT.MOD1 | SWT.SHIFT);
            assertEquals(2, tree.getItemCount());
            assertTrue(ok.isEnabled());
            choose(combos.get(2), ChartMessages.chart_none);

            choose(combos.get(3), "Descending");
            click(button(dialog, ChartMessages.chart_show_values));
            click(ok);
        });
        // The categories come out as S|N|E, that is region keys in descending order.
        expect(browser, "S|N|E", TICKS);
        expect(browser, 6.0, ResultsChartWebPresentationTest.BARS);
        expect(browser, "Region", "return getChartSettings().axisSettings.axisData.xColumn.label");
        // Values in tick order: amount S 80, N 120 + 60 = 180, E 95; then weight parsed from the
        // kg text: S 5, N 3 + 2 = 5, E 1. Three regions times two measures give the six bars
        // checked above.
        expect(browser, "80,180,95,5,5,1", "return Array.from(document.querySelectorAll('.chart-value')).map(l => l.textContent).join(',')");
    }

    @Test
    void dictionaryLabelsAndEditDictionary() {
        settings(dialog -> {
            choose(find(dialog, Combo.class).get(1), "region");
            click(button(dialog, ChartMessages.chart_use_dictionary));
            click(button(dialog, IDialogConstants.OK_LABEL));
        });
        expect(browser, "North|South|East", TICKS);
        settings(dialog -> {
            onShell("Dictionary regions", page -> {
                click(button(page, "name"));
                click(button(page, "manager"));
                click(button(page, IDialogConstants.OK_LABEL));
            });
            // The link opens the dictionary page; the labels change even though the settings
            // dialog is then cancelled.
            click(find(dialog, Link.class).getFirst());
            click(button(dialog, IDialogConstants.CANCEL_LABEL));
        });
        expect(browser, "Ann|Bob|Cid", TICKS);
    }

    @Test
    void settingsSurviveRefresh() throws Exception {
        settings(dialog -> {
            choose(find(dialog, Combo.class).getFirst(), ChartMessages.chart_type_line);
            choose(find(dialog, Combo.class).get(1), "region");
            click(button(dialog, IDialogConstants.OK_LABEL));
        });
        expect(browser, "N|S|E", TICKS);
        // The new data has regions W and N, and after F5 the line type and the region axis are
        // both still in place.
        ExampleWindow.write(dir, "sales.csv", "region,month,amount,weight", "W,2024-01-01,1,1 kg", "N,2024-01-01,2,2 kg");
        pressKey(browser, SWT.F5, 0);
        expect(browser, "W|N", TICKS);
        expect(browser, "line", "return getChartSettings().chartType");
    }
}
