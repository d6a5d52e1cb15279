// Part of the stand-in for Borland dbSwing (com.borland.dbswing), written for this project; not the original library.
package com.borland.dbswing;

import com.borland.dx.dataset.Column;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * The context menu of a JdbTable: export and import, the data pipeline (send to / take from a
 * socket, edit the field maps), and the display scheme (columns shown, save the layout, row
 * colours). Each entry shows only where the table's settings allow it.
 */
final class TableMenu {

  private TableMenu() {
  }

  static void show(JdbTable table, Component invoker, int x, int y, int viewColumn) {
    JPopupMenu menu = new JPopupMenu();
    if (table.getDataSet() != null) {
      if (table.isExportable()) {
        add(menu, "Export...", table::saveToFile);
      }
      if (table.isImportable()) {
        add(menu, "Import...", table::loadFromFile);
      }
      addPipeline(table, menu);
      addScheme(table, menu);
    }
    if (menu.getComponentCount() > 0) {
      menu.show(invoker, x, y);
    }
  }

  /** Adds an entry to a popup menu or a menu (JMenu.add puts it into its own popup). */
  private static JMenuItem add(Container menu, String text, Runnable action) {
    JMenuItem item = new JMenuItem(text);
    item.addActionListener(e -> action.run());
    menu.add(item);
    return item;
  }

  private static void failed(JdbTable table, String title, RuntimeException e) {
    JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(table),
        e.getMessage() == null ? e.toString() : e.getMessage(), title, JOptionPane.ERROR_MESSAGE);
  }

  private static void addPipeline(JdbTable table, JPopupMenu menu) {
    String id = table.getID();
    if (DataPipeline.definition == null || id == null) {
      return;
    }
    boolean out = JdbTable.defaultPipeOutputable;
    boolean in = JdbTable.defaultPipeInputable && table.isImportable();
    if (!out && !in) {
      return;
    }
    menu.addSeparator();
    try {
      if (out) {
        JMenu send = new JMenu("Send to pipeline");
        for (String ds : DataPipeline.definition.listSocketOutputByGrid(id)) {
          add(send, DataPipeline.caption(ds), () -> {
            try {
              int n = DataPipeline.send(table, ds);
              JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(table),
                  n + " rows sent to " + DataPipeline.caption(ds), "Data pipeline",
                  JOptionPane.INFORMATION_MESSAGE);
            } catch (RuntimeException e) {
              failed(table, "Data pipeline", e);
            }
          });
        }
        send.setEnabled(send.getItemCount() > 0);
        menu.add(send);
        if (JdbTable.defaultPipeOutMapEditable) {
          add(menu, "Pipeline output map...", () -> TableDialogs.editPipeMap(table, true));
        }
      }
      if (in) {
        JMenu take = new JMenu("Take from pipeline");
        for (String ds : DataPipeline.definition.listSocketInputByGrid(id)) {
          JMenuItem item = add(take, DataPipeline.caption(ds) + " (" + DataPipeline.size(ds) + ")",
              () -> {
                try {
                  int n = DataPipeline.receive(table, ds);
                  JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(table),
                      n + " rows taken from " + DataPipeline.caption(ds), "Data pipeline",
                      JOptionPane.INFORMATION_MESSAGE);
                } catch (RuntimeException e) {
                  failed(table, "Data pipeline", e);
                }
              });
          item.setEnabled(DataPipeline.size(ds) > 0);
        }
        take.setEnabled(take.getItemCount() > 0);
        menu.add(take);
        if (JdbTable.defaultPipeInMapEditable) {
          add(menu, "Pipeline input map...", () -> TableDialogs.editPipeMap(table, false));
        }
      }
    } catch (RuntimeException e) {
      // The definition could not be read (e.g. the server is not reachable).
      JMenuItem item = new JMenuItem("Data pipeline: " + e.getMessage());
      item.setEnabled(false);
      menu.add(item);
    }
  }

  private static void addScheme(JdbTable table, JPopupMenu menu) {
    DBTableModel model = (DBTableModel) table.getModel();
    if (model.getColumnCount() == 0) {
      return;
    }
    menu.addSeparator();
    JMenu columns = new JMenu("Columns");
    for (int i = 0; i < model.getColumnCount(); i++) {
      Column c = model.getColumn(i);
      String caption = TableTransfer.caption(c);
      JCheckBoxMenuItem item = new JCheckBoxMenuItem(caption.length() == 0 ? c.getColumnName() : caption,
          !table.scheme.isHidden(c.getColumnName()));
      item.addActionListener(e -> {
        table.scheme.setHidden(c.getColumnName(), !item.isSelected());
        table.createColumns();
      });
      columns.add(item);
    }
    menu.add(columns);
    if (table.scheme.id() != null) {
      add(menu, "Save layout", () -> {
        try {
          table.scheme.save();
        } catch (RuntimeException e) {
          failed(table, "Save layout", e);
        }
      });
      add(menu, "Row colours...", () -> TableDialogs.editRowColours(table));
    }
  }
}
