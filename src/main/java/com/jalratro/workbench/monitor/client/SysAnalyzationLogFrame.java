/*
 * Shows SYS_ALZ_LOG entries in a read-only list frame built on SingleDataSetFrame. The type and
 * cancelled codes are shown as descriptions through pick lists backed by two local data sets;
 * prepareData fetches the ALZ_TYPE and BOOLEAN code sets and prepared loads them into those data
 * sets. checkPrivileges grants viewing only, and the hidden editing buttons match that. The
 * USER_CODE condition gets a picker that fills the filter value from a personnel selection dialog.
 */
package com.jalratro.workbench.monitor.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.monitor.intf.SysAnalyzationLog;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.math.BigDecimal;

public class SysAnalyzationLogFrame extends SingleDataSetFrame {
    /**
     * Filled in prepared from the ALZ_TYPE code set; the ALZ_TYPE_DESC pick list reads its
     * descriptions from here.
     */
    private StorageDataSet alzTypeDataSet;
    /**
     * Filled in prepared from the BOOLEAN code set; the CANCELLED_DESC pick list reads its
     * descriptions from here.
     */
    private StorageDataSet booleanDataSet;

    /**
     * pack runs after initColumns and sizes the window from the components' preferred sizes,
     * including the table pane size set there, so the final size can differ from these bounds.
     */
    public SysAnalyzationLogFrame() {
        setBounds(0, 0, 700, 450);
        initColumns();        
        pack();
    }

    /**
     * Defines the list columns, opens the data set and adjusts the toolbar; the pick-list data
     * sets are created first because the description columns refer to them.
     */
    private void initColumns() {
        alzTypeDataSet = new StorageDataSet();
        booleanDataSet = new StorageDataSet();
    
        Column alzLogIdColumn = new Column();
        alzLogIdColumn.setVisible(0);
        alzLogIdColumn.setModel("SYS_ALZ_LOG.ALZ_LOG_ID");
        
        Column sessionIdColumn = new Column();
        sessionIdColumn.setVisible(0);
        sessionIdColumn.setModel("SYS_ALZ_LOG.SESSION_ID");

        Column userIdColumn = new Column();
        userIdColumn.setVisible(0);
        userIdColumn.setModel("SYS_SESSION_H.USER_ID");
        
        Column userNumColumn = new Column();
        userNumColumn.setModel("USER.USER_NUM");
        
        Column userCodeColumn = new Column();
        userCodeColumn.setModel("USER.USER_CODE");
        
        Column userNameColumn = new Column();
        userNameColumn.setModel("USER.USER_NAME");
        
        Column alzTypeColumn = new Column();
        alzTypeColumn.setModel("SYS_ALZ_LOG.ALZ_TYPE");
        alzTypeColumn.setVisible(0);
        
        Column alzTypeDescColumn = new Column();
        alzTypeDescColumn.setCalcType(3);
        // Matches CODE in alzTypeDataSet against this row's ALZ_TYPE and shows the matching
        // DESCRIPTION, so a stored code reaches the user as text.
        alzTypeDescColumn.setPickList(new PickListDescriptor(
                alzTypeDataSet,
                new String[] {"CODE"},
                new String[] {"DESCRIPTION"},
                new String[] {"ALZ_TYPE"},
                "DESCRIPTION",
                true));
        alzTypeDescColumn.setModel("SYS_CODE_DESC.ALZ_TYPE_DESC");
        
        Column alzIdColumn = new Column();
        alzIdColumn.setModel("SYS_ALZ_LOG.ALZ_ID");
        
        Column alzItemColumn = new Column();
        alzItemColumn.setModel("SYS_ALZ_LOG.ALZ_ITEM");
        
        Column fromTimeColumn = new Column();
        fromTimeColumn.setModel("SYS_ALZ_LOG.FROM_TIME");
        
        Column toTimeColumn = new Column();
        toTimeColumn.setModel("SYS_ALZ_LOG.TO_TIME");
        
        Column cancelledColumn = new Column();
        cancelledColumn.setModel("SYS_ALZ_LOG.CANCELLED");
        cancelledColumn.setVisible(0);
        
        Column cancelledDescColumn = new Column();
        cancelledDescColumn.setCalcType(3);
        // Same lookup as the type column, against the BOOLEAN codes and this row's CANCELLED
        // value.
        cancelledDescColumn.setPickList(new PickListDescriptor(
                booleanDataSet,
                new String[] {"CODE"},
                new String[] {"DESCRIPTION"},
                new String[] {"CANCELLED"},
                "DESCRIPTION",
                true));
        cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");
        
        dataSet.setColumns(new Column[] {
                alzLogIdColumn,
                sessionIdColumn,
                userIdColumn,
                userNumColumn,
                userCodeColumn,
                userNameColumn,
                alzTypeColumn,
                alzTypeDescColumn,
                alzIdColumn,
                alzItemColumn,
                fromTimeColumn,
                toTimeColumn,
                cancelledColumn,
                cancelledDescColumn});

        dataSet.open();

        setTitle(DataModel.getDefault().getCaption("SYS_ALZ_LOG"));

        // The pane size follows the table's row height, e.g. a 20-pixel row gives a preferred size
        // of 700 by 320.
        listTablePane.setPreferredSize(new Dimension(
                listTable.getRowHeight() * 35,
                listTable.getRowHeight() * 16));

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

    /**
     * Besides setting the entity class and key, returns the two code sets in a fixed order: index
     * 0 holds ALZ_TYPE and index 1 holds BOOLEAN.
     */
    @Override
    protected Object prepareData() throws Exception {
        entityClass = SysAnalyzationLog.class;
        keyColumns = new String[] {"ALZ_LOG_ID"};

        RecordSet[] data = new RecordSet[2];

        data[0] = SysCodeHelper.getRecordSet("ALZ_TYPE");
        data[1] = SysCodeHelper.getRecordSet("BOOLEAN");

        return data;
    }

    @Override
    protected void prepared(Object data) {
        // Relies on the index order used in prepareData; swapping them would attach the wrong
        // descriptions to each pick list.
        RecordSet[] codeSets = (RecordSet[])data;
        DataSetHelper.loadFromRecordSet(alzTypeDataSet, codeSets[0]);
        DataSetHelper.loadFromRecordSet(booleanDataSet, codeSets[1]);
    }

    @Override
    protected void checkPrivileges() throws Exception {
        VariantHolder outMessage = new VariantHolder();
        canView = SysUserPaHelper.validate(null, "SYS_ANALYZATION_LOG_VIEW",
                Global.UNKNOWN_ID, outMessage); 
        canInsert = false;
        canModify = false;
        canDelete = false;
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
                            SysAnalyzationLogFrame.this, ownerId,
                            "US", null, true, true);
                    // A null result means the dialog chose nothing; value stays null and pick
                    // returns false.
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
                
                // outValue keeps its earlier value when nothing was picked.
                if (value != null) {
                    outValue.value = value;
                }

                return value != null;
            }
        });
    }
}
