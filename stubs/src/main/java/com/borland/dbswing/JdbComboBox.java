// Stand-in for com.borland.dbswing.JdbComboBox (Borland dbSwing), written for this project from its callers; not the original library.
package com.borland.dbswing;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ValidationException;
import com.borland.dx.dataset.Variant;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.ParseException;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;

/**
 * A combo box bound to one column of a data set. Its list holds the choices of the column: the
 * rows of its pick list (choosing one copies the pick list columns into the destination columns),
 * or the values of its item list (suggestions: typed text outside them is taken); without either,
 * the items the caller added. It shows the current row's value and follows navigation and data
 * changes. An editable combo box also takes typed text, written when it loses the focus, on Enter
 * and before the row is posted.
 */
public class JdbComboBox extends JComboBox<Object> implements ColumnAware {
  private static final long serialVersionUID = 1L;

  private final ColumnBinding binding;
  private boolean updating;
  private boolean dirty;
  /** True while the list holds choices this box made from the column (not the caller's items). */
  private boolean ownItems;

  public JdbComboBox() {
    super(new DefaultComboBoxModel<>());
    binding = new ColumnBinding(this, new ColumnBinding.Target() {
      public void refresh() {
        showValue();
      }

      public void commitPending() throws Exception {
        commitText();
      }
    });
    addActionListener(e -> {
      if (updating) {
        return;
      }
      if ("comboBoxEdited".equals(e.getActionCommand())) {
        dirty = true;
        commit();
      } else {
        choose(getSelectedItem());
      }
    });
    addPopupMenuListener(new PopupMenuListener() {
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        fillList();
      }

      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
      }

      public void popupMenuCanceled(PopupMenuEvent e) {
      }
    });
    Component editor = getEditor().getEditorComponent();
    if (editor instanceof JTextComponent) {
      ((JTextComponent) editor).getDocument().addDocumentListener(new DocumentListener() {
        public void insertUpdate(DocumentEvent e) {
          typed();
        }

        public void removeUpdate(DocumentEvent e) {
          typed();
        }

        public void changedUpdate(DocumentEvent e) {
        }
      });
    }
    editor.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        if (!e.isTemporary() && isEditable()) {
          dirty = dirty || !String.valueOf(getEditor().getItem()).equals(shownText());
          commit();
        }
      }
    });
  }

  /** Text typed into an editable box: the row is being edited from now on. */
  private void typed() {
    if (updating || !isEditable() || binding.getColumn() == null
        || !getEditor().getEditorComponent().isFocusOwner()) {
      return;
    }
    dirty = true;
    SwingUtilities.invokeLater(() -> {
      if (dirty) {
        binding.startEdit();
      }
    });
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

  private DefaultComboBoxModel<Object> model() {
    return (DefaultComboBoxModel<Object>) getModel();
  }

  /** Fills the list with the column's choices (when it has any). */
  private void fillList() {
    Column column = binding.getColumn();
    if (column == null) {
      return;
    }
    Object[] items;
    PickListDescriptor pick = column.getPickList();
    if (pick != null && pick.getPickListDataSet() != null) {
      items = PickLists.pickItems(pick).toArray();
    } else if (column.getItemList() != null) {
      Object[] values = PickLists.listItems(column.getItemList());
      items = new Object[values.length];
      for (int i = 0; i < values.length; i++) {
        items[i] = ValueText.format(column, values[i]);
      }
    } else {
      return;
    }
    updating = true;
    try {
      Object selected = model().getSelectedItem();
      model().removeAllElements();
      for (Object item : items) {
        model().addElement(item);
      }
      ownItems = true;
      model().setSelectedItem(selected);
    } finally {
      updating = false;
    }
  }

  private String shownText() {
    Column column = binding.getColumn();
    if (column == null || !binding.hasRow()) {
      return "";
    }
    return ValueText.format(column, binding.getValue());
  }

  /** Shows the current row's value. */
  private void showValue() {
    Column column = binding.getColumn();
    if (binding.getDataSet() == null || column == null) {
      return;
    }
    if (dirty && isEditable() && getEditor().getEditorComponent().isFocusOwner()
        && binding.getDataSet().isEditing()) {
      // The user is typing a value for the row being edited: keep the text.
      return;
    }
    if (!ownItems || model().getSize() == 0) {
      fillList();
    }
    String text = shownText();
    Object selection = text;
    PickListDescriptor pick = column.getPickList();
    if (pick != null && pick.getPickListDataSet() != null && binding.hasRow()) {
      int row = PickLists.matchingRow(pick, binding.getDataSet(), -1);
      if (row >= 0) {
        for (int i = 0; i < model().getSize(); i++) {
          Object item = model().getElementAt(i);
          if (item instanceof PickLists.PickItem && ((PickLists.PickItem) item).row == row) {
            selection = item;
            break;
          }
        }
      }
    } else {
      for (int i = 0; i < model().getSize(); i++) {
        if (String.valueOf(model().getElementAt(i)).equals(text)) {
          selection = model().getElementAt(i);
          break;
        }
      }
    }
    updating = true;
    try {
      // Set on the model so that a value outside the list shows in a non-editable box too.
      model().setSelectedItem(text.length() == 0 && !(selection instanceof PickLists.PickItem)
          ? null : selection);
      if (isEditable()) {
        getEditor().setItem(selection == null ? "" : selection);
      }
    } finally {
      updating = false;
    }
    dirty = false;
  }

  /** Stores a choice of the list into the current row. */
  private void choose(Object item) {
    Column column = binding.getColumn();
    DataSet dataSet = binding.getDataSet();
    if (column == null || item == null || !binding.isWritable()) {
      if (column != null && !binding.isWritable()) {
        binding.requestRefresh();
      }
      return;
    }
    if (String.valueOf(item).equals(shownText())
        && !(item instanceof PickLists.PickItem && column.getPickList() != null
            && PickLists.matchingRow(column.getPickList(), dataSet, -1) != ((PickLists.PickItem) item).row)) {
      return;
    }
    try {
      if (item instanceof PickLists.PickItem && column.getPickList() != null) {
        PickLists.choose(dataSet, column, column.getPickList(), ((PickLists.PickItem) item).row);
      } else {
        binding.setValue(ValueText.parse(column, String.valueOf(item)));
      }
    } catch (Exception e) {
      binding.report(e);
      binding.requestRefresh();
    }
    dirty = false;
  }

  /** Writes the text typed into an editable box. */
  private void commitText() throws Exception {
    if (!dirty || !isEditable()) {
      return;
    }
    dirty = false;
    Column column = binding.getColumn();
    DataSet dataSet = binding.getDataSet();
    if (column == null || !binding.isWritable()) {
      binding.requestRefresh();
      return;
    }
    String text = String.valueOf(getEditor().getItem());
    if (text.equals(shownText())) {
      return;
    }
    PickListDescriptor pick = column.getPickList();
    if (pick != null && pick.getPickListDataSet() != null) {
      if (text.trim().length() == 0) {
        PickLists.clear(dataSet, column, pick);
        return;
      }
      int row = PickLists.findByText(pick, text);
      if (row >= 0) {
        PickLists.choose(dataSet, column, pick, row);
        return;
      }
      if (pick.isEnforceIntegrity()) {
        throw new ValidationException(ValidationException.INVALID_VALUE,
            "Not in the list of " + column.getCaption() + ": " + text, column);
      }
    }
    Object value;
    try {
      value = ValueText.parse(column, text);
    } catch (ParseException e) {
      throw new ValidationException(ValidationException.INVALID_VALUE,
          "Invalid value for " + column.getCaption() + ": " + text, column);
    }
    Variant v = new Variant();
    v.setAsObject(value, column.getDataType());
    binding.setValue(v);
  }

  private void commit() {
    try {
      commitText();
    } catch (Exception e) {
      binding.report(e);
      binding.requestRefresh();
    }
  }

  /** The items the caller adds replace the column's choices. */
  @Override
  public void addItem(Object item) {
    if (ownItems) {
      ownItems = false;
      updating = true;
      try {
        model().removeAllElements();
      } finally {
        updating = false;
      }
    }
    super.addItem(item);
  }
}
