/*
 * Builds an internal frame for watching and controlling a server through a remote Console stub. A
 * tree on the left picks one card on the right, and each card shows a table, a filter form or a
 * text area for one area: server info, time, senders, receivers, services, schedulers, data
 * sources, sessions, handlers, SQL, command mode or external commands. All remote calls run
 * through one shared VisibleWireWorker. An action installs a Worker that calls the stub, installs
 * a Hook that applies the returned value to a StorageDataSet or text area, and starts the worker.
 * On first open the frame loads the data source list and checks the audit-view permission, and it
 * closes itself if either fails. Row actions go through runActionOnSelectedRows, which calls the
 * server once per selected row and then updates local status columns or deletes rows, so the
 * buttons react without a refetch.
 */
package com.jalratro.workbench.monitor.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.intf.Command;
import com.jalratro.econnect.intf.Console;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.TokenParser;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.Beans;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * A panel's component name is both its CardLayout key and the code of its menu tree node.
 * MenuTreeSelectionListener, RefreshAction and updateButtonStates all match on that one string, so
 * a panel name must be changed together with every comparison that uses it.
 */
public class SysConsoleDeskFrame extends FunctionFrame {
  /**
   * Resource bundle named Res in this class's own package. It supplies the texts that DataModel
   * captions do not cover: the shutdown and pause check box labels, one of the done messages, and
   * the affected-rows pattern used after SQL runs.
   */
  private static ResourceBundle resources = ResourceBundle.getBundle(
      SysConsoleDeskFrame.class.getPackage().getName() + ".Res");
  private JSplitPane mainSplit;
  private JPanel itemPanel;
  private JPanel cardPanel;
  private JTree menuTree;
  private JPanel serverPanel;
  private JPanel timePanel;
  private JToolBar mainToolBar;
  private JButton closeButton;
  private JButton refreshButton;
  private JScrollPane treeScroll;
  private JPanel blankPanel;
  private JToolBar serverToolBar;
  private JButton gcButton;
  private JButton shutDownButton;
  private JPanel serverListPanel;
  private JScrollPane serverListScroll;
  private JdbTable serverInfoTable;
  private JLabel timeLabel;
  private JTextField timeField;
  private JPanel timeValuePanel;
  private JPanel senderPanel;
  private JSplitPane senderSplit;
  private JPanel senderFilterPanel;
  private JLabel senderServiceLabel;
  private JTextField senderServiceField;
  private JPanel senderListPanel;
  private TableScrollPane senderScroll;
  private JdbTable senderTable;
  private JPanel receiverPanel;
  private JSplitPane receiverSplit;
  private JPanel receiverFilterPanel;
  private JLabel receiverServiceLabel;
  private JTextField receiverServiceField;
  private JPanel receiverListPanel;
  private TableScrollPane receiverScroll;
  private JdbTable receiverTable;
  private JPanel servicePanel;
  private JToolBar serviceToolBar;
  private JButton serviceStartUpButton;
  private JButton servicePauseButton;
  private JButton serviceResumeButton;
  private JButton serviceCloseButton;
  private JButton serviceClearHandlerButton;
  private JButton serviceClearClerkButton;
  private JButton serviceClearHookButton;
  private JPanel serviceListPanel;
  private TableScrollPane serviceScroll;
  private JdbTable serviceTable;
  private JPanel schedulerPanel;
  private JToolBar schedulerToolBar;
  private JButton schedulerStartUpButton;
  private JButton schedulerCloseButton;
  private JPanel schedulerListPanel;
  private TableScrollPane schedulerScroll;
  private JdbTable schedulerTable;
  private JPanel dataSourcePanel;
  private JToolBar dataSourceToolBar;
  private JButton dataSourceClearButton;
  private JButton dataSourceResetButton;
  private JPanel dataSourceListPanel;
  private TableScrollPane dataSourceScroll;
  private JdbTable dataSourceTable;
  private JPanel sessionPanel;
  private JSplitPane sessionSplit;
  private JPanel sessionFilterPanel;
  private JLabel sessionServiceLabel;
  private JTextField sessionServiceField;
  private JPanel sessionListPanel;
  private TableScrollPane sessionScroll;
  private JdbTable sessionTable;
  private JLabel sessionUserLabel;
  private JTextField sessionUserField;
  private JLabel sessionStatusLabel;
  private JTextField sessionStatusField;
  private JLabel sessionSentScopeLabel;
  private JPanel sentScopePanel;
  private JTextField sentFromField;
  private JLabel sentScopeDashLabel;
  private JTextField sentToField;
  private JLabel sessionReceivedScopeLabel;
  private JPanel receivedScopePanel;
  private JTextField receivedFromField;
  private JLabel receivedScopeDashLabel;
  private JTextField receivedToField;
  private JToolBar sessionToolBar;
  private JButton sessionKillButton;
  private JButton sessionTraceButton;
  private JButton sessionUntraceButton;
  private JPanel handlerPanel;
  private JToolBar handlerToolBar;
  private JButton handlerKillButton;
  private JSplitPane handlerSplit;
  private JPanel handlerFilterPanel;
  private JLabel handlerServiceLabel;
  private JTextField handlerServiceField;
  private JLabel handlerUserLabel;
  private JTextField handlerUserField;
  private JPanel handlerListPanel;
  private TableScrollPane handlerScroll;
  private JdbTable handlerTable;
  private JPanel sqlPanel;
  private JToolBar sqlToolBar;
  private JButton sqlRunButton;
  private JLabel dataSourceLabel;
  private JComboBox dataSourceCombo;
  private JSplitPane sqlSplit;
  private JPanel sqlCommandPanel;
  private JScrollPane sqlScroll;
  private JTextArea sqlCommandArea;
  private JTabbedPane resultTabs;
  private JPanel infoPanel;
  private JScrollPane infoScroll;
  private JTextArea infoTextArea;
  private JPanel commandPanel;
  private JToolBar commandToolBar;
  private JButton commandRunButton;
  private JSplitPane commandSplit;
  private JPanel commandInputPanel;
  private JScrollPane commandInputScroll;
  private JTextArea commandTextArea;
  private JPanel commandResultPanel;
  private JScrollPane commandResultScroll;
  private JTextArea commandResultArea;
  private JPanel externalCommandPanel;
  private JToolBar externalCommandToolBar;
  private JButton externalCommandRunButton;
  private JSplitPane externalCommandSplit;
  private JPanel externalInputPanel;
  private JScrollPane externalInputScroll;
  private JTextArea externalCommandArea;
  private JPanel externalResultPanel;
  private JScrollPane externalResultScroll;
  private JTextArea externalResultArea;
  private JPopupMenu servicePauseMenu;
  private JPanel pauseOptionsPanel;
  private JCheckBox pauseClearCheck;
  private JButton pauseConfirmButton;
  private JPanel southPanel;

  private JPopupMenu shutDownMenu;
  private JPanel shutDownOptionsPanel;
  private JCheckBox noWaitCheck;
  private JButton shutDownConfirmButton;

  /**
   * Client-side tables behind the list cards. RefreshAction's hook empties each one and reloads it
   * from a RecordSet, and updateButtonStates and runActionOnSelectedRows read rows back by field
   * names such as STATUS, NAME, SESSION, HANDLER and SERVICE. Only the hooks change them, because
   * the tables and data sets are marked non-editable.
   */
  private StorageDataSet serverInfoData;
  private StorageDataSet senderData;
  private StorageDataSet receiverData;
  private StorageDataSet serviceData;
  private StorageDataSet schedulerData;
  private StorageDataSet dataSourceData;
  private StorageDataSet sessionData;
  private StorageDataSet handlerData;

  /**
   * The single worker shared by every remote call in this frame. Each use overwrites its Worker
   * and Hook before start(), so hooks reset themselves to null once they have run. Otherwise a
   * later start() could reapply a stale hook to an unrelated result.
   */
  private VisibleWireWorker worker = new VisibleWireWorker();

  /**
   * True until the first-open hook finishes. It keeps the startup fetch to one run when
   * internalFrameOpened fires more than once. If the startup fails instead, the frame is closed,
   * so the flag never needs resetting.
   */
  private boolean firstOpen = true;
  /**
   * Written by checkAuditView inside the startup worker and read in that worker's hook. If it is
   * false after startup, the frame closes itself instead of staying usable.
   */
  private boolean auditViewAllowed = true;

  /**
   * Each action is created once and shared by its button. That lets updateButtonStates enable or
   * disable a button just by toggling its action, and lets runActionOnSelectedRows pick the remote
   * call with instanceof on the action it is given.
   */
  private CloseAction closeAction = new CloseAction();
  private RefreshAction refreshAction = new RefreshAction();
  private GcAction gcAction = new GcAction();
  private ShutDownAction shutDownAction = new ShutDownAction();
  private ServerShutDownConfirmAction serverShutDownConfirmAction =
      new ServerShutDownConfirmAction();
  private ServiceStartUpAction serviceStartUpAction = new ServiceStartUpAction();
  private ServicePauseAction servicePauseAction = new ServicePauseAction();
  private ServicePauseConfirmAction servicePauseConfirmAction =
      new ServicePauseConfirmAction();
  private ServiceResumeAction serviceResumeAction = new ServiceResumeAction();
  private ServiceCloseAction serviceCloseAction = new ServiceCloseAction();
  private ServiceClearHandlerAction serviceClearHandlerAction =
      new ServiceClearHandlerAction();
  private ServiceClearClerkAction serviceClearClerkAction =
      new ServiceClearClerkAction();
  private ServiceClearHookAction serviceClearHookAction =
      new ServiceClearHookAction();
  private SchedulerStartUpAction schedulerStartUpAction =
      new SchedulerStartUpAction();
  private SchedulerCloseAction schedulerCloseAction = new
      SchedulerCloseAction();
  private DataSourceClearAction dataSourceClearAction =
      new DataSourceClearAction();
  private DataSourceResetAction dataSourceResetAction =
      new DataSourceResetAction();
  private SessionKillAction sessionKillAction = new SessionKillAction();
  private SessionTraceAction sessionTraceAction = new SessionTraceAction();
  private SessionUntraceAction sessionUntraceAction = new SessionUntraceAction();
  private HandlerKillAction handlerKillAction = new HandlerKillAction();
  private SqlRunAction sqlRunAction = new SqlRunAction();
  private CommandRunAction commandRunAction = new CommandRunAction();
  private ExternalCommandRunAction externalCommandRunAction =
      new ExternalCommandRunAction();

  /**
   * Builds the whole UI first and wires the startup fetch to the first open event, so the remote
   * calls wait until the frame is shown. An exception from jbInit is printed and construction
   * carries on. Later steps such as buildMenuTree would then fail on components that were never
   * created.
   */
  public SysConsoleDeskFrame() {
    super();

    try {
      // Sets an initial 800 by 600 size before the components exist. The pack() further down
      // replaces it with the preferred size the components work out.
      this.setBounds(0, 0, 800, 600);
      jbInit();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    // Must run after jbInit, because each tree node stores the component name of a panel that
    // jbInit created.
    buildMenuTree();

    // Gives both user filter fields a document that uses the USER column's character-case setting,
    // so text typed as a filter takes the same case that setting imposes on the stored values.
    sessionUserField.setDocument(new DBPlainDocument(sessionData.getColumn("USER").
        getCharacterCase(), -1));
    handlerUserField.setDocument(new DBPlainDocument(handlerData.getColumn("USER").
        getCharacterCase(), -1));

    // Sizes the frame from the preferred sizes of its contents, such as the table scroll panes
    // that are 30 by 15 row heights.
    pack();

    // Lifecycle listener. The open event starts the one-time fetch, closing stops any running work
    // and disposes the frame, and the closed event releases windows that toolbars were dragged
    // into.
    this.addInternalFrameListener(new InternalFrameAdapter() {
      public void internalFrameOpened(InternalFrameEvent e) {
        // Only the first open event does the startup work. After the hook sets firstOpen to false,
        // later open events return here without touching the worker.
        if (!firstOpen) {
          return;
        }

        // Binds the worker to this frame's title, the south panel and the toolbar, card panel and
        // tree before any Worker is started. Every later action relies on this single binding.
        worker.attachDesktop(getTitle(), 3, southPanel,
                             new Component[] {mainToolBar, cardPanel, menuTree});
        // The startup worker collects both remote results as an Object[2] of data source names and
        // current source. It then runs the permission check in the same background step, so the
        // hook sees the check's outcome together with the data.
        worker.setWorker(new WireWorker.Worker() {
          public Object work() throws Throwable {
            Object result = fetchServerData();

            // Runs here, not in the hook, because SysUserPaHelper.validate is a remote-backed
            // check. Its boolean lands in auditViewAllowed, which the hook reads right after.
            checkAuditView();

            return result;
          }
        });
        // Startup hook. It clears all three callbacks so the later action workers start without
        // them, fills the SQL card's data source combo, and then either enables the buttons or
        // closes the frame.
        worker.setHook(new WireWorker.Hook() {
          public void hook(Object result) {
            // The corrector and resumer installed for startup would otherwise stay attached to the
            // shared worker and close the frame on a failure of any later action.
            worker.setHook(null);
            worker.setCorrector(null);
            worker.setResumer(null);
            firstOpen = false;

            boolean dataSourceLoaded = true;

            // loadDataSources can throw, for example on an unexpected cast, and a failure here is
            // shown as an error dialog instead of escaping the hook. The dataSourceLoaded flag
            // then closes the frame below.
            try {
              loadDataSources(result);
            }
            catch (Throwable t) {
              dataSourceLoaded = false;

              JOptionPane.showMessageDialog(SysConsoleDeskFrame.this,
                                            ExceptionFormat.format(t),
                                            SysConsoleDeskFrame.this.getTitle(),
                                            JOptionPane.ERROR_MESSAGE);
            }

            // The frame stays open only if both the permission check passed and the combo was
            // filled. If either is false, the closing event below leads to dispose through
            // internalFrameClosing.
            if (auditViewAllowed && dataSourceLoaded) {
              updateButtonStates();
              return;
            }

            SysConsoleDeskFrame.this.fireInternalFrameEvent(
                InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
        });
        // Runs with the Throwable from a failed startup, for example a thrown server message from
        // fetchServerData. It clears the startup callbacks and closes the frame, because the
        // console cannot be used without the startup data.
        worker.setCorrector(new WireWorker.Corrector() {
          public void correct(Throwable t) {
            worker.setHook(null);
            worker.setCorrector(null);
            worker.setResumer(null);
            SysConsoleDeskFrame.this.fireInternalFrameEvent(
                InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
        });
        // Resumer path for the startup run. Like the corrector, it clears all three callbacks and
        // closes the frame instead of leaving it open without data sources or a permission result.
        worker.setResumer(new WireWorker.Resumer() {
          public void resume() {
            worker.setHook(null);
            worker.setCorrector(null);
            worker.setResumer(null);
            SysConsoleDeskFrame.this.fireInternalFrameEvent(
                InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
        });
        // Starts the startup run only after Worker, Hook, Corrector and Resumer are all in place,
        // so none of the callbacks is missed.
        worker.start();
      }

      // CloseAction and the startup failure paths both end up here. Interrupting first stops any
      // work in progress before the frame is disposed.
      public void internalFrameClosing(InternalFrameEvent e) {
        worker.interrupt();
        SysConsoleDeskFrame.this.dispose();
      }

      // Each toolbar whose top-level ancestor is a Window has that window disposed. This releases
      // the separate windows that toolbars were floated into, since those windows sit outside the
      // internal frame's own component tree.
      public void internalFrameClosed(InternalFrameEvent e) {
        JToolBar[] toolBars = new JToolBar[] {mainToolBar, serverToolBar,
                                serviceToolBar, schedulerToolBar,
                                dataSourceToolBar, sessionToolBar, handlerToolBar,
                                sqlToolBar, commandToolBar, externalCommandToolBar
        };

        // The toolbar list must name every toolbar built in jbInit, or a floated toolbar that is
        // left out keeps its window after close.
        for (JToolBar toolBar : toolBars) {
          Container container = toolBar.getTopLevelAncestor();

          if (container instanceof Window) {
            ( (Window) container).dispose();
          }
        }
      }
    });
  }

  /**
   * Creates the eight list data sets and their columns, then the frame chrome, the tree and the
   * cards. Each card is added to cardPanel under its own component name, which buildMenuTree later
   * stores as a node code. The order matters only where a component is used right after it is
   * created, such as the table row heights read for the scroll pane preferred sizes.
   */
  private void jbInit() throws Exception {
    serverInfoData = new StorageDataSet();
    senderData = new StorageDataSet();
    receiverData = new StorageDataSet();
    serviceData = new StorageDataSet();
    schedulerData = new StorageDataSet();
    dataSourceData = new StorageDataSet();
    sessionData = new StorageDataSet();
    handlerData = new StorageDataSet();

    // Each Column takes its definition from a DataModel entry written as TABLE.FIELD. The field
    // part, such as USER or STATUS, is the name used by the getColumn, getString and getVariant
    // lookups elsewhere in this class.
    Column column1 = new Column();

    column1.setModel("ITEM_VAL.ITEM");

    Column column2 = new Column();

    column2.setModel("ITEM_VAL.VALUE");
    serverInfoData.setColumns(new Column[] {column1, column2});

    Column column3 = new Column();

    column3.setModel("SENDER.SERVICE");

    Column column4 = new Column();

    column4.setModel("SENDER.ID");

    Column column5 = new Column();

    column5.setModel("SENDER.SESSIONS");

    Column column6 = new Column();

    column6.setModel("SENDER.JOBS");
    senderData.setColumns(new Column[] {column3, column4, column5, column6});
    // Marked read-only, so the tables cannot change rows. Rows change only when a hook empties and
    // reloads a set, sets a STATUS value or deletes a row.
    senderData.setEditable(false);

    // The receiver table uses the same SENDER column models as the sender table, so both cards
    // show the same four columns: service, id, sessions and jobs.
    Column column7 = new Column();

    column7.setModel("SENDER.SERVICE");

    Column column8 = new Column();

    column8.setModel("SENDER.ID");

    Column column9 = new Column();

    column9.setModel("SENDER.SESSIONS");

    Column column10 = new Column();

    column10.setModel("SENDER.JOBS");
    receiverData.setColumns(new Column[] {column7, column8, column9, column10});
    receiverData.setEditable(false);

    Column column11 = new Column();

    column11.setModel("SERVICE.NAME");

    Column column12 = new Column();

    column12.setModel("SERVICE.LIC_ID");

    Column column13 = new Column();

    column13.setModel("SERVICE.COMPANY");

    Column column14 = new Column();

    column14.setModel("SERVICE.SESSIONS");

    Column column15 = new Column();

    column15.setModel("SERVICE.A_HDLRS");

    Column column16 = new Column();

    column16.setModel("SERVICE.Q_HDLRS");

    Column column17 = new Column();

    column17.setModel("SERVICE.A_HKS");

    Column column18 = new Column();

    column18.setModel("SERVICE.Q_HKS");

    Column column19 = new Column();

    column19.setModel("SERVICE.A_CLKS");

    Column column20 = new Column();

    column20.setModel("SERVICE.Q_CLKS");

    Column column21 = new Column();

    column21.setModel("SERVICE.STATUS");
    // Eleven service columns. STATUS is the only one updateButtonStates reads, and NAME is the key
    // every service action sends to the server.
    serviceData.setColumns(new Column[] {column11, column12, column13, column14,
                           column15, column16, column17, column18, column19,
                           column20, column21});
    serviceData.setEditable(false);

    Column column22 = new Column();

    column22.setModel("SCHEDULER.NAME");

    Column column23 = new Column();

    column23.setModel("SCHEDULER.TASKS");

    Column column24 = new Column();

    column24.setModel("SCHEDULER.STATUS");
    schedulerData.setColumns(new Column[] {column22, column23, column24});
    schedulerData.setEditable(false);

    Column column25 = new Column();

    column25.setModel("DATA_SOURCE.NAME");

    Column column26 = new Column();

    column26.setModel("DATA_SOURCE.A_CONS");

    Column column27 = new Column();

    column27.setModel("DATA_SOURCE.P_CONS");
    dataSourceData.setColumns(new Column[] {column25, column26, column27});
    dataSourceData.setEditable(false);

    Column column28 = new Column();

    column28.setModel("SESSION.SERVICE");

    Column column29 = new Column();

    column29.setModel("SESSION.SESSION");

    Column column30 = new Column();

    column30.setModel("SESSION.USER");

    Column column31 = new Column();

    column31.setModel("SESSION.STATUS");

    Column column32 = new Column();

    column32.setModel("SESSION.IP_ADDR");

    Column column33 = new Column();

    column33.setModel("SESSION.WHEN_CONNECTED");

    Column column34 = new Column();

    column34.setModel("SESSION.FRAME_SENT");

    Column column35 = new Column();

    column35.setModel("SESSION.FRAME_RECEIVED");

    Column column36 = new Column();

    column36.setModel("SESSION.LAST_SENT_AT");

    Column column37 = new Column();

    column37.setModel("SESSION.LAST_RECEIVED_AT");

    Column column38 = new Column();

    column38.setModel("SESSION.LAST_HEART_BEAT_AT");
    sessionData.setColumns(new Column[] {column28, column29, column30, column31,
                           column32, column33, column34, column35, column36,
                           column37, column38});
    sessionData.setEditable(false);

    Column column39 = new Column();

    column39.setModel("HANDLER.SERVICE");

    Column column40 = new Column();

    column40.setModel("HANDLER.HANDLER");

    Column column41 = new Column();

    column41.setModel("HANDLER.SESSION");

    Column column42 = new Column();

    column42.setModel("HANDLER.USER");

    Column column43 = new Column();

    column43.setModel("HANDLER.QUEUE_TIME");

    Column column44 = new Column();

    column44.setModel("HANDLER.START_TIME");

    Column column45 = new Column();

    column45.setModel("HANDLER.PROTOCOL");

    Column column46 = new Column();

    column46.setModel("HANDLER.INTERFACE");

    Column column47 = new Column();

    column47.setModel("HANDLER.METHOD");

    Column column48 = new Column();

    column48.setModel("HANDLER.DESCRIPTION");
    handlerData.setColumns(new Column[] {column39, column40, column41, column42,
                           column43, column44, column45, column46, column47,
                           column48});
    handlerData.setEditable(false);
    // The title from the CONSOLE_DESK caption is also the name handed to worker.attachDesktop on
    // first open.
    this.setTitle(DataModel.getDefault().getCaption("CONSOLE_DESK"));
    // Disposing on close pairs with internalFrameClosing, which interrupts the worker before
    // calling dispose itself.
    this.setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
    this.setClosable(true);
    this.setMaximizable(true);
    this.setIconifiable(true);
    this.setResizable(true);

    // Holds the close and refresh buttons. Refresh is enabled only while a card with refreshable
    // data is showing.
    mainToolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    this.getContentPane().add(mainToolBar, BorderLayout.NORTH);

    closeButton = new JButton();
    closeButton.setAction(closeAction);
    // The action set the button's text from its name. Clearing the text leaves an icon-only
    // button, and the action's SHORT_DESCRIPTION still serves as its tooltip. The same pattern
    // repeats for every toolbar button below.
    closeButton.setText("");
    mainToolBar.add(closeButton);
    mainToolBar.addSeparator();

    refreshButton = new JButton();
    refreshButton.setAction(refreshAction);
    refreshButton.setText("");
    mainToolBar.add(refreshButton);

    // Tree on the left, cards on the right. One-touch expansion lets the user collapse either side
    // with a single click.
    mainSplit = new JSplitPane();
    mainSplit.setOneTouchExpandable(true);
    this.getContentPane().add(mainSplit, BorderLayout.CENTER);

    itemPanel = new JPanel();
    itemPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption(
        "ITEM"),
                                         TitledBorder.DEFAULT_JUSTIFICATION,
                                         TitledBorder.DEFAULT_POSITION, null,
                                         null));
    itemPanel.setLayout(new BorderLayout());
    mainSplit.setLeftComponent(itemPanel);

    treeScroll = new JScrollPane();
    itemPanel.add(treeScroll, BorderLayout.CENTER);

    // Navigation tree. Its nodes hold CodeValue objects whose code is a card name, or null for
    // group nodes and the root.
    menuTree = new JTree();
    menuTree.setVisibleRowCount(15);
    menuTree.setRowHeight(25);
    menuTree.setRootVisible(true);
    treeScroll.setViewportView(menuTree);
    // A selection shows the matching card, recomputes button states and triggers a refresh, so the
    // tree is the main driver of data loading.
    menuTree.addTreeSelectionListener(new MenuTreeSelectionListener());

    // CardLayout container. The first card added, the blank panel, is the one shown until a tree
    // node is chosen.
    cardPanel = new JPanel();
    cardPanel.setLayout(new CardLayout());
    mainSplit.setRightComponent(cardPanel);

    blankPanel = new JPanel();
    blankPanel.setBorder(new TitledBorder(null, DataModel.getDefault().
                                          getCaption("INTRODUCTION"),
                                          TitledBorder.DEFAULT_JUSTIFICATION,
                                          TitledBorder.DEFAULT_POSITION, null,
                                          null));
    // The blank panel's name is the fallback card for any selection whose node has no code, such
    // as the root and the group nodes.
    blankPanel.setName("blankPanel");
    blankPanel.setLayout(new BorderLayout());
    cardPanel.add(blankPanel, blankPanel.getName());

    serverPanel = new JPanel();
    // This name is the node code that RefreshAction matches to call serverInformation and fill the
    // item and value table.
    serverPanel.setName("serverInfoPanel");
    serverPanel.setBorder(new TitledBorder(null, DataModel.getDefault().
                                           getCaption("SERVER"),
                                           TitledBorder.DEFAULT_JUSTIFICATION,
                                           TitledBorder.DEFAULT_POSITION, null,
                                           null));
    serverPanel.setLayout(new BorderLayout());
    cardPanel.add(serverPanel, serverPanel.getName());

    serverToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().
        getCaption("TOOL_BAR_OF"),
        DataModel.getDefault().
        getCaption("SERVER")));
    serverPanel.add(serverToolBar, BorderLayout.NORTH);

    gcButton = new JButton();
    gcButton.setAction(gcAction);
    gcButton.setText("");
    serverToolBar.add(gcButton);

    shutDownButton = new JButton();
    shutDownButton.setAction(shutDownAction);
    shutDownButton.setText("");
    serverToolBar.add(shutDownButton);

    // Popup that asks for shutdown options before anything is sent. ShutDownAction only opens it,
    // and the confirm button inside it runs the shutdown.
    shutDownMenu = new JPopupMenu();
    attachPopupMenu(shutDownButton, shutDownMenu);

    shutDownOptionsPanel = new JPanel();
    shutDownOptionsPanel.setLayout(new FlowLayout());
    shutDownMenu.add(shutDownOptionsPanel);

    // Read by the shutdown worker when it runs and passed as the shutdown call's boolean argument.
    noWaitCheck = new JCheckBox();
    noWaitCheck.setText(SysConsoleDeskFrame.resources.
                        getString("SERVER_SHUTDOWN_NO_WAIT"));
    shutDownOptionsPanel.add(noWaitCheck);

    // The confirm action has no name or icon of its own, so the button's label is set directly
    // here instead of being cleared.
    shutDownConfirmButton = new JButton();
    shutDownConfirmButton.setAction(serverShutDownConfirmAction);
    shutDownConfirmButton.setText(DataModel.getDefault().getCaption("CONFIRM"));
    shutDownOptionsPanel.add(shutDownConfirmButton);

    serverListPanel = new JPanel();
    serverListPanel.setBorder(new TitledBorder(null, DataModel.getDefault().
                                               getCaption("LIST"),
                                               TitledBorder.DEFAULT_JUSTIFICATION,
                                               TitledBorder.DEFAULT_POSITION,
                                               null, null));
    serverListPanel.setLayout(new BorderLayout());
    serverPanel.add(serverListPanel, BorderLayout.CENTER);

    serverListScroll = new TableScrollPane();
    serverListPanel.add(serverListScroll, BorderLayout.CENTER);

    serverInfoTable = new JdbTable();
    serverListScroll.setViewportView(serverInfoTable);
    serverInfoTable.setName("serverInfoTable");
    serverInfoTable.setDataSet(serverInfoData);
    serverInfoTable.setEditable(false);
    // Sizes the viewport from the row height. For example, a row height of 16 gives 480 by 240
    // pixels. The same 30 by 15 ratio is used for every list table.
    serverListScroll.setPreferredSize(new Dimension(serverInfoTable.getRowHeight() *
        30, serverInfoTable.getRowHeight() * 15));

    timePanel = new JPanel();
    timePanel.setName("timePanel");
    timePanel.setBorder(new TitledBorder(null, DataModel.getDefault().
                                         getCaption("SYSTEM_TIME"),
                                         TitledBorder.DEFAULT_JUSTIFICATION,
                                         TitledBorder.DEFAULT_POSITION, null,
                                         null));
    GridBagLayout gridBagLayout1 = new GridBagLayout();

    // Columns 0 and 3 are 5-pixel gutters around the label in column 1 and the field in column 2,
    // and the zero-width row 1 leaves a 5-pixel spacer row under the content.
    gridBagLayout1.columnWidths = new int[] {5, 0, 0, 5};
    gridBagLayout1.rowHeights = new int[] {0, 5};
    timePanel.setLayout(gridBagLayout1);
    cardPanel.add(timePanel, timePanel.getName());

    timeLabel = new JLabel();
    timeLabel.setText(DataModel.getDefault().getLabel("SYSTEM_TIME"));
    timePanel.add(timeLabel,
                  new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                         GridBagConstraints.WEST,
                                         GridBagConstraints.NONE,
                                         new Insets(0, 0, 0, 0), 0, 0));

    timeField = new JTextField();
    timeField.setEditable(false);
    timePanel.add(timeField,
                  new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                         GridBagConstraints.CENTER,
                                         GridBagConstraints.HORIZONTAL,
                                         new Insets(0, 0, 0, 0), 0, 0));

    // Sits in row 1 with a vertical weight of 1, so it takes up all the extra height and keeps the
    // time label and field at the top of the card.
    timeValuePanel = new JPanel();
    timeValuePanel.setLayout(new BorderLayout());
    timePanel.add(timeValuePanel,
                  new GridBagConstraints(2, 1, 1, 1, 0.0, 1.0,
                                         GridBagConstraints.CENTER,
                                         GridBagConstraints.NONE,
                                         new Insets(0, 0, 0, 0), 0, 0));

    senderPanel = new JPanel();
    senderPanel.setName("senderPanel");
    senderPanel.setBorder(new TitledBorder(null, DataModel.getDefault().
                                           getCaption("SENDER"),
                                           TitledBorder.DEFAULT_JUSTIFICATION,
                                           TitledBorder.DEFAULT_POSITION, null,
                                           null));
    senderPanel.setLayout(new BorderLayout());
    cardPanel.add(senderPanel, senderPanel.getName());

    // Filter form on top, list below. Sender, receiver, session and handler cards share this
    // layout.
    senderSplit = new JSplitPane();
    senderSplit.setOneTouchExpandable(true);
    senderSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
    senderPanel.add(senderSplit, BorderLayout.CENTER);

    senderFilterPanel = new JPanel();
    senderFilterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().
                                                 getCaption("FILTER_CONDITIONS"),
                                                 TitledBorder.DEFAULT_JUSTIFICATION,
                                                 TitledBorder.DEFAULT_POSITION,
                                                 null, null));
    GridBagLayout gridBagLayout3 = new GridBagLayout();

    // Same 5-pixel gutter grid as the time card: label in column 1, stretching field in column 2.
    gridBagLayout3.rowHeights = new int[] {0, 5};
    gridBagLayout3.columnWidths = new int[] {5, 0, 0, 5};
    senderFilterPanel.setLayout(gridBagLayout3);
    senderSplit.setTopComponent(senderFilterPanel);

    senderServiceLabel = new JLabel();
    senderServiceLabel.setText(DataModel.getDefault().getLabel("SERVICE"));
    senderFilterPanel.add(senderServiceLabel,
                          new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.NONE,
                                                 new Insets(0, 0, 0, 0), 0, 0));

    // The trimmed text is always sent as the service property for senders, even when it is empty.
    // The session and handler filters leave empty values out instead.
    senderServiceField = new JTextField();
    senderFilterPanel.add(senderServiceField,
                          new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                                 GridBagConstraints.CENTER,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(0, 0, 0, 0), 0, 0));

    senderListPanel = new JPanel();
    senderListPanel.setBorder(new TitledBorder(null, DataModel.getDefault().
                                               getCaption("LIST"),
                                               TitledBorder.DEFAULT_JUSTIFICATION,
                                               TitledBorder.DEFAULT_POSITION,
                                               null, null));
    senderListPanel.setLayout(new BorderLayout());
    senderSplit.setBottomComponent(senderListPanel);

    senderScroll = new TableScrollPane();
    senderListPanel.add(senderScroll, BorderLayout.CENTER);

    senderTable = new JdbTable();
    senderTable.setName("senderTable");
    senderTable.setDataSet(senderData);
    senderScroll.setViewportView(senderTable);
    senderTable.setEditable(false);
    senderScroll.setPreferredSize(new Dimension(senderTable.getRowHeight() *
        30, senderTable.getRowHeight() * 15));

    receiverPanel = new JPanel();
    receiverPanel.setName("receiverPanel");
    receiverPanel.setBorder(new TitledBorder(null, DataModel.getDefault().
                                             getCaption("RECEIVER"),
                                             TitledBorder.DEFAULT_JUSTIFICATION,
                                             TitledBorder.DEFAULT_POSITION,
                                             null, null));
    receiverPanel.setLayout(new BorderLayout());
    cardPanel.add(receiverPanel, receiverPanel.getName());

    receiverSplit = new JSplitPane();
    receiverSplit.setOneTouchExpandable(true);
    receiverSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
    receiverPanel.add(receiverSplit, BorderLayout.CENTER);

    receiverFilterPanel = new JPanel();
    receiverFilterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().
        getCaption("FILTER_CONDITIONS"),
        TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    GridBagLayout gridBagLayout2 = new GridBagLayout();

    gridBagLayout2.rowHeights = new int[] {0, 5};
    gridBagLayout2.columnWidths = new int[] {5, 0, 0, 5};
    receiverFilterPanel.setLayout(gridBagLayout2);
    receiverSplit.setTopComponent(receiverFilterPanel);

    receiverServiceLabel = new JLabel();
    receiverServiceLabel.setText(DataModel.getDefault().getLabel("SERVICE"));
    receiverFilterPanel.add(receiverServiceLabel,
                            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0, 0));

    receiverServiceField = new JTextField();
    receiverFilterPanel.add(receiverServiceField,
                            new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0, 0));

    receiverListPanel = new JPanel();
    receiverListPanel.setBorder(new TitledBorder(null, DataModel.getDefault().
                                                 getCaption("LIST"),
                                                 TitledBorder.
                                                 DEFAULT_JUSTIFICATION,
                                                 TitledBorder.DEFAULT_POSITION,
                                                 null, null));
    receiverListPanel.setLayout(new BorderLayout());
    receiverSplit.setBottomComponent(receiverListPanel);

    receiverScroll = new TableScrollPane();
    receiverListPanel.add(receiverScroll, BorderLayout.CENTER);

    // Shows receiverData. Like the other list tables, it is named and non-editable, and the data
    // set is its only data source.
    receiverTable = new JdbTable();
    receiverTable.setName("receiverTable");
    receiverTable.setDataSet(receiverData);
    receiverScroll.setViewportView(receiverTable);
    receiverTable.setEditable(false);
    receiverScroll.setPreferredSize(new Dimension(receiverTable.getRowHeight() *
        30, receiverTable.getRowHeight() * 15));

    servicePanel = new JPanel();
    servicePanel.setName("servicePanel");
    servicePanel.setBorder(new TitledBorder(null, DataModel.getDefault().
                                            getCaption("SERVICE"),
                                            TitledBorder.DEFAULT_JUSTIFICATION,
                                            TitledBorder.DEFAULT_POSITION,
                                            null, null));
    servicePanel.setLayout(new BorderLayout());
    cardPanel.add(servicePanel, servicePanel.getName());

    serviceToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().
        getCaption("TOOL_BAR_OF"),
        DataModel.getDefault().
        getCaption("SERVICE")));
    servicePanel.add(serviceToolBar, BorderLayout.NORTH);

    serviceStartUpButton = new JButton();
    serviceStartUpButton.setAction(serviceStartUpAction);
    serviceStartUpButton.setText("");
    serviceToolBar.add(serviceStartUpButton);

    servicePauseButton = new JButton();
    servicePauseButton.setAction(servicePauseAction);
    servicePauseButton.setText("");
    serviceToolBar.add(servicePauseButton);

    // Popup holding the pause options. ServicePauseAction opens it only while the worker is idle,
    // and its confirm button sends the actual pause request.
    servicePauseMenu = new JPopupMenu();
    attachPopupMenu(servicePauseButton, servicePauseMenu);

    pauseOptionsPanel = new JPanel();
    pauseOptionsPanel.setLayout(new FlowLayout());
    servicePauseMenu.add(pauseOptionsPanel);

    // Read by runActionOnSelectedRows for each service being paused and passed as pauseService's
    // boolean argument.
    pauseClearCheck = new JCheckBox();
    pauseClearCheck.setText(SysConsoleDeskFrame.resources.
                            getString("SERVICE_PAUSE_CLEAR"));
    pauseOptionsPanel.add(pauseClearCheck);

    pauseConfirmButton = new JButton();
    pauseConfirmButton.setAction(servicePauseConfirmAction);
    pauseConfirmButton.setText(DataModel.getDefault().getCaption("CONFIRM"));
    pauseOptionsPanel.add(pauseConfirmButton);

    serviceResumeButton = new JButton();
    serviceResumeButton.setAction(serviceResumeAction);
    serviceResumeButton.setText("");
    serviceToolBar.add(serviceResumeButton);

    serviceCloseButton = new JButton();
    serviceCloseButton.setAction(serviceCloseAction);
    serviceCloseButton.setText("");
    serviceToolBar.add(serviceCloseButton);
    serviceToolBar.addSeparator();

    serviceClearHandlerButton = new JButton();
    serviceClearHandlerButton.setAction(serviceClearHandlerAction);
    serviceClearHandlerButton.setText("");
    serviceToolBar.add(serviceClearHandlerButton);

    serviceClearClerkButton = new JButton();
    serviceClearClerkButton.setAction(serviceClearClerkAction);
    serviceClearClerkButton.setText("");
    serviceToolBar.add(serviceClearClerkButton);

    serviceClearHookButton = new JButton();
    serviceClearHookButton.setAction(serviceClearHookAction);
    serviceClearHookButton.setText("");
    serviceToolBar.add(serviceClearHookButton);

    serviceListPanel = new JPanel();
    serviceListPanel.setBorder(new TitledBorder(null, DataModel.getDefault().
                                                getCaption("LIST"),
                                                TitledBorder.DEFAULT_JUSTIFICATION,
                                                TitledBorder.DEFAULT_POSITION,
                                                null, null));
    serviceListPanel.setLayout(new BorderLayout());
    servicePanel.add(serviceListPanel, BorderLayout.CENTER);

    serviceScroll = new TableScrollPane();
    serviceListPanel.add(serviceScroll, BorderLayout.CENTER);

    serviceTable = new JdbTable();
    serviceTable.setName("serviceTable");
    serviceTable.setDataSet(serviceData);
    serviceScroll.setViewportView(serviceTable);
    serviceTable.setEditable(false);
    serviceScroll.setPreferredSize(new Dimension(serviceTable.getRowHeight() * 30,
        serviceTable.getRowHeight() * 15));

    schedulerPanel = new JPanel();
    schedulerPanel.setName("schedulerPanel");
    schedulerPanel.setBorder(new TitledBorder(null, DataModel.getDefault().
                                              getCaption("SCHEDULER"),
                                              TitledBorder.DEFAULT_JUSTIFICATION,
                                              TitledBorder.DEFAULT_POSITION,
                                              null, null));
    schedulerPanel.setLayout(new BorderLayout());
    cardPanel.add(schedulerPanel, schedulerPanel.getName());

    schedulerToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().
        getCaption("TOOL_BAR_OF"),
        DataModel.getDefault().
        getCaption("SCHEDULER")));
    schedulerPanel.add(schedulerToolBar, BorderLayout.NORTH);

    schedulerStartUpButton = new JButton();
    schedulerStartUpButton.setAction(schedulerStartUpAction);
    schedulerStartUpButton.setText("");
    schedulerToolBar.add(schedulerStartUpButton);

    schedulerCloseButton = new JButton();
    schedulerCloseButton.setAction(schedulerCloseAction);
    schedulerCloseButton.setText("");
    schedulerToolBar.add(schedulerCloseButton);

    schedulerListPanel = new JPanel();
    schedulerListPanel.setBorder(new TitledBorder(null, DataModel.getDefault().
        getCaption("LIST"),
        TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION,
        null, null));
    schedulerListPanel.setLayout(new BorderLayout());
    schedulerPanel.add(schedulerListPanel, BorderLayout.CENTER);

    schedulerScroll = new TableScrollPane();
    schedulerListPanel.add(schedulerScroll, BorderLayout.CENTER);

    schedulerTable = new JdbTable();
    schedulerTable.setName("schedulerTable");
    schedulerTable.setDataSet(schedulerData);
    schedulerScroll.setViewportView(schedulerTable);
    schedulerTable.setEditable(false);
    schedulerScroll.setPreferredSize(new Dimension(schedulerTable.getRowHeight() *
        30, schedulerTable.getRowHeight() * 15));

    dataSourcePanel = new JPanel();
    dataSourcePanel.setName("dataSourcePanel");
    dataSourcePanel.setBorder(new TitledBorder(null, DataModel.getDefault().
                                               getCaption("DATA_SOURCE"),
                                               TitledBorder.DEFAULT_JUSTIFICATION,
                                               TitledBorder.DEFAULT_POSITION,
                                               null, null));
    dataSourcePanel.setLayout(new BorderLayout());
    cardPanel.add(dataSourcePanel, dataSourcePanel.getName());

    dataSourceToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().
        getCaption("TOOL_BAR_OF"),
        DataModel.getDefault().
        getCaption("DATA_SOURCE")));
    dataSourcePanel.add(dataSourceToolBar, BorderLayout.NORTH);

    dataSourceClearButton = new JButton();
    dataSourceClearButton.setAction(dataSourceClearAction);
    dataSourceClearButton.setText("");
    dataSourceToolBar.add(dataSourceClearButton);

    dataSourceResetButton = new JButton();
    dataSourceResetButton.setAction(dataSourceResetAction);
    dataSourceResetButton.setText("");
    dataSourceToolBar.add(dataSourceResetButton);

    dataSourceListPanel = new JPanel();
    dataSourceListPanel.setBorder(new TitledBorder(null, DataModel.getDefault().
        getCaption("LIST"),
        TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION,
        null, null));
    dataSourceListPanel.setLayout(new BorderLayout());
    dataSourcePanel.add(dataSourceListPanel, BorderLayout.CENTER);

    dataSourceScroll = new TableScrollPane();
    dataSourceListPanel.add(dataSourceScroll, BorderLayout.CENTER);

    dataSourceTable = new JdbTable();
    dataSourceTable.setName("dataSourceTable");
    dataSourceTable.setDataSet(dataSourceData);
    dataSourceScroll.setViewportView(dataSourceTable);
    dataSourceTable.setEditable(false);
    dataSourceScroll.setPreferredSize(new Dimension(dataSourceTable.getRowHeight() *
        30, dataSourceTable.getRowHeight() * 15));

    sessionPanel = new JPanel();
    sessionPanel.setName("sessionPanel");
    sessionPanel.setBorder(new TitledBorder(null, DataModel.getDefault().
                                            getCaption("SESSION"),
                                            TitledBorder.DEFAULT_JUSTIFICATION,
                                            TitledBorder.DEFAULT_POSITION,
                                            null, null));
    sessionPanel.setLayout(new BorderLayout());
    cardPanel.add(sessionPanel, sessionPanel.getName());

    sessionToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().
                                                       getCaption("TOOL_BAR_OF"),
        DataModel.getDefault().
        getCaption("SESSION")));
    sessionPanel.add(sessionToolBar, BorderLayout.NORTH);

    sessionKillButton = new JButton();
    sessionKillButton.setAction(sessionKillAction);
    sessionKillButton.setText("");
    sessionToolBar.add(sessionKillButton);

    sessionTraceButton = new JButton();
    sessionTraceButton.setAction(sessionTraceAction);
    sessionTraceButton.setText("");
    sessionToolBar.add(sessionTraceButton);

    sessionUntraceButton = new JButton();
    sessionUntraceButton.setAction(sessionUntraceAction);
    sessionUntraceButton.setText("");
    sessionToolBar.add(sessionUntraceButton);

    sessionSplit = new JSplitPane();
    sessionSplit.setOneTouchExpandable(true);
    sessionSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
    sessionPanel.add(sessionSplit, BorderLayout.CENTER);

    sessionFilterPanel = new JPanel();
    sessionFilterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().
                                                  getCaption("FILTER_CONDITIONS"),
                                                  TitledBorder.DEFAULT_JUSTIFICATION,
                                                  TitledBorder.DEFAULT_POSITION,
                                                  null, null));
    GridBagLayout gridBagLayout7 = new GridBagLayout();

    // Content rows 0 and 2 with 5-pixel spacer rows 1 and 3 between and after them.
    gridBagLayout7.rowHeights = new int[] {0, 5, 0, 5};
    // Three label and field pairs, in columns 1 and 2, 4 and 5, and 7 and 8, separated by 5-pixel
    // gutter columns 0, 3, 6 and 9.
    gridBagLayout7.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    sessionFilterPanel.setLayout(gridBagLayout7);
    sessionSplit.setTopComponent(sessionFilterPanel);

    sessionServiceLabel = new JLabel();
    sessionServiceLabel.setText(DataModel.getDefault().getLabel("SESSION"));
    sessionFilterPanel.add(sessionServiceLabel,
                           new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                  GridBagConstraints.WEST,
                                                  GridBagConstraints.NONE,
                                                  new Insets(0, 0, 0, 0), 0, 0));

    sessionServiceField = new JTextField();
    sessionFilterPanel.add(sessionServiceField,
                           new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                                  GridBagConstraints.CENTER,
                                                  GridBagConstraints.HORIZONTAL,
                                                  new Insets(0, 0, 0, 0), 0, 0));

    sessionUserLabel = new JLabel();
    sessionUserLabel.setText(DataModel.getDefault().getLabel("SYS_USER"));
    sessionFilterPanel.add(sessionUserLabel,
                           new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                                  GridBagConstraints.WEST,
                                                  GridBagConstraints.NONE,
                                                  new Insets(0, 0, 0, 0), 0, 0));

    sessionUserField = new JTextField();
    sessionFilterPanel.add(sessionUserField,
                           new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                                                  GridBagConstraints.CENTER,
                                                  GridBagConstraints.HORIZONTAL,
                                                  new Insets(0, 0, 0, 0), 0, 0));

    sessionStatusLabel = new JLabel();
    sessionStatusLabel.setText(DataModel.getDefault().getLabel("STATUS"));
    sessionFilterPanel.add(sessionStatusLabel,
                           new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
                                                  GridBagConstraints.WEST,
                                                  GridBagConstraints.NONE,
                                                  new Insets(0, 0, 0, 0), 0, 0));

    sessionStatusField = new JTextField();
    sessionFilterPanel.add(sessionStatusField,
                           new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
                                                  GridBagConstraints.CENTER,
                                                  GridBagConstraints.HORIZONTAL,
                                                  new Insets(0, 0, 0, 0), 0, 0));

    // Label built from the SCOPE_OF pattern with the sent-frame column caption filled in. The
    // matching from and to fields are combined into a scope string when a refresh runs.
    sessionSentScopeLabel = new JLabel();
    sessionSentScopeLabel.setText(MessageFormat.format(DataModel.getDefault().
        getLabel("SCOPE_OF"),
        DataModel.getDefault().
        getCaption("SESSION.FRAME_SENT")));
    sessionFilterPanel.add(sessionSentScopeLabel,
                           new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                                  GridBagConstraints.WEST,
                                                  GridBagConstraints.NONE,
                                                  new Insets(0, 0, 0, 0), 0, 0));

    // Nested grid holding from, dash and to. Both fields have a horizontal weight of 1, so they
    // split the width evenly around the fixed-width dash.
    sentScopePanel = new JPanel();
    GridBagLayout gridBagLayout4 = new GridBagLayout();

    sentScopePanel.setLayout(gridBagLayout4);
    sessionFilterPanel.add(sentScopePanel,
                           new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
                                                  GridBagConstraints.CENTER,
                                                  GridBagConstraints.HORIZONTAL,
                                                  new Insets(0, 0, 0, 0), 0, 0));

    sentFromField = new JTextField();
    sentScopePanel.add(sentFromField,
                       new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    // Visual separator only. The scope string sent to the server uses a tilde, not this dash.
    sentScopeDashLabel = new JLabel();
    sentScopeDashLabel.setText("-");
    sentScopePanel.add(sentScopeDashLabel,
                       new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    sentToField = new JTextField();
    sentScopePanel.add(sentToField,
                       new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    sessionReceivedScopeLabel = new JLabel();
    sessionReceivedScopeLabel.setText(MessageFormat.format(DataModel.getDefault().
        getLabel("SCOPE_OF"),
        DataModel.getDefault().
        getCaption("SESSION.FRAME_RECEIVED")));
    sessionFilterPanel.add(sessionReceivedScopeLabel,
                           new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
                                                  GridBagConstraints.WEST,
                                                  GridBagConstraints.NONE,
                                                  new Insets(0, 0, 0, 0), 0, 0));

    receivedScopePanel = new JPanel();
    GridBagLayout gridBagLayout5 = new GridBagLayout();

    receivedScopePanel.setLayout(gridBagLayout5);
    sessionFilterPanel.add(receivedScopePanel,
                           new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
                                                  GridBagConstraints.CENTER,
                                                  GridBagConstraints.HORIZONTAL,
                                                  new Insets(0, 0, 0, 0), 0, 0));

    receivedFromField = new JTextField();
    receivedScopePanel.add(receivedFromField,
                           new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                                                  GridBagConstraints.CENTER,
                                                  GridBagConstraints.HORIZONTAL,
                                                  new Insets(0, 0, 0, 0), 0, 0));

    receivedScopeDashLabel = new JLabel();
    receivedScopeDashLabel.setText("-");
    receivedScopePanel.add(receivedScopeDashLabel,
                           new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                  GridBagConstraints.CENTER,
                                                  GridBagConstraints.NONE,
                                                  new Insets(0, 0, 0, 0), 0, 0));

    receivedToField = new JTextField();
    receivedScopePanel.add(receivedToField,
                           new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                                  GridBagConstraints.CENTER,
                                                  GridBagConstraints.HORIZONTAL,
                                                  new Insets(0, 0, 0, 0), 0, 0));

    sessionListPanel = new JPanel();
    sessionListPanel.setBorder(new TitledBorder(null, DataModel.getDefault().
                                                getCaption("LIST"),
                                                TitledBorder.DEFAULT_JUSTIFICATION,
                                                TitledBorder.DEFAULT_POSITION,
                                                null, null));
    sessionListPanel.setLayout(new BorderLayout());
    sessionSplit.setBottomComponent(sessionListPanel);

    sessionScroll = new TableScrollPane();
    sessionListPanel.add(sessionScroll, BorderLayout.CENTER);

    sessionTable = new JdbTable();
    sessionTable.setName("sessionTable");
    sessionTable.setDataSet(sessionData);
    sessionScroll.setViewportView(sessionTable);
    sessionTable.setEditable(false);
    sessionScroll.setPreferredSize(new Dimension(sessionTable.getRowHeight() *
        30, sessionTable.getRowHeight() * 15));

    handlerPanel = new JPanel();
    handlerPanel.setName("handlerPanel");
    handlerPanel.setBorder(new TitledBorder(null, DataModel.getDefault().
                                            getCaption("HANDLER"),
                                            TitledBorder.DEFAULT_JUSTIFICATION,
                                            TitledBorder.DEFAULT_POSITION,
                                            null, null));
    handlerPanel.setLayout(new BorderLayout());
    cardPanel.add(handlerPanel, handlerPanel.getName());

    handlerToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().
                                                       getCaption("TOOL_BAR_OF"),
        DataModel.getDefault().
        getCaption("HANDLER")));
    handlerPanel.add(handlerToolBar, BorderLayout.NORTH);

    handlerKillButton = new JButton();
    handlerKillButton.setAction(handlerKillAction);
    handlerKillButton.setText("");
    handlerToolBar.add(handlerKillButton);

    handlerSplit = new JSplitPane();
    handlerSplit.setOneTouchExpandable(true);
    handlerSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
    handlerPanel.add(handlerSplit, BorderLayout.CENTER);

    handlerFilterPanel = new JPanel();
    handlerFilterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().
                                                  getCaption("FILTER_CONDITIONS"),
                                                  TitledBorder.DEFAULT_JUSTIFICATION,
                                                  TitledBorder.DEFAULT_POSITION,
                                                  null, null));
    GridBagLayout gridBagLayout6 = new GridBagLayout();

    // One content row and a 5-pixel spacer row under it.
    gridBagLayout6.rowHeights = new int[] {0, 5};
    // Two label and field pairs, service in columns 1 and 2 and user in columns 4 and 5, with
    // 5-pixel gutters in columns 0, 3 and 6.
    gridBagLayout6.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    handlerFilterPanel.setLayout(gridBagLayout6);
    handlerSplit.setTopComponent(handlerFilterPanel);

    handlerServiceLabel = new JLabel();
    handlerServiceLabel.setText(DataModel.getDefault().getLabel("SERVICE"));
    handlerFilterPanel.add(handlerServiceLabel,
                           new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                  GridBagConstraints.WEST,
                                                  GridBagConstraints.NONE,
                                                  new Insets(0, 0, 0, 0), 0, 0));

    handlerServiceField = new JTextField();
    handlerFilterPanel.add(handlerServiceField,
                           new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                                  GridBagConstraints.CENTER,
                                                  GridBagConstraints.HORIZONTAL,
                                                  new Insets(0, 0, 0, 0), 0, 0));

    handlerUserLabel = new JLabel();
    handlerUserLabel.setText(DataModel.getDefault().getLabel("SYS_USER"));
    handlerFilterPanel.add(handlerUserLabel,
                           new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                                  GridBagConstraints.WEST,
                                                  GridBagConstraints.NONE,
                                                  new Insets(0, 0, 0, 0), 0, 0));

    handlerUserField = new JTextField();
    handlerFilterPanel.add(handlerUserField,
                           new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                                                  GridBagConstraints.CENTER,
                                                  GridBagConstraints.HORIZONTAL,
                                                  new Insets(0, 0, 0, 0), 0, 0));

    handlerListPanel = new JPanel();
    handlerListPanel.setBorder(new TitledBorder(null, DataModel.getDefault().
                                                getCaption("LIST"),
                                                TitledBorder.DEFAULT_JUSTIFICATION,
                                                TitledBorder.DEFAULT_POSITION,
                                                null, null));
    handlerListPanel.setLayout(new BorderLayout());
    handlerSplit.setBottomComponent(handlerListPanel);

    handlerScroll = new TableScrollPane();
    handlerListPanel.add(handlerScroll, BorderLayout.CENTER);

    handlerTable = new JdbTable();
    handlerTable.setName("handlerTable");
    handlerTable.setDataSet(handlerData);
    handlerScroll.setViewportView(handlerTable);
    handlerTable.setEditable(false);
    handlerScroll.setPreferredSize(new Dimension(handlerTable.getRowHeight() *
        30, handlerTable.getRowHeight() * 15));

    sqlPanel = new JPanel();
    sqlPanel.setName("sqlPanel");
    // The SQL card's title is a literal instead of a DataModel caption, and the same literal
    // labels its tree node.
    sqlPanel.setBorder(new TitledBorder(null, "SQL",
                                        TitledBorder.DEFAULT_JUSTIFICATION,
                                        TitledBorder.DEFAULT_POSITION, null,
                                        null));
    sqlPanel.setLayout(new BorderLayout());
    cardPanel.add(sqlPanel, sqlPanel.getName());

    sqlToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().
        getCaption("TOOL_BAR_OF"), "SQL"));
    sqlPanel.add(sqlToolBar, BorderLayout.NORTH);

    sqlRunButton = new JButton();
    sqlRunButton.setAction(sqlRunAction);
    sqlRunButton.setText("");
    sqlToolBar.add(sqlRunButton);
    sqlToolBar.addSeparator();

    dataSourceLabel = new JLabel();
    dataSourceLabel.setText(DataModel.getDefault().getLabel("DATA_SOURCE"));
    sqlToolBar.add(dataSourceLabel);

    // Filled once by loadDataSources. Every item event on it starts a worker that sends the
    // selected name to the server with setDataSource.
    dataSourceCombo = new JComboBox();
    dataSourceCombo.addItemListener(new DataSourceNameComboItemListener());
    sqlToolBar.add(dataSourceCombo);

    sqlSplit = new JSplitPane();
    sqlSplit.setOneTouchExpandable(true);
    sqlSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
    sqlPanel.add(sqlSplit, BorderLayout.CENTER);

    sqlCommandPanel = new JPanel();
    sqlCommandPanel.setBorder(new TitledBorder(null, DataModel.getDefault().
                                               getCaption("COMMAND"),
                                               TitledBorder.DEFAULT_JUSTIFICATION,
                                               TitledBorder.DEFAULT_POSITION,
                                               null, null));
    sqlCommandPanel.setLayout(new BorderLayout());
    sqlSplit.setTopComponent(sqlCommandPanel);

    sqlScroll = new JScrollPane();
    sqlCommandPanel.add(sqlScroll, BorderLayout.CENTER);

    // Typing here re-enables or disables the run action depending on whether the trimmed text is
    // empty.
    sqlCommandArea = new JTextArea();
    sqlCommandArea.setRows(3);
    sqlCommandArea.addKeyListener(new SqlRequestAreaKeyListener());
    sqlScroll.setViewportView(sqlCommandArea);

    // Result sets from a SQL run are inserted as tabs in front of the info tab. Before each run,
    // every tab except the last is removed.
    resultTabs = new JTabbedPane();
    sqlSplit.setBottomComponent(resultTabs);

    // Added first, so it starts at index 0. Later result tabs are inserted before it, which keeps
    // it last and lets the clearing loop keep it.
    infoPanel = new JPanel();
    infoPanel.setLayout(new BorderLayout());
    resultTabs.addTab(DataModel.getDefault().getCaption("INFO"), infoPanel);

    infoScroll = new JScrollPane();
    infoPanel.add(infoScroll, BorderLayout.CENTER);

    infoTextArea = new JTextArea();
    infoScroll.setViewportView(infoTextArea);

    commandPanel = new JPanel();
    commandPanel.setName("commandPanel");
    // Title built from the MODE_OF pattern with the COMMAND caption. The same formatted text names
    // its toolbar and its tree node.
    commandPanel.setBorder(new TitledBorder(null,
                                            MessageFormat.format(DataModel.
        getDefault().
        getCaption("MODE_OF"),
        DataModel.getDefault().
        getCaption("COMMAND")),
                                            TitledBorder.DEFAULT_JUSTIFICATION,
                                            TitledBorder.DEFAULT_POSITION,
                                            null, null));
    commandPanel.setLayout(new BorderLayout());
    cardPanel.add(commandPanel, commandPanel.getName());

    commandToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().
        getCaption("TOOL_BAR_OF"),
        MessageFormat.format(DataModel.
        getDefault().
        getCaption(
        "MODE_OF"),
        DataModel.getDefault().
        getCaption(
        "COMMAND"))));
    commandPanel.add(commandToolBar, BorderLayout.NORTH);

    commandRunButton = new JButton();
    commandRunButton.setAction(commandRunAction);
    commandRunButton.setText("");
    commandToolBar.add(commandRunButton);

    commandSplit = new JSplitPane();
    commandSplit.setOneTouchExpandable(true);
    commandSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
    commandPanel.add(commandSplit, BorderLayout.CENTER);

    commandInputPanel = new JPanel();
    commandInputPanel.setBorder(new TitledBorder(null,
                                                 DataModel.getDefault().
                                                 getCaption("COMMAND"),
                                                 TitledBorder.
                                                 DEFAULT_JUSTIFICATION,
                                                 TitledBorder.DEFAULT_POSITION,
                                                 null, null));
    commandInputPanel.setLayout(new BorderLayout());
    commandSplit.setTopComponent(commandInputPanel);

    commandInputScroll = new JScrollPane();
    commandInputPanel.add(commandInputScroll, BorderLayout.CENTER);

    // Its trimmed text is passed to Command.execute when the run action fires.
    commandTextArea = new JTextArea();
    commandTextArea.setRows(3);
    commandTextArea.addKeyListener(new CommandRequestAreaKeyListener());
    commandInputScroll.setViewportView(commandTextArea);

    commandResultPanel = new JPanel();
    commandResultPanel.setBorder(new TitledBorder(null,
                                                  DataModel.getDefault().
                                                  getCaption("RESULT"),
                                                  TitledBorder.
                                                  DEFAULT_JUSTIFICATION,
                                                  TitledBorder.DEFAULT_POSITION,
                                                  null, null));
    commandResultPanel.setLayout(new BorderLayout());
    commandSplit.setBottomComponent(commandResultPanel);

    commandResultScroll = new JScrollPane();
    commandResultPanel.add(commandResultScroll, BorderLayout.CENTER);

    commandResultArea = new JTextArea();
    commandResultScroll.setViewportView(commandResultArea);

    externalCommandPanel = new JPanel();
    externalCommandPanel.setName("externalCommandPanel");
    externalCommandPanel.setBorder(new TitledBorder(null, DataModel.getDefault().
        getCaption("EXTERNAL_COMMAND"),
        TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION,
        null, null));
    externalCommandPanel.setLayout(new BorderLayout());
    cardPanel.add(externalCommandPanel, externalCommandPanel.getName());

    externalCommandToolBar = new JToolBar(MessageFormat.format(DataModel.
        getDefault().
        getCaption("TOOL_BAR_OF"),
        DataModel.
        getDefault().
        getCaption("EXTERNAL_COMMAND")));
    externalCommandPanel.add(externalCommandToolBar, BorderLayout.NORTH);

    externalCommandRunButton = new JButton();
    externalCommandRunButton.setAction(externalCommandRunAction);
    externalCommandRunButton.setText("");
    externalCommandToolBar.add(externalCommandRunButton);

    externalCommandSplit = new JSplitPane();
    externalCommandSplit.setOneTouchExpandable(true);
    externalCommandSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
    externalCommandPanel.add(externalCommandSplit, BorderLayout.CENTER);

    externalInputPanel = new JPanel();
    externalInputPanel.setBorder(new TitledBorder(null,
                                                  DataModel.getDefault().
                                                  getCaption("COMMAND"),
                                                  TitledBorder.
                                                  DEFAULT_JUSTIFICATION,
                                                  TitledBorder.DEFAULT_POSITION,
                                                  null, null));
    externalInputPanel.setLayout(new BorderLayout());
    externalCommandSplit.setTopComponent(externalInputPanel);

    externalInputScroll = new JScrollPane();
    externalInputPanel.add(externalInputScroll, BorderLayout.CENTER);

    // Its first token becomes the command, upper-cased, and the remainder the argument string, in
    // ExternalCommandRunAction.
    externalCommandArea = new JTextArea();
    externalCommandArea.setRows(3);
    externalCommandArea.addKeyListener(new ExternalCommandRequestAreaKeyListener());
    externalInputScroll.setViewportView(externalCommandArea);

    externalResultPanel = new JPanel();
    externalResultPanel.setBorder(new TitledBorder(null,
                                                   DataModel.getDefault().
                                                   getCaption("RESULT"),
                                                   TitledBorder.
                                                   DEFAULT_JUSTIFICATION,
                                                   TitledBorder.DEFAULT_POSITION,
                                                   null, null));
    externalResultPanel.setLayout(new BorderLayout());
    externalCommandSplit.setBottomComponent(externalResultPanel);

    externalResultScroll = new JScrollPane();
    externalResultPanel.add(externalResultScroll, BorderLayout.CENTER);

    externalResultArea = new JTextArea();
    externalResultScroll.setViewportView(externalResultArea);

    // Given to the worker in attachDesktop on first open. It must be in place before the first
    // open event.
    southPanel = new JPanel();
    southPanel.setLayout(new BorderLayout());
    this.getContentPane().add(southPanel, BorderLayout.SOUTH);
  }

  /**
   * Asks SysUserPaHelper whether the SYS_AUDIT_VIEW permission holds and stores the answer in
   * auditViewAllowed. It is called only from the startup worker, and the startup hook closes the
   * frame when the answer is false.
   */
  private void checkAuditView() {
    VariantHolder message = new VariantHolder();

    auditViewAllowed = SysUserPaHelper.validate(null, "SYS_AUDIT_VIEW",
                                                Global.UNKNOWN_ID, message);
    return;
  }

  /**
   * Builds the navigation tree. Group nodes and the root carry a null code and show the blank
   * card. Each leaf carries the component name of its panel as its code. The direct children of
   * the root are then expanded so every leaf is visible at once.
   */
  private void buildMenuTree() {
    DefaultMutableTreeNode root = new DefaultMutableTreeNode(new CodeValue(null,
        DataModel.getDefault().getCaption("CONSOLE_DESK")));
    DefaultTreeModel rootModel = new DefaultTreeModel(root);

    menuTree.setModel(rootModel);

    // Server group node with a null code. Its two leaves open the overview card and the system
    // time card.
    DefaultMutableTreeNode aNode = new DefaultMutableTreeNode(new CodeValue(null,
        DataModel.getDefault().getCaption("SERVER")));

    root.add(aNode);
    aNode.add(new DefaultMutableTreeNode(new CodeValue(serverPanel.getName(),
        DataModel.getDefault().
        getCaption("OVERVIEW"))));
    aNode.add(new DefaultMutableTreeNode(new CodeValue(timePanel.getName(),
        DataModel.getDefault().
        getCaption("SYSTEM_TIME"))));

    // Communication group with a null code, holding the sender and receiver leaves.
    aNode = new DefaultMutableTreeNode(new CodeValue(null,
                                                     DataModel.getDefault().
                                                     getCaption("COMMUNICATION")));
    root.add(aNode);

    DefaultMutableTreeNode aNode2 = new DefaultMutableTreeNode(new CodeValue(
        senderPanel.getName(), DataModel.getDefault().getCaption("SENDER")));

    aNode.add(aNode2);

    aNode2 = new DefaultMutableTreeNode(new CodeValue(receiverPanel.getName(),
        DataModel.getDefault().
        getCaption("RECEIVER")));

    aNode.add(aNode2);
    // Services, schedulers, data sources, sessions and handlers are leaves directly under the root
    // and need no group node.
    root.add(new DefaultMutableTreeNode(new CodeValue(servicePanel.getName(),
        DataModel.getDefault().
        getCaption("SERVICE"))));
    root.add(new DefaultMutableTreeNode(new CodeValue(schedulerPanel.getName(),
        DataModel.getDefault().
        getCaption("SCHEDULER"))));
    root.add(new DefaultMutableTreeNode(new CodeValue(dataSourcePanel.getName(),
        DataModel.getDefault().
        getCaption("DATA_SOURCE"))));
    root.add(new DefaultMutableTreeNode(new CodeValue(sessionPanel.getName(),
        DataModel.getDefault().
        getCaption("SESSION"))));
    root.add(new DefaultMutableTreeNode(new CodeValue(handlerPanel.getName(),
        DataModel.getDefault().
        getCaption("HANDLER"))));

    // Group for the three free-form cards: SQL, command mode and external command. None of them is
    // refreshable, so Refresh stays disabled while they show.
    aNode = new DefaultMutableTreeNode(new CodeValue(null,
                                                     DataModel.getDefault().
                                                     getCaption("OTHER_INFO")));
    root.add(aNode);

    aNode2 = new DefaultMutableTreeNode(new CodeValue(sqlPanel.getName(), "SQL"));
    aNode.add(aNode2);

    aNode2 = new DefaultMutableTreeNode(new CodeValue(commandPanel.getName(),
        MessageFormat.format(DataModel.getDefault().
                             getCaption("MODE_OF"),
                             DataModel.getDefault().
                             getCaption("COMMAND"))));
    aNode.add(aNode2);
    aNode2 = new DefaultMutableTreeNode(new CodeValue(externalCommandPanel.
        getName(),
        DataModel.getDefault().
        getCaption("EXTERNAL_COMMAND")));
    aNode.add(aNode2);

    // Expand main item nodes

    int nodeCount = root.getChildCount();

    // Expanding a leaf path has no effect, so only group nodes, Server, Communication and Other
    // info, change here.
    for (int i = 0; i < nodeCount; i++) {
      aNode2 = (DefaultMutableTreeNode) root.getChildAt(i);

      TreePath treePath = new TreePath(aNode2.getPath());

      menuTree.expandPath(treePath);
    }
  }

  /**
   * Runs in the startup worker and returns an Object[2]: element 0 is the RecordSet of data
   * sources and element 1 the current data source name. Any false return from the stub becomes an
   * Exception carrying the server's message, which goes to the startup corrector and closes the
   * frame.
   */
  private Object fetchServerData() throws Exception {
    Object[] result = new Object[2];
    Console console = (Console) new RMIProxy(Consumer.getDefaultConsumer().
                                             getSession()).newStub(Console.
        class);
    VariantHolder result0 = new VariantHolder();
    VariantHolder message = new VariantHolder();

    // Each Console call reports success as a boolean and puts the error text into the message
    // holder. This check and throw pattern is repeated for every remote call in the class.
    if (!console.listDataSource(result0, message)) {
      throw new Exception((String) message.value);
    }

    result[0] = result0.value;
    // A fresh holder keeps the first call's value from showing through if the second call sets
    // nothing.
    result0 = new VariantHolder();
    if (!console.dataSourceNow(result0, message)) {
      throw new Exception((String) message.value);
    }

    result[1] = result0.value;

    return result;
  }

  /**
   * Runs in the startup hook. It fills the data source combo from the NAME field of each record
   * and selects the server's current source. For example, names A, B and C with current source B
   * select index 1. An unknown current source such as Z selects index 0, and an empty list selects
   * nothing.
   */
  private void loadDataSources(Object result) throws Exception {
    Object[] data = (Object[]) result;
    RecordSet names = (RecordSet) data[0];
    String selected = (String) data[1];
    int input = -1;

    // Adding the first item to an empty combo selects it, so an item event, and with it a
    // setDataSource call, can fire during this loop as well as at setSelectedIndex below.
    for (int i = 0; i < names.recordCount(); i++) {
      String str = names.getRecord(i).getField("NAME").getString();

      dataSourceCombo.addItem(str);
      if (str.equals(selected)) {
        input = i;
      }
    }

    // Falls back to the first name only when at least one item exists, so an empty list leaves
    // input at -1 and no selection is made.
    if (input < 0 && dataSourceCombo.getModel().getSize() > 0) {
      input = 0;
    }

    if (input >= 0) {
      dataSourceCombo.setSelectedIndex(input);
    }

    return;
  }

  /**
   * Turns one record into a two-column list with a row per field: ITEM holds the field's format
   * label and VALUE its value as a string. For example, a record with three fields yields three
   * rows. The server overview card uses this to show a single wide record as a readable list.
   */
  private RecordSet toItemValueSet(Record data) {
    RecordSet result = new RecordSet(DataModel.getDefault().getFormatTable().
                                     getRecord("ITEM_VAL"));

    // Iterates over the record's format field count, so the result has exactly one row per defined
    // field, whatever the values are.
    for (int i = 0; i < data.getFormat().fieldCount(); i++) {
      Record record = result.append();

      record.getField("ITEM").setString(data.getFormat().
          getFields().get(i).
                                        getLabel());
      // A null field, or one whose object form is null, leaves VALUE unset, so that row shows only
      // its label.
      if (!data.getField(i).isNull()) {
        Object object = data.getField(i).getAsObject();

        if (object != null) {
          record.getField("VALUE").setString(object.toString());
        }
      }
      // Commits the appended row before the next append. Without the post, the loop would keep
      // editing an uncommitted row.
      record.post();
    }

    return result;
  }

  /**
   * Recomputes every action's enabled state from what is loaded and what is selected. It runs
   * after startup, after each tree selection, after each refresh and after each row action.
   * Refresh depends on the visible card, service and scheduler lifecycle actions on the STATUS of
   * the selected rows, the other row actions on a non-empty table, and the run actions on
   * non-blank input.
   */
  private void updateButtonStates() {
    this.refreshAction.setEnabled(serverPanel.isVisible() ||
                                  timePanel.isVisible() ||
                                  senderPanel.isVisible() ||
                                  receiverPanel.isVisible() ||
                                  servicePanel.isVisible() ||
                                  schedulerPanel.isVisible() ||
                                  dataSourcePanel.isVisible() ||
                                  sessionPanel.isVisible() ||
                                  handlerPanel.isVisible());

    // With no service rows, every service action starts false and the status loop is skipped, so
    // all seven stay disabled.
    boolean anyRow = serviceData.getRowCount() > 0;
    boolean allStopped = anyRow;
    boolean allRunning = anyRow;
    boolean allPaused = anyRow;
    boolean allActive = anyRow;
    boolean clearHandlerAllowed = anyRow;
    boolean clearClerkAllowed = anyRow;
    boolean clearHookAllowed = anyRow;
    Variant status;

    // Each status flag must hold for every examined row. For example, selected rows RUNNING and
    // PAUSED give allRunning false, allPaused false and allActive true, so only Close is enabled.
    // Two STOPPED rows enable only Start.
    if (anyRow) {
      int[] rows = serviceTable.getSelectedRows();

      // Without a selection, the current row is checked
      if (rows == null || rows.length == 0) {
        rows = new int[] {serviceData.getRow()};
      }

      allStopped = true;
      allRunning = true;
      allPaused = true;
      allActive = true;
      status = new Variant();
      // Reads STATUS by row index into one reused Variant. Any value other than STOPPED counts as
      // active, so an unrecognised status still enables Close.
      for (int row : rows) {
        serviceData.getVariant("STATUS", row, status);

        String statusStr = status.getString();

        allStopped = allStopped && statusStr.equals("STOPPED");
        allRunning = allRunning && statusStr.equals("RUNNING");
        allPaused = allPaused && statusStr.equals("PAUSED");
        allActive = allActive && !statusStr.equals("STOPPED");
      }
    }
    // The three clear actions depend only on whether any service rows exist, not on their status.
    serviceStartUpAction.setEnabled(allStopped);
    servicePauseAction.setEnabled(allRunning);
    serviceResumeAction.setEnabled(allPaused);
    serviceCloseAction.setEnabled(allActive);
    serviceClearHandlerAction.setEnabled(clearHandlerAllowed);
    serviceClearClerkAction.setEnabled(clearClerkAllowed);
    serviceClearHookAction.setEnabled(clearHookAllowed);

    // Same rule for schedulers, with only the stopped and active flags: Start needs every examined
    // row STOPPED, and Close needs none of them STOPPED.
    anyRow = schedulerData.getRowCount() > 0;
    allStopped = anyRow;
    allActive = anyRow;
    if (anyRow) {
      int[] rows = schedulerTable.getSelectedRows();

      if (rows == null || rows.length == 0) {
        rows = new int[] {schedulerData.getRow()};
      }

      allStopped = true;
      allActive = true;
      status = new Variant();
      for (int row : rows) {
        schedulerData.getVariant("STATUS", row, status);

        String statusStr = status.getString();

        allStopped = allStopped && statusStr.equals("STOPPED");
        allActive = allActive && !statusStr.equals("STOPPED");
      }
    }
    schedulerStartUpAction.setEnabled(allStopped);
    schedulerCloseAction.setEnabled(allActive);

    // Data source, session and handler actions depend only on their table having rows, whatever is
    // selected.
    dataSourceClearAction.setEnabled(dataSourceData.getRowCount() > 0);
    dataSourceResetAction.setEnabled(dataSourceData.getRowCount() > 0);

    sessionKillAction.setEnabled(sessionData.getRowCount() > 0);
    sessionTraceAction.setEnabled(sessionData.getRowCount() > 0);
    sessionUntraceAction.setEnabled(sessionData.getRowCount() > 0);

    handlerKillAction.setEnabled(handlerData.getRowCount() > 0);

    // Whitespace-only input counts as empty, so a query of spaces leaves Run disabled. The key
    // listeners apply the same rule while the user types.
    sqlRunAction.setEnabled(sqlCommandArea.getText().trim().length() > 0);

    commandRunAction.setEnabled(commandTextArea.getText().trim().length() > 0);

    externalCommandRunAction.setEnabled(externalCommandArea.getText().trim().
                                        length() > 0);

    return;
  }

  /**
   * Runs the action's remote call once for each selected row, or for the current row when one row
   * or none is selected. The worker calls the server and records each row's internal id. The hook
   * then revisits those ids to apply the expected local change, such as a new STATUS or a deleted
   * row. Both phases restore the cursor to the row that was current at the start.
   */
  private void runActionOnSelectedRows(final JdbTable table,
                                       final Action action) {
    // Returns at once while another call is running, so two row actions cannot overwrite each
    // other's Worker and Hook on the shared worker.
    if (!worker.isIdle()) {
      return;
    }

    // An empty table has no row to read NAME or SESSION from, so there is nothing to send.
    if (table.getDataSet().isEmpty()) {
      return;
    }

    final DataSet dataSet = table.getDataSet();
    final int[] selectedRows = table.getSelectedRows();
    // The cursor's internal row id is saved before any navigation, so both phases can move back to
    // it in their finally blocks.
    final long row = dataSet.getInternalRow();

    // Allocated only for a selection of two rows or more. A null array means a single call on the
    // current row, with no navigation and no event suppression.
    final long[] internalRows = selectedRows.length > 1 ?
        new long[selectedRows.length] : null;

    worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        Console console = (Console) new RMIProxy(Consumer.getDefaultConsumer().
                                                 getSession()).newStub(Console.
            class);
        VariantHolder message = new VariantHolder();

        if (internalRows != null) {
          // While the loop moves the cursor row by row, data set events stay off, so the bound
          // table is not told about each move. The finally block turns them back on.
          dataSet.enableDataSetEvents(false);
        }

        try {
          // The loop runs over every selected row, or exactly once when internalRows is null. An
          // exception on one row stops the loop, and the rows already sent are not rolled back.
          for (int i = 0; i < (internalRows != null ? internalRows.length : 1);
               i++) {
            // Records internal ids rather than row positions, because positions shift once the
            // hook deletes a row and internal ids do not. For example, after deleting selected row
            // 2, the row that was 5 is now 4.
            if (internalRows != null) {
              dataSet.goToRow(selectedRows[i]);
              internalRows[i] = dataSet.getInternalRow();
            }

            // The remote call is chosen by the action's class. Service and scheduler actions send
            // NAME, session actions send the SESSION value in a one-element array, and handler
            // kills send HANDLER@SERVICE.
            if (action instanceof ServiceStartUpAction) {
              if (!console.startService(dataSet.getString("NAME"), message)) {
                throw new Exception((String) message.value);
              }
            }
            else if (action instanceof ServicePauseConfirmAction) {
              // The pause option check box is read on each iteration, so every service in one run
              // gets the same choice.
              if (!console.pauseService(dataSet.getString("NAME"),
                                        pauseClearCheck.isSelected(), message)) {
                throw new Exception((String) message.value);
              }
            }
            else if (action instanceof ServiceResumeAction) {
              if (!console.resumeService(dataSet.getString("NAME"), message)) {
                throw new Exception((String) message.value);
              }
            }
            else if (action instanceof ServiceCloseAction) {
              if (!console.closeService(dataSet.getString("NAME"), message)) {
                throw new Exception((String) message.value);
              }
            }
            else if (action instanceof ServiceClearHandlerAction) {
              if (!console.clearHandler(dataSet.getString("NAME"), message)) {
                throw new Exception((String) message.value);
              }
            }
            else if (action instanceof ServiceClearClerkAction) {
              if (!console.clearClerk(dataSet.getString("NAME"), message)) {
                throw new Exception((String) message.value);
              }
            }
            else if (action instanceof ServiceClearHookAction) {
              if (!console.clearHook(dataSet.getString("NAME"), message)) {
                throw new Exception((String) message.value);
              }
            }
            else if (action instanceof SchedulerStartUpAction) {
              if (!console.startScheduler(dataSet.getString("NAME"), message)) {
                throw new Exception((String) message.value);
              }
            }
            else if (action instanceof SchedulerCloseAction) {
              if (!console.closeScheduler(dataSet.getString("NAME"), message)) {
                throw new Exception((String) message.value);
              }
            }
            else if (action instanceof DataSourceClearAction) {
              if (!console.clearDataSource(dataSet.getString("NAME"), message)) {
                throw new Exception((String) message.value);
              }
            }
            else if (action instanceof DataSourceResetAction) {
              if (!console.resetDataSource(dataSet.getString("NAME"), message)) {
                throw new Exception((String) message.value);
              }
            }
            else if (action instanceof SessionKillAction) {
              // Sessions are sent one per call even though the stub takes an array, so a failure
              // names the row that failed and the earlier rows are already done.
              if (!console.kill(new String[] {dataSet.getString("SESSION")},
                                message)) {
                throw new Exception((String) message.value);
              }
            }
            else if (action instanceof SessionTraceAction) {
              if (!console.trace(new String[] {dataSet.getString("SESSION")},
                                 message)) {
                throw new Exception((String) message.value);
              }
            }
            else if (action instanceof SessionUntraceAction) {
              if (!console.untrace(new String[] {dataSet.getString("SESSION")},
                                   message)) {
                throw new Exception((String) message.value);
              }
            }
            else if (action instanceof HandlerKillAction) {
              // A handler is identified as handler@service. For example, handler h7 in service
              // orders is sent as h7@orders.
              if (!console.killHandler(new String[] {
                                       dataSet.getString("HANDLER") + '@' +
                                       dataSet.getString("SERVICE")}, message)) {
                throw new Exception((String) message.value);
              }
            }
          }
          return null;
        }
        finally {
          // Runs on success and on failure, so the cursor is back on the saved row and events are
          // re-enabled before the worker ends.
          if (internalRows != null) {
            dataSet.goToInternalRow(row);
            dataSet.enableDataSetEvents(true);
          }
        }
      }
    });
    // Applies the change the server was asked to make, without a refresh: start and resume set
    // RUNNING, pause sets PAUSED, close sets STOPPED, and session or handler kills delete the row.
    // Clear, reset and trace actions change nothing locally.
    worker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        worker.setHook(null);
        // Events are suppressed again for the multi-row revisit, just as in the worker, and
        // re-enabled in the finally block.
        if (internalRows != null) {
          dataSet.enableDataSetEvents(false);
        }

        try {
          for (int i = 0; i < (internalRows != null ? internalRows.length : 1);
               i++) {
            if (internalRows != null) {
              // Moves by the internal ids saved in the worker phase. These still find the right
              // rows after an earlier iteration of this loop has deleted one.
              dataSet.goToInternalRow(internalRows[i]);
            }

            // The status strings written here are the ones updateButtonStates compares against, so
            // a started service immediately disables Start and enables Pause and Close.
            if (action instanceof ServiceStartUpAction) {
              dataSet.setString("STATUS", "RUNNING");
            }
            else if (action instanceof ServicePauseConfirmAction) {
              dataSet.setString("STATUS", "PAUSED");
            }
            else if (action instanceof ServiceResumeAction) {
              dataSet.setString("STATUS", "RUNNING");
            }
            else if (action instanceof ServiceCloseAction) {
              dataSet.setString("STATUS", "STOPPED");
            }
            else if (action instanceof ServiceClearHandlerAction) {
            }
            else if (action instanceof ServiceClearClerkAction) {
            }
            else if (action instanceof ServiceClearHookAction) {
            }
            else if (action instanceof SchedulerStartUpAction) {
              dataSet.setString("STATUS", "RUNNING");
            }
            else if (action instanceof SchedulerCloseAction) {
              dataSet.setString("STATUS", "STOPPED");
            }
            else if (action instanceof DataSourceClearAction) {
            }
            else if (action instanceof DataSourceResetAction) {
            }
            else if (action instanceof SessionKillAction) {
              // Removes the killed session locally. Deleting the current row moves the cursor,
              // which is why the multi-row case revisits rows by internal id and not by position.
              dataSet.deleteRow();
            }
            else if (action instanceof SessionTraceAction) {
            }
            else if (action instanceof SessionUntraceAction) {
            }
            else if (action instanceof HandlerKillAction) {
              dataSet.deleteRow();
            }
          }
        }
        finally {
          // Returns the cursor to the row that was current before the action, then turns events
          // back on so the table repaints once.
          if (internalRows != null) {
            dataSet.goToInternalRow(row);
            dataSet.enableDataSetEvents(true);
          }
        }

        // Recomputes buttons from the updated STATUS values and row counts. This is what switches
        // the service and scheduler toolbars after a state change.
        SysConsoleDeskFrame.this.updateButtonStates();
      }
    });
    // The Worker and Hook were both installed above, so the run starts with both in place.
    worker.start();
  }

  private static void attachPopupMenu(Component component, JPopupMenu menu) {
  }

  /**
   * Shows the card whose name is the selected node's code, or the blank card for group nodes, the
   * root or a cleared selection. It then recomputes button states and, if the new card is
   * refreshable, clicks Refresh so the card loads its data on each visit.
   */
  private class MenuTreeSelectionListener implements TreeSelectionListener {
    public void valueChanged(TreeSelectionEvent e) {
      String card = null;
      DefaultMutableTreeNode aNode = (DefaultMutableTreeNode)
                                     menuTree.getLastSelectedPathComponent();

      if (aNode != null) {
        Object userObject = aNode.getUserObject();

        // A leaf's code is a panel name, and a group node's code is null. A tree node whose user
        // object is not a CodeValue would fail this cast.
        card = (String) ( (CodeValue) userObject).code;
      }

      if (card == null) {
        card = blankPanel.getName();
      }

      ( (CardLayout) cardPanel.getLayout()).show(cardPanel, card);
      // Must run after the card switch, because the Refresh rule checks which panel is now
      // visible.
      updateButtonStates();

      // Clicking the button instead of calling the action directly runs RefreshAction with the
      // button's normal pressed feedback. It happens only when the visible card is one
      // RefreshAction can load.
      if (refreshAction.isEnabled()) {
        refreshButton.doClick();
      }

      return;
    }
  }

  /**
   * Re-checks on each typed key whether the SQL text is non-blank and enables Run to match.
   */
  private class SqlRequestAreaKeyListener extends KeyAdapter {
    public void keyTyped(KeyEvent e) {
      sqlRunAction.setEnabled(sqlCommandArea.getText().trim().length() > 0);

      return;
    }
  }

  /**
   * Same non-blank rule for the command-mode input and its Run action.
   */
  private class CommandRequestAreaKeyListener extends KeyAdapter {
    public void keyTyped(KeyEvent e) {
      commandRunAction.setEnabled(commandTextArea.getText().trim().length() > 0);
    }
  }

  /**
   * Same non-blank rule for the external command input and its Run action.
   */
  private class ExternalCommandRequestAreaKeyListener extends KeyAdapter {
    public void keyTyped(KeyEvent e) {
      externalCommandRunAction.setEnabled(externalCommandArea.getText().trim().
                                          length() > 0);
    }
  }

// Actions ====================================================================

  private class CloseAction extends AbstractAction {
    /**
     * The icon is loaded from the class path only outside design time, so a GUI builder can create
     * the action without the image resource. Every action constructor below follows this pattern.
     */
    public CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().
            getResource(
            "com/jalratro/workbench/resources/buttons/close.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("CLOSE"));
    }

    /**
     * Goes through the internal frame's CLOSING event instead of disposing directly, so
     * internalFrameClosing interrupts the worker first.
     */
    public void actionPerformed(ActionEvent e) {
      SysConsoleDeskFrame.this.fireInternalFrameEvent(
          InternalFrameEvent.INTERNAL_FRAME_CLOSING);

      return;
    }
  }

  /**
   * Reloads the card for the selected tree node. A local Worker fetches that card's data, with its
   * filter fields turned into a properties map where the card has them. A local Hook empties the
   * matching data set and reloads it, or sets the time text, then recomputes button states.
   * Nothing happens for a group node or when no node is selected.
   */
  private class RefreshAction extends AbstractAction {
    public RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().
            getResource(
            "com/jalratro/workbench/resources/buttons/refresh.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("REFRESH"));
    }

    /**
     * The tree's current selection, not the visible card, decides what is fetched. The two stay in
     * step because MenuTreeSelectionListener switches the card on each selection.
     */
    public void actionPerformed(ActionEvent e) {
      DefaultMutableTreeNode aNode = (DefaultMutableTreeNode)
                                     menuTree.getLastSelectedPathComponent();

      // Can happen when the button is clicked with no tree selection. There is nothing to load in
      // that case.
      if (aNode == null) {
        return;
      }

      Object userObject = aNode.getUserObject();
      String nodeCode = (String) ( (CodeValue) userObject).code;

      // Group nodes carry a null code, and their blank card has no data to fetch.
      if (nodeCode == null) {
        return;
      }

      // A local class so the worker can read nodeCode and the filter fields of the enclosing
      // action and frame. The filter texts are read when the worker runs.
      class RefreshWorker implements WireWorker.Worker {
        public Object work() throws Throwable {
          Object result = null;
          Console console = (Console) new RMIProxy(Consumer.getDefaultConsumer().
              getSession()).newStub(Console.class);
          // Filter properties for the list calls. Sender and receiver always send a service key,
          // while session and handler include a key only when its field has text.
          HashMap properties = new HashMap();
          VariantHolder result0 = new VariantHolder();
          VariantHolder message = new VariantHolder();

          // Each branch compares nodeCode with a panel name and calls the matching Console method.
          // A code that matches no branch returns null, and the hook below has no branch for it
          // either.
          if (nodeCode.equals(serverPanel.getName())) {
            if (!console.serverInformation(result0, message)) {
              throw new Exception((String) message.value);
            }

            // serverInformation returns a RecordSet whose first record is turned into item and
            // value rows for the overview table.
            result = toItemValueSet( ( (RecordSet) result0.value).getRecord(0));
          }
          else if (nodeCode.equals(timePanel.getName())) {
            result0 = new VariantHolder();
            // The server's time value goes to the hook as is, and the hook shows its toString in
            // the read-only time field.
            if (!console.now(result0, message)) {
              throw new Exception((String) message.value);
            }

            result = result0.value;
          }
          else if (nodeCode.equals(senderPanel.getName())) {
            // An empty service field is sent as an empty string, not left out.
            properties.put("service", senderServiceField.getText().trim());
            if (!console.listSender(properties, result0, message)) {
              throw new Exception((String) message.value);
            }

            result = result0.value;
          }
          else if (nodeCode.equals(receiverPanel.getName())) {
            properties.put("service", receiverServiceField.getText().trim());
            if (!console.listReceiver(properties, result0, message)) {
              throw new Exception((String) message.value);
            }

            result = result0.value;
          }
          else if (nodeCode.equals(servicePanel.getName())) {
            if (!console.listService(result0, message)) {
              throw new Exception((String) message.value);
            }

            result = result0.value;
          }
          else if (nodeCode.equals(schedulerPanel.getName())) {
            if (!console.listScheduler(result0, message)) {
              throw new Exception((String) message.value);
            }

            result = result0.value;
          }
          else if (nodeCode.equals(dataSourcePanel.getName())) {
            if (!console.listDataSource(result0, message)) {
              throw new Exception((String) message.value);
            }

            result = result0.value;
          }
          else if (nodeCode.equals(sessionPanel.getName())) {
            // Each session filter is added only when its trimmed text is non-empty, so blank
            // fields do not narrow the who call.
            if (sessionServiceField.getText().trim().length() != 0) {
              properties.put("service", sessionServiceField.getText().trim());
            }
            if (sessionUserField.getText().trim().length() != 0) {
              properties.put("user", sessionUserField.getText().trim());
            }
            if (sessionStatusField.getText().trim().length() != 0) {
              properties.put("status", sessionStatusField.getText().trim());
            }

            // Builds a frame scope from the from and to fields: from 10 alone gives 10, to 20
            // alone gives 0~20, both give 10~20, and neither gives no scope key at all.
            String scope;

            // Same four-way rule as the received scope below. A missing lower bound becomes 0, and
            // a missing upper bound leaves the single value as is.
            if (sentFromField.getText().trim().length() == 0 &&
                sentToField.getText().trim().length() == 0) {
              scope = "";
            }
            else if (sentFromField.getText().trim().length() >
                     0 &&
                     sentToField.getText().trim().length() == 0) {
              scope = sentFromField.getText().trim();
            }
            else if (sentFromField.getText().trim().length() == 0 &&
                     sentToField.getText().trim().length() > 0) {
              scope = "0~" + sentToField.getText().trim();
            }
            else {
              scope = sentFromField.getText().trim() + '~' +
                  sentToField.getText().trim();
            }
            if (scope.length() > 0) {
              properties.put("frameSentScope", scope);
            }

            // The received-frame scope follows the same rule under the frameReceivedScope key. For
            // example, from 5 and to 50 gives 5~50.
            if (receivedFromField.getText().trim().length() == 0 &&
                receivedToField.getText().trim().length() == 0) {
              scope = "";
            }
            else if (receivedFromField.getText().trim().length() > 0 &&
                     receivedToField.getText().trim().length() == 0) {
              scope = receivedFromField.getText().trim();
            }
            else if (receivedFromField.getText().trim().length() == 0 &&
                     receivedToField.getText().trim().length() > 0) {
              scope = "0~" + receivedToField.getText().trim();
            }
            else {
              scope = receivedFromField.getText().trim() + '~' +
                  receivedToField.getText().trim();
            }
            if (scope.length() > 0) {
              properties.put("frameReceivedScope", scope);
            }

            // who takes the assembled filters: service, user, status and the two frame scopes,
            // each present only when it was set above.
            if (!console.who(properties, result0, message)) {
              throw new Exception((String) message.value);
            }

            result = result0.value;
          }
          else if (nodeCode.equals(handlerPanel.getName())) {
            // Handler filters follow the session rule: service and user are included only when
            // non-blank.
            if (handlerServiceField.getText().trim().length() != 0) {
              properties.put("service", handlerServiceField.getText().trim());
            }
            if (handlerUserField.getText().trim().length() != 0) {
              properties.put("user", handlerUserField.getText().trim());
            }

            if (!console.listHandler(properties, result0, message)) {
              throw new Exception((String) message.value);
            }

            result = result0.value;
          }

          return result;
        }
      }
      // Installed on every click, including while a previous run might still be going. Refresh
      // does not check isIdle.
      worker.setWorker(new RefreshWorker());

      // Reloads the data set that matches the same nodeCode captured by the worker. Emptying first
      // keeps rows from a previous refresh from adding up with the new ones.
      class RefreshHook implements WireWorker.Hook {
        public void hook(Object result) {
          worker.setHook(null);
          if (nodeCode.equals(serverPanel.getName())) {
            // The result here is the item and value RecordSet built by toItemValueSet in the
            // worker, not the raw server record.
            serverInfoData.empty();
            DataSetHelper.loadFromRecordSet(serverInfoData, (RecordSet) result);
          }
          else if (nodeCode.equals(timePanel.getName())) {
            // The time card has no data set. The value's toString is written straight into the
            // read-only field.
            timeField.setText(result.toString());
          }
          else if (nodeCode.equals(senderPanel.getName())) {
            senderData.empty();
            DataSetHelper.loadFromRecordSet(senderData, (RecordSet) result);
          }
          else if (nodeCode.equals(receiverPanel.getName())) {
            receiverData.empty();
            DataSetHelper.loadFromRecordSet(receiverData, (RecordSet) result);
          }
          else if (nodeCode.equals(servicePanel.getName())) {
            serviceData.empty();
            DataSetHelper.loadFromRecordSet(serviceData, (RecordSet) result);
          }
          else if (nodeCode.equals(schedulerPanel.getName())) {
            schedulerData.empty();
            DataSetHelper.loadFromRecordSet(schedulerData, (RecordSet) result);
          }
          else if (nodeCode.equals(dataSourcePanel.getName())) {
            dataSourceData.empty();
            DataSetHelper.loadFromRecordSet(dataSourceData, (RecordSet) result);
          }
          else if (nodeCode.equals(sessionPanel.getName())) {
            sessionData.empty();
            DataSetHelper.loadFromRecordSet(sessionData, (RecordSet) result);
          }
          else if (nodeCode.equals(handlerPanel.getName())) {
            handlerData.empty();
            DataSetHelper.loadFromRecordSet(handlerData, (RecordSet) result);
          }

          // Row counts and statuses changed, so Start, Stop, Kill and the other row buttons are
          // recomputed from the new rows.
          updateButtonStates();

          return;
        }
      }
      worker.setHook(new RefreshHook());
      worker.start();

      return;
    }
  }

  /**
   * Asks the server to run garbage collection through Console.gc and shows a done message when the
   * call succeeds. It is skipped while the shared worker is busy.
   */
  private class GcAction extends AbstractAction {
    public GcAction() {
      super(DataModel.getDefault().getCaption("GC"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().
            getResource(
            "com/jalratro/workbench/resources/buttons/reclaim.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("GC"));
    }

    public void actionPerformed(ActionEvent e) {
      // Returns instead of queuing, so a click during another call is ignored and does not
      // overwrite that call's Worker and Hook.
      if (!worker.isIdle()) {
        return;
      }

      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          Console console = (Console) new RMIProxy(Consumer.getDefaultConsumer().
              getSession()).newStub(Console.class);
          VariantHolder message = new VariantHolder();

          if (!console.gc(message)) {
            throw new Exception((String) message.value);
          }
          else {
            return null;
          }
        }
      });
      // Reached only after gc returned true. A false return throws with the server's message
      // before this hook.
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          worker.setHook(null);
          JOptionPane.showMessageDialog(SysConsoleDeskFrame.this,
                                        DataModel.getDefault().
                                        getSentence("MSG_DONE"));

          return;
        }
      });
      worker.start();

      return;
    }
  }

  /**
   * Opens the shutdown options popup just below its button. The shutdown itself waits for the
   * confirm button inside the popup.
   */
  private class ShutDownAction extends AbstractAction {
    public ShutDownAction() {
      super(DataModel.getDefault().getCaption("SHUTDOWN"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().
            getResource("com/jalratro/workbench/resources/buttons/exit.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("SHUTDOWN"));
    }

    public void actionPerformed(ActionEvent e) {
      // A y offset of the button height places the popup's top edge at the button's bottom edge.
      shutDownMenu.show(shutDownButton, 0, shutDownButton.getHeight());

      return;
    }
  }

  /**
   * Confirm step of the server shutdown. If the worker is idle, it sends shutdown with the no-wait
   * check box value and shows a done message from this package's resource bundle.
   */
  private class ServerShutDownConfirmAction extends AbstractAction {
    public void actionPerformed(ActionEvent e) {
      if (!worker.isIdle()) {
        return;
      }

      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          Console console = (Console) new RMIProxy(Consumer.getDefaultConsumer().
              getSession()).newStub(Console.class);
          VariantHolder message = new VariantHolder();

          // The check box is read when the worker runs, so a change made after the click but
          // before the run takes effect.
          if (!console.shutdown(noWaitCheck.isSelected(), message)) {
            throw new Exception((String) message.value);
          }
          else {
            return null;
          }
        }
      });
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          worker.setHook(null);
          JOptionPane.showMessageDialog(SysConsoleDeskFrame.this,
                                        SysConsoleDeskFrame.resources.
                                        getString("MSG_DONE"));

          return;
        }
      });
      worker.start();

      return;
    }
  }

  /**
   * Starts each selected stopped service. updateButtonStates enables it only when every examined
   * service row is STOPPED, and the hook marks those rows RUNNING.
   */
  private class ServiceStartUpAction extends AbstractAction {
    public ServiceStartUpAction() {
      super(DataModel.getDefault().getCaption("STARTUP"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().
            getResource(
            "com/jalratro/workbench/resources/buttons/start.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("STARTUP"));
    }

    public void actionPerformed(ActionEvent e) {
      runActionOnSelectedRows(serviceTable, this);

      return;
    }
  }

  /**
   * Opens the pause options popup under its button. The pause itself is sent by
   * ServicePauseConfirmAction once the user confirms.
   */
  private class ServicePauseAction extends AbstractAction {
    public ServicePauseAction() {
      super(DataModel.getDefault().getCaption("PAUSE"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().
            getResource("com/jalratro/workbench/resources/buttons/pause.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("PAUSE"));
    }

    public void actionPerformed(ActionEvent e) {
      // The popup is not shown while another call runs, so the user cannot confirm a pause into a
      // busy worker.
      if (!worker.isIdle()) {
        return;
      }

      servicePauseMenu.show(servicePauseButton, 0,
                            servicePauseButton.getHeight());

      return;
    }
  }

  /**
   * Pauses the selected services with the current clear option through runActionOnSelectedRows. It
   * has no name or icon because it is reached only through the popup's confirm button.
   */
  private class ServicePauseConfirmAction extends AbstractAction {
    public void actionPerformed(ActionEvent e) {
      runActionOnSelectedRows(serviceTable, this);

      return;
    }
  }

  /**
   * Resumes selected services, enabled only when every examined row is PAUSED. The hook sets them
   * back to RUNNING.
   */
  private class ServiceResumeAction extends AbstractAction {
    public ServiceResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().
            getResource(
            "com/jalratro/workbench/resources/buttons/resume.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("RESUME"));
    }

    public void actionPerformed(ActionEvent e) {
      runActionOnSelectedRows(serviceTable, this);

      return;
    }
  }

  /**
   * Stops selected services, enabled when no examined row is STOPPED. The hook marks them STOPPED,
   * which then enables Start.
   */
  private class ServiceCloseAction extends AbstractAction {
    public ServiceCloseAction() {
      super(DataModel.getDefault().getCaption("STOP"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().
            getResource("com/jalratro/workbench/resources/buttons/stop.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("STOP"));
    }

    public void actionPerformed(ActionEvent e) {
      runActionOnSelectedRows(serviceTable, this);

      return;
    }
  }

  /**
   * Clears the handlers of the selected services. Its tooltip is the CLEAR_OBJECT pattern filled
   * with the HANDLER caption, which tells it apart from the other two clear buttons that share the
   * CLEAR name.
   */
  private class ServiceClearHandlerAction extends AbstractAction {
    public ServiceClearHandlerAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON,
                      new ImageIcon(this.getClass().getClassLoader().
                                    getResource(
            "com/jalratro/workbench/monitor/client/resources/buttons/clearHandler.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION,
                    MessageFormat.format(DataModel.getDefault().
                                         getCaption("CLEAR_OBJECT"),
                                         DataModel.getDefault().
                                         getCaption("HANDLER")));
    }

    public void actionPerformed(ActionEvent e) {
      runActionOnSelectedRows(serviceTable, this);

      return;
    }
  }

  /**
   * Clear for clerks. It sends clearClerk for each selected service name and changes nothing
   * locally, so the service rows stay as they were.
   */
  private class ServiceClearClerkAction extends AbstractAction {
    public ServiceClearClerkAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON,
                      new ImageIcon(this.getClass().getClassLoader().
                                    getResource(
            "com/jalratro/workbench/monitor/client/resources/buttons/clearClerk.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION,
                    MessageFormat.format(DataModel.getDefault().
                                         getCaption("CLEAR_OBJECT"),
                                         DataModel.getDefault().
                                         getCaption("CLERK")));
    }

    public void actionPerformed(ActionEvent e) {
      runActionOnSelectedRows(serviceTable, this);

      return;
    }
  }

  /**
   * Clear for hooks, sending clearHook per selected service. Like the other two clears, it needs
   * only a non-empty service table.
   */
  private class ServiceClearHookAction extends AbstractAction {
    public ServiceClearHookAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON,
                      new ImageIcon(this.getClass().getClassLoader().
                                    getResource(
            "com/jalratro/workbench/monitor/client/resources/buttons/clearHook.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION,
                    MessageFormat.format(DataModel.getDefault().
                                         getCaption("CLEAR_OBJECT"),
                                         DataModel.getDefault().getCaption("HOOK")));
    }

    public void actionPerformed(ActionEvent e) {
      runActionOnSelectedRows(serviceTable, this);

      return;
    }
  }

  /**
   * Starts selected schedulers. It uses the scheduler table, so NAME is read from schedulerData,
   * and the hook sets STATUS to RUNNING.
   */
  private class SchedulerStartUpAction extends AbstractAction {
    public SchedulerStartUpAction() {
      super(DataModel.getDefault().getCaption("STARTUP"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().
            getResource(
            "com/jalratro/workbench/resources/buttons/start.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("STARTUP"));
    }

    public void actionPerformed(ActionEvent e) {
      runActionOnSelectedRows(schedulerTable, this);

      return;
    }
  }

  /**
   * Stops selected schedulers, enabled when none of the examined rows is STOPPED. The hook sets
   * STATUS to STOPPED.
   */
  private class SchedulerCloseAction extends AbstractAction {
    public SchedulerCloseAction() {
      super(DataModel.getDefault().getCaption("STOP"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().
            getResource("com/jalratro/workbench/resources/buttons/stop.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("STOP"));
    }

    public void actionPerformed(ActionEvent e) {
      runActionOnSelectedRows(schedulerTable, this);

      return;
    }
  }

  /**
   * Sends clearDataSource for each selected data source name. The table is not changed locally, so
   * updated connection counts appear only after a refresh.
   */
  private class DataSourceClearAction extends AbstractAction {
    public DataSourceClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().
            getResource(
            "com/jalratro/workbench/resources/buttons/clear.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("CLEAR"));
    }

    public void actionPerformed(ActionEvent e) {
      runActionOnSelectedRows(dataSourceTable, this);

      return;
    }
  }

  /**
   * Sends resetDataSource for each selected data source name, with no local change afterwards.
   */
  private class DataSourceResetAction extends AbstractAction {
    public DataSourceResetAction() {
      super(DataModel.getDefault().getCaption("RESET"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().
            getResource(
            "com/jalratro/workbench/resources/buttons/reset.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("RESET"));
    }

    public void actionPerformed(ActionEvent e) {
      runActionOnSelectedRows(dataSourceTable, this);

      return;
    }
  }

  /**
   * Kills the selected sessions by their SESSION value and deletes those rows locally once all
   * calls succeed.
   */
  private class SessionKillAction extends AbstractAction {
    public SessionKillAction() {
      super(DataModel.getDefault().getCaption("STOP"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().
            getResource("com/jalratro/workbench/resources/buttons/stop.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("STOP"));
    }

    public void actionPerformed(ActionEvent e) {
      runActionOnSelectedRows(sessionTable, this);

      return;
    }
  }

  /**
   * Turns tracing on for the selected sessions. Nothing in the table records the trace state, so
   * the rows stay unchanged.
   */
  private class SessionTraceAction extends AbstractAction {
    public SessionTraceAction() {
      super(DataModel.getDefault().getCaption("TRACE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().
            getResource(
            "com/jalratro/workbench/resources/buttons/trace.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("TRACE"));
    }

    public void actionPerformed(ActionEvent e) {
      runActionOnSelectedRows(sessionTable, this);

      return;
    }
  }

  /**
   * Turns tracing off for the selected sessions, using the same per-row, one-element array calls
   * as trace.
   */
  private class SessionUntraceAction extends AbstractAction {
    public SessionUntraceAction() {
      super(DataModel.getDefault().getCaption("UNTRACE"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().
            getResource(
            "com/jalratro/workbench/resources/buttons/untrace.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("UNTRACE"));
    }

    public void actionPerformed(ActionEvent e) {
      runActionOnSelectedRows(sessionTable, this);

      return;
    }
  }

  /**
   * Kills the selected handlers by their handler@service id and removes those rows from the
   * handler table.
   */
  private class HandlerKillAction extends AbstractAction {
    public HandlerKillAction() {
      super(DataModel.getDefault().getCaption("STOP"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().
            getResource("com/jalratro/workbench/resources/buttons/stop.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("STOP"));
    }

    public void actionPerformed(ActionEvent e) {
      runActionOnSelectedRows(handlerTable, this);

      return;
    }
  }

  /**
   * Sends the SQL text to the server and shows the result. Each non-null RecordSet goes into its
   * own read-only table tab in front of the info tab. Each affected-row count becomes one line of
   * the info text.
   */
  private class SqlRunAction extends AbstractAction {
    public SqlRunAction() {
      super(DataModel.getDefault().getCaption("RUN"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().
            getResource("com/jalratro/workbench/resources/buttons/run.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("RUN"));
    }

    public void actionPerformed(ActionEvent e) {
      // Removing index 0 until one tab is left drops the previous result tabs and keeps the info
      // tab, which always sits last.
      while (resultTabs.getTabCount() > 1) {
        resultTabs.remove(0);
      }

      // The SQL text is read when the worker runs. The result is an Object[2] of the RecordSet
      // array and the Integer array of affected-row counts.
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          Console console = (Console) new RMIProxy(Consumer.getDefaultConsumer().
              getSession()).newStub(Console.class);
          VariantHolder result0 = new VariantHolder();
          VariantHolder result1 = new VariantHolder();
          VariantHolder message = new VariantHolder();

          if (!console.sql(sqlCommandArea.getText().trim(), result0, result1,
                           message)) {
            throw new Exception((String) message.value);
          }

          return new Object[] {result0.value, result1.value};
        }
      });
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          worker.setHook(null);

          // The unpacking order has to match the array built in the worker: record sets first, row
          // counts second.
          RecordSet[] sets = (RecordSet[]) ((Object[]) result)[0];
          Integer[] rows = (Integer[]) ((Object[]) result)[1];
          int tabCount = 0;

          // Null entries get no tab. tabCount counts only the tabs actually inserted, so the new
          // tabs are numbered without gaps.
          for (int i = 0; i < sets.length; i++) {
            if (sets[i] != null) {
              RecordSet set = sets[i];
              StorageDataSet dataSet = new StorageDataSet();

              DataSetHelper.loadFromRecordSet(dataSet, set, true, null, -1);

              JPanel panel = new JPanel();

              panel.setLayout(new BorderLayout());
              // A number is added to the caption only when the server returned more than one set.
              // For example, three sets with one null give tabs DATA_SET 1 and DATA_SET 2 before
              // the info tab.
              resultTabs.insertTab(DataModel.getDefault().getCaption("DATA_SET") +
                                   (sets.length > 1 ?
                                    (" " + String.valueOf(tabCount + 1)) : ""),
                                   null, panel, null, tabCount);

              TableScrollPane scroll = new TableScrollPane();

              panel.add(scroll, BorderLayout.CENTER);
              JdbTable table = new JdbTable();

              table.setEditable(false);
              table.setDataSet(dataSet);
              scroll.setViewportView(table);
              tabCount++;
            }
          }

          // One MSG_AFFECTED_ROWS line per count, joined with the platform line separator. For
          // example, counts 3 and 0 give two lines.
          StringBuffer info = new StringBuffer();

          for (int j = 0; j < rows.length; j++) {
            info.append(MessageFormat.format(resources.getString(
                "MSG_AFFECTED_ROWS"), rows[j]));
            info.append(System.getProperty("line.separator"));
          }
          infoTextArea.setText(info.toString());
          // Selects the first tab: the first result table when one was added, otherwise the info
          // tab.
          resultTabs.setSelectedIndex(0);

          return;
        }
      });
      worker.start();

      return;
    }
  }

  /**
   * Runs the command-mode text through a Command stub instead of Console and shows the returned
   * string in the result area.
   */
  private class CommandRunAction extends AbstractAction {
    public CommandRunAction() {
      super(DataModel.getDefault().getCaption("RUN"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().
            getResource("com/jalratro/workbench/resources/buttons/run.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("RUN"));
    }

    public void actionPerformed(ActionEvent e) {
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          Command command = (Command) new RMIProxy(Consumer.getDefaultConsumer().
              getSession()).newStub(Command.class);
          VariantHolder result = new VariantHolder();
          VariantHolder message = new VariantHolder();

          // The trimmed input is the whole command. The null argument is passed as is, and the
          // result holder's value is expected to be a String for the hook's cast.
          if (!command.execute(commandTextArea.getText().trim(), result, null,
                               message)) {
            throw new Exception((String) message.value);
          }

          return result.value;
        }
      });
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          worker.setHook(null);
          // Replaces the previous output instead of appending, so the area shows only the latest
          // command's result.
          commandResultArea.setText((String) result);

          return;
        }
      });
      worker.start();
    }
  }

  /**
   * Splits the input into a command and an argument string and sends them to
   * Console.externalCommand. The returned string replaces the external result area's text.
   */
  private class ExternalCommandRunAction extends AbstractAction {
    public ExternalCommandRunAction() {
      super(DataModel.getDefault().getCaption("RUN"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().
            getResource("com/jalratro/workbench/resources/buttons/run.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("RUN"));
    }

    public void actionPerformed(ActionEvent e) {
      // The text is captured on the UI thread before the worker starts, so the worker uses exactly
      // what was parsed.
      String text = externalCommandArea.getText().trim();
      TokenParser parser = new TokenParser(text);

      // When the parser finds no token, nothing is sent and the previous result stays on screen.
      if (!parser.find()) {
        return;
      }

      // The first token is upper-cased, so the server gets the same command name whatever case was
      // typed.
      final String command = parser.get().toUpperCase();
      int offset = parser.getEndIndex();
      // Everything after the token's end index, trimmed, is the argument string. For example, a
      // first token ending at index 4 of "stat a b" gives command STAT and arguments "a b". A
      // token that reaches the end of the text gives null arguments.
      final String arguments = offset < text.length() ?
          text.substring(offset).trim() : null;

      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          Console console = (Console) new RMIProxy(Consumer.getDefaultConsumer().
              getSession()).newStub(Console.class);
          VariantHolder result = new VariantHolder();
          VariantHolder message = new VariantHolder();

          if (!console.externalCommand(command, arguments, result, null,
                                       message)) {
            throw new Exception((String) message.value);
          }

          return result.value;
        }
      });
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          worker.setHook(null);
          externalResultArea.setText((String) result);

          return;
        }
      });
      worker.start();

      return;
    }
  }

  /**
   * Sends the selected data source name to the server through setDataSource on each item event of
   * the combo, including those caused by loadDataSources filling it. The call's only visible
   * effect comes through the worker.
   */
  private class DataSourceNameComboItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          Console console = (Console) new RMIProxy(Consumer.getDefaultConsumer().
              getSession()).newStub(Console.class);
          VariantHolder message = new VariantHolder();

          // The selection is read when the worker runs, not when the event fired, so it sends
          // whatever item is selected at that moment.
          if (!console.setDataSource(dataSourceCombo.getSelectedItem().
                                     toString(), message)) {
            throw new Exception((String) message.value);
          }

          return null;
        }
      });
      // Clears any hook left on the shared worker, so a stale hook from another action cannot run
      // on this call's null result.
      worker.setHook(null);
      worker.start();

      return;
    }
  }
}
