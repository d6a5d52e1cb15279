/*
 * Presents a read-only list of SYS_OTA records, showing approver, unit and code descriptions, and
 * lets the user open a SysOtaFrame for a selected row in detail or apply mode. prepareData fetches
 * four code record sets, and prepared loads them, in the same index order, into the
 * StorageDataSets behind the lookup columns. The editing buttons are hidden and the insert, modify
 * and delete privileges are forced off. The toolbar instead gains detail and apply buttons, and
 * each press opens a SysOtaFrame bound to openedFrames and the shared dataSet. Condition pickers
 * fill the approver and unit filters from selection dialogs, and closing the list first tries to
 * close every child frame in openedFrames.
 */
package com.jalratro.workbench.security.client;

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
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.intf.SysOtaApply;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class SysOtaApplyFrame extends SingleDataSetFrame {
    /**
     * Each action is shared with its toolbar button through setAction, so showStatus enabling or
     * disabling detailAction also enables or disables detailButton, which the double-click handler
     * checks.
     */
    private DetailAction detailAction = new DetailAction();
    private ApplyAction applyAction = new ApplyAction();

    /**
     * These lookup sets stay empty until prepared loads them, and until then the description
     * columns resolve no text.
     */
    private StorageDataSet otaTypeSet;
    private StorageDataSet otaReasonSet;
    private StorageDataSet objTypeSet;
    private StorageDataSet otaStatusSet;

    private JButton detailButton;
    private JButton applyButton;

    /**
     * Passed to every SysOtaFrame through bindParent; the closing listener walks this list to
     * close the children before the list itself closes.
     */
    private ArrayList<JInternalFrame> openedFrames = new ArrayList<JInternalFrame>();

    public SysOtaApplyFrame() {
        setBounds(0, 0, 700, 500);
        initComponents();
        // pack resizes the frame to its preferred size, so the listTablePane size set in
        // initComponents replaces the 700x500 bounds.
        pack();
        addInternalFrameListener(new ThisInternalFrameListener());
        // Listeners are added after initComponents because listTable and the buttons must already
        // be configured.
        listTable.addMouseListener(new ListTableMouseListener());
    }

    private void initComponents() {
        otaTypeSet = new StorageDataSet();
        otaReasonSet = new StorageDataSet();
        objTypeSet = new StorageDataSet();
        otaStatusSet = new StorageDataSet();

        Column otaIdColumn = new Column();
        otaIdColumn.setModel("SYS_OTA.OTA_ID");

        Column apvrIdColumn = new Column();
        apvrIdColumn.setModel("SYS_OTA.APVR_ID");
        // Id and code columns are hidden with setVisible(0), and the user sees the matching
        // number, name or description columns instead.
        apvrIdColumn.setVisible(0);

        Column apvrNumColumn = new Column();
        apvrNumColumn.setModel("APVR.APVR_NUM");

        Column apvrNameColumn = new Column();
        apvrNameColumn.setModel("APVR.APVR_NAME");

        Column ownerIdColumn = new Column();
        ownerIdColumn.setModel("SYS_OTA.OWNER_ID");
        ownerIdColumn.setVisible(0);

        Column otaTypeColumn = new Column();
        otaTypeColumn.setModel("SYS_OTA.OTA_TYPE");
        otaTypeColumn.setVisible(0);

        Column otaTypeDescColumn = new Column();
        otaTypeDescColumn.setModel("SYS_CODE_DESC.OTA_TYPE_DESC");
        // Calc type 3 makes this a lookup column: the pick list matches the row's OTA_TYPE against
        // CODE in otaTypeSet and displays that row's DESCRIPTION.
        otaTypeDescColumn.setCalcType(3);
        otaTypeDescColumn.setPickList(new PickListDescriptor(otaTypeSet,
                new String[] { "CODE" },
                new String[] { "DESCRIPTION" },
                new String[] { "OTA_TYPE" }, "DESCRIPTION", true));

        Column otaRsnColumn = new Column();
        otaRsnColumn.setModel("SYS_OTA.OTA_RSN");
        otaRsnColumn.setVisible(0);

        Column otaRsnDescColumn = new Column();
        otaRsnDescColumn.setModel("SYS_CODE_DESC.OTA_RSN_DESC");
        otaRsnDescColumn.setCalcType(3);
        otaRsnDescColumn.setPickList(new PickListDescriptor(otaReasonSet,
                new String[] { "CODE" },
                new String[] { "DESCRIPTION" },
                new String[] { "OTA_RSN" }, "DESCRIPTION", true));

        Column descriptionColumn = new Column();
        descriptionColumn.setModel("SYS_OTA.DESCRIPTION");

        Column otaUnitIdColumn = new Column();
        otaUnitIdColumn.setModel("SYS_OTA.OTA_UNIT_ID");
        otaUnitIdColumn.setVisible(0);

        Column otaUnitNumColumn = new Column();
        otaUnitNumColumn.setModel("OTA_UNIT.OTA_UNIT_NUM");

        Column otaUnitNameColumn = new Column();
        otaUnitNameColumn.setModel("OTA_UNIT.OTA_UNIT_NAME");

        Column appTimeColumn = new Column();
        appTimeColumn.setModel("SYS_OTA.APP_TIME");

        Column apvTimeColumn = new Column();
        apvTimeColumn.setModel("SYS_OTA.APV_TIME");

        Column expdTimeColumn = new Column();
        expdTimeColumn.setModel("SYS_OTA.EXPD_TIME");

        Column objTypeColumn = new Column();
        objTypeColumn.setModel("SYS_OTA.OBJ_TYPE");
        objTypeColumn.setVisible(0);

        Column objTypeDescColumn = new Column();
        objTypeDescColumn.setModel("SYS_CODE_DESC.OBJ_TYPE_DESC");
        objTypeDescColumn.setCalcType(3);
        objTypeDescColumn.setPickList(new PickListDescriptor(objTypeSet,
                new String[] { "CODE" },
                new String[] { "DESCRIPTION" },
                new String[] { "OBJ_TYPE" }, "DESCRIPTION", true));

        Column objKeyColumn = new Column();
        objKeyColumn.setModel("SYS_OTA.OBJ_KEY");

        Column otaStatusColumn = new Column();
        otaStatusColumn.setModel("SYS_OTA.OTA_STATUS");
        otaStatusColumn.setVisible(0);

        Column otaStatusDescColumn = new Column();
        otaStatusDescColumn.setModel("SYS_CODE_DESC.OTA_STATUS_DESC");
        otaStatusDescColumn.setCalcType(3);
        otaStatusDescColumn.setPickList(new PickListDescriptor(otaStatusSet,
                new String[] { "CODE" },
                new String[] { "DESCRIPTION" },
                new String[] { "OTA_STATUS" }, "DESCRIPTION", true));

        // This array fixes the column order of dataSet, and the hidden code columns must be in it
        // for the lookups to resolve.
        dataSet.setColumns(new Column[] { otaIdColumn, apvrIdColumn, apvrNumColumn,
                apvrNameColumn, ownerIdColumn, otaTypeColumn, otaTypeDescColumn,
                otaRsnColumn, otaRsnDescColumn, descriptionColumn, otaUnitIdColumn,
                otaUnitNumColumn, otaUnitNameColumn, appTimeColumn, apvTimeColumn,
                expdTimeColumn, objTypeColumn, objTypeDescColumn, objKeyColumn,
                otaStatusColumn, otaStatusDescColumn });

        // The dataset is opened only after all its columns are set.
        dataSet.open();
        setTitle(DataModel.getDefault().getCaption("SYS_OTA_APPLY"));
        // Sizes the list pane in row heights: with a row height of 16 it asks for 640 by 288
        // pixels.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 40,
                listTable.getRowHeight() * 18));

        newButton.setVisible(false);
        saveButton.setVisible(false);
        cancelButton.setVisible(false);
        // The toolbar component that directly follows cancelButton is hidden along with the
        // editing buttons.
        mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1)
                .setVisible(false);
        deleteButton.setVisible(false);

        detailButton = new JButton();
        detailButton.setAction(detailAction);
        // Clearing the text after setAction leaves an icon-only button, and the action's
        // SHORT_DESCRIPTION supplies the tooltip.
        detailButton.setText("");
        mainToolBar.add(detailButton);
        mainToolBar.addSeparator();

        applyButton = new JButton();
        applyButton.setAction(applyAction);
        applyButton.setText("");
        mainToolBar.add(applyButton);
    }

    @Override
    protected Object prepareData() throws Exception {
        entityClass = SysOtaApply.class;
        // The indices here must match those read in prepared: 0 type, 1 reason, 2 object type, 3
        // status.
        RecordSet[] sets = new RecordSet[4];
        sets[0] = SysCodeHelper.getRecordSet("OTA_TYPE");
        sets[1] = SysCodeHelper.getRecordSet("OTA_RSN");
        sets[2] = SysCodeHelper.getRecordSet("OBJ_TYPE");
        sets[3] = SysCodeHelper.getRecordSet("OTA_STATUS");
        return sets;
    }

    @Override
    protected void prepared(Object data) {
        RecordSet[] sets = (RecordSet[]) data;
        DataSetHelper.loadFromRecordSet(otaTypeSet, sets[0]);
        DataSetHelper.loadFromRecordSet(otaReasonSet, sets[1]);
        DataSetHelper.loadFromRecordSet(objTypeSet, sets[2]);
        DataSetHelper.loadFromRecordSet(otaStatusSet, sets[3]);
    }

    @Override
    protected void checkPrivileges() throws Exception {
        VariantHolder holder = new VariantHolder();
        // Only the view right is checked against the server, and the holder is not read afterward.
        canView = SysUserPaHelper.validate(null, "SYS_OTA_APPLY",
                Global.UNKNOWN_ID, holder);
        // Insert, modify and delete are always denied, which keeps the list read-only to match the
        // hidden buttons.
        canInsert = false;
        canModify = false;
        canDelete = false;
    }

    @Override
    protected void prepareConditions() {
        // Only the APVR_NUM and OTA_UNIT_NUM conditions get this picker, and the callback branches
        // on the item name.
        ConditionItemsHelper.bindPicker(conditionItems, new String[] { "APVR_NUM", "OTA_UNIT_NUM" },
                new ConditionValuePickable() {
            public boolean pick(ConditionItem item, VariantHolder<Object> holder) {
                RecordSet set;
                Object value = null;
                String name = item.name;
                // The current OWNER_ID from the consumer environment limits both dialogs to that
                // owner's units or personnel.
                BigDecimal env = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
                if(name.equals("OTA_UNIT_NUM")) {
                    if((set = SysOwnerUnitSelectDialog.select(SysOtaApplyFrame.this,
                            env, null, null, true, false)) != null) {
                        // A multi-row selection becomes a String array and a single row a plain
                        // String; for example, picking three units yields a String[3] of UNIT_NUM
                        // values.
                        int recordCount = set.recordCount();
                        if(recordCount > 1) {
                            String[] ss = new String[recordCount];
                            for(int i = 0; i < recordCount; i++) {
                                ss[i] = set.getRecord(i).getField("UNIT_NUM").getString();
                            }
                            value = ss;
                        } else {
                            value = set.getRecord(0).getField("UNIT_NUM").getString();
                        }
                    }
                } else if(name.equals("APVR_NUM")) {
                    // Same shape as the unit branch, but it collects PRSNL_NUM from the personnel
                    // dialog.
                    if((set = SysOwnerPersonnelSelectDialog.select(SysOtaApplyFrame.this,
                            env, "US", null, true, true)) != null) {
                        int recordCount = set.recordCount();
                        if(recordCount > 1) {
                            String[] ss = new String[recordCount];
                            for(int i = 0; i < recordCount; i++) {
                                ss[i] = set.getRecord(i).getField("PRSNL_NUM").getString();
                            }
                            value = ss;
                        } else {
                            value = set.getRecord(0).getField("PRSNL_NUM").getString();
                        }
                    }
                }

                // The holder is written, and true returned, only when a dialog returned a
                // selection; cancelling a dialog or an unmatched name leaves the holder untouched
                // and returns false.
                if(value != null) {
                    holder.value = value;
                }
                if(value != null) {
                    return true;
                }

                return false;
            }
        });
    }

    @Override
    protected void showStatus() {
        // Detail is enabled only while the dataset has rows, so an empty list disables both the
        // button and double-click.
        super.showStatus();
        detailAction.setEnabled(!dataSet.isEmpty());
        // Because nothing here can be saved, the modified flag is reset whenever it turns on.
        if(isModified()) {
            setModified(false);
        }
    }

    private class DetailAction extends AbstractAction {
        DetailAction() {
            // The DETAIL caption is the action name, but the button text is cleared, so users see
            // only the icon and tooltip.
            super(DataModel.getDefault().getPopUp("DETAIL"), null);
            // The icon resource is loaded only at run time, and outside a GUI designer.
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/detail.png")));
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getPopUp("DETAIL"));
        }

        public void actionPerformed(ActionEvent e) {
            SysOtaFrame frame = new SysOtaFrame();
            // Opens a new child frame on the current dataset with the flag false, and the applied
            // action differs only in passing true.
            frame.bindParent(openedFrames, dataSet, false);
        }
    }

    private class ApplyAction extends AbstractAction {
        ApplyAction() {
            // The name passed here is the DETAIL caption, while the tooltip uses APPLY_FOR; since
            // the button text is cleared, the tooltip is what users see.
            super(DataModel.getDefault().getPopUp("DETAIL"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/generate.png")));
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getPopUp("APPLY_FOR"));
        }

        public void actionPerformed(ActionEvent e) {
            SysOtaFrame frame = new SysOtaFrame();
            frame.bindParent(openedFrames, dataSet, true);
        }
    }

    private class ListTableMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // A double or faster click is routed through detailButton, so it does nothing when the
            // list is empty and detail is disabled.
            if (e.getClickCount() >= 2) {
                if (detailButton.isEnabled()) {
                    detailButton.doClick();
                }
            }
        }
    }

    private class ThisInternalFrameListener extends InternalFrameAdapter {
        @Override
        public void internalFrameClosing(InternalFrameEvent e) {
            // Tries to close each child in list order and stops at the first one still visible
            // after its default close action, bringing it to the front.
            boolean allClosed = true;
            JInternalFrame f;
            for (int i = 0; i < openedFrames.size(); i++) {
                f = openedFrames.get(i);
                try {
                    f.doDefaultCloseAction();
                    if (f.isVisible()) {
                        f.toFront();
                        allClosed = false;
                        break;
                    }
                } catch (Exception ex) {
                }
            }

            // When a child stayed open, the event's source is cleared, marking the close as not
            // completed.
            if (!allClosed) {
                e.setSource(null);
            }
        }
    }
}
