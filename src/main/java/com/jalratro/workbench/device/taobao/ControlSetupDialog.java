/*
 * Shows a shop's code and name in a modal dialog and lets the user view, edit and store three sync
 * timestamps (product, stock, order), which the server keeps as one control string. execute finds
 * a Frame or JDialog ancestor and shows the dialog; opening the window runs loadShop, whose result
 * hook fills the shop fields and then clicks Refresh. Refresh fetches the control string, splits
 * it into the syncTimes map and fills the pickers. Any picker change marks the dialog modified;
 * Save writes the pickers back as a new string, and Cancel restores the pickers from syncTimes.
 * Every remote call goes through the single worker field: set a Worker, set a Hook, then start.
 */
package com.jalratro.workbench.device.taobao;

import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.crosslink.retail.external.intf.ExternalSystemControl;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.swing.JDateTimePicker;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.Beans;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;

public class ControlSetupDialog extends JDialog {
    private JPanel mainPanel;
    private JPanel contentPanel;
    private JToolBar toolBar;
    private JButton saveButton;
    private JButton refreshButton;
    private JButton closeButton;
    private JButton cancelButton;
    private JPanel infoPanel;
    private JPanel infoSpacerPanel;
    private JPanel contentSpacerPanel;
    private JTextField shopNameField;
    private JLabel shopNameLabel;
    private JTextField shopCodeField;
    private JLabel shopCodeLabel;
    private JDateTimePicker prodSyncPicker;
    private JLabel prodSyncLabel;
    private JDateTimePicker stockSyncPicker;
    private JLabel stockSyncLabel;
    private JPanel southPanel;

    /**
     * Shared by every remote call in the dialog. Each hook calls setHook(null) first, so its hook
     * does not stay attached for the next operation that reuses this worker.
     */
    private VisibleWireWorker worker = new VisibleWireWorker();
    /**
     * The same 14-character pattern both writes and parses the stored values, so a saved stamp
     * reads back to the second. A value in any other shape makes parse throw in Refresh and
     * Cancel, which then show the error message.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Supplied by the caller. arguments[0] is cast to String and arguments[1] to BigDecimal for
     * the control fetch and store, and arguments[1] is also the key of the shop lookup.
     */
    private Object[] arguments = null;
    /**
     * Last values read from or stored to the server, keyed LAST_PROD_SYNC_TIME, LAST_STK_SYNC_TIME
     * and LAST_ORDER_SYNC_TIME. Entries are overwritten but never removed, so a key absent from a
     * later fetched string keeps its earlier value.
     */
    private HashMap<String, String> syncTimes = new HashMap<String, String>();
    /**
     * Set by any picker change. Cleared after a refresh, a successful save or a cancel. Decides
     * which actions are enabled and whether closing prompts.
     */
    private boolean modified = false;
    /**
     * Stays true until the shop hook has run, so loadShop does nothing once the shop is loaded.
     */
    private boolean loadPending = true;

    private CloseAction closeAction = new CloseAction();
    private RefreshAction refreshAction = new RefreshAction();
    private SaveAction saveAction = new SaveAction();
    private CancelAction cancelAction = new CancelAction();
    private JLabel orderSyncLabel;
    private JDateTimePicker orderSyncPicker;
    
    /**
     * Resolved once at class load from the bundle named after this package plus ".Res"; it
     * supplies the three sync-time labels.
     */
    private static ResourceBundle resources = ResourceBundle.getBundle(ControlSetupDialog.class.getPackage().getName() + ".Res");

    /**
     * Entry point: climbs from owner to the nearest Frame or JDialog and uses it as the parent. If
     * no such ancestor exists, nothing is shown.
     */
    public static void execute(Component owner, Object[] arguments) {
        ControlSetupDialog controlSetupDialog = null;

        Component parent = owner;

        // Stops at the first Frame or JDialog in the parent chain; reaching null means there is no
        // window ancestor.
        while (parent != null && !(parent instanceof Frame) &&
                !(parent instanceof JDialog))
            parent = parent.getParent();

        if (parent != null) {
            if (parent instanceof Frame)
                controlSetupDialog = new ControlSetupDialog((Frame)parent,
                        arguments);
            else if (parent instanceof JDialog)
                controlSetupDialog = new ControlSetupDialog((Dialog)parent,
                        arguments);
        }

        // No window ancestor was found, so the call returns quietly without a dialog.
        if (controlSetupDialog == null)
            return;

        controlSetupDialog.setLocationRelativeTo(owner);

        // The dialog is modal (set in buildLayout), so this call blocks until the dialog is
        // disposed.
        controlSetupDialog.setVisible(true);
    }

    public ControlSetupDialog(Dialog parent, Object[] arguments) {
        super(parent);

        this.arguments = arguments;

        initialize();
    }

    public ControlSetupDialog(Frame parent, Object[] arguments) {
        super(parent);

        this.arguments = arguments;

        initialize();
    }

    /**
     * Each change of the flag goes straight to updateActionStates, so the toolbar buttons always
     * follow the current state.
     */
    private void setModified(boolean modified) {
        this.modified = modified;

        updateActionStates();
    }

    private boolean isModified() {
        return modified;
    }

    /**
     * Runs from both constructors after arguments is stored.
     */
    private void initialize() {
        try {
            buildLayout();
        }
        catch (Exception e) {
            // A layout failure is only printed; the dialog is still packed and attached to the
            // worker.
            e.printStackTrace();
        }

        this.pack();

        HelpManager.getDefault().registerHelpKey(this.getRootPane(),
                this.getClass().getName());

        // Must come after buildLayout, because it passes southPanel, toolBar and mainPanel, which
        // are null until then.
        this.worker.attachDesktop(this.getTitle(), 3,
                this.southPanel, new Component[] {this.toolBar, this.mainPanel});
    }

    /**
     * Used by both the Close button and the window's close box. Without unsaved edits it disposes
     * at once. With unsaved edits it asks whether to save first.
     */
    private void confirmClose() {
        if (isModified()) {
            switch (JOptionPane.showConfirmDialog(this,
                    DataModel.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"),
                    getTitle(), JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE)) {
            case JOptionPane.YES_OPTION:
                // The cleaner removes itself and disposes only if modified has been cleared, which
                // the save hook does. If the store never reaches its hook, the dialog stays open
                // with the edits intact.
                this.worker.setCleaner(new WireWorker.Cleaner() {
                    public void clean() {
                        ControlSetupDialog.this.worker.setCleaner(null);

                        if (!ControlSetupDialog.this.modified)
                            ControlSetupDialog.this.dispose();
                    }
                });
                // Goes through the action with a synthetic event, so Yes saves exactly as the Save
                // button does.
                saveAction.actionPerformed(new ActionEvent(saveAction, 0,
                        (String)saveAction.getValue(Action.ACTION_COMMAND_KEY)));
                break;

            case JOptionPane.NO_OPTION:
                // No discards the edits: the worker is interrupted and the dialog closes without
                // storing.
                this.worker.interrupt();

                ControlSetupDialog.this.dispose();
                break;

            // Dismissing the prompt without a choice is handled like Cancel: the edits stay.
            case JOptionPane.CANCEL_OPTION:
            default:
                break;
            }
        }
        else {
            this.worker.interrupt();

            ControlSetupDialog.this.dispose();
        }
    }

    /**
     * Fetches the shop record named by arguments[1] and then chains into Refresh through the hook.
     * The loadPending guard makes it a one-shot call.
     */
    private void loadShop() {
        if (!this.loadPending)
            return;

        this.worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                RecordSet[] shopRecordSets = new RecordSet[1];

                VariantHolder message = new VariantHolder();
                VariantHolder paraRecordSets = new VariantHolder();
                // The array has eight slots, but only the first is created before the call. After
                // the call the holder is read back as a RecordSet array, and only element 0 is
                // used.
                TransientRecordSet[] fetchParas = new TransientRecordSet[8];

                fetchParas[0] = new TransientRecordSet();
                paraRecordSets.value = fetchParas;

                // A false return from get becomes a RemoteException carrying the server's message
                // text.
                if (!((Shop)new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Shop.class)).get(arguments[1],
                    	paraRecordSets, message))
                    throw new RemoteException((String)message.value);

                shopRecordSets[0] = ((RecordSet[])paraRecordSets.value)[0];

                return shopRecordSets;
            }
        });

        this.worker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
                ControlSetupDialog.this.worker.setHook(null);

                // Reads fields from record 0 of the first returned set, so the lookup must yield
                // at least one record.
                ControlSetupDialog.this.shopCodeField.setText(((RecordSet[])result)[0]
                                                                             .getRecord(0).getField("SHOP_CODE").getString());

                ControlSetupDialog.this.shopNameField.setText(((RecordSet[])result)[0]
                                                                             .getRecord(0).getField("SHOP_NAME").getString());

                ControlSetupDialog.this.loadPending = false;

                // Clearing loadPending before the click marks the shop as loaded. The click then
                // runs RefreshAction to fetch the sync times.
                ControlSetupDialog.this.refreshButton.doClick();
            }
        });

        this.worker.start();
    }

    //{{{ Component initialization
    private void buildLayout() throws Exception {
        this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
                "CONFIGURER_OF"),
                DataModel.getDefault().getCaption("CONTROL_INFO")));
        this.setResizable(true);
        this.setModal(true);
        // The close box does nothing by itself; ThisDialogListener sends it through confirmClose,
        // so unsaved edits are prompted for.
        this.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new ThisDialogListener());

        toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
        this.getContentPane().add(this.toolBar, BorderLayout.NORTH);
        closeButton = new JButton();
        closeButton.setAction(this.closeAction);
        // Clearing the text leaves only the action's icon on the button; the caption still appears
        // as its tooltip through SHORT_DESCRIPTION.
        closeButton.setText("");
        this.toolBar.add(closeButton);
        this.toolBar.addSeparator();
        refreshButton = new JButton();
        refreshButton.setAction(this.refreshAction);
        refreshButton.setText("");
        this.toolBar.add(refreshButton);
        this.toolBar.addSeparator();
        saveButton = new JButton();
        saveButton.setAction(this.saveAction);
        saveButton.setText("");
        this.toolBar.add(saveButton);
        cancelButton = new JButton();
        cancelButton.setAction(this.cancelAction);
        cancelButton.setText("");
        this.toolBar.add(cancelButton);

        mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        this.getContentPane().add(mainPanel, BorderLayout.CENTER);

        infoPanel = new JPanel();
        GridBagLayout infoPanelLayout = new GridBagLayout();
        // The 5-pixel entries are gap columns and rows. Columns 0 and 3 separate the code pair
        // (1–2) from the name pair (4–5).
        infoPanelLayout.rowHeights = new int[] {0, 5};
        infoPanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0};
        infoPanel.setLayout(infoPanelLayout);
        infoPanel.setBorder(new TitledBorder(null,
                DataModel.getDefault().getCaption("INFO"), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        mainPanel.add(infoPanel, BorderLayout.NORTH);
        shopCodeLabel = new JLabel();
        shopCodeLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_CODE"));
        infoPanel.add(shopCodeLabel,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        shopCodeField = new JTextField();
        shopCodeField.setColumns(10);
        shopCodeField.setEditable(false);
        infoPanel.add(shopCodeField,
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        shopNameLabel = new JLabel();
        shopNameLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
        infoPanel.add(shopNameLabel,
                new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        shopNameField = new JTextField();
        shopNameField.setEditable(false);
        shopNameField.setColumns(20);
        infoPanel.add(shopNameField,
                new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        infoSpacerPanel = new JPanel();
        // With weightx 1.0, the spacer in column 6 takes the spare width, so the code and name
        // fields stay at their column sizes on the left.
        infoPanel.add(infoSpacerPanel,
                new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));

        contentPanel = new JPanel();
        contentPanel.setBorder(new TitledBorder(null,
                DataModel.getDefault().getCaption("CONTENT"),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        GridBagLayout contentPanelLayout = new GridBagLayout();
        contentPanelLayout.columnWidths = new int[] {5, 0, 0, 5};
        // The content rows alternate with 5-pixel gaps: the pickers sit in rows 0, 2 and 4, with
        // gaps in rows 1, 3 and 5.
        contentPanelLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
        contentPanel.setLayout(contentPanelLayout);
        mainPanel.add(contentPanel, BorderLayout.CENTER);
        prodSyncLabel = new JLabel();
        prodSyncLabel.setText(resources.getString("LAST_PROD_SYNC_TIME") + DataModel.getDefault().promptSymbol);
        contentPanel.add(prodSyncLabel,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        prodSyncPicker = new JDateTimePicker();
        prodSyncPicker.setEditable(true);
        // Listens only to "dateTime"; every such change, whoever makes it, marks the dialog
        // modified.
        prodSyncPicker.addPropertyChangeListener("dateTime", new SyncPickerPropertyChangeListener());
        contentPanel.add(prodSyncPicker,
                new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        stockSyncLabel = new JLabel();
        stockSyncLabel.setText(resources.getString("LAST_STK_SYNC_TIME") + DataModel.getDefault().promptSymbol);
        contentPanel.add(stockSyncLabel,
                new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        stockSyncPicker = new JDateTimePicker();
        stockSyncPicker.setEditable(true);
        stockSyncPicker.addPropertyChangeListener("dateTime", new SyncPickerPropertyChangeListener());
        contentPanel.add(stockSyncPicker,
                new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        orderSyncLabel = new JLabel();
        orderSyncLabel.setText(resources.getString("LAST_ORDER_SYNC_TIME") + DataModel.getDefault().promptSymbol);
        contentPanel.add(orderSyncLabel,
                new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        orderSyncPicker = new JDateTimePicker();
        orderSyncPicker.setEditable(true);
        orderSyncPicker.addPropertyChangeListener("dateTime", new SyncPickerPropertyChangeListener());
        contentPanel.add(orderSyncPicker,
                new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        contentSpacerPanel = new JPanel();
        // With weighty 1.0, the spacer takes the vertical slack, so the picker rows stay at the
        // top when the dialog is resized.
        contentPanel.add(contentSpacerPanel,
                new GridBagConstraints(2, 5, 1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));

        // Created empty here and filled by the worker through attachDesktop in initialize.
        southPanel = new JPanel();
        southPanel.setLayout(new BorderLayout());
        this.getContentPane().add(southPanel, BorderLayout.SOUTH);
    }
    //}}}

    private void saveSyncTimes() {
        // While another remote call is running, a save request is dropped rather than queued.
        if (!this.worker.isIdle())
            return;

        final Date prodSyncTime = prodSyncPicker.getDateTime();
        final Date stockSyncTime = stockSyncPicker.getDateTime();
        final Date orderSyncTime = orderSyncPicker.getDateTime();
        // An empty picker is saved as an empty value, and Refresh and Cancel turn an empty value
        // back into a null date.
        final String prodSyncString = prodSyncTime == null ? "" : dateFormat.format(prodSyncTime);
        final String stockSyncString = stockSyncTime == null ? "" : dateFormat.format(stockSyncTime);
        final String orderSyncString = orderSyncTime == null ? "" : dateFormat.format(orderSyncTime);
        // Builds "KEY:value" pairs joined by semicolons. With all pickers empty it gives
        // "LAST_PROD_SYNC_TIME:;LAST_STK_SYNC_TIME:;LAST_ORDER_SYNC_TIME:". A set picker
        // contributes a 14-digit stamp with no colon or semicolon in it.
        final String syncString = "LAST_PROD_SYNC_TIME:" + prodSyncString + ";" +
        	"LAST_STK_SYNC_TIME:" + stockSyncString + ";" +
        	"LAST_ORDER_SYNC_TIME:" + orderSyncString;
        this.worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                VariantHolder message = new VariantHolder();

                if (!((ExternalSystemControl)new RMIProxy(Consumer.getDefaultConsumer().getSession())
                    	.newStub(ExternalSystemControl.class)).store(
                    	(String)arguments[0], (BigDecimal)arguments[1],
                    	"CTRL_STR", syncString, message))
                    throw new RemoteException((String)message.value);

                // A false return from store becomes a RemoteException; then the hook below does
                // not run its updates, and modified stays true.
                return null;
            }
        });
        this.worker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
                ControlSetupDialog.this.worker.setHook(null);

                // syncTimes takes the new values only here, after the store has returned, so
                // Cancel later restores what the server holds.
                syncTimes.put("LAST_PROD_SYNC_TIME", prodSyncString);
                syncTimes.put("LAST_STK_SYNC_TIME", stockSyncString);
                syncTimes.put("LAST_ORDER_SYNC_TIME", orderSyncString);

                // Clears modified, which also lets a pending close from confirmClose's cleaner
                // dispose the dialog.
                setModified(false);
            }
        });
        this.worker.start();
    }

    /**
     * The second call of each pair is the one that takes effect: Refresh is enabled only while
     * unmodified, and Save and Cancel only while modified. Before the first setModified call, all
     * actions keep AbstractAction's default enabled state.
     */
    private void updateActionStates() {
    	this.refreshAction.setEnabled(isModified());
        this.refreshAction.setEnabled(!isModified());

        this.saveAction.setEnabled(!isModified());
    	this.saveAction.setEnabled(isModified());

    	this.cancelAction.setEnabled(!isModified());
    	this.cancelAction.setEnabled(isModified());
    }

    private class ThisDialogListener extends WindowAdapter {
        /**
         * Routes the close box through the same save prompt as the Close button.
         */
        public void windowClosing(WindowEvent e) {
        	ControlSetupDialog.this.confirmClose();
        }

        /**
         * Starts the shop load when the window first opens, so the dialog is already visible while
         * the remote calls run.
         */
        public void windowOpened(WindowEvent e) {
        	ControlSetupDialog.this.loadShop();
        }
    }

    private class CloseAction extends AbstractAction {
        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);

            // Icons load only at run time, so a GUI builder can create the action without the
            // image resource.
            if (!Beans.isDesignTime())
            	this.putValue(SMALL_ICON,
                    new ImageIcon(ControlSetupDialog.class.getClassLoader()
                                               .getResource("com/jalratro/workbench/resources/buttons/close.png")));

            this.putValue(SHORT_DESCRIPTION,
                DataModel.getDefault().getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent e) {
        	ControlSetupDialog.this.confirmClose();
        }
    }

    private class RefreshAction extends AbstractAction {
        RefreshAction() {
            super(DataModel.getDefault().getCaption("REFRESH"), null);

            if (!Beans.isDesignTime())
            	this.putValue(SMALL_ICON,
                    new ImageIcon(ControlSetupDialog.class.getClassLoader()
                                               .getResource("com/jalratro/workbench/resources/buttons/refresh.png")));

            this.putValue(SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("REFRESH"));
        }

        public void actionPerformed(ActionEvent e) {
            // Without arguments there is no key to fetch by, so Refresh does nothing.
            if (ControlSetupDialog.this.arguments == null)
                return;

            ControlSetupDialog.this.worker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    VariantHolder message = new VariantHolder();
                    VariantHolder syncTimes = new VariantHolder();

                    if (!((ExternalSystemControl)new RMIProxy(Consumer.getDefaultConsumer().getSession())
                    		.newStub(ExternalSystemControl.class)).fetch(
                    		(String)arguments[0], (BigDecimal)arguments[1],
                    		"CTRL_STR", syncTimes, message))
                        throw new RemoteException((String)message.value);

                    // Returns the raw control string; all splitting happens in the hook.
                    return syncTimes.value;
                }
            });
            ControlSetupDialog.this.worker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    ControlSetupDialog.this.worker.setHook(null);

                    String syncString = (String)result;
                    // Splits the string into semicolon entries and each entry at its colon. For
                    // "LAST_STK_SYNC_TIME:" the split gives one part, so the value is stored as an
                    // empty string. An empty fetched string yields one entry with an empty key.
                    if (syncString != null && syncString.split(";").length > 0) {
                        String[] strs = syncString.split(";");
                        for (String s : strs) {
                        	String[] str = s.split(":");

                        	syncTimes.put(str[0], str.length > 1 ? str[1] : "");
                        }
                    }

                    String prodSyncTime = syncTimes.get("LAST_PROD_SYNC_TIME");
                    String stockSyncTime = syncTimes.get("LAST_STK_SYNC_TIME");
                    String orderSyncTime = syncTimes.get("LAST_ORDER_SYNC_TIME");

                    // Each picker gets the parsed date, or null for a missing or empty value.
                    // Setting a picker fires its change listener, which marks the dialog modified
                    // until the final setModified(false).
                    try {
                    	prodSyncPicker.setDateTime(prodSyncTime != null &&
                    			prodSyncTime.length() > 0 ?
                    			dateFormat.parse(prodSyncTime) : null);
                    	stockSyncPicker.setDateTime(stockSyncTime != null &&
                    			stockSyncTime.length() > 0 ?
                    			dateFormat.parse(stockSyncTime) : null);
                    	orderSyncPicker.setDateTime(orderSyncTime != null &&
                    			orderSyncTime.length() > 0 ?
                    			dateFormat.parse(orderSyncTime) : null);
                    }
                    catch (Exception e) {
                        JOptionPane.showMessageDialog(ControlSetupDialog.this,
                                e.getMessage(), ControlSetupDialog.this.getTitle(),
                                JOptionPane.ERROR_MESSAGE);
                        // On a parse failure, pickers set before the bad value keep their new
                        // dates, and modified is left as the listeners set it.
                        return;
                    }

                    setModified(false);
                }
            });
            ControlSetupDialog.this.worker.start();
        }
    }

    private class SaveAction extends AbstractAction {
        SaveAction() {
            super(DataModel.getDefault().getCaption("SAVE"), null);

            if (!Beans.isDesignTime())
            	this.putValue(SMALL_ICON,
                    new ImageIcon(ControlSetupDialog.class.getClassLoader()
                                               .getResource("com/jalratro/workbench/resources/buttons/save.png")));

            this.putValue(SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("SAVE"));
        }

        public void actionPerformed(ActionEvent e) {
        	ControlSetupDialog.this.saveSyncTimes();
        }
    }

    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);

            if (!Beans.isDesignTime())
            	this.putValue(SMALL_ICON,
                    new ImageIcon(ControlSetupDialog.class.getClassLoader()
                                               .getResource("com/jalratro/workbench/resources/buttons/cancel.png")));

            this.putValue(SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("CANCEL"));
        }

        public void actionPerformed(ActionEvent e) {
            // Cancel makes no remote call: it restores the pickers from the syncTimes map filled
            // by the last refresh or save.
            String prodSyncTime = syncTimes.get("LAST_PROD_SYNC_TIME");
            String stockSyncTime = syncTimes.get("LAST_STK_SYNC_TIME");
            String orderSyncTime = syncTimes.get("LAST_ORDER_SYNC_TIME");

            try {
            	prodSyncPicker.setDateTime(prodSyncTime != null &&
            			prodSyncTime.length() > 0 ?
            			dateFormat.parse(prodSyncTime) : null);
            	stockSyncPicker.setDateTime(stockSyncTime != null &&
            			stockSyncTime.length() > 0 ?
            			dateFormat.parse(stockSyncTime) : null);
            	orderSyncPicker.setDateTime(orderSyncTime != null &&
            			orderSyncTime.length() > 0 ?
            			dateFormat.parse(orderSyncTime) : null);
            }
            catch (Exception ex) {
                JOptionPane.showMessageDialog(ControlSetupDialog.this,
                        ex.getMessage(), ControlSetupDialog.this.getTitle(),
                        JOptionPane.ERROR_MESSAGE);
                // After an error it returns before setModified(false), so the dialog stays marked
                // modified.
                return;
            }

            // Runs after the pickers are set, so the change events they fire do not leave the
            // dialog marked modified.
            setModified(false);
        }
    }

    private class SyncPickerPropertyChangeListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent e) {
            // Ignores old and new values: any dateTime change, even back to the same time, marks
            // the dialog modified.
            ControlSetupDialog.this.setModified(true);
        }
    }
}
