/*
 * A master-detail frame for version records. The master holds the version number, an
 * upgrade-required flag, the publish time and remarks in their own tab, and each detail row holds
 * a software directory, a file name and a server directory. initComponents defines the columns of
 * both data sets and binds the data-aware widgets to the master data set. prepareData gives the
 * base class the entity class and key columns and returns the BOOLEAN code record set, which
 * prepared loads into the lookup behind the upgrade-required combo. checkPrivileges maps four
 * version permissions to the view, insert, modify and delete flags, and validateMaster and
 * validateDetail reject rows with missing required values.
 */
package com.jalratro.workbench.config.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDateTimePicker;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.intf.SysVersion;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.SystemColor;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SysVersionFrame extends MasterDetailFrame {
  /**
   * Lookup rows of code and description for the upgrade-required pick list; empty until prepared
   * loads them.
   */
  private StorageDataSet upgReqdDataSet;

  private JLabel verNumLabel;

  private JdbTextField verNumField;

  private JLabel upgReqdLabel;

  private JdbComboBox upgReqdCombo;

  private JLabel publTimeLabel;

  private JdbDateTimePicker publTimePicker;

  private JPanel remarksPanel;

  private JdbTextArea remarksArea;

  private JScrollPane remarksScrollPane;

  /** Creates new form SysVersionFrame */
  public SysVersionFrame() {
    this.setBounds(0, 0, 600, 400);

    this.initComponents();

    pack();
  }

  /** This method is called from within the constructor to initialize the form. */
  private void initComponents() {
    this.upgReqdDataSet = new StorageDataSet();

    Column verNumColumn = new Column();
    verNumColumn.setModel("SYS_VERSION.VER_NUM");

    Column upgReqdColumn = new Column();
    // The stored flag is hidden; users edit it through the description column below.
    upgReqdColumn.setVisible(0);
    upgReqdColumn.setModel("SYS_VERSION.UPG_REQD");

    Column upgReqdDescColumn = new Column();
    upgReqdDescColumn.setCalcType(3);
    // Matches UPG_REQD against CODE in upgReqdDataSet to show DESCRIPTION, and picking a
    // description copies its CODE into UPG_REQD.
    upgReqdDescColumn.setPickList(new PickListDescriptor(this.upgReqdDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "UPG_REQD" }, "DESCRIPTION", true));
    upgReqdDescColumn.setModel("SYS_CODE_DESC.UPG_REQD_DESC");

    Column publTimeColumn = new Column();
    publTimeColumn.setModel("SYS_VERSION.PUBL_TIME");

    Column remarksColumn = new Column();
    remarksColumn.setModel("SYS_VERSION.REMARKS");

    this.masterDataSet.setColumns(new Column[] { verNumColumn, upgReqdColumn,
        upgReqdDescColumn, publTimeColumn, remarksColumn });

    Column softDirColumn = new Column();
    // Detail headers use the same color as the master labels; every column drawn in this color is
    // one that the validate methods require.
    softDirColumn.setHeaderForeground(SystemColor.activeCaption);
    softDirColumn.setModel("SYS_VERSION_DTL.SOFT_DIR");

    Column fileNameColumn = new Column();
    fileNameColumn.setHeaderForeground(SystemColor.activeCaption);
    fileNameColumn.setModel("SYS_VERSION_DTL.FILE_NAME");

    Column svrDirColumn = new Column();
    svrDirColumn.setHeaderForeground(SystemColor.activeCaption);
    svrDirColumn.setModel("SYS_VERSION_DTL.SVR_DIR");

    this.detailDataSet.setColumns(new Column[] { softDirColumn, fileNameColumn,
        svrDirColumn });

    this.masterPanel.setBorder(new javax.swing.border.TitledBorder(null,
        DataModel.getDefault().getCaption("SYS_VERSION"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
    this.setTitle(DataModel.getDefault().getCaption("SYS_VERSION")); //$NON-NLS-1$

    // Sizes are in row heights: the master list is 10 by 15 rows and the detail pane 25 by 15
    // rows.
    this.listTablePane.setPreferredSize(new java.awt.Dimension(this.listTable
        .getRowHeight() * 10, this.listTable.getRowHeight() * 15));
    this.detailPane.setPreferredSize(new java.awt.Dimension(
        this.detailTable.getRowHeight() * 25,
        this.detailTable.getRowHeight() * 15));

    /**
     * 设置主面板
     */
    java.awt.GridBagLayout layout = new java.awt.GridBagLayout();
    // Columns 0, 3, 6 and 9 are 5-pixel gaps between the label and field pairs at columns 1-2, 4-5
    // and 7-8, and row 2 is a 5-pixel bottom gap.
    layout.rowHeights = new int[] { 0, 0, 5 };
    layout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
    this.masterPanel.setLayout(layout);

    this.verNumLabel = new JLabel();
    this.verNumLabel.setForeground(SystemColor.activeCaption);
    // Grid positions, not the order of the add calls, set the layout: version number at columns
    // 1-2, publish time at 4-5 and upgrade required at 7-8.
    this.masterPanel.add(this.verNumLabel, new java.awt.GridBagConstraints(1, 0,
        1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
        java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
        0));
    this.verNumLabel.setText(DataModel.getDefault().getLabel(
        "SYS_VERSION.VER_NUM"));

    this.verNumField = new JdbTextField();
    this.verNumField.setColumns(10);
    this.masterPanel.add(this.verNumField, new java.awt.GridBagConstraints(2, 0,
        1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
        java.awt.GridBagConstraints.HORIZONTAL,
        new java.awt.Insets(0, 0, 0, 0), 0, 0));
    this.verNumField.setDataSet(this.masterDataSet);
    this.verNumField.setColumnName("VER_NUM");

    this.upgReqdLabel = new JLabel();
    this.upgReqdLabel.setForeground(SystemColor.activeCaption);
    this.masterPanel.add(this.upgReqdLabel, new java.awt.GridBagConstraints(7,
        0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
        java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    this.upgReqdLabel.setText(DataModel.getDefault().getLabel(
        "SYS_VERSION.UPG_REQD"));

    this.upgReqdCombo = new JdbComboBox();
    // The preferred width comes from a four-character prototype rather than from the longest item,
    // which keeps the combo small.
    this.upgReqdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
        'A', 4)); // 调整长度
    this.masterPanel.add(this.upgReqdCombo, new java.awt.GridBagConstraints(8,
        0, 1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
        java.awt.GridBagConstraints.HORIZONTAL,
        new java.awt.Insets(0, 0, 0, 0), 0, 0));
    this.upgReqdCombo.setDataSet(this.masterDataSet);
    // Bound to the description column, so a choice goes through the pick list into the hidden
    // UPG_REQD.
    this.upgReqdCombo.setColumnName("UPG_REQD_DESC");

    this.publTimeLabel = new JLabel();
    this.publTimeLabel.setForeground(SystemColor.activeCaption);
    this.masterPanel.add(this.publTimeLabel, new java.awt.GridBagConstraints(4,
        0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
        java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    this.publTimeLabel.setText(DataModel.getDefault().getLabel(
        "SYS_VERSION.PUBL_TIME"));

    this.publTimePicker = new JdbDateTimePicker();
    this.masterPanel.add(this.publTimePicker, new java.awt.GridBagConstraints(5,
        0, 1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
        java.awt.GridBagConstraints.HORIZONTAL,
        new java.awt.Insets(0, 0, 0, 0), 0, 0));
    this.publTimePicker.setDataSet(this.masterDataSet);
    this.publTimePicker.setColumnName("PUBL_TIME");

    /**
     * remarks 标签页
     */
    this.remarksPanel = new JPanel();
    this.remarksPanel.setLayout(new java.awt.BorderLayout());
    // The remarks tab is bound to the master data set, so its text follows the current master row
    // rather than any detail row.
    this.detailPane.addTab(DataModel.getDefault().getCaption(
        "SYS_VERSION.REMARKS"), null, this.remarksPanel, null); //$NON-NLS-1$

    this.remarksScrollPane = new JScrollPane();
    remarksPanel.add(remarksScrollPane, java.awt.BorderLayout.CENTER);

    this.remarksArea = new JdbTextArea();
    this.remarksArea.setDataSet(this.masterDataSet);
    this.remarksArea.setColumnName("REMARKS");

    this.remarksScrollPane.setViewportView(this.remarksArea);
  }

  @Override
  protected Object prepareData() throws Exception {
    this.entityClass = SysVersion.class;
    // VER_NUM is both the key and the unique column of the master entity.
    this.keyColumns = new String[] { "VER_NUM" };
    this.uniqueColumns = new String[] { "VER_NUM" };

    // Detail rows are keyed by software directory plus file name; SVR_DIR is not part of the key.
    this.detailKeyColumns.put(this.detailDataSet, new String[] { "SOFT_DIR",
        "FILE_NAME" });

    // Returns a single record set, which prepared casts back and loads into the upgrade-required
    // lookup.
    return SysCodeHelper.getRecordSet("BOOLEAN");
  }

  @Override
  protected void prepared(Object data) {
    RecordSet recordSet = (RecordSet) data;

    DataSetHelper.loadFromRecordSet(this.upgReqdDataSet, recordSet);
  }

  @Override
  protected void checkPrivileges() throws Exception {
    VariantHolder message = new VariantHolder();

    // Each operation is checked against its own permission; the shared message holder keeps only
    // the last call's message.
    this.canView = SysUserPaHelper.validate(null, "SYS_VERSION_VIEW", //$NON-NLS-1$
        Global.UNKNOWN_ID, message);
    this.canInsert = SysUserPaHelper.validate(null, "SYS_VERSION_ADD", //$NON-NLS-1$
        Global.UNKNOWN_ID, message);
    this.canModify = SysUserPaHelper.validate(null, "SYS_VERSION_MODIFY", //$NON-NLS-1$
        Global.UNKNOWN_ID, message);
    this.canDelete = SysUserPaHelper.validate(null, "SYS_VERSION_DELETE", //$NON-NLS-1$
        Global.UNKNOWN_ID, message);
  }

  @Override
  protected void validateMaster(ReadWriteRow row, ReadRow oldRow)
      throws Exception {
    // Checks run in order (version number, publish time, upgrade flag), so only the first missing
    // value is reported, with focus moved to its widget.
    if (row.getString("VER_NUM").length() == 0) { //$NON-NLS-1$
      this.verNumField.requestFocusInWindow();

      throw new ColumnRequiredException(row.getColumn("VER_NUM"), //$NON-NLS-1$
          this.verNumField);
    }

    if (row.isNull("PUBL_TIME")) { //$NON-NLS-1$
      this.publTimePicker.requestFocusInWindow();

      throw new ColumnRequiredException(row.getColumn("PUBL_TIME"), //$NON-NLS-1$
          this.publTimePicker);
    }

    // Checks the hidden code column, not the description; it stays null until a pick-list choice
    // fills it.
    if (row.isNull("UPG_REQD")) { //$NON-NLS-1$
      this.upgReqdCombo.requestFocusInWindow();

      throw new ColumnRequiredException(row.getColumn("UPG_REQD"), //$NON-NLS-1$
          this.upgReqdCombo);
    }
  }

  @Override
  protected void validateDetail(DataSet dataSet, ReadWriteRow row,
      ReadRow oldRow) throws Exception {
    // Only rows of detailDataSet are checked; rows of any other data set pass unchecked.
    if (dataSet == this.detailDataSet) {
      // Empty SOFT_DIR, FILE_NAME or SVR_DIR is reported in that order, against the detail table.
      if (row.getString("SOFT_DIR").length() == 0) { //$NON-NLS-1$
        throw new ColumnRequiredException(row.getColumn("SOFT_DIR"), //$NON-NLS-1$
            this.detailTable);
      }

      if (row.getString("FILE_NAME").length() == 0) { //$NON-NLS-1$
        throw new ColumnRequiredException(row.getColumn("FILE_NAME"), //$NON-NLS-1$
            this.detailTable);
      }

      if (row.getString("SVR_DIR").length() == 0) { //$NON-NLS-1$
        throw new ColumnRequiredException(row.getColumn("SVR_DIR"), //$NON-NLS-1$
            this.detailTable);
      }
    }
  }
}
