/*
 * Part of the stand-in for JIDE Pivot (not in jide-oss), written for this project; not the
 * original library. The aggregated pivot as a table: first the row-field columns holding the row
 * keys, then one column per column key and data field, then the grand-total columns; the last row
 * may be the grand-total row. Cells hold raw values (keys, sums, counts, ...); formatting is left
 * to the pane.
 */
package com.jidesoft.pivot;

import java.util.List;

import javax.swing.table.AbstractTableModel;

public class PivotResult extends AbstractTableModel {
    private final List<String> columnNames;
    private final List<PivotField> columnFields;
    private final List<Integer> columnSummaries;
    private final List<Object[]> rows;
    private final int headerColumnCount;
    private final int totalRow;

    PivotResult(List<String> columnNames, List<PivotField> columnFields, List<Integer> columnSummaries,
            List<Object[]> rows, int headerColumnCount, int totalRow) {
        this.columnNames = columnNames;
        this.columnFields = columnFields;
        this.columnSummaries = columnSummaries;
        this.rows = rows;
        this.headerColumnCount = headerColumnCount;
        this.totalRow = totalRow;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public String getColumnName(int column) {
        return columnNames.get(column);
    }

    @Override
    public Object getValueAt(int row, int column) {
        return rows.get(row)[column];
    }

    /** How many leading columns hold row keys. */
    public int getHeaderColumnCount() {
        return headerColumnCount;
    }

    /** The index of the grand-total row, or -1 when there is none. */
    public int getTotalRow() {
        return totalRow;
    }

    /** The field whose values fill the column (a row field or a data field), or null. */
    public PivotField getColumnField(int column) {
        return columnFields.get(column);
    }

    /** The summary type of a data column, or -1 for a row-key column. */
    public int getColumnSummary(int column) {
        return columnSummaries.get(column);
    }
}
