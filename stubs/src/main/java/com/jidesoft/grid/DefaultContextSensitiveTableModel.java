/*
 * Stand-in for JIDE Grids' DefaultContextSensitiveTableModel (not in jide-oss), written for this
 * project from its callers; not the original library. Here it is a DefaultTableModel of rows and
 * column names that the pivot stand-in reads; callers may override getColumnClass.
 */
package com.jidesoft.grid;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class DefaultContextSensitiveTableModel extends DefaultTableModel {

    public DefaultContextSensitiveTableModel(Object[][] data, Object[] columnNames) {
        super(data, columnNames);
    }

    @SuppressWarnings("rawtypes")
    public DefaultContextSensitiveTableModel(Vector<? extends Vector> data, Vector<?> columnNames) {
        super(data, columnNames);
    }
}
