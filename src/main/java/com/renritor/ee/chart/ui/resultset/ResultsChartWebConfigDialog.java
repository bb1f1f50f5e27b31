/*
 * Dialog that edits a chart's type, dimension, optional breakdown, dictionary use, measure list,
 * ordering and display options. Every widget reads its start value from the ChartSettingsForm in
 * `form` and writes edits straight back into it. Listeners then call a chain of refresh methods:
 * refreshMeasures leads to updateControls, which calls updateMeasureActions (and through it
 * updateRegexControls and updateOrderingControls), and then updateValidation turns the OK button
 * on or off. On OK, any open cell edit is applied and validation is checked again; the form then
 * builds the settings that the getters return. After cancel, the getters return the values given
 * to the constructor.
 */
package com.renritor.ee.chart.ui.resultset;

import com.renritor.ee.chart.ui.resultset.dto.EAggregateFn;
import com.renritor.ee.chart.ui.resultset.dto.EChartType;
import com.renritor.ee.chart.ui.resultset.dto.IChartColumn;
import com.renritor.ee.chart.ui.resultset.dto.IChartSettings;
import com.renritor.ee.chart.ui.resultset.dto.IColumn;
import com.renritor.ee.chart.ui.resultset.internal.ChartMessages;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.FocusCellOwnerDrawHighlighter;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.jface.viewers.TreeViewerFocusCellManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.model.DBPImage;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.UIIcon;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.controls.ExpandableCompositeEx;
import org.jkiss.dbeaver.ui.controls.TreeContentProvider;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetController;
import org.jkiss.dbeaver.ui.dialogs.BaseDialog;

public class ResultsChartWebConfigDialog extends BaseDialog {

    /**
     * Each shortcut is one int: SWT modifier bits ORed with a key code, so handleMeasureKey can
     * compare a key press with a single equality test. The letter is uppercase 'G', so typed
     * lowercase letters are uppercased before the comparison.
     */
    private static final int ADD_MEASURE_KEY = SWT.INSERT;
    private static final int REMOVE_MEASURE_KEY = SWT.DEL;
    private static final int GROUP_MEASURES_KEY = SWT.MOD1 | 'G';
    private static final int UNGROUP_MEASURES_KEY = SWT.MOD1 | SWT.SHIFT | 'G';

    /**
     * The single editable model behind all controls; the measure tree, the combos and the
     * checkboxes all read from it and write to it.
     */
    private final ChartSettingsForm form;
    /**
     * Maps a column index to its dictionary entity, or null when there is none. The shorter
     * constructors pass a function that always returns null, so the dictionary controls stay
     * disabled.
     */
    private final IntFunction<DBSEntity> dictionaryEntity;
    /**
     * Called with the current X column index when the edit-dictionary link is clicked.
     */
    private final IntConsumer editDictionary;

    /**
     * Holds the incoming settings until okPressed replaces it, so a cancelled dialog returns what
     * it was given.
     */
    private IChartSettings result;
    private ChartDataSettings dataSettings;

    private Composite pivotField;
    private Combo pivotCombo;
    private Button useDictionaryButton;
    private Link editDictionaryLink;
    private Label dictionaryEntityLabel;
    private TreeViewer measuresViewer;

    private Button addMeasureButton;
    private Button removeMeasureButton;
    private Button groupMeasuresButton;
    private Button ungroupButton;
    private Button showBrushButton;
    private Label validationMessage;
    private Button regexEnabled;
    private Text regexText;
    /**
     * The one measure the regex controls edit. It is null when the selection is empty, has several
     * items, or includes a stack row.
     */
    private ChartSettingsForm.Measure regexMeasure;
    /**
     * Set while updateRegexControls fills the text field, so the modify listener does not copy the
     * programmatic text into a measure.
     */
    private boolean updatingRegexControls;
    private Combo dimensionOrderCombo;
    private Combo sortMeasureCombo;
    private Combo valueOrderCombo;
    /**
     * Parallel to sortMeasureCombo shifted by one: combo item i (i >= 1) is
     * sortMeasureChoices.get(i - 1), and item 0 is "None".
     */
    private List<ChartSettingsForm.Measure> sortMeasureChoices = List.of();

    /**
     * Uses the default data settings and no dictionary support.
     */
    public ResultsChartWebConfigDialog(Shell parentShell, List<IChartColumn> columnList, IChartSettings settings) {
        this(parentShell, columnList, settings, ChartDataSettings.DEFAULT);
    }

    /**
     * Passes a lookup that always returns null and a no-op edit callback, so the dictionary
     * checkbox and link are disabled.
     */
    public ResultsChartWebConfigDialog(Shell parentShell, List<IChartColumn> columnList, IChartSettings settings, ChartDataSettings dataSettings) {
        this(parentShell, columnList, settings, dataSettings, index -> null, index -> {});
    }

    public ResultsChartWebConfigDialog(Shell parentShell, List<IChartColumn> columnList, IChartSettings settings, ChartDataSettings dataSettings,
                                       IntFunction<DBSEntity> dictionaryEntity, IntConsumer editDictionary) {
        // The form is built here, but no widgets exist yet; they are created later in
        // createDialogArea.
        super(parentShell, ChartMessages.chart_settings_title, UIIcon.CONFIGURATION);
        this.form = new ChartSettingsForm(columnList, settings, dataSettings);
        this.result = settings;
        this.dataSettings = dataSettings;
        this.dictionaryEntity = dictionaryEntity;
        this.editDictionary = editDictionary;
    }

    @Override
    protected IDialogSettings getDialogBoundsSettings() {
        // The dialog's size and position are stored under a fixed section name, so they are
        // restored the next time it opens.
        return UIUtils.getDialogSettings("ResultsChartWebConfigDialog");
    }

    @Override
    protected Composite createDialogArea(Composite parent) {
        Composite composite = super.createDialogArea(parent);

        // Items are added in enum order, so a combo index equals an EChartType ordinal in both
        // directions. The switch has no default, so a new enum constant will not compile until it
        // gets a label.
        Composite typeRow = createField(composite, ChartMessages.chart_type_label);
        Combo typeCombo = createCombo(typeRow);
        for (EChartType chartType : EChartType.values()) {
                typeCombo.add(switch (chartType) {
                    case COLUMN -> ChartMessages.chart_type_column;
                    case BAR -> ChartMessages.chart_type_bar;
                    case PIE -> ChartMessages.chart_type_pie;
                    case LINE -> ChartMessages.chart_type_line;
                    case AREA -> ChartMessages.chart_type_area;
                });
        }
        typeCombo.select(form.chartType.ordinal());
        typeCombo.addListener(SWT.Selection, event -> {
            form.chartType = EChartType.values()[typeCombo.getSelectionIndex()];
            // Chart type decides whether the breakdown field is shown, whether the range selector
            // is enabled and whether ordering is supported, so the whole dependent state is
            // rebuilt.
            updateControls();
        });

        Composite dimensions = UIUtils.createTitledComposite(composite, ChartMessages.chart_dimensions, 3, GridData.FILL_HORIZONTAL);
        // The combo lists form.columns in order, so combo index i stands for form.columns.get(i),
        // not for column index i.
        Combo xCombo = createColumnCombo(createField(dimensions, ChartMessages.chart_dimension_field), form.columns, form.xColumn.index());
        Text xTitle = new Text(createField(dimensions, ChartMessages.chart_dimension_title), SWT.BORDER);
        xTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // The text field shows only the custom title; the column's own label is the grey hint
        // shown when the field is empty.
        xTitle.setText(form.xColumn.label());
        xTitle.setMessage(form.columnLabel(form.xColumn.index()));
        // Each keystroke rebuilds xColumn with the same index and the new text.
        xTitle.addModifyListener(event -> form.xColumn = new IColumn(form.xColumn.index(), xTitle.getText()));
        xCombo.addListener(SWT.Selection, event -> {
            int index = xCombo.getSelectionIndex();
            // Re-selecting the current column is ignored; otherwise the custom title below would
            // be cleared for no change.
            if (index < 0 || form.columns.get(index).index() == form.xColumn.index()) return;
            form.setXColumn(form.columns.get(index).index());
            // setText fires the modify listener above. Because setXColumn ran first, that listener
            // rebuilds xColumn with the new index and an empty label.
            xTitle.setText("");
            xTitle.setMessage(form.columnLabel(form.xColumn.index()));
            // Passing null keeps the current tree selection. The call still reaches
            // updateControls, which rebuilds the breakdown list without the new X column.
            refreshMeasures(null);
            updateDictionaryControls();
        });

        pivotField = createField(dimensions, ChartMessages.chart_breakdown);
        pivotCombo = createCombo(pivotField);
        pivotCombo.addListener(SWT.Selection, event -> {
            // Item 0 is "None" and items 1..n map to pivotColumns().get(index - 1). Any later item
            // is the "unavailable field" placeholder added by updateControls. For example, with 3
            // candidate columns the placeholder is index 4; 4 > 3 returns early, so the stored
            // value is kept.
            int index = pivotCombo.getSelectionIndex();
            List<IChartColumn> pivotColumns = pivotColumns();
            if (index > pivotColumns.size()) {
                return;
            }
            // The breakdown is stored as the column index in string form, not as a combo position.
            form.pivotColumn = index <= 0 ? null : Integer.toString(pivotColumns.get(index - 1).index());
            updateMeasureActions();
            updateValidation();
        });

        createDictionaryControls(dimensions);

        Composite measures = UIUtils.createTitledComposite(composite, ChartMessages.chart_measures, 1, GridData.FILL_BOTH);
        createMeasuresTree(measures);
        createRegexControls(measures);

        // The advanced section is laid out in two columns; its client area holds the ordering and
        // the view options.
        ExpandableCompositeEx advanced = UIUtils.createExpandableCompositeWithSeparator(composite, SWT.NONE, 2);
        advanced.setText(ChartMessages.chart_advanced);
        advanced.setShowTextAsTitle(true);
        advanced.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        Composite advancedClient = createRow(advanced, 1);
        advanced.setClient(advancedClient);

        createOrderingControls(advancedClient);

        Composite viewGroup = UIUtils.createTitledComposite(advancedClient, ChartMessages.chart_options, 1, GridData.FILL_HORIZONTAL);
        Button showValues = new Button(viewGroup, SWT.CHECK);
        showValues.setText(ChartMessages.chart_show_values);
        showValues.setSelection(form.showValues);
        showValues.addListener(SWT.Selection, event -> form.showValues = showValues.getSelection());
        showBrushButton = new Button(viewGroup, SWT.CHECK);
        showBrushButton.setText(ChartMessages.chart_show_range_selector);
        showBrushButton.setSelection(form.showBrush);
        showBrushButton.addListener(SWT.Selection, event -> form.showBrush = showBrushButton.getSelection());

        // Starts expanded only when the form already has non-default advanced values.
        advanced.setExpanded(form.hasAdvancedSettings());
        advanced.addExpansionListener(IExpansionListener.expansionStateChangedAdapter(event -> {
            Shell shell = getShell();
            // Keeps the current width and sets the height to the preferred height at that width,
            // so expanding or collapsing grows or shrinks the dialog.
            shell.setSize(shell.getSize().x, shell.computeSize(shell.getSize().x, SWT.DEFAULT, true).y);
            shell.layout(true, true);
        }));

        // This runs only after every widget exists, because the refresh chain touches pivotCombo,
        // showBrushButton, the ordering combos and validationMessage. Passing null keeps the
        // current selection.
        refreshMeasures(null);
        updateDictionaryControls();
        return composite;
    }

    private void createDictionaryControls(Composite dimensions) {
        Composite row = createRow(dimensions, 3);
        ((GridData) row.getLayoutData()).horizontalSpan = 3;
        useDictionaryButton = new Button(row, SWT.CHECK);
        useDictionaryButton.setText(ChartMessages.chart_use_dictionary);
        useDictionaryButton.setSelection(form.useDictionary);
        // The checkbox only records the flag; whether it can be clicked is decided in
        // updateDictionaryControls.
        useDictionaryButton.addListener(SWT.Selection, event -> form.useDictionary = useDictionaryButton.getSelection());
        editDictionaryLink = new Link(row, SWT.NONE);
        editDictionaryLink.setText("<a>" + ChartMessages.chart_edit_dictionary + "</a>");
        editDictionaryLink.addListener(SWT.Selection, event -> {
            editDictionary.accept(form.xColumn.index());
            // The lookup runs again after the callback, because editing may have created or
            // changed the dictionary for this column.
            updateDictionaryControls();
        });
        dictionaryEntityLabel = new Label(row, SWT.NONE);
        dictionaryEntityLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }

    private void updateDictionaryControls() {
        int column = form.xColumn.index();
        // A negative X index means no dimension column, so the lookup is skipped and the controls
        // are disabled.
        DBSEntity entity = column < 0 ? null : dictionaryEntity.apply(column);
        useDictionaryButton.setEnabled(entity != null);
        editDictionaryLink.setEnabled(entity != null);
        // Ampersands are doubled because an SWT Label treats a single & as a mnemonic marker and
        // would hide it.
        dictionaryEntityLabel.setText(entity == null ? "" : entity.getName().replace("&", "&&"));
        dictionaryEntityLabel.requestLayout();
    }

    private void createRegexControls(Composite measures) {
        Composite row = createRow(measures, 2);
        regexEnabled = new Button(row, SWT.CHECK);
        regexEnabled.setText(ChartMessages.chart_extract_numbers);
        regexText = new Text(row, SWT.BORDER);
        regexText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        regexText.setMessage("(?<value>...)");
        regexEnabled.setToolTipText(ChartMessages.chart_extract_numbers_tooltip);
        regexText.setToolTipText(ChartMessages.chart_extract_numbers_tooltip);
        regexEnabled.addListener(SWT.Selection, event -> {
            // Ignored unless exactly one measure is selected; the checkbox is also disabled in
            // that case.
            if (regexMeasure == null) return;
            regexMeasure.regexEnabled = regexEnabled.getSelection();
            regexText.setEnabled(regexMeasure.regexEnabled);
            updateValidation();
        });
        regexText.addModifyListener(event -> {
            // Skipped while updateRegexControls is writing the field, so switching the selection
            // does not copy one measure's pattern into another.
            if (updatingRegexControls || regexMeasure == null) return;
            regexMeasure.valueRegex = regexText.getText();
            updateValidation();
        });
        // The warning row spans both columns under the regex controls; updateValidation shows or
        // hides it.
        validationMessage = createMessageLabel(row, DBIcon.SMALL_WARNING, 2);
        updateRegexControls();
    }

    /**
     * Returns early if the regex controls do not exist yet, since the selection-driven refresh
     * chain can reach here first.
     */
    private void updateRegexControls() {
        if (regexEnabled == null) return;
        var selectedMeasures = selectedMeasures();
        // selectedMeasures returns an empty list when any stack row is selected, so a mixed
        // selection also disables the regex editing.
        regexMeasure = selectedMeasures.size() == 1 ? selectedMeasures.get(0) : null;
        updatingRegexControls = true;
        try {
            regexEnabled.setEnabled(regexMeasure != null);
            regexEnabled.setSelection(regexMeasure != null && regexMeasure.regexEnabled);
            // setText fires the modify listener synchronously, which is why the flag is set before
            // this and cleared in finally.
            regexText.setText(regexMeasure == null ? "" : regexMeasure.valueRegex);
            regexText.setEnabled(regexMeasure != null && regexMeasure.regexEnabled);
        } finally {
            updatingRegexControls = false;
        }
    }

    private void createOrderingControls(Composite advanced) {
        Composite ordering = UIUtils.createTitledComposite(advanced, ChartMessages.chart_ordering, 3, GridData.FILL_HORIZONTAL);
        dimensionOrderCombo = createOrderCombo(createField(ordering, ChartMessages.chart_dimension_order));
        dimensionOrderCombo.addListener(SWT.Selection, event -> {
            // Combo items follow ColumnOrder enum order (see createOrderCombo), so the selection
            // index is an ordinal.
            form.dimensionOrder = IResultSetController.ColumnOrder.values()[dimensionOrderCombo.getSelectionIndex()];
            updateValidation();
        });
        sortMeasureCombo = createCombo(createField(ordering, ChartMessages.chart_sort_measure));
        sortMeasureCombo.addListener(SWT.Selection, event -> {
            int index = sortMeasureCombo.getSelectionIndex();
            // Index 0 is "None"; other indices are shifted by one into sortMeasureChoices.
            form.sortMeasure = index <= 0 ? null : sortMeasureChoices.get(index - 1);
            // Keeps the value order consistent with the sort measure. Clearing the measure resets
            // the order to NONE. Picking a measure while the order is NONE defaults it to ASC. An
            // existing ASC or DESC is kept, for example when switching from one measure to
            // another.
            if (form.sortMeasure == null) form.valueOrder = IResultSetController.ColumnOrder.NONE;
            else if (form.valueOrder == IResultSetController.ColumnOrder.NONE) form.valueOrder = IResultSetController.ColumnOrder.ASC;
            valueOrderCombo.select(form.valueOrder.ordinal());
            valueOrderCombo.setEnabled(form.supportsOrdering() && form.sortMeasure != null);
            updateValidation();
        });
        valueOrderCombo = createOrderCombo(createField(ordering, ChartMessages.chart_value_order));
        valueOrderCombo.addListener(SWT.Selection, event -> {
            form.valueOrder = IResultSetController.ColumnOrder.values()[valueOrderCombo.getSelectionIndex()];
            updateValidation();
        });
        ordering.getParent().setToolTipText(ChartMessages.chart_ordering_tooltip);
        // Fills the combos from the form once all three exist.
        updateOrderingControls();
    }

    /**
     * Returns the text label. Its parent row is what updateValidation hides and removes from the
     * layout. The fixed width hint lets long messages wrap instead of widening the dialog.
     */
    private Label createMessageLabel(Composite parent, DBPImage image, int span) {
        Composite row = createRow(parent, 2);
        ((GridData) row.getLayoutData()).horizontalSpan = span;
        Label icon = new Label(row, SWT.NONE);
        icon.setImage(DBeaverIcons.getImage(image));
        icon.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
        Label message = new Label(row, SWT.WRAP);
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        data.widthHint = convertHorizontalDLUsToPixels(360);
        message.setLayoutData(data);
        return message;
    }

    /**
     * One item per ColumnOrder constant in declaration order, so select(order.ordinal()) and
     * values()[index] line up.
     */
    private static Combo createOrderCombo(Composite parent) {
        Combo combo = createCombo(parent);
        for (IResultSetController.ColumnOrder order : IResultSetController.ColumnOrder.values()) {
            combo.add(order.getText());
        }
        return combo;
    }

    private void updateOrderingControls() {
        // valueOrderCombo is created last of the three combos, so a null value means the ordering
        // controls are not built yet.
        if (valueOrderCombo == null) return;
        dimensionOrderCombo.select(form.dimensionOrder.ordinal());
        valueOrderCombo.select(form.valueOrder.ordinal());
        // The measure list is rebuilt on every call, because measures may have been added,
        // removed, relabelled or reordered since the last one.
        sortMeasureChoices = form.measuresInDisplayOrder();
        sortMeasureCombo.removeAll();
        sortMeasureCombo.add(ChartMessages.chart_none);
        sortMeasureCombo.select(0);
        for (ChartSettingsForm.Measure measure : sortMeasureChoices) {
            String field = measure.label.isEmpty() ? form.columnLabel(measure.columnIndex) : measure.label;
            sortMeasureCombo.add(NLS.bind(ChartMessages.chart_measure_with_aggregation, field, aggregateLabel(measure.aggregateFn)));
            // The saved sort measure is matched by identity. If it is no longer in the list, no
            // item matches and the combo stays on "None".
            if (measure == form.sortMeasure) sortMeasureCombo.select(sortMeasureCombo.getItemCount() - 1);
        }
        dimensionOrderCombo.setEnabled(form.supportsOrdering());
        sortMeasureCombo.setEnabled(form.supportsOrdering());
        // Value order can be chosen only when the chart type supports ordering and a sort measure
        // is set.
        valueOrderCombo.setEnabled(form.supportsOrdering() && form.sortMeasure != null);
    }

    private void createMeasuresTree(Composite measures) {
        measuresViewer = new TreeViewer(measures, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        Tree tree = measuresViewer.getTree();
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.widthHint = convertHorizontalDLUsToPixels(380);
        gd.heightHint = convertVerticalDLUsToPixels(130);
        tree.setLayoutData(gd);
        tree.setHeaderVisible(true);
        tree.setToolTipText(ChartMessages.chart_measures_tooltip);

        // Top-level rows are each ungrouped measure and each stack id, once, in the order they
        // first appear in form.measures. For example, measures A(null), B(s1), C(s1), D(null) give
        // rows [A, "s1", D]. Stack ids are plain Strings; their children come from
        // form.measuresInStack.
        measuresViewer.setContentProvider(new TreeContentProvider() {
            @Override
            public Object[] getElements(Object inputElement) {
                LinkedHashSet<Object> elements = new LinkedHashSet<>();
                for (var measure : form.measures) {
                    elements.add(measure.stackId == null ? measure : measure.stackId);
                }
                return elements.toArray();
            }

            @Override
            public Object[] getChildren(Object parentElement) {
                return parentElement instanceof String stackId
                    ? form.measuresInStack(stackId).toArray()
                    : new Object[0];
            }

            @Override
            public Object getParent(Object element) {
                return element instanceof ChartSettingsForm.Measure measure ? measure.stackId : null;
            }

            @Override
            public boolean hasChildren(Object element) {
                // Any String is a stack row and is always shown as expandable; measures never have
                // children.
                return element instanceof String;
            }
        });
        // Positions 0, 1 and 2 are the field, the title and the aggregation. createMeasureColumn
        // uses the same numbers for labels and editors.
        createMeasureColumn(ChartMessages.chart_measure_field, 0, 150);
        createMeasureColumn(ChartMessages.chart_measure_title, 1, 140);
        createMeasureColumn(ChartMessages.chart_measure_aggregation, 2, 80);
        ColumnViewerEditorActivationStrategy activation = new ColumnViewerEditorActivationStrategy(measuresViewer) {
            @Override
            protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
                // Editing starts only when exactly one row is selected, and only by double-click,
                // tab traversal, a programmatic call (as in addMeasure) or F2.
                return measuresViewer.getStructuredSelection().size() == 1 && (event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION ||
                    event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL ||
                    event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC ||
                    event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && event.keyCode == SWT.F2);
            }
        };
        activation.setEnableEditorActivationWithKeyboard(true);
        TreeViewerEditor.create(measuresViewer, new TreeViewerFocusCellManager(measuresViewer, new FocusCellOwnerDrawHighlighter(measuresViewer, false)), activation,
            ColumnViewerEditor.TABBING_HORIZONTAL | ColumnViewerEditor.TABBING_MOVE_TO_ROW_NEIGHBOR | ColumnViewerEditor.TABBING_VERTICAL | ColumnViewerEditor.KEYBOARD_ACTIVATION);
        // Double-clicking a stack row toggles it open or closed; double-clicking a measure opens a
        // cell editor instead.
        measuresViewer.addDoubleClickListener(event -> {
            ISelection selection = event.getSelection();
            if (selection instanceof IStructuredSelection selected
                && selected.getFirstElement() instanceof String stackId
            ) {
                measuresViewer.setExpandedState(stackId, !measuresViewer.getExpandedState(stackId));
            }
        });

        Composite actions = createRow(measures, 4);
        // Each button's action also runs from its shortcut through handleMeasureKey, which fires
        // the button's Selection listeners.
        addMeasureButton = createMeasureAction(actions, ChartMessages.chart_add_measure, UIIcon.ROW_ADD, ADD_MEASURE_KEY, this::addMeasure);
        removeMeasureButton = createMeasureAction(actions, ChartMessages.chart_remove_measure, UIIcon.ROW_DELETE, REMOVE_MEASURE_KEY, this::removeMeasures);
        groupMeasuresButton = createMeasureAction(actions, ChartMessages.chart_group_measures, UIIcon.GROUP, GROUP_MEASURES_KEY, this::groupMeasures);
        ungroupButton = createMeasureAction(actions, ChartMessages.chart_ungroup_measures, UIIcon.UNGROUP, UNGROUP_MEASURES_KEY, this::ungroupMeasures);

        measuresViewer.addSelectionChangedListener(event -> updateMeasureActions());
        tree.addListener(SWT.KeyDown, this::handleMeasureKey);
        // Drag and drop reports its result through refreshMeasures, so a drop goes through the
        // same reselect and refresh path as the buttons.
        ChartMeasuresDragAndDrop.install(measuresViewer, form, this::refreshMeasures);
        // Level 2 opens the stacks on first display, so their measures are visible.
        measuresViewer.setAutoExpandLevel(2);
        // The content provider ignores the input object and reads the form fields directly;
        // setInput is what triggers the first population.
        measuresViewer.setInput(form);
    }

    private void createMeasureColumn(String name, int index, int width) {
        TreeViewerColumn column = new TreeViewerColumn(measuresViewer, SWT.LEFT);
        column.getColumn().setText(name);
        column.getColumn().setWidth(convertHorizontalDLUsToPixels(width));
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof ChartSettingsForm.Measure measure) {
                    return switch (index) {
                        case 0 -> form.columnLabel(measure.columnIndex);
                        case 1 -> measure.label.isEmpty() ? form.columnLabel(measure.columnIndex) : measure.label;
                        default -> aggregateLabel(measure.aggregateFn);
                    };
                }
                // Stack rows show a 1-based group number from their position in form.stacks() in
                // the field column, and nothing in the other columns.
                return index == 0
                    ? NLS.bind(ChartMessages.chart_stack_group, form.stacks().indexOf(element) + 1)
                    : "";
            }
        });
        column.setEditingSupport(new EditingSupport(measuresViewer) {
            // The title column uses free text. The other two use read-only combos whose items are
            // refilled by getCellEditor each time an edit starts.
            private final CellEditor editor = index == 1
                ? new TextCellEditor(measuresViewer.getTree())
                : new ComboBoxCellEditor(measuresViewer.getTree(), new String[0], SWT.READ_ONLY);
            // The columns offered in the field combo for the current edit, kept so getValue and
            // setValue can map between combo positions and column indices.
            private List<IChartColumn> available = List.of();

            @Override
            protected CellEditor getCellEditor(Object element) {
                if (editor instanceof ComboBoxCellEditor combo) {
                    combo.setActivationStyle(ComboBoxCellEditor.DROP_DOWN_ON_MOUSE_ACTIVATION | ComboBoxCellEditor.DROP_DOWN_ON_KEY_ACTIVATION);
                }
                if (index == 0) {
                    // Recomputed for each measure, since the columns it may choose depend on that
                    // measure.
                    available = form.availableColumns((ChartSettingsForm.Measure) element);
                    ((ComboBoxCellEditor) editor).setItems(available.stream().map(ChartSettingsForm::columnLabel).toArray(String[]::new));
                } else if (index == 2) {
                    ((ComboBoxCellEditor) editor).setItems(Arrays.stream(EAggregateFn.values())
                        .map(ResultsChartWebConfigDialog::aggregateLabel).toArray(String[]::new));
                }
                return editor;
            }

            @Override
            protected boolean canEdit(Object element) {
                return element instanceof ChartSettingsForm.Measure;
            }

            @Override
            protected Object getValue(Object element) {
                ChartSettingsForm.Measure measure = (ChartSettingsForm.Measure) element;
                return switch (index) {
                    // Gives the combo position of the measure's current column, or -1 if that
                    // column is not in the offered list.
                    case 0 -> available.stream().map(IChartColumn::index).toList().indexOf(measure.columnIndex);
                    case 1 -> measure.label;
                    default -> measure.aggregateFn.ordinal();
                };
            }

            @Override
            protected void setValue(Object element, Object value) {
                ChartSettingsForm.Measure measure = (ChartSettingsForm.Measure) element;
                if (index == 0) {
                    int selected = (int) value;
                    // Out-of-range positions and re-picking the same column are ignored. A real
                    // change goes through form.setMeasureColumn rather than setting the field
                    // directly.
                    if (selected >= 0 && selected < available.size() && measure.columnIndex != available.get(selected).index()) {
                        form.setMeasureColumn(measure, available.get(selected).index());
                    }
                } else if (index == 1) {
                    measure.label = (String) value;
                } else {
                    int selected = (int) value;
                    // The aggregation combo was filled in enum order, so the position is an
                    // EAggregateFn ordinal.
                    if (selected >= 0 && selected < EAggregateFn.values().length) {
                        measure.aggregateFn = EAggregateFn.values()[selected];
                    }
                }
                // Only this row's labels are refreshed. Actions are recomputed because a new
                // column choice changes which columns remain free to add.
                measuresViewer.update(measure, null);
                updateMeasureActions();
                updateValidation();
            }
        });
    }

    /**
     * With a null selection, the current selection is kept and nothing is revealed or focused.
     * With a list, those items are selected, their stacks are expanded, the selection is revealed
     * and the tree gets focus. Open stacks are recorded before the refresh and restored after it.
     */
    private void refreshMeasures(List<?> selection) {
        List<?> items = selection == null ? measuresViewer.getStructuredSelection().toList() : selection;
        Object[] expanded = measuresViewer.getExpandedElements();
        measuresViewer.refresh();
        measuresViewer.setExpandedElements(expanded);
        // Drops items that no longer exist in the model, such as removed measures or dissolved
        // stacks, before they are selected.
        items = items.stream()
            .filter(item -> item instanceof String
                ? form.stacks().contains(item)
                : form.measures.contains(item))
            .toList();
        if (selection != null) {
            for (Object item : items) {
                String stackId = stackForElement(item);
                if (stackId != null) {
                    measuresViewer.setExpandedState(stackId, true);
                }
            }
        }
        measuresViewer.setSelection(new StructuredSelection(items), selection != null);
        if (selection != null) {
            measuresViewer.getTree().setFocus();
        }
        updateControls();
    }

    private List<ChartSettingsForm.Measure> selectedMeasures() {
        List<?> selected = measuresViewer.getStructuredSelection().toList();
        // The result is all or nothing: one stack row in the selection makes the list empty, so
        // measure-only actions disable.
        if (selected.stream().anyMatch(item -> !(item instanceof ChartSettingsForm.Measure))) {
            return List.of();
        }
        return selected.stream().map(ChartSettingsForm.Measure.class::cast).toList();
    }

    private static String stackForElement(Object element) {
        // A stack row is its own stack; a measure gives its stackId, which is null when ungrouped.
        // Any other value gives null.
        return element instanceof String stackId ? stackId : element instanceof ChartSettingsForm.Measure measure ? measure.stackId : null;
    }

    private void updateMeasureActions() {
        IStructuredSelection selection = measuresViewer.getStructuredSelection();
        // True when all selected rows belong to the same stack, or are all ungrouped, or nothing
        // is selected (0 distinct values).
        boolean singleParent = selection.toList().stream().map(ResultsChartWebConfigDialog::stackForElement).distinct().count() <= 1;
        addMeasureButton.setEnabled(singleParent && !form.availableColumns(null).isEmpty());
        // The tooltip changes depending on whether a new measure would go into the first selected
        // row's stack or stay ungrouped.
        addMeasureButton.setToolTipText(actionTooltip(stackForElement(selection.getFirstElement()) == null ? ChartMessages.chart_add_ungrouped_measure : ChartMessages.chart_add_grouped_measure, ADD_MEASURE_KEY));
        List<ChartSettingsForm.Measure> measures = selectedMeasures();
        removeMeasureButton.setEnabled(!measures.isEmpty());
        groupMeasuresButton.setEnabled(form.canGroupMeasures(measures));
        // Ungroup works only on exactly one selected stack row.
        ungroupButton.setEnabled(selection.size() == 1 && selection.getFirstElement() instanceof String);
        updateRegexControls();
        updateOrderingControls();
    }

    private void addMeasure() {
        // Commits any open cell edit first. That edit can change which columns are free, so the
        // button state is checked only after it.
        measuresViewer.applyEditorValue();
        if (!addMeasureButton.getEnabled()) return;
        // The new measure joins the stack of the first selected row, or is ungrouped. A null
        // return means nothing was added.
        ChartSettingsForm.Measure measure = form.addMeasure(stackForElement(measuresViewer.getStructuredSelection().getFirstElement()));
        if (measure != null) {
            refreshMeasures(List.of(measure));
            // Opens the field editor on the new row right away; the activation strategy accepts
            // programmatic events.
            measuresViewer.editElement(measure, 0);
        }
    }

    private void removeMeasures() {
        measuresViewer.applyEditorValue();
        List<ChartSettingsForm.Measure> measures = selectedMeasures();
        if (measures.isEmpty()) return;
        List<ChartSettingsForm.Measure> order = form.measuresInDisplayOrder();
        // Counts the measures shown before the first removed one. For example, with order [A, B,
        // C, D], removing B and C gives 1. The remaining list is [A, D], and min(1, 1) selects D.
        // Removing C from [A, B, C] gives 2, clamped to 1, which selects B.
        int selectedIndex = (int) order.stream().takeWhile(measure -> !measures.contains(measure)).count();
        order.removeAll(measures);
        form.removeMeasures(measures);
        refreshMeasures(order.isEmpty() ? List.of() : List.of(order.get(Math.min(selectedIndex, order.size() - 1))));
    }

    private void groupMeasures() {
        measuresViewer.applyEditorValue();
        // The form returns the new stack's id, or null when the selected measures could not be
        // grouped.
        String stackId = form.groupMeasures(selectedMeasures());
        if (stackId != null) refreshMeasures(List.of(stackId));
    }

    private void ungroupMeasures() {
        measuresViewer.applyEditorValue();
        IStructuredSelection selection = measuresViewer.getStructuredSelection();
        if (selection.size() != 1 || !(selection.getFirstElement() instanceof String stackId)) return;
        // The member list is captured before the stack is removed, so the same measures can be
        // reselected as ungrouped rows.
        var measures = form.measuresInStack(stackId);
        form.removeStack(stackId);
        refreshMeasures(measures);
    }

    private void handleMeasureKey(Event event) {
        // Does nothing while a cell editor is open, so Insert and Delete keep their text-editing
        // meaning there.
        if (measuresViewer.isCellEditorActive()) return;
        int key = event.keyCode >= 'a' && event.keyCode <= 'z' ? Character.toUpperCase(event.keyCode) : event.keyCode;
        // The modifier bits from the event are combined with the normalised key. For example,
        // Ctrl+Shift+g where MOD1 is Ctrl gives MOD1 | SHIFT | 'G', which is the ungroup shortcut.
        int shortcut = (event.stateMask & SWT.MODIFIER_MASK) | key;
        Button action = shortcut == ADD_MEASURE_KEY ? addMeasureButton
            : shortcut == REMOVE_MEASURE_KEY ? removeMeasureButton
                : shortcut == GROUP_MEASURES_KEY ? groupMeasuresButton
                    : shortcut == UNGROUP_MEASURES_KEY ? ungroupButton : null;
        if (action != null && action.getEnabled()) {
            // A matching enabled button runs its normal handler, and doit = false stops the key
            // from being handled further.
            action.notifyListeners(SWT.Selection, new Event());
            event.doit = false;
        }
    }

    private void updateControls() {
        // The range selector has no meaning for a pie chart.
        showBrushButton.setEnabled(form.chartType != EChartType.PIE);
        List<IChartColumn> breakdownColumns = pivotColumns();
        // The breakdown combo is rebuilt from scratch, because the X column or the chart type may
        // have changed the candidates.
        pivotCombo.removeAll();
        pivotCombo.add(ChartMessages.chart_none);
        pivotCombo.select(0);
        for (IChartColumn column : breakdownColumns) {
            pivotCombo.add(ChartSettingsForm.columnLabel(column));
            if (Integer.toString(column.index()).equals(form.pivotColumn)) {
                pivotCombo.select(pivotCombo.getItemCount() - 1);
            }
        }
        if (form.pivotColumn != null && !form.pivotColumn.isEmpty() && pivotCombo.getSelectionIndex() == 0) {
            // The selected breakdown field can disappear while the dialog is open; keep the value until
            // the user deliberately changes it instead of silently selecting "None".
            pivotCombo.add(NLS.bind(ChartMessages.chart_unavailable_field, form.pivotColumn));
            pivotCombo.select(pivotCombo.getItemCount() - 1);
        }
        // A breakdown cannot be changed while any stack exists.
        pivotCombo.setEnabled(form.stacks().isEmpty());
        pivotField.setVisible(form.supportsPivot());
        ((GridData) pivotField.getLayoutData()).exclude = !form.supportsPivot();
        pivotField.getParent().layout(true, true);
        updateMeasureActions();
        updateValidation();
    }

    private List<IChartColumn> pivotColumns() {
        // Same order as form.columns, which is what ties pivot combo positions 1..n to this list.
        return form.columns.stream().filter(column -> column.index() != form.xColumn.index()).toList();
    }

    private void updateValidation() {
        String error = form.validationError();
        validationMessage.setText(error == null ? "" : error);
        Composite row = validationMessage.getParent();
        row.setVisible(error != null);
        ((GridData) row.getLayoutData()).exclude = error == null;
        row.requestLayout();
        validationMessage.requestLayout();
        // OK is disabled while the form reports an error.
        enableButton(IDialogConstants.OK_ID, error == null);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        // The OK button exists only from this point on, so validation runs again here to set its
        // first enabled state.
        updateValidation();
    }

    @Override
    protected void okPressed() {
        // An open cell edit is committed first. It can still hold an invalid value, so validation
        // is checked again instead of relying on the button state.
        measuresViewer.applyEditorValue();
        if (form.validationError() != null) {
            return;
        }
        // result and dataSettings are replaced only here, just before the dialog closes.
        this.result = form.createResult();
        this.dataSettings = form.createDataSettings();
        super.okPressed();
    }

    public IChartSettings getSettings() {
        return result;
    }

    public ChartDataSettings getDataSettings() {
        return dataSettings;
    }

    private static Composite createRow(Composite parent, int columns) {
        Composite row = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(columns, false);
        // Zero margins let nested rows line up with the grid of their parent group.
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        row.setLayout(layout);
        row.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return row;
    }

    private static Composite createField(Composite parent, String label) {
        // A one-column row puts the caption above the control that the caller adds next.
        Composite row = createRow(parent, 1);
        new Label(row, SWT.NONE).setText(label);
        return row;
    }

    private static Combo createCombo(Composite parent) {
        Combo combo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // A preferred width of 1 stops long items from widening the dialog; the FILL alignment
        // with horizontal grab still stretches the combo.
        data.widthHint = 1;
        combo.setLayoutData(data);
        return combo;
    }

    private static Combo createColumnCombo(Composite parent, List<IChartColumn> columns, int selected) {
        Combo combo = createCombo(parent);
        fillColumnCombo(combo, columns, selected);
        return combo;
    }

    private static void fillColumnCombo(Combo combo, List<IChartColumn> columns, int selected) {
        combo.removeAll();
        for (IChartColumn column : columns) {
            combo.add(ChartSettingsForm.columnLabel(column));
            // Matches by column index; if no column matches, nothing is selected.
            if (column.index() == selected) combo.select(combo.getItemCount() - 1);
        }
    }

    private static Button createMeasureAction(Composite parent, String label, DBPImage image, int shortcut, Runnable action) {
        // Image-only push button; the text label appears only in the tooltip.
        Button button = UIUtils.createPushButton(parent, null, DBeaverIcons.getImage(image), SelectionListener.widgetSelectedAdapter(event -> action.run()));
        button.setToolTipText(actionTooltip(label, shortcut));
        return button;
    }

    private static String actionTooltip(String label, int shortcut) {
        // The packed shortcut is split back into its modifier bits and key so KeyStroke can format
        // it for display, such as Ctrl+G.
        KeyStroke keyStroke = KeyStroke.getInstance(shortcut & SWT.MODIFIER_MASK, shortcut & ~SWT.MODIFIER_MASK);
        return NLS.bind(ChartMessages.chart_action_tooltip, label, keyStroke.format());
    }

    private static String aggregateLabel(EAggregateFn function) {
        // The switch has no default, so a new aggregate function will not compile until it gets a
        // label here.
        return switch (function) {
            case SUM -> ChartMessages.chart_aggregate_sum;
            case AVG -> ChartMessages.chart_aggregate_avg;
            case MIN -> ChartMessages.chart_aggregate_min;
            case MAX -> ChartMessages.chart_aggregate_max;
            case FIRST -> ChartMessages.chart_aggregate_first;
            case LAST -> ChartMessages.chart_aggregate_last;
            case COUNT -> ChartMessages.chart_aggregate_count;
        };
    }

}
