/*
 * Shows a user's system-message history in three tabs: sent, received, and a dialog with one
 * chosen person. Each tab has a filter panel, a list, and a read-only form with basic info, detail
 * text and attachment. When the frame opens, the one shared worker fetches code tables and checks
 * the view privilege, and it closes the frame on failure or denial. Refresh fills the shared
 * filterTree from the current tab's panel and runs a list worker whose hook reloads that tab. Each
 * cursor move then asks the server for the row's receivers or attachment. Remove and clear collect
 * keys into pendingRemovals, delete them remotely, then drop the rows that succeeded.
 */
package com.jalratro.workbench.message.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.message.intf.SysMessage;
import com.jalratro.workbench.message.intf.SysMessageDialog;
import com.jalratro.workbench.message.intf.SysMessageReceiver;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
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
import java.beans.Beans;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class SysMessageHistoryFrame extends FunctionFrame {
  /**
   * Bundle named after this package plus ".Res", loaded once when the class loads. Only the delete
   * and clear prompts and the missing-dialogist error are read from it; captions and labels come
   * from DataModel instead.
   */
  private static ResourceBundle resources = ResourceBundle.getBundle(
      SysMessageHistoryFrame.class.getPackage().getName() + ".Res");

  /**
   * Written only by checkPrivileges on the worker thread while the frame opens. It starts false,
   * and the open hook closes the frame unless it has become true by then.
   */
  private boolean hasViewPrivilege = false;
  /**
   * A single tree reused by every refresh. RefreshAction has the selected tab's filter panel
   * rebuild it on the event thread, then the list worker reads it on the worker thread and sends
   * it under the key "filter".
   */
  private ConditionTree filterTree = new ConditionTree();
  /**
   * The one background runner for every server job here: loading codes, listing, removing and
   * downloading. Its worker, hook, corrector, resumer and cleaner are set per job and stay until
   * replaced or cleared, which is why callbacks clear the ones they no longer need.
   */
  private VisibleWireWorker worker = new VisibleWireWorker();
  // Entries are { kind, UNIT_ID, MSG_ID, removed }; kind 0 = sent, 1 = received, 2/3 = dialog.
  private ArrayList<Object[]> pendingRemovals;
  /**
   * True only while RemoveCleaner deletes rows, and reset in its finally block.
   * MessageDataSetNavigationListener returns at once while it is set, so deleting several sent
   * rows does not call the server for each row the cursor passes.
   */
  private boolean navigationSuppressed;
  /**
   * Toolbar and attachment actions, created in the constructor before initComponents binds them to
   * buttons. One SaveAsAthmAction instance serves the save buttons of all three attachment tabs,
   * and updateButtonStates enables or disables these actions as tabs and rows change.
   */
  private CloseAction closeAction;
  private RefreshAction refreshAction;
  private RemoveAction removeAction;
  private ClearAction clearAction;
  private LinkAction linkAction;
  private SaveAsAthmAction saveAsAthmAction;
  private JButton linkButton;
  private JdbTable dialogListTable;
  private TableScrollPane dialogListScrollPane;
  private JPanel dialogListPanel;
  private JdbTable receivedListTable;
  private TableScrollPane receivedListScrollPane;
  private JPanel receivedListPanel;
  private JdbTable sentListTable;
  private TableScrollPane sentListScrollPane;
  private JPanel sentListPanel;
  private JSplitPane dialogSplitPane;
  private JSplitPane receivedSplitPane;
  private JSplitPane sentSplitPane;
  private JTabbedPane mainTabPane;
  private JdbTextArea dialogDetailArea;
  private JScrollPane dialogDetailScrollPane;
  private JdbTextArea dialogContentArea;
  private JScrollPane dialogContentScrollPane;
  private JdbTextField dialogTitleField;
  private JLabel dialogTitleLabel;
  private JdbTextField dialogRcvrNameField;
  private JdbTextField dialogSndrNameField;
  private JLabel dialogRcvrNameLabel;
  private JLabel dialogSndrNameLabel;
  private JdbTextField dialogRcvrCodeField;
  private JLabel dialogRcvrCodeLabel;
  private JdbTextField dialogSndrCodeField;
  private JLabel dialogSndrCodeLabel;
  private JdbTextField dialogSentTimeField;
  private JLabel dialogSentTimeLabel;
  private JPanel dialogBasicPanel;
  private JLabel dialogContentLabel;
  private JTextField dialogistCodeField;
  private JLabel dialogistCodeLabel;
  private JPanel dialogFilterBarPanel;
  private JPanel filterModePanel;
  private DataSetFilterPanel dialogFilterPanel;
  private JPanel dialogTabPanel;
  private JdbTextArea receivedDetailArea;
  private JScrollPane receivedDetailScrollPane;
  private JdbTextArea contentArea;
  private JScrollPane receivedContentScrollPane;
  private JLabel receivedContentLabel;
  private JdbTextField receivedTitleField;
  private JLabel receivedTitleLabel;
  private JdbTextField receivedSndrNameField;
  private JdbTextField receivedSndrCodeField;
  private JLabel receivedSndrNameLabel;
  private JdbTextField receivedSentTimeField;
  private JLabel receivedSentTimeLabel;
  private JPanel receivedBasicPanel;
  private JLabel receivedSndrCodeLabel;
  private DataSetFilterPanel receivedFilterPanel;
  private JPanel receivedTabPanel;
  private JdbTextField receivedMsgSrcField;
  private JLabel receivedMsgSrcLabel;
  private StorageDataSet receivedDataSet;
  private DataSetFilterPanel sentFilterPanel;
  private JPanel sentTabPanel;
  private JPanel sentBasicPanel;
  private JLabel sentContentLabel;
  private JdbTextField sentTitleField;
  private JLabel sentTitleLabel;
  private JLabel sentReceiverLabel;
  private TableScrollPane sentReceiverScrollPane;
  private JdbTable sentReceiverTable;
  private JScrollPane sentContentScrollPane;
  private JdbTextArea sentDetailArea;
  private JScrollPane sentDetailScrollPane;
  private JPanel sentDetailPanel;
  private JPanel sentAttachmentPanel;
  private JToolBar sentAttachmentToolBar;
  private JButton sentSaveAsButton;
  private JdbLabel sentAttachmentLabel;
  private JLabel sentDownloadLabel;
  private JScrollPane sentAttachmentScrollPane;
  private JToolBar toolBar;
  private JdbTextField sentMsgSrcField;
  private JLabel sentMsgSrcLabel;
  private JdbTextField sentSentDescField;
  private JLabel sentSentLabel;
  private JdbTextField sentSentTimeField;
  private JLabel sentSentTimeLabel;
  private JdbTextField dialogMsgSrcField;
  private JLabel dialogMsgSrcLabel;
  /**
   * Code tables filled once by applyCodeRecords: booleanCodeDataSet from BOOLEAN, msgSrcDataSet
   * from MSG_SRC and athmTypeDataSet from ATHM_TYPE. The pick-list columns match against their
   * CODE and show their DESCRIPTION for MSG_SRC_DESC, SENT_DESC, READ_MARK_DESC and
   * ATHM_TYPE_DESC.
   */
  private StorageDataSet msgSrcDataSet;
  private StorageDataSet booleanCodeDataSet;
  private JPanel southPanel;
  private JButton dialogistFindButton;
  private JPanel dialogistCodePanel;
  protected JTabbedPane sentFormPane;
  protected JTabbedPane receivedFormPane;
  protected JTabbedPane dialogFormPane;
  private JPanel dialogAttachmentPanel;
  private JPanel receivedAttachmentPanel;
  private JPanel receivedDetailPanel;
  private JPanel dialogDetailPanel;
  private JScrollPane receivedAttachmentScrollPane;
  private JButton clearButton;
  private JButton removeButton;
  private JButton refreshButton;
  private JButton closeButton;
  private JButton dialogSaveAsButton;
  private JToolBar dialogAttachmentToolBar;
  private JdbLabel dialogAttachmentLabel;
  private JLabel dialogDownloadLabel;
  private JScrollPane dialogAttachmentScrollPane;
  private JToolBar receivedAttachmentToolBar;
  private JdbLabel receivedAttachmentLabel;
  private JLabel receivedDownloadLabel;
  private JButton receivedSaveAsButton;
  /**
   * Each attachment data set holds the third record set the server returns for the current message
   * of its tab. Its current row's ATHM_TYPE chooses the preview in updateButtonStates, and its
   * ATTACHMENT column feeds the tab's image label.
   */
  private StorageDataSet receivedAttachmentDataSet;
  private StorageDataSet sentDataSet;
  private StorageDataSet dialogDataSet;
  /**
   * Holds the receivers of the current sent message and backs sentReceiverTable.
   * MessageDataSetNavigationListener refills it on each move in the sent list; a sent-list
   * refresh, or removal that leaves a list empty, empties it.
   */
  private StorageDataSet receivedReceiverDataSet;
  private StorageDataSet sentAttachmentDataSet;
  private StorageDataSet dialogAttachmentDataSet;
  private StorageDataSet athmTypeDataSet;

  /**
   * Creates the actions first, because initComponents hands them to buttons, then builds data sets
   * and widgets, loads each filter panel's saved configuration and packs. No server call is made
   * here: codes, privilege and lists arrive only after the frame is opened.
   */
  public SysMessageHistoryFrame() {
    this.pendingRemovals = new ArrayList<Object[]>();
    this.navigationSuppressed = false;
    this.closeAction = new CloseAction();
    this.refreshAction = new RefreshAction();
    this.removeAction = new RemoveAction();
    this.clearAction = new ClearAction();
    this.linkAction = new LinkAction();
    this.saveAsAthmAction = new SaveAsAthmAction();
    // Initial bounds. The pack at the end sets the size from the preferred sizes of the laid-out
    // content, so only the 0,0 location of these values is kept.
    this.setBounds(0, 0, 600, 575);
    this.initComponents();
    // This must follow initComponents, which creates the panels and data sets and sets the panel
    // names. The key is the class name with slashes plus "#" and the panel name, e.g.
    // "com/jalratro/workbench/message/client/SysMessageHistoryFrame#sentFilterPanel". Renaming
    // a panel changes which saved configuration it loads.
    this.sentFilterPanel.loadConfig(this.sentDataSet, this
        .getClass().getName().replace('.', '/')
        + "#" + this.sentFilterPanel.getName());
    this.receivedFilterPanel.loadConfig(this.receivedDataSet, this
        .getClass().getName().replace('.', '/')
        + "#" + this.receivedFilterPanel.getName());
    this.dialogFilterPanel.loadConfig(this.dialogDataSet, this
        .getClass().getName().replace('.', '/')
        + "#" + this.dialogFilterPanel.getName());
    this.pack();
  }

  /**
   * Runs on the worker thread during the open job, after the codes are fetched.
   * SysUserPaHelper.validate is asked about SYS_MESSAGE_HISTORY_VIEW with Global.UNKNOWN_ID, and
   * its boolean answer becomes hasViewPrivilege; an exception propagates out of the worker job.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder result2 = new VariantHolder();
    this.hasViewPrivilege = SysUserPaHelper.validate(null,
        "SYS_MESSAGE_HISTORY_VIEW", Global.UNKNOWN_ID, result2);
  }

  /**
   * Builds every data set and its columns before any widget, because the bound fields, tables,
   * labels and pick-list descriptors refer to them. It then lays out the toolbar and three tabs,
   * each a filter panel above a split pane (list on top, form pane of basic, detail and attachment
   * tabs below), and finally an empty south panel.
   */
  private void initComponents() {
    this.booleanCodeDataSet = new StorageDataSet();
    this.msgSrcDataSet = new StorageDataSet();
    this.sentAttachmentDataSet = new StorageDataSet();
    this.receivedAttachmentDataSet = new StorageDataSet();
    this.dialogAttachmentDataSet = new StorageDataSet();
    this.athmTypeDataSet = new StorageDataSet();
    this.sentDataSet = new StorageDataSet();
    // Added before any rows arrive, so each cursor move in the sent list, including the first()
    // after a refresh, loads that message's receivers and attachment.
    this.sentDataSet.addNavigationListener(new MessageDataSetNavigationListener());
    // Columns take their definition from DataModel paths. The code refers to them by the part
    // after the dot, as in getString("MODULE") for SYS_MTP.MODULE and
    // setColumnName("MSG_SRC_DESC") for SYS_CODE_DESC.MSG_SRC_DESC.
    Column column = new Column();
    column.setVisible(0);
    column.setModel("SYS_MSG.UNIT_ID");
    Column column2 = new Column();
    column2.setVisible(0);
    column2.setModel("SYS_MSG.MSG_ID");
    Column column3 = new Column();
    column3.setVisible(0);
    column3.setModel("SYS_MSG.MSG_SRC");
    // Lookup column: the pick list finds the msgSrcDataSet row whose CODE equals this row's
    // MSG_SRC and shows its DESCRIPTION. It therefore depends on applyCodeRecords having filled
    // msgSrcDataSet.
    Column column4 = new Column();
    column4.setCalcType(3);
    column4.setPickList(new PickListDescriptor(this.msgSrcDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "MSG_SRC" }, "DESCRIPTION", true));
    column4.setModel("SYS_CODE_DESC.MSG_SRC_DESC");
    Column column5 = new Column();
    column5.setModel("SYS_MSG.TITLE");
    Column column6 = new Column();
    column6.setModel("SYS_MSG.CONTENT");
    Column column7 = new Column();
    column7.setModel("SYS_MSG.DETAIL");
    Column column8 = new Column();
    column8.setVisible(0);
    column8.setModel("SYS_MSG.MTP_ID");
    // MTP_ID, MODULE, METHOD and PARM_STR are hidden but hold the function that LinkAction
    // launches. An empty MODULE means the message has no link, and updateButtonStates then
    // disables the link action.
    Column column9 = new Column();
    column9.setVisible(0);
    column9.setModel("SYS_MTP.MODULE");
    Column column10 = new Column();
    column10.setVisible(0);
    column10.setModel("SYS_MTP.METHOD");
    Column column11 = new Column();
    column11.setVisible(0);
    column11.setModel("SYS_MSG.PARM_STR");
    Column column12 = new Column();
    column12.setVisible(0);
    // SENT is hidden. SENT_DESC below looks up its description in the BOOLEAN code table and is
    // what the sent form shows.
    column12.setModel("SYS_MSG.SENT");
    Column column13 = new Column();
    column13.setCalcType(3);
    column13.setVisible(0);
    column13.setPickList(new PickListDescriptor(this.booleanCodeDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "SENT" }, "DESCRIPTION", true));
    column13.setModel("SYS_CODE_DESC.SENT_DESC");
    Column column14 = new Column();
    column14.setModel("SYS_MSG.SENT_TIME");
    Column column15 = new Column();
    column15.setModel("SYS_MSG.SENT_DATE");
    column15.setVisible(0);
    Column column16 = new Column();
    column16.setModel("SYS_MSG_RCVR.RCVR_ID");
    column16.setVisible(0);
    Column column17 = new Column();
    column17.setModel("RCVR.RCVR_CODE");
    column17.setVisible(0);
    // The sent list shows the visible columns among these. The hidden ones carry keys, codes and
    // link data that the actions, lookups and navigation listener read from the current row.
    this.sentDataSet.setColumns(new Column[] { column, column2, column3,
        column4, column5, column6, column7, column8, column9, column10,
        column11, column12, column13, column14, column15, column16, column17 });
    this.sentDataSet.open();
    // Attachment columns: ATHM_TYPE picks the preview and is shown through ATHM_TYPE_DESC,
    // ATHM_FILE_NAME holds the stored name, and ATTACHMENT holds the value the image label shows.
    Column column18 = new Column();
    column18.setModel("SYS_MSG.ATHM_TYPE");
    column18.setVisible(0);
    Column column19 = new Column();
    column19.setModel("SYS_CODE_DESC.ATHM_TYPE_DESC");
    column19.setPickList(new PickListDescriptor(this.athmTypeDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "ATHM_TYPE" }, "DESCRIPTION", true));
    Column column20 = new Column();
    column20.setModel("SYS_MSG.ATHM_FILE_NAME");
    Column column21 = new Column();
    column21.setVisible(0);
    column21.setModel("SYS_MSG.ATTACHMENT");
    this.sentAttachmentDataSet.setColumns(new Column[] { column18, column19,
        column20, column21 });
    this.sentAttachmentDataSet.open();
    // The received and dialog attachment sets copy this structure, so all three expose the same
    // column names to their labels and to updateButtonStates. The sets created for these two
    // fields at the top of this method are replaced here.
    this.receivedAttachmentDataSet = this.sentAttachmentDataSet
        .cloneDataSetStructure();
    this.receivedAttachmentDataSet.open();
    this.dialogAttachmentDataSet = this.sentAttachmentDataSet
        .cloneDataSetStructure();
    this.dialogAttachmentDataSet.open();
    this.receivedDataSet = new StorageDataSet();
    this.receivedDataSet
        .addNavigationListener(new MessageReceivedDataSetNavigationListener());
    // Unlike the other lists, UNIT_ID here is declared directly rather than from the model: a
    // BIGDECIMAL with scale 0 and precision 6, so whole numbers of up to six digits. It is read
    // with getBigDecimal for the server key, like the modelled UNIT_ID columns.
    Column column22 = new Column();
    column22.setVisible(0);
    column22.setDataType(Variant.BIGDECIMAL);
    column22.setScale(0);
    column22.setPrecision(6);
    column22.setColumnName("UNIT_ID");
    Column column23 = new Column();
    column23.setVisible(0);
    column23.setModel("SYS_MSG.MSG_ID");
    Column column24 = new Column();
    column24.setModel("SYS_MSG.SENT_TIME");
    Column column25 = new Column();
    column25.setModel("SYS_MSG.SENT_DATE");
    column25.setVisible(0);
    Column column26 = new Column();
    column26.setVisible(0);
    column26.setModel("SYS_MSG.MSG_SRC");
    Column column27 = new Column();
    column27.setCalcType(3);
    column27.setPickList(new PickListDescriptor(this.msgSrcDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "MSG_SRC" }, "DESCRIPTION", true));
    column27.setModel("SYS_CODE_DESC.MSG_SRC_DESC");
    Column column28 = new Column();
    column28.setVisible(0);
    column28.setModel("SYS_MSG.SNDR_ID");
    Column column29 = new Column();
    column29.setModel("SNDR.SNDR_CODE");
    Column column30 = new Column();
    column30.setModel("SNDR.SNDR_NAME");
    Column column31 = new Column();
    column31.setModel("SYS_MSG.TITLE");
    Column column32 = new Column();
    column32.setModel("SYS_MSG.CONTENT");
    Column column33 = new Column();
    column33.setModel("SYS_MSG.DETAIL");
    Column column34 = new Column();
    column34.setVisible(0);
    column34.setModel("SYS_MSG.MTP_ID");
    Column column35 = new Column();
    column35.setVisible(0);
    column35.setModel("SYS_MTP.MODULE");
    Column column36 = new Column();
    column36.setVisible(0);
    column36.setModel("SYS_MTP.METHOD");
    Column column37 = new Column();
    column37.setVisible(0);
    column37.setModel("SYS_MSG.PARM_STR");
    this.receivedDataSet.setColumns(new Column[] { column22, column23, column24,
        column25, column26, column27, column28, column29, column30, column31,
        column32, column33, column34, column35, column36, column37 });
    this.receivedDataSet.open();
    // The dialog list carries both sender and receiver columns. RemoveAction compares SNDR_ID with
    // the session's USER_ID to choose the server service, and the form shows both sides of each
    // message.
    this.dialogDataSet = new StorageDataSet();
    this.dialogDataSet
        .addNavigationListener(new MessageDialogDataSetNavigationListener());
    Column column38 = new Column();
    column38.setVisible(0);
    column38.setModel("SYS_MSG.UNIT_ID");
    Column column39 = new Column();
    column39.setVisible(0);
    column39.setModel("SYS_MSG.MSG_ID");
    Column column40 = new Column();
    column40.setModel("SYS_MSG.SENT_TIME");
    Column column41 = new Column();
    column41.setModel("SYS_MSG.SENT_DATE");
    column41.setVisible(0);
    Column column42 = new Column();
    column42.setVisible(0);
    column42.setModel("SYS_MSG.MSG_SRC");
    Column column43 = new Column();
    column43.setCalcType(3);
    column43.setPickList(new PickListDescriptor(this.msgSrcDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "MSG_SRC" }, "DESCRIPTION", true));
    column43.setModel("SYS_CODE_DESC.MSG_SRC_DESC");
    Column column44 = new Column();
    column44.setVisible(0);
    column44.setModel("SYS_MSG.SNDR_ID");
    Column column45 = new Column();
    column45.setModel("SNDR.SNDR_CODE");
    Column column46 = new Column();
    column46.setModel("SNDR.SNDR_NAME");
    Column column47 = new Column();
    column47.setVisible(0);
    column47.setModel("SYS_MSG_RCVR.RCVR_ID");
    Column column48 = new Column();
    column48.setModel("RCVR.RCVR_CODE");
    Column column49 = new Column();
    column49.setModel("RCVR.RCVR_NAME");
    Column column50 = new Column();
    column50.setModel("SYS_MSG.TITLE");
    Column column51 = new Column();
    column51.setModel("SYS_MSG.CONTENT");
    Column column52 = new Column();
    column52.setModel("SYS_MSG.DETAIL");
    Column column53 = new Column();
    column53.setVisible(0);
    column53.setModel("SYS_MSG.MTP_ID");
    Column column54 = new Column();
    column54.setVisible(0);
    column54.setModel("SYS_MTP.MODULE");
    Column column55 = new Column();
    column55.setVisible(0);
    column55.setModel("SYS_MTP.METHOD");
    Column column56 = new Column();
    column56.setVisible(0);
    column56.setModel("SYS_MSG.PARM_STR");
    Column column57 = new Column();
    column57.setVisible(0);
    column57.setModel("SYS_MSG.SENT");
    Column column58 = new Column();
    column58.setCalcType(3);
    column58.setVisible(0);
    column58.setPickList(new PickListDescriptor(this.booleanCodeDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "SENT" }, "DESCRIPTION", true));
    column58.setModel("SYS_CODE_DESC.SENT_DESC");
    // READ_MARK stays hidden; READ_MARK_DESC below shows its description through the BOOLEAN code
    // table.
    Column column59 = new Column();
    column59.setVisible(0);
    column59.setModel("SYS_MSG_RCVR.READ_MARK");
    Column column60 = new Column();
    column60.setCalcType(3);
    column60.setPickList(new PickListDescriptor(this.booleanCodeDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "READ_MARK" }, "DESCRIPTION", true));
    column60.setModel("SYS_CODE_DESC.READ_MARK_DESC");
    this.dialogDataSet.setColumns(new Column[] { column38, column39, column40,
        column41, column42, column43, column44, column45, column46, column47,
        column48, column49, column50, column51, column52, column53, column54,
        column55, column56, column57, column58, column59, column60 });
    this.dialogDataSet.open();
    // Receiver grid columns for the sent tab: code, name and read-mark description show, while the
    // receiver id and raw read mark stay hidden.
    this.receivedReceiverDataSet = new StorageDataSet();
    Column column61 = new Column();
    column61.setVisible(0);
    column61.setModel("SYS_MSG_RCVR.RCVR_ID");
    Column column62 = new Column();
    column62.setModel("RCVR.RCVR_CODE");
    Column column63 = new Column();
    column63.setModel("RCVR.RCVR_NAME");
    Column column64 = new Column();
    column64.setVisible(0);
    column64.setModel("SYS_MSG_RCVR.READ_MARK");
    Column column65 = new Column();
    column65.setCalcType(3);
    column65.setVisible(1);
    column65.setPickList(new PickListDescriptor(this.booleanCodeDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "READ_MARK" }, "DESCRIPTION", true));
    column65.setModel("SYS_CODE_DESC.READ_MARK_DESC");
    this.receivedReceiverDataSet.setColumns(new Column[] { column61, column62,
        column63, column64, column65 });
    this.receivedReceiverDataSet.open();
    this.getContentPane().setLayout(new BorderLayout());
    // Closing is left entirely to internalFrameClosing, which interrupts the worker before
    // disposing.
    this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    // ThisInternalFrameListener starts the loading job when the frame opens. On closing it
    // interrupts the worker and disposes the frame, which the close action also triggers.
    this
        .addInternalFrameListener(new ThisInternalFrameListener());
    this.setResizable(true);
    this.setIconifiable(true);
    this.setMaximizable(true);
    this.setClosable(true);
    // The title is the HISTORY_OF caption with the SYS_MSG caption as its one argument; the worker
    // is given this title on open.
    this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
        "HISTORY_OF"), new Object[] { DataModel.getDefault().getCaption(
        "SYS_MSG") }));
    this.toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    this.getContentPane().add((Component) this.toolBar, "North");
    this.closeButton = new JButton();
    this.closeButton.setAction(this.closeAction);
    // Text is cleared so the button shows only the action's icon; the caption stays available as
    // the ShortDescription tooltip.
    this.closeButton.setText("");
    this.toolBar.add(this.closeButton);
    this.toolBar.addSeparator();
    this.refreshButton = new JButton();
    this.refreshButton.setAction(this.refreshAction);
    this.refreshButton.setText("");
    this.toolBar.add(this.refreshButton);
    this.toolBar.addSeparator();
    this.removeButton = new JButton();
    this.removeButton.setAction(this.removeAction);
    this.removeButton.setText("");
    this.toolBar.add(this.removeButton);
    this.clearButton = new JButton();
    this.clearButton.setAction(this.clearAction);
    this.clearButton.setText("");
    this.toolBar.add(this.clearButton);
    this.toolBar.addSeparator();
    this.linkButton = new JButton();
    this.linkButton.setAction(this.linkAction);
    this.linkButton.setText("");
    this.toolBar.add(this.linkButton);
    this.mainTabPane = new JTabbedPane();
    // Every action works on whichever tab is selected, so a tab switch must re-run
    // updateButtonStates to match the actions to the new tab's list.
    this.mainTabPane.addChangeListener(new TabbedPaneChangeListener());
    this.getContentPane().add(this.mainTabPane);
    this.sentTabPanel = new JPanel();
    this.mainTabPane.addTab(DataModel.getDefault().getCaption("SENT"), null,
        this.sentTabPanel, null);
    this.sentTabPanel.setLayout(new BorderLayout());
    this.sentFilterPanel = new DataSetFilterPanel();
    // This name forms the tail of the configuration key the constructor builds, so it must stay
    // distinct among the three filter panels.
    this.sentFilterPanel.setName("sentFilterPanel");
    this.sentFilterPanel.setBorder(new TitledBorder(null, DataModel
        .getDefault().getCaption("FILTER_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    this.sentTabPanel.add((Component) this.sentFilterPanel, "North");
    this.sentSplitPane = new JSplitPane();
    this.sentSplitPane.setOneTouchExpandable(true);
    this.sentSplitPane.setResizeWeight(0.5);
    this.sentSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
    this.sentTabPanel.add((Component) this.sentSplitPane);
    this.sentFormPane = new JTabbedPane();
    this.sentSplitPane.setRightComponent(this.sentFormPane);
    this.sentBasicPanel = new JPanel();
    this.sentFormPane.addTab(DataModel.getDefault()
        .getCaption("BASIC_INFO"), null, this.sentBasicPanel, null);
    final GridBagLayout gridBagLayout = new GridBagLayout();
    // Rows 0, 2, 4, 6 and 8 are 5-pixel spacers, as are columns 0, 3, 6 and 9 in the array below.
    // The widgets therefore sit in rows 1, 3, 5 and 7, as label-field pairs in columns 1-2, 4-5
    // and 7-8.
    int[] v = { 5, 0, 5, 0, 5, 0, 5, 0, 5 };
    gridBagLayout.rowHeights = v;
    v = new int[10];
    v[6] = (v[3] = (v[0] = 5));
    v[9] = 5;
    gridBagLayout.columnWidths = v;
    this.sentBasicPanel.setLayout(gridBagLayout);
    this.sentSentTimeLabel = new JLabel();
    this.sentSentTimeLabel.setText(DataModel.getDefault().getLabel(
        "SYS_MSG.SENT_TIME"));
    this.sentBasicPanel.add((Component) this.sentSentTimeLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.sentSentTimeField = new JdbTextField();
    this.sentSentTimeField.setEditable(false);
    this.sentSentTimeField.setDataSet(this.sentDataSet);
    this.sentSentTimeField.setColumnName("SENT_TIME");
    this.sentBasicPanel.add((Component) this.sentSentTimeField, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.sentMsgSrcLabel = new JLabel();
    this.sentMsgSrcLabel.setText(DataModel.getDefault().getLabel(
        "SYS_MSG.MSG_SRC"));
    this.sentBasicPanel.add((Component) this.sentMsgSrcLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.sentMsgSrcField = new JdbTextField();
    this.sentMsgSrcField.setDataSet(this.sentDataSet);
    this.sentMsgSrcField.setColumnName("MSG_SRC_DESC");
    this.sentMsgSrcField.setEditable(false);
    this.sentBasicPanel.add((Component) this.sentMsgSrcField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.sentSentLabel = new JLabel();
    this.sentSentLabel.setText(DataModel.getDefault().getLabel("SYS_MSG.SENT"));
    this.sentBasicPanel.add((Component) this.sentSentLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.sentSentDescField = new JdbTextField();
    this.sentSentDescField.setDataSet(this.sentDataSet);
    this.sentSentDescField.setEditable(false);
    this.sentSentDescField.setColumnName("SENT_DESC");
    this.sentBasicPanel.add((Component) this.sentSentDescField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.sentReceiverLabel = new JLabel();
    this.sentReceiverLabel.setText(DataModel.getDefault().getLabel(
        "SYS_MSG_RCVR"));
    this.sentBasicPanel.add((Component) this.sentReceiverLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.sentReceiverScrollPane = new TableScrollPane();
    // Spans seven columns, 2 through 8, and takes the extra height (weighty 1.0), so the receiver
    // grid grows with the form.
    this.sentBasicPanel.add((Component) this.sentReceiverScrollPane, new GridBagConstraints(2, 3, 7, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    this.sentReceiverTable = new JdbTable();
    this.sentReceiverTable.setName("sentReceiverTable");
    this.sentReceiverTable.setEditable(false);
    this.sentReceiverTable.setDataSet(this.receivedReceiverDataSet);
    // Sized in row heights, 35 wide by 5 high; for example, 560 by 80 pixels when a row is 16
    // pixels high.
    this.sentReceiverScrollPane.setPreferredSize(new Dimension(
        this.sentReceiverTable.getRowHeight() * 35, this.sentReceiverTable
            .getRowHeight() * 5));
    this.sentReceiverScrollPane
        .setViewportView((Component) this.sentReceiverTable);
    this.sentTitleLabel = new JLabel();
    this.sentTitleLabel.setText(DataModel.getDefault().getLabel("SYS_MSG.TITLE"));
    this.sentBasicPanel.add((Component) this.sentTitleLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.sentTitleField = new JdbTextField();
    this.sentTitleField.setEditable(false);
    this.sentTitleField.setDataSet(this.sentDataSet);
    this.sentTitleField.setColumnName("TITLE");
    this.sentBasicPanel.add((Component) this.sentTitleField, new GridBagConstraints(2, 5, 7, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.sentContentLabel = new JLabel();
    this.sentContentLabel.setText(DataModel.getDefault().getLabel("CONTENT"));
    this.sentBasicPanel.add((Component) this.sentContentLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.sentContentScrollPane = new JScrollPane();
    this.sentBasicPanel.add((Component) this.sentContentScrollPane, new GridBagConstraints(2, 7, 7, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    // contentArea is bound to the sent list here and reassigned to the received content area
    // further down. Each widget stays bound to its own data set.
    this.contentArea = new JdbTextArea();
    this.contentArea.setEditable(false);
    this.contentArea.setDataSet(this.sentDataSet);
    this.contentArea.setColumnName("CONTENT");
    this.contentArea.setRows(4);
    this.sentContentScrollPane.setViewportView((Component) this.contentArea);
    this.sentDetailPanel = new JPanel();
    this.sentDetailPanel.setLayout(new BorderLayout());
    this.sentFormPane.addTab(DataModel.getDefault()
        .getCaption("DETAIL_INFO"), null, this.sentDetailPanel,
        null);
    this.sentDetailScrollPane = new JScrollPane();
    this.sentDetailPanel.add((Component) this.sentDetailScrollPane);
    this.sentDetailArea = new JdbTextArea();
    this.sentDetailArea.setEditable(false);
    this.sentDetailArea.setColumnName("DETAIL");
    this.sentDetailArea.setDataSet(this.sentDataSet);
    this.sentDetailArea.setRows(3);
    this.sentDetailScrollPane.setViewportView((Component) this.sentDetailArea);
    this.sentAttachmentPanel = new JPanel();
    this.sentAttachmentPanel.setLayout(new BorderLayout());
    this.sentFormPane.addTab(DataModel.getDefault().getCaption(
        "SYS_MSG.ATTACHMENT"), null, this.sentAttachmentPanel,
        null);
    this.sentAttachmentToolBar = new JToolBar(MessageFormat.format(
        DataModel.getDefault().getCaption("TOOL_BAR_OF"), new Object[] { DataModel
            .getDefault().getCaption("SYS_MSG.ATTACHMENT") }));
    this.sentAttachmentPanel.add((Component) this.sentAttachmentToolBar,
        "North");
    (this.sentSaveAsButton = new JButton())
        .setAction(this.saveAsAthmAction);
    this.sentSaveAsButton.setText("");
    this.sentAttachmentToolBar.add(this.sentSaveAsButton);
    (this.sentAttachmentLabel = new JdbLabel())
        .setHorizontalAlignment(SwingConstants.CENTER);
    this.sentAttachmentLabel.setVerticalAlignment(SwingConstants.CENTER);
    // This label follows sentAttachmentDataSet's current row and shows its ATTACHMENT value as an
    // icon. updateButtonStates decides whether it or sentDownloadLabel fills the scroll pane.
    this.sentAttachmentLabel.setDataSet(this.sentAttachmentDataSet);
    this.sentAttachmentLabel.setColumnNameIcon("ATTACHMENT");
    (this.sentDownloadLabel = new JLabel())
        .setHorizontalAlignment(SwingConstants.CENTER);
    this.sentDownloadLabel.setVerticalAlignment(SwingConstants.CENTER);
    // Shown in place of a preview when ATHM_TYPE is FILE. It is loaded from the class path under
    // com/jalratro/workbench/resources/images.
    this.sentDownloadLabel.setIcon(new ImageIcon(this.getClass()
        .getClassLoader().getResource(
            "com/jalratro/workbench/" + "resources/images/download.png")));
    this.sentAttachmentScrollPane = new JScrollPane();
    // Starts with the image label; updateButtonStates later swaps in the download label or no
    // view, according to ATHM_TYPE.
    this.sentAttachmentScrollPane.setViewportView(this.sentAttachmentLabel);
    this.sentAttachmentPanel.add(this.sentAttachmentScrollPane);
    this.sentListPanel = new JPanel();
    this.sentListPanel.setBorder(new TitledBorder(null, DataModel
        .getDefault().getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    this.sentListPanel.setLayout(new BorderLayout());
    this.sentSplitPane.setLeftComponent(this.sentListPanel);
    this.sentListScrollPane = new TableScrollPane();
    this.sentListPanel.add((Component) this.sentListScrollPane);
    this.sentListTable = new JdbTable();
    this.sentListTable.setName("sentListTable");
    this.sentListTable.setDataSet(this.sentDataSet);
    this.sentListTable.setEditable(false);
    // Same 35-by-5 row-height sizing as the receiver grid.
    this.sentListScrollPane.setPreferredSize(new Dimension(this.sentListTable
        .getRowHeight() * 35, this.sentListTable.getRowHeight() * 5));
    this.sentListScrollPane.setViewportView((Component) this.sentListTable);
    this.receivedTabPanel = new JPanel();
    this.mainTabPane.addTab(DataModel.getDefault().getCaption(
        "RECEIVED"), null, this.receivedTabPanel, null);
    this.receivedTabPanel.setLayout(new BorderLayout());
    (this.receivedFilterPanel = new DataSetFilterPanel())
        .setName("receivedFilterPanel");
    this.receivedFilterPanel.setBorder(new TitledBorder(null, DataModel
        .getDefault().getCaption("FILTER_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
        null));
    this.receivedTabPanel.add((Component) this.receivedFilterPanel, "North");
    this.receivedSplitPane = new JSplitPane();
    this.receivedSplitPane.setOneTouchExpandable(true);
    this.receivedSplitPane.setResizeWeight(0.5);
    this.receivedSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
    this.receivedTabPanel.add((Component) this.receivedSplitPane);
    this.receivedFormPane = new JTabbedPane();
    this.receivedSplitPane
        .setRightComponent(this.receivedFormPane);
    this.receivedBasicPanel = new JPanel();
    this.receivedFormPane.addTab(DataModel.getDefault()
        .getCaption("BASIC_INFO"), null, this.receivedBasicPanel, null);
    final GridBagLayout gridBagLayout2 = new GridBagLayout();
    // Content rows are 1, 3 and 5 between 5-pixel spacer rows. Of the 13 columns, 0, 3, 6, 9 and
    // 12 are spacers, leaving label-field pairs at 1-2, 4-5, 7-8 and 10-11; title and content span
    // 10 columns, 2 through 11.
    int[] v2 = { 5, 0, 5, 0, 5, 0, 5 };
    gridBagLayout2.rowHeights = v2;
    v2 = new int[13];
    v2[9] = (v2[6] = (v2[3] = (v2[0] = 5)));
    v2[12] = 5;
    gridBagLayout2.columnWidths = v2;
    this.receivedBasicPanel.setLayout(gridBagLayout2);
    this.receivedSentTimeLabel = new JLabel();
    this.receivedSentTimeLabel.setText(DataModel.getDefault().getLabel(
        "SYS_MSG.SENT_TIME"));
    this.receivedBasicPanel.add((Component) this.receivedSentTimeLabel, new GridBagConstraints(10, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.receivedSentTimeField = new JdbTextField();
    this.receivedSentTimeField.setEditable(false);
    this.receivedSentTimeField.setDataSet(this.receivedDataSet);
    this.receivedSentTimeField.setColumnName("SENT_TIME");
    this.receivedBasicPanel.add((Component) this.receivedSentTimeField, new GridBagConstraints(11, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.receivedMsgSrcLabel = new JLabel();
    this.receivedMsgSrcLabel.setText(DataModel.getDefault().getLabel(
        "SYS_MSG.MSG_SRC"));
    this.receivedBasicPanel.add((Component) this.receivedMsgSrcLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.receivedMsgSrcField = new JdbTextField();
    this.receivedMsgSrcField.setDataSet(this.receivedDataSet);
    this.receivedMsgSrcField.setEditable(false);
    this.receivedMsgSrcField.setColumnName("MSG_SRC_DESC");
    this.receivedBasicPanel.add((Component) this.receivedMsgSrcField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.receivedSndrCodeLabel = new JLabel();
    this.receivedSndrCodeLabel.setText(DataModel.getDefault().getLabel(
        "SNDR.SNDR_CODE"));
    this.receivedBasicPanel.add((Component) this.receivedSndrCodeLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.receivedSndrCodeField = new JdbTextField();
    this.receivedSndrCodeField.setEditable(false);
    this.receivedSndrCodeField.setColumnName("SNDR_CODE");
    this.receivedSndrCodeField
        .setDataSet(this.receivedDataSet);
    this.receivedBasicPanel.add((Component) this.receivedSndrCodeField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.receivedSndrNameLabel = new JLabel();
    this.receivedSndrNameLabel.setText(DataModel.getDefault().getLabel(
        "SNDR.SNDR_NAME"));
    this.receivedBasicPanel.add((Component) this.receivedSndrNameLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.receivedSndrNameField = new JdbTextField();
    this.receivedSndrNameField.setEditable(false);
    this.receivedSndrNameField.setColumnName("SNDR_NAME");
    this.receivedSndrNameField
        .setDataSet(this.receivedDataSet);
    this.receivedBasicPanel.add((Component) this.receivedSndrNameField, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.receivedTitleLabel = new JLabel();
    this.receivedTitleLabel.setText(DataModel.getDefault().getLabel(
        "SYS_MSG.TITLE"));
    this.receivedBasicPanel.add((Component) this.receivedTitleLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.receivedTitleField = new JdbTextField();
    this.receivedTitleField.setEditable(false);
    this.receivedTitleField.setDataSet(this.receivedDataSet);
    this.receivedTitleField.setColumnName("TITLE");
    this.receivedBasicPanel.add((Component) this.receivedTitleField, new GridBagConstraints(2, 3, 10, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.receivedContentLabel = new JLabel();
    this.receivedContentLabel.setText(DataModel.getDefault().getLabel(
        "CONTENT"));
    this.receivedBasicPanel.add((Component) this.receivedContentLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.receivedContentScrollPane = new JScrollPane();
    this.receivedBasicPanel.add((Component) this.receivedContentScrollPane, new GridBagConstraints(2, 5, 10, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    // From here on contentArea refers to the received content area; the sent one created above
    // remains in its scroll pane, bound to sentDataSet.
    this.contentArea = new JdbTextArea();
    this.contentArea.setEditable(false);
    this.contentArea.setColumnName("CONTENT");
    this.contentArea.setDataSet(this.receivedDataSet);
    this.contentArea.setRows(2);
    this.receivedContentScrollPane.setViewportView(this.contentArea);
    this.receivedDetailPanel = new JPanel();
    this.receivedDetailPanel.setLayout(new BorderLayout());
    this.receivedFormPane.addTab(DataModel.getDefault().getCaption(
        "DETAIL_INFO"), null, this.receivedDetailPanel, null);
    this.receivedDetailScrollPane = new JScrollPane();
    this.receivedDetailPanel.add(this.receivedDetailScrollPane);
    this.receivedDetailArea = new JdbTextArea();
    this.receivedDetailArea.setEditable(false);
    this.receivedDetailArea.setColumnName("DETAIL");
    this.receivedDetailArea.setDataSet(this.receivedDataSet);
    this.receivedDetailArea.setRows(3);
    this.receivedDetailScrollPane.setViewportView(this.receivedDetailArea);
    this.receivedAttachmentPanel = new JPanel();
    this.receivedAttachmentPanel.setLayout(new BorderLayout());
    this.receivedFormPane.addTab(DataModel.getDefault().getCaption(
        "SYS_MSG.ATTACHMENT"), null, this.receivedAttachmentPanel,
        null);
    this.receivedAttachmentToolBar = new JToolBar(MessageFormat.format(
        DataModel.getDefault().getCaption("TOOL_BAR_OF"), new Object[] { DataModel
            .getDefault().getCaption("SYS_MSG.ATTACHMENT") }));
    this.receivedAttachmentPanel.add((Component) this.receivedAttachmentToolBar,
        "North");
    (this.receivedSaveAsButton = new JButton())
        .setAction(this.saveAsAthmAction);
    this.receivedSaveAsButton.setText("");
    this.receivedAttachmentToolBar.add(this.receivedSaveAsButton);
    (this.receivedAttachmentLabel = new JdbLabel())
        .setHorizontalAlignment(SwingConstants.CENTER);
    this.receivedAttachmentLabel.setVerticalAlignment(SwingConstants.CENTER);
    this.receivedAttachmentLabel.setDataSet(this.receivedAttachmentDataSet);
    this.receivedAttachmentLabel.setColumnNameIcon("ATTACHMENT");
    (this.receivedDownloadLabel = new JLabel())
        .setHorizontalAlignment(SwingConstants.CENTER);
    this.receivedDownloadLabel.setVerticalAlignment(SwingConstants.CENTER);
    this.receivedDownloadLabel.setIcon(new ImageIcon(this.getClass()
        .getClassLoader().getResource(
            "com/jalratro/workbench/" + "resources/images/download.png")));
    this.receivedAttachmentScrollPane = new JScrollPane();
    this.receivedAttachmentScrollPane
        .setViewportView(this.receivedAttachmentLabel);
    this.receivedAttachmentPanel.add(this.receivedAttachmentScrollPane);
    this.receivedListPanel = new JPanel();
    this.receivedListPanel.setBorder(new TitledBorder(null, DataModel
        .getDefault().getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    this.receivedListPanel.setLayout(new BorderLayout());
    this.receivedSplitPane.setLeftComponent(this.receivedListPanel);
    this.receivedListScrollPane = new TableScrollPane();
    this.receivedListPanel
        .add((Component) this.receivedListScrollPane);
    this.receivedListTable = new JdbTable();
    this.receivedListTable.setName("receivedListTable");
    this.receivedListTable.setDataSet(this.receivedDataSet);
    // Unlike the other two tabs, the 35-by-5 row-height size is set on the list panel rather than
    // on its scroll pane.
    this.receivedListPanel.setPreferredSize(new Dimension(this.receivedListTable
        .getRowHeight() * 35, this.receivedListTable.getRowHeight() * 5));
    this.receivedListTable.setEditable(false);
    this.receivedListScrollPane
        .setViewportView((Component) this.receivedListTable);
    this.dialogTabPanel = new JPanel();
    this.mainTabPane.addTab(DataModel.getDefault().getCaption(
        "DIALOG"), null, this.dialogTabPanel, null);
    this.dialogTabPanel.setLayout(new BorderLayout());
    this.dialogFilterBarPanel = new JPanel();
    this.dialogTabPanel.add((Component) this.dialogFilterBarPanel, "North");
    this.dialogFilterBarPanel.setLayout(new BorderLayout());
    (this.filterModePanel = new JPanel()).setBorder(new TitledBorder(null,
        DataModel.getDefault().getCaption("FILTER_MODE"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
        null));
    this.dialogFilterBarPanel.add((Component) this.filterModePanel, "West");
    final GridBagLayout gridBagLayout3 = new GridBagLayout();
    // Columns 0 and 3 are 5-pixel margins around the code label and field. Row 1 is a 5-pixel row
    // with weight 1.0, so it takes any extra height and keeps row 0 at the top of the filter-mode
    // box.
    final int[] array = new int[4];
    array[3] = (array[0] = 5);
    gridBagLayout3.columnWidths = array;
    final int[] array2 = new int[2];
    array2[1] = 5;
    gridBagLayout3.rowHeights = array2;
    gridBagLayout3.rowWeights = new double[] { 0.0, 1.0 };
    this.filterModePanel.setLayout(gridBagLayout3);
    this.dialogistCodeLabel = new JLabel();
    this.filterModePanel.add((Component) this.dialogistCodeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.dialogistCodeLabel.setText(DataModel.getDefault().getLabel(
        "DIALOGIST.DIALOGIST_CODE"));
    this.filterModePanel.add((Component) (this.dialogistCodePanel = new JPanel()), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.dialogistCodePanel.setLayout(new BorderLayout());
    this.dialogistCodePanel.add((Component) (this.dialogistCodeField = new JTextField()));
    // The field's text is the only input to the dialog list besides the filter. RefreshAction
    // trims it and refuses to run while it is blank.
    this.dialogistCodeField.setColumns(8);
    this.dialogistCodeField
        .setDocument(new DBPlainDocument(CharacterCase.upperCase, 10));
    (this.dialogistFindButton = new JButton()).addActionListener(new DialogDialogistCodeButtonActionListener());
    this.dialogistFindButton.setMargin(new Insets(0, 0, 0, 0));
    this.dialogistFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    this.dialogistFindButton.setText("");
    // "After" is BorderLayout.AFTER_LINE_ENDS, so the button sits at the end of the line, after
    // the text field.
    this.dialogistCodePanel.add(this.dialogistFindButton, "After");
    (this.dialogFilterPanel = new DataSetFilterPanel())
        .setName("dialogFilterPanel");
    this.dialogFilterPanel.setBorder(new TitledBorder(null, DataModel
        .getDefault().getCaption("FILTER_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
        null));
    this.dialogFilterBarPanel.add((Component) this.dialogFilterPanel, "Center");
    this.dialogSplitPane = new JSplitPane();
    this.dialogSplitPane.setOneTouchExpandable(true);
    this.dialogSplitPane.setResizeWeight(0.5);
    this.dialogSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
    this.dialogTabPanel.add((Component) this.dialogSplitPane);
    this.dialogFormPane = new JTabbedPane();
    this.dialogSplitPane.setRightComponent(this.dialogFormPane);
    this.dialogBasicPanel = new JPanel();
    this.dialogFormPane.addTab(DataModel.getDefault()
        .getCaption("BASIC_INFO"), null, this.dialogBasicPanel, null);
    final GridBagLayout gridBagLayout4 = new GridBagLayout();
    // Content rows are 1, 3, 5 and 7 between spacer rows, with columns as on the received form.
    // Sender and receiver code-name pairs sit side by side in row 3, and sent time spans columns 8
    // through 11 in row 1.
    final int[] array3 = { 5, 0, 5, 0, 5, 0, 5, 0, 5 };
    gridBagLayout4.rowHeights = array3;
    final int[] array4 = new int[13];
    array4[9] = (array4[6] = (array4[3] = (array4[0] = 5)));
    array4[12] = 5;
    gridBagLayout4.columnWidths = array4;
    this.dialogBasicPanel.setLayout(gridBagLayout4);
    this.dialogSentTimeLabel = new JLabel();
    this.dialogBasicPanel.add((Component) this.dialogSentTimeLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.dialogSentTimeLabel.setText(DataModel.getDefault().getLabel("SYS_MSG.SENT_TIME"));
    this.dialogSentTimeField = new JdbTextField();
    this.dialogSentTimeField.setEditable(false);
    this.dialogBasicPanel.add(this.dialogSentTimeField, new GridBagConstraints(8, 1, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.dialogSentTimeField.setDataSet(this.dialogDataSet);
    this.dialogSentTimeField.setColumnName("SENT_TIME");
    this.dialogMsgSrcLabel = new JLabel();
    this.dialogMsgSrcLabel.setText(DataModel.getDefault().getLabel("SYS_MSG.MSG_SRC"));
    this.dialogBasicPanel.add((Component) this.dialogMsgSrcLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.dialogMsgSrcField = new JdbTextField();
    this.dialogMsgSrcField.setDataSet(this.dialogDataSet);
    this.dialogMsgSrcField.setColumnName("MSG_SRC_DESC");
    this.dialogMsgSrcField.setEditable(false);
    this.dialogBasicPanel.add((Component) this.dialogMsgSrcField, new GridBagConstraints(2, 1, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.dialogSndrCodeLabel = new JLabel();
    this.dialogSndrCodeLabel.setText(DataModel.getDefault().getLabel("SNDR.SNDR_CODE"));
    this.dialogBasicPanel.add((Component) this.dialogSndrCodeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.dialogSndrCodeField = new JdbTextField();
    this.dialogSndrCodeField.setEditable(false);
    this.dialogBasicPanel.add((Component) this.dialogSndrCodeField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.dialogSndrCodeField.setDataSet(this.dialogDataSet);
    this.dialogSndrCodeField.setColumnName("SNDR_CODE");
    this.dialogSndrNameLabel = new JLabel();
    this.dialogSndrNameLabel.setText(DataModel.getDefault().getLabel("SNDR.SNDR_NAME"));
    this.dialogBasicPanel.add((Component) this.dialogSndrNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.dialogSndrNameField = new JdbTextField();
    this.dialogSndrNameField.setEditable(false);
    this.dialogBasicPanel.add((Component) this.dialogSndrNameField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.dialogSndrNameField.setDataSet(this.dialogDataSet);
    this.dialogSndrNameField.setColumnName("SNDR_NAME");
    this.dialogRcvrCodeLabel = new JLabel();
    this.dialogRcvrCodeLabel.setText(DataModel.getDefault().getLabel("RCVR.RCVR_CODE"));
    this.dialogBasicPanel.add((Component) this.dialogRcvrCodeLabel, new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.dialogRcvrCodeField = new JdbTextField();
    this.dialogRcvrCodeField.setEditable(false);
    this.dialogBasicPanel.add((Component) this.dialogRcvrCodeField, new GridBagConstraints(8, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.dialogRcvrCodeField.setDataSet(this.dialogDataSet);
    this.dialogRcvrCodeField.setColumnName("RCVR_CODE");
    this.dialogRcvrNameLabel = new JLabel();
    this.dialogRcvrNameLabel.setText(DataModel.getDefault().getLabel("RCVR.RCVR_NAME"));
    this.dialogBasicPanel.add((Component) this.dialogRcvrNameLabel, new GridBagConstraints(10, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.dialogRcvrNameField = new JdbTextField();
    this.dialogRcvrNameField.setEditable(false);
    this.dialogBasicPanel.add((Component) this.dialogRcvrNameField, new GridBagConstraints(11, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.dialogRcvrNameField.setDataSet(this.dialogDataSet);
    this.dialogRcvrNameField.setColumnName("RCVR_NAME");
    this.dialogTitleLabel = new JLabel();
    this.dialogBasicPanel.add((Component) this.dialogTitleLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.dialogTitleLabel.setText(DataModel.getDefault().getLabel("SYS_MSG.TITLE"));
    this.dialogTitleField = new JdbTextField();
    this.dialogTitleField.setEditable(false);
    this.dialogBasicPanel.add((Component) this.dialogTitleField, new GridBagConstraints(2, 5, 10, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.dialogTitleField.setDataSet(this.dialogDataSet);
    this.dialogTitleField.setColumnName("TITLE");
    this.dialogContentLabel = new JLabel();
    this.dialogContentLabel.setText(DataModel.getDefault().getLabel("CONTENT"));
    this.dialogBasicPanel.add((Component) this.dialogContentLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.dialogContentScrollPane = new JScrollPane();
    this.dialogBasicPanel.add((Component) this.dialogContentScrollPane, new GridBagConstraints(2, 7, 10, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    this.dialogContentArea = new JdbTextArea();
    this.dialogContentArea.setEditable(false);
    this.dialogContentArea.setRows(2);
    this.dialogContentScrollPane.setViewportView(this.dialogContentArea);
    this.dialogContentArea.setDataSet(this.dialogDataSet);
    this.dialogContentArea.setColumnName("CONTENT");
    this.dialogDetailPanel = new JPanel();
    this.dialogDetailPanel.setLayout(new BorderLayout());
    this.dialogFormPane.addTab(DataModel.getDefault().getCaption("DETAIL_INFO"), null, this.dialogDetailPanel, null);
    this.dialogDetailScrollPane = new JScrollPane();
    this.dialogDetailPanel.add(this.dialogDetailScrollPane);
    this.dialogDetailArea = new JdbTextArea();
    this.dialogDetailArea.setRows(3);
    this.dialogDetailArea.setEditable(false);
    this.dialogDetailScrollPane.setViewportView(this.dialogDetailArea);
    this.dialogDetailArea.setDataSet(this.dialogDataSet);
    this.dialogDetailArea.setColumnName("DETAIL");
    this.dialogAttachmentPanel = new JPanel();
    this.dialogAttachmentPanel.setLayout(new BorderLayout());
    this.dialogFormPane.addTab(DataModel.getDefault().getCaption(
        "SYS_MSG.ATTACHMENT"), null, this.dialogAttachmentPanel, null);
    this.dialogAttachmentToolBar = new JToolBar(MessageFormat.format(
        DataModel.getDefault().getCaption("TOOL_BAR_OF"), new Object[] { DataModel
            .getDefault().getCaption("SYS_MSG.ATTACHMENT") }));
    this.dialogAttachmentPanel.add((Component) this.dialogAttachmentToolBar,
        "North");
    this.dialogAttachmentToolBar.add(this.dialogSaveAsButton = new JButton());
    this.dialogSaveAsButton.setAction(this.saveAsAthmAction);
    this.dialogSaveAsButton.setText("");
    (this.dialogAttachmentLabel = new JdbLabel())
        .setHorizontalAlignment(SwingConstants.CENTER);
    this.dialogAttachmentLabel.setVerticalAlignment(SwingConstants.CENTER);
    this.dialogAttachmentLabel.setDataSet(this.dialogAttachmentDataSet);
    this.dialogAttachmentLabel.setColumnNameIcon("ATTACHMENT");
    (this.dialogDownloadLabel = new JLabel())
        .setHorizontalAlignment(SwingConstants.CENTER);
    this.dialogDownloadLabel.setVerticalAlignment(SwingConstants.CENTER);
    this.dialogDownloadLabel.setIcon(new ImageIcon(this.getClass()
        .getClassLoader().getResource(
            "com/jalratro/workbench/" + "resources/images/download.png")));
    this.dialogAttachmentScrollPane = new JScrollPane();
    this.dialogAttachmentScrollPane
        .setViewportView(this.dialogAttachmentLabel);
    this.dialogAttachmentPanel.add(this.dialogAttachmentScrollPane);
    this.dialogListPanel = new JPanel();
    this.dialogListPanel.setBorder(new TitledBorder(null, DataModel
        .getDefault().getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    this.dialogListPanel.setLayout(new BorderLayout());
    this.dialogSplitPane.setLeftComponent(this.dialogListPanel);
    this.dialogListScrollPane = new TableScrollPane();
    this.dialogListPanel.add(this.dialogListScrollPane);
    this.dialogListTable = new JdbTable();
    this.dialogListTable.setName("dialogListTable");
    this.dialogListTable.setDataSet(this.dialogDataSet);
    this.dialogListTable.setEditable(false);
    this.dialogListScrollPane.setPreferredSize(new Dimension(this.dialogListTable
        .getRowHeight() * 35, this.dialogListTable.getRowHeight() * 5));
    this.dialogListScrollPane.setViewportView(this.dialogListTable);
    // Empty south panel that internalFrameOpened hands to the worker's attachDesktop.
    this.getContentPane().add(this.southPanel = new JPanel(), "South");
    this.southPanel.setLayout(new BorderLayout());
  }

  /**
   * Runs in the open hook on the array fetchCodeRecords returned. Index 0 is BOOLEAN, 1 is MSG_SRC
   * and 2 is ATHM_TYPE, and this order must match that method. A failed load throws, and the hook
   * shows the error and closes the frame.
   */
  private void applyCodeRecords(final Object result) throws Exception {
    final RecordSet[] array = (RecordSet[]) result;
    DataSetHelper.loadFromRecordSet(this.booleanCodeDataSet, array[0]);
    DataSetHelper.loadFromRecordSet(this.msgSrcDataSet, array[1]);
    DataSetHelper.loadFromRecordSet(this.athmTypeDataSet, array[2]);
  }

  /**
   * Runs on the worker thread. The three record sets are returned unchanged and reach
   * applyCodeRecords as the hook argument, after checkPrivileges has also run.
   */
  private Object fetchCodeRecords() throws Exception {
    final RecordSet[] array = new RecordSet[3];
    array[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    array[1] = SysCodeHelper.getRecordSet("MSG_SRC");
    array[2] = SysCodeHelper.getRecordSet("ATHM_TYPE");
    return array;
  }

  /**
   * Sets the remove, clear and link actions and the attachment preview for the selected tab, only
   * when that tab's list has rows. With an empty list all three actions end disabled, and the
   * preview and save-as state are left as they were.
   */
  private void updateButtonStates() {
    boolean b = false;
    boolean b2 = false;
    DataSet set = null;
    JScrollPane viewportView = null;
    JdbLabel component = null;
    JLabel jLabel = null;
    // Example: the sent tab is selected with three rows, and MODULE is empty on the current row.
    // Remove and clear end enabled, link ends disabled, and the sent attachment set drives the
    // preview.
    if (this.mainTabPane.getSelectedComponent() == this.sentTabPanel && this.sentDataSet.getRowCount() > 0) {
      b = true;
      b2 = (this.sentDataSet.getString("MODULE").length() > 0);
      set = this.sentAttachmentDataSet;
      viewportView = this.sentAttachmentScrollPane;
      component = this.sentAttachmentLabel;
      jLabel = this.sentDownloadLabel;
    }
    else if (this.mainTabPane.getSelectedComponent() == this.receivedTabPanel && this.receivedDataSet.getRowCount() > 0) {
      b = true;
      b2 = (this.receivedDataSet.getString("MODULE").length() > 0);
      set = this.receivedAttachmentDataSet;
      viewportView = this.receivedAttachmentScrollPane;
      component = this.receivedAttachmentLabel;
      jLabel = this.receivedDownloadLabel;
    }
    else if (this.mainTabPane.getSelectedComponent() == this.dialogTabPanel && this.dialogDataSet.getRowCount() > 0) {
      b = true;
      b2 = (this.dialogDataSet.getString("MODULE").length() > 0);
      set = this.dialogAttachmentDataSet;
      viewportView = this.dialogAttachmentScrollPane;
      component = this.dialogAttachmentLabel;
      jLabel = this.dialogDownloadLabel;
    }
    this.removeAction.setEnabled(!b);
    this.removeAction.setEnabled(b);
    this.clearAction.setEnabled(!b);
    this.clearAction.setEnabled(b);
    this.linkAction.setEnabled(!b2);
    this.linkAction.setEnabled(b2);
    if (set != null) {
      // The attachment set's current row supplies ATHM_TYPE, and the match ignores case, so "png"
      // and "PNG" both show the image label.
      final String string = set.getString("ATHM_TYPE");
      if (string.equalsIgnoreCase("BMP") || string.equalsIgnoreCase("GIF") || string.equalsIgnoreCase("JPG") || string.equalsIgnoreCase("PNG")) {
        // The view is replaced only when it differs from the one already shown.
        if (viewportView.getViewport().getView() != component) {
          viewportView.setViewportView(component);
        }
      }
      else if (string.equalsIgnoreCase("FILE")) {
        if (viewportView.getViewport().getView() != jLabel) {
          viewportView.setViewportView(jLabel);
        }
      }
      else if (viewportView.getViewport().getView() != null) {
        viewportView.setViewportView(null);
      }
      // Save-as needs only a non-empty type, so types with no preview can still be saved.
      this.saveAsAthmAction.setEnabled(!set.getString("ATHM_TYPE").equals(""));
    }
  }

  /**
   * Closes through the same INTERNAL_FRAME_CLOSING event as the title-bar button, so
   * internalFrameClosing interrupts the worker before disposing.
   */
  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      // The icon is loaded from the class path only at run time, not in a GUI designer; the other
      // actions follow the same rule.
      if (!Beans.isDesignTime()) {
        this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
      }
      this.putValue("ShortDescription", DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(final ActionEvent actionEvent) {
      SysMessageHistoryFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  private class TabbedPaneChangeListener implements ChangeListener {
    public void stateChanged(final ChangeEvent changeEvent) {
      SysMessageHistoryFrame.this.updateButtonStates();
    }
  }

  private class LinkAction extends AbstractAction {
    LinkAction() {
      super(DataModel.getDefault().getCaption("LINK"), null);
      if (!Beans.isDesignTime()) {
        this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/link.png")));
      }
      this.putValue("ShortDescription", DataModel.getDefault().getCaption("LINK"));
    }

    /**
     * Launches the function stored on the current row of the selected tab's list by passing
     * MODULE, METHOD and PARM_STR to Workbench.launchFunction. A tab outside the three does
     * nothing.
     */
    public void actionPerformed(final ActionEvent actionEvent) {
      StorageDataSet set;
      if (SysMessageHistoryFrame.this.mainTabPane.getSelectedComponent() == SysMessageHistoryFrame.this.sentTabPanel) {
        set = SysMessageHistoryFrame.this.sentDataSet;
      }
      else if (SysMessageHistoryFrame.this.mainTabPane.getSelectedComponent() == SysMessageHistoryFrame.this.receivedTabPanel) {
        set = SysMessageHistoryFrame.this.receivedDataSet;
      }
      else if (SysMessageHistoryFrame.this.mainTabPane.getSelectedComponent() == SysMessageHistoryFrame.this.dialogTabPanel) {
        set = SysMessageHistoryFrame.this.dialogDataSet;
      }
      else {
        return;
      }
      // An empty list has no current row to read, and an empty MODULE has no target, so nothing
      // launches in either case.
      if (set.getRowCount() > 0) {
        final String string = set.getString("MODULE");
        final String string2 = set.getString("METHOD");
        final String string3 = set.getString("PARM_STR");
        if (string.length() > 0) {
          Workbench.launchFunction(string, string2, string3);
        }
      }
    }
  }

  private class DialogDialogistCodeButtonActionListener implements ActionListener {
    public void actionPerformed(final ActionEvent actionEvent) {
      final RecordSet select;
      // A null result means nothing was chosen, and the field keeps its text. Otherwise only the
      // first record's PRSNL_CODE is copied into the field.
      if ((select = SysPersonnelSelectDialog.select(SysMessageHistoryFrame.this, "US", null, false, false)) != null) {
        SysMessageHistoryFrame.this.dialogistCodeField.setText(select.getRecord(0).getField("PRSNL_CODE").getString());
      }
    }
  }

  /**
   * Ties the frame's lifetime to the worker: opening starts the code and privilege job, and
   * closing interrupts whatever job is running.
   */
  private class ThisInternalFrameListener extends InternalFrameAdapter {
    @Override
    public void internalFrameClosed(final InternalFrameEvent internalFrameEvent) {
      final Container topLevelAncestor;
      // After the frame is closed, the toolbar's top-level ancestor is disposed too, but only when
      // it is a Window.
      if ((topLevelAncestor = SysMessageHistoryFrame.this.toolBar.getTopLevelAncestor()) instanceof Window) {
        ((Window)topLevelAncestor).dispose();
      }
    }

    @Override
    public void internalFrameClosing(final InternalFrameEvent internalFrameEvent) {
      // The worker is interrupted before dispose, so the frame is torn down only after its
      // background job has been told to stop.
      SysMessageHistoryFrame.this.worker.interrupt();
      SysMessageHistoryFrame.this.dispose();
    }

    @Override
    public void internalFrameOpened(final InternalFrameEvent internalFrameEvent) {
      // Attaches the worker to this frame once, on open, with its title, southPanel, toolbar and
      // tab pane. Every later job reuses this attachment.
      SysMessageHistoryFrame.this.worker.attachDesktop(SysMessageHistoryFrame.this.getTitle(), 3, SysMessageHistoryFrame.this.southPanel, new Component[] { SysMessageHistoryFrame.this.toolBar, SysMessageHistoryFrame.this.mainTabPane });
      SysMessageHistoryFrame.this.worker.setHook(new WireWorker.Hook() {
        // Each of the three open-job callbacks first clears hook, corrector and resumer, so none
        // of them carries over into refresh, removal or download jobs.
        public void hook(final Object o) {
          SysMessageHistoryFrame.this.worker.setHook(null);
          SysMessageHistoryFrame.this.worker.setCorrector(null);
          SysMessageHistoryFrame.this.worker.setResumer(null);
          boolean b = true;
          try {
            SysMessageHistoryFrame.this.applyCodeRecords(o);
          }
          catch (Exception ex) {
            b = false;
            JOptionPane.showMessageDialog(SysMessageHistoryFrame.this, ExceptionFormat.format(ex), SysMessageHistoryFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
          }
          // Closes the frame when code loading failed or the privilege check answered no.
          // Otherwise it sets the actions for the still-empty lists.
          if (!b || !SysMessageHistoryFrame.this.hasViewPrivilege) {
            SysMessageHistoryFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
          else {
            SysMessageHistoryFrame.this.updateButtonStates();
          }
        }
      });
      // Invoked with a throwable. After clearing the callbacks it closes the frame without showing
      // a message of its own.
      SysMessageHistoryFrame.this.worker.setCorrector(new WireWorker.Corrector() {
        public void correct(final Throwable t) {
          SysMessageHistoryFrame.this.worker.setHook(null);
          SysMessageHistoryFrame.this.worker.setCorrector(null);
          SysMessageHistoryFrame.this.worker.setResumer(null);
          SysMessageHistoryFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      // Clears the callbacks and closes the frame, as the corrector does.
      SysMessageHistoryFrame.this.worker.setResumer(new WireWorker.Resumer() {
        public void resume() {
          SysMessageHistoryFrame.this.worker.setHook(null);
          SysMessageHistoryFrame.this.worker.setCorrector(null);
          SysMessageHistoryFrame.this.worker.setResumer(null);
          SysMessageHistoryFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      SysMessageHistoryFrame.this.worker.setWorker(new WireWorker.Worker() {
        // Codes are fetched first, and if that throws, checkPrivileges does not run. The hook
        // receives the code array; the privilege answer is left in hasViewPrivilege.
        public Object work() throws Throwable {
          final Object fetchCodeRecords = SysMessageHistoryFrame.this.fetchCodeRecords();
          SysMessageHistoryFrame.this.checkPrivileges();
          return fetchCodeRecords;
        }
      });
      SysMessageHistoryFrame.this.worker.start();
    }
  }

  private class SaveAsAthmAction extends AbstractAction {
    SaveAsAthmAction() {
      super(DataModel.getDefault().getCaption("SAVE_AS"), null);
      if (!Beans.isDesignTime()) {
        this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/saveAs.png")));
      }
      this.putValue("ShortDescription", DataModel.getDefault().getCaption("SAVE_AS"));
    }

    /**
     * Downloads the attachment of the chosen row by its UNIT_ID and MSG_ID key and writes it to a
     * file the user picks.
     */
    public void actionPerformed(final ActionEvent actionEvent) {
      DataSet set = null;
      // The sent tab's button is recognised by the event source. For the other two buttons, the
      // selected tab decides which list's row is used.
      if ((JButton)actionEvent.getSource() == SysMessageHistoryFrame.this.sentSaveAsButton) {
        set = SysMessageHistoryFrame.this.sentDataSet;
      }
      else if (SysMessageHistoryFrame.this.mainTabPane.getSelectedComponent() == SysMessageHistoryFrame.this.receivedTabPanel) {
        set = SysMessageHistoryFrame.this.receivedDataSet;
      }
      else if (SysMessageHistoryFrame.this.mainTabPane.getSelectedComponent() == SysMessageHistoryFrame.this.dialogTabPanel) {
        set = SysMessageHistoryFrame.this.dialogDataSet;
      }
      else {
        return;
      }
      // The key is read on the event thread before the job starts, so the download targets the row
      // that was current when the button was pressed.
      Object[] key = { set.getBigDecimal("UNIT_ID"), set.getBigDecimal("MSG_ID") };
      SysMessageHistoryFrame.this.worker.setWorker(new WireWorker.Worker() {
          public Object work() throws Throwable {
          final VariantHolder vh = new VariantHolder();
          // A new stub is made on the worker thread from the default consumer's session for each
          // download.
          final SysMessage sysMessage = (SysMessage) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysMessage.class);
          final VariantHolder vh2 = new VariantHolder();
          // downloadAttachment returns false with a message in vh on failure, and that message
          // becomes the thrown exception's text.
          if (!sysMessage.downloadAttachment(key, vh2, vh)) {
            throw new Exception((String)vh.value);
          }
          return vh2.value;
        }
      });
      SysMessageHistoryFrame.this.worker.setHook(new WireWorker.Hook() {
        public void hook(final Object o) {
            // A null result, or a record set with no records, ends quietly without opening a file
            // dialog.
            if (o == null) {
                return;
            }
          RecordSet recordSet = (RecordSet) o;
          if (recordSet.recordCount() == 0) {
            return;
            }
            // The stored ATHM_FILE_NAME is offered as the default file; the user's choice then
            // replaces path.
            String path = recordSet.getRecord(0).getField("ATHM_FILE_NAME").getString();
            JFileChooser chooser = new JFileChooser();
            chooser.setSelectedFile(new File(path));
            // Any result other than APPROVE_OPTION leaves the data unsaved.
            if (chooser.showSaveDialog(SysMessageHistoryFrame.this) == JFileChooser.APPROVE_OPTION) {
            path = chooser.getSelectedFile().getPath();
                File file = new File(path);
                FileOutputStream fileOutputStream = null;
                try {
                    if (!file.exists()) {
                    file.createNewFile();
                    }
                    // FileOutputStream truncates an existing file, so the chosen file ends with
                    // exactly the attachment bytes. For example, 2048 bytes written over a
                    // 5000-byte file leave a 2048-byte file.
                    fileOutputStream = new FileOutputStream(file);
                    byte[] bll = recordSet.getRecord(0).getField("ATTACHMENT").getBinary();
                    fileOutputStream.write(bll, 0, bll.length);
                } catch (IOException ex) {
                    // An I/O failure is only printed to the error stream; the user sees no dialog.
                    ex.printStackTrace();
                } finally {
                    // The stream is closed whether or not the write succeeded, and a failure to
                    // close is ignored.
                    if (fileOutputStream != null) {
                      try {
                        fileOutputStream.close();
                     } catch (IOException ioException) {
                      }
                    }
                 }
            }
          }
        });
        // Starts the download; the hook then runs with the downloaded record set.
        SysMessageHistoryFrame.this.worker.start();
    }
  }

  private class RemoveAction extends AbstractAction {
    RemoveAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      this.putValue("ShortDescription", DataModel.getDefault().getCaption("DELETE"));
    }

    /**
     * Gathers the selection of the current tab's list into pendingRemovals, then runs RemoveWorker
     * on the worker, with RemoveCleaner as the cleaner that updates the list.
     */
    public void actionPerformed(final ActionEvent actionEvent) {
        // The clear action has already asked for confirmation.
        if (actionEvent.getSource() != SysMessageHistoryFrame.this.clearAction && (JOptionPane.showConfirmDialog(SysMessageHistoryFrame.this, resources.getString("MSG_DELETE_MESSAGE_PROMPT"), SysMessageHistoryFrame.this.getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)) {
            return;
          }
      // Rebuilt on each run. Both RemoveWorker and RemoveCleaner read this list, so it must not
      // change while the job runs.
      pendingRemovals.clear();
      if (SysMessageHistoryFrame.this.mainTabPane.getSelectedComponent() == SysMessageHistoryFrame.this.sentTabPanel) {
        // With nothing selected, the data set's current row is selected, so the command applies to
        // the row shown in the form. For example, with the cursor on row index 4 and no selection,
        // that one row is removed.
        if (SysMessageHistoryFrame.this.sentListTable.getSelectedRowCount() == 0 && SysMessageHistoryFrame.this.sentListTable.getRowCount() > 0) {
          SysMessageHistoryFrame.this.sentListTable.getSelectionModel().setSelectionInterval(SysMessageHistoryFrame.this.sentDataSet.getRow(), SysMessageHistoryFrame.this.sentDataSet.getRow());
        }
        // Table row indexes are used as data set row numbers in getDataRow to read each row's
        // keys.
        for (final int n : SysMessageHistoryFrame.this.sentListTable.getSelectedRows()) {
          final DataRow dataRow;
          SysMessageHistoryFrame.this.sentDataSet.getDataRow(n, dataRow = new DataRow(SysMessageHistoryFrame.this.sentDataSet));
          // Kind 0 routes the entry to SysMessage.remove. The flag starts false, and RemoveWorker
          // sets it once the server accepts the removal.
          SysMessageHistoryFrame.this.pendingRemovals.add(new Object[] { 0, dataRow.getBigDecimal("UNIT_ID"), dataRow.getBigDecimal("MSG_ID"), false });
        }
      }
      else if (SysMessageHistoryFrame.this.mainTabPane.getSelectedComponent() == SysMessageHistoryFrame.this.receivedTabPanel) {
        if (SysMessageHistoryFrame.this.receivedListTable.getSelectedRowCount() == 0 && SysMessageHistoryFrame.this.receivedListTable.getRowCount() > 0) {
          SysMessageHistoryFrame.this.receivedListTable.getSelectionModel().setSelectionInterval(SysMessageHistoryFrame.this.receivedDataSet.getRow(), SysMessageHistoryFrame.this.receivedDataSet.getRow());
        }
        for (final int n2 : SysMessageHistoryFrame.this.receivedListTable.getSelectedRows()) {
          final DataRow dataRow2;
          SysMessageHistoryFrame.this.receivedDataSet.getDataRow(n2, dataRow2 = new DataRow(SysMessageHistoryFrame.this.receivedDataSet));
          // Kind 1 routes the entry to SysMessageReceiver.remove.
          SysMessageHistoryFrame.this.pendingRemovals.add(new Object[] { 1, dataRow2.getBigDecimal("UNIT_ID"), dataRow2.getBigDecimal("MSG_ID"), false });
        }
      }
      else if (SysMessageHistoryFrame.this.mainTabPane.getSelectedComponent() == SysMessageHistoryFrame.this.dialogTabPanel) {
        if (SysMessageHistoryFrame.this.dialogListTable.getSelectedRowCount() == 0 && SysMessageHistoryFrame.this.dialogListTable.getRowCount() > 0) {
          SysMessageHistoryFrame.this.dialogListTable.getSelectionModel().setSelectionInterval(SysMessageHistoryFrame.this.dialogDataSet.getRow(), SysMessageHistoryFrame.this.dialogDataSet.getRow());
        }
        for (final int n3 : SysMessageHistoryFrame.this.dialogListTable.getSelectedRows()) {
            final DataRow dataRow3;
              SysMessageHistoryFrame.this.dialogDataSet.getDataRow(n3, dataRow3 = new DataRow(SysMessageHistoryFrame.this.dialogDataSet));
          // Kind 2 when SNDR_ID equals the session's USER_ID, meaning the user sent the message,
          // otherwise 3. RemoveWorker routes 2 like 0 and 3 like 1.
          SysMessageHistoryFrame.this.pendingRemovals.add(new Object[] { dataRow3.getBigDecimal("SNDR_ID").equals(Consumer.getDefaultConsumer().getEnv("USER_ID")) ? 2 : 3, dataRow3.getBigDecimal("UNIT_ID"), dataRow3.getBigDecimal("MSG_ID"), false });
        }
      }
      else {
        return;
      }
      // The hook is cleared so that a hook left by an earlier job does not run on this job's null
      // result.
      SysMessageHistoryFrame.this.worker.setWorker(new RemoveWorker());
      SysMessageHistoryFrame.this.worker.setCleaner(new RemoveCleaner());
      SysMessageHistoryFrame.this.worker.setHook(null);
      SysMessageHistoryFrame.this.worker.start();
    }

    private class RemoveCleaner implements WireWorker.Cleaner {
      public void clean() {
        // For each entry RemoveWorker marked, deletes every row of the matching list with that
        // UNIT_ID and MSG_ID. Unmarked entries leave their rows in place.
        for (int i = 0; i < SysMessageHistoryFrame.this.pendingRemovals.size(); ++i) {
          final Object[] array = SysMessageHistoryFrame.this.pendingRemovals.get(i);
          if ((boolean)array[3]) {
            StorageDataSet set;
            if (array[0].equals(0)) {
              set = SysMessageHistoryFrame.this.sentDataSet;
            }
            else if (array[0].equals(1)) {
              set = SysMessageHistoryFrame.this.receivedDataSet;
            }
            else if (!array[0].equals(2) && !array[0].equals(3)) {
              continue;
            }
            else {
              set = SysMessageHistoryFrame.this.dialogDataSet;
            }
            // A DataRow holding only the two key columns, used as the search value for locate.
            final DataRow dataRow = new DataRow(set, new String[] { "UNIT_ID", "MSG_ID" });
            dataRow.setBigDecimal("UNIT_ID", (BigDecimal)array[1]);
            dataRow.setBigDecimal("MSG_ID", (BigDecimal)array[2]);
            // Suppression stops the sent-list navigation listener from calling the server for each
            // row the cursor passes during the deletes.
            SysMessageHistoryFrame.this.navigationSuppressed = true;
            try {
              // Repeats until no row matches, so every row sharing the key is deleted. For
              // example, two dialog rows with the same UNIT_ID and MSG_ID but different RCVR_ID
              // are both removed.
              while (set.locate(dataRow, 32)) {
                set.deleteRow();
              }
            }
            finally {
              SysMessageHistoryFrame.this.navigationSuppressed = false;
              // With rows left, the cursor is set to the current row again after suppression ends.
              // With none left, receivedReceiverDataSet is emptied.
              if (set.getRowCount() > 0) {
                set.goToRow(set.getRow());
              }
              else {
                SysMessageHistoryFrame.this.receivedReceiverDataSet.empty();
              }
            }
          }
        }
        // The cleaner unregisters itself so later refresh or download jobs do not run it again,
        // then the actions are reset for the shortened list.
        SysMessageHistoryFrame.this.worker.setCleaner(null);
        SysMessageHistoryFrame.this.updateButtonStates();
      }
    }

    private class RemoveWorker implements WireWorker.Worker {
      /**
       * Runs on the worker thread and removes entries in list order, creating each of the two
       * stubs at most once per run.
       */
      public Object work() throws Throwable {
        SysMessage sysMessage = null;
        SysMessageReceiver sysMessageReceiver = null;
        final VariantHolder variantHolder = new VariantHolder();
        // One two-element key array is reused and refilled from each entry's UNIT_ID and MSG_ID
        // before its call.
        final Object[] array = new Object[2];
        for (int i = 0; i < SysMessageHistoryFrame.this.pendingRemovals.size(); ++i) {
          final Object[] array2 = SysMessageHistoryFrame.this.pendingRemovals.get(i);
          array[0] = array2[1];
          array[1] = array2[2];
          // Kinds 0 and 2 go to SysMessage.remove, and kinds 1 and 3 go to
          // SysMessageReceiver.remove. Any other kind is skipped and stays unflagged.
          if (!array2[0].equals(0) && !array2[0].equals(2)) {
            if (!array2[0].equals(1) && !array2[0].equals(3)) {
              continue;
            }
            if (sysMessageReceiver == null) {
              sysMessageReceiver = (SysMessageReceiver)new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysMessageReceiver.class);
            }
            // A false return throws RemoteException with the server's message and ends the loop.
            // Earlier entries keep their true flag, and later ones stay false.
            if (!sysMessageReceiver.remove(array, variantHolder)) {
              throw new RemoteException((String)variantHolder.value);
            }
          }
          else {
            if (sysMessage == null) {
              sysMessage = (SysMessage)new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysMessage.class);
            }
            if (!sysMessage.remove(array, variantHolder)) {
              throw new RemoteException((String)variantHolder.value);
            }
          }
          // Set only after a successful call, so RemoveCleaner drops just the rows whose removal
          // the server accepted.
          array2[3] = true;
        }
        return null;
      }
    }
  }

  private class RefreshAction extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
      if (!Beans.isDesignTime()) {
        this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
      }
      this.putValue("ShortDescription", DataModel.getDefault().getCaption("REFRESH"));
    }

    /**
     * Prepares the list job on the event thread: the selected tab's filter panel rebuilds
     * filterTree and the matching worker is set. RefreshHook then loads the result into that tab.
     */
    public void actionPerformed(final ActionEvent actionEvent) {
      try {
        if (SysMessageHistoryFrame.this.mainTabPane.getSelectedComponent() == SysMessageHistoryFrame.this.sentTabPanel) {
          SysMessageHistoryFrame.this.sentFilterPanel.buildFilterTree(SysMessageHistoryFrame.this.filterTree);
          SysMessageHistoryFrame.this.worker.setWorker(new MessageListWorker());
        }
        else if (SysMessageHistoryFrame.this.mainTabPane.getSelectedComponent() == SysMessageHistoryFrame.this.receivedTabPanel) {
          SysMessageHistoryFrame.this.receivedFilterPanel.buildFilterTree(SysMessageHistoryFrame.this.filterTree);
          SysMessageHistoryFrame.this.worker.setWorker(new MessageReceiverListWorker());
        }
        else if (SysMessageHistoryFrame.this.mainTabPane.getSelectedComponent() == SysMessageHistoryFrame.this.dialogTabPanel) {
          // The dialog list needs a person code. The trimmed code is written back to the field,
          // and a blank one puts focus in the field and shows MSG_DIALOGIST_IS_REQUIRED.
          SysMessageHistoryFrame.this.dialogistCodeField.setText(SysMessageHistoryFrame.this.dialogistCodeField.getText().trim());
          if (SysMessageHistoryFrame.this.dialogistCodeField.getText().length() == 0) {
              SysMessageHistoryFrame.this.dialogistCodeField.requestFocusInWindow();
              throw new Exception(SysMessageHistoryFrame.resources.getString("MSG_DIALOGIST_IS_REQUIRED"));
          }
          SysMessageHistoryFrame.this.dialogFilterPanel.buildFilterTree(SysMessageHistoryFrame.this.filterTree);
          SysMessageHistoryFrame.this.worker.setWorker(new MessageDialogListWorker(SysMessageHistoryFrame.this.dialogistCodeField.getText()));
        }
        else {
          return;
        }
      }
      catch (Exception ex) {
        // Any exception from building the filter or from the code check is shown by its message,
        // and no job is started.
        JOptionPane.showMessageDialog(SysMessageHistoryFrame.this, ex.getMessage(), SysMessageHistoryFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
        return;
      }
      SysMessageHistoryFrame.this.worker.setHook(new RefreshHook());
      SysMessageHistoryFrame.this.worker.start();
    }

    private class MessageDialogListWorker implements WireWorker.Worker {
      private String dialogistCode;

      /**
       * The code is captured when the job is built, so later edits of the field do not change a
       * running job.
       */
      public MessageDialogListWorker(final String code) {
          this.dialogistCode = code;
      }

      /**
       * Lists the messages exchanged with dialogistCode through SysMessageDialog.list, sending
       * filterTree under "filter". A false return with a message in variantHolder2 becomes a
       * RemoteException.
       */
      public Object work() throws Throwable {
        final VariantHolder variantHolder = new VariantHolder();
        // The result holder starts with an empty TransientRecordSet, and whatever it holds after
        // the call is returned as a RecordSet.
        variantHolder.value = new TransientRecordSet();
        final VariantHolder variantHolder2 = new VariantHolder();
        final SysMessageDialog sysMessageDialog = (SysMessageDialog)new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysMessageDialog.class);
        final HashMap<String, ConditionTree> hashMap = new HashMap<String, ConditionTree>();
        hashMap.put("filter", SysMessageHistoryFrame.this.filterTree);
        if (!sysMessageDialog.list(this.dialogistCode, hashMap, variantHolder, variantHolder2)) {
          throw new RemoteException((String)variantHolder2.value);
        }
        return (RecordSet)variantHolder.value;
      }
    }

    private class MessageListWorker implements WireWorker.Worker {
      /**
       * Same pattern as the dialog worker, for the sent tab, through SysMessage.list without a
       * person code.
       */
      public Object work() throws Throwable {
        final VariantHolder variantHolder = new VariantHolder();
        variantHolder.value = new TransientRecordSet();
        final VariantHolder variantHolder2 = new VariantHolder();
        final SysMessage sysMessage = (SysMessage)new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysMessage.class);
        final HashMap<String, ConditionTree> hashMap = new HashMap<String, ConditionTree>();
        hashMap.put("filter", SysMessageHistoryFrame.this.filterTree);
        if (!sysMessage.list(hashMap, variantHolder, variantHolder2)) {
          throw new RemoteException((String)variantHolder2.value);
        }
        return (RecordSet)variantHolder.value;
      }
    }

    private class MessageReceiverListWorker implements WireWorker.Worker {
      /**
       * Same pattern for the received tab, through SysMessageReceiver.list.
       */
      public Object work() throws Throwable {
        final VariantHolder variantHolder = new VariantHolder();
        variantHolder.value = new TransientRecordSet();
        final VariantHolder variantHolder2 = new VariantHolder();
        final SysMessageReceiver sysMessageReceiver = (SysMessageReceiver)new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysMessageReceiver.class);
        final HashMap<String, ConditionTree> hashMap = new HashMap<String, ConditionTree>();
        hashMap.put("filter", SysMessageHistoryFrame.this.filterTree);
        if (!sysMessageReceiver.list(hashMap, variantHolder, variantHolder2)) {
          throw new RemoteException((String)variantHolder2.value);
        }
        return (RecordSet)variantHolder.value;
      }
    }

    private class RefreshHook implements WireWorker.Hook {
      /**
       * Runs once per refresh: it clears itself first, then empties and reloads the list of the
       * selected tab and moves to that list's first row.
       */
      public void hook(final Object o) {
        SysMessageHistoryFrame.this.worker.setHook(null);
        final RecordSet set = (RecordSet)o;
        if (SysMessageHistoryFrame.this.mainTabPane.getSelectedComponent() == SysMessageHistoryFrame.this.sentTabPanel) {
          SysMessageHistoryFrame.this.sentDataSet.empty();
          // The receiver grid belongs to the sent list's current row, so it is emptied together
          // with that list.
          SysMessageHistoryFrame.this.receivedReceiverDataSet.empty();
          DataSetHelper.loadFromRecordSet(SysMessageHistoryFrame.this.sentDataSet, set);
          if (SysMessageHistoryFrame.this.sentDataSet.getRowCount() > 0) {
            // Moving to the first row triggers the sent navigation listener, which loads that
            // message's receivers and attachment.
            SysMessageHistoryFrame.this.sentDataSet.first();
          }
        }
        else if (SysMessageHistoryFrame.this.mainTabPane.getSelectedComponent() == SysMessageHistoryFrame.this.receivedTabPanel) {
          SysMessageHistoryFrame.this.receivedDataSet.empty();
          DataSetHelper.loadFromRecordSet(SysMessageHistoryFrame.this.receivedDataSet, set);
          if (SysMessageHistoryFrame.this.receivedDataSet.getRowCount() > 0) {
            SysMessageHistoryFrame.this.receivedDataSet.first();
          }
        }
        else if (SysMessageHistoryFrame.this.mainTabPane.getSelectedComponent() == SysMessageHistoryFrame.this.dialogTabPanel) {
          SysMessageHistoryFrame.this.dialogDataSet.empty();
          DataSetHelper.loadFromRecordSet(SysMessageHistoryFrame.this.dialogDataSet, set);
          if (SysMessageHistoryFrame.this.dialogDataSet.getRowCount() > 0) {
            SysMessageHistoryFrame.this.dialogDataSet.first();
          }
        }
        // Runs last, after the new rows and the first row's details are in place.
        SysMessageHistoryFrame.this.updateButtonStates();
      }
    }
  }

  private class ClearAction extends AbstractAction {
    ClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);
      if (!Beans.isDesignTime()) {
        this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      this.putValue("ShortDescription", DataModel.getDefault().getCaption("CLEAR"));
    }

    public void actionPerformed(final ActionEvent actionEvent) {
        // Asks once, selects every row of the current list, and calls RemoveAction directly with
        // this action as the source, which is how RemoveAction knows to skip its own prompt.
        if (JOptionPane.showConfirmDialog(SysMessageHistoryFrame.this, resources.getString("MSG_CLEAR_MESSAGE_PROMPT"), SysMessageHistoryFrame.this.getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
      if (SysMessageHistoryFrame.this.mainTabPane.getSelectedComponent() == SysMessageHistoryFrame.this.sentTabPanel) {
        SysMessageHistoryFrame.this.sentListTable.selectAll();
      }
      else if (SysMessageHistoryFrame.this.mainTabPane.getSelectedComponent() == SysMessageHistoryFrame.this.receivedTabPanel) {
        SysMessageHistoryFrame.this.receivedListTable.selectAll();
      }
      else if (SysMessageHistoryFrame.this.mainTabPane.getSelectedComponent() == SysMessageHistoryFrame.this.dialogTabPanel) {
        SysMessageHistoryFrame.this.dialogListTable.selectAll();
      }
      else {
        return;
      }
      // The event carries this action as its source, and its command string is whatever this
      // action holds under ActionCommandKey.
      SysMessageHistoryFrame.this.removeAction.actionPerformed(new ActionEvent(SysMessageHistoryFrame.this.clearAction, 0, (String)SysMessageHistoryFrame.this.clearAction.getValue("ActionCommandKey")));
    }
  }

  private class MessageReceivedDataSetNavigationListener implements NavigationListener {
    /**
     * Runs on the event thread on each cursor move in the received list. SysMessage.get is called
     * for the row's UNIT_ID and MSG_ID, and the third returned record set fills
     * receivedAttachmentDataSet.
     */
    public void navigated(final NavigationEvent navigationEvent) {
      final VariantHolder variantHolder = new VariantHolder();
      final TransientRecordSet[] value = new TransientRecordSet[3];
      // Only slot 2 is pre-filled with an empty TransientRecordSet, and only slot 2 is read below.
      value[2] = new TransientRecordSet();
      variantHolder.value = value;
      final VariantHolder variantHolder2 = new VariantHolder();
      final SysMessage sysMessage = (SysMessage)new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysMessage.class);
        final BigDecimal bigDecimal = SysMessageHistoryFrame.this.receivedDataSet.getBigDecimal("UNIT_ID");
      final BigDecimal bigDecimal2 = SysMessageHistoryFrame.this.receivedDataSet.getBigDecimal("MSG_ID");
      final Object[] array = { bigDecimal, bigDecimal2 };
      try {
        if (!sysMessage.get(array, variantHolder, variantHolder2)) {
          throw new RemoteException((String)variantHolder2.value);
        }
      }
      catch (RemoteException ex) {
        // A failed get is reported in an error dialog built by ExceptionFormat.
        JOptionPane.showMessageDialog(SysMessageHistoryFrame.this, ExceptionFormat.format(ex), SysMessageHistoryFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
      }
      // The previous message's attachment is emptied before the new one is loaded into the set.
      SysMessageHistoryFrame.this.receivedAttachmentDataSet.empty();
      DataSetHelper.loadFromRecordSet(SysMessageHistoryFrame.this.receivedAttachmentDataSet, ((RecordSet[])variantHolder.value)[2]);
      SysMessageHistoryFrame.this.updateButtonStates();
        // Link state is set again from the received row's MODULE, after updateButtonStates.
        SysMessageHistoryFrame.this.linkAction.setEnabled(SysMessageHistoryFrame.this.receivedDataSet.getString("MODULE").length() > 0);
    }
  }

  private class MessageDialogDataSetNavigationListener implements NavigationListener {
    /**
     * Same as the received listener, but for the dialog list: SysMessage.get by the row's key,
     * slot 2 into dialogAttachmentDataSet, then the actions and link state.
     */
    public void navigated(final NavigationEvent navigationEvent) {
      final VariantHolder variantHolder = new VariantHolder();
      final TransientRecordSet[] value = new TransientRecordSet[3];
      value[2] = new TransientRecordSet();
      variantHolder.value = value;
      final VariantHolder variantHolder2 = new VariantHolder();
      final SysMessage sysMessage = (SysMessage)new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysMessage.class);
      final BigDecimal bigDecimal = SysMessageHistoryFrame.this.dialogDataSet.getBigDecimal("UNIT_ID");
      final BigDecimal bigDecimal2 = SysMessageHistoryFrame.this.dialogDataSet.getBigDecimal("MSG_ID");
      final Object[] array = { bigDecimal, bigDecimal2 };
      try {
        if (!sysMessage.get(array, variantHolder, variantHolder2)) {
          throw new RemoteException((String)variantHolder2.value);
        }
      }
      catch (RemoteException ex) {
        JOptionPane.showMessageDialog(SysMessageHistoryFrame.this, ExceptionFormat.format(ex), SysMessageHistoryFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
      }
      final RecordSet[] array2 = (RecordSet[])variantHolder.value;
      SysMessageHistoryFrame.this.dialogAttachmentDataSet.empty();
      DataSetHelper.loadFromRecordSet(SysMessageHistoryFrame.this.dialogAttachmentDataSet, array2[2]);
      SysMessageHistoryFrame.this.updateButtonStates();
        SysMessageHistoryFrame.this.linkAction.setEnabled(SysMessageHistoryFrame.this.dialogDataSet.getString("MODULE").length() > 0);
    }
  }

  private class MessageDataSetNavigationListener implements NavigationListener {
    /**
     * Runs on each cursor move in the sent list unless navigationSuppressed is set. It calls
     * SysMessage.get by the row's key, then loads slot 1 into the receiver grid and slot 2 into
     * the attachment set.
     */
    public void navigated(final NavigationEvent navigationEvent) {
      if (SysMessageHistoryFrame.this.navigationSuppressed) {
        return;
      }
      final VariantHolder variantHolder = new VariantHolder();
        final TransientRecordSet[] sets = new TransientRecordSet[3];
      // Slots 1 and 2 are pre-filled with empty TransientRecordSets; slot 0 is not read here.
      sets[1] = new TransientRecordSet();
      sets[2] = new TransientRecordSet();
      variantHolder.value = sets;
      final VariantHolder variantHolder2 = new VariantHolder();
      final SysMessage sysMessage = (SysMessage)new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysMessage.class);
      final BigDecimal bigDecimal = SysMessageHistoryFrame.this.sentDataSet.getBigDecimal("UNIT_ID");
      final BigDecimal bigDecimal2 = SysMessageHistoryFrame.this.sentDataSet.getBigDecimal("MSG_ID");
      final Object[] array = { bigDecimal, bigDecimal2 };
      try {
        if (!sysMessage.get(array, variantHolder, variantHolder2)) {
          throw new RemoteException((String)variantHolder2.value);
        }
      }
      catch (RemoteException ex) {
        JOptionPane.showMessageDialog(SysMessageHistoryFrame.this, ExceptionFormat.format(ex), SysMessageHistoryFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
      }
      final RecordSet[] value = (RecordSet[])variantHolder.value;
      // Both sets are emptied before loading, so rows of the previous message do not remain.
      SysMessageHistoryFrame.this.receivedReceiverDataSet.empty();
      SysMessageHistoryFrame.this.sentAttachmentDataSet.empty();
      DataSetHelper.loadFromRecordSet(SysMessageHistoryFrame.this.receivedReceiverDataSet, value[1]);
      DataSetHelper.loadFromRecordSet(SysMessageHistoryFrame.this.sentAttachmentDataSet, value[2]);
      // The receiver grid's cursor is put on its first row when it has any rows.
      if (SysMessageHistoryFrame.this.receivedReceiverDataSet.getRowCount() > 0) {
        SysMessageHistoryFrame.this.receivedReceiverDataSet.first();
        }
      SysMessageHistoryFrame.this.updateButtonStates();
        // Link state follows the sent row's MODULE, after updateButtonStates.
        SysMessageHistoryFrame.this.linkAction.setEnabled(SysMessageHistoryFrame.this.sentDataSet.getString("MODULE").length() > 0);
    }
  }
}
