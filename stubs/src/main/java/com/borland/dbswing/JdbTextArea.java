// Stand-in for com.borland.dbswing.JdbTextArea (Borland dbSwing), written for this project from its callers; not the original library.
package com.borland.dbswing;

import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.DataSet;

import javax.swing.JTextArea;
import javax.swing.text.Document;

/**
 * A text area bound to one column of a data set (setDataSet, setColumnName). It shows the value
 * of the current row and follows navigation and data changes; typed text is written into the row
 * when the area loses the focus and before the row is posted. Without a binding it is a plain
 * text area.
 */
public class JdbTextArea extends JTextArea implements ColumnAware {
  private static final long serialVersionUID = 1L;

  private final TextBinding data;

  public JdbTextArea() {
    super();
    data = new TextBinding(this);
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
