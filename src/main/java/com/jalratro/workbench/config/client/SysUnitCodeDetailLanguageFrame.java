/*
 * Edits the per-language descriptions of unit code details in an internal frame. The user picks a
 * language in a combo box, and the frame lists and saves rows for the bound unit id, code type and
 * chosen language through a remote SysUnitCode stub. bindParent sets the unit id and code type
 * from the parent's current row, registers the frame in a shared frame list and shows it; closing
 * the frame takes it out of that list. prepared expects the array that prepareData returns and
 * fills both the language pick-list data set and the combo from it. Picking a language stores its
 * code and fires the refresh action.
 */
package com.jalratro.workbench.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.intf.SysUnitCode;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SysUnitCodeDetailLanguageFrame extends SingleDataSetFrame {
  private JPanel fillerPanel;

  private JLabel langCodeLabel;

  private JComboBox langCodeCombo;

  /**
   * Frame list shared with the opener: bindParent adds this frame to it and the close listener
   * removes it again; null until bindParent runs.
   */
  private ArrayList<JInternalFrame> parentFrames;
  /**
   * unitId and codeType come from bindParent and langCode from the combo; all three are passed to
   * every list and flush call, so each fetch and save is scoped to one unit, code type and
   * language.
   */
  private BigDecimal unitId;
  private String codeType;
  private String langCode;

  /**
   * Lookup rows of language code and description behind the LANG_CODE_DESC pick list; empty until
   * prepared loads them.
   */
  private StorageDataSet langCodeDataSet;

  /** Creates new form SysUnitCodeDetailLanguageFrame */
  public SysUnitCodeDetailLanguageFrame() {
    this.setBounds(0, 0, 500, 375);

    // Errors from initComponents are printed and swallowed, so the frame is still built and packed
    // even if its columns or widgets were only partly set up.
    try {
      this.initComponents();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    this.addInternalFrameListener(new javax.swing.event.InternalFrameAdapter() {
      @Override
      public void internalFrameClosed(
          javax.swing.event.InternalFrameEvent evt) {
        super.internalFrameClosed(evt);
        // parentFrames stays null if the frame is closed before bindParent was ever called.
        if (SysUnitCodeDetailLanguageFrame.this.parentFrames != null) {
          SysUnitCodeDetailLanguageFrame.this.parentFrames
              .remove(SysUnitCodeDetailLanguageFrame.this);
        }
      }

    });

    pack();
  }

  /** This method is called from within the constructor to initialize the form. */
  private void initComponents() throws Exception {
    // Must exist before the pick list below is built, because the descriptor holds this data set
    // as its lookup source.
    this.langCodeDataSet = new StorageDataSet();

    Column codeTypeColumn = new Column();
    codeTypeColumn.setModel("SYS_UNIT_CODE_DTL_L.CODE_TYPE");
    codeTypeColumn.setVisible(0);

    Column unitIdColumn = new Column();
    unitIdColumn.setModel("SYS_UNIT_CODE_DTL_L.UNIT_ID");
    unitIdColumn.setVisible(0);

    Column codeColumn = new Column();
    codeColumn.setModel("SYS_UNIT_CODE_DTL_L.CODE");

    Column langCodeColumn = new Column();
    langCodeColumn.setModel("SYS_UNIT_CODE_DTL_L.LANG_CODE");
    langCodeColumn.setVisible(0);

    Column langDescColumn = new Column();
    // Looks up this row's LANG_CODE against CODE in langCodeDataSet and shows the matching
    // DESCRIPTION.
    langDescColumn.setPickList(new PickListDescriptor(this.langCodeDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "LANG_CODE" }, "DESCRIPTION", true));
    langDescColumn.setModel("SYS_CODE_DESC.LANG_CODE_DESC");
    langDescColumn.setVisible(0);

    // A second column on the same DESCRIPTION model, renamed DFLT_DESCRIPTION so it can sit beside
    // the editable DESCRIPTION column; it is read-only and narrow.
    Column dfltDescColumn = new Column();
    dfltDescColumn.setModel("SYS_UNIT_CODE_DTL_L.DESCRIPTION");
    dfltDescColumn.setColumnName("DFLT_DESCRIPTION"); // Different name
    dfltDescColumn.setEditable(false);
    dfltDescColumn.setWidth(14);
    // The caption is the DEFAULT_VALUE caption used as a MessageFormat pattern, with the
    // description caption as its argument.
    dfltDescColumn.setCaption(MessageFormat.format(DataModel.getDefault()
        .getCaption("DEFAULT_VALUE"), DataModel.getDefault().getCaption(
        "SYS_UNIT_CODE_DTL_L.DESCRIPTION")));

    Column descColumn = new Column();
    descColumn.setModel("SYS_UNIT_CODE_DTL_L.DESCRIPTION");

    this.dataSet.setColumns(new Column[] { codeTypeColumn, unitIdColumn,
        codeColumn, langCodeColumn, langDescColumn, dfltDescColumn, descColumn });
    this.dataSet.open();

    this.titlePanel.setBorder(new javax.swing.border.TitledBorder(null,
        DataModel.getDefault().getCaption("INFO"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
    this.setTitle(DataModel.getDefault().getCaption("SYS_UNIT_CODE_DTL_L")); //$NON-NLS-1$

    // The preferred size is measured in row heights: a row height of 16 gives a 480 by 240 list
    // pane.
    this.listTablePane.setPreferredSize(new java.awt.Dimension(this.listTable
        .getRowHeight() * 30, this.listTable.getRowHeight() * 15));

    java.awt.GridBagLayout layout = new java.awt.GridBagLayout();
    // Row 1 and columns 0 and 3 are 5-pixel spacers around the label and combo in row 0.
    layout.rowHeights = new int[] { 0, 5 };
    layout.columnWidths = new int[] { 5, 0, 0, 5 };
    this.titlePanel.setLayout(layout);

    this.langCodeLabel = new JLabel();
    this.langCodeLabel.setText(DataModel.getDefault().getLabel(
        "SYS_UNIT_CODE_DTL_L.LANG_CODE"));
    this.titlePanel.add(this.langCodeLabel, new java.awt.GridBagConstraints(1,
        0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
        java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
        0));

    this.langCodeCombo = new JComboBox();
    this.langCodeCombo.addItemListener(new LangCodeComboItemListener());
    this.titlePanel.add(this.langCodeCombo, new java.awt.GridBagConstraints(2,
        0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
        java.awt.GridBagConstraints.HORIZONTAL,
        new java.awt.Insets(0, 0, 0, 0), 0, 0));

    // The following lines force the layout
    this.fillerPanel = new JPanel();

    // The filler has the only nonzero weightx in the row, so it takes all extra width and keeps
    // the label and combo at their natural widths on the left.
    this.titlePanel.add(this.fillerPanel, new java.awt.GridBagConstraints(3, 0,
        1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
        java.awt.GridBagConstraints.HORIZONTAL,
        new java.awt.Insets(0, 0, 0, 0), 0, 0));
  }

  @Override
  protected Object prepareData() throws Exception {
    // Rows are keyed by unit, code and language; CODE_TYPE is not part of the key.
    this.keyColumns = new String[] { "UNIT_ID", "CODE", "LANG_CODE" };

    return new RecordSet[] { SysCodeHelper.getRecordSet("LANG_CODE") };
  }

  @Override
  protected void prepared(Object data) {
    RecordSet[] recordSets = (RecordSet[]) data;

    DataSetHelper.loadFromRecordSet(this.langCodeDataSet, recordSets[0]);

    Vector vector = new Vector();
    // A blank first entry; beforeRefresh treats it as "no language chosen" and refuses to refresh.
    vector.add(new CodeValue("", "")); //$NON-NLS-1$	//$NON-NLS-2$

    // One combo entry per language record, in record order, each holding the code and its
    // description.
    for (int i = 0; i < recordSets[0].recordCount(); i++) {
      vector.add(new CodeValue(((RecordSet[]) data)[0].getRecord(i).getField(
          "CODE").getString(), (((RecordSet[]) data)[0].getRecord(i).getField(
          "DESCRIPTION").getString())));
    }

    this.langCodeCombo.setModel(new DefaultComboBoxModel(vector));
  }

  @Override
  protected void checkPrivileges() throws Exception {
    VariantHolder message = new VariantHolder();

    // Each operation is checked separately against its own permission, and the shared message
    // holder is overwritten by each call.
    this.canView = SysUserPaHelper.validate(null, "SYS_CODE_VIEW", //$NON-NLS-1$
        Global.UNKNOWN_ID, message);
    this.canInsert = SysUserPaHelper.validate(null, "SYS_CODE_ADD", //$NON-NLS-1$
        Global.UNKNOWN_ID, message);
    this.canModify = SysUserPaHelper.validate(null, "SYS_CODE_MODIFY", //$NON-NLS-1$
        Global.UNKNOWN_ID, message);
    this.canDelete = SysUserPaHelper.validate(null, "SYS_CODE_DELETE", //$NON-NLS-1$
        Global.UNKNOWN_ID, message);
  }

  @Override
  protected void showStatus() {
    super.showStatus();

    boolean modified = this.isModified();

    // While rows have unsaved changes the language cannot be switched, because a switch would
    // reload the list for another language.
    this.langCodeCombo.setEnabled(!modified);
  }

  @Override
  protected boolean isEntityFlushable() {
    return true;
  }

  @Override
  protected void validateData(ReadWriteRow row, ReadRow oldRow)
      throws Exception {
    // CODE is the only column checked; an empty code raises the error against the list table.
    if (row.getString("CODE").length() == 0) { //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("CODE"), this.listTable); //$NON-NLS-1$
    }
  }

  @Override
  protected boolean beforeRefresh() {
    // A null selection or the blank placeholder blocks the refresh: focus goes to the combo and a
    // required-field message naming the language caption is shown.
    if (this.langCodeCombo.getSelectedItem() == null
        || ((CodeValue) this.langCodeCombo.getSelectedItem()).code.toString()
            .equals("")) { //$NON-NLS-1$
      this.langCodeCombo.requestFocusInWindow();

      JOptionPane.showMessageDialog(this, MessageFormat.format(DataModel
          .getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), new Object[] { //$NON-NLS-1$
          DataModel.getDefault().getCaption("SYS_UNIT_CODE_DTL_L.LANG_CODE") }), this //$NON-NLS-1$
          .getTitle(), JOptionPane.ERROR_MESSAGE);

      return false;
    }

    return true;
  }

  @Override
  protected Object listEntity(Object specification) throws Exception {
    VariantHolder variantHolder = new VariantHolder();
    variantHolder.value = new TransientRecordSet();
    VariantHolder msgHolder = new VariantHolder();

    // A new stub is made on the default consumer's session for each call. The holder starts with
    // an empty TransientRecordSet and is returned after the remote fill, and a false result turns
    // the server message into a RemoteException.
    if (!((SysUnitCode)new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysUnitCode.class))
        .listByLanguage(this.unitId, this.codeType, this.langCode,
            variantHolder, msgHolder)) {
      throw new RemoteException((String) msgHolder.value);
    }

    return variantHolder.value;
  }

  @Override
  protected Object flushEntity(Object specification) throws Exception {
    VariantHolder variantHolder = new VariantHolder();
    VariantHolder msgHolder = new VariantHolder();

    // Sends the given specification for the current unit, code type and language; a false result
    // throws with the server's message, otherwise the holder's value is returned.
    if (!((SysUnitCode)new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysUnitCode.class))
        .flushByLanguage(this.unitId, this.codeType, this.langCode,
            specification, variantHolder, msgHolder)) {
      throw new RemoteException((String) msgHolder.value);
    }

    return variantHolder.value;
  }

  public void bindParent(ArrayList<JInternalFrame> frames, BigDecimal unitId,
      StorageDataSet parentDataSet) {
    this.unitId = unitId;
    // The code type is read from the parent data set's current row at bind time, so later moves in
    // the parent do not change it.
    this.codeType = parentDataSet.getString("CODE_TYPE"); //$NON-NLS-1$

    // The frame is added to the shared list before parentFrames is set, so the close listener can
    // remove it from that same list.
    frames.add(this);

    this.parentFrames = frames;

    Workbench.workArea.add(this);

    show();
  }

  private class LangCodeComboItemListener implements ItemListener {
    LangCodeComboItemListener() {
    }

    public void itemStateChanged(ItemEvent e) {
      // Stores the newly selected code and then fires the refresh action with that action's own
      // command key, so the list reloads for the new language once beforeRefresh accepts it.
      SysUnitCodeDetailLanguageFrame.this.langCode = ((CodeValue) SysUnitCodeDetailLanguageFrame.this.langCodeCombo
          .getSelectedItem()).code.toString();

      SysUnitCodeDetailLanguageFrame.this.refreshAction
          .actionPerformed(new java.awt.event.ActionEvent(
              SysUnitCodeDetailLanguageFrame.this.refreshAction, 0,
              (String) SysUnitCodeDetailLanguageFrame.this.refreshAction
                  .getValue("ActionCommandKey"))); //$NON-NLS-1$
    }
  }
}
