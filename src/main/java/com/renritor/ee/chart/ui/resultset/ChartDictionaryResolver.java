/*
 * Replaces the display text of a chart column with labels read from a referenced dictionary table,
 * and leaves cell values unchanged. For a column, discover follows its enumerable foreign-key
 * constraint to a dictionary entity and maps every key attribute of that constraint to a result
 * column, giving a Dictionary. That result, including the absence of one, is cached per column.
 * Dictionary.resolve then collects the distinct key tuples of the rows, queries labels for those
 * not yet loaded in parameter-bounded batches, and rewrites the display of the target column.
 * Entry points are synchronized, and each Dictionary keeps its labels and loaded keys across
 * calls, so later resolves query only new keys.
 */
package com.renritor.ee.chart.ui.resultset;

import com.renritor.ee.chart.ui.resultset.dto.IChartCell;
import com.renritor.ee.chart.ui.resultset.dto.IChartColumn;
import com.renritor.ee.chart.ui.resultset.dto.IChartDataset;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jkiss.code.NonNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDAttributeBinding;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSDictionary;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAssociation;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBStructUtils;
import org.jkiss.utils.CommonUtils;

/** Replaces stable identifiers in a chart dataset with their user-facing dictionary labels. */
final class ChartDictionaryResolver {
    private static final Log log = Log.getLog(ChartDictionaryResolver.class);

    /**
     * Result column index to attribute binding, paired by list position in the constructor;
     * iteration follows result column order.
     */
    private final Map<Integer, DBDAttributeBinding> bindings = new LinkedHashMap<>();
    /**
     * Per-column discovery cache. An empty Optional records that no dictionary applies, so
     * discovery is not repeated; a missing entry means the column has not been tried yet.
     */
    private final Map<Integer, Optional<Dictionary>> dictionaries = new HashMap<>();

    /**
     * resultBindings must be at least as long as resultColumns; the i-th binding is taken to
     * describe the i-th column.
     */
    ChartDictionaryResolver(
        @NonNull List<IChartColumn> resultColumns,
        @NonNull List<DBDAttributeBinding> resultBindings
    ) {
        for (int i = 0; i < resultColumns.size(); i++) {
            bindings.put(resultColumns.get(i).index(), resultBindings.get(i));
        }
    }

    /**
     * Returns the dictionary entity for the column, running discovery on first use.
     */
    synchronized @Nullable DBSEntity getEntity(@NonNull DBRProgressMonitor monitor, int columnIndex) {
        var dictionary = getDictionary(monitor, columnIndex);
        return dictionary == null ? null : dictionary.entity;
    }

    /**
     * Returns raw unchanged for empty data, on cancellation, or for a column without a dictionary.
     */
    synchronized @NonNull IChartDataset resolve(
        @NonNull DBRProgressMonitor monitor,
        @NonNull IChartDataset raw,
        int columnIndex
    ) {
        if (raw.rows().isEmpty() || monitor.isCanceled()) {
            return raw;
        }
        var dictionary = getDictionary(monitor, columnIndex);
        return dictionary == null ? raw : dictionary.resolve(monitor, raw, columnIndex);
    }

    private @Nullable Dictionary getDictionary(@NonNull DBRProgressMonitor monitor, int columnIndex) {
        var cached = dictionaries.get(columnIndex);
        if (cached != null) {
            return cached.orElse(null);
        }
        Dictionary result = null;
        try {
            var binding = bindings.get(columnIndex);
            if (binding != null) {
                result = discover(monitor, binding);
            }
        } catch (DBException e) {
            log.debug("Error reading chart dictionary metadata", e);
        }
        // A discovery cut short by cancellation is not cached, so the next call retries it. A
        // metadata error is logged and cached as no dictionary.
        if (!monitor.isCanceled()) {
            dictionaries.put(columnIndex, Optional.ofNullable(result));
        }
        return result;
    }

    /**
     * Accepts only an association whose target is a dictionary that supports enumeration. For each
     * attribute reference in the constraint, the matching result column must be found
     * unambiguously. Any key part that cannot be placed makes the whole column non-resolvable, so
     * composite keys are never partially matched.
     */
    private @Nullable Dictionary discover(
        @NonNull DBRProgressMonitor monitor,
        @NonNull DBDAttributeBinding selected
    ) throws DBException {
        var referrer = DBStructUtils.getEnumerableConstraint(monitor, selected);
        if (!(referrer instanceof DBSEntityAssociation association)) {
            return null;
        }
        var target = DBStructUtils.getAssociatedEntity(monitor, association);
        if (!(target instanceof DBSDictionary dictionary) || !dictionary.supportsDictionaryEnumeration()) {
            return null;
        }
        var references = referrer.getAttributeReferences(monitor);
        if (CommonUtils.isEmpty(references)) {
            return null;
        }
        var keyColumns = new ArrayList<KeyColumn>();
        for (var reference : references) {
            var sourceAttribute = reference.getAttribute();
            // Candidates are result bindings for the same entity attribute and the same occurrence
            // as the selected column.
            var matchingBindings = bindings.entrySet().stream()
                .filter(entry -> sourceAttribute != null && entry.getValue().getEntityAttribute() == sourceAttribute)
                .filter(entry -> sameOccurrence(selected, entry.getValue()))
                .toList();
            // The selected binding itself is preferred. Otherwise a single candidate is accepted,
            // and two or more are treated as ambiguous.
            var sourceBinding = matchingBindings.stream()
                .filter(entry -> entry.getValue() == selected)
                .findFirst()
                .orElse(matchingBindings.size() == 1 ? matchingBindings.getFirst() : null);
            if (sourceBinding == null) {
                return null;
            }
            // Resolves the dictionary-side attribute that this source attribute references through
            // the association.
            var targetAttribute = DBUtils.getReferenceAttribute(monitor, association, sourceAttribute, false);
            if (targetAttribute == null) {
                return null;
            }
            keyColumns.add(new KeyColumn(sourceBinding.getKey(), targetAttribute));
        }
        return new Dictionary(target, dictionary, keyColumns);
    }

    /**
     * Two bindings count as the same occurrence when they are identical, or when both have
     * metadata pointing to the same entity metadata instance, compared by reference.
     */
    static boolean sameOccurrence(
        @NonNull DBDAttributeBinding selected,
            @NonNull DBDAttributeBinding candidate
    ) {
        if (selected == candidate) {
            return true;
        }
        var selectedMetadata = selected.getMetaAttribute();
        var candidateMetadata = candidate.getMetaAttribute();
        return selectedMetadata != null
            && candidateMetadata != null
            && selectedMetadata.getEntityMetaData() != null
            && selectedMetadata.getEntityMetaData() == candidateMetadata.getEntityMetaData();
    }

    /**
     * Result column index holding one key part, and the dictionary attribute it is matched
     * against.
     */
    record KeyColumn(int index, @NonNull DBSEntityAttribute target) {
    }

    /**
     * Per-column label lookup. Its labels and loadedKeys grow across resolve calls, and calls from
     * the resolver run under the resolver's lock.
     */
    static final class Dictionary {
        /**
         * Upper bound on key-value parameters per dictionary query. Batch size is this divided by
         * the key width; for example, a three-column key gives 33 tuples, or 99 parameters, per
         * query.
         */
        private static final int MAX_BATCH_PARAMETERS = 100;

        private final DBSEntity entity;
        private final DBSDictionary owner;
        private final List<KeyColumn> columns;
        private final Map<List<String>, String> labels = new HashMap<>();
        private final Set<List<String>> loadedKeys = new HashSet<>();

        Dictionary(DBSEntity entity, DBSDictionary owner, List<KeyColumn> columns) {
            this.entity = entity;
            this.owner = owner;
            this.columns = List.copyOf(columns);
        }

        /**
         * Returns a new dataset whose target-column cells carry the dictionary label as display
         * text. Returns raw if the target or any key column is absent, or if cancellation is seen
         * at any check.
         */
        @NonNull IChartDataset resolve(
            @NonNull DBRProgressMonitor monitor,
            @NonNull IChartDataset raw,
            int targetColumn
        ) {
            var positions = new HashMap<Integer, Integer>();
            for (int i = 0; i < raw.columns().size(); i++) {
                positions.put(raw.columns().get(i).index(), i);
            }
            var target = positions.get(targetColumn);
            if (target == null
                || columns.isEmpty()
                || columns.stream().anyMatch(column -> !positions.containsKey(column.index()))) {
                return raw;
            }
            var rowKeys = new ArrayList<List<String>>(raw.rows().size());
            var missingKeys = new LinkedHashMap<List<String>, Object[]>();
            for (var row : raw.rows()) {
                if (monitor.isCanceled()) {
                    return raw;
                }
                // Short rows give null key parts, which makes their key null and excludes them
                // from lookup.
                var attributeValues = new Object[columns.size()];
                for (int i = 0; i < columns.size(); i++) {
                    var position = positions.get(columns.get(i).index());
                    attributeValues[i] = position < row.size() ? row.get(position).value() : null;
                }
                var key = key(attributeValues);
                rowKeys.add(key);
                // Collects only distinct keys not already queried, in first-seen order, and keeps
                // the original values as query parameters.
                if (key != null && !loadedKeys.contains(key)) {
                    missingKeys.putIfAbsent(key, attributeValues);
                }
            }

            var keyValues = new ArrayList<>(missingKeys.entrySet());
            // Date keys are looked up one at a time, so a returned label can be tied to its key
            boolean linearKey = keyValues.stream()
                .anyMatch(entry -> Arrays.stream(entry.getValue()).anyMatch(Date.class::isInstance));
            // With 150 key columns the division gives 0, hence the lower bound of 1.
            int batchSize = linearKey ? 1 : Math.max(1, MAX_BATCH_PARAMETERS / columns.size());
            for (int offset = 0; offset < keyValues.size(); offset += batchSize) {
                if (monitor.isCanceled()) {
                    return raw;
                }
                var batch = keyValues.subList(offset, Math.min(offset + batchSize, keyValues.size()));
                try {
                    var values = owner.getDictionaryValues(
                        monitor,
                        columns.stream().map(KeyColumn::target).toList(),
                        batch.stream().map(Map.Entry::getValue).toList(),
                        null,
                        true,
                        false,
                        true
                    );
                    if (monitor.isCanceled()) {
                        return raw;
                    }
                    for (var value : values) {
                        var rawValue = value.getValue();
                        // In single-key batches, a sole returned value is tied to the queried key,
                        // and several results for one key are dropped. Otherwise the key is
                        // rebuilt from the returned value: a tuple for composite keys, or a single
                        // value wrapped.
                        var key = linearKey && values.size() == 1
                            ? batch.getFirst().getKey()
                            : linearKey
                                ? null
                            : key(rawValue instanceof Object[] components ? components : new Object[]{rawValue});
                        if (key != null && value.getLabel() != null) {
                            labels.put(key, value.getLabel());
                        }
                    }
                } catch (DBException e) {
                    // A failed query is logged, and its keys still count as loaded below, so they
                    // are not queried again.
                    log.debug("Error reading chart dictionary labels", e);
                }
                // Cancellation before marking leaves the batch unloaded, so a later call queries
                // it again.
                if (monitor.isCanceled()) {
                    return raw;
                }
                batch.forEach(entry -> loadedKeys.add(entry.getKey()));
            }
            var rows = new ArrayList<List<IChartCell>>(raw.rows().size());
            for (int i = 0; i < raw.rows().size(); i++) {
                var source = raw.rows().get(i);
                var label = labels.get(rowKeys.get(i));
                // Rows without a label, including those with null keys, are reused as is; others
                // are copied with only the target cell's display replaced.
                if (label == null || target >= source.size()) {
                    rows.add(source);
                    continue;
                }
                var row = new ArrayList<>(source);
                row.set(target, new IChartCell(source.get(target).value(), label));
                rows.add(row);
            }
            return new IChartDataset(raw.columns(), rows);
        }

        /**
         * Normalizes a key tuple to strings so that values of different Java types from the result
         * and from the dictionary compare equal. Null parts or a wrong width give null. Dates
         * become ISO-8601 instants, keeping Timestamp nanoseconds. Numbers go through BigDecimal
         * with trailing zeros stripped, so 5, 5.0 and 5.00 all become "5"; numbers whose text
         * BigDecimal rejects, such as a NaN double, keep their own text.
         */
        private @Nullable List<String> key(@NonNull Object[] values) {
            if (values.length != columns.size()) {
                return null;
            }
            var result = new ArrayList<String>(values.length);
            for (var value : values) {
                if (DBUtils.isNullValue(value)) {
                    return null;
                }
                if (value instanceof Date date) {
                    var instant = date instanceof Timestamp timestamp ? timestamp.toInstant() : Instant.ofEpochMilli(date.getTime());
                    result.add(instant.toString());
                } else if (value instanceof Number number) {
                    try {
                        result.add(new BigDecimal(number.toString()).stripTrailingZeros().toString());
                    } catch (NumberFormatException e) {
                        result.add(number.toString());
                    }
                } else {
                    result.add(CommonUtils.toString(value));
                }
            }
            return result;
        }
    }
}
