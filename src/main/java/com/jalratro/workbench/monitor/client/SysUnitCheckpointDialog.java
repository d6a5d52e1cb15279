/*
 * Shows one system unit's code and name above an editable table of its checkpoints, where only the
 * per-unit enabled setting can be changed. When the window opens, a background worker fetches the
 * unit record and the BOOLEAN code table and checks permissions. A hook then fills the header,
 * loads the codes used as pick-list choices, and starts a refresh that pulls the checkpoint rows
 * through CheckPointBean.read. Data-set listeners keep the shared modified flag current, and that
 * flag, with canModify, drives which toolbar actions are enabled. Save sends the changes through
 * CheckPointBean.write, cancel discards them, and every remote call is keyed by unitId.
 */
package com.jalratro.workbench.monitor.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.PickListDescriptor;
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
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientdataset.DeltaRecordSetResolver;
import com.jalratro.workbench.clientdataset.DeltaRecordSetWriter;
import com.jalratro.workbench.clientdataset.RecordSetProvider;
import com.jalratro.workbench.clientdataset.RecordSetReader;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.intf.SysUnit;
import com.jalratro.workbench.monitor.intf.SysUnitCheckpoint;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * 系统单元检测点定义
 */
public class SysUnitCheckpointDialog extends JDialog {
  /** 退出操作 */
  private Action closeAction = new CloseAction();
  
  /** 刷新操作 */
  private Action refreshAction = new RefreshAction();
  
  /** 保存操作 */
  private Action saveAction = new SaveAction();
  
  /** 取消操作 */
  private Action cancelAction = new CancelAction();
  
  /** 列表数据集 */
  private StorageDataSet listDataSet;
  
  /** 代码数据集 */
  private StorageDataSet codeDataSet;
  
  /** 主面板 */
  private JPanel mainPanel;
  
  /** 领域定义面板 */
  private JPanel domainPanel;
  
  /** 领域代码标签 */
  private JLabel domainCodeLabel;
  
  /** 领域代码输入框 */
  private JTextField unitCodeField;
  
  /** 领域名称标签 */
  private JLabel domainNameLabel;
  
  /** 领域名称输入框 */
  private JTextField unitNameField;
  
  /** 工具条 */
  private JToolBar toolBar;
  
  /** 退出按钮 */
  private JButton closeButton;
  
  /** 刷新按钮 */
  private JButton refreshButton;
  
  /** 保存按钮 */
  private JButton saveButton;
  
  /** 取消按钮 */
  private JButton cancelButton;
  
  /** 表格滚动面板 */
  private TableScrollPane tableScrollPane;
  
  /** 列表表格面板 */
  private JPanel listPanel;
  
  /** 列表表格 */
  private JdbTable table;
  
  /** 底部面板 */
  private JPanel bottomPanel;
  
  /** 西部面板 */
  private JPanel westPanel;
  
  /** 中部面板 */
  private JPanel centerPanel;
  
  /** 东部面板 */
  private JPanel eastPanel;
  
  /** 行数标题 */
  private JLabel rowCountCaptionLabel;
  
  /** 行数标签 */
  private JLabel rowCountLabel;
  
  /** 系统单元标识 */
  private BigDecimal unitId = null;
  
  /** 修改标志 */
  private boolean modified = false;
  
  /** 可视工作线程 */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  /** 检测点Bean */
  private CheckPointBean checkPointBean = new CheckPointBean();

  /** 设置修改状态 */
  private void setModified(boolean modified) {
    // Stores the flag and then redraws the controls, so callers get the button states and row
    // count updated in one call.
    this.modified = modified;
    
    // Without this, the toolbar would keep the enable states it had before the flag changed.
    refreshControls();
  }

  /** 可读 */
  private boolean canView;
  
  /** 可编辑 */
  private boolean canModify;

  /** 检查权限 */
  private void checkPermissions() throws Exception {
    // One holder is shared by both validations and nothing here reads it. Until this runs in the
    // worker, both flags hold Java's default false, so save and cancel stay disabled.
    VariantHolder result = new VariantHolder();
    
    canView = SysUserPaHelper.validate(null, "SYS_UNIT_CHECKPOINT_VIEW", Global.UNKNOWN_ID, result);
    canModify = SysUserPaHelper.validate(null, "SYS_UNIT_CHECKPOINT_MODIFY", Global.UNKNOWN_ID, result);
  }

  /** 刷新控制元素 */
  private void refreshControls() {
    // Both values come from modified. Refresh is disabled while edits are pending so a reload
    // can't silently drop them. Save and cancel need pending edits and modify permission: with
    // modified true and canModify false, all three are disabled.
    boolean r = modified;
    boolean m = modified;
    
    refreshAction.setEnabled(!r);
    saveAction.setEnabled(m && canModify);
    cancelAction.setEnabled(m && canModify);
    
    // Every state change ends here, so the footer label follows each load, save, cancel and edit.
    rowCountLabel.setText(String.valueOf(listDataSet.rowCount()));
  }

  /** 退出确认 */
  private void confirmClose() {
    // Any close path (toolbar, window button, worker error or resume) runs through here, so
    // unsaved edits are always prompted for.
    if (isModified()) {
      // 是/否/取消，询问消息
      int r = JOptionPane.showConfirmDialog(SysUnitCheckpointDialog.this,
          DataModel.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"),
          getTitle(),
          JOptionPane.YES_NO_CANCEL_OPTION,
          JOptionPane.QUESTION_MESSAGE);
      
      switch (r) {
      case JOptionPane.YES_OPTION:
        // Runs the save action directly, as if its button were pressed, so the same saveChanges
        // and refreshControls path is used.
        saveAction.actionPerformed(new ActionEvent(saveAction,
             0,
             (String)saveAction.getValue(Action.ACTION_COMMAND_KEY)));
        // Closing waits for the worker's next outcome, which the save's resolver reports since it
        // shares this worker. The hook clears itself first so it fires once.
        wireWorker.setHook(new WireWorker.Hook() {
              public void hook(Object outcome)
              {
                wireWorker.setHook(null);
                
                dispose();
              }
            }
        );
        
        break;
      case JOptionPane.NO_OPTION:
        // "No" drops the edits: any work still running is interrupted before the window goes away.
        wireWorker.interrupt();
        
        dispose();

        break;
      // Cancel, or any other answer such as closing the prompt itself, leaves the dialog open
      // with its edits intact.
      case JOptionPane.CANCEL_OPTION:
      default:
        break;
      }
    } else {
      // Nothing is pending, so the dialog closes at once after stopping any background work.
      wireWorker.interrupt();
      
      dispose();
    }
  }

  /** 获取数据 */
  private Object fetchData() throws Exception {
    // Slot 0 holds the unit record and slot 1 the BOOLEAN code table; applyData reads them in this
    // order. Runs on the worker thread, off the Swing thread.
    RecordSet[] r = new RecordSet[2];
    
    VariantHolder exceptionMessage = new VariantHolder();
    {
      VariantHolder recordSet = new VariantHolder();
      // The remote call fills the holder, so it is seeded with an empty record set to receive the
      // result.
      recordSet.value = new TransientRecordSet();
      
      // A false return from the remote get becomes a RemoteException carrying the server's
      // message, which propagates out of the worker's work().
      if (!((SysUnit)new RMIProxy(Consumer.getDefaultConsumer().getSession())
          .newStub(SysUnit.class))
          .get(unitId, recordSet, exceptionMessage))
        throw new RemoteException((String)exceptionMessage.value);
      
      r[0] = (RecordSet)recordSet.value;
    }

    // These codes become the choices for all three description pick lists.
    r[1] = SysCodeHelper.getRecordSet("BOOLEAN");
    
    return r;
  }

  /** 应用数据 */
  private void applyData(Object data) {
    // Runs in the worker hook with the array built by fetchData.
    RecordSet[] r = (RecordSet[])data;
    RecordSet recordSet = r[0];
    // Only the first record is used. unitId is replaced with the server's UNIT_ID, and later list
    // and flush calls send that value.
    if (recordSet.recordCount() > 0) {
      unitId = recordSet.getRecord(0).getField("UNIT_ID").getNumber();
      unitCodeField.setText(recordSet.getRecord(0).getField("UNIT_CODE").getString());
      unitNameField.setText(recordSet.getRecord(0).getField("UNIT_NAME").getString());
    } else {
      // With no record for this unit, background work is stopped and the window is disposed.
      wireWorker.interrupt();
      
      dispose();
    }

    // codeDataSet is the pick-list source for the UNIT_ENABLED, DFLT_ENABLED and ENABLED
    // description columns.
    DataSetHelper.loadFromRecordSet(codeDataSet, r[1]);
    // Adds a row with empty CODE and DESCRIPTION, so the user can pick "no value". The
    // UNIT_ENABLED change listener treats an empty value as "use the default".
    codeDataSet.first();
    codeDataSet.insertRow(false);
    codeDataSet.setString("CODE", "");
    codeDataSet.setString("DESCRIPTION", "");

    ((RecordSetProvider)listDataSet.getProvider()).setEnabled(true);
  }

  /** 初始化 */
  private void init() {
    // A failure while building the UI is only printed, and pack and help registration still run.
    try {
      this.buildUi();
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    this.pack();
    
    // The help key is the fully qualified class name.
    HelpManager.getDefault().registerHelpKey(getRootPane(),
        this.getClass().getName());
  }

  /** 构造函数 */
  public SysUnitCheckpointDialog(BigDecimal unitId) {
    // No owner is given here. Modality is still set later by buildUi.
    this.unitId = unitId;
    
    this.init();
  }
  
  /** 构造函数 */
  public SysUnitCheckpointDialog(Frame parent, BigDecimal unitId) {
    // Passes true so the dialog is modal to its owning frame.
    super(parent, true);
    
    this.unitId = unitId;
    
    this.init();
  }
  
  /** 构造函数 */
  public SysUnitCheckpointDialog(Dialog parent, BigDecimal unitId) {
    super(parent, true);
    
    this.unitId = unitId;
    
    this.init();
  }
  
  /** 执行 */
  public static void execute(Component invoker, Object argument) {
    // The argument must be a BigDecimal unit id, otherwise the cast throws ClassCastException. A
    // null passes through as a null unitId.
    SysUnitCheckpointDialog newInstance = null;
    BigDecimal unitId = (BigDecimal)argument;
    
    if (invoker instanceof Dialog) {
      newInstance = new SysUnitCheckpointDialog((Dialog)invoker,
          unitId);
    } else if (invoker instanceof Frame) {
      newInstance = new SysUnitCheckpointDialog((Frame)invoker,
          unitId);
    } else {
      // Walks up the container chain to the nearest Dialog or Frame. For example, a button inside
      // a panel inside a frame resolves to that frame as owner.
      Container parent = invoker.getParent();
      while (parent != null &&
          !((parent instanceof Dialog) || (parent instanceof Frame)))
        parent = parent.getParent();
      
      if (parent != null)
      {
        if (parent instanceof Dialog) {
          newInstance = new SysUnitCheckpointDialog((Dialog)parent,
              unitId);
        } else {
          newInstance = new SysUnitCheckpointDialog((Frame)parent,
              unitId);
        }
      } else {
        // With no window ancestor, the dialog is created without an owner.
        newInstance = new SysUnitCheckpointDialog(unitId);
      }
    }

    newInstance.setLocationRelativeTo(invoker);

    // The dialog is modal, so this call blocks the caller until the dialog is disposed.
    newInstance.setVisible(true);
  }

  /** 判断是否修改 */
  private boolean isModified() {
    return this.modified;
  }

  /** 建立用户界面 */
  private void buildUi() throws Exception {
    // Set here as well because the one-argument constructor does not pass a modal flag.
    this.setModal(true);
    this.setResizable(true);
    
    this.setTitle(DataModel.getDefault().getCaption("SYS_UNIT_CKP"));
    
    // Loading starts only after the window is shown, so the dialog appears before any remote call
    // is made.
    this.addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent event) {
          confirmClose();
        }
        
        public void windowOpened(WindowEvent event) {
          // Connects the worker's visible feedback to this dialog, giving it the title, the
          // footer's westPanel and the toolbar and main panel.
          wireWorker.attachDesktop(getTitle(),
              3,
              westPanel,
              new Component[] {toolBar, mainPanel});
          
          // fetchData runs before checkPermissions, and both run off the Swing thread. The canView
          // and canModify values set here are read in the hook below.
          wireWorker.setWorker(new WireWorker.Worker() {
              public Object work() throws Throwable {
                Object data = fetchData();
                
                checkPermissions();
                
                return data;
              }
            }
          );
          
          // The hook, corrector and resumer are cleared before anything else. The provider and
          // resolver share this worker, so later loads and saves must not re-run this startup
          // logic or close the dialog.
          wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object outcome) {
                  wireWorker.setHook(null);
                  wireWorker.setCorrector(null);
                  wireWorker.setResumer(null);
                  
                  applyData(outcome);
                  
                  // applyData still runs first. If the user lacks view permission, the dialog then
                  // closes without loading any rows.
                  if (!canView) {
                    wireWorker.interrupt();
                    
                    dispose();
                    
                    return;
                  }
                  
                  // Deferred with invokeLater so the refresh runs after this hook returns.
                  // applyData has just enabled the list provider, so this refresh fetches the
                  // checkpoint rows.
                  SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                          refreshAction.actionPerformed(new ActionEvent(refreshAction,
                              0,
                              (String)refreshAction.getValue(Action.ACTION_COMMAND_KEY)));
                        }
                      });
                  
                  // Sets the initial button states from the permissions just loaded.
                  refreshControls();
                }
              }
          );
          
          // A startup failure goes through confirmClose. Nothing has been edited yet, so in
          // practice the dialog just closes.
          wireWorker.setCorrector(new WireWorker.Corrector() {
            public void correct(Throwable cause)
            {
              confirmClose();
            }
          }
          );

          wireWorker.setResumer(new WireWorker.Resumer()
          {
            public void resume()
            {
              confirmClose();
            }
          }
          );

          // The worker is configured fully before it starts, so its outcome always reaches this
          // hook.
          wireWorker.start();
        }
      });

    getContentPane().setLayout(new BorderLayout());
    
    // Closing the window is routed to windowClosing and confirmClose, which can keep the dialog
    // open on Cancel.
    this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    
    toolBar = new JToolBar(
        DataModel.getDefault().getCaption("TOOL_BAR"));
    
    closeButton = new JButton();
    closeButton.setAction(closeAction);
    // Clearing the text leaves icon-only buttons. The action's SHORT_DESCRIPTION still supplies
    // the tooltip.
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
    
    {
      domainPanel = new JPanel();
      
      GridBagLayout l = new GridBagLayout();
      // The 5-pixel columns act as spacers. Labels sit in grid columns 1 and 4, and fields in 2
      // and 5 with weightx 1 share the extra width.
      l.rowHeights = new int[] {5, 5};
      l.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5};
      
      domainPanel.setLayout(l);
      
      domainPanel.setBorder(new TitledBorder(null,
          MessageFormat.format(DataModel.getDefault().getCaption("SYS_DOMAIN"),
              DataModel.getDefault().getCaption("INFO_OF")),
          TitledBorder.DEFAULT_JUSTIFICATION,
          TitledBorder.DEFAULT_POSITION,
          null,
          null));
      
      domainCodeLabel = new JLabel();
      domainCodeLabel.setText(
          DataModel.getDefault().getLabel("SYS_DOMAIN.DOMAIN_CODE"));
      
      domainPanel.add(domainCodeLabel, new GridBagConstraints(
          1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      
      unitCodeField = new JTextField();
      // Code and name are display-only and are filled from the unit record in applyData.
      unitCodeField.setEditable(false);
      
      domainPanel.add(unitCodeField, new GridBagConstraints(
          2, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
          GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      domainNameLabel = new JLabel();
      domainNameLabel.setText(
          DataModel.getDefault().getLabel("SYS_DOMAIN.DOMAIN_NAME"));
      
      domainPanel.add(domainNameLabel, new GridBagConstraints(
          4, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      unitNameField = new JTextField();
      unitNameField.setEditable(false);
      
      domainPanel.add(unitNameField, new GridBagConstraints(
          5, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
          GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }
    
    // codeDataSet is filled later, in applyData.
    this.listDataSet = new StorageDataSet();
    this.codeDataSet = new StorageDataSet();
    
    // Loads and stores clear the modified flag, while the edit listener sets it.
    this.listDataSet.addLoadListener(new ListDataSetLoadListener());
    this.listDataSet.addStoreListener(new ListDataSetStoreListener());
    
    this.listDataSet.addEditListener(new ListDataSetEditListener());
    
    // Provider and resolver share checkPointBean and wireWorker. Rows are read through read(), and
    // saveChanges sends the delta through write().
    this.listDataSet.setProvider(new RecordSetProvider(checkPointBean, wireWorker));
    this.listDataSet.setResolver(new DeltaRecordSetResolver(checkPointBean, wireWorker));

    // Checkpoints can only be edited, never added or removed from this dialog.
    this.listDataSet.setEnableDelete(false);
    this.listDataSet.setEnableInsert(false);
    
    {
      Column column_CKP_ID = new Column();
      // Raw code and id columns are hidden, and the matching _DESC columns show their
      // descriptions.
      column_CKP_ID.setVisible(0);
      column_CKP_ID.setModel("SYS_CKP.CKP_ID");
      
      Column column_CKP_NAME = new Column();
      column_CKP_NAME.setEditable(false);
      column_CKP_NAME.setModel("SYS_CKP.CKP_NAME");

      Column column_ACP_TYPE = new Column();
      column_ACP_TYPE.setModel("SYS_CKP.ACP_TYPE");
      column_ACP_TYPE.setEditable(false);
      
      // Hidden, but the editable UNIT_ENABLED_DESC pick list writes the chosen CODE into it, which
      // fires the listener that recomputes ENABLED.
      Column column_UNIT_ENABLED = new Column();
      column_UNIT_ENABLED.setModel("SYS_UNIT_CKP.UNIT_ENABLED");
      column_UNIT_ENABLED.addColumnChangeListener(new
          ListDataSetUnitEnabledColumnChangeListener());
      column_UNIT_ENABLED.setVisible(0);
      
      Column column_UNIT_ENABLED_DESC = new Column();
      column_UNIT_ENABLED_DESC.setModel("SYS_CODE_DESC.UNIT_ENABLED_DESC");
      
      // Matches codeDataSet.CODE to this row's UNIT_ENABLED and shows DESCRIPTION. Choosing an
      // entry copies its CODE into UNIT_ENABLED.
      column_UNIT_ENABLED_DESC.setPickList(new PickListDescriptor(codeDataSet,
          new String[] {"CODE"},
          new String[] {"DESCRIPTION"},
          new String[] {"UNIT_ENABLED"},
          "DESCRIPTION",
          true));

      Column column_DFLT_ENABLED = new Column();
      column_DFLT_ENABLED.setModel("SYS_UNIT_CKP.DFLT_ENABLED");
      column_DFLT_ENABLED.setVisible(0);
      
      Column column_DFLT_ENABLED_DESC = new Column();
      column_DFLT_ENABLED_DESC.setModel("SYS_CODE_DESC.DFLT_ENABLED_DESC");
      // Default enablement is shown for reference only.
      column_DFLT_ENABLED_DESC.setEditable(false);
      
      column_DFLT_ENABLED_DESC.setPickList(new PickListDescriptor(codeDataSet,
          new String[] {"CODE"},
          new String[] {"DESCRIPTION"},
          new String[] {"DFLT_ENABLED"},
          "DESCRIPTION",
          true));
      
      Column column_ENABLED = new Column();
      column_ENABLED.setModel("SYS_UNIT_CKP.ENABLED");
      column_ENABLED.setVisible(0);
      
      Column column_ENABLED_DESC = new Column();
      // ENABLED is derived by the UNIT_ENABLED listener, so its description is read-only.
      column_ENABLED_DESC.setEditable(false);
      column_ENABLED_DESC.setModel("SYS_CODE_DESC.ENABLED_DESC");
      
      column_ENABLED_DESC.setPickList(new PickListDescriptor(codeDataSet,
          new String[] {"CODE"},
          new String[] {"DESCRIPTION"},
          new String[] {"ENABLED"},
          "DESCRIPTION",
          true));

      // This array sets the table's column order: name, type, then default, unit and effective
      // enablement.
      this.listDataSet.setColumns(new Column[] {
          column_CKP_ID,                     

          column_CKP_NAME,

          column_ACP_TYPE,

          column_DFLT_ENABLED,
          column_DFLT_ENABLED_DESC,

          column_UNIT_ENABLED,
          column_UNIT_ENABLED_DESC,

          column_ENABLED,
          column_ENABLED_DESC
      });
    }
    
    // Opened now with its structure only. Rows arrive when the refresh after applyData runs.
    this.listDataSet.open();
    
    this.table = new JdbTable();
    this.table.setName("listTable");
    this.table.setDataSet(this.listDataSet);
    
    this.tableScrollPane = new TableScrollPane();
    this.tableScrollPane.setViewportView(this.table);
    // Sized from the row height, about 20 by 15 rows. With 16-pixel rows that gives 320 by 240.
    this.tableScrollPane.setPreferredSize(
        new Dimension(this.table.getRowHeight() * 20,
            this.table.getRowHeight() * 15));
    
    this.listPanel = new JPanel();
    this.listPanel.setBorder(new TitledBorder(null,
        DataModel.getDefault().getCaption("LIST"),
        TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION,
        null,
        null));
    
    this.listPanel.setLayout(new BorderLayout());
    this.listPanel.add(this.tableScrollPane);
    this.mainPanel = new JPanel();
    this.mainPanel.setLayout(new BorderLayout());
    this.mainPanel.add(domainPanel, BorderLayout.NORTH);
    this.mainPanel.add(this.listPanel);
    
    bottomPanel = new JPanel();
    bottomPanel.setLayout(new BorderLayout());
    
    westPanel = new JPanel();
    westPanel.setLayout(new BorderLayout());
    bottomPanel.add(westPanel, BorderLayout.WEST);
    
    centerPanel = new JPanel();
    bottomPanel.add(centerPanel);
    
    eastPanel = new JPanel();
    bottomPanel.add(eastPanel, BorderLayout.EAST);
    
    {
      GridBagLayout l = new GridBagLayout();
      // Columns 0 and 3 and rows 0 and 2 are 5-pixel margins around the caption and count in row
      // 1.
      l.columnWidths = new int[] {5, 0, 0, 5};
      l.rowHeights = new int[] {5, 0, 5};
      eastPanel.setLayout(l);
    }

    rowCountCaptionLabel = new JLabel();
    rowCountCaptionLabel.setText(
        DataModel.getDefault().getLabel("ROW_COUNT"));
    eastPanel.add(rowCountCaptionLabel, new GridBagConstraints(
        1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    rowCountLabel = new JLabel();
    // Shows 0 until the first refreshControls replaces it with the data set's row count.
    rowCountLabel.setText("0");
    eastPanel.add(rowCountLabel, new GridBagConstraints(
        2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // The toolbar goes at the top, the header and list in the center, and the status bar at the
    // bottom.
    this.getContentPane().add(this.toolBar, BorderLayout.NORTH);
    this.getContentPane().add(this.mainPanel);
    this.getContentPane().add(this.bottomPanel, BorderLayout.SOUTH);
  }

  /** 
   * 退出操作
   */
  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      
      // The icon is loaded through the class loader only at run time, so builder tools that
      // instantiate the action skip the resource lookup.
      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON, new ImageIcon(SysUnitCheckpointDialog.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
      putValue(Action.SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("CLOSE"));
    }
    
    public void actionPerformed(ActionEvent event) {
      // Shares the prompt logic used by the window close button.
      confirmClose();
    }
  }

  /** 
   * 刷新操作
   */
  private class RefreshAction extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
      
      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON, new ImageIcon(SysUnitCheckpointDialog.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
      putValue(Action.SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("REFRESH"));
    }
    
    public void actionPerformed(ActionEvent event) {
      // Reloads through the provider, which calls CheckPointBean.read. The load listener then
      // clears modified.
      listDataSet.refresh();
      
      refreshControls();
    }
  }

  /** 
   * 保存操作
   */
  private class SaveAction extends AbstractAction {
    SaveAction() {
      super(DataModel.getDefault().getCaption("SAVE"), null);
      
      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON, new ImageIcon(SysUnitCheckpointDialog.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/save.png")));
      putValue(Action.SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("SAVE"));
    }
    
    public void actionPerformed(ActionEvent event) {
      // Sends pending edits to the resolver and CheckPointBean.write. The store listener clears
      // modified once the store completes.
      listDataSet.saveChanges();
      
      refreshControls();
    }
  }

  /** 列表数据集加载监听 */
  private class ListDataSetLoadListener implements LoadListener {
    public void dataLoaded(LoadEvent event) {
      // Fresh rows from the server mean nothing is pending.
      modified = false;
      
      refreshControls();
    }
  }

  /** 列表数据集保存监听 */
  private class ListDataSetStoreListener implements StoreListener {
    /**
     * After a successful store the local rows match the server.
     */
    public void dataStored(StoreEvent event) {
      modified = false;
      
      refreshControls();
    }
  }

  /** 列表数据集编辑监听 */
  private class ListDataSetEditListener extends EditAdapter {
    /**
     * Only sets the flag, without redrawing. Buttons update when the UNIT_ENABLED listener or
     * another refreshControls call runs.
     */
    public void modifying(DataSet dataSet) {
      modified = true;
    }
  }
  
  /** 单元启用列变更监听：为空时取默认启用值 */
  private class ListDataSetUnitEnabledColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant variant) {
      // An empty pick, from the blank row added in applyData, copies DFLT_ENABLED into ENABLED.
      // Any other code is copied directly. For example, with DFLT_ENABLED holding code D, picking
      // blank gives ENABLED D.
      if (variant.getString().length() == 0)
        dataSet.setString("ENABLED", dataSet.getString("DFLT_ENABLED"));
      else
        dataSet.setString("ENABLED", variant.getString());
      // Marks the row change as pending and refreshes save, cancel and refresh.
      setModified(true);
      refreshControls();
    }
  }

  /** 
   * 取消操作
   */
  private class CancelAction extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
      
      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON, new ImageIcon(SysUnitCheckpointDialog.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/cancel.png")));
      putValue(Action.SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("CANCEL"));
    }
    
    public void actionPerformed(ActionEvent event) {
      // Cancels the current edit, restores the rows to their loaded state and resets status flags
      // before clearing modified.
      listDataSet.cancel();
      listDataSet.reset();
      DataSetHelper.resetStatus(listDataSet);
      setModified(false);
      refreshControls();
    }
  }

  /** 检测点Bean */
  private class CheckPointBean implements RecordSetReader, DeltaRecordSetWriter {
    /**
     * Called by the provider on refresh. It lists checkpoints for the current unitId into a holder
     * seeded with an empty record set.
     */
    public RecordSet read() throws RemoteException {
      VariantHolder recordSet = new VariantHolder();
      recordSet.value = new TransientRecordSet();
      
      VariantHolder exceptionMessage = new VariantHolder();
      
      // A false result becomes a RemoteException with the server's message, which aborts the load.
      if (!((SysUnitCheckpoint)new RMIProxy(Consumer.getDefaultConsumer().getSession())
          .newStub(SysUnitCheckpoint.class)).list(unitId, recordSet, exceptionMessage))
        throw new RemoteException((String)exceptionMessage.value);
      
      return (RecordSet)recordSet.value;
    }
    
    public DeltaRecordSet write(DeltaRecordSet deltaSet) throws RemoteException {
      // flush receives unitId, the outgoing delta, this holder for the server's reply and an error
      // holder. write returns null.
      VariantHolder deltaSet2 = new VariantHolder();
      deltaSet2.value = new DeltaRecordSet();
      
      VariantHolder exceptionMessage = new VariantHolder();
      
      if (!((SysUnitCheckpoint)new RMIProxy(Consumer.getDefaultConsumer().getSession())
          .newStub(SysUnitCheckpoint.class)).flush(unitId, deltaSet, deltaSet2, exceptionMessage))
        throw new RemoteException((String)exceptionMessage.value);
      
      return null;
    }
  }
}
