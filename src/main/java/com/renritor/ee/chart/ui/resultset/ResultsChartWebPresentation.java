/*
 * Shows the result set as a chart drawn by JavaScript inside an embedded SWT Browser. The Java
 * side copies the model's visible attributes and all of its rows into a dataset. It can replace
 * category values with dictionary values, transforms the data, and then pushes dataset and
 * settings into the page by calling global JavaScript functions with JSON arguments. Finishing the
 * page load sets the theme, builds the dataset, restores saved state and creates the chart, and
 * refreshes push updates only after that. An update generation counter, shared by rebuilds,
 * clearing, disposal and settings pushes, lets a slow dataset preparation see that it has been
 * superseded.
 */
package com.renritor.ee.chart.ui.resultset;

import com.renritor.ee.chart.ui.resultset.dto.ChartExportFormat;
import com.renritor.ee.chart.ui.resultset.dto.EChartType;
import com.renritor.ee.chart.ui.resultset.dto.IChartCell;
import com.renritor.ee.chart.ui.resultset.dto.IChartColumn;
import com.renritor.ee.chart.ui.resultset.dto.IChartDataset;
import com.renritor.ee.chart.ui.resultset.dto.IChartExportOptions;
import com.renritor.ee.chart.ui.resultset.dto.IChartExportResult;
import com.renritor.ee.chart.ui.resultset.dto.IChartSettings;
import com.renritor.ee.chart.ui.resultset.dto.IChartViewState;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.themes.ITheme;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.MenuCreator;
import org.jkiss.dbeaver.ui.UIIcon;
import org.jkiss.dbeaver.ui.UIStyles;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.controls.resultset.AbstractPresentation;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetController;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetCopySettings;
import org.jkiss.dbeaver.ui.controls.resultset.internal.ResultSetMessages;
import org.jkiss.dbeaver.ui.dialogs.DialogUtils;
import org.jkiss.dbeaver.ui.editors.object.struct.EditDictionaryPage;

import static com.renritor.ee.chart.ui.resultset.internal.ChartMessages.*;

public class ResultsChartWebPresentation extends AbstractPresentation {

    private static final Log log = Log.getLog(ResultsChartWebPresentation.class);

    /**
     * Key in the translation map given to the page's createDataChart; its value is the result set
     * viewer's "no data" message.
     */
    private static final String CHART_TRANSLATION_NO_DATA = "plugin_data_charts_no_data";

    /**
     * Hosts the chart page; created in createPresentation and disposed in dispose.
     */
    private Browser browser;

    /**
     * Supplies the HTML page path built from the parent background colour; closed on dispose.
     */
    private ResultsChartWebCSSInitializer cssInitializer;

    /**
     * Unfiltered dataset holding every model row for the visible attributes; null before the first
     * rebuild and after clearMetaData or dispose.
     */
    private IChartDataset rawDataset;
    /**
     * Visible attributes the current dictionary resolver was built for, compared when appending
     * and when applying dialog results.
     */
    private List<DBDAttributeBinding> datasetAttributes = List.of();
    private ChartDictionaryResolver dictionaryResolver;

    /**
     * Last settings created for or sent to the chart; when null, getChartSettings reads them back
     * from the page.
     */
    private IChartSettings chartSettings;
    /**
     * Full id of the data container the settings were loaded for; a different id on refresh makes
     * restoreState load that container's settings.
     */
    private String stateKey;
    /**
     * Incremented by every rebuild, clear, dispose and settings push; setChartSettings compares
     * the value it captured with the current one after preparation and drops outdated results.
     */
    private long updateGeneration;
    private ChartDataSettings dataSettings = ChartDataSettings.DEFAULT;
    /**
     * Stays false until the page's load listener has created the chart, so refreshes before then
     * don't call page functions that may not exist yet.
     */
    private boolean chartReady;

    @Override
    public void createPresentation(@NotNull IResultSetController controller, @NotNull Composite parent) {
        super.createPresentation(controller, parent);

        UIUtils.createHorizontalLine(parent);

        this.browser = new Browser(parent, SWT.NONE);
        this.browser.setLayoutData(new GridData(GridData.FILL_BOTH));
        this.browser.setJavascriptEnabled(true);
        // Kept hidden until the chart exists, so no half-initialised page is shown.
        this.browser.setVisible(false);
        // Order matters here: restoreState reads the row count of rawDataset, so the dataset is
        // built first, and the export callback is registered before any export can be requested.
        this.browser.addProgressListener(ProgressListener.completedAdapter(event -> {
            applyCurrentThemeSettings();
            rebuildDataset(false);
            restoreState();
            // asyncExec defers the save dialog until the JavaScript call that delivered the result
            // has returned.
            setOnChartExportReady(result -> UIUtils.asyncExec(() -> onExportReady(result)));
            createDataChart(
                rawDataset,
                chartSettings,
                Map.of(
                    CHART_TRANSLATION_NO_DATA,
                    ResultSetMessages.controls_resultset_viewer_status_no_data
                )
            );
            // Marked ready before the settings push, so refreshData may push from now on;
            // setChartSettings sends the prepared data and the row count that createDataChart was
            // not given.
            chartReady = true;
            setChartSettings(chartSettings);
            if (!browser.isDisposed()) {
                this.browser.setVisible(true);
            }
        }));

        // If the page can't be prepared, the error is only logged and the browser stays hidden.
        try {
            this.cssInitializer = new ResultsChartWebCSSInitializer(parent.getBackground());
            this.browser.setUrl(this.cssInitializer.getHtmlPath());
        } catch (IOException e) {
            log.error("Failed to initialize chart viewer", e);
        }

        final MenuManager manager = new MenuManager();
        // The menu is rebuilt each time it opens, so SetChartTypeAction checks the chart type that
        // is current at that moment.
        manager.setRemoveAllWhenShown(true);
        manager.addMenuListener(menu -> {
            menu.add(new ViewChartAsAction());
            menu.add(new ExportChartAsAction());
            menu.add(new Separator());
            menu.add(new OpenChartSettingsAction());
        });
        browser.setMenu(manager.createContextMenu(browser));
    }

    @Override
    protected void applyThemeSettings(ITheme currentTheme) {
        if (this.browser == null || this.browser.isDisposed()) {
            return;
        }

        // Values go through Gson so they reach the script as quoted JavaScript string literals,
        // for example "dark" including its quotes.
        final String background = ResultsChartWebCSSInitializer.colorToHex(this.browser.getParent().getBackground());
        final String colorScheme = UIStyles.isDarkTheme() ? "dark" : "light";

        this.browser.execute("""
            (() => {
                const root = document.documentElement;
                root.style.setProperty('--dbv-chart-widget-background', %s);
                root.dataset.theme = %s;
                root.style.colorScheme = %s;
            })();
            """.formatted(JSONUtils.GSON.toJson(background), JSONUtils.GSON.toJson(colorScheme), JSONUtils.GSON.toJson(colorScheme))
        );
    }

    @Override
    public Control getControl() {
        return browser;
    }

    @Override
    public void refreshData(boolean refreshMetadata, boolean append, boolean keepState) {
        // The resolver can survive only a pure append; a metadata refresh always counts as a full
        // rebuild.
        rebuildDataset(append && !refreshMetadata);

        // Switching to another container replaces settings with that container's saved ones.
        if (!Objects.equals(stateKey, getStateKey())) {
            restoreState();
        }
        // Before the page is ready, the load listener does this push itself.
        if (chartReady && !browser.isDisposed()) {
            setChartSettings(getChartSettings());
        }
    }


    @Override
    public void formatData(boolean refreshData) {

    }

    @Override
    public void clearMetaData() {
        // Bumping the generation makes any dataset preparation still in progress discard its
        // result.
        updateGeneration++;
        dictionaryResolver = null;
        datasetAttributes = List.of();
        rawDataset = null;
    }

    @Override
    public void updateValueView() {

    }


    @Override
    public void changeMode(boolean recordMode) {

    }

    @Nullable
    @Override
    public DBDAttributeBinding getCurrentAttribute() {
        return null;
    }

    @Override
    public Map<Transfer, Object> copySelection(@NotNull ResultSetCopySettings settings) {
        return Map.of();
    }

    @Override
    public void dispose() {
        // Same invalidation as clearMetaData, so a preparation still running won't push into a
        // disposed browser.
        updateGeneration++;
        dictionaryResolver = null;
        rawDataset = null;
        if (this.cssInitializer != null) {
            this.cssInitializer.close();
        }
        this.browser.dispose();
    }


    private void onExportReady(IChartExportResult result) {
        // The extension filter follows the format the page exported.
        String ext = switch (result.format()) {
            case PNG -> "*.png";
            case SVG -> "*.svg";
        };
        Path path = DialogUtils.selectFileForSave(
            browser.getShell(),
            chart_export_save_as,
            new String[]{ ext },
            result.fileName()
        );
        // Null means the user cancelled the save dialog.
        if (path == null) {
            return;
        }
        // Everything after the first comma of the data URL is the Base64 payload, e.g.
        // "data:image/png;base64,AAAA" gives "AAAA"; with no comma indexOf returns -1 and the
        // whole string is decoded.
        String base64DataString = result.dataUrl().substring(result.dataUrl().indexOf(",") + 1);
        byte[] data = Base64.getDecoder().decode(base64DataString);
        try {
            // TRUNCATE_EXISTING stops a smaller export from leaving old trailing bytes in an
            // overwritten file.
            Files.write(path, data, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            DBWorkbench.getPlatformUI().showError(
                chart_export_error_title,
                NLS.bind(chart_export_error_message, path.toAbsolutePath()),
                e
            );
        }
    }

    private String getStateKey() {
        var container = this.controller.getDataContainer();
        // Null when the controller has no data container.
        return container == null ? null : DBUtils.getObjectFullId(container);
    }

    /**
     * Requires rawDataset to be non-null, because its row count is passed to
     * ChartSessionState.load.
     */
    private void restoreState() {
        this.stateKey = getStateKey();
        var state = ChartSessionState.load(this.stateKey, this.rawDataset.rows().size());
        this.chartSettings = state.settings();
        this.dataSettings = state.dataSettings();
    }

    /**
     * The resolver is recreated unless this is an append with the same visible attributes, e.g.
     * fetching the next page of the same query keeps it.
     */
    private void rebuildDataset(boolean append) {
        List<DBDAttributeBinding> attributes = List.copyOf(this.controller.getModel().getVisibleAttributes());
        this.rawDataset = buildDataset(this.controller);
        if (!append
            || this.dictionaryResolver == null
            || !attributes.equals(this.datasetAttributes)
        ) {
            this.dictionaryResolver = new ChartDictionaryResolver(
                this.rawDataset.columns(),
                attributes
            );
        }
        this.datasetAttributes = attributes;
        this.updateGeneration++;
    }

    /**
     * Each cell keeps the raw value and its String.valueOf text, so a null value gets the text
     * "null"; cells follow the visible attributes, so every row has one cell per column.
     */
    private static IChartDataset buildDataset(IResultSetController controller) {
        var model = controller.getModel();
        var attrs = model.getVisibleAttributes();
        var rows = new ArrayList<List<IChartCell>>();

        for (var modelRow : model.getAllRows()) {
            var row = new ArrayList<IChartCell>(modelRow.getValues().length);
            for (var attr : attrs) {
                var value = model.getCellValue(attr, modelRow);
                row.add(new IChartCell(value, String.valueOf(value)));
            }
            rows.add(row);
        }
        return new IChartDataset(buildColumns(controller), rows);
    }

    /**
     * A column's index is its position among the visible attributes, matching the cell positions
     * in buildDataset.
     */
    private static List<IChartColumn> buildColumns(IResultSetController controller) {
        var columns = new ArrayList<IChartColumn>();
        for (var attr : controller.getModel().getVisibleAttributes()) {
            columns.add(new IChartColumn(
                columns.size(),
                attr.getName(),
                attr.getLabel(),
                attr.getDataKind(),
                attr.isAutoGenerated()
            ));
        }
        return columns;
    }

    private void createDataChart(
        IChartDataset dataSet,
        IChartSettings chartSettings,
        Map<String, String> translations
    ) {
        // The given settings are stored before the page function createDataChart(dataset,
        // settings, translations) is called.
        this.chartSettings = chartSettings;
        execute(
            "createDataChart",
            dataSet,
            chartSettings,
            translations
        );
    }

    private void setChartDataset(IChartDataset dataSet) {
        execute(
            "setChartDataset",
            dataSet
        );
    }

    private IChartSettings getChartSettings() {
        if (this.chartSettings != null) {
            return this.chartSettings;
        }
        // The page returns its settings as a JSON string, which Gson parses into the record.
        String result = (String) browser.evaluate("return JSON.stringify(getChartSettings())");
        return JSONUtils.GSON.fromJson(result, IChartSettings.class);
    }

    private void setChartSettings(IChartSettings chartSettings) {
        // Captured generation; any rebuild, clear, dispose or later push during prepareDataset
        // makes it stale.
        long generation = ++this.updateGeneration;
        var raw = this.rawDataset;
        // Settings always carry the current row count, e.g. 250 rows give rowCount 250; without a
        // dataset they are kept as given.
        chartSettings = raw == null ? chartSettings : chartSettings.withRowCount(raw.rows().size());
        this.chartSettings = chartSettings;
        // Settings are stored with the row count before any page call, so they persist even if
        // this push is abandoned below.
        ChartSessionState.save(
            this.stateKey,
            chartSettings,
            this.dataSettings
        );
        if (raw != null) {
            var prepared = prepareDataset(
                raw,
                chartSettings,
                this.dataSettings,
                this.dictionaryResolver
            );
            // A newer update may have started while the dataset was being prepared
            if (generation != this.updateGeneration || browser.isDisposed()) {
                // Returning here also skips sending the settings; the newer update sends its own.
                return;
            }
            setChartDataset(prepared);
        }
        // When no axes are chosen, ChartSettingsForm derives default ones; they are used only if
        // the form reports no validation error and are sent only to the page, since
        // this.chartSettings was stored earlier and keeps null axes.
        if (raw != null && chartSettings.axisSettings() == null) {
            var form = new ChartSettingsForm(raw.columns(), chartSettings);
            if (form.validationError() == null) {
                chartSettings = new IChartSettings(
                    chartSettings.chartType(),
                    chartSettings.rowCount(),
                    chartSettings.showValues(),
                    chartSettings.useDictionary(),
                    form.createResult().axisSettings(),
                    chartSettings.pivotColumn(),
                    chartSettings.showBrush()
                );
            }
        }
        execute(
            "setChartSettings",
            chartSettings
        );
    }

    private static IChartDataset prepareDataset(
        IChartDataset data,
        IChartSettings settings,
        ChartDataSettings dataSettings,
        ChartDictionaryResolver resolver
    ) {
        var dataSet = data;
        // A null useDictionary counts as off; dictionary values are looked up only for the
        // resolved x-axis column.
        if (Boolean.TRUE.equals(settings.useDictionary()) && resolver != null) {
            var axes = ChartDatasetTransformer.resolveAxes(data, settings);
            int xColumn = axes.xColumn().index();
            var resolved = readDictionary(monitor -> resolver.resolve(monitor, data, xColumn));
            // A failed or cancelled lookup returns null, so the chart falls back to the raw
            // values.
            if (resolved != null) {
                dataSet = resolved;
            }
        }
        // The transform always runs, with or without dictionary substitution.
        return ChartDatasetTransformer.transform(dataSet, settings, dataSettings);
    }

    /**
     * Runs the lookup under a progress service; a result is kept only if the monitor wasn't
     * cancelled, and errors are logged at debug level, so callers get null on failure.
     */
    private static <T> T readDictionary(Function<DBRProgressMonitor, T> operation) {
        var result = new AtomicReference<T>();
        try {
            UIUtils.runInProgressService(monitor -> {
                T value = operation.apply(monitor);
                if (!monitor.isCanceled()) {
                    result.set(value);
                }
            });
        } catch (InvocationTargetException e) {
            log.debug("Error preparing chart dictionary", e.getTargetException());
        } catch (InterruptedException ignored) {
            // Expected once the caller cancels.
        }
        return result.get();
    }

    private void setChartViewState(IChartViewState viewState) {
        execute(
            "setChartViewState",
            viewState
        );
    }

    private void exportChart(IChartExportOptions options) {
        execute(
            "exportChart",
            options
        );
    }

    private void setOnChartExportReady(Consumer<IChartExportResult> callback) {
        // Exposes a Java function to the page; calls with other than exactly one argument are
        // ignored.
        new BrowserFunction(this.browser, "onChartExportReadyJavaCallback") {
            @Override
            public Object function(Object[] arguments) {
                if (arguments == null || arguments.length != 1) {
                    return null;
                }
                String json = (String) arguments[0];
                IChartExportResult result = JSONUtils.GSON.fromJson(json, IChartExportResult.class);
                callback.accept(result);
                return null;
            }
        };

        // The page's export hook serialises its result to a single JSON string, so only one string
        // argument has to cross into Java, where Gson reads it back.
        this.browser.execute("""
            window.onChartExportReady = function (result) {
                onChartExportReadyJavaCallback(JSON.stringify(result));
            }
            """
        );
    }

    /**
     * Builds a call like setChartDataset({...}) by turning each argument into JSON with Gson and
     * joining them with commas; does nothing once the browser is disposed.
     */
    private void execute(String function, Object... args) {
        if (this.browser.isDisposed()) {
            return;
        }
        String script = Stream.of(args)
            .map(JSONUtils.GSON::toJson)
            .collect(Collectors.joining(","));
        this.browser.execute(function + "(" + script + ")");
    }


    /**
     * Submenu with one radio entry per EChartType.
     */
    private class ViewChartAsAction extends Action {
        public ViewChartAsAction() {
            super(
                chart_menu_view_as,
                DBeaverIcons.getImageDescriptor(UIIcon.CHART_PIE)
            );
            setMenuCreator(new MenuCreator(widget -> {
                var manager = new MenuManager();
                for (EChartType type : EChartType.values()) {
                    manager.add(new SetChartTypeAction(type));
                }
                return manager;
            }));
        }
    }

    /**
     * Radio action selecting one chart type; the label and icon come from the switches below.
     */
    private class SetChartTypeAction extends Action {
        private final EChartType type;

        SetChartTypeAction(EChartType type) {
            super(
                getLabelForType(type),
                Action.AS_RADIO_BUTTON
            );

            this.type = type;

            setImageDescriptor(DBeaverIcons.getImageDescriptor(getIconForType(type)));
            // Reading the checked state may evaluate script in the page when no settings are
            // stored.
            setChecked(getChartSettings().chartType() == type);
        }

        @Override
        public void run() {
            // Radio items run both for the item being unchecked and for the one being checked;
            // acting only when checked applies just the new type.
            if (isChecked()) {
                setChartSettings(getChartSettings().withChartType(this.type));
            }
        }

        private static String getLabelForType(EChartType type) {
            return switch (type) {
                case COLUMN -> chart_type_column;
                case BAR -> chart_type_bar;
                case PIE -> chart_type_pie;
                case LINE -> chart_type_line;
                case AREA -> chart_type_area;
            };
        }

        private static DBIcon getIconForType(EChartType type) {
            return switch (type) {
                // Column and bar charts share one icon.
                case COLUMN, BAR -> UIIcon.CHART_BAR;
                case PIE -> UIIcon.CHART_PIE;
                case LINE -> UIIcon.CHART_LINE;
                case AREA -> UIIcon.CHART_CURVE;
            };
        }
    }

    /**
     * Submenu with one export entry per ChartExportFormat.
     */
    private class ExportChartAsAction extends Action {
        ExportChartAsAction() {
            super(
                chart_menu_export_as,
                DBeaverIcons.getImageDescriptor(UIIcon.SAVE_AS)
            );
            setMenuCreator(new MenuCreator(widget -> {
                var manager = new MenuManager();
                for (ChartExportFormat format : ChartExportFormat.values()) {
                    manager.add(new ExportChartAction(format));
                }
                return manager;
            }));
        }
    }

    private class ExportChartAction extends Action {
        private final ChartExportFormat format;

        ExportChartAction(ChartExportFormat format) {
            super(
                getLabelForFormat(format),
                DBeaverIcons.getImageDescriptor(getIconForFormat(format))
            );
            this.format = format;
        }

        @Override
        public void run() {
            // Only asks the page to export; the file is written later in onExportReady, once the
            // page calls back with the data URL.
            exportChart(new IChartExportOptions(
                chart_export_default_name,
                format,
                false
            ));
        }

        private static String getLabelForFormat(@NotNull ChartExportFormat format) {
            return switch (format) {
                case PNG -> "PNG";
                case SVG -> "SVG";
            };
        }

        private static DBIcon getIconForFormat(@NotNull ChartExportFormat format) {
            return UIIcon.PICTURE;
        }
    }

    private class OpenChartSettingsAction extends Action {
        OpenChartSettingsAction() {
            super(
                chart_menu_settings,
                DBeaverIcons.getImageDescriptor(UIIcon.CONFIGURATION)
            );
        }

        @Override
        public void run() {
            // Snapshots taken before the modal dialog so the code after it can tell whether a
            // refresh replaced the dataset or attributes meanwhile.
            var dataset = rawDataset;
            var resolver = dictionaryResolver;
            var attributes = datasetAttributes;
            // Without a dataset or resolver there are no columns to configure.
            if (dataset == null || resolver == null) {
                return;
            }
            // Single-element array so the lambda below can record that a dictionary was edited.
            boolean[] dictionaryEdited = new boolean[] { false };
            var dialog = new ResultsChartWebConfigDialog(
                browser.getShell(),
                dataset.columns(),
                getChartSettings(),
                dataSettings,
                index -> readDictionary(monitor -> resolver.getEntity(monitor, index)),
                index -> {
                    var entity = readDictionary(monitor -> resolver.getEntity(monitor, index));
                    if (entity != null && !browser.isDisposed()) {
                        dictionaryEdited[0] |= new EditDictionaryPage(entity).edit(browser.getShell());
                    }
                }
            );
            int result = dialog.open();

            if (!browser.isDisposed() && rawDataset != null) {
                // An edited dictionary can change lookup results, so the resolver is rebuilt from
                // the current columns and attributes.
                if (dictionaryEdited[0]) {
                    dictionaryResolver = new ChartDictionaryResolver(
                        rawDataset.columns(),
                        datasetAttributes
                    );
                }
                // Dialog results are applied only on OK and only if the columns and attributes
                // still match the ones the dialog was opened with.
                if (result == Window.OK
                    && attributes.equals(datasetAttributes)
                    && dataset.columns().equals(rawDataset.columns())
                ) {
                    dataSettings = dialog.getDataSettings();
                    setChartSettings(dialog.getSettings());
                } else if (dictionaryEdited[0]) {
                    // Dictionary mappings may have changed or disappeared in a
                    // cancelled dialog, so regenerate from the unchanged source.
                    setChartSettings(getChartSettings());
                }
            }
        }
    }

}
