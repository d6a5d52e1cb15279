/*
 * Stand-in for com.borland.dx.dataset.TdDataSet (the spread, "two-dimensional" data set the
 * program uses next to Borland DataExpress), written for this project from its callers; not the
 * original library.
 */
package com.borland.dx.dataset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A read-only spread of another data set: one row per distinct combination of the key columns,
 * and for every value column one column per value of the expanded key column. Example: keys
 * {UNIT}, values {QTY}, expanded key MONTH with values 1..12 gives the columns UNIT, QTY$0 ..
 * QTY$11 (captioned by the month captions). Several source rows that fall into one cell are
 * summed when numeric, otherwise the last non-null value counts.
 * <p>
 * Value column entries may read "NAME=caption": the part after '=' captions the value column in
 * the spread headers. The spread columns are ordered byColumn (per value column, all keys) or
 * byValue (per key, all value columns). Without setExpandedKeyValues the expanded keys are the
 * distinct values found, in row order; with it, rows whose key is not listed count under the
 * default expanded key value when one is set and are left out otherwise.
 * <p>
 * The spread is rebuilt when the source data set is set and whenever its rows change.
 */
public class TdDataSet extends StorageDataSet {
    private DataSet dataSet;
    private TdArrangeType arrangeType = TdArrangeType.byColumn;
    private String[] keyColumns = new String[0];
    private String[] valueColumns = new String[0];
    private String[] enabledValueColumns;
    private String expandedKeyName = "";
    private List<Variant> expandedKeyValues;
    private Map<Variant, String> expandedKeyCaptions;
    private Variant defaultExpandedKeyValue;

    private final DataChangeListener sourceListener = new DataChangeAdapter() {
        @Override
        public void dataChanged(DataChangeEvent event) {
            if (event.getID() != DataChangeEvent.ROW_CHANGED || !dataSet.isEditing()) {
                spread();
            }
        }
    };

    private final AccessListener sourceAccessListener = event -> {
        if (event.getID() == AccessEvent.OPEN && event.getReason() == AccessEvent.STRUCTURE_CHANGE) {
            spread();
        }
    };

    public TdDataSet() {
        setReadOnly(true);
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    /** Sets the source (null detaches it and empties the spread). */
    public void setDataSet(DataSet dataSet) {
        if (this.dataSet != null) {
            this.dataSet.removeDataChangeListener(sourceListener);
            this.dataSet.removeAccessListener(sourceAccessListener);
        }
        this.dataSet = dataSet;
        if (dataSet != null) {
            dataSet.addDataChangeListener(sourceListener);
            dataSet.addAccessListener(sourceAccessListener);
            spread();
        } else {
            empty();
        }
    }

    public void setArrangeType(TdArrangeType arrangeType) {
        this.arrangeType = arrangeType == null ? TdArrangeType.byColumn : arrangeType;
    }

    public String[] getKeyColumns() {
        return keyColumns;
    }

    public void setKeyColumns(String[] keyColumns) {
        this.keyColumns = nonEmpty(keyColumns);
    }

    public String[] getValueColumns() {
        return valueColumns;
    }

    public void setValueColumns(String[] valueColumns) {
        this.valueColumns = nonEmpty(valueColumns);
    }

    public void setEnabledValueColumns(String[] enabledValueColumns) {
        this.enabledValueColumns = enabledValueColumns == null ? null : nonEmpty(enabledValueColumns);
    }

    public String getExpandedKeyName() {
        return expandedKeyName;
    }

    public void setExpandedKeyName(String expandedKeyName) {
        this.expandedKeyName = expandedKeyName == null ? "" : expandedKeyName;
    }

    public void setExpandedKeyValues(List<Variant> expandedKeyValues) {
        this.expandedKeyValues = expandedKeyValues == null ? null : new ArrayList<>(expandedKeyValues);
    }

    public void setExpandedKeyCaptions(Map<Variant, String> expandedKeyCaptions) {
        this.expandedKeyCaptions = expandedKeyCaptions == null ? null : new HashMap<>(expandedKeyCaptions);
    }

    public void setDefaultExpandedKeyValue(Variant defaultExpandedKeyValue) {
        this.defaultExpandedKeyValue = defaultExpandedKeyValue;
    }

    private static String[] nonEmpty(String[] names) {
        if (names == null) {
            return new String[0];
        }
        List<String> list = new ArrayList<>();
        for (String n : names) {
            if (n != null && n.trim().length() > 0) {
                list.add(n.trim());
            }
        }
        return list.toArray(new String[0]);
    }

    /** Rebuilds columns and rows from the source. */
    private void spread() {
        DataSet source = dataSet;
        if (source == null) {
            return;
        }
        // key columns and value columns present in the source
        List<Column> keys = new ArrayList<>();
        for (String k : keyColumns) {
            Column c = source.hasColumn(k);
            if (c != null) {
                keys.add(c);
            }
        }
        List<Column> values = new ArrayList<>();
        List<String> valueCaptions = new ArrayList<>();
        for (String v : valueColumns) {
            int eq = v.indexOf('=');
            String name = eq >= 0 ? v.substring(0, eq).trim() : v;
            if (enabledValueColumns != null && !contains(enabledValueColumns, name)) {
                continue;
            }
            Column c = source.hasColumn(name);
            if (c != null) {
                values.add(c);
                String caption = eq >= 0 ? v.substring(eq + 1).trim() : "";
                valueCaptions.add(caption.length() > 0 ? caption : c.getCaption());
            }
        }
        Column expanded = expandedKeyName.length() == 0 ? null : source.hasColumn(expandedKeyName);
        int rowCount = source.getRowCount();

        // expanded key values
        List<Variant> expKeys = new ArrayList<>();
        if (expanded != null) {
            if (expandedKeyValues != null) {
                expKeys.addAll(expandedKeyValues);
            } else {
                for (int r = 0; r < rowCount; r++) {
                    Variant v = new Variant();
                    source.getVariant(expanded.getColumnName(), r, v);
                    if (!expKeys.contains(v)) {
                        expKeys.add(v);
                    }
                }
            }
        }

        // columns
        List<Column> cols = new ArrayList<>();
        for (Column k : keys) {
            cols.add(k.cloneColumn());
        }
        Map<String, Integer> cellColumn = new HashMap<>();
        if (arrangeType == TdArrangeType.byValue) {
            for (int e = 0; e < expKeys.size(); e++) {
                for (int v = 0; v < values.size(); v++) {
                    cols.add(spreadColumn(values.get(v), valueCaptions.get(v), values.size(), expKeys.get(e), e));
                    cellColumn.put(v + ":" + e, cols.size() - 1);
                }
            }
        } else {
            for (int v = 0; v < values.size(); v++) {
                for (int e = 0; e < expKeys.size(); e++) {
                    cols.add(spreadColumn(values.get(v), valueCaptions.get(v), values.size(), expKeys.get(e), e));
                    cellColumn.put(v + ":" + e, cols.size() - 1);
                }
            }
        }
        if (expanded == null) {
            for (int v = 0; v < values.size(); v++) {
                Column c = values.get(v).cloneColumn();
                c.setCaption(valueCaptions.get(v));
                cols.add(c);
                cellColumn.put(v + ":-1", cols.size() - 1);
            }
        }

        // rows: one per distinct key combination, in source row order
        Map<List<Variant>, Object[]> grouped = new LinkedHashMap<>();
        for (int r = 0; r < rowCount; r++) {
            List<Variant> key = new ArrayList<>();
            for (Column k : keys) {
                Variant v = new Variant();
                source.getVariant(k.getColumnName(), r, v);
                key.add(v);
            }
            int e = -1;
            if (expanded != null) {
                Variant ev = new Variant();
                source.getVariant(expanded.getColumnName(), r, ev);
                e = expKeys.indexOf(ev);
                if (e < 0 && defaultExpandedKeyValue != null) {
                    e = expKeys.indexOf(defaultExpandedKeyValue);
                }
                if (e < 0) {
                    continue;
                }
            }
            Object[] row = grouped.get(key);
            if (row == null) {
                row = new Object[cols.size()];
                for (int k = 0; k < key.size(); k++) {
                    row[k] = key.get(k).rawValue();
                }
                grouped.put(key, row);
            }
            for (int v = 0; v < values.size(); v++) {
                int at = cellColumn.get(v + ":" + e);
                Variant value = new Variant();
                source.getVariant(values.get(v).getColumnName(), r, value);
                row[at] = combine(row[at], value.rawValue());
            }
        }

        boolean wasOpen = isOpen();
        setReadOnly(false);
        try {
            empty();
            setColumns(cols.toArray(new Column[0]));
            Variant[] load = startLoading(null, RowStatus.LOADED, false);
            try {
                for (Object[] row : grouped.values()) {
                    for (int i = 0; i < load.length; i++) {
                        load[i].setAsObject(row[i], cols.get(i).getDataType());
                    }
                    loadRow();
                }
            } finally {
                endLoading();
            }
        } finally {
            setReadOnly(true);
        }
        if (!wasOpen) {
            open();
        }
    }

    private Column spreadColumn(Column value, String valueCaption, int valueCount, Variant key, int keyIndex) {
        Column c = value.cloneColumn();
        c.setColumnName(value.getColumnName() + "$" + keyIndex);
        String keyCaption = expandedKeyCaptions != null && expandedKeyCaptions.get(key) != null
                ? expandedKeyCaptions.get(key) : key.getString();
        c.setCaption(valueCount > 1 ? keyCaption + " " + valueCaption : keyCaption);
        return c;
    }

    private static Object combine(Object old, Object value) {
        if (value == null) {
            return old;
        }
        if (old instanceof Number && value instanceof Number) {
            return ((BigDecimal) Variant.convert(old, Variant.BIGDECIMAL))
                    .add((BigDecimal) Variant.convert(value, Variant.BIGDECIMAL));
        }
        return value;
    }

    private static boolean contains(String[] names, String name) {
        for (String n : names) {
            if (n.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
