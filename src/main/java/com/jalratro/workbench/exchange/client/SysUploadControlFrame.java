/*
 * Maintains upload control rows in one editable grid, each keyed by subsystem, unit, object type
 * and a from/to key pair. The constructor builds the columns. prepareData fetches the update-type
 * and object-type code lists, and prepared loads them into the two lookup datasets behind the pick
 * lists. Subsystem and unit cells are filled from selection dialogs: each custom edit listener
 * stores the chosen record in subsysRecord or unitRecord, and the matching change listener reuses
 * that record to fill the name columns, then clears it. Typed values with no matching stored
 * record are fetched from the server instead.
 */
package com.jalratro.workbench.exchange.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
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
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.exchange.intf.SysUploadControl;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.maintenance.client.SysSubSystemFrame;
import com.jalratro.workbench.maintenance.intf.SysSubSystem;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.SystemColor;

public class SysUploadControlFrame extends SingleDataSetFrame {
  /**
   * Lookup rows for the update-type pick list; it stays empty until prepared loads the first
   * record set from prepareData.
   */
  private StorageDataSet updTypeDataSet;
  /**
   * Lookup rows for the object-type pick list, loaded by prepared from the second record set from
   * prepareData.
   */
  private StorageDataSet objTypeDataSet;

  /**
   * Errors from building the columns are printed and not rethrown, so construction still reaches
   * pack even if column setup fails partway.
   */
  public SysUploadControlFrame() {
    try {
      buildColumns();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    this.pack();
  }

  private void buildColumns() throws Exception {
    this.updTypeDataSet = new StorageDataSet();
    this.objTypeDataSet = new StorageDataSet();
    // SUBSYS_ID gets its value from the subsystem dialog through the custom edit listener, and its
    // change listener then writes SUBSYS_NAME.
    Column column1 = new Column();
    column1.setModel("SYS_SUBSYS.SUBSYS_ID");
    column1.setCustomEditable(true);
    column1.setHeaderForeground(SystemColor.activeCaption);
    column1.addColumnCustomEditListener(new
        DataSetSubsysIdColumnCustomEditListener());
    column1.addColumnChangeListener(new DataSetSubsysIdColumnChangeListener());
    Column column2 = new Column();
    column2.setModel("SYS_SUBSYS.SUBSYS_NAME");
    column2.setEditable(false);
    Column column3 = new Column();
    // UNIT_ID is hidden and is written only by the unit code change listener, or defaulted in
    // validateData.
    column3.setModel("SYS_UNIT.UNIT_ID");
    column3.setVisible(0);
    Column column4 = new Column();
    column4.setModel("SYS_UNIT.UNIT_CODE");
    column4.setCustomEditable(true);
    column4.addColumnCustomEditListener(new
        DataSetUnitCodeColumnCustomEditListener());
    column4.addColumnChangeListener(new DataSetUnitCodeColumnChangeListener());
    Column column5 = new Column();
    column5.setModel("SYS_UNIT.UNIT_NAME");
    column5.setEditable(false);
    // OBJ_TYPE is hidden; picking a DESCRIPTION in the OBJ_TYPE_DESC pick list copies the matching
    // CODE from objTypeDataSet into OBJ_TYPE.
    Column column6 = new Column();
    column6.setModel("SYS_UCT.OBJ_TYPE");
    column6.setVisible(0);
    Column column7 = new Column();
    column7.setModel("SYS_CODE_DESC.OBJ_TYPE_DESC");
    column7.setHeaderForeground(SystemColor.activeCaption);
    column7.setPickList(new PickListDescriptor(this.objTypeDataSet,
                                               new String[] {"CODE"},
                                               new String[] {"DESCRIPTION"},
                                               new String[] {"OBJ_TYPE"},
                                               "DESCRIPTION", true));
    Column column8 = new Column();
    column8.setModel("SYS_UCT.FROM_KEY");
    column8.setHeaderForeground(SystemColor.activeCaption);
    Column column9 = new Column();
    column9.setModel("SYS_UCT.TO_KEY");
    column9.setHeaderForeground(SystemColor.activeCaption);
    // UPD_TYPE is hidden and is filled the same way, through the pick list on UPD_TYPE_DESC backed
    // by updTypeDataSet.
    Column column10 = new Column();
    column10.setModel("SYS_UCT.UPD_TYPE");
    column10.setVisible(0);
    Column column11 = new Column();
    column11.setModel("SYS_CODE_DESC.UPD_TYPE_DESC");
    column11.setHeaderForeground(SystemColor.activeCaption);
    column11.setPickList(new PickListDescriptor(this.updTypeDataSet,
                                                new String[] {"CODE"},
                                                new String[] {"DESCRIPTION"},
                                                new String[] {"UPD_TYPE"},
                                                "DESCRIPTION", true));
    Column column12 = new Column();
    column12.setModel("SYS_UCT.GEN_TIME");
    column12.setEditable(false);
    // The order of this array is the order the grid shows the columns in.
    this.dataSet.setColumns(new Column[] {column1, column2, column3, column4,
                            column5, column6, column7, column8, column9,
                            column10, column11,
                            column12});
    this.setTitle(DataModel.getDefault().getCaption("SYS_UCT"));
    // The pane is sized in row heights, 35 wide by 15 tall; for example, a row height of 16 gives
    // 560 by 240 pixels.
    this.listTablePane.setPreferredSize(new Dimension(this.listTable.
        getRowHeight() * 35, this.listTable.getRowHeight() * 15));
  }

  /**
   * The key columns leave out UPD_TYPE, so rows that differ only in update type share a key. The
   * array order, update types then object types, is the order prepared reads it in.
   */
  protected Object prepareData() throws Exception {
    this.entityClass = SysUploadControl.class;
    this.keyColumns = new String[] {"SUBSYS_ID", "UNIT_ID", "OBJ_TYPE",
        "FROM_KEY", "TO_KEY"};
    return new RecordSet[] {
        SysCodeHelper.getRecordSet("UPD_TYPE"),
        SysCodeHelper.getRecordSet("OBJ_TYPE")
    };
  }

  /**
   * data is the array from prepareData: index 0 fills updTypeDataSet and index 1 fills
   * objTypeDataSet.
   */
  protected void prepared(Object data) {
    DataSetHelper.loadFromRecordSet(this.updTypeDataSet,
                                    ( (RecordSet[]) data) [0]);
    DataSetHelper.loadFromRecordSet(this.objTypeDataSet,
                                    ( (RecordSet[]) data) [1]);
  }

  /**
   * Each of the four flags comes from its own permission name, checked with the same filter holder
   * and the unknown id.
   */
  protected void checkPrivileges() throws Exception {

    VariantHolder nameFilters = new VariantHolder();
    this.canView = SysUserPaHelper.validate(null, "SYS_UPLOAD_CONTROL_VIEW",
                                            Global.UNKNOWN_ID, nameFilters);
    this.canInsert = SysUserPaHelper.validate(null, "SYS_UPLOAD_CONTROL_ADD",
                                              Global.UNKNOWN_ID, nameFilters);
    this.canModify = SysUserPaHelper.validate(null, "SYS_UPLOAD_CONTROL_MODIFY",
                                              Global.UNKNOWN_ID, nameFilters);
    this.canDelete = SysUserPaHelper.validate(null, "SYS_UPLOAD_CONTROL_DELETE",
                                              Global.UNKNOWN_ID, nameFilters);
  }

  /**
   * Set by the unit dialog edit and read, then cleared, by the unit code change listener.
   */
  Record unitRecord = null;

  /**
   * Required columns are checked in this order, and the first empty one is reported against the
   * grid. A row with no unit is not rejected: its UNIT_ID is set to Global.GLOBAL_ID instead.
   */
  protected void validateData(ReadWriteRow row, ReadRow oldRow) throws Exception {
    if (row.getString("SUBSYS_ID").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("SUBSYS_ID"),
                                        this.listTable);
    }
    if (row.getString("OBJ_TYPE").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("OBJ_TYPE"),
                                        this.listTable);
    }
    if (row.getString("FROM_KEY").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("FROM_KEY"),
                                        this.listTable);
    }
    if (row.getString("TO_KEY").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("TO_KEY"),
                                        this.listTable);
    }
    if (row.isNull("UNIT_ID")) {
      row.setBigDecimal("UNIT_ID", Global.GLOBAL_ID);
    }
  }

  /**
   * Adds dialog pickers to the SUBSYS_ID and UNIT_CODE conditions. A picker can return several
   * codes as an array, or one code as a string.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(this.conditionItems,
                                    new String[] {"SUBSYS_ID", "UNIT_CODE"},
                                    new ConditionValuePickable() {
      public boolean pick(ConditionItem conditionItem, VariantHolder<Object> value) {
        RecordSet rs;
        Object pickedValue = null;
        String conditionItemName = conditionItem.name;
        if (conditionItemName.equals("SUBSYS_ID")) {
          if ( (rs = new SysSubSystemFrame().select(SysUploadControlFrame.this,
              null, true, true)) !=
              null) {
            // Two or more records become a String array of subsystem ids; a single record becomes
            // a plain string.
            int rowCount = rs.recordCount();
            if (rowCount > 1) {
              String values[] = new String[rowCount];
              for (int i = 0; i < rowCount; i++) {
                values[i] = rs.getRecord(i).
                            getField("SUBSYS_ID").getString();
              }
              pickedValue = values;
            }
            else {
              pickedValue = rs.getRecord(0).getField("SUBSYS_ID").getString();
            }
          }

        }
        else if (conditionItemName.equals("UNIT_CODE")) {
          if ( (rs = SysUnitSelectDialog.select(
              SysUploadControlFrame.this, null, true, false)) !=
              null) {
            // The unit branch follows the same shape as the subsystem branch but reads UNIT_CODE
            // from each record.
            int rowCount = rs.recordCount();
            if (rowCount > 1) {
              String values[] = new String[rowCount];
              for (int i = 0; i < rowCount; i++) {
                values[i] = rs.getRecord(i).
                            getField("UNIT_CODE").getString();
              }
              pickedValue = values;
            }
            else {
              pickedValue = rs.getRecord(0).
                            getField("UNIT_CODE").getString();
            }
          }

        }
        // value is left unchanged when nothing was picked. The false return covers a cancelled
        // dialog or a condition name other than these two.
        if (pickedValue != null) {
          value.value = pickedValue;
        }
        if (pickedValue != null) {
          return true;
        }
        else {
          return false;
        }
      }
    });
  }

  /**
   * Opens the subsystem dialog for the cell and returns the first chosen SUBSYS_ID, or null when
   * the dialog returns no records.
   */
  private class DataSetSubsysIdColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet resultSet = null;
      if ( (resultSet = new SysSubSystemFrame().select(SysUploadControlFrame.this,
          null, false)) !=
          null) {
        // Stored so the change listener can fill SUBSYS_NAME without another server call.
        subsysRecord = resultSet.getRecord(0);
        Variant variant = new Variant(Variant.STRING);
        variant.setString(subsysRecord.getField("SUBSYS_ID").getString());
        return variant;
      }
      return null;
    }
  }

  private class DataSetSubsysIdColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) {
      // A blank entry turns both SUBSYS_ID and SUBSYS_NAME into assigned nulls.
      String s = variant.toString().trim();
      if (s.length() == 0) {
        variant.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("SUBSYS_NAME");
      }
      else {
        // Without a stored record matching the entered id, for example when an id is typed by
        // hand, the subsystem is fetched through a remote SysSubSystem stub.
        if ( (subsysRecord == null)
            || !subsysRecord.getField("SUBSYS_ID").equals(variant.getString())) {
          SysSubSystem sysSubSystemsStub = (SysSubSystem) new RMIProxy(Consumer.
              getDefaultConsumer().getSession()).newStub(SysSubSystem.class);
          VariantHolder returnData = new VariantHolder();
          // The result holder is a two-slot array; only slot 0 gets a TransientRecordSet for get
          // to fill, and the record is read from it.
          returnData.value = new TransientRecordSet[2];
          ( (RecordSet[]) returnData.value) [0] = new TransientRecordSet();
          VariantHolder errorMessage = new VariantHolder();
          try {
            if (sysSubSystemsStub.get(variant.getString(), returnData,
                                      errorMessage)) {
              subsysRecord = ( (RecordSet[]) returnData.value) [0].getRecord(0);
            }
            else {
              // A false return and any exception from the call both become a DataAwareException
              // with code 1004 on this column, which rejects the entered value.
              throw new Exception( (String) errorMessage.value);
            }
          }
          catch (Exception ex) {
            throw new DataAwareException(1004,
                                         ex.getMessage(), column,
                                         listTable);
          }
        }
        try {
          dataSet.setString("SUBSYS_NAME",
                            subsysRecord.getField("SUBSYS_NAME").
                            getString());
        }
        finally {
          // The stored record is cleared even if setting the name fails, so the next edit must
          // come from a new dialog pick or go through a new lookup.
          subsysRecord = null;
        }
      }
    }
  }

  private class DataSetUnitCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet resultSet = null;
      if ( (resultSet = SysUnitSelectDialog.select(
          SysUploadControlFrame.this, null,
          false, false)) !=
          null) {
        unitRecord = resultSet.getRecord(0);
        Variant variant = new Variant(Variant.STRING);
        variant.setString(unitRecord.getField("UNIT_CODE").getString());
        return variant;
      }
      return null;
    }
  }

  private class DataSetUnitCodeColumnChangeListener extends ColumnChangeAdapter {

    /**
     * Unlike the subsystem listener, this listener does not trim the entered value, so only an
     * empty string counts as blank. A blank entry clears UNIT_ID and UNIT_NAME along with the
     * code.
     */
    public void validate(DataSet dataSet, Column column, Variant variant) {
      // Validate UNIT_CODE
      if (variant.getString().toString().length() == 0) {
        variant.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("UNIT_ID");
        dataSet.setAssignedNull("UNIT_NAME");
      }
      else {
        // Without a matching stored record, SysUnitHelper.get looks up the typed code and fills
        // returnData. On success the cell is rewritten with the UNIT_CODE held in the record.
        if ( (unitRecord == null)
            || !unitRecord.getField("UNIT_CODE").equals(variant.getString())) {
          VariantHolder returnData = new VariantHolder();
          // Here the holder takes a single TransientRecordSet, not an array as in the subsystem
          // lookup.
          returnData.value = new TransientRecordSet();
          VariantHolder errorMessage = new VariantHolder();
          try {
            if (SysUnitHelper.get(null, variant.toString(),
                                  null,
                                  true, SysUploadControlFrame.this, returnData,
                                  errorMessage)) {
              unitRecord = ( (RecordSet) returnData.value).getRecord(0);
              variant.setString(unitRecord.getField("UNIT_CODE").getString());
            }
            else {
              throw new Exception( (String) errorMessage.value);
            }
          }
          catch (Exception ex) {
            // Lookup failures are reported with the same code 1004 against this column as in the
            // subsystem listener.
            throw new DataAwareException(1004,
                                         ex.getMessage(), column,
                                         listTable);
          }
        }
        // UNIT_ID and UNIT_NAME are copied from whichever record was found, from the dialog or
        // from the lookup.
        try {
          dataSet.setBigDecimal("UNIT_ID",
                                unitRecord.getField("UNIT_ID").getNumber());
          dataSet.setString("UNIT_NAME",
                            unitRecord.getField("UNIT_NAME").getString());
        }
        finally {
          // Cleared in every case, so a later manual edit cannot reuse a unit picked earlier.
          unitRecord = null;
        }
      }
    }
  }

  /**
   * Set by the subsystem dialog edit and read, then cleared, by the subsystem change listener.
   */
  Record subsysRecord = null;
}
