/*
 * Shows and edits the per-language descriptions of the codes of one code type, one language at a
 * time. bindParent takes the code type from the parent's current row, adds the frame to the
 * parent's frame list and shows it; the closed listener removes it again. prepareData fetches the
 * language list, and prepared loads it into the pick-list dataset and into the combo box after a
 * blank first entry. Choosing a language stores it and fires refreshAction, whose beforeRefresh
 * check rejects the blank entry. listEntity and flushEntity then read and save rows through the
 * remote SysCode service, using codeType and langCode.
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
import com.jalratro.workbench.config.intf.SysCode;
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
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * SysCodeDetailLanguageFrame extends the SingleDataSetFrame class.
 *
 */
public class SysCodeDetailLanguageFrame extends SingleDataSetFrame {
  /**
   * Constructs a SysCodeDetailLanguageFrame. Initializes the relevant variables and builds the layout.
   */
  public SysCodeDetailLanguageFrame() {
    // Set the bounds of the frame
    this.setBounds(0, 0, 500, 375);

    // Build the layout
    try {
      // A layout failure is only printed, so the frame is still built and shown, possibly without
      // its columns or combo box.
      jbInit();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    // Add an internal frame listener to handle frame closing events
    this.addInternalFrameListener(new InternalFrameAdapter() {
      @Override
      public void internalFrameClosed(InternalFrameEvent ife) {
        super.internalFrameClosed(ife);

        if (parentFrames != null) {
          // parentFrames stays null until bindParent runs, so a frame closed before that has no
          // list to leave.
          parentFrames.remove(SysCodeDetailLanguageFrame.this);
        }
      }
    });
    // Pack the frame
    this.pack();
  }

  private JPanel fillerPanel;
  private JLabel langCodeLabel;
  private JComboBox langCodeCombo;
  /**
   * The parent's list of open child frames, shared with the parent; set in bindParent and used to
   * take this frame out on close.
   */
  private ArrayList<JInternalFrame> parentFrames;
  /**
   * Taken from the parent's CODE_TYPE column in bindParent and sent with every list and flush
   * call.
   */
  private String codeType;
  /**
   * The last non-blank language picked in the combo; null until the first such pick.
   */
  private String langCode;
  /**
   * Holds the language code list that the LANG_CODE_DESC pick list looks up.
   */
  private StorageDataSet langCodeSet;

  private void jbInit() throws Exception {
    // Initialize the language code dataset
    langCodeSet = new StorageDataSet();

    // Create the required columns for the dataset
    Column column1 = new Column();
    column1.setModel("SYS_CODE_DTL_L.CODE_TYPE");
    column1.setVisible(0);

    Column column2 = new Column();
    column2.setModel("SYS_CODE_DTL_L.CODE");

    Column column3 = new Column();
    column3.setModel("SYS_CODE_DTL_L.LANG_CODE");
    column3.setVisible(0);

    Column column4 = new Column();
    // Matches this row's LANG_CODE against langCodeSet's CODE column and shows the matching
    // DESCRIPTION. langCodeSet was created at the top of jbInit so that the descriptor refers to
    // the same set that prepared fills later.
    column4.setPickList(new PickListDescriptor(this.langCodeSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"LANG_CODE"},
        "DESCRIPTION",
        true));
    column4.setModel("SYS_CODE_DESC.LANG_CODE_DESC");
    column4.setVisible(0);

    Column column5 = new Column();
    column5.setModel("SYS_CODE_DTL_L.DESCRIPTION");
    // A second column on the same DESCRIPTION model. It is renamed so the dataset holds two
    // description columns under distinct names, and it is read-only. Its caption fills the
    // DEFAULT_VALUE pattern with the description caption.
    column5.setColumnName("DFLT_DESCRIPTION");
    column5.setEditable(false);
    column5.setWidth(14);
    column5.setCaption(MessageFormat.format(
        DataModel.getDefault().getCaption("DEFAULT_VALUE"),
        new Object[] {DataModel.getDefault().getCaption(
        "SYS_CODE_DTL_L.DESCRIPTION")}));

    Column column6 = new Column();
    // The editable description for the chosen language.
    column6.setModel("SYS_CODE_DTL_L.DESCRIPTION");

    // Set the columns for the dataset
    this.dataSet.setColumns(new Column[] {
                            column1, column2, column3, column4, column5,
                            column6});
    // Open the dataset
    this.dataSet.open();

    // Set the title and border for the title panel
    this.titlePanel.setBorder(new TitledBorder(null,
                                               DataModel.getDefault().
                                               getCaption("INFO"),
                                               TitledBorder.DEFAULT_JUSTIFICATION,
                                               TitledBorder.DEFAULT_POSITION,
                                               null,
                                               null));

    // Set the title for the frame
    this.setTitle(DataModel.getDefault().getCaption(
                                               "SYS_CODE_DTL_L"));

    // Set the preferred size for the list table pane
    this.listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30,
        listTable.getRowHeight() * 15));

    // Create and set the layout for the title panel
    GridBagLayout layout = new GridBagLayout();
    // Row 1 and the outer columns 0 and 3 have a minimum size of 5 pixels, leaving a margin around
    // the label and combo in row 0.
    layout.rowHeights = new int[] {0, 5};
    layout.columnWidths = new int[] {5, 0, 0, 5};
    this.titlePanel.setLayout(layout);

    // Create and add the language code label
    langCodeLabel = new JLabel();
    langCodeLabel.setText(DataModel.getDefault().getLabel("SYS_CODE_DTL_L.LANG_CODE"));
    this.titlePanel.add(langCodeLabel,
                new GridBagConstraints(1, 0,
                                       1, 1,
                                       0.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0),
                                       0, 0));

    // Create and add the language code combo box
    langCodeCombo = new JComboBox();
    langCodeCombo.addItemListener(new LangCodeComboItemListener());
    this.titlePanel.add(langCodeCombo,
                new GridBagConstraints(2, 0,
                                       1, 1,
                                       0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 0),
                                       0, 0));

    // Create and add the filler panel
    fillerPanel = new JPanel();
    // Only the filler has weightx 1.0, so it takes all spare width and the label and combo keep
    // their natural widths on the left.
    this.titlePanel.add(fillerPanel,
        new GridBagConstraints(3, 0,
                               1, 1,
                               1.0, 0.0,
                               GridBagConstraints.CENTER,
                               GridBagConstraints.HORIZONTAL,
                               new Insets(0, 0, 0, 0),
                               0, 0));
  }

  @Override
  protected Object prepareData() throws Exception {
    // CODE and LANG_CODE together identify a row in this frame's dataset.
    this.keyColumns = new String[] {"CODE", "LANG_CODE"};

    // A one-element array; prepared casts it back and reads index 0.
    return new RecordSet[] {SysCodeHelper.getRecordSet("LANG_CODE")};
  }

  /**
   * Loads the prepared language codes into the pick list dataset and the language code combo box.
   * @param data Object
   */
  @Override
  protected void prepared(Object data) {

    // Filling langCodeSet gives the LANG_CODE_DESC pick list its descriptions.
    DataSetHelper.loadFromRecordSet(this.langCodeSet, ( (RecordSet[]) data)[0]);

    Vector v = new Vector();

    // DefaultComboBoxModel selects its first element, so this blank entry is what the combo shows
    // before any choice.
    v.add(new CodeValue("", ""));

    // For example, with two language records the combo gets three entries: the blank one, then
    // each CODE with its DESCRIPTION in record order.
    for (int i = 0; i < ( (RecordSet[]) data)[0].recordCount(); i++) {
      v.add(new CodeValue( ( (RecordSet[]) data)[0].getRecord(i).
                          getField("CODE").getString(),
                          ( (RecordSet[]) data)[0].getRecord(i).
                          getField("DESCRIPTION").getString()));
    }

    langCodeCombo.setModel(new DefaultComboBoxModel(v));
  }

  @Override
  protected void checkPrivileges() throws Exception {
    VariantHolder paramHolder = new VariantHolder();

    // Each right is checked with the same arguments except the privilege name, and the result sets
    // the matching inherited flag.
    this.canView = SysUserPaHelper.validate( (String) null, "SYS_CODE_VIEW",
                                            Global.UNKNOWN_ID, paramHolder);
    this.canInsert = SysUserPaHelper.validate( (String) null, "SYS_CODE_ADD",
                                              Global.UNKNOWN_ID, paramHolder);
    this.canModify = SysUserPaHelper.validate( (String) null, "SYS_CODE_MODIFY",
                                              Global.UNKNOWN_ID, paramHolder);
    this.canDelete = SysUserPaHelper.validate( (String) null, "SYS_CODE_DELETE",
                                              Global.UNKNOWN_ID, paramHolder);
  }

  @Override
  protected void showStatus() {
    super.showStatus();

    boolean editable = this.isModified();

    // While rows have unsaved changes the combo is disabled, because picking a language fires
    // refreshAction.
    langCodeCombo.setEnabled(!editable);
  }

  /**
   * Checks if the entity is flushable.
   * @return true if the entity is flushable, false otherwise.
   */
  protected boolean isEntityFlushable() {
    return true;
  }

  @Override
  protected void validateData(ReadWriteRow row, ReadRow oldRow) throws Exception {
    // A blank CODE is reported as a required-field error against that column of listTable.
    if (row.getString("CODE").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("CODE"), this.listTable);
    }
  }

  @Override
  protected boolean beforeRefresh() {
    // True right after prepared, for example, because the blank entry is then selected.
    boolean noLanguageCode = (this.langCodeCombo.getSelectedItem() == null) ||
        ( ( (CodeValue) this.langCodeCombo.getSelectedItem()).code.toString().
         equals("")) ? true : false;

    if (noLanguageCode) {
      // Focus goes to the combo so that the missing field is the one to fill next.
      this.langCodeCombo.requestFocusInWindow();

      JOptionPane.showMessageDialog(this,
                                    MessageFormat.format(
                                        DataModel.getDefault().getSentence(
          "MSG_FIELD_IS_REQUIRED"),
          new Object[] {DataModel.getDefault().getCaption(
          "SYS_CODE_DTL_L.LANG_CODE")}),
                                    this.getTitle(),
                                    JOptionPane.ERROR_MESSAGE);

      // False signals that no language is chosen, after the user has been told which field is
      // required.
      return false;
    }
    return true;
  }

  @Override
  protected Object listEntity(Object rs) throws Exception {
        VariantHolder resultSetHolder = null, paramHolder = null;

        resultSetHolder = new VariantHolder();
        // After a successful call, the holder's value is the returned list. codeType comes from
        // bindParent and langCode from the combo.
        resultSetHolder.value = new TransientRecordSet();

        paramHolder = new VariantHolder();

        if (!( (SysCode) new RMIProxy(Consumer.getDefaultConsumer().getSession()).
            newStub(SysCode.class)).listLanguageDetail(this.codeType,
            this.langCode, resultSetHolder, paramHolder)) {
          // A false return means the call failed, and paramHolder holds the message.
          throw new RemoteException( (String) paramHolder.value);
        }
        else {
          return resultSetHolder.value;
        }
  }

  @Override
  protected Object flushEntity(Object rs) throws Exception {
    VariantHolder resultSetHolder, paramHolder;

    resultSetHolder = new VariantHolder();

    paramHolder = new VariantHolder();

    if (!( (SysCode) new RMIProxy(Consumer.getDefaultConsumer().getSession()).
          newStub(SysCode.class)).
        flushLanguageDetail(codeType, langCode, rs,
                            resultSetHolder, paramHolder)) {
      throw new RemoteException( (String) paramHolder.value);
    }
    else {
      // Unlike listEntity, the result holder is not preset, so the value returned is whatever the
      // service put into it.
      return resultSetHolder.value;
    }
  }

  public void bindParent(ArrayList<JInternalFrame> parentFrames,
                         StorageDataSet csDs) {
    // Reads csDs's current row, so the parent must be positioned on the wanted code type before
    // this call.
    this.codeType = csDs.getString("CODE_TYPE");

    parentFrames.add(this);

    // Kept so that the closed listener can remove this frame from the same list it was added to.
    this.parentFrames = parentFrames;

    Workbench.workArea.add(this);
    this.show();
  }

  private class LangCodeComboItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent ie) {
      // The combo only holds CodeValue items put there by prepared, so the cast matches them.
      String selectedCode = ( (CodeValue) langCodeCombo.getSelectedItem()).code.toString();
      // The blank entry keeps the previous language, because beforeRefresh rejects it and the
      // rows already shown still belong to that language.
      if (selectedCode.length() > 0) {
        langCode = selectedCode;
      }
      // A refresh is fired even for the blank entry, and beforeRefresh then shows the
      // required-field message.
      SysCodeDetailLanguageFrame.this.refreshAction.actionPerformed(new
          ActionEvent(SysCodeDetailLanguageFrame.this.refreshAction,
                      0,
                      (String) SysCodeDetailLanguageFrame.this.refreshAction.getValue(
          Action.ACTION_COMMAND_KEY)));
    }
  }
}
