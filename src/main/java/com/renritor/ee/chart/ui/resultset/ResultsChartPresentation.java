/*
 * Shows the result set as a bar, line or pie chart built with JFreeChart inside the result-set
 * viewer. refreshData first fills the measurement list, either from a static cache keyed by the
 * data container's full id or by picking a title and a value attribute from the visible columns,
 * and then builds and styles a chart. The first measurement sets the chart type and axis titles,
 * while every measurement feeds the dataset. Theme changes replace the process-wide ChartFactory
 * theme and rebuild the chart. createPresentation must run before refreshData, which does nothing
 * while the canvas is missing or disposed.
 */
package com.renritor.ee.chart.ui.resultset;

import com.renritor.ee.chart.model.ChartMeasurement;
import com.renritor.ee.chart.model.ChartType;
import com.renritor.ee.chart.model.SortedDatasetValuesFactory;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.themes.ITheme;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartTheme;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PieLabelLinkStyle;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.chart.util.TableOrder;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.CategoryToPieDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSEntityConstraint;
import org.jkiss.dbeaver.model.struct.rdb.DBSTableIndex;
import org.jkiss.dbeaver.ui.AWTUtils;
import org.jkiss.dbeaver.ui.UIStyles;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.charts.BaseChartDrawingSupplier;
import org.jkiss.dbeaver.ui.controls.resultset.AbstractPresentation;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetController;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetPresentation;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetCopySettings;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetModel;
import org.jkiss.dbeaver.ui.editors.TextEditorUtils;
import org.jkiss.utils.CommonUtils;

/**
 * Results chart presentation
 */
public class ResultsChartPresentation extends AbstractPresentation {

    private static final Log log = Log.getLog(ResultsChartPresentation.class);

    /**
     * Both themes are static and shared by every instance, and applyThemeSettings overwrites their
     * colours in place each time it runs.
     */
    private static final ChartTheme CLASSIC_THEME = StandardChartTheme.createJFreeTheme();
    private static final ChartTheme DARK_THEME = StandardChartTheme.createDarknessTheme();

    protected ResultsChartComposite canvas;
    /**
     * Replaced on every refreshData and then handed to the canvas.
     */
    protected JFreeChart chart;
    /**
     * The first entry decides the chart type and axis titles, and all entries contribute values to
     * the dataset.
     */
    private final List<ChartMeasurement> measurements = new ArrayList<>();

    /**
     * Builds a new list of new ChartMeasurement objects through the copy constructor, so callers
     * and the cache never hold this instance's list.
     */
    public List<ChartMeasurement> getMeasurements() {
        List<ChartMeasurement> mCopy = new ArrayList<>(measurements.size());
        for (ChartMeasurement m : measurements) {
            mCopy.add(new ChartMeasurement(m));
        }
        return mCopy;
    }

    /**
     * Replaces the list and caches it for the container; an empty list is not cached, so any
     * earlier cached entry comes back on the next refreshData.
     */
    public void setMeasurements(List<ChartMeasurement> measurements) {
        this.measurements.clear();
        this.measurements.addAll(measurements);
        saveMeasurementsInfo();
    }

    @Override
    public void createPresentation(@NotNull IResultSetController controller, @NotNull Composite parent) {
        super.createPresentation(controller, parent);

        // The canvas must exist before applyCurrentThemeSettings, because applyThemeSettings reads
        // canvas.getChart().
        this.canvas = new ResultsChartComposite(this, parent, SWT.NONE);
        this.canvas.setLayoutData(new GridData(GridData.FILL_BOTH));
        this.canvas.setFont(UIUtils.getMonospaceFont());
        registerContextMenu();
        trackPresentationControl();
        TextEditorUtils.enableHostEditorKeyBindingsSupport(controller.getSite(), canvas);

        applyCurrentThemeSettings();
    }

    @Override
    protected void applyThemeSettings(ITheme currentTheme) {
        // A dark editor theme or a dark high-contrast theme both select the dark chart theme.
        boolean isDark = TextEditorUtils.isDarkThemeEnabled();
        ChartTheme newTheme;
        if (isDark || UIStyles.isDarkHighContrastTheme()) {
            newTheme = DARK_THEME;
        } else {
            newTheme = CLASSIC_THEME;
        }
        // Repaints background and foreground with the editor's default text colours, so the chart
        // matches the surrounding editor in either theme.
        if (newTheme instanceof StandardChartTheme) {
            StandardChartTheme sct = (StandardChartTheme) newTheme;
            java.awt.Color defBackground = AWTUtils.makeAWTColor(UIStyles.getDefaultTextBackground());
            java.awt.Color defForeground = AWTUtils.makeAWTColor(UIStyles.getDefaultTextForeground());
            sct.setChartBackgroundPaint(defBackground);
            sct.setPlotBackgroundPaint(defBackground);
            sct.setLegendBackgroundPaint(defBackground);
            sct.setTitlePaint(defForeground);
            sct.setBaselinePaint(defForeground);
            sct.setSubtitlePaint(defForeground);
            sct.setLegendItemPaint(defForeground);
            sct.setAxisLabelPaint(defForeground);
        }
        // Only a change of theme object triggers work; the chart is rebuilt with keepState true,
        // so the configuration dialog is not reopened by a theme switch.
        if (ChartFactory.getChartTheme() != newTheme) {
            ChartFactory.setChartTheme(newTheme);
            if (canvas.getChart() != null) {
                refreshData(false, false, true);
            }
        }
    }

    @Override
    public Composite getControl() {
        return canvas;
    }

    /**
     * The chart ignores formatting, metadata resets, value-view updates and record mode, so these
     * hooks are empty.
     */
    @Override
    public void formatData(boolean refreshData) {
    }

    @Override
    public void clearMetaData() {
    }

    @Override
    public void updateValueView() {
    }

    @Override
    public void changeMode(boolean recordMode) {
    }

    @Override
    public void scrollToRow(@NotNull IResultSetPresentation.RowPosition position) {
        super.scrollToRow(position);
    }

    @Override
    public DBDAttributeBinding getCurrentAttribute() {
        // The current attribute comes from the model's document attribute, not from anything
        // chosen on the chart.
        return controller.getModel().getDocumentAttribute();
    }

    @Override
    public Map<Transfer, Object> copySelection(ResultSetCopySettings settings) {
        // Copying from the chart yields no transfer data, and the selection below is always empty.
        return Collections.emptyMap();
    }

    @NotNull
    @Override
    public ISelection getSelection() {
        return new StructuredSelection();
    }

    @Override
    public void refreshData(boolean refreshMetadata, boolean append, boolean keepState) {
        // Returns early before createPresentation has run or after the control is disposed.
        if (canvas == null || canvas.isDisposed()) {
            return;
        }
        loadMeasurements();
        // Redraw is suspended while the chart is rebuilt, and the finally block turns it back on
        // even if building throws.
        canvas.setRedraw(false);
        try {
            ChartMeasurement measurement = measurements.isEmpty() ? null : measurements.get(0);

            // With no measurement the chart falls back to BAR with a placeholder title and "N/A"
            // axes, and the dataset is empty. LINE and PIE are reached only when a measurement
            // exists.
            switch (measurement != null ? measurement.getChartType() : ChartType.BAR) {
                case BAR:
                    chart = ChartFactory.createBarChart(
                        measurement == null ? "Can not generate chart from data" : null,
                        measurement == null ? "N/A" : measurement.getTitleX(),
                        measurement == null ? "N/A" : measurement.getTitleY(),
                        createCategoryDataSet());
                    break;
                case LINE:
                    chart = ChartFactory.createLineChart(
                        null,
                        measurement.getTitleX(),
                        measurement.getTitleY(),
                        createCategoryDataSet());
                    break;
                case PIE:
                    // Only row 0 of the category dataset becomes pie slices, one per column key.
                    chart = ChartFactory.createPieChart(
                        null,
                        new CategoryToPieDataset(createCategoryDataSet(), TableOrder.BY_ROW, 0));
                    break;
            }

            chart.removeLegend();
            Plot plot = chart.getPlot();
            plot.setBackgroundPaint(AWTUtils.makeAWTColor(UIStyles.getDefaultTextBackground()));
            plot.setDrawingSupplier(new BaseChartDrawingSupplier());

            if (plot instanceof PiePlot<?>) {
                PiePlot<?> piePlot = (PiePlot<?>) plot;
                piePlot.setShadowGenerator(null);
                piePlot.setOutlineVisible(false);
                // In JFreeChart's pattern {0} is the section key, {1} its value and {2} its
                // percentage.
                piePlot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0} - {1} ({2}) "));
                piePlot.setLabelLinkStyle(PieLabelLinkStyle.STANDARD);
            }
            if (plot instanceof CategoryPlot) {
                CategoryPlot categoryPlot = (CategoryPlot) plot;
                categoryPlot.setShadowGenerator(null);
                ValueAxis rangeAxis = categoryPlot.getRangeAxis();
                // Leaves 30% headroom above the highest value so the vertical item labels above
                // bars are not clipped.
                rangeAxis.setUpperMargin(0.3);
                rangeAxis.setLabelInsets(new RectangleInsets(3, 3, 3, 10));

                CategoryAxis domainAxis = categoryPlot.getDomainAxis();
                domainAxis.setCategoryLabelPositions(CategoryLabelPositions.DOWN_45);
                domainAxis.setLowerMargin(0.01);
                domainAxis.setUpperMargin(0.01);
                Font font = domainAxis.getTickLabelFont();
                // The tick font is shrunk by two points, for example 10 to 8, and reused for
                // domain ticks, range ticks and series 0 item labels.
                Font fixedFont = new Font(font.getName(), font.getStyle(), font.getSize() - 2);
                domainAxis.setTickLabelFont(fixedFont);
                categoryPlot.getRangeAxis().setTickLabelFont(fixedFont);

                categoryPlot.setDomainGridlinesVisible(false);
                categoryPlot.setRangeGridlinesVisible(false);
                CategoryItemRenderer renderer = categoryPlot.getRenderer();
                if (renderer instanceof BarRenderer) {
                    ((BarRenderer) renderer).setDrawBarOutline(false);
                    ((BarRenderer) renderer).setBarPainter(new StandardBarPainter());
                }
                renderer.setSeriesItemLabelGenerator(0, new StandardCategoryItemLabelGenerator());
                // Labels sit above each positive item and are rotated by -π/2, so they read
                // vertically.
                renderer.setSeriesPositiveItemLabelPosition(0, new ItemLabelPosition(
                    ItemLabelAnchor.OUTSIDE12, TextAnchor.CENTER_LEFT, TextAnchor.CENTER_LEFT, -Math.PI / 2));
                renderer.setSeriesItemLabelsVisible(1, true);
                renderer.setSeriesItemLabelFont(0, fixedFont);
                renderer.setDefaultItemLabelsVisible(true);
                renderer.setDefaultSeriesVisible(true);
            }

            canvas.setChart(chart);
            // Zooming is disabled on both axes.
            canvas.setDomainZoomable(false);
            canvas.setRangeZoomable(false);
        } finally {
            canvas.setRedraw(true);
        }
        // The configuration dialog opens only after a normal refresh that produced no measurement.
        if (!keepState && measurements.isEmpty()) {
            canvas.showChartConfigDialog();
        }
    }

    // Load measurement info
    private void loadMeasurements() {
        // A cache hit wins outright; otherwise one measurement is inferred from the columns. An
        // empty result is not cached, so inference is tried again on the next refresh.
        measurements.clear();
        if (loadMeasurementsInfo()) {
            return;
        }

        ChartMeasurement measurement = collectChartInfo(new VoidProgressMonitor());
        if (measurement != null) {
            measurements.add(measurement);
        }
        saveMeasurementsInfo();
    }

    private ChartMeasurement collectChartInfo(DBRProgressMonitor monitor) {
        ResultSetModel model = getController().getModel();
        List<DBDAttributeBinding> allAttrs = model.getVisibleAttributes();
        List<DBDAttributeBinding> titleAttrs = new ArrayList<>();
        List<DBDAttributeBinding> valueAttrs = new ArrayList<>();
        List<DBDAttributeBinding> stringAttrs = new ArrayList<>();
        DBDAttributeBinding autoKeyAttribute = null;
        for (DBDAttributeBinding attr : allAttrs) {
            DBSEntityAttribute entityAttribute = attr.getEntityAttribute();
            if (entityAttribute != null && entityAttribute.isAutoGenerated()) {
                autoKeyAttribute = attr;
                continue;
            }
            // String columns land in both lists so they can act as values when no numeric column
            // exists.
            switch (attr.getDataKind()) {
                case DATETIME:
                case ROWID:
                case OBJECT:
                    titleAttrs.add(attr);
                    break;
                case STRING:
                    titleAttrs.add(attr);
                    stringAttrs.add(attr);
                    break;
                case NUMERIC:
                    // Numeric attributes referenced by other entities are used as titles, not values
                    try {
                        if (entityAttribute != null && !CommonUtils.isEmpty(DBUtils.getAttributeReferrers(monitor, entityAttribute, true))) {
                            titleAttrs.add(attr);
                        } else {
                            valueAttrs.add(attr);
                        }
                    } catch (DBException e) {
                        // If the referrer lookup fails, the numeric column is still used as a
                        // value.
                        log.debug("Error checking attribute references", e);
                        valueAttrs.add(attr);
                    }
                    break;
            }
        }
        // For example, two numeric columns and no others become a title (the first) and a value
        // (the second), while a single numeric column stays a value and the method returns null.
        if (titleAttrs.isEmpty() && valueAttrs.size() > 1) {
            // No title attrs - so move first value attr to title attr
            titleAttrs.add(valueAttrs.remove(0));
        }
        // With only a name column, that same column becomes both title and value.
        if (valueAttrs.isEmpty()) {
            valueAttrs = stringAttrs;
        }
        if (valueAttrs.isEmpty() && autoKeyAttribute != null) {
            // Is it a pure ID table?
            valueAttrs.add(autoKeyAttribute);
        }
        if (titleAttrs.isEmpty() || valueAttrs.isEmpty()) {
            // Can't build chart
            return null;
        }
        DBDAttributeBinding uniqueTitleAttr = null;
        DBDAttributeBinding indexedTitleAttr = null;
        // Among several candidates, the last one with a unique index or unique constraint wins,
        // then the last one with any other index or constraint, and otherwise the first candidate.
        if (titleAttrs.size() > 1) {
            // Try to choose the most relevant title attribute
            for (DBDAttributeBinding titleAttr : titleAttrs) {
                DBSEntityAttribute entityAttribute = titleAttr.getEntityAttribute();
                if (entityAttribute != null) {
                    try {
                        DBSTableIndex index = DBUtils.findAttributeIndex(monitor, entityAttribute);
                        if (index != null) {
                            if (index.isUnique()) {
                                uniqueTitleAttr = titleAttr;
                            } else {
                                indexedTitleAttr = titleAttr;
                            }
                        } else {
                            // Constraints are consulted only when no index was found for the
                            // attribute.
                            DBSEntityConstraint constraint = DBUtils.getConstraint(monitor, entityAttribute.getParentObject(), entityAttribute);
                            if (constraint != null) {
                                if (constraint.getConstraintType().isUnique()) {
                                    uniqueTitleAttr = titleAttr;
                                } else {
                                    indexedTitleAttr = titleAttr;
                                }
                            }
                        }
                    } catch (DBException e) {
                        // Lookup errors only skip that candidate's ranking.
                        log.debug(e);
                    }
                }
            }
        }
        // Example: candidates [created (no index), code (unique index)] pick code.
        DBDAttributeBinding titleAttr = uniqueTitleAttr != null ? uniqueTitleAttr :
            (indexedTitleAttr != null ? indexedTitleAttr : titleAttrs.get(0));
        DBDAttributeBinding valueAttr = valueAttrs.get(0);

        ChartMeasurement measurement = new ChartMeasurement();
        measurement.setTitle(getDataContainer().getName());
        measurement.setTitleX(titleAttr.getName());
        measurement.setTitleY(valueAttr.getName());
        // Rows are grouped by the single chosen title attribute, and loadDataFromModel fills the
        // measurement from the controller's current model.
        measurement.setGroupAttributes(Collections.singletonList(titleAttr));
        measurement.setValueAttribute(valueAttr);
        measurement.loadDataFromModel(monitor, getController());
        return measurement;
    }

    @NotNull
    public ChartMeasurement createEmptyMeasurement() {
        // Only the title is set; attributes and data are left for the caller to fill.
        ChartMeasurement measurement = new ChartMeasurement();
        measurement.setTitle(getDataContainer().getName());
        return measurement;
    }

    private CategoryDataset createCategoryDataSet() {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        // Values from every measurement go into one dataset in the order
        // SortedDatasetValuesFactory yields them. A leading space is added to each column key, and
        // DefaultCategoryDataset keeps only the last value for a repeated row and column key pair.
        measurements.stream()
            .map(SortedDatasetValuesFactory::new)
            .flatMap(SortedDatasetValuesFactory::getSortedValuesStreamForDataset)
            .forEach(data -> dataset.addValue(
                data.value(),
                data.rowKey(),
                " " + data.columnKey()));
        return dataset;
    }

    // Measurements cache, keyed by data container id

    private static final Map<String, List<ChartMeasurement>> measurementCache = new HashMap<>();

    private String getUniqueContainerName() {
        // The data container's full object id is used as the cache key.
        return DBUtils.getObjectFullId(getDataContainer());
    }

    private DBSDataContainer getDataContainer() {
        // Throws NullPointerException when the controller has no data container, so the cache
        // lookups and measurement creation all need one.
        return Objects.requireNonNull(getController().getDataContainer());
    }

    /**
     * Cached entries hold settings only; each is copied and reloaded from the current model so
     * fresh rows are charted.
     */
    private boolean loadMeasurementsInfo() {
        String containerName = getUniqueContainerName();
        List<ChartMeasurement> mCached = measurementCache.get(containerName);
        if (mCached == null) {
            return false;
        }
        measurements.clear();
        for (ChartMeasurement m : mCached) {
            ChartMeasurement mRestored = new ChartMeasurement(m);
            mRestored.loadDataFromModel(new VoidProgressMonitor(), getController());
            measurements.add(mRestored);
        }
        return true;
    }

    private void saveMeasurementsInfo() {
        String containerName = getUniqueContainerName();
        // Stores a copy, so later edits to the live list do not reach the cache; the local list
        // hides the field of the same name.
        List<ChartMeasurement> measurements = getMeasurements();
        if (!measurements.isEmpty()) {
            measurementCache.put(containerName, measurements);
        }
    }
}
