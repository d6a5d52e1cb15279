/*
 * Master-detail editor for phrase types, with the master keyed and unique on PH_TYPE and phrase
 * lines keyed on LINE_NUM, backed by the SysPhrase entity class. A toolbar action opens a
 * SysPhraseDetailLanguageFrame for the current master row and passes it openFrames; each child
 * leaves that list when it closes, and closing this frame closes the children still listed.
 * showStatus enables the action only when there are no pending edits and the master set is not
 * empty.
 */
package com.jalratro.workbench.config.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.config.intf.SysPhrase;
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

/**
 * 短语定义窗口
 */
public class SysPhraseFrame extends MasterDetailFrame {
  private JdbTextField descriptionField;
  private JLabel descriptionLabel;
  private JdbTextField phTypeField;
  private JLabel phTypeLabel;

  private JButton langDetailButton;//语言明细
  /**
   * Shared with every language frame through bindParent; children remove themselves from it on
   * close.
   */
  private ArrayList<JInternalFrame> openFrames = new ArrayList<JInternalFrame>();
  /**
   * Kept in a field so that showStatus can toggle it and the toolbar button can share it.
   */
  private LangDetailAction langDetailAction = new LangDetailAction();

  public SysPhraseFrame() {
    try {
      buildComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }
    pack();
    // The listener is added after pack, once all components exist.
    addInternalFrameListener(new ThisInternalFrameListener());
  }

  protected Object prepareData() throws Exception {
    entityClass = SysPhrase.class;

    keyColumns = new String[] {"PH_TYPE"};
    uniqueColumns = new String[] {"PH_TYPE"};

    // The map is keyed by the detail data set itself, pairing each detail set with its own key
    // columns.
    detailKeyColumns.put(detailDataSet, new String[] {"LINE_NUM"});
    // Returns null because no lookup data is needed, which is why prepared does nothing.
    return null;
  }

  @Override
  protected void prepared(Object result) {
  }

  protected void checkPrivileges() throws Exception {
    VariantHolder errMsg = new VariantHolder();
    canView = SysUserPaHelper.validate(null, "SYS_PHRASE_VIEW",
      Global.UNKNOWN_ID,
      errMsg);
    canInsert = SysUserPaHelper.validate(null, "SYS_PHRASE_ADD",
      Global.UNKNOWN_ID,
      errMsg);
    canModify = SysUserPaHelper.validate(null, "SYS_PHRASE_MODIFY",
      Global.UNKNOWN_ID,
      errMsg);
    canDelete = SysUserPaHelper.validate(null, "SYS_PHRASE_DELETE",
      Global.UNKNOWN_ID,
      errMsg);
  }

  protected void showStatus() {
    super.showStatus();
    // Only the second setEnabled below takes effect: the action is enabled just when there are no
    // pending edits and the master has rows. An empty master therefore keeps it disabled, so a
    // language frame always gets a PH_TYPE with no unsaved changes.
    boolean modified = (this.isModified()||masterDataSet.isEmpty());
    langDetailAction.setEnabled(modified);
    langDetailAction.setEnabled(!modified);//多语言明细
  }

  protected void validateMaster(ReadWriteRow master, ReadRow oldMaster) throws Exception {
    // An empty PH_TYPE is rejected, and phTypeField is passed so that the error can point at the
    // field to fill.
    if (master.getString("PH_TYPE").length() == 0) {
      throw new ColumnRequiredException(master.getColumn("PH_TYPE"), phTypeField);
    }
  }

  protected void validateDetail(DataSet detail, ReadWriteRow row, ReadRow oldRow) throws Exception {
    // The identity test limits this check to the phrase line data set; here a null LINE_NUM is the
    // case rejected.
    if (detail == detailDataSet) {
      if (row.isNull("LINE_NUM")) {
        throw new ColumnRequiredException(row.getColumn("LINE_NUM"), detailTable);
      }
    }
  }

  private void buildComponents() throws Exception {
    //masterDataSet
    Column phType = new Column();
    phType.setModel("SYS_PHRASE.PH_TYPE");
    Column description = new Column();
    description.setModel("SYS_PHRASE.DESCRIPTION");
    masterDataSet.setColumns(new Column[] {phType, description});
    //detailDataSet
    Column lineNum = new Column();
    lineNum.setModel("SYS_PHRASE_DTL.LINE_NUM");
    Column phrase = new Column();
    phrase.setModel("SYS_PHRASE_DTL.PHRASE");
    detailDataSet.setColumns(new Column[] {lineNum, phrase});

    setTitle(DataModel.getDefault().getCaption("SYS_PHRASE"));
    mainToolBar.addSeparator();
    langDetailButton = new JButton();
    langDetailButton.setAction(langDetailAction);
    // Clearing the text leaves only the icon on the button, while SHORT_DESCRIPTION still supplies
    // the tooltip.
    langDetailButton.setText("");
    mainToolBar.add(langDetailButton);
    mainPane.setResizeWeight(0.5);
    formPane.setResizeWeight(0.0);
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10,
      listTable.getRowHeight() * 15));
    detailPane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 20,
      detailTable.getRowHeight() * 10));
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    // Row 1 is a 5-pixel gap between the PH_TYPE row (0) and the DESCRIPTION row (2).
    gridBagLayout1.rowHeights = new int[] {0, 5, 5, 5};
    gridBagLayout1.columnWidths = new int[] {5, 0, 5, 5};
    masterPanel.setLayout(gridBagLayout1);
    phTypeLabel = new JLabel();
    phTypeLabel.setForeground(SystemColor.activeCaption);
    phTypeLabel.setText(DataModel.getDefault().getLabel("SYS_PHRASE.PH_TYPE"));
    masterPanel.add(phTypeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST,
      GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    phTypeField = new JdbTextField();
    phTypeField.setDataSet(masterDataSet);
    phTypeField.setColumnName("PH_TYPE");
    masterPanel.add(phTypeField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
      GridBagConstraints.WEST,
      GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    descriptionLabel = new JLabel();
    descriptionLabel.setText(DataModel.getDefault().getLabel("SYS_PHRASE.DESCRIPTION"));
    masterPanel.add(descriptionLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST,
      GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    descriptionField = new JdbTextField();
    descriptionField.setDataSet(masterDataSet);
    descriptionField.setColumnName("DESCRIPTION");
    masterPanel.add(descriptionField, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST,
      GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  }

  private class LangDetailAction extends AbstractAction {
    LangDetailAction() {
      super(DataModel.getDefault().getCaption("SYS_PHRASE_DTL_L"), null);
      // The icon is loaded only at run time, so a visual designer can build the action without the
      // image resource.
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
          new ImageIcon(this.getClass().getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/detail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SYS_PHRASE_DTL_L"));
    }

    /**
     * Each click opens a new frame, so several can be open at once, for the same or for different
     * phrase types.
     */
    public void actionPerformed(ActionEvent e) {
      SysPhraseDetailLanguageFrame frame = new SysPhraseDetailLanguageFrame();
      frame.bindParent(openFrames, masterDataSet);
    }

  }

  private class ThisInternalFrameListener extends javax.swing.event.InternalFrameAdapter {
    /**
     * Asks each listed child to close, then disposes it; exceptions such as a vetoed close are
     * swallowed so that the remaining frames are still handled.
     */
    public void internalFrameClosing(InternalFrameEvent e) {
      if (openFrames.size() != 0) {
        for (int i = 0; i < openFrames.size(); i++) {
          JInternalFrame frame = openFrames.get(i);
          try {
            frame.setClosed(true);
            frame.dispose();
          } catch (Exception ex) {
          }
        }
      }
    }
  }
}
