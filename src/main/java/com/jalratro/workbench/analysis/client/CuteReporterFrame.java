/*
 * Internal frame that loads a report definition from a remote reporter service, collects
 * parameters and a row limit, runs the report on a background worker and shows the returned rows
 * as a table, an MdTablePanel or a ChartPanel. When the report record has a non-null SRP_LST
 * field, the frame switches to a composite layout: each listed sub-report gets its own grid cell
 * with its own data sets, views and optional sum panel, and the one currently selected drives the
 * shared toolbar. Opening the frame runs loadReport on the worker, whose hook calls
 * applyLoadedReport; that builds every view through setupResultTable, showView and selectResult,
 * and RefreshAction later fills the prepared data sets with rows. Toolbar items that belong to a
 * view are captured by index range in the constructor and are then hidden, shown or moved into the
 * main toolbar as the view or the selection changes.
 */
package com.jalratro.workbench.analysis.client;

import com.borland.dbswing.DBTableModel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTable.MultiLineHeaderMode;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdArrangeType;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.analysis.intf.CuteReporter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.AttributeChecker;
import com.jalratro.workbench.clientutil.CodeTable;
import com.jalratro.workbench.clientutil.EntityDisplayer;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.ChartPanel;
import com.jalratro.workbench.panelbase.MdTablePanel;
import com.jalratro.workbench.panelbase.ParameterListPanel;
import com.jalratro.workbench.panelbase.SumListPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.io.BufferedReader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

@SuppressWarnings("serial")
public class CuteReporterFrame extends FunctionFrame {
  /**
   * Bundle named after this package plus ".Res"; here it only supplies the message shown after a
   * report has been written to a file.
   */
  private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
      CuteReporterFrame.class.getPackage().getName() + ".Res");

  /**
   * View mode codes passed to showView; setupResultTable maps DSP_MODE "MD" to MD_TABLE_MODE, "CT"
   * to CHART_MODE and any other value to TABLE_MODE.
   */
  private static final int TABLE_MODE = 1;

  private static final int MD_TABLE_MODE = 2;

  private static final int CHART_MODE = 3;

  /**
   * Card in cardPanel that holds the grid of sub-report panels; applyLoadedReport gives it a
   * GridBagLayout when srp mode is on.
   */
  private JPanel complexPanel = null;

  /**
   * Holds the magnify and restore toggles, so selecting one deselects the other.
   */
  private final ButtonGroup panelSizeGroup = new ButtonGroup();

  private JToggleButton magnifyToggle = null;

  private JToggleButton restoreToggle = null;

  /**
   * Holds the table, MD table and chart toggles so that only one view toggle is selected at a
   * time.
   */
  private final ButtonGroup viewModeGroup = new ButtonGroup();

  private JToggleButton tableToggle = null;

  private JToggleButton mdTableToggle = null;

  private JToggleButton chartToggle = null;

  /**
   * CardLayout host that selectResult flips between resultPanel (single report) and complexPanel
   * (srp mode), using each card's component name as its key.
   */
  private JPanel cardPanel = null;

  /**
   * Single-report CardLayout whose cards are the table pane, the MD table and the chart; showView
   * shows one of them by name.
   */
  private JPanel resultPanel = null;

  /**
   * Shows or hides the selected sub-report's own sum panel through SrpSumAction; selectResult
   * keeps it disabled outside srp mode.
   */
  private JToggleButton sumToggle = null;

  /**
   * Toggles the frame-level sumPanel; it also marks where the popup menu ends, because
   * rebuildObjMenu removes and re-adds every item after it.
   */
  private JCheckBoxMenuItem sumMenuItem = null;

  private JCheckBoxMenuItem parameterMenuItem = null;

  /**
   * Popup opened under viewButton by ViewAction; it holds the parameter and sum check items
   * followed by the per-entry object items.
   */
  private JPopupMenu viewMenu = null;

  /**
   * Handed to worker.attachDesktop when the frame opens; nothing else is added to it here.
   */
  private JPanel southPanel = null;

  /**
   * Frame-level sum list bound to resultDataSet and to the main report's sum records.
   */
  private SumListPanel sumListPanel = null;

  /**
   * Its list is sent as the "parameters" option on refresh, and its edit set becomes the print
   * parameters.
   */
  private ParameterListPanel parameterListPanel = null;

  private JPanel sumPanel = null;

  private JdbTable resultTable = null;

  private TableScrollPane resultTablePane = null;

  private JPanel centerPanel = null;

  private JPanel leadPanel = null;

  private JCheckBox spreadCheckBox = null;

  private JCheckBox saveToFileCheckBox = null;

  /**
   * Value and bounds are set by updateMaxRowsSpinner; the value is sent as the "maxRows" option on
   * refresh.
   */
  private JSpinner maxRowsSpinner = null;

  private JLabel maxRowsLabel = null;

  private JPanel optionsPanel = null;

  private JButton viewButton = null;

  private JButton printButton = null;

  private JButton exportButton = null;

  private JButton refreshButton = null;

  private JButton closeButton = null;

  /**
   * Hidden until a loaded report turns out to have parameter records.
   */
  private JPanel parameterContainer = null;

  private JToolBar toolBar = null;

  private MdTablePanel resultMdTablePanel = null;

  private ChartPanel resultChartPanel = null;

  /**
   * One worker serves both the initial load and every refresh; each action checks isIdle first, so
   * a click while a job runs is ignored, and each job installs its own hook.
   */
  private VisibleWireWorker worker = new VisibleWireWorker();

  /**
   * Stays true until the first load hook runs; internalFrameOpened does nothing once it is false,
   * so the definition is loaded only once.
   */
  private boolean initialLoad = true;

  /**
   * Result of the SYS_CUTE_REPORT_RUN permission check; when it is false the load hook fires a
   * closing event instead of leaving the frame open.
   */
  private boolean runAllowed = false;

  /**
   * Decides whether FILE_MODE_MAX_ROWS is read and whether the save-to-file check box is offered.
   */
  private boolean fileOutputEnabled = false;

  /**
   * MAX_ROWS from the report record, 0 when null; a positive value takes precedence over
   * defaultMaxRows in the spinner.
   */
  private int reportMaxRows = 0;

  /**
   * Stays 1000 unless DEFAULT_MAX_ROWS parses as an integer.
   */
  private int defaultMaxRows = 1000;

  /**
   * Upper bound on the spinner when not saving to a file; 0 or less means no bound.
   */
  private int mandatoryMaxRows = 0;

  /**
   * Upper bound on the spinner when saving to a file; it starts as a copy of mandatoryMaxRows and
   * may be overridden by FILE_MODE_MAX_ROWS.
   */
  private int fileMaxRows = 0;

  /**
   * Set by run before the frame is shown; loadReport and ReportWorker read it on the worker.
   */
  private String reportId;

  /**
   * Items built by rebuildObjMenu for user-menu entries whose key columns all exist in the current
   * table's data set.
   */
  private ArrayList<JMenuItem> objMenuItems = new ArrayList<JMenuItem>();

  /**
   * Slice of the main toolbar from exportButton to spreadCheckBox; showView shows it only in
   * TABLE_MODE.
   */
  private Component[] tableComponents = null;

  /**
   * Items taken from the single-report MdTablePanel's own toolbar; selectResult inserts them into
   * the main toolbar.
   */
  private Component[] mdComponents = null;

  private Component[] chartComponents = null;

  /**
   * Slice of the main toolbar from magnifyToggle to the separator after sumToggle; hidden at run
   * time and shown only in srp mode.
   */
  private Component[] srpModeComponents = null;

  /**
   * True when the report record has a non-null SRP_LST field; nearly every method branches on it
   * to pick either the single-report fields or the per-index srp arrays.
   */
  private boolean srpMode = false;

  /**
   * In single mode it holds the report's rows; in srp mode the refresh hook fills it with one row
   * of values gathered from the sub-reports.
   */
  private StorageDataSet resultDataSet = new StorageDataSet();

  /**
   * Spread view that bindDataSet attaches over resultDataSet when the spread check box is
   * selected.
   */
  private TdDataSet resultTdDataSet = new TdDataSet();

  /**
   * Record sets from prepare for the main report; as read here, index 0 is the report record, 1
   * the parameters, 2 the column metadata, 3 the sums and 4 the user-menu entries.
   */
  private RecordSet[] resultSets;

  /**
   * Index of the sub-report that currently drives the toolbar, menu and export; -1 until one is
   * selected.
   */
  private int selectedIndex = -1;

  /**
   * Parallel arrays parsed from SRP_LST, one entry per non-blank line; X and Y give the grid cell,
   * and WIDTH and HEIGHT give both the span and the weight.
   */
  private String[] srpIds = null;

  private int[] srpX = null;

  private int[] srpY = null;

  private int[] srpWidth = null;

  private int[] srpHeight = null;

  private String[] srpDisplayModes = null;

  private boolean[] srpSumVisible = null;

  /**
   * Per-sub-report data sets and components, indexed like srpIds; srpSumPanels and srpSumLists
   * stay null for sub-reports that have no sum records.
   */
  private StorageDataSet[] srpDataSets;

  private TdDataSet[] srpTdDataSets;

  private JPanel[] srpPanels;

  private JPanel[] srpCardPanels;

  private TableScrollPane[] srpTablePanes;

  private JdbTable[] srpTables;

  private MdTablePanel[] srpMdTables;

  private Component[][] srpMdComponents;

  private ChartPanel[] srpCharts;

  private Component[][] srpChartComponents;

  private JPanel[] srpSumPanels;

  private SumListPanel[] srpSumLists;

  /**
   * prepare results for each sub-report; repeated ids share the same array.
   */
  private RecordSet[][] srpResultSets;

  /**
   * Half-open range [start, end) of toolbar indexes where selectResult placed the current MD and
   * chart items; the constructor sets both ends to spreadCheckBox's index, so items are inserted
   * just before the check box.
   */
  private int[] toolBarIndexRange = new int[2];

  /**
   * Each action is a single instance shared by its button, any key binding and the enabling logic,
   * so disabling an action disables every control bound to it.
   */
  private CloseAction closeAction = new CloseAction();

  private RefreshAction refreshAction = new RefreshAction();

  private SrpMagnifyAction magnifyAction = new SrpMagnifyAction();

  private SrpRestoreAction restoreAction = new SrpRestoreAction();

  private SrpSumAction sumAction = new SrpSumAction();

  private TableModeAction tableModeAction = new TableModeAction();

  private MdTableModeAction mdTableModeAction = new MdTableModeAction();

  private ChartModeAction chartModeAction = new ChartModeAction();

  private ExportAction exportAction = new ExportAction();

  private PrintAction printAction = new PrintAction();

  private ViewAction viewAction = new ViewAction();

  public CuteReporterFrame() {
    super();

    // Starting bounds before pack() resizes the frame to its preferred layout.
    setBounds(0, 0, 600, 400);
    initialize();
    pack();

    // Groups are filled here rather than in the field initializers because initialize creates the
    // toggles.
    panelSizeGroup.add(magnifyToggle);
    panelSizeGroup.add(restoreToggle);

    viewModeGroup.add(tableToggle);
    viewModeGroup.add(mdTableToggle);
    viewModeGroup.add(chartToggle);

    // Export, MD and chart start enabled according to what the single-report components support.
    exportAction.setEnabled(resultTable.isExportable());
    mdTableModeAction.setEnabled(resultMdTablePanel.isImplemented());
    chartModeAction.setEnabled(resultChartPanel.isImplemented());

    // With the order built by initialize, magnifyToggle sits at index 6 and the separator after
    // sumToggle at 10, so the slice holds 5 components: magnify, restore, separator, sum,
    // separator.
    int idx1 = toolBar.getComponentIndex(magnifyToggle);
    int idx2 = toolBar.getComponentIndex(sumToggle) + 1;
    srpModeComponents = new Component[idx2 - idx1 + 1];
    for (int i = idx1; i <= idx2; i++)
      srpModeComponents[i - idx1] = toolBar.getComponent(i);
    // Kept visible in a design tool so the layout can be edited; applyLoadedReport shows the slice
    // when srp mode is on.
    if (!Beans.isDesignTime()) {
      for (Component comp : srpModeComponents)
        comp.setVisible(false);
    }

    // Export at index 15 through the spread check box at 19 gives 5 components, separators
    // included.
    idx1 = toolBar.getComponentIndex(exportButton);
    idx2 = toolBar.getComponentIndex(spreadCheckBox);
    tableComponents = new Component[idx2 - idx1 + 1];
    for (int i = idx1; i <= idx2; i++)
      tableComponents[i - idx1] = toolBar.getComponent(i);
    if (!Beans.isDesignTime()) {
      for (Component comp : tableComponents)
        comp.setVisible(false);
    }

    // An empty range at the check box's index, so the first selectResult inserts at 19 and removes
    // nothing.
    toolBarIndexRange[0] = idx2;
    toolBarIndexRange[1] = idx2;

    // The MD panel's toolbar is detached and its items are collected before any are removed,
    // because removing inside the collecting loop would shift the indexes it reads.
    JToolBar subToolBar = resultMdTablePanel.getToolBar();
    resultMdTablePanel.remove(subToolBar);
    mdComponents = new Component[subToolBar.getComponentCount()];
    for (int i = 0; i < subToolBar.getComponentCount(); i++)
      mdComponents[i] = subToolBar.getComponent(i);
    if (!Beans.isDesignTime()) {
      for (Component comp : mdComponents) {
        comp.setVisible(false);
        subToolBar.remove(comp);
      }
    }

    // Same capture for the chart panel's toolbar items.
    subToolBar = resultChartPanel.getToolBar();
    resultChartPanel.remove(subToolBar);
    chartComponents = new Component[subToolBar.getComponentCount()];
    for (int i = 0; i < subToolBar.getComponentCount(); i++)
      chartComponents[i] = subToolBar.getComponent(i);
    if (!Beans.isDesignTime()) {
      for (Component comp : chartComponents) {
        comp.setVisible(false);
        subToolBar.remove(comp);
      }
    }

    // Ctrl+R refreshes and Ctrl+P prints whenever focus is anywhere inside the frame.
    InputMap im = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK),
        "REFRESH");
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK), "PRINT");

    ActionMap am = getActionMap();

    am.put("REFRESH", refreshAction);
    am.put("PRINT", printAction);
  }

  @SuppressWarnings("unchecked")
  private Object loadReport() throws Exception {

    VariantHolder mds = new VariantHolder();

    runAllowed = SysUserPaHelper
        .validate(null, "SYS_CUTE_REPORT_RUN", Global.UNKNOWN_ID, mds);

    fileOutputEnabled = AttributeChecker.isEnabled("SYSTEM.FILE");

    // A missing or non-numeric value leaves the field default (1000 here, 0 for the mandatory
    // limit) in place.
    try {
      defaultMaxRows = Integer.parseInt(SysParameterHelper
          .getValue("DEFAULT_MAX_ROWS"));
    } catch (Exception e) {
      // ignored
    }

    try {
      mandatoryMaxRows = Integer.parseInt(SysParameterHelper
          .getValue("MANDATORY_MAX_ROWS"));
    } catch (Exception e) {
      // ignored
    }

    // Example: mandatory limit 5000 and FILE_MODE_MAX_ROWS empty gives 5000; a value of 20000
    // gives 20000; a non-numeric value keeps 5000.
    if (fileOutputEnabled) {
      fileMaxRows = mandatoryMaxRows;

      String sz = SysParameterHelper.getValue("FILE_MODE_MAX_ROWS");

      if (sz.length() > 0) {
        try {
          fileMaxRows = Integer.parseInt(sz);
        } catch (Exception e) {
          // ignored
        }
      }
    }

    VariantHolder mres = new VariantHolder();
    // prepare fills mres with a RecordSet array on success; on failure it returns false and the
    // message held in mds becomes the exception text.
    CuteReporter reporter = (CuteReporter) new RMIProxy(Consumer
        .getDefaultConsumer().getSession()).newStub(CuteReporter.class);

    if (!reporter.prepare(reportId, mres, mds))
      throw new Exception((String) mds.value);

    resultSets = (RecordSet[]) mres.value;

    Object ret;
    Record rptRcd = resultSets[0].getRecord(0);
    RecordField fld = rptRcd.getField("SRP_LST");
    String reportList = null;

    // Only a missing field or a null value keeps srp mode off.
    if (fld == null || fld.isNull())
      reportList = null;
    else
      reportList = fld.getString();

    srpMode = reportList != null;

    if (srpMode) {
      // parse report list

      BufferedReader reader = new BufferedReader(new StringReader(reportList));
      ArrayList<String> reports = new ArrayList<String>();
      String r;

      while ((r = reader.readLine()) != null) {
        String s = r.trim();

        if (s.length() > 0)
          reports.add(s);
      }

      reader.close();

      srpIds = new String[reports.size()];
      srpX = new int[reports.size()];
      srpWidth = new int[reports.size()];
      srpHeight = new int[reports.size()];
      srpY = new int[reports.size()];
      srpDisplayModes = new String[reports.size()];
      srpSumVisible = new boolean[reports.size()];

      // A line is ';'-separated key=value pairs with case-insensitive keys; "SRP_ID=A;X=1;WIDTH=2"
      // gives id A, cell (1,0), span 2x1 and sums hidden. Pairs without a value and unknown keys
      // are ignored, text after a second '=' is dropped, and a non-numeric X, Y, WIDTH or HEIGHT
      // throws and fails the load.
      for (int i = 0; i < reports.size(); i++) {
        r = reports.get(i);

        srpIds[i] = null;
        srpX[i] = 0;
        srpY[i] = 0;
        srpWidth[i] = 1;
        srpHeight[i] = 1;
        srpDisplayModes[i] = null;
        srpSumVisible[i] = false;

        for (String item : r.split(";")) {
          String[] pair = item.split("=");

          if (pair.length > 1) {
            if (pair[0].equalsIgnoreCase("SRP_ID"))
              srpIds[i] = pair[1];
            else if (pair[0].equalsIgnoreCase("X"))
              srpX[i] = Integer.parseInt(pair[1]);
            else if (pair[0].equalsIgnoreCase("Y"))
              srpY[i] = Integer.parseInt(pair[1]);
            else if (pair[0].equalsIgnoreCase("WIDTH"))
              srpWidth[i] = Integer.parseInt(pair[1]);
            else if (pair[0].equalsIgnoreCase("HEIGHT"))
              srpHeight[i] = Integer.parseInt(pair[1]);
            else if (pair[0].equalsIgnoreCase("DSP_MODE"))
              srpDisplayModes[i] = pair[1];
            else if (pair[0].equalsIgnoreCase("SUM"))
              srpSumVisible[i] = BoolStr.getBoolean(pair[1]);
          }
        }
      }

      // A sub-report whose id repeats an earlier one reuses that entry's arrays instead of calling
      // prepare again.
      srpResultSets = new RecordSet[srpIds.length][];

      boolean success = true;

      for (int i = 0; i < srpIds.length; i++) {
        int k = -1;

        for (int j = 0; j < i; j++)
          if (srpIds[i].equals(srpIds[j]))
            k = j;

        if (k < 0) {
          // mres is reused for every call, so each value is stored before the next prepare
          // overwrites it.
          if (!reporter.prepare(srpIds[i], mres, mds)) {
            success = false;

            break;
          }

          srpResultSets[i] = (RecordSet[]) mres.value;
        } else
          srpResultSets[i] = srpResultSets[k];
      }

      // The message comes from the prepare call that failed; the loop stops at the first failure.
      if (!success)
        throw new Exception((String) mds.value);

      ret = null;
    } else
      ret = null;

    return ret;
  }

  @SuppressWarnings("unchecked")
  private void applyLoadedReport(Object result) throws Exception {
    RecordSet rptSet = resultSets[0];
    RecordSet prmSet = resultSets[1];
    RecordSet sumSet = resultSets[3];
    Record rptRcd = rptSet.getRecord(0);

    setTitle(rptRcd.getField("CRP_NAME").getString());

    // A null MAX_ROWS becomes 0, which lets defaultMaxRows drive the spinner.
    reportMaxRows = rptRcd.getField("MAX_ROWS").isNull() ? 0 : rptRcd.getField(
        "MAX_ROWS").getInt();

    // Must follow the reportMaxRows assignment because the spinner value is derived from it.
    updateMaxRowsSpinner();
    // The srp refresh path never checks this box, so it is offered only in single-report mode.
    saveToFileCheckBox.setVisible(fileOutputEnabled && !srpMode);

    // Parameter panel, container and menu item all follow whether the report has any parameter
    // records.
    parameterListPanel.setList(prmSet);
    parameterContainer.setVisible(prmSet.recordCount() > 0);
    parameterMenuItem.setEnabled(prmSet.recordCount() > 0);
    parameterMenuItem.setSelected(prmSet.recordCount() > 0);

    if (srpMode) {
      for (Component comp : srpModeComponents)
        comp.setVisible(true);

      complexPanel.setLayout(new GridBagLayout());

      // Every srp array is sized to srpIds, so one index addresses a sub-report in all of them.
      srpDataSets = new StorageDataSet[srpIds.length];
      srpTdDataSets = new TdDataSet[srpIds.length];
      srpPanels = new JPanel[srpIds.length];
      srpCardPanels = new JPanel[srpIds.length];
      srpTablePanes = new TableScrollPane[srpIds.length];
      srpTables = new JdbTable[srpIds.length];
      srpMdTables = new MdTablePanel[srpIds.length];
      srpMdComponents = new Component[srpIds.length][];
      srpCharts = new ChartPanel[srpIds.length];
      srpChartComponents = new Component[srpIds.length][];
      srpSumPanels = new JPanel[srpIds.length];
      srpSumLists = new SumListPanel[srpIds.length];

      for (int i = 0; i < srpIds.length; i++) {
        srpDataSets[i] = new StorageDataSet();
        srpTdDataSets[i] = new TdDataSet();
        srpPanels[i] = new JPanel();
        srpCardPanels[i] = new JPanel();
        srpTablePanes[i] = new TableScrollPane();
        srpTables[i] = new JdbTable();
        srpMdTables[i] = MdTablePanel.newInstance();
        srpCharts[i] = ChartPanel.newInstance();

        // Only sub-reports with sum records get a sum panel; the null entries are checked by
        // selectResult and SrpSumAction.
        if (srpResultSets[i][3].recordCount() > 0) {
          srpSumPanels[i] = new JPanel();
          srpSumLists[i] = new SumListPanel();
        }

        srpTables[i].setName(srpIds[i]);
        srpTables[i].setEditable(false);

        // A single listener class serves all tables; it finds the clicked table's index by
        // comparing references.
        srpTables[i].addMouseListener(new ResultTableMouseListener());

        // WIDTH and HEIGHT serve as both span and weight: WIDTH=2, HEIGHT=1 gives gridwidth 2 with
        // weightx 2.0 and weighty 1.0, so wider panels also take a larger share of extra space.
        complexPanel.add(srpPanels[i], new GridBagConstraints(srpX[i], srpY[i],
            srpWidth[i], srpHeight[i], srpWidth[i], srpHeight[i],
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0,
                0, 0), 0, 0));

        // A zero preferred size makes the grid share space by weight instead of by content size.
        srpPanels[i].setPreferredSize(new Dimension(0, 0));
        srpPanels[i].setLayout(new BorderLayout());

        srpPanels[i].add(srpCardPanels[i], BorderLayout.CENTER);

        // The title shows the sub-report's own CRP_NAME; selectResult recolours this border to
        // mark the selection.
        srpCardPanels[i].setBorder(new TitledBorder(null, srpResultSets[i][0]
            .getRecord(0).getField("CRP_NAME").getString(),
            TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
            null, null));
        srpCardPanels[i].setLayout(new CardLayout());

        srpTablePanes[i].setPreferredSize(new Dimension(0, 0));
        srpTablePanes[i].setName("srpTablePane");
        // Every sub-report reuses the card names "srpTablePane", "srpMdTable" and "srpChart"; that
        // works because each card panel has its own CardLayout.
        srpCardPanels[i].add(srpTablePanes[i], srpTablePanes[i].getName());

        srpTablePanes[i].setViewportView(srpTables[i]);

        // The MD toolbar is detached and its items hidden; selectResult later moves the selected
        // sub-report's items into the main toolbar.
        JToolBar mdToolBar = srpMdTables[i].getToolBar();

        srpMdTables[i].remove(mdToolBar);
        srpMdComponents[i] = new Component[mdToolBar.getComponentCount()];

        for (int j = 0; j < mdToolBar.getComponentCount(); j++) {
          srpMdComponents[i][j] = mdToolBar.getComponent(j);
          srpMdComponents[i][j].setVisible(false);
        }

        srpMdTables[i].setName("srpMdTable");
        srpMdTables[i].setPreferredSize(new Dimension(0, 0));
        // Scheme options stay hidden while panels share the grid; SrpMagnifyAction shows them for
        // the magnified panel.
        srpMdTables[i].setSchemeOptionsVisible(false);
        srpCardPanels[i].add(srpMdTables[i], srpMdTables[i].getName());

        JToolBar chartToolBar = srpCharts[i].getToolBar();

        srpCharts[i].remove(chartToolBar);
        srpChartComponents[i] = new Component[chartToolBar.getComponentCount()];

        for (int j = 0; j < chartToolBar.getComponentCount(); j++) {
          srpChartComponents[i][j] = chartToolBar.getComponent(j);
          srpChartComponents[i][j].setVisible(false);
        }

        srpCharts[i].setName("srpChart");
        srpCharts[i].setPreferredSize(new Dimension(0, 0));
        srpCharts[i].setSchemeOptionsVisible(false);
        srpCardPanels[i].add(srpCharts[i], srpCharts[i].getName());

        // Called only after the cards exist, because setupResultTable ends in showView, which
        // flips these cards.
        setupResultTable(i);

        // Columns {5, 0, 5} and rows {0, 5} leave 5-pixel gutters around the list in column 1.
        if (srpSumPanels[i] != null) {
          GridBagLayout gridBagLayout = new GridBagLayout();

          gridBagLayout.rowHeights = new int[] { 0, 5 };
          gridBagLayout.columnWidths = new int[] { 5, 0, 5 };
          srpSumPanels[i].setLayout(gridBagLayout);
          srpSumPanels[i].setBorder(new TitledBorder(null, DataModel
              .getDefault().getCaption("SUM"),
              TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
              null, null));
          srpSumPanels[i].add(srpSumLists[i], new GridBagConstraints(1, 0, 1,
              1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
              new Insets(0, 0, 0, 0), 0, 0));
          srpSumLists[i].setDataSet(srpDataSets[i]);
          srpSumLists[i].setList(srpResultSets[i][3]);
          srpSumPanels[i].setVisible(srpSumVisible[i]);
          srpPanels[i].add(srpSumPanels[i], BorderLayout.SOUTH);
        }

      }

      // In srp mode the frame-level data set gets its columns from the main report's sum records
      // only; the refresh hook later writes one row into it.
      DataSetHelper.buildMeta(resultDataSet, sumSet, null);
      // With an empty list, index -1 disables the srp actions.
      selectResult(srpIds.length > 0 ? 0 : -1);
    } else {
      resultTable.setName(reportId);
      setupResultTable(-1);
      selectResult(-1);
    }

    // The frame-level sum panel is always bound to resultDataSet and is shown only when the main
    // report has sum records.
    sumListPanel.setDataSet(resultDataSet);
    sumListPanel.setList(sumSet);
    sumPanel.setVisible(sumSet.recordCount() > 0);
    sumMenuItem.setSelected(sumSet.recordCount() > 0);
    sumMenuItem.setEnabled(sumSet.recordCount() > 0);
  }

  private void updateMaxRowsSpinner() {
    // Example: report 0, default 1000, mandatory 500, not saving: n is 1000, k is 500, so the
    // value is 500 and the range is 1..500; saving with a file limit of 20000 gives 1000 within
    // 1..20000; with k at 0 the range is 0..Integer.MAX_VALUE.
    int n = reportMaxRows > 0 ? reportMaxRows : defaultMaxRows;

    if (n <= 0)
      n = 0;

    int k = saveToFileCheckBox.isSelected() ? fileMaxRows : mandatoryMaxRows;

    if (k > 0)
      n = Math.min(n, k);

    maxRowsSpinner.setValue(n);

    SpinnerNumberModel snm = (SpinnerNumberModel) maxRowsSpinner.getModel();

    if (k > 0) {
      snm.setMinimum(Integer.valueOf(1));
      snm.setMaximum(k);
    } else {
      snm.setMinimum(Integer.valueOf(0));
      snm.setMaximum(Integer.MAX_VALUE);
    }
  }

  @SuppressWarnings("unchecked")
  private void setupResultTable(int index) throws Exception {
    JdbTable resultTable;
    StorageDataSet resultDataSet;
    TdDataSet resultTdDataSet;
    Record rptRcd;
    RecordSet metaSet;
    RecordSet sumSet;

    if (!srpMode) {
      resultTable = this.resultTable;
      resultDataSet = this.resultDataSet;
      resultTdDataSet = this.resultTdDataSet;
      rptRcd = resultSets[0].getRecord(0);
      metaSet = resultSets[2];
      sumSet = resultSets[3];
    } else {
      if (index < 0)
        return;

      resultTable = srpTables[index];
      resultDataSet = srpDataSets[index];
      resultTdDataSet = srpTdDataSets[index];
      rptRcd = srpResultSets[index][0].getRecord(0);
      metaSet = srpResultSets[index][2];
      sumSet = srpResultSets[index][3];
    }

    // KEY_FML and VAL_FML are '|'-separated lists of column names.
    String keyFml = rptRcd.getField("KEY_FML").getString();
    String valFml = rptRcd.getField("VAL_FML").getString();
    String expKey = rptRcd.getField("TD_KEY").getString();
    String cdTabId = rptRcd.getField("TD_CODE_TBL").getString();
    String onRow = rptRcd.getField("TD_ARG_TYPE").getString();
    String dspMode = rptRcd.getField("DSP_MODE").getString();
    ArrayList<Variant> expValues;
    HashMap<Variant, String> expCptns;
    Variant defVal;

    // A DSP_MODE given in the SRP_LST entry overrides the sub-report's own one.
    if (srpMode && index >= 0 && srpDisplayModes[index] != null
        && srpDisplayModes[index].length() > 0)
      dspMode = srpDisplayModes[index];

    // Columns must exist before getColumn(expKey) below reads the expanded key's type.
    DataSetHelper.buildMeta(resultDataSet, metaSet, sumSet);

    resultTable.setDataSet(resultDataSet);
    // Header settings are reset first so options from an earlier code table do not carry over.
    resultTable.setMultiLineHeaderMode(MultiLineHeaderMode.highlight);
    resultTable.setHeaderFixedLineCount(-1);
    resultTable.setHeaderGroupMap(null);
    resultTable.setHeaderGroupColumnName(null);

    // TD_ARG_TYPE "C" arranges by column; any other value arranges by value.
    resultTdDataSet.setArrangeType(onRow.equals("C") ? TdArrangeType.byColumn
        : TdArrangeType.byValue);

    resultTdDataSet.setKeyColumns(keyFml.split("\\|"));

    String[] valueColumns = valFml.split("\\|");

    resultTdDataSet.setValueColumns(valueColumns);

    // Value entries may carry a suffix after '='; only the name before it is enabled, so
    // "AMT=x|QTY" gives value columns ["AMT=x", "QTY"] and enabled ["AMT", "QTY"].
    String[] enabledValueColumns = valueColumns.clone();

    for (int i = 0; i < enabledValueColumns.length; i++)
      enabledValueColumns[i] = enabledValueColumns[i].split("=")[0];

    resultTdDataSet.setEnabledValueColumns(enabledValueColumns);
    resultTdDataSet.setExpandedKeyName(expKey);

    // Code-table expansion needs both a code table and an expanded key; each code key is converted
    // to a Variant of the key column's type so it can match data values.
    if (cdTabId.length() > 0 && expKey.length() > 0) {
      int type = resultDataSet.getColumn(expKey).getDataType();
      ArrayList<Object> expKeys = CodeTable.defaultCodeTable.getKeys(cdTabId);
      expValues = new ArrayList<Variant>();

      for (int i = 0; i < expKeys.size(); i++) {
        Variant v = new Variant();

        v.setAsObject(expKeys.get(i), type);

        expValues.add(v);
      }

      resultTdDataSet.setExpandedKeyValues(expValues);

      // The captions map is rebuilt with Variant keys of the same type so lookups match the
      // expanded values.
      HashMap<Object, String> map = CodeTable.defaultCodeTable
          .getCaptions(cdTabId);
      HashMap<Variant, String> mapv = new HashMap<Variant, String>();

      Iterator<Object> itr = map.keySet().iterator();

      while (itr.hasNext()) {
        Object key = itr.next();
        Variant v = new Variant();

        v.setAsObject(key, type);
        mapv.put(v, map.get(key));
      }

      expCptns = mapv;

      resultTdDataSet.setExpandedKeyCaptions(expCptns);

      // A default key that is not already a Variant is converted for String, BigDecimal and
      // java.util.Date, the last as java.sql.Date; other types produce an empty Variant.
      Object o = CodeTable.defaultCodeTable.getDefaultKey(cdTabId);

      if (o != null) {
        if (o instanceof Variant)
          defVal = (Variant) o;
        else {
          defVal = new Variant();

          if (o instanceof String)
            defVal.setString((String) o);
          else if (o instanceof BigDecimal)
            defVal.setBigDecimal((BigDecimal) o);
          else if (o instanceof Date)
            defVal.setDate(new java.sql.Date(((Date) o).getTime()));
        }

        resultTdDataSet.setDefaultExpandedKeyValue(defVal);
      }

      // Header options apply only when all four are present; otherwise the defaults set above
      // stay.
      HashMap<String, ?> headerOptions = CodeTable.defaultCodeTable
          .getSpreadedOptions(cdTabId);

      if (headerOptions != null) {

        MultiLineHeaderMode multiLineHeaderMode = (MultiLineHeaderMode) headerOptions
            .get("multiLineHeaderMode");

        Integer headerFixedLineCount = (Integer) headerOptions
            .get("headerFixedLineCount");

        ArrayList<int[]> headerGroupMap = (ArrayList<int[]>) headerOptions
            .get("headerGroupMap");

        String headerGroupColumnName = (String) headerOptions
            .get("headerGroupColumnName");

        if (multiLineHeaderMode != null && headerFixedLineCount != null
            && headerGroupMap != null && headerGroupColumnName != null) {

          resultTable.setMultiLineHeaderMode(multiLineHeaderMode);
          resultTable.setHeaderFixedLineCount(headerFixedLineCount);
          resultTable.setHeaderGroupMap(headerGroupMap);
          resultTable.setHeaderGroupColumnName(headerGroupColumnName);
        }
      }
    }

    if (dspMode.equals("MD"))
      showView(index, MD_TABLE_MODE);
    else if (dspMode.equals("CT"))
      showView(index, CHART_MODE);
    else
      showView(index, TABLE_MODE);
  }

  /**
   * Prepares the requested view, sets toolbar visibility for the mode and flips the card; in srp
   * mode a negative index returns before anything changes, and an unknown mode returns without
   * touching the toolbar.
   */
  private void showView(int index, int viewMode) {
    Container cardContainer = null;
    Component[] mdComps = null;
    Component[] chartComps = null;

    if (!srpMode) {
      cardContainer = resultPanel;
      mdComps = mdComponents;
      chartComps = chartComponents;
    } else {
      if (index < 0)
        return;

      cardContainer = srpCardPanels[index];
      mdComps = srpMdComponents[index];
      chartComps = srpChartComponents[index];
    }

    Component targetComp = null;

    if (viewMode == TABLE_MODE) {
      if (!srpMode)
        targetComp = resultTablePane;
      else {
        if (index < 0)
          return;

        targetComp = srpTablePanes[index];
      }

      // This re-applies the DFLT_TD binding, so returning to the table view resets the spread
      // choice to the report default.
      applyDefaultTableMode(index);
    } else if (viewMode == MD_TABLE_MODE) {
      if (!srpMode)
        targetComp = resultMdTablePanel;
      else {
        if (index < 0)
          return;

        targetComp = srpMdTables[index];
      }

      // openMdTable prepares or refreshes the panel only when it is not already open.
      openMdTable(index);
    } else if (viewMode == CHART_MODE) {
      if (!srpMode)
        targetComp = resultChartPanel;
      else {
        if (index < 0)
          return;

        targetComp = srpCharts[index];
      }

      openChart(index);
    } else
      return;

    // tableComponents is one shared slice, while the MD and chart items belong to this view's own
    // panel.
    for (Component comp : tableComponents)
      comp.setVisible(viewMode == TABLE_MODE);

    for (Component comp : mdComps)
      comp.setVisible(viewMode == MD_TABLE_MODE);

    for (Component comp : chartComps)
      comp.setVisible(viewMode == CHART_MODE);

    ((CardLayout) cardContainer.getLayout()).show(cardContainer, targetComp
        .getName());
  }

  /**
   * Registered only while the frame is active, it selects the sub-report panel under a mouse click
   * or the one that contains a newly focused component; it does nothing outside srp mode or while
   * a panel is magnified.
   */
  private AWTEventListener awtEventListener = new AWTEventListener() {
    public void eventDispatched(AWTEvent event) {
      if (!srpMode || magnifyToggle.isSelected())
        return;

      if (event.getID() != MouseEvent.MOUSE_CLICKED
          && event.getID() != FocusEvent.FOCUS_GAINED)
        return;

      if (srpPanels == null)
        return;

      int k = -1;

      if (event.getID() == MouseEvent.MOUSE_CLICKED) {
        MouseEvent me = (MouseEvent) event;
        // The click point is made screen-relative: a source at (100,200) clicked at (10,5) gives
        // (110,205), which is tested against each panel's screen bounds with edges included.
        Point p1 = me.getComponent().getLocationOnScreen();
        Point p2 = me.getPoint();

        p2.x += p1.x;
        p2.y += p1.y;

        for (int i = 0; i < srpPanels.length; i++) {
          p1 = srpPanels[i].getLocationOnScreen();

          if (p2.x >= p1.x
              && p2.x <= p1.x + srpPanels[i].getWidth()
              && p2.y >= p1.y
              && p2.y <= p1.y + srpPanels[i].getHeight()) {
            k = i;

            break;
          }
        }
      } else if (event.getID() == FocusEvent.FOCUS_GAINED) {
        // The first panel that contains the focused component wins.
        for (int i = 0; i < srpPanels.length; i++)
          if (srpPanels[i].isAncestorOf((Component) event.getSource())) {
            k = i;

            break;
          }
      }

      // Reselects only when the target differs, which avoids rebuilding the toolbar on every click
      // inside the current panel.
      if (k >= 0 && k != selectedIndex)
        selectResult(k);
    }
  };

  /**
   * Makes one result current: it swaps its MD and chart items into the toolbar, marks the
   * selection, syncs the sum, spread, export and print controls and the object menu, then re-shows
   * the current view.
   */
  private void selectResult(int index) {
    // Removes the previously inserted items from the end down, so earlier indexes stay valid while
    // removing.
    for (int i = toolBarIndexRange[1] - 1; i >= toolBarIndexRange[0]; i--)
      toolBar.remove(i);

    // In srp mode with no selection, only the controls are disabled; toolBarIndexRange is left as
    // it was.
    if (srpMode && index < 0) {
      sumToggle.setSelected(false);
      sumAction.setEnabled(false);
      exportAction.setEnabled(false);
      spreadCheckBox.setEnabled(false);
      printAction.setEnabled(false);
      mdTableModeAction.setEnabled(false);
      chartModeAction.setEnabled(false);
      tableModeAction.setEnabled(false);

      return;
    }

    TableScrollPane curTablePane;
    MdTablePanel curMdTable;
    ChartPanel curChart;
    JdbTable curTable;
    StorageDataSet curDataSet;
    TdDataSet curTdDataSet;
    Component[] curMdComps;
    Component[] curChartComps;
    Record rptRcd;

    if (!srpMode) {
      ((CardLayout) cardPanel.getLayout())
          .show(cardPanel, resultPanel.getName());

      curTablePane = resultTablePane;
      curMdTable = resultMdTablePanel;
      curChart = resultChartPanel;
      curTable = resultTable;
      curDataSet = resultDataSet;
      curTdDataSet = resultTdDataSet;
      curMdComps = mdComponents;
      curChartComps = chartComponents;
      rptRcd = resultSets[0].getRecord(0);
    } else {
      ((CardLayout) cardPanel.getLayout()).show(cardPanel, complexPanel
          .getName());

      curTablePane = srpTablePanes[index];
      curMdTable = srpMdTables[index];
      curChart = srpCharts[index];
      curTable = srpTables[index];
      curDataSet = srpDataSets[index];
      curTdDataSet = srpTdDataSets[index];
      curMdComps = srpMdComponents[index];
      curChartComps = srpChartComponents[index];
      rptRcd = srpResultSets[index][0].getRecord(0);

      // The new panel's colour is read before it is highlighted, so it is still the normal title
      // colour when applied to the previous selection.
      if (selectedIndex >= 0) {
        Color color = ((TitledBorder) srpCardPanels[index].getBorder())
            .getTitleColor();

        ((TitledBorder) srpCardPanels[selectedIndex].getBorder())
            .setTitleColor(color);
        srpCardPanels[selectedIndex].repaint();

        if (srpSumPanels[selectedIndex] != null) {
          ((TitledBorder) srpSumPanels[selectedIndex].getBorder())
              .setTitleColor(color);
          srpSumPanels[selectedIndex].repaint();
        }
      }

      ((TitledBorder) srpCardPanels[index].getBorder())
          .setTitleColor(SystemColor.textHighlight);
      srpCardPanels[index].repaint();

      if (srpSumPanels[index] != null) {
        ((TitledBorder) srpSumPanels[index].getBorder())
            .setTitleColor(SystemColor.textHighlight);
        srpSumPanels[index].repaint();
      }

      // Updated after the colour swap, because that swap needs the previous index.
      selectedIndex = index;
    }

    // The sum toggle mirrors the selected sub-report's sum panel and is disabled when there is
    // none.
    if (!srpMode || index < 0 || srpSumPanels[index] == null) {
      sumToggle.setSelected(false);
      sumAction.setEnabled(false);
    } else {
      sumToggle.setSelected(srpSumPanels[index].isVisible());
      sumAction.setEnabled(true);
    }

    // Example: a range starting at 19 with 3 MD and 2 chart items ends at 24, so the next call
    // removes indexes 23 down to 19.
    int ix = toolBarIndexRange[0];

    for (int i = 0; i < curMdComps.length; i++) {
      toolBar.add(curMdComps[i], ix);
      ix++;
    }

    for (int i = 0; i < curChartComps.length; i++) {
      toolBar.add(curChartComps[i], ix);
      ix++;
    }

    toolBarIndexRange[1] = ix;

    exportAction.setEnabled(curTable.isExportable());

    // rebuildObjMenu reads selectedIndex, so it runs after the index has been updated.
    rebuildObjMenu();

    // The check box reflects whether the table is currently bound to the spread view.
    spreadCheckBox.setSelected(curTable.getDataSet() instanceof TdDataSet);

    // Spreading is allowed only when key columns, value columns and the expanded key name are all
    // non-empty.
    if (curTdDataSet.getKeyColumns().length > 0
        && curTdDataSet.getValueColumns().length > 0
        && curTdDataSet.getExpandedKeyName().length() > 0)
      spreadCheckBox.setEnabled(true);
    else
      spreadCheckBox.setEnabled(false);

    String rptId = rptRcd.getField("RPT_ID").getString();

    if (rptId.length() > 0) {
      // Printing is wired only when RPT_ID is non-empty; the builder sends the parameter panel's
      // edit set and the current result's data set.
      printAction.reportAction = Report.buildReportAction(printButton, rptId,
          new Report.Builder() {
            public void build(String reportId,
                VariantHolder<HashMap<String, Object>> params,
                VariantHolder<Object> resultSet) {
              params.value = Report.buildParametersFromRow(parameterListPanel
                  .getEditSet(), null);
              resultSet.value = curDataSet;
            }
          });
      printAction.setEnabled(true);
    } else {
      printAction.reportAction = null;
      printAction.setEnabled(false);
    }

    mdTableModeAction.setEnabled(true);
    chartModeAction.setEnabled(true);
    tableModeAction.setEnabled(true);

    // Each toggle follows the card that is showing, and showView re-applies that mode, falling
    // back to the table when none is showing.
    tableToggle.setSelected(curTablePane.isShowing());
    mdTableToggle.setSelected(curMdTable.isShowing());
    chartToggle.setSelected(curChart.isShowing());

    showView(index, curMdTable.isShowing() ? MD_TABLE_MODE
        : (curChart.isShowing() ? CHART_MODE : TABLE_MODE));
  }

  /**
   * Rebuilds the object items at the end of viewMenu from the current result's user-menu records;
   * with no selection in srp mode the old items are still removed and none are added.
   */
  private void rebuildObjMenu() {
    objMenuItems.clear();

    JdbTable curTable = null;
    RecordSet curUserMenuSet = null;

    if (!srpMode) {
      curTable = resultTable;
      curUserMenuSet = resultSets[4];
    } else if (selectedIndex >= 0) {
      curTable = srpTables[selectedIndex];
      curUserMenuSet = srpResultSets[selectedIndex][4];
    }

    if (curUserMenuSet != null) {
      for (int i = 0; i < curUserMenuSet.recordCount(); i++) {
        Record rc = curUserMenuSet.getRecord(i);
        String objId = rc.getField("OBJ_ID").getString();
        String objName = rc.getField("OBJ_NAME").getString();

        // An entry without a name is listed under its OBJ_ID.
        if (objName.length() == 0)
          objName = objId;

        // Only text before the first '=' counts, and it is a ';'-separated list of columns:
        // "CUST_ID;ORD_NO=x" gives CUST_ID and ORD_NO.
        String keyFlds = rc.getField("KEY_FLDS").getString().trim();

        if (keyFlds.length() > 0)
          keyFlds = keyFlds.split("=")[0];

        String dspFml = rc.getField("DSP_FML").getString().trim();

        // Entries without key columns or a display formula get no menu item.
        if (keyFlds.length() == 0 || dspFml.length() == 0)
          continue;

        boolean ok = true;

        // Every key column must exist in the table's currently bound data set, plain or spread;
        // hasColumn returning null means it is missing.
        for (String keyFld : keyFlds.split(";")) {
          if (curTable.getDataSet().hasColumn(keyFld) == null) {
            ok = false;

            break;
          }
        }

        if (ok) {
          JMenuItem mi = new JMenuItem(objName);

          mi.setName(objId);
          mi.setActionCommand(objId);
          mi.addActionListener(objMenuListener);

          objMenuItems.add(mi);
        }
      }
    }

    // Everything after sumMenuItem, including the old separator, is removed from the end before
    // the new items are appended.
    int idx1 = viewMenu.getComponentIndex(sumMenuItem);

    for (int i = viewMenu.getComponentCount() - 1; i > idx1; i--)
      viewMenu.remove(i);

    if (objMenuItems.size() > 0) {
      viewMenu.addSeparator();

      for (JMenuItem mi : objMenuItems)
        viewMenu.add(mi);
    }
  }

  /**
   * Opens the entity for a chosen menu entry: it looks up the record by OBJ_ID, reads the key
   * column values from the table's current row and passes them with the parsed DSP_FML options to
   * EntityDisplayer.
   */
  private ActionListener objMenuListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      JdbTable curTable = null;
      RecordSet curUserMenuSet = null;

      if (!srpMode) {
        curUserMenuSet = resultSets[4];
        curTable = resultTable;
      } else {
        if (selectedIndex < 0)
          return;

        curUserMenuSet = srpResultSets[selectedIndex][4];
        curTable = srpTables[selectedIndex];
      }

      if (curUserMenuSet != null && curTable != null) {
        DataSet dataSet = curTable.getDataSet();

        if (dataSet.isEmpty())
          return;

        String objId = e.getActionCommand();

        // A negative result means the id was not found in the user-menu records.
        int i = curUserMenuSet.locate(0, "OBJ_ID", objId, 0);

        if (i < 0)
          return;

        Record rc = curUserMenuSet.getRecord(i);
        String keyFlds = rc.getField("KEY_FLDS").getString().trim();

        if (keyFlds.length() > 0)
          keyFlds = keyFlds.split("=")[0];

        String dspFml = rc.getField("DSP_FML").getString().trim();

        if (keyFlds.length() == 0 || dspFml.length() == 0)
          return;

        String[] keyFldArray = keyFlds.split(";");

        boolean ok = true;
        Object[] keyVals = new Object[keyFldArray.length];
        // One Variant is reused; getAsObject takes each value out before the next column
        // overwrites it.
        Variant tmpVal = new Variant();

        for (int j = 0; j < keyFldArray.length; j++) {
          String keyFld = keyFldArray[j];

          if (dataSet.hasColumn(keyFld) == null) {
            ok = false;

            break;
          }

          dataSet.getVariant(keyFld, tmpVal);

          keyVals[j] = tmpVal.getAsObject();
        }

        if (!ok)
          return;

        // DSP_FML is "entity?opt=v|opt2=w": "ORDER?mode=view|tab=2" gives entity ORDER with
        // options mode=view and tab=2; a trailing '?' gives no options, and an option without '='
        // is dropped.
        int idx = dspFml.indexOf('?');
        String entityId = idx >= 0 ? dspFml.substring(0, idx) : dspFml;
        HashMap<String, String> options = new HashMap<String, String>();

        if (idx >= 0 && idx < dspFml.length() - 1) {
          for (String opt : dspFml.substring(idx + 1).split("\\|")) {
            String[] s = opt.split("=");

            if (s.length >= 2)
              options.put(s[0], s[1]);
          }
        }

        // A single key is passed as a plain value, several keys as an Object array.
        EntityDisplayer.defaultDisplayer.display(Workbench.workArea, entityId,
            options, keyVals.length > 1 ? keyVals : keyVals[0]);
      }
    }
  };

  /**
   * Binds the chosen table to its spread view or to its plain data set, attaching the spread view
   * to the data set on first use; it rebinds and moves to the first row only when the binding
   * actually changes.
   */
  private void bindDataSet(int index, boolean tdMode) {
    JdbTable curTable = null;
    StorageDataSet curDataSet = null;
    TdDataSet curTdDataSet = null;

    if (!srpMode) {
      curTable = resultTable;
      curDataSet = resultDataSet;
      curTdDataSet = resultTdDataSet;
    } else {
      if (index < 0)
        return;

      curTable = srpTables[index];
      curDataSet = srpDataSets[index];
      curTdDataSet = srpTdDataSets[index];
    }

    if (tdMode) {
      // The refresh hook detaches the spread view before reloading, so it is attached again here.
      if (curTdDataSet.getDataSet() == null)
        curTdDataSet.setDataSet(curDataSet);

      if (curTable.getDataSet() != curTdDataSet) {
        curTable.setDataSet(curTdDataSet);
        curTdDataSet.first();
      }
    } else {
      if (curTable.getDataSet() != curDataSet) {
        curTable.setDataSet(curDataSet);
        curDataSet.first();
      }
    }
  }

  /**
   * Binds the table according to the report's DFLT_TD flag, then goes to the current row when
   * there are rows.
   */
  private void applyDefaultTableMode(int index) {
    JdbTable curTable = null;
    String dfltTd = null;

    if (!srpMode) {
      curTable = resultTable;
      dfltTd = resultSets[0].getRecord(0).getField("DFLT_TD").getString();
    } else {
      if (index >= 0) {
        curTable = srpTables[index];
        dfltTd = srpResultSets[index][0].getRecord(0).getField("DFLT_TD")
            .getString();
      }
    }

    if (curTable != null) {
      boolean tdMode = BoolStr.getBoolean(dfltTd);

      bindDataSet(index, tdMode);

      if (curTable.getDataSet().getRowCount() > 0)
        curTable.getDataSet().goToRow(curTable.getDataSet().getRow());
    }
  }

  @SuppressWarnings("unchecked")
  private void openMdTable(int index) {
    String gridId = null;
    String dfltMdaId = null;
    MdTablePanel curMdTable = null;
    StorageDataSet curDataSet = null;

    if (!srpMode) {
      gridId = resultTable.getID();
      dfltMdaId = resultSets[0].getRecord(0).getField("DFLT_MDA_ID")
          .getString();
      curMdTable = resultMdTablePanel;
      curDataSet = resultDataSet;
    } else {
      if (index >= 0) {
        gridId = srpTables[index].getID();
        dfltMdaId = srpResultSets[index][0].getRecord(0).getField(
            "DFLT_MDA_ID").getString();
        curMdTable = srpMdTables[index];
        curDataSet = srpDataSets[index];
      }
    }

    if (curMdTable != null && !curMdTable.isOpen()) {
      if (!curMdTable.isPrepared()) {
        HashMap<String, Object> clientData = new HashMap<String, Object>();

        clientData.put("GRID_ID", gridId);
        clientData.put("MDA_ID", dfltMdaId);
        curMdTable.prepare(curDataSet, clientData);
      }

      curMdTable.refresh();
    }
  }

  @SuppressWarnings("unchecked")
  private void openChart(int index) {
    String gridId = null;
    String dfltChtId = null;
    ChartPanel curChart = null;
    StorageDataSet curDataSet = null;

    if (!srpMode) {
      gridId = resultTable.getID();
      dfltChtId = resultSets[0].getRecord(0).getField("DFLT_CHT_ID")
          .getString();
      curChart = resultChartPanel;
      curDataSet = resultDataSet;
    } else {
      if (index >= 0) {
        gridId = srpTables[index].getID();
        dfltChtId = srpResultSets[index][0].getRecord(0).getField(
            "DFLT_CHT_ID").getString();
        curChart = srpCharts[index];
        curDataSet = srpDataSets[index];
      }
    }

    if (curChart != null && !curChart.isOpen()) {
      if (!curChart.isPrepared()) {
        HashMap<String, Object> clientData = new HashMap<String, Object>();

        clientData.put("GRID_ID", gridId);
        clientData.put("CHT_ID", dfltChtId);
        curChart.prepare(curDataSet, clientData);
      }

      curChart.refresh();
    }
  }

  /**
   * reportId must be set before the frame is shown, because the first INTERNAL_FRAME_OPENED event
   * starts loadReport, which reads it.
   */
  public void run(String reportId) {
    this.reportId = reportId;

    setVisible(true);
  }

  private void initialize() {
    setTitle(DataModel.getDefault().getCaption("SYS_CRP"));
    setClosable(true);
    this.addInternalFrameListener(new ThisInternalFrameListener());
    setIconifiable(true);
    setMaximizable(true);
    setResizable(true);

    // Toolbar order matters: the constructor captures its slices by index, giving close 0, refresh
    // 2, view 4, magnify 6, sum 9, table 11, export 15, print 17, spread 19 and options 20, with
    // separators between groups.
    toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    getContentPane().add(toolBar, BorderLayout.NORTH);

    closeButton = new JButton();
    closeButton.setAction(closeAction);
    closeButton.setText("");
    toolBar.add(closeButton);
    toolBar.addSeparator();

    refreshButton = new JButton();
    refreshButton.setAction(refreshAction);
    refreshButton.setText("");
    toolBar.add(refreshButton);
    toolBar.addSeparator();

    viewButton = new JButton();
    viewButton.setAction(viewAction);
    viewButton.setText("");
    toolBar.add(viewButton);

    viewMenu = new JPopupMenu();
    CuteReporterFrame.attachPopupMenu(viewButton, viewMenu);

    parameterMenuItem = new JCheckBoxMenuItem();
    parameterMenuItem.addActionListener(new ParameterMenuItemActionListener());
    parameterMenuItem.setText(DataModel.getDefault().getCaption("PARAMETER"));
    viewMenu.add(parameterMenuItem);

    sumMenuItem = new JCheckBoxMenuItem();
    sumMenuItem.addActionListener(new SumMenuItemActionListener());
    sumMenuItem.setText(DataModel.getDefault().getCaption("SUM"));
    viewMenu.add(sumMenuItem);
    toolBar.addSeparator();

    magnifyToggle = new JToggleButton();
    magnifyToggle.setAction(magnifyAction);
    magnifyToggle.setText("");
    toolBar.add(magnifyToggle);

    restoreToggle = new JToggleButton();
    restoreToggle.setAction(restoreAction);
    restoreToggle.setText("");
    // Restore starts selected because all panels are visible at first.
    restoreToggle.setSelected(true);
    toolBar.add(restoreToggle);
    toolBar.addSeparator();

    sumToggle = new JToggleButton();
    sumToggle.setAction(sumAction);
    sumToggle.setText("");
    toolBar.add(sumToggle);
    toolBar.addSeparator();

    tableToggle = new JToggleButton();
    tableToggle.setAction(tableModeAction);
    tableToggle.setText("");
    toolBar.add(tableToggle);

    mdTableToggle = new JToggleButton();
    mdTableToggle.setAction(mdTableModeAction);
    mdTableToggle.setText("");
    toolBar.add(mdTableToggle);

    chartToggle = new JToggleButton();
    chartToggle.setAction(chartModeAction);
    chartToggle.setText("");
    toolBar.add(chartToggle);
    toolBar.addSeparator();

    exportButton = new JButton();
    exportButton.setAction(exportAction);
    exportButton.setText("");
    toolBar.add(exportButton);

    toolBar.addSeparator();

    printButton = new JButton();
    printButton.setAction(printAction);
    printButton.setText("");
    toolBar.add(printButton);
    toolBar.addSeparator();

    // Last item of the table slice and the point where selectResult inserts the view items.
    spreadCheckBox = new JCheckBox();
    toolBar.add(spreadCheckBox);
    spreadCheckBox.addActionListener(new SpreadedCheckActionListener());
    spreadCheckBox
        .setText(DataModel.getDefault().getCaption("SPREAD_OUT"));

    optionsPanel = new JPanel();

    GridBagLayout gridBagLayout = new GridBagLayout();

    optionsPanel.setLayout(gridBagLayout);
    toolBar.add(optionsPanel);

    leadPanel = new JPanel();
    leadPanel.setLayout(new BorderLayout());
    // Weight 1.0 with no fill lets this empty lead cell take the extra width so the other options
    // stay together.
    optionsPanel.add(leadPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    saveToFileCheckBox = new JCheckBox();
    saveToFileCheckBox.addItemListener(new SaveToFileCheckItemListener());

    saveToFileCheckBox.setText(DataModel.getDefault().getCaption(
        "SAVE_TO_FILE"));
    optionsPanel.add(saveToFileCheckBox, new GridBagConstraints(1, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    maxRowsLabel = new JLabel();
    optionsPanel.add(maxRowsLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
    maxRowsLabel.setText(DataModel.getDefault().getLabel("MAX_ROWS"));

    // Seven text columns give the spinner a fixed width in the toolbar.
    maxRowsSpinner = new JSpinner();
    ((JSpinner.DefaultEditor) maxRowsSpinner.getEditor()).getTextField().setColumns(7);
    optionsPanel.add(maxRowsSpinner, new GridBagConstraints(3, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));

    centerPanel = new JPanel();
    centerPanel.setLayout(new BorderLayout());
    getContentPane().add(centerPanel, BorderLayout.CENTER);

    parameterContainer = new JPanel();
    centerPanel.add(parameterContainer, BorderLayout.NORTH);

    GridBagLayout gridBagLayout1 = new GridBagLayout();

    gridBagLayout1.columnWidths = new int[] { 5, 0, 5 };
    gridBagLayout1.rowHeights = new int[] { 0, 5 };
    parameterContainer.setLayout(gridBagLayout1);
    parameterContainer.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("PARAMETER"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    parameterContainer.setVisible(false);

    parameterListPanel = new ParameterListPanel();

    parameterContainer.add(parameterListPanel, new GridBagConstraints(1, 0, 1,
        1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));

    cardPanel = new JPanel();
    centerPanel.add(cardPanel, BorderLayout.CENTER);
    cardPanel.setLayout(new CardLayout());

    resultPanel = new JPanel();
    resultPanel.setName("resultPanel");
    resultPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("RESULT"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    resultPanel.setLayout(new CardLayout());
    cardPanel.add(resultPanel, resultPanel.getName());

    resultTablePane = new TableScrollPane();
    resultTablePane.setName("resultTablePane");
    resultPanel.add(resultTablePane, resultTablePane.getName());

    resultTable = new JdbTable();
    resultTable.addMouseListener(new ResultTableMouseListener());

    resultTable.setEditable(false);
    resultTablePane.setViewportView(resultTable);
    // Preferred size is 40 by 20 row heights: at 16 pixels per row, that is 640x320.
    resultTablePane.setPreferredSize(new Dimension(
        resultTable.getRowHeight() * 40, resultTable.getRowHeight() * 20));

    resultMdTablePanel = MdTablePanel.newInstance();
    resultMdTablePanel.setName("resultMdTable");
    // Zero preferred sizes keep the MD and chart cards from enlarging the packed frame.
    resultMdTablePanel.setPreferredSize(new Dimension(0, 0));
    resultPanel.add(resultMdTablePanel, resultMdTablePanel.getName());

    resultChartPanel = ChartPanel.newInstance();
    resultChartPanel.setName("resultChart");
    resultChartPanel.setPreferredSize(new Dimension(0, 0));
    resultPanel.add(resultChartPanel, resultChartPanel.getName());

    complexPanel = new JPanel();
    complexPanel.setName("complexPanel");
    cardPanel.add(complexPanel, complexPanel.getName());

    sumPanel = new JPanel();
    centerPanel.add(sumPanel, BorderLayout.SOUTH);

    GridBagLayout gridBagLayout2 = new GridBagLayout();

    gridBagLayout2.rowHeights = new int[] { 0, 5 };
    gridBagLayout2.columnWidths = new int[] { 5, 0, 5 };
    sumPanel.setLayout(gridBagLayout2);
    sumPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption(
        "SUM"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    // Hidden until applyLoadedReport finds sum records.
    sumPanel.setVisible(false);

    sumListPanel = new SumListPanel();
    sumPanel.add(sumListPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0,
            0), 0, 0));

    southPanel = new JPanel();
    getContentPane().add(southPanel, BorderLayout.SOUTH);
    southPanel.setLayout(new BorderLayout());
  }

  private class ViewAction extends AbstractAction {
    public ViewAction() {
      super(DataModel.getDefault().getCaption("VIEW"), null);

      if (!Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/" + "resources/buttons/view.png")));

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("VIEW"));
    }

    public void actionPerformed(ActionEvent e) {
      // Ignored while a load or refresh is running.
      if (!worker.isIdle())
        return;

      viewMenu.show(viewButton, 0, viewButton.getHeight());
    }
  }

  private class PrintAction extends AbstractAction {
    /**
     * Set by selectResult for the current result; null when the report has no RPT_ID.
     */
    private ActionListener reportAction = null;

    public PrintAction() {
      super(DataModel.getDefault().getCaption("PRINT"), null);

      if (!Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/"
                    + "resources/buttons/print.png")));

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("PRINT"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!worker.isIdle())
        return;

      if (reportAction != null)
        reportAction.actionPerformed(e);
    }
  }

  private class ExportAction extends AbstractAction {
    public ExportAction() {
      super(DataModel.getDefault().getCaption("EXPORT"), null);

      if (!Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/"
                    + "resources/buttons/export.png")));

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("EXPORT"));
    }

    /**
     * Exports the single table, or the selected sub-report's table; nothing happens in srp mode
     * with no selection.
     */
    public void actionPerformed(ActionEvent e) {
      if (!worker.isIdle())
        return;

      JdbTable cur = null;

      if (!srpMode)
        cur = resultTable;
      else {
        if (selectedIndex < 0)
          return;

        cur = srpTables[selectedIndex];
      }

      cur.saveToFile();
    }
  }

  private class TableModeAction extends AbstractAction {
    public TableModeAction() {
      super(DataModel.getDefault().getCaption("TABLE"), null);

      if (!Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/"
                    + "resources/buttons/table.png")));

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("TABLE"));
    }

    public void actionPerformed(ActionEvent e) {
      // The design-time guard keeps a GUI editor from running view switching.
      if (!worker.isIdle() || Beans.isDesignTime())
        return;

      showView(srpMode ? selectedIndex : -1, TABLE_MODE);
    }
  }

  private class MdTableModeAction extends AbstractAction {
    public MdTableModeAction() {
      super(DataModel.getDefault().getCaption("MD_TABLE"), null);

      if (!Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/"
                    + "resources/buttons/mdTable.png")));

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("MD_TABLE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!worker.isIdle() || Beans.isDesignTime())
        return;

      showView(srpMode ? selectedIndex : -1, MD_TABLE_MODE);
    }
  }

  private class ChartModeAction extends AbstractAction {
    public ChartModeAction() {
      super(DataModel.getDefault().getCaption("CHART"), null);

      if (!Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/"
                    + "resources/buttons/chart.png")));

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CHART"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!worker.isIdle() || Beans.isDesignTime())
        return;

      showView(srpMode ? selectedIndex : -1, CHART_MODE);
    }
  }

  private class RefreshAction extends AbstractAction {
    public RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);

      if (!Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/"
                    + "resources/buttons/refresh.png")));

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
    }

    /**
     * Reads the parameters, row limit and save-to-file flag, then runs the report on the worker
     * and loads the results in ReportHook; any exception while reading the options shows an error
     * and starts nothing.
     */
    public void actionPerformed(ActionEvent e) {
      if (!worker.isIdle())
        return;

      final HashMap<String, Object> options = new HashMap<String, Object>();

      try {
        options.put("parameters", parameterListPanel.getList());
        options.put("maxRows", maxRowsSpinner.getValue());
        options.put("saveToFile", BoolStr.getString(saveToFileCheckBox
            .isSelected()));
      } catch (Exception ex) {
        JOptionPane.showMessageDialog(CuteReporterFrame.this, ExceptionFormat
            .format(ex), getTitle(), javax.swing.JOptionPane.ERROR_MESSAGE);

        return;
      }

      // In single mode run returns the result object as is; in srp mode it runs each distinct
      // sub-report with the same options, reuses results for repeated ids and stops on the first
      // failure.
      class ReportWorker implements WireWorker.Worker {
        private Object parameters;

        public ReportWorker(Object parameters) {
          this.parameters = parameters;
        }

        public Object work() throws Throwable {
          VariantHolder<Object> res = new VariantHolder<Object>();
          VariantHolder<String> mds = new VariantHolder<String>();
          CuteReporter reporter = (CuteReporter) new RMIProxy(Consumer
              .getDefaultConsumer().getSession())
              .newStub(CuteReporter.class);

          if (!srpMode) {
            if (!reporter.run(reportId, parameters, res, mds))
              throw new Exception(mds.value);

            return res.value;
          }

          RecordSet[] results = new RecordSet[srpIds.length];

          for (int i = 0; i < srpIds.length; i++) {
            int k = -1;

            for (int j = 0; j < i; j++)
              if (srpIds[i].equals(srpIds[j]))
                k = j;

            if (k < 0) {
              if (!reporter.run(srpIds[i], parameters, res, mds))
                throw new Exception(mds.value);

              // res is shared across calls, so each value is read right after its own run.
              results[i] = (RecordSet) res.value;
            } else
              results[i] = results[k];
          }

          return results;
        }
      }

      worker.setWorker(new ReportWorker(options));

      // Clears itself first, then loads the new rows; each view is closed before loading so the
      // visible one reopens with fresh data.
      class ReportHook implements WireWorker.Hook {
        @SuppressWarnings("unchecked")
        public void hook(Object result) {
          worker.setHook(null);

          if (srpMode) {
            RecordSet[] resultSets = (RecordSet[]) result;

            for (int i = 0; i < srpIds.length; i++) {
              srpTdDataSets[i].setDataSet(null);
              srpTdDataSets[i].empty();
              srpDataSets[i].empty();
              srpMdTables[i].close();
              srpCharts[i].close();

              // After loading, only the view that is showing is reopened; the others reopen when
              // next shown.
              DataSetHelper.loadFromRecordSet(srpDataSets[i], resultSets[i],
                  false, null);

              if (srpTablePanes[i].isShowing())
                applyDefaultTableMode(i);
              else if (srpMdTables[i].isShowing())
                openMdTable(i);
              else if (srpCharts[i].isShowing())
                openChart(i);
            }

            // The frame-level row is rebuilt from the sum records: EXPRESSION "A.TOTAL" with
            // srpIds ["A", "B"] reads TOTAL from the current row of sub-report 0 into field
            // FLD_ID.
            resultDataSet.empty();

            // Qualified with the outer instance because the local resultSets above shadows the
            // field.
            RecordSet sumSet = CuteReporterFrame.this.resultSets[3];

            if (sumSet.recordCount() > 0) {
              Variant inV = new Variant();

              resultDataSet.insertRow(false);

              for (int i = 0; i < sumSet.recordCount(); i++) {
                String fldId = sumSet.getRecord(i).getField("FLD_ID")
                    .getString();
                String expression = sumSet.getRecord(i).getField("EXPRESSION")
                    .getString();
                int idx = expression.indexOf('.');

                // Expressions without a dot, with an empty part, naming an unknown sub-report or a
                // missing column, or holding a null value are skipped.
                if (idx < 0)
                  continue;

                String reportId = expression.substring(0, idx).trim();
                String columnId = expression.substring(idx + 1).trim();

                if (reportId.length() == 0 || columnId.length() == 0)
                  continue;

                int k = -1;

                for (int j = 0; j < srpIds.length; j++)
                  if (srpIds[j].equalsIgnoreCase(reportId)) {
                    k = j;

                    break;
                  }

                if (k < 0 || srpDataSets[k].hasColumn(columnId) == null)
                  continue;

                srpDataSets[k].getVariant(columnId, inV);

                if (inV.isNull())
                  continue;

                // When the types differ, the value is converted through its string form into the
                // target column's type.
                if (inV.getType() != resultDataSet.getColumn(fldId)
                    .getDataType()) {
                  Variant outV = new Variant();

                  outV.setFromString(resultDataSet.getColumn(fldId)
                      .getDataType(), inV.toString());
                  resultDataSet.setVariant(fldId, outV);
                } else
                  resultDataSet.setVariant(fldId, inV);
              }

              resultDataSet.post();
            }
          } else {
            resultTdDataSet.setDataSet(null);
            resultTdDataSet.empty();
            resultDataSet.empty();
            resultMdTablePanel.close();
            resultChartPanel.close();

            // When saving to a file, the result is only shown in the message and the data sets
            // stay empty.
            if (!saveToFileCheckBox.isSelected()) {

              RecordSet resultSet = (RecordSet) result;

              DataSetHelper.loadFromRecordSet(resultDataSet, resultSet, false,
                  null);

              if (resultTablePane.isShowing())
                applyDefaultTableMode(-1);
              else if (resultMdTablePanel.isShowing())
                openMdTable(-1);
              else if (resultChartPanel.isShowing())
                openChart(-1);

            } else {
              JOptionPane.showMessageDialog(CuteReporterFrame.this,
                  MessageFormat.format(resourceBundle
                      .getString("MSG_REPORT_FILE_GENERATED"), result),
                  getTitle(), javax.swing.JOptionPane.INFORMATION_MESSAGE);
            }
          }
        }
      }

      worker.setHook(new ReportHook());
      worker.start();
    }
  }

  private class CloseAction extends AbstractAction {
    public CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);

      if (!Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/" + "resources/buttons/close.png")));

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
    }

    /**
     * dispose triggers internalFrameClosed, which interrupts the worker.
     */
    public void actionPerformed(ActionEvent e) {
      dispose();
    }
  }

  private class SrpMagnifyAction extends AbstractAction {
    public SrpMagnifyAction() {
      super(DataModel.getDefault().getCaption("MAXIMIZE"), null);

      if (!Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/"
                    + "resources/buttons/magnifyPanel.png")));

      putValue(SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("MAXIMIZE"));
    }

    /**
     * Shows only the selected panel and its scheme options; while magnified, the AWT listener
     * stops changing the selection.
     */
    public void actionPerformed(ActionEvent e) {
      if (!srpMode || selectedIndex < 0)
        return;

      for (int i = 0; i < srpPanels.length; i++)
        srpPanels[i].setVisible(i == selectedIndex);

      srpMdTables[selectedIndex].setSchemeOptionsVisible(true);
      srpCharts[selectedIndex].setSchemeOptionsVisible(true);
    }
  }

  private class SrpRestoreAction extends AbstractAction {
    public SrpRestoreAction() {
      super(DataModel.getDefault().getCaption("RESTORE"), null);

      if (!Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/"
                    + "resources/buttons/restorePanel.png")));

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("RESTORE"));
    }

    /**
     * Shows all panels again and hides the selected panel's scheme options.
     */
    public void actionPerformed(ActionEvent e) {
      if (!srpMode)
        return;

      for (int i = 0; i < srpPanels.length; i++)
        srpPanels[i].setVisible(true);

      srpMdTables[selectedIndex].setSchemeOptionsVisible(false);
      srpCharts[selectedIndex].setSchemeOptionsVisible(false);
    }
  }

  private class SrpSumAction extends AbstractAction {
    public SrpSumAction() {
      super(DataModel.getDefault().getCaption("SUM"), null);

      if (!Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/" + "resources/buttons/sum.png")));

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SUM"));
    }

    /**
     * The toggle has already changed state when the action fires, so its new state sets the
     * panel's visibility.
     */
    public void actionPerformed(ActionEvent e) {
      if (!srpMode || selectedIndex < 0 || srpSumPanels[selectedIndex] == null)
        return;

      srpSumPanels[selectedIndex].setVisible(sumToggle.isSelected());
    }
  }

  private class ThisInternalFrameListener extends InternalFrameAdapter {
    /**
     * Stops any running job; if the toolbar was dragged out into its own window, that window is
     * disposed as well.
     */
    public void internalFrameClosed(InternalFrameEvent e) {
      worker.interrupt();

      if (toolBar.getParent() != getContentPane()) {
        Container pFrame = toolBar.getTopLevelAncestor();

        if (pFrame instanceof Window)
          ((Window) pFrame).dispose();
      }
    }

    public void internalFrameOpened(InternalFrameEvent e) {
      // Only the first opening loads the definition.
      if (!initialLoad)
        return;

      worker.attachDesktop(getTitle(), 3,
          southPanel, new Component[] { toolBar, resultPanel });

      // Clears all three callbacks so a later refresh starts clean, then applies the load; on an
      // error or without run permission it fires a closing event instead of returning.
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);
          initialLoad = false;

          boolean ok = true;

          try {
            applyLoadedReport(result);
          } catch (Exception e) {
            ok = false;

            JOptionPane.showMessageDialog(CuteReporterFrame.this, ExceptionFormat
                .format(e), getTitle(), javax.swing.JOptionPane.ERROR_MESSAGE);
          }

          if (runAllowed && ok)
            return;

          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });

      // Given a Throwable, the corrector clears the callbacks and disposes the frame.
      worker.setCorrector(new WireWorker.Corrector() {
        public void correct(Throwable e) {
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);
          dispose();
        }
      });

      // The resumer also clears the callbacks and disposes the frame.
      worker.setResumer(new WireWorker.Resumer() {
        public void resume() {
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);
          dispose();
        }
      });

      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          return loadReport();
        }
      });

      worker.start();
    }

    public void internalFrameActivated(InternalFrameEvent e) {
      // Registered on activation and removed on deactivation, so clicks and focus changes in other
      // frames do not alter this frame's selection.
      Toolkit.getDefaultToolkit().addAWTEventListener(awtEventListener,
          AWTEvent.MOUSE_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK);
    }

    public void internalFrameDeactivated(InternalFrameEvent e) {
      Toolkit.getDefaultToolkit().removeAWTEventListener(awtEventListener);
    }
  }

  private class SaveToFileCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      // Switching file output swaps the row limit between fileMaxRows and mandatoryMaxRows.
      updateMaxRowsSpinner();
    }
  }

  private class SpreadedCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Rebinding changes which columns exist, so the object menu is rebuilt afterwards.
      bindDataSet(srpMode ? selectedIndex : -1, spreadCheckBox.isSelected());

      rebuildObjMenu();
    }
  }

  private class ParameterMenuItemActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      parameterContainer.setVisible(parameterMenuItem.isSelected());
    }
  }

  private class SumMenuItemActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      sumPanel.setVisible(sumMenuItem.isSelected());
    }
  }

  private class ResultTableMouseListener extends MouseAdapter {
    /**
     * On a double-click, finds the menu records for the clicked table and picks an entry from the
     * clicked column. objId ends up as the last entry whose key columns all exist, and the scan
     * stops at the first entry that names the clicked column; with entries "A" and "B;C" and a
     * click on C, the second entry wins.
     */
    public void mouseClicked(MouseEvent e) {
      JdbTable table = (JdbTable) e.getSource();
      RecordSet userMenuSet = null;

      if (table != resultTable) {
        for (int i = 0; i < srpTables.length; i++)
          if (table == srpTables[i]) {
            userMenuSet = srpResultSets[i][4];

            break;
          }
      } else
        userMenuSet = resultSets[4];

      if (e.getClickCount() == 2 && userMenuSet != null) {
        String objId = null;
        int selectedColumn = table.getSelectedColumn();

        if (selectedColumn >= 0) {
          int columnIndex = table.getColumnModel().getColumn(selectedColumn)
              .getModelIndex();
          String objFld = ((DBTableModel) table.getModel()).getColumn(
              columnIndex).getColumnName();

          for (int i = 0; i < userMenuSet.recordCount(); i++) {
            String keyFlds = userMenuSet.getRecord(i).getField("KEY_FLDS")
                .getString();
            boolean inMenu = false;
            boolean ok = true;
            DataSet dataSet = (StorageDataSet) table.getDataSet();

            for (String keyFld : keyFlds.split(";")) {
              if (!inMenu && keyFld.equals(objFld))
                inMenu = true;

              if (dataSet.hasColumn(keyFld) == null) {
                ok = false;

                break;
              }
            }

            if (ok)
              objId = userMenuSet.getRecord(i).getField("OBJ_ID").getString();

            if (inMenu)
              break;
          }
        }

        // The chosen entry goes through objMenuListener as a synthetic event whose command is the
        // OBJ_ID.
        if (objId != null)
          objMenuListener.actionPerformed(new ActionEvent(table, 0, objId));
      }
    }
  }

  private static void attachPopupMenu(Component parent, JPopupMenu menu) {
  }
}
