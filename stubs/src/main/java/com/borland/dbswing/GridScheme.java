// Part of the stand-in for Borland dbSwing (com.borland.dbswing), written for this project; not the original library.
package com.borland.dbswing;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The display scheme of one JdbTable, kept in {@link JdbTable#schemeStore} under the table's grid
 * id. The scheme map holds three strings:
 * <ul>
 * <li>"LAYOUT": the columns in view order, separated by ";", each "NAME:width" (pixels), or
 * "-NAME" for a column the user hid;</li>
 * <li>"ROW_FG" and "ROW_BG": row colour rules, one per line, each "#RRGGBB:condition". A cell
 * takes the colour of the first rule whose condition holds for its row (and column; see
 * {@link RowCondition}).</li>
 * </ul>
 */
final class GridScheme {

  /** One colour rule. */
  static final class Rule {
    Color color;
    String condition;

    Rule(Color color, String condition) {
      this.color = color;
      this.condition = condition == null ? "" : condition;
    }

    @Override
    public String toString() {
      return condition;
    }
  }

  private final JdbTable table;
  private String loadedId;
  private String layout;
  private final Set<String> hidden = new HashSet<>();
  final List<Rule> foregroundRules = new ArrayList<>();
  final List<Rule> backgroundRules = new ArrayList<>();
  private final RowCondition conditions = new RowCondition();

  GridScheme(JdbTable table) {
    this.table = table;
  }

  /** The grid id the scheme belongs to, or null when the table has none or there is no store. */
  String id() {
    return JdbTable.schemeStore == null ? null : table.getID();
  }

  /** Loads the table's scheme from the store (once per grid id) and applies it. */
  void load() {
    String id = id();
    if (id == null || id.equals(loadedId)) {
      return;
    }
    loadedId = id;
    HashMap<String, Object> map;
    try {
      map = JdbTable.schemeStore.load(id);
    } catch (RuntimeException e) {
      // A store that cannot answer leaves the table as it is.
      map = null;
    }
    foregroundRules.clear();
    backgroundRules.clear();
    hidden.clear();
    layout = null;
    if (map != null) {
      layout = (String) map.get("LAYOUT");
      parseRules((String) map.get("ROW_FG"), foregroundRules);
      parseRules((String) map.get("ROW_BG"), backgroundRules);
      if (layout != null) {
        for (String entry : layout.split(";")) {
          if (entry.startsWith("-")) {
            hidden.add(entry.substring(1).trim().toUpperCase(Locale.ROOT));
          }
        }
      }
    }
    if (table.getColumnCount() > 0) {
      table.createColumns();
      applyLayout();
    }
    table.repaint();
  }

  /** Stores the current layout and rules under the table's grid id. */
  void save() {
    String id = id();
    if (id == null) {
      return;
    }
    HashMap<String, Object> map = new HashMap<>();
    layout = currentLayout();
    map.put("LAYOUT", layout);
    map.put("ROW_FG", formatRules(foregroundRules));
    map.put("ROW_BG", formatRules(backgroundRules));
    JdbTable.schemeStore.save(id, map);
    loadedId = id;
  }

  boolean isHidden(String columnName) {
    return hidden.contains(columnName.toUpperCase(Locale.ROOT));
  }

  void setHidden(String columnName, boolean hide) {
    if (hide) {
      hidden.add(columnName.toUpperCase(Locale.ROOT));
    } else {
      hidden.remove(columnName.toUpperCase(Locale.ROOT));
    }
  }

  /** The layout string of the table as it is now. */
  String currentLayout() {
    StringBuilder s = new StringBuilder();
    TableColumnModel cm = table.getColumnModel();
    for (int i = 0; i < cm.getColumnCount(); i++) {
      TableColumn tc = cm.getColumn(i);
      if (s.length() > 0) {
        s.append(';');
      }
      s.append(tc.getIdentifier()).append(':').append(tc.getWidth());
    }
    for (String name : hidden) {
      if (s.length() > 0) {
        s.append(';');
      }
      s.append('-').append(name);
    }
    return s.toString();
  }

  /** Orders and sizes the table columns as the loaded layout says. */
  void applyLayout() {
    if (layout == null || layout.length() == 0) {
      return;
    }
    TableColumnModel cm = table.getColumnModel();
    int position = 0;
    for (String entry : layout.split(";")) {
      entry = entry.trim();
      if (entry.length() == 0 || entry.startsWith("-")) {
        continue;
      }
      int colon = entry.lastIndexOf(':');
      String name = colon < 0 ? entry : entry.substring(0, colon);
      int width = -1;
      if (colon >= 0) {
        try {
          width = Integer.parseInt(entry.substring(colon + 1).trim());
        } catch (NumberFormatException e) {
          width = -1;
        }
      }
      for (int i = position; i < cm.getColumnCount(); i++) {
        TableColumn tc = cm.getColumn(i);
        if (String.valueOf(tc.getIdentifier()).equalsIgnoreCase(name)) {
          if (width > 0) {
            tc.setPreferredWidth(width);
            tc.setWidth(width);
          }
          cm.moveColumn(i, position++);
          break;
        }
      }
    }
  }

  // -------------------------------------------------------------------------------------------
  // Colour rules
  // -------------------------------------------------------------------------------------------

  static void parseRules(String text, List<Rule> rules) {
    if (text == null) {
      return;
    }
    for (String line : text.split("\r?\n")) {
      int colon = line.indexOf(':');
      if (!line.startsWith("#") || colon < 0) {
        continue;
      }
      try {
        rules.add(new Rule(Color.decode(line.substring(0, colon).trim()), line.substring(colon + 1)));
      } catch (NumberFormatException e) {
        // A rule with an unreadable colour is left out.
      }
    }
  }

  static String formatRules(List<Rule> rules) {
    StringBuilder s = new StringBuilder();
    for (Rule rule : rules) {
      if (s.length() > 0) {
        s.append('\n');
      }
      s.append(String.format("#%06X", rule.color.getRGB() & 0xFFFFFF)).append(':')
          .append(rule.condition.replace('\n', ' ').replace('\r', ' '));
    }
    return s.toString();
  }

  Color foreground(int row, Column column) {
    return colour(foregroundRules, row, column);
  }

  Color background(int row, Column column) {
    return colour(backgroundRules, row, column);
  }

  private Color colour(List<Rule> rules, int row, Column column) {
    DataSet ds = table.getDataSet();
    if (rules.isEmpty() || ds == null) {
      return null;
    }
    for (Rule rule : rules) {
      if (conditions.test(rule.condition, ds, row, column)) {
        return rule.color;
      }
    }
    return null;
  }
}
