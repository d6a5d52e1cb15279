// Stand-in for com.borland.dbswing.JdbTable (Borland dbSwing), written for this project from its callers; not the original library.
package com.borland.dbswing;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.dataformat.VariantHolder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A table that shows a data set: one row per row of the data set's view, one column per visible
 * column, headed by the column captions. The selection and the data set's current row follow each
 * other. Cells are edited through the data set: text cells in the column's type, case and length,
 * pick list and item list columns in a list, boolean columns with a check box, custom-editable
 * columns with a "..." button that runs the column's custom edit. A click on a column header sorts
 * the data set by that column. The right mouse button offers export to a file, import from a file,
 * the data pipeline, and the grid's display scheme (layout and row colours), each as far as the
 * static defaults of this class and the installed stores allow.
 */
public class JdbTable extends JTable implements DataSetAware {
  private static final long serialVersionUID = 1L;

  // -----------------------------------------------------------------------------------------
  // Settings shared by all tables (the application sets them after sign-in)
  // -----------------------------------------------------------------------------------------

  /** Whether tables may export their rows to a file. */
  public static boolean defaultExportable = true;
  /** Whether tables may import rows from a file. */
  public static boolean defaultImportable = true;
  /** Whether tables may send rows into the data pipeline. */
  public static boolean defaultPipeOutputable = true;
  /** Whether tables may take rows from the data pipeline. */
  public static boolean defaultPipeInputable = true;
  /** Whether the user may edit the field maps of the pipeline. */
  public static boolean defaultPipeOutMapEditable = true;
  public static boolean defaultPipeInMapEditable = true;
  /** Suffix (txt, xls, xlsx) offered first when exporting / importing; null for txt. */
  public static String defaultExportFileSuffix = null;
  public static String defaultImportFileSuffix = null;
  /** Directory the export / import file choosers open in; null for the user's default. */
  public static String defaultExportDirectory = null;
  public static String defaultImportDirectory = null;
  /** Names of columns that no table shows or exports. */
  public static String[] shieldedColumnNames = null;
  /** Where grid schemes (layout and row colours) are kept; null: no schemes. */
  public static SchemeStore schemeStore = null;
  /** Edits the condition of a row colour rule; null: conditions cannot be edited. */
  public static ColumnConditionSetter columnConditionSetter = null;

  /**
   * Keeps the display scheme of grids by grid id ({@link JdbTable#getID()}). A scheme map holds
   * "ROW_FG" and "ROW_BG" (row colour rules, see {@link GridScheme}) and "LAYOUT" (column order,
   * widths and hidden columns), all strings.
   */
  public interface SchemeStore {
    /** The scheme of a grid, or null when it has none. */
    HashMap<String, Object> load(String gridId);

    void save(String gridId, HashMap<String, Object> scheme);
  }

  /**
   * Lets the user edit the condition of a row colour rule of a table. {@code initiate} is the
   * current condition text (may be empty); on OK the new text goes into {@code finish.value} and
   * true is returned; false means cancelled.
   */
  public static abstract class ColumnConditionSetter {
    public abstract boolean config(Component c, String title, JdbTable table, boolean defaultClear,
        String initiate, VariantHolder<String> finish);
  }

  /**
   * How captions with several lines ("\n") are shown in the header. {@link #plain}: every column
   * shows all its lines. {@link #highlight}: like plain, with the upper lines in bold where a new
   * group of columns starts (the upper lines differ from the column before). {@link #merge}: an
   * upper line that equals the one of the column before is left blank, so that it shows once for
   * the group.
   */
  public enum MultiLineHeaderMode {
    plain, highlight, merge
  }

  // -----------------------------------------------------------------------------------------
  // State
  // -----------------------------------------------------------------------------------------

  private final DBTableModel dataModel;
  private DataSet dataSet;
  private boolean editable = true;
  private boolean syncing;
  private final Navigation navigation = new Navigation();

  private MultiLineHeaderMode multiLineHeaderMode = MultiLineHeaderMode.highlight;
  private int headerFixedLineCount = -1;
  private ArrayList<int[]> headerGroupMap;
  private String headerGroupColumnName;

  private String sortColumn;
  private boolean sortDescending;

  final GridScheme scheme = new GridScheme(this);

  private final TableCellRenderer valueRenderer = new TableCells.ValueRenderer();
  private final TableCellRenderer booleanRenderer = new TableCells.BooleanRenderer();
  private final TableCellRenderer headerRenderer = new TableCells.HeaderRenderer();
  /** Renderers the caller set with setDefaultRenderer, by cell class. */
  private final HashMap<Class<?>, TableCellRenderer> callerRenderers = new HashMap<>();

  public JdbTable() {
    super();
    dataModel = new DBTableModel();
    dataModel.structureListener = changed -> {
      if (changed) {
        createColumns();
      } else {
        columnsChanged();
      }
    };
    setAutoCreateColumnsFromModel(false);
    setModel(dataModel);
    setAutoResizeMode(AUTO_RESIZE_OFF);
    setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    setSurrendersFocusOnKeystroke(true);
    putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    adjustRowHeight();
    getSelectionModel().addListSelectionListener(this::selectionChanged);
    MouseAdapter mouse = new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        popup(e);
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        popup(e);
      }
    };
    addMouseListener(mouse);
    JTableHeader header = getTableHeader();
    header.addMouseListener(mouse);
    header.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1
            && getTableHeader().getResizingColumn() == null) {
          sortBy(columnAtPoint(e.getPoint()));
        }
      }
    });
    header.setDefaultRenderer(headerRenderer);
    getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "jdbCancelRow");
    getActionMap().put("jdbCancelRow", new AbstractAction() {
      private static final long serialVersionUID = 1L;

      public void actionPerformed(ActionEvent e) {
        cancelRow();
      }

      /** Only while there is an edit to cancel, so that Escape reaches the window otherwise. */
      @Override
      public boolean isEnabled() {
        return isEditing() || (dataSet != null && editable && dataSet.isEditing());
      }
    });
  }

  @Override
  public void updateUI() {
    super.updateUI();
    adjustRowHeight();
  }

  private void adjustRowHeight() {
    if (getFont() != null) {
      FontMetrics fm = getFontMetrics(getFont());
      setRowHeight(Math.max(16, fm.getHeight() + 4));
    }
  }

  // -----------------------------------------------------------------------------------------
  // Data set
  // -----------------------------------------------------------------------------------------

  public DataSet getDataSet() {
    return dataSet;
  }

  /** Shows a data set (null: none). Setting the same data set again shows it afresh. */
  public void setDataSet(DataSet dataSet) {
    if (isEditing()) {
      getCellEditor().cancelCellEditing();
    }
    if (this.dataSet != dataSet) {
      if (this.dataSet != null) {
        this.dataSet.removeNavigationListener(navigation);
      }
      this.dataSet = dataSet;
      if (dataSet != null) {
        dataSet.addNavigationListener(navigation);
      }
      sortColumn = null;
    }
    dataModel.setDataSet(dataSet);
    dataModel.fireTableDataChanged();
    syncSelection();
  }

  /** The data set column shown in a view column (null when out of range). */
  Column columnAtView(int viewColumn) {
    if (viewColumn < 0 || viewColumn >= getColumnCount()) {
      return null;
    }
    int modelIndex = convertColumnIndexToModel(viewColumn);
    return modelIndex < 0 || modelIndex >= dataModel.getColumnCount() ? null
        : dataModel.getColumn(modelIndex);
  }

  /** Makes the table columns for the model's columns, keeping widths and order of known ones. */
  void createColumns() {
    if (isEditing()) {
      getCellEditor().cancelCellEditing();
    }
    TableColumnModel cm = getColumnModel();
    HashMap<String, Integer> oldWidths = new HashMap<>();
    List<String> oldOrder = new ArrayList<>();
    for (int i = 0; i < cm.getColumnCount(); i++) {
      TableColumn tc = cm.getColumn(i);
      String id = String.valueOf(tc.getIdentifier()).toUpperCase();
      oldWidths.put(id, tc.getWidth());
      oldOrder.add(id);
    }
    while (cm.getColumnCount() > 0) {
      cm.removeColumn(cm.getColumn(0));
    }
    List<TableColumn> made = new ArrayList<>();
    for (int i = 0; i < dataModel.getColumnCount(); i++) {
      Column c = dataModel.getColumn(i);
      if (scheme.isHidden(c.getColumnName())) {
        continue;
      }
      TableColumn tc = new TableColumn(i);
      tc.setIdentifier(c.getColumnName());
      tc.setHeaderValue(c.getCaption());
      Integer w = oldWidths.get(c.getColumnName().toUpperCase());
      tc.setPreferredWidth(w != null ? w : defaultWidth(c));
      tc.setWidth(tc.getPreferredWidth());
      made.add(tc);
    }
    // Columns that were shown before keep their order; new ones follow in data set order.
    made.sort((a, b) -> {
      int ia = oldOrder.indexOf(String.valueOf(a.getIdentifier()).toUpperCase());
      int ib = oldOrder.indexOf(String.valueOf(b.getIdentifier()).toUpperCase());
      if (ia < 0 && ib < 0) {
        return Integer.compare(a.getModelIndex(), b.getModelIndex());
      }
      return ia < 0 ? 1 : ib < 0 ? -1 : Integer.compare(ia, ib);
    });
    for (TableColumn tc : made) {
      cm.addColumn(tc);
    }
    if (oldOrder.isEmpty()) {
      scheme.applyLayout();
    }
    if (getTableHeader() != null) {
      getTableHeader().resizeAndRepaint();
    }
  }

  /** The shown columns are the same, but their captions or other properties may have changed. */
  private void columnsChanged() {
    TableColumnModel cm = getColumnModel();
    for (int i = 0; i < cm.getColumnCount(); i++) {
      TableColumn tc = cm.getColumn(i);
      if (tc.getModelIndex() < dataModel.getColumnCount()) {
        tc.setHeaderValue(dataModel.getColumn(tc.getModelIndex()).getCaption());
      }
    }
    if (getTableHeader() != null) {
      getTableHeader().resizeAndRepaint();
    }
    repaint();
  }

  /** Pixel width for a column: its width in characters, or its caption, type and length. */
  private int defaultWidth(Column c) {
    FontMetrics fm = getFontMetrics(getFont());
    int charWidth = Math.max(fm.charWidth('0'), fm.charWidth('M') * 3 / 4);
    int chars = c.getWidth();
    if (chars <= 0) {
      switch (c.getDataType()) {
      case Variant.DATE:
        chars = 10;
        break;
      case Variant.TIME:
        chars = 8;
        break;
      case Variant.TIMESTAMP:
        chars = 19;
        break;
      case Variant.BOOLEAN:
        chars = 4;
        break;
      default:
        chars = Variant.isNumericType(c.getDataType()) ? 12
            : c.getPrecision() > 0 ? Math.min(c.getPrecision(), 30) : 15;
      }
    }
    int width = chars * charWidth + 8;
    for (String line : String.valueOf(c.getCaption()).split("\n")) {
      width = Math.max(width, fm.stringWidth(line) + 16);
    }
    return Math.min(width, 600);
  }

  /** Sets a renderer for the cells of a class; it takes the place of the table's own. */
  @Override
  public void setDefaultRenderer(Class<?> columnClass, TableCellRenderer renderer) {
    super.setDefaultRenderer(columnClass, renderer);
    if (callerRenderers == null) {
      // Called while JTable itself is being made.
      return;
    }
    if (renderer != null) {
      callerRenderers.put(columnClass, renderer);
    } else {
      callerRenderers.remove(columnClass);
    }
  }

  @Override
  public TableCellRenderer getCellRenderer(int row, int column) {
    TableColumn tc = getColumnModel().getColumn(column);
    if (tc.getCellRenderer() != null) {
      return tc.getCellRenderer();
    }
    if (callerRenderers != null && !callerRenderers.isEmpty()) {
      for (Class<?> k = getColumnClass(column); k != null; k = k.getSuperclass()) {
        TableCellRenderer r = callerRenderers.get(k);
        if (r != null) {
          return r;
        }
      }
    }
    Column c = columnAtView(column);
    if (c != null && c.getDataType() == Variant.BOOLEAN) {
      return booleanRenderer;
    }
    return valueRenderer;
  }

  /** Colours (and font) of a cell: the scheme's row colour rules, else the table's own. */
  void applyCellStyle(JComponent cell, Column c, int row, int viewColumn, boolean selected) {
    cell.setFont(getFont());
    if (selected) {
      return;
    }
    Color ruleFg = scheme.foreground(row, c);
    Color ruleBg = scheme.background(row, c);
    cell.setForeground(ruleFg != null ? ruleFg : getForeground());
    cell.setBackground(ruleBg != null ? ruleBg : getBackground());
  }

  // -----------------------------------------------------------------------------------------
  // Editing
  // -----------------------------------------------------------------------------------------

  /** Whether the user may edit cells (the data set and its columns must allow it too). */
  public void setEditable(boolean editable) {
    if (!editable && isEditing()) {
      getCellEditor().cancelCellEditing();
    }
    this.editable = editable;
  }

  @Override
  public boolean isCellEditable(int row, int column) {
    Column c = columnAtView(column);
    if (!editable || dataSet == null || c == null || !isEnabled()) {
      return false;
    }
    try {
      if (!dataSet.isEditable() || !c.isEditable()
          || c.getDataType() == Variant.INPUTSTREAM) {
        return false;
      }
      // A looked-up column is edited by choosing from its pick list.
      if (c.isCalculated() && !(c.getPickList() != null && c.getPickList().getDestinationColumns() != null)) {
        return false;
      }
      boolean newRow = dataSet.isEditingNewRow() && dataSet.getRow() == row;
      return newRow || dataSet.isEnableUpdate();
    } catch (RuntimeException e) {
      return false;
    }
  }

  @Override
  public TableCellEditor getCellEditor(int row, int column) {
    Column c = columnAtView(column);
    if (c == null) {
      return super.getCellEditor(row, column);
    }
    if (c.getPickList() != null && c.getPickList().getPickListDataSet() != null
        || c.getItemList() != null) {
      return new TableCells.ListEditor();
    }
    if (c.isCustomEditable()) {
      return new TableCells.CustomEditor();
    }
    if (c.getDataType() == Variant.BOOLEAN) {
      return TableCells.booleanEditor();
    }
    return new TableCells.TextEditor();
  }

  @Override
  public boolean editCellAt(int row, int column, EventObject e) {
    if (dataSet == null || row < 0 || row >= getRowCount()) {
      return false;
    }
    if (dataSet.getRow() != row && !moveTo(row)) {
      return false;
    }
    return super.editCellAt(row, column, e);
  }

  /** The editor goes before the value is written, so a refused value may open the cell again. */
  @Override
  public void editingStopped(javax.swing.event.ChangeEvent e) {
    TableCellEditor editor = getCellEditor();
    if (editor != null) {
      Object value = editor.getCellEditorValue();
      int row = editingRow;
      int column = editingColumn;
      removeEditor();
      setValueAt(value, row, column);
    }
  }

  @Override
  public void setValueAt(Object value, int row, int column) {
    Column c = columnAtView(column);
    if (c == null || dataSet == null) {
      return;
    }
    try {
      if (dataSet.getRow() != row && !moveTo(row)) {
        return;
      }
      if (value instanceof PickLists.PickItem && c.getPickList() != null) {
        PickLists.choose(dataSet, c, c.getPickList(), ((PickLists.PickItem) value).row);
        return;
      }
      if ((value == null || value == TableCells.NO_VALUE) && c.getPickList() != null
          && c.getPickList().getPickListDataSet() != null) {
        Variant old = new Variant();
        dataSet.getVariant(c.getOrdinal(), row, old);
        if (!old.isNull()) {
          PickLists.clear(dataSet, c, c.getPickList());
        }
        return;
      }
      Variant v = new Variant();
      if (value == null || value == TableCells.NO_VALUE) {
        v.setAssignedNull();
      } else {
        v.setAsObject(value, c.getDataType());
      }
      Variant old = new Variant();
      dataSet.getVariant(c.getOrdinal(), row, old);
      if (old.isNull() ? v.isNull() : old.equals(v)) {
        return;
      }
      dataSet.setVariant(c.getOrdinal(), v);
    } catch (Exception e) {
      report(e);
    }
  }

  /** Runs the custom edit of a custom-editable column for a row and stores the value it gives. */
  void runCustomEdit(int row, int column) {
    Column c = columnAtView(column);
    if (c == null || dataSet == null || !isCellEditable(row, column)) {
      return;
    }
    try {
      if (dataSet.getRow() != row && !moveTo(row)) {
        return;
      }
      Variant value = c.customEdit(dataSet);
      if (value != null) {
        dataSet.setVariant(c.getOrdinal(), value);
      }
    } catch (Exception e) {
      report(e);
    }
    requestFocusInWindow();
  }

  /** Escape outside a cell editor cancels the edit of the current row. */
  private void cancelRow() {
    if (isEditing()) {
      getCellEditor().cancelCellEditing();
      return;
    }
    if (dataSet != null && editable && dataSet.isEditing()) {
      try {
        dataSet.cancel();
      } catch (Exception e) {
        report(e);
      }
    }
  }

  /** Reports an error of a user action to the data set exception listeners. */
  void report(Throwable e) {
    DataSetException.handleException(dataSet, this, e);
  }

  // -----------------------------------------------------------------------------------------
  // Current row and selection
  // -----------------------------------------------------------------------------------------

  /** Moves the data set to a row (posting an edit); false when it did not move. */
  private boolean moveTo(int row) {
    try {
      return dataSet.goToRow(row) && dataSet.getRow() == row;
    } catch (Exception e) {
      report(e);
      SwingUtilities.invokeLater(this::syncSelection);
      return false;
    }
  }

  private void selectionChanged(ListSelectionEvent e) {
    if (syncing || dataSet == null) {
      return;
    }
    int lead = getSelectionModel().getLeadSelectionIndex();
    if (lead < 0 || lead >= getRowCount() || !isRowSelected(lead) || dataSet.getRow() == lead) {
      return;
    }
    syncing = true;
    try {
      moveTo(lead);
    } finally {
      syncing = false;
    }
  }

  /** Selects the data set's current row (keeping a multiple selection that holds it). */
  void syncSelection() {
    if (dataSet == null || syncing) {
      return;
    }
    int row;
    try {
      row = dataSet.getRow();
    } catch (RuntimeException e) {
      return;
    }
    if (row < 0 || row >= getRowCount()) {
      return;
    }
    ListSelectionModel sm = getSelectionModel();
    if (sm.getLeadSelectionIndex() == row && isRowSelected(row)) {
      return;
    }
    syncing = true;
    try {
      if (isRowSelected(row)) {
        sm.addSelectionInterval(row, row);
      } else {
        int column = Math.max(0, getColumnModel().getSelectionModel().getLeadSelectionIndex());
        if (column >= getColumnCount()) {
          column = 0;
        }
        changeSelection(row, column, false, false);
      }
      if (getColumnCount() > 0) {
        scrollRectToVisible(getCellRect(row, Math.max(0, getSelectedColumn()), true));
      }
    } finally {
      syncing = false;
    }
  }

  @Override
  public void tableChanged(TableModelEvent e) {
    if (isEditing() && (e.getType() != TableModelEvent.UPDATE
        || e.getLastRow() == Integer.MAX_VALUE || e.getFirstRow() == TableModelEvent.HEADER_ROW)) {
      getCellEditor().cancelCellEditing();
    }
    super.tableChanged(e);
    if (dataSet != null && !syncing && (e.getType() != TableModelEvent.UPDATE
        || e.getLastRow() == Integer.MAX_VALUE)) {
      syncSelection();
    }
  }

  private class Navigation implements NavigationListener {
    public void navigated(NavigationEvent event) {
      if (SwingUtilities.isEventDispatchThread()) {
        syncSelection();
      } else {
        SwingUtilities.invokeLater(JdbTable.this::syncSelection);
      }
    }
  }

  // -----------------------------------------------------------------------------------------
  // Sorting
  // -----------------------------------------------------------------------------------------

  /** Sorts the data set by the column of a view column: ascending, then descending. */
  private void sortBy(int viewColumn) {
    Column c = columnAtView(viewColumn);
    if (c == null || dataSet == null || c.getDataType() == Variant.INPUTSTREAM) {
      return;
    }
    if (isEditing() && !getCellEditor().stopCellEditing()) {
      return;
    }
    boolean descending = c.getColumnName().equalsIgnoreCase(sortColumn) && !sortDescending;
    try {
      dataSet.setSort(new SortDescriptor(new String[] {c.getColumnName()}, true, descending));
      sortColumn = c.getColumnName();
      sortDescending = descending;
    } catch (Exception e) {
      report(e);
    }
    getTableHeader().repaint();
  }

  /** The sort arrow of a view column's header, or null. */
  Icon sortIcon(int viewColumn) {
    Column c = columnAtView(viewColumn);
    if (c == null || sortColumn == null || !c.getColumnName().equalsIgnoreCase(sortColumn)
        || dataSet == null || dataSet.getSort() == null) {
      return null;
    }
    return UIManager.getIcon(sortDescending ? "Table.descendingSortIcon" : "Table.ascendingSortIcon");
  }

  // -----------------------------------------------------------------------------------------
  // Header lines
  // -----------------------------------------------------------------------------------------

  public void setMultiLineHeaderMode(MultiLineHeaderMode mode) {
    multiLineHeaderMode = mode == null ? MultiLineHeaderMode.plain : mode;
    headerChanged();
  }

  /** Number of header lines; -1: as many as the caption with the most lines has. */
  public void setHeaderFixedLineCount(int count) {
    headerFixedLineCount = count;
    headerChanged();
  }

  /**
   * Explicit header groups: each entry {first, last} names a range of model columns whose upper
   * caption lines form one group (drawn once in merge mode, bold at the start in highlight mode).
   * null: groups are the runs of adjacent columns with equal upper lines.
   */
  public void setHeaderGroupMap(ArrayList<int[]> map) {
    headerGroupMap = map;
    headerChanged();
  }

  /** The first column that takes part in header groups (columns before it are never grouped). */
  public void setHeaderGroupColumnName(String columnName) {
    headerGroupColumnName = columnName;
    headerChanged();
  }

  private void headerChanged() {
    if (getTableHeader() != null) {
      getTableHeader().resizeAndRepaint();
    }
  }

  private String[] captionLines(int viewColumn) {
    Column c = columnAtView(viewColumn);
    return c == null ? new String[] {""} : String.valueOf(c.getCaption()).split("\n", -1);
  }

  /** The header lines of a view column, padded at the top to the table's line count. */
  String[] headerLines(int viewColumn) {
    int count = headerFixedLineCount;
    if (count <= 0) {
      count = 1;
      for (int i = 0; i < getColumnCount(); i++) {
        count = Math.max(count, captionLines(i).length);
      }
    }
    String[] own = captionLines(viewColumn);
    if (own.length > count) {
      // Lines beyond the count are joined into the last one.
      String[] joined = new String[count];
      System.arraycopy(own, 0, joined, 0, count - 1);
      joined[count - 1] = String.join(" ", java.util.Arrays.copyOfRange(own, count - 1, own.length));
      own = joined;
    }
    String[] lines = new String[count];
    for (int i = 0; i < count; i++) {
      int j = i - (count - own.length);
      lines[i] = j >= 0 ? own[j] : "";
    }
    if (multiLineHeaderMode == MultiLineHeaderMode.merge && !startsGroup(viewColumn)) {
      for (int i = 0; i < count - 1; i++) {
        lines[i] = "";
      }
    }
    return lines;
  }

  /** Which header lines of a view column are bold. */
  boolean[] headerBoldLines(int viewColumn, String[] lines) {
    boolean[] bold = new boolean[lines.length];
    if (multiLineHeaderMode == MultiLineHeaderMode.highlight && lines.length > 1
        && startsGroup(viewColumn)) {
      for (int i = 0; i < lines.length - 1; i++) {
        bold[i] = lines[i].length() > 0;
      }
    }
    return bold;
  }

  private boolean grouped(int viewColumn) {
    if (headerGroupColumnName == null) {
      return true;
    }
    int first = dataModel.findColumn(headerGroupColumnName);
    return first < 0 || convertColumnIndexToModel(viewColumn) >= first;
  }

  /** True when a view column starts a header group (its upper lines differ from its left one). */
  private boolean startsGroup(int viewColumn) {
    if (viewColumn <= 0 || !grouped(viewColumn) || !grouped(viewColumn - 1)) {
      return true;
    }
    if (headerGroupMap != null) {
      int model = convertColumnIndexToModel(viewColumn);
      int left = convertColumnIndexToModel(viewColumn - 1);
      for (int[] group : headerGroupMap) {
        if (group != null && group.length >= 2 && model > group[0] && model <= group[1]
            && left >= group[0] && left <= group[1]) {
          return false;
        }
      }
      return true;
    }
    String[] a = captionLines(viewColumn);
    String[] b = captionLines(viewColumn - 1);
    if (a.length < 2 || a.length != b.length) {
      return true;
    }
    for (int i = 0; i < a.length - 1; i++) {
      if (!a[i].equals(b[i])) {
        return true;
      }
    }
    return false;
  }

  // -----------------------------------------------------------------------------------------
  // Identity, export, import, pipeline, scheme
  // -----------------------------------------------------------------------------------------

  /**
   * The grid id of this table, upper case: the simple class name of the window or internal frame
   * that holds it, a dot and the table's name ({@link #setName}), e.g. "SYSUSERFRAME.LISTTABLE";
   * the name alone while the table is in no window; null when it has no name.
   */
  public String getID() {
    String name = getName();
    if (name == null || name.length() == 0) {
      return null;
    }
    String id = name;
    for (Container c = getParent(); c != null; c = c.getParent()) {
      if (c instanceof JInternalFrame || c instanceof Window) {
        String className = c.getClass().getName();
        id = className.substring(className.lastIndexOf('.') + 1) + "." + name;
        break;
      }
    }
    return id.toUpperCase(java.util.Locale.ROOT);
  }

  /** Whether the rows may be exported ({@link #defaultExportable}). */
  public boolean isExportable() {
    return defaultExportable;
  }

  /** Whether rows may be imported: {@link #defaultImportable}, and the table and data set take new rows. */
  boolean isImportable() {
    return defaultImportable && editable && dataSet != null && dataSet.isEditable()
        && dataSet.isEnableInsert();
  }

  /** Asks for a file and writes the shown columns of all rows into it (txt, xls or xlsx). */
  public void saveToFile() {
    if (!isExportable() || dataSet == null) {
      return;
    }
    TableTransfer.export(this);
  }

  /** Asks for a file (txt, xls or xlsx) and appends its rows to the data set. */
  public void loadFromFile() {
    if (!isImportable()) {
      return;
    }
    TableTransfer.importRows(this);
  }

  @Override
  public void addNotify() {
    super.addNotify();
    // As a data-aware component, the table opens its data set when it is shown.
    if (dataSet != null && !dataSet.isOpen()) {
      dataSet.open();
    }
    scheme.load();
  }

  private void popup(MouseEvent e) {
    if (!e.isPopupTrigger()) {
      return;
    }
    if (e.getSource() == this) {
      int row = rowAtPoint(e.getPoint());
      if (row >= 0 && !isRowSelected(row)) {
        changeSelection(row, Math.max(0, columnAtPoint(e.getPoint())), false, false);
      }
    }
    TableMenu.show(this, (Component) e.getSource(), e.getX(), e.getY(),
        e.getSource() == this ? columnAtPoint(e.getPoint())
            : getTableHeader().columnAtPoint(e.getPoint()));
  }
}
