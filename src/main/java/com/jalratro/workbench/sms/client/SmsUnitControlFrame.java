/*
 * Maintains a grid of unit control rows keyed by UNIT_ID, plus a side journal of allocation log
 * entries for the current row. The unit code column is filled either from a selection dialog or by
 * a server lookup of a typed code, and in both cases the shared selectedUnit record supplies
 * UNIT_ID and UNIT_NAME. A toolbar toggle shows or hides the journal panel in the main split pane.
 * Refreshing the journal reads through a RecordSetProvider whose reader queries the allocation log
 * service, filtered by the current UNIT_ID. The view privilege read in checkPrivileges gates the
 * journal action, and showStatus re-evaluates it whenever the list status changes.
 */
package com.jalratro.workbench.sms.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.RecordSetProvider;
import com.jalratro.workbench.clientdataset.RecordSetReader;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.sms.intf.SmsUnitAllocationLog;
import com.jalratro.workbench.sms.intf.SmsUnitControl;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.TitledBorder;

public class SmsUnitControlFrame extends SingleDataSetFrame {
    public SmsUnitControlFrame() {
        setBounds(0, 0, 600, 400);

        // A failure while building columns or panels is only printed, so the frame is still packed
        // and returned even if it was partly built.
        try {
            initComponents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        pack();
    }

    private void initComponents() throws Exception {
        Column c;

        // UNIT_ID is hidden because the code column's validator fills it from the chosen unit
        // rather than from user input.
        c = new Column();
        c.setModel("SYS_UNIT.UNIT_ID");
        c.setVisible(0);

        Column col_unitCode = new Column();
        col_unitCode.setModel("SYS_UNIT.UNIT_CODE");
        // Custom editing opens the unit selection dialog, and the change listener resolves typed
        // codes, so both ways of entry end in the same validate step.
        col_unitCode.setCustomEditable(true);
        col_unitCode.addColumnCustomEditListener(new DataSetUnitCodeColumnCustomEditListener());
        col_unitCode.addColumnChangeListener(new DataSetUnitCodeColumnChangeListener());

        Column col_unitName = new Column();
        col_unitName.setModel("SYS_UNIT.UNIT_NAME");
        col_unitName.setEditable(false);

        Column col_grQty = new Column();
        col_grQty.setModel("SMS_UNIT_CTRL.GR_QTY");

        Column col_usedQty = new Column();
        col_usedQty.setModel("SMS_UNIT_CTRL.USED_QTY");
        col_usedQty.setEditable(false);

        // The grid shows columns in this array's order.
        dataSet.setColumns(new Column[] {
            c, // UNIT_ID
            col_unitCode, // UNIT_CODE
            col_unitName, // UNIT_NAME
            col_grQty, // GR_QTY
            col_usedQty // USED_QTY
        });

        // journalDataSet
        journalDataSet = new StorageDataSet();
        // journalProvider is a field initializer, so it already exists when this constructor-time
        // call runs.
        journalDataSet.setProvider(journalProvider);
        journalDataSet.setEditable(false);

        Column col_unitSaId = new Column();
        col_unitSaId.setModel("SMS_UNIT_SA.UNIT_SA_ID");
        col_unitSaId.setVisible(0);

        Column col_saUnitId = new Column();
        col_saUnitId.setModel("SMS_UNIT_SA.UNIT_ID");
        col_saUnitId.setVisible(0);

        Column col_allocQty = new Column();
        col_allocQty.setModel("SMS_UNIT_SA.ALLOC_QTY");

        Column col_oprId = new Column();
        col_oprId.setModel("SMS_UNIT_SA.OPR_ID");
        col_oprId.setVisible(0);

        Column col_oprCode = new Column();
        col_oprCode.setModel("OPR.OPR_CODE");

        Column col_oprName = new Column();
        col_oprName.setModel("OPR.OPR_NAME");

        Column col_opTime = new Column();
        col_opTime.setModel("SMS_UNIT_SA.OP_TIME");

        journalDataSet.setColumns(new Column[] {
            col_unitSaId, // UNIT_SA_ID
            col_saUnitId, // UNIT_ID
            col_allocQty, // ALLOC_QTY
            col_oprId, // OPR_ID
            col_oprCode, // OPR_CODE
            col_oprName, // OPR_NAME
            col_opTime, // OP_TIME
        });

        journalDataSet.open();

        filterSimplePanel.setLayout(new FlowLayout());

        // Sizes scale with the row height: at a row height of 16 the list asks for 560 by 240
        // pixels.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 35, listTable.getRowHeight() * 15));

        logToggle = new JToggleButton();
        logToggle.setAction(journalAction);
        // Clears the caption that the action would supply, so the toggle shows only the action's
        // icon.
        logToggle.setText(""); // $NON-NLS-1$
        mainToolBar.addSeparator();
        mainToolBar.add(logToggle);

        logPanel = new JPanel();
        logPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LOG"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        logPanel.setLayout(new BorderLayout());

        inletPanel.setLayout(new BorderLayout());
        inletPanel.add(logPanel, BorderLayout.CENTER);

        inletPanel.add(logPanel);

        setTitle(DataModel.getDefault().getCaption("SMS_UNIT_CTRL")); // $NON-NLS-1$

        logScrollPane = new TableScrollPane();
        logPanel.add(logScrollPane);

        journalGrid = new JdbTable();
        journalGrid.setName("journalTable"); // $NON-NLS-1$
        journalGrid.setDataSet(journalDataSet);

        logScrollPane.setPreferredSize(new Dimension(
                journalGrid.getRowHeight() * 10, journalGrid.getRowHeight() * 10));

        logScrollPane.setViewportView(journalGrid);

        footerPanel = new JPanel();
        logPanel.add(footerPanel, BorderLayout.SOUTH);

        FlowLayout footerPanelLayout = new FlowLayout();
        footerPanelLayout.setAlignment(FlowLayout.RIGHT);
        footerPanel.setLayout(footerPanelLayout);

        lineCountCaption = new JLabel();
        lineCountCaption.setText(DataModel.getDefault().getLabel("LINE_COUNT")); // $NON-NLS-1$
        footerPanel.add(lineCountCaption);

        rowCountLabel = new JLabel();
        rowCountLabel.setText("0"); // $NON-NLS-1$
        footerPanel.add(rowCountLabel);

        // The journal panel starts hidden outside design time and appears only through the toggle.
        if (!java.beans.Beans.isDesignTime()) {
            inletPanel.setVisible(false);
        }
    }

    @Override
    protected Object prepareData() throws Exception {
        entityClass = SmsUnitControl.class;

        // UNIT_ID alone identifies a row, matching the single key that the journal filter uses.
        keyColumns = new String [] {
            "UNIT_ID" // $NON-NLS-1$
        };

        // Returns nothing to pass on, so prepared receives null and ignores it.
        return null;
    }

    @Override
    protected void checkPrivileges() throws Exception {
        // One async holder is shared by all four privilege checks.
        VariantHolder async = new VariantHolder();

        canView = SysUserPaHelper.validate(null, "SMS_UNIT_CONTROL_VIEW", Global.UNKNOWN_ID, async); // $NON-NLS-1$

        canInsert = SysUserPaHelper.validate(null, "SMS_UNIT_CONTROL_ADD", Global.UNKNOWN_ID, async); // $NON-NLS-1$

        canModify = SysUserPaHelper.validate(null, "SMS_UNIT_CONTROL_MODIFY", Global.UNKNOWN_ID, async); // $NON-NLS-1$

        canDelete = SysUserPaHelper.validate(null, "SMS_UNIT_CONTROL_DELETE", Global.UNKNOWN_ID, async); // $NON-NLS-1$

        // Reading the journal requires the view privilege
        viewAllowed = canView;
    }

    @Override
    protected void prepared(Object data) {
        // Read Journal
        journalAction.setEnabled(viewAllowed);

        // Lets journalDataSet refresh from now on through JournalBean.
        journalProvider.setEnabled(true);
    }

    @Override
    protected void validateData(ReadWriteRow row, ReadRow lastSaved)
            throws Exception {
        // A missing UNIT_ID is reported against UNIT_CODE because UNIT_ID is hidden and only set
        // by choosing or typing a code.
        if (row.isNull("UNIT_ID")) { // $NON-NLS-1$
            throw new ColumnRequiredException(row.getColumn("UNIT_CODE"), listTable); // $NON-NLS-1$
        }

        if (row.isNull("GR_QTY")) { // $NON-NLS-1$
            throw new ColumnRequiredException(row.getColumn("GR_QTY"), listTable); // $NON-NLS-1$
        }
    }

    @Override
    protected boolean listInlet() {
        // The cleaner removes itself before calling showStatus, so it runs once, after the journal
        // read that follows.
        worker.setCleaner(new WireWorker.Cleaner() {
            public void clean() {
                worker.setCleaner(null);
                showStatus();
            }
        });

        // Triggers journalProvider, which calls JournalBean.read for the current row's UNIT_ID.
        journalDataSet.refresh();

        return false;
    }

    @Override
    protected void clearInlet() {
        journalDataSet.empty();
    }

    @Override
    protected void showStatus() {
        super.showStatus();
        
        // The journal is offered only for a saved current row: an empty grid or unsaved edits
        // leave nothing for the log query to filter on.
        boolean gotRecord = !dataSet.isEmpty() && !isModified();

        // Read Journal
        journalAction.setEnabled(!gotRecord || !viewAllowed);
        journalAction.setEnabled(gotRecord && viewAllowed);
    }

    @Override
    public void showInletStatus() {
        // Read Journal
        journalAction.setEnabled(viewAllowed);

        // While the row has unsaved changes, the journal view is disabled because it shows the log
        // of the stored row.
        logScrollPane.setEnabled(!isModified());

        // For example, three log entries returned for the unit show "3" next to the line count
        // caption.
        rowCountLabel.setText(Integer.toString(journalDataSet.getRowCount()));
    }

    @Override
    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(
        conditionItems,
        new String[]{"UNIT_CODE"}, // $NON-NLS-1$
        new ConditionValuePickable() {
            // Opens the unit dialog for the UNIT_CODE condition; choosing two units yields an
            // array of both codes, and choosing one yields a plain string.
            public boolean pick(final ConditionItem unitCode, VariantHolder<Object> operator) {
                Object value = null;

                if (unitCode.name.equals("UNIT_CODE")) {
                    RecordSet unit = SysUnitSelectDialog.select(SmsUnitControlFrame.this, null, true, false);

                    if (unit != null) {
                        int unitCount;

                        if ((unitCount = unit.recordCount()) > 1) {
                            String[] value2 = new String[unitCount];

                            for (int i = 0; i < unitCount; i++) {
                                value2[i] = unit.getRecord(i).getField("UNIT_CODE").getString(); // $NON-NLS-1$
                            }

                            value = value2;
                        } else {
                            value = unit.getRecord(0).getField("UNIT_CODE").getString(); // $NON-NLS-1$
                        }
                    }
                }

                // The operator holder is touched only when a value was picked, and the returned
                // flag tells the caller whether to apply it.
                if (value != null) {
                    operator.value = value;
                }

                return (value != null);
            }
        });
    }

    /**
     * Supplies the code of the first unit chosen in the dialog and stores that record in
     * selectedUnit, so validation of the returned code can skip a server lookup.
     */
    private class DataSetUnitCodeColumnCustomEditListener implements ColumnCustomEditListener {
        public com.borland.dx.dataset.Variant customEdit(DataSet set, Column col) {
            RecordSet result;

            if ((result = SysUnitSelectDialog.select(SmsUnitControlFrame.this, null, false, false)) != null) {
                selectedUnit = result.getRecord(0);

                com.borland.dx.dataset.Variant value2 = new com.borland.dx.dataset.Variant(com.borland.dx.dataset.Variant.STRING);

                value2.setString(selectedUnit.getField("UNIT_CODE").getString()); // $NON-NLS-1$

                return value2;
            }

            // A cancelled dialog returns null and the cell keeps its value.
            return null;
        }
    }

    private class DataSetUnitCodeColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet targetSet, Column col, com.borland.dx.dataset.Variant value) {
            // An empty code clears the code, UNIT_ID and UNIT_NAME, leaving the row to fail
            // validateData until a unit is chosen.
            if (value.getString().toString().length() == 0) {
                value.setNull(Variant.ASSIGNED_NULL);
                targetSet.setAssignedNull("UNIT_ID"); // $NON-NLS-1$
                targetSet.setAssignedNull("UNIT_NAME"); // $NON-NLS-1$
            } else {
                // A server lookup happens only when the code differs from the last chosen unit,
                // such as a code typed by hand.
                if (selectedUnit == null || !selectedUnit.getField("UNIT_CODE").getString().equals(value.getString())) { // $NON-NLS-1$
                    VariantHolder unit = new VariantHolder();
                    unit.value = new TransientRecordSet();

                    VariantHolder async = new VariantHolder();

                    try {
                        if (SysUnitHelper.get(null, value.toString(), null, true, SmsUnitControlFrame.this, unit, async)) {
                            selectedUnit = ((RecordSet)unit.value).getRecord(0);

                            // Replaces the typed text with the code stored on the found unit
                            // record.
                            value.setString(selectedUnit.getField("UNIT_CODE").getString()); // $NON-NLS-1$
                        } else {
                            // A failed lookup carries the service's message in async; the catch
                            // below wraps it, and any lookup exception, as a DataAwareException
                            // tied to this column and the list table.
                            throw new Exception((String) async.value);
                        }
                    } catch (Exception ex) {
                        throw new DataAwareException(1004, ex.getMessage(), col, listTable);
                    }
                }

                // Both the lookup path and the dialog path reach here with selectedUnit set, so
                // UNIT_ID and UNIT_NAME always follow the accepted code.
                targetSet.setBigDecimal("UNIT_ID", selectedUnit.getField("UNIT_ID").getNumber()); // $NON-NLS-1$
                targetSet.setString("UNIT_NAME", selectedUnit.getField("UNIT_NAME").getString()); // $NON-NLS-1$
            }
        }
    }

    /**
     * Shared by the custom edit and change listeners and kept across rows, so a code matching the
     * last chosen unit is accepted without a lookup.
     */
    private Record selectedUnit = null;
    private JournalAction journalAction = new JournalAction();
    /**
     * journalBean must stay declared above journalProvider, because field initializers run in
     * order and the provider receives the bean.
     */
    private JournalBean journalBean = new JournalBean();
    private RecordSetProvider journalProvider = new RecordSetProvider(journalBean, worker);
    /**
     * Copied from canView in checkPrivileges, and read by prepared, showStatus and showInletStatus
     * to enable the journal action.
     */
    private boolean viewAllowed;
    private StorageDataSet journalDataSet;
    private JToggleButton logToggle;
    private JPanel logPanel;
    private TableScrollPane logScrollPane;
    private JdbTable journalGrid;
    private JLabel rowCountLabel;
    private JLabel lineCountCaption;
    private JPanel footerPanel;

    private class JournalAction extends AbstractAction {
        JournalAction() {
            super(DataModel.getDefault().getCaption("LOG"), null); // $NON-NLS-1$

            // The icon is loaded only outside design time, so a visual designer can build the
            // action without the resource.
            if (!java.beans.Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/log.png"))); // $NON-NLS-1$
            }

            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("LOG")); // $NON-NLS-1$
        }

        public void actionPerformed(ActionEvent actionEvent) {
            // Each click flips the panel, and the toggle's selection is set to match so the two
            // cannot drift apart.
            inletPanel.setVisible(!inletPanel.isVisible());
            logToggle.setSelected(inletPanel.isVisible());

            // Detaching first and reattaching only when visible keeps a hidden panel from
            // occupying the split pane.
            mainPane.setRightComponent(null);

            if (inletPanel.isVisible()) {
                mainPane.setRightComponent(inletPanel);
            }

            // Resizes the window to fit whether the journal panel was added or removed.
            pack();
        }
    }

    private class JournalBean implements RecordSetReader {
        public RecordSet read() throws java.lang.InterruptedException, com.jalratro.econnect.session.RemoteException {
            VariantHolder result = new VariantHolder();
            result.value = new TransientRecordSet();

            VariantHolder async = new VariantHolder();

            SmsUnitAllocationLog log = (SmsUnitAllocationLog)new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SmsUnitAllocationLog.class);
            ConditionTree filter = new ConditionTree();
            // A single leaf makes the filter select only entries whose UNIT_ID equals the current
            // grid row's UNIT_ID.
            ConditionLeafNode node = new ConditionLeafNode("UNIT_ID", 1, "="); // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$

            node.setNumber(dataSet.getBigDecimal("UNIT_ID")); // $NON-NLS-1$

            filter.setRoot(node);

            HashMap props = new HashMap();

            props.put("filter", filter); // $NON-NLS-1$


            // A false result from the remote list call becomes a RemoteException carrying the
            // message the service left in async.
            if (!log.list(props, result, async)) {

                throw new com.jalratro.econnect.session.RemoteException((String)async.value);

            }

            // A fresh read matches the stored log, so the inlet is marked unmodified before its
            // rows are returned.
            setInletModified(false);

            return (RecordSet) result.value;
        }
    }
}
