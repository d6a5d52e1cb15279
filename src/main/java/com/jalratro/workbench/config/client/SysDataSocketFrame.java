/*
 * Edits SYS_DSK socket records as master rows, with their SYS_DSK_DTL field rows as detail, on the
 * MasterDetailFrame base. jbInit binds columns to the master and detail data sets and lays out the
 * id, name, type and remarks editors. prepareData sets the entity class and key columns and
 * returns the DSK_TYPE phrase record set; prepared casts its argument to a RecordSet and loads it
 * into phraseDataSet, which supplies the type column's choices. checkPrivileges sets the four
 * access flags from named privileges, and the validate hooks reject rows whose required text is
 * empty.
 */
package com.jalratro.workbench.config.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ItemListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.intf.SysDataSocket;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SysDataSocketFrame
  extends MasterDetailFrame {
  /**
   * Exceptions from jbInit are only printed, so the frame can be left partly built; pack() then
   * resizes the frame to its components' preferred sizes, replacing the 600 by 400 size set here.
   */
  public SysDataSocketFrame() {
    this.setBounds(0, 0, 600, 400);
    try {
      jbInit();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    pack();
  }

  private JdbTextField idField;
  private JLabel idLabel;
  private JdbTextField nameField;
  private JLabel nameLabel;
  private JdbComboBox typeComboBox;
  private JLabel typeLabel;
  private JPanel remarksPanel;
  private JdbTextArea remarksArea;
  private JScrollPane remarksScrollPane;
  /**
   * Holds the DSK_TYPE phrase rows loaded in prepared() and backs the type column's item list.
   */
  private StorageDataSet phraseDataSet;

  private void jbInit() throws Exception {
    {
//    DATA SETS:
      //phraseDataSet
      phraseDataSet = new StorageDataSet();

      //MASTER DATA SET:
      {
        Column column1 = new Column();
        column1.setModel("SYS_DSK.DSK_ID");

        Column column2 = new Column();
        column2.setModel("SYS_DSK.DSK_NAME");

        Column column3 = new Column();
        column3.setModel("SYS_DSK.DSK_TYPE");
        // The type column takes its choices from the PHRASE column of phraseDataSet.
        column3.setItemList(new ItemListDescriptor(phraseDataSet, "PHRASE",
          true));

        Column column4 = new Column();
        column4.setModel("SYS_DSK.REMARKS");

        masterDataSet.setColumns(new Column[] {
                                 column1, column2, column3, column4});
      }

      //DETAIL DATA SET:
      {
        Column column1 = new Column();
        column1.setModel("SYS_DSK_DTL.FLD_ID");

        Column column2 = new Column();
        column2.setModel("SYS_DSK_DTL.LINE_NUM");

        // FLD_ID also serves as the detail key set in prepareData.
        detailDataSet.setColumns(new Column[] {
                                column1, column2});
      }

//    FRAME:
      this.setTitle(DataModel.getDefault().getCaption("SYS_DSK"));
      // Sizes scale with the table row height; at a row height of 20 the list pane asks for 200 by
      // 300 and the detail pane for 440 by 300.
      listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10, listTable.getRowHeight() * 15));
      detailPane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 22, detailTable.getRowHeight() * 15));
    }

    {
      GridBagLayout gridBagLayout1 = new GridBagLayout();
      // Rows 0 and 2 hold editors with 5-pixel gaps in rows 1 and 3; columns 1 and 2 hold the id
      // and name label and field, columns 4 and 5 the type, and columns 0, 3 and 6 are 5-pixel
      // margins.
      gridBagLayout1.rowHeights = new int[] {
          0, 5, 0, 5};
      gridBagLayout1.columnWidths = new int[] {
          5, 0, 0, 5, 0, 0, 5};
      masterPanel.setLayout(gridBagLayout1);
    }

    {
 {
        idLabel = new JLabel();
        idLabel.setForeground(SystemColor.activeCaption);
        masterPanel.add(idLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
        idLabel.setText(DataModel.getDefault().getLabel("SYS_DSK.DSK_ID"));
      }
      {
        idField = new JdbTextField();
        idField.setColumns(15);
        masterPanel.add(idField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
        idField.setDataSet(masterDataSet);
        idField.setColumnName("DSK_ID");
      }
    }
    {
      {
        nameLabel = new JLabel();
        nameLabel.setForeground(SystemColor.activeCaption);
        masterPanel.add(nameLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
        nameLabel.setText(DataModel.getDefault().getLabel("SYS_DSK.DSK_NAME"));
      }
      {
        nameField = new JdbTextField();
        // Four columns is only the preferred width; weight 1.0 with horizontal fill stretches the
        // field across column 2.
        nameField.setColumns(4);
        nameField.setDataSet(masterDataSet);
        nameField.setColumnName("DSK_NAME");
        masterPanel.add(nameField, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
      }
    }
    {
      {
        typeLabel = new JLabel();
        masterPanel.add(typeLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
        typeLabel.setText(DataModel.getDefault().getLabel("SYS_DSK.DSK_TYPE"));
      }
      {
        typeComboBox = new JdbComboBox();
        typeComboBox.setPrototypeDisplayValue("");
        masterPanel.add(typeComboBox, new GridBagConstraints(5, 0, 1, 1, 1.0,
            0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
        typeComboBox.setDataSet(masterDataSet);
        typeComboBox.setColumnName("DSK_TYPE");
      }
    }
    {
      {
        remarksPanel = new JPanel();
        remarksPanel.setLayout(new BorderLayout());
        // Remarks sit in their own tab of the detail pane but are bound to the master REMARKS
        // column, so they follow the current master row.
        detailPane.addTab(DataModel.getDefault().getCaption("SYS_DSK.REMARKS"), null,
            remarksPanel, null);
      {
          remarksScrollPane = new JScrollPane();
          remarksPanel.add(remarksScrollPane, BorderLayout.CENTER);
        }
        {
          remarksArea = new JdbTextArea();
          remarksArea.setDataSet(masterDataSet);
          remarksArea.setColumnName("REMARKS");
          remarksScrollPane.setViewportView(remarksArea);
        }
      }
    }
  }

  protected Object prepareData() throws Exception {
    entityClass = SysDataSocket.class;

    // DSK_ID is both the key and the uniqueness check for master rows.
    keyColumns = new String[] {"DSK_ID"};
    uniqueColumns = new String[] {
                 "DSK_ID"};
    // Detail rows are keyed by FLD_ID.
    detailKeyColumns.put(detailDataSet, new String[] {
                         "FLD_ID"});

    // The returned phrase set is what prepared() loads into phraseDataSet.
    return SysPhraseHelper.getRecordSet("DSK_TYPE");
  }

  protected void prepared(Object data) {
    DataSetHelper.loadFromRecordSet(phraseDataSet, (RecordSet)data);
  }

  protected void checkPrivileges() throws Exception {

    VariantHolder message = new VariantHolder();
    // One message holder is shared by all four checks, so only the last check's message is left in
    // it.
    canView
       = SysUserPaHelper.validate(null,
       "SYS_DATA_SOCKET_VIEW",
       Global.UNKNOWN_ID, message);
    canInsert
       = SysUserPaHelper.validate(null,
       "SYS_DATA_SOCKET_ADD", Global.UNKNOWN_ID, message);
    canModify
       = SysUserPaHelper.validate(null,
       "SYS_DATA_SOCKET_MODIFY", Global.UNKNOWN_ID, message);
    canDelete
       = SysUserPaHelper.validate(null,
       "SYS_DATA_SOCKET_DELETE", Global.UNKNOWN_ID, message);

  }

  protected void validateMaster(ReadWriteRow row, ReadRow oldRow) throws
      Exception {
    // DSK_ID is checked before DSK_NAME, so when both are empty only DSK_ID is reported; each
    // exception names the column and its editor.
    if (row.getString("DSK_ID").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("DSK_ID"), idField);
    } else if (row.getString("DSK_NAME").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("DSK_NAME"),
                                        nameField);
    }
  }

  protected void validateDetail(DataSet dataSet, ReadWriteRow row,
                                ReadRow oldRow)
      throws Exception {
    // Only rows of detailDataSet are checked; any other data set passes unchecked.
    if (dataSet == detailDataSet) {
      if (row.getString("FLD_ID").length() == 0) {
        throw new ColumnRequiredException(row.getColumn("FLD_ID"),
                                          detailTable);
      }
    }
  }

}
