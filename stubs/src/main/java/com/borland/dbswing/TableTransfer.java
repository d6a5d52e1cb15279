// Part of the stand-in for Borland dbSwing (com.borland.dbswing), written for this project; not the original library.
package com.borland.dbswing;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ValidationException;
import com.borland.dx.dataset.Variant;

import java.awt.Component;
import java.awt.Cursor;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableColumnModel;

/**
 * Export of a JdbTable's rows to a file and import of rows from a file, with the file dialogs.
 */
final class TableTransfer {

  private TableTransfer() {
  }

  static final String[] SUFFIXES = {"txt", "xls", "xlsx"};
  private static final String[] DESCRIPTIONS = {"Text (tab separated) (*.txt)",
      "Excel 97-2003 (*.xls)", "Excel (*.xlsx)"};

  /** The exporter that writes files with a suffix (txt for anything unknown). */
  static TableExporter exporterFor(String suffix) {
    if ("xls".equalsIgnoreCase(suffix)) {
      return new ExcelTableExporter();
    }
    if ("xlsx".equalsIgnoreCase(suffix)) {
      return new ExcelXTableExporter();
    }
    return new TextTableExporter();
  }

  private static String suffixOf(File file) {
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
  }

  private static String known(String suffix) {
    for (String s : SUFFIXES) {
      if (s.equalsIgnoreCase(suffix)) {
        return s;
      }
    }
    return null;
  }

  /** A file chooser in a directory, offering the three formats, the preferred one selected. */
  private static JFileChooser chooser(String directory, String preferredSuffix) {
    JFileChooser chooser = new JFileChooser();
    if (directory != null && directory.length() > 0 && new File(directory).isDirectory()) {
      chooser.setCurrentDirectory(new File(directory));
    }
    String preferred = known(preferredSuffix);
    if (preferred == null) {
      preferred = "txt";
    }
    FileFilter selected = null;
    for (int i = 0; i < SUFFIXES.length; i++) {
      FileFilter f = new FileNameExtensionFilter(DESCRIPTIONS[i], SUFFIXES[i]);
      chooser.addChoosableFileFilter(f);
      if (SUFFIXES[i].equals(preferred)) {
        selected = f;
      }
    }
    chooser.setFileFilter(selected);
    return chooser;
  }

  private static String title(JdbTable table, String action) {
    String id = table.getName();
    return id == null ? action : action + " - " + id;
  }

  /** The caption of a column on one line. */
  static String caption(Column column) {
    return String.valueOf(column.getCaption()).replace("\r", "").replace('\n', ' ').trim();
  }

  // -------------------------------------------------------------------------------------------
  // Export
  // -------------------------------------------------------------------------------------------

  static void export(JdbTable table) {
    Component parent = SwingUtilities.getWindowAncestor(table);
    JFileChooser chooser = chooser(JdbTable.defaultExportDirectory, JdbTable.defaultExportFileSuffix);
    chooser.setDialogTitle(title(table, "Export"));
    if (table.getName() != null) {
      String suffix = ((FileNameExtensionFilter) chooser.getFileFilter()).getExtensions()[0];
      chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), table.getName() + "." + suffix));
    }
    if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
      return;
    }
    File file = chooser.getSelectedFile();
    String suffix = known(suffixOf(file));
    if (suffix == null) {
      FileFilter filter = chooser.getFileFilter();
      suffix = filter instanceof FileNameExtensionFilter
          ? ((FileNameExtensionFilter) filter).getExtensions()[0] : "txt";
      file = new File(file.getPath() + "." + suffix);
    }
    if (file.exists() && JOptionPane.showConfirmDialog(parent, file.getPath()
        + " exists. Replace it?", chooser.getDialogTitle(), JOptionPane.YES_NO_OPTION)
        != JOptionPane.YES_OPTION) {
      return;
    }
    Cursor cursor = table.getCursor();
    table.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    try {
      int rows = write(table, exporterFor(suffix), file.getPath());
      JOptionPane.showMessageDialog(parent, rows + " rows written to " + file.getPath(),
          chooser.getDialogTitle(), JOptionPane.INFORMATION_MESSAGE);
    } catch (IOException | RuntimeException e) {
      JOptionPane.showMessageDialog(parent, String.valueOf(e.getMessage()),
          chooser.getDialogTitle(), JOptionPane.ERROR_MESSAGE);
    } finally {
      table.setCursor(cursor);
    }
  }

  /** Writes the shown columns (in view order) of all rows through an exporter; the row count. */
  static int write(JdbTable table, TableExporter exporter, String path) throws IOException {
    if (table.isEditing()) {
      table.getCellEditor().stopCellEditing();
    }
    DBTableModel model = (DBTableModel) table.getModel();
    TableColumnModel cm = table.getColumnModel();
    int n = cm.getColumnCount();
    int[] modelIndex = new int[n];
    String[] titles = new String[n];
    int[] widths = new int[n];
    int charWidth = Math.max(1, table.getFontMetrics(table.getFont()).charWidth('0'));
    for (int i = 0; i < n; i++) {
      modelIndex[i] = cm.getColumn(i).getModelIndex();
      Column c = model.getColumn(modelIndex[i]);
      titles[i] = caption(c);
      widths[i] = c.getWidth() > 0 ? c.getWidth() : cm.getColumn(i).getWidth() / charWidth;
    }
    exporter.open(path);
    int rows = 0;
    try {
      if (exporter instanceof TableFormattableExporter) {
        ((TableFormattableExporter) exporter).setColumnWidths(widths);
      }
      exporter.writeTitle(titles);
      rows = model.getRowCount();
      Object[] values = new Object[n];
      for (int r = 0; r < rows; r++) {
        for (int i = 0; i < n; i++) {
          values[i] = model.getValueAt(r, modelIndex[i]);
        }
        exporter.writeRow(values);
      }
    } finally {
      exporter.close();
    }
    return rows;
  }

  // -------------------------------------------------------------------------------------------
  // Import
  // -------------------------------------------------------------------------------------------

  static void importRows(JdbTable table) {
    Component parent = SwingUtilities.getWindowAncestor(table);
    JFileChooser chooser = chooser(JdbTable.defaultImportDirectory, JdbTable.defaultImportFileSuffix);
    chooser.setDialogTitle(title(table, "Import"));
    if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
      return;
    }
    File file = chooser.getSelectedFile();
    List<Object[]> lines;
    try {
      lines = TableImporter.read(file);
    } catch (IOException | RuntimeException e) {
      JOptionPane.showMessageDialog(parent, String.valueOf(e.getMessage()),
          chooser.getDialogTitle(), JOptionPane.ERROR_MESSAGE);
      return;
    }
    Cursor cursor = table.getCursor();
    table.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    int added;
    try {
      added = append(table, lines);
    } finally {
      table.setCursor(cursor);
    }
    if (added >= 0) {
      JOptionPane.showMessageDialog(parent, added + " rows read from " + file.getPath(),
          chooser.getDialogTitle(), JOptionPane.INFORMATION_MESSAGE);
    }
  }

  /**
   * Appends rows to the table's data set: the first line names the columns (by caption or column
   * name); each further non-empty line becomes a posted row. Stops at the first refused row (which
   * is reported and cancelled). Returns the number of rows added, -1 when no column matched.
   */
  static int append(JdbTable table, List<Object[]> lines) {
    DataSet ds = table.getDataSet();
    if (ds == null || lines.isEmpty()) {
      return 0;
    }
    Object[] titles = lines.get(0);
    Column[] targets = new Column[titles.length];
    boolean any = false;
    for (int i = 0; i < titles.length; i++) {
      String t = titles[i] == null ? "" : titles[i].toString().trim();
      for (Column c : ds.getColumns()) {
        if (t.length() > 0 && DBTableModel.isShown(c)
            && (caption(c).equals(t) || c.getColumnName().equalsIgnoreCase(t))) {
          targets[i] = c;
          any = true;
          break;
        }
      }
    }
    if (!any) {
      table.report(new ValidationException(ValidationException.INVALID_VALUE,
          "The first line of the file names none of the table's columns", null));
      return -1;
    }
    List<Integer> filled = new ArrayList<>();
    for (int r = 1; r < lines.size(); r++) {
      if (!isEmpty(lines.get(r))) {
        filled.add(r);
      }
    }
    return appendRows(table, filled, (data, r) -> {
      Object[] line = lines.get(r);
      for (int i = 0; i < line.length && i < targets.length; i++) {
        if (targets[i] != null) {
          store(data, targets[i], line[i]);
        }
      }
    }, (r, e) -> new ValidationException(ValidationException.INVALID_VALUE, "Line " + (r + 1)
        + ": " + (e.getMessage() == null ? e.toString() : e.getMessage()),
        e instanceof ValidationException ? ((ValidationException) e).getErrorColumn() : null));
  }

  /** Fills the current (new) row of a data set from one source row. */
  interface RowFill<T> {
    void fill(DataSet ds, T row) throws Exception;
  }

  /**
   * Appends a row to the table's data set for each source row: inserted after the last row, filled,
   * posted. Stops at the first refused row: its new row is cancelled and the table reports what
   * report makes of the source row and the exception. Returns the number of rows added.
   */
  static <T> int appendRows(JdbTable table, List<T> rows, RowFill<T> fill,
      BiFunction<T, Exception, Throwable> report) {
    DataSet ds = table.getDataSet();
    if (table.isEditing()) {
      table.getCellEditor().cancelCellEditing();
    }
    int added = 0;
    for (T row : rows) {
      try {
        if (ds.isEditing()) {
          ds.post();
        }
        ds.last();
        ds.insertRow(false);
        fill.fill(ds, row);
        ds.post();
        added++;
      } catch (Exception e) {
        try {
          if (ds.isEditingNewRow()) {
            ds.cancel();
          }
        } catch (RuntimeException ignored) {
          // The report below tells what went wrong.
        }
        table.report(report.apply(row, e));
        break;
      }
    }
    return added;
  }

  private static boolean isEmpty(Object[] line) {
    for (Object o : line) {
      if (o != null && o.toString().trim().length() > 0) {
        return false;
      }
    }
    return true;
  }

  /** Stores one file value into a column of the current (new) row. */
  private static void store(DataSet ds, Column c, Object value) throws ParseException {
    PickListDescriptor pick = c.getPickList();
    String text = value == null ? "" : value instanceof Double ? number((Double) value)
        : value instanceof java.util.Date ? ValueText.format(c, value) : value.toString();
    if (pick != null && pick.getPickListDataSet() != null && pick.getDestinationColumns() != null) {
      if (text.trim().length() > 0) {
        int row = PickLists.findByText(pick, text);
        if (row < 0) {
          throw new ValidationException(ValidationException.INVALID_VALUE,
              "Not in the list of " + caption(c) + ": " + text, c);
        }
        PickLists.choose(ds, c, pick, row);
      }
      return;
    }
    if (c.isCalculated() || !c.isEditable()) {
      return;
    }
    Variant v = new Variant();
    if (value instanceof Double && Variant.isNumericType(c.getDataType())) {
      v.setAsObject(new BigDecimal(number((Double) value)), c.getDataType());
    } else if (value instanceof java.util.Date && c.getDataType() != Variant.STRING) {
      v.setAsObject(value, c.getDataType());
    } else if (value instanceof Boolean && c.getDataType() == Variant.BOOLEAN) {
      v.setBoolean((Boolean) value);
    } else {
      Object parsed = ValueText.parse(c, text);
      if (parsed == null) {
        return;
      }
      v.setAsObject(parsed, c.getDataType());
    }
    ds.setVariant(c.getColumnName(), v);
  }

  /** A number as plain text, without ".0" for whole numbers. */
  private static String number(Double d) {
    BigDecimal b = new BigDecimal(Double.toString(d)).stripTrailingZeros();
    if (b.scale() < 0) {
      b = b.setScale(0);
    }
    return b.toPlainString();
  }
}
