/*
 * Shows an internal desktop frame with two tabs: a list of entrusters with their effective and
 * expiry dates, and a log of entrustment operations that can be filtered by entruster code.
 * Opening the frame starts one background job on the shared worker. That job loads GR_RV code
 * records and checks the view privilege. Its hook closes the frame when the privilege is missing,
 * and otherwise fills the code lookup data set and runs the refresh action. Refresh queries the
 * server for whichever tab is selected and copies the result into that tab's data set and row
 * count; every remote call goes through the same VisibleWireWorker, so each job installs its own
 * worker and callbacks before start.
 */
package com.jalratro.workbench.security.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.intf.SysUserEntruster;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * 登录用户授权委托功能窗口：委托人列表与受托日志的查询
 */

public class SysUserEntrusterFrame extends FunctionFrame {
  private JPanel filterSpacerPanel;
  private JButton findEntrusterButton;
  /**
   * Loaded with GR_RV code records during the initial load, and used only as the pick-list source
   * that turns the log's GR_RV codes into descriptions.
   */
  private StorageDataSet entrusterDataSet;
  /**
   * Read-only log rows returned by viewLog; its ENTR_CODE column also supplies the precision that
   * caps the code filter field.
   */
  private StorageDataSet logDataSet;
  /**
   * Read-only rows returned by list, shown in the first tab.
   */
  private StorageDataSet listDataSet;
  private JButton refreshButton;
  private JToolBar toolBar;
  private JPanel logContentPanel;
  private JLabel listCountLabel;
  private JLabel listCountCaptionLabel;
  private JPanel listCountPanel;
  private JPanel listFooterPanel;
  private JLabel logCountLabel;
  private JLabel logCountCaptionLabel;
  private JPanel logCountPanel;
  private JPanel logFooterPanel;
  private JPanel logListPanel;
  private JPanel listPanel;
  private JButton closeButton;
  private JPanel desktopPanel;
  private JdbTable logTable;
  private TableScrollPane logScrollPane;
  private JTextField entrusterCodeField;
  private JLabel entrusterCodeLabel;
  private JPanel filterPanel;
  private JdbTable listTable;
  private TableScrollPane listScrollPane;
  private JPanel logTabPanel;
  private JPanel listTabPanel;
  private JTabbedPane tabbedPane;
  /**
   * Stays true until the initial load's hook succeeds, so any later call to startInitialLoad
   * returns without loading again.
   */
  private boolean pendingLoad = true;
  /**
   * Written by checkPrivileges on the worker thread and read by the initial load's hook; it stays
   * false unless the check grants the privilege.
   */
  private boolean canView = false;
  private RefreshAction refreshAction = new RefreshAction();
  private CloseAction closeAction = new CloseAction();
  /**
   * One worker is shared by the initial load and every refresh; each start uses whatever worker
   * and callbacks were set last.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  /**
   * 构造方法
   */
  public SysUserEntrusterFrame() {
    super();
    // pack below resizes the frame from the components' preferred sizes, so only the origin set
    // here survives.
    setBounds(0, 0, 450, 320);
    // A failure while building components is printed, and construction carries on.
    try {
      initComponents();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    pack();
    // Runs after initComponents, so the title is already the ENTRUSTER caption and desktopPanel,
    // toolBar and tabbedPane exist when they are handed to the worker.
    wireWorker.attachDesktop(this.getTitle(), 3, desktopPanel,
                             new Object[] {toolBar, tabbedPane});
  }

  /**
   * 检查当前用户权限
   * @throws Exception
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder message = new VariantHolder();

    // Only the boolean result is kept, and the message that validate fills is not read. This runs
    // inside the initial load's work method, so canView is set before the hook reads it.
    canView = SysUserPaHelper.validate(null,
                                       "SYS_USER_ENTRUSTER_VIEW",
                                       Global.UNKNOWN_ID,
                                       message);
  }

  /**
   * 清除后台线程相关方法
   * @param worker VisibleWireWorker
   */
  private void clearWorkerCallbacks(VisibleWireWorker worker) {
    // Clearing all three callbacks means the next job on the shared worker starts with none from
    // this job unless it sets its own. The log refresh sets only a hook, so it runs with the other
    // two cleared.
    worker.setHook(null);
    worker.setCorrector(null);
    worker.setResumer(null);
  }

  /**
   * 开始初始化装载
   */
  private void startInitialLoad() {
    if (!pendingLoad) {
      return;
    }

    wireWorker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        // The code records are fetched before the privilege check, and both happen inside the
        // background job. The array's single element becomes result[0] in the hook.
        RecordSet[] sets = new RecordSet[] {
            SysCodeHelper.getRecordSet("GR_RV")};
        checkPrivileges();
        return sets;
      }
    });
    // When the load fails, the callbacks are cleared, the worker is interrupted and the frame is
    // disposed directly instead of through the closing event.
    wireWorker.setCorrector(new WireWorker.Corrector() {
      public void correct(Throwable throwable) {
        clearWorkerCallbacks(wireWorker);
        wireWorker.interrupt();
        dispose();
      }
    });
    // Handled exactly like the failure path: callbacks cleared, worker interrupted, frame
    // disposed.
    wireWorker.setResumer(new WireWorker.Resumer() {
      public void resume() {
        clearWorkerCallbacks(wireWorker);
        wireWorker.interrupt();
        dispose();
      }
    });
    wireWorker.setHook(new WireWorker.Hook() {
      public void hook(Object object) {
        clearWorkerCallbacks(wireWorker);

        // Without the view privilege the closing event is fired instead, and the frame listener
        // handles it by interrupting the worker and disposing, so no data is loaded.
        if (!canView) {
          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);

          return;
        }

        RecordSet[] result = (RecordSet[]) object;

        // Must come before the refresh, because the log's description column looks up its codes in
        // this data set.
        DataSetHelper.loadFromRecordSet(entrusterDataSet, result[0]);
        // Cleared only on this success path, so a load that ends in the corrector or resumer
        // leaves it true.
        pendingLoad = false;
        // Input is upper-cased and capped at the precision of the ENTR_CODE column, because the
        // filter compares the typed text with that column.
        entrusterCodeField.setDocument(new DBPlainDocument(
            CharacterCase.upperCase, logDataSet.getColumn("ENTR_CODE").
            getPrecision()));
        // The synthetic event refreshes whichever tab is selected. On first open that is the
        // entruster tab, because it was added first, so the list is fetched straight away.
        refreshAction.actionPerformed(new ActionEvent(refreshAction,
            0,
            (String) refreshAction.getValue(Action.ACTION_COMMAND_KEY)));
      }
    });
    wireWorker.start();
  }

  /**
   * 初始化页面按钮、隶属容器、显示格式、列表的初始化
   * @throws Exception
   */
  private void initComponents() throws Exception {
    entrusterDataSet = new StorageDataSet();
    listDataSet = new StorageDataSet();
    listDataSet.setEditable(false);

    Column listcolumnEntrCode = new Column();
    listcolumnEntrCode.setModel("ENTRUSTER.ENTR_CODE");

    Column listcolumnEntrName = new Column();
    listcolumnEntrName.setModel("ENTRUSTER.ENTR_NAME");

    Column listcolumnSudEffDate = new Column();
    listcolumnSudEffDate.setModel("SYS_USER_DPT.EFF_DATE");
    Column listcolumnSudExpdDate = new Column();
    listcolumnSudExpdDate.setModel("SYS_USER_DPT.EXPD_DATE");

    listDataSet.setColumns(new Column[] {listcolumnEntrCode, listcolumnEntrName,
                           listcolumnSudEffDate, listcolumnSudExpdDate});
    logDataSet = new StorageDataSet();
    logDataSet.setEditable(false);

    Column grcolumnGrRv = new Column();
    // The raw GR_RV code stays hidden; the description column next to it is the visible one.
    grcolumnGrRv.setVisible(0);
    grcolumnGrRv.setModel("SYS_USER_DA.GR_RV");

    Column grcolumnGrRvDesc = new Column();
    // 查找型计算列
    grcolumnGrRvDesc.setCalcType(3);
    // For each log row, GR_RV is matched to CODE in entrusterDataSet and that record's DESCRIPTION
    // is shown. For example, a row with GR_RV "X" shows the DESCRIPTION of the code record whose
    // CODE is "X".
    grcolumnGrRvDesc.setPickList(new PickListDescriptor(entrusterDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"GR_RV"},
        "DESCRIPTION", true));
    grcolumnGrRvDesc.setVisible(1);
    grcolumnGrRvDesc.setModel("SYS_CODE_DESC.GR_RV_DESC");

    Column logColumnDeputyCode = new Column();
    logColumnDeputyCode.setModel("ENTRUSTER.ENTR_CODE");

    Column logColumnDeputyName = new Column();
    logColumnDeputyName.setModel("ENTRUSTER.ENTR_NAME");

    Column logColumnEffDate = new Column();
    logColumnEffDate.setModel("SYS_USER_DPT.EFF_DATE");

    Column logColumnExpdDate = new Column();
    logColumnExpdDate.setModel("SYS_USER_DPT.EXPD_DATE");

    Column logColumnOpTime = new Column();
    logColumnOpTime.setModel("SYS_USER_DA.OP_TIME");

    logDataSet.setColumns(new Column[] {grcolumnGrRv, grcolumnGrRvDesc,
                          logColumnDeputyCode, logColumnDeputyName,
                          logColumnEffDate, logColumnExpdDate, logColumnOpTime});
    this.setTitle(DataModel.getDefault().getCaption("ENTRUSTER"));
    this.setResizable(true);
    this.setMaximizable(true);
    this.setIconifiable(true);
    this.setClosable(true);
    // The title-bar close does nothing by itself here. The listener's internalFrameClosing does
    // the cleanup, and CloseAction fires the same event, so both paths share one shutdown.
    this.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
    this.addInternalFrameListener(new ThisInternalFrameListener());
    toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    this.getContentPane().add(toolBar, BorderLayout.NORTH);

    closeButton = new JButton();
    closeButton.setAction(closeAction);
    // Clearing the text that the action supplied leaves an icon-only button, and the caption
    // remains as the tooltip through SHORT_DESCRIPTION.
    closeButton.setText("");
    toolBar.add(closeButton);

    toolBar.addSeparator();

    refreshButton = new JButton();
    refreshButton.setAction(refreshAction);
    refreshButton.setText("");
    toolBar.add(refreshButton);

    // The entruster tab is added before the log tab, so it is the selected tab when the frame
    // opens.
    tabbedPane = new JTabbedPane();
    getContentPane().add(tabbedPane);

    listTabPanel = new JPanel();
    listTabPanel.setBorder(new TitledBorder(null,
                                            DataModel.getDefault().getCaption(
        "LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
                                            TitledBorder.DEFAULT_POSITION,
        null, null));
    listTabPanel.setLayout(new BorderLayout());
    tabbedPane.addTab(DataModel.getDefault().getCaption("ENTRUSTER"),
                      null, listTabPanel, null);

    listPanel = new JPanel();
    listPanel.setLayout(new BorderLayout());
    listTabPanel.add(listPanel);

    listScrollPane = new TableScrollPane();
    listPanel.add(listScrollPane);

    listTable = new JdbTable();
    listTable.setName("listTable");
    listTable.setDataSet(listDataSet);
    // Sized by row height: with a 16-pixel row the pane prefers 400 by 240 pixels, which pack then
    // uses.
    listScrollPane.setPreferredSize(new Dimension(listTable.getRowHeight() *
        25, listTable.getRowHeight() *
                                                  15));
    listScrollPane.setViewportView(listTable);

    listFooterPanel = new JPanel();
    listFooterPanel.setLayout(new BorderLayout());
    listTabPanel.add(listFooterPanel, BorderLayout.SOUTH);

    listCountPanel = new JPanel();

    GridBagLayout layout3 = new GridBagLayout();
    // The 5-pixel first and last columns and rows give a margin around the caption at column 1 and
    // the count at column 2.
    layout3.columnWidths = new int[] {5, 0, 0, 5};
    layout3.rowHeights = new int[] {5, 0, 5};
    listCountPanel.setLayout(layout3);
    listFooterPanel.add(listCountPanel, BorderLayout.EAST);

    listCountCaptionLabel = new JLabel();
    listCountCaptionLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    listCountPanel.add(listCountCaptionLabel,
                       new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    listCountLabel = new JLabel();
    // Replaced with the row count after each list refresh; it stays at 0 until then.
    listCountLabel.setText("0");
    listCountPanel.add(listCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0,
        0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    logTabPanel = new JPanel();
    logTabPanel.setLayout(new BorderLayout());
    tabbedPane.addTab(DataModel.getDefault().getCaption("LOG"), null, logTabPanel,
                      null);

    logContentPanel = new JPanel();
    logContentPanel.setLayout(new BorderLayout());
    logTabPanel.add(logContentPanel);

    filterPanel = new JPanel();
    filterPanel.setBorder(new TitledBorder(null,
                                           DataModel.getDefault().getCaption(
        "FILTER_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION,
                                           TitledBorder.DEFAULT_POSITION,
                                           null, null));
    logContentPanel.add(filterPanel, BorderLayout.NORTH);

    GridBagLayout layout2 = new GridBagLayout();
    layout2.rowHeights = new int[] {0, 5};
    // Minimum column widths; the field and button sit at columns 2 and 3, and column 4 holds the
    // spacer.
    layout2.columnWidths = new int[] {5, 0, 5, 7, 7};
    filterPanel.setLayout(layout2);

    entrusterCodeLabel = new JLabel();
    entrusterCodeLabel.setText(DataModel.getDefault().getLabel("ENTRUSTER.ENTR_CODE"));
    filterPanel.add(entrusterCodeLabel,
                    new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    entrusterCodeField = new JTextField();
    entrusterCodeField.setColumns(10);
    filterPanel.add(entrusterCodeField,
                    new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    findEntrusterButton = new JButton();
    // The button only fills the code field from a personnel picker; it does not run the log query.
    findEntrusterButton.addActionListener(new LogEntrusterCodeButtonActionListener());
    findEntrusterButton.setMargin(new Insets(0, 0, 0, 0));
    findEntrusterButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    filterPanel.add(findEntrusterButton,
                    new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    filterSpacerPanel = new JPanel();
    filterSpacerPanel.setLayout(new BorderLayout());
    // A weight of 1.0 gives this spacer all the extra width, which keeps the label, field and
    // button packed at the left.
    filterPanel.add(filterSpacerPanel,
                    new GridBagConstraints(4, 0, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    logListPanel = new JPanel();
    logListPanel.setBorder(new TitledBorder(null,
                                            DataModel.getDefault().getCaption(
        "LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
                                            TitledBorder.DEFAULT_POSITION,
        null, null));
    logListPanel.setLayout(new BorderLayout());
    logContentPanel.add(logListPanel);

    logScrollPane = new TableScrollPane();
    logListPanel.add(logScrollPane);

    logTable = new JdbTable();
    logTable.setName("logTable");
    // Same row-height sizing as the list pane: 25 rows wide and 15 rows high.
    logScrollPane.setPreferredSize(new Dimension(logTable.getRowHeight() * 25,
        logTable.getRowHeight() * 15));
    logTable.setDataSet(logDataSet);
    logScrollPane.setViewportView(logTable);

    logFooterPanel = new JPanel();
    logFooterPanel.setLayout(new BorderLayout());
    logContentPanel.add(logFooterPanel, BorderLayout.SOUTH);

    logCountPanel = new JPanel();

    GridBagLayout layout4 = new GridBagLayout();
    layout4.rowHeights = new int[] {5, 0, 5};
    layout4.columnWidths = new int[] {5, 0, 0, 5};
    logCountPanel.setLayout(layout4);
    logFooterPanel.add(logCountPanel, BorderLayout.EAST);

    logCountCaptionLabel = new JLabel();
    logCountCaptionLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    logCountPanel.add(logCountCaptionLabel,
                      new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 0, 0, 0), 0, 0));

    logCountLabel = new JLabel();
    // Replaced with the row count after each log refresh.
    logCountLabel.setText("0");
    logCountPanel.add(logCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    desktopPanel = new JPanel();
    desktopPanel.setLayout(new BorderLayout());
    // Handed to the shared worker in the constructor, together with the toolbar and tabbed pane.
    getContentPane().add(desktopPanel, BorderLayout.SOUTH);
  }

  /**
   * Ties loading and cleanup to the frame's life cycle: opening starts the initial load, closing
   * stops the worker and disposes, and closed disposes an enclosing window.
   */
  private class ThisInternalFrameListener extends InternalFrameAdapter {
    @Override
    public void internalFrameOpened(InternalFrameEvent internalFrameEvent) {
      // Loading waits until the frame is open instead of running in the constructor.
      startInitialLoad();
    }

    @Override
    public void internalFrameClosing(InternalFrameEvent internalFrameEvent) {
      // Reached from the title-bar close, from CloseAction and from the initial load when the
      // privilege is missing.
      wireWorker.interrupt();
      dispose();
    }

    @Override
    public void internalFrameClosed(InternalFrameEvent e) {
      // When the frame is hosted in its own top-level window, that window is disposed too. A null
      // ancestor, or one that is not a Window, fails the instanceof test and is left alone.
      Container container = toolBar.getTopLevelAncestor();

      if (container instanceof Window) {
        ((Window) container).dispose();
      }
    }
  }

  private class LogEntrusterCodeButtonActionListener
      implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      RecordSet selection;

      // A null selection leaves the field unchanged. Otherwise the first record's PRSNL_CODE is
      // copied, passing through the field's upper-case, length-capped document once the initial
      // load has installed it.
      if ((selection = SysPersonnelSelectDialog.select(SysUserEntrusterFrame.this,
          null,
          false, true)) != null) {
        entrusterCodeField.setText(selection.getRecord(0).getField("PRSNL_CODE").
                                   getString());
      }
    }
  }

  /**
   * Refreshes the selected tab in a background job; the initial load's hook also invokes it once.
   */
  private class RefreshAction extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);

      // The icon is loaded only outside design time, so builder tools can create the action
      // without the resource lookup.
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/refresh.png")));
      }
      putValue(Action.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("REFRESH"));
    }

    public void actionPerformed(ActionEvent actionEvent) {
      // Only the selected tab is refreshed; the other tab keeps its rows until it is selected and
      // refreshed.
      if (tabbedPane.getSelectedComponent() == listTabPanel) {
        wireWorker.setWorker(new WireWorker.Worker() {
          public Object work() throws Throwable {
            VariantHolder message = new VariantHolder();
            VariantHolder recset = new VariantHolder();
            recset.value = new TransientRecordSet();

            // A false result from list becomes a RemoteException that carries the server's
            // message, instead of a record set being returned.
            if (!((SysUserEntruster) new RMIProxy(Consumer.getDefaultConsumer().
                getSession()).newStub(SysUserEntruster.class)).list(null,
                recset,
                message)) {
              throw new RemoteException((String) message.value);
            }

            return recset.value;
          }
        });
        // On failure every callback is cleared and the worker is interrupted; the list and its
        // count keep their previous contents.
        wireWorker.setCorrector(new WireWorker.Corrector() {
          public void correct(Throwable throwable) {
            wireWorker.setCorrector(null);
            wireWorker.setResumer(null);
            wireWorker.setHook(null);
            wireWorker.interrupt();
          }
        });
        wireWorker.setResumer(new WireWorker.Resumer() {
          public void resume() {
            wireWorker.setCorrector(null);
            wireWorker.setResumer(null);
            wireWorker.setHook(null);
            wireWorker.interrupt();
          }
        });
        wireWorker.setHook(new WireWorker.Hook() {
          public void hook(Object object) {
            wireWorker.setCorrector(null);
            wireWorker.setResumer(null);
            wireWorker.setHook(null);

            RecordSet result = (RecordSet) object;

            // Emptying first makes a refresh replace the rows rather than add to them. The count
            // is read after loading, so an empty result shows 0.
            listDataSet.empty();
            DataSetHelper.loadFromRecordSet(listDataSet, result);
            DataSetHelper.resetStatus(listDataSet);
            listCountLabel.setText(Integer.toString(listDataSet.getRowCount()));
          }
        });
      }
      else {
        wireWorker.setWorker(new WireWorker.Worker() {
          public Object work() throws Throwable {
            ConditionTree tree = new ConditionTree();

            tree.setRoot(new ConditionJointNode("AND"));

            // Read when the job runs, with surrounding spaces dropped. For example, " A01 "
            // filters on "A01", while a blank field adds no leaf and leaves the AND root without
            // children.
            String entrusterCode = entrusterCodeField.getText().trim();

            if (entrusterCode.length() != 0) {
              // The typed code is matched for equality against ENTR_CODE.
              ConditionLeafNode node = new ConditionLeafNode("ENTR_CODE",
                  22, "=");

              node.setString(entrusterCode);
              tree.addChildLast(tree.getRoot(), node);
            }

            HashMap filterMap = new HashMap();

            // The condition tree reaches viewLog under the "filter" key.
            filterMap.put("filter", tree);

            VariantHolder message = new VariantHolder();
            VariantHolder recset = new VariantHolder();
            recset.value = new TransientRecordSet();

            if (!((SysUserEntruster) new RMIProxy(Consumer.getDefaultConsumer().
                getSession()).newStub(SysUserEntruster.class)).viewLog(null,
                filterMap, recset, message)) {
              throw new RemoteException((String) message.value);
            }

            return recset.value;
          }
        });
        wireWorker.setHook(new WireWorker.Hook() {
          public void hook(Object object) {
            wireWorker.setHook(null);

            RecordSet result = (RecordSet) object;

            // The same replace-then-count step as the list refresh, applied to the log data set
            // and its label.
            logDataSet.empty();
            DataSetHelper.loadFromRecordSet(logDataSet, result);
            DataSetHelper.resetStatus(logDataSet);
            logCountLabel.setText(Integer.toString(logDataSet.getRowCount()));
          }
        });
      }

      // One start serves both branches and runs whichever worker and callbacks were installed just
      // above.
      wireWorker.start();
    }
  }

  /**
   * Toolbar action that closes the frame.
   */
  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/close.png")));
      }
      putValue(Action.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent actionEvent) {
      // Sends the button through the same closing event as the title-bar close, so the frame
      // listener does the interrupt and dispose.
      fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }
}
