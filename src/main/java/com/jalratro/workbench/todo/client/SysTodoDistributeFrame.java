/*
 * Maintains rows of SYS_TODO_SUBS keyed by SUBR_ID, TTP_ID and LSND_UNIT_ID, edited in one grid
 * data set with joined name, title and privilege columns. Users enter SUBR_NUM, TTP_ID and
 * LSND_UNIT_NUM, typed or picked from a dialog. Column change listeners resolve those values
 * through lookups into the hidden id columns and read-only name columns. validateData then
 * enforces required columns, fills a default unit and checks the template's privilege before a row
 * is saved. A toolbar action appends many rows from a batch dialog and skips ones already present,
 * and every lookup shares the ownerId read when the frame is built.
 */
package com.jalratro.workbench.todo.client;

import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysPersonnelHelper;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.todo.intf.SysTodoDistribute;
import com.jalratro.workbench.todo.intf.SysTodoTemplate;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;

public class SysTodoDistributeFrame extends SingleDataSetFrame {
    private JButton batchAppendButton;

    /**
     * Read once from the consumer environment when the frame is built, then passed to every unit
     * and personnel lookup and dialog, and to the privilege check in validateData.
     */
    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
            .getEnv("OWNER_ID");

    /**
     * Created at field initialisation so it exists before initView attaches it to the toolbar
     * button.
     */
    protected BatchAppendAction batchAppendAction = new BatchAppendAction();

    @Override
    protected void checkPrivileges() throws Exception {
        // One holder is shared by all four checks and overwritten by each, and nothing here reads
        // it afterwards; each flag is decided by its own privilege code against Global.UNKNOWN_ID.
        VariantHolder privDesc = new VariantHolder();
        canView = SysUserPaHelper.validate(null, "SYS_TODO_DISTRIBUTE_VIEW",
                Global.UNKNOWN_ID, privDesc);

        canInsert = SysUserPaHelper.validate(null, "SYS_TODO_DISTRIBUTE_ADD",
                Global.UNKNOWN_ID, privDesc);

        canModify = SysUserPaHelper.validate(null, "SYS_TODO_DISTRIBUTE_MODIFY",
                Global.UNKNOWN_ID, privDesc);

        canDelete = SysUserPaHelper.validate(null, "SYS_TODO_DISTRIBUTE_DELETE",
                Global.UNKNOWN_ID, privDesc);
    }

    @Override
    protected void prepareConditions() {
        // Only the SUBR_NUM and LSND_UNIT_NUM condition items get this picker; pick reports
        // through its return value whether it produced a value.
        ConditionItemsHelper.bindPicker(conditionItems, new String[] {
                "SUBR_NUM", "LSND_UNIT_NUM" }, new ConditionValuePickable() {

            @Override
            public boolean pick(ConditionItem conditionItem,
                    VariantHolder<Object> conditionValue) {
                Object _conditionValue = null;

                String fieldName = conditionItem.name;

                if (fieldName.equals("LSND_UNIT_NUM")) {
                    RecordSet result;

                    if ((result = SysOwnerUnitSelectDialog.select(
                            SysTodoDistributeFrame.this, ownerId, null, true,
                            true)) != null) {
                        int recordCount = result.recordCount();

                        // Several picked units become a String array and a single one a plain
                        // String; for example, picking three units yields an array of their three
                        // UNIT_NUM values.
                        if (recordCount > 1) {
                            String[] numbers = new String[recordCount];

                            for (int i = 0; i < recordCount; i++) {
                                numbers[i] = result.getRecord(i).getField(
                                        "UNIT_NUM").getString();
                            }

                            _conditionValue = numbers;
                        } else {
                            _conditionValue = result.getRecord(0).getField(
                                    "UNIT_NUM").getString();
                        }
                    }
                } else if (fieldName.equals("SUBR_NUM")) {
                    RecordSet result;

                    if ((result = SysOwnerPersonnelSelectDialog.select(
                            SysTodoDistributeFrame.this, ownerId, "US", null,
                            true, true)) != null) {
                        int recordCount = result.recordCount();

                        if (recordCount > 1) {
                            String[] numbers = new String[recordCount];

                            for (int i = 0; i < recordCount; i++) {
                                numbers[i] = result.getRecord(i).getField(
                                        "PRSNL_NUM").getString();
                            }

                            _conditionValue = numbers;
                        } else {
                            _conditionValue = result.getRecord(0).getField(
                                    "PRSNL_NUM").getString();
                        }
                    }
                }

                // When the dialog returns null, conditionValue is left untouched and pick returns
                // false, so the condition item keeps its previous value.
                if (_conditionValue != null) {
                    conditionValue.value = _conditionValue;
                }

                if (_conditionValue != null) {
                    return true;
                } else {
                    return false;
                }
            }

        });

    }

    @Override
    protected void prepared(Object ID) throws Exception {

    }

    @Override
    protected Object prepareData() throws Exception {
        // The three key columns form a composite key, so one row exists per SUBR_ID, TTP_ID and
        // LSND_UNIT_ID combination.
        entityClass = SysTodoDistribute.class;
        keyColumns = new String[] { "SUBR_ID", "TTP_ID", "LSND_UNIT_ID" };
        return null;
    }

    @Override
    protected void validateData(ReadWriteRow row, ReadRow editingRow)
            throws Exception {
        // SUBR_ID is hidden and only filled by the SUBR_NUM change listener, so the error is
        // attached to the visible SUBR_NUM column the user can fix.
        if (row.isNull("SUBR_ID")) {
            throw new ColumnRequiredException(row.getColumn("SUBR_NUM"),
                    listTable);
        }

        // TTP_ID is checked by string length, so an empty string fails here just like a missing
        // template.
        if (row.getString("TTP_ID").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("TTP_ID"),
                    listTable);
        }

        // The unit is optional; leaving it blank stores Global.GLOBAL_ID so the third key column
        // is never null on save, and this must run before the privilege check below, which uses
        // that unit.
        if (row.isNull("LSND_UNIT_ID")) {
            row.setBigDecimal("LSND_UNIT_ID", Global.GLOBAL_ID);
        }

        // Only templates whose joined PRIV_ID is non-empty need a check, which validates that
        // privilege for SUBR_ID and ownerId within the row's unit and uses privDesc as the error
        // text on failure.
        if (row.getString("PRIV_ID").length() > 0) {
            VariantHolder privDesc = new VariantHolder();

            if (!SysUserPaHelper.validate(new BigDecimal[] {
                    row.getBigDecimal("SUBR_ID"), ownerId },
                    row.getString("PRIV_ID"), row.getBigDecimal("LSND_UNIT_ID"),
                    privDesc)) {
                throw new Exception((String) privDesc.value);
            }
        }

    }

    public SysTodoDistributeFrame() {
        super();
        try {
            // A failure in initView is only printed, so the frame is still packed and shown with
            // whatever columns were set up.
            initView();
        } catch (Exception exc) {
            exc.printStackTrace();

        }
        pack();
    }

    private void initView() throws Exception {
        // visibility 0: hidden column
        Column SUBR_ID = new Column();
        SUBR_ID.setVisible(0);
        SUBR_ID.setModel("SYS_TODO_SUBS.SUBR_ID");

        Column SUBR_NUM = new Column();
        // Custom editing opens the personnel dialog, and both typed and picked values pass through
        // the change listener, which upper-cases input and fills SUBR_ID and SUBR_NAME.
        SUBR_NUM.setCustomEditable(true);
        SUBR_NUM
                .addColumnChangeListener(new DataSetSubrNumColumnChangeListener());

        SUBR_NUM.addColumnCustomEditListener(new DataSetSubrNumColumnCustomEditListener());
        SUBR_NUM.setCharacterCase(CharacterCase.upperCase);
        // SUBR_NUM and TTP_ID share this header colour, and they are the two columns validateData
        // requires.
        SUBR_NUM.setHeaderForeground(SystemColor.activeCaption);
        SUBR_NUM.setModel("SUBR.SUBR_NUM");

        Column SUBR_NAME = new Column();
        SUBR_NAME.setModel("SUBR.SUBR_NAME");
        SUBR_NAME.setEditable(false);

        Column TTP_ID = new Column();
        TTP_ID.setCustomEditable(true);
        TTP_ID.addColumnChangeListener(new DataSetTtpIdColumnChangeListener());
        TTP_ID.addColumnCustomEditListener(new DataSetTtpIdColumnCustomEditListener());

        TTP_ID.setHeaderForeground(SystemColor.activeCaption);
        TTP_ID.setModel("SYS_TODO_SUBS.TTP_ID");

        Column TITLE = new Column();
        TITLE.setModel("SYS_TTP.TITLE");
        TITLE.setEditable(false);

        Column PRIV_ID = new Column();
        // Hidden, but validateData reads it to decide whether a privilege check is needed.
        PRIV_ID.setModel("SYS_TTP.PRIV_ID");
        PRIV_ID.setVisible(0);

        Column LSND_UNIT_ID = new Column();
        LSND_UNIT_ID.setVisible(0);
        LSND_UNIT_ID.setModel("SYS_TODO_SUBS.LSND_UNIT_ID");

        Column LSND_UNIT_NUM = new Column();
        // Unlike SUBR_NUM, unit numbers are not case-converted; the change listener resolves them
        // into LSND_UNIT_ID and LSND_UNIT_NAME.
        LSND_UNIT_NUM.setCustomEditable(true);
        LSND_UNIT_NUM
                .addColumnCustomEditListener(new DataSetLsndUnitNumColumnCustomEditListener());
        LSND_UNIT_NUM
                .addColumnChangeListener(new DataSetLsndUnitNumColumnChangeListener());
        LSND_UNIT_NUM.setModel("LSND_UNIT.LSND_UNIT_NUM");

        Column LSND_UNIT_NAME = new Column();
        LSND_UNIT_NAME.setModel("LSND_UNIT.LSND_UNIT_NAME");
        LSND_UNIT_NAME.setEditable(false);

        Column EXPD_DATE = new Column();
        EXPD_DATE.setModel("SYS_TODO_SUBS.EXPD_DATE");

        // This array fixes the grid's column order, and the hidden id columns still take part in
        // keys and validation.
        dataSet.setColumns(new Column[] { SUBR_ID, SUBR_NUM, SUBR_NAME,
                TTP_ID, TITLE, PRIV_ID, LSND_UNIT_ID, LSND_UNIT_NUM,
                LSND_UNIT_NAME, EXPD_DATE });

        setTitle(MessageFormat.format(DataModel.getDefault().getCaption("DISTRIBUTION_OF"),
                DataModel.getDefault().getCaption("SYS_TTP")));

        mainPane.setResizeWeight(1.0);

        mainToolBar.addSeparator();

        batchAppendButton = new JButton();
        batchAppendButton.setAction(batchAppendAction);
        // setAction copies the action's caption onto the button, so clearing the text leaves only
        // the icon, with the caption kept as the tooltip.
        batchAppendButton.setText("");
        mainToolBar.add(batchAppendButton);

        // The size scales with the row height: at a row height of 16 the list pane asks for 576 by
        // 320 pixels.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 36, listTable.getRowHeight() * 20));
    }

    /**
     * Appends one row per record returned by the batch dialog, skipping records that match a row
     * already in the data set.
     */
    private class BatchAppendAction extends AbstractAction {

        public BatchAppendAction() {
            super(DataModel.getDefault().getCaption("BATCH_NEW"), null);

            // The icon is loaded only at run time, so a GUI designer can build the action without
            // the resource.
            if (!Beans.isDesignTime()) {
                putValue(
                        SMALL_ICON,
                        new ImageIcon(
                                getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/batch.png")));
            }

            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("BATCH_NEW"));
        }

        @Override
        public void actionPerformed(ActionEvent arg0) {
            RecordSet result;

            if ((result = SysTodoDistributeBatchAppendDialog.select(
                    SysTodoDistributeFrame.this, true)) != null) {

                // The pending edit is closed first so the loop starts from a posted state: a new
                // row without TTP_ID is cancelled because it could not pass validateData, and any
                // other row is posted.
                if (dataSet.isEditingNewRow() && dataSet.isNull("TTP_ID")) {
                    dataSet.cancel();
                } else {
                    dataSet.post();
                }

                for (int i = 0; i < result.recordCount(); i++) {
                    String lsndUnitNum = result.getRecord(i)
                            .getField("LSND_UNIT_NUM").getString();

                    // 自动结算单位未填充时缺省父单位为全球单位（编号为空），导致行唯一性校验无法识别
                    DataRow dataRow = lsndUnitNum.length() == 0 ? new DataRow(
                            dataSet, new String[] { "SUBR_NUM", "TTP_ID",
                                    "LSND_UNIT_ID" }) : new DataRow(dataSet,
                            new String[] { "SUBR_NUM", "TTP_ID",
                                    "LSND_UNIT_NUM" });

                    dataRow.setString("SUBR_NUM", result.getRecord(i)
                            .getField("SUBR_NUM").getString());
                    dataRow.setString("TTP_ID", result.getRecord(i)
                            .getField("TTP_ID").getString());

                    if (lsndUnitNum.length() == 0) {
                        dataRow.setBigDecimal("LSND_UNIT_ID", Global.GLOBAL_ID);
                    } else {
                        dataRow.setString("LSND_UNIT_NUM", result.getRecord(i)
                                .getField("LSND_UNIT_NUM").getString());
                    }

                    // locate option 32
                    if (!dataSet.locate(dataRow, 32)) {
                        // Assigning SUBR_NUM and TTP_ID goes through their change listeners, which
                        // fill the ids, name and title; LSND_UNIT_NUM is set only when non-blank,
                        // so a blank unit reaches validateData as null and is defaulted there.
                        dataSet.insertRow(false);
                        dataSet.setString("SUBR_NUM", result.getRecord(i)
                                .getField("SUBR_NUM").getString());
                        dataSet.setString("TTP_ID", result.getRecord(i)
                                .getField("TTP_ID").getString());

                        if (result.getRecord(i).getField("LSND_UNIT_NUM")
                                .getString().length() > 0) {
                            dataSet.setString("LSND_UNIT_NUM", result.getRecord(
                                    i).getField("LSND_UNIT_NUM").getString());
                        }

                        if (!result.getRecord(i).getField("EXPD_DATE").isNull()) {
                            // The dialog's date is rebuilt as a java.sql.Date from its
                            // milliseconds to suit setDate.
                            dataSet.setDate("EXPD_DATE", new Date(result.getRecord(
                                            i).getField("EXPD_DATE"
                                                    ).getDate().getTime()));
                        }

                        // Each insert is posted on its own, so an exception from validateData ends
                        // the loop and leaves the rows posted before it in place.
                        dataSet.post();
                    }
                }
            }
        }
    }

    /**
     * Resolves a typed or picked unit number into the unit id and name for the current row.
     */
    private class DataSetLsndUnitNumColumnChangeListener extends
            ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column,
                Variant newValue) {
            // Clearing the number deletes the whole current row rather than blanking the column;
            // the SUBR_NUM and TTP_ID listeners do the same.
            if (newValue.getString().length() == 0) {
                dataSet.deleteRow();
            } else {
                VariantHolder result = new VariantHolder();
                result.value = new TransientRecordSet();
                VariantHolder errDesc = new VariantHolder();

                try {
                    if (SysUnitHelper.get(ownerId, newValue.toString(), null,
                            true, SysTodoDistributeFrame.this, result, errDesc)) {
                        RecordSet recordSet = (RecordSet) result.value;

                        dataSet.setBigDecimal("LSND_UNIT_ID", recordSet.getRecord(
                                        0).getField("UNIT_ID").getNumber());
                        dataSet.setString("LSND_UNIT_NAME", recordSet.getRecord(
                                        0).getField("UNIT_NAME").getString());

                        newValue.setString(recordSet.getRecord(0).getField(
                                "UNIT_NUM").getString());
                    } else {
                        // An unknown unit raises no error here: the unit columns are nulled, and
                        // validateData later defaults LSND_UNIT_ID to Global.GLOBAL_ID.
                        dataSet.setAssignedNull("LSND_UNIT_ID");
                        dataSet.setAssignedNull("LSND_UNIT_NUM");
                        dataSet.setAssignedNull("LSND_UNIT_NAME");
                    }
                } catch (Exception exc) {
                    // Any lookup failure is rethrown as DataAwareException code 1004 tied to this
                    // column and the list table.
                    throw new DataAwareException(1004,
                            exc.getMessage(), column, listTable);
                }
            }
        }
    }

    private class DataSetLsndUnitNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet;

            // Only the first selected record is used; its UNIT_NUM is returned as the new value,
            // which then passes through the change listener above, and null is returned when the
            // dialog yields nothing.
            if ((recordSet = SysOwnerUnitSelectDialog.select(
                    SysTodoDistributeFrame.this, ownerId, null, boundTree,
                    false, true)) != null) {
                Variant v = new Variant(Variant.STRING);
                v.setString(recordSet.getRecord(0).getField("UNIT_NUM")
                        .getString());
                return v;
            }
            return null;
        }
    }

    /**
     * Resolves a personnel number, looked up with "US", into SUBR_ID and SUBR_NAME for the current
     * row.
     */
    private class DataSetSubrNumColumnChangeListener extends
            ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column,
                Variant newValue) {
            if (newValue.getString().length() == 0) {
                dataSet.deleteRow();
            } else {
                VariantHolder result = new VariantHolder();
                result.value = new TransientRecordSet();
                VariantHolder errDesc = new VariantHolder();

                try {
                    if (SysPersonnelHelper.get(ownerId, newValue.toString(),
                            "US", true, SysTodoDistributeFrame.this, result,
                            errDesc)) {
                        RecordSet recordSet = (RecordSet) result.value;

                        dataSet.setBigDecimal("SUBR_ID", recordSet.getRecord(0)
                                .getField("PRSNL_ID").getNumber());
                        dataSet.setString("SUBR_NAME", recordSet.getRecord(0)
                                .getField("FULL_NAME").getString());
                        // newValue is replaced with the PRSNL_NUM from the lookup, and the
                        // column's upper-case setting applies to what the user typed.
                        newValue.setString(recordSet.getRecord(0).getField(
                                "PRSNL_NUM").getString());
                    } else {
                        // Unlike the unit listener, an unknown number clears SUBR_ID and SUBR_NUM
                        // and then throws errDesc's text, which the catch turns into
                        // DataAwareException 1004, so the value is rejected.
                        dataSet.setAssignedNull("SUBR_ID");
                        dataSet.setAssignedNull("SUBR_NUM");
                        throw new Exception((String) errDesc.value);
                    }
                } catch (Exception exc) {
                    throw new DataAwareException(1004,
                            exc.getMessage(), column, listTable);
                }
            }
        }
    }

    private class DataSetSubrNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet;

            if ((recordSet = SysOwnerPersonnelSelectDialog.select(
                    SysTodoDistributeFrame.this, ownerId, "US", null, false,
                    true)) != null) {
                Variant v = new Variant(Variant.STRING);
                v.setString(recordSet.getRecord(0).getField("PRSNL_NUM")
                        .getString());

                return v;
            }
            return null;
        }

    }

    private class DataSetTtpIdColumnChangeListener extends
            ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column,
                Variant newValue) {
            if (newValue.getString().length() == 0) {
                dataSet.deleteRow();
            } else {
                // A new remote stub is created on the current session for every validation.
                SysTodoTemplate sysTodoTemplate = (SysTodoTemplate) new RMIProxy(
                        Consumer.getDefaultConsumer().getSession())
                        .newStub(SysTodoTemplate.class);
                VariantHolder result = new VariantHolder();
                result.value = new TransientRecordSet();
                VariantHolder errDesc = new VariantHolder();

                try {
                    if (sysTodoTemplate.get(newValue.getString(), result,
                            errDesc)) {
                        RecordSet recordSet = (RecordSet) result.value;

                        // TTP_ID is overwritten with the template's own id as returned, and TITLE
                        // is copied so the read-only column shows it at once.
                        dataSet.setString("TTP_ID", recordSet.getRecord(0).getField("TTP_ID").getString());
                        dataSet.setString("TITLE", recordSet.getRecord(0).getField("TITLE").getString());
                    } else {
                        // An unknown template id is rejected with the service's error text,
                        // wrapped in DataAwareException 1004 by the catch below.
                        throw new Exception((String) errDesc.value);
                    }
                } catch (Exception exc) {
                    throw new DataAwareException(1004,
                            exc.getMessage(), column, listTable);
                }
            }
        }

    }

    private class DataSetTtpIdColumnCustomEditListener implements
            ColumnCustomEditListener {

        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet;

            // A fresh template frame is built for each pick, and its first selected record's
            // TTP_ID is returned for the change listener to validate, or null when nothing is
            // chosen.
            if ((recordSet = new SysTodoTemplateFrame().select(SysTodoDistributeFrame.this, null,
                    false)) != null) {
                Variant v = new Variant(Variant.STRING);
                v.setString(recordSet.getRecord(0).getField("TTP_ID")
                        .getString());

                return v;
            }

            return null;
        }

    }
}
