/*
 * Lets the user list and edit checkpoint rows of the SYS_CKP model in the single-dataset frame
 * inherited from SingleDataSetFrame. The boolean code list and the ACP_TYPE phrase list come back
 * from prepareData as a two-element array, and prepared loads them by position into two local
 * lookup datasets. The hidden UNIT_ENABLED and ENABLED columns are edited through description
 * columns that pick from the boolean dataset, while ACP_TYPE offers items from the phrase dataset.
 * checkPrivileges sets the four access flags, and validateData rejects a row with any of four
 * required fields left empty.
 */
package com.jalratro.workbench.monitor.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ItemListDescriptor;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysPhraseHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.monitor.intf.SysCheckpoint;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.SystemColor;

public class SysCheckpointFrame extends SingleDataSetFrame {
  /**
   * Holds the BOOLEAN code list, with CODE and DESCRIPTION columns, shared by both pick lists; it
   * stays empty until prepared loads it.
   */
  private StorageDataSet booleanDataSet;
  /**
   * Holds the ACP_TYPE phrases used as the item list of the ACP_TYPE column; it is filled by
   * prepared.
   */
  private StorageDataSet phraseDataSet;

  public SysCheckpointFrame() {
    this.initComponents();
    this.pack();
  }

  private void initComponents() {
    this.booleanDataSet = new StorageDataSet();
    this.phraseDataSet = new StorageDataSet();

    Column ckpIdColumn = new Column();
    ckpIdColumn.setModel("SYS_CKP.CKP_ID");
    ckpIdColumn.setHeaderForeground(SystemColor.activeCaption);
    Column descriptionColumn = new Column();
    descriptionColumn.setModel("SYS_CKP.DESCRIPTION");
    descriptionColumn.setHeaderForeground(SystemColor.activeCaption);
    Column unitEnabledColumn = new Column();
    unitEnabledColumn.setModel("SYS_CKP.UNIT_ENABLED");
    unitEnabledColumn.setVisible(0);
    Column unitEnabledDescColumn = new Column();
    unitEnabledDescColumn.setModel("SYS_CODE_DESC.UNIT_ENABLED_DESC");
    unitEnabledDescColumn.setCalcType(3);
    // The pick list matches the row's UNIT_ENABLED value to a CODE in the boolean dataset and
    // shows that code's DESCRIPTION, so choosing a description writes its code back into the
    // hidden column.
    unitEnabledDescColumn.setPickList(new PickListDescriptor(
        this.booleanDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"UNIT_ENABLED"},
        "DESCRIPTION", true));
    unitEnabledDescColumn.setHeaderForeground(SystemColor.activeCaption);
    Column enabledColumn = new Column();
    enabledColumn.setModel("SYS_CKP.ENABLED");
    enabledColumn.setVisible(0);
    Column enabledDescColumn = new Column();
    enabledDescColumn.setModel("SYS_CODE_DESC.ENABLED_DESC");
    enabledDescColumn.setCalcType(3);
    enabledDescColumn.setPickList(new PickListDescriptor(this.booleanDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"ENABLED"}, "DESCRIPTION", true));
    enabledDescColumn.setHeaderForeground(SystemColor.activeCaption);
    Column acpTypeColumn = new Column();
    acpTypeColumn.setModel("SYS_CKP.ACP_TYPE");
    // The ACP_TYPE cell offers the PHRASE values of the phrase dataset as choices.
    acpTypeColumn.setItemList(new ItemListDescriptor(phraseDataSet, "PHRASE",
        true));
    this.dataSet.setColumns(new Column[] {ckpIdColumn, descriptionColumn,
        unitEnabledColumn, unitEnabledDescColumn, enabledColumn,
        enabledDescColumn, acpTypeColumn});
    this.setTitle(DataModel.getDefault().getCaption("SYS_CKP"));

    // The list area is sized in row heights, 35 wide by 15 high, so with a row height of 16 it
    // asks for 560 by 240 pixels.
    this.listTablePane.setPreferredSize(new Dimension(this.listTable
        .getRowHeight() * 35, this.listTable.getRowHeight() * 15));
  }

  protected Object prepareData() throws Exception {
    this.entityClass = SysCheckpoint.class;
    this.keyColumns = new String[] {"CKP_ID"};
    this.uniqueColumns = new String[] {"CKP_ID"};
    // The order of this array matters: prepared reads index 0 as the boolean codes and index 1 as
    // the ACP_TYPE phrases.
    return new RecordSet[] {SysCodeHelper.getRecordSet("BOOLEAN"),
        SysPhraseHelper.getRecordSet("ACP_TYPE")};
  }

  /**
   * Casts the result of prepareData back to RecordSet[], so it depends on that method returning
   * exactly that array.
   */
  protected void prepared(Object result) {
    RecordSet booleanRecordSet = ((RecordSet[]) result)[0];
    DataSetHelper.loadFromRecordSet(this.booleanDataSet, booleanRecordSet);
    RecordSet acpTypeRecordSet = ((RecordSet[]) result)[1];
    DataSetHelper.loadFromRecordSet(this.phraseDataSet, acpTypeRecordSet);
  }

  protected void checkPrivileges() throws Exception {
    VariantHolder pModified = new VariantHolder();
    // Each flag comes from its own privilege code, with the same null first argument,
    // Global.UNKNOWN_ID and holder passed to all four checks.
    this.canView = SysUserPaHelper.validate(null, "SYS_CHECKPOINT_VIEW",
        Global.UNKNOWN_ID, pModified);
    this.canInsert = SysUserPaHelper.validate(null, "SYS_CHECKPOINT_ADD",
        Global.UNKNOWN_ID, pModified);
    this.canModify = SysUserPaHelper.validate(null, "SYS_CHECKPOINT_MODIFY",
        Global.UNKNOWN_ID, pModified);
    this.canDelete = SysUserPaHelper.validate(null, "SYS_CHECKPOINT_DELETE",
        Global.UNKNOWN_ID, pModified);
  }

  protected void validateData(ReadWriteRow row, ReadRow oldRow)
      throws Exception {
    if (row.getString("CKP_ID").length() == 0)
      throw new ColumnRequiredException(row.getColumn("CKP_ID"), this.listTable);
    if (row.getString("DESCRIPTION").length() == 0)
      throw new ColumnRequiredException(row.getColumn("DESCRIPTION"),
          this.listTable);
    // The description column is checked rather than the hidden code column, so the error points at
    // the cell the user actually edits.
    if (row.getString("UNIT_ENABLED_DESC").length() == 0)
      throw new ColumnRequiredException(row.getColumn("UNIT_ENABLED_DESC"),
          this.listTable);
    if (row.getString("ENABLED_DESC").length() == 0)
      throw new ColumnRequiredException(row.getColumn("ENABLED_DESC"),
          this.listTable);
  }
}
