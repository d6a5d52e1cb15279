/*
 * A modal dialog that lets the user pick unit records for a unit owner. Only the static select
 * methods drive it: they set up the fields, then block in setVisible until Select or Cancel
 * disposes the dialog, and then return selectedResult. When the window first opens, a background
 * job reads status settings and prepares the filter panel. Refresh then sends the bound condition
 * and the filter tree to the server, loads the rows into listDataSet, and narrows them locally
 * through the shield panel. In stepping mode, rows move between the list and a left-hand selected
 * list, and Select returns that selected list instead of the highlighted list rows. Every server
 * job shares one worker.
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
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.intf.SysOwnerUnit;
import com.jalratro.workbench.document.intf.SysOwnerUnitGroup;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * A selection dialog for a number of {@link
 * com.jalratro.workbench.document.intf.SysOwnerUnit
 * SysOwnerUnit} records.
 */
public class SysOwnerUnitSelectDialog extends JDialog {

    /**
     * Each action is a single instance, shared by its button and, for select, cancel, mark-all,
     * find and find-next, by the hot-key bindings, so each setEnabled call in updateControls gates
     * both the button and the key.
     */
    private MoveLeftAction moveLeftAction = new MoveLeftAction();
    private MoveAllLeftAction moveAllLeftAction = new MoveAllLeftAction();
    private MoveRightAction moveRightAction = new MoveRightAction();
    private MoveAllRightAction moveAllRightAction = new MoveAllRightAction();
    private RefreshAction refreshAction = new RefreshAction();
    private SelectAction selectAction = new SelectAction();
    private CancelAction cancelAction = new CancelAction();
    private AdvancedSelectAction advancedSelectAction = new AdvancedSelectAction();
    private GroupAction groupAction = new GroupAction();
    private MarkAllAction markAllAction = new MarkAllAction();
    private FindAction findAction = new FindAction();
    private FindNextAction findNextAction = new FindNextAction();
    /**
     * listTable shows listDataSet, the rows the server returned for the current filter; in
     * stepping mode rows are moved from it into ownerTable.
     */
    private com.borland.dbswing.JdbTable listTable;
    private TableScrollPane ownerScrollPane;
    private DataSetFilterPanel filterPanel;
    private JPanel southPanel;
    private JPanel centerPanel;
    private JPanel buttonPanel;
    /**
     * shieldPanel filters on the client: a change refilters listDataSet through
     * ListDataSetRowFilterListener with no server call, while filterPanel's tree is only sent to
     * the server on refresh.
     */
    private DataSetFilterPanel shieldPanel;
    /**
     * westPanel holds the selected list and the four move buttons; it stays hidden until the
     * stepping check box is selected.
     */
    private JPanel westPanel;
    private JPanel selectedPanel;
    private JdbTable ownerTable;
    private JPanel countPanel;
    private JLabel lineCountTitleLabel;
    private JLabel lineCountLabel;
    private JPanel moveButtonPanel;
    private JButton moveLeftButton;
    private JButton moveAllLeftButton;
    private JButton moveRightButton;
    private JButton moveAllRightButton;
    private JCheckBox advancedCheckBox;
    /**
     * ownerDataSet holds the rows picked in stepping mode; it starts as a structural clone of
     * listDataSet, so rows copy between the two with matching columns.
     */
    private com.borland.dx.dataset.StorageDataSet ownerDataSet;
    /**
     * The refresh, group-menu and group-member handlers each return early unless this worker is
     * idle, because each of them replaces its worker and hook before starting it.
     */
    private com.jalratro.workbench.clientutil.VisibleWireWorker worker = new VisibleWireWorker();
    /**
     * These four values are set by select after construction and before the dialog shows, and are
     * passed unchanged to the server list calls.
     */
    private java.math.BigDecimal unitOwnerId = Global.UNKNOWN_ID;
    private String ownerCode = null;
    private String ownerCriteria = null;
    private Object ownerExtra = null;
    /**
     * The dialog's own condition tree: select fills it from the caller's tree, the initial load
     * may add a status condition to it, and each refresh sends it under the key "bound".
     */
    private ConditionTree boundCondition = new ConditionTree();
    /**
     * Stays null until SelectAction fills it, so cancelling makes select return null.
     */
    private RecordSet selectedResult = null;
    private boolean multiSelect = false;
    private boolean autoRefresh = false;
    private boolean shieldInactive = false;
    /**
     * Default value written into filterPanel's UNIT_STATUS field when the filter is initialized;
     * the initial load replaces it from a system parameter, and "*" means no default is written.
     */
    private String unitStatusFilter = "A";
    /**
     * When non-null, refresh results are limited by the user's rights for this key; select stores
     * null for an empty key.
     */
    private String examineKey = null;
    /**
     * Criteria of the last successful find; null keeps find-next disabled.
     */
    private com.borland.dx.dataset.DataRow findRow = null;
    /**
     * The group popup is built once, on the first group click: groupMenus maps a group type code
     * to its submenu, and groupItemIds maps each menu item to the group id it selects.
     */
    private boolean groupMenusLoaded = false;
    private java.util.HashMap groupMenus = new java.util.HashMap();
    private java.util.HashMap groupItemIds = new java.util.HashMap();
    /**
     * True while the stepping check box is selected; it switches Select to return the selected
     * list and makes double-clicks move rows instead of selecting.
     */
    private boolean steppingMode = false;
    /**
     * Lets windowOpened run the parameter load and filter setup only once; the hook of that load
     * clears it.
     */
    private boolean initialLoad = true;
    private javax.swing.JButton groupButton;
    private javax.swing.JPopupMenu groupPopupMenu;
    private javax.swing.JButton findNextButton;
    private javax.swing.JButton findButton;
    private javax.swing.JPanel spacerPanel;
    private javax.swing.JButton markAllButton;
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton selectButton;
    private javax.swing.JPanel listPanel;
    /**
     * Copies the selected rows of sourceTable into the destination, skipping any whose UNIT_NUM is
     * already there, and then deletes every selected row from the source, skipped ones included.
     * For example, moving A and B into a destination that already holds B adds only A but removes
     * both from the source.
     */
    private void moveSelectedRows(JdbTable sourceTable, DataSet destinationDataSet) {
        if (sourceTable.getSelectedRow() < 0) {
            return;
        }
        com.borland.dx.dataset.DataSet sourceDataSet = sourceTable.getDataSet();
        int[] rows = sourceTable.getSelectedRows();
        com.borland.dx.dataset.DataRow sourceRow = new com.borland.dx.dataset.DataRow(sourceDataSet);
        com.borland.dx.dataset.DataRow destinationRow = new com.borland.dx.dataset.DataRow(destinationDataSet);
        // This lookup row carries only UNIT_NUM, so locate matches on that column alone.
        com.borland.dx.dataset.DataRow destinationLookupRow = new com.borland.dx.dataset.DataRow(destinationDataSet, new String[]{"UNIT_NUM"});
        for (int row : rows) {
            sourceDataSet.getDataRow(row, sourceRow);
            destinationLookupRow.setString("UNIT_NUM", sourceRow.getString("UNIT_NUM"));
            // A row is added only when no destination row has the same UNIT_NUM; last() puts the
            // destination cursor on the newly added row.
            if (!destinationDataSet.locate(destinationLookupRow, 32)) {
                sourceRow.copyTo(destinationRow);
                destinationDataSet.addRow(destinationRow);
                destinationDataSet.last();
            }
        }
        // Selected positions are turned into internal row ids before any delete, because deleting
        // a row shifts the positions after it: with rows 2 and 5 selected, deleting row 2 would
        // turn the old row 5 into row 4.
        long[] ids = new long[rows.length];
        for (int i = 0; i < rows.length; i++) {
            sourceDataSet.goToRow(rows[i]);
            ids[i] = sourceDataSet.getInternalRow();
        }
        for (long id : ids) {
            sourceDataSet.goToInternalRow(id);
            sourceDataSet.deleteRow();
        }
        // Posting both data sets commits the adds and deletes; updateControls then recomputes
        // button states and the selected-count label.
        sourceDataSet.post();
        destinationDataSet.post();
        updateControls();
    }

    /**
     * Does nothing on an empty table; otherwise it selects every row, so that moveSelectedRows
     * moves the whole table, with the same UNIT_NUM duplicate rule.
     */
    private void moveAllRows(JdbTable sourceTable, DataSet destinationTable) {
        if (sourceTable.getRowCount() <= 0) {
            return;
        }
        sourceTable.selectAll();
        moveSelectedRows(sourceTable, destinationTable);
    }

    /**
     * Creates a new <CODE>SysOwnerUnitSelectDialog</CODE> instance
     * with no parent frame or dialog.
     */
    public SysOwnerUnitSelectDialog() {
        super();
        initialize();
    }

    /**
     * Creates a new <CODE>SysOwnerUnitSelectDialog</CODE> instance
     * with a given parent dialog.
     *
     * @param owner parent <CODE>Dialog</CODE>
     */
    public SysOwnerUnitSelectDialog(java.awt.Dialog owner) {
        super(owner);
        initialize();
    }

    /**
     * Creates a new <CODE>SysOwnerUnitSelectDialog</CODE> instance
     * with a given parent frame.
     *
     * @param owner parent <CODE>Frame</CODE>
     */
    public SysOwnerUnitSelectDialog(java.awt.Frame owner) {
        super(owner);
        initialize();
    }

    /**
     * Shared by all constructors. It builds the components, loads the saved filter settings of
     * both panels, binds the hot keys and the help key, and registers the window listener that
     * does the first data load. An exception from buildComponents is printed and setup goes on.
     */
    private void initialize() {
        setBounds(0, 0, 600, 400);
        try {
            buildComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // filterPanel
        filterPanel.loadConfig(listDataSet, SysOwnerUnitSelectDialog.class.getName().replace('.', '/') + "#" + filterPanel.getName());
        // Refresh is wired to the panel's button only when that button is shown; making it the
        // default button lets Enter run a refresh.
        if (filterPanel.getRefreshButton().isVisible()) {
            filterPanel.getRefreshButton().setAction(refreshAction);
            getRootPane().setDefaultButton(filterPanel.getRefreshButton());
        }
        // shieldPanel
        shieldPanel.loadConfig(listDataSet, SysOwnerUnitSelectDialog.class.getName().replace('.', '/') + "#" + shieldPanel.getName());
        shieldPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {
            @Override
            public void filter(ReadRow filterRow) {
                // refilter runs ListDataSetRowFilterListener again over the loaded rows, so a
                // shield change shows at once without reloading.
                listTable.getDataSet().refilter();
            }
        });
        // pack
        pack();
        // Bind hot-keys
        String defaults = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
        // DEFAULT_HOT_KEYS holds semicolon-separated NAME=stroke pairs. With "SL=F5;FD=;XX" only
        // SL maps to F5: FD has nothing after '=' and XX has no '=', so both are skipped. The
        // split is at the first '=', so a stroke may itself contain '='.
        java.util.HashMap kmap = new java.util.HashMap();
        if (defaults.length() > 0) {
            for (String kvpair : defaults.split(";")) {
                if (kvpair.length() == 0 || kvpair.indexOf('=') < 0 || kvpair.indexOf('=') == kvpair.length() - 1) {
                    continue;
                }
                int index = kvpair.indexOf('=');
                kmap.put(kvpair.substring(0, index), kvpair.substring(index + 1));
            }
        }
        // Parallel arrays: entry i binds action bind[i] under the action-map name keys[i], with
        // kdft[i] as the default stroke.
        String[] keys = {"SL", "ES", "MA", "FD", "FN"};
        String[] kdft = {"F9", "ESC", "CTRL+A", "CTRL+F", "F3"};
        Action[] bind = {selectAction, cancelAction, markAllAction, findAction, findNextAction};
        javax.swing.InputMap inputmap = ((javax.swing.JComponent) getContentPane()).getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        javax.swing.ActionMap actionmap = ((javax.swing.JComponent) getContentPane()).getActionMap();
        for (int i = 0; i < keys.length; ++i) {
            String key = keys[i];
            String kstr = (String) kmap.get(key);
            javax.swing.KeyStroke ks = KeyStrokeHelper.buildKeyStroke(kstr);
            // A configured stroke that cannot be built leaves that action without a key; the
            // default stroke is used only when the name has no entry at all.
            if (ks == null) {
                if (kstr != null) {
                    continue;
                }
                ks = KeyStrokeHelper.buildKeyStroke(kdft[i]);
            }
            // The bindings sit on the content pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the
            // keys work wherever the focus is inside the dialog.
            inputmap.put(ks, key);
            actionmap.put(key, bind[i]);
        }
        com.jalratro.workbench.clientutil.HelpManager.getDefault().registerHelpKey(getRootPane(), getClass().getName());
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowOpened(java.awt.event.WindowEvent e) {
                // Later windowOpened events return here, so the setup below and any auto-refresh
                // happen only once.
                if (!initialLoad) {
                    return;
                }
                worker.attachDesktop(getTitle(), 3, southPanel, new java.awt.Component[]{centerPanel, buttonPanel});
                worker.setWorker(new WireWorker.Worker() {
                    @Override
                    public Object work() throws Throwable {
                        // The work step reads the UNIT_STATUS code set and two system parameters;
                        // the hook below depends on the shieldInactive and unitStatusFilter values
                        // it sets. The status parameter is upper-cased and trimmed, so " a "
                        // becomes "A".
                        RecordSet codeSet = SysCodeHelper.getRecordSet("UNIT_STATUS");
                        shieldInactive = BoolStr.getBoolean(SysParameterHelper.getValue("SHIELD_INACTIVE_UNIT"));
                        unitStatusFilter = SysParameterHelper.getValue("UNIT_SELECT_DEFAULT_UNIT_STATUS").toUpperCase().trim();
                        return codeSet;
                    }
                });
                worker.setHook(new WireWorker.Hook() {
                    @Override
                    public void hook(Object result) {
                        // Cleared first, so the setup is not repeated even if the steps below
                        // fail.
                        initialLoad = false;
                        // Insert internal bound condition
                        if (shieldInactive) {
                            ConditionLeafNode inactiveStatusNode = new ConditionLeafNode("UNIT_STATUS", 22, "=");
                            inactiveStatusNode.setString("A");
                            if (boundCondition.getRoot() == null) {
                                boundCondition.setRoot(inactiveStatusNode);
                            } else if (boundCondition.getRoot() instanceof ConditionJointNode && ((ConditionJointNode) boundCondition.getRoot()).joinType.equals("AND")) {
                                boundCondition.addChildLast(boundCondition.getRoot(), inactiveStatusNode);
                            } else {
                                ConditionNode oldRoot = boundCondition.getRoot();
                                boundCondition.setRoot(new ConditionJointNode("AND"));
                                boundCondition.addChildLast(boundCondition.getRoot(), oldRoot);
                                boundCondition.addChildLast(boundCondition.getRoot(), inactiveStatusNode);
                            }
                        }
                        // Hide inactive status
                        if (shieldInactive) {
                            unitStatusFilter = "A";
                            filterPanel.adjuster = new DataSetFilterPanel.Adjuster() {
                                @Override
                                public void adjust(DataSet filterDataSet) {
                                    Column column = filterDataSet.hasColumn("UNIT_STATUS$DESC");
                                    if (column != null) {
                                        DataSet pickListDataSet = column.getPickList().getPickListDataSet();
                                        DataRow lookupRow = new DataRow(pickListDataSet, "CODE");
                                        lookupRow.setString("CODE", "I");
                                        if (pickListDataSet.locate(lookupRow, 32)) {
                                            pickListDataSet.deleteRow();
                                        }
                                        lookupRow.setString("CODE", null);
                                        if (pickListDataSet.locate(lookupRow, 32)) {
                                            pickListDataSet.deleteRow();
                                        }
                                    }
                                }
                            };
                            filterPanel.adjustFilter();
                        }
                        // Set default unitStatusFilter
                        filterPanel.initializer = new DataSetFilterPanel.Initializer() {
                            @Override
                            public void initialize(DataSet filterDataSet) {
                                if (filterPanel.getFilterDataSet().hasColumn("UNIT_STATUS") != null
                                        && !unitStatusFilter.equals("*")) {
                                    filterDataSet.setString("UNIT_STATUS", unitStatusFilter);
                                }
                            }
                        };
                        filterPanel.initializeFilter();
                        // Auto-refresh is queued with invokeLater, so it runs after this hook
                        // returns, through the same actionPerformed as the button, and sends the
                        // filter that was just initialized.
                        if (autoRefresh) {
                            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    refreshAction.actionPerformed(new ActionEvent(refreshAction, 0, (String) refreshAction.getValue(Action.ACTION_COMMAND_KEY)));
                                }
                            });
                        } else {
                            updateControls();
                        }
                    }
                });
                // After a failure or a resume the button states are recomputed, so they match
                // whatever data is loaded.
                worker.setCorrector(new WireWorker.Corrector() {
                    @Override
                    public void correct(Throwable ex) {
                        updateControls();
                    }
                });
                worker.setResumer(new WireWorker.Resumer() {
                    @Override
                    public void resume() {
                        updateControls();
                    }
                });
                worker.start();
            }
        });
    }

    /**
     * Recomputes the enabled state of every action and move button from the current data,
     * selection and mode. It is called after loads, moves, finds and mode switches.
     */
    private void updateControls() {
        boolean enableSelect = listTable.getSelectedRowCount() > 0;
        // In stepping mode SelectAction returns ownerDataSet, so Select depends on that list
        // holding rows, not on a highlight in the list table.
        if (multiSelect && steppingMode) {
            enableSelect = ownerTable.getRowCount() > 0;
        }
        // Group and mark-all select several rows, so they are enabled only in multi-select mode
        // and only when the list has rows.
        boolean enableGroup = multiSelect && listDataSet.getRowCount() > 0;
        boolean enableMarkAll = multiSelect && listDataSet.getRowCount() > 0;
        boolean enableFind = listDataSet.getRowCount() > 0;
        boolean enableFindNext = enableFind && findRow != null;
        selectAction.setEnabled(enableSelect);
        groupAction.setEnabled(enableGroup);
        markAllAction.setEnabled(enableMarkAll);
        findAction.setEnabled(enableFind);
        findNextAction.setEnabled(enableFindNext);
        // The two left-pointing buttons take rows from the list and need list rows; the two
        // right-pointing buttons take rows from the selected list and need rows there.
        if (listDataSet.getRowCount() == 0 || !listDataSet.isOpen()) {
            moveLeftButton.setEnabled(false);
            moveAllLeftButton.setEnabled(false);
        } else {
            moveLeftButton.setEnabled(true);
            moveAllLeftButton.setEnabled(true);
        }
        if (ownerDataSet.getRowCount() == 0 || !ownerDataSet.isOpen()) {
            moveRightButton.setEnabled(false);
            moveAllRightButton.setEnabled(false);
        } else {
            moveRightButton.setEnabled(true);
            moveAllRightButton.setEnabled(true);
        }
        // The count label shows how many rows the selected list holds.
        lineCountLabel.setText(ownerDataSet.rowCount() + "");
    }

    /**
     * Pops up a <CODE>SysOwnerUnitSelectDialog</CODE> window with
     * all parameters provided specified.
     *
     * @param parent parent dialog or frame of the
     * <CODE>SysOwnerUnitSelectDialog</CODE> instance to be created
     * @param unitOwnerId unit owner ID of the
     * <CODE>SysOwnerUnitSelectDialog</CODE> instance to be created,
     * can be {@link com.jalratro.workbench.types.Global#UNKNOWN_ID UNKNOWN_ID}
     * @param boundCondition bound condition of the
     * <CODE>SysOwnerUnitSelectDialog</CODE> instance to be created,
     * can be <CODE>null</CODE>
     * @param multiSelect set to <CODE>true</CODE> if the
     * <CODE>SysOwnerUnitSelectDialog</CODE> instance to be created
     * should enable multi-selection mode, <CODE>false</CODE> to
     * disable
     * @param autoRefresh set to <CODE>true</CODE> if the
     * <CODE>SysOwnerUnitSelectDialog</CODE> instance to be created
     * should automatically refresh after initialization, <CODE>false</CODE> to
     * disable
     * @return selected records, <CODE>null</CODE> if canceled
     */
    public static RecordSet select(java.awt.Component parent, java.math.BigDecimal unitOwnerId, ConditionTree boundCondition, boolean multiSelect, boolean autoRefresh) {
        // Passes a null owner code to the six-argument overload, which adds a null examine key,
        // which in turn calls the full overload with null criteria and extra.
        return select(parent, unitOwnerId, null, boundCondition, multiSelect, autoRefresh);
    }

    /**
     * Pops up a <CODE>SysOwnerUnitSelectDialog</CODE> window with
     * all parameters provided specified.
     *
     * @param parent parent dialog or frame of the
     * <CODE>SysOwnerUnitSelectDialog</CODE> instance to be created
     * @param unitOwnerId unit owner ID of the
     * <CODE>SysOwnerUnitSelectDialog</CODE> instance to be created,
     * can be {@link com.jalratro.workbench.types.Global#UNKNOWN_ID UNKNOWN_ID}
     * @param ownerCode unit owner code of the
     * <CODE>SysOwnerUnitSelectDialog</CODE> instance to be created,
     * can be <CODE>null</CODE>
     * @param boundCondition bound condition of the
     * <CODE>SysOwnerUnitSelectDialog</CODE> instance to be created,
     * can be <CODE>null</CODE>
     * @param multiSelect set to <CODE>true</CODE> if the
     * <CODE>SysOwnerUnitSelectDialog</CODE> instance to be created
     * should enable multi-selection mode, <CODE>false</CODE> to
     * disable
     * @param autoRefresh set to <CODE>true</CODE> if the
     * <CODE>SysOwnerUnitSelectDialog</CODE> instance to be created
     * should automatically refresh after initialization, <CODE>false</CODE> to
     * disable
     * @param examineKey right key
     * @return selected records, <CODE>null</CODE> if canceled
     */
    public static RecordSet select(java.awt.Component parent, java.math.BigDecimal unitOwnerId, String ownerCode, ConditionTree boundCondition, boolean multiSelect, boolean autoRefresh, String examineKey) {
        // Fills in null owner criteria and null owner extra for the full overload.
        return select(parent, unitOwnerId, ownerCode, null, null, boundCondition, multiSelect, autoRefresh, examineKey);
    }

    /**
     * Pops up a <CODE>SysOwnerUnitSelectDialog</CODE> window with
     * all parameters provided specified.
     * 
     * @param parent parent dialog or frame of the
     * <CODE>SysOwnerUnitSelectDialog</CODE> instance to be created
     * @param unitOwnerId unit owner ID of the
     * <CODE>SysOwnerUnitSelectDialog</CODE> instance to be created,
     * can be {@link com.jalratro.workbench.types.Global#UNKNOWN_ID UNKNOWN_ID}
     * @param ownerCode unit owner code of the
     * <CODE>SysOwnerUnitSelectDialog</CODE> instance to be created,
     * can be <CODE>null</CODE>
     * @param ownerCriteria owner extra criteria of the
     * <CODE>SysOwnerUnitSelectDialog</CODE> instance to be created,
     * can be <CODE>null</CODE>
     * @param ownerExtra serializable object to carry more extra
     * information of the <CODE>SysOwnerUnitSelectDialog</CODE> 
     * instance to be created, can be <CODE>null</CODE>
     * @param boundCondition bound condition of the
     * <CODE>SysOwnerUnitSelectDialog</CODE> instance to be created,
     * can be <CODE>null</CODE>
     * @param multiSelect set to <CODE>true</CODE> if the
     * <CODE>SysOwnerUnitSelectDialog</CODE> instance to be created
     * should enable multi-selection mode, <CODE>false</CODE> to
     * disable
     * @param autoRefresh set to <CODE>true</CODE> if the
     * <CODE>SysOwnerUnitSelectDialog</CODE> instance to be created
     * should automatically refresh after initialization, <CODE>false</CODE> to
     * disable
     * @param examineKey right key
     * @return selected records, <CODE>null</CODE> if canceled
     */
    public static com.jalratro.econnect.dataformat.RecordSet select(java.awt.Component parent, java.math.BigDecimal unitOwnerId, String ownerCode, String ownerCriteria, Object ownerExtra, ConditionTree boundCondition, boolean multiSelect, boolean autoRefresh, String examineKey) {
        // Picks the owner window: a Dialog or Frame parent is used directly; otherwise it climbs
        // the parent chain to the nearest Dialog or Frame, e.g. from a button inside a frame up to
        // that frame. If it finds none, the dialog has no owner.
        SysOwnerUnitSelectDialog selectDialog;
        if (parent instanceof java.awt.Dialog) {
            selectDialog = new SysOwnerUnitSelectDialog((java.awt.Dialog) parent);
        } else if (parent instanceof java.awt.Frame) {
            selectDialog = new SysOwnerUnitSelectDialog((java.awt.Frame) parent);
        } else {
            Container parentContainer = parent.getParent();
            while (parentContainer != null && !(parentContainer instanceof java.awt.Dialog) && !(parentContainer instanceof java.awt.Frame)) {
                parentContainer = parentContainer.getParent();
            }
            if (parentContainer != null) {
                if (parentContainer instanceof java.awt.Dialog) {
                    selectDialog = new SysOwnerUnitSelectDialog((java.awt.Dialog) parentContainer);
                } else {
                    selectDialog = new SysOwnerUnitSelectDialog((java.awt.Frame) parentContainer);
                }
            } else {
                selectDialog = new SysOwnerUnitSelectDialog();
            }
        }
        // Placement is relative to the component passed in, not to the owner window found above.
        selectDialog.setLocationRelativeTo(parent);
        // These fields are set before setVisible, so windowOpened, refresh and the server calls
        // see them.
        selectDialog.unitOwnerId = unitOwnerId;
        selectDialog.ownerCode = ownerCode;
        selectDialog.ownerCriteria = ownerCriteria;
        selectDialog.ownerExtra = ownerExtra;
        if (boundCondition != null) {
            // The caller's tree is carried over through marshal and unmarshal into the dialog's
            // own tree, so the status condition added on the first load goes into that tree and
            // not into the caller's object.
            selectDialog.boundCondition.unmarshal(boundCondition.marshal());
        }
        selectDialog.multiSelect = multiSelect;
        // Outside stepping mode, single selection makes Select return at most one row.
        if (multiSelect) {
            selectDialog.listTable.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        } else {
            selectDialog.listTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        }
        // Stepping mode can only be reached in multi-select mode, because the check box is shown
        // only there.
        selectDialog.advancedCheckBox.setVisible(multiSelect);
        // doClick toggles the box and fires AdvancedSelectAction, so the dialog opens in stepping
        // mode when the parameter is true.
        if (multiSelect && BoolStr.getBoolean(SysParameterHelper.getValue("UNIT_STEPPING_SELECT_BY_DEFAULT"))) {
            selectDialog.advancedCheckBox.requestFocus();
            selectDialog.advancedCheckBox.doClick();
        }
        selectDialog.selectedResult = null;
        selectDialog.autoRefresh = autoRefresh;
        selectDialog.examineKey = (examineKey != null && examineKey.length() > 0) ? examineKey : null;
        // The dialog is modal, so this call blocks until Select or Cancel disposes it; only then
        // is selectedResult read.
        selectDialog.setVisible(true);
        return selectDialog.selectedResult;
    }

    public static RecordSet select(java.awt.Component parent, java.math.BigDecimal unitOwnerId, String ownerCode, ConditionTree boundCondition, boolean multiSelect, boolean autoRefresh) {
        // Delegates with no examine key, so refresh results are not limited by rights.
        return select(parent, unitOwnerId, ownerCode, boundCondition, multiSelect, autoRefresh, null);
    }

    /**
     * Created in buildComponents; every refresh replaces its rows.
     */
    private com.borland.dx.dataset.StorageDataSet listDataSet;

    /**
     * Creates both data sets and the whole layout: the selected list and move buttons on the west,
     * the filter, list and shield panels in the centre, the action buttons on the east, and the
     * south panel. It also makes the dialog modal.
     */
    private void buildComponents() throws Exception {
        listDataSet = new StorageDataSet();
        // The row filter listener is attached before the data set is opened, so the shield applies
        // to every load.
        listDataSet.addRowFilterListener(new ListDataSetRowFilterListener());
        com.borland.dx.dataset.Column col1 = new com.borland.dx.dataset.Column();
        // Each column takes its definition from a table.column model path. UNIT_ID and UNIT_CODE
        // are hidden but kept: UNIT_ID serves the rights check and group-member lookup, and
        // UNIT_NUM serves the duplicate check when moving rows.
        col1.setModel("SYS_UNIT_OWNER.UNIT_ID");
        col1.setVisible(0);
        com.borland.dx.dataset.Column col2 = new com.borland.dx.dataset.Column();
        col2.setModel("SYS_UNIT_OWNER.UNIT_CODE");
        col2.setVisible(0);
        com.borland.dx.dataset.Column col3 = new com.borland.dx.dataset.Column();
        col3.setModel("SYS_UNIT_OWNER.UNIT_NUM");
        com.borland.dx.dataset.Column col4 = new com.borland.dx.dataset.Column();
        col4.setModel("SYS_UNIT.UNIT_NAME");
        com.borland.dx.dataset.Column col5 = new com.borland.dx.dataset.Column();
        col5.setModel("SYS_UNIT.INPUT_CODE");
        com.borland.dx.dataset.Column col6 = new com.borland.dx.dataset.Column();
        col6.setModel("SYS_UNIT.TEL_NUM");
        com.borland.dx.dataset.Column col7 = new com.borland.dx.dataset.Column();
        col7.setModel("SYS_UNIT.ADDRESS");
        com.borland.dx.dataset.Column col8 = new com.borland.dx.dataset.Column();
        col8.setModel("LM.LM_NAME");
        com.borland.dx.dataset.Column col9 = new com.borland.dx.dataset.Column();
        col9.setModel("SYS_UNIT.UNIT_STATUS");
        col1.setVisible(0);
        listDataSet.setColumns(new com.borland.dx.dataset.Column[]{col1, col2, col3, col4, col5, col6, col7, col8, col9});
        listDataSet.open();
        // Cloned only after the columns are set, so ownerDataSet starts with the same columns as
        // listDataSet and rows copy between them.
        ownerDataSet = listDataSet.cloneDataSetStructure();
        ownerDataSet.setEditable(false);
        // Modality is what makes setVisible block inside select until the dialog is disposed.
        setModal(true);
        this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("SELECT_OF"), DataModel.getDefault().getCaption("SYS_UNIT")));
        this.westPanel = new JPanel();
        GridBagLayout GridBagLayout1 = new GridBagLayout();
        westPanel.setLayout(GridBagLayout1);
        westPanel.setVisible(false);
        this.getContentPane().add(westPanel, BorderLayout.WEST);
        this.selectedPanel = new JPanel();
        selectedPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SELECTED_LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        selectedPanel.setLayout(new BorderLayout());
        westPanel.add(selectedPanel, new java.awt.GridBagConstraints(0, 0, 1, 1, 0.5000000, 1.0000000, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        this.ownerScrollPane = new TableScrollPane();
        selectedPanel.add(ownerScrollPane, BorderLayout.CENTER);
        this.ownerTable = new JdbTable();
        ownerTable.setName("ownerUnitTable");
        ownerTable.addMouseListener(new OwnerUnitTableMouseListener());
        ownerTable.setDataSet(ownerDataSet);
        // The preferred size is a multiple of the row height: with 16-pixel rows the selected list
        // asks for 160 by 320, and the list further down asks for 352 by 320.
        ownerScrollPane.setPreferredSize(new Dimension(ownerTable.getRowHeight() * 10, ownerTable.getRowHeight() * 20));
        ownerScrollPane.setViewportView(this.ownerTable);
        this.countPanel = new JPanel();
        selectedPanel.add(countPanel, BorderLayout.SOUTH);
        GridBagLayout layout = new GridBagLayout();
        // The zero-width cells hold the label and count; the 5-pixel rows and columns around them
        // act as margins, and weight 1.0 on the first column pushes the count to the right.
        layout.rowHeights = new int[]{5, 0, 5};
        layout.columnWidths = new int[]{5, 0, 0, 5};
        layout.columnWeights = new double[]{1.0, 0.0, 0.0, 0.0};
        countPanel.setLayout(layout);
        this.lineCountTitleLabel = new JLabel();
        lineCountTitleLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        countPanel.add(lineCountTitleLabel, new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0d, 0.0d, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        this.lineCountLabel = new JLabel();
        lineCountLabel.setText("0");
        countPanel.add(lineCountLabel, new java.awt.GridBagConstraints(2, 1, 1, 1, 0.0d, 0.0d, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        this.moveButtonPanel = new JPanel();
        GridBagLayout layout1 = new GridBagLayout();
        layout1.columnWidths = new int[]{5, 0, 5};
        // The move buttons sit in rows 0, 2, 4 and 6, separated by 5-pixel rows.
        layout1.rowHeights = new int[]{0, 5, 0, 5, 0, 5, 0};
        moveButtonPanel.setLayout(layout1);
        westPanel.add(moveButtonPanel, new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0000000, 0.0000000, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        this.moveLeftButton = new JButton();
        moveLeftButton.setAction(moveLeftAction);
        moveButtonPanel.add(moveLeftButton, new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0d, 0.0d, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        this.moveAllLeftButton = new JButton();
        moveAllLeftButton.setAction(moveAllLeftAction);
        moveButtonPanel.add(moveAllLeftButton, new java.awt.GridBagConstraints(1, 2, 1, 1, 0.0d, 0.0d, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        this.moveRightButton = new JButton();
        moveRightButton.setAction(moveRightAction);
        moveButtonPanel.add(moveRightButton, new java.awt.GridBagConstraints(1, 4, 1, 1, 0.0d, 0.0d, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        this.moveAllRightButton = new JButton();
        moveAllRightButton.setAction(moveAllRightAction);
        moveButtonPanel.add(moveAllRightButton, new java.awt.GridBagConstraints(1, 6, 1, 1, 0.0d, 0.0d, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        this.centerPanel = new JPanel();
        centerPanel.setLayout(new BorderLayout());
        this.getContentPane().add(centerPanel, BorderLayout.CENTER);
        this.filterPanel = new DataSetFilterPanel();
        filterPanel.setName("filterPanel");
        filterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("FILTER_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        centerPanel.add(filterPanel, BorderLayout.NORTH);
        listPanel = new JPanel();
        listPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        listPanel.setLayout(new BorderLayout());
        centerPanel.add(listPanel, BorderLayout.CENTER);
        listScrollPane = new TableScrollPane();
        listPanel.add(listScrollPane, BorderLayout.CENTER);
        listTable = new com.borland.dbswing.JdbTable();
        listTable.setName("listTable");
        listTable.addMouseListener(new ListTableMouseListener());
        listTable.setEditable(false);
        listTable.setDataSet(listDataSet);
        listScrollPane.setPreferredSize(new Dimension(listTable.getRowHeight() * 22, listTable.getRowHeight() * 20));
        listScrollPane.setViewportView(this.listTable);
        this.buttonPanel = new JPanel();
        GridBagLayout GridBagLayout3 = new GridBagLayout();
        GridBagLayout3.columnWidths = new int[]{5, 0, 5};
        // Buttons sit in the odd rows from 1 to 13, between 5-pixel rows; the spacer in row 6 has
        // weighty 1, so it takes the extra height and pushes mark-all, group, find and find-next
        // toward the bottom.
        GridBagLayout3.rowHeights = new int[]{5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
        buttonPanel.setLayout(GridBagLayout3);
        this.getContentPane().add(buttonPanel, BorderLayout.EAST);
        this.selectButton = new JButton();
        selectButton.setAction(selectAction);
        buttonPanel.add(selectButton, new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0000000, 0.0000000, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        this.cancelButton = new JButton();
        cancelButton.setAction(cancelAction);
        buttonPanel.add(cancelButton, new java.awt.GridBagConstraints(1, 3, 1, 1, 0.0000000, 0.0000000, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        this.advancedCheckBox = new JCheckBox();
        advancedCheckBox.setAction(advancedSelectAction);
        buttonPanel.add(advancedCheckBox, new java.awt.GridBagConstraints(1, 5, 1, 1, 0.0d, 0.0d, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        spacerPanel = new javax.swing.JPanel();
        buttonPanel.add(spacerPanel, new java.awt.GridBagConstraints(1, 6, 1, 1, 0.0d, 1.0d, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        this.markAllButton = new JButton();
        markAllButton.setAction(markAllAction);
        buttonPanel.add(markAllButton, new java.awt.GridBagConstraints(1, 7, 1, 1, 0.0d, 0.0d, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        this.groupButton = new JButton();
        groupButton.setAction(groupAction);
        buttonPanel.add(groupButton, new java.awt.GridBagConstraints(1, 9, 1, 1, 0.0000000, 0.0000000, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        // The popup stays empty until the first group click fills it.
        this.groupPopupMenu = new JPopupMenu();
        findButton = new javax.swing.JButton();
        findButton.setAction(findAction);
        buttonPanel.add(findButton, new java.awt.GridBagConstraints(1, 11, 1, 1, 0.0d, 0.0d, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        findNextButton = new javax.swing.JButton();
        findNextButton.setAction(findNextAction);
        buttonPanel.add(findNextButton, new java.awt.GridBagConstraints(1, 13, 1, 1, 0.0d, 0.0d, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        southPanel = new JPanel();
        southPanel.setLayout(new BorderLayout());
        this.getContentPane().add(southPanel, BorderLayout.SOUTH);
        shieldPanel = new DataSetFilterPanel();
        shieldPanel.setName("shieldPanel");
        shieldPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SHIELD_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        // The shield panel goes under the list, in the south of the centre panel.
        this.centerPanel.add(shieldPanel, BorderLayout.SOUTH);
    }

    private TableScrollPane listScrollPane;

    /**
     * In stepping mode, a double-click on the selected list moves the highlighted rows back to the
     * list, but only while the buttons that move rows out of it are enabled.
     */
    private class OwnerUnitTableMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent event) {
            if (steppingMode && event.getClickCount() >= 2 && moveRightButton.isEnabled()) {
                moveSelectedRows(ownerTable, listDataSet);
            }
        }
    }

    /**
     * Disposes without setting selectedResult, so select returns null.
     */
    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            dispose();
        }
    }

    /**
     * Builds a RecordSet whose format comes from the data set's metadata and fills it with one
     * record per returned row, then disposes the dialog so that select returns it.
     */
    private class SelectAction extends AbstractAction {
        SelectAction() {
            super(DataModel.getDefault().getCaption("SELECT"), null);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            if (steppingMode) {
                if (ownerDataSet.rowCount() < 0) {
                    return;
                }
                // The record format is taken from ownerDataSet's columns, so the records carry the
                // same fields as the selected list.
                RecordFormat recordFormat = new RecordFormat("@");
                DataSetHelper.saveMetaToRecordFormat(ownerDataSet, recordFormat);
                selectedResult = new RecordSet(recordFormat);
                selectedResult.setTrace(false);
                DataRow selectedRow = new DataRow(ownerDataSet);
                // Every row of the selected list is returned, whatever is highlighted in it.
                ownerTable.selectAll();
                for (int row : ownerTable.getSelectedRows()) {
                    ownerTable.getDataSet().getDataRow(row, selectedRow);
                    Record selectedRecord = new Record(recordFormat);
                    DataSetHelper.saveRowToRecord(selectedRow, selectedRecord);
                    selectedResult.append(selectedRecord);
                }
            } else {
                // With nothing highlighted the action returns and the dialog stays open.
                if (listTable.getSelectedRow() < 0) {
                    return;
                }
                RecordFormat recordFormat = new RecordFormat("@");
                DataSetHelper.saveMetaToRecordFormat(listDataSet, recordFormat);
                selectedResult = new RecordSet(recordFormat);
                selectedResult.setTrace(false);
                DataRow selectedRow = new DataRow(listDataSet);
                for (int row : listTable.getSelectedRows()) {
                    listTable.getDataSet().getDataRow(row, selectedRow);
                    Record selectedRecord = new Record(recordFormat);
                    DataSetHelper.saveRowToRecord(selectedRow, selectedRecord);
                    selectedResult.append(selectedRecord);
                }
            }
            // Disposing ends the blocking setVisible call inside select.
            dispose();
        }
    }

    /**
     * Reloads the list from the server through the shared worker: it sends the bound condition and
     * the current filter tree, keeps only rows the user's rights allow when an examine key is set,
     * and then loads the result into listDataSet.
     */
    private class RefreshAction extends AbstractAction {
        RefreshAction() {
            super(DataModel.getDefault().getCaption("REFRESH"), null);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // The list is emptied before the idle check below.
            listDataSet.empty();
            HashMap<Object, Object> args = new HashMap<Object, Object>();
            // Both trees travel in one map as the conditions argument, under the keys "bound" and
            // "filter".
            args.put("bound", boundCondition);
            args.put("filter", filterPanel.buildFilterTree());
            if (!worker.isIdle()) {
                return;
            }
            class RefreshWorker implements WireWorker.Worker {
                private Object conditions;

                public RefreshWorker(Object conditions) {
                    this.conditions = conditions;
                }

                @Override
                public Object work() throws Throwable {
                    com.jalratro.econnect.dataformat.VariantHolder recordDataVariantHolder = new com.jalratro.econnect.dataformat.VariantHolder();
                    recordDataVariantHolder.value = new com.jalratro.econnect.dataformat.TransientRecordSet();
                    com.jalratro.econnect.dataformat.VariantHolder messageVariantHolder = new com.jalratro.econnect.dataformat.VariantHolder();
                    // listEr reports failure by returning false with a message in its holder;
                    // throwing that message reports it through the worker instead of loading a
                    // list.
                    if (!((SysOwnerUnit) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysOwnerUnit.class)).listEr(unitOwnerId, ownerCode, ownerCriteria, ownerExtra, conditions, recordDataVariantHolder, messageVariantHolder)) {
                        throw new Exception((String) messageVariantHolder.value);
                    }
                    if (examineKey != null) {
                        RecordSet recordSet = (RecordSet) recordDataVariantHolder.value;
                        com.jalratro.econnect.dataformat.VariantHolder isAuthorized = new com.jalratro.econnect.dataformat.VariantHolder();
                        com.jalratro.econnect.dataformat.VariantHolder authorizedKeys = new com.jalratro.econnect.dataformat.VariantHolder();
                        // If the rights check itself fails, every record is cleared; if it
                        // succeeds without full authorization, only records whose UNIT_ID is in
                        // the returned key array are kept.
                        if (!SysUserPaHelper.examine(null, examineKey, isAuthorized, authorizedKeys, messageVariantHolder)) {
                            recordSet.clear();
                        } else if (!((Boolean) isAuthorized.value)) {
                            BigDecimal[] rightKeys = (BigDecimal[]) authorizedKeys.value;
                            // Walks backwards so that deleting a record does not shift the ones
                            // not yet checked: with UNIT_IDs 10, 20, 30 and keys {20}, index 2
                            // (30) and then index 0 (10) are deleted, leaving 20.
                            for (int i = recordSet.recordCount() - 1; i >= 0; --i) {
                                boolean match = false;
                                BigDecimal key = recordSet.getRecord(i).getField("UNIT_ID").getNumber();
                                for (int j = 0; j < rightKeys.length; ++j) {
                                    if (key.equals(rightKeys[j])) {
                                        match = true;
                                        break;
                                    }
                                }
                                if (!match) {
                                    recordSet.delete(i);
                                }
                            }
                        }
                    }
                    return recordDataVariantHolder.value;
                }
            }
            worker.setWorker(new RefreshWorker(args));
            class RefreshHook implements WireWorker.Hook {
                @Override
                public void hook(Object resultObject) {
                    // The hook removes itself from the shared worker as soon as it runs.
                    worker.setHook(null);
                    DataSetHelper.loadFromRecordSet(listDataSet, (RecordSet) resultObject, true, null);
                    // When rows came back, the cursor moves to the first one.
                    if (!listDataSet.isEmpty()) {
                        listDataSet.first();
                    }
                    // ownerDataSet was cloned before any server format was known; when the result
                    // has more columns, its metadata is reloaded from the result format and it is
                    // reopened, so moved rows keep every column.
                    if (ownerDataSet.getColumnCount() < listDataSet.getColumnCount()) {
                        DataSetHelper.loadMetaFromRecordFormat(ownerDataSet, ((RecordSet) resultObject).getFormat());
                        ownerDataSet.open();
                    }
                    updateControls();
                }
            }
            worker.setHook(new RefreshHook());
            worker.start();
        }
    }

    /**
     * Highlights every list row; it is enabled only in multi-select mode and is hidden in stepping
     * mode.
     */
    private class MarkAllAction extends AbstractAction {
        MarkAllAction() {
            super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            listTable.selectAll();
        }
    }

    /**
     * Asks SysOwnerUnitFindDialog for a column name and value, builds findRow on that column and
     * moves the list cursor to the first match. When the find dialog returns null, findRow is
     * cleared, which disables find-next.
     */
    private class FindAction extends AbstractAction {
        FindAction() {
            super(DataModel.getDefault().getCaption("SEARCH"), null);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            String[] kv = new SysOwnerUnitFindDialog(SysOwnerUnitSelectDialog.this).find();
            if (kv != null) {
                findRow = new DataRow(listDataSet, kv[0]);
                findRow.setString(kv[0], kv[1]);
                listDataSet.locate(findRow, 41);
            } else {
                findRow = null;
            }
            updateControls();
        }
    }

    private class FindNextAction extends AbstractAction {
        FindNextAction() {
            super(DataModel.getDefault().getCaption("NEXT"), null);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // Searches again with the stored criteria but different locate options from the first
            // search; updateControls keeps this disabled while findRow is null.
            listDataSet.locate(findRow, 11);
        }
    }

    /**
     * Shows a popup of unit groups. The first click loads the group types and groups through the
     * shared worker and builds the menu; later clicks show that menu again without reloading.
     */
    private class GroupAction extends AbstractAction {
        GroupAction() {
            super(DataModel.getDefault().getCaption("GROUP"), null);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            if (!groupMenusLoaded) {
                if (!worker.isIdle()) {
                    return;
                }
                class GroupMenuWorker implements WireWorker.Worker {
                    @Override
                    public Object work() throws Throwable {
                        // Group types come from the UG_TYPE code set, and the groups from the
                        // server list for this owner id and code; both are returned together for
                        // the hook.
                        RecordSet groupTypeSet = SysCodeHelper.getRecordSet("UG_TYPE");
                        SysOwnerUnitGroup sysOwnerUnitGroup = (SysOwnerUnitGroup) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysOwnerUnitGroup.class);
                        com.jalratro.econnect.dataformat.VariantHolder recordDataVariantHolder = new com.jalratro.econnect.dataformat.VariantHolder();
                        com.jalratro.econnect.dataformat.VariantHolder messageVariantHolder = new com.jalratro.econnect.dataformat.VariantHolder();
                        recordDataVariantHolder.value = new com.jalratro.econnect.dataformat.TransientRecordSet();
                        if (!sysOwnerUnitGroup.list(unitOwnerId, ownerCode, null, recordDataVariantHolder, messageVariantHolder)) {
                            throw new Exception((String) messageVariantHolder.value);
                        }
                        RecordSet groupSet = (RecordSet) recordDataVariantHolder.value;
                        return new RecordSet[]{groupTypeSet, groupSet};
                    }
                }
                worker.setWorker(new GroupMenuWorker());
                class GroupMenuHook implements WireWorker.Hook {
                    @Override
                    public void hook(Object resultObject) {
                        worker.setHook(null);
                        // The menu and both maps are cleared before rebuilding, so the load starts
                        // from nothing.
                        groupPopupMenu.removeAll();
                        groupMenus.clear();
                        groupItemIds.clear();
                        RecordSet groupType = ((RecordSet[]) resultObject)[0];
                        // Each group type becomes a submenu keyed by its CODE and labelled with
                        // its DESCRIPTION.
                        for (int i = 0; i < groupType.recordCount(); ++i) {
                            JMenu menu = new JMenu(groupType.getRecord(i).getField("DESCRIPTION").getString());
                            groupMenus.put(groupType.getRecord(i).getField("CODE").getString(), menu);
                            groupPopupMenu.add(menu);
                        }
                        RecordSet group = ((RecordSet[]) resultObject)[1];
                        for (int i = 0; i < group.recordCount(); ++i) {
                            // Each group is added under the submenu of its UG_TYPE, and its UG_ID
                            // is stored against the menu item for groupItemListener.
                            JMenuItem typeMenu = (JMenuItem) groupMenus.get(group.getRecord(i).getField("UG_TYPE").getString());
                            JMenuItem menuItem = new JMenuItem(group.getRecord(i).getField("UG_NAME").getString());
                            menuItem.addActionListener(groupItemListener);
                            groupItemIds.put(menuItem, group.getRecord(i).getField("UG_ID").getNumber());
                            typeMenu.add(menuItem);
                        }
                        // Showing the popup is queued with invokeLater so it happens after the
                        // hook finishes, below the group button.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                groupPopupMenu.show(groupButton, 0, groupButton.getHeight());
                            }
                        });
                        // Set only after the menu is built, so a failed load leaves the next click
                        // free to try again.
                        groupMenusLoaded = true;
                    }
                }
                worker.setHook(new GroupMenuHook());
                worker.start();
            } else {
                groupPopupMenu.show(groupButton, 0, groupButton.getHeight());
            }
        }
    }

    /**
     * Toggles stepping mode from the check box: it shows or hides the selected list, hides
     * mark-all while stepping, then repacks and centres the dialog on screen.
     */
    private class AdvancedSelectAction extends AbstractAction {
        AdvancedSelectAction() {
            super(DataModel.getDefault().getCaption("STEPPING"), null);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            if (advancedCheckBox.isSelected()) {
                westPanel.setVisible(true);
                steppingMode = true;
                markAllButton.setVisible(false);
                markAllButton.setEnabled(false);
            } else {
                westPanel.setVisible(false);
                steppingMode = false;
                markAllButton.setVisible(true);
                markAllButton.setEnabled(true);
            }
            // The packed size is clamped to the screen only to work out the position: with an 800
            // by 600 dialog on a 1280 by 1024 screen the dialog goes to (240, 212), and a dialog
            // taller than the screen gets y = 0.
            pack();
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension dialogSize = getSize();
            if (dialogSize.height > screenSize.height) {
                dialogSize.height = screenSize.height;
            }
            if (dialogSize.width > screenSize.width) {
                dialogSize.width = screenSize.width;
            }
            setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
            updateControls();
        }
    }

    /**
     * Moves highlighted rows from the selected list back to the list. The source check means only
     * a press on its own button acts, so a call from another source does nothing.
     */
    private class MoveRightAction extends AbstractAction {
        MoveRightAction() {
            super(">", null);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            if (event.getSource().equals(moveRightButton)) {
                moveSelectedRows(ownerTable, listDataSet);
            }
        }
    }

    /**
     * Moves every row of the selected list back to the list; like the others, it acts only when
     * fired by its own button.
     */
    private class MoveAllRightAction extends AbstractAction {
        MoveAllRightAction() {
            super(">>", null);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            if (event.getSource().equals(moveAllRightButton)) {
                moveAllRows(ownerTable, listDataSet);
            }
        }
    }

    /**
     * Moves every list row into the selected list; rows whose UNIT_NUM is already there are
     * dropped from the list without being copied.
     */
    private class MoveAllLeftAction extends AbstractAction {
        MoveAllLeftAction() {
            super("<<", null);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            if (event.getSource().equals(moveAllLeftButton)) {
                moveAllRows(listTable, ownerDataSet);
            }
        }
    }

    /**
     * Moves highlighted list rows into the selected list, subject to the same UNIT_NUM duplicate
     * rule.
     */
    private class MoveLeftAction extends AbstractAction {
        MoveLeftAction() {
            super("<", null);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            if (event.getSource().equals(moveLeftButton)) {
                moveSelectedRows(listTable, ownerDataSet);
            }
        }
    }

    /**
     * A double-click on the list either presses Select (outside stepping mode) or moves the
     * highlighted rows to the selected list (in stepping mode), each only while the matching
     * button is enabled.
     */
    private class ListTableMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent event) {
            if (!steppingMode) {
                if (event.getClickCount() >= 2 && selectButton.isEnabled()) {
                    selectButton.doClick();
                }
            } else {
                if (event.getClickCount() >= 2 && moveLeftButton.isEnabled()) {
                    moveSelectedRows(listTable, ownerDataSet);
                }
            }
        }
    }

    /**
     * Keeps a list row only when shieldPanel matches it; rows that fail stay in the data set but
     * are not shown.
     */
    private class ListDataSetRowFilterListener implements RowFilterListener {
        @Override
        public void filterRow(ReadRow row, RowFilterResponse response) {
            if (shieldPanel.match(row)) {
                response.add();
            } else {
                response.ignore();
            }
        }
    }
    /**
     * Handles a group menu item: it loads that group's members through the shared worker and
     * highlights every list row whose UNIT_ID matches a member, replacing the current selection.
     */
    private ActionListener groupItemListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent event) {
            if (!(event.getSource() instanceof JMenuItem)) {
                return;
            }
            // The group id is looked up from the clicked menu item in the map filled when the
            // popup was built.
            final BigDecimal groupId = (BigDecimal) groupItemIds.get(event.getSource());
            if (!worker.isIdle()) {
                return;
            }
            class GroupMembersWorker implements WireWorker.Worker {
                @Override
                public Object work() throws Throwable {
                    com.jalratro.econnect.dataformat.VariantHolder recordDataVariantHolder = new com.jalratro.econnect.dataformat.VariantHolder();
                    recordDataVariantHolder.value = new com.jalratro.econnect.dataformat.TransientRecordSet();
                    com.jalratro.econnect.dataformat.VariantHolder messageVariantHolder = new com.jalratro.econnect.dataformat.VariantHolder();
                    // listMember is called with the group id and owner code; a false return throws
                    // its message instead of changing the selection.
                    if (!((SysOwnerUnitGroup) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysOwnerUnitGroup.class)).listMember(groupId, ownerCode, null, recordDataVariantHolder, messageVariantHolder)) {
                        throw new Exception((String) messageVariantHolder.value);
                    }
                    return recordDataVariantHolder.value;
                }
            }
            worker.setWorker(new GroupMembersWorker());
            class GroupMembersHook implements WireWorker.Hook {
                @Override
                public void hook(Object resultObject) {
                    worker.setHook(null);
                    // The old selection is cleared first, so only the group's members end up
                    // highlighted.
                    listTable.clearSelection();
                    RecordSet group = (RecordSet) resultObject;
                    // This local findRow hides the field of the same name, so a group lookup
                    // leaves the find-next criteria alone; each locate moves the list cursor.
                    DataRow findRow = new DataRow(listDataSet, "UNIT_ID");
                    java.util.ArrayList rows = new java.util.ArrayList();
                    for (int i = 0; i < group.recordCount(); ++i) {
                        findRow.setBigDecimal("UNIT_ID", group.getRecord(i).getField("MBR_ID").getNumber());
                        // Members with no matching row in the loaded list are skipped.
                        if (listDataSet.locate(findRow, 32)) {
                            rows.add(Integer.valueOf(listDataSet.getRow()));
                        }
                    }
                    int[] rowArray = new int[rows.size()];
                    for (int i = 0; i < rows.size(); ++i) {
                        rowArray[i] = ((Integer) rows.get(i)).intValue();
                    }
                    // Positions are sorted and added one by one as single-row intervals: members
                    // at rows 7 and 2 highlight rows 2 and 7.
                    Arrays.sort(rowArray);
                    for (int row : rowArray) {
                        listTable.addRowSelectionInterval(row, row);
                    }
                }
            }
            worker.setHook(new GroupMembersHook());
            worker.start();
        }
    };
}
