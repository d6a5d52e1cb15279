/*
 * Edits the rows of SCM_UNIT_GRID, each pairing a grid id with one unit, in a single grid. Unit
 * codes are entered by typing or through the owner's unit selection dialog. The custom editor
 * keeps the picked record in selectedUnit and returns its code. The change listener's validate
 * then reuses that record if the codes match, or looks the code up otherwise. It fills UNIT_ID and
 * UNIT_NAME, then clears selectedUnit. Privilege checks, key setup and required-field checks are
 * supplied as overrides of the base frame.
 */
package com.jalratro.workbench.scheme.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.scheme.intf.ScmUnitGrid;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.math.BigDecimal;

public class ScmUnitGridFrame extends SingleDataSetFrame {
    // Unit picked in the selection dialog; consumed by the unit code validation.
    private Record selectedUnit;

    public ScmUnitGridFrame() {
        try {
            // If column setup throws, the error is only printed; pack still runs, so the frame is
            // sized with whatever columns were set.
            initGrid();
        }

        catch (Exception e) {
            e.printStackTrace();
        }
        this.pack();
    }

    private void initGrid() throws Exception {
        Column columnGridId = new Column();
        columnGridId.setHeaderForeground(SystemColor.activeCaption);
        // GRID_ID and UNIT_CODE get highlighted headers, matching the two columns that
        // validateData requires.
        columnGridId.setModel("SCM_UNIT_GRID.GRID_ID");
        Column columnUnitId = new Column();
        columnUnitId.setModel("SCM_UNIT_GRID.UNIT_ID");
        // UNIT_ID stays hidden; it is never typed and is filled from the chosen unit record.
        columnUnitId.setVisible(0);
        Column columnUnitCode = new Column();
        // UNIT_CODE and UNIT_NAME come from the SYS_UNIT model rather than SCM_UNIT_GRID, so their
        // values are looked up, not stored here.
        columnUnitCode.setModel("SYS_UNIT.UNIT_CODE");
        columnUnitCode.setHeaderForeground(SystemColor.activeCaption);
        columnUnitCode.setCustomEditable(true);
        columnUnitCode
            .addColumnCustomEditListener(new
                                         DataSetUnitCodeColumnCustomEditListener());
        columnUnitCode
            .addColumnChangeListener(new
                                     DetailUnitCodeColumnChangeListener());
        Column columnUnitName = new Column();
        columnUnitName.setEditable(false);
        columnUnitName.setModel("SYS_UNIT.UNIT_NAME");
        Column columnRowBg = new Column();
        columnRowBg.setModel("SCM_UNIT_GRID.ROW_BG");
        Column columnRowFg = new Column();
        columnRowFg.setModel("SCM_UNIT_GRID.ROW_FG");
        Column columnLayout = new Column();
        columnLayout.setModel("SCM_UNIT_GRID.LAYOUT");
        // The array order sets the order of the grid's columns.
        dataSet.setColumns(new Column[] {columnGridId, columnUnitId,
                           columnUnitCode, columnUnitName,
                           columnRowBg, columnRowFg, columnLayout});
        this.setTitle(DataModel.getDefault().getCaption("SCM_UNIT_GRID"));
        // The size scales with the row height; for example, a 20-pixel row gives 700 by 360
        // pixels.
        this.listTablePane.setPreferredSize(new Dimension(
            listTable.getRowHeight() * 35,
            listTable.getRowHeight() * 18));
    }

    @Override
    protected void checkPrivileges() throws Exception {
        // One holder is shared by all four checks, and each call may overwrite it. Each privilege
        // code is checked on its own, so a user can view without being able to add, modify or
        // delete.
        VariantHolder paId = new VariantHolder();
        this.canView = SysUserPaHelper.validate(null,
            "SCM_UNIT_GRID_VIEW", Global.UNKNOWN_ID, paId);
        this.canInsert = SysUserPaHelper.validate(null,
            "SCM_UNIT_GRID_ADD", Global.UNKNOWN_ID, paId);
        this.canModify = SysUserPaHelper.validate(null,
            "SCM_UNIT_GRID_MODIFY", Global.UNKNOWN_ID, paId);
        this.canDelete = SysUserPaHelper.validate(null,
            "SCM_UNIT_GRID_DELETE", Global.UNKNOWN_ID, paId);
    }

    @Override
    protected Object prepareData() throws Exception {
        entityClass = ScmUnitGrid.class;
        // The key and the unique columns are both the GRID_ID and UNIT_ID pair, so one grid cannot
        // list the same unit twice.
        keyColumns = new String[] {
                     "GRID_ID", "UNIT_ID"};
        uniqueColumns = new String[] {
                        "GRID_ID", "UNIT_ID"};
        return null;
    }

    @Override
    protected void validateData(ReadWriteRow modified,
                                ReadRow original) throws Exception {
        // Empty strings are rejected, and the exception points the grid at the offending column.
        if (modified.getString("GRID_ID").length() == 0) {
            throw new ColumnRequiredException(modified.getColumn("GRID_ID"),
                                              listTable);
        }
        if (modified.getString("UNIT_CODE").length() == 0) {
            throw new ColumnRequiredException(modified.getColumn("UNIT_CODE"),
                                              listTable);
        }
    }

    private class DataSetUnitCodeColumnCustomEditListener
        implements ColumnCustomEditListener {
        public DataSetUnitCodeColumnCustomEditListener() {
        }

        public Variant customEdit(DataSet dataSet, Column column) {
            // The dialog offers the units of the owner stored in the consumer environment under
            // OWNER_ID.
            BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().
                getEnv(
                "OWNER_ID");
            RecordSet dlgRecordSet =
                SysOwnerUnitSelectDialog.
                select(
                ScmUnitGridFrame.this, ownerId, null, null, false, true);

            // When the dialog gives no record set, null is returned; otherwise only the first
            // record is used.
            if (dlgRecordSet != null) {
                selectedUnit = dlgRecordSet.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.
                    setString(selectedUnit.getField("UNIT_CODE").
                              getString());
                return value;
            }

            return null;
        }
    }

    private class DetailUnitCodeColumnChangeListener
        extends ColumnChangeAdapter {
        public DetailUnitCodeColumnChangeListener() {
        }

        public void validate(DataSet dataSet, Column column, Variant value) throws
            Exception {
            // The code is trimmed only for the empty test and the match against the dialog pick.
            String oldCode = value.getString().toString().trim();
            BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().
                getEnv(
                "OWNER_ID");

            if (oldCode.length() == 0) {
                // Clearing the code also clears the unit id and name, so no stale unit stays
                // linked.
                value.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull("UNIT_ID");
                dataSet.setAssignedNull("UNIT_CODE");
                dataSet.setAssignedNull("UNIT_NAME");
            }
            else {
                // Look the unit up unless it was just picked in the dialog.
                if (selectedUnit == null ||
                    !selectedUnit.getField("UNIT_CODE").getString().
                    equals(oldCode)) {
                    VariantHolder result = new VariantHolder(), error =
                        new VariantHolder();
                    result.value = new TransientRecordSet();
                    // The lookup uses the untrimmed value. On failure, the helper's error text is
                    // thrown, which rejects the edit.
                    if (!SysUnitHelper.get(ownerId, value.toString(), null,
                                           true,
                                           ScmUnitGridFrame.this, result,
                                           error)) {
                        throw new Exception( (String) error.value);
                    }

                    selectedUnit = ( (RecordSet) result.value).getRecord(0);
                    // The value is rewritten with the code from the record, so the column holds
                    // the code as stored.
                    value.setString(selectedUnit.getField("UNIT_CODE").
                                    getString());
                }

                try {
                    dataSet.setBigDecimal("UNIT_ID",
                                          selectedUnit.getField("UNIT_ID").
                                          getNumber());
                    dataSet.setString("UNIT_NAME",
                                      selectedUnit.getField("UNIT_NAME").
                                      getString());
                }
                finally {
                    // selectedUnit is cleared even if setting the fields throws, so a later typed
                    // code never matches an old pick.
                    selectedUnit = null;
                }
            }
        }
    }
}
