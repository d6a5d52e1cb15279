/*
 * Edits SCM_PRSNL_GRID rows, each giving a grid's row colours and layout for one person, keyed by
 * grid and personnel identifiers. The user works with the visible personnel code. The hidden
 * numeric PRSNL_ID key and the person's full name are both filled by the code column's change
 * listener. The selection dialog passes its chosen record to that listener through the
 * selectedPersonnel field, so a picked code needs no further lookup. The listener resets the field
 * after each non-empty value.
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
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysPersonnelHelper;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.scheme.intf.ScmPersonnelGrid;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.SystemColor;

public class ScmPersonnelGridFrame extends SingleDataSetFrame {
  public ScmPersonnelGridFrame() {
    try {
      // A failure while building columns is only printed, and the frame is packed anyway.
      initColumns();
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    pack();
  }

  private void initColumns() throws Exception {
    Column column;

    column = new Column();
    column.setHeaderForeground(SystemColor.activeCaption);
    column.setModel("SCM_PRSNL_GRID.GRID_ID");

    Column column1 = new Column();
    column1.setModel("SCM_PRSNL_GRID.PRSNL_ID");
    // PRSNL_ID is hidden, and only the code listener sets it, from the resolved personnel record.
    column1.setVisible(0);
    Column column2 = new Column();
    column2.setCustomEditable(true);
    column2.setHeaderForeground(SystemColor.activeCaption);
    column2.addColumnChangeListener(new
                                    DataSetPrsnlCodeColumnChangeListener());
    column2.addColumnCustomEditListener(new
        DataSetPrsnlCodeColumnCustomEditListener());
    // The personnel code is the editable column, so the lookup dialog and the lookup on change
    // both hang off it.
    column2.setModel("SYS_PRSNL.PRSNL_CODE");
    Column column3 = new Column();
    column3.setEditable(false);
    column3.setModel("SYS_PRSNL.FULL_NAME");
    // The column is renamed, so the listener writes the full name under PRSNL_NAME.
    column3.setColumnName("PRSNL_NAME");
    Column column4 = new Column();
    column4.setModel("SCM_PRSNL_GRID.ROW_BG");
    Column column5 = new Column();
    column5.setModel("SCM_PRSNL_GRID.ROW_FG");
    Column column6 = new Column();
    column6.setModel("SCM_PRSNL_GRID.LAYOUT");
    dataSet.setColumns(new Column[] {column, column1, column2, column3, column4, column5, column6});
    setTitle(DataModel.getDefault().getCaption("SCM_PRSNL_GRID"));

    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 35,
        listTable.getRowHeight() * 18));
  }

  protected void checkPrivileges() throws Exception {
    VariantHolder opMsg = new VariantHolder();

    canView = SysUserPaHelper.validate(null, "SCM_PERSONNEL_GRID_VIEW",
                                       Global.UNKNOWN_ID, opMsg);
    canInsert = SysUserPaHelper.validate(null, "SCM_PERSONNEL_GRID_ADD",
                                         Global.UNKNOWN_ID, opMsg);
    canModify = SysUserPaHelper.validate(null, "SCM_PERSONNEL_GRID_MODIFY",
                                         Global.UNKNOWN_ID, opMsg);
    canDelete = SysUserPaHelper.validate(null, "SCM_PERSONNEL_GRID_DELETE",
                                         Global.UNKNOWN_ID, opMsg);
  }

  protected Object prepareData() throws Exception {
    entityClass = ScmPersonnelGrid.class;
    keyColumns = new String[] {"GRID_ID", "PRSNL_ID"};
    // A row is identified by grid and person, so each person can have one entry per grid.
    uniqueColumns = new String[] {"GRID_ID", "PRSNL_ID"};

    return null;
  }

  protected void validateData(ReadWriteRow rowBuffer, ReadRow rowDataStore) throws
      Exception {
    if (rowBuffer.getString("GRID_ID").length() == 0) {
      throw new ColumnRequiredException(rowBuffer.getColumn("GRID_ID"),
                                        listTable);
    }
    // The check is on the visible code rather than the hidden PRSNL_ID, because the listener sets
    // or clears both together.
    if (rowBuffer.getString("PRSNL_CODE").length() == 0) {
      throw new ColumnRequiredException(rowBuffer.getColumn("PRSNL_CODE"),
                                        listTable);
    }
  }

  /**
   * Set by a dialog pick or by the lookup in validate, and reset to null in validate's finally
   * block.
   */
  private Record selectedPersonnel;

  private class DataSetPrsnlCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column,
                         Variant newValue) {
      // While the inherited loading flag is set, incoming codes pass through with no lookup, and
      // PRSNL_ID and PRSNL_NAME are left as they are.
      if (loading) {
        return;
      }
      // Only a truly empty string clears the row's person. PRSNL_ID, PRSNL_CODE and PRSNL_NAME all
      // become assigned nulls, while a string of spaces goes on to the lookup.
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("PRSNL_ID");
        dataSet.setAssignedNull("PRSNL_CODE");
        dataSet.setAssignedNull("PRSNL_NAME");
      }
      else {
        if (selectedPersonnel == null
            || !selectedPersonnel.getField("PRSNL_CODE").getString().
            equals(newValue.getString())) {
          VariantHolder data = new VariantHolder();
          data.value = new TransientRecordSet();
          VariantHolder opMsg = new VariantHolder();

          try {
            // The entered value is looked up through SysPersonnelHelper with this frame passed in.
            // A false result carries its reason in opMsg.
            if (!SysPersonnelHelper.get(null, newValue.toString(), null,
                                        true,
                                        ScmPersonnelGridFrame.this, data, opMsg)) {
              throw new Exception( (String) opMsg.value);
            }
            else {
              selectedPersonnel = ( (RecordSet) data.value).getRecord(0);
              // The cell takes the record's PRSNL_CODE in place of what was typed, so the stored
              // code is the one of the person found.
              newValue.setString(selectedPersonnel.getField("PRSNL_CODE").
                                 getString());
            }
          }
          catch (final Exception e) {
            // Any lookup failure is rethrown as a data-aware error with code 1004, tied to this
            // column and listTable.
            throw new DataAwareException(1004, e.getMessage(), column, listTable);
          }
        }
        try {
          // The key is set from the record's numeric PRSNL_ID as a BigDecimal, and the name is set
          // from its FULL_NAME.
          dataSet.setBigDecimal("PRSNL_ID",
                                selectedPersonnel.getField("PRSNL_ID").getNumber());
          dataSet.setString("PRSNL_NAME",
                            selectedPersonnel.getField("FULL_NAME").getString());
        }
        finally {
          // Clearing the field in finally means the next value, even the same code, triggers a
          // fresh lookup unless a dialog pick sets the field again.
          selectedPersonnel = null;
        }
      }
    }
  }

  private class DataSetPrsnlCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      // For example, picking code P7 sets selectedPersonnel and returns P7. The change listener
      // then finds the codes equal, skips the lookup, fills the id and name, and clears the field.
      RecordSet selected = SysPersonnelSelectDialog.select(
          ScmPersonnelGridFrame.this, null, false, true);

      // Returns null when nothing is selected. Otherwise the first selected record is kept for the
      // change listener, and its code is returned as the new cell value.
      if (selected != null) {
        selectedPersonnel = selected.getRecord(0);

        Variant variant = new Variant(Variant.STRING);
        variant.setString(selectedPersonnel.getField("PRSNL_CODE").getString());

        return variant;
      }
      else {
        return null;
      }
    }
  }
}
