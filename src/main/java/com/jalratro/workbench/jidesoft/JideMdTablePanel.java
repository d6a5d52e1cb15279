/*
 * Shows a data set as a JIDE pivot table inside an MdTablePanel and keeps which fields sit in the
 * row, column, data and filter areas. loadLayout reads semicolon-separated field lists from the
 * MDA record for modelId into four name lists. build copies the data set into cached vectors in a
 * worker step, builds a PivotDataModel and places fields from those lists, then its hook installs
 * the model on the pane. The two listeners keep the lists in step with user edits and flag the
 * scheme as modified, marshalLayout writes the live layout back, and resetBuffer drops the cache
 * so the next build re-reads the data.
 */
package com.jalratro.workbench.jidesoft;

import com.borland.dbswing.DBTableModel;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.swing.ExtensionFileFilter;
import com.jalratro.workbench.panelbase.MdTablePanel;
import com.jalratro.workbench.types.BoolStr;
import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.NumberFormatConverter;
import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.grid.DefaultContextSensitiveTableModel;
import com.jidesoft.hssf.HssfPivotTableUtils;
import com.jidesoft.hssf.HssfTableUtils;
import com.jidesoft.pivot.IPivotDataModel;
import com.jidesoft.pivot.PivotDataModel;
import com.jidesoft.pivot.PivotField;
import com.jidesoft.pivot.PivotTablePane;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JTable;

public class JideMdTablePanel extends MdTablePanel {
  /**
   * Created in the constructor; the installed model is replaced on each build and by resetBuffer,
   * and marshalLayout reads the layout from it.
   */
  private PivotTablePane pivotTablePane;

  // For pivot table
  private Vector<String> columnNames = null;

  /**
   * Parallel to columnNames by index; the table model's getColumnClass answers from here, so both
   * must keep the same length and order.
   */
  private Vector<Class<?>> columnClasses = null;

  /**
   * Parallel to columnNames; a column with an empty or null caption falls back to its name.
   */
  private Vector<String> columnCaptions = null;

  /**
   * Cached copy of the data; null means not yet read, and build only re-reads the data set while
   * this is null.
   */
  private Vector<Vector<Object>> rows = null;

  /**
   * Data set column index of each kept column, in the same order as columnNames.
   */
  private Vector<Integer> columnIndices = null;

  /**
   * Field names in area order; loadLayout fills these four lists, areaTypeListener edits them,
   * clearLayout empties them and build applies them.
   */
  private ArrayList<String> rowFieldNames = new ArrayList<String>();

  private ArrayList<String> columnFieldNames = new ArrayList<String>();

  private ArrayList<String> dataFieldNames = new ArrayList<String>();

  private ArrayList<String> filterFieldNames = new ArrayList<String>();

  /**
   * Showing or hiding the field chooser both sync the scheme options and count as a layout change.
   */
  private ComponentAdapter fieldChooserListener = new ComponentAdapter() {
    public void componentHidden(ComponentEvent e) {
      setSchemeOptionsVisible(false);
      // Only the first change sets modified and calls showStatus; later ones fall through while
      // modified stays true.
      if (!modified && (schemeStore != null) && storable) {
        if (gridId != null) {
          modified = true;
          showStatus();
        }
      }
    }

    public void componentShown(ComponentEvent e) {
      setSchemeOptionsVisible(true);
      if (!modified && (schemeStore != null) && storable) {
        if (gridId != null) {
          modified = true;
          showStatus();
        }
      }
    }
  };

  // Area types: 0 = row, 1 = column, 2 = filter, 3 = data
  private PropertyChangeListener areaTypeListener = new PropertyChangeListener() {
    // Ignored while loading, because build itself sets area types when placing fields and would
    // otherwise append duplicate names. Example: a field moved from row (0) to filter (2) is
    // removed from rowFieldNames and appended to filterFieldNames, so it goes last in filter
    // order.
    public void propertyChange(PropertyChangeEvent e) {
      if (!loading && e.getPropertyName().equals("areaType")
          && e.getSource() instanceof PivotField) {
        PivotField field = (PivotField) e.getSource();

        int newAreaType = ((Integer) e.getNewValue()).intValue();

        // An old or new value outside 0 to 3 matches no case, so that side leaves the lists
        // unchanged.
        switch (((Integer) e.getOldValue()).intValue()) {
        case 0:
          rowFieldNames.remove(field.getName());
          break;
        case 1:
          columnFieldNames.remove(field.getName());
          break;
        case 2:
          filterFieldNames.remove(field.getName());
          break;
        case 3:
          dataFieldNames.remove(field.getName());
          break;
        }
        switch (newAreaType) {
        case 0:
          rowFieldNames.add(field.getName());
          break;
        case 1:
          columnFieldNames.add(field.getName());
          break;
        case 2:
          filterFieldNames.add(field.getName());
          break;
        case 3:
          dataFieldNames.add(field.getName());
          break;
        }
        if (!modified && (schemeStore != null) && storable) {
          if (gridId != null) {
            modified = true;
            showStatus();
          }
        }
      }
    }
  };

  static {
    // Fields given CONTEXT are formatted with BigDecimalConverter; setting defaultCreator makes
    // MdTablePanel create this class by default.
    ObjectConverterManager.registerConverter(BigDecimal.class,
        new BigDecimalConverter(), BigDecimalConverter.CONTEXT);
    MdTablePanel.defaultCreator = JideMdTablePanel::new;
  }

  public JideMdTablePanel() {
    super();
    this.initPivotPane();

    implemented = true;
  }

  /**
   * Returns with the four lists untouched when mdaRs or modelId is null or no record has a
   * matching MDA_ID.
   */
  protected void loadLayout() {
    if (this.mdaRs != null && this.modelId != null) {
      int position = this.mdaRs.locate(0, "MDA_ID", this.modelId, 0);

      if (position < 0)
        return;

      Record record = this.mdaRs.getRecord(position);

      String colFormula = record.getField("COL_FML").getString();
      String rowFormula = record.getField("ROW_FML").getString();
      String valFormula = record.getField("VAL_FML").getString();
      // FIL_FML may be missing from the record, in which case the filter list ends up empty.
      String filFormula = "";

      if (record.getField("FIL_FML") != null)
        filFormula = record.getField("FIL_FML").getString();

      String options = record.getField("OPTIONS").getString();

      this.rowFieldNames.clear();

      // Entries are trimmed and empty ones dropped, so "A; ;B" gives [A, B] and an empty formula
      // gives an empty list.
      for (String s : rowFormula.split(";")) {
        s = s.trim();

        if (s.length() > 0)
          this.rowFieldNames.add(s);
      }

      this.columnFieldNames.clear();

      for (String s : colFormula.split(";")) {
        s = s.trim();

        if (s.length() > 0)
          this.columnFieldNames.add(s);
      }

      this.dataFieldNames.clear();

      for (String s : valFormula.split(";")) {
        s = s.trim();

        if (s.length() > 0)
          this.dataFieldNames.add(s);
      }

      this.filterFieldNames.clear();

      for (String s : filFormula.split(";")) {
        s = s.trim();

        if (s.length() > 0)
          this.filterFieldNames.add(s);
      }

      // Options are "key=value" pairs split on ';'. Entries without '=' or with an empty key or
      // value are skipped, and only OPT_VSBL is acted on.
      for (String s : options.split(";")) {
        String option[] = s.split("=");

        if (option.length >= 2) {
          String key = option[0].trim();
          String value = option[1].trim();

          if (key.length() == 0 || value.length() == 0)
            continue;

          if (key.equals("OPT_VSBL")) {
            boolean vsbl = BoolStr.getBoolean(value);

            if (this.schemeOptionsMenuItem.isSelected() != vsbl) {
              // loading is forced to false only around setSelected and restored in finally, even
              // if the call throws.
              boolean oldLoading = this.loading;

              this.loading = false;

              try {
                this.schemeOptionsMenuItem.setSelected(vsbl);
              } finally {
                this.loading = oldLoading;
              }
            }
          }
        }
      }
    }
  }

  protected void clearLayout() {
    this.columnFieldNames.clear();
    this.rowFieldNames.clear();
    this.dataFieldNames.clear();
    this.filterFieldNames.clear();
  }

  /**
   * Reads the field order from the live pivot model rather than the name lists, joining names with
   * ';' and no trailing separator.
   */
  protected void marshalLayout(Record record) {
    String rowFormula = "";
    PivotField rowFields[] = this.pivotTablePane.getPivotDataModel()
        .getRowFields();

    for (PivotField field : rowFields) {
      if (rowFormula.length() > 0)
        rowFormula += ';';

      rowFormula += field.getName();
    }
    record.getField("ROW_FML").setString(rowFormula);

    String colFormula = "";
    PivotField columnFields[] = this.pivotTablePane.getPivotDataModel()
        .getColumnFields();

    for (PivotField field : columnFields) {
      if (colFormula.length() > 0)
        colFormula += ';';

      colFormula += field.getName();
    }
    record.getField("COL_FML").setString(colFormula);

    String valFormula = "";
    PivotField dataFields[] = this.pivotTablePane.getPivotDataModel()
        .getDataFields();

    for (PivotField field : dataFields) {
      if (valFormula.length() > 0)
        valFormula += ';';

      valFormula += field.getName();
    }
    record.getField("VAL_FML").setString(valFormula);

    String filFormula = "";
    PivotField filterFields[] = this.pivotTablePane.getPivotDataModel()
        .getFilterFields();

    for (PivotField field : filterFields) {
      if (filFormula.length() > 0)
        filFormula += ';';

      filFormula += field.getName();
    }
    // Written only when the record has FIL_FML, mirroring loadLayout.
    if (record.getField("FIL_FML") != null)
      record.getField("FIL_FML").setString(filFormula);

    // OPTIONS always ends with ';', for example "OPT_VSBL=<string>;", which loadLayout splits back
    // into one pair.
    StringBuffer sb = new StringBuffer();

    sb.append("OPT_VSBL=" + BoolStr.getString(schemeOptionsMenuItem.isSelected()) + ';');

    record.getField("OPTIONS").setString(sb.toString());
  }

  protected void build() {
    // Export stays disabled until the hook installs the new model.
    this.exportAction.setEnabled(false);

    this.worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        // After the first read the cached rows are reused; later builds only rebuild the pivot
        // model with the current field lists.
        if (rows == null) {
          columnNames = new Vector<String>();
          columnClasses = new Vector<Class<?>>();
          columnCaptions = new Vector<String>();
          rows = new Vector<Vector<Object>>();

          columnIndices = new Vector<Integer>();

          for (int c = 0; c < dataSet.getColumnCount(); c++) {
            Column column = dataSet.getColumn(c);

            // Columns whose visible value is 0 or whose calc type is 2 are left out of the pivot.
            if (column.getVisible() != 0
                && column.getCalcType() != 2) {
              columnNames.add(column.getColumnName());
              columnClasses.add(DBTableModel.getJavaClass(column.getDataType()));

              String caption = column.getCaption();

              if (caption == null || caption.length() == 0)
                caption = column.getColumnName();

              columnCaptions.add(caption);
              columnIndices.add(c);
            }
          }

          int array[] = new int[columnIndices.size()];

          for (int c = 0; c < columnIndices.size(); c++)
            array[c] = columnIndices.elementAt(c).intValue();

          // If the data set is closed, rows stays empty but non-null, so later builds do not read
          // again until resetBuffer.
          if (dataSet.isOpen()) {
            Variant variant = new Variant();

            for (int r = 0; r < dataSet.getRowCount(); r++) {
              Vector<Object> rowData = new Vector<Object>();

              for (int c = 0; c < array.length; c++) {
                // One Variant is reused for every cell; getAsObject gives each cell its own value
                // for the row vector.
                dataSet.getVariant(array[c], r, variant);
                rowData.add(variant.getAsObject());
              }

              rows.add(rowData);

              // Checks for interruption once every 100 rows (r = 0, 100, 200 ...) and aborts the
              // work step.
              if (r % 100 == 0 && Thread.interrupted())
                throw new InterruptedException();
            }
          }
        }

        // Reports the stored Java class per column so the pivot can tell numeric fields from
        // others.
        DefaultContextSensitiveTableModel tableModel = new DefaultContextSensitiveTableModel(
            rows, columnNames) {
          @Override
          public Class<?> getColumnClass(int columnIndex) {
            return columnClasses.get(columnIndex);
          }
        };

        // loading stays true while fields are configured so areaTypeListener ignores the
        // setAreaType calls below; finally restores the old value.
        boolean oldLoading = loading;

        loading = true;

        PivotDataModel pivotDataModel = new PivotDataModel(tableModel);
        // Preferred width is the column width in characters times the width of 'A'; a width of 10
        // with a 7-pixel 'A' gives 70.
        int charWidth = pivotTablePane.getFontMetrics(
            pivotTablePane.getFont()).charWidth('A');

        try {
          for (int i = 0; i < columnNames.size(); i++) {
            PivotField field = pivotDataModel.getField(columnNames.get(i));

            field.setTitle(columnCaptions.elementAt(i));

            Class<?> cls = columnClasses.elementAt(i);

            // Numeric column classes, BigDecimal included, get summary type 0; other classes keep
            // the model's default.
            if (cls.equals(Byte.class) || cls.equals(Short.class)
                || cls.equals(Integer.class) || cls.equals(Long.class)
                || cls.equals(Float.class) || cls.equals(Double.class)
                || cls.equals(BigDecimal.class))
              field.setSummaryType(0);

            Column column = dataSet.hasColumn(columnNames.get(i));

            if (column != null) {
              if (column.getWidth() > 0) {
                field.setPreferredWidth(column.getWidth() * charWidth);
              }
              if (cls.equals(BigDecimal.class)) {
                field.setConverterContext(BigDecimalConverter.CONTEXT);
              }
            }
            // Every field gets the listener, so later user moves update the name lists.
            field.addPropertyChangeListener(areaTypeListener);
          }

          // index counts only fields that exist, so stale names leave no gaps: [X, missing, Y]
          // puts X at 0 and Y at 1.
          int index = 0;

          for (int i = 0; i < rowFieldNames.size(); i++) {
            PivotField field = pivotDataModel.getField(rowFieldNames.get(i));

            if (field != null) {
              field.setAreaType(0);
              field.setAreaIndex(index);
              index++;
            }
          }

          index = 0;

          for (int i = 0; i < columnFieldNames.size(); i++) {
            PivotField field = pivotDataModel.getField(columnFieldNames.get(i));

            if (field != null) {
              field.setAreaType(1);
              field.setAreaIndex(index);
              index++;
            }
          }

          index = 0;

          for (int i = 0; i < dataFieldNames.size(); i++) {
            PivotField field = pivotDataModel.getField(dataFieldNames.get(i));

            if (field != null) {
              field.setAreaType(3);
              field.setAreaIndex(index);
              index++;
            }
          }

          index = 0;

          for (int i = 0; i < filterFieldNames.size(); i++) {
            PivotField field = pivotDataModel.getField(filterFieldNames.get(i));

            if (field != null) {
              field.setAreaType(2);
              field.setAreaIndex(index);
              index++;
            }
          }

          pivotDataModel.setShowGrandTotalForColumn(true);
          pivotDataModel.setShowGrandTotalForRow(true);

          return pivotDataModel;
        } finally {
          loading = oldLoading;
        }
      }
    });

    this.worker.setHook(new WireWorker.Hook() {
      public void hook(Object object) {
        // Runs with the result of work() and installs the new model.
        pivotTablePane.setPivotDataModel((IPivotDataModel) object);

        setSchemeOptionsVisible(schemeOptionsMenuItem.isSelected());

        // Removing before adding keeps exactly one registration across repeated builds.
        pivotTablePane.getFieldChooser().removeComponentListener(
            fieldChooserListener);
        pivotTablePane.getFieldChooser().addComponentListener(
            fieldChooserListener);

        // Export is re-enabled only when the panel is exportable.
        exportAction.setEnabled(exportable);
      }
    });

    this.worker.start();
  }

  protected void saveToFile() {
    JFileChooser fileChooser = new JFileChooser();

    fileChooser.setFileFilter(new ExtensionFileFilter(new String[] { "XLS" },
        DataModel.getDefault().getCaption("FFD_XLS")));

    if (fileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
      return;

    String path = fileChooser.getSelectedFile().getAbsolutePath();

    // ".XLS" is appended only when the full path contains no '.' at all.
    if (path.indexOf('.') < 0)
      path += ".XLS";

    try {
      HssfPivotTableUtils.export(this.pivotTablePane, path, "Pivot", false,
          new HssfTableUtils.CellValueConverter() {
            public Object convert(JTable table, Object value, int r, int c) {
              // BigDecimal cells are written as doubles; all other values pass through unchanged.
              if (value != null && value instanceof BigDecimal)
                value = ((BigDecimal) value).doubleValue();

              return value;
            }

            public int getDataFormat(JTable table, Object value, int r, int c) {
              // Returning -1 applies no explicit data format to any cell.
              return -1;
            }
          });
    } catch (Exception e) {
      // Export failures are only printed; the user gets no message.
      e.printStackTrace();
    }
  }

  /**
   * Clears the cache so the next build re-reads the data set, and shows an empty model until then.
   */
  protected void resetBuffer() {
    this.columnNames = null;
    this.columnClasses = null;
    this.columnCaptions = null;
    this.rows = null;

    this.columnIndices = null;

    this.pivotTablePane.setPivotDataModel(new PivotDataModel(
        new DefaultContextSensitiveTableModel(new Object[][] {}, new Object[] {})));
  }

  public boolean isSchemeOptionsVisible() {
    // Visibility is taken from the field chooser, not from the menu item.
    return this.pivotTablePane.isFieldChooserVisible();
  }

  public void setSchemeOptionsVisible(boolean vsbl) {
    super.setSchemeOptionsVisible(vsbl);

    // The area panels are toggled only when a model is installed; the chooser itself always is.
    this.pivotTablePane.setFieldChooserVisible(vsbl);

    if (this.pivotTablePane.getPivotDataModel() != null) {
      this.pivotTablePane.setFilterFieldAreaVisible(vsbl);
      this.pivotTablePane.setColumnFieldAreaVisible(vsbl);
      this.pivotTablePane.setRowFieldAreaVisible(vsbl);
      this.pivotTablePane.setDataFieldAreaVisible(vsbl);
    }
  }

  private void initPivotPane() {
    mainPanel.setLayout(new BorderLayout());

    this.pivotTablePane = new PivotTablePane();

    // Clicks on the pivot pane are passed on to the panel's own listeners.
    this.pivotTablePane.addMouseListener(new MainTableMouseListener());

    mainPanel.add(this.pivotTablePane, BorderLayout.CENTER);
  }

  private static class BigDecimalConverter extends NumberFormatConverter {
    /**
     * Shared context for all BigDecimal fields; the pattern groups by thousands and keeps up to
     * six decimals, so 1234567.5 shows as "1,234,567.5".
     */
    public static ConverterContext CONTEXT = new ConverterContext("ConciseNumber");

    public BigDecimalConverter() {
      super(new DecimalFormat("###,###,###,##0.######"));
    }
  }

  private class MainTableMouseListener extends MouseAdapter {

    // Forwards clicks on the pivot pane to the panel's own mouse listeners
    public void mouseClicked(MouseEvent e) {
      // The same event object is sent to every listener on the panel, in the order
      // getMouseListeners returns them.
      MouseListener listeners[] = JideMdTablePanel.this.getMouseListeners();

      for (MouseListener l : listeners)
        l.mouseClicked(e);
    }
  }

}
