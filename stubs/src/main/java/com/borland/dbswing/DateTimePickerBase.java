// Part of the stand-in for Borland dbSwing (com.borland.dbswing), written for this project; not the original library.
package com.borland.dbswing;

import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Variant;

import java.awt.BorderLayout;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractSpinnerModel;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.text.DateFormatter;
import javax.swing.text.DefaultFormatterFactory;

/**
 * Common part of the date, time and date-time pickers: a spinner over a date that may be empty
 * (null), edited by typing (in the picker's pattern) or with the arrows (which step the picker's
 * step field: days, or minutes). Bound to a column of a data set, it shows the current row's value
 * and writes a changed date into the row at once.
 */
abstract class DateTimePickerBase extends JPanel implements ColumnAware {
  private static final long serialVersionUID = 1L;

  /** A date model that also holds "no date". */
  static final class NullableDateModel extends AbstractSpinnerModel {
    private static final long serialVersionUID = 1L;
    private Date value;
    private final int stepField;

    NullableDateModel(int stepField) {
      this.stepField = stepField;
    }

    public Object getValue() {
      return value;
    }

    public void setValue(Object value) {
      if (value != null && !(value instanceof Date)) {
        throw new IllegalArgumentException("Not a date: " + value);
      }
      Date d = value == null ? null : new Date(((Date) value).getTime());
      if (d == null ? this.value != null : !d.equals(this.value)) {
        this.value = d;
        fireStateChanged();
      }
    }

    private Object step(int amount) {
      Calendar c = Calendar.getInstance();
      c.setTime(value == null ? new Date() : value);
      if (value != null) {
        c.add(stepField, amount);
      }
      return c.getTime();
    }

    public Object getNextValue() {
      return step(1);
    }

    public Object getPreviousValue() {
      return step(-1);
    }
  }

  /** A spinner editor whose text field formats the date and reads an empty text as null. */
  static final class Editor extends JSpinner.DefaultEditor {
    private static final long serialVersionUID = 1L;

    Editor(JSpinner spinner, String pattern) {
      super(spinner);
      DateFormatter formatter = new DateFormatter(new SimpleDateFormat(pattern)) {
        private static final long serialVersionUID = 1L;

        @Override
        public Object stringToValue(String text) throws ParseException {
          if (text == null || text.trim().length() == 0) {
            return null;
          }
          return super.stringToValue(text.trim());
        }

        @Override
        public String valueToString(Object value) throws ParseException {
          return value == null ? "" : super.valueToString(value);
        }
      };
      formatter.setAllowsInvalid(true);
      formatter.setCommitsOnValidEdit(false);
      JFormattedTextField field = getTextField();
      field.setFormatterFactory(new DefaultFormatterFactory(formatter));
      field.setEditable(true);
      field.setHorizontalAlignment(JFormattedTextField.LEADING);
      field.setColumns(pattern.length());
      field.setValue(spinner.getValue());
    }
  }

  private final int type;
  private final JSpinner spinner;
  private final ColumnBinding binding;
  private boolean updating;

  DateTimePickerBase(int type, String pattern, int stepField) {
    super(new BorderLayout());
    this.type = type;
    spinner = new JSpinner(new NullableDateModel(stepField));
    spinner.setEditor(new Editor(spinner, pattern));
    add(spinner, BorderLayout.CENTER);
    binding = new ColumnBinding(this, new ColumnBinding.Target() {
      public void refresh() {
        showValue();
      }

      public void commitPending() throws Exception {
        try {
          ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().commitEdit();
        } catch (ParseException e) {
          // An unreadable text is dropped; the stored value stays.
        }
      }
    });
    spinner.addChangeListener(e -> {
      if (!updating) {
        store();
      }
    });
  }

  /** The spinner that holds and edits the date (its value is a java.util.Date or null). */
  public JSpinner getSpinner() {
    return spinner;
  }

  private Date getDate() {
    return (Date) spinner.getValue();
  }

  private void showValue() {
    if (binding.getDataSet() == null || binding.getColumn() == null) {
      return;
    }
    Variant value = binding.getValue();
    Date date = null;
    if (value != null && !value.isNull()) {
      Object o = value.getAsObject();
      if (o instanceof Date) {
        date = (Date) o;
      }
    }
    updating = true;
    try {
      spinner.setValue(date);
    } finally {
      updating = false;
    }
  }

  private void store() {
    if (binding.getDataSet() == null || binding.getColumn() == null) {
      return;
    }
    if (!binding.isWritable()) {
      binding.requestRefresh();
      return;
    }
    Date date = getDate();
    Variant v = new Variant();
    int columnType = binding.getColumn().getDataType();
    v.setAsObject(date, Variant.isNumericType(columnType) || columnType == Variant.STRING
        ? type : columnType);
    binding.setValue(v);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    spinner.setEnabled(enabled);
  }

  @Override
  public boolean requestFocusInWindow() {
    return ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().requestFocusInWindow();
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
