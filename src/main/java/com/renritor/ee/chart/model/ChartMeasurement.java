/*
 * Holds one chart's settings and turns the rows of a result set into a flat list of title/number
 * pairs. If dictionaries are enabled, loadDataFromModel first resolves labels for the grouping
 * columns in two passes: it collects the distinct keys, then asks each dictionary for their
 * labels. It then walks every row to build a title and a number. Text values are parsed,
 * optionally through the regex, and all regex misses are shown together in one dialog;
 * SortedDatasetValuesFactory later groups, sorts and truncates the list.
 */
package com.renritor.ee.chart.model;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;
import org.jkiss.dbeaver.model.data.DBDDisplayFormat;
import org.jkiss.dbeaver.model.data.DBDLabelValuePair;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSDictionary;
import org.jkiss.dbeaver.model.struct.DBSEntityAssociation;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSEntityAttributeRef;
import org.jkiss.dbeaver.model.struct.DBSEntityConstraint;
import org.jkiss.dbeaver.model.struct.DBSEntityReferrer;
import org.jkiss.dbeaver.model.struct.DBStructUtils;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetController;
import org.jkiss.dbeaver.ui.controls.resultset.IResultSetController.ColumnOrder;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetModel;
import org.jkiss.dbeaver.ui.controls.resultset.ResultSetRow;
import org.jkiss.utils.CommonUtils;

public class ChartMeasurement {

    private static final Log log = Log.getLog(ChartMeasurement.class);

    /**
     * Default cap on grouped samples; SortedDatasetValuesFactory keeps only that many groups when
     * the cap is above zero.
     */
    public static final int DEFAULT_MAX_SAMPLE_COUNT = 50;

    private String title;
    private String titleX;
    private String titleY;
    /**
     * When true, loadDataFromModel replaces raw grouping keys with labels read from the referenced
     * dictionary entity.
     */
    private boolean useDictionaries;
    /**
     * Columns whose texts are joined, with no separator, into each value's title; rows with equal
     * titles later form one group.
     */
    private List<DBDAttributeBinding> groupAttributes;
    private DBDAttributeBinding valueAttribute;
    private List<ChartValue> values;
    /**
     * Zero or less means no limit; otherwise caps both the distinct dictionary keys collected per
     * column and the raw values fed to grouping.
     */
    private int maxRowCount;
    private int maxSampleCount;
    private ChartSampleFunction sampleFunction;
    private ColumnOrder axisOrderX = ColumnOrder.NONE;
    private ColumnOrder axisOrderY = ColumnOrder.NONE;
    private ChartType chartType;

    /**
     * Kept in both forms: getValueRegex returns the string, parsing uses the Pattern, and
     * setValueRegex updates them together.
     */
    private String valueRegexString;
    private Pattern valueRegex;

    public ChartMeasurement() {
        values = new ArrayList<>();
        maxRowCount = 0;
        maxSampleCount = DEFAULT_MAX_SAMPLE_COUNT;
        sampleFunction = ChartSampleFunction.SUM;
        chartType = ChartType.BAR;
        valueRegex = null;
        valueRegexString = null;

        groupAttributes = new ArrayList<>();
        valueAttribute = null;
    }

    /**
     * Copies settings but not data: values starts empty and groupAttributes gets its own list, so
     * adding columns to the copy leaves the source unchanged, while bindings and the immutable
     * Pattern are shared.
     */
    public ChartMeasurement(ChartMeasurement measurement) {
        this.values = new ArrayList<>();
        this.title = measurement.title;
        this.titleX = measurement.titleX;
        this.titleY = measurement.titleY;
        this.useDictionaries = measurement.useDictionaries;
        this.maxRowCount = measurement.maxRowCount;
        this.maxSampleCount = measurement.maxSampleCount;
        this.sampleFunction = measurement.sampleFunction;
        this.chartType = measurement.chartType;
        this.groupAttributes = new ArrayList<>(measurement.groupAttributes);
        this.valueAttribute = measurement.valueAttribute;
        this.valueRegex = measurement.valueRegex;
        this.valueRegexString = measurement.valueRegexString;
        this.axisOrderX = measurement.axisOrderX;
        this.axisOrderY = measurement.axisOrderY;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleX() {
        return titleX;
    }

    public void setTitleX(String titleX) {
        this.titleX = titleX;
    }

    public String getTitleY() {
        return titleY;
    }

    public void setTitleY(String titleY) {
        this.titleY = titleY;
    }

    public boolean isUseDictionaries() {
        return useDictionaries;
    }

    public void setUseDictionaries(boolean useDictionaries) {
        this.useDictionaries = useDictionaries;
    }

    public List<DBDAttributeBinding> getGroupAttributes() {
        return groupAttributes;
    }

    public void setGroupAttributes(List<DBDAttributeBinding> groupAttributes) {
        this.groupAttributes = groupAttributes;
    }

    public DBDAttributeBinding getValueAttribute() {
        return valueAttribute;
    }

    public void setValueAttribute(DBDAttributeBinding valueAttribute) {
        this.valueAttribute = valueAttribute;
    }

    public List<ChartValue> getValues() {
        return values;
    }

    public void setValues(List<ChartValue> values) {
        this.values = values;
    }

    public int getMaxRowCount() {
        return maxRowCount;
    }

    public void setMaxRowCount(int maxRowCount) {
        this.maxRowCount = maxRowCount;
    }

    public int getMaxSampleCount() {
        return maxSampleCount;
    }

    public void setMaxSampleCount(int maxSampleCount) {
        this.maxSampleCount = maxSampleCount;
    }

    public ChartSampleFunction getSampleFunction() {
        return sampleFunction;
    }

    public void setSampleFunction(ChartSampleFunction sampleFunction) {
        this.sampleFunction = sampleFunction;
    }

    public ColumnOrder getAxisOrderX() {
        return axisOrderX;
    }

    public void setAxisOrderX(ColumnOrder axisOrderX) {
        this.axisOrderX = axisOrderX;
    }

    public ColumnOrder getAxisOrderY() {
        return axisOrderY;
    }

    public void setAxisOrderY(ColumnOrder axisOrderY) {
        this.axisOrderY = axisOrderY;
    }

    public ChartType getChartType() {
        return chartType;
    }

    public void setChartType(ChartType chartType) {
        this.chartType = chartType;
    }

    public String getValueRegex() {
        return valueRegexString;
    }

    /**
     * Compiling first means an invalid pattern throws PatternSyntaxException before either field
     * is assigned, so the previous regex stays in place; null clears both.
     */
    public void setValueRegex(String patternString) {
        valueRegex = patternString == null ? null : Pattern.compile(patternString);
        this.valueRegexString = patternString;
    }

    /**
     * Rebuilds values from every row of the controller's current model, reading groupAttributes
     * and valueAttribute for each row. Rows whose value cell is neither a Number nor a
     * CharSequence are skipped without notice.
     */
    public void loadDataFromModel(DBRProgressMonitor monitor, IResultSetController controller) {
        ResultSetModel model = controller.getModel();
        int rowCount = model.getRowCount();
        this.values = new ArrayList<>();

        // Keyed by the exact binding objects from groupAttributes, the same objects looked up in
        // the row loop; a column without a usable dictionary gets no entry and falls back to
        // display strings.
        Map<DBDAttributeBinding, AttrDictInfo> enumMap = new IdentityHashMap<>();
        if (useDictionaries) {
            for (DBDAttributeBinding titleAttr : groupAttributes) {
                try {
                    // The enumerable constraint is treated as an association whose referenced key
                    // belongs to a dictionary entity; any null or empty step simply leaves this
                    // column out of enumMap.
                    DBSEntityReferrer enumConstr = DBStructUtils.getEnumerableConstraint(monitor, titleAttr);
                    if (enumConstr != null) {
                        DBSEntityConstraint keyConstraint = ((DBSEntityAssociation)enumConstr).getReferencedConstraint();
                        if (keyConstraint != null) {

                            List<? extends DBSEntityAttributeRef> attributeReferences = enumConstr.getAttributeReferences(monitor);
                            if (!CommonUtils.isEmpty(attributeReferences)) {
                                AttrDictInfo di = new AttrDictInfo();
                                di.dictionary = (DBSDictionary) keyConstraint.getParentObject();
                                // Finds the dictionary column that this column points to; it
                                // becomes the single key column passed to getDictionaryValues.
                                DBSEntityAttribute dictionaryAttr = DBUtils.getReferenceAttribute(monitor, (DBSEntityAssociation) enumConstr, titleAttr.getEntityAttribute(), false);
                                if (dictionaryAttr != null) {
                                    di.refAttr = dictionaryAttr;
                                    enumMap.put(titleAttr, di);
                                } else {
                                    log.debug("Can't get ref attribute for title attribute " + titleAttr.getFullyQualifiedName(DBPEvaluationContext.UI));
                                }
                            }
                        }
                    }
                } catch (DBException e) {
                    // A metadata failure only disables labels for this column; the chart still
                    // loads with raw values.
                    log.debug("Error reading reference columns", e);
                }
            }
            if (!enumMap.isEmpty()) {
                // Get used keys
                for (Map.Entry<DBDAttributeBinding, AttrDictInfo> ei : enumMap.entrySet()) {
                    // First pass, collecting distinct keys in row order. With maxRowCount 3 and
                    // keys A, B, A, C, D, the set reaches {A, B, C} at the fourth row and scanning
                    // stops, so D gets no label and shows raw.
                    for (int i = 0; i < rowCount; i++) {
                        ResultSetRow row = model.getRow(i);
                        Object keyValue = model.getCellValue(ei.getKey(), row);
                        Set<Object> keyValues = ei.getValue().keyValues;
                        keyValues.add(keyValue);
                        if (maxRowCount > 0 && keyValues.size() >= maxRowCount) {
                            break;
                        }
                    }
                }
                // Read key descriptions
                for (Map.Entry<DBDAttributeBinding, AttrDictInfo> ei : enumMap.entrySet()) {
                    if (!ei.getValue().keyValues.isEmpty()) {
                        try {
                            // Each key is wrapped as a one-element array to match the one-column
                            // key list passed alongside it.
                            List<Object[]> keyValues = ei.getValue().keyValues.stream().map(v -> new Object[]{v}).toList();
                            List<DBDLabelValuePair> keyEnumeration = ei.getValue().dictionary.getDictionaryValues(
                                monitor,
                                Collections.singletonList(ei.getValue().refAttr),
                                keyValues,
                                null,
                                true,
                                false,
                                false);
                            for (DBDLabelValuePair de : keyEnumeration) {
                                // Labels are keyed by the string form of the value, so a key read
                                // as Integer 5 and one returned as Long 5 both match as "5".
                                ei.getValue().keyLabels.put(CommonUtils.toString(de.getValue()), de.getLabel());
                            }
                        } catch (DBException e) {
                            log.debug("Error reading dictionary labels", e);
                        }
                    }
                }
            }
        }

        List<Object> parsingErrors = new ArrayList<>();
        for (int i = 0; i < rowCount; i++) {
            ResultSetRow row = model.getRow(i);
            // Titles join each grouping column's text directly: columns showing "EU" and "7" give
            // the title "EU7".
            StringBuilder titleStr = new StringBuilder();

            for (DBDAttributeBinding titleAttr : groupAttributes) {
                Object rowTitle = model.getCellValue(titleAttr, row);
                AttrDictInfo ai = enumMap.get(titleAttr);
                if (ai != null) {
                    String title = ai.keyLabels.get(CommonUtils.toString(rowTitle));
                    if (title != null) {
                        titleStr.append(title);
                    } else {
                        // No dictionary label, use the raw value
                        titleStr.append(rowTitle);
                    }
                } else {
                    // Columns without dictionary labels use the value handler's UI display string.
                    String title = titleAttr.getValueHandler().getValueDisplayString(titleAttr.getAttribute(), rowTitle, DBDDisplayFormat.UI);
                    titleStr.append(title);
                }
            }

            // Numeric cells keep their own type, such as Long or BigDecimal, which the Y-axis
            // comparator later uses for exact comparison.
            Object rowValue = model.getCellValue(valueAttribute, row);
            if (rowValue instanceof Number) {
                values.add(new ChartValue(titleStr.toString(), (Number) rowValue));
            } else if (rowValue instanceof CharSequence) {
                Number rawValue;
                // Without a regex the whole text must be a number; a failure is only logged, and
                // the row is dropped without appearing in the dialog.
                if (valueRegex == null) {
                    rawValue = parseNumber(rowValue.toString());
                    if (rawValue == null) {
                        log.error("Failed to parse value " + rowValue);
                    }
                } else {
                    CharSequence string = (CharSequence) rowValue;
                    Matcher m = valueRegex.matcher(string);
                    // find searches anywhere in the text, so the pattern (?<value>\d+)ms applied
                    // to "took 42ms" yields "42".
                    if (m.find()) {
                        String valueString;
                        try {
                            // group(String) throws IllegalArgumentException when the pattern
                            // declares no group called value, so a plain pattern such as \d+ ends
                            // up using its whole match.
                            valueString = m.group("value");
                        } catch (IllegalArgumentException ex) {
                            // No "value" group in the regex, use the whole match
                            valueString = string.subSequence(m.start(), m.end()).toString();
                        }
                        // A matched substring that is not numeric returns null and is dropped
                        // silently; only a failed match goes to parsingErrors.
                        rawValue = parseNumber(valueString);
                    } else {
                        rawValue = null;
                        parsingErrors.add(rowValue);
                    }
                }
                if (rawValue != null) {
                    values.add(new ChartValue(titleStr.toString(), rawValue));
                }
            }
        }

        // Lists at most three failures plus a count of the rest: with five failures the loop adds
        // three lines, then at i = 3 adds "And 2 similar errors" and stops.
        if (!parsingErrors.isEmpty()) {
            StringJoiner errorBuilder = new StringJoiner("\n");
            for (int i = 0; i < parsingErrors.size(); i++) {
                if (i > 2) {
                    errorBuilder.add(String.format("And %s similar errors", parsingErrors.size() - i));
                    break;
                }
                errorBuilder.add(String.format("Failed to parse '%s' value with regex: %s", parsingErrors.get(i), valueRegex));
            }
            UIUtils.showMessageBox(UIUtils.getActiveShell(), "Failed to parse values with regex", errorBuilder.toString(), SWT.ICON_ERROR);
        }
    }

    /**
     * Tries the parsers in order and returns the first success, or null when all four fail. "12"
     * becomes Long 12; "1.5" fails Long and becomes Double 1.5; "99999999999999999999" overflows
     * long and becomes Double 1.0E20; " 12" fails Long but Double accepts surrounding spaces.
     */
    static Number parseNumber(String part) {
        Number rawValue;
        try {
            rawValue = Long.parseLong(part);
        } catch (NumberFormatException e1) {
            try {
                rawValue = Double.parseDouble(part);
            } catch (NumberFormatException e2) {
                try {
                    rawValue = new BigInteger(part);
                } catch (NumberFormatException e3) {
                    try {
                        rawValue = new BigDecimal(part);
                    } catch (NumberFormatException e4) {
                        rawValue = null;
                    }
                }
            }
        }
        return rawValue;
    }

    /**
     * Per-column dictionary state built by loadDataFromModel: the source of labels, the distinct
     * keys seen in insertion order, and the labels found for them keyed by string form.
     */
    static class AttrDictInfo {
        public DBSEntityAttribute refAttr;
        DBSDictionary dictionary;
        Set<Object> keyValues = new LinkedHashSet<>();
        Map<String, String> keyLabels = new HashMap<>();
    }
}
