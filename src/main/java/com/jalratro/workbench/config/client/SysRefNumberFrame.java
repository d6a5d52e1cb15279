/*
 * Sets up and checks a master-detail editor for reference number definitions. Master rows hold ID,
 * description, range, step size, scope and string settings, and detail rows hold a unit, a prefix
 * and a last number. The constructor runs jbInit, which defines both column sets, with picklists
 * that read two lookup datasets, and binds the master fields into a grid. prepareData fetches the
 * "BOOLEAN" and "REF_NUM_SCP" code record sets, and prepared loads them into those lookup datasets
 * in the same order. checkPrivileges sets the four rights flags, and validateMaster and
 * validateDetail enforce the required fields. The two unit-code listeners share cachedUnitRecord:
 * the dialog or a lookup fills it, and validate uses it to set UNIT_ID and UNIT_NAME and then
 * clears it.
 */
package com.jalratro.workbench.config.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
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
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.intf.SysRefNumber;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;

import javax.swing.JLabel;

/**
 * Uses masterDataSet, detailDataSet, listTable, detailTable, the panes, masterPanel and the
 * canView/canInsert/canModify/canDelete flags, none of which are declared in this class.
 */
public class SysRefNumberFrame extends MasterDetailFrame {
  public SysRefNumberFrame() {
    // An exception from jbInit is printed and not rethrown, so pack still runs on whatever layout
    // was built before the failure.
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
    pack();
  }

  private void jbInit() throws Exception {
    // Both lookup datasets are created before the picklist columns that point at them, and they
    // stay empty until prepared loads the code record sets.
    boolCodeDataSet = new StorageDataSet();
    refNumScpDataSet = new StorageDataSet();

    Column refNumIdColumn = new Column();
    refNumIdColumn.setModel("SYS_REF_NUM.REF_NUM_ID");

    Column descriptionColumn = new Column();
    descriptionColumn.setModel("SYS_REF_NUM.DESCRIPTION");

    Column fromNumColumn = new Column();
    fromNumColumn.setModel("SYS_REF_NUM.FROM_NUM");

    Column toNumColumn = new Column();
    toNumColumn.setModel("SYS_REF_NUM.TO_NUM");

    Column stepSizeColumn = new Column();
    stepSizeColumn.setModel("SYS_REF_NUM.STEP_SIZE");

    Column isStrColumn = new Column();
    // IS_STR holds the raw code and is hidden; the user sets it through the IS_STR_DESC picklist
    // column below.
    isStrColumn.setVisible(0);
    isStrColumn.setModel("SYS_REF_NUM.IS_STR");

    Column isStrDescColumn = new Column();
    isStrDescColumn.setCalcType(3);
    // Choosing a DESCRIPTION from the boolean code set copies that row's CODE into IS_STR, and the
    // trailing true limits entries to values in the list.
    isStrDescColumn.setPickList(new PickListDescriptor(boolCodeDataSet,
        new String[]{"CODE"},
        new String[]{"DESCRIPTION"},
        new String[]{"IS_STR"},
        "DESCRIPTION",
        true));
    isStrDescColumn.setModel("SYS_CODE_DESC.IS_STR_DESC");

    Column numLenColumn = new Column();
    numLenColumn.setModel("SYS_REF_NUM.NUM_LEN");

    Column placeholderColumn = new Column();
    placeholderColumn.setModel("SYS_REF_NUM.PLACEHOLDER");

    Column refNumScpColumn = new Column();
    // REF_NUM_SCP is the hidden code column that validateMaster and validateDetail test, for
    // example against "G"; REF_NUM_SCP_DESC is what the combo edits.
    refNumScpColumn.setVisible(0);
    refNumScpColumn.setModel("SYS_REF_NUM.REF_NUM_SCP");

    Column refNumScpDescColumn = new Column();
    refNumScpDescColumn.setCalcType(3);
    refNumScpDescColumn.setPickList(new PickListDescriptor(refNumScpDataSet,
        new String[]{"CODE"},
        new String[]{"DESCRIPTION"},
        new String[]{"REF_NUM_SCP"},
        "DESCRIPTION",
        true));
    refNumScpDescColumn.setModel("SYS_CODE_DESC.REF_NUM_SCP_DESC");

    masterDataSet.setColumns(new Column[]{
        refNumIdColumn,
        descriptionColumn,
        fromNumColumn,
        toNumColumn,
        stepSizeColumn,
        isStrColumn,
        isStrDescColumn,
        numLenColumn,
        placeholderColumn,
        refNumScpColumn,
        refNumScpDescColumn});

    //
    // Detail
    //
    Column unitIdColumn = new Column();
    // UNIT_ID is hidden and only set by code: by the unit-code change listener or, for scope "G",
    // by validateDetail.
    unitIdColumn.setVisible(0);
    unitIdColumn.setModel("SYS_REF_NUM_DTL.UNIT_ID");

    Column unitCodeColumn = new Column();
    // The activeCaption header colour marks detail columns that validateDetail can reject when
    // they are empty, here UNIT_CODE and LAST_NUM.
    unitCodeColumn.setHeaderForeground(SystemColor.activeCaption);
    // Custom editing lets the user pick a unit from SysUnitSelectDialog, and the change listener
    // resolves a typed code and fills UNIT_ID and UNIT_NAME.
    unitCodeColumn.setCustomEditable(true);
    unitCodeColumn.addColumnCustomEditListener(new DataSetUnitCodeColumnCustomEditListener());
    unitCodeColumn.addColumnChangeListener(new DataSetUnitCodeColumnChangeListener());
    unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");

    Column unitNameColumn = new Column();
    // UNIT_NAME is read-only because its value always comes from the resolved unit record.
    unitNameColumn.setEditable(false);
    unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");

    Column prefixColumn = new Column();
    prefixColumn.setModel("SYS_REF_NUM_DTL.PREFIX");

    Column lastNumColumn = new Column();
    lastNumColumn.setHeaderForeground(SystemColor.activeCaption);
    lastNumColumn.setModel("SYS_REF_NUM_DTL.LAST_NUM");

    detailDataSet.setColumns(new Column[]{
        unitIdColumn,
        unitCodeColumn,
        unitNameColumn,
        prefixColumn,
        lastNumColumn});

    //
    // This
    //
    setTitle(DataModel.getDefault().getCaption("SYS_REF_NUM"));

    // Sizes scale with row height: at a row height of 16 the list pane asks for 160 by 240 pixels,
    // that is 10 rows wide and 15 rows tall.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10,
                                                 listTable.getRowHeight() * 15));

    // The detail pane is the transpose of the list pane: 15 rows wide by 10 tall, so 240 by 160 at
    // a row height of 16.
    detailPane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 15,
                                              detailTable.getRowHeight() * 10));

    //
    // MasterPanel
    //

    GridBagLayout layout = new GridBagLayout();
    // Fields go on even grid rows 0 to 8, with 5-pixel spacer rows between them. Labels sit in
    // columns 1 and 4 and fields in columns 2 and 5, and columns 0, 3 and 6 are 5-pixel margins.
    layout.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
    layout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    masterPanel.setLayout(layout);

    refNumIdLabel = new JLabel();
    // Labels in activeCaption colour match the fields that validateMaster always requires;
    // description, number length and placeholder stay uncoloured.
    refNumIdLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(refNumIdLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                                                          , GridBagConstraints.
                                                          WEST,
                                                          GridBagConstraints.
                                                          NONE,
                                                          new Insets(0, 0, 0, 0),
                                                          0, 0));
    refNumIdLabel.setText(DataModel.getDefault().
                          getLabel("SYS_REF_NUM.REF_NUM_ID"));
    refNumIdField = new JdbTextField();
    refNumIdField.setColumns(15);
    // A weightx of 1.0 on the fields in columns 2 and 5 makes those columns take any extra width
    // when the frame is resized.
    masterPanel.add(refNumIdField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0),
        0, 0));
    refNumIdField.setDataSet(masterDataSet);
    refNumIdField.setColumnName("REF_NUM_ID");

    descriptionLabel = new JLabel();
    masterPanel.add(descriptionLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
        , GridBagConstraints.WEST,
        GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    descriptionLabel.setText(DataModel.getDefault().
                             getLabel("SYS_REF_NUM.DESCRIPTION"));
    descriptionField = new JdbTextField();
    descriptionField.setColumns(15);
    masterPanel.add(descriptionField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0),
        0, 0));
    descriptionField.setDataSet(masterDataSet);
    descriptionField.setColumnName("DESCRIPTION");

    fromNumLabel = new JLabel();
    fromNumLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(fromNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
        , GridBagConstraints.WEST,
        GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    fromNumLabel.setText(DataModel.getDefault().
                         getLabel("SYS_REF_NUM.FROM_NUM"));
    fromNumField = new JdbTextField();

    // No column count is set here, so this field's width comes from grid column 2, which the
    // 15-column refNumIdField widens.
    masterPanel.add(fromNumField, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0),
        0, 0));
    fromNumField.setDataSet(masterDataSet);
    fromNumField.setColumnName("FROM_NUM");

    toNumLabel = new JLabel();
    toNumLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(toNumLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0
        , GridBagConstraints.CENTER,
        GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    toNumLabel.setText(DataModel.getDefault().getLabel("SYS_REF_NUM.TO_NUM"));
    toNumField = new JdbTextField();
    toNumField.setColumns(10);

    masterPanel.add(toNumField, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0),
        0, 0));
    toNumField.setDataSet(masterDataSet);
    toNumField.setColumnName("TO_NUM");

    stepSizeLabel = new JLabel();
    stepSizeLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(stepSizeLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0
        , GridBagConstraints.
        WEST,
        GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    stepSizeLabel.setText(DataModel.getDefault().
                          getLabel("SYS_REF_NUM.STEP_SIZE"));
    stepSizeField = new JdbTextField();
    masterPanel.add(stepSizeField, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0),
        0, 0));
    stepSizeField.setDataSet(masterDataSet);
    stepSizeField.setColumnName("STEP_SIZE");

    refNumScpLabel = new JLabel();
    refNumScpLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(refNumScpLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0
        , GridBagConstraints.CENTER,
        GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    refNumScpLabel.setText(DataModel.getDefault().
                           getLabel("SYS_CODE_DESC.REF_NUM_SCP_DESC"));
    refNumScpCombo = new JdbComboBox();
    // An empty prototype keeps the combo's preferred width from depending on the picklist entries;
    // the HORIZONTAL fill then stretches it to the grid column.
    refNumScpCombo.setPrototypeDisplayValue("");
    masterPanel.add(refNumScpCombo, new GridBagConstraints(5, 4, 1, 1, 0.0, 0.0
                                                           , GridBagConstraints.
                                                           CENTER,
                                                           GridBagConstraints.
                                                           HORIZONTAL,
                                                           new Insets(0, 0, 0, 0),
                                                           0, 0));
    refNumScpCombo.setDataSet(masterDataSet);
    // The combo is bound to the description column, so a choice writes the matching code into
    // REF_NUM_SCP through the picklist.
    refNumScpCombo.setColumnName("REF_NUM_SCP_DESC");

    isStrLabel = new JLabel();
    isStrLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(isStrLabel, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0
        , GridBagConstraints.
        WEST,
        GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    isStrLabel.setText(DataModel.getDefault().getLabel("SYS_CODE_DESC.IS_STR_DESC"));
    isStrCombo = new JdbComboBox();
    isStrCombo.setPrototypeDisplayValue("");
    masterPanel.add(isStrCombo, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0
                                                       , GridBagConstraints.CENTER,
                                                       GridBagConstraints.
                                                       HORIZONTAL,
                                                       new Insets(0, 0, 0, 0),
                                                       0, 0));
    isStrCombo.setDataSet(masterDataSet);
    // Bound like refNumScpCombo: picking a description stores its boolean CODE in IS_STR, which
    // validateMaster compares with "T".
    isStrCombo.setColumnName("IS_STR_DESC");

    numLenLabel = new JLabel();
    masterPanel.add(numLenLabel, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0
        , GridBagConstraints.
        WEST,
        GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    numLenLabel.setText(DataModel.getDefault().getLabel("SYS_REF_NUM.NUM_LEN"));
    numLenField = new JdbTextField();
    masterPanel.add(numLenField, new GridBagConstraints(2, 8, 1, 1, 0.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0),
        0, 0));
    numLenField.setDataSet(masterDataSet);
    numLenField.setColumnName("NUM_LEN");

    placeholderLabel = new JLabel();
    masterPanel.add(placeholderLabel, new GridBagConstraints(4, 8, 1, 1, 0.0
        , 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    placeholderLabel.setText(DataModel.getDefault().
                             getLabel("SYS_REF_NUM.PLACEHOLDER"));
    placeholderField = new JdbTextField();
    masterPanel.add(placeholderField, new GridBagConstraints(5, 8, 1, 1, 0.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0),
        0, 0));
    placeholderField.setDataSet(masterDataSet);
    placeholderField.setColumnName("PLACEHOLDER");
  }

  @Override
  protected Object prepareData() throws Exception {
    // REF_NUM_ID serves as both the key column and the uniqueness column of the master rows.
    entityClass = SysRefNumber.class;
    keyColumns = new String[] {"REF_NUM_ID"};
    uniqueColumns = new String[] {"REF_NUM_ID"};
    //
    // Detail specific
    //
    detailUniqueColumns.put(detailDataSet, new String[] {"UNIT_CODE"});
    // The order matters: index 0 must be the boolean codes and index 1 the scope codes, because
    // prepared reads them by position.
    return new Object[] {
      SysCodeHelper.getRecordSet("BOOLEAN"),
      SysCodeHelper.getRecordSet("REF_NUM_SCP")
    };
  }

  @Override
  protected void prepared(Object data) {
    // Casts assume the two-element array from prepareData; swapping its order would load scope
    // codes into the IS_STR picklist and boolean codes into the scope picklist.
    Object[] objs = (Object[])data;
    DataSetHelper.loadFromRecordSet(boolCodeDataSet, (RecordSet)objs[0]);
    DataSetHelper.loadFromRecordSet(refNumScpDataSet, (RecordSet)objs[1]);
  }

  @Override
  protected void checkPrivileges() throws Exception {
    // One holder is shared by all four checks, so it ends with whatever message the last call
    // left; nothing here reads it.
    VariantHolder msg = new VariantHolder();

    // Each right is queried separately, and its boolean result becomes the matching permission
    // flag.
    canView = SysUserPaHelper.validate(null,
                                       "SYS_REF_NUMBER_VIEW",
                                       Global.UNKNOWN_ID,
                                       msg);

    canInsert = SysUserPaHelper.validate(null,
                                         "SYS_REF_NUMBER_ADD",
                                         Global.UNKNOWN_ID,
                                         msg);

    canModify = SysUserPaHelper.validate(null,
                                         "SYS_REF_NUMBER_MODIFY",
                                         Global.UNKNOWN_ID,
                                         msg);

    canDelete = SysUserPaHelper.validate(null,
                                         "SYS_REF_NUMBER_DELETE",
                                         Global.UNKNOWN_ID,
                                         msg);
  }

  @Override
  protected void validateMaster(ReadWriteRow row,
                                ReadRow globalRow) throws Exception {
    // Checks run top to bottom and stop at the first missing value. Each one moves focus to the
    // field before throwing, so the user lands on what must be filled.
    if (row.getString("REF_NUM_ID").length() == 0) {
      refNumIdField.requestFocusInWindow();
      throw new ColumnRequiredException(row.getColumn("REF_NUM_ID"),
                                        refNumIdField);
    }
    if(row.isNull("FROM_NUM")){
      fromNumField.requestFocusInWindow();
      throw new ColumnRequiredException(row.getColumn("FROM_NUM"),
                                        fromNumField);

    }
    if(row.isNull("TO_NUM")){
      toNumField.requestFocusInWindow();
      throw new ColumnRequiredException(row.getColumn("TO_NUM"),
                                        toNumField);

    }
    if(row.isNull("STEP_SIZE")){
      stepSizeField.requestFocusInWindow();
      throw new ColumnRequiredException(row.getColumn("STEP_SIZE"),
                                        stepSizeField);

    }
    // The null test is on the hidden code, but the error names REF_NUM_SCP_DESC and the combo,
    // which are what the user sees and edits.
    if(row.isNull("REF_NUM_SCP")){
      refNumScpCombo.requestFocusInWindow();
      throw new ColumnRequiredException(row.getColumn("REF_NUM_SCP_DESC"),
                                        refNumScpCombo);

    }
    if(row.isNull("IS_STR")){
      isStrCombo.requestFocusInWindow();
      // Unlike the other checks, this exception gets no component, so only the
      // requestFocusInWindow call points the user at isStrCombo.
      throw new ColumnRequiredException(row.getColumn("IS_STR")
                                        );

    }
    // NUM_LEN and PLACEHOLDER are required only when IS_STR is "T". With IS_STR "F" and an empty
    // placeholder the row passes; with "T" and NUM_LEN null it stops at numLenField.
    if(row.getString("IS_STR").toString().equals("T")){
      if(row.isNull("NUM_LEN")){
        numLenField.requestFocusInWindow();
        throw new ColumnRequiredException(row.getColumn("NUM_LEN"),
                                          numLenField);
      }
      if(row.getString("PLACEHOLDER").length()==0){
        placeholderField.requestFocusInWindow();
        throw new ColumnRequiredException(row.getColumn("PLACEHOLDER"),
                                          placeholderField);
      }

    }

  }

  @Override
  protected void validateDetail(DataSet dataSet,
                                ReadWriteRow detailRow, ReadRow masterRow) throws
      Exception {

    // Only rows of detailDataSet are checked; rows of any other dataset pass through unchanged.
    if (dataSet == detailDataSet) {
      // The scope is read from masterDataSet's current row, not from the masterRow parameter.
      String refNumScp = masterDataSet.getString("REF_NUM_SCP");

      // Unit code is optional only under scope "G". With scope "U" and no UNIT_CODE the row is
      // rejected; with "G" it continues to the next check.
      if (!refNumScp.equals("G") &&
          detailRow.isNull("UNIT_CODE")) {
        throw new ColumnRequiredException(detailRow.getColumn("UNIT_CODE"),
                                          detailTable);
      }

      if (refNumScp.equals("G") &&
          detailRow.isNull("UNIT_ID")) {
        // A global-scope row without a unit gets Global.GLOBAL_ID as UNIT_ID, so it is stored with
        // that ID instead of null.
        detailRow.setBigDecimal("UNIT_ID", Global.GLOBAL_ID);
      }
    // LAST_NUM is required for every scope, and this check runs after any UNIT_ID default has been
    // set.
    if(detailRow.isNull("LAST_NUM")){
      throw new ColumnRequiredException(detailRow.getColumn("LAST_NUM"),
                                        detailTable);
    }

    }

  }

  /**
   * Lookup sources for the IS_STR_DESC and REF_NUM_SCP_DESC picklists; prepared fills them from
   * the code record sets.
   */
  private StorageDataSet boolCodeDataSet;
  private StorageDataSet refNumScpDataSet;

  //
  // Master specific
  //
  private JLabel refNumIdLabel;
  private JdbTextField refNumIdField;
  private JLabel descriptionLabel;
  private JdbTextField descriptionField;
  private JLabel fromNumLabel;
  private JdbTextField fromNumField;
  private JdbTextField toNumField;
  private JLabel toNumLabel;
  private JLabel stepSizeLabel;
  private JdbTextField stepSizeField;
  private JLabel refNumScpLabel;
  private JdbComboBox refNumScpCombo;
  private JdbComboBox isStrCombo;
  private JLabel isStrLabel;
  private JLabel numLenLabel;
  private JdbTextField numLenField;
  private JLabel placeholderLabel;
  private JdbTextField placeholderField;

  private class DataSetUnitCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    /**
     * Returns the chosen unit's code as the new UNIT_CODE value and keeps the whole record in
     * cachedUnitRecord for the change listener; it returns null when the dialog gives no
     * selection.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet selectedUnits = SysUnitSelectDialog.select(SysRefNumberFrame.this,
          null, false, false);
      if (selectedUnits != null) {
        // Only the first selected record is used, even if the record set holds more.
        cachedUnitRecord = selectedUnits.getRecord(0);
        Variant newValue = new Variant(Variant.STRING);
        newValue.setString(cachedUnitRecord.getField("UNIT_CODE").getString());
        return newValue;
      }
      return null;
    }
  }

  private class DataSetUnitCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // A blank code is stored as an assigned null, and UNIT_ID and UNIT_NAME are cleared with it
      // so no stale unit stays on the row.
      if (newValue.getString().toString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("UNIT_ID");
        dataSet.setAssignedNull("UNIT_NAME");
      } else {
        // A lookup by code runs when no record is cached or when the cached record does not match
        // the entered value.
        if (cachedUnitRecord == null ||
            !((Object) cachedUnitRecord.getField("UNIT_CODE")).equals(newValue.
            getString())) {
          VariantHolder r = new VariantHolder();
          r.value = new TransientRecordSet();
          VariantHolder msg = new VariantHolder();
          try {
            // A false return means the unit could not be resolved; its message becomes the
            // exception text, which the catch below wraps in a DataAwareException tied to this
            // column and listTable.
            if (!SysUnitHelper.get(null,
                                   newValue.toString(),
                                   null,
                                   true,
                                   SysRefNumberFrame.this,
                                   r,
                                   msg)) {
              throw new Exception((String)msg.value);
            }

            // The first returned record replaces the cache, and the value is rewritten to that
            // record's UNIT_CODE, so the column holds the code as stored rather than as typed.
            cachedUnitRecord = ((RecordSet)r.value).getRecord(0);
            newValue.setString(cachedUnitRecord.getField("UNIT_CODE").getString());
          } catch (Exception e) {
            throw new DataAwareException(1004,
                                         e.getMessage(),
                                         column,
                                         listTable);
          }
        }

        // UNIT_ID and UNIT_NAME both come from the same cached record. The finally block clears
        // the cache even if a setter fails, so no record carries over to the next edit.
        try {
          dataSet.setBigDecimal("UNIT_ID",
                                cachedUnitRecord.getField("UNIT_ID").getNumber());
          dataSet.setString("UNIT_NAME",
                            cachedUnitRecord.getField("UNIT_NAME").getString());
        } finally {
          cachedUnitRecord = null;
        }
      }
    }
  }

  /**
   * Shared by both listeners: customEdit or the lookup in validate fills it, and validate uses it
   * and then always resets it to null once it has filled the row.
   */
  Record cachedUnitRecord = null;
}
