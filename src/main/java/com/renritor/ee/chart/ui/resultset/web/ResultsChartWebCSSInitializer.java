/*
 * Builds a throwaway copy of the chart web page. The constructor creates a temp directory, reads
 * four bundled resources through the plugin activator and writes each under the same relative
 * path, sending only the stylesheet through updateCss. updateCss asks fillValues for a fresh map
 * from each placeholder to a value taken from the current theme colours, a system colour and the
 * base font. getHtmlPath is used after construction succeeds, and close removes the whole tree
 * afterwards.
 */
package com.renritor.ee.chart.ui.resultset.web;

import com.renritor.ee.chart.ui.resultset.internal.ChartUIActivator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.ui.BaseThemeSettings;
import org.jkiss.dbeaver.ui.UIStyles;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.utils.RuntimeUtils;

/**
 * Copies the bundled chart page into a new temp directory so the Browser can load it by file URI.
 * While copying, theme colours and the font are written into styles.css in place of its
 * placeholders. Close it to delete the copy.
 */
public final class ResultsChartWebCSSInitializer implements AutoCloseable {
    private static final Log log = Log.getLog(ResultsChartWebCSSInitializer.class);

    /**
     * Each path serves both as the bundle resource name and, resolved against the temp directory,
     * as the target file, so the copy mirrors the bundle's web folder layout.
     */
    private static final String WEB_HTML_PATH = "web/index.html";
    private static final String WEB_CSS_PATH  = "web/styles.css";
    private static final String WEB_CHART_JS_PATH = "web/data-chart.js";
    private static final String WEB_CHART_CSS_PATH = "web/data-chart.css";

    /**
     * Root of the temp copy; set once in the constructor and deleted recursively by close.
     */
    private final Path directory;

    public ResultsChartWebCSSInitializer() throws IOException {
        ChartUIActivator activator = ChartUIActivator.getDefault();

        this.directory = Files.createTempDirectory("dbeaver-plan-web");
        // A failure partway deletes what was copied so far, because the caller never receives an
        // object to close.
        try {
            for (String resource : List.of(WEB_HTML_PATH, WEB_CSS_PATH, WEB_CHART_JS_PATH, WEB_CHART_CSS_PATH)) {
                try (InputStream is = activator.getResource(resource)) {
                    // A missing resource is logged and skipped rather than failing construction,
                    // so the page can load with that file absent.
                    if (is == null) {
                        log.error("Resource not found: " + resource);
                        continue;
                    }

                    Path path = this.directory.resolve(resource);
                    // Creates the web subfolder for the first resource; for later ones the folder
                    // already exists and createDirectories does nothing.
                    Files.createDirectories(path.getParent());

                    if (resource.equals(WEB_CSS_PATH)) {
                        // The stylesheet is read whole as UTF-8 so placeholders can be replaced as
                        // text; Files.writeString writes it back as UTF-8.
                        String cssContent = new String(is.readAllBytes(), StandardCharsets.UTF_8);
                        cssContent = updateCss(cssContent);
                        Files.writeString(path, cssContent);
                    } else {
                        // Other files are copied byte for byte; the directory starts empty, so
                        // REPLACE_EXISTING only matters if a path repeats.
                        Files.copy(is, path, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            close();
            // The original exception is rethrown after cleanup; close logs its own failures
            // instead of throwing, so it cannot replace this one.
            throw e;
        }
    }

    /**
     * Returns a file URI string ending in web/index.html, the form Browser.setUrl is given.
     */
    public String getHtmlPath() {
        return this.directory.resolve(WEB_HTML_PATH).toUri().toString();
    }

    @Override
    public void close() {
        // Files before the folders that hold them.
        try (Stream<Path> paths = Files.walk(this.directory)) {
            // File.delete reports failure only through its return value, which is not checked; if
            // the walk itself fails, for example because the directory is already gone on a second
            // close, the error is logged.
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            log.error("Failed to delete " + this.directory, e);
        }
    }

    /**
     * String.replace substitutes every literal occurrence of a key; a placeholder that does not
     * occur in the stylesheet changes nothing.
     */
    private String updateCss(String cssContent) {
        Map<String, String> values = fillValues();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            cssContent = cssContent.replace(entry.getKey(), entry.getValue());
        }
        return cssContent;
    }

    /**
     * Values are read once, when the copy is made, so a later theme change does not reach this
     * copy. Page background and caption background both come from the default text background.
     */
    private Map<String, String> fillValues() {
        ColorRegistry registry = UIUtils.getColorRegistry();

        String background = colorToHex(UIStyles.getDefaultTextBackground());
        String textColor = colorToHex(registry.get("org.eclipse.ui.workbench.ACTIVE_TAB_TEXT_COLOR"));
        String borderColor = colorToHex(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
        String nodeBackground = colorToHex(UIStyles.getDefaultWidgetBackground());
        String captionBackground = colorToHex(UIStyles.getDefaultTextBackground());
        String errorColor = colorToHex(BaseThemeSettings.instance.colorError);
        String colorScheme = UIStyles.isDarkTheme()? "dark" : "light";

        FontData[] mainFont = BaseThemeSettings.instance.baseFont.getFontData();
        String fontSize = getFontSize(mainFont);
        String fontFamily = getFontFamily(mainFont, "Arial");

        return Map.ofEntries(
            Map.entry("{{BACKGROUND_COLOR}}", background),
            Map.entry("{{TEXT_COLOR}}", textColor),
            Map.entry("{{BORDER_COLOR}}", borderColor),
            Map.entry("{{NODE_BACKGROUND}}", nodeBackground),
            Map.entry("{{CAPTION_BACKGROUND}}", captionBackground),
            Map.entry("{{ERROR_COLOR}}", errorColor),
            Map.entry("{{COLOR_SCHEME}}", colorScheme),
            Map.entry("{{FONT_SIZE}}", fontSize),
            Map.entry("{{FONT_FAMILY}}", fontFamily)
        );
    }

    /**
     * Uses the first FontData height, tagged px on macOS and pt elsewhere; with no font data the
     * height defaults to 13, giving 13px or 13pt. A height of 10 on Windows gives 10pt.
     */
    private static String getFontSize(final FontData[] fontData) {
        String unit = RuntimeUtils.isMacOS() ? "px" : "pt";
        int height = fontData.length > 0 ? fontData[0].getHeight() : 13;
        return height + unit;
    }

    private static String getFontFamily(final FontData[] fontData, final String defaultFamily) {
        String fontFamily = defaultFamily;
        if (fontData.length > 0) {
            fontFamily = fontData[0].getName();
            // The macOS system UI font name is swapped for the CSS generic family system-ui; any
            // other name is passed through as is.
            if (fontFamily.equals(".AppleSystemUIFont")) {
                fontFamily = "system-ui";
            }
        }
        return fontFamily;
    }

    /**
     * A null colour becomes black; otherwise each channel becomes two uppercase hex digits, so RGB
     * 30, 144, 255 gives #1E90FF.
     */
    private String colorToHex(Color color) {
        if (color == null) {
            return "#000000";
        }
        return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
    }
}
