// Stand-in for com.borland.dbswing.JdbButton (Borland dbSwing), written for this project from its callers; not the original library.
package com.borland.dbswing;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Variant;

import javax.swing.JButton;

/**
 * A button bound to one column of a data set. A click runs the column's custom edit (its
 * ColumnCustomEditListeners, usually a selection dialog) for the current row and stores the value
 * it returns; a cancelled edit changes nothing. Without a binding it is a plain button.
 */
public class JdbButton extends JButton implements ColumnAware {
  private static final long serialVersionUID = 1L;

  private final ColumnBinding binding;

  public JdbButton() {
    super();
    binding = new ColumnBinding(this, new ColumnBinding.Target() {
      public void refresh() {
      }

      public void commitPending() {
      }
    });
    addActionListener(e -> customEdit());
  }

  private void customEdit() {
    DataSet dataSet = binding.getDataSet();
    Column column = binding.getColumn();
    if (dataSet == null || column == null || !binding.isWritable()) {
      return;
    }
    Variant value;
    try {
      value = column.customEdit(dataSet);
    } catch (RuntimeException e) {
      binding.report(e);
      return;
    }
    if (value != null) {
      binding.setValue(value);
    }
  }

  public DataSet getDataSet() {
    return binding.getDataSet();
  }

  public void setDataSet(DataSet dataSet) {
    binding.setDataSet(dataSet);
  }

  public String getColumnName() {
    return binding.getColumnName();
  }

  public void setColumnName(String columnName) {
    binding.setColumnName(columnName);
  }
}
