/*
 * Displays system parameter records in an editable table and lets users add, modify and delete
 * them. prepareData names the entity, makes PARM_ID both the key and the unique column, and
 * fetches the boolean code list that prepared loads into booleanSet. Each of the three flags
 * UNIT_ENABLED, PRSNL_ENABLED and MACH_ENABLED is set through a description column whose pick list
 * reads that shared booleanSet. validateData rejects a row that lacks the id or any of the three
 * flags, and a change listener trims the id as it is entered.
 */
package com.jalratro.workbench.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.intf.SysParameter;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.SystemColor;

/**
 * 系统参数Frame类。该类负责显示系统参数记录信息，并支持记录的增加、修改及删除。
 *
 */

public class SysParameterFrame extends SingleDataSetFrame {

    /**
     * Boolean code list shared by the three flag pick lists; each list maps CODE to its flag
     * column and shows DESCRIPTION.
     */
    private StorageDataSet booleanSet;

    public SysParameterFrame() {
        try {
            // A failure here is only printed, so the frame still opens and is packed to the
            // preferred size set in initColumns.
            initColumns();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        pack();
    }

    protected Object prepareData() throws Exception {
        entityClass = SysParameter.class;
        keyColumns = new String[] {"PARM_ID"};
        uniqueColumns = new String[] {"PARM_ID"};

        // Returns a single RecordSet, not an array, which is what prepared casts it to.
        return SysCodeHelper.getRecordSet("BOOLEAN");
    }

    protected void prepared(Object preparedData) {
        RecordSet rs = (RecordSet)preparedData;
        DataSetHelper.loadFromRecordSet(booleanSet, rs);
    }

    protected void checkPrivileges() throws Exception {
        // Each permission flag comes from a separate check of one privilege code, with a null
        // first argument and Global.UNKNOWN_ID; the shared message holder is not read afterwards.
        VariantHolder msgHolder = new VariantHolder();
        canView = SysUserPaHelper.validate(
            null, "SYS_PARAMETER_VIEW", Global.UNKNOWN_ID, msgHolder
        );
        canInsert = SysUserPaHelper.validate(
            null, "SYS_PARAMETER_ADD", Global.UNKNOWN_ID, msgHolder
        );
        canModify = SysUserPaHelper.validate(
            null, "SYS_PARAMETER_MODIFY", Global.UNKNOWN_ID, msgHolder
        );
        canDelete = SysUserPaHelper.validate(
            null, "SYS_PARAMETER_DELETE", Global.UNKNOWN_ID, msgHolder
        );
    }

    protected void validateData(ReadWriteRow row, ReadRow oldRow)
        throws Exception
    {
        // The checks run in a fixed order and stop at the first empty value, so a row missing
        // several values reports only the first.
        if (row.getString("PARM_ID").length() == 0) {
            throw new ColumnRequiredException(
                row.getColumn("PARM_ID"), listTable
            );
        }
        else if (row.getString("UNIT_ENABLED").length() == 0) {
            // Each flag is reported against its description column, which the user edits, rather
            // than the flag column that the pick list fills.
            throw new ColumnRequiredException(
                row.getColumn("UNIT_ENABLED_DESC"), listTable
            );
        }
        else if (row.getString("PRSNL_ENABLED").length() == 0) {
            throw new ColumnRequiredException(
                row.getColumn("PRSNL_ENABLED_DESC"), listTable
            );
        }
        else if (row.getString("MACH_ENABLED").length() == 0) {
            throw new ColumnRequiredException(
                row.getColumn("MACH_ENABLED_DESC"), listTable
            );
        }
    }

    private class ParmIdColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet set, Column col, Variant value) {
            // An empty id becomes an assigned null and any other value is trimmed, so "  P1 " is
            // stored as "P1"; a value of only spaces is not empty here, so it is trimmed to an
            // empty string instead of becoming null.
            if (value.getString().length() == 0) {
                value.setNull(Variant.ASSIGNED_NULL);
            }
            else {
                value.setString(value.getString().trim());
            }
        }
    }

    private void initColumns() throws Exception {
        booleanSet = new StorageDataSet();

        Column parmIdCol = new Column();
        parmIdCol.setHeaderForeground(SystemColor.activeCaption);
        parmIdCol.setModel("SYS_PARAMETER.PARM_ID");
        // Every new PARM_ID passes through ParmIdColumnChangeListener.
        parmIdCol.addColumnChangeListener(new ParmIdColumnChangeListener());

        Column descCol = new Column();
        descCol.setModel("SYS_PARAMETER.DESCRIPTION");

        Column unitEnabledCol = new Column();
        unitEnabledCol.setVisible(0);
        unitEnabledCol.setModel("SYS_PARAMETER.UNIT_ENABLED");

        Column unitEnabledDescCol = new Column();
        unitEnabledDescCol.setHeaderForeground(SystemColor.activeCaption);
        unitEnabledDescCol.setCalcType(3);
        // Choosing a description copies the matching CODE into UNIT_ENABLED; the same pattern is
        // repeated below for PRSNL_ENABLED and MACH_ENABLED.
        unitEnabledDescCol.setPickList(
            new PickListDescriptor(
                booleanSet,
                new String[] {"CODE"},
                new String[] {"DESCRIPTION"},
                new String[] {"UNIT_ENABLED"},
                "DESCRIPTION",
                true
            )
        );
        unitEnabledDescCol.setModel("SYS_CODE_DESC.UNIT_ENABLED_DESC");

        Column prsnlEnabledCol = new Column();
        prsnlEnabledCol.setVisible(0);
        prsnlEnabledCol.setModel("SYS_PARAMETER.PRSNL_ENABLED");

        Column prsnlEnabledDescCol = new Column();
        prsnlEnabledDescCol.setHeaderForeground(SystemColor.activeCaption);
        prsnlEnabledDescCol.setCalcType(3);
        prsnlEnabledDescCol.setPickList(
            new PickListDescriptor(
                booleanSet,
                new String[] {"CODE"},
                new String[] {"DESCRIPTION"},
                new String[] {"PRSNL_ENABLED"},
                "DESCRIPTION",
                true
            )
        );
        prsnlEnabledDescCol.setModel("SYS_CODE_DESC.PRSNL_ENABLED_DESC");

        Column machEnabledCol = new Column();
        machEnabledCol.setVisible(0);
        machEnabledCol.setModel("SYS_PARAMETER.MACH_ENABLED");

        Column machEnabledDescCol = new Column();
        machEnabledDescCol.setHeaderForeground(SystemColor.activeCaption);
        machEnabledDescCol.setCalcType(3);
        machEnabledDescCol.setPickList(
            new PickListDescriptor(
                booleanSet,
                new String[] {"CODE"},
                new String[] {"DESCRIPTION"},
                new String[] {"MACH_ENABLED"},
                "DESCRIPTION",
                true
            )
        );
        machEnabledDescCol.setModel("SYS_CODE_DESC.MACH_ENABLED_DESC");

        Column parmValCol = new Column();
        parmValCol.setModel("SYS_PARAMETER.PARM_VAL");

        Column seqNumColumn = new Column();
        seqNumColumn.setModel("SYS_PARAMETER.SEQ_NUM");

        // Replaces the frame's columns with these ten, in this order.
        dataSet.setColumns(
            new Column[] {
                parmIdCol, descCol, unitEnabledCol, unitEnabledDescCol,
                prsnlEnabledCol, prsnlEnabledDescCol, machEnabledCol,
                machEnabledDescCol, parmValCol, seqNumColumn
            }
        );

        setTitle(DataModel.getDefault().getCaption("SYS_PARAMETER"));
        // With 20-pixel rows, the list pane asks for 600 by 300 pixels.
        listTablePane.setPreferredSize(
            new Dimension(
                30 * listTable.getRowHeight(), 15 * listTable.getRowHeight()
            )
        );
    }
}
