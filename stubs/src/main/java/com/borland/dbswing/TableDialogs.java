// Part of the stand-in for Borland dbSwing (com.borland.dbswing), written for this project; not the original library.
package com.borland.dbswing;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.dataformat.VariantHolder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * The dialogs of the JdbTable context menu: the field map of a pipeline socket and the row colour
 * rules of the grid scheme.
 */
final class TableDialogs {

  private TableDialogs() {
  }

  private static JDialog dialog(JdbTable table, String title) {
    Window owner = SwingUtilities.getWindowAncestor(table);
    JDialog dialog = new JDialog(owner, title, java.awt.Dialog.ModalityType.APPLICATION_MODAL);
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    return dialog;
  }

  private static void failed(Component parent, String title, RuntimeException e) {
    JOptionPane.showMessageDialog(parent, e.getMessage() == null ? e.toString() : e.getMessage(),
        title, JOptionPane.ERROR_MESSAGE);
  }

  /** A choice shown by its caption. */
  private static final class Choice {
    final String name;
    final String caption;

    Choice(String name, String caption) {
      this.name = name;
      this.caption = caption;
    }

    @Override
    public String toString() {
      return caption == null || caption.length() == 0 || caption.equals(name) ? name
          : caption + " (" + name + ")";
    }
  }

  // -------------------------------------------------------------------------------------------
  // Pipeline field map
  // -------------------------------------------------------------------------------------------

  /**
   * Edits the field map between the table and a socket: for output, which grid field fills each
   * socket field; for input, which socket field fills each grid field.
   */
  static void editPipeMap(JdbTable table, boolean output) {
    String title = output ? "Pipeline output map" : "Pipeline input map";
    String gridId = table.getID();
    DataSet ds = table.getDataSet();
    List<Choice> sockets = new ArrayList<>();
    try {
      for (HashMap<String, Object> socket : DataPipeline.definition.listSocket()) {
        sockets.add(new Choice(String.valueOf(socket.get("DS_NAME")),
            socket.get("DS_CAP") == null ? null : socket.get("DS_CAP").toString()));
      }
    } catch (RuntimeException e) {
      failed(table, title, e);
      return;
    }
    if (sockets.isEmpty() || ds == null || gridId == null) {
      JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(table), "No data sockets",
          title, JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    List<Choice> gridFields = new ArrayList<>();
    for (Column c : ds.getColumns()) {
      if (!c.isCalculated() || output) {
        gridFields.add(new Choice(c.getColumnName(), TableTransfer.caption(c)));
      }
    }

    JDialog dialog = dialog(table, title);
    JComboBox<Choice> socketBox = new JComboBox<>(sockets.toArray(new Choice[0]));
    DefaultTableModel rows = new DefaultTableModel(new Object[] {
        output ? "Socket field" : "Grid field", output ? "Grid field" : "Socket field"}, 0) {
      private static final long serialVersionUID = 1L;

      @Override
      public boolean isCellEditable(int row, int column) {
        return column == 1;
      }
    };
    JTable mapTable = new JTable(rows);
    mapTable.setRowHeight(table.getRowHeight());
    JComboBox<Object> valueBox = new JComboBox<>();
    mapTable.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(valueBox));

    Runnable load = () -> {
      if (mapTable.isEditing()) {
        mapTable.getCellEditor().cancelCellEditing();
      }
      rows.setRowCount(0);
      valueBox.removeAllItems();
      valueBox.addItem("");
      String socket = ((Choice) socketBox.getSelectedItem()).name;
      try {
        List<String> socketFields = DataPipeline.fields(socket);
        if (output) {
          HashMap<String, String> map = DataPipeline.definition.fetchOutputMap(gridId, socket);
          for (Choice c : gridFields) {
            valueBox.addItem(c);
          }
          for (String f : socketFields) {
            rows.addRow(new Object[] {f, find(gridFields, map.get(f))});
          }
        } else {
          HashMap<String, String> map = DataPipeline.definition.fetchInputMap(gridId, socket);
          for (String f : socketFields) {
            valueBox.addItem(f);
          }
          for (Choice c : gridFields) {
            String f = map.get(c.name);
            rows.addRow(new Object[] {c, f == null ? "" : f});
          }
        }
      } catch (RuntimeException e) {
        failed(dialog, title, e);
      }
    };
    socketBox.addActionListener(e -> load.run());

    JButton ok = new JButton("OK");
    JButton cancel = new JButton("Cancel");
    ok.addActionListener(e -> {
      if (mapTable.isEditing()) {
        mapTable.getCellEditor().stopCellEditing();
      }
      HashMap<String, String> map = new HashMap<>();
      for (int r = 0; r < rows.getRowCount(); r++) {
        Object key = rows.getValueAt(r, 0);
        Object value = rows.getValueAt(r, 1);
        String k = key instanceof Choice ? ((Choice) key).name : String.valueOf(key);
        String v = value instanceof Choice ? ((Choice) value).name
            : value == null ? "" : value.toString();
        if (v.length() > 0) {
          map.put(k, v);
        }
      }
      String socket = ((Choice) socketBox.getSelectedItem()).name;
      try {
        if (output) {
          DataPipeline.definition.saveOutputMap(gridId, socket, map);
        } else {
          DataPipeline.definition.saveInputMap(gridId, socket, map);
        }
        dialog.dispose();
      } catch (RuntimeException ex) {
        failed(dialog, title, ex);
      }
    });
    cancel.addActionListener(e -> dialog.dispose());

    JPanel top = new JPanel(new BorderLayout(4, 4));
    top.add(new JLabel("Socket:"), BorderLayout.WEST);
    top.add(socketBox, BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(ok);
    buttons.add(cancel);
    JPanel content = new JPanel(new BorderLayout(4, 4));
    content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    content.add(top, BorderLayout.NORTH);
    JScrollPane scroll = new JScrollPane(mapTable);
    scroll.setPreferredSize(new Dimension(table.getRowHeight() * 24, table.getRowHeight() * 14));
    content.add(scroll, BorderLayout.CENTER);
    content.add(buttons, BorderLayout.SOUTH);
    dialog.setContentPane(content);
    dialog.getRootPane().setDefaultButton(ok);
    Help.registerHelpKey(dialog.getRootPane(), DataPipeline.class.getName());
    load.run();
    dialog.pack();
    dialog.setLocationRelativeTo(SwingUtilities.getWindowAncestor(table));
    dialog.setVisible(true);
  }

  private static Object find(List<Choice> choices, String name) {
    if (name == null) {
      return "";
    }
    for (Choice c : choices) {
      if (c.name.equalsIgnoreCase(name)) {
        return c;
      }
    }
    return name;
  }

  // -------------------------------------------------------------------------------------------
  // Row colours
  // -------------------------------------------------------------------------------------------

  /** Edits the foreground and background colour rules of the table's scheme and saves them. */
  static void editRowColours(JdbTable table) {
    String title = "Row colours";
    JDialog dialog = dialog(table, title);
    DefaultListModel<GridScheme.Rule> fg = new DefaultListModel<>();
    DefaultListModel<GridScheme.Rule> bg = new DefaultListModel<>();
    for (GridScheme.Rule r : table.scheme.foregroundRules) {
      fg.addElement(new GridScheme.Rule(r.color, r.condition));
    }
    for (GridScheme.Rule r : table.scheme.backgroundRules) {
      bg.addElement(new GridScheme.Rule(r.color, r.condition));
    }
    JPanel lists = new JPanel(new GridLayout(2, 1, 4, 4));
    lists.add(rulePanel(dialog, table, "Text colour", fg));
    lists.add(rulePanel(dialog, table, "Background colour", bg));

    JButton ok = new JButton("OK");
    JButton cancel = new JButton("Cancel");
    ok.addActionListener(e -> {
      List<GridScheme.Rule> oldFg = new ArrayList<>(table.scheme.foregroundRules);
      List<GridScheme.Rule> oldBg = new ArrayList<>(table.scheme.backgroundRules);
      table.scheme.foregroundRules.clear();
      table.scheme.backgroundRules.clear();
      for (int i = 0; i < fg.size(); i++) {
        table.scheme.foregroundRules.add(fg.get(i));
      }
      for (int i = 0; i < bg.size(); i++) {
        table.scheme.backgroundRules.add(bg.get(i));
      }
      try {
        table.scheme.save();
        dialog.dispose();
      } catch (RuntimeException ex) {
        table.scheme.foregroundRules.clear();
        table.scheme.foregroundRules.addAll(oldFg);
        table.scheme.backgroundRules.clear();
        table.scheme.backgroundRules.addAll(oldBg);
        failed(dialog, title, ex);
      }
      table.repaint();
    });
    cancel.addActionListener(e -> dialog.dispose());
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(ok);
    buttons.add(cancel);
    JPanel content = new JPanel(new BorderLayout(4, 4));
    content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    content.add(lists, BorderLayout.CENTER);
    content.add(buttons, BorderLayout.SOUTH);
    dialog.setContentPane(content);
    Help.registerHelpKey(dialog.getRootPane(), GridScheme.class.getName());
    dialog.pack();
    dialog.setLocationRelativeTo(SwingUtilities.getWindowAncestor(table));
    dialog.setVisible(true);
  }

  private static JPanel rulePanel(JDialog dialog, JdbTable table, String title,
      DefaultListModel<GridScheme.Rule> rules) {
    JList<GridScheme.Rule> list = new JList<>(rules);
    list.setCellRenderer(new DefaultListCellRenderer() {
      private static final long serialVersionUID = 1L;

      @Override
      public Component getListCellRendererComponent(JList<?> l, Object value, int index,
          boolean selected, boolean focused) {
        GridScheme.Rule rule = (GridScheme.Rule) value;
        super.getListCellRendererComponent(l, rule.condition.length() == 0 ? "(all rows)"
            : rule.condition, index, selected, focused);
        setIcon(new ColourIcon(rule.color));
        return this;
      }
    });
    JButton add = new JButton("Add...");
    JButton condition = new JButton("Condition...");
    JButton colour = new JButton("Colour...");
    JButton remove = new JButton("Remove");
    JButton up = new JButton("Up");
    add.addActionListener(e -> {
      Color c = JColorChooser.showDialog(dialog, title, Color.black);
      if (c == null) {
        return;
      }
      String cond = editCondition(dialog, table, title, "");
      if (cond != null) {
        rules.addElement(new GridScheme.Rule(c, cond));
      }
    });
    condition.addActionListener(e -> {
      GridScheme.Rule rule = list.getSelectedValue();
      if (rule != null) {
        String cond = editCondition(dialog, table, title, rule.condition);
        if (cond != null) {
          rule.condition = cond;
          list.repaint();
        }
      }
    });
    colour.addActionListener(e -> {
      GridScheme.Rule rule = list.getSelectedValue();
      if (rule != null) {
        Color c = JColorChooser.showDialog(dialog, title, rule.color);
        if (c != null) {
          rule.color = c;
          list.repaint();
        }
      }
    });
    remove.addActionListener(e -> {
      int i = list.getSelectedIndex();
      if (i >= 0) {
        rules.remove(i);
      }
    });
    up.addActionListener(e -> {
      int i = list.getSelectedIndex();
      if (i > 0) {
        GridScheme.Rule rule = rules.remove(i);
        rules.add(i - 1, rule);
        list.setSelectedIndex(i - 1);
      }
    });
    JPanel buttons = new JPanel(new GridLayout(0, 1, 2, 2));
    buttons.add(add);
    buttons.add(condition);
    buttons.add(colour);
    buttons.add(up);
    buttons.add(remove);
    JPanel east = new JPanel(new BorderLayout());
    east.add(buttons, BorderLayout.NORTH);
    JPanel panel = new JPanel(new BorderLayout(4, 4));
    panel.setBorder(BorderFactory.createTitledBorder(title));
    JScrollPane scroll = new JScrollPane(list);
    scroll.setPreferredSize(new Dimension(table.getRowHeight() * 22, table.getRowHeight() * 6));
    panel.add(scroll, BorderLayout.CENTER);
    panel.add(east, BorderLayout.EAST);
    return panel;
  }

  /**
   * The new condition text of a rule (null when cancelled): through the application's
   * {@link JdbTable#columnConditionSetter}, or as plain text without one.
   */
  private static String editCondition(Component parent, JdbTable table, String title, String current) {
    if (JdbTable.columnConditionSetter != null) {
      VariantHolder<String> finish = new VariantHolder<>();
      if (JdbTable.columnConditionSetter.config(parent, title, table, false, current, finish)) {
        return finish.value == null ? "" : finish.value;
      }
      return null;
    }
    Object text = JOptionPane.showInputDialog(parent, "Condition", title,
        JOptionPane.PLAIN_MESSAGE, null, null, current);
    return text == null ? null : text.toString();
  }

  /** A small square of a colour. */
  private static final class ColourIcon implements javax.swing.Icon {
    private final Color color;

    ColourIcon(Color color) {
      this.color = color;
    }

    public void paintIcon(Component c, java.awt.Graphics g, int x, int y) {
      g.setColor(color);
      g.fillRect(x, y, 12, 12);
      g.setColor(Color.gray);
      g.drawRect(x, y, 11, 11);
    }

    public int getIconWidth() {
      return 12;
    }

    public int getIconHeight() {
      return 12;
    }
  }
}
