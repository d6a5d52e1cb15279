/*
 * Stand-in for JIDE Pivot's PivotDataModel (not in jide-oss), written for this project from its
 * callers; not the original library. Makes one PivotField per column of a source TableModel and
 * aggregates the source rows: rows are kept when every filter field lets their value through,
 * grouped by the values of the row fields and of the column fields (each key list sorted), and
 * every data field is summarised per group, per row and column total and overall.
 */
package com.jidesoft.pivot;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.table.TableModel;

public class PivotDataModel implements IPivotDataModel {
    static final String TOTAL = "Total";

    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    private final TableModel source;
    private final Map<String, PivotField> fields = new LinkedHashMap<>();
    private boolean showGrandTotalForColumn;
    private boolean showGrandTotalForRow;

    public PivotDataModel(TableModel source) {
        this.source = source;
        for (int c = 0; c < source.getColumnCount(); c++) {
            PivotField field = new PivotField(source.getColumnName(c), c, source.getColumnClass(c));
            field.addPropertyChangeListener(e -> support.firePropertyChange("layout", null, e.getPropertyName()));
            fields.put(field.getName(), field);
        }
    }

    @Override
    public PivotField getField(String name) {
        return fields.get(name);
    }

    @Override
    public PivotField[] getFields() {
        return fields.values().toArray(new PivotField[0]);
    }

    private PivotField[] area(int areaType) {
        List<PivotField> list = new ArrayList<>();
        for (PivotField f : fields.values()) {
            if (f.getAreaType() == areaType) {
                list.add(f);
            }
        }
        list.sort(Comparator.comparingInt(PivotField::getAreaIndex));
        return list.toArray(new PivotField[0]);
    }

    @Override
    public PivotField[] getRowFields() {
        return area(PivotField.AREA_ROW);
    }

    @Override
    public PivotField[] getColumnFields() {
        return area(PivotField.AREA_COLUMN);
    }

    @Override
    public PivotField[] getDataFields() {
        return area(PivotField.AREA_DATA);
    }

    @Override
    public PivotField[] getFilterFields() {
        return area(PivotField.AREA_FILTER);
    }

    /** Adds a last row with the totals of every column. */
    public void setShowGrandTotalForColumn(boolean show) {
        boolean old = showGrandTotalForColumn;
        showGrandTotalForColumn = show;
        support.firePropertyChange("layout", old, show);
    }

    /** Adds last columns with the totals of every row. */
    public void setShowGrandTotalForRow(boolean show) {
        boolean old = showGrandTotalForRow;
        showGrandTotalForRow = show;
        support.firePropertyChange("layout", old, show);
    }

    @Override
    public Object[] getPossibleValues(PivotField field) {
        TreeSet<Object> values = new TreeSet<>(VALUE_ORDER);
        for (int r = 0; r < source.getRowCount(); r++) {
            values.add(source.getValueAt(r, field.getModelIndex()));
        }
        return values.toArray();
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        support.removePropertyChangeListener(listener);
    }

    /** Nulls first, then natural order for values of one comparable class, then by text. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static final Comparator<Object> VALUE_ORDER = (a, b) -> {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    };

    static final Comparator<List<Object>> KEY_ORDER = (a, b) -> {
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            int c = VALUE_ORDER.compare(a.get(i), b.get(i));
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(a.size(), b.size());
    };

    @Override
    public PivotResult calculate() {
        PivotField[] rowF = getRowFields();
        PivotField[] colF = getColumnFields();
        PivotField[] dataF = getDataFields();
        PivotField[] filterF = getFilterFields();
        if (rowF.length == 0 && colF.length == 0 && dataF.length == 0) {
            // Nothing placed yet: an empty table.
            return new PivotResult(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), 0, -1);
        }
        // Without data fields the cells count the source rows.
        boolean countOnly = dataF.length == 0;
        int measures = countOnly ? 1 : dataF.length;

        Map<List<Object>, Map<List<Object>, Accumulator[]>> cells = new TreeMap<>(KEY_ORDER);
        TreeSet<List<Object>> colKeys = new TreeSet<>(KEY_ORDER);
        Map<List<Object>, Accumulator[]> rowTotals = new HashMap<>();
        Map<List<Object>, Accumulator[]> colTotals = new HashMap<>();
        Accumulator[] grand = accumulators(measures);

        rows: for (int r = 0; r < source.getRowCount(); r++) {
            for (PivotField f : filterF) {
                Object[] allowed = f.getSelectedValues();
                if (allowed != null) {
                    Object v = source.getValueAt(r, f.getModelIndex());
                    boolean found = false;
                    for (Object a : allowed) {
                        found |= Objects.equals(a, v);
                    }
                    if (!found) {
                        continue rows;
                    }
                }
            }
            List<Object> rowKey = key(r, rowF);
            List<Object> colKey = key(r, colF);
            colKeys.add(colKey);
            Accumulator[] cell = cells.computeIfAbsent(rowKey, k -> new HashMap<>())
                    .computeIfAbsent(colKey, k -> accumulators(measures));
            Accumulator[] rowTotal = rowTotals.computeIfAbsent(rowKey, k -> accumulators(measures));
            Accumulator[] colTotal = colTotals.computeIfAbsent(colKey, k -> accumulators(measures));
            for (int d = 0; d < measures; d++) {
                Object v = countOnly ? Boolean.TRUE : source.getValueAt(r, dataF[d].getModelIndex());
                cell[d].add(v);
                rowTotal[d].add(v);
                colTotal[d].add(v);
                grand[d].add(v);
            }
        }
        if (cells.isEmpty() && rowF.length == 0) {
            cells.put(new ArrayList<>(), new HashMap<>());
        }
        if (colKeys.isEmpty() && colF.length == 0) {
            colKeys.add(new ArrayList<>());
        }

        List<String> names = new ArrayList<>();
        List<PivotField> columnFields = new ArrayList<>();
        List<Integer> summaries = new ArrayList<>();
        int headers = Math.max(rowF.length, 1);
        if (rowF.length == 0) {
            names.add("");
            columnFields.add(null);
            summaries.add(-1);
        }
        for (PivotField f : rowF) {
            names.add(f.getTitle());
            columnFields.add(f);
            summaries.add(-1);
        }
        for (List<Object> colKey : colKeys) {
            for (int d = 0; d < measures; d++) {
                String measure = countOnly ? "#" : dataF[d].getTitle();
                String name = colF.length == 0 ? measure
                        : join(colKey) + (measures > 1 ? " - " + measure : "");
                names.add(name);
                columnFields.add(countOnly ? null : dataF[d]);
                summaries.add(countOnly ? PivotField.SUMMARY_COUNT : dataF[d].getSummaryType());
            }
        }
        boolean totalColumns = showGrandTotalForRow && colF.length > 0;
        if (totalColumns) {
            for (int d = 0; d < measures; d++) {
                names.add(TOTAL + (measures > 1 ? " - " + (countOnly ? "#" : dataF[d].getTitle()) : ""));
                columnFields.add(countOnly ? null : dataF[d]);
                summaries.add(countOnly ? PivotField.SUMMARY_COUNT : dataF[d].getSummaryType());
            }
        }

        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<List<Object>, Map<List<Object>, Accumulator[]>> e : cells.entrySet()) {
            Object[] row = new Object[names.size()];
            int c = 0;
            if (rowF.length == 0) {
                row[c++] = TOTAL;
            }
            for (Object k : e.getKey()) {
                row[c++] = k;
            }
            for (List<Object> colKey : colKeys) {
                Accumulator[] acc = e.getValue().get(colKey);
                for (int d = 0; d < measures; d++) {
                    row[c] = acc == null ? null : acc[d].result(summaries.get(c));
                    c++;
                }
            }
            if (totalColumns) {
                Accumulator[] acc = rowTotals.get(e.getKey());
                for (int d = 0; d < measures; d++) {
                    row[c] = acc == null ? null : acc[d].result(summaries.get(c));
                    c++;
                }
            }
            rows.add(row);
        }
        int totalRow = -1;
        if (showGrandTotalForColumn && rowF.length > 0) {
            Object[] row = new Object[names.size()];
            row[0] = TOTAL;
            int c = headers;
            for (List<Object> colKey : colKeys) {
                Accumulator[] acc = colTotals.get(colKey);
                for (int d = 0; d < measures; d++) {
                    row[c] = acc == null ? null : acc[d].result(summaries.get(c));
                    c++;
                }
            }
            if (totalColumns) {
                for (int d = 0; d < measures; d++) {
                    row[c] = grand[d].result(summaries.get(c));
                    c++;
                }
            }
            totalRow = rows.size();
            rows.add(row);
        }
        return new PivotResult(names, columnFields, summaries, rows, headers, totalRow);
    }

    private List<Object> key(int row, PivotField[] keyFields) {
        List<Object> key = new ArrayList<>(keyFields.length);
        for (PivotField f : keyFields) {
            key.add(source.getValueAt(row, f.getModelIndex()));
        }
        return key;
    }

    private static String join(List<Object> key) {
        StringBuilder sb = new StringBuilder();
        for (Object k : key) {
            if (sb.length() > 0) {
                sb.append(" / ");
            }
            sb.append(k == null ? "" : k);
        }
        return sb.toString();
    }

    private static Accumulator[] accumulators(int n) {
        Accumulator[] a = new Accumulator[n];
        for (int i = 0; i < n; i++) {
            a[i] = new Accumulator();
        }
        return a;
    }

    /** Collects the values of one cell: how many, their sum, smallest and largest. */
    static final class Accumulator {
        private int count;
        private int numbers;
        private BigDecimal sum = BigDecimal.ZERO;
        private Object min;
        private Object max;

        void add(Object value) {
            if (value == null) {
                return;
            }
            count++;
            if (value instanceof Number) {
                numbers++;
                sum = sum.add(value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString()));
            }
            if (min == null || VALUE_ORDER.compare(value, min) < 0) {
                min = value;
            }
            if (max == null || VALUE_ORDER.compare(value, max) > 0) {
                max = value;
            }
        }

        Object result(int summaryType) {
            switch (summaryType) {
            case PivotField.SUMMARY_SUM:
                return numbers == 0 ? null : sum;
            case PivotField.SUMMARY_MAX:
                return max;
            case PivotField.SUMMARY_MIN:
                return min;
            case PivotField.SUMMARY_MEAN:
                return numbers == 0 ? null : sum.divide(BigDecimal.valueOf(numbers), MathContext.DECIMAL64);
            default:
                return count;
            }
        }

        @Override
        public String toString() {
            return Arrays.asList(count, sum, min, max).toString();
        }
    }
}
