/*
 * Displays system function records in an editable table and lets users add, modify and delete
 * them, building its twelve columns once in the constructor. prepareData names the entity and its
 * unique column and fetches the boolean code list and the function-type phrase list. prepared
 * copies those lists into the two local data sets behind the pick list and the item list. The
 * privilege id column is edited through a selection dialog, whose chosen record reaches the change
 * listener through privilegeRecord so the privilege name can be filled in. A custom renderer turns
 * each row's icon path into an image.
 */
package com.jalratro.workbench.config.client;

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
import com.jalratro.workbench.config.intf.SysFunction;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysPrivilegeFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysPrivilege;
import com.jalratro.workbench.types.Global;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.SystemColor;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * 系统功能Frame类。该类负责显示系统功能记录信息，并支持记录的增加、修改及删除。
 *
 */

public class SysFunctionFrame extends SingleDataSetFrame {

    /**
     * Holds the boolean code list, used as the pick-list source that maps a CODE to PRIV_SELF_CHK
     * and shows its DESCRIPTION in PRIV_SELF_CHK_DESC.
     */
    private StorageDataSet booleanSet;
    /**
     * Holds the FUNC_TYPE phrases that the FUNC_TYPE column offers as its item list.
     */
    private StorageDataSet phraseSet;

    public SysFunctionFrame() {
        try {
            // The columns must exist before the renderer is attached and before pack sizes the
            // window from the preferred size set in initColumns; a failure is only printed, so the
            // frame still opens.
            initColumns();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Registered for Object, so every Object-typed column is drawn by IconRenderer, not only
        // the icon column.
        listTable.setDefaultRenderer(Object.class,new IconRenderer());

        pack();
    }

    /**
     * The two record sets are returned in a fixed order, boolean codes first and function-type
     * phrases second, which prepared relies on.
     */
    protected Object prepareData() throws Exception {
        entityClass = SysFunction.class;
        uniqueColumns = new String[] {"FUNC_ID"};

        return new RecordSet[] {
            SysCodeHelper.getRecordSet("BOOLEAN"),
            SysPhraseHelper.getRecordSet("FUNC_TYPE")
        };
    }

    protected void prepared(Object preparedData) {
        // Index 0 feeds booleanSet and index 1 feeds phraseSet, matching the order built in
        // prepareData.
        Object[] data = (Object[])preparedData;
        DataSetHelper.loadFromRecordSet(booleanSet, (RecordSet)data[0]);
        DataSetHelper.loadFromRecordSet(phraseSet, (RecordSet)data[1]);
    }

    protected void checkPrivileges() throws Exception {
        // Each permission flag comes from its own check of one privilege code, with a null first
        // argument and Global.UNKNOWN_ID; the shared message holder is not read afterwards.
        VariantHolder msgHolder = new VariantHolder();
        canView = SysUserPaHelper.validate(
            null, "SYS_FUNCTION_VIEW", Global.UNKNOWN_ID, msgHolder
        );
        canInsert = SysUserPaHelper.validate(
            null, "SYS_FUNCTION_ADD", Global.UNKNOWN_ID, msgHolder
        );
        canModify = SysUserPaHelper.validate(
            null, "SYS_FUNCTION_MODIFY", Global.UNKNOWN_ID, msgHolder
        );
        canDelete = SysUserPaHelper.validate(
            null, "SYS_FUNCTION_DELETE", Global.UNKNOWN_ID, msgHolder
        );
    }

    protected void validateData(ReadWriteRow row, ReadRow oldRow)
        throws Exception
    {
        // Only the first missing value is reported: an empty FUNC_ID is raised before
        // PRIV_SELF_CHK is looked at.
        if (row.getString("FUNC_ID").length() == 0) {
            throw new ColumnRequiredException(
                row.getColumn("FUNC_ID"), listTable
            );
        }
        else if (row.getString("PRIV_SELF_CHK").length() == 0) {
            // PRIV_SELF_CHK is set through the pick list, so the error points at
            // PRIV_SELF_CHK_DESC, the column the user actually edits.
            throw new ColumnRequiredException(
                row.getColumn("PRIV_SELF_CHK_DESC"), listTable
            );
        }
    }

    /**
     * Supplies the privilege id column's value, when the user asks to edit it, from a privilege
     * selection dialog instead of typed input.
     */
    private class DataSetPrivIdColumnCustomEditListener implements
        ColumnCustomEditListener
    {
        public Variant customEdit(DataSet set, Column col) {
            // select returns null when the dialog yields no choice; when it returns a set, only
            // the first record is used.
            RecordSet ps =
                new SysPrivilegeFrame().select(
                    SysFunctionFrame.this, null, false
                )
            ;

            if (ps != null) {
                // Kept so the change listener can take the description from it instead of calling
                // the server again for the same id.
                privilegeRecord = ps.getRecord(0);

                Variant result = new Variant(Variant.STRING);
                result.setString(privilegeRecord.getField("PRIV_ID").getString());

                return result;
            }
            else {
                // Returning null leaves the column as it was.
                return null;
            }
        }
    }

    /**
     * Checks each new privilege id and fills the read-only PRIV_NAME column with the matching
     * description.
     */
    private class DataSetPrivIdColumnChangeListener extends
        ColumnChangeAdapter
    {
        public void validate(DataSet set, Column col, Variant value) {
            // An empty id sets both the id and PRIV_NAME to assigned null, so no name is left over
            // from the previous privilege.
            if (value.getString().length() == 0) {
                value.setNull(Variant.ASSIGNED_NULL);
                set.setAssignedNull("PRIV_NAME");
            }
            else {
                // A remote lookup runs only when no record was handed over by the dialog, or when
                // its id differs from the new value, as when the id is typed. For example, picking
                // P01 in the dialog stores its record, and this test then sees P01 match and skips
                // the call.
                if (
                    privilegeRecord == null ||
                    !privilegeRecord.getField("PRIV_ID").getString().equals(
                        value.getString()
                    )
                ) {
                    SysPrivilege privilege =
                        (SysPrivilege)new RMIProxy(
                            Consumer.getDefaultConsumer().getSession()
                        ).newStub(SysPrivilege.class)
                    ;
                    VariantHolder vh = new VariantHolder();
                    // The caller supplies the empty record set that get fills on success.
                    vh.value = new TransientRecordSet();
                    VariantHolder msgHolder = new VariantHolder();
                    try {
                        if (
                            privilege.get(value.getString(), vh, msgHolder)
                        ) {
                            privilegeRecord =
                                ((RecordSet)vh.value).getRecord(0)
                            ;
                        }
                        else {
                            // A false result becomes an exception carrying the server message, so
                            // the catch below reports it the same way as a remote failure.
                            throw new Exception((String)msgHolder.value);
                        }
                    }
                    catch (Exception ex) {
                        // Rejects the value with code 1004 and the original message, tied to the
                        // privilege id column of the list table.
                        throw new DataAwareException(
                            1004, ex.getMessage(),
                            col, listTable
                        );
                    }
                }

                try {
                    set.setString(
                        "PRIV_NAME",
                        privilegeRecord.getField("DESCRIPTION").getString()
                    );
                }
                finally {
                    // Cleared in every case, even if setting PRIV_NAME fails, so a record from an
                    // earlier pick is never matched against a later typed id.
                    privilegeRecord = null;
                }
            }
        }
    }

    /**
     * Draws the icon display column as the image named by the same row's icon path, and every
     * other cell in the default way.
     */
    private class IconRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus, int row,
            int column)
        {
            int iconDispColIdx = 0;
            int iconPathColIdx = 0;
            // Column positions are found on every call by comparing header names with the captions
            // of ICON_DISP and ICON_PATH; a caption that matches no header leaves its index at 0.
            for (int i = 0; i < table.getColumnCount(); i++) {
                if (
                    table.getColumnName(i).equals(
                        dataSet.getColumn("ICON_DISP").getCaption()
                    )
                ) {
                    iconDispColIdx = i;
                }
                else if (
                    table.getColumnName(i).equals(
                        dataSet.getColumn("ICON_PATH").getCaption()
                    )
                ) {
                    iconPathColIdx = i;
                }
            }
            Object icoPath = table.getValueAt(row, iconPathColIdx);
            // The default component is built first, so cells outside the icon column, and rows
            // with no path, come back unchanged.
            Component comp = super.getTableCellRendererComponent(
                table, value, isSelected, hasFocus, row, column
            );
            // The path is resolved as a class-path resource through this class's loader.
            if (icoPath != null && column == iconDispColIdx) {
                ImageIcon icoDisp = null;
                try {
                    icoDisp = new ImageIcon(getClass().getClassLoader(
                        ).getResource((String)icoPath)
                    );
                }catch (Exception ex) {
                    //ignore
                }
                // Any failure while loading, such as a path with no matching resource, leaves
                // icoDisp null, and the cell shows an empty label instead of an error.
                if (icoDisp != null) {
                    comp = new JLabel(icoDisp);
                }
                else {
                    comp = new JLabel();
                }
            }
            return comp;
        }
    }

    /**
     * Passes a record from the custom-edit listener, which sets it, to the change listener, which
     * reads it and then clears it.
     */
    private Record privilegeRecord = null;

    /**
     * Builds the two lookup data sets and the twelve columns in their display order, then sets the
     * window title and size.
     */
    private void initColumns() throws Exception {
        booleanSet = new StorageDataSet();

        phraseSet = new StorageDataSet();
        phraseSet.open();

        Column funcIdCol = new Column();
        funcIdCol.setHeaderForeground(SystemColor.activeCaption);
        funcIdCol.setModel("SYS_FUNCTION.FUNC_ID");

        Column descCol = new Column();
        descCol.setModel("SYS_FUNCTION.DESCRIPTION");

        Column privSelfChkCol = new Column();
        privSelfChkCol.setVisible(0);
        privSelfChkCol.setModel("SYS_FUNCTION.PRIV_SELF_CHK");

        Column privSelfChkDescCol = new Column();
        privSelfChkDescCol.setHeaderForeground(SystemColor.activeCaption);
        privSelfChkDescCol.setCalcType(3);
        // Choosing an entry copies the booleanSet CODE into PRIV_SELF_CHK and shows its
        // DESCRIPTION in this column.
        privSelfChkDescCol.setPickList(
            new PickListDescriptor(
                booleanSet,
                new String[] {"CODE"},
                new String[] {"DESCRIPTION"},
                new String[] {"PRIV_SELF_CHK"},
                "DESCRIPTION",
                true
            )
        );
        privSelfChkDescCol.setModel("SYS_CODE_DESC.PRIV_SELF_CHK_DESC");

        Column privIdCol = new Column();
        // Editing this column calls DataSetPrivIdColumnCustomEditListener, and every new value,
        // picked or typed, then passes through DataSetPrivIdColumnChangeListener.
        privIdCol.setCustomEditable(true);
        privIdCol.addColumnCustomEditListener(
            new DataSetPrivIdColumnCustomEditListener()
        );
        privIdCol.addColumnChangeListener(
            new DataSetPrivIdColumnChangeListener()
        );
        privIdCol.setModel("SYS_FUNCTION.PRIV_ID");

        Column privNameCol = new Column();
        // Filled only by the privilege id change listener.
        privNameCol.setEditable(false);
        privNameCol.setModel("SYS_PRIVILEGE.PRIV_NAME");

        Column moduleCol = new Column();
        moduleCol.setModel("SYS_FUNCTION.MODULE");

        Column methodCol = new Column();
        methodCol.setModel("SYS_FUNCTION.METHOD");

        Column parmStrCol = new Column();
        parmStrCol.setModel("SYS_FUNCTION.PARM_STR");

        Column icoPathCol = new Column();
        icoPathCol.setModel("SYS_FUNCTION.ICON_PATH");

        Column icoDispCol = new Column();
        icoDispCol.setModel("SYS_FUNCTION.ICON_DISP");
        // Holds an object rather than text and cannot be edited; IconRenderer draws its cells from
        // ICON_PATH.
        icoDispCol.setDataType(com.borland.dx.dataset.Variant.OBJECT);
        icoDispCol.setEditable(false);

        Column funcTypeCol = new Column();
        funcTypeCol.setModel("SYS_FUNCTION.FUNC_TYPE");
        // Offers the PHRASE values of phraseSet as choices.
        funcTypeCol.setItemList(
            new ItemListDescriptor(phraseSet, "PHRASE", true)
        );

        dataSet.setColumns(
            new Column[] {
                funcIdCol, descCol, privSelfChkCol, privSelfChkDescCol,
                privIdCol, privNameCol, moduleCol, methodCol, parmStrCol,
                icoPathCol, icoDispCol, funcTypeCol
            }
        );

        setTitle(DataModel.getDefault().getCaption("SYS_FUNCTION"));
        // Sized in multiples of the table row height, so 20-pixel rows give 700 by 320 pixels.
        listTablePane.setPreferredSize(
            new Dimension(
                35 * listTable.getRowHeight(), 16 * listTable.getRowHeight()
            )
        );
    }

    protected void prepareConditions() {
        // Attaches a picker to the PRIV_ID query condition so that privileges are chosen from a
        // dialog.
        ConditionItemsHelper.bindPicker(
            conditionItems,
            new String[]{"PRIV_ID"},
            new ConditionValuePickable() {
                public boolean pick(ConditionItem item,
                    VariantHolder valueHolder)
                {
                    Object value = null;
                    if (item.name.equals("PRIV_ID")) {
                        // This dialog is opened with different flags from the editing one, and it
                        // can return several records.
                        RecordSet ps =
                            new SysPrivilegeFrame().select(
                                SysFunctionFrame.this, null, true, true
                            )
                        ;
                        if (ps != null) {
                            int count = ps.recordCount();
                            // Several selections become a String array of ids, and a single
                            // selection becomes a plain String; for example, three picked
                            // privileges give an array of three ids.
                            if (count > 1) {
                                String[] privIds = new String[count];

                                for (int i = 0; i < count; i++) {
                                    privIds[i] = ps.getRecord(i
                                        ).getField("PRIV_ID").getString();
                                }
                                value = privIds;
                            }
                            else {
                                value =
                                    ps.getRecord(0).getField("PRIV_ID"
                                    ).getString()
                                ;
                            }
                        }
                    }
                    // A null value, from a cancelled dialog or from another condition name, leaves
                    // the holder untouched and returns false.
                    if (value != null) {
                        valueHolder.value = value;
                    }
                    return value != null;
                }
            }
        );
    }
}
