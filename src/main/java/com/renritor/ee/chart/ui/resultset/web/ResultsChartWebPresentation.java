/*
 * Shows the result set as a chart drawn by JavaScript in an embedded SWT Browser.
 * createPresentation loads the temp page from ResultsChartWebCSSInitializer. When loading
 * completes, it registers the export callback, builds a dataset from the controller's model and
 * calls createDataChart; refreshData later pushes a rebuilt dataset through setChartDataset. Java
 * drives the page through execute, which serialises arguments to JSON with Gson and runs a
 * function-call script, and reads settings back with evaluate. Exports flow the other way: the
 * page calls a registered BrowserFunction, whose result is passed through UIUtils.asyncExec to
 * onExportReady for saving. dispose closes the temp copy, then disposes the browser.
 */
package com.renritor.ee.chart.ui.resultset.web;

import com.renritor.ee.chart.ui.resultset.web.dto.ChartExportFormat;
import com.renritor.ee.chart.ui.resultset.web.dto.ChartSettingsPlacement;
import com.renritor.ee.chart.ui.resultset.web.dto.EChartType;
import com.renritor.ee.chart.ui.resultset.web.dto.IChartCell;
import com.renritor.ee.chart.ui.resultset.web.dto.IChartColumn;
import com.renritor.ee.chart.ui.resultset.web.dto.IChartDataset;
import com.renritor.ee.chart.ui.resultset.web.dto.IChartExportOptions;
import com.renritor.ee.chart.ui.resultset.web.dto.IChartExportResult;
import com.renritor.ee.chart.ui.resultset.web.dto.IChartSettings;
import com.renritor.ee.chart.ui.resultset.web.dto.IChartViewState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.MenuCreator;
import org.jkiss.dbeaver.ui.UIIcon;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.controls.resultset.AbstractPresentation;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetController;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetCopySettings;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetModel;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetRow;
import org.jkiss.dbeaver.ui.dialogs.DialogUtils;

public class ResultsChartWebPresentation extends AbstractPresentation {
    private static final Log log = Log.getLog(ResultsChartWebPresentation.class);

    /**
     * Created in createPresentation and returned as the presentation's control.
     */
    private Browser browser;

    /**
     * Stays null if the temp page could not be created; dispose checks for that.
     */
    private ResultsChartWebCSSInitializer cssInitializer;

    @Override
    public void createPresentation(final IResultSetController controller, final Composite parent) {
        super.createPresentation(controller, parent);

        this.browser = new Browser(parent, SWT.NONE);
        this.browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        this.browser.setJavascriptEnabled(true);
        // Kept hidden until the page has loaded and the chart has been created.
        this.browser.setVisible(false);
        // Runs when the page load completes, so the chart functions exist before they are called.
        this.browser.addProgressListener(ProgressListener.completedAdapter(event -> {
            IChartDataset dataset = buildDataset(controller);
            // Starts as a column chart, passing the dataset's row count as the second setting; the
            // last three settings are false and null.
            IChartSettings settings = new IChartSettings(EChartType.COLUMN, dataset.rows().size(), false, null, null);

            // Registered before the chart is created; asyncExec defers onExportReady, so the save
            // dialog opens after the JavaScript call has returned.
            setOnChartExportReady(result -> UIUtils.asyncExec(() -> this.onExportReady(result)));
            createDataChart(dataset, settings, null);

            this.browser.setVisible(true);
        }));

        // If the temp copy fails, the error is logged, no URL is set and cssInitializer stays
        // null.
        try {
            this.cssInitializer = new ResultsChartWebCSSInitializer();
            this.browser.setUrl(this.cssInitializer.getHtmlPath());
        } catch (IOException e) {
            log.error("Failed to initialize plan web viewer", e);
        }

        MenuManager manager = new MenuManager();
        // Rebuilding on every opening means new actions are created, and they read the chart's
        // current settings each time.
        manager.setRemoveAllWhenShown(true);
        manager.addMenuListener(menu -> {
            menu.add(new ViewChartAsAction());
            menu.add(new ExportChartAsAction());
            menu.add(new Separator());
            menu.add(new OpenChartSettingsAction());
        });
        this.browser.setMenu(manager.createContextMenu(browser));
    }

    @Override
    public Control getControl() {
        return browser;
    }

    @Override
    public void refreshData(final boolean refreshMetadata, final boolean append, final boolean keepState) {
        // Rebuilds the full dataset from the model on each call; the three flags are not
        // consulted.
        IChartDataset dataset = buildDataset(controller);
        setChartDataset(dataset);
    }

    /**
     * This hook and the ones that follow have no effect for the chart view.
     */
    @Override
    public void formatData(final boolean refreshData) {

    }

    @Override
    public void clearMetaData() {

    }

    @Override
    public void updateValueView() {

    }

    @Override
    public void changeMode(final boolean recordMode) {

    }

    @Override
    public DBDAttributeBinding getCurrentAttribute() {
        // The chart exposes no current attribute, and copySelection likewise returns an empty map.
        return null;
    }

    @Override
    public Map<Transfer, Object> copySelection(final ResultSetCopySettings settings) {
        return Map.of();
    }

    @Override
    public void dispose() {
        if (this.cssInitializer != null) {
            this.cssInitializer.close();
        }
        this.browser.dispose();
    }

    private void onExportReady(final IChartExportResult result) {
        // A switch expression over the enum without a default stops compiling if a new format
        // constant is added and not handled here.
        final String extension = switch (result.format()) {
            case PNG -> "*.png";
            case SVG -> "*.svg";
        };

        // A null path means the save dialog was cancelled.
        Path file = DialogUtils.selectFileForSave(this.browser.getShell(), "Save chart as", new String[]{extension}, result.fileName());
        if (file == null) {
            return;
        }

        // The export arrives as a data URL such as data:image/png;base64,AAAA; everything after
        // the first comma is decoded. With no comma, indexOf returns -1 and the whole string is
        // decoded. Text that is not valid base64 makes decode throw IllegalArgumentException.
        String base64 = result.dataUrl().substring(result.dataUrl().indexOf(",") + 1);
        byte[] bytes = Base64.getDecoder().decode(base64);
        try {
            // Creates the file or truncates an existing one; a write error is shown to the user
            // rather than thrown.
            Files.write(file, bytes, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            DBWorkbench.getPlatformUI().showError("Failed to save chart", "Failed to save chart to file: " + file.toAbsolutePath(), e);
        }
    }

    /**
     * One column per visible attribute, indexed by its position in that list. Every model row
     * yields one cell per visible attribute in the same order, so cell j of any row belongs to
     * column j. Each cell holds the raw value and String.valueOf of it, so a null value carries
     * the text null.
     */
    private static IChartDataset buildDataset(final IResultSetController controller) {
        final ResultSetModel model = controller.getModel();
        final List<DBDAttributeBinding> attrs = model.getVisibleAttributes();

        List<IChartColumn> columns = new ArrayList<>();
        for (DBDAttributeBinding attr : attrs) {
            columns.add(new IChartColumn(
                columns.size(),
                attr.getName(),
                attr.getLabel(),
                attr.getDataKind().name(),
                attr.isAutoGenerated()
            ));
        }

        final List<List<IChartCell>> rows = new ArrayList<>();
        for (ResultSetRow modelRow : model.getAllRows()) {
            // The capacity hint uses the row's full value count, which can exceed the number of
            // visible attributes; it only presizes the list.
            List<IChartCell> row = new ArrayList<>(modelRow.getValues().length);
            for (final DBDAttributeBinding attr : attrs) {
                Object value = model.getCellValue(attr, modelRow);
                row.add(new IChartCell(value, String.valueOf(value)));
            }
            rows.add(row);
        }

        return new IChartDataset(columns, rows);
    }

    /**
     * With no translations, Gson writes the third argument as JSON null.
     */
    private void createDataChart(final IChartDataset dataset, final IChartSettings settings, final Map<String, String> translations) {
        execute("createDataChart", dataset, settings, translations);
    }

    private void setChartDataset(final IChartDataset dataset) {
        execute("setChartDataset", dataset);
    }

    private IChartSettings getChartSettings() {
        // Runs synchronously; the script returns the settings as JSON text, which Gson maps onto
        // the settings record.
        String result = (String) this.browser.evaluate("return JSON.stringify(getChartSettings())");
        return JSONUtils.GSON.fromJson(result, IChartSettings.class);
    }

    private void setChartSettings(final IChartSettings settings) {
        execute("setChartSettings", settings);
    }

    private void setChartViewState(final IChartViewState state) {
        execute("setChartViewState", state);
    }

    private void exportChart(final IChartExportOptions options) {
        execute("exportChart", options);
    }

    /**
     * Registers a Java function that page script can call, then defines window.onChartExportReady
     * as a wrapper that stringifies its argument, so exactly one JSON string crosses back to Java.
     */
    private void setOnChartExportReady(final Consumer<IChartExportResult> callback) {
        new BrowserFunction(this.browser, "onChartExportReadyJavaCallback") {
            @Override
            public Object function(final Object[] arguments) {
                // A call with any argument count other than one is ignored.
                if (arguments == null || arguments.length != 1) {
                    return null;
                }

                String result = (String) arguments[0];
                IChartExportResult converted = JSONUtils.GSON.fromJson(result, IChartExportResult.class);
                callback.accept(converted);

                return null;
            }
        };

        this.browser.execute("window.onChartExportReady = function (result) { onChartExportReadyJavaCallback(JSON.stringify(result)); }");
    }

    /**
     * Joins each argument's Gson JSON with commas, so createDataChart(dataset, settings, null)
     * runs as createDataChart({...},{...},null). Calls made after the browser is disposed are
     * skipped.
     */
    private void execute(final String function, final Object... args) {
        if (this.browser.isDisposed()) {
            return;
        }

        String merged = Stream.of(args).map(JSONUtils.GSON::toJson).collect(Collectors.joining(","));
        this.browser.execute(function + "(" + merged + ")");
    }

    private class ViewChartAsAction extends Action {
        public ViewChartAsAction() {
            super("View As", DBeaverIcons.getImageDescriptor(UIIcon.CHART_PIE));

            // The submenu is built when it opens, with one radio item per chart type.
            setMenuCreator(new MenuCreator(widget -> {
                MenuManager manager = new MenuManager();
                for (EChartType type : EChartType.values()) {
                    manager.add(new SetChartTypeAction(type));
                }
                return manager;
            }));
        }
    }

    private class SetChartTypeAction extends Action {
        private final EChartType type;

        SetChartTypeAction(final EChartType type) {
            super(getLabelForType(type), Action.AS_RADIO_BUTTON);
            this.type = type;

            setImageDescriptor(DBeaverIcons.getImageDescriptor(getIconForType(type)));
            // Each item reads the settings back from the page, so opening the submenu runs one
            // evaluate for each of the five chart types.
            setChecked(ResultsChartWebPresentation.this.getChartSettings().chartType() == type);
        }

        @Override
        public void run() {
            // A radio selection can also call run on the item being deselected, so only a checked
            // item applies its type.
            if (isChecked()) {
                // Reads the current settings from the page, changes only the chart type and sends
                // the whole settings object back.
                ResultsChartWebPresentation.this.setChartSettings(ResultsChartWebPresentation.this.getChartSettings().withChartType(this.type));
            }
        }

        private static String getLabelForType(final EChartType type) {
            return switch (type) {
                case COLUMN -> "Column";
                case BAR -> "Bar";
                case PIE -> "Pie";
                case LINE -> "Line";
                case AREA -> "Area";
            };
        }

        private static DBIcon getIconForType(final EChartType type) {
            return switch (type) {
                // Column and bar share the bar icon.
                case COLUMN -> UIIcon.CHART_BAR;
                case BAR -> UIIcon.CHART_BAR;
                case PIE -> UIIcon.CHART_PIE;
                case LINE -> UIIcon.CHART_LINE;
                case AREA -> UIIcon.CHART_CURVE;
            };
        }
    }

    private class ExportChartAsAction extends Action {
        ExportChartAsAction() {
            super("Export As", DBeaverIcons.getImageDescriptor(UIIcon.SAVE_AS));

            setMenuCreator(new MenuCreator(widget -> {
                MenuManager manager = new MenuManager();
                for (ChartExportFormat type : ChartExportFormat.values()) {
                    manager.add(new ExportChartAction(type));
                }
                return manager;
            }));
        }
    }

    private class ExportChartAction extends Action {
        private final ChartExportFormat format;

        ExportChartAction(final ChartExportFormat format) {
            super(getLabelForFormat(format), DBeaverIcons.getImageDescriptor(getIconForFormat(format)));
            this.format = format;
        }

        @Override
        public void run() {
            // Asks the page to export under the file name Chart; the image comes back later
            // through the export callback registered on page load, not from this call.
            ResultsChartWebPresentation.this.exportChart(new IChartExportOptions("Chart", this.format, false));
        }

        private static String getLabelForFormat(final ChartExportFormat type) {
            return switch (type) {
                case PNG -> "PNG";
                case SVG -> "SVG";
            };
        }

        private static DBIcon getIconForFormat(final ChartExportFormat type) {
            return switch (type) {
                case PNG -> UIIcon.PICTURE;
                // Both formats use the same picture icon.
                case SVG -> UIIcon.PICTURE;
            };
        }
    }

    private class OpenChartSettingsAction extends Action {
        OpenChartSettingsAction() {
            super("Settings", DBeaverIcons.getImageDescriptor(UIIcon.CONFIGURATION));
        }

        @Override
        public void run() {
            // Asks the page to show its own settings view as a dialog; no Java dialog is opened.
            ResultsChartWebPresentation.this.setChartViewState(new IChartViewState(true, ChartSettingsPlacement.DIALOG));
        }
    }
}
