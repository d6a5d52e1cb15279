/*
 * Lists SYS_AUDIT entries in a read-only frame that can switch between the normal list and a wider
 * view covering all units. A toolbar toggle driven by ScopeAction holds the scope: listEntity
 * reads it to call either list or listAll on a remote SysAudit stub, and the action swaps the
 * filter schema and the visibility of the unit columns. checkPrivileges decides both view rights
 * and whether the wider view is allowed, and prepared enables the toggle from that result. The
 * USER_CODE condition gets a picker backed by a personnel selection dialog.
 */
package com.jalratro.workbench.monitor.client;

import com.borland.dx.dataset.Column;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.monitor.intf.SysAudit;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

public class SysAuditFrame extends SingleDataSetFrame {
    /**
     * The scope switch itself; its selected state is read by listEntity and ScopeAction.
     */
    private JToggleButton globalToggle;
    /**
     * Starts false, so the toggle stays disabled until checkPrivileges grants
     * SYS_AUDIT_GLOBAL_VIEW.
     */
    private boolean globalViewAllowed = false;
    /**
     * Created by the field initializer, which runs before the constructor body, so initColumns can
     * attach it to the toggle.
     */
    private ScopeAction scopeAction = new ScopeAction();

    public SysAuditFrame() {
        setBounds(0, 0, 700, 450);
        initColumns();        
        pack();
    }

    /**
     * Defines the audit columns, opens the data set and adds the scope toggle to the toolbar.
     */
    private void initColumns() {
        Column unitIdColumn = new Column();
        unitIdColumn.setVisible(0);
        unitIdColumn.setModel("SYS_AUDIT.UNIT_ID");
        
        Column unitCodeColumn = new Column();
        unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
        
        Column unitNameColumn = new Column();
        unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
        
        Column auditIdColumn = new Column();
        auditIdColumn.setVisible(0);
        auditIdColumn.setModel("SYS_AUDIT.AUDIT_ID");
        
        Column ckpIdColumn = new Column();
        ckpIdColumn.setModel("SYS_AUDIT.CKP_ID");
        
        Column ckpNameColumn = new Column();
        ckpNameColumn.setModel("SYS_CKP.CKP_NAME");
        
        Column userIdColumn = new Column();
        userIdColumn.setVisible(0);
        userIdColumn.setModel("SYS_AUDIT.USER_ID");
        
        Column userCodeColumn = new Column();
        userCodeColumn.setModel("USER.USER_CODE");
        
        Column userNameColumn = new Column();
        userNameColumn.setModel("USER.USER_NAME");
        
        Column opTimeColumn = new Column();
        opTimeColumn.setModel("SYS_AUDIT.OP_TIME");
        
        Column opCntColumn = new Column();
        opCntColumn.setModel("SYS_AUDIT.OP_CNT");
        
        dataSet.setColumns(new Column[] {
                unitIdColumn,
                unitCodeColumn,
                unitNameColumn,
                auditIdColumn,
                ckpIdColumn,
                ckpNameColumn,
                userIdColumn,
                userCodeColumn,
                userNameColumn,
                opTimeColumn,
                opCntColumn});

        dataSet.open();

        setTitle(DataModel.getDefault().getCaption("SYS_AUDIT"));

        // The pane size follows the table's row height, e.g. a 20-pixel row gives a preferred size
        // of 700 by 300.
        listTablePane.setPreferredSize(new Dimension(
                listTable.getRowHeight() * 35,
                listTable.getRowHeight() * 15));

        globalToggle = new JToggleButton();
        globalToggle.setAction(scopeAction);
        // setAction copies the action's name into the button text; clearing it afterwards leaves
        // only the icon, with the name kept as the tooltip.
        globalToggle.setText("");
        mainToolBar.add(globalToggle);

        // Rows are only viewed here, so the buttons for creating, deleting, saving and cancelling
        // are hidden.
        newButton.setVisible(false);
        deleteButton.setVisible(false);
        saveButton.setVisible(false);
        cancelButton.setVisible(false);

        // Hide the toolbar component that follows the refresh button.
        mainToolBar.getComponent(mainToolBar.getComponentIndex(
                refreshButton) + 1).setVisible(false);
    }

    @Override
    protected void checkPrivileges() throws Exception {
        VariantHolder outMessage = new VariantHolder();
        canView = SysUserPaHelper.validate(null, "SYS_AUDIT_VIEW",
                Global.UNKNOWN_ID, outMessage); 
        canInsert = false;
        canModify = false;
        canDelete = false;
        globalViewAllowed = SysUserPaHelper.validate(null, "SYS_AUDIT_GLOBAL_VIEW",
                Global.UNKNOWN_ID, outMessage);
    }

    @Override
    protected void prepared(Object data) {
        scopeAction.setEnabled(globalViewAllowed);
    }

    @Override
    protected Object listEntity(Object condition) throws Exception {
        VariantHolder entityRecordSet = new VariantHolder();
        entityRecordSet.value = new TransientRecordSet();
        VariantHolder outMessage = new VariantHolder();
        SysAudit sysAudit = (SysAudit)new RMIProxy(Consumer.getDefaultConsumer(
                ).getSession()).newStub(SysAudit.class);
        boolean listed;
        if (globalToggle.isSelected()) {
            listed = sysAudit.listAll(condition, entityRecordSet,
                    outMessage);
        } else {
            listed = sysAudit.list(condition, entityRecordSet,
                    outMessage);
        }
        if (listed) {
            return entityRecordSet.value;
        } else {
            throw new RemoteException((String)outMessage.value);
        }
    }

    @Override
    protected void prepareConditions() {
        // The picker is bound to USER_CODE alone, so the name check inside pick only guards
        // against other items.
        ConditionItemsHelper.bindPicker(conditionItems,
                new String[] {"USER_CODE"},
                new ConditionValuePickable() {
            @Override
            public boolean pick(ConditionItem conditionItem,
                    VariantHolder<Object> outValue) {
                Object value = null;
                // The current owner id from the client environment limits whose personnel the
                // dialog offers.
                BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer(
                        ).getEnv("OWNER_ID");
                if (conditionItem.name.equals("USER_CODE")) {
                    RecordSet users = SysOwnerPersonnelSelectDialog.select(
                            SysAuditFrame.this, ownerId,
                            "US", null, true, true);
                    // A null result means the dialog chose nothing; value stays null and pick
                    // returns false, leaving outValue unchanged.
                    if (users != null) {
                        int userCount = users.recordCount();
                        // Picking several users gives an array of codes, e.g. three users yield a
                        // String[3] of PRSNL_CODE values; a single pick gives one String.
                        if (userCount > 1) {
                            String[] userCodes = new String[userCount];
                            for (int i = 0; i < userCount; ++i) {
                                userCodes[i] = users.getRecord(i).getField("PRSNL_CODE"
                                        ).getString();
                            }
                            value = userCodes;
                        } else {
                            value = users.getRecord(0).getField("PRSNL_CODE").getString();
                        }
                    }
                }
                
                if (value != null) {
                    outValue.value = value;
                }

                return value != null;
            }
        });
    }

    /**
     * Action behind the scope toggle; its caption doubles as the tooltip and its icon is loaded
     * only outside design time.
     */
    private class ScopeAction extends AbstractAction {
        ScopeAction() {
            super(DataModel.getDefault().getCaption(
                    "SYS_USER_PRIV.UNLIMITED"), null);
            if (!Beans.isDesignTime()) {
                super.putValue(SMALL_ICON, new ImageIcon(this.getClass(
                        ).getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/global.png")));
            }
            super.putValue(SHORT_DESCRIPTION, DataModel.getDefault(
                    ).getCaption("SYS_USER_PRIV.UNLIMITED"));
        }

        /**
         * Runs after the toggle has changed state, so isSelected already gives the new scope: the
         * filter panel switches schema and the unit code and name columns change visibility with
         * it.
         */
        public void actionPerformed(ActionEvent e) {
            dataSetFilterPanel.setSchema(globalToggle.isSelected() ?
                    "GLOBAL" : "NORMAL");

            if (globalToggle.isSelected()) {
                dataSet.getColumn("UNIT_CODE").setVisible(1);
                dataSet.getColumn("UNIT_NAME").setVisible(1);
            } else {
                dataSet.getColumn("UNIT_CODE").setVisible(0);
                dataSet.getColumn("UNIT_NAME").setVisible(0);
            }
        }
    }
}
