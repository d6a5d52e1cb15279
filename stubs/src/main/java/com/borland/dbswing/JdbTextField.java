// Stand-in for com.borland.dbswing.JdbTextField (Borland dbSwing), written for this project from its callers; not the original library.
package com.borland.dbswing;

import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.DataSet;

import javax.swing.JTextField;
import javax.swing.text.Document;

/**
 * A text field bound to one column of a data set (setDataSet, setColumnName). It shows the value
 * of the current row and follows navigation and data changes; typed text is written into the row
 * on Enter, when the field loses the focus and before the row is posted. Text case and length
 * follow the column. Without a binding it is a plain text field.
 */
public class JdbTextField extends JTextField implements ColumnAware {
  private static final long serialVersionUID = 1L;

  private final TextBinding data;

  public JdbTextField() {
    super();
    data = new TextBinding(this);
    addActionListener(e -> data.commit());
  }

  public DataSet getDataSet() {
    return data.binding.getDataSet();
  }

  public void setDataSet(DataSet dataSet) {
    data.binding.setDataSet(dataSet);
  }

  public String getColumnName() {
    return data.binding.getColumnName();
  }

  public void setColumnName(String columnName) {
    data.binding.setColumnName(columnName);
  }

  @Override
  public void setDocument(Document document) {
    super.setDocument(document);
    if (data != null) {
      data.documentChanged();
    }
  }

  @Override
  public void setEditable(boolean editable) {
    if (data == null) {
      super.setEditable(editable);
      return;
    }
    data.setUserEditable(editable);
    super.setEditable(data.effectiveEditable());
  }

  void applyEditable(boolean editable) {
    super.setEditable(editable);
  }
}
