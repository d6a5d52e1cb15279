// Part of the stand-in for Borland dbSwing (com.borland.dbswing), written for this project; not the original library.
package com.borland.dbswing;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.Variant;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.text.ParseException;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Cell renderers and editors of JdbTable.
 */
final class TableCells {

  private TableCells() {
  }

  /** Marks an editor value that means "no value" (an emptied cell). */
  static final Object NO_VALUE = new Object() {
    @Override
    public String toString() {
      return "";
    }
  };

  // ---------------------------------------------------------------------------------------
  // Renderers
  // ---------------------------------------------------------------------------------------

  /** Shows a cell as text formatted for its column, in the column's and the scheme's colours. */
  static final class ValueRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 1L;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected,
        boolean focused, int row, int column) {
      JdbTable t = (JdbTable) table;
      Column c = t.columnAtView(column);
      // An empty pick list column shows the pick row its destination values name, as a combo does.
      if (value == null && c != null && c.getPickList() != null && c.getPickList().getPickListDataSet() != null) {
        int match = PickLists.matchingRow(c.getPickList(), t.getDataSet(), row);
        if (match >= 0) {
          value = PickLists.displayText(c.getPickList(), match);
        }
      }
      String text = ValueText.format(c, value);
      super.getTableCellRendererComponent(table, text, selected, focused, row, column);
      setHorizontalAlignment(ValueText.alignment(c));
      t.applyCellStyle(this, c, row, column, selected);
      return this;
    }
  }

  /** Shows a boolean cell as a check box. */
  static final class BooleanRenderer extends JCheckBox implements TableCellRenderer {
    private static final long serialVersionUID = 1L;

    BooleanRenderer() {
      setHorizontalAlignment(SwingConstants.CENTER);
      setBorderPainted(true);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected,
        boolean focused, int row, int column) {
      JdbTable t = (JdbTable) table;
      setSelected(value instanceof Boolean && ((Boolean) value).booleanValue());
      setForeground(selected ? table.getSelectionForeground() : table.getForeground());
      setBackground(selected ? table.getSelectionBackground() : table.getBackground());
      t.applyCellStyle(this, t.columnAtView(column), row, column, selected);
      setBorder(focused ? UIManager.getBorder("Table.focusCellHighlightBorder")
          : BorderFactory.createEmptyBorder(1, 1, 1, 1));
      return this;
    }
  }

  /** Header cell: the caption, one line per "\n", in the column's header colour. */
  static final class HeaderRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 1L;

    HeaderRenderer() {
      setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected,
        boolean focused, int row, int column) {
      JdbTable t = (JdbTable) table;
      String[] lines = t.headerLines(column);
      boolean[] bold = t.headerBoldLines(column, lines);
      StringBuilder html = new StringBuilder("<html><center>");
      for (int i = 0; i < lines.length; i++) {
        if (i > 0) {
          html.append("<br>");
        }
        String line = lines[i].length() == 0 ? "&nbsp;" : escape(lines[i]);
        html.append(bold[i] ? "<b>" + line + "</b>" : line);
      }
      html.append("</center></html>");
      super.getTableCellRendererComponent(table, html.toString(), false, false, row, column);
      Column c = t.columnAtView(column);
      Color fg = c == null ? null : c.getHeaderForeground();
      setForeground(fg != null ? fg : UIManager.getColor("TableHeader.foreground"));
      setBackground(UIManager.getColor("TableHeader.background"));
      setFont(table.getTableHeader() != null ? table.getTableHeader().getFont() : getFont());
      Border border = UIManager.getBorder("TableHeader.cellBorder");
      setBorder(border != null ? border : BorderFactory.createRaisedBevelBorder());
      setIcon(t.sortIcon(column));
      setHorizontalTextPosition(SwingConstants.LEADING);
      return this;
    }

    static String escape(String s) {
      return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
  }

  // ---------------------------------------------------------------------------------------
  // Editors
  // ---------------------------------------------------------------------------------------

  /** Text editor: the column's case and length; the text is read back as the column's type. */
  static final class TextEditor extends DefaultCellEditor {
    private static final long serialVersionUID = 1L;

    private final DBPlainDocument document = new DBPlainDocument();
    private Column column;
    private Object value;
    private final Border normalBorder;

    TextEditor() {
      super(new JTextField());
      JTextField field = (JTextField) getComponent();
      field.setDocument(document);
      // A cell of several lines (e.g. grid scheme colour rules) keeps them when edited; pasted lines stay lines.
      document.putProperty("filterNewlines", Boolean.FALSE);
      normalBorder = BorderFactory.createLineBorder(Color.black);
      setClickCountToStart(2);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean selected,
        int row, int col) {
      JTextField field = (JTextField) getComponent();
      column = ((JdbTable) table).columnAtView(col);
      document.setCharacterCase(column.getCharacterCase());
      document.setMaxLength(column.getDataType() == Variant.STRING ? column.getPrecision() : -1);
      field.setBorder(normalBorder);
      field.setHorizontalAlignment(ValueText.alignment(column));
      field.setFont(table.getFont());
      field.setText(ValueText.format(column, value));
      return field;
    }

    @Override
    public boolean stopCellEditing() {
      JTextField field = (JTextField) getComponent();
      try {
        Object parsed = ValueText.parse(column, field.getText());
        value = parsed == null ? NO_VALUE : parsed;
      } catch (ParseException e) {
        field.setBorder(BorderFactory.createLineBorder(Color.red));
        return false;
      }
      return super.stopCellEditing();
    }

    @Override
    public Object getCellEditorValue() {
      return value;
    }
  }

  /** Check box editor of boolean columns. */
  static TableCellEditor booleanEditor() {
    JCheckBox box = new JCheckBox();
    box.setHorizontalAlignment(SwingConstants.CENTER);
    return new DefaultCellEditor(box);
  }

  /** List editor of pick list and item list columns. */
  static final class ListEditor extends DefaultCellEditor {
    private static final long serialVersionUID = 1L;

    private Column column;

    @SuppressWarnings("unchecked")
    ListEditor() {
      super(new JComboBox<Object>());
      setClickCountToStart(2);
    }

    @SuppressWarnings("unchecked")
    private JComboBox<Object> box() {
      return (JComboBox<Object>) getComponent();
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean selected,
        int row, int col) {
      JdbTable t = (JdbTable) table;
      column = t.columnAtView(col);
      JComboBox<Object> box = box();
      box.removeAllItems();
      box.setFont(table.getFont());
      PickListDescriptor pick = column.getPickList();
      Object selection = ValueText.format(column, value);
      if (pick != null && pick.getPickListDataSet() != null) {
        List<PickLists.PickItem> items = PickLists.pickItems(pick);
        int match = PickLists.matchingRow(pick, t.getDataSet(), row);
        for (PickLists.PickItem item : items) {
          box.addItem(item);
          if (item.row == match) {
            selection = item;
          }
        }
        box.setEditable(!pick.isEnforceIntegrity());
      } else {
        for (Object item : PickLists.listItems(column.getItemList())) {
          box.addItem(ValueText.format(column, item));
        }
        box.setEditable(true);
      }
      box.setSelectedItem(selection);
      return box;
    }

    @Override
    public Object getCellEditorValue() {
      JComboBox<Object> box = box();
      Object item = box.isEditable() ? box.getEditor().getItem() : box.getSelectedItem();
      if (item instanceof PickLists.PickItem) {
        return item;
      }
      String text = item == null ? "" : item.toString();
      PickListDescriptor pick = column.getPickList();
      if (pick != null && pick.getPickListDataSet() != null) {
        int row = PickLists.findByText(pick, text);
        if (row >= 0) {
          return new PickLists.PickItem(row, text);
        }
      }
      if (text.trim().length() == 0) {
        return NO_VALUE;
      }
      return text;
    }
  }

  /**
   * Editor of custom-editable columns: a text field with a button that runs the column's custom
   * edit (the table stores the value it returns).
   */
  static final class CustomEditor extends AbstractCellEditor implements TableCellEditor {
    private static final long serialVersionUID = 1L;

    private final JPanel panel = new JPanel(new BorderLayout());
    private final TextEditor text = new TextEditor();
    private final JButton button = new JButton("...");
    private JdbTable table;
    private int row;
    private int column;

    CustomEditor() {
      button.setMargin(new Insets(0, 2, 0, 2));
      button.setFocusable(false);
      button.setFont(button.getFont().deriveFont(Font.PLAIN));
      button.addActionListener(e -> {
        JdbTable t = table;
        int r = row;
        int c = column;
        cancelCellEditing();
        if (t != null) {
          t.runCustomEdit(r, c);
        }
      });
      panel.add(button, BorderLayout.EAST);
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean selected,
        int row, int column) {
      this.table = (JdbTable) table;
      this.row = row;
      this.column = column;
      Component field = text.getTableCellEditorComponent(table, value, selected, row, column);
      panel.add(field, BorderLayout.CENTER);
      return panel;
    }

    @Override
    public boolean isCellEditable(java.util.EventObject e) {
      return text.isCellEditable(e);
    }

    @Override
    public boolean stopCellEditing() {
      if (!text.stopCellEditing()) {
        return false;
      }
      return super.stopCellEditing();
    }

    @Override
    public void cancelCellEditing() {
      text.cancelCellEditing();
      super.cancelCellEditing();
    }

    public Object getCellEditorValue() {
      return text.getCellEditorValue();
    }
  }
}
