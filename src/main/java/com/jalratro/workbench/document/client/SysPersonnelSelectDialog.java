/*
 * Shows a modal dialog for picking personnel rows from a server-side list and returns the picked
 * rows as a RecordSet, or null when the dialog is cancelled. The static select method builds the
 * dialog under the nearest Dialog or Frame, copies in the caller's condition tree and selection
 * mode, then blocks on setVisible until SelectAction or CancelAction disposes it and reads the
 * result field. When the window first opens, a worker reads system parameters, and its hook may
 * add a status condition, seed the filter panel and optionally start a refresh. RefreshAction
 * sends the bound tree, the filter panel's tree and the row limit to a remote list call and loads
 * the answer into listDataSet, where the shield panel then hides rows locally through a row filter
 * listener. In stepping mode rows are moved between the list and a second selected list, and
 * Select returns that second list instead of the table selection.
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
import com.jalratro.workbench.document.intf.SysPersonnel;
import com.jalratro.workbench.document.intf.SysPersonnelOfType;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.types.BoolStr;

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
import java.text.MessageFormat;
import java.util.HashMap;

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

public class SysPersonnelSelectDialog extends JDialog {

    /**
     * All actions are created by field initializers, which run before any constructor body, so
     * buildComponents and the hot key setup in initialize can bind buttons and keys to them.
     */
    private RefreshAction refreshAction = new RefreshAction();

	private SteppingAction steppingAction = new SteppingAction();

	private SelectAction selectAction = new SelectAction();

	private CancelAction cancelAction = new CancelAction();

	private SysPersonnelSelectDialog.MarkAllAction markAllAction = new SysPersonnelSelectDialog.MarkAllAction();

	private FindAction findAction = new FindAction();

	private SysPersonnelSelectDialog.MoveLeftAction moveLeftAction = new SysPersonnelSelectDialog.MoveLeftAction();

	private SysPersonnelSelectDialog.MoveAllLeftAction moveAllLeftAction = new SysPersonnelSelectDialog.MoveAllLeftAction();

	private SysPersonnelSelectDialog.MoveRightAction moveRightAction = new SysPersonnelSelectDialog.MoveRightAction();

	private SysPersonnelSelectDialog.MoveAllRightAction moveAllRightAction = new SysPersonnelSelectDialog.MoveAllRightAction();

	private FindNextAction findNextAction = new FindNextAction();

    private JLabel listCountLabel;

    private JLabel rowCountLabel;

	private JPanel maxRowsPanel;

	private JSpinner maxRowsSpinner;

    private JLabel maxRowsLabel;

    private JPanel listButtonsPanel;

	private StorageDataSet selectedDataSet;

	private JLabel selectedCountLabel;

    private JLabel lineCountLabel;

	private JPanel selectedStatusPanel;

	private JdbTable selectedTable;

	private TableScrollPane selectedScrollPane;

    private JButton moveAllRightButton;

    private JButton moveRightButton;

    private JButton moveAllLeftButton;

    private JButton moveLeftButton;

	private JCheckBox steppingCheckBox;

	private JPanel selectedPanel;

	private JPanel selectedContentPanel;

	private JPanel moveButtonsPanel;

	private StorageDataSet listDataSet;

	private JdbTable listTable;

	private TableScrollPane listScrollPane;

	private JButton defaultButton;

	private JButton findNextButton;

	private JButton findButton;

	private JPanel spacerPanel;

	private JButton markAllButton;

	private JButton cancelButton;

	private JButton selectButton;

	private JPanel listPanel;

	private DataSetFilterPanel filterPanel;

	private JPanel southPanel;

	private JPanel actionButtonsPanel;

	private JPanel centerPanel;

	private DataSetFilterPanel shieldPanel;

	/**
	 * One worker serves both the startup load and every refresh, and RefreshAction does nothing
	 * while it is busy, so only one remote call runs at a time.
	 */
	private VisibleWireWorker visibleWorker = new VisibleWireWorker();

	/**
	 * Null or empty sends the list request through SysPersonnel; any other value goes to
	 * SysPersonnelOfType with this type as the first argument.
	 */
	private String personnelType = null;

	/**
	 * Holds the bound conditions sent as "bound" on every refresh; select fills it from the
	 * caller's tree, and the startup hook may append a PRSNL_STATUS condition to it.
	 */
	private ConditionTree conditionTree = new ConditionTree();

	/**
	 * Stays null unless SelectAction builds it, so a dialog closed by Cancel or the window frame
	 * makes select return null.
	 */
	private RecordSet result = null;

	private boolean multiSelect = false;

	private boolean autoRefresh = false;

	private Component parentComponent = null;

	/**
	 * Row built by the last successful search; FindNextAction searches with it again, and while it
	 * is null the Find Next action stays disabled.
	 */
	private DataRow findRow = null;

	/**
	 * Static, so a lower MANDATORY_MAX_ROWS applied in initialize through Math.min stays in force
	 * for every dialog created afterwards in the same JVM. For example, 1000 lowered to 500 stays
	 * 500 even if the parameter later reads 2000.
	 */
	private static int maxRowsLimit = 1000;

    /**
     * Mirrors the stepping check box; it decides whether Select reads the selected list or the
     * table selection, and what a double-click in the list does.
     */
    private boolean stepping = false;

	/**
	 * Cleared only inside the startup hook, so the startup load runs once; if the startup worker
	 * fails, the flag stays true.
	 */
	private boolean pendingInit = true;

	/**
	 * Read from SHIELD_INACTIVE_PERSONNEL by the startup worker; when true, only status "A" rows
	 * are requested and the status pick list is trimmed.
	 */
	private boolean shieldInactive = false;

    /**
     * Status value the filter initializer writes into the filter row; "*" leaves the status filter
     * empty, and shieldInactive forces it to "A".
     */
    private String defaultStatus = "A";

    /**
     * Copies each selected source row into destDataSet unless a row with the same PRSNL_CODE is
     * already there, then deletes every selected source row, including the ones that were skipped.
     * For example, if rows 2 and 5 carry codes X and Y and the destination already holds Y, only X
     * is added but both rows leave the source. With no selection it returns without any change.
     */
    private void moveSelectedRows(JdbTable sourceTable, DataSet destDataSet) {
        if (sourceTable.getSelectedRow() < 0) {
            return;
        }

        DataSet srcDataSet = sourceTable.getDataSet();

        int[] srcSelectedRows = sourceTable.getSelectedRows();

        DataRow srcRow = new DataRow(srcDataSet);

        DataRow destRow = new DataRow(destDataSet);

        // The lookup row carries only PRSNL_CODE, so duplicates are detected by code alone and the
        // other columns are not compared.
        DataRow lookupRow = new DataRow(destDataSet, new String[] {
                                        "PRSNL_CODE"});

        for (int row : srcSelectedRows) {
            srcDataSet.getDataRow(row, srcRow);

            lookupRow.setString("PRSNL_CODE", srcRow.getString("PRSNL_CODE"));

            if (!destDataSet.locate(lookupRow, 32)) {
                srcRow.copyTo(destRow);

                destDataSet.addRow(destRow);

                destDataSet.last();
            }
        }

        // Internal row ids are collected before any row is deleted, because each deletion shifts
        // the ordinal positions of later rows. Deleting by ordinal 2 and then 5 would actually
        // remove what was originally row 6, since row 5 would then sit at ordinal 4.
        long[] internalRows = new long[srcSelectedRows.length];
        for (int j = 0; j < srcSelectedRows.length; j++) {
            srcDataSet.goToRow(srcSelectedRows[j]);
            internalRows[j] = srcDataSet.getInternalRow();
        }
        for (long row : internalRows) {
            srcDataSet.goToInternalRow(row);
            srcDataSet.deleteRow();
        }
        // Posts both sides after the batch, then recomputes the enabled states and counts from the
        // new row totals.
        destDataSet.post();
        srcDataSet.post();
        updateButtonStates();
    }

    /**
     * Selects every source row and reuses moveSelectedRows, so the same rule applies: duplicates
     * by PRSNL_CODE are dropped and the source ends up empty.
     */
    private void moveAllRows(JdbTable sourceTable, DataSet destDataSet) {
        if (sourceTable.getRowCount() <= 0) {
            return;
        }
        sourceTable.selectAll();

        moveSelectedRows(sourceTable, destDataSet);
    }

    public SysPersonnelSelectDialog() {
        initialize();
    }

    /**
     * select uses this constructor or the Frame one when it finds an owning window, and the
     * no-argument one when it finds none.
     */
    public SysPersonnelSelectDialog(Dialog owner) {
        super(owner);
        initialize();
    }

    public SysPersonnelSelectDialog(Frame owner) {
        super(owner);
        initialize();
    }

    /**
     * Builds the components, loads saved filter settings, applies the row limit and hot keys, and
     * registers the startup load that runs when the window opens.
     */
    private void initialize() {
        setBounds(0, 0, 600, 400);

        // buildComponents creates every panel, table and data set used below, so the following
        // steps rely on it completing; its exceptions are only printed here.
        try {
            buildComponents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The config key is the class path with slashes plus "#" plus the panel name, for example
        // "com/jalratro/workbench/document/client/SysPersonnelSelectDialog#filterPanel".
        // Renaming the class or the panel changes where the saved settings are looked up.
        filterPanel.loadConfig(listDataSet, SysPersonnelSelectDialog.class.
                               getName().
                               replace('.', '/') + "#" +
                               filterPanel.getName());

        // The refresh action is bound only when the filter panel shows its own refresh button.
        if (filterPanel.getRefreshButton().isVisible()) {
            filterPanel.getRefreshButton().setAction(refreshAction);
            this.getRootPane().setDefaultButton(filterPanel.getRefreshButton());
        }

        // Same key scheme as the filter panel, but under the name "shieldPanel", so both panels
        // keep separate saved settings.
        shieldPanel.loadConfig(listDataSet,
                               SysPersonnelSelectDialog.class.getName().
                               replace('.', '/') + "#" +
                               shieldPanel.getName());

		// A change to the shield conditions only re-filters the rows already loaded, through
		// ListDataSetRowFilterListener, without any server call.
		shieldPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {

            @Override
            public void filter(ReadRow filterRow) {
                listTable.getDataSet().refilter();
            }

		});

		// A missing or non-numeric MANDATORY_MAX_ROWS leaves maxRows at 0, so no cap is applied
		// and the spinner keeps its default model.
		int maxRows = 0;

		try {
			maxRows = Integer.parseInt(SysParameterHelper.getValue(
					"MANDATORY_MAX_ROWS"));
		} catch (Exception ex) {
            ;
        }

		// For example, a parameter of 500 lowers the limit from 1000 to 500 and bounds the spinner
		// to 1..500, while a parameter of 2000 keeps the limit at 1000 and allows up to 2000.
		if (maxRows > 0) {
			maxRowsLimit = Math.min(maxRowsLimit, maxRows);
            SpinnerNumberModel m = (SpinnerNumberModel) maxRowsSpinner.
                                   getModel();
            m.setMinimum(1);
            m.setMaximum(maxRows);
        }

        maxRowsSpinner.setValue(maxRowsLimit);

        this.pack();

		// DEFAULT_HOT_KEYS holds semicolon-separated "ID=KEY" entries. Empty entries, entries
		// without '=' and entries ending in '=' are skipped, and a later entry with the same ID
		// replaces an earlier one. For example, "SL=F10;FD=" maps SL to F10 and ignores FD.
		String defaultHotKeys = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");

        HashMap hotKeys = new HashMap();

        if (defaultHotKeys.length() > 0) {
            for (String hotKey : defaultHotKeys.split(";")) {
                if (hotKey.length() == 0) {
                    continue;
                }

                if (hotKey.indexOf('=') < 0 ||
                    hotKey.indexOf('=') == hotKey.length() - 1) {
                    continue;
                }

                int pos = hotKey.indexOf('=');
                String actionId = hotKey.substring(0, pos);
                String keyStroke = hotKey.substring(pos + 1);
                hotKeys.put(actionId, keyStroke);
            }
        }

		// These three arrays are parallel: index i links an action id, its fallback key stroke and
		// its action, so they must keep the same length and order.
		String[] actionIds = { "SL", "ES", "MA", "FD", "FN"};

		String[] defaultKeyStrokes = { "F9", "ESC", "CTRL+A", "CTRL+F", "F3"};

		Action[] relevantActions = { selectAction, cancelAction, markAllAction, findAction, findNextAction};

		// Keys bound in this map fire while focus is on any component inside the content pane.
		InputMap inputMap = ((JComponent) this.getContentPane()).getInputMap(JComponent.
				WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		ActionMap actionMap = ((JComponent) this.getContentPane()).getActionMap();

		// A configured key that parses is used; a configured key that does not parse leaves that
		// action with no key at all; with no entry, the default from defaultKeyStrokes is used.
		// For example, "FD=BOGUS" that fails to parse leaves Find without a hot key rather than
		// falling back to CTRL+F.
		for (int i = 0; i < actionIds.length; i++) {
			String actionId = actionIds[i];
            String keyStroke = (String) hotKeys.get(actionId);
            KeyStroke ks = KeyStrokeHelper.buildKeyStroke(keyStroke);
            if (ks == null) {
                if (keyStroke != null) {
                    continue;
                }
                keyStroke = defaultKeyStrokes[i];
                ks = KeyStrokeHelper.buildKeyStroke(keyStroke);
            }
            inputMap.put(ks, actionId);
            actionMap.put(actionId, relevantActions[i]);
        }

        HelpManager.getDefault().registerHelpKey(getRootPane(), getClass().
                getName());

        this.getRootPane().setDefaultButton(
                defaultButton);

        // The startup load runs on the first open only, guarded by pendingInit; select has already
        // set personnelType, the tree and autoRefresh, because this code reads them.
        this.addWindowListener(new WindowAdapter() {

            @Override
            public void windowOpened(WindowEvent evt) {
                if (!pendingInit) {
                    return;
                }

                visibleWorker.attachDesktop(getTitle(),
                        3,
                        southPanel,
                        new Component[]{centerPanel, actionButtonsPanel});

                // Fetches the PRSNL_STATUS code set and reads two parameters into fields; the hook
                // then acts on those fields rather than on the returned record set.
                visibleWorker.setWorker(new WireWorker.Worker() {
                    public Object work() throws Throwable {
                        RecordSet recordSet = SysCodeHelper.getRecordSet("PRSNL_STATUS");
						shieldInactive = BoolStr.getBoolean(
								SysParameterHelper.getValue(
								"SHIELD_INACTIVE_PERSONNEL"));

                        // The value is trimmed and upper-cased, so " a " becomes "A"; a value of
                        // "*" means no default status.
                        defaultStatus = SysParameterHelper.getValue(
                                "PERSONNEL_SELECT_DEFAULT_PERSONNEL_STATUS")
                                .toUpperCase().trim();

                        return recordSet;
                    }
                });
                visibleWorker.setHook(new WireWorker.Hook() {
                    public void hook(Object data) {
                        pendingInit = false;

						// Adds PRSNL_STATUS = "A" to the bound tree. With no root, the leaf
						// becomes the root; under an AND root, it is appended as the last child;
						// any other root is wrapped with the leaf in a new AND node. For example,
						// a root leaf X becomes AND(X, status A).
						if (shieldInactive) {
							ConditionLeafNode conditionNode = new ConditionLeafNode(
									"PRSNL_STATUS", 22, "=");
							conditionNode.setString("A");
							if (conditionTree.getRoot() == null) {
								conditionTree.setRoot(conditionNode);
							} else {
								if (conditionTree.getRoot() instanceof ConditionJointNode &&
										((ConditionJointNode) conditionTree.
										getRoot()).joinType.equals("AND")) {
									conditionTree.addChildLast(conditionTree.
											getRoot(), conditionNode);
								} else {
									ConditionNode root = conditionTree.getRoot();
									conditionTree.setRoot(
											new ConditionJointNode("AND"));
									conditionTree.addChildLast(conditionTree.
											getRoot(), root);
									conditionTree.addChildLast(conditionTree.
											getRoot(), conditionNode);
								}
							}
						}

						// Shielding overrides the status parameter with "A" and installs an
						// adjuster that removes the "I" entry and the blank entry from the status
						// description pick list. adjustFilter then applies it at once, so the user
						// cannot filter for those statuses.
						if (shieldInactive) {
							defaultStatus = "A";

							filterPanel.adjuster = new DataSetFilterPanel.Adjuster() {

								@Override
								public void adjust(DataSet filterDataSet) {
									Column c;
									c = filterDataSet.hasColumn("PRSNL_STATUS$DESC");
									if (c != null) {
										DataSet pickListDataSet = c.getPickList().
												getPickListDataSet();
										DataRow lookupRow = new DataRow(
												pickListDataSet, "CODE");
										lookupRow.setString("CODE", "I");
										if (pickListDataSet.locate(lookupRow,
												32)) {
											pickListDataSet.deleteRow();
										}
										// The second lookup with a null code removes the empty
										// choice, so the status filter cannot be cleared back to
										// "any".
										lookupRow.setString("CODE", null);
										if (pickListDataSet.locate(lookupRow,
												32)) {
											pickListDataSet.deleteRow();
										}
									}
								}

							};

							filterPanel.adjustFilter();
						}

                        // The initializer writes defaultStatus into the filter row only when the
                        // filter data set has a PRSNL_STATUS column and the value is not "*";
                        // initializeFilter applies it immediately.
                        filterPanel.initializer = new DataSetFilterPanel.Initializer() {

                            @Override
                            public void initialize(DataSet filterDataSet) {
                                if (filterPanel.getFilterDataSet().hasColumn(
                                        "PRSNL_STATUS") != null) {
                                    if (!defaultStatus.equals("*")) {
                                        filterDataSet.setString("PRSNL_STATUS",
                                                defaultStatus);
                                    }
                                }
                            }

                        };
                        filterPanel.initializeFilter();

						// The automatic refresh is posted as a later event, so it starts only
						// after this hook has returned; without autoRefresh the user must press
						// Refresh.
						if (autoRefresh) {
							SwingUtilities.invokeLater(new Runnable() {

								public void run() {
									refreshAction.actionPerformed(
											new ActionEvent(
											refreshAction,
											0,
											((String) refreshAction.getValue(
											javax.swing.Action.
											ACTION_COMMAND_KEY))));
								}

							});
						} else {
							updateButtonStates();
                        }
                    }
                });
                // On failure or resume the actions are only re-evaluated against the current data
                // sets; pendingInit stays set.
                visibleWorker.setCorrector(new WireWorker.Corrector() {
                    public void correct(Throwable ex) {
                        updateButtonStates();
                    }
                });
                visibleWorker.setResumer(new WireWorker.Resumer() {
                    public void resume() {
                        updateButtonStates();
                    }
                });
                visibleWorker.start();
            }

        });
    }

    /**
     * Recomputes enabled states and counts from the current data. Select needs a table selection,
     * or in multi-select stepping mode a non-empty selected list. Mark All needs multi-select and
     * rows, and Find Next needs rows plus a previous search. "<" and "<<" follow the list's row
     * count, and ">" and ">>" follow the selected list's row count.
     */
    private void updateButtonStates() {
        boolean selectActionEnabled = listTable.getSelectedRowCount() > 0;
        if (multiSelect && stepping) {
            selectActionEnabled = selectedTable.getRowCount() > 0;
        }
        boolean markActionEnabled = multiSelect && listDataSet.getRowCount() > 0;

        boolean findActionEnabled = listDataSet.getRowCount() > 0;
        boolean findNextActionEnabled = findActionEnabled &&
                                        (findRow != null);

        selectAction.setEnabled(selectActionEnabled);
        markAllAction.setEnabled(markActionEnabled);
        findAction.setEnabled(findActionEnabled);
        findNextAction.setEnabled(findNextActionEnabled);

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

        listCountLabel.setText(listDataSet.rowCount() + "");
        selectedCountLabel.setText(selectedDataSet.rowCount() + "");
    }

    /**
     * Resolves the owner: a Dialog or Frame is used directly, otherwise the parent chain is walked
     * to the first Dialog or Frame, and with none found the dialog has no owner. Every field is
     * set before setVisible, because for a modal dialog that call blocks until dispose, and only
     * then is result returned.
     */
    public static RecordSet select(Component owner, String personnelType,
                                   ConditionTree conditionTree,
                                   boolean multiSelect, boolean autoRefresh) {
        SysPersonnelSelectDialog dialog;
        if (owner instanceof Dialog) {
            dialog = new SysPersonnelSelectDialog((Dialog) owner);
        } else if (owner instanceof Frame) {
            dialog = new SysPersonnelSelectDialog((Frame) owner);
        } else {
            Container container = owner.getParent();
            while ((container != null) &&
                   !(container instanceof Dialog) &&
                   !(container instanceof Frame)) {
                container = container.getParent();
            }
            if (container != null) {
                if (container instanceof Dialog) {
                    dialog = new SysPersonnelSelectDialog((Dialog) container);
                } else {
                    dialog = new SysPersonnelSelectDialog((Frame) container);
                }
            } else {
                dialog = new SysPersonnelSelectDialog();
            }
        }
        dialog.personnelType = personnelType;
        dialog.setLocationRelativeTo(owner);
        // The caller's tree is copied by a marshal round trip into the dialog's own tree object,
        // and the startup hook appends its status condition to that copy.
        if (conditionTree != null) {
            dialog.conditionTree.unmarshal(conditionTree.marshal());
        }
        dialog.multiSelect = multiSelect;
        if (multiSelect) {
            dialog.listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        } else {
            dialog.listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }
        dialog.steppingCheckBox.setVisible(multiSelect);
        // doClick both ticks the box and runs SteppingAction, so stepping mode and its panel
        // layout are active before the dialog is shown.
        if (multiSelect && BoolStr.getBoolean(
                SysParameterHelper.getValue(
                        "PERSONNEL_STEPPING_SELECT_BY_DEFAULT"))) {
            dialog.steppingCheckBox.requestFocus();
            dialog.steppingCheckBox.doClick();
        }
        dialog.result = null;
        dialog.autoRefresh = autoRefresh;
        dialog.parentComponent = owner;
        dialog.setVisible(true);
        return dialog.result;
    }

    /**
     * Same as the full form with no personnel type, so the list comes from the general
     * SysPersonnel call.
     */
    public static RecordSet select(Component owner,
                                   ConditionTree conditionTree,
                                   boolean multiSelect, boolean autoRefresh) {
        return select(owner, null, conditionTree, multiSelect, autoRefresh);
    }

    //Method for setting the properties of the components.
    private void buildComponents() throws Exception {
        // The list columns take their settings from the SYS_PRSNL column models; the ID and status
        // columns are hidden but still travel into the result records.
        listDataSet = new StorageDataSet();

        // The listener is added before open, so the shield conditions apply to every row loaded
        // later.
        listDataSet.addRowFilterListener(new ListDataSetRowFilterListener());

        Column column0 = new Column();
        column0.setModel("SYS_PRSNL.PRSNL_ID");
        column0.setVisible(0);

        Column column1 = new Column();
        column1.setModel("SYS_PRSNL.PRSNL_CODE");

        Column column2 = new Column();
        column2.setModel("SYS_PRSNL.FULL_NAME");

        Column column3 = new Column();
        column3.setModel("SYS_PRSNL.OFFICE_NUM");
        Column column4 = new Column();
        column4.setModel("SYS_PRSNL.MOBILE_NUM");
        Column column8 = new Column();
        column8.setModel("SYS_PRSNL.PRSNL_STATUS");
        column8.setVisible(0);

        listDataSet.setColumns(new Column[] {
		        column0, column1, column2,
		        column3, column4,
		        column8
        });

        listDataSet.open();

        selectedDataSet = new StorageDataSet();
        // The selected list gets the same column structure as the list, which lets
        // moveSelectedRows copy rows in either direction with copyTo.
        selectedDataSet = listDataSet.cloneDataSetStructure();
        selectedDataSet.open();

        // Modality is what makes setVisible in select block until a row is chosen or the dialog is
        // closed.
        this.setModal(true);
        this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
                "SELECT_OF"),
                                      new Object[] {
                                      DataModel.getDefault().getCaption("SYS_PRSNL")}));

        selectedPanel = new JPanel();
        selectedPanel.setLayout(new BorderLayout());
        // Hidden until stepping is switched on; it sits west of the list, so "<" moves rows from
        // the list into it.
        selectedPanel.setVisible(false);
        selectedPanel.setBorder(new TitledBorder(null,
                DataModel.getDefault().getCaption(
                                                 "SELECTED_LIST"),
                TitledBorder.LEFT,
                TitledBorder.DEFAULT_POSITION,
                null, null));
        this.getContentPane().add(selectedPanel, BorderLayout.WEST);

        selectedContentPanel = new JPanel();
        selectedContentPanel.setLayout(new BorderLayout());
        selectedPanel.add(selectedContentPanel);

        selectedScrollPane = new TableScrollPane();
        selectedContentPanel.add(selectedScrollPane);

        selectedTable = new JdbTable();
        selectedTable.setName("selectedTable");
        selectedTable.setEditable(false);
        selectedTable.setDataSet(selectedDataSet);
        selectedScrollPane.setViewportView(selectedTable);
        // Sized in table row heights: 10 wide and 20 high, so a row height of 16 gives 160 by 320
        // pixels.
        selectedScrollPane.
                setPreferredSize(new Dimension(selectedTable.getRowHeight() *
                10,
                selectedTable.getRowHeight() *
                20));

        selectedStatusPanel = new JPanel();
        selectedContentPanel.add(selectedStatusPanel, BorderLayout.SOUTH);
        GridBagLayout gridBagLayoutSS = new GridBagLayout();
        gridBagLayoutSS.columnWidths = new int[] {
                                       5, 0, 0, 5};
        gridBagLayoutSS.rowHeights = new int[] {
                                     5, 0, 5};
        gridBagLayoutSS.columnWeights = new double[] {
		        1.0, 0.0, 0.0,
		        0.0
        };
        selectedStatusPanel.setLayout(gridBagLayoutSS);

        lineCountLabel = new JLabel();
        lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        selectedStatusPanel.add(lineCountLabel,
                                new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0),
                0, 0));

        selectedCountLabel = new JLabel();
        selectedCountLabel.setText("0");
        selectedStatusPanel.add(selectedCountLabel,
                                new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0),
                0, 0));

        moveButtonsPanel = new JPanel();
        GridBagLayout gridBagLayoutMB = new GridBagLayout();
        gridBagLayoutMB.rowHeights = new int[] {
                                     0, 5, 5, 5, 5, 5};
        gridBagLayoutMB.columnWidths = new int[] {
                                       5, 0, 5};
        moveButtonsPanel.setLayout(gridBagLayoutMB);
        selectedPanel.add(moveButtonsPanel, BorderLayout.EAST);

        // "<" moves the highlighted list rows into the selected list, "<<" moves all of them, and
        // ">" and ">>" move rows back.
        moveLeftButton = new JButton();
        moveLeftButton.setAction(moveLeftAction);
        moveButtonsPanel.add(moveLeftButton,
                             new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0),
                0, 0));

        moveAllLeftButton = new JButton();
        moveAllLeftButton.setAction(moveAllLeftAction);
        moveButtonsPanel.add(moveAllLeftButton,
                             new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0),
                0, 0));

        moveRightButton = new JButton();
        moveRightButton.setAction(moveRightAction);
        moveButtonsPanel.add(moveRightButton,
                             new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0),
                0, 0));

        moveAllRightButton = new JButton();
        moveAllRightButton.setAction(moveAllRightAction);
        moveButtonsPanel.add(moveAllRightButton,
                             new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0),
                0, 0));

        centerPanel = new JPanel();
        centerPanel.setLayout(new BorderLayout());
        this.getContentPane().add(centerPanel, BorderLayout.CENTER);

        filterPanel = new DataSetFilterPanel();
        filterPanel.setBorder(new TitledBorder(null,
                DataModel.
                getDefault().getCaption(
                                        "FILTER_CONDITIONS"),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION,
                null, null));
        filterPanel.setName("filterPanel");
        centerPanel.add(filterPanel, BorderLayout.PAGE_START);

        listPanel = new JPanel();
        listPanel.setBorder(new TitledBorder(null,
                DataModel.
                getDefault().getCaption(
                                        "LIST"),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION,
                null, null));
        listPanel.setLayout(new BorderLayout());
        centerPanel.add(listPanel, BorderLayout.CENTER);

        listScrollPane = new TableScrollPane();
        listPanel.add(listScrollPane, BorderLayout.CENTER);

        listTable = new JdbTable();
        listTable.setName("listTable");
        listTable.setEditable(false);
        listTable.setDataSet(listDataSet);
        listTable.addMouseListener(new ListTableMouseListener());
        // The list is sized at 22 row heights wide and 20 high, wider than the selected list's 10.
        listScrollPane.setPreferredSize(new Dimension(listTable.getRowHeight() *
                22, listTable.getRowHeight() * 20));
        listScrollPane.setViewportView(listTable);

        listButtonsPanel = new JPanel();
        listPanel.add(listButtonsPanel, BorderLayout.SOUTH);
        GridBagLayout gridBagLayoutList = new GridBagLayout();
        gridBagLayoutList.columnWidths = new int[] {
                                         5, 0, 0,
                                         5, 0, 0, 5};
        gridBagLayoutList.rowHeights = new int[] {
                                       5, 0, 5};
        listButtonsPanel.setLayout(gridBagLayoutList);

        maxRowsPanel = new JPanel();
        maxRowsPanel.setLayout(new BorderLayout());
        // This empty panel has the only horizontal weight in the row, so it absorbs extra width
        // and keeps the row count at the right.
        listButtonsPanel.add(maxRowsPanel,
                             new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0),
                0, 0));

        maxRowsLabel = new JLabel();
        maxRowsLabel.setText(DataModel.getDefault().getLabel("MAX_ROWS"));
        listButtonsPanel.add(maxRowsLabel,
                             new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0),
                0, 0));

        maxRowsSpinner = new JSpinner();
        listButtonsPanel.add(maxRowsSpinner,
                             new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0),
                0, 0));

        rowCountLabel = new JLabel();
        rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        listButtonsPanel.add(rowCountLabel,
                             new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0),
                0, 0));

        listCountLabel = new JLabel();
        listCountLabel.setText("0");
        listButtonsPanel.add(listCountLabel,
                             new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0),
                0, 0));

        actionButtonsPanel = new JPanel();
        GridBagLayout gridBagLayoutAction = new GridBagLayout();
        gridBagLayoutAction.columnWidths = new int[] {
                                           5, 0, 5};
        gridBagLayoutAction.rowHeights = new int[] {
                                         5, 0, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        actionButtonsPanel.setLayout(gridBagLayoutAction);
        this.getContentPane().add(actionButtonsPanel, BorderLayout.EAST);

        selectButton = new JButton();
        selectButton.setAction(selectAction);
        actionButtonsPanel.add(selectButton,
                               new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0),
                0, 0));

        cancelButton = new JButton();
        cancelButton.setAction(cancelAction);
        actionButtonsPanel.add(cancelButton,
                               new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0),
                0, 0));

        // The text is set after setAction because SteppingAction has no name, and setAction would
        // otherwise leave the box without a label.
        steppingCheckBox = new JCheckBox();
        steppingCheckBox.setAction(steppingAction);
		steppingCheckBox.setText(DataModel.getDefault().getCaption("STEPPING"));
        actionButtonsPanel.add(steppingCheckBox,
                               new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0),
                0, 0));

        spacerPanel = new JPanel();
        // The vertical weight pushes Mark All, Find and Find Next to the bottom, while Select,
        // Cancel and the stepping box stay at the top.
        actionButtonsPanel.add(spacerPanel,
                               new GridBagConstraints(1, 5, 1, 1, 0.0, 1.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0),
                0, 0));

        markAllButton = new JButton();
        markAllButton.setAction(markAllAction);
        actionButtonsPanel.add(markAllButton,
                               new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0),
                0, 0));

        findButton = new JButton();
        findButton.setAction(findAction);
        actionButtonsPanel.add(findButton,
                               new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0),
                0, 0));

        findNextButton = new JButton();
        findNextButton.setAction(findNextAction);
        actionButtonsPanel.add(findNextButton,
                               new GridBagConstraints(1, 10, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0),
                0, 0));

        // Holds no component of its own here; the startup code passes it to
        // visibleWorker.attachDesktop.
        southPanel = new JPanel();
        southPanel.setLayout(new BorderLayout());
        this.getContentPane().add(southPanel, BorderLayout.SOUTH);

        // Unlike filterPanel, whose tree is sent to the server, these conditions only hide rows
        // that are already loaded.
        shieldPanel = new DataSetFilterPanel();
        shieldPanel.setName("shieldPanel");
        shieldPanel.setBorder(new TitledBorder(null,
                DataModel.
                getDefault().getCaption(
                                        "SHIELD_CONDITIONS"),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION,
                null, null));
        centerPanel.add(shieldPanel, BorderLayout.PAGE_END);
    }

    /**
     * Closes without setting result, so select returns the null it set before showing the dialog.
     */
    private class CancelAction
            extends AbstractAction {

        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
        }

        public void actionPerformed(ActionEvent e) {
            SysPersonnelSelectDialog.this.dispose();
        }

    }

    private class FindAction
            extends AbstractAction {

        FindAction() {
            super(DataModel.getDefault().getCaption("SEARCH"), null);
        }

        /**
         * The find dialog answers with a column name and a value; they become a one-column lookup
         * row that is kept in findRow for Find Next. A cancelled search clears findRow, which
         * disables Find Next.
         */
        public void actionPerformed(ActionEvent e) {
            String[] rep = new SysPersonnelFindDialog(SysPersonnelSelectDialog.
                    this).find();
            if (rep != null) {
                findRow = new DataRow(listDataSet, rep[0]);
                findRow.setString(rep[0], rep[1]);
                listDataSet.locate(findRow, 41);
            } else {
                findRow = null;
            }
            updateButtonStates();
        }

    }

    private class FindNextAction
            extends AbstractAction {

        FindNextAction() {
            super(DataModel.getDefault().getCaption("NEXT"), null);
        }

        /**
         * Searches again with the row from the last Find; the action is enabled only while findRow
         * is set.
         */
        public void actionPerformed(ActionEvent e) {
            listDataSet.locate(findRow, 11);
        }

    }

    private class ListDataSetRowFilterListener implements RowFilterListener {

        /**
         * Keeps a loaded row only when it matches the shield conditions; rows are checked as they
         * load and again whenever the shield listener calls refilter.
         */
        public void filterRow(ReadRow readRow, RowFilterResponse response) {
            if (shieldPanel.match(readRow)) {
                response.add();
            } else {
                response.ignore();
            }
        }

    }

    private class ListTableMouseListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            // Outside stepping, a double-click acts like pressing an enabled Select. In stepping
            // mode it moves the highlighted rows into the selected list and then sets the buttons
            // directly: "<" and "<<" now depend on whether any list rows are still highlighted.
            if (!stepping) {
                if (e.getClickCount() >= 2 && selectButton.isEnabled()) {
                    selectButton.doClick();
                }
            } else {
                if (e.getClickCount() >= 2 && moveLeftButton.isEnabled()) {
                    moveSelectedRows(listTable, selectedDataSet);
                    listCountLabel.setText(listDataSet.rowCount()
                                           + "");
                    selectedCountLabel.setText(selectedDataSet.
                                               rowCount()
                                               + "");
                    selectButton.setEnabled(selectedDataSet.getRowCount() > 0);
                    moveLeftButton.setEnabled(listTable.getSelectedRows().length
                            > 0);
                    moveAllLeftButton.setEnabled(listTable.getSelectedRows().
                            length
                            > 0);
                    moveRightButton.setEnabled(selectedDataSet.
                                               getRowCount()
                                               > 0);
                    moveAllRightButton.setEnabled(
                            selectedDataSet.getRowCount() > 0);
                }
            }
        }

    }

    private class MarkAllAction
            extends AbstractAction {

        MarkAllAction() {
            super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
        }

        /**
         * Highlights every visible list row; the action is enabled only in multi-select mode, so
         * in single selection it stays unused.
         */
        public void actionPerformed(ActionEvent e) {
            listTable.selectAll();
        }

    }

    private class MoveAllLeftAction extends AbstractAction {

        MoveAllLeftAction() {
            super("<<", null);
        }

        public void actionPerformed(ActionEvent e) {
            // It acts only when fired from its own button; the same action reached from any other
            // source does nothing.
            if (e.getSource().equals(moveAllLeftButton)) {
                // After the move, "<" and "<<" are reset by the list highlight, which is now
                // empty, rather than by the list's row count.
                moveAllRows(listTable, selectedDataSet);
                listCountLabel.setText(listDataSet.rowCount()
                                       + "");
                selectedCountLabel.setText(selectedDataSet.rowCount()
                                           + "");
                selectButton.setEnabled(selectedDataSet.getRowCount() > 0);
                moveLeftButton.setEnabled(listTable.getSelectedRows().length > 0);
                moveAllLeftButton.setEnabled(listTable.getSelectedRows().length
                        > 0);
                moveRightButton.setEnabled(selectedDataSet.getRowCount() > 0);
                moveAllRightButton.setEnabled(
                        selectedDataSet.getRowCount() > 0);
            }
        }

    }

    private class MoveAllRightAction extends AbstractAction {

        MoveAllRightAction() {
            super(">>", null);
        }

        public void actionPerformed(ActionEvent e) {
            if (e.getSource().equals(moveAllRightButton)) {
                // Returns every row of the selected list to the list; a row whose PRSNL_CODE is
                // already in the list is dropped rather than duplicated.
                moveAllRows(selectedTable, listDataSet);
                listCountLabel.setText(listDataSet.rowCount()
                                       + "");
                selectedCountLabel.setText(selectedDataSet.rowCount()
                                           + "");
                selectButton.setEnabled(selectedDataSet.getRowCount() > 0);
                moveLeftButton.setEnabled(listTable.getSelectedRows().length > 0);
                moveAllLeftButton.setEnabled(listTable.getSelectedRows().length
                        > 0);
                moveRightButton.setEnabled(selectedDataSet.getRowCount() > 0);
                moveAllRightButton.setEnabled(
                        selectedDataSet.getRowCount() > 0);
            }
        }

    }

    private class MoveLeftAction extends AbstractAction {

        MoveLeftAction() {
            super("<", null);
        }

        public void actionPerformed(ActionEvent e) {
            if (e.getSource().equals(moveLeftButton)) {
                // Moves only the highlighted list rows; with nothing highlighted, moveSelectedRows
                // returns at once and only the button states are reset.
                moveSelectedRows(listTable, selectedDataSet);
                listCountLabel.setText(listDataSet.rowCount()
                                       + "");
                selectedCountLabel.setText(selectedDataSet.rowCount()
                                           + "");
                selectButton.setEnabled(selectedDataSet.getRowCount() > 0);
                moveLeftButton.setEnabled(listTable.getSelectedRows().length > 0);
                moveAllLeftButton.setEnabled(listTable.getSelectedRows().length
                        > 0);
                moveRightButton.setEnabled(
                        selectedDataSet.getRowCount() > 0);
                moveAllRightButton.setEnabled(
                        selectedDataSet.getRowCount() > 0);
            }
        }

    }

    private class MoveRightAction extends AbstractAction {
        MoveRightAction() {
            super(">", null);
        }

        public void actionPerformed(ActionEvent e) {
            if (e.getSource().equals(moveRightButton)) {
                // Moves the highlighted rows of the selected list back to the main list under the
                // same duplicate rule by PRSNL_CODE.
                moveSelectedRows(selectedTable, listDataSet);
                listCountLabel.setText(listDataSet.rowCount()
                                       + "");
                selectedCountLabel.setText(selectedDataSet.rowCount()
                                           + "");
                selectButton.setEnabled(selectedDataSet.getRowCount() > 0);
                moveLeftButton.setEnabled(
                        listTable.getSelectedRows().length > 0);
                moveAllLeftButton.setEnabled(listTable.getSelectedRows().length
                        > 0);
                moveRightButton.setEnabled(
                        selectedDataSet.getRowCount() > 0);
                moveAllRightButton.setEnabled(
                        selectedDataSet.getRowCount() > 0);
            }
        }

    }

    private class RefreshAction
            extends AbstractAction {

        RefreshAction() {
            super(DataModel.getDefault().getCaption("REFRESH"), null);
        }

        /**
         * Empties the list, then builds the request parameters: the bound tree, the filter panel's
         * current tree and the spinner's row limit. A refresh requested while the worker is busy
         * starts no new call.
         */
        public void actionPerformed(ActionEvent e) {
            listDataSet.empty();

            HashMap parameters = new HashMap();
            parameters.put("bound", conditionTree);
            parameters.put("filter", filterPanel.buildFilterTree());
            parameters.put("maxRows", maxRowsSpinner.getValue());

            if (!visibleWorker.isIdle()) {
                return;
            }

            class ListWorker implements WireWorker.Worker {
                private Object param;

                public ListWorker(Object param) {
                    this.param = param;
                }

                /**
                 * The output holder starts with an empty TransientRecordSet, which the remote call
                 * fills. A false return is turned into a RemoteException that carries the server's
                 * error text.
                 */
                public Object work() throws Throwable {
                    VariantHolder output = new VariantHolder();
                    output.value = new TransientRecordSet();
                    VariantHolder errorEncap = new VariantHolder();
					if (personnelType == null || personnelType.length() == 0) {
						if (!((SysPersonnel) new RMIProxy(
								Consumer.getDefaultConsumer().
                                                     getSession()).newStub(SysPersonnel.class)).
								list(param, output, errorEncap)) {
							throw new RemoteException((String) errorEncap.value);
						}
					} else {
						if (!((SysPersonnelOfType) new RMIProxy(
								Consumer.getDefaultConsumer().
								getSession()).newStub(SysPersonnelOfType.class)).
								list(personnelType, param, output, errorEncap)) {
							throw new RemoteException((String) errorEncap.value);
						}
					}
                    return output.value;
                }
            }

            visibleWorker.setWorker(new ListWorker(parameters));

            WireWorker.Hook listHook = new WireWorker.Hook() {
                public void hook(Object data) {
                    // The hook clears itself first, so later runs of the shared worker do not
                    // reload the list with their results.
                    visibleWorker.setHook(null);

                    DataSetHelper.loadFromRecordSet(listDataSet,
                            (RecordSet) data, true, null);

                    if (!listDataSet.isEmpty()) {
                        listDataSet.first();
                    }

                    // If the loaded records bring more columns than the cloned selected list has,
                    // its metadata is rebuilt from the record format, so stepping copies keep
                    // every column.
                    if (selectedDataSet.getColumnCount() < listDataSet.getColumnCount()) {
                        DataSetHelper.loadMetaFromRecordFormat(
                                selectedDataSet, ((RecordSet) data).getFormat());
                        selectedDataSet.open();
                    }

                    updateButtonStates();
                }
            };

            visibleWorker.setHook(listHook);

            visibleWorker.start();
        }

    }

    private class SelectAction extends AbstractAction {

        SelectAction() {
            super(DataModel.getDefault().getCaption("SELECT"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // In stepping mode every row of the selected list is returned: selectAll highlights
            // them all and the loop copies each one. Outside stepping only the highlighted list
            // rows are returned, and with none highlighted nothing happens.
            if (stepping) {
                if (selectedDataSet.rowCount() < 0) {
                    return;
                }
                // Both branches derive the record format from the source data set's metadata, so
                // the records carry every column, hidden ones included.
                RecordFormat format = new RecordFormat("@");
                DataSetHelper.saveMetaToRecordFormat(selectedDataSet, format);
                result = new RecordSet(format);
                result.setTrace(false);

                DataRow row = new DataRow(selectedDataSet);
                selectedTable.selectAll();
                for (int select : selectedTable.getSelectedRows()) {
                    selectedTable.getDataSet().getDataRow(select, row);
                    Record record = new Record(format);
                    DataSetHelper.saveRowToRecord(row, record);
                    result.append(record);
                }
            } else {
                if (listTable.getSelectedRow() < 0) {
                    return;
                }
                RecordFormat format = new RecordFormat("@");
                DataSetHelper.saveMetaToRecordFormat(listDataSet, format);
                result = new RecordSet(format);
                result.setTrace(false);

                DataRow row = new DataRow(listDataSet);
                for (int select : listTable.getSelectedRows()) {
                    listTable.getDataSet().getDataRow(select, row);
                    Record record = new Record(format);
                    DataSetHelper.saveRowToRecord(row, record);
                    result.append(record);
                }
            }

            // dispose ends the modal wait in select, which then returns the RecordSet just built.
            dispose();
        }

    }

    private class SteppingAction extends AbstractAction {
        SteppingAction() {
        }

        /**
         * Turning stepping on shows the selected list, hides Mark All and the find buttons, and
         * enables Select only when the selected list has rows. Turning it off restores the buttons
         * and enables Select from the list highlight. pack and recentring follow, because the
         * selected panel changes the dialog width.
         */
        public void actionPerformed(ActionEvent e) {
            if (steppingCheckBox.isSelected()) {
                if (selectedTable.getRowCount() > 0) {
                    selectButton.setEnabled(true);
                } else {
                    selectButton.setEnabled(false);
                }
                stepping = true;
                markAllButton.setVisible(false);
                findButton.setVisible(false);
                findNextButton.setVisible(false);
                selectedPanel.setVisible(true);
            } else {
                stepping = false;
                selectedPanel.setVisible(false);
                markAllButton.setVisible(true);
                findButton.setVisible(true);
                findNextButton.setVisible(true);
                selectButton.setEnabled(listTable.getSelectedRows().length > 0);
            }
            SysPersonnelSelectDialog.this.pack();
            setLocationRelativeTo(parentComponent);
        }

    }

}
