/*
 * Manages per-user SMS quotas in a single-table frame and adds a toggleable allocation-log pane
 * for the selected user. The main data set holds the user id, the code and name shown for it, the
 * granted quantity and the used quantity. The code column is filled through a personnel picker or
 * by typing, and a change listener resolves the typed code to an id and name. The log data set is
 * filled by a provider whose reader queries the remote allocation log filtered on the current
 * row's USER_ID. The pane is refreshed through listInlet and shown or hidden by the toolbar
 * toggle.
 */
package com.jalratro.workbench.sms.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.RecordSetProvider;
import com.jalratro.workbench.clientdataset.RecordSetReader;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.intf.SysPersonnelOfType;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.sms.intf.SmsUserAllocationLog;
import com.jalratro.workbench.sms.intf.SmsUserControl;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.TitledBorder;

@SuppressWarnings("serial")
public class SmsUserControlFrame extends SingleDataSetFrame {
  private JToggleButton logToggle;

  private JPanel logPanel;

  private StorageDataSet journalDataSet;

  private TableScrollPane journalScrollPane;

  private JdbTable journalTable;

  private JLabel lineCountLabel;

  private JLabel rowCountLabel;

  private JPanel footerPanel;

  private JournalAction logAction;

  private JournalBean journalBean;

  private RecordSetProvider journalProvider;

  /**
   * Mirrors canView once checkPrivileges has run, and gates the log action.
   */
  private boolean canViewJournal;

  /**
   * Last personnel record picked in the dialog or fetched remotely; the code column's change
   * listener reuses it when the typed code equals its PRSNL_CODE, which avoids a second remote
   * lookup.
   */
  private Record selectedPersonnel = null;

  public SmsUserControlFrame() {
    logAction = new JournalAction();
    journalBean = new JournalBean();
    // The provider is built before initComponents because initComponents attaches it to
    // journalDataSet; refreshes of that data set then run JournalBean.read on the inherited
    // worker.
    journalProvider = new RecordSetProvider(journalBean, super.worker);

    setBounds(0, 0, 600, 400);
    try {
      initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }
    pack();
  }

  private void initComponents() throws Exception {

    Column column;

    column = new Column();
    column.setModel("SMS_USER_CTRL.USER_ID");
    // USER_ID is hidden and set only by the code column's change listener, never typed directly.
    column.setVisible(0);
    Column userIdColumn = column;

    column = new Column();
    column.setModel("USER.USER_CODE");
    // Custom-editable so the grid's edit button opens the personnel picker through the custom edit
    // listener.
    column.setCustomEditable(true);
    column.addColumnCustomEditListener(new DataSetUserCodeColumnCustomEditListener());
    column.addColumnChangeListener(new DataSetUserCodeColumnChangeListener());
    Column userCodeColumn = column;

    column = new Column();
    column.setModel("USER.USER_NAME");
    column.setEditable(false);
    Column userNameColumn = column;

    column = new Column();
    column.setModel("SMS_USER_CTRL.GR_QTY");
    Column smsQtyColumn = column;

    column = new Column();
    column.setModel("SMS_USER_CTRL.USED_QTY");
    column.setEditable(false);
    Column usedQtyColumn = column;

    // Column order here is the display order of the main grid.
    dataSet.setColumns(new Column[] {userIdColumn, userCodeColumn, userNameColumn, smsQtyColumn, usedQtyColumn});

    journalDataSet = new StorageDataSet();

    // The log data set is read-only and gets its rows only from journalProvider.
    journalDataSet.setProvider(journalProvider);
    journalDataSet.setEditable(false);

    column = new Column();
    column.setModel("SMS_USER_SA.USER_SA_ID");
    column.setVisible(0);
    Column userSaIdColumn = column;

    column = new Column();
    column.setModel("SMS_USER_SA.USER_ID");
    column.setVisible(0);
    Column userId2Column = column;

    column = new Column();
    column.setModel("SMS_USER_SA.ALLOC_QTY");
    Column allocQtyColumn = column;

    column = new Column();
    column.setModel("SMS_USER_SA.OPR_ID");
    column.setVisible(0);
    Column oprIdColumn = column;

    column = new Column();
    column.setModel("OPR.OPR_CODE");
    Column oprCodeColumn = column;

    column = new Column();
    column.setModel("OPR.OPR_NAME");
    Column oprNameColumn = column;

    column = new Column();
    column.setModel("SMS_USER_SA.OP_TIME");
    Column opTimeColumn = column;

    journalDataSet.setColumns(new Column[] {userSaIdColumn, userId2Column, allocQtyColumn,
        oprIdColumn, oprCodeColumn, oprNameColumn, opTimeColumn});

    setTitle(DataModel.getDefault().getCaption("SMS_USER_CTRL"));
    // Sizes the list to about 35 by 15 row heights, so it scales with the table font.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 35, listTable.getRowHeight() * 15));

    logToggle = new JToggleButton();
    logToggle.setAction(logAction);
    // Clears the caption taken from the action so the toggle shows only its icon.
    logToggle.setText("");
    mainToolBar.addSeparator();
    mainToolBar.add(logToggle);

    inletPanel.setLayout(new BorderLayout());

    logPanel = new JPanel();
    inletPanel.add(logPanel);
    logPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LOG"),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    logPanel.setLayout(new BorderLayout());

    journalScrollPane = new TableScrollPane();
    logPanel.add(journalScrollPane);

    journalTable = new JdbTable();
    journalTable.setName("journalTable");
    journalTable.setEditable(false);
    journalTable.setDataSet(journalDataSet);

    journalScrollPane.setPreferredSize(new Dimension(journalTable.getRowHeight() * 10, journalTable.getRowHeight() * 10));
    journalScrollPane.setViewportView(journalTable);

    footerPanel = new JPanel();
    logPanel.add(footerPanel, BorderLayout.SOUTH);

    FlowLayout flowLayout = new FlowLayout();
    flowLayout.setAlignment(FlowLayout.RIGHT);
    footerPanel.setLayout(flowLayout);

    lineCountLabel = new JLabel();
    lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    footerPanel.add(lineCountLabel);

    rowCountLabel = new JLabel();
    rowCountLabel.setText("0");
    footerPanel.add(rowCountLabel);

    // Outside the designer the log pane starts hidden; JournalAction shows it on demand.
    if (!java.beans.Beans.isDesignTime())
      inletPanel.setVisible(false);
  }

  protected Object prepareData() throws Exception {
    entityClass = SmsUserControl.class;

    // Rows are keyed by USER_ID alone, so each user appears at most once.
    keyColumns = new String[]{"USER_ID"};

    return null;
  }

  protected void checkPrivileges() throws Exception {
    VariantHolder messageHolder = new VariantHolder();

    // All four checks share one message holder, so after the calls it can only hold the message
    // from the last check.
    canView = SysUserPaHelper.validate(null, "SMS_USER_CONTROL_VIEW", Global.UNKNOWN_ID,
        messageHolder);
    canInsert = SysUserPaHelper.validate(null, "SMS_USER_CONTROL_ADD", Global.UNKNOWN_ID,
        messageHolder);
    canModify = SysUserPaHelper.validate(null, "SMS_USER_CONTROL_MODIFY", Global.UNKNOWN_ID,
        messageHolder);
    canDelete = SysUserPaHelper.validate(null, "SMS_USER_CONTROL_DELETE", Global.UNKNOWN_ID,
        messageHolder);
    canViewJournal = canView;
  }

  protected void prepared(Object data) {
    logAction.setEnabled(canViewJournal);

    // Enables the log provider once preparation is done, so journalDataSet refreshes can reach the
    // server.
    journalProvider.setEnabled(true);
  }

  protected void validateData(ReadWriteRow dataSnapshot, ReadRow data) throws Exception {
    // USER_ID is hidden, so a missing user is reported against the visible USER_CODE column
    // instead.
    if (dataSnapshot.isNull("USER_ID"))
      throw new ColumnRequiredException(dataSnapshot.getColumn("USER_CODE"), listTable);
    if (dataSnapshot.isNull("GR_QTY"))
      throw new ColumnRequiredException(dataSnapshot.getColumn("GR_QTY"), listTable);
  }

  private class DataSetUserCodeColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet theDataSet, Column theColumn) {
      RecordSet selected;

      // Cancelling the dialog returns null, which leaves the cell unchanged; otherwise only the
      // first selected record is used and cached for the change listener.
      if ((selected = SysPersonnelSelectDialog.select(SmsUserControlFrame.this, null, false, true)) != null) {
        selectedPersonnel = selected.getRecord(0);

        Variant result = new Variant(Variant.STRING);
        result.setString(selectedPersonnel.getField("PRSNL_CODE").getString());

        return result;
      }

      return null;
    }
  }

  private class DataSetUserCodeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant newValue) {
      // An emptied code also clears the dependent id and name, which makes validateData reject the
      // row as missing a user.
      if (newValue.getString().toString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        ds.setAssignedNull("USER_ID");
        ds.setAssignedNull("USER_NAME");
      } else {
        // A remote lookup runs only when nothing is cached or the cached code differs from the new
        // value.
        if (selectedPersonnel == null
            || !selectedPersonnel.getField("PRSNL_CODE").getString().equals(newValue.getString())) {
          SysPersonnelOfType personnelType = (SysPersonnelOfType) new RMIProxy(
              Consumer.getDefaultConsumer().getSession()).newStub(SysPersonnelOfType.class);
          VariantHolder fetchedHolder = new VariantHolder();
          VariantHolder messageHolder = new VariantHolder();

          // The holder is seeded with an empty record set for the remote call to fill.
          fetchedHolder.value = new TransientRecordSet();

          try {
            if (!personnelType.get(newValue.getString(), "US", fetchedHolder, messageHolder))
              throw new Exception((String) messageHolder.value);

            selectedPersonnel = ((RecordSet) fetchedHolder.value).getRecord(0);
          } catch (Exception e) {
            // Any lookup failure, including a false result carrying the server message, surfaces
            // as a data-aware error on the code column, which rejects the new value.
            throw new DataAwareException(1004, e.getMessage(), column, listTable);
          }
        }

        // Copies the id and full name from the resolved personnel record into the row being
        // edited.
        ds.setBigDecimal("USER_ID",
            selectedPersonnel.getField("PRSNL_ID").getNumber());
        ds.setString("USER_NAME",
            selectedPersonnel.getField("FULL_NAME").getString());
      }
    }
  }

  protected void showStatus() {
    super.showStatus();

    // The log action ends up enabled only when the list has rows, nothing is unsaved and
    // canViewJournal holds; the second setEnabled call overrides the first.
    boolean isEmpty = dataSet.isEmpty() || this.isModified();

    logAction.setEnabled(isEmpty || !canViewJournal);
    logAction.setEnabled(!isEmpty && canViewJournal);
  }

  protected boolean listInlet() {
    // Installs a one-shot cleaner that removes itself and then recomputes the toolbar state once
    // the worker finishes.
    worker.setCleaner(new WireWorker.Cleaner() {
      public void clean() {
        worker.setCleaner(null);
        showStatus();
      }
    });

    // The refresh pulls rows through journalProvider, which calls JournalBean.read for the current
    // main row.
    journalDataSet.refresh();

    return false;
  }

  protected void clearInlet() {
    // Drops the log rows, for example when no main row is current.
    journalDataSet.empty();
  }

  public void showInletStatus() {
    logAction.setEnabled(canViewJournal);
    // The log table is disabled while the main row has unsaved edits.
    journalScrollPane.setEnabled(!isModified());
    rowCountLabel.setText(Integer.toString(journalDataSet.getRowCount()));
  }

  /**
   * Reads the allocation log for the main data set's current row over a remote session stub.
   */
  private class JournalBean implements RecordSetReader {
    public RecordSet read() throws InterruptedException, RemoteException {
      VariantHolder fetchedHolder = new VariantHolder();
      VariantHolder messageHolder = new VariantHolder();

      fetchedHolder.value = new TransientRecordSet();

      SmsUserAllocationLog logs = (SmsUserAllocationLog) new RMIProxy(
          Consumer.getDefaultConsumer().getSession()).newStub(SmsUserAllocationLog.class);

      // Builds a single leaf condition USER_ID = current USER_ID and installs it as the root of
      // the inherited filterTree, replacing any earlier condition.
      ConditionLeafNode filter = new ConditionLeafNode("USER_ID", 1, "=");
      filter.setNumber(dataSet.getBigDecimal("USER_ID"));

      filterTree.setRoot(filter);

      HashMap optionalArguments = new HashMap();

      // The filter is passed to the remote list call under the "filter" key.
      optionalArguments.put("filter", filterTree);

      if (!logs.list(optionalArguments, fetchedHolder, messageHolder))
        throw new RemoteException((String) messageHolder.value);

      // A successful read marks the log pane as unmodified.
      setInletModified(false);

      return (RecordSet) fetchedHolder.value;
    }
  }

  private class JournalAction extends AbstractAction {
    JournalAction() {
      super(DataModel.getDefault().getCaption("LOG"), null);
      if (!java.beans.Beans.isDesignTime())
        this.putValue("SmallIcon", new ImageIcon(getClass()
            .getClassLoader().getResource("com/jalratro/workbench/resources/buttons/log.png")));
      this.putValue("ShortDescription", DataModel.getDefault().getCaption("LOG"));
    }

    /**
     * Flips the log pane's visibility and keeps the toggle button's selected state in step,
     * including when the action is fired from elsewhere.
     */
    public void actionPerformed(ActionEvent e) {
      inletPanel.setVisible(!inletPanel.isVisible());
      logToggle.setSelected(inletPanel.isVisible());
      // The right side of the split pane is cleared first and refilled only when the pane is now
      // visible, so a hidden pane leaves that side empty.
      mainPane.setRightComponent(null);
      if (inletPanel.isVisible()) {
        mainPane.setRightComponent(inletPanel);
      }
      // Repacks so the window grows or shrinks with the pane.
      pack();
    }
  }

  protected void prepareConditions() {
    // Binds the personnel picker to the USER_CODE filter condition.
    ConditionItemsHelper.bindPicker(conditionItems, new String[]{"USER_CODE"},
        new ConditionValuePickable() {
          public boolean pick(ConditionItem context, VariantHolder value) {
            Object picked = null;
            RecordSet toPick;

            if (context.name.equals("USER_CODE")
                && (toPick = SysPersonnelSelectDialog.select(SmsUserControlFrame.this, null, false,
                    true)) != null) {
              int unitCount = toPick.recordCount();

              // Several selected personnel give an array of their codes, so three picks yield a
              // three-element String[], while a single pick gives a plain String.
              if (unitCount > 1) {
                String[] selectedUserCode = new String[toPick.recordCount()];

                for (int i = 0; i < selectedUserCode.length; i++) {
                  selectedUserCode[i] = toPick.getRecord(i).getField("PRSNL_CODE").getString();
                }
                picked = selectedUserCode;
              } else
                picked = toPick.getRecord(0).getField("PRSNL_CODE").getString();
            }

            if (picked != null)
              value.value = picked;

            // Returns false when the dialog was cancelled or the condition is not USER_CODE, and
            // in that case the holder is left untouched.
            return picked != null;
          }
        });
  }
}
