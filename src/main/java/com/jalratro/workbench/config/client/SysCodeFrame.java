/*
 * Maintains system code types (master rows) and their code values (detail rows) in a master/detail
 * editing frame built on a base class. The master grid holds the type, description, two flag
 * columns and a code length. The detail grid holds code, description and sequence number. The two
 * flags are stored as codes but shown through lookup columns that read descriptions from the
 * BOOLEAN code set, which prepareData fetches and prepared loads into pickDataSet. A toolbar
 * action opens a language-detail child frame. Open child frames are tracked in childFrames and
 * closed along with this frame.
 */
package com.jalratro.workbench.config.client;

import com.borland.dbswing.JdbComboBox;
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
import com.jalratro.workbench.config.intf.SysCode;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class SysCodeFrame extends MasterDetailFrame {
  private JdbTextField codeLenField;
  
  private JLabel codeLenLabel;
  
  private JdbComboBox isDomainCombo;
  
  private JLabel isDomainLabel;
  
  private JdbTextField descriptionField;
  
  private JLabel descriptionLabel;
  
  private JdbTextField codeTypeField;
  
  private JLabel codeTypeLabel;
  
  /**
   * Holds the BOOLEAN code list shared by both flag pick lists; it stays empty until prepared
   * loads it.
   */
  private StorageDataSet pickDataSet;
  
  private JLabel unitIdpLabel;
  
  private JdbComboBox unitIdpCombo;
  
  /**
   * List of child frames opened from this frame; the closing listener closes and disposes each
   * entry.
   */
  private ArrayList<JInternalFrame> childFrames = new ArrayList<JInternalFrame>();
  
  private JButton langDetailButton;
  
  /**
   * Any exception from building the components is only printed, so the frame still opens with
   * whatever was built before the failure.
   */
  public SysCodeFrame() {
    setBounds(0, 0, 600, 400);
    try {
      initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    } 
    // pack() resizes the frame to its components' preferred sizes, so it replaces the 600x400
    // bounds set above.
    pack();
    addInternalFrameListener(new ThisInternalFrameListener());
  }
  
  /**
   * Declares CODE_TYPE as both key and unique column of the master, and CODE as the detail key.
   * Returns the BOOLEAN code record set, which prepared casts and loads into the pick list.
   */
  protected Object prepareData() throws Exception {
    this.entityClass = SysCode.class;
    this.keyColumns = new String[] { "CODE_TYPE" };
    this.uniqueColumns = new String[] { "CODE_TYPE" };
    detailKeyColumns.put(this.detailDataSet, new String[] { "CODE" });
    return SysCodeHelper.getRecordSet("BOOLEAN");
  }
  
  /**
   * Fills pickDataSet so the IS_DOMAIN and UNIT_IDP lookups can translate stored codes into
   * descriptions.
   */
  protected void prepared(Object data) {
    RecordSet recordSet = (RecordSet)data;
    DataSetHelper.loadFromRecordSet(this.pickDataSet, recordSet);
  }
  
  /**
   * The four privilege checks pass a null first argument and the unknown-ID placeholder, and share
   * one VariantHolder.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder handle = new VariantHolder();
    this.canView = SysUserPaHelper.validate(null, "SYS_CODE_VIEW", Global.UNKNOWN_ID, handle);
    this.canInsert = SysUserPaHelper.validate(null, "SYS_CODE_ADD", Global.UNKNOWN_ID, handle);
    this.canModify = SysUserPaHelper.validate(null, "SYS_CODE_MODIFY", Global.UNKNOWN_ID, handle);
    this.canDelete = SysUserPaHelper.validate(null, "SYS_CODE_DELETE", Global.UNKNOWN_ID, handle);
  }
  
  /**
   * The last setEnabled call decides the outcome: language details are available only when there
   * are no unsaved edits and the master has at least one row.
   */
  protected void showStatus() {
    super.showStatus();
    boolean state = (!isModified() && !this.masterDataSet.isEmpty());
    this.langDetailAction.setEnabled(!state);
    this.langDetailAction.setEnabled(state);
  }
  
  /**
   * Rejects a master row whose text columns are empty. Each exception names the column and the
   * editor tied to it. CODE_LEN is checked with isNull instead of string length.
   */
  protected void validateMaster(ReadWriteRow newRow, ReadRow oldRow) throws Exception {
    if (newRow.getString("CODE_TYPE").length() == 0)
      throw new ColumnRequiredException(newRow.getColumn("CODE_TYPE"), this.codeTypeField); 
    if (newRow.getString("IS_DOMAIN").length() == 0)
      throw new ColumnRequiredException(newRow.getColumn("IS_DOMAIN"), this.isDomainCombo); 
    if (newRow.getString("UNIT_IDP").length() == 0)
      throw new ColumnRequiredException(newRow.getColumn("UNIT_IDP"), this.unitIdpCombo); 
    if (newRow.isNull("CODE_LEN"))
      throw new ColumnRequiredException(newRow.getColumn("CODE_LEN"), this.codeLenField); 
  }
  
  /**
   * Applies only to the main detail data set. An empty CODE is reported against the detail table,
   * because the detail grid has no separate field.
   */
  protected void validateDetail(DataSet detail, ReadWriteRow newRow, ReadRow oldRow) throws Exception {
    if (detail == this.detailDataSet && newRow.getString("CODE").length() == 0)
      throw new ColumnRequiredException(newRow.getColumn("CODE"), this.detailTable); 
  }
  
  /**
   * Builds the master and detail columns from data model names, adds the toolbar button, then lays
   * out the master panel.
   */
  private void initComponents() throws Exception {
    Column isDomain;
    Column unitIdp, unitIdpDesc, codeLen, detailDescription, seqNum;
    this.pickDataSet = new StorageDataSet();
    Column codeType = new Column();
    codeType.setModel("SYS_CODE.CODE_TYPE");
    Column description = new Column();
    description.setModel("SYS_CODE.DESCRIPTION");
    isDomain = new Column();
    isDomain.setModel("SYS_CODE.IS_DOMAIN");
    // The raw IS_DOMAIN code is hidden; users see and edit the description column below instead.
    isDomain.setVisible(0);
    Column isDomainDesc = new Column();
    isDomainDesc.setModel("SYS_CODE_DESC.IS_DOMAIN_DESC");
    isDomainDesc.setCalcType(3);
    // Lookup: the combo lists DESCRIPTION values from pickDataSet, and the chosen row's CODE is
    // written into IS_DOMAIN. The final true makes the pick list enforce its values.
    isDomainDesc.setPickList(new PickListDescriptor(this.pickDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "IS_DOMAIN" }, "DESCRIPTION", true));
    unitIdp = new Column();
    unitIdp.setModel("SYS_CODE.UNIT_IDP");
    unitIdp.setVisible(0);
    unitIdpDesc = new Column();
    unitIdpDesc.setModel("SYS_CODE_DESC.UNIT_IDP_DESC");
    unitIdpDesc.setCalcType(3);
    // The same lookup as for IS_DOMAIN, writing the chosen CODE into UNIT_IDP.
    unitIdpDesc.setPickList(new PickListDescriptor(this.pickDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "UNIT_IDP" }, "DESCRIPTION", true));
    codeLen = new Column();
    codeLen.setModel("SYS_CODE.CODE_LEN");
    this.masterDataSet.setColumns(new Column[] { codeType, description, isDomain, isDomainDesc, unitIdp, unitIdpDesc, codeLen });
    Column code = new Column();
    code.setModel("SYS_CODE_DTL.CODE");
    detailDescription = new Column();
    detailDescription.setModel("SYS_CODE_DTL.DESCRIPTION");
    seqNum = new Column();
    seqNum.setModel("SYS_CODE_DTL.SEQ_NUM");
    this.detailDataSet.setColumns(new Column[] { code, detailDescription, seqNum });
    setTitle(DataModel.getDefault().getCaption("SYS_CODE"));
    this.mainToolBar.addSeparator();
    this.langDetailButton = new JButton();
    this.langDetailButton.setAction(this.langDetailAction);
    // Clears the text the action would supply, so the button shows only its icon; the caption
    // stays available as the tooltip.
    this.langDetailButton.setText("");
    this.mainToolBar.add(this.langDetailButton);
    // Sizes both grids in row heights. With a row height of 16, the list is 160x240 pixels and the
    // detail pane is 240x240.
    this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 10, this.listTable.getRowHeight() * 15));
    this.detailPane.setPreferredSize(new Dimension(this.detailTable.getRowHeight() * 15, this.detailTable.getRowHeight() * 15));
    GridBagLayout layout = new GridBagLayout();
    // Rows 1 and 3 and columns 0, 3, 6 and 9 are 5-pixel spacers. Labels go in columns 1, 4 and 7,
    // and editors in columns 2, 5 and 8.
    layout.rowHeights = new int[] { 0, 5, 0, 5 };
    layout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
    this.masterPanel.setLayout(layout);
    this.codeTypeLabel = new JLabel();
    this.codeTypeLabel.setForeground(SystemColor.activeCaption);
    this.masterPanel.add(this.codeTypeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.codeTypeLabel.setText(DataModel.getDefault().getLabel("SYS_CODE.CODE_TYPE"));
    this.codeTypeField = new JdbTextField();
    this.codeTypeField.setColumns(15);
    this.masterPanel.add(this.codeTypeField, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.codeTypeField.setDataSet(this.masterDataSet);
    this.codeTypeField.setColumnName("CODE_TYPE");
    this.descriptionLabel = new JLabel();
    this.masterPanel.add(this.descriptionLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.descriptionLabel.setText(DataModel.getDefault().getLabel("SYS_CODE.DESCRIPTION"));
    this.descriptionField = new JdbTextField();
    this.descriptionField.setColumns(15);
    // The description field spans columns 5 to 8, reaching the end of the third label/field pair
    // on the row below.
    this.masterPanel.add(this.descriptionField, new GridBagConstraints(5, 0, 4, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.descriptionField.setDataSet(this.masterDataSet);
    this.descriptionField.setColumnName("DESCRIPTION");
    this.isDomainLabel = new JLabel();
    this.isDomainLabel.setForeground(SystemColor.activeCaption);
    this.masterPanel.add(this.isDomainLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.isDomainLabel.setText(DataModel.getDefault().getLabel("SYS_CODE.IS_DOMAIN"));
    this.isDomainCombo = new JdbComboBox();
    // An empty prototype makes the combo's preferred width independent of its items, so the
    // weighted grid cell sets its width.
    this.isDomainCombo.setPrototypeDisplayValue("");
    this.masterPanel.add(this.isDomainCombo, new GridBagConstraints(2, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.isDomainCombo.setDataSet(this.masterDataSet);
    this.isDomainCombo.setColumnName("IS_DOMAIN_DESC");
    this.unitIdpLabel = new JLabel();
    this.unitIdpLabel.setText(DataModel.getDefault().getLabel("SYS_CODE.UNIT_IDP"));
    this.unitIdpLabel.setForeground(SystemColor.activeCaption);
    this.masterPanel.add(this.unitIdpLabel, new GridBagConstraints(4, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.unitIdpCombo = new JdbComboBox();
    this.unitIdpCombo.setDataSet(this.masterDataSet);
    // Ten 'A' characters set the combo's preferred width.
    this.unitIdpCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    this.unitIdpCombo.setColumnName("UNIT_IDP_DESC");
    this.masterPanel.add(this.unitIdpCombo, new GridBagConstraints(5, 2, 1, 1, 0.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.codeLenLabel = new JLabel();
    this.codeLenLabel.setForeground(SystemColor.activeCaption);
    this.masterPanel.add(this.codeLenLabel, new GridBagConstraints(7, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.codeLenLabel.setText(DataModel.getDefault().getLabel("SYS_CODE.CODE_LEN"));
    this.codeLenField = new JdbTextField();
    this.codeLenField.setColumns(4);
    this.codeLenField.setDataSet(this.masterDataSet);
    this.codeLenField.setColumnName("CODE_LEN");
    this.masterPanel.add(this.codeLenField, new GridBagConstraints(8, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  }
  
  /**
   * A field initializer runs before the constructor body, so the action already exists when
   * initComponents binds it to the toolbar button.
   */
  private LangDetailAction langDetailAction = new LangDetailAction();
  
  private class LangDetailAction extends AbstractAction {
    LangDetailAction() {
      // The data model caption is used both as the action name and, below, as the tooltip.
      super(DataModel.getDefault().getCaption("SYS_CODE_DTL_L"), null);
      // The icon is loaded only at run time, because the resource lookup is skipped in design
      // tools.
      if (!Beans.isDesignTime())
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/detail.png"))); 
      putValue("ShortDescription", DataModel.getDefault().getCaption("SYS_CODE_DTL_L"));
    }
    
    /**
     * Each click opens a new language-detail frame, giving it childFrames and the master data set.
     */
    public void actionPerformed(ActionEvent e) {
      (new SysCodeDetailLanguageFrame()).bindParent(SysCodeFrame.this.childFrames, SysCodeFrame.this.masterDataSet);
    }
  }
  
  private class ThisInternalFrameListener extends InternalFrameAdapter {
    /**
     * Returns at once when no child frames were opened.
     */
    public void internalFrameClosing(InternalFrameEvent e) {
      if (SysCodeFrame.this.childFrames.size() == 0)
        return; 
      // Close the child frames opened from this frame.
      for (int i = 0; i < SysCodeFrame.this.childFrames.size(); i++) {
        JInternalFrame f = SysCodeFrame.this.childFrames.get(i);
        // Failures while closing a child frame are ignored, so the remaining children are still
        // closed.
        try {
          f.setClosed(true);
          f.dispose();
        } catch (Exception ex) {}
      } 
    }
  }
}
