/*
 * Shows SYS_OTA records as a read-only log under the SYS_OTA_VIEW right, listing applicant,
 * approver and unit with their numbers and names. Insert, modify and delete rights are off.
 * prepareData fetches four code tables and names SysOta as the entity, and prepared copies them
 * into the StorageDataSets behind the description pick lists, so each hidden code column is shown
 * as text. The applicant, approver and unit number conditions open selection dialogs, and the
 * applicant and approver conditions share one personnel dialog. A detail button, or a double click
 * on a row, opens a SysOtaFrame bound to the current data set, and closing this frame first tries
 * to close every frame in openFrames.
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
import com.jalratro.workbench.security.intf.SysOta;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class SysOtaLogFrame extends SingleDataSetFrame {

    /**
     * Built during field initialization, before the constructor body runs, so initialize can
     * attach it to the detail button; showStatus enables it only while the list has rows.
     */
    private DetailAction detailAction = new DetailAction();

    /**
     * Each of the four code sets is the lookup source for one description column, and each stays
     * empty until prepared loads it.
     */
    private StorageDataSet otaTypeSet;

    private StorageDataSet otaReasonSet;

    private StorageDataSet objTypeSet;

    private StorageDataSet otaStatusSet;

    public SysOtaLogFrame() {
        this.setBounds(0, 0, 700, 500);
        this.initialize();
        // pack comes after initialize, so the final size follows the preferred sizes set there,
        // such as the list pane size, more than the 700 by 500 bounds.
        this.pack();
        this.addInternalFrameListener(new ThisInternalFrameListener());
        this.listTable.addMouseListener(new ListTableMouseListener());
    }

    private void initialize() {
        /* DataSet */
        this.otaTypeSet = new StorageDataSet();
        this.otaReasonSet = new StorageDataSet();
        this.objTypeSet = new StorageDataSet();
        this.otaStatusSet = new StorageDataSet();

        Column column_0 = new Column();
        column_0.setModel("SYS_OTA.OTA_ID");

        Column column_1 = new Column();
        column_1.setModel("SYS_OTA.APLCT_ID");
        // Id and code columns are kept for the data but hidden from the table.
        column_1.setVisible(0);

        Column column_2 = new Column();
        column_2.setModel("APLCT.APLCT_NUM");

        Column column_3 = new Column();
        column_3.setModel("APLCT.APLCT_NAME");

        Column column_4 = new Column();
        // Approver columns, the part this log adds over the approval list: a hidden id followed by
        // the approver's visible number and name.
        column_4.setModel("SYS_OTA.APVR_ID");
        column_4.setVisible(0);

        Column column_5 = new Column();
        column_5.setModel("APVR.APVR_NUM");

        Column column_6 = new Column();
        column_6.setModel("APVR.APVR_NAME");

        Column column_7 = new Column();
        column_7.setModel("SYS_OTA.OWNER_ID");
        column_7.setVisible(0);

        Column column_8 = new Column();
        column_8.setModel("SYS_OTA.OTA_TYPE");
        column_8.setVisible(0);

        Column column_9 = new Column();
        column_9.setModel("SYS_CODE_DESC.OTA_TYPE_DESC");
        column_9.setCalcType(3);
        // Shows the DESCRIPTION of the otaTypeSet row whose CODE matches this row's OTA_TYPE; no
        // text can appear until prepared has loaded otaTypeSet.
        column_9.setPickList(new PickListDescriptor(this.otaTypeSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"OTA_TYPE"},
                "DESCRIPTION", true));

        Column column_10 = new Column();
        column_10.setModel("SYS_OTA.OTA_RSN");
        column_10.setVisible(0);

        Column column_11 = new Column();
        column_11.setModel("SYS_CODE_DESC.OTA_RSN_DESC");
        column_11.setCalcType(3);
        column_11.setPickList(new PickListDescriptor(this.otaReasonSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"OTA_RSN"},
                "DESCRIPTION", true));

        Column column_12 = new Column();
        column_12.setModel("SYS_OTA.DESCRIPTION");

        Column column_13 = new Column();
        column_13.setModel("SYS_OTA.OTA_UNIT_ID");
        column_13.setVisible(0);

        Column column_14 = new Column();
        column_14.setModel("OTA_UNIT.OTA_UNIT_NUM");

        Column column_15 = new Column();
        column_15.setModel("OTA_UNIT.OTA_UNIT_NAME");

        Column column_16 = new Column();
        column_16.setModel("SYS_OTA.APP_TIME");

        Column column_17 = new Column();
        column_17.setModel("SYS_OTA.APV_TIME");

        Column column_18 = new Column();
        column_18.setModel("SYS_OTA.EXPD_TIME");

        Column column_19 = new Column();
        column_19.setModel("SYS_OTA.OBJ_TYPE");
        column_19.setVisible(0);

        Column column_20 = new Column();
        column_20.setModel("SYS_CODE_DESC.OBJ_TYPE_DESC");
        column_20.setCalcType(3);
        column_20.setPickList(new PickListDescriptor(this.objTypeSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"OBJ_TYPE"},
                "DESCRIPTION", true));

        Column column_21 = new Column();
        column_21.setModel("SYS_OTA.OBJ_KEY");

        Column column_22 = new Column();
        column_22.setModel("SYS_OTA.OTA_STATUS");
        column_22.setVisible(0);

        Column column_23 = new Column();
        column_23.setModel("SYS_CODE_DESC.OTA_STATUS_DESC");
        column_23.setCalcType(3);
        column_23.setPickList(new PickListDescriptor(this.otaStatusSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"OTA_STATUS"},
                "DESCRIPTION", true));

        // The array order becomes the column order of the list table, with the hidden columns kept
        // in their slots.
        this.dataSet.setColumns(new Column[] {column_0, column_1, column_2, column_3, column_4, column_5, column_6, column_7, column_8, column_9, column_10,
                column_11, column_12, column_13, column_14, column_15, column_16, column_17, column_18, column_19, column_20, column_21, column_22,
                column_23});

        // The data set is opened only after its full column list is set.
        this.dataSet.open();

        // The SYS_OTA caption is placed into the first placeholder of the LOG_OF caption pattern
        // to build the title.
        this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("LOG_OF"), DataModel.getDefault().getCaption("SYS_OTA")));
        // Sized in table rows: a 20 pixel row height gives a preferred pane of 800 by 360 pixels.
        this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 40, this.listTable.getRowHeight() * 18));

        this.newButton.setVisible(false);
        this.saveButton.setVisible(false);
        this.cancelButton.setVisible(false);
        // Hides whatever toolbar item follows the cancel button, so moving that item changes what
        // gets hidden.
        this.mainToolBar.getComponent(this.mainToolBar.getComponentIndex(this.cancelButton) + 1).setVisible(false);
        this.deleteButton.setVisible(false);

        this.detailButton = new JButton();
        this.detailButton.setAction(this.detailAction);
        // Empty text leaves only the icon, and the tooltip comes from the action's
        // SHORT_DESCRIPTION.
        this.detailButton.setText("");
        this.mainToolBar.add(this.detailButton);
    }

    @Override
    protected Object prepareData() throws Exception {
        this.entityClass = SysOta.class;
        // The indexes here must match the ones prepared reads: 0 type, 1 reason, 2 object type, 3
        // status.
        RecordSet[] recordSets = new RecordSet[4];

        recordSets[0] = SysCodeHelper.getRecordSet("OTA_TYPE");
        recordSets[1] = SysCodeHelper.getRecordSet("OTA_RSN");
        recordSets[2] = SysCodeHelper.getRecordSet("OBJ_TYPE");
        recordSets[3] = SysCodeHelper.getRecordSet("OTA_STATUS");
        return recordSets;
    }

    @Override
    protected void prepared(Object result) {
        RecordSet[] recordSets = (RecordSet[]) result;

        DataSetHelper.loadFromRecordSet(this.otaTypeSet, recordSets[0]);
        DataSetHelper.loadFromRecordSet(this.otaReasonSet, recordSets[1]);
        DataSetHelper.loadFromRecordSet(this.objTypeSet, recordSets[2]);
        DataSetHelper.loadFromRecordSet(this.otaStatusSet, recordSets[3]);
    }

    @Override
    protected void checkPrivileges() throws Exception {
        VariantHolder xidHolder = new VariantHolder();

        // Viewing is the only right checked; the other three rights are always off, which matches
        // the hidden new, save, cancel and delete buttons.
        this.canView = SysUserPaHelper.validate(null, "SYS_OTA_VIEW", Global.UNKNOWN_ID, xidHolder);
        this.canInsert = false;
        this.canModify = false;
        this.canDelete = false;
    }

    @Override
    protected void prepareConditions() {
        // Three condition items get a picker, so pick is called only with these names.
        ConditionItemsHelper.bindPicker(this.conditionItems, new String[] {"APLCT_NUM", "APVR_NUM", "OTA_UNIT_NUM"}, new ConditionValuePickable() {

            @Override
            public boolean pick(ConditionItem item, VariantHolder<Object> value) {
                Object result = null;
                String name = item.name;
                // Both dialogs are limited to the owner id stored in the default consumer's
                // environment.
                BigDecimal ownerID = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

                if (name.equals("OTA_UNIT_NUM")) {
                    RecordSet rs = SysOwnerUnitSelectDialog.select(SysOtaLogFrame.this, ownerID, null, null, true, false);

                    if (rs != null) {
                        int count = rs.recordCount();

                        // When more than one row is selected, the condition receives an array, so
                        // four units give a String[4]; when one is selected, it receives a single
                        // string.
                        if (count > 1) {
                            String[] unitNumList = new String[count];

                            for (int i = 0; i < count; i++) {
                                unitNumList[i] = rs.getRecord(i).getField("UNIT_NUM").getString();
                            }
                            result = unitNumList;
                        } else {
                            result = rs.getRecord(0).getField("UNIT_NUM").getString();
                        }
                    }
                } else {
                    RecordSet rs = null;

                    // Applicant and approver both pick from the same personnel dialog; the
                    // assignment inside the condition runs the dialog only for those two names and
                    // keeps its rows in rs.
                    if ((name.equals("APLCT_NUM") || name.equals("APVR_NUM"))
                        && (rs = SysOwnerPersonnelSelectDialog.select(SysOtaLogFrame.this, ownerID, "US", null, true, true)) != null) {
                        int count = rs.recordCount();

                        if (count > 1) {
                            String[] prsnlNumList = new String[count];

                            for (int i = 0; i < count; i++) {
                                prsnlNumList[i] = rs.getRecord(i).getField("PRSNL_NUM").getString();
                            }
                            result = prsnlNumList;
                        } else {
                            result = rs.getRecord(0).getField("PRSNL_NUM").getString();
                        }
                    }
                }
                // The value is written and true returned only when a pick was made; a cancelled
                // dialog leaves the existing condition value and returns false.
                if (result != null) {
                    value.value = result;
                }
                if (result != null) {
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    protected void showStatus() {
        super.showStatus();
        // Detail needs a current row, so the action is disabled while the list is empty.
        this.detailAction.setEnabled(!this.dataSet.isEmpty());

        // Clears the modified flag on every status refresh, because this frame has nothing to
        // save.
        if (this.isModified()) {
            this.setModified(false);
        }
    }

    private class ListTableMouseListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            // A double click or more presses the detail button, but only while it is enabled.
            if (e.getClickCount() >= 2) {
                if (SysOtaLogFrame.this.detailButton.isEnabled()) {
                    SysOtaLogFrame.this.detailButton.doClick();
                }
            }
        }
    }

    private class ThisInternalFrameListener extends InternalFrameAdapter {

        @Override
        public void internalFrameClosing(InternalFrameEvent e) {
            boolean canClose = true;

            // Asks each detail frame to close; the first one still visible afterwards is brought
            // to front and stops the loop, and a frame whose close throws is skipped.
            for (int i = 0; i < SysOtaLogFrame.this.openFrames.size(); i++) {
                JInternalFrame tmpFrame = SysOtaLogFrame.this.openFrames.get(i);

                try {
                    tmpFrame.doDefaultCloseAction();

                    if (tmpFrame.isVisible()) {
                        tmpFrame.toFront();
                        canClose = false;
                        break;
                    }
                } catch (Exception e2) {
                }
            }
            // Only when a detail frame refused to close is the event's source set to null.
            if (!canClose) {
                e.setSource(null);
            }
        }
    }

    private class DetailAction extends AbstractAction {

        DetailAction() {
            super(DataModel.getDefault().getPopUp("DETAIL"), null);
            // Loads the icon only at run time, so a GUI designer can build the action without the
            // resource.
            if (!Beans.isDesignTime()) {
                this.putValue(AbstractAction.SMALL_ICON,
                        new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/detail.png")));
            }
            this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getPopUp("DETAIL"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Each detail frame gets the openFrames list, which the closing handler walks, and
            // this frame's dataSet with the listed rows.
            new SysOtaFrame().bindParent(SysOtaLogFrame.this.openFrames, SysOtaLogFrame.this.dataSet, false);
        }
    }

    /**
     * Handed to every detail frame through bindParent, and read by the closing handler to close
     * those frames before this one.
     */
    private ArrayList<JInternalFrame> openFrames = new ArrayList<JInternalFrame>();

    private JButton detailButton;
}
