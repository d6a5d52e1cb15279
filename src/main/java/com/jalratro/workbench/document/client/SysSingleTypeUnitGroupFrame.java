/*
 * Edits unit groups whose members all belong to the single unit type passed to config, as a master
 * grid and form over group rows plus a detail grid of member units. config stores the type, and
 * the master insert listener, the member selection dialogs, prepared and beforeRefresh all read
 * it. A member code gets into a detail row in one of two ways: picked in the selection dialog
 * (custom edit or detailBatch), which parks the chosen record in selectedRecord, or typed by hand.
 * Either way, DetailUnitCodeColumnChangeListener.validate then fills MBR_ID and MBR_NAME and
 * clears selectedRecord.
 */
package com.jalratro.workbench.document.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowStatus;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.intf.SysUnitGroup;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.JLabel;

public class SysSingleTypeUnitGroupFrame extends MasterDetailFrame {

  private JdbTextField nameField;

  private JdbTextField numField;

  private JdbComboBox typeComboBox;

  private JLabel nameLabel;

  private JLabel numLabel;

  private JLabel typeLabel;

  private StorageDataSet typeDataSet;

  private String unitType;

  private String typeDescription;

  /**
   * collect record selected in selection dialog which will then be consumed in
   * DetailUnitCodeColumnChangeListener.validate().
   */
  private Record selectedRecord;

  /**
   * Stamps each newly inserted group row with the frame's unit type, so the user never enters
   * UNIT_TYPE and it always matches the refresh filter.
   */
  private class MasterDataSetEditListener extends EditAdapter {
    public void inserted(DataSet dataSet) {
      dataSet.setString("UNIT_TYPE", unitType);
    }
  }

  /**
   * Opens the single-selection owner unit dialog for the MBR_CODE cell. It returns the chosen code
   * as the new cell value, or null when the dialog returns nothing.
   */
  private class DataSetUnitCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
          "OWNER_ID");

      RecordSet recordSet;
      if ((recordSet = SysOwnerUnitSelectDialog.select(
          SysSingleTypeUnitGroupFrame.this, ownerId, unitType, null, false,
          true)) == null)
        return null;

      // Kept so that the validate triggered by this new value finds a matching record and skips a
      // second server lookup.
      selectedRecord = recordSet.getRecord(0);
      Variant result = new Variant(Variant.STRING);
      result.setString(selectedRecord.getField("UNIT_CODE").getString());
      return result;
    }
  };

  private class DetailUnitCodeColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Runs before MBR_CODE takes a new value; throwing here rejects the change. It resolves the
     * code to a unit and copies the unit's id and name into the row.
     */
    public void validate(DataSet dataSet, Column column, Variant value)
        throws Exception {
      String unitCode = value.getString().toString().trim();
      // A blank or all-space code clears both the code and MBR_ID instead of looking anything up.
      if (unitCode.length() == 0) {
        value.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("MBR_ID");
        return;
      }
      // A hand-typed code, or one that differs from the parked record, is looked up through
      // SysUnitHelper; a failed lookup throws with the helper's error text.
      if (selectedRecord == null
          || !selectedRecord.getField("UNIT_CODE").getString().equals(unitCode)) {
        VariantHolder recordSetHolder = new VariantHolder();
        recordSetHolder.value = new TransientRecordSet();
        VariantHolder errorHolder = new VariantHolder();
        if (!SysUnitHelper.get(null, value.toString(), null, true,
            SysSingleTypeUnitGroupFrame.this, recordSetHolder, errorHolder))
          throw new Exception((String) errorHolder.value);
        selectedRecord = ((RecordSet) recordSetHolder.value).getRecord(0);
        // Replaces the typed text with the code as stored on the unit record.
        value.setString(selectedRecord.getField("UNIT_CODE").getString());
      }
      try {
        dataSet.setBigDecimal("MBR_ID",
            selectedRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("MBR_NAME",
            selectedRecord.getField("UNIT_NAME").getString());
      } finally {
        // Cleared even when copying the fields fails, so the next edit starts with no parked
        // record.
        selectedRecord = null;
      }
    }
  };

  /**
   * Adds many members at once from a multi-select dialog; it does nothing if the dialog returns
   * null.
   */
  protected void detailBatch() {
    RecordSet OrganUnitSet = null;
    if ((OrganUnitSet = SysOwnerUnitSelectDialog.select(this,(BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
        unitType, null, true, true)) != null){
	    // Settles the current detail row first: an inserted row that never got a member is
	    // discarded, and any other row is posted, so the batch does not leave a half-filled row
	    // behind.
	    if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("MBR_ID"))
	      detailDataSet.cancel();
	    else
	      detailDataSet.post();
	
	    for (int i = 0; i < OrganUnitSet.recordCount(); i++) {
	      // Parking the record before setting MBR_CODE lets the column's validate listener take
	      // UNIT_ID and UNIT_NAME from it directly. For three picked units this gives three
	      // inserted and posted rows.
	      selectedRecord = OrganUnitSet.getRecord(i);
	      detailDataSet.insertRow(false);
	      detailDataSet.setString("MBR_CODE", selectedRecord.getField("UNIT_CODE")
	          .getString());
	      detailDataSet.post();
	    }
    }
  };

  /**
   * A failure while building components is only printed; the frame is still packed.
   */
  public SysSingleTypeUnitGroupFrame() {
    try {
      buildComponents();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    pack();
  }

  /**
   * An empty type disposes the frame without showing it; otherwise the type is kept for later use
   * and the frame is made visible.
   */
  public void config(String unitType) {
    if ((unitType.equals(null)) || (unitType.length() == 0)) {
      dispose();
      return;
    }
    this.unitType = unitType;
    setVisible(true);
  }

  /**
   * Names the entity and its key columns (UG_ID for groups, MBR_ID for members) and fetches two
   * code lists. prepared receives them in this order: UG_TYPE codes at index 0, UNIT_TYPE codes at
   * index 1.
   */
  protected Object prepareData() throws Exception {
    entityClass = SysUnitGroup.class;

    keyColumns = new String[] { "UG_ID" };

    detailKeyColumns.put(detailDataSet, new String[] { "MBR_ID" });

    RecordSet[] data = new RecordSet[2];
    data[0] = SysCodeHelper.getRecordSet("UG_TYPE");
    data[1] = SysCodeHelper.getRecordSet("UNIT_TYPE");
    return data;
  }

  /**
   * The UG_TYPE codes feed the type pick list. The UNIT_TYPE codes are searched for the frame's
   * type so its description can go into the title. If no code matches, typeDescription keeps its
   * previous value.
   */
  protected void prepared(Object data) {
    RecordSet ugTypeRecordSet = ((RecordSet[]) data)[0];
    RecordSet unitTypeRecordSet = ((RecordSet[]) data)[1];

    DataSetHelper.loadFromRecordSet(typeDataSet, ugTypeRecordSet);

    for (int i = 0; i < unitTypeRecordSet.recordCount(); i++)
      if (unitTypeRecordSet.getRecord(i).getField("CODE").getString()
          .equals(unitType)) {
        typeDescription = unitTypeRecordSet.getRecord(i).getField("DESCRIPTION")
            .getString();
        break;
      }

    setTitle(MessageFormat.format(DataModel.getDefault().getCaption("GROUP_OF"), typeDescription));
    getContentPane().repaint();
  }

  /**
   * Asks for each of the four rights by privilege name with an unknown id, and sets the base
   * frame's view, insert, modify and delete flags from the answers.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder owner = new VariantHolder();
    canView = SysUserPaHelper.validate(null, "SYS_UNIT_GROUP_VIEW", Global.UNKNOWN_ID, owner);
    canInsert = SysUserPaHelper.validate(null, "SYS_UNIT_GROUP_ADD", Global.UNKNOWN_ID, owner);
    canModify = SysUserPaHelper.validate(null, "SYS_UNIT_GROUP_MODIFY", Global.UNKNOWN_ID, owner);
    canDelete = SysUserPaHelper.validate(null, "SYS_UNIT_GROUP_DELETE", Global.UNKNOWN_ID, owner);
  }

  /**
   * Rebuilds the query tree on every refresh as an AND root, with one UNIT_TYPE equality leaf when
   * a type is set, so only groups of this frame's type are listed.
   */
  protected boolean beforeRefresh() {
    boundTree.setRoot(new ConditionJointNode("AND"));
    if (unitType.length() != 0) {
      ConditionLeafNode unitTypeLeafNode = new ConditionLeafNode("UNIT_TYPE",
          22, "=");
      unitTypeLeafNode.setString(unitType);
      boundTree.addChildLast(boundTree.getRoot(), unitTypeLeafNode);
    }
    return true;

  }

  /**
   * Checks the required fields in the order type, number, name. It moves focus to the first empty
   * one and throws, so the user sees one missing field at a time.
   */
  protected void validateMaster(ReadWriteRow masterRow, ReadRow detailRow)
      throws Exception {
    if (masterRow.getString("UG_TYPE").length() == 0) {
      typeComboBox.requestFocusInWindow();
      throw new ColumnRequiredException(masterRow.getColumn("UG_TYPE"),
          typeComboBox);
    }
    if (masterRow.getString("UG_NUM").length() == 0) {
      numField.requestFocusInWindow();
      throw new ColumnRequiredException(masterRow.getColumn("UG_NUM"),
          numField);
    }
    if (masterRow.getString("UG_NAME").length() == 0) {
      nameField.requestFocusInWindow();
      throw new ColumnRequiredException(masterRow.getColumn("UG_NAME"),
          nameField);
    }
  }

  /**
   * Only rows of this frame's detail set are checked; a row with an empty member code is rejected
   * against the detail table.
   */
  protected void validateDetail(DataSet dataSet, ReadWriteRow detailRow,
      ReadRow persistentRow) throws Exception {
    if (dataSet == detailDataSet
        && detailRow.getString("MBR_CODE").length() == 0)
      throw new ColumnRequiredException(detailRow.getColumn("MBR_CODE"),
          detailTable);
  }

  /**
   * Master components are enabled only for a new group (no owner yet) or when the group's owner
   * equals the session's OWNER_ID. Type,
   * number and name are skipped and keep the state the base frame gave them. Only components
   * mapped to true in masterComponents are touched.
   */
  private void enableMasterComponents() {
    // The null check comes first so getBigDecimal is never read from an empty owner. compareTo
    // ignores scale, so owner ids 5 and 5.0 count as equal.
    boolean ownerEnabled = masterDataSet.isNull("OWNER_ID") || masterDataSet.getBigDecimal("OWNER_ID").compareTo(
        (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID")) == 0;
    for (DataSetAware component : masterComponents.keySet()) {
      if (component == typeComboBox || component == numField ||
          component == nameField)
        continue;
      if (masterComponents.get(component))
        DataSetHelper.enableDataAwareComponent(component, ownerEnabled);
    }
  }

  /**
   * Master fields are re-enabled when there is at least one row that may be updated, or when the
   * current row is a new insert.
   */
  protected void showRowStatus() {
    if (!masterDataSet.isEmpty() && masterDataSet.isEnableUpdate()
        || (masterDataSet.getStatus() & RowStatus.INSERTED) != 0)
      enableMasterComponents();
  }

  /**
   * Attaches a picker to the OPR_NUM condition that fills it from the personnel selection dialog.
   * It returns true only when the user picked someone.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems,
        new String[] { "OPR_NUM" }, new ConditionValuePickable() {
          public boolean pick(ConditionItem conditionItem,
              VariantHolder<Object> valueHolder) {
            Object value = null;
            String name = conditionItem.name;
            BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
                .getEnv("OWNER_ID");
            RecordSet recordSet;
            if (name.equals("OPR_NUM"))
              if ((recordSet = SysOwnerPersonnelSelectDialog.select(
                  SysSingleTypeUnitGroupFrame.this, ownerId, "US", null, true,
                  true)) != null)
                if (recordSet.recordCount() > 1) {
                  value = new String[recordSet.recordCount()];
                  for (int i = 0; i < recordSet.recordCount(); i++)
                    ((String[]) value)[i] = recordSet.getRecord(i).getField(
                        "PRSNL_NUM").getString();
                } else
                  value = recordSet.getRecord(0).getField("PRSNL_NUM").getString();
            if (value != null)
              valueHolder.value = value;
            if (value != null)
              return true;
            return false;
          }
        });
  }

  /**
   * Component initialization.
   */
  private void buildComponents() throws Exception {
    // The master columns are built before the master edit listener is added. The detail MBR_CODE
    // column gets both the custom-edit dialog and the validating change listener, which the
    // selection flow above relies on.
    StorageDataSet ds;

    ds = masterDataSet;

    typeDataSet = new StorageDataSet();

    Column column;

    column = new Column();
    column.setModel("SYS_UG.UG_ID");
    column.setVisible(0);

    Column ugType = new Column();
    ugType.setModel("SYS_UG.UNIT_TYPE");
    ugType.setVisible(0);

    Column ugTypeCode = new Column();
    ugTypeCode.setModel("SYS_UG.UG_TYPE");
    ugTypeCode.setVisible(0);

    Column ugTypeDesc = new Column();
    ugTypeDesc.setModel("SYS_CODE_DESC.UG_TYPE_DESC");
    // The combo shows DESCRIPTION from typeDataSet. Choosing an entry copies that row's CODE into
    // UG_TYPE, and enforceIntegrity limits the value to listed entries.
    ugTypeDesc.setPickList(new PickListDescriptor(typeDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] {
            "UG_TYPE" }, "DESCRIPTION", true));

    Column column2 = new Column();
    column2.setModel("SYS_UG.UG_NUM");

    Column column3 = new Column();
    column3.setModel("SYS_UG.UG_NAME");

    Column column4 = new Column();
    column4.setModel("SYS_UG.OWNER_ID");
    column4.setVisible(0);

    Column column5 = new Column();
    column5.setModel("SYS_UG.OPR_ID");
    column5.setVisible(0);

    Column column6 = new Column();
    column6.setModel("OPR.OPR_NUM");

    Column column7 = new Column();
    column7.setModel("OPR.OPR_NAME");

    Column column8 = new Column();
    column8.setModel("SYS_UG.UPD_TIME");

    ds.setColumns(new Column[] { column, ugTypeCode, ugTypeDesc, column2,
        column3, ugType, column4, column5, column6, column7, column8 });

    ds.addEditListener(new MasterDataSetEditListener());

    ds = detailDataSet;

    column = new Column();
    column.setModel("SYS_UG_DTL.MBR_ID");
    column.setVisible(0);

    Column column9 = new Column();
    column9.setModel("MBR.MBR_CODE");
    column9.setHeaderForeground(SystemColor.activeCaption);
    column9.setCustomEditable(true);
    column9.addColumnCustomEditListener(new DataSetUnitCodeColumnCustomEditListener());
    column9.addColumnChangeListener(new DetailUnitCodeColumnChangeListener());

    column2 = new Column();
    column2.setModel("MBR.MBR_NAME");
    column2.setEditable(false);

    ds.setColumns(new Column[] { column, column9, column2, });

    setTitle(DataModel.getDefault().getCaption("SYS_UG"));

    // Sizes are in multiples of the row height: at a 20-pixel row the list pane asks for 200 by
    // 300 and the detail pane for 200 by 200.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10,
        listTable.getRowHeight() * 15));

    detailPane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 10,
        detailTable.getRowHeight() * 10));

    formPane.setResizeWeight(0);

    GridBagLayout gridBagLayout = new GridBagLayout();
    // The 5-wide columns and 5-high rows are spacers; row 0 holds number and name, and row 2 holds
    // the type combo.
    gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    gridBagLayout.rowHeights = new int[] { 0, 5, 0, 5 };

    masterPanel.setLayout(gridBagLayout);

    numLabel = new JLabel();
    numLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(numLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.EAST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    numLabel.setText(DataModel.getDefault().getLabel("SYS_UG.UG_NUM"));

    numField = new JdbTextField();
    numField.setColumns(10);
    masterPanel.add(numField, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    numField.setDataSet(masterDataSet);
    numField.setColumnName("UG_NUM");

    nameLabel = new JLabel();
    nameLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(nameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
    nameLabel.setText(DataModel.getDefault().getLabel("SYS_UG.UG_NAME"));

    nameField = new JdbTextField();
    nameField.setColumns(10);
    masterPanel.add(nameField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0,
            0), 0, 0));
    nameField.setDataSet(masterDataSet);
    nameField.setColumnName("UG_NAME");

    typeLabel = new JLabel();
    typeLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(typeLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    typeLabel.setText(DataModel.getDefault().getLabel("SYS_UG.UG_TYPE"));

    mainPane.setResizeWeight(0);

    typeComboBox = new JdbComboBox();
    typeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 5));
    masterPanel.add(typeComboBox, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0,
            0, 0), 0, 0));
    typeComboBox.setDataSet(masterDataSet);
    // Bound to the description column rather than UG_TYPE, so the pick list shows text while
    // storing the code.
    typeComboBox.setColumnName("UG_TYPE_DESC");
  }
}
