/*
 * An editor frame for message templates, built on SingleDataSetFrame with SysMessageTemplate as
 * the entity and MTP_ID as the key. The constructor builds three lookup StorageDataSets and the
 * template columns. prepareData fetches the BOOLEAN and MSG_SCP codes and the MTP_TYPE phrases,
 * and prepared loads that array into the lookups by index, so both must keep the same order. The
 * scope and IDP_RM description columns write codes through picklists. PRIV_ID is chosen in a
 * privilege dialog, and each change looks up PRIV_NAME over an RMI stub. checkPrivileges sets the
 * view, add, modify and delete flags, and prepareConditions attaches a privilege picker to the
 * PRIV_ID search condition.
 */
package com.jalratro.workbench.message.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ItemListDescriptor;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysPhraseHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.message.intf.SysMessageTemplate;
import com.jalratro.workbench.security.client.SysPrivilegeFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysPrivilege;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.SystemColor;

public class SysMessageTemplateFrame extends SingleDataSetFrame {

    /**
     * MSG_SCP codes (CODE, DESCRIPTION) behind the MSG_SCP_DESC picklist.
     */
    private StorageDataSet scpSet;

    /**
     * MTP_TYPE phrases offered by the MTP_TYPE item list.
     */
    private StorageDataSet phraseSet;

    /**
     * BOOLEAN codes (CODE, DESCRIPTION) behind the IDP_RM_DESC picklist.
     */
    private StorageDataSet idpRmSet;

    /**
     * A failure in setupColumns is printed and swallowed, so the frame is still packed with
     * whatever columns were set up.
     */
    public SysMessageTemplateFrame() {
        super();
        try {
            setupColumns();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pack();
    }

    /**
     * Sets the entity class and key column, then returns the lookup record sets in the order
     * prepared reads them: 0 BOOLEAN, 1 MSG_SCP, 2 MTP_TYPE.
     */
    protected Object prepareData() throws Exception {
        entityClass = SysMessageTemplate.class;
        keyColumns = new String[] { "MTP_ID" };

        RecordSet requiredRecordSets[] = { SysCodeHelper.getRecordSet("BOOLEAN"),
                SysCodeHelper.getRecordSet("MSG_SCP"),
                SysPhraseHelper.getRecordSet("MTP_TYPE") };

        return requiredRecordSets;
    }

    protected void prepared(Object data) {
        // The indexes below must match the order of the array built in prepareData.
        RecordSet requiredRecordSets[] = (RecordSet[]) data;

        DataSetHelper.loadFromRecordSet(idpRmSet, requiredRecordSets[0]);

        DataSetHelper.loadFromRecordSet(scpSet, requiredRecordSets[1]);

        DataSetHelper.loadFromRecordSet(phraseSet, requiredRecordSets[2]);
    }

    protected void checkPrivileges() throws Exception {
        VariantHolder message = new VariantHolder();
        // One holder is shared by all four checks, so each call can overwrite the message; it is
        // not read here.
        canView = SysUserPaHelper.validate(null,
                "SYS_MESSAGE_TEMPLATE_VIEW", Global.UNKNOWN_ID, message);

        canInsert = SysUserPaHelper.validate(null,
                "SYS_MESSAGE_TEMPLATE_ADD", Global.UNKNOWN_ID, message);

        canModify = SysUserPaHelper.validate(null,
                "SYS_MESSAGE_TEMPLATE_MODIFY", Global.UNKNOWN_ID, message);

        canDelete = SysUserPaHelper.validate(null,
                "SYS_MESSAGE_TEMPLATE_DELETE", Global.UNKNOWN_ID, message);
    }

    /**
     * Only empty strings are rejected. The visible description columns are checked rather than the
     * hidden code columns, so the error points at the column the user actually edits.
     */
    protected void validateData(ReadWriteRow row, ReadRow oldRow)
            throws Exception {
        if (row.getString("MTP_ID").length() == 0)
            throw new ColumnRequiredException(row.getColumn("MTP_ID"),
                    listTable);
        if (row.getString("MSG_SCP_DESC").length() == 0)
            throw new ColumnRequiredException(row.getColumn("MSG_SCP_DESC"),
                    listTable);
        if (row.getString("IDP_RM_DESC").length() == 0)
            throw new ColumnRequiredException(row.getColumn("IDP_RM_DESC"),
                    listTable);
    }

    /**
     * The lookup sets are built first because the picklist and item-list descriptors below refer
     * to them.
     */
    private void setupColumns() throws Exception {

        // IDP_RM_DESC -> IDP_RM
        idpRmSet = new StorageDataSet();
        Column idpRmDtlCodeCol = new Column();
        idpRmDtlCodeCol.setModel("SYS_CODE_DTL.CODE");
        Column idpRmDtlDescCol = new Column();
        idpRmDtlDescCol.setModel("SYS_CODE_DTL.DESCRIPTION");
        idpRmSet.setColumns(new Column[] { idpRmDtlCodeCol, idpRmDtlDescCol });

        // MSG_SCP_DESC -> MSG_SCP
        scpSet = new StorageDataSet();
        Column procTypeDtlCodeCol = new Column();
        procTypeDtlCodeCol.setModel("SYS_CODE_DTL.CODE");
        Column procTypeDtlDescCol = new Column();
        procTypeDtlDescCol.setModel("SYS_CODE_DTL.DESCRIPTION");
        scpSet.setColumns(new Column[] { procTypeDtlCodeCol,
                procTypeDtlDescCol });

        phraseSet = new StorageDataSet();
        Column mtpTypeCol = new Column();
        mtpTypeCol.setModel("SYS_PHRASE_DTL.PHRASE");
        phraseSet.setColumns(new Column[] { mtpTypeCol });
        phraseSet.open();

        Column mtpIdCol = new Column();
        mtpIdCol.setHeaderForeground(SystemColor.activeCaption);
        mtpIdCol.setModel("SYS_MTP.MTP_ID");

        Column titleCol = new Column();
        titleCol.setModel("SYS_MTP.TITLE");

        Column msgFmtCol = new Column();
        msgFmtCol.setModel("SYS_MTP.MSG_FMT");

        Column msgScpCol = new Column();
        // The code column is hidden. The picklist on the description column matches scpSet's CODE
        // to MSG_SCP, copies the chosen row's CODE into it and shows DESCRIPTION.
        msgScpCol.setVisible(0);
        msgScpCol.setModel("SYS_MTP.MSG_SCP");
        Column msgScpDescCol = new Column();
        msgScpDescCol.setHeaderForeground(SystemColor.activeCaption);
        msgScpDescCol.setPickList(new PickListDescriptor(scpSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "MSG_SCP" }, "DESCRIPTION", true));
        msgScpDescCol.setModel("SYS_CODE_DESC.MSG_SCP_DESC");

        // IDP_RM_DESC -> IDP_RM
        Column idpRmCol = new Column();
        idpRmCol.setVisible(0);
        idpRmCol.setModel("SYS_MTP.IDP_RM");
        Column idpRmDescCol = new Column();
        idpRmDescCol.setHeaderForeground(SystemColor.activeCaption);
        idpRmDescCol.setPickList(new PickListDescriptor(idpRmSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "IDP_RM" }, "DESCRIPTION", true));
        idpRmDescCol.setModel("SYS_CODE_DESC.IDP_RM_DESC");

        Column privIdCol = new Column();
        // PRIV_ID is edited through the privilege dialog and checked on change, which also fills
        // PRIV_NAME; that makes PRIV_NAME read-only here.
        privIdCol.setCustomEditable(true);
        privIdCol.addColumnCustomEditListener(new DataSetPrivIdColumnCustomEditListener());
        privIdCol.addColumnChangeListener(new DataSetPrivIdColumnChangeListener());
        privIdCol.setModel("SYS_MTP.PRIV_ID");
        Column privNameCol = new Column();
        privNameCol.setEditable(false);
        privNameCol.setModel("SYS_PRIVILEGE.PRIV_NAME");

        Column moduleCol = new Column();
        moduleCol.setModel("SYS_MTP.MODULE");

        Column methodCol = new Column();
        methodCol.setModel("SYS_MTP.METHOD");

        Column mtpTypeCol1 = new Column();
        mtpTypeCol1.setItemList(new ItemListDescriptor(phraseSet, "PHRASE",
                true));
        mtpTypeCol1.setModel("SYS_MTP.MTP_TYPE");

        dataSet.setColumns(new Column[] { mtpIdCol, titleCol, msgFmtCol,
                msgScpCol, msgScpDescCol, idpRmCol, idpRmDescCol, privIdCol,
                privNameCol, moduleCol, methodCol, mtpTypeCol1 });

        setTitle(DataModel.getDefault().getCaption("SYS_MTP"));
        // The list is sized from the row height, 35 wide by 15 high: a row height of 20 gives
        // 700x300.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
                * 35, listTable.getRowHeight() * 15));
    }

    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(conditionItems,
                new String[] { "PRIV_ID" }, new ConditionValuePickable() {

                    public boolean pick(ConditionItem conditionItem,
                            VariantHolder<Object> value) {
                        SysPrivilegeFrame frame;
                        RecordSet recordSet;

                        Object result = null;
                        if (conditionItem.name.equals("PRIV_ID")) {

                            // If the dialog returns null, result stays null, so pick returns false
                            // and leaves value unchanged.
                            if ((frame = new SysPrivilegeFrame()) != null
                                    && (recordSet = frame.select(
                                            SysMessageTemplateFrame.this, null,
                                            true, true)) != null) {
                                int count = recordSet.recordCount();
                                // Several selected privileges give an array of their IDs, for
                                // example String[3] for three; a single one gives just its ID
                                // string.
                                if (count > 1) {
                                    String[] ids = new String[count];
                                    for (int i = 0; i < count; i++) {
                                        Record record = recordSet.getRecord(i);
                                        ids[i] = record.getField("PRIV_ID")
                                                .getString();
                                    }
                                    result = ids;
                                } else {
                                    result = recordSet.getRecord(0).getField(
                                            "PRIV_ID").getString();
                                }
                            }
                        }

                        if (result != null)
                            value.value = result;

                        return result != null ? true : false;
                    }
                });
    }

    /**
     * An empty PRIV_ID sets both PRIV_ID and PRIV_NAME to assigned null. Any other value is looked
     * up through an RMI stub bound to the default consumer's session, and a failure raises
     * DataAwareException 1004 carrying the message, which rejects the change.
     */
    private class DataSetPrivIdColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column,
                Variant newValue) {
            if (newValue.getString().length() == 0) {
                newValue.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull("PRIV_NAME");
            } else {
                SysPrivilege privilege = (SysPrivilege) new RMIProxy(Consumer
                        .getDefaultConsumer().getSession())
                        .newStub(SysPrivilege.class);

                VariantHolder successful = new VariantHolder();
                VariantHolder vrecordSet = new VariantHolder();

                // Pre-filled with an empty TransientRecordSet for the stub call to fill.
                vrecordSet.value = new TransientRecordSet();

                try {
                    if (!privilege.get(newValue.getString(), vrecordSet,
                            successful)) {
                        // When get returns false, successful.value holds the error text, which
                        // becomes this exception's message.
                        throw new Exception(((String) successful.value));
                    }
                    // PRIV_NAME is taken from the DESCRIPTION field of the first returned record.
                    dataSet.setString("PRIV_NAME", ((RecordSet) vrecordSet.value)
                            .getRecord(0).getField("DESCRIPTION").getString());
                } catch (Exception ee) {
                    throw new DataAwareException(1004,
                            ee.getMessage(), column, listTable);
                }
            }

        }
    }

    private class DataSetPrivIdColumnCustomEditListener implements
            ColumnCustomEditListener {

        /**
         * Opens the privilege selection dialog and returns the first chosen record's PRIV_ID as a
         * string Variant, or null when nothing is chosen.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet q = null;
            if ((q = new SysPrivilegeFrame().select(
                    SysMessageTemplateFrame.this, null, false)) != null) {
                Variant vvalue = new Variant(Variant.STRING);
                vvalue.setString(q.getRecord(0).getField("PRIV_ID").getString());
                return vvalue;
            }

            return null;
        }
    }

}
