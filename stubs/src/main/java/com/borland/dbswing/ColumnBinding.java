// Part of the stand-in for Borland dbSwing (com.borland.dbswing), written for this project; not the original library.
package com.borland.dbswing;

import com.borland.dx.dataset.AccessEvent;
import com.borland.dx.dataset.AccessListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataChangeListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.Variant;

import java.awt.Component;

import javax.swing.SwingUtilities;

/**
 * Ties a data-aware component to one column of a data set: it tells the component to show the
 * current row's value again when the row moves, the row's values change or the data set's
 * structure changes, asks it to write a value it still holds before the row is posted, and writes
 * values into the current row, reporting a refused value to the data set exception listeners.
 */
final class ColumnBinding implements NavigationListener, DataChangeListener, AccessListener {

  /** The component side of a binding. */
  interface Target {
    /** Show the current value again (called on the event dispatch thread). */
    void refresh();

    /** Write a value typed but not yet stored; throw to refuse the post. */
    void commitPending() throws Exception;
  }

  private final Component component;
  private final Target target;
  private DataSet dataSet;
  private String columnName;
  private boolean refreshQueued;

  ColumnBinding(Component component, Target target) {
    this.component = component;
    this.target = target;
  }

  DataSet getDataSet() {
    return dataSet;
  }

  void setDataSet(DataSet dataSet) {
    if (this.dataSet == dataSet) {
      return;
    }
    if (this.dataSet != null) {
      this.dataSet.removeNavigationListener(this);
      this.dataSet.removeDataChangeListener(this);
      this.dataSet.removeAccessListener(this);
    }
    this.dataSet = dataSet;
    if (dataSet != null) {
      dataSet.addNavigationListener(this);
      dataSet.addDataChangeListener(this);
      dataSet.addAccessListener(this);
    }
    requestRefresh();
  }

  String getColumnName() {
    return columnName;
  }

  void setColumnName(String columnName) {
    this.columnName = columnName;
    requestRefresh();
  }

  /** The bound column, or null when there is none (yet). */
  Column getColumn() {
    if (dataSet == null || columnName == null || columnName.length() == 0) {
      return null;
    }
    try {
      return dataSet.hasColumn(columnName);
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** True when there is a column and a current row to show. */
  boolean hasRow() {
    try {
      return getColumn() != null && dataSet.getRowCount() > 0;
    } catch (RuntimeException e) {
      return false;
    }
  }

  /** The current row's value, or null when there is none. */
  Variant getValue() {
    if (!hasRow()) {
      return null;
    }
    Variant v = new Variant();
    try {
      dataSet.getVariant(columnName, v);
    } catch (RuntimeException e) {
      return null;
    }
    return v;
  }

  /**
   * True when the user may change the value through the component: the column and the data set
   * take edits, and the current row may be updated (or, in an empty data set, a row inserted).
   */
  boolean isWritable() {
    Column column = getColumn();
    if (column == null) {
      return false;
    }
    try {
      // A calculated (lookup) column with a pick list is written through its pick list, as in JdbTable.
      if (!column.isEditable() || column.isCalculated() && column.getPickList() == null
          || !dataSet.isEditable()) {
        return false;
      }
      return dataSet.getRowCount() > 0 ? dataSet.isEditingNewRow() || dataSet.isEnableUpdate()
          : dataSet.isEnableInsert();
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Stores a value into the current row. A refused value (a column change listener vetoing it, a
   * value of the wrong type) goes to the data set exception listeners; returns false then.
   */
  boolean setValue(Object value) {
    if (!isWritable()) {
      requestRefresh();
      return false;
    }
    try {
      Variant v = new Variant();
      Column column = getColumn();
      if (value == null) {
        v.setAssignedNull();
        dataSet.setVariant(columnName, v);
      } else if (value instanceof Variant) {
        dataSet.setVariant(columnName, (Variant) value);
      } else {
        v.setAsObject(value, column.getDataType());
        dataSet.setVariant(columnName, v);
      }
      return true;
    } catch (Exception e) {
      report(e);
      requestRefresh();
      return false;
    }
  }

  /**
   * Starts editing the current row when the user began to change the value in the component, so
   * that the data set knows of the change (its edit listeners are told, and a later post writes
   * the pending value first). Refused edits are reported and the value shown again.
   */
  void startEdit() {
    try {
      if (hasRow() && isWritable() && !dataSet.isEditing()) {
        dataSet.editRow();
      }
    } catch (Exception e) {
      report(e);
      target.refresh();
    }
  }

  void report(Throwable e) {
    DataSetException.handleException(dataSet, component, e);
  }

  /** Refreshes now on the event thread, or soon when called from another thread. */
  void requestRefresh() {
    if (SwingUtilities.isEventDispatchThread()) {
      target.refresh();
    } else if (!refreshQueued) {
      refreshQueued = true;
      SwingUtilities.invokeLater(() -> {
        refreshQueued = false;
        target.refresh();
      });
    }
  }

  public void navigated(NavigationEvent event) {
    requestRefresh();
  }

  public void dataChanged(DataChangeEvent event) {
    if (event.getID() == DataChangeEvent.ROW_CHANGED && dataSet != null
        && event.getRowAffected() >= 0 && event.getRowAffected() != dataSet.getRow()) {
      return;
    }
    requestRefresh();
  }

  public void postRow(DataChangeEvent event) throws Exception {
    target.commitPending();
  }

  public void accessChange(AccessEvent event) {
    if (event.getID() == AccessEvent.OPEN) {
      requestRefresh();
    }
  }
}
