/*
 * Modal dialog that edits the presentation's chart measurements, with one tab per measurement, or
 * one tab holding a new empty measurement if there are none. Each tab's controls write straight
 * into their measurement object as they change. Changes to columns or titles call updateControls,
 * which enables OK only when every tab has both axis titles, at least one X column and a Y column.
 * On OK, each measurement loads its data from the result-set controller, and the list then
 * replaces the presentation's measurements before a refresh.
 */
package com.renritor.ee.chart.ui.resultset;

import com.renritor.ee.chart.UIChartsMessagesPro;
import com.renritor.ee.chart.model.ChartMeasurement;
import com.renritor.ee.chart.model.ChartSampleFunction;
import com.renritor.ee.chart.model.ChartType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolTip;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAssociation;
import org.jkiss.dbeaver.model.struct.DBSEntityReferrer;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.ShellUtils;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetController.ColumnOrder;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetUtils;
import org.jkiss.dbeaver.ui.controls.resultset.internal.ResultSetMessages;
import org.jkiss.dbeaver.ui.dialogs.BaseDialog;
import org.jkiss.dbeaver.ui.editors.object.struct.EditDictionaryPage;
import org.jkiss.dbeaver.utils.HelpUtils;
import org.jkiss.utils.CommonUtils;

/**
 * ResultsChartConfigDialog
 */
class ResultsChartConfigDialog extends BaseDialog {
    /**
     * Key under which the dialog's size and position are stored between openings.
     */
    private static final String DIALOG_ID = "DBeaver.ResultsChartConfigDialog";//$NON-NLS-1$
    /**
     * Help topic key, resolved to an external reference by HelpUtils when the help link is built
     * and when it is clicked.
     */
    private final String HELP_CHART_MANAGEMENT_LINK = "Managing-Charts";

    private final ResultsChartPresentation presentation;

    /**
     * Kept as a field because isValid and okPressed read the measurements back from the tab items'
     * data.
     */
    private CTabFolder chartTabFolder;

    ResultsChartConfigDialog(ResultsChartPresentation presentation) {
        super(presentation.getControl().getShell(), "Charts for [" + presentation.getController().getDataContainer().getName() + "]", null);
        this.presentation = presentation;
    }

    @Override
    protected IDialogSettings getDialogBoundsSettings() {
        return UIUtils.getDialogSettings(DIALOG_ID);
    }

    @Override
    protected Composite createDialogArea(Composite parent) {

        Composite composite = super.createDialogArea(parent);

        chartTabFolder = new CTabFolder(composite, SWT.FLAT | SWT.TOP | SWT.MULTI);
        chartTabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));

        // The list is copied so that adding the placeholder measurement leaves the presentation's
        // own list unchanged.
        List<ChartMeasurement> measurements = new ArrayList<>(presentation.getMeasurements());
        if (measurements.isEmpty()) {
            measurements.add(presentation.createEmptyMeasurement());
        }
        for (int i = 0; i < measurements.size(); i++) {
            createChartTab(chartTabFolder, i, measurements.get(i));
        }
        // There is always at least one tab here, because an empty list gets a placeholder first.
        chartTabFolder.setSelection(0);

        return parent;
    }

    @Override
    protected Control createContents(Composite parent) {
        final Control contents = super.createContents(parent);
        // updateControls runs after super.createContents because the OK button exists only once
        // the button bar is built. During createDialogArea, getButton still returns null.
        updateControls();
        return contents;
    }

    private CTabItem createChartTab(CTabFolder chartTabFolder, int index, ChartMeasurement measurement) {
        CTabItem item = new CTabItem(chartTabFolder, SWT.NONE);
        // Tab titles are 1-based, so index 0 becomes "Chart 1".
        item.setText("Chart " + (index + 1));
        // The measurement is stored on the tab item, and isValid and okPressed read it from there.
        item.setData(measurement);
        item.setControl(createMeasurementEditor(chartTabFolder, measurement));

        return item;
    }

    private Composite createMeasurementEditor(CTabFolder tabFolder, ChartMeasurement measurement) {
        Composite group = new Composite(tabFolder, SWT.NONE);
        group.setLayout(new GridLayout(1, false));

        Composite axisXGroup = UIUtils.createTitledComposite(group, "Axis X", 2, GridData.FILL_HORIZONTAL);
        // Pre-filled with the comma-joined names of the current group attributes. Passing false
        // lists every visible column, not only numeric and string ones.
        Combo domainColumnCombo = createColumnsCombo(axisXGroup, measurement.getGroupAttributes(), measurement.getTitleX(), false);
        createXAxisOrderToolbar(axisXGroup, measurement);
        final Composite dictComposite = UIUtils.createComposite(axisXGroup, 2);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        // The dictionary row spans both columns of the two-column X group.
        gd.horizontalSpan = 2;
        dictComposite.setLayoutData(gd);

        final Button useDictionaryCheck = UIUtils.createCheckbox(dictComposite, "Use dictionary", "Use dictionary values instead of plain numeric value", measurement.isUseDictionaries(), 1);
        useDictionaryCheck.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                measurement.setUseDictionaries(useDictionaryCheck.getSelection());
            }
        });
        final Link dictLink = UIUtils.createLink(dictComposite, "<a>Edit Dictionary</a>", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The whole combo text is matched as one column name. The editor opens only when
                // the column has an enumerable constraint that is an association with a resolvable
                // referenced entity.
                DBDAttributeBinding attr = getAttributeByName(domainColumnCombo.getText());
                if (attr != null) {
                    DBSEntityReferrer constraint = ResultSetUtils.getEnumerableConstraint(attr);
                    if (constraint instanceof DBSEntityAssociation) {
                        DBSEntity refEntity = ResultSetUtils.getAssociatedEntity(constraint);
                        if (refEntity != null) {
                            new EditDictionaryPage(refEntity).edit(tabFolder.getShell());
                        }
                    }
                }
            }
        });
        dictLink.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        UIUtils.createInfoLabel(axisXGroup, "Choose unique columns for X (domain) axis", GridData.FILL_HORIZONTAL, 2);

        // Enables the dictionary checkbox and link only when the chosen X column has an enumerable
        // constraint. When a referenced entity resolves, its name is appended to the link text,
        // e.g. "Edit Dictionary  (countries)".
        final Runnable dictEnabler = () -> {
            DBDAttributeBinding attr = getAttributeByName(domainColumnCombo.getText());
            DBSEntityReferrer constraint = null;
            if (attr != null) {
                constraint = ResultSetUtils.getEnumerableConstraint(attr);
            }
            useDictionaryCheck.setEnabled(constraint != null);
            dictLink.setEnabled(constraint != null);
            String linkText = "<a>Edit Dictionary</a>";
            if (constraint != null) {
                DBSEntity associatedEntity = ResultSetUtils.getAssociatedEntity(constraint);
                if (associatedEntity != null) {
                    linkText += "  (" + associatedEntity.getName() + ")";
                }
            }
            dictLink.setText(linkText);
        };
        domainColumnCombo.addModifyListener(e -> dictEnabler.run());
        // Runs once so the initial column selection sets the enabled state and link text before
        // any edit.
        dictEnabler.run();

        Composite axisYGroup = UIUtils.createTitledComposite(group, "Axis Y", 2, GridData.FILL_HORIZONTAL);
        // Pre-filled with the value attribute's name, or empty when there is none. Passing true
        // limits the list to numeric and string columns.
        Combo valueColumnCombo = createColumnsCombo(axisYGroup, measurement.getValueAttribute() == null ? Collections.emptyList() : Collections.singletonList(measurement.getValueAttribute()), measurement.getTitleY(), true);
        createYAxisOrderToolbar(axisYGroup, measurement);

        final Composite regexPanel = UIUtils.createComposite(axisYGroup, 3);
        regexPanel.setLayoutData(GridDataFactory.fillDefaults().span(2, 1).create());
        final Button recognizeNumbersWithRegexChk = UIUtils.createCheckbox(regexPanel, "Parse value with regex", false);
        // The checkbox and the field's enabled state both follow whether a regex is already set.
        recognizeNumbersWithRegexChk.setSelection(measurement.getValueRegex() != null);

        final Text regexText = new Text(regexPanel, SWT.BORDER);
        regexText.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL));
        regexText.setText(CommonUtils.toString(measurement.getValueRegex(), ""));
        regexText.setEnabled(measurement.getValueRegex() != null);

        ToolTip regexErrorToolTip = new ToolTip(regexText.getShell(), SWT.BALLOON);
        // Auto-hide is off, so the balloon stays until focus leaves the field or the pattern
        // becomes valid.
        regexErrorToolTip.setAutoHide(false);
        Consumer<Boolean> showRegexErrorToolTip = show -> {
            // The balloon shows only when an error message is stored as the tooltip text and
            // showing was requested. A valid pattern clears the tooltip text, so the same call
            // hides it.
            if (regexText.getToolTipText() != null && Boolean.TRUE.equals(show)) {
                regexErrorToolTip.setMessage(regexText.getToolTipText());
                // The point (0, field height) marks the field's bottom-left corner. It is mapped
                // into shell coordinates and then to display coordinates, which places the balloon
                // just below the field.
                regexErrorToolTip.setLocation(regexText.getShell().toDisplay(regexText.getShell().getDisplay()
                    .map(regexText, regexText.getShell(), 0, regexText.getSize().y)));
                regexErrorToolTip.setVisible(true);
            } else {
                regexErrorToolTip.setVisible(false);
            }
        };
        regexText.addModifyListener(e -> {
            try {
                // If the setter throws PatternSyntaxException, its message becomes the tooltip and
                // the field turns pink. A successful set clears both.
                measurement.setValueRegex(regexText.getText());
                regexText.setToolTipText(null);
                regexText.setBackground(null);
            } catch (PatternSyntaxException ex) {
                regexText.setToolTipText(ex.getMessage());
                regexText.setBackground(new Color(255, 220, 220));
            }
            // Called after every edit, so the balloon appears on an error and disappears once the
            // pattern is accepted.
            showRegexErrorToolTip.accept(true);
            regexText.redraw();
        });
        regexText.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                showRegexErrorToolTip.accept(false);
            }

            @Override
            public void focusGained(FocusEvent e) {
                showRegexErrorToolTip.accept(true);
            }
        });
        recognizeNumbersWithRegexChk.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                regexText.setEnabled(recognizeNumbersWithRegexChk.getSelection());
                // Toggling in either direction clears the stored regex. Text still in the field is
                // stored again only on its next edit.
                measurement.setValueRegex(null);
            }
        });

        UIUtils.createInfoLabel(axisYGroup,
            "Only numeric and string columns can be used for Y (value) axis" +
                "\nUse named group \"...(?<value>...)...\" to parse value with nontrivial pattern",
            GridData.FILL_HORIZONTAL, 2);

        Composite optionsGroup = UIUtils.createTitledComposite(group, "Options", 4, GridData.FILL_HORIZONTAL);
        Text sampleCountText = UIUtils.createLabelText(optionsGroup, "Sample count", String.valueOf(measurement.getMaxSampleCount()));
        sampleCountText.setToolTipText(UIChartsMessagesPro.chart_settings_sample_count_tooltip);
        // Text that is empty or not a number is stored as 0.
        sampleCountText.addModifyListener(e -> measurement.setMaxSampleCount(CommonUtils.toInt(sampleCountText.getText(), 0)));

        // A row count of zero or less is shown as an empty field, and an empty field is stored
        // back as 0.
        Text rowCountText = UIUtils.createLabelText(optionsGroup, "Row count", measurement.getMaxRowCount() <= 0 ? "" : String.valueOf(measurement.getMaxRowCount()));
        rowCountText.setToolTipText(UIChartsMessagesPro.chart_settings_row_count_tooltip);
        rowCountText.addModifyListener(e -> measurement.setMaxRowCount(CommonUtils.toInt(rowCountText.getText(), 0)));

        Combo sampleFuncCombo = UIUtils.createLabelCombo(optionsGroup, "Sample function", "This function will be used to produce cumulative value (if domain value is not unique)", SWT.DROP_DOWN | SWT.READ_ONLY);
        for (ChartSampleFunction f : ChartSampleFunction.values()) {
            sampleFuncCombo.add(f.name());
        }
        // The items are the enum names, so valueOf in the listener maps the chosen text back
        // exactly.
        sampleFuncCombo.setText(measurement.getSampleFunction().name());
        sampleFuncCombo.addModifyListener(e -> measurement.setSampleFunction(ChartSampleFunction.valueOf(sampleFuncCombo.getText())));

        Combo chartTypeCombo = UIUtils.createLabelCombo(optionsGroup, "Chart Type", SWT.DROP_DOWN | SWT.READ_ONLY);
        for (ChartType type : ChartType.values()) {
            chartTypeCombo.add(type.getLabel());
        }
        // Items were added in values() order, so combo index i corresponds to
        // ChartType.values()[i], both here and in the listener below.
        chartTypeCombo.select(measurement.getChartType().ordinal());
        chartTypeCombo.addModifyListener(e -> measurement.setChartType(ChartType.values()[chartTypeCombo.getSelectionIndex()]));

        Composite composite = new Composite(group, SWT.NONE);
        composite.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).create());
        Label imageLabel = new Label(composite, SWT.NONE);
        imageLabel.setImage(DBeaverIcons.getImage(DBIcon.SMALL_INFO));
        UIUtils.createLink(composite,
            "For additional information see: <a href=\"" + HelpUtils.getHelpExternalReference(HELP_CHART_MANAGEMENT_LINK) + "\">Managing Charts</a>",
            new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    // Opens the resolved help reference in an external program rather than inside
                    // the dialog.
                    ShellUtils.launchProgram(HelpUtils.getHelpExternalReference(HELP_CHART_MANAGEMENT_LINK));
                }
            });

        // Keeps one column off both axes. For example, choosing "price" for X while Y is "price"
        // clears Y, and that clear fires the Y listener, which sets the value attribute to null.
        // This listener runs after the label-copy and dictionary listeners added earlier.
        domainColumnCombo.addModifyListener(e -> {
            if (CommonUtils.equalObjects(valueColumnCombo.getText(), domainColumnCombo.getText())) {
                valueColumnCombo.setText("");
            }
            // Each comma-separated name is resolved separately, and names that match no visible
            // column are dropped.
            measurement.setGroupAttributes(getAttributesByNames(domainColumnCombo.getText()));
            updateControls();
        });
        ((Text)domainColumnCombo.getData("label")).addModifyListener(e -> {
            measurement.setTitleX(((Text)e.widget).getText());
            updateControls();
        });
        valueColumnCombo.addModifyListener(e -> {
            if (CommonUtils.equalObjects(domainColumnCombo.getText(), valueColumnCombo.getText())) {
                domainColumnCombo.setText("");
            }
            // An empty selection resolves to null, which makes the dialog invalid.
            measurement.setValueAttribute(getAttributeByName(valueColumnCombo.getText()));
            updateControls();
        });
        ((Text)valueColumnCombo.getData("label")).addModifyListener(e -> {
            measurement.setTitleY(((Text)e.widget).getText());
            updateControls();
        });

        return group;
    }

    /**
     * Splits on commas and trims each part, so "id, name" is looked up as "id" and "name". The
     * result keeps the order of the text and omits unmatched names.
     */
    private List<DBDAttributeBinding> getAttributesByNames(String text) {
        List<DBDAttributeBinding> result = new ArrayList<>();
        for (String attrName : text.split(",")) {
            attrName = attrName.trim();
            DBDAttributeBinding attributeBinding = DBUtils.findObject(
                presentation.getController().getModel().getVisibleAttributes(),
                attrName);
            if (attributeBinding != null) {
                result.add(attributeBinding);
            }
        }
        return result;
    }

    /**
     * Returns null when no visible attribute matches the text as given.
     */
    private DBDAttributeBinding getAttributeByName(String text) {
        return DBUtils.findObject(
            presentation.getController().getModel().getVisibleAttributes(),
            text);
    }

    /**
     * The leading empty item lets the user clear the choice. The companion label field is stored
     * on the combo under the "label" key, so callers can attach listeners to it.
     */
    private Combo createColumnsCombo(Composite parent, List<DBDAttributeBinding> selection, String label, boolean numberOrString) {
        Combo combo = UIUtils.createLabelCombo(parent, "Column", SWT.DROP_DOWN | SWT.READ_ONLY);
        combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        combo.add("");
        List<DBDAttributeBinding> attributes = presentation.getController().getModel().getVisibleAttributes();
        for (DBDAttributeBinding attr : attributes) {
            if (!numberOrString || attr.getDataKind() == DBPDataKind.NUMERIC || attr.getDataKind() == DBPDataKind.STRING) {
                combo.add(attr.getName());
            }
        }
        StringBuilder selName = new StringBuilder();
        for (DBSAttributeBase sa : selection) {
            if (selName.length() > 0) selName.append(", ");
            selName.append(sa.getName());
        }
        combo.setText(selName.toString());
        Text labelText = UIUtils.createLabelText(parent, "Label", "", SWT.BORDER);
        labelText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        combo.setData("label", labelText);
        // A null label leaves the field empty. Any later column change overwrites the label with
        // the combo text.
        if (label != null) {
            labelText.setText(label);
        }
        combo.addModifyListener(e -> labelText.setText(combo.getText()));

        return combo;
    }

    private Composite createXAxisOrderToolbar(Composite parent, ChartMeasurement measurement) {
        // Binds the shared order combo to the X-axis order getter and setter.
        return createAxisOrderToolbar(parent, measurement, ChartMeasurement::getAxisOrderX, measurement::setAxisOrderX);
    }

    private Composite createYAxisOrderToolbar(Composite parent, ChartMeasurement measurement) {
        // Binds the shared order combo to the Y-axis order getter and setter.
        return createAxisOrderToolbar(parent, measurement, ChartMeasurement::getAxisOrderY, measurement::setAxisOrderY);
    }

    private Composite createAxisOrderToolbar(Composite parent, ChartMeasurement measurement,
        Function<ChartMeasurement, ColumnOrder> getOrderFunc, Consumer<ColumnOrder> setOrderConsumer) {
        // Builds a single labeled read-only combo of ColumnOrder values and returns that combo as
        // the Composite.
        final Combo orderCombo = UIUtils.createLabelCombo(parent, ResultSetMessages.controls_resultset_filter_column_order, SWT.DROP_DOWN | SWT.READ_ONLY);
        orderCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Each item is inserted at its ordinal, so the combo index equals the enum ordinal. The
        // listener below relies on this when it maps the selection index back with fromOrdinal.
        Arrays.stream(ColumnOrder.values()).forEach(co -> orderCombo.add(co.getText(), co.ordinal()));
        orderCombo.select(getOrderFunc.apply(measurement).ordinal());
        orderCombo.addModifyListener(e -> setOrderConsumer.accept(CommonUtils.fromOrdinal(ColumnOrder.class, orderCombo.getSelectionIndex())));
        orderCombo.setToolTipText(UIChartsMessagesPro.chart_settings_sorting_order_tooltip);
        return orderCombo;
    }

    private boolean isValid() {
        for (CTabItem item : chartTabFolder.getItems()) {
            ChartMeasurement measurement = (ChartMeasurement) item.getData();
            // Every tab must pass. The first tab missing a title, X columns or a Y column makes
            // the whole dialog invalid.
            if (CommonUtils.isEmpty(measurement.getTitleY()) ||
                    CommonUtils.isEmpty(measurement.getTitleX()) ||
                    measurement.getGroupAttributes().isEmpty() ||
                    measurement.getValueAttribute() == null) {
                return false;
            }
        }
        return true;
    }

    private void updateControls() {
        Button okButton = getButton(IDialogConstants.OK_ID);
        // The button is still null while the dialog area is being built, so calls made then are
        // skipped.
        if (okButton != null) {
            okButton.setEnabled(isValid());
        }
    }

    @Override
    protected void okPressed() {
        List<ChartMeasurement> measurements = new ArrayList<>();
        for (CTabItem item : chartTabFolder.getItems()) {
            ChartMeasurement measurement = (ChartMeasurement) item.getData();
            // Data loads synchronously with a no-op progress monitor, once for each tab in tab
            // order, before the list is handed to the presentation.
            measurement.loadDataFromModel(new VoidProgressMonitor(), presentation.getController());
            measurements.add(measurement);
        }
        presentation.setMeasurements(measurements);
        presentation.refreshData(false, false, true);

        // The dialog closes only after the presentation has its new measurements and has been
        // asked to refresh.
        super.okPressed();
    }

}
