// Stand-in for com.borland.dbswing.DBTableModel (Borland dbSwing), written for this project from its callers; not the original library.
package com.borland.dbswing;

import com.borland.dx.dataset.AccessEvent;
import com.borland.dx.dataset.AccessListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataChangeListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Variant;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * The table model of a {@link JdbTable}: one table row per row of the data set's view, one table
 * column per visible column of the data set (columns hidden with setVisible(0) and the names in
 * {@link JdbTable#shieldedColumnNames} are left out), in the data set's column order. Cell values
 * are the plain Java values of the columns. The model follows the data set's data changes and
 * rebuilds its columns when the data set's structure or column properties change.
 */
public class DBTableModel extends AbstractTableModel {
  private static final long serialVersionUID = 1L;

  private DataSet dataSet;
  private final List<Column> columns = new ArrayList<>();
  private final Listener listener = new Listener();
  private boolean refreshQueued;
  /** Told after the columns were read again: true when they changed (set by JdbTable). */
  java.util.function.Consumer<Boolean> structureListener;

  DBTableModel() {
  }

  /** The Java class of the values of a Variant type code. */
  public static Class<?> getJavaClass(int dataType) {
    switch (dataType) {
    case Variant.BYTE:
      return Byte.class;
    case Variant.SHORT:
      return Short.class;
    case Variant.INT:
      return Integer.class;
    case Variant.LONG:
      return Long.class;
    case Variant.FLOAT:
      return Float.class;
    case Variant.DOUBLE:
      return Double.class;
    case Variant.BIGDECIMAL:
      return java.math.BigDecimal.class;
    case Variant.BOOLEAN:
      return Boolean.class;
    case Variant.INPUTSTREAM:
      return java.io.InputStream.class;
    case Variant.DATE:
      return java.sql.Date.class;
    case Variant.TIME:
      return java.sql.Time.class;
    case Variant.TIMESTAMP:
      return java.sql.Timestamp.class;
    case Variant.STRING:
      return String.class;
    default:
      return Object.class;
    }
  }

  void setDataSet(DataSet dataSet) {
    if (this.dataSet != dataSet) {
      if (this.dataSet != null) {
        this.dataSet.removeDataChangeListener(listener);
        this.dataSet.removeAccessListener(listener);
      }
      this.dataSet = dataSet;
      if (dataSet != null) {
        dataSet.addDataChangeListener(listener);
        dataSet.addAccessListener(listener);
      }
    }
    rebuildColumns();
  }

  /** Whether a column of the data set is shown. */
  static boolean isShown(Column column) {
    if (column.getVisible() == Column.HIDDEN) {
      return false;
    }
    String[] shielded = JdbTable.shieldedColumnNames;
    if (shielded != null) {
      for (String name : shielded) {
        if (name != null && name.trim().equalsIgnoreCase(column.getColumnName())) {
          return false;
        }
      }
    }
    return true;
  }

  /** Reads the shown columns from the data set again and tells the table. */
  void rebuildColumns() {
    List<Column> shown = new ArrayList<>();
    if (dataSet != null) {
      for (Column column : dataSet.getColumns()) {
        if (isShown(column)) {
          shown.add(column);
        }
      }
    }
    boolean changed = !shown.equals(columns);
    if (changed) {
      columns.clear();
      columns.addAll(shown);
      fireTableStructureChanged();
    }
    if (structureListener != null) {
      structureListener.accept(changed);
    }
  }

  /** The data set column shown in a model column. */
  public Column getColumn(int modelIndex) {
    return columns.get(modelIndex);
  }

  @Override
  public int findColumn(String columnName) {
    for (int i = 0; i < columns.size(); i++) {
      if (columns.get(i).getColumnName().equalsIgnoreCase(columnName)) {
        return i;
      }
    }
    return -1;
  }

  public int getRowCount() {
    try {
      return dataSet == null ? 0 : dataSet.getRowCount();
    } catch (RuntimeException e) {
      return 0;
    }
  }

  public int getColumnCount() {
    return columns.size();
  }

  @Override
  public String getColumnName(int column) {
    return columns.get(column).getCaption();
  }

  @Override
  public Class<?> getColumnClass(int column) {
    return getJavaClass(columns.get(column).getDataType());
  }

  /** The value of a cell as a Variant (pending edits of the current row included). */
  private Variant getVariantAt(int row, int column) {
    Variant v = new Variant();
    dataSet.getVariant(columns.get(column).getOrdinal(), row, v);
    return v;
  }

  public Object getValueAt(int row, int column) {
    try {
      if (row < 0 || row >= getRowCount()) {
        return null;
      }
      Variant v = getVariantAt(row, column);
      return v.isNull() || v.getType() == Variant.INPUTSTREAM ? null : v.getAsObject();
    } catch (RuntimeException e) {
      return null;
    }
  }

  private void requestRefresh() {
    if (!refreshQueued) {
      refreshQueued = true;
      SwingUtilities.invokeLater(() -> {
        refreshQueued = false;
        fireTableDataChanged();
      });
    }
  }

  private class Listener implements DataChangeListener, AccessListener {
    public void dataChanged(DataChangeEvent event) {
      if (!SwingUtilities.isEventDispatchThread()) {
        requestRefresh();
        return;
      }
      int row = event.getRowAffected();
      switch (event.getID()) {
      case DataChangeEvent.ROW_ADDED:
        if (row >= 0) {
          fireTableRowsInserted(row, row);
          return;
        }
        break;
      case DataChangeEvent.ROW_DELETED:
        if (row >= 0) {
          fireTableRowsDeleted(row, row);
          return;
        }
        break;
      case DataChangeEvent.ROW_CHANGED:
        if (row >= 0) {
          fireTableRowsUpdated(row, row);
          return;
        }
        break;
      default:
        break;
      }
      fireTableDataChanged();
    }

    public void postRow(DataChangeEvent event) {
    }

    public void accessChange(AccessEvent event) {
      if (event.getID() != AccessEvent.OPEN) {
        return;
      }
      if (SwingUtilities.isEventDispatchThread()) {
        rebuildColumns();
      } else {
        SwingUtilities.invokeLater(DBTableModel.this::rebuildColumns);
      }
    }
  }
}
