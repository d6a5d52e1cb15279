/*
 * Shows an internal frame where the user keeps their message subscriptions: the left table lists
 * current subscriptions and the right table lists message templates that can be subscribed.
 * Opening the frame runs one job on the shared wire worker that checks privileges and caches two
 * template lists, all templates and those granted through the user's roles. The radio buttons
 * choose which cached list fills the right table. Subscribing copies the selected templates, with
 * an optional unit and expiry date, into the left dataset. A dirty flag, kept by dataset
 * listeners, drives the toolbar buttons. The left dataset loads and saves through a provider and
 * resolver backed by remote calls in SubscribedBean.
 */
package com.jalratro.workbench.message.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientdataset.DeltaRecordSetResolver;
import com.jalratro.workbench.clientdataset.DeltaRecordSetWriter;
import com.jalratro.workbench.clientdataset.RecordSetProvider;
import com.jalratro.workbench.clientdataset.RecordSetReader;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.message.intf.SysMessageSubscribe;
import com.jalratro.workbench.message.intf.SysMessageTemplate;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysRoleMessageTemplet;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Instance field initializers, including the actions, wire worker and bean declared at the end of
 * the class, run after super() and before the constructor body, so buildComponents can use them.
 */
public class SysMessageSubscribeFrame extends FunctionFrame {
  private JToolBar toolBar;
  private ButtonGroup modeButtonGroup;
  private JRadioButton allRadioButton;
  private JRadioButton byObjectRadioButton;
  private JSplitPane splitPane;
  private JPanel subscribedPanel;
  private TableScrollPane subscribedScrollPane;
  private JdbTable subscribedTable;
  private JPanel subscribedFooterPanel;
  private JButton selectAllButton;
  private JPanel buttonGapPanel;
  private JButton unsubscribeButton;
  private JPanel selectablePanel;
  private TableScrollPane availableScrollPane;
  private JdbTable availableTable;
  private JPanel selectableFooterPanel;
  private JLabel unitNumLabel;
  private JPanel unitNumPanel;
  private JButton unitFindButton;
  private JTextField unitNumField;
  private JLabel unitNameLabel;
  private JTextField unitNameField;
  private JLabel expiryDateLabel;
  private JDatePicker expiryDatePicker;
  private JButton subscribeButton;

  /**
   * True while the left dataset holds inserts or deletes not yet saved; change it only through
   * setDirty so the toolbar stays in step.
   */
  private boolean dirty = false;

  /**
   * Set by checkPrivileges during the opening job; until then all are false, so the dataset
   * refuses inserts, updates and deletes.
   */
  private boolean canView = false;
  private boolean canAdd = false;
  private boolean canDelete = false;
  private boolean canUpdate = false;

  /**
   * Unit chosen in the footer, or Global.GLOBAL_ID when no unit is given; used for the privilege
   * check and the duplicate lookup in subscribeSelected.
   */
  private BigDecimal unitId = Global.GLOBAL_ID;

  /**
   * Left-table rows, loaded and saved through recordSetProvider and deltaResolver, which both call
   * SubscribedBean.
   */
  private StorageDataSet subscribedDataSet;
  /**
   * Right-table rows, refilled from templateRecords or roleTemplateRecords and never saved.
   */
  private StorageDataSet availableDataSet;

  /**
   * Cached once by the opening job; reloadTemplates copies from these without any server call, so
   * Refresh does not fetch templates again.
   */
  private RecordSet templateRecords = null, roleTemplateRecords = null;

      /**
       * Find button handler: opens the owner's unit picker and copies the first returned record's
       * id, number and name into unitId and the two fields; a null result, such as a cancelled
       * picker, leaves them unchanged.
       */
      private class ListenedUnitNumButtonActionListener implements
      ActionListener {
    public void actionPerformed(ActionEvent e) {
      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
          .getEnv(
              "OWNER_ID");
      RecordSet unitRecords = SysOwnerUnitSelectDialog.select(SysMessageSubscribeFrame.this,
          ownerId, null, null, false, true);
      if (unitRecords != null) {

        unitId = unitRecords.getRecord(0).getField("UNIT_ID").getNumber();
        unitNumField.setText(unitRecords.getRecord(0).getField("UNIT_NUM")
                             .getString());
        unitNameField.setText(unitRecords.getRecord(0).getField("UNIT_NAME")
                              .getString());
      }

    }
  }

  /**
   * Re-evaluates button and dataset permissions each time the left dataset's cursor moves, because
   * the delete and update rules depend on its state.
   */
  private class DataSetNavigationListener
      implements NavigationListener {
    public void navigated(NavigationEvent e) {
      refreshControlStates();
    }
  }

  /**
   * Marks the frame dirty on each insert or delete in the left dataset, whether it comes from
   * subscribing or from unsubscribing.
   */
  private class SubscribedDataSetEditListener
      extends EditAdapter {

    public void inserted(DataSet datasource) {
      setDirty(true);
    }

    public void deleted(DataSet datasource) {
      setDirty(true);
    }
  }

  /**
   * A fresh load replaces all rows, so nothing is left unsaved.
   */
  private class SubscribedDataSetLoadListener
      implements LoadListener {

    public void dataLoaded(LoadEvent e) {
      setDirty(false);
    }
  }

  /**
   * After the resolver stores the changes nothing is left unsaved.
   */
  private class SubscribedDataSetStoreListener
      implements StoreListener {

    public void dataStored(StoreEvent e) {
      setDirty(false);
    }
  }

  private RecordSetProvider recordSetProvider;
  private DeltaRecordSetResolver deltaResolver;

  /**
   * Frame-specific texts come from the Res bundle in this class's package; shared captions come
   * from DataModel.
   */
  private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
      SysMessageSubscribeFrame.class.getPackage().getName() + ".Res");

  /**
   * Drives the frame's life: loads data when it opens, asks about unsaved changes when it is
   * closing, and disposes the top-level window once it has closed.
   */
  private class ThisInternalFrameListener
      extends InternalFrameAdapter {
    public void internalFrameOpened(InternalFrameEvent e) {
      // The work is done in this order: privileges first, then both template lists, so the hook
      // sees every field filled.
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          checkPrivileges();
          loadTemplates();
          loadRoleTemplates();
          return null;
        }
      });

      // Runs once the opening job finishes and turns the loaded data into UI state.
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // The same worker is handed to the provider and resolver, so these startup callbacks are
          // cleared here to limit them to the opening job.
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          // The provider is enabled only now, after privileges are known.
          recordSetProvider.setEnabled(true);
          // Selecting the button fires an item event, so ModeItemChangeListener calls
          // reloadTemplates and the right table fills from templateRecords.
          allRadioButton.setSelected(true);
          
          // Without view rights the frame closes itself; it is not dirty yet, so
          // internalFrameClosing interrupts the worker and disposes.
          if (!canView)
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);

          refreshControlStates();
        }
      });

      // If the job throws or is resumed, the controls are still refreshed so the buttons match the
      // data that loaded.
      wireWorker.setCorrector(new WireWorker.Corrector() {
        public void correct(Throwable throwable) {
          refreshControlStates();
        }
      });

      wireWorker.setResumer(new WireWorker.Resumer() {
        public void resume() {
          refreshControlStates();
        }
      });

      wireWorker.start();
    }

    /**
     * Because the default close operation is DO_NOTHING_ON_CLOSE, the frame only goes away through
     * a dispose() in this method.
     */
    public void internalFrameClosing(InternalFrameEvent e) {
      if (isDirty()) {
        switch (JOptionPane.showConfirmDialog(SysMessageSubscribeFrame.this,
                                              DataModel.getDefault().
                                              getSentence(
            "MSG_EXIT_WITHOUT_SAVING_PROMPT"),
                                              getTitle(),
                                              JOptionPane.YES_NO_CANCEL_OPTION,
                                              JOptionPane.QUESTION_MESSAGE)) {
          // Yes saves through the resolver, then closes.
          case JOptionPane.YES_OPTION:
            subscribedDataSet.saveChanges();
            dispose();
            break;

          // No drops the unsaved changes, stops any running worker job and closes.
          case JOptionPane.NO_OPTION:
            wireWorker.interrupt();
            dispose();
            break;

          // Any other answer, such as dismissing the prompt, keeps the changes like Cancel.
          case JOptionPane.CANCEL_OPTION:
          default:
            break;
        }
      }
      else {
        wireWorker.interrupt();
        dispose();
      }
    }

    /**
     * Also disposes the window that holds the toolbar, if that top-level ancestor is a Window.
     */
    public void internalFrameClosed(InternalFrameEvent e) {
      Container comp = toolBar.getTopLevelAncestor();
      if (comp instanceof Window)
        ( (Window) comp).dispose();
    }
  }

  /**
   * Toolbar close: fires the closing event so the same unsaved-changes prompt runs as for the
   * title-bar close.
   */
  private class CloseAction
      extends AbstractAction {
    CloseAction() {
      super(
          DataModel.getDefault().getCaption(
          "CLOSE"), null);

      // Icons are loaded only outside a GUI builder, where the class loader resource may be
      // missing; the same guard is used in each toolbar action.
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(getClass().
                               getClassLoader().
                               getResource("com/jalratro/workbench/resources/buttons/close.png")));
      }

      putValue(Action.
               SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  /**
   * Toolbar refresh; its button is disabled while the frame is dirty, so a refetch cannot silently
   * drop unsaved rows.
   */
  private class RefreshAction
      extends AbstractAction {
    RefreshAction() {
      super(
          DataModel.getDefault().getCaption(
          "REFRESH"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(getClass().
                               getClassLoader().
                               getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
      }

      putValue(Action.
               SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
    }

    public void actionPerformed(ActionEvent e) {
      // Rebuilds the right table from the cached lists for the current mode.
      reloadTemplates();

      // Refetches the left table through its provider, which calls SubscribedBean.read.
      subscribedDataSet.refresh();

      refreshControlStates();
    }
  }

  /**
   * Looks up the typed unit number when the field loses focus and fills unitId and the name field,
   * or resets unitId to the global id when the field is empty.
   */
  private class ListenedUnitNumFieldFocusListener
      extends FocusAdapter {

    public void focusLost(final FocusEvent e) {
      String unitNum = unitNumField.getText().trim();

      // For example "  " trims to "", so unitId falls back to Global.GLOBAL_ID and no lookup is
      // made.
      if (unitNum != null && unitNum.length() != 0) {
        BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
            .getEnv("OWNER_ID");
        VariantHolder recordsHolder = new VariantHolder();
        recordsHolder.value = new TransientRecordSet();
        VariantHolder errorHolder = new VariantHolder();
        try {
          // A false result is turned into an exception carrying the server's message, so a failed
          // lookup and a thrown error both reach the same dialog.
          if (!SysUnitHelper.get(ownerId, unitNum, null, true,
                                 SysMessageSubscribeFrame.this, recordsHolder, errorHolder))
            throw new Exception( (String) errorHolder.value);
          RecordSet unitRecords = (RecordSet) recordsHolder.value;
          unitId = unitRecords.getRecord(0).getField("UNIT_ID").getNumber();
          unitNumField.setText(unitRecords.getRecord(0).getField("UNIT_NUM")
                               .getString());
          unitNameField.setText(unitRecords.getRecord(0).getField("UNIT_NAME")
                                .getString());
        }
        catch (Exception ex) {
          // On failure unitId keeps its previous value while the field keeps the text the user
          // typed.
          JOptionPane.showMessageDialog(SysMessageSubscribeFrame.this,
                                        ex.getMessage(),
                                        SysMessageSubscribeFrame.this.getTitle(),
                                        JOptionPane.ERROR_MESSAGE);

          // Focus is requested later, after the current focus change has finished, so it returns
          // to the unit field instead of being lost to the component that was getting focus.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              unitNumField.requestFocusInWindow();
            }
          });
        }
      }
      else {
        unitId = Global.GLOBAL_ID;
      }
    }
  }

  /**
   * Toolbar save, enabled only while dirty.
   */
  private class SaveAction
      extends AbstractAction {
    SaveAction() {
      super(
          DataModel.getDefault().getCaption(
          "SAVE"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(getClass().
                               getClassLoader().
                               getResource("com/jalratro/workbench/resources/buttons/save.png")));
      }

      putValue(Action.
               SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Posting first commits a row still in edit, so saveChanges sends it with the rest of the
      // changes.
      subscribedDataSet.post();
      subscribedDataSet.saveChanges();

      setDirty(false);
    }
  }

  /**
   * Toolbar cancel: cancel drops the edit in progress, then reset is called on the left dataset,
   * and the frame is marked clean.
   */
  private class CancelAction
      extends AbstractAction {
    CancelAction() {
      super(
          DataModel.getDefault().getCaption(
          "CANCEL"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(getClass().
                               getClassLoader().
                               getResource("com/jalratro/workbench/resources/buttons/cancel.png")));
      }

      putValue(Action.
               SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CANCEL"));
    }

    public void actionPerformed(ActionEvent e) {
      subscribedDataSet.cancel();
      subscribedDataSet.reset();

      setDirty(false);
    }
  }

  /**
   * Selects every row of the left table, usually ahead of unsubscribing.
   */
  private class SubscribedSelectAllAction
      extends AbstractAction {
    SubscribedSelectAllAction() {
      super(
          DataModel.getDefault().getCaption(
          "SELECT_ALL"), null);
    }

    public void actionPerformed(ActionEvent e) {
      subscribedTable.selectAll();
    }
  }

  /**
   * Deletes every selected left-table row; each delete marks the frame dirty through the edit
   * listener.
   */
  private class UnsubscribeAction
      extends AbstractAction {
    UnsubscribeAction() {
      super(
          DataModel.getDefault().getCaption(
          "UNSUBSCRIBE"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // A negative index means nothing is selected, so there is nothing to delete.
      if (subscribedTable.getSelectedRow() < 0)
        return;
      // Internal row ids are collected before any delete, because deleting shifts the visible
      // indices: with rows 1 and 3 selected, deleting row 1 would move the old row 3 to index 2.
      int[] selectedRows = subscribedTable.getSelectedRows();
      long[] selectedInternalRows = new long[selectedRows.length];
      for (int rowIndex = 0; rowIndex < selectedRows.length; rowIndex++) {
        subscribedDataSet.goToRow(selectedRows[rowIndex]);
        selectedInternalRows[rowIndex] = subscribedDataSet.getInternalRow();
      }
      // Each delete moves to its row by internal id, which stays the same while other rows are
      // removed.
      for (long row : selectedInternalRows) {
        subscribedDataSet.goToInternalRow(row);
        subscribedDataSet.deleteRow();
      }
    }
  }

  /**
   * Subscribe button, enabled only when the right table has rows.
   */
  private class SubscribeAction
      extends AbstractAction {
    SubscribeAction() {
      super(
          DataModel.getDefault().getCaption(
          "SUBSCRIBE"), null);
    }

    public void actionPerformed(ActionEvent e) {
      subscribeSelected();
    }
  }

  /**
   * Any typed key clears the unit name, so a stale name is not shown until the focus-lost lookup
   * fills it again.
   */
  private class ListenedUnitNumFieldKeyListener
      extends KeyAdapter {

    public void keyTyped(KeyEvent e) {
      unitNameField.setText("");
    }
  }

  /**
   * Registered on both radio buttons; switching mode makes the group deselect one button and
   * select the other, so reloadTemplates runs twice, once for each event.
   */
  private class ModeItemChangeListener
      implements ItemListener {

    public void itemStateChanged(ItemEvent e) {
      reloadTemplates();
    }
  }

  /**
   * Refills the right table from the cached list that matches the selected radio button.
   */
  private void reloadTemplates() {
    // The "all" button chooses every template; otherwise the role-based list is used.
    RecordSet tmps = allRadioButton.isSelected() ? templateRecords :
        roleTemplateRecords;
    // While a list is still null, for example before the opening job finishes, the table keeps its
    // current rows.
    if (tmps != null) {
      availableDataSet.empty();
      DataSetHelper.loadFromRecordSet(availableDataSet, tmps);
      // Moves the cursor to the first row only when rows exist.
      if (!availableDataSet.isEmpty())
        availableDataSet.first();
    }

    refreshControlStates();
  }

  /**
   * Updates the flag and refreshes the controls only when the value really changes, so repeated
   * events cost nothing.
   */
  private void setDirty(boolean value) {
    if (dirty == value)
      return;

    dirty = value;

    refreshControlStates();
  }

  private boolean isDirty() {
    return dirty;
  }

  /**
   * Fetches every message template through a remote stub on the consumer's session and caches it
   * in templateRecords.
   */
  private void loadTemplates() {
    VariantHolder recordsHolder = new VariantHolder();
    recordsHolder.value = new TransientRecordSet();
    VariantHolder errorHolder = new VariantHolder();

    SysMessageTemplate templateBusiness = (SysMessageTemplate) new RMIProxy(
        Consumer.getDefaultConsumer().getSession()).
        newStub(SysMessageTemplate.class);

    // A false result becomes a RemoteException, which is caught here and only printed, so the job
    // goes on to the role list.
    try {
      if (!templateBusiness.list(null, recordsHolder, errorHolder)) {
        throw new RemoteException( (String) errorHolder.value);
      }
      ;
    }
    catch (RemoteException ex) {
      ex.printStackTrace();
    }

    // Assigned from the holder even after a failure, so it holds whatever the holder contains
    // then, starting from the empty TransientRecordSet set above.
    templateRecords = (RecordSet) recordsHolder.value;
  }

  /**
   * Fetches the templates granted to the current user's roles; failures are handled the same way
   * as in loadTemplates.
   */
  private void loadRoleTemplates() {
    BigDecimal userId = (BigDecimal) Consumer.getDefaultConsumer().
        getEnv("USER_ID");
    BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().
        getEnv("OWNER_ID");

    // The order user id then owner id is the parameter order passed to listByUser.
    Object[] params = {
        userId, ownerId};

    VariantHolder recordsHolder = new VariantHolder();
    recordsHolder.value = new TransientRecordSet();
    VariantHolder errorHolder = new VariantHolder();

    SysRoleMessageTemplet templateBusiness = (SysRoleMessageTemplet) new
        RMIProxy(Consumer.getDefaultConsumer().getSession()).
        newStub(SysRoleMessageTemplet.class);

    try {
      if (!templateBusiness.listByUser(params, recordsHolder, errorHolder)) {
        throw new RemoteException( (String) errorHolder.value);
      }
      ;
    }
    catch (RemoteException ex) {
      ex.printStackTrace();
    }

    roleTemplateRecords = (RecordSet) recordsHolder.value;
  }

  /**
   * Copies each selected right-table template into the left dataset for the chosen unit and expiry
   * date, checking privileges per template and updating the expiry date of a subscription that
   * already exists.
   */
  private void subscribeSelected() {
    VariantHolder paResult = new VariantHolder();
    BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
        "OWNER_ID");
    
    // A two-column key row, MTP_ID plus LSND_UNIT_ID, used to find an existing subscription for
    // the same template and unit.
    DataRow row = new DataRow(subscribedDataSet, new String[] {
                              "MTP_ID", "LSND_UNIT_ID"});

    Variant mtpIdValue = new Variant();
    Variant titleValue = new Variant();
    Variant msgFmtValue = new Variant();
    Variant msgScopeValue = new Variant();
    Variant privIdValue = new Variant();
 
    // The selected table indices are used directly as dataset row numbers when the values are
    // read.
    int selectedRows[] = availableTable.getSelectedRows();
    for (int rowIndex = 0; rowIndex < selectedRows.length; rowIndex++) {
      availableDataSet.getVariant("MTP_ID", selectedRows[rowIndex], mtpIdValue);
      availableDataSet.getVariant("TITLE", selectedRows[rowIndex], titleValue);
      availableDataSet.getVariant("MSG_FMT", selectedRows[rowIndex], msgFmtValue);
      availableDataSet.getVariant("MSG_SCP", selectedRows[rowIndex], msgScopeValue);
      availableDataSet.getVariant("PRIV_ID", selectedRows[rowIndex], privIdValue);
      
      // Values are trimmed before they are copied or compared.
      String mtpId = mtpIdValue.getString().trim();
      String title = titleValue.getString().trim();
      String msgFmt = msgFmtValue.getString().trim();
      String privId = privIdValue.getString().trim();
      
      boolean addEntity = false;
      // Templates with scope "U" check the add privilege against the owner; any other scope checks
      // it against the global id.
      if (msgScopeValue.getString().trim().equals("U")) {//$NON-NLS-1$
        //对使用单元的有OWNER决定
        addEntity = SysUserPaHelper.validate(null, "SYS_MESSAGE_SUBSCRIBE_ADD", ownerId, paResult);
      } else {//global
        addEntity = SysUserPaHelper.validate(null, "SYS_MESSAGE_SUBSCRIBE_ADD", Global.GLOBAL_ID, paResult);
      
      }
      if (!addEntity) {//无权订阅
        JOptionPane.showMessageDialog(this, 
            MessageFormat.format(resourceBundle.getString("MSG_TODO_SUBSCRIBE_PRIVILEGE_NOT_GRANTED"), //$NON-NLS-1$
                title), 
                this.title, 
                JOptionPane.ERROR_MESSAGE);
        continue;
      }
      // A template with its own privilege id also needs that privilege for the chosen unit; with
      // no unit chosen, unitId is the global id.
      if (privId != null && privId.length() > 0) {
        if (!SysUserPaHelper.validate(null, privId, unitId, paResult)) {
          JOptionPane.showMessageDialog(this, paResult.value, this.title, JOptionPane.ERROR_MESSAGE);
          continue;
        }
      }
      
      // For example template T1 for unit 7: if a row with MTP_ID T1 and LSND_UNIT_ID 7 exists,
      // only its EXPD_DATE changes and no second row is added.
      row.setString("MTP_ID", mtpId);//$NON-NLS-1$
      row.setBigDecimal("LSND_UNIT_ID", unitId);//$NON-NLS-1$
      // locate is called with option 32; when it finds the row, the cursor moves there so the date
      // setters below write to it.
      if (subscribedDataSet.locate(row, 32)) {
        if (expiryDatePicker.getSpinner().getValue() == null) {
          subscribedDataSet.setAssignedNull("EXPD_DATE");//$NON-NLS-1$
        } else {
          subscribedDataSet.setDate("EXPD_DATE", new java.sql.Date( //$NON-NLS-1$
              expiryDatePicker.getDate().getTime()));
        }
        continue;
      }
          
      // Moving to the last row first, with insertRow(false) adding after the current row, places
      // the new row at the end.
      subscribedDataSet.last();
      subscribedDataSet.insertRow(false);
      // Unit columns are filled only when the unit number field has text; otherwise the row gets
      // the global id and no unit number or name.
      if (unitNumField.getText().trim().length() != 0) {
        subscribedDataSet.setBigDecimal("LSND_UNIT_ID", unitId);//$NON-NLS-1$
        subscribedDataSet.setString("LSND_UNIT_NUM", unitNumField.getText().trim());//$NON-NLS-1$
        subscribedDataSet.setString("LSND_UNIT_NAME", unitNameField.getText().trim());//$NON-NLS-1$
      } else {
        subscribedDataSet.setBigDecimal("LSND_UNIT_ID", Global.GLOBAL_ID);//$NON-NLS-1$
      }
      subscribedDataSet.setString("MTP_ID", mtpId);//$NON-NLS-1$
      subscribedDataSet.setString("TITLE", title);//$NON-NLS-1$
      subscribedDataSet.setString("MSG_FMT", msgFmt);//$NON-NLS-1$
      // An empty date picker leaves EXPD_DATE unset on new rows.
      if (expiryDatePicker.getSpinner().getValue() != null) {
        subscribedDataSet.setDate("EXPD_DATE",//$NON-NLS-1$
            new java.sql.Date(expiryDatePicker.getDate().getTime()));
      }
    }
    // Commits the last row still in edit once the loop ends.
    subscribedDataSet.post();

    // Set even when every template was skipped by the privilege checks.
    setDirty(true);
  }

  /**
   * Derives every button's enabled state and the dataset's insert, delete and update permissions
   * from the dirty flag, the privileges and the two datasets.
   */
  private void refreshControlStates() {
    refreshButton.setEnabled(!isDirty());
    saveButton.setEnabled(isDirty());
    cancelButton.setEnabled(isDirty());
    // Also enabled while a new row is still being edited, which may not be counted yet.
    unsubscribeButton.setEnabled(subscribedDataSet.getRowCount() > 0 ||
                                 subscribedDataSet.isEditingNewRow());
    subscribeButton.setEnabled(!availableDataSet.isEmpty());

    subscribedDataSet.setEnableInsert(canAdd);
    // Delete is allowed when the dataset has rows and canDelete is set, or when bit 4 of the
    // dataset status is set; for example an empty dataset with canDelete true enables delete only
    // through that bit.
    subscribedDataSet.setEnableDelete(! (subscribedDataSet.isEmpty() || !
                                         canDelete) ||
                                      ( (subscribedDataSet.getStatus() &
                                         4) != 0));
    subscribedDataSet.setEnableUpdate(! (subscribedDataSet.isEmpty() || !
                                         canUpdate) ||
                                      ( (subscribedDataSet.getStatus() &
                                         4) != 0));
  }

  /**
   * Fills canView, canAdd and canDelete from privilege checks against Global.UNKNOWN_ID; it is
   * called by the opening job, and the same paResult holder is reused for each call.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder paResult = new VariantHolder();

    canView = SysUserPaHelper.validate(
        null, "SYS_MESSAGE_SUBSCRIBE_VIEW", Global.UNKNOWN_ID, paResult); //$NON-NLS-1$
    // Update is always allowed; the real limits come from the add and delete privileges.
    canUpdate = true;
    canAdd = SysUserPaHelper.validate(
        null, "SYS_MESSAGE_SUBSCRIBE_ADD", Global.UNKNOWN_ID, paResult); //$NON-NLS-1$
    canDelete = SysUserPaHelper.validate(
        null, "SYS_MESSAGE_SUBSCRIBE_DELETE", Global.UNKNOWN_ID, paResult); //$NON-NLS-1$
  }

  /**
   * Builds the frame; data is not loaded here but by the job started when the frame opens.
   */
  public SysMessageSubscribeFrame() {
    super();

    // pack() below replaces this size with the preferred size of the components.
    this.setBounds(0, 0, 600, 400);

    try {
      // A failure while building is printed and construction continues.
      buildComponents();
    }
    catch (Throwable e) {
      e.printStackTrace();
    }
    pack();

    // Clears the expiry date, so subscriptions have no expiry date unless the user picks one.
    expiryDatePicker.getSpinner().setValue(null);

    // Registers the content pane and the split pane with the wire worker under the frame's title,
    // with the value 3 as passed.
    wireWorker.attachDesktop(
        getTitle(),
        3,
        getContentPane(),
        new Component[] {splitPane});
  }

  private JButton closeButton;
  private JButton refreshButton;
  private JButton saveButton;
  private JButton cancelButton;

  /**
   * Remote reader and writer for the left dataset: read returns the user's subscriptions and write
   * sends the pending changes; both turn a false result into a RemoteException with the server's
   * message.
   */
  private class SubscribedBean
      implements RecordSetReader,
                 DeltaRecordSetWriter {

    /**
     * A new stub is made on each call, from the session current at that time.
     */
    public RecordSet read() throws RemoteException {
      VariantHolder recordsHolder = new VariantHolder();
      recordsHolder.value = new TransientRecordSet();
      VariantHolder errorHolder = new VariantHolder();

      SysMessageSubscribe messageSubscribe = (SysMessageSubscribe) new
          RMIProxy(Consumer.getDefaultConsumer().getSession()).
          newStub(SysMessageSubscribe.class);
      if (!messageSubscribe.list(null, recordsHolder, errorHolder)) {
        throw new RemoteException( (String) errorHolder.value);
      }

      return (RecordSet) recordsHolder.value;
    }

    /**
     * Sends the delta through flush; the holder's contents are not used.
     */
    public DeltaRecordSet write(DeltaRecordSet delta) throws RemoteException {
      VariantHolder recordsHolder = new VariantHolder();
      VariantHolder errorHolder = new VariantHolder();
      SysMessageSubscribe messageSubscribe = (SysMessageSubscribe) new
          RMIProxy(Consumer.getDefaultConsumer().getSession()).
          newStub(SysMessageSubscribe.class);
      if (!messageSubscribe.flush(delta, recordsHolder, errorHolder)) {
        throw new RemoteException( (String) errorHolder.value);
      }

      // Returns null, so nothing comes back to merge into the dataset after a save.
      return null;
    }
  }

  /**
   * Creates both datasets with their listeners, provider and resolver, then lays out the toolbar,
   * the split pane and the two footers.
   */
  private void buildComponents() throws Exception {

    subscribedDataSet = new StorageDataSet();
    subscribedDataSet.addStoreListener(new SubscribedDataSetStoreListener());
    subscribedDataSet.addLoadListener(new SubscribedDataSetLoadListener());
    subscribedDataSet.addEditListener(new SubscribedDataSetEditListener());

    // Provider and resolver share subscribedBean and the same wire worker, so loads and saves go
    // through that worker.
    recordSetProvider = new RecordSetProvider(subscribedBean,
                                              wireWorker);
    subscribedDataSet.setProvider(recordSetProvider);

    deltaResolver = new DeltaRecordSetResolver(subscribedBean,
                                               wireWorker);
    subscribedDataSet.setResolver(deltaResolver);

    // The grid cannot edit cells; rows change only through subscribe and unsubscribe.
    subscribedDataSet.setEditable(false);
    subscribedDataSet.addNavigationListener(new DataSetNavigationListener());
    {
      Column col1 = new Column();
      col1.setModel("SYS_MSG_SUBS.MTP_ID");
      Column col2 = new Column();
      col2.setModel("SYS_MTP.TITLE");
      Column col3 = new Column();
      col3.setModel("SYS_MTP.MSG_FMT");
      Column col4 = new Column();
      // The unit id is kept for locate and saving but hidden from the grid.
      col4.setVisible(0);
      col4.setModel("SYS_MSG_SUBS.LSND_UNIT_ID");
      Column col5 = new Column();
      col5.setModel("LSND_UNIT.LSND_UNIT_NUM");
      Column col6 = new Column();
      col6.setModel("LSND_UNIT.LSND_UNIT_NAME");
      Column col7 = new Column();
      col7.setModel("SYS_MSG_SUBS.EXPD_DATE");
      subscribedDataSet.setColumns(new Column[] {col1, col2, col3, col4, col5, col6, col7});
    }

    // Column order does not matter here, because subscribeSelected reads every value by column
    // name.
    availableDataSet = new StorageDataSet();
    availableDataSet.setEditable(false);
    {
      Column col1 = new Column();
      col1.setModel("SYS_MSG_SUBS.MTP_ID");
      Column col2 = new Column();
      col2.setModel("SYS_MTP.TITLE");
      Column col3 = new Column();
      col3.setModel("SYS_MTP.MSG_SCP");
      // Scope and privilege id are hidden but still read when subscribing.
      col3.setVisible(0);
      Column col4 = new Column();
      col4.setModel("SYS_MTP.MSG_FMT");
      Column col5 = new Column();
      col5.setModel("SYS_MTP.PRIV_ID");
      col5.setVisible(0);
      availableDataSet.setColumns(new Column[] {col1, col2, col3, col4, col5});
    }

    setTitle(MessageFormat.format(DataModel.getDefault().
                                  getCaption(
        "SUBSCRIPTION_OF"), //$NON-NLS-1$
                                  DataModel.getDefault().getCaption(
                                      "SYS_MSG")));
    this.setResizable(true);
    this.setMaximizable(true);
    this.setIconifiable(true);
    this.setClosable(true);
    // Closing is left to ThisInternalFrameListener so unsaved changes can be confirmed first.
    this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    this.addInternalFrameListener(new ThisInternalFrameListener());
    getContentPane().add(toolBar, BorderLayout.NORTH);
    closeButton = new JButton();
    closeButton.setAction(closeAction);
    closeButton.setText("");
    toolBar.add(closeButton);
    toolBar.addSeparator();
    refreshButton = new JButton();
    refreshButton.setAction(refreshAction);
    refreshButton.setText("");
    toolBar.add(refreshButton);

    toolBar.addSeparator();
    saveButton = new JButton();
    saveButton.setAction(saveAction);
    saveButton.setText("");
    toolBar.add(saveButton);
    cancelButton = new JButton();
    cancelButton.setAction(cancelAction);
    cancelButton.setText("");
    toolBar.add(cancelButton);

    toolBar.addSeparator();
    allRadioButton = new JRadioButton();
    // Both buttons share the mode listener, so either change refills the right table.
    allRadioButton.addItemListener(new ModeItemChangeListener());
    allRadioButton.setText(DataModel.getDefault().getCaption("ALL"));
    toolBar.add(allRadioButton);
    byObjectRadioButton = new JRadioButton();
    byObjectRadioButton.addItemListener(new ModeItemChangeListener());
    byObjectRadioButton.setText(MessageFormat.format(
        DataModel.
        getDefault().
        getCaption("BY_OBJECT"),
        DataModel.
        getDefault().
        getCaption(
            "SYS_ROLE")));
    toolBar.add(byObjectRadioButton);
    // The group keeps exactly one mode selected once a button has been selected.
    modeButtonGroup = new ButtonGroup();
    modeButtonGroup.add(allRadioButton);
    modeButtonGroup.add(byObjectRadioButton);

    splitPane = new JSplitPane();
    splitPane.setOneTouchExpandable(true);
    // Extra space is shared equally between the two lists.
    splitPane.setResizeWeight(0.5D);
    getContentPane().add(splitPane);
    subscribedPanel = new JPanel();
    subscribedPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption(
        "SELECTED_LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
                          TitledBorder.DEFAULT_POSITION));
    subscribedPanel.setLayout(new BorderLayout());
    splitPane.setLeftComponent(subscribedPanel);
    subscribedScrollPane = new TableScrollPane();
    subscribedPanel.add(subscribedScrollPane, BorderLayout.CENTER);
    subscribedTable = new JdbTable();
    subscribedTable.setName("subscribedTable");
    subscribedScrollPane.setPreferredSize(new Dimension(subscribedTable.
        getRowHeight() * 10,
        subscribedTable.
        getRowHeight() * 15));
    subscribedTable.setDataSet(subscribedDataSet);
    subscribedScrollPane.setViewportView(subscribedTable);
    subscribedFooterPanel = new JPanel();
    GridBagLayout subscribedSouthPaneGridBagLayout = new GridBagLayout();
    // The 5-pixel rows and outer columns frame the footer buttons, which sit in row 1.
    subscribedSouthPaneGridBagLayout.rowHeights = new int[] {5, 0, 5};
    subscribedSouthPaneGridBagLayout.columnWidths = new int[] {5, 0, 0, 0, 5};
    subscribedFooterPanel.setLayout(subscribedSouthPaneGridBagLayout);
    subscribedPanel.add(subscribedFooterPanel, BorderLayout.SOUTH);
    selectAllButton = new JButton();
    selectAllButton.setAction(selectAllAction);
    subscribedFooterPanel.add(selectAllButton,
                              new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.
        CENTER, GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    buttonGapPanel = new JPanel();
    // The gap panel's weight of 1.0 takes the spare width, pushing select all to the left and
    // unsubscribe to the right.
    subscribedFooterPanel.add(buttonGapPanel,
                              new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.
        CENTER, GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    unsubscribeButton = new JButton();
    unsubscribeButton.setAction(unsubscribeAction);
    subscribedFooterPanel.add(unsubscribeButton,
                              new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.
        CENTER, GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    selectablePanel = new JPanel();
    selectablePanel.setBorder(new TitledBorder(null,
                                               DataModel.getDefault().
                                               getCaption(
        "SELECTABLE_LIST"),
                                               TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.
        DEFAULT_POSITION));
    selectablePanel.setLayout(new BorderLayout());
    splitPane.setRightComponent(selectablePanel);
    availableScrollPane = new TableScrollPane();

    selectablePanel.add(availableScrollPane);
    availableTable = new JdbTable();
    availableTable.setName("availableTable");
    availableTable.setDataSet(availableDataSet);
    availableScrollPane.setPreferredSize(new Dimension(availableTable.
        getRowHeight() * 10,
        availableTable.
        getRowHeight() * 15));
    availableScrollPane.setViewportView(availableTable);
    selectableFooterPanel = new JPanel();
    GridBagLayout selectableSouthPanelGridBagLayout = new GridBagLayout();
    // Rows 1 and 3 hold the controls; columns 0, 3 and 6 are 5-pixel gaps between the
    // label-and-field pairs.
    selectableSouthPanelGridBagLayout.rowHeights = new int[] {5, 0, 5, 0, 5};
    selectableSouthPanelGridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    selectableFooterPanel.setLayout(selectableSouthPanelGridBagLayout);
    selectablePanel.add(selectableFooterPanel, BorderLayout.SOUTH);
    unitNumLabel = new JLabel();
    unitNumLabel.setText(DataModel.getDefault().getLabel("LSND_UNIT.LSND_UNIT_NUM"));
    selectableFooterPanel.add(unitNumLabel,
                              new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.
        WEST, GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    unitNumPanel = new JPanel();
    unitNumPanel.setLayout(new BorderLayout());
    selectableFooterPanel.add(unitNumPanel,
                              new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.
        WEST,
        GridBagConstraints.
        HORIZONTAL,
        new Insets(0, 0, 0, 0),
        40, 0));
    unitFindButton = new JdbButton();
    unitFindButton.addActionListener(new ListenedUnitNumButtonActionListener());
    unitFindButton.setMargin(new Insets(0, 0, 0, 0));
    unitFindButton.setIcon(
        new ImageIcon(
            getClass().getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    unitNumPanel.add(unitFindButton, BorderLayout.EAST);
    unitNumField = new JTextField();
    unitNumField.addKeyListener(new ListenedUnitNumFieldKeyListener());
    unitNumField.addFocusListener(new ListenedUnitNumFieldFocusListener());
    // The document upper-cases what is typed into the unit number field and limits it to 25
    // characters.
    unitNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase, 25));
    unitNumField.setColumns(8);
    unitNumPanel.add(unitNumField);
    unitNameLabel = new JLabel();
    unitNameLabel.setText(DataModel.getDefault().getLabel(
        "LSND_UNIT.LSND_UNIT_NAME"));
    selectableFooterPanel.add(unitNameLabel,
                              new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.
        CENTER, GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    unitNameField = new JTextField();
    unitNameField.setColumns(10);
    // The name is filled by lookup only, never typed.
    unitNameField.setEditable(false);
    selectableFooterPanel.add(unitNameField,
                              new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.
        WEST,
        GridBagConstraints.
        HORIZONTAL,
        new Insets(0, 0, 0, 0),
        80, 0));
    expiryDateLabel = new JLabel();
    expiryDateLabel.setText(DataModel.getDefault().getLabel(
        "SYS_MSG_SUBS.EXPD_DATE"));

    selectableFooterPanel.add(expiryDateLabel,
                              new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.
        WEST, GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    expiryDatePicker = new JDatePicker();
    selectableFooterPanel.add(expiryDatePicker,
                              new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.
        WEST,
        GridBagConstraints.
        HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    subscribeButton = new JButton();
    subscribeButton.setAction(subscribeAction);
    selectableFooterPanel.add(subscribeButton,
                              new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.
        NORTHEAST, GridBagConstraints.
        NONE,
        new Insets(0, 0, 0, 0), 0, 0));

  }

  /**
   * These are created before the constructor body runs, so buildComponents can attach them to
   * buttons.
   */
  private CloseAction closeAction = new CloseAction();
  private RefreshAction refreshAction = new RefreshAction();
  private SaveAction saveAction = new SaveAction();
  private CancelAction cancelAction = new CancelAction();
  private UnsubscribeAction unsubscribeAction = new UnsubscribeAction();
  private SubscribedSelectAllAction selectAllAction = new SubscribedSelectAllAction();
  private SubscribeAction subscribeAction = new SubscribeAction();

  /**
   * One worker serves the opening job, the provider and the resolver, and is interrupted when the
   * frame closes without saving.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  /**
   * Shared by the provider and the resolver created in buildComponents.
   */
  private SubscribedBean subscribedBean = new SubscribedBean();

}
