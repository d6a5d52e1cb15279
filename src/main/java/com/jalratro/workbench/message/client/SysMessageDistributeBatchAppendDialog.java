/*
 * A modal dialog that lets a user pick message-template rows and returns them as a RecordSet
 * stamped with a chosen user number, listened unit number and optional expiry date. select builds
 * the dialog on the nearest Dialog or Frame owner, blocks in setVisible until AppendAction or
 * CancelAction disposes it, then returns the result field. When the window first opens, the shared
 * wireWorker loads every template into userList. Choosing a user, by the find button or by typing
 * a number and leaving the field, sets userId and runs RefreshAction, which loads that user's role
 * templates into roleList and then calls refreshList. refreshList copies userList or roleList,
 * depending on the radio buttons, into dataSet, which backs the table, so no rows appear until a
 * user is resolved.
 */
package com.jalratro.workbench.message.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysPersonnelHelper;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.message.intf.SysMessageTemplate;
import com.jalratro.workbench.monitor.client.SysUnitCheckpointDialog;
import com.jalratro.workbench.security.intf.SysRoleMessageTemplet;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * 消息派发 批量加入对话框
 * 
 */
public class SysMessageDistributeBatchAppendDialog extends JDialog {
    private JPanel userPanel;

    private JLabel userNumLabel;

    private JPanel userNumPanel;

    /**
     * Typed user number. Each keystroke clears the resolved user, and leaving the field looks the
     * number up. After the first load its document is replaced so input follows the SUBR_NUM
     * column's case and precision, and its text is copied into every returned record.
     */
    private JTextField userNumField;

    private JButton userNumButton;

    private JLabel userNameLabel;

    /**
     * Read-only. Its non-empty text is one half of the condition that enables append, so clearing
     * it is how the key listener marks the user as unresolved.
     */
    private JTextField userNameField;

    private JPanel spacerPanel;

    private ButtonGroup modeGroup;

    /**
     * When selected, the table shows all templates from userList; otherwise it shows the resolved
     * user's role templates from roleList.
     */
    private JRadioButton allRadio;

    private JRadioButton byObjectRadio;

    private JPanel listPanel;

    private TableScrollPane tableScrollPane;

    /**
     * Shows dataSet. select sets single or multiple-interval selection before the dialog is shown,
     * and AppendAction returns one record per selected row.
     */
    private JdbTable availableTable;

    private JPanel unitPanel;

    private JLabel unitNumLabel;

    private JPanel unitNumPanel;

    /**
     * Listened unit number. Its text is written into LSND_UNIT_NUM of every returned record, even
     * when empty, and leaving the field looks it up.
     */
    private JTextField unitNumField;

    private JButton unitNumButton;

    private JLabel unitNameLabel;

    private JTextField unitNameField;

    private JLabel expdDateLabel;

    /**
     * Optional expiry. Only a chosen date overwrites EXPD_DATE in the returned records.
     */
    private JDatePicker expdDatePicker;

    private JPanel bottomPanel;

    private JPanel buttonCenterPanel;

    private JPanel buttonPanel;

    private JButton appendButton;

    private JButton cancelButton;

    /**
     * Client-side table data with the ten columns defined in initComponents. refreshList reloads
     * it and the user-number key listener empties it.
     */
    private StorageDataSet dataSet;

    /**
     * The wire worker for remote calls.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();

    /**
     * Whether the list data still needs to be loaded when the dialog opens.
     */
    private boolean needsLoad = true;

    /**
     * The result recordSet.
     */
    private RecordSet result;
    /**
     * User id
     */
    private BigDecimal userId = null;

    /**
     * List of all message templates
     */
    private RecordSet userList = null;
    /**
     * List of message templates by the user's roles
     */
    private RecordSet roleList = null;

    // Store all action instance
    private AppendAction appendAction = new AppendAction();

    /**
     * Bound to the ES command and the Cancel button. Disposing without setting result makes select
     * return null.
     */
    private CancelAction cancelAction = new CancelAction();

    /**
     * Invoked directly by both user lookups once userId is set, rather than from a button.
     */
    private RefreshAction refreshAction = new RefreshAction();

    /**
     * Shows the dialog and returns the appended records, or null if
     * cancelled.
     * 
     * @param parentComponent
     * @param multiSelect
     * @return
     */
    public static RecordSet select(Component parentComponent,
            boolean multiSelect) {
        // Owner for the new dialog: the parent itself if it is a Dialog or Frame, else the nearest
        // such ancestor, else none.
        SysMessageDistributeBatchAppendDialog dialog;

        if (parentComponent instanceof Dialog) {
            dialog = new SysMessageDistributeBatchAppendDialog(
                    (Dialog) parentComponent);
        } else if (parentComponent instanceof Frame) {
            dialog = new SysMessageDistributeBatchAppendDialog(
                    (Frame) parentComponent);
        } else {
            // The empty-bodied loop climbs getParent until it reaches a Dialog or Frame or runs
            // out, leaving parent null when no window ancestor exists.
            Container parent;
            for (parent = parentComponent.getParent(); parent != null
                    && (!(parent instanceof Dialog) && !(parent instanceof Frame)); parent = parent
                    .getParent())
                ;

            if (parent != null) {
                if (parent instanceof Dialog) {
                    dialog = new SysMessageDistributeBatchAppendDialog(
                            (Dialog) parent);
                } else {
                    dialog = new SysMessageDistributeBatchAppendDialog(
                            (Frame) parent);
                }
            } else {
                // With no window ancestor the dialog is built without an owner.
                dialog = new SysMessageDistributeBatchAppendDialog();
            }
        }

        // pack in init has already sized the dialog, so centring on the caller here uses the final
        // size.
        dialog.setLocationRelativeTo(parentComponent);
        // multiSelect decides how many rows AppendAction can return: any number of intervals, or
        // exactly one.
        if (multiSelect) {
            dialog.availableTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        } else {
            dialog.availableTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }
        // Reset so that closing or cancelling yields null.
        dialog.result = null;
        // The dialog is modal (set in initComponents), so this blocks until AppendAction or
        // CancelAction disposes it, and only then is result read.
        dialog.setVisible(true);

        return dialog.result;
    }

    /**
     * Ownerless variant, used by select when no window ancestor exists.
     */
    public SysMessageDistributeBatchAppendDialog() {
        super();
        this.init();
    }

    public SysMessageDistributeBatchAppendDialog(Frame parent) {
        super(parent);
        this.init();
    }

    public SysMessageDistributeBatchAppendDialog(Dialog parent) {
        super(parent);
        this.init();
    }

    /**
     * Shared by all three constructors. It builds the components, binds the append and cancel keys
     * and the help key, and registers the first-open data load.
     */
    private void init() {
        // pack below replaces this 700x550 size with the preferred size of the content; only the
        // origin remains until select repositions the dialog.
        setBounds(0, 0, 700, 550);

        // A failure while building components is printed and construction continues.
        try {
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.pack();

        // The parameter is a semicolon-separated list of COMMAND=stroke pairs that can override
        // the default keys for the commands used below.
        String DEFAULT_HOT_KEYS_VALUE = SysParameterHelper
                .getValue("DEFAULT_HOT_KEYS");

        Map defaultHotKeys = new HashMap();

        // An empty parameter leaves the map empty, so both commands fall back to their default
        // keys.
        if (DEFAULT_HOT_KEYS_VALUE.length() > 0) {
            String[] defaultHotKeyStrings = DEFAULT_HOT_KEYS_VALUE.split(";");

            for (String defaultHotKeyString : defaultHotKeyStrings) {

                // Skips entries that are empty, have no '=', or whose first '=' is the last
                // character. Example: "SL=F9;ES=;X" keeps only SL mapped to "F9"; "ES=" and "X"
                // are dropped.
                if (defaultHotKeyString.length() == 0
                        || defaultHotKeyString.indexOf('=') < 0
                        || defaultHotKeyString.indexOf('=') == defaultHotKeyString
                                .length() - 1) {
                    continue;
                }

                // Splits at the first '=', so "A=B=C" maps "A" to "B=C".
                int splitIndex = defaultHotKeyString.indexOf('=');

                defaultHotKeys.put(
                        defaultHotKeyString.substring(0, splitIndex),
                        defaultHotKeyString.substring(splitIndex + 1));
            }
        }

        // Parallel arrays: index 0 ties command SL to appendAction with fallback F9, and index 1
        // ties ES to cancelAction with fallback ESC.
        String[] interestedActionCommandKeys = new String[] { "SL", "ES" };

        String[] fallbackInputs = new String[] { "F9", "ESC" };

        Action[] interestedActions = new Action[] { this.appendAction,
                this.cancelAction };

        // Bindings made with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT fire while focus is anywhere
        // inside the content pane.
        InputMap inputMap = ((JComponent) getContentPane()).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        ActionMap actionMap = ((JComponent) getContentPane()).getActionMap();

        for (int i = 0; i < interestedActionCommandKeys.length; i++) {
            String actionCommandKey = interestedActionCommandKeys[i];

            String defaultHotKey = (String) defaultHotKeys.get(actionCommandKey);

            KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(defaultHotKey);

            // A configured value that yields no stroke leaves that action with no key at all; the
            // fallback key applies only when the command is absent from the parameter.
            if (keyStroke == null) {

                if (defaultHotKey != null) {
                    continue;
                }

                keyStroke = KeyStrokeHelper.buildKeyStroke(fallbackInputs[i]);
            }

            // The command string is both the input-map value and the action-map key, so the two
            // entries must match.
            inputMap.put(keyStroke, actionCommandKey);

            actionMap.put(actionCommandKey, interestedActions[i]);
        }

        // Registers the help key on the root pane under this class's name.
        HelpManager.getDefault().registerHelpKey(
                ((JDialog) this).getRootPane(), this.getClass().getName());

        // Loads all templates when the window opens. needsLoad is cleared only by the success hook
        // below, so later opens skip the load only after one has succeeded.
        this.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                if (!SysMessageDistributeBatchAppendDialog.this.needsLoad) {
                    return;
                }

                // The single shared wireWorker gets its worker, hook, corrector and resumer before
                // start is called.
                SysMessageDistributeBatchAppendDialog.this.wireWorker
                        .setWorker(new WireWorker.Worker() {
                            public Object work() throws Throwable {

                                // Out-parameters for the remote call: result starts as an empty
                                // TransientRecordSet, and error receives a message when list
                                // returns false.
                                VariantHolder result = new VariantHolder();
                                result.value = new TransientRecordSet();
                                VariantHolder error = new VariantHolder();

                                // list is called with a null argument, and a false return becomes
                                // a RemoteException carrying the message from error.
                                if (!((SysMessageTemplate) new RMIProxy(
                                        Consumer.getDefaultConsumer()
                                                .getSession())
                                        .newStub(SysMessageTemplate.class)).list(
                                        null, result, error)) {
                                    throw new RemoteException(
                                            (String) error.value);
                                }

                                // userList is kept without filling the table here; refreshList
                                // shows it later, in "all" mode and once a user is known.
                                SysMessageDistributeBatchAppendDialog.this.userList = (RecordSet) result.value;
                                return SysMessageDistributeBatchAppendDialog.this.userList;
                            }
                        });

                SysMessageDistributeBatchAppendDialog.this.wireWorker
                        .setHook(new WireWorker.Hook() {
                            // Runs on success. Clearing hook, corrector and resumer first keeps
                            // them from running again when RefreshAction reuses this same worker.
                            public void hook(Object result) {
                                SysMessageDistributeBatchAppendDialog.this.wireWorker
                                        .setHook(null);
                                SysMessageDistributeBatchAppendDialog.this.wireWorker
                                        .setCorrector(null);
                                SysMessageDistributeBatchAppendDialog.this.wireWorker
                                        .setResumer(null);

                                // Replacing the documents gives both number fields the case and
                                // length rules of their dataSet columns; any text already typed
                                // into them goes away with the old document.
                                SysMessageDistributeBatchAppendDialog.this.userNumField
                                        .setDocument(new DBPlainDocument(
                                                SysMessageDistributeBatchAppendDialog.this.dataSet
                                                        .getColumn("SUBR_NUM")
                                                        .getCharacterCase(),
                                                SysMessageDistributeBatchAppendDialog.this.dataSet
                                                        .getColumn("SUBR_NUM")
                                                        .getPrecision()));

                                SysMessageDistributeBatchAppendDialog.this.unitNumField
                                        .setDocument(new DBPlainDocument(
                                                SysMessageDistributeBatchAppendDialog.this.dataSet
                                                        .getColumn(
                                                                "LSND_UNIT_NUM")
                                                        .getCharacterCase(),
                                                SysMessageDistributeBatchAppendDialog.this.dataSet
                                                        .getColumn(
                                                                "LSND_UNIT_NUM")
                                                        .getPrecision()));

                                // No user is known yet at this point, so this normally leaves
                                // append disabled.
                                SysMessageDistributeBatchAppendDialog.this
                                        .updateAppendEnabled();

                                SysMessageDistributeBatchAppendDialog.this.needsLoad = false;
                            }
                        });

                SysMessageDistributeBatchAppendDialog.this.wireWorker
                        .setCorrector(new WireWorker.Corrector() {
                            // On failure only the append state is refreshed, and needsLoad stays
                            // true.
                            public void correct(Throwable error) {
                                SysMessageDistributeBatchAppendDialog.this
                                        .updateAppendEnabled();
                            }
                        });

                SysMessageDistributeBatchAppendDialog.this.wireWorker
                        .setResumer(new WireWorker.Resumer() {
                            public void resume() {
                                SysMessageDistributeBatchAppendDialog.this
                                        .updateAppendEnabled();
                            }
                        });

                // The worker is shared with RefreshAction, whose isIdle check drops a refresh
                // requested while this load is still running.
                SysMessageDistributeBatchAppendDialog.this.wireWorker.start();
            }
        });
    }

    private void updateAppendEnabled() {
        // Append needs a displayed user name and at least one selected row. The name test comes
        // first and short-circuits: during initComponents the radio listener reaches here before
        // availableTable exists, and the empty name keeps the table from being read.
        boolean enabled = this.userNameField.getText().length() > 0
                && availableTable.getSelectedRowCount() > 0;

        this.appendAction.setEnabled(enabled);
    }

    /**
     * Refresh the available table.
     */
    private void refreshList() {
        // The mode picks the source: "all" uses every template in userList, the role option uses
        // roleList from the last RefreshAction.
        RecordSet source = this.allRadio.isSelected() ? this.userList
                : this.roleList;

        // Without a resolved user or a loaded source the table keeps its current rows and only the
        // append state is recomputed. For example, switching to the role option before any user is
        // chosen leaves the table as it was.
        if (this.userId != null && source != null) {
            // Emptying first keeps rows from an earlier load from staying next to the new ones.
            this.dataSet.empty();
            DataSetHelper.loadFromRecordSet(this.dataSet, source);

            // Moves to the first row only when there is one.
            if (!this.dataSet.isEmpty()) {
                this.dataSet.first();
            }
        }

        this.updateAppendEnabled();
    }

    /**
     * Builds the dataSet schema first, because the table and the open hook read its columns. It
     * then builds three panels: user selection at the top, the table with unit and expiry fields
     * in the centre, and the buttons at the bottom.
     */
    private void initComponents() throws Exception {
        // Initial the dataSet
        this.dataSet = new StorageDataSet();

        // The open hook reads the SUBR_NUM and LSND_UNIT_NUM columns, and AppendAction writes
        // fields of those names and EXPD_DATE into records built from this dataset's metadata, so
        // these columns must stay in the list below.
        Column SUBR_ID = new Column();
        SUBR_ID.setVisible(0);
        SUBR_ID.setModel("SYS_MSG_SUBS.SUBR_ID");

        Column SUBR_NUM = new Column();
        SUBR_NUM.setVisible(0);
        SUBR_NUM.setModel("SUBR.SUBR_NUM");

        Column SUBR_NAME = new Column();
        SUBR_NAME.setModel("SUBR.SUBR_NAME");
        SUBR_NAME.setVisible(0);

        Column MTP_ID = new Column();
        MTP_ID.setModel("SYS_MTP.MTP_ID");

        Column TITLE = new Column();
        TITLE.setModel("SYS_MTP.TITLE");

        Column MSG_FMT = new Column();
        MSG_FMT.setModel("SYS_MTP.MSG_FMT");

        Column LSND_UNIT_ID = new Column();
        LSND_UNIT_ID.setVisible(0);
        LSND_UNIT_ID.setModel("SYS_TODO_SUBS.LSND_UNIT_ID");

        Column LSND_UNIT_NUM = new Column();
        LSND_UNIT_NUM.setVisible(0);
        LSND_UNIT_NUM.setModel("LSND_UNIT.LSND_UNIT_NUM");

        // Only this column is marked non-editable; the table as a whole is also set read-only
        // further down.
        Column LSND_UNIT_NAME = new Column();
        LSND_UNIT_NAME.setModel("LSND_UNIT.LSND_UNIT_NAME");
        LSND_UNIT_NAME.setEditable(false);
        LSND_UNIT_NAME.setVisible(0);

        Column EXPD_DATE = new Column();
        EXPD_DATE.setModel("SYS_TODO_SUBS.EXPD_DATE");
        EXPD_DATE.setVisible(0);

        // Set setColumns
        this.dataSet.setColumns(new Column[] { SUBR_ID, SUBR_NUM, SUBR_NAME,
                MTP_ID, TITLE, MSG_FMT, LSND_UNIT_ID, LSND_UNIT_NUM,
                LSND_UNIT_NAME, EXPD_DATE });

        this.setName("sysMessageDistributeBatchAppendDialog");
        // Closing the window disposes it, which ends the modal wait in select with result still
        // null.
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
                "SELECT_OF"), DataModel.getDefault().getCaption("SYS_MSG")));
        this.setResizable(true);
        // Modality is what makes select block in setVisible until the dialog is disposed.
        this.setModal(true);

        this.userPanel = new JPanel();
        this.userPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
                .getCaption("SYS_USER"), TitledBorder.LEADING,
                TitledBorder.TOP, null, null));
        this.getContentPane().add(userPanel, BorderLayout.NORTH);

        // Columns 0, 3, 6 and 10 are fixed 5-pixel gaps. Columns 1-2 and 4-5 hold the number and
        // name, column 7 is a spacer sharing extra width with the two fields, and 8 and 9 hold the
        // radios. Row 1 is a 5-pixel bottom margin.
        GridBagLayout gbl_userPanel = new GridBagLayout();
        gbl_userPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 0,
                5 };
        gbl_userPanel.rowHeights = new int[] { 0, 5 };
        this.userPanel.setLayout(gbl_userPanel);

        this.userNumLabel = new JLabel();
        this.userNumLabel.setForeground(SystemColor.activeCaption);
        this.userNumLabel.setText(DataModel.getDefault().getLabel(
                "USER.USER_NUM"));
        this.userPanel.add(userNumLabel, new GridBagConstraints(1, 0, 1, 1,
                0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.userNumPanel = new JPanel();
        this.userNumPanel.setLayout(new BorderLayout());
        this.userPanel.add(userNumPanel, new GridBagConstraints(2, 0, 1, 1,
                1.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.userNumField = new JTextField();
        this.userNumField.addKeyListener(new UserNumFieldKeyListener());
        this.userNumField.addFocusListener(new UserNumFieldFocusListener());
        this.userNumField.setColumns(12);
        this.userNumPanel.add(userNumField, BorderLayout.CENTER);

        this.userNumButton = new JButton();
        this.userNumButton.addActionListener(new UserNumButtonActionListener());
        this.userNumButton.setMargin(new Insets(0, 0, 0, 0));
        this.userNumButton.setIcon(new ImageIcon(this.getClass()
                .getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/find.png")));
        this.userNumPanel.add(userNumButton, BorderLayout.EAST);

        this.userNameLabel = new JLabel();
        this.userNameLabel.setText(DataModel.getDefault().getLabel(
                "USER.USER_NAME"));
        this.userPanel.add(userNameLabel, new GridBagConstraints(4, 0, 1, 1,
                0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.userNameField = new JTextField();
        this.userNameField.setColumns(12);
        this.userNameField.setEditable(false);
        this.userPanel.add(userNameField, new GridBagConstraints(5, 0, 1, 1,
                1.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.spacerPanel = new JPanel();
        this.userPanel.add(spacerPanel, new GridBagConstraints(7, 0, 1, 1,
                1.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        this.modeGroup = new ButtonGroup();

        this.allRadio = new JRadioButton();
        // Only allRadio is listened to. The shared group deselects it whenever byObjectRadio is
        // chosen, so switching in either direction fires the listener.
        this.allRadio.addItemListener(new ModeItemChangeListener());
        this.allRadio.setText(DataModel.getDefault().getCaption("ALL"));
        // The listener is already attached, so this call runs refreshList during construction;
        // with no user it only reaches updateAppendEnabled.
        this.allRadio.setSelected(true);
        this.modeGroup.add(this.allRadio);
        this.userPanel.add(allRadio, new GridBagConstraints(8, 0, 1, 1, 0.0D,
                0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.byObjectRadio = new JRadioButton();
        this.byObjectRadio.setText(MessageFormat.format(DataModel.getDefault()
                .getCaption("BY_OBJECT"), DataModel.getDefault().getCaption(
                "SYS_ROLE")));
        this.modeGroup.add(this.byObjectRadio);
        this.userPanel.add(byObjectRadio, new GridBagConstraints(9, 0, 1, 1,
                0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.listPanel = new JPanel();
        this.listPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
                .getCaption("SELECTABLE_LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        this.getContentPane().add(listPanel, BorderLayout.CENTER);
        this.listPanel.setLayout(new BorderLayout());

        this.tableScrollPane = new TableScrollPane();
        this.listPanel.add(tableScrollPane, BorderLayout.CENTER);

        this.availableTable = new JdbTable();
        this.availableTable.setName("availableTable");
        this.availableTable.setDataSet(this.dataSet);
        this.availableTable.setEditable(false);
        // The preferred viewport is 20 row heights wide by 15 tall; with 16-pixel rows that is 320
        // by 240 pixels, which feeds the size pack chooses.
        this.tableScrollPane.setPreferredSize(new Dimension(this.availableTable
                .getRowHeight() * 20, this.availableTable.getRowHeight() * 15));
        this.tableScrollPane.setViewportView(this.availableTable);

        this.unitPanel = new JPanel();
        this.listPanel.add(unitPanel, BorderLayout.SOUTH);

        GridBagLayout gbl_unitPanel = new GridBagLayout();
        // Columns 0, 3 and 6 and rows 0, 2 and 4 are 5-pixel gaps, so content sits in row 1 (unit
        // number and name) and row 3 (expiry date).
        gbl_unitPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
        gbl_unitPanel.rowHeights = new int[] { 5, 0, 5, 0, 5 };
        this.unitPanel.setLayout(gbl_unitPanel);

        this.unitNumLabel = new JLabel();
        this.unitNumLabel.setText(DataModel.getDefault().getLabel(
                "LSND_UNIT.LSND_UNIT_NUM"));
        this.unitPanel.add(unitNumLabel, new GridBagConstraints(1, 1, 1, 1,
                0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.unitNumPanel = new JPanel();
        this.unitNumPanel.setLayout(new BorderLayout());
        this.unitPanel.add(unitNumPanel, new GridBagConstraints(2, 1, 1, 1,
                1.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.unitNumField = new JTextField();
        this.unitNumField.addKeyListener(new ListenedUnitNumFieldKeyListener());
        this.unitNumField
                .addFocusListener(new ListenedUnitNumFieldFocusListener());
        this.unitNumField.setColumns(12);
        this.unitNumPanel.add(unitNumField, BorderLayout.CENTER);

        this.unitNumButton = new JdbButton();
        this.unitNumButton
                .addActionListener(new ListenedUnitNumButtonActionListener());
        this.unitNumButton.setMargin(new Insets(0, 0, 0, 0));
        this.unitNumButton.setIcon(new ImageIcon(this.getClass()
                .getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/find.png")));
        this.unitNumPanel.add(unitNumButton, BorderLayout.EAST);

        this.unitNameLabel = new JLabel();
        this.unitNameLabel.setText(DataModel.getDefault().getLabel(
                "LSND_UNIT.LSND_UNIT_NAME"));
        this.unitPanel.add(unitNameLabel, new GridBagConstraints(4, 1, 1, 1,
                0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.unitNameField = new JTextField();
        this.unitNameField.setEditable(false);
        this.unitNameField.setColumns(12);
        this.unitPanel.add(unitNameField, new GridBagConstraints(5, 1, 1, 1,
                1.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.expdDateLabel = new JLabel();
        this.expdDateLabel.setText(DataModel.getDefault().getLabel(
                "SYS_MSG_SUBS.EXPD_DATE"));
        this.unitPanel.add(expdDateLabel, new GridBagConstraints(1, 3, 1, 1,
                0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.expdDatePicker = new JDatePicker();
        // A null start makes the expiry optional: AppendAction skips EXPD_DATE while the picker
        // stays empty.
        this.expdDatePicker.setDate(null);
        this.unitPanel.add(expdDatePicker, new GridBagConstraints(2, 3, 1, 1,
                0.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.bottomPanel = new JPanel();
        this.getContentPane().add(bottomPanel, BorderLayout.SOUTH);
        this.bottomPanel.setLayout(new BorderLayout());

        this.buttonCenterPanel = new JPanel();
        this.bottomPanel.add(buttonCenterPanel, BorderLayout.CENTER);
        this.buttonCenterPanel.setLayout(new BorderLayout());

        this.buttonPanel = new JPanel();
        this.bottomPanel.add(buttonPanel, BorderLayout.EAST);

        this.appendButton = new JButton();
        // setAction makes the button follow appendAction's enabled state, so updateAppendEnabled
        // controls it.
        this.appendButton.setAction(this.appendAction);
        this.buttonPanel.add(appendButton);

        this.cancelButton = new JButton();
        this.cancelButton.setAction(this.cancelAction);
        this.buttonPanel.add(cancelButton);
    }

    /**
     * Collects the selected rows into result and closes the dialog. It is bound to the SL key and
     * the append button.
     */
    private class AppendAction extends AbstractAction {
        AppendAction() {
            super(DataModel.getDefault().getCaption("APPEND"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Check if no row selected
            if (availableTable.getSelectedRow() < 0) {
                // Returning here leaves result untouched and the dialog open.
                return;
            }

            // Initial the result object
            RecordFormat format = new RecordFormat("@"); // Dynamic format
            // The format is rebuilt from the dataset metadata each time, so every dataset column
            // becomes a record field.
            DataSetHelper.saveMetaToRecordFormat(
                    SysMessageDistributeBatchAppendDialog.this.dataSet, format);
            // Assigns the dialog's result field, which select returns after dispose.
            result = new RecordSet(format);
            result.setTrace(false); // No tracking

            // One DataRow buffer is reused for every selected row; each getDataRow call overwrites
            // it before it is copied into a fresh Record.
            DataRow selectedRow = new DataRow(
                    SysMessageDistributeBatchAppendDialog.this.dataSet);

            // Store each selected record to result object
            for (int rowIndex : availableTable.getSelectedRows()) {
                // Table selection indices are used directly as dataset row numbers.
                SysMessageDistributeBatchAppendDialog.this.availableTable
                        .getDataSet().getDataRow(rowIndex, selectedRow);

                Record record = new Record(format);

                DataSetHelper.saveRowToRecord(selectedRow, record);

                // Set subscriber num and listened unit num
                record.getField("SUBR_NUM").setString(
                        userNumField.getText());

                // The field texts override the row values, even when empty. Example: with user
                // number "A01" and no unit typed, each record gets SUBR_NUM "A01" and
                // LSND_UNIT_NUM "".
                record.getField("LSND_UNIT_NUM").setString(
                        unitNumField.getText());

                // Without a picked date, the EXPD_DATE copied from the row is kept.
                if (expdDatePicker.getDate() != null) {
                    record.getField("EXPD_DATE").setDate(
                            expdDatePicker.getDate());
                }

                result.append(record);
            }

            // Disposing ends the modal setVisible in select, which then returns result.
            SysMessageDistributeBatchAppendDialog.this.dispose();
        }
    }

    /**
     * Closes without touching result, so select returns the null it set before showing the dialog.
     */
    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
        }

        public void actionPerformed(ActionEvent e) {
            SysMessageDistributeBatchAppendDialog.this.dispose();
        }
    }

    /**
     * Opens the unit chooser for the OWNER_ID in the consumer environment and copies the first
     * chosen unit's number and name into the fields.
     */
    private class ListenedUnitNumButtonActionListener implements
            ActionListener {
        public void actionPerformed(ActionEvent e) {

            BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
                    .getEnv("OWNER_ID");
            // On a null result both fields keep their values.
            RecordSet result = SysOwnerUnitSelectDialog.select(
                    SysMessageDistributeBatchAppendDialog.this, ownerId,
                    null, null, false, true);
            if (result != null) {
                // Setting text from code fires no keyTyped, so the name written next is not
                // cleared by the key listener.
                unitNumField.setText(result.getRecord(0).getField("UNIT_NUM")
                        .getString());
                unitNameField.setText(result.getRecord(0).getField("UNIT_NAME")
                        .getString());
            }
        }
    }

    /**
     * Resolves a typed unit number when focus leaves the field, replacing the text with the stored
     * UNIT_NUM and filling in the name.
     */
    private class ListenedUnitNumFieldFocusListener extends FocusAdapter {
        public void focusLost(FocusEvent e) {
            String unitNum = SysMessageDistributeBatchAppendDialog.this.unitNumField
                    .getText().trim();
            // Blank input skips the lookup, and the name stays as the key listener cleared it.
            if (unitNum == null || unitNum.length() == 0) {
                return;
            }

            // Set ownerId
            BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
                    .getEnv("OWNER_ID");

            // Create a current value holder object for the operation.
            VariantHolder currentHolder = new VariantHolder();
            // Out-parameters for SysUnitHelper.get, following the same contract as the template
            // load.
            currentHolder.value = new TransientRecordSet();

            // Create the error holder object.
            VariantHolder error = new VariantHolder();

            try {
                // A false return is turned into an exception, so the catch below is the single
                // error path for lookup failures and for errors while reading the result.
                if (!SysUnitHelper.get(ownerId, unitNum, null, true,
                        SysMessageDistributeBatchAppendDialog.this,
                        currentHolder, error)) {
                    throw new Exception((String) error.value);
                }

                RecordSet result = (RecordSet) currentHolder.value;

                // Only the first record of the result is used.
                unitNumField.setText(result.getRecord(0).getField("UNIT_NUM")
                        .getString());
                unitNameField.setText(result.getRecord(0).getField("UNIT_NAME")
                        .getString());
            } catch (Exception ex) {
                // Shows the error under the dialog's title, then sends focus back to the field.
                JOptionPane
                        .showMessageDialog(
                                SysMessageDistributeBatchAppendDialog.this,
                                ex.getMessage(),
                                SysMessageDistributeBatchAppendDialog.this
                                        .getTitle(), JOptionPane.ERROR_MESSAGE);

                // Deferred with invokeLater so the focus change already under way completes before
                // focus is pulled back.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (SysMessageDistributeBatchAppendDialog.this.unitNumField
                                .requestFocusInWindow()) {
                            return;
                        }
                    }
                });

            }
        }
    }

    /**
     * Any typed key clears the unit name, so a name shows only for a number that has been
     * resolved. Enter moves focus to the append button, which fires the focus-lost lookup.
     */
    private class ListenedUnitNumFieldKeyListener extends KeyAdapter {
        public void keyTyped(KeyEvent e) {
            unitNameField.setText("");
            // Enter arrives in keyTyped as the character '\n', whose value 10 equals VK_ENTER.
            if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                appendButton.requestFocusInWindow();
            }
        }
    }

    private class ModeItemChangeListener implements ItemListener {
        /**
         * Item events fire for both selection and deselection, and each one rebuilds the table
         * from the source of the current mode.
         */
        public void itemStateChanged(ItemEvent e) {
            SysMessageDistributeBatchAppendDialog.this.refreshList();
        }
    }

    /**
     * Refresh this dialog.
     */
    private class RefreshAction extends AbstractAction {
        RefreshAction() {
            super(DataModel.getDefault().getCaption("REFRESH"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(SMALL_ICON, new ImageIcon(SysUnitCheckpointDialog.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
            }

            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
        }

        /**
         * Loads the role templates for userId and OWNER_ID, then refreshes the table. A request
         * made while the shared worker is busy is dropped, not queued.
         */
        public void actionPerformed(ActionEvent e) {
            if (!SysMessageDistributeBatchAppendDialog.this.wireWorker.isIdle()) {
                return;
            }

            if (!SysMessageDistributeBatchAppendDialog.this.wireWorker.isIdle()) {
                return;
            }

            // Runs on the worker and stores the answer in roleList before returning it, so
            // refreshList can read it from the hook.
            class RoleListWorker implements WireWorker.Worker {

                /*
                 * (non-Javadoc)
                 * 
                 * @see com.jalratro.econnect.client.WireWorker.Worker#work()
                 */
                @Override
                public Object work() throws Throwable {

                    VariantHolder result = new VariantHolder();
                    result.value = new TransientRecordSet();
                    VariantHolder error = new VariantHolder();

                    SysRoleMessageTemplet zRoleMessageTemplet = (SysRoleMessageTemplet) new RMIProxy(
                            Consumer.getDefaultConsumer().getSession())
                            .newStub(SysRoleMessageTemplet.class);

                    BigDecimal ownerId = (BigDecimal) Consumer
                            .getDefaultConsumer().getEnv("OWNER_ID");

                    // The user and owner ids go to listByUser as a two-element argument array; a
                    // false return becomes a RemoteException with the message from error.
                    if (!zRoleMessageTemplet.listByUser(
                            new Object[] {
                                    SysMessageDistributeBatchAppendDialog.this.userId,
                                    ownerId }, result, error)) {
                        throw new RemoteException((String) error.value);
                    }
                    SysMessageDistributeBatchAppendDialog.this.roleList = (RecordSet) result.value;
                    return SysMessageDistributeBatchAppendDialog.this.roleList;
                }

            }

            SysMessageDistributeBatchAppendDialog.this.wireWorker
                    .setWorker(new RoleListWorker());

            // Clears itself from the shared worker and shows the list for the current mode. In
            // "all" mode that is still userList, so the new roleList appears only after switching
            // to the role option.
            class RoleListHook implements WireWorker.Hook {

                /*
                 * (non-Javadoc)
                 * 
                 * @see com.jalratro.econnect.client.WireWorker.Hook#hook(java.lang.Object)
                 */
                @Override
                public void hook(Object result) {

                    SysMessageDistributeBatchAppendDialog.this.wireWorker
                            .setHook(null);
                    SysMessageDistributeBatchAppendDialog.this.refreshList();
                }
            }

            SysMessageDistributeBatchAppendDialog.this.wireWorker
                    .setHook(new RoleListHook());

            SysMessageDistributeBatchAppendDialog.this.wireWorker.start();
        }
    }

    /**
     * Listener of UserNumButton.
     * 
     */
    private class UserNumButtonActionListener implements ActionListener {
        /**
         * Opens the personnel chooser with the "US" argument for the current owner, takes the
         * first chosen record's id, number and full name, and refreshes the role templates.
         */
        public void actionPerformed(ActionEvent e) {
            // Set ownerId
            BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
                    .getEnv("OWNER_ID");

            // Finally result
            RecordSet result;

            // If not null
            if ((result = SysOwnerPersonnelSelectDialog.select(
                    SysMessageDistributeBatchAppendDialog.this, ownerId,
                    "US", null, false, true)) != null) {
                // userId must be set before the refresh below, because both the role query and
                // refreshList read it.
                userId = result.getRecord(0).getField("PRSNL_ID").getNumber();
                userNumField.setText(result.getRecord(0).getField("PRSNL_NUM")
                        .getString());
                userNameField.setText(result.getRecord(0).getField("FULL_NAME")
                        .getString());

                // Calls the action directly; it does anything only if the shared worker is idle.
                refreshAction.actionPerformed(new ActionEvent(refreshAction, 0,
                        (String) refreshAction.getValue("ActionCommandKey")));
            }
        }
    }

    private class UserNumFieldFocusListener extends FocusAdapter {
        /**
         * Resolves a typed user number when focus leaves the field. On success it fills in the id,
         * number and name and refreshes as the button does; on failure it shows the error and
         * returns focus here.
         */
        public void focusLost(FocusEvent e) {
            String userNum = userNumField.getText().trim();
            // Blank input does no lookup and leaves userId as it is.
            if (userNum == null || userNum.length() == 0) {
                return;
            }

            // Set ownerId
            BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
                    .getEnv("OWNER_ID");

            // Create a current value holder object for the operation.
            VariantHolder currentHolder = new VariantHolder();
            currentHolder.value = new TransientRecordSet();

            // Create the error holder object.
            VariantHolder error = new VariantHolder();

            try {
                // Same out-parameter contract as the unit lookup: a false return carries its
                // message in error.
                if (!SysPersonnelHelper.get(ownerId, userNum, null,
                        true,
                        SysMessageDistributeBatchAppendDialog.this,
                        currentHolder, error)) {
                    throw new Exception((String) error.value);
                }

                RecordSet result = (RecordSet) currentHolder.value;

                // userId is set before the refresh, as in the button listener.
                userId = result.getRecord(0).getField("PRSNL_ID").getNumber();
                userNumField.setText(result.getRecord(0).getField("PRSNL_NUM")
                        .getString());
                userNameField.setText(result.getRecord(0).getField("FULL_NAME")
                        .getString());

                refreshAction.actionPerformed(new ActionEvent(refreshAction, 0,
                        (String) refreshAction.getValue("ActionCommandKey")));
            } catch (Exception ex) {
                JOptionPane
                        .showMessageDialog(
                                SysMessageDistributeBatchAppendDialog.this,
                                ex.getMessage(),
                                SysMessageDistributeBatchAppendDialog.this
                                        .getTitle(), JOptionPane.ERROR_MESSAGE);

                // Deferred refocus, done the same way as for the unit field.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (userNumField.requestFocusInWindow()) {
                            return;
                        }
                    }
                });

            }

        }
    }

    private class UserNumFieldKeyListener extends KeyAdapter {
        /**
         * Any typed key invalidates the resolved user: userId and the name are cleared and the
         * table is emptied, so templates for the previous user are not shown next to an edited
         * number. Enter moves focus to the unit field, which fires the focus-lost lookup for the
         * user number.
         */
        public void keyTyped(KeyEvent e) {
            userId = null;
            userNameField.setText("");
            dataSet.empty();
            if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                unitNumField.requestFocusInWindow();
            }
        }
    }
}
