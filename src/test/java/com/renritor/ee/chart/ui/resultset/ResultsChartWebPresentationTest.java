/*
 * Checks the browser-based chart view: the first render with default axes, redraws on F5,
 * switching the type with View As, exporting PNG and SVG through the native save dialog, theme
 * colours, and removal of the page copy on dispose. Page state is read with browser.evaluate
 * scripts that expect polls until they return the expected value, and the config dialog test
 * shares both expect and BARS. Each test writes the shared sales sample to a temporary directory,
 * and closeAll disposes the shells afterwards.
 */
package com.renritor.ee.chart.ui.resultset;

import static com.renritor.ee.chart.ui.resultset.ExampleWindow.find;
import static com.renritor.ee.chart.ui.resultset.ExampleWindow.selectMenu;
import static com.renritor.ee.chart.ui.resultset.ExampleWindow.waitUntil;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.ee.chart.example.ChartExample;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResultsChartWebPresentationTest {

    /**
     * Browser.evaluate returns JavaScript numbers as Double, so counts are compared as 3.0 and so
     * on.
     */
    static final String BARS = "return document.querySelectorAll('.recharts-bar-rectangle').length";

    @TempDir
    Path dir;
    Path csv;
    Shell shell;

    @BeforeEach
    void writeFiles() throws Exception {
        csv = ExampleWindow.write(dir, "sales.csv", ExampleWindow.SALES);
    }

    @AfterEach
    void close() throws Throwable {
        ExampleWindow.closeAll();
    }

    Browser open() throws Exception {
        shell = ExampleWindow.open("webchart", csv.toString());
        Browser browser = find(shell, Browser.class).getFirst();
        // Scripts are only evaluated after the browser has become visible.
        waitUntil(browser::isVisible);
        return browser;
    }

    /** Waits until the page's script answers the expected value. */
    static void expect(Browser browser, Object expected, String script) {
        // Keeps the last answer so that a timeout fails with the value actually seen and with the
        // script as the message.
        Object[] actual = new Object[1];
        try {
            waitUntil(() -> Objects.equals(expected, actual[0] = browser.evaluate(script)));
        } catch (AssertionError e) {
            assertEquals(expected, actual[0], script);
        }
    }

    @Test
    void openingDrawsTheDefaultAxesAndRefreshRedraws() throws Exception {
        Browser browser = open();
        // SALES covers three months, so the default month axis shows three bars for the single
        // amount measure.
        expect(browser, 3.0, BARS);
        expect(browser, "2024-01-01 00:00:00.0|2024-02-01 00:00:00.0|2024-03-01 00:00:00.0",
            "return Array.from(document.querySelectorAll('.recharts-xAxis-tick-labels .recharts-cartesian-axis-tick-value')).map(t => t.textContent).join('|')");
        // The legend text is only read when there is exactly one y column; otherwise the script
        // returns '' and the check fails.
        expect(browser, "amount", "return getChartSettings().axisSettings.axisData.yColumns.length == 1 ? document.querySelector('.recharts-legend-item-text').textContent : ''");

        ExampleWindow.write(dir, "sales.csv", "region,month,product,amount", "N,2024-05-01,Tea,1", "S,2024-06-01,Tea,2");
        ExampleWindow.pressKey(browser, SWT.F5, 0);
        expect(browser, 2.0, BARS);

        ExampleWindow.write(dir, "sales.csv", "region,month,product,amount");
        ExampleWindow.pressKey(browser, SWT.F5, 0);
        // With a header and no rows, the page shows its no-data element.
        expect(browser, "No data", "return document.querySelector('.no-data')?.textContent ?? ''");
    }

    @Test
    void viewAsRedrawsAsEachType() throws Exception {
        Browser browser = open();
        selectMenu(browser, "View As", "Bar");
        expect(browser, "bar", "return getChartSettings().chartType");
        // A bar chart puts the three month categories on the y axis, hence three y-axis ticks.
        expect(browser, 3.0, "return document.querySelectorAll('.recharts-yAxis-tick-labels .recharts-cartesian-axis-tick-value').length");
        selectMenu(browser, "View As", "Pie");
        expect(browser, 3.0, "return document.querySelectorAll('.recharts-pie-sector').length");
        selectMenu(browser, "View As", "Line");
        expect(browser, 1.0, "return document.querySelectorAll('.recharts-line').length");
        selectMenu(browser, "View As", "Area");
        expect(browser, 1.0, "return document.querySelectorAll('.recharts-area').length");
        selectMenu(browser, "View As", "Column");
        expect(browser, 3.0, BARS);
    }

    /**
     * The save dialog is GTK's own window, so it is answered through the X server as a user would:
     * type the path into the visible dialog and press Enter, again while the dialog stays open.
     */
    private static void answerSaveDialog(Path file) {
        // Uses xdotool, so an X server is needed to find the dialog by its title.
        String find = "xdotool search --onlyvisible --name 'Save chart as'";
        // Makes up to five tries. Each waits for the window, focuses it, selects the field, types
        // the path and presses Return, then stops once the window is gone after two seconds.
        String script = "for i in 1 2 3 4 5; do id=$(" + find.replace("search", "search --sync") + " | head -n 1);"
            + " xdotool windowfocus --sync $id; sleep 0.5; xdotool key ctrl+a; xdotool type '" + file + "'; xdotool key Return;"
            + " sleep 2; " + find + " >/dev/null || break; done";
        // Runs on a separate thread because the native dialog blocks the UI thread while the menu
        // action runs.
        Thread.ofVirtual().start(() -> {
            try {
                new ProcessBuilder("sh", "-c", script).inheritIO().start().waitFor();
            } catch (Exception e) {
                // This exception stays on the helper thread; the test only notices through the
                // file wait timing out.
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void exportWritesPngAndSvgFiles() throws Exception {
        Browser browser = open();
        expect(browser, 3.0, BARS);
        Path png = dir.resolve("chart.png");
        answerSaveDialog(png);
        selectMenu(browser, "Export As", "PNG");
        // The file exists before it is fully written, so the loop waits for more than 8 bytes
        // before the signature is compared.
        waitUntil(() -> Files.exists(png) && png.toFile().length() > 8);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(Files.readAllBytes(png), 4));

        Path svg = dir.resolve("chart.svg");
        answerSaveDialog(svg);
        selectMenu(browser, "Export As", "SVG");
        waitUntil(() -> Files.exists(svg) && svg.toFile().length() > 8);
        String text = Files.readString(svg);
        assertTrue(text.startsWith("<svg") && text.contains("recharts-bar-rectangle"), text);
    }

    @Test
    void themeColoursAreApplied() throws Exception {
        Browser browser = open();
        // The CSS variable is expected to match the parent composite's background as hex, and the
        // body colour is compared in the rgb() form the browser reports.
        String background = ResultsChartWebCSSInitializer.colorToHex(browser.getParent().getBackground());
        expect(browser, background, "return getComputedStyle(document.documentElement).getPropertyValue('--dbv-chart-widget-background').trim()");
        expect(browser, "light", "return document.documentElement.dataset.theme");
        var rgb = browser.getParent().getBackground().getRGB();
        assertEquals("rgb(" + rgb.red + ", " + rgb.green + ", " + rgb.blue + ")", browser.evaluate("return getComputedStyle(document.body).backgroundColor"));
    }

    @Test
    void olderPresentationDeletesItsPageCopyWhenDisposed() throws Exception {
        // Builds the presentation directly on a bare shell instead of using the example window.
        ChartExample.startPlugin();
        shell = new Shell(ExampleWindow.display());
        shell.setLayout(new GridLayout());
        shell.open();
        var presentation = new com.renritor.ee.chart.ui.resultset.web.ResultsChartWebPresentation();
        presentation.createPresentation(ChartExample.openResultSet(csv, Map.of()), shell);
        Browser browser = (Browser) presentation.getControl();
        waitUntil(browser::isVisible);
        // The page URL is a file URL; its grandparent directory is the copy that holds
        // web/index.html.
        Path copy = Path.of(URI.create(browser.getUrl())).getParent().getParent();
        assertTrue(Files.isRegularFile(copy.resolve("web/index.html")), copy.toString());

        presentation.dispose();
        // Disposing the presentation removes the whole copied directory.
        assertFalse(Files.exists(copy), copy.toString());
    }
}
