/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.model.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDLabelValuePair;
import org.jkiss.dbeaver.model.exec.DBCEntityMetaData;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSDictionary;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAssociation;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSEntityAttributeRef;
import org.jkiss.dbeaver.model.struct.DBSEntityConstraint;
import org.jkiss.dbeaver.model.struct.DBSEntityConstraintType;
import org.jkiss.dbeaver.model.struct.DBSEntityReferrer;
import org.jkiss.utils.CommonUtils;

/**
 * A table held in memory, standing in for a database table: its columns, optional rows, a key on
 * its first keySize columns, and associations to other tables. With rows it serves as a
 * dictionary: a row's label is made of its label columns (by default the first non-key column).
 */
public class MemoryTable implements DBSDictionary, DBCEntityMetaData {
    private final String name;
    private final List<Column> columns = new ArrayList<>();
    private final List<Object[]> rows;
    private final Key key;
    private final List<Association> associations = new ArrayList<>();
    private final List<Association> references = new ArrayList<>();
    private List<String> labelColumns = List.of();

    public MemoryTable(String name, List<String> columnNames, List<Object[]> rows, int keySize) {
        this.name = name;
        for (String columnName : columnNames) {
            columns.add(new Column(columnName));
        }
        this.rows = rows;
        this.key = keySize > 0 ? new Key(name + "_pk", columns.subList(0, keySize)) : null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getEntityName() {
        return name;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public Column getColumn(String columnName) {
        return DBUtils.findObject(columns, columnName);
    }

    /** The chosen label columns, or else the first column after the key. */
    public List<String> getLabelColumns() {
        int keySize = key == null ? 0 : key.keyColumns.size();
        return labelColumns.isEmpty() && keySize > 0 && keySize < columns.size() ? List.of(columns.get(keySize).getName()) : labelColumns;
    }

    public void setLabelColumns(List<String> labelColumns) {
        this.labelColumns = List.copyOf(labelColumns);
    }

    /** Links the given columns of this table to the key of the target table. */
    public Association addAssociation(List<Column> sourceColumns, MemoryTable target) {
        var association = new Association(name + "_" + target.name + "_fk", sourceColumns, target);
        associations.add(association);
        target.references.add(association);
        return association;
    }

    @Override
    public List<Association> getAssociations(DBRProgressMonitor monitor) {
        return associations;
    }

    @Override
    public List<Association> getReferences(DBRProgressMonitor monitor) {
        return references;
    }

    @Override
    public List<? extends DBSEntityConstraint> getConstraints(DBRProgressMonitor monitor) {
        return key == null ? List.of() : List.of(key);
    }

    @Override
    public boolean supportsDictionaryEnumeration() {
        return !rows.isEmpty();
    }

    @Override
    public List<DBDLabelValuePair> getDictionaryValues(DBRProgressMonitor monitor, List<DBSEntityAttribute> keyColumns, List<Object[]> keyValues,
                                                       List<DBDLabelValuePair> precedingKeys, boolean sortAsc, boolean sortByValue, boolean formatValues) {
        // The monitor, precedingKeys, sort flags and formatValues are ignored, so pairs come back
        // in keyValues order, unsorted, with labels built by plain toString. The host's database
        // tables instead order the result as sortAsc and sortByValue request. A key with a null
        // element or with no matching row yields no pair, so with keyValues [[1],[9]] and rows
        // only for 1, one pair is returned.
        List<Integer> keyPositions = keyColumns.stream().map(columns::indexOf).toList();
        List<Integer> labelPositions = labelPositions(keyPositions);
        List<DBDLabelValuePair> result = new ArrayList<>();
        for (Object[] keyValue : keyValues) {
            for (Object[] row : rows) {
                if (matches(row, keyPositions, keyValue)) {
                    StringBuilder label = new StringBuilder();
                    for (int position : labelPositions) {
                        if (!label.isEmpty()) label.append(' ');
                        label.append(CommonUtils.toString(row[position]));
                    }
                    Object value = keyPositions.size() == 1 ? row[keyPositions.getFirst()] : keyPositions.stream().map(p -> row[p]).toArray();
                    result.add(new DBDLabelValuePair(label.toString(), value));
                    break;
                }
            }
        }
        return result;
    }

    private List<Integer> labelPositions(List<Integer> keyPositions) {
        List<Integer> positions = labelColumns.stream().map(this::getColumn).filter(Objects::nonNull).map(columns::indexOf).toList();
        if (!positions.isEmpty()) {
            return positions;
        }
        for (int i = 0; i < columns.size(); i++) {
            if (!keyPositions.contains(i)) {
                return List.of(i);
            }
        }
        return keyPositions;
    }

    private static boolean matches(Object[] row, List<Integer> positions, Object[] keyValue) {
        if (positions.contains(-1) || keyValue.length != positions.size()) {
            return false;
        }
        for (int i = 0; i < keyValue.length; i++) {
            if (keyValue[i] == null || !CommonUtils.toString(keyValue[i]).equals(CommonUtils.toString(row[positions.get(i)]))) {
                return false;
            }
        }
        return true;
    }

    public class Column implements DBSEntityAttribute, DBSEntityAttributeRef {
        private final String name;

        Column(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isAutoGenerated() {
            return false;
        }

        @Override
        public MemoryTable getParentObject() {
            return MemoryTable.this;
        }

        @Override
        public DBSEntityAttribute getAttribute() {
            return this;
        }
    }

    class Key implements DBSEntityReferrer {
        private final String name;
        private final List<Column> keyColumns;

        Key(String name, List<Column> keyColumns) {
            this.name = name;
            this.keyColumns = List.copyOf(keyColumns);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public DBSEntity getParentObject() {
            return MemoryTable.this;
        }

        @Override
        public DBSEntityConstraintType getConstraintType() {
            return DBSEntityConstraintType.PRIMARY_KEY;
        }

        @Override
        public List<Column> getAttributeReferences(DBRProgressMonitor monitor) {
            return keyColumns;
        }
    }

    public class Association extends Key implements DBSEntityAssociation {
        private final MemoryTable target;

        Association(String name, List<Column> sourceColumns, MemoryTable target) {
            super(name, sourceColumns);
            this.target = target;
        }

        @Override
        public DBSEntityConstraintType getConstraintType() {
            return DBSEntityConstraintType.ASSOCIATION;
        }

        @Override
        public DBSEntityConstraint getReferencedConstraint() {
            return target.key;
        }

        @Override
        public DBSEntity getAssociatedEntity() {
            return target;
        }
    }
}
