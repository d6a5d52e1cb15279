/*
 * Shows a modal dialog that fetches SYS_OTA rows from the server and returns the rows the user
 * picks as a RecordSet. The static select method builds the dialog under the caller's window,
 * copies in the search condition and chooses single or multiple selection, then blocks in
 * setVisible until the dialog is disposed. When the window opens, a background worker loads three
 * code sets that supply the description columns, and then either runs a refresh or just updates
 * the button states. Refresh sends the condition to the remote SysOtaApply list call and loads the
 * rows into the table. Select copies the chosen rows into result before disposing; cancel and
 * window close leave it null.
 */
package com.jalratro.workbench.security.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.security.intf.SysOtaApply;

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
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Keeps one instance of each action, so the same Action object drives its button, its hot key and
 * its enabled state.
 */
public class SysOtaApplySelectDialog extends JDialog {

    private RefreshAction refreshAction = new RefreshAction();
    private MarkAllAction markAllAction = new MarkAllAction();
    private SelectAction selectAction = new SelectAction();
    private CancelAction cancelAction = new CancelAction();
    /**
     * Code sets for type, reason and status, filled by applyCodeSets; the description columns look
     * up their text here and stay blank until these are loaded.
     */
    private StorageDataSet typeDataSet;
    private StorageDataSet reasonDataSet;
    private StorageDataSet statusDataSet;
    /**
     * Read-only backing store for the table; refresh empties and refills it, and SelectAction
     * copies rows out of it.
     */
    private StorageDataSet listDataSet;
    private JPanel listPanel;
    private JdbTable table;
    private TableScrollPane scrollPane;
    private JPanel westPanel;
    private JPanel buttonPanel;
    private JPanel spacerPanel;
    private JButton refreshButton;
    private JButton markAllButton;
    private JButton selectButton;
    private JButton cancelButton;
    /**
     * Runs both the code-set load and each refresh; its hook is replaced for every job, and
     * refresh is ignored while it is busy.
     */
    private VisibleWireWorker worker = new VisibleWireWorker();
    /**
     * Search condition sent as the "bound" parameter on every refresh; select replaces its
     * contents before the dialog is shown.
     */
    private ConditionTree condition = new ConditionTree();
    /**
     * Reset to null by select before showing; only SelectAction assigns it, so cancel or closing
     * the window returns null.
     */
    private RecordSet result = null;
    /**
     * Set from the asObject argument of select; mark-all can be enabled only when this is true.
     */
    private boolean multiSelect = false;
    /**
     * Read in windowOpened, so select must set it before setVisible(true) for it to take effect.
     */
    private boolean autoRefresh = false;

    public SysOtaApplySelectDialog() {
        initialize();
    }

    public SysOtaApplySelectDialog(Dialog owner) {
        super(owner);
        initialize();
    }

    public SysOtaApplySelectDialog(Frame owner) {
        super(owner);
        initialize();
    }

    /**
     * Shared by all three constructors: builds the components, sizes the dialog, binds hot keys
     * and help, and schedules the code-set load for when the window first opens.
     */
    private void initialize() {
        setBounds(0, 0, 600, 400);

        // A failure here is only printed; the key-binding code below then uses table, which would
        // still be null.
        try {
            createComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Packing resizes the dialog to its preferred size, replacing the 600x400 size set above.
        pack();

        /**
         * Register hot-keys and help key
         */
        String hotKeys = SysParameterHelper.getValue("DEFAULT_HOT_KEYS"); //$NON-NLS-1$
        // Maps an action key to its keystroke text. The parameter is read as "KEY=stroke" pairs
        // split on ';', for example "SL=F5;ES=ESC" gives SL to F5 and ES to ESC. A later entry
        // with the same key overwrites an earlier one.
        HashMap hotKeyMap = new HashMap();

        if (hotKeys.length() > 0) {
            for (String hotKey : hotKeys.split(";")) { //$NON-NLS-1$
                // Skips empty entries, entries with no '=', and entries that end in '=' (no stroke
                // text), so substring below always has a non-empty value.
                if ((hotKey.length() == 0) || (hotKey.indexOf('=') < 0) ||
                        (hotKey.indexOf('=') == hotKey.length() - 1)) {
                    continue;
                }

                int pos = hotKey.indexOf('=');

                hotKeyMap.put(hotKey.substring(0, pos), hotKey.substring(pos + 1));
            }
        }

        // The three arrays are parallel: keys[i] names the binding, defaultKeys[i] is its fallback
        // stroke and actions[i] is the action it triggers.
        String[] keys = {"SL", "ES", "RF", "MA"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        String[] defaultKeys = {"F9", "ESC", "CTRL+R", "CTRL+A"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        Action[] actions = {
            selectAction, cancelAction, refreshAction, markAllAction
        };
        // Each stroke is bound in both the content pane's and the table's ancestor maps, so it
        // works wherever focus sits inside the dialog, and the table's own binding for that stroke
        // is not used ahead of it.
        InputMap dialogInputMap = ((JComponent) getContentPane()).getInputMap(
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap dialogActionMap = ((JComponent) getContentPane()).getActionMap();
        InputMap tableInputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap tableActionMap = table.getActionMap();

        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            String hotKey = (String) hotKeyMap.get(key);
            KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(hotKey);

            // A null keystroke falls back to the default only when the parameter has no entry for
            // this key; an entry whose text yields no keystroke leaves the action with no hot key.
            if (keyStroke == null) {
                if (hotKey != null) {
                    continue;
                }

                keyStroke = KeyStrokeHelper.buildKeyStroke(defaultKeys[i]);
            }

            dialogInputMap.put(keyStroke, key);
            tableInputMap.put(keyStroke, key);

            dialogActionMap.put(key, actions[i]);
            tableActionMap.put(key, actions[i]);
        }

        // Registers the help key on the root pane, using the class name as the help identifier.
        HelpManager.getDefault().registerHelpKey(getRootPane(), getClass().getName());

        // Attach to desktop after opened
        addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent e) {
                    // Runs after the window is visible, so the worker's desktop attachment uses
                    // the dialog's final title and its panels are already laid out.
                    worker.attachDesktop(getTitle(), 3,
                            westPanel, new Component[] { buttonPanel });

                    /**
                     * Load code sets
                     */
                    worker.setWorker(new WireWorker.Worker() {
                            // Runs on the worker rather than the event thread, so the remote
                            // code-set fetch does not freeze the dialog.
                            public Object work() throws Throwable {
                                return loadCodeSets();
                            }
                        });
                    worker.setHook(new WireWorker.Hook() {
                            public void hook(Object result) {
                                // Clears itself first, so a later job on the same worker does not
                                // run this hook again.
                                worker.setHook(null);
                                applyCodeSets(result);

                                // The refresh is queued with invokeLater so that it starts after
                                // this hook has returned; RefreshAction returns at once while the
                                // worker is not idle.
                                if (autoRefresh) {
                                    SwingUtilities.invokeLater(new Runnable() {
                                            public void run() {
                                                refreshAction.actionPerformed(new ActionEvent(
                                                        refreshAction, 0,
                                                        (String) refreshAction.getValue(
                                                                Action.ACTION_COMMAND_KEY)));
                                            }
                                        });
                                } else {
                                    // Without an automatic refresh the list stays empty, so this
                                    // leaves select and mark-all disabled until the user
                                    // refreshes.
                                    updateActionStates();
                                }
                            }
                        });
                    worker.start();
                }
            });
    }

    /**
     * Order matters: applyCodeSets reads index 0 as type, 1 as reason and 2 as status.
     */
    private Object loadCodeSets() throws Exception {
        RecordSet[] recordSets = new RecordSet[3];

        recordSets[0] = SysCodeHelper.getRecordSet("OTA_TYPE"); //$NON-NLS-1$
        recordSets[1] = SysCodeHelper.getRecordSet("OTA_RSN"); //$NON-NLS-1$
        recordSets[2] = SysCodeHelper.getRecordSet("OTA_STATUS"); //$NON-NLS-1$

        return recordSets;
    }

    /**
     * Expects the three-element array from loadCodeSets, in that order; it fills the pick-list
     * sources of the description columns.
     */
    private void applyCodeSets(Object result) {
        RecordSet[] recordSets = (RecordSet[]) result;

        DataSetHelper.loadFromRecordSet(typeDataSet, recordSets[0]);
        DataSetHelper.loadFromRecordSet(reasonDataSet, recordSets[1]);
        DataSetHelper.loadFromRecordSet(statusDataSet, recordSets[2]);
    }

    /**
     * Called after the code sets load and after each refresh. Select needs at least one selected
     * row; mark-all needs multi-select mode and a non-empty list, so in single-select mode it
     * stays disabled even when rows are present.
     */
    private void updateActionStates() {
        boolean tableSelectionSelected = (table.getSelectedRowCount() > 0);
        boolean emptyListed = (multiSelect && (listDataSet.getRowCount() > 0));

        selectAction.setEnabled(tableSelectionSelected);
        markAllAction.setEnabled(emptyListed);
    }

    /**
     * When caller is null, then NullPointerException will be thrown,
     * else locate SysOtaApplySelectDialog related to caller.
     *
     * @return RecordSet or null if user canceled
     */
    public static RecordSet select(Component caller, HashMap<String, Object> params, ConditionTree condition,
        boolean asObject, boolean autoRefresh) {
        // Finds an owner window for the dialog: the caller itself if it is a Dialog or Frame,
        // otherwise its nearest Dialog or Frame ancestor, otherwise no owner.
        SysOtaApplySelectDialog dialog = null;

        if (caller instanceof Dialog) {
            dialog = new SysOtaApplySelectDialog((Dialog) caller);
        } else if (caller instanceof Frame) {
            dialog = new SysOtaApplySelectDialog((Frame) caller);
        } else {
            // A null caller fails both instanceof tests and reaches this call, which throws the
            // NullPointerException described above.
            Container parent = caller.getParent();

            while ((parent != null) &&
                    ((parent instanceof Dialog) == false) &&
                    ((parent instanceof Frame) == false)) {
                parent = parent.getParent();
            }

            if (parent != null) {
                if (parent instanceof Dialog) {
                    dialog = new SysOtaApplySelectDialog((Dialog) parent);
                } else {
                    dialog = new SysOtaApplySelectDialog((Frame) parent);
                }
            } else {
                dialog = new SysOtaApplySelectDialog();
            }
        }

        dialog.setLocationRelativeTo(caller);

        if (condition != null) {
            // Loads the caller's tree into the dialog's own condition field through marshal and
            // unmarshal, so the dialog keeps its own ConditionTree instance. A null condition
            // leaves the field as an empty new tree.
            dialog.condition.unmarshal(condition.marshal());
        }

        // asObject turns on multi-select, table multiple-interval selection and the mark-all
        // button together; the dialog is packed again because the button's visibility changes the
        // layout.
        dialog.multiSelect = asObject;
        dialog.table.setSelectionMode((asObject) ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                                                 : ListSelectionModel.SINGLE_SELECTION);
        dialog.markAllButton.setVisible(asObject);
        dialog.pack();

        dialog.result = null;
        dialog.autoRefresh = autoRefresh;
        // The dialog is modal, so this call blocks until SelectAction or CancelAction disposes it
        // or the user closes the window.
        dialog.setVisible(true);

        return dialog.result;
    }

    /**
     * Builds the data sets and the layout. The column order set on listDataSet is also the field
     * order of each record that SelectAction returns.
     */
    private void createComponents() throws Exception {
        typeDataSet = new StorageDataSet();
        reasonDataSet = new StorageDataSet();
        statusDataSet = new StorageDataSet();

        listDataSet = new StorageDataSet();
        // Read-only, so the table cannot edit the rows that are returned.
        listDataSet.setReadOnly(true);

        Column column0 = new Column();
        column0.setModel("SYS_OTA.OTA_ID"); //$NON-NLS-1$

        // Columns hidden with setVisible(0) are not shown in the table, but they still go into the
        // returned records.
        Column column1 = new Column();
        column1.setModel("SYS_OTA.APVR_ID"); //$NON-NLS-1$
        column1.setVisible(0);

        Column column2 = new Column();
        column2.setModel("APVR.APVR_NUM"); //$NON-NLS-1$

        Column column3 = new Column();
        column3.setModel("APVR.APVR_NAME"); //$NON-NLS-1$

        Column column4 = new Column();
        column4.setModel("SYS_OTA.OWNER_ID"); //$NON-NLS-1$
        column4.setVisible(0);

        Column column5 = new Column();
        column5.setModel("SYS_OTA.OTA_TYPE"); //$NON-NLS-1$
        column5.setVisible(0);

        // Description column for the hidden OTA_TYPE code: the row's OTA_TYPE value is matched to
        // CODE in typeDataSet and that row's DESCRIPTION is shown. The reason and status
        // description columns below follow the same pattern with their own code sets.
        Column column6 = new Column();
        column6.setModel("SYS_CODE_DESC.OTA_TYPE_DESC"); //$NON-NLS-1$
        column6.setCalcType(3);
        column6.setPickList(new PickListDescriptor(typeDataSet,
                new String[] {"CODE"}, //$NON-NLS-1$
                new String[] {"DESCRIPTION"}, new String[] { "OTA_TYPE" }, //$NON-NLS-1$ //$NON-NLS-2$
                "DESCRIPTION", true)); //$NON-NLS-1$

        Column column7 = new Column();
        column7.setModel("SYS_OTA.OTA_RSN"); //$NON-NLS-1$
        column7.setVisible(0);

        Column column8 = new Column();
        column8.setModel("SYS_CODE_DESC.OTA_RSN_DESC"); //$NON-NLS-1$
        column8.setCalcType(3);
        column8.setPickList(new PickListDescriptor(reasonDataSet,
                new String[] {"CODE"}, //$NON-NLS-1$
                new String[] {"DESCRIPTION"}, new String[] { "OTA_RSN" }, //$NON-NLS-1$ //$NON-NLS-2$
                "DESCRIPTION", true)); //$NON-NLS-1$

        Column column9 = new Column();
        column9.setModel("SYS_OTA.DESCRIPTION"); //$NON-NLS-1$

        Column column10 = new Column();
        column10.setModel("SYS_OTA.OTA_UNIT_ID"); //$NON-NLS-1$
        column10.setVisible(0);

        Column column11 = new Column();
        column11.setModel("OTA_UNIT.OTA_UNIT_NUM"); //$NON-NLS-1$

        Column column12 = new Column();
        column12.setModel("OTA_UNIT.OTA_UNIT_NAME"); //$NON-NLS-1$

        Column column13 = new Column();
        column13.setModel("SYS_OTA.APP_TIME"); //$NON-NLS-1$

        Column column14 = new Column();
        column14.setModel("SYS_OTA.APV_TIME"); //$NON-NLS-1$

        Column column15 = new Column();
        column15.setModel("SYS_OTA.EXPD_TIME"); //$NON-NLS-1$

        Column column16 = new Column();
        column16.setModel("SYS_OTA.OTA_STATUS"); //$NON-NLS-1$
        column16.setVisible(0);

        Column column17 = new Column();
        column17.setModel("SYS_CODE_DESC.OTA_STATUS_DESC"); //$NON-NLS-1$
        column17.setCalcType(3);
        column17.setPickList(new PickListDescriptor(statusDataSet,
                new String[] {"CODE"}, //$NON-NLS-1$
                new String[] {"DESCRIPTION"}, new String[] { "OTA_STATUS" }, //$NON-NLS-1$ //$NON-NLS-2$
                "DESCRIPTION", true)); //$NON-NLS-1$

        listDataSet.setColumns(new Column[] {
                column0, column1, column2, column3, column4, column5, column6, column7, column8,
                column9, column10, column11, column12, column13, column14, column15, column16,
                column17
            });
        // Opened here, before any data arrives, so that the table can bind to it and refresh can
        // empty and reload it.
        listDataSet.open();

        setTitle(MessageFormat.format(DataModel.getDefault().getCaption("SELECT_OF"),
                DataModel.getDefault().getCaption("SYS_OTA"))); //$NON-NLS-1$ //$NON-NLS-2$
        // Modal mode is what makes setVisible in select wait for the user's choice.
        setModal(true);

        listPanel = new JPanel();
        getContentPane().add(listPanel, BorderLayout.CENTER);

        TitledBorder tBorder = new TitledBorder(null,
                DataModel.getDefault().getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION, //$NON-NLS-1$
                TitledBorder.DEFAULT_POSITION, null, null);
        listPanel.setBorder(tBorder);
        listPanel.setLayout(new BorderLayout());

        scrollPane = new TableScrollPane();
        listPanel.add(scrollPane, BorderLayout.CENTER);

        table = new JdbTable();
        table.setName("listTable"); //$NON-NLS-1$
        table.addMouseListener(new ListTableMouseListener());
        table.setEditable(false);
        table.setDataSet(listDataSet);
        // Size is given in row heights, about 25 rows wide and 6 tall; with a 16-pixel row this is
        // 400 by 96 pixels, and it drives the size that pack computes.
        scrollPane.setPreferredSize(new Dimension(table.getRowHeight() * 25,
                table.getRowHeight() * 6));
        scrollPane.setViewportView(table);

        JPanel browseButtonPanel = new JPanel();
        browseButtonPanel.setLayout(new BorderLayout());
        getContentPane().add(browseButtonPanel, BorderLayout.SOUTH);

        westPanel = new JPanel();
        browseButtonPanel.add(westPanel, BorderLayout.WEST);
        westPanel.setLayout(new BorderLayout());

        buttonPanel = new JPanel();

        GridBagLayout gridBagLayout1 = new GridBagLayout();
        // The zero-width columns 1, 3, 5 and 7 hold the buttons, with 5-pixel gaps between and
        // around them; the 5-pixel rows above and below give vertical margins.
        gridBagLayout1.columnWidths = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5 };
        gridBagLayout1.rowHeights = new int[] { 5, 0, 5 };
        // Only column 4, the spacer, takes extra width, so refresh and mark-all stay on the left
        // and select and cancel are pushed to the right.
        gridBagLayout1.columnWeights = new double[] {
                0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0
            };
        buttonPanel.setLayout(gridBagLayout1);
        browseButtonPanel.add(buttonPanel, BorderLayout.CENTER);

        refreshButton = new JButton();
        refreshButton.setAction(refreshAction);
        buttonPanel.add(refreshButton,
            new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        markAllButton = new JButton();
        markAllButton.setAction(markAllAction);
        buttonPanel.add(markAllButton,
            new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        spacerPanel = new JPanel();
        buttonPanel.add(spacerPanel,
            new GridBagConstraints(4, 1, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        selectButton = new JButton();
        selectButton.setAction(selectAction);
        buttonPanel.add(selectButton,
            new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        cancelButton = new JButton();
        cancelButton.setAction(cancelAction);
        buttonPanel.add(cancelButton,
            new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Reloads the list from the server using the current condition.
     */
    private class RefreshAction extends AbstractAction {
        RefreshAction() {
            super(DataModel.getDefault().getCaption("REFRESH"), null); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            // Drops the request while another job runs, so two fetches cannot overlap or replace
            // each other's hooks.
            if (worker.isIdle() == false) {
                return;
            }

            // The list is cleared at once, so it shows empty while the fetch runs.
            listDataSet.empty();

            HashMap searchParams = new HashMap();

            searchParams.put("bound", condition); //$NON-NLS-1$

            // Runs on the worker thread, calling the remote list through an RMI stub for the
            // default consumer session.
            class ListWorker implements WireWorker.Worker {
                private Object params;

                public ListWorker(Object params) {
                    this.params = params;
                }

                public Object work() throws Throwable {
                    VariantHolder records = new VariantHolder();
                    // The records holder is given an empty TransientRecordSet before the call, and
                    // work returns whatever value the call leaves in the holder.
                    records.value = new TransientRecordSet();

                    VariantHolder hints = new VariantHolder();

                    if (((SysOtaApply) (new RMIProxy(
                                Consumer.getDefaultConsumer().getSession())).newStub(SysOtaApply.class)).list(
                            params, records, hints) == false) {
                        // When list returns false, the hints holder's value becomes the exception
                        // message.
                        throw new Exception((String) hints.value);
                    }

                    return records.value;
                }
            }

            worker.setWorker(new ListWorker(searchParams));

            class ListHook implements WireWorker.Hook {
                public void hook(Object result) {
                    // Clears itself for the same reason as the code-set hook, then loads the rows
                    // on the hook's call.
                    worker.setHook(null);
                    DataSetHelper.loadFromRecordSet(listDataSet, (RecordSet) result, true,
                        null);

                    // Moves to the first row only when rows came back; with an empty list there is
                    // no row to move to.
                    if (listDataSet.isEmpty() == false) {
                        listDataSet.first();
                    }

                    updateActionStates();
                }
            }

            worker.setHook(new ListHook());
            worker.start();
        }
    }

    /**
     * Selects every row in the table; it is enabled only in multi-select mode.
     */
    private class MarkAllAction extends AbstractAction {
        MarkAllAction() {
            super(DataModel.getDefault().getCaption("SELECT_ALL"), null); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            table.selectAll();
        }
    }

    /**
     * Copies the selected rows into result and closes the dialog, which ends the setVisible call
     * in select.
     */
    private class SelectAction extends AbstractAction {
        SelectAction() {
            super(DataModel.getDefault().getCaption("SELECT"), null); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            // With no selected row, the dialog stays open and result keeps its current value.
            if (table.getSelectedRow() < 0) {
                return;
            }

            // The record format takes its fields from listDataSet's metadata, so every record
            // holds all 18 columns, hidden ones included.
            RecordFormat rf = new RecordFormat("@"); //$NON-NLS-1$
            DataSetHelper.saveMetaToRecordFormat(listDataSet, rf);
            result = new RecordSet(rf);
            result.setTrace(false);

            DataRow dataRow = new DataRow(listDataSet);
            // One record is appended for each selected index, in the order getSelectedRows returns
            // them. One DataRow is reused, since each getDataRow call overwrites its values.
            int[] rows = table.getSelectedRows();

            for (int row : rows) {
                // The table's row index is used directly as the data set row index.
                table.getDataSet().getDataRow(row, dataRow);

                Record record = new Record(rf);
                DataSetHelper.saveRowToRecord(dataRow, record);
                result.append(record);
            }

            // result is set before dispose, so select reads the finished RecordSet after
            // setVisible returns.
            dispose();
        }
    }

    /**
     * Disposes without touching result, so select returns null.
     */
    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            dispose();
        }
    }

    /**
     * Lets a double-click on the table act as the select button.
     */
    private class ListTableMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // Checks the button's enabled state, so a double-click follows the same rule as the
            // button and does nothing while select is disabled.
            if ((e.getClickCount() >= 2) && selectButton.isEnabled()) {
                selectButton.doClick();
            }
        }
    }
}
