// Stand-in for com.borland.dbswing.JdbLabel (Borland dbSwing), written for this project from its callers; not the original library.
package com.borland.dbswing;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Variant;

import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * A label that shows the current row of a data set: the text of the column set with
 * setColumnName, and the image held (as bytes) in the column set with setColumnNameIcon. Without
 * a binding it is a plain label.
 */
public class JdbLabel extends JLabel implements ColumnAware {
  private static final long serialVersionUID = 1L;

  private final ColumnBinding textBinding;
  private final ColumnBinding iconBinding;

  public JdbLabel() {
    super();
    textBinding = new ColumnBinding(this, new ColumnBinding.Target() {
      public void refresh() {
        Column column = textBinding.getColumn();
        if (textBinding.getDataSet() != null && column != null) {
          setText(ValueText.format(column, textBinding.getValue()));
        }
      }

      public void commitPending() {
      }
    });
    iconBinding = new ColumnBinding(this, new ColumnBinding.Target() {
      public void refresh() {
        if (iconBinding.getDataSet() != null && iconBinding.getColumn() != null) {
          setIcon(toIcon(iconBinding.getValue()));
        }
      }

      public void commitPending() {
      }
    });
  }

  private static ImageIcon toIcon(Variant value) {
    if (value == null || value.isNull()) {
      return null;
    }
    byte[] bytes;
    try {
      bytes = value.getByteArray();
    } catch (RuntimeException e) {
      return null;
    }
    if (bytes == null || bytes.length == 0) {
      return null;
    }
    Image image = Toolkit.getDefaultToolkit().createImage(bytes);
    ImageIcon icon = new ImageIcon(image);
    return icon.getIconWidth() > 0 ? icon : null;
  }

  public DataSet getDataSet() {
    return textBinding.getDataSet();
  }

  public void setDataSet(DataSet dataSet) {
    textBinding.setDataSet(dataSet);
    iconBinding.setDataSet(dataSet);
  }

  public String getColumnName() {
    return textBinding.getColumnName();
  }

  public void setColumnName(String columnName) {
    textBinding.setColumnName(columnName);
  }

  public void setColumnNameIcon(String columnName) {
    iconBinding.setColumnName(columnName);
  }
}
