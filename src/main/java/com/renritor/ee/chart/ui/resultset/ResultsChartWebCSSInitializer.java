/*
 * Serves the chart web page from the plug-in bundle's web folder through a shared local HTTP
 * server, styled to match the current workbench theme. At construction it computes a map of
 * {{...}} placeholder tokens to theme colours, font and colour scheme, then registers every bundle
 * resource with the server. styles.css is served with the tokens replaced and every other file is
 * served unchanged. close releases the server handle, so the page URL from getHtmlPath works only
 * between construction and close.
 */
package com.renritor.ee.chart.ui.resultset;

import com.renritor.ee.chart.ui.resultset.internal.ChartUIActivator;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;
import org.jkiss.dbeaver.ui.BaseThemeSettings;
import org.jkiss.dbeaver.ui.UIStyles;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.browser.LocalResourceHttpServer;
import org.jkiss.dbeaver.utils.RuntimeUtils;

public final class ResultsChartWebCSSInitializer implements AutoCloseable {
    private static final String WEB_ROOT = "web";

    private static final String WEB_HTML_PATH = "index.html";

    private static final String WEB_CSS_PATH = "styles.css";

    private final Map<String, String> cssValues;

    private final LocalResourceHttpServer.Handle server;


    /**
     * Uses the default widget background as the page background.
     */
    public ResultsChartWebCSSInitializer() throws IOException {
        this(UIStyles.getDefaultWidgetBackground());
    }

    public ResultsChartWebCSSInitializer(Color background) throws IOException {
        var activator = ChartUIActivator.getDefault();
        // The token values and the server handle are set before resources are registered, because
        // the registration callback and CSS mapping use both fields.
        cssValues = fillValues(background);
        server = LocalResourceHttpServer.acquire();
        try {
            server.addBundleResources(activator.getBundle(), WEB_ROOT, this::registerWebResource);
        } catch (RuntimeException e) {
            // Releases the acquired handle if registration fails, then rethrows; only runtime
            // exceptions are handled here.
            server.close();
            throw e;
        }
    }

    private void registerWebResource(String resource, URL url) {
        // Only styles.css is read as text and passed through updateCss; other resources stream as
        // they are.
        if (resource.equals(WEB_CSS_PATH)) {
            server.addTextResource(
                resource,
                LocalResourceHttpServer.Resource.of(url::openStream).map(this::updateCss)
            );
        } else {
            server.addResource(resource, url::openStream);
        }
    }

    public String getHtmlPath() {
        return server.getUrl(WEB_HTML_PATH);
    }

    @Override
    public void close() {
        server.close();
    }

    /**
     * Replaces every occurrence of each token with plain string replacement, so the tokens are
     * matched literally.
     */
    private String updateCss(String cssContent) {
        for (var entry : cssValues.entrySet()) {
            cssContent = cssContent.replace(entry.getKey(), entry.getValue());
        }
        return cssContent;
    }

    private Map<String, String> fillValues(Color backgroundColor) {
        ColorRegistry colorRegistry = UIUtils.getColorRegistry();

        var resultSetBackgroundColor = colorToHex(backgroundColor);
        var resultSetTextColor = colorToHex(colorRegistry.get("org.eclipse.ui.workbench.ACTIVE_TAB_TEXT_COLOR"));
        var resultSetBorderColor = colorToHex(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
        var resultSetNodeBackground = colorToHex(UIStyles.getDefaultWidgetBackground());
        var resultSetCaptionBackground = colorToHex(UIStyles.getDefaultTextBackground());
        var resultSetErrorColor = colorToHex(BaseThemeSettings.instance.colorError);
        // Sets the colour scheme token to dark or light from the current theme.
        var theme = UIStyles.isDarkTheme() ? "dark" : "light";
        var mainFontData = BaseThemeSettings.instance.baseFont.getFontData();
        var fontSize = getFontSize(mainFontData);
        var fontFamily = getFontFamily(mainFontData, "Arial");

        return Map.ofEntries(
            Map.entry("{{BACKGROUND_COLOR}}", resultSetBackgroundColor),
            Map.entry("{{TEXT_COLOR}}", resultSetTextColor),
            Map.entry("{{BORDER_COLOR}}", resultSetBorderColor),
            Map.entry("{{NODE_BACKGROUND}}", resultSetNodeBackground),
            Map.entry("{{CAPTION_BACKGROUND}}", resultSetCaptionBackground),
            Map.entry("{{ERROR_COLOR}}", resultSetErrorColor),
            Map.entry("{{COLOR_SCHEME}}", theme),
            Map.entry("{{FONT_SIZE}}", fontSize),
            Map.entry("{{FONT_FAMILY}}", fontFamily)
        );
    }


    /**
     * Uses the base font's first height, or 13 when there is none, with px on macOS and pt
     * elsewhere; height 12 on Windows gives 12pt.
     */
    private static String getFontSize(FontData[] fontData) {
        final String postFix = RuntimeUtils.isMacOS() ? "px" : "pt";
        int size = 13;
        if (fontData.length > 0) {
            size = fontData[0].getHeight();
        }
        return size + postFix;
    }

    private static String getFontFamily(FontData[] fontData, String font) {
        String fontFamily = font;
        if (fontData.length > 0) {
            fontFamily = fontData[0].getName();
            // Maps the macOS system font name to the CSS generic family system-ui; Arial is used
            // only when no font data exists.
            if (fontFamily.equals(".AppleSystemUIFont")) {
                fontFamily = "system-ui";
            }
        }
        return fontFamily;
    }

    /**
     * Formats as upper-case #RRGGBB, so RGB(30,144,255) gives #1E90FF; a null colour gives black.
     */
    static String colorToHex(Color color) {
        if (color == null) {
            return "#000000";
        }
        return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
    }
}
