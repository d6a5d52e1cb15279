/*
 * Provides a modal dialog in which the user filters, browses and picks personnel rows for one
 * owner, and returns the chosen rows as a RecordSet. The static select method builds the dialog
 * under the nearest Dialog or Frame and copies in the owner id, owner code and bound condition
 * tree. It then shows the dialog and returns whatever SelectAction stored in result, or null if
 * the dialog was closed some other way. On the first opening a background worker reads status
 * codes and system parameters, and its hook narrows the bound tree, prepares the filter panel and
 * may start a refresh. RefreshAction sends the bound tree, the filter tree and the row limit to
 * the server list call and loads the answer into listDataSet, whose rows the shield panel filters
 * again on the client. In stepping mode rows move between listDataSet and selectedDataSet, and
 * selecting returns the rows of selectedDataSet.
 */
package com.jalratro.workbench.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.intf.SysOwnerPersonnel;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class SysOwnerPersonnelSelectDialog extends JDialog {
  /**
   * The actions are created along with the fields so that buildComponents can attach them to
   * buttons and initialize can bind them to key strokes; each one reads its caption from DataModel
   * when it is constructed.
   */
  private RefreshAction refreshAction = new RefreshAction();

  private SelectAction selectAction = new SelectAction();

  private CancelAction cancelAction = new CancelAction();

  private SteppingAction steppingAction = new SteppingAction();

  private MarkAllAction markAllAction = new MarkAllAction();

  private FindAction findAction = new FindAction();

  private FindNextAction findNextAction = new FindNextAction();

  private MoveLeftAction moveLeftAction = new MoveLeftAction();

  private MoveAllLeftAction moveAllLeftAction = new MoveAllLeftAction();

  private MoveRightAction moveRightAction = new MoveRightAction();

  private MoveAllRightAction moveAllRightAction = new MoveAllRightAction();

  /**
   * Holds the rows collected in stepping mode. It has the same columns as listDataSet, so moveRows
   * can copy rows between the two.
   */
  private StorageDataSet selectedDataSet;

  private JLabel selectedCountLabel;

  private JLabel lineCountLabel;

  private JPanel selectedFooterPanel;

  private JdbTable selectedTable;

  private TableScrollPane selectedScrollPane;

  private JButton moveAllRightButton;

  private JButton moveRightButton;

  private JButton moveAllLeftButton;

  private JButton moveLeftButton;

  private JCheckBox steppingCheckBox;

  private JPanel selectedPanel;

  private JPanel selectedInnerPanel;

  private JPanel moveButtonPanel;

  private JLabel listCountLabel;

  private JLabel rowCountCaptionLabel;

  private JPanel optionsSpacerPanel;

  private JSpinner maxRowsSpinner;

  private JLabel maxRowsLabel;

  private JPanel optionsPanel;

  /**
   * Holds the rows returned by the last refresh; listTable shows them after the shield panel's row
   * filter has been applied.
   */
  private StorageDataSet listDataSet;

  private JdbTable listTable;

  private TableScrollPane listScrollPane;

  private JButton defaultButton;

  private JButton findNextButton;

  private JButton findButton;

  private JPanel buttonSpacerPanel;

  private JButton markAllButton;

  private JButton cancelButton;

  private JButton selectButton;

  private JPanel listPanel;

  private DataSetFilterPanel filterPanel;

  private JPanel bottomPanel;

  private JPanel buttonPanel;

  private JPanel centerPanel;

  /**
   * Second filter panel whose conditions are checked on the client for each row of listDataSet,
   * through ListDataSetRowFilterListener, rather than being sent to the server.
   */
  private DataSetFilterPanel shieldFilterPanel;

  /**
   * Runs the server calls off the event thread. It is attached to the dialog on the first opening
   * and then reused for every refresh.
   */
  private VisibleWireWorker worker = new VisibleWireWorker();

  /**
   * Owner identity passed, together with ownerCode, to the server list call; select sets it before
   * the dialog is shown.
   */
  private BigDecimal ownerId = Global.UNKNOWN_ID;

  private String ownerCode = null;

  /**
   * Condition that every query sends under "bound". select fills it from the caller's tree, and
   * the first-open hook may add a status condition to it.
   */
  private ConditionTree boundTree = new ConditionTree();

  /**
   * Only SelectAction sets this. It stays null when the dialog is cancelled or closed, and select
   * returns it to the caller.
   */
  private RecordSet result = null;

  private boolean multiSelect = false;

  private Component anchorComponent = null;

  /**
   * This field is static, so a lower mandatory limit applied by one dialog's initialize carries
   * over to every dialog created later in the same JVM.
   */
  private static int defaultMaxRows = 1000;

  /**
   * True while the stepping check box is ticked; the selection then comes from selectedDataSet
   * instead of from the list table.
   */
  private boolean steppingMode = false;

  private boolean autoRefresh = false;

  /**
   * Limits the start-up loading to the first windowOpened event. It turns false only in the
   * worker's hook, so a load that fails leaves it true.
   */
  private boolean firstOpen = true;

  /**
   * Key column and value of the last search. FindNextAction reuses it, and a null value disables
   * find next.
   */
  private DataRow findRow = null;

  /**
   * Read from SHIELD_INACTIVE_PERSONNEL on the first opening; when true, both the bound tree and
   * the status pick list are narrowed to status A.
   */
  private boolean shieldInactive = false;

  /**
   * Status preset into the filter panel's PRSNL_STATUS field; the value "*" leaves that field
   * unset.
   */
  private String defaultStatus = "A";

  // Moves the selected rows of a table into another data set, skipping
  // personnel numbers that are already there.
  private void moveRows(JdbTable from, DataSet to) {
    // With nothing selected there is nothing to move.
    if (from.getSelectedRow() < 0)
      return;
    DataSet frm = from.getDataSet();
    int[] selectedRows;
    selectedRows = from.getSelectedRows();
    DataRow r = new DataRow(frm);
    DataRow r1 = new DataRow(to);
    // One-column row used only as the search key, so a row counts as already present when its
    // PRSNL_NUM matches.
    DataRow r2 = new DataRow(to, new String[] { "PRSNL_NUM" });
    for (int i : selectedRows) {
      frm.getDataRow(i, r);
      r2.setString("PRSNL_NUM", r.getString("PRSNL_NUM"));
      // Only numbers not yet in the target are appended, but the delete loop below still removes
      // every selected row from the source.
      if (!to.locate(r2, 32)) {
        r.copyTo(r1);
        to.addRow(r1);
        to.last();
      }
    }
    // Internal row ids are collected before any delete because positions shift as rows go. With
    // rows 2 and 5 selected, deleting row 2 first would move the old row 5 to position 4, while
    // its internal id stays the same.
    long[] internalRows;
    internalRows = new long[selectedRows.length];
    for (int i = 0; i < selectedRows.length; i++) {
      frm.goToRow(selectedRows[i]);
      internalRows[i] = frm.getInternalRow();
    }
    for (long row : internalRows) {
      frm.goToInternalRow(row);
      frm.deleteRow();
    }
    // Both sets are posted to commit the added and deleted rows before updateButtons recounts
    // them.
    to.post();
    frm.post();
    updateButtons();
  }

  /**
   * Selects every row of the source table and reuses moveRows, so the same duplicate check and the
   * same deletes apply; an empty table is left alone.
   */
  private void moveAllRows(JdbTable from, DataSet to) {
    if (from.getRowCount() <= 0)
      return;
    from.selectAll();
    moveRows(from, to);
  }

  /**
   * This is the default constructor
   */
  public SysOwnerPersonnelSelectDialog() {
    super();
    // All three constructors end in initialize, which builds the components and reads the
    // configuration; only the owner window passed to the superclass differs.
    initialize();
  }

  /**
   * @param owner
   */
  public SysOwnerPersonnelSelectDialog(Dialog owner) {
    super(owner);
    initialize();
  }

  /**
   * @param owner
   */
  public SysOwnerPersonnelSelectDialog(Frame owner) {
    super(owner);
    initialize();
  }

  /**
   * Builds the components, loads both filter panel configs, binds the hot keys, applies the row
   * limit and registers the first-open loader. The order matters because each later step uses
   * components that buildComponents created.
   */
  private void initialize() {
    this.setBounds(0, 0, 600, 400);
    // A failure while building is only printed, and the steps below then run on whatever
    // components exist.
    try {
      buildComponents();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    // The config key is the class name with slashes, then "#", then the panel name. For example:
    // "com/jalratro/workbench/document/client/SysOwnerPersonnelSelectDialog#filterPanel".
    filterPanel
        .loadConfig(
            listDataSet,
            new StringBuilder(String.valueOf(
                    SysOwnerPersonnelSelectDialog.class.getName().replace('.',
                        '/')))
                .append("#").append(filterPanel.getName()).toString());
    // Only a visible refresh button is wired to refreshAction and made the root pane's default
    // button.
    if (filterPanel.getRefreshButton().isVisible()) {
      filterPanel.getRefreshButton().setAction(refreshAction);
      this.getRootPane().setDefaultButton(filterPanel.getRefreshButton());
    }
    shieldFilterPanel
        .loadConfig(
            listDataSet,
            new StringBuilder(String.valueOf(
                    SysOwnerPersonnelSelectDialog.class.getName().replace('.',
                        '/')))
                .append("#").append(shieldFilterPanel.getName()).toString());
    // Changing a shield condition refilters the list on the client, through the row filter
    // listener, without a new server call.
    shieldFilterPanel
        .addFilterListener(new DataSetFilterPanel.FilterListener() {
          @Override
          public void filter(ReadRow row) {
            listTable.getDataSet().refilter();
          }
        });
    pack();
    // DEFAULT_HOT_KEYS is a semicolon list of code=key pairs. For example, "SL=F10;FD=CTRL+G" maps
    // SL to F10 and FD to CTRL+G; entries that are empty, have no "=" or end in "=" are skipped.
    String hotkeys = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
    Map<String, String> hotkeyMap = new HashMap<String, String>();
    if (hotkeys.length() > 0) {
      for (String combo : hotkeys.split(";")) {
        if (combo.length() == 0)
          continue;
        if (combo.indexOf('=') < 0)
          continue;
        if (combo.indexOf('=') == combo.length() - 1)
          continue;
        // The split is at the first "=", so everything after it, including any further "=" signs,
        // becomes the key text.
        int pos = combo.indexOf('=');
        hotkeyMap.put(combo.substring(0, pos), combo.substring(pos + 1));
      }
    }
    // The three arrays line up by index: each action code, its fallback key stroke and the action
    // it fires.
    String[] actionKeys = { "SL", "ES", "MA", "FD", "FN" };
    String[] defaultKeys = { "F9", "ESC", "CTRL+A", "CTRL+F", "F3" };
    Action[] actions = { selectAction, cancelAction, markAllAction,
        findAction, findNextAction };
    // The bindings go on the content pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so they fire
    // from whichever child component has the focus.
    InputMap inputMap = ((JComponent) this.getContentPane()).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap actionMap = ((JComponent) this.getContentPane()).getActionMap();
    for (int i = 0; i < actionKeys.length; i++) {
      String key = actionKeys[i];
      String hotkey = hotkeyMap.get(key);
      KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(hotkey);
      // When no key stroke results, a configured but unusable value leaves that action unbound,
      // while a missing entry falls back to the default key.
      if (keyStroke == null) {
        if (hotkey != null)
          continue;
        else
          keyStroke = KeyStrokeHelper.buildKeyStroke(defaultKeys[i]);
      }
      inputMap.put(keyStroke, key);
      actionMap.put(key, actions[i]);
    }
    HelpManager.getDefault().registerHelpKey(this.getRootPane(),
        this.getClass().getName());
    // A missing or non-numeric MANDATORY_MAX_ROWS leaves this at 0, and no cap is applied.
    int mandatoryMaxRows = 0;
    try {
      mandatoryMaxRows = Integer.parseInt(SysParameterHelper
          .getValue("MANDATORY_MAX_ROWS"));
    } catch (Exception e) {
    }
    // With a cap of 500, defaultMaxRows becomes min(1000, 500) = 500 and the spinner accepts only
    // values from 1 to 500.
    if (mandatoryMaxRows > 0) {
      defaultMaxRows = Math.min(defaultMaxRows, mandatoryMaxRows);
      SpinnerNumberModel model = (SpinnerNumberModel) maxRowsSpinner.getModel();
      model.setMinimum(1);
      model.setMaximum(mandatoryMaxRows);
    }
    maxRowsSpinner.setValue(defaultMaxRows);
    this.getRootPane().setDefaultButton(defaultButton);
    // The start-up data is fetched after the window opens. The worker is attached to the title, to
    // bottomPanel and to the center and button panels only on the first opening.
    this.addWindowListener(new WindowAdapter() {
      @Override
      public void windowOpened(WindowEvent e) {
        if (!firstOpen)
          return;
        worker.attachDesktop(getTitle(), 3, bottomPanel, new Component[] {
            centerPanel, buttonPanel });
        worker.setWorker(new WireWorker.Worker() {
          // Runs on the worker thread. It fetches the PRSNL_STATUS code set and reads the
          // shielding and default-status parameters, which the hook then uses from the fields.
          public Object work() throws Throwable {
            RecordSet result = SysCodeHelper.getRecordSet("PRSNL_STATUS");
            shieldInactive = BoolStr.getBoolean(SysParameterHelper
                .getValue("SHIELD_INACTIVE_PERSONNEL"));
            defaultStatus = SysParameterHelper.getValue(
                "PERSONNEL_SELECT_DEFAULT_PERSONNEL_STATUS").toUpperCase()
                .trim();
            return result;
          }
        });
        worker.setHook(new WireWorker.Hook() {
          // Runs after the work succeeds. Setting firstOpen to false here means that only a
          // successful load stops later openings from repeating it.
          public void hook(Object result) {
            firstOpen = false;
            if (shieldInactive) {
              // Restrict the bound condition to active personnel
              ConditionLeafNode leaf = new ConditionLeafNode("PRSNL_STATUS",
                  22, "=");
              leaf.setString("A");
              // Adds the leaf so that the tree stays one AND of conditions. An empty tree takes
              // the leaf as its root, an AND root gains it as its last child, and any other root X
              // is wrapped as AND(X, leaf).
              if (boundTree.getRoot() == null)
                boundTree.setRoot(leaf);
              else if ((boundTree.getRoot() instanceof ConditionJointNode)
                  && ((ConditionJointNode) boundTree.getRoot()).joinType
                      .equals("AND")) {
                boundTree.addChildLast(boundTree.getRoot(), leaf);
              } else {
                ConditionNode root = boundTree.getRoot();
                boundTree.setRoot(new ConditionJointNode("AND"));
                boundTree.addChildLast(boundTree.getRoot(), root);
                boundTree.addChildLast(boundTree.getRoot(), leaf);
              }
            }
            if (shieldInactive) {
              // Shielding forces the default status to A, whatever the parameter said.
              defaultStatus = "A";
              // The adjuster removes the entries with code "I" and with a null code from the
              // status description pick list, so the filter cannot ask for those statuses.
              filterPanel.adjuster = new DataSetFilterPanel.Adjuster() {
                @Override
                public void adjust(DataSet ds) {
                  Column col = ds.hasColumn("PRSNL_STATUS$DESC");
                  if (col != null) {
                    DataSet pickList = col.getPickList().getPickListDataSet();
                    DataRow row = new DataRow(pickList, "CODE");
                    row.setString("CODE", "I");
                    if (pickList.locate(row, 32))
                      pickList.deleteRow();
                    row.setString("CODE", null);
                    if (pickList.locate(row, 32))
                      pickList.deleteRow();
                  }
                }
              };
              filterPanel.adjustFilter();
            }
            // The initializer presets PRSNL_STATUS only when the filter data set has that column
            // and the default status is not "*".
            filterPanel.initializer = new DataSetFilterPanel.Initializer() {
              @Override
              public void initialize(DataSet set) {
                if (filterPanel.getFilterDataSet().hasColumn("PRSNL_STATUS") != null
                    && !defaultStatus.equals("*")) {
                  set.setString("PRSNL_STATUS", defaultStatus);
                }
              }
            };
            filterPanel.initializeFilter();
            // With autoRefresh the first query runs on a later turn of the event thread, after
            // this hook has finished; otherwise only the buttons are recomputed.
            if (autoRefresh) {
              SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                  refreshAction
                      .actionPerformed(new ActionEvent(
                          refreshAction,
                          0,
                          (String) refreshAction
                              .getValue(Action.ACTION_COMMAND_KEY)));
                }
              });
            } else
              updateButtons();
          }
        });
        // On failure or resumption the buttons are recomputed from the current data sets, so their
        // states stay consistent.
        worker.setCorrector(new WireWorker.Corrector() {
          public void correct(Throwable error) {
            updateButtons();
          }
        });
        worker.setResumer(new WireWorker.Resumer() {
          public void resume() {
            updateButtons();
          }
        });
        worker.start();
      }
    });
  }

  /**
   * Recomputes the action and move-button states and both count labels from the current data sets
   * and selection. It is called after every load, move, search and worker outcome.
   */
  private void updateButtons() {
    boolean selectEnabled = listTable.getSelectedRowCount() > 0;
    // In multi-select stepping mode, select depends on the collected rows rather than on the list
    // selection.
    if (multiSelect && steppingMode)
      selectEnabled = selectedTable.getRowCount() > 0;
    boolean markAllEnabled = multiSelect && listDataSet.getRowCount() > 0;
    boolean findEnabled = listDataSet.getRowCount() > 0;
    boolean findNextEnabled = findEnabled && findRow != null;
    selectAction.setEnabled(selectEnabled);
    markAllAction.setEnabled(markAllEnabled);
    findAction.setEnabled(findEnabled);
    findNextAction.setEnabled(findNextEnabled);
    // The left-move buttons need rows in the list and the right-move buttons need rows in the
    // selected set, and in each case the set must also be open.
    if (listDataSet.getRowCount() != 0 && listDataSet.isOpen()) {
      moveLeftButton.setEnabled(true);
      moveAllLeftButton.setEnabled(true);
    } else {
      moveLeftButton.setEnabled(false);
      moveAllLeftButton.setEnabled(false);
    }
    if (selectedDataSet.getRowCount() != 0 && selectedDataSet.isOpen()) {
      moveRightButton.setEnabled(true);
      moveAllRightButton.setEnabled(true);
    } else {
      moveRightButton.setEnabled(false);
      moveAllRightButton.setEnabled(false);
    }
    listCountLabel.setText(String.valueOf(listDataSet.rowCount()));
    selectedCountLabel.setText(String.valueOf(selectedDataSet.rowCount()));
  }

  /**
   * Builds a dialog owned by the window that contains anchor, shows it modally and returns the
   * chosen records, or null when nothing was selected.
   */
  public static RecordSet select(Component anchor, BigDecimal ownerId,
      String ownerCode, ConditionTree boundTree, boolean multiSelect,
      boolean autoRefresh) {
    SysOwnerPersonnelSelectDialog dialog;
    if (anchor instanceof Dialog)
      dialog = new SysOwnerPersonnelSelectDialog((Dialog) anchor);
    else if (anchor instanceof Frame)
      dialog = new SysOwnerPersonnelSelectDialog((Frame) anchor);
    else {
      // For a plain component, this climbs the parents to the first Dialog or Frame; if none is
      // found, the dialog has no owner.
      Container parent = anchor.getParent();
      while (parent != null && !(parent instanceof Dialog)
          && !(parent instanceof Frame))
        parent = parent.getParent();
      if (parent != null)
        if (parent instanceof Dialog)
          dialog = new SysOwnerPersonnelSelectDialog((Dialog) parent);
        else
          dialog = new SysOwnerPersonnelSelectDialog((Frame) parent);
      else
        dialog = new SysOwnerPersonnelSelectDialog();
    }
    dialog.ownerId = ownerId;
    dialog.ownerCode = ownerCode;
    dialog.setLocationRelativeTo(anchor);
    // The dialog's own tree is filled from the marshalled form of the caller's tree, and the
    // hook's later additions go to the dialog's tree object.
    if (boundTree != null)
      dialog.boundTree.unmarshal(boundTree.marshal());
    dialog.multiSelect = multiSelect;
    if (multiSelect)
      dialog.listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    else
      dialog.listTable
          .setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    dialog.steppingCheckBox.setVisible(multiSelect);
    // doClick ticks the box and fires SteppingAction, which shows the selected panel before the
    // dialog appears.
    if (multiSelect
        && BoolStr.getBoolean(SysParameterHelper
            .getValue("PERSONNEL_STEPPING_SELECT_BY_DEFAULT"))) {
      dialog.steppingCheckBox.requestFocus();
      dialog.steppingCheckBox.doClick();
    }
    dialog.result = null;
    dialog.autoRefresh = autoRefresh;
    dialog.anchorComponent = anchor;
    // The dialog is modal, so this call blocks until dispose, and result then holds whatever
    // SelectAction stored.
    dialog.setVisible(true);
    return dialog.result;
  }

  /**
   * Same as the full form, but with no owner code.
   */
  public static RecordSet select(Component anchor, BigDecimal ownerId,
      ConditionTree boundTree, boolean multiSelect, boolean autoRefresh) {
    return select(anchor, ownerId, null, boundTree, multiSelect, autoRefresh);
  }

  /**
   * Creates the two data sets and lays out the list, filter, shield, selected and button panels.
   * initialize relies on listDataSet, both filter panels and maxRowsSpinner existing afterwards.
   */
  private void buildComponents() throws Exception {
    // listDataSet
    listDataSet = new StorageDataSet();
    // Every row in listDataSet passes through the shield panel's match before the table shows it.
    listDataSet.addRowFilterListener(new ListDataSetRowFilterListener());
    // The columns take their definitions from the named data model fields; PRSNL_NUM is the key
    // that moveRows checks for duplicates.
    Column col0 = new Column();
    col0.setModel("SYS_PRSNL.PRSNL_ID");
    col0.setVisible(0);
    Column col01 = new Column();
    col01.setModel("SYS_PRSNL.PRSNL_CODE");
    col01.setVisible(0);
    Column col1 = new Column();
    col1.setModel("SYS_PRSNL_OWNER.PRSNL_NUM");
    Column col2 = new Column();
    col2.setModel("SYS_PRSNL.FULL_NAME");
    Column col3 = new Column();
    col3.setModel("SYS_PRSNL.OFFICE_NUM");
    Column col4 = new Column();
    col4.setModel("SYS_PRSNL.MOBILE_NUM");
    Column col5 = new Column();
    col5.setModel("SYS_PRSNL.PRSNL_STATUS");
    col5.setVisible(0);
    listDataSet
        .setColumns(new Column[] { col0, col01, col1, col2, col3, col4, col5 });
    listDataSet.open();
    // selectedDataSet
    selectedDataSet = new StorageDataSet();
    // The clone gives selectedDataSet the same columns as listDataSet, which moveRows and the
    // returned record format both rely on.
    selectedDataSet = listDataSet.cloneDataSetStructure();
    selectedDataSet.open();
    // this
    this.setModal(true);
    this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
        "SELECT_OF"), DataModel.getDefault().getCaption("SYS_PRSNL")));
    // selectedPanel
    selectedPanel = new JPanel();
    // This panel stays hidden until stepping mode is turned on.
    selectedPanel.setVisible(false);
    selectedPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("SELECTED_LIST"), TitledBorder.LEFT,
        TitledBorder.DEFAULT_POSITION, null, null));
    selectedPanel.setLayout(new BorderLayout());
    this.getContentPane().add(selectedPanel, BorderLayout.WEST);
    // selectedInnerPanel
    selectedInnerPanel = new JPanel();
    selectedInnerPanel.setLayout(new BorderLayout());
    selectedPanel.add(selectedInnerPanel);
    // selectedScrollPane
    selectedScrollPane = new TableScrollPane();
    selectedInnerPanel.add(selectedScrollPane);
    // selectedTable
    selectedTable = new JdbTable();
    selectedTable.setName("selectedTable");
    selectedTable.setDataSet(selectedDataSet);
    selectedTable.setEditable(false);
    // The scroll panes are sized in multiples of the row height, so their sizes follow the table
    // font.
    selectedScrollPane.setPreferredSize(new Dimension(selectedTable
        .getRowHeight() * 10, selectedTable.getRowHeight() * 20));
    selectedScrollPane.setViewportView(selectedTable);
    // selectedFooterPanel
    selectedFooterPanel = new JPanel();
    selectedInnerPanel.add(selectedFooterPanel, BorderLayout.SOUTH);
    GridBagLayout layout6 = new GridBagLayout();
    layout6.columnWidths = new int[] { 5, 0, 0, 5 };
    layout6.rowHeights = new int[] { 5, 0, 5 };
    layout6.columnWeights = new double[] { 1.0D, 0.0D, 0.0D, 0.0D };
    selectedFooterPanel.setLayout(layout6);
    // lineCountLabel
    lineCountLabel = new JLabel();
    lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    selectedFooterPanel.add(lineCountLabel, new GridBagConstraints(1, 1, 1, 1,
        0.0D, 0.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    // selectedCountLabel
    selectedCountLabel = new JLabel();
    selectedCountLabel.setText("0");
    selectedFooterPanel.add(selectedCountLabel, new GridBagConstraints(2, 1, 1,
        1, 0.0D, 0.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    // moveButtonPanel
    moveButtonPanel = new JPanel();
    GridBagLayout layout9 = new GridBagLayout();
    layout9.rowHeights = new int[] { 0, 0, 5, 5, 5, 5 };
    layout9.columnWidths = new int[] { 5, 0, 5 };
    moveButtonPanel.setLayout(layout9);
    selectedPanel.add(moveButtonPanel, BorderLayout.EAST);
    // moveLeftButton
    moveLeftButton = new JButton();
    moveLeftButton.setAction(moveLeftAction);
    moveButtonPanel.add(moveLeftButton, new GridBagConstraints(1, 0, 1, 1, 0.0D,
        0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    // moveAllLeftButton
    moveAllLeftButton = new JButton();
    moveAllLeftButton.setAction(moveAllLeftAction);
    moveButtonPanel.add(moveAllLeftButton, new GridBagConstraints(1, 2, 1, 1,
        0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    // moveRightButton
    moveRightButton = new JButton();
    moveRightButton.setAction(moveRightAction);
    moveButtonPanel.add(moveRightButton, new GridBagConstraints(1, 4, 1, 1,
        0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    // moveAllRightButton
    moveAllRightButton = new JButton();
    moveAllRightButton.setAction(moveAllRightAction);
    moveButtonPanel.add(moveAllRightButton, new GridBagConstraints(1, 6, 1, 1,
        0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    // buttonPanel
    buttonPanel = new JPanel();
    GridBagLayout layout1 = new GridBagLayout();
    layout1.columnWidths = new int[] { 5, 0, 5 };
    layout1.rowHeights = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
    buttonPanel.setLayout(layout1);
    this.getContentPane().add(buttonPanel, BorderLayout.EAST);
    // selectButton
    selectButton = new JButton();
    selectButton.setAction(selectAction);
    buttonPanel.add(selectButton, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    // cancelButton
    cancelButton = new JButton();
    cancelButton.setAction(cancelAction);
    buttonPanel.add(cancelButton, new GridBagConstraints(1, 3, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    // steppingCheckBox
    steppingCheckBox = new JCheckBox();
    steppingCheckBox.setAction(steppingAction);
    steppingCheckBox.setText(DataModel.getDefault().getCaption("STEPPING"));
    buttonPanel.add(steppingCheckBox, new GridBagConstraints(1, 4, 1, 1, 0.0D,
        0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    // buttonSpacerPanel
    buttonSpacerPanel = new JPanel();
    // The spacer takes all extra vertical space, which pushes the select all, find and find next
    // buttons to the bottom of the panel.
    buttonPanel.add(buttonSpacerPanel, new GridBagConstraints(1, 5, 1, 1, 0.0D,
        1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));
    // markAllButton
    markAllButton = new JButton();
    markAllButton.setAction(markAllAction);
    buttonPanel.add(markAllButton, new GridBagConstraints(1, 6, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    // findButton
    findButton = new JButton();
    findButton.setAction(findAction);
    buttonPanel.add(findButton, new GridBagConstraints(1, 8, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    // findNextButton
    findNextButton = new JButton();
    findNextButton.setAction(findNextAction);
    buttonPanel.add(findNextButton, new GridBagConstraints(1, 10, 1, 1, 0.0D,
        0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    // centerPanel
    centerPanel = new JPanel();
    centerPanel.setLayout(new BorderLayout());
    this.getContentPane().add(centerPanel, BorderLayout.CENTER);
    // filterPanel
    filterPanel = new DataSetFilterPanel();
    filterPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("FILTER_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    filterPanel.setName("filterPanel");
    centerPanel.add(filterPanel, BorderLayout.PAGE_START);
    // listPanel
    listPanel = new JPanel();
    listPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    listPanel.setLayout(new BorderLayout());
    centerPanel.add(listPanel, BorderLayout.CENTER);
    // listScrollPane
    listScrollPane = new TableScrollPane();
    listPanel.add(listScrollPane, BorderLayout.CENTER);
    // listTable
    listTable = new JdbTable();
    listTable.setName("listTable");
    listTable.addMouseListener(new ListTableMouseListener());
    listTable.setEditable(false);
    listTable.setDataSet(listDataSet);
    listScrollPane.setPreferredSize(new Dimension(listTable.getRowHeight() * 22,
        listTable.getRowHeight() * 20));
    listScrollPane.setViewportView(listTable);
    // optionsPanel
    optionsPanel = new JPanel();
    listPanel.add(optionsPanel, BorderLayout.SOUTH);
    GridBagLayout layout3 = new GridBagLayout();
    layout3.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    layout3.rowHeights = new int[] { 5, 0, 5 };
    optionsPanel.setLayout(layout3);
    // optionsSpacerPanel
    optionsSpacerPanel = new JPanel();
    optionsSpacerPanel.setLayout(new BorderLayout());
    // The spacer's horizontal weight pushes the row count label to the right, away from the row
    // limit.
    optionsPanel.add(optionsSpacerPanel, new GridBagConstraints(3, 1, 1, 1, 1.0D,
        0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    // maxRowsLabel
    maxRowsLabel = new JLabel();
    maxRowsLabel.setText(DataModel.getDefault().getLabel("MAX_ROWS"));
    optionsPanel.add(maxRowsLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    // maxRowsSpinner
    maxRowsSpinner = new JSpinner();
    optionsPanel.add(maxRowsSpinner, new GridBagConstraints(2, 1, 1, 1, 0.0D,
        0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    rowCountCaptionLabel = new JLabel();
    rowCountCaptionLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    optionsPanel.add(rowCountCaptionLabel, new GridBagConstraints(4, 1, 1, 1,
        0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    listCountLabel = new JLabel();
    listCountLabel.setText("0");
    optionsPanel.add(listCountLabel, new GridBagConstraints(5, 1, 1, 1, 0.0D,
        0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    // shieldFilterPanel
    shieldFilterPanel = new DataSetFilterPanel();
    shieldFilterPanel.setName("shieldPanel");
    shieldFilterPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("SHIELD_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    // The shield panel sits below the list and the filter panel above it.
    centerPanel.add(shieldFilterPanel, BorderLayout.PAGE_END);
    // bottomPanel
    bottomPanel = new JPanel();
    bottomPanel.setLayout(new BorderLayout());
    this.getContentPane().add(bottomPanel, BorderLayout.SOUTH);
  }

  private class CancelAction extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
    }

    /**
     * Closing without setting result makes select return null.
     */
    public void actionPerformed(ActionEvent e) {
      dispose();
    }
  }

  private class FindAction extends AbstractAction {
    FindAction() {
      super(DataModel.getDefault().getCaption("SEARCH"), null);
    }

    /**
     * Asks for a column and a value, keeps them in findRow and moves the cursor to the first
     * match. A cancelled search clears findRow, which disables find next.
     */
    public void actionPerformed(ActionEvent e) {
      SysOwnerPersonnelFindDialog dialog = new SysOwnerPersonnelFindDialog(
          SysOwnerPersonnelSelectDialog.this);
      String[] keyAndValue = dialog.find();
      if (keyAndValue != null) {
        findRow = new DataRow(listDataSet, keyAndValue[0]);
        findRow.setString(keyAndValue[0], keyAndValue[1]);
        listDataSet.locate(findRow, 41);
      } else
        findRow = null;
      updateButtons();
    }
  }

  private class FindNextAction extends AbstractAction {
    FindNextAction() {
      super(DataModel.getDefault().getCaption("NEXT"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Searches again from the current position with the stored key; this action is enabled only
      // while findRow is set.
      listDataSet.locate(findRow, 11);
    }
  }

  private class ListDataSetRowFilterListener implements RowFilterListener {
    /**
     * Rows that fail the shield conditions are ignored, so they stay loaded but are left out of
     * the view.
     */
    public void filterRow(ReadRow row, RowFilterResponse response) {
      if (shieldFilterPanel.match(row))
        response.add();
      else
        response.ignore();
    }
  }

  private class ListTableMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      // A double click selects at once in normal mode, or moves the highlighted rows to the
      // selected set in stepping mode.
      if (!steppingMode) {
        if (e.getClickCount() >= 2 && selectButton.isEnabled()) {
          selectButton.doClick();
        }
      } else {
        if (e.getClickCount() >= 2 && moveLeftButton.isEnabled()) {
          // After moveRows has run updateButtons, the move-left buttons are reset from the list
          // table's selection and select is reset from the size of the selected set.
          moveRows(listTable, selectedDataSet);
          listCountLabel.setText(String.valueOf(listDataSet.rowCount()));
          selectedCountLabel.setText(String.valueOf(selectedDataSet.rowCount()));
          selectButton.setEnabled(selectedDataSet.getRowCount() > 0);
          moveLeftButton.setEnabled((listTable.getSelectedRows().length > 0));
          moveAllLeftButton
              .setEnabled(listTable.getSelectedRows().length > 0);
          moveRightButton.setEnabled(selectedDataSet.getRowCount() > 0);
          moveAllRightButton.setEnabled(selectedDataSet.getRowCount() > 0);
        }
      }
    }
  }

  private class MarkAllAction extends AbstractAction {
    MarkAllAction() {
      super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Highlights every row of the list; the action is enabled only when multiSelect is set and
      // the list has rows.
      listTable.selectAll();
    }
  }

  private class MoveAllLeftAction extends AbstractAction {
    MoveAllLeftAction() {
      super("<<", null);
    }

    public void actionPerformed(ActionEvent e) {
      // The action acts only when its own button fires it, and other sources do nothing; the lines
      // below set the labels and buttons the same way as the other move actions.
      if (e.getSource().equals(moveAllLeftButton)) {
        moveAllRows(listTable, selectedDataSet);
        listCountLabel.setText(String.valueOf(listDataSet.rowCount()));
        selectedCountLabel.setText(String.valueOf(selectedDataSet.rowCount()));
        selectButton.setEnabled(selectedDataSet.getRowCount() > 0);
        moveLeftButton.setEnabled((listTable.getSelectedRows().length > 0));
        moveAllLeftButton.setEnabled(listTable.getSelectedRows().length > 0);
        moveRightButton.setEnabled(selectedDataSet.getRowCount() > 0);
        moveAllRightButton.setEnabled(selectedDataSet.getRowCount() > 0);
      }
    }
  }

  private class MoveAllRightAction extends AbstractAction {
    MoveAllRightAction() {
      super(">>", null);
    }

    public void actionPerformed(ActionEvent e) {
      if (e.getSource().equals(moveAllRightButton)) {
        // Returns every collected row to the list, skipping personnel numbers that the list
        // already holds.
        moveAllRows(selectedTable, listDataSet);
        listCountLabel.setText(String.valueOf(listDataSet.rowCount()));
        selectedCountLabel.setText(String.valueOf(selectedDataSet.rowCount()));
        selectButton.setEnabled(selectedDataSet.getRowCount() > 0);
        moveLeftButton.setEnabled((listTable.getSelectedRows().length > 0));
        moveAllLeftButton.setEnabled(listTable.getSelectedRows().length > 0);
        moveRightButton.setEnabled(selectedDataSet.getRowCount() > 0);
        moveAllRightButton.setEnabled(selectedDataSet.getRowCount() > 0);
      }
    }
  }

  private class MoveLeftAction extends AbstractAction {
    MoveLeftAction() {
      super("<", null);
    }

    public void actionPerformed(ActionEvent e) {
      if (e.getSource().equals(moveLeftButton)) {
        // Moves only the highlighted list rows into the selected set.
        moveRows(listTable, selectedDataSet);
        listCountLabel.setText(String.valueOf(listDataSet.rowCount()));
        selectedCountLabel.setText(String.valueOf(selectedDataSet.rowCount()));
        selectButton.setEnabled(selectedDataSet.getRowCount() > 0);
        moveLeftButton.setEnabled((listTable.getSelectedRows().length > 0));
        moveAllLeftButton.setEnabled(listTable.getSelectedRows().length > 0);
        moveRightButton.setEnabled(selectedDataSet.getRowCount() > 0);
        moveAllRightButton.setEnabled(selectedDataSet.getRowCount() > 0);
      }
    }
  }

  private class MoveRightAction extends AbstractAction {
    MoveRightAction() {
      super(">", null);
    }

    public void actionPerformed(ActionEvent e) {
      if (e.getSource().equals(moveRightButton)) {
        // Sends the highlighted collected rows back to the list.
        moveRows(selectedTable, listDataSet);
        listCountLabel.setText(String.valueOf(listDataSet.rowCount()));
        selectedCountLabel.setText(String.valueOf(selectedDataSet.rowCount()));
        selectButton.setEnabled(selectedDataSet.getRowCount() > 0);
        moveLeftButton.setEnabled((listTable.getSelectedRows().length > 0));
        moveAllLeftButton.setEnabled(listTable.getSelectedRows().length > 0);
        moveRightButton.setEnabled(selectedDataSet.getRowCount() > 0);
        moveAllRightButton.setEnabled(selectedDataSet.getRowCount() > 0);
      }
    }
  }

  private class RefreshAction extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
    }

    /**
     * Sends the bound tree, the filter panel's tree and the row limit to the server, then reloads
     * listDataSet from the answer.
     */
    public void actionPerformed(ActionEvent e) {
      listDataSet.empty();
      Map<String, Object> frm = new HashMap<String, Object>();
      frm.put("bound", boundTree);
      frm.put("filter", filterPanel.buildFilterTree());
      frm.put("maxRows", maxRowsSpinner.getValue());
      // The shared worker runs only one server call at a time, so a refresh started while it is
      // busy goes no further.
      if (!worker.isIdle()) {
        return;
      }
      // Local worker class that holds the criteria map for the remote call.
      class ListWorker implements WireWorker.Worker {

        private Object criteria;

        public ListWorker(Object criteria) {
          this.criteria = criteria;
        }

        @Override
        public Object work() throws Throwable {
          VariantHolder holder = new VariantHolder();
          holder.value = new TransientRecordSet();
          VariantHolder error = new VariantHolder();
          // A false return from list turns into a RemoteException carrying the server's error
          // message. The criteria map carries the bound tree under "bound", the filter tree
          // under "filter" and the row limit under "maxRows".
          if (!((SysOwnerPersonnel) new RMIProxy(Consumer.getDefaultConsumer()
              .getSession()).newStub(SysOwnerPersonnel.class)).list(
              ownerId, ownerCode, criteria, holder, error))
            throw new RemoteException((String) error.value);
          // The holder's value is returned, and the hook loads it as a RecordSet.
          return holder.value;
        }
      }
      worker.setWorker(new ListWorker(frm));
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // The hook removes itself from the shared worker once it runs.
          worker.setHook(null);
          DataSetHelper.loadFromRecordSet(listDataSet,
              (RecordSet) result, true, null);
          // When rows came back, the cursor moves to the first one.
          if (!listDataSet.isEmpty())
            listDataSet.first();
          // When selectedDataSet has fewer columns than the loaded list, it takes its column
          // metadata from the result's format and is reopened, so the two sets line up for moves.
          if (selectedDataSet.getColumnCount() < listDataSet
              .getColumnCount()) {
            DataSetHelper.loadMetaFromRecordFormat(selectedDataSet,
                ((RecordSet) result).getFormat());
            selectedDataSet.open();
          }
          updateButtons();
        }
      });
      worker.start();
    }
  }

  private class SelectAction extends AbstractAction {
    SelectAction() {
      super(DataModel.getDefault().getCaption("SELECT"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // In stepping mode the result is every row of selectedDataSet; otherwise it is the
      // highlighted rows of the list table.
      if (steppingMode) {
        if (selectedDataSet.rowCount() < 0)
          return;
        // The record format is built from the data set's columns, so the returned records carry
        // the same fields as the table.
        RecordFormat rf = new RecordFormat("@");
        DataSetHelper.saveMetaToRecordFormat(selectedDataSet, rf);
        result = new RecordSet(rf);
        result.setTrace(false);
        DataRow row = new DataRow(selectedDataSet);
        for (int i = 0; i < selectedDataSet.rowCount(); i++) {
          selectedDataSet.getDataRow(i, row);
          Record record = new Record(rf);
          DataSetHelper.saveRowToRecord(row, record);
          result.append(record);
        }
      } else {
        if (listTable.getSelectedRow() < 0)
          return;
        RecordFormat rf = new RecordFormat("@");
        DataSetHelper.saveMetaToRecordFormat(listDataSet, rf);
        result = new RecordSet(rf);
        result.setTrace(false);
        DataRow row = new DataRow(listDataSet);
        // The selected indices are rows of the list table's data set, each read into the same
        // DataRow buffer before it is copied into a new Record.
        for (int i : listTable.getSelectedRows()) {
          listTable.getDataSet().getDataRow(i, row);
          Record record = new Record(rf);
          DataSetHelper.saveRowToRecord(row, record);
          result.append(record);
        }
      }
      // Disposing ends the modal wait in select, which then returns result.
      dispose();
    }
  }

  private class SteppingAction extends AbstractAction {
    SteppingAction() {
      super();
    }

    /**
     * Switches between picking directly from the list and collecting rows in the selected panel;
     * in stepping mode select all and both find buttons are hidden.
     */
    public void actionPerformed(ActionEvent e) {
      if (steppingCheckBox.isSelected()) {
        if (selectedTable.getRowCount() > 0)
          selectButton.setEnabled(true);
        else
          selectButton.setEnabled(false);
        steppingMode = true;
        markAllButton.setVisible(false);
        findButton.setVisible(false);
        findNextButton.setVisible(false);
        selectedPanel.setVisible(true);
      } else {
        steppingMode = false;
        selectedPanel.setVisible(false);
        markAllButton.setVisible(true);
        findButton.setVisible(true);
        findNextButton.setVisible(true);
        selectButton.setEnabled(listTable.getSelectedRows().length > 0);
      }
      // pack resizes the dialog for the shown or hidden selected panel, and the dialog is then
      // recentered on the anchor.
      pack();
      setLocationRelativeTo(anchorComponent);
    }
  }
}
