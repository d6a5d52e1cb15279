/*
 * Shows and edits, for one phrase type, the per-language rows of that type's phrase lines, with a
 * combo box choosing which language is listed. bindParent takes the phrase type from the master
 * data set's current row, adds the frame to the caller's list and shows it; a close listener
 * removes it from that list again. prepareData fetches the language codes, and prepared loads them
 * both into the pick-list data set and into the combo behind a blank entry. Each item event on the
 * combo sets langCode and fires the refresh action; beforeRefresh refuses the blank entry.
 * listEntity and flushEntity send the shared phType and langCode to the remote SysPhrase service.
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
import com.jalratro.workbench.config.intf.SysPhrase;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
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
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * 短语明细表多语言明细窗口
 */
public class SysPhraseDetailLanguageFrame extends SingleDataSetFrame {
  private JPanel spacerPanel;
  private JLabel langCodeLabel;
  private JComboBox langCodeCombo;

  /**
   * List owned by the opening frame; this frame adds itself in bindParent and removes itself when
   * closed, so the owner can close every detail frame still open.
   */
  private ArrayList<JInternalFrame> parentFrames;
  /**
   * Copied from the master row in bindParent and null before that, so bindParent must run before
   * any list or flush call.
   */
  private String phType;
  /**
   * Last non-blank language picked in the combo; it stays null until the first real selection.
   */
  private String langCode;
  /**
   * Local copy of the language code set, filled in prepared and used as the lookup source for the
   * LANG_CODE_DESC pick list.
   */
  private StorageDataSet langCodeDataSet;

  /**
   * Constructs a new (one-time use) <code>SysPhraseDetailLanguageFrame</code>
   * instance.
   */
  public SysPhraseDetailLanguageFrame() {
    setBounds(0, 0, 500, 375);

    try {
      buildComponents();
    } catch (Exception ee) {
      ee.printStackTrace();
    }

    // The null check covers a frame that is closed without bindParent ever having set the list.
    addInternalFrameListener(new InternalFrameAdapter() {
      public void internalFrameClosed(InternalFrameEvent e) {
        super.internalFrameClosed(e);
        if (parentFrames != null) {
          parentFrames.remove(SysPhraseDetailLanguageFrame.this);
        }
      }
    });

    // pack sizes the frame from the preferred sizes set in buildComponents, such as the list pane
    // of 30 by 15 row heights, rather than from the bounds set above.
    pack();
  }

  /**
   * Runs for every item event, deselect events included, and each one fires a refresh.
   */
  private class LangCodeComboItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      // langCode must be set before the refresh, because listEntity and flushEntity send it to the
      // server. The blank entry keeps the previous language, because beforeRefresh rejects it and
      // the rows already shown still belong to that language.
      String selectedCode = ((CodeValue) (langCodeCombo.getSelectedItem())).code.toString();
      if (selectedCode.length() > 0) {
        langCode = selectedCode;
      }
      // Builds the event with the action's own command key, so the refresh runs as if its toolbar
      // button were pressed.
      refreshAction.actionPerformed(new ActionEvent(refreshAction, 0, (String) refreshAction
          .getValue("ActionCommandKey")));
    }
  }

  private void buildComponents() throws Exception {
    langCodeDataSet = new StorageDataSet();

    // PH_TYPE, LANG_CODE and LANG_CODE_DESC are hidden, which leaves line number, default phrase
    // and editable phrase visible in the table.
    Column phType = new Column();
    phType.setModel("SYS_PHRASE_DTL_L.PH_TYPE");
    phType.setVisible(0);
    Column lineNum = new Column();
    lineNum.setModel("SYS_PHRASE_DTL_L.LINE_NUM");
    Column langCode = new Column();
    langCode.setModel("SYS_PHRASE_DTL_L.LANG_CODE");
    langCode.setVisible(0);

    Column langCodeDesc = new Column();
    // The pick list matches LANG_CODE against the CODE rows of langCodeDataSet and shows their
    // DESCRIPTION in this column.
    langCodeDesc.setPickList(new PickListDescriptor(langCodeDataSet, new String[] { "CODE"},
        new String[] { "DESCRIPTION"}, new String[] { "LANG_CODE"}, "DESCRIPTION", true));
    langCodeDesc.setModel("SYS_CODE_DESC.LANG_CODE_DESC");
    langCodeDesc.setVisible(0);
    // Uses the same model as PHRASE but is renamed DFLT_PHRASE and made read-only, so it sits
    // beside the editable phrase column; its caption fills the DEFAULT_VALUE pattern with the
    // phrase caption as argument {0}.
    Column dfltPhrase = new Column();
    dfltPhrase.setModel("SYS_PHRASE_DTL_L.PHRASE");
    dfltPhrase.setColumnName("DFLT_PHRASE");
    dfltPhrase.setEditable(false);
    dfltPhrase.setWidth(14);
    dfltPhrase
        .setCaption(MessageFormat.format(DataModel.getDefault().getCaption("DEFAULT_VALUE"),
            new Object[] { DataModel.getDefault().getCaption("SYS_PHRASE_DTL_L.PHRASE")}));
    Column phrase = new Column();
    phrase.setModel("SYS_PHRASE_DTL_L.PHRASE");

    // The names here must match keyColumns in prepareData, which uses LINE_NUM and LANG_CODE.
    dataSet.setColumns(new Column[] { phType, lineNum, langCode, langCodeDesc, dfltPhrase, phrase});
    dataSet.open();

    titlePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("INFO"),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    setTitle(DataModel.getDefault().getCaption("SYS_PHRASE_DTL_L"));
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30, listTable
        .getRowHeight() * 15));

    // Columns 0 and 3 are padding; the spacer in column 3 takes all extra width (weightx 1), so
    // the label and combo keep their natural widths at the left.
    GridBagLayout titlePanelLayout = new GridBagLayout();
    titlePanelLayout.rowHeights = new int[] { 0, 5 };
    titlePanelLayout.columnWidths = new int[] { 5, 0, 0, 5 };
    titlePanel.setLayout(titlePanelLayout);

    langCodeLabel = new JLabel();
    langCodeLabel.setText(DataModel.getDefault().getLabel("SYS_PHRASE_DTL_L.LANG_CODE"));
    titlePanel.add(langCodeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    langCodeCombo = new JComboBox();
    langCodeCombo.addItemListener(new LangCodeComboItemListener());
    titlePanel.add(langCodeCombo, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    spacerPanel = new JPanel();
    titlePanel.add(spacerPanel, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  }

  protected Object prepareData() throws Exception {
    // LANG_CODE is part of the key, so the same line number can hold one row per language.
    keyColumns = new String[] { "LINE_NUM", "LANG_CODE"};

    // prepared casts the result back to RecordSet[] and reads element 0, so this must stay a
    // one-element array in this order.
    return new RecordSet[] { SysCodeHelper.getRecordSet("LANG_CODE")};
  }

  protected void prepared(Object result) {
    DataSetHelper.loadFromRecordSet(langCodeDataSet, ((RecordSet[]) result)[0]);
    Vector v = new Vector();
    // The blank first entry leaves no language chosen at start; beforeRefresh rejects it. With two
    // language codes the combo holds three entries.
    v.add(new CodeValue("", ""));
    for (int i = 0; i < ((RecordSet[]) result)[0].recordCount(); i++) {
      v.add(new CodeValue(((RecordSet[]) result)[0].getRecord(i).getField("CODE").getString(),
          ((RecordSet[]) result)[0].getRecord(i).getField("DESCRIPTION").getString()));
    }
    langCodeCombo.setModel(new DefaultComboBoxModel(v));
  }

  protected void checkPrivileges() throws Exception {
    VariantHolder errMsg = new VariantHolder();

    // Checks the same four privilege codes as the master phrase frame, with an unknown unit id.
    canView = SysUserPaHelper.validate(null,
        "SYS_PHRASE_VIEW", Global.UNKNOWN_ID, errMsg);
    canInsert = SysUserPaHelper.validate(null,
        "SYS_PHRASE_ADD", Global.UNKNOWN_ID, errMsg);
    canModify = SysUserPaHelper.validate(null,
        "SYS_PHRASE_MODIFY", Global.UNKNOWN_ID, errMsg);
    canDelete = SysUserPaHelper.validate(null,
        "SYS_PHRASE_DELETE", Global.UNKNOWN_ID, errMsg);
  }

  protected void showStatus() {
    super.showStatus();
    boolean isModified = isModified();
    // While edits are pending the language cannot change, so the delta is flushed with the
    // langCode it was made under.
    langCodeCombo.setEnabled(!isModified);
  }

  protected boolean isEntityFlushable() {
    return true;
  }

  protected void validateData(ReadWriteRow target, ReadRow source) throws Exception {
    // A LINE_NUM of zero counts as missing; compareTo ignores scale, so 0.00 is rejected as well.
    if (target.getBigDecimal("LINE_NUM").compareTo(BigDecimal.ZERO) == 0) {
      throw new ColumnRequiredException(target.getColumn("LINE_NUM"), listTable);
    }
  }
  protected boolean beforeRefresh() {
    // A null selection occurs before prepared has filled the combo; the blank entry has an empty
    // code. Either one cancels the refresh after focusing the combo and showing a required-field
    // message.
    if (langCodeCombo.getSelectedItem() == null
        || ((CodeValue) langCodeCombo.getSelectedItem()).code.toString().equals("")) {
      langCodeCombo.requestFocusInWindow();
      JOptionPane.showMessageDialog(this, MessageFormat.format(DataModel.getDefault().getSentence(
          "MSG_FIELD_IS_REQUIRED"), new Object[] { DataModel.getDefault().getCaption(
          "SYS_PHRASE_DTL_L.LANG_CODE")}), getTitle(), JOptionPane.ERROR_MESSAGE);
      return false;
    }
    return true;
  }

  protected Object listEntity(Object condition) throws Exception {
    // A fresh stub is created on each call, and the holder is given an empty TransientRecordSet
    // for the server to fill.
    VariantHolder variantHolder1 = new VariantHolder();
    variantHolder1.value = new TransientRecordSet();
    VariantHolder variantHolder2 = new VariantHolder();
    if (!((SysPhrase) new RMIProxy(Consumer.getDefaultConsumer().getSession())
        .newStub(SysPhrase.class)).listLanguageDetail(phType, langCode, variantHolder1, variantHolder2))
    {
      // A false result is turned into a RemoteException carrying the server's message.
      throw new RemoteException((String) variantHolder2.value);
    }
    return variantHolder1.value;
  }

  protected Object flushEntity(Object delta) throws Exception {
    VariantHolder resultHolder = new VariantHolder();
    VariantHolder msgHolder = new VariantHolder();

    // The delta is sent with the current phType and langCode, and the result holder's value is
    // returned unchanged.
    if (!((SysPhrase) new RMIProxy(Consumer.getDefaultConsumer().getSession())
        .newStub(SysPhrase.class)).flushLanguageDetail(phType, langCode, delta, resultHolder, msgHolder))
    {
      throw new RemoteException((String) msgHolder.value);
    }

    return resultHolder.value;
  }

  public void bindParent(ArrayList<JInternalFrame> frames, StorageDataSet masterDataSet) {
    // Reads PH_TYPE from the master's current row, so the caller must have the intended phrase
    // selected first.
    this.phType = masterDataSet.getString("PH_TYPE");
    frames.add(this);
    parentFrames = frames;
    // The frame is placed on the shared desktop work area instead of inside the calling frame.
    Workbench.workArea.add(this);
    this.show();
  }
}
