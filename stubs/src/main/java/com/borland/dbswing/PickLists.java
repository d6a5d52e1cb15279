// Part of the stand-in for Borland dbSwing (com.borland.dbswing), written for this project; not the original library.
package com.borland.dbswing;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ItemListDescriptor;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.Variant;

import java.util.ArrayList;
import java.util.List;

/**
 * Choices of a column for list editors: the rows of its pick list, or the values of its item list.
 */
final class PickLists {

  private PickLists() {
  }

  /** One row of a pick list, shown by its display text. */
  static final class PickItem {
    final int row;
    final String text;

    PickItem(int row, String text) {
      this.row = row;
      this.text = text;
    }

    @Override
    public String toString() {
      return text;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof PickItem ? ((PickItem) o).row == row && ((PickItem) o).text.equals(text)
          : false;
    }

    @Override
    public int hashCode() {
      return row * 31 + text.hashCode();
    }
  }

  /** The display text of one pick list row. */
  static String displayText(PickListDescriptor pick, int row) {
    DataSet ds = pick.getPickListDataSet();
    String display = pick.getLookupDisplayColumn();
    String[] columns = display != null ? new String[] {display} : pick.getPickListDisplayColumns();
    if (columns == null || columns.length == 0) {
      columns = pick.getPickListColumns();
    }
    StringBuilder s = new StringBuilder();
    Variant v = new Variant();
    for (int i = 0; columns != null && i < columns.length; i++) {
      ds.getVariant(columns[i], row, v);
      if (i > 0) {
        s.append(' ');
      }
      s.append(ValueText.format(ds.getColumn(columns[i]), v));
    }
    return s.toString();
  }

  /** The choices of a pick list, one per row of its data set. */
  static List<PickItem> pickItems(PickListDescriptor pick) {
    List<PickItem> items = new ArrayList<>();
    DataSet ds = pick == null ? null : pick.getPickListDataSet();
    if (ds == null || !ds.isOpen()) {
      return items;
    }
    int n = ds.getRowCount();
    for (int row = 0; row < n; row++) {
      items.add(new PickItem(row, displayText(pick, row)));
    }
    return items;
  }

  /** The values of an item list (empty when there is none). */
  static Object[] listItems(ItemListDescriptor items) {
    if (items == null) {
      return new Object[0];
    }
    try {
      return items.getItems();
    } catch (RuntimeException e) {
      return new Object[0];
    }
  }

  /**
   * The pick list row that matches a row of the edited data set (its destination values), or -1.
   * row -1 means the current row.
   */
  static int matchingRow(PickListDescriptor pick, DataSet target, int row) {
    DataSet ds = pick.getPickListDataSet();
    String[] keys = pick.getPickListColumns();
    String[] dest = pick.getDestinationColumns();
    if (ds == null || keys == null || dest == null || keys.length != dest.length
        || target.getRowCount() == 0) {
      return -1;
    }
    Variant[] wanted = new Variant[dest.length];
    for (int i = 0; i < dest.length; i++) {
      wanted[i] = new Variant();
      if (row < 0) {
        target.getVariant(dest[i], wanted[i]);
      } else {
        target.getVariant(dest[i], row, wanted[i]);
      }
      if (wanted[i].isNull()) {
        return -1;
      }
    }
    Variant v = new Variant();
    int n = ds.getRowCount();
    for (int r = 0; r < n; r++) {
      boolean same = true;
      for (int i = 0; i < keys.length && same; i++) {
        ds.getVariant(keys[i], r, v);
        same = !v.isNull() && v.getString().equals(wanted[i].getString());
      }
      if (same) {
        return r;
      }
    }
    return -1;
  }

  /** The first pick list row whose display text is the given text, or -1. */
  static int findByText(PickListDescriptor pick, String text) {
    DataSet ds = pick.getPickListDataSet();
    if (ds == null || !ds.isOpen()) {
      return -1;
    }
    int n = ds.getRowCount();
    for (int r = 0; r < n; r++) {
      if (displayText(pick, r).equals(text)) {
        return r;
      }
    }
    return -1;
  }

  /**
   * Chooses a pick list row for the current row of the edited data set: copies its pick list
   * columns into the destination columns, and its display text into the column itself when that
   * column is stored (not looked up) and no destination.
   */
  static void choose(DataSet target, Column column, PickListDescriptor pick, int pickRow) {
    DataSet ds = pick.getPickListDataSet();
    String[] keys = pick.getPickListColumns();
    String[] dest = pick.getDestinationColumns();
    boolean columnIsDestination = false;
    for (int i = 0; keys != null && dest != null && i < keys.length && i < dest.length; i++) {
      Variant v = new Variant();
      ds.getVariant(keys[i], pickRow, v);
      target.setVariant(dest[i], v);
      columnIsDestination |= dest[i].equalsIgnoreCase(column.getColumnName());
    }
    if (!columnIsDestination && !column.isCalculated()) {
      String display = pick.getLookupDisplayColumn();
      Variant v = new Variant();
      if (display != null && ds.hasColumn(display) != null) {
        ds.getVariant(display, pickRow, v);
      } else {
        v.setString(displayText(pick, pickRow));
      }
      Variant typed = new Variant();
      typed.setAsObject(v.getAsObject(), column.getDataType());
      target.setVariant(column.getColumnName(), typed);
    }
  }

  /** Clears the destination columns (and a stored column) for an empty choice. */
  static void clear(DataSet target, Column column, PickListDescriptor pick) {
    String[] dest = pick.getDestinationColumns();
    Variant nul = new Variant();
    nul.setAssignedNull();
    boolean columnIsDestination = false;
    for (int i = 0; dest != null && i < dest.length; i++) {
      target.setVariant(dest[i], nul);
      columnIsDestination |= dest[i].equalsIgnoreCase(column.getColumnName());
    }
    if (!columnIsDestination && !column.isCalculated()) {
      target.setVariant(column.getColumnName(), nul);
    }
  }
}
