/*
 * Lets an operator change one user's privileges and roles, each with a scope, and browse that
 * user's change log. Opening the dialog runs startLoading, which fetches the user header, code
 * lists and permissions and then triggers a refresh of the privilege, role, unit and UG lists, or
 * of the log on the log tab. Move buttons grant selected privileges or roles into the selected
 * lists under the scope chosen by radio buttons, and mark them dirty. Save sends both selected
 * lists as deltas in one allocate call. Both tabs share the unit, UG and hierarchy lists, and
 * loads and saves run through one worker.
 */
package com.jalratro.workbench.security.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.intf.SysOwnerUnit;
import com.jalratro.workbench.document.intf.SysUnitGroup;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.security.intf.SysUser;
import com.jalratro.workbench.security.intf.SysUserPa;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * One instance edits the user identified by keys. It keeps that array for its lifetime and passes
 * it unchanged to SysUser.get and to the SysUserPa calls, except the two allocatable lookups,
 * which pass null.
 */
public class SysUserPaDialog extends JDialog {
  // data sets
  private StorageDataSet booleanCodeDataSet;
  /**
   * Holds the "GR_RV" code list fetched in startLoading. The log's GR_RV description column is a
   * pick list over its CODE and DESCRIPTION columns, and booleanCodeDataSet above plays the same
   * part for the three UNLIMITED description columns.
   */
  private StorageDataSet grRvCodeDataSet;
  /**
   * The privileges granted to the user, one row per privilege and scope, so one PRIV_ID can appear
   * several times with different UNIT_ID or UG_ID values. Its edit listener sets privDirty, save
   * sends it as a delta, and CancelAction reverts it with reset.
   */
  private StorageDataSet selPrivDataSet;
  /**
   * The privileges the server lists as allocatable, loaded on refresh and filtered through
   * availPrivFilterPanel. Granting reads rows from it but does not delete them, so a privilege
   * stays selectable after it is granted, for instance to grant it again under another scope.
   */
  private StorageDataSet availPrivDataSet;
  /**
   * Roles granted to the user, shaped like selPrivDataSet without PRIV_TYPE. Its edit listener
   * sets roleDirty, and save passes it to allocate ahead of the privileges.
   */
  private StorageDataSet selRoleDataSet;
  /**
   * Allocatable roles with only ROLE_ID and DESCRIPTION, filtered through availRoleFilterPanel.
   * Like the privilege list, granting does not reduce it.
   */
  private StorageDataSet availRoleDataSet;
  /**
   * Units chosen as the scope on the unit card. Both tabs bind their selected-unit table to this
   * one set, so a unit picked on the privilege tab is also the role tab's unit scope. Refresh does
   * not reload it, so the choice survives a refresh.
   */
  private StorageDataSet selUnitDataSet;
  /**
   * The owner's units not yet chosen. Refresh loads the SysOwnerUnit list and then strips the
   * units already in selUnitDataSet with removeMatchedRows. Both tabs' selectable-unit tables and
   * both unit filter panels work on this set.
   */
  private StorageDataSet unselUnitDataSet;
  /**
   * Units typed or picked for the hierarchy scope, shared by both tabs' hierarchy tables.
   * startLoading adds a UNIT_CODE index to it, and a change listener on its UNIT_CODE column
   * resolves each code into UNIT_ID and UNIT_NAME.
   */
  private StorageDataSet selLowerUnitDataSet;
  /**
   * UG rows chosen as the scope on the UG card, shared by both tabs in the same way as
   * selUnitDataSet.
   */
  private StorageDataSet selUgDataSet;
  /**
   * The rows from SysUnitGroup.list not yet chosen. Refresh builds it by removing the rows already
   * in selUgDataSet.
   */
  private StorageDataSet unselUgDataSet;
  /**
   * Change log rows for the user, loaded only when refresh runs with the log tab selected, using
   * the date range that buildLogFilter reads from the pickers.
   */
  private StorageDataSet logDataSet;
  
  // tool bar and header
  private JToolBar mainToolBar;
  private JButton closeButton;
  private JButton refreshButton;
  private JButton saveButton;
  private JButton cancelButton;
  private JButton copyButton;
  private JButton pasteButton;
  private JPanel mainContentPanel;
  private JPanel infoPanel;
  private JLabel userCodeLabel;
  private JdbTextField userCodeField;
  private JLabel userNumLabel;
  private JdbTextField userNumField;
  private JLabel userNameLabel;
  private JdbTextField userNameField;
  private JPanel infoFillerPanel;
  private JTabbedPane tabbedPane;
  /**
   * Placed at the bottom of the content pane and handed to worker.attachDesktop in initialize,
   * together with the tool bar and the content panel.
   */
  private JPanel roleFooter;
  
  // privilege tab
  private JPanel privilegePanel;
  private JPanel selPrivPanel;
  private TableScrollPane selPrivScroll;
  private JdbTable selPrivTable;
  private JPanel selPrivFooterPanel;
  private JLabel selPrivLineLabel;
  /**
   * Shows selPrivDataSet's row count; updateCounts rewrites it after each button update.
   */
  private JLabel privLineCount;
  private JPanel privButtonPanel;
  private JButton privMoveLeftButton;
  private JButton privMoveAllLeftButton;
  private JButton privMoveRightButton;
  private JButton privMoveAllRightButton;
  private JSplitPane privSplitPane;
  private JPanel availPrivPanel;
  private TableScrollPane availPrivScroll;
  private JdbTable availPrivTable;
  private DataSetFilterPanel availPrivFilterPanel;
  private JPanel privScopePanel;
  private JPanel privScopeRadioPanel;
  private JRadioButton privGlobalRadio;
  private JRadioButton privUnitRadio;
  private JRadioButton privHierarchyRadio;
  private JRadioButton privUgRadio;
  /**
   * Holds all four privilege scope radios so that only one is selected. MoveLeftAction and
   * MoveAllLeftAction check which one is on to choose the scope source they pass to
   * grantSelectedRows.
   */
  private ButtonGroup privScopeGroup = new ButtonGroup();
  private JPanel privScopeFillerPanel;
  private JPanel privCardPanel;
  /**
   * Shows one scope card at a time. The cards are registered under their panel names,
   * "privGlobal", "privHierarchyPanel", "privUnit" and "privUg", and the scope radio actions pass
   * those same strings to show. Renaming a panel therefore means changing its action too.
   */
  private CardLayout privCardLayout;
  private JPanel privGlobalPanel;
  private JPanel privHierarchyPanel;
  private JToolBar privLowerUnitToolBar;
  private JButton privNewButton;
  private JButton privBatchButton;
  private JButton privDeleteLineButton;
  private JButton privClearLinesButton;
  private TableScrollPane privLowerUnitScroll;
  private JdbTable privLowerUnitTable;
  private JPanel privLowerUnitFooterPanel;
  private JLabel privLowerUnitLineLabel;
  /**
   * Sits in the privilege hierarchy footer; updateCounts sets it to selLowerUnitDataSet's row
   * count.
   */
  private JLabel roleLineCount;
  private JPanel privUnitPanel;
  private JPanel selPrivUnitPanel;
  private TableScrollPane selPrivUnitScroll;
  private JdbTable selPrivUnitTable;
  private JPanel selPrivUnitFooterPanel;
  private JLabel selPrivUnitLineLabel;
  private JLabel selPrivUnitCount;
  private JPanel privUnitButtonPanel;
  private JButton privUnitMoveLeftButton;
  private JButton privUnitMoveAllLeftButton;
  private JButton privUnitMoveRightButton;
  private JButton privUnitMoveAllRightButton;
  private JPanel unselPrivUnitPanel;
  private TableScrollPane unselPrivUnitScroll;
  private JdbTable unselPrivUnitTable;
  private JPanel unselPrivUnitSouthPanel;
  private DataSetFilterPanel unselPrivUnitFilterPanel;
  private JPanel unselPrivUnitFooterPanel;
  private JLabel unselPrivUnitLineLabel;
  private JLabel unselPrivUnitCount;
  private JPanel privUgPanel;
  private JPanel selPrivUgPanel;
  private TableScrollPane selPrivUgScroll;
  private JdbTable selPrivUgTable;
  private JPanel selPrivUgFooterPanel;
  private JLabel selPrivUgLineLabel;
  private JLabel selPrivUgCount;
  private JPanel privUgButtonPanel;
  private JButton privUgMoveLeftButton;
  private JButton privUgMoveAllLeftButton;
  private JButton privUgMoveRightButton;
  private JButton privUgMoveAllRightButton;
  private JPanel unselPrivUgPanel;
  private TableScrollPane unselPrivUgScroll;
  private JdbTable unselPrivUgTable;
  private JPanel unselPrivUgFooterPanel;
  private JLabel unselPrivUgLineLabel;
  private JLabel unselPrivUgCount;
  
  // role tab
  private JPanel rolePanel;
  private JPanel selRolePanel;
  private TableScrollPane selRoleScroll;
  private JdbTable selRoleTable;
  private JPanel selRoleFooterPanel;
  private JLabel selRoleLineLabel;
  /**
   * Sits in the role tab's selected-list footer; updateCounts sets it to selRoleDataSet's row
   * count.
   */
  private JLabel privLineCountLabel;
  private JPanel roleButtonPanel;
  private JButton roleMoveLeftButton;
  private JButton roleMoveAllLeftButton;
  private JButton roleMoveRightButton;
  private JButton roleMoveAllRightButton;
  private JSplitPane roleSplitPane;
  private JPanel availRolePanel;
  private DataSetFilterPanel availRoleFilterPanel;
  private TableScrollPane availRoleScroll;
  private JdbTable availRoleTable;
  private JPanel roleScopePanel;
  private JPanel roleScopeRadioPanel;
  private JRadioButton roleGlobalRadio;
  private JRadioButton roleUnitRadio;
  private JRadioButton roleHierarchyRadio;
  private JRadioButton roleUgRadio;
  /**
   * Same rule as privScopeGroup, for the role tab's four scope radios.
   */
  private ButtonGroup roleScopeGroup = new ButtonGroup();
  private JPanel roleScopeFillerPanel;
  private JPanel roleCardPanel;
  /**
   * Role scope cards are registered as "roleGlobalePanel", "roleHierarchyPanel", "roleUnitPanel"
   * and "roleUgPanel", and the scope radio actions show them by these exact strings.
   */
  private CardLayout roleCardLayout;
  private JPanel roleGlobalPanel;
  private JPanel roleHierarchyPanel;
  private JToolBar roleLowerUnitToolBar;
  private JButton roleNewButton;
  private JButton roleBatchButton;
  private JButton roleDeleteLineButton;
  private JButton roleClearLinesButton;
  private TableScrollPane roleLowerUnitScroll;
  private JdbTable roleLowerUnitTable;
  private JPanel roleLowerUnitFooterPanel;
  private JLabel roleLowerUnitLineLabel;
  /**
   * Role hierarchy footer count. Like roleLineCount it shows selLowerUnitDataSet's row count,
   * since both hierarchy tables display that one set.
   */
  private JLabel roleCount;
  private JPanel roleUnitPanel;
  private JPanel selRoleUnitPanel;
  private TableScrollPane selRoleUnitScroll;
  private JdbTable selRoleUnitTable;
  private JPanel selRoleUnitFooterPanel;
  private JLabel selRoleUnitLineLabel;
  private JLabel selRoleUnitCount;
  private JPanel roleUnitButtonPanel;
  private JButton roleUnitMoveLeftButton;
  private JButton roleUnitMoveAllLeftButton;
  private JButton roleUnitMoveRightButton;
  private JButton roleUnitMoveAllRightButton;
  private JPanel unselRoleUnitPanel;
  private TableScrollPane unselRoleUnitScroll;
  private JdbTable unselRoleUnitTable;
  private JPanel unselRoleUnitSouthPanel;
  private DataSetFilterPanel unselRoleUnitFilterPanel;
  private JPanel unselRoleUnitFooterPanel;
  private JLabel unselRoleUnitLineLabel;
  private JLabel unselRoleUnitCount;
  private JPanel roleUgPanel;
  private JPanel selRoleUgPanel;
  private TableScrollPane selRoleUgScroll;
  private JdbTable selRoleUgTable;
  private JPanel selRoleUgFooterPanel;
  private JLabel selRoleUgLineLabel;
  private JLabel selRoleUgCount;
  private JPanel roleUgButtonPanel;
  private JButton roleUgMoveLeftButton;
  private JButton roleUgMoveAllLeftButton;
  private JButton roleUgMoveRightButton;
  private JButton roleUgMoveAllRightButton;
  private JPanel unselRoleUgPanel;
  private TableScrollPane unselRoleUgScroll;
  private JdbTable unselRoleUgTable;
  private JPanel unselRoleUgFooterPanel;
  private JLabel unselRoleUgLineLabel;
  private JLabel unselRoleUgCount;
  
  // log tab
  private JPanel logPanel;
  private JPanel logFilterPanel;
  private JLabel fromDateLabel;
  /**
   * buildLogFilter reads both pickers each time the log is fetched. Either picker may be left
   * empty, and each combination gives a different condition.
   */
  private JDatePicker logFromDatePicker;
  private JLabel toDateLabel;
  private JDatePicker logToDatePicker;
  private JPanel logFilterFillerPanel;
  private JPanel logFooterPanel;
  private JLabel logLineLabel;
  private JLabel logCount;
  private JPanel logListPanel;
  private TableScrollPane logScroll;
  private JdbTable logTable;
  
  /**
   * Runs the remote parts of loading, refresh, save, copy and paste. Each caller sets a Worker,
   * then a Hook that receives the value work returned, then calls start. Each hook first clears
   * itself with setHook(null).
   */
  private VisibleWireWorker worker = new VisibleWireWorker();
  
  /**
   * The user's key values, kept from the constructor. RefreshAction does nothing while this is
   * null.
   */
  private Object[] keys = null;
  /**
   * Reused by every buildLogFilter call. That method replaces the root first, so conditions from
   * an earlier fetch do not pile up.
   */
  private ConditionTree ct = new ConditionTree();
  
  /**
   * True while privDirty or roleDirty is true; only updateDirty writes it. It enables save and
   * cancel and disables refresh and the log tab, so a reload cannot replace unsaved grants.
   */
  private boolean dirty = false;
  /**
   * Set by the selected-privilege and selected-role edit listeners on any insert, add or delete.
   * The save hook and CancelAction clear them.
   */
  private boolean privDirty = false;
  private boolean roleDirty = false;
  
  /**
   * startLoading does nothing once this is false. Both the startLoading hook and the refresh hook
   * clear it.
   */
  private boolean initialLoad = true;
  
  /**
   * Filled by loadPermissions inside the startLoading work. If canView is false, the load hook
   * closes the dialog. canModify is part of the enable test for save, cancel and each move button
   * in updateButtons.
   */
  private boolean canView;
  private boolean canModify;
  
  /**
   * Message bundle from the same package, for example
   * "com.jalratro.workbench.security.client.Res". grantSelectedRows takes its empty-scope message
   * from here.
   */
  private static ResourceBundle res = ResourceBundle.getBundle(SysUserPaDialog.class.getPackage().getName() + ".Res");
  
  /**
   * Unit record last picked in SysHierarchyUnitSelectDialog or found by SysUnitHelper.get. The
   * UNIT_CODE change listener reuses it when the incoming code equals its UNIT_CODE, which saves a
   * second lookup after a pick.
   */
  private Record currentUnit = null;
  
  private CloseAction closeAction = new CloseAction();
  private RefreshAction refreshAction = new RefreshAction();
  private SaveAction saveAction = new SaveAction();
  private CancelAction cancelAction = new CancelAction();
  CopyAction copyAction = new CopyAction();
  PasteAction pasteAction = new PasteAction();
  private ScopeGlobalRadioAction scopeGlobalRadioAction = new ScopeGlobalRadioAction();
  private ScopeUnitRadioAction scopeUnitRadioAction = new ScopeUnitRadioAction();
  private ScopeUgRadioAction scopeUgRadioAction = new ScopeUgRadioAction();
  private ScopeHierarchyRadio scopeHierarchyRadio = new ScopeHierarchyRadio();
  /**
   * The four move actions are single instances shared by the arrow buttons of both tabs. Each
   * actionPerformed compares e.getSource() with the buttons to choose the tables and data sets, so
   * a new arrow button needs its own branch there.
   */
  private MoveLeftAction moveLeftAction = new MoveLeftAction();
  private MoveAllLeftAction moveAllLeftAction = new MoveAllLeftAction();
  private MoveRightAction moveRightAction = new MoveRightAction();
  private MoveAllRightAction moveAllRightAction = new MoveAllRightAction();
  /**
   * These four actions drive both tabs' hierarchy tool bars, and all of them work on
   * selLowerUnitDataSet.
   */
  private NewLowerUnitAction newLowerUnitAction = new NewLowerUnitAction();
  private LowerUnitBatchAction lowerUnitBatchAction = new LowerUnitBatchAction();
  private LowerUnitClearAction lowerUnitClearAction = new LowerUnitClearAction();
  private LowerUnitDeleteAction lowerUnitDeleteAction = new LowerUnitDeleteAction();

  /**
   * keys is stored first. Nothing reads it until the load that starts when the window opens.
   */
  public SysUserPaDialog(Frame parent, Object[] keys) {
    super(parent);
    this.keys = keys;
    initialize();
  }
  
  /**
   * Same as the Frame constructor, for a dialog owner.
   */
  public SysUserPaDialog(Dialog parent, Object[] keys) {
    super(parent);
    this.keys = keys;
    initialize();
  }

  /**
   * Builds the UI, then binds each filter panel to its data set and its saved settings. The panels
   * and data sets used here exist only after buildUi has run.
   */
  private void initialize() {
    try {
      buildUi(); 
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    // Filter settings are stored under the class path and panel name, for example
    // "com/jalratro/workbench/security/client/SysUserPaDialog#availPrivShieldPanel".
    availPrivFilterPanel.loadConfig(availPrivDataSet, SysUserPaDialog.class.getName().replace('.', '/') + '#' + availPrivFilterPanel.getName());
    // A filter change calls refilter, which runs AvailPrivDataSetRowFilterListener over the rows
    // again so that only the rows the panel matches stay visible.
    availPrivFilterPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {
      public void filter(ReadRow aRow) {
        availPrivDataSet.refilter();
      }
    });
    
    unselPrivUnitFilterPanel.loadConfig(unselUnitDataSet, SysUserPaDialog.class.getName().replace('.', '/') + '#' + unselRoleUnitFilterPanel.getName());
    // Both unit filter panels filter unselUnitDataSet, and UnselPrivUnitDataSetRowFilterListener
    // asks the panel of the selected tab. This listener also calls updateButtons, which refreshes
    // the enabled arrows and the row-count labels.
    unselPrivUnitFilterPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {
      public void filter(ReadRow aRow) {
        unselUnitDataSet.refilter();
        updateButtons();
      }
    });
    
    // Role filter: the same pattern, over availRoleDataSet and AvailRoleDataSetRowFilterListener.
    availRoleFilterPanel.loadConfig(availRoleDataSet, SysUserPaDialog.class.getName().replace('.', '/') + '#' + availRoleFilterPanel.getName());
    availRoleFilterPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {
      public void filter(ReadRow aRow) {
        availRoleDataSet.refilter();
      }
    });
    
    unselRoleUnitFilterPanel.loadConfig(unselUnitDataSet, SysUserPaDialog.class.getName().replace('.', '/') + '#' + unselRoleUnitFilterPanel.getName());
    unselRoleUnitFilterPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {
      public void filter(ReadRow aRow) {
        unselUnitDataSet.refilter();
      }
    });
    
    // pack sizes the dialog from the preferred sizes that buildUi gave the scroll panes and split
    // panes, each a multiple of a table's row height.
    pack();
    
    // Registers the class name as the help key for the dialog's root pane.
    HelpManager.getDefault().registerHelpKey(getRootPane(), getClass().getName());
    
    // Needs the components that buildUi created, so it stays after buildUi. It receives the title
    // set there, the footer panel, and the tool bar and content panel.
    worker.attachDesktop(getTitle(), 3, //
      roleFooter, new Component[] {mainToolBar, mainContentPanel});
  }
  
  /**
   * Opens the dialog for keys over the window that holds component. The loop climbs the parents
   * until it meets a Frame or a JDialog. For example, a button inside a panel of a JFrame reaches
   * the JFrame and uses the Frame constructor. If component is null or has no such ancestor, no
   * dialog is shown.
   */
  public static void execute(Component component, Object[] keys) {
    SysUserPaDialog dialog = null;
    
    Component parent = component;
    while (parent != null //
      && !(parent instanceof Frame) //
      && !(parent instanceof JDialog)) 
    {
      parent = parent.getParent();
    }
    
    if (parent != null) {
      if (parent instanceof Frame) {
        dialog = new SysUserPaDialog((Frame) parent, keys);
      } else if (parent instanceof JDialog) {
        dialog = new SysUserPaDialog((Dialog) parent, keys);
      }
    }
    
    if (dialog != null) {
      dialog.setLocationRelativeTo(component);
      dialog.setVisible(true);
    }
  }
  
  /**
   * Runs only while initialLoad is true, and is called from windowOpened. The work fetches the
   * user row through SysUser.get and the BOOLEAN and GR_RV code lists, adds the hierarchy index
   * and checks permissions. The hook then fills the header and the code sets and fires
   * RefreshAction for the tab data.
   */
  private void startLoading() {
    if (!initialLoad) return;
    
    worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        // Slots: 0 holds the user, 1 the BOOLEAN codes and 2 the GR_RV codes. The hook reads them
        // by these positions.
        RecordSet[] rss = new RecordSet[3];
        
        VariantHolder message = new VariantHolder();
        VariantHolder data  = new VariantHolder();
        data.value = new TransientRecordSet();
        
        // The stub calls in this class share one form: a stub from RMIProxy on the default
        // consumer's session, an out holder data seeded with an empty TransientRecordSet where
        // rows come back, and message for the error text. A false result becomes a RemoteException
        // carrying that text, which ends the work.
        if (!((SysUser) new RMIProxy(
              Consumer.getDefaultConsumer().getSession()
              ).newStub(SysUser.class)).get(keys, data, message)) 
        {
          throw new RemoteException((String) message.value);
        }
        
        rss[0] = (RecordSet) data.value;
        
        rss[1] = SysCodeHelper.getRecordSet("BOOLEAN");
        
        rss[2] = SysCodeHelper.getRecordSet("GR_RV");
        
        // Indexes selLowerUnitDataSet as "UIDX$" on UNIT_CODE. The all-false boolean array marks
        // the single key as not descending.
        String[] columnsSelLowerUnit = {"UNIT_CODE"};
        SortDescriptor sortDescriptorSelLowerUnit = new SortDescriptor(
          "UIDX$", columnsSelLowerUnit, new boolean[1], Locale.getDefault().toString(),
          3);
        selLowerUnitDataSet.addIndex(sortDescriptorSelLowerUnit, null);
        
        // Runs here so that canView and canModify are set before the hook reads canView.
        loadPermissions();
        
        return rss;
      }
    });
    
    worker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        worker.setHook(null);
        
        // Without view permission the dialog closes before any data is shown.
        if (!canView) {
          worker.interrupt();
          dispose();
          return;
        }
        
        RecordSet rs = ((RecordSet[]) result)[0];
        // If no user row comes back for keys, the dialog also closes.
        if (rs.recordCount() > 0) {
          userCodeField.setText(rs.getRecord(0).getField("USER_CODE").getString());
          userNumField.setText(rs.getRecord(0).getField("USER_NUM").getString());
          userNameField.setText(rs.getRecord(0).getField("USER_NAME").getString());
        } else {
          worker.interrupt();
          dispose();
          return;
        }
        
        rs = ((RecordSet[]) result)[1];
        
        // A code list that came back null is skipped, which leaves that set empty.
        if (rs != null) {
          DataSetHelper.loadFromRecordSet(booleanCodeDataSet, rs, true, null);
        }
        rs = ((RecordSet[]) result)[2];
        if (rs != null) {
          DataSetHelper.loadFromRecordSet(grRvCodeDataSet, rs, true, null);
        }
        
        initialLoad = false;
        
        // Triggers the refresh directly with a synthetic event. At first open the privilege tab,
        // which was added first, is selected, so this loads the privilege and role data.
        refreshAction.actionPerformed(
          new ActionEvent(refreshAction, 0, (String) refreshAction.getValue("ActionCommandKey")));
      }
    });
      
    worker.start();
  }
  
  /**
   * Returns the user's granted privilege rows for selPrivDataSet. The return type is Object, so
   * callers cast it to RecordSet.
   */
  private Object fetchPrivileges() throws RemoteException {
    VariantHolder message = new VariantHolder();
    VariantHolder data  = new VariantHolder();
    data.value = new TransientRecordSet();
    
    if (!((SysUserPa) new RMIProxy(
          Consumer.getDefaultConsumer().getSession()
          ).newStub(SysUserPa.class)).getPrivileges(keys, data, message)) 
    {
      throw new RemoteException((String) message.value);
    }
    
    return (RecordSet) data.value;
  }
  
  /**
   * Passes null instead of keys, so the list does not depend on the user being edited.
   */
  private Object fetchAllocatablePrivileges() throws RemoteException {
    VariantHolder message = new VariantHolder();
    VariantHolder data  = new VariantHolder();
    data.value = new TransientRecordSet();
    
    if (!((SysUserPa) new RMIProxy(
          Consumer.getDefaultConsumer().getSession()
          ).newStub(SysUserPa.class)).getAllocatablePrivileges(null, data, message)) 
    {
      throw new RemoteException((String) message.value);
    }
    
    return (RecordSet) data.value;
  }
  
  /**
   * The user's granted role rows, loaded into selRoleDataSet.
   */
  private Object fetchRoles() throws RemoteException {
    VariantHolder message = new VariantHolder();
    VariantHolder data  = new VariantHolder();
    data.value = new TransientRecordSet();
    
    if (!((SysUserPa) new RMIProxy(
          Consumer.getDefaultConsumer().getSession()
          ).newStub(SysUserPa.class)).getRoles(keys, data, message)) 
    {
      throw new RemoteException((String) message.value);
    }
    
    return (RecordSet) data.value;
  }
  
  /**
   * Allocatable roles, again requested with null rather than keys.
   */
  private Object fetchAllocatableRoles() throws RemoteException {
    VariantHolder message = new VariantHolder();
    VariantHolder data  = new VariantHolder();
    data.value = new TransientRecordSet();
    
    if (!((SysUserPa) new RMIProxy(
          Consumer.getDefaultConsumer().getSession()
          ).newStub(SysUserPa.class)).getAllocatableRoles(null, data, message)) 
    {
      throw new RemoteException((String) message.value);
    }
    
    return (RecordSet) data.value;
  }
  
  /**
   * Lists units for the OWNER_ID held in the default consumer's environment. The two null
   * arguments are passed as they are.
   */
  private Object fetchOwnerUnits() throws RemoteException {
    VariantHolder message = new VariantHolder();
    VariantHolder data  = new VariantHolder();
    data.value = new TransientRecordSet();
    
    if (!((SysOwnerUnit) new RMIProxy(
          Consumer.getDefaultConsumer().getSession()
          ).newStub(SysOwnerUnit.class)).list((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), null, null, data, message)) 
    {
      throw new RemoteException((String) message.value);
    }
    
    return (RecordSet) data.value;
  }
  
  /**
   * The SysUnitGroup list that refresh loads into unselUgDataSet.
   */
  private Object fetchUnitGroups() throws RemoteException {
    VariantHolder message = new VariantHolder();
    VariantHolder data  = new VariantHolder();
    data.value = new TransientRecordSet();
    
    if (!((SysUnitGroup) new RMIProxy(
          Consumer.getDefaultConsumer().getSession()
          ).newStub(SysUnitGroup.class)).list(null, data, message)) 
    {
      throw new RemoteException((String) message.value);
    }
    
    return (RecordSet) data.value;
  }
  
  /**
   * Log rows for the user, filtered by the map that buildLogFilter builds from the date pickers at
   * the moment of the call.
   */
  private Object fetchLog() throws RemoteException {
    VariantHolder message = new VariantHolder();
    VariantHolder data  = new VariantHolder();
    data.value = new TransientRecordSet();
    
    if (!((SysUserPa) new RMIProxy(
          Consumer.getDefaultConsumer().getSession()
          ).newStub(SysUserPa.class)).viewLog(keys, buildLogFilter(), data, message)) 
    {
      throw new RemoteException((String) message.value);
    }
    
    return (RecordSet) data.value;
  }
  
  /**
   * Sends the pending grants. It returns at once if the worker is busy. The work turns both
   * selected lists into delta record sets and calls allocate once. The hook then merges the
   * changes and clears the dirty flags, and confirmClose's cleaner checks those flags before
   * disposing.
   */
  private void save() {
    if (!worker.isIdle()) return;
    
    worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        VariantHolder message = new VariantHolder();
        
        DeltaRecordSet dlRs = new DeltaRecordSet();
        DeltaRecordSet ppRs = new DeltaRecordSet();
        
        // Roles go into dlRs and privileges into ppRs. allocate takes them in that order after
        // keys, so the two arguments must not be swapped.
        DataSetHelper.saveToDeltaRecordSet(selRoleDataSet, dlRs, false, false);
        
        DataSetHelper.saveToDeltaRecordSet(selPrivDataSet, ppRs, false, false);
        
        
        if (!((SysUserPa) new RMIProxy(
              Consumer.getDefaultConsumer().getSession()
              ).newStub(SysUserPa.class)).allocate(keys, dlRs, ppRs, message)) 
        {
          throw new RemoteException((String) message.value);
        }
        
        return null;
      }
    });
    
    worker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        worker.setHook(null);
        
        selPrivDataSet.mergeChanges(false);
        
        selRoleDataSet.mergeChanges(false);
        
        // Both flags are cleared together because one allocate call carried both lists.
        // updateDirty then disables save and cancel and enables refresh and the log tab again.
        privDirty = false;
        roleDirty = false;
        updateDirty(privDirty, roleDirty);
      }
    });
    
    worker.start();
  }

  /**
   * Deletes from data each row whose key matches a row of toBeRemove. The key is UNIT_ID when data
   * has it, otherwise UG_ID, and data with neither is left alone; toBeRemove must carry the same
   * key column. Example: data holds units 10, 11 and 12 and toBeRemove holds 11, so one locate
   * finds 11 and deletes it, leaving 10 and 12. Each row of toBeRemove deletes at most one row.
   */
  private void removeMatchedRows(StorageDataSet data, StorageDataSet toBeRemove) {
    DataRow keysRow = null;
    
    if (data.hasColumn("UNIT_ID") != null) {
      keysRow = new DataRow(data, "UNIT_ID");
    } else if (data.hasColumn("UG_ID") != null) {
      keysRow = new DataRow(data, "UG_ID");
    } else
      return;
      
    data.reset();
    toBeRemove.first();
    // Walks toBeRemove by moving its cursor, because the getters below read its current row.
    for (int i = 0; i < toBeRemove.getRowCount(); i++) {
      if (toBeRemove.hasColumn("UNIT_ID") != null) {
        keysRow.setBigDecimal("UNIT_ID", toBeRemove.getBigDecimal("UNIT_ID"));
      } else {
        keysRow.setBigDecimal("UG_ID", toBeRemove.getBigDecimal("UG_ID"));
      }
        
      if (data.locate(keysRow, 32)) {
        data.deleteRow();
      }
      
      toBeRemove.next();
    }
    data.first();
    toBeRemove.first();
  }
  
  /**
   * Builds the log query as a map that holds ct under "filter". The root is an AND node, and one
   * OP_TIME leaf is added from the pickers: a from date alone gives ">=", a to date alone gives
   * "<=", and both give "BT" with from at index 0 and to at index 1. With neither date, the AND
   * root has no children.
   */
  private Object buildLogFilter() {
    HashMap filterMap = new HashMap();
    
    ct.setRoot(new ConditionJointNode("AND"));
    
    Date from = logFromDatePicker.getDate();
    Date to = logToDatePicker.getDate();
    
    if (from != null && to == null) {
      ConditionLeafNode nd = new ConditionLeafNode(
        "OP_TIME", 11, ">=");
      
      nd.setDate(from);
      
      ct.addChildLast(ct.getRoot(), nd);
    } else if (from == null && to != null) {
      ConditionLeafNode nd = new ConditionLeafNode(
        "OP_TIME", 11, "<=");
      
      nd.setDate(to);
      
      ct.addChildLast(ct.getRoot(), nd);
    } else if (from != null && to != null) {
      ConditionLeafNode nd = new ConditionLeafNode(
        "OP_TIME", 11, "BT");
      
      nd.setDate(0, from);
      nd.setDate(1, to);
      
      ct.addChildLast(ct.getRoot(), nd);
    }
    
    filterMap.put("filter", ct);
    
    return filterMap;
  }
  
  /**
   * Grants each selected row of table t into target. type 0 writes privileges (PRIV_ID and
   * PRIV_TYPE) and 1 writes roles (ROLE_ID), as the callers pass them. source picks the scope.
   * Null writes one unlimited row, with UNLIMITED "T" and both UG_ID and UNIT_ID set to -1. A
   * source with UNIT_ID writes one row per unit, and one with UG_ID writes one row per group.
   * Example: 2 selected privileges and 3 units in source give up to 6 new rows, fewer where a pair
   * already exists.
   */
  private void grantSelectedRows(JdbTable t, DataSet target, DataSet source, int type) {
    // Nothing is selected in t, so nothing is granted.
    if (t.getSelectedRow() < 0) return;
    
    String privId = null, roleId = null;
    String privType = null;
    String description, unlimited;
    BigDecimal ugId, unitId;
    String ugNum, ugName, unitCode, unitName;
    DataRow keyRow;
    int checkId;
    
    DataSet dataRows = t.getDataSet();
    DataRow currentRow = new DataRow(dataRows);
    int[] selRows = t.getSelectedRows();
    
    // selRows are view positions in t's data set. getDataRow copies each of those rows into
    // currentRow for reading.
    for (int i : selRows) {
      dataRows.getDataRow(i, currentRow);
      
      if (type == 0) {

        privId = currentRow.getString("PRIV_ID");
        privType = currentRow.getString("PRIV_TYPE");
        
      } else {
        roleId = currentRow.getString("ROLE_ID");
      }
      description = currentRow.getString("DESCRIPTION");
      // Defaults for an unlimited grant: UNLIMITED "T", -1 in both UG_ID and UNIT_ID, and no codes
      // or names. A scoped source overwrites them below.
      unlimited = "T";
      ugId = new BigDecimal(-1);
      ugNum = null;
      ugName = null;
      unitId = new BigDecimal(-1);
      unitCode = null;
      unitName = null;
      
      // Passing any source makes the grant scoped, so UNLIMITED becomes "F" for each row written
      // from it.
      if (source != null) {
        unlimited = "F";
        if (source.hasColumn("UNIT_ID") != null) {
          // An empty scope list shows the error and leaves the method. source does not change
          // inside the loop, so this happens on the first selected row, before anything is
          // inserted; updateButtons normally disables the arrow in that case.
          if (source.getRowCount() == 0) {
            JOptionPane.showMessageDialog(this, res.getString("MSG_PRIVILEGE_SCOPE_CAN_NOT_BE_EMPTY"), getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
          }
          
          // Each selected row scans source again from its first row, so the row is paired with
          // every unit in it.
          source.first();
          
          for (int l = 0; l < source.getRowCount(); l++) {
            unitId = source.getBigDecimal("UNIT_ID");
            unitCode = source.getString("UNIT_CODE");
            unitName = source.getString("UNIT_NAME");
            
            // checkId stays 0 unless target already has a row for this id and unit; 1 marks a
            // privilege match and 2 a role match, and only 0 inserts. Example: granting privilege
            // P under units 5 and 7 when P already has a unit-5 row adds only the unit-7 row.
            checkId = 0;
            
            if (type == 0) {
              keyRow = new DataRow(target, new String[] {"PRIV_ID", "UNIT_ID"});
              keyRow.setString("PRIV_ID", privId);
              keyRow.setBigDecimal("UNIT_ID", unitId);
              
              if (target.locate(keyRow, 32)) {
                checkId = 1;
              } 
            } else {
              keyRow = new DataRow(target, new String[] {"ROLE_ID", "UNIT_ID"});
              keyRow.setString("ROLE_ID", roleId);
              keyRow.setBigDecimal("UNIT_ID", unitId);
              
              if (target.locate(keyRow, 32)) {
                checkId = 2;
                
              }
            }

            if (checkId == 0) {
              // Inserts and fills a unit-scoped row, with UG_ID kept at its -1 default, and post
              // commits it to target. Target's edit listener then marks that list dirty.
              target.insertRow(false);
              
              if (type == 0) {
                target.setString("PRIV_ID", privId);
                target.setString("PRIV_TYPE", privType);
              } else {
                target.setString("ROLE_ID", roleId);
              }
              
              target.setString("DESCRIPTION", description);
              
              target.setString("UNLIMITED", unlimited);
              
              target.setBigDecimal("UG_ID", ugId);
              
              target.setBigDecimal("UNIT_ID", unitId);
              target.setString("UNIT_CODE", unitCode);
              target.setString("UNIT_NAME", unitName);
              
              target.post();
            }
            
            source.next();
          }
        }
        
        // Checked separately rather than with an else, so a source that held both UNIT_ID and
        // UG_ID would run both loops.
        if (source.hasColumn("UG_ID") != null) {
          
          source.first();
          
          if (source.getRowCount() == 0) {
            JOptionPane.showMessageDialog(this, res.getString("MSG_PRIVILEGE_SCOPE_CAN_NOT_BE_EMPTY"), getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
          }
          
          for (int m = 0; m < source.getRowCount(); m++) {
            ugId = source.getBigDecimal("UG_ID");
            ugNum = source.getString("UG_NUM");
            ugName = source.getString("UG_NAME");
            
            // Same duplicate check as the unit loop, keyed on the id and UG_ID.
            checkId = 0;
            
            if (type == 0) {
              keyRow = new DataRow(target, new String[] {"PRIV_ID", "UG_ID"});
              keyRow.setString("PRIV_ID", privId);
              keyRow.setBigDecimal("UG_ID", ugId);
              
              if (target.locate(keyRow, 32)) {
                checkId = 1;
              } 
            } else {
              keyRow = new DataRow(target, new String[] {"ROLE_ID", "UG_ID"});
              keyRow.setString("ROLE_ID", roleId);
              keyRow.setBigDecimal("UG_ID", ugId);
              
              if (target.locate(keyRow, 32)) {
                checkId = 2;
                
              }
            }
            
            if (checkId == 0) {
              target.insertRow(false);
              
              if (type == 0) {
                target.setString("PRIV_ID", privId);
                target.setString("PRIV_TYPE", privType);
              } else {
                target.setString("ROLE_ID", roleId);
              }
              
              target.setString("DESCRIPTION", description);
              
              target.setString("UNLIMITED", unlimited);

              target.setBigDecimal("UG_ID", ugId);
              target.setString("UG_NUM", ugNum);
              target.setString("UG_NAME", ugName);

              // For a source with only UG_ID, unitId still holds the -1 default, so UG-scoped rows
              // carry UNIT_ID -1.
              target.setBigDecimal("UNIT_ID", unitId);
              
              target.post();
            }
            
            source.next();
          }
        }
        
      } else {
        
        // Unlimited grant. The duplicate key is the id plus UNLIMITED "T", so a privilege already
        // held without limit is skipped, while scoped rows of the same id do not block it.
        // Example: P held for unit 5 only gains a second, unlimited row.
        if (type == 0) {
          
          keyRow = new DataRow(target, new String[] {"PRIV_ID", "UNLIMITED"});
          keyRow.setString("PRIV_ID", privId);
          keyRow.setString("UNLIMITED", unlimited);
          
          if (target.locate(keyRow, 32)) continue;
          
        } else {
          
          keyRow = new DataRow(target, new String[] {"ROLE_ID", "UNLIMITED"});
          keyRow.setString("ROLE_ID", roleId);
          keyRow.setString("UNLIMITED", unlimited);
          
          if (target.locate(keyRow, 32)) continue;
          
        }
        
        // Writes the single unlimited row with both scope ids at -1 and no code or name columns
        // set.
        target.insertRow(false);
        
        if (type == 0) {
          target.setString("PRIV_ID", privId);
          target.setString("PRIV_TYPE", privType);
        } else {
          target.setString("ROLE_ID", roleId);
        }
        
        target.setString("DESCRIPTION", description);
        
        target.setString("UNLIMITED", unlimited);
        
        target.setBigDecimal("UG_ID", ugId);
        
        target.setBigDecimal("UNIT_ID", unitId);
        
        target.post();
        
      }
        
    }
    
  }
  
  /**
   * Selects every row of t and grants them all through grantSelectedRows with the same source and
   * type.
   */
  private void grantAllRows(JdbTable t, DataSet target, DataSet source, int type) {
    t.selectAll();
    
    grantSelectedRows(t, target, source, type);
    
    if (t.getDataSet().getRowCount() > 0) t.getDataSet().goToRow(t.getDataSet().getRow());
  }
  
  /**
   * Deletes the selected rows of t's data set. It records each row's internal id first and deletes
   * in a second pass, because view positions shift as rows are removed. Example: with rows 1 and 3
   * selected, deleting row 1 first would turn the old row 3 into row 2, so position 3 would hit
   * the wrong row; internal ids stay fixed.
   */
  private void removeSelectedRows(JdbTable t) {
    if (t.getSelectedRow() < 0) return;
    
    DataSet dataRows = t.getDataSet();
    int[] i = t.getSelectedRows();
    long[] internalRow = new long[i.length];
    
    for (int l = 0; l < i.length; l++) {
      dataRows.goToRow(i[l]);
      internalRow[l] = dataRows.getInternalRow();
    }
    
    for (long l : internalRow) {
      dataRows.goToInternalRow(l);
      dataRows.deleteRow();
    }
  }
  
  /**
   * Moves the selected rows of t into target. Each row is copied through two DataRows shaped like
   * the two sets, added and posted, and then all of them are deleted from the source by internal
   * id, as in removeSelectedRows. The left unit and UG arrows use it, and their source and target
   * sets have the same three columns.
   */
  private void moveSelectedRows(JdbTable t, DataSet target) {
    if (t.getSelectedRow() < 0) return;
    
    DataSet dataRows = t.getDataSet();
    int[] i = t.getSelectedRows();
    DataRow from = new DataRow(dataRows);
    DataRow to = new DataRow(target);
    int l  = 0;
    long [] internalRow = new long[i.length];
    
    for (l = 0; l < i.length; l++) {
      dataRows.getDataRow(i[l], from);
      from.copyTo(to);
      target.addRow(to);
      target.post();
      dataRows.goToRow(i[l]);
      internalRow[l] = dataRows.getInternalRow();
    }
    for (l = 0; l < internalRow.length; l++) {
      dataRows.goToInternalRow(internalRow[l]);
      dataRows.deleteRow();
    }
    
  }
  
  private void moveAllRows(JdbTable t, DataSet target) {
    t.selectAll();
    
    moveSelectedRows(t, target);
  }
  
  /**
   * Same copy-then-delete steps as moveSelectedRows. The right unit and UG arrows use it to send
   * chosen rows back to the selectable list.
   */
  private void transferSelectedRows(JdbTable t, DataSet target) {
    if (t.getSelectedRow() < 0) return;
    
    DataSet dataRows = t.getDataSet();
    int[] i = t.getSelectedRows();
    DataRow from = new DataRow(dataRows);
    DataRow to = new DataRow(target);
    int l  = 0;
    long [] internalRow = new long[i.length];
    
    for (l = 0; l < i.length; l++) {
      dataRows.getDataRow(i[l], from);
      from.copyTo(to);
      target.addRow(to);
      target.post();
      dataRows.goToRow(i[l]);
      internalRow[l] = dataRows.getInternalRow();
    }
    for (l = 0; l < internalRow.length; l++) {
      dataRows.goToInternalRow(internalRow[l]);
      dataRows.deleteRow();
    }
  }
  
  /**
   * Selects every row of t and transfers all of them to target.
   */
  private void transferAllRows(JdbTable t, DataSet target) {
    t.selectAll();
    
    transferSelectedRows(t, target);
  }
    
  private boolean isDirty() {
    return dirty;
  }
  
  /**
   * dirty becomes true when either flag is true. Example: after a role grant, privDirty is false
   * and roleDirty is true, so dirty is true and save turns on. updateButtons runs every time to
   * apply the result.
   */
  private void updateDirty(boolean pDty, boolean rDty) {
    if (pDty == false && rDty == false) {
      dirty = false;
    } else {
      dirty = true;
    }
      
    updateButtons();
  }
  
  /**
   * Asks SysUserPaHelper for the view and modify rights with the codes shown; the shared holder m
   * is not read afterwards. This runs inside the startLoading work, so an exception thrown here
   * ends that work.
   */
  private void loadPermissions() throws Exception {
    VariantHolder m = new VariantHolder();
    
    canView = SysUserPaHelper.validate(
      null, "SYS_USER_PRIVILEGE_VIEW", Global.UNKNOWN_ID, m);
      
    canModify = SysUserPaHelper.validate(
      null, "SYS_USER_PRIVILEGE_MODIFY", Global.UNKNOWN_ID, m);
  }  
  
  /**
   * Sets enabled states for the current tab and refreshes the counts. On the privilege and role
   * tabs it applies dirty, canModify and the scope rules for the left arrows; on the log tab it
   * only turns off save and cancel. Arrows are enabled from row counts, not from the table
   * selection.
   */
  private void updateButtons() {
    if (tabbedPane.getSelectedComponent() == privilegePanel ||
      tabbedPane.getSelectedComponent() == rolePanel) {
      
      // While dirty, refresh and the log tab are disabled, because a refresh empties and reloads
      // the selected lists and that would discard unsaved grants.
      refreshAction.setEnabled(!isDirty());
      
      saveAction.setEnabled(isDirty() && canModify);
      
      cancelAction.setEnabled(isDirty() && canModify);
      
      tabbedPane.setEnabledAt(tabbedPane.indexOfComponent(logPanel), !isDirty());
      
      privMoveRightButton.setEnabled(selPrivDataSet.getRowCount() > 0 && canModify);
      privMoveAllRightButton.setEnabled(selPrivDataSet.getRowCount() > 0 && canModify);
      // Granting needs rows to grant and a non-empty source for the chosen scope. For the
      // hierarchy scope, a single line must also have a UNIT_ID that is set and not 0. Example:
      // after New Line adds one blank line, UNIT_ID is null and the arrow stays off until a code
      // is resolved; with two or more lines only the count is checked. The global scope checks
      // only the available count and canModify.
      privMoveLeftButton.setEnabled(//
        availPrivDataSet.getRowCount() != 0 //
        && (!privUnitRadio.isSelected() || selUnitDataSet.getRowCount() != 0) //
        && (!privUgRadio.isSelected() || selUgDataSet.getRowCount() != 0) //
        && (!privHierarchyRadio.isSelected() || selLowerUnitDataSet.getRowCount() != 0) //
        && (!privHierarchyRadio.isSelected() || selLowerUnitDataSet.getRowCount() != 1 // 
          || (selLowerUnitDataSet.getBigDecimal("UNIT_ID") != null && !selLowerUnitDataSet.getBigDecimal("UNIT_ID").equals(new BigDecimal(0)))) //
        && canModify);
      privMoveAllLeftButton.setEnabled(privMoveLeftButton.isEnabled());
      
      roleMoveRightButton.setEnabled(selRoleDataSet.getRowCount() > 0 && canModify);
      roleMoveAllRightButton.setEnabled(selRoleDataSet.getRowCount() > 0 && canModify);
      
      roleMoveLeftButton.setEnabled(//
        availRoleDataSet.getRowCount() != 0 //
        && (!roleUnitRadio.isSelected() || selUnitDataSet.getRowCount() != 0) //
        && (!roleUgRadio.isSelected() || selUgDataSet.getRowCount() != 0) //
        && (!roleHierarchyRadio.isSelected() || selLowerUnitDataSet.getRowCount() != 0) //
        && (!roleHierarchyRadio.isSelected() || selLowerUnitDataSet.getRowCount() != 1 // 
          || (selLowerUnitDataSet.getBigDecimal("UNIT_ID") != null && !selLowerUnitDataSet.getBigDecimal("UNIT_ID").equals(new BigDecimal(0)))) //
        && canModify);
      roleMoveAllLeftButton.setEnabled(roleMoveLeftButton.isEnabled());
      
      // The unit and UG arrows of both tabs are set together, because both tabs show the same four
      // data sets.
      privUnitMoveAllRightButton.setEnabled(selUnitDataSet.getRowCount() > 0 && canModify);
      privUnitMoveRightButton.setEnabled(selUnitDataSet.getRowCount() > 0 && canModify);
      roleUnitMoveAllRightButton.setEnabled(selUnitDataSet.getRowCount() > 0 && canModify);
      roleUnitMoveRightButton.setEnabled(selUnitDataSet.getRowCount() > 0 && canModify);
      privUnitMoveAllLeftButton.setEnabled(unselUnitDataSet.getRowCount() > 0 && canModify);
      privUnitMoveLeftButton.setEnabled(unselUnitDataSet.getRowCount() > 0 && canModify);
      roleUnitMoveAllLeftButton.setEnabled(unselUnitDataSet.getRowCount() > 0 && canModify);
      roleUnitMoveLeftButton.setEnabled(unselUnitDataSet.getRowCount() > 0 && canModify);
      
      privUgMoveAllRightButton.setEnabled(selUgDataSet.getRowCount() > 0 && canModify);
      privUgMoveRightButton.setEnabled(selUgDataSet.getRowCount() > 0 && canModify);
      roleUgMoveAllRightButton.setEnabled(selUgDataSet.getRowCount() > 0 && canModify);
      roleUgMoveRightButton.setEnabled(selUgDataSet.getRowCount() > 0 && canModify);
      privUgMoveAllLeftButton.setEnabled(unselUgDataSet.getRowCount() > 0 && canModify);
      privUgMoveLeftButton.setEnabled(unselUgDataSet.getRowCount() > 0 && canModify);
      roleUgMoveAllLeftButton.setEnabled(unselUgDataSet.getRowCount() > 0 && canModify);
      roleUgMoveLeftButton.setEnabled(unselUgDataSet.getRowCount() > 0 && canModify);
      
      // r tells whether the hierarchy list has any lines. The delete-line and clear-lines actions
      // end up enabled only when it has lines and canModify is true.
      boolean r = selLowerUnitDataSet.getRowCount() > 0;
      
      lowerUnitClearAction.setEnabled(r == false || canModify == false);
      lowerUnitClearAction.setEnabled(r == true && canModify == true);
      lowerUnitDeleteAction.setEnabled(r == false || canModify == false);
      lowerUnitDeleteAction.setEnabled(r == true && canModify == true);
    } else {
      saveAction.setEnabled(false);
      cancelAction.setEnabled(false);
    }
    
    updateCounts();
  }
  
  /**
   * Copies the current row counts into the footer labels. Both tabs show the same unit and UG
   * sets, so each pair of unit or UG labels shows equal numbers.
   */
  private void updateCounts() {
    privLineCount.setText(Integer.toString(selPrivDataSet.getRowCount()));
    privLineCountLabel.setText(Integer.toString(selRoleDataSet.getRowCount()));
    
    selPrivUnitCount.setText(Integer.toString(selUnitDataSet.getRowCount()));
    unselPrivUnitCount.setText(Integer.toString(unselUnitDataSet.getRowCount()));
    selPrivUgCount.setText(Integer.toString(selUgDataSet.getRowCount()));
    unselPrivUgCount.setText(Integer.toString(unselUgDataSet.getRowCount()));
    
    selRoleUnitCount.setText(Integer.toString(selUnitDataSet.getRowCount()));
    unselRoleUnitCount.setText(Integer.toString(unselUnitDataSet.getRowCount()));
    selRoleUgCount.setText(Integer.toString(selUgDataSet.getRowCount()));
    unselRoleUgCount.setText(Integer.toString(unselUgDataSet.getRowCount()));
    
    roleLineCount.setText(Integer.toString(selLowerUnitDataSet.getRowCount()));
    roleCount.setText(Integer.toString(selLowerUnitDataSet.getRowCount()));
  }
  
  /**
   * With pending edits, an answer of 2 or closing the prompt keeps the dialog open, 0 saves first,
   * and 1 drops the edits and closes. Without pending edits the dialog closes at once.
   */
  private void confirmClose() {
    if (isDirty()) {
      switch (JOptionPane.showConfirmDialog(this,
        DataModel.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"),
        getTitle(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
      case JOptionPane.CANCEL_OPTION:
      case JOptionPane.CLOSED_OPTION:
        break;
        
      case JOptionPane.YES_OPTION:
        // Registered before the save starts. When the cleaner runs it removes itself and disposes
        // only if dirty is false, which the save hook sets after allocate; otherwise the dialog
        // stays open with the edits.
        worker.setCleaner(new WireWorker.Cleaner() {
          public void clean() {
            worker.setCleaner(null);
            
            if (!dirty) dispose();
          }
        });
        
        saveAction.actionPerformed(
          new ActionEvent(saveAction, 0, (String) saveAction.getValue("ActionCommandKey")));
        break;
        
      // No falls through to default: any running job is interrupted and the dialog closes, and
      // unsaved edits are dropped.
      case JOptionPane.NO_OPTION:
        
      default:
        worker.interrupt();
        dispose();
      }
    } else {
      // Nothing to save, so any running job is stopped and the dialog closes.
      worker.interrupt();
      dispose();
    }
  }
  
  private void buildUi() throws Exception {
    // The code sets are created first because the pick-list columns below use them as lookup
    // sources.
    grRvCodeDataSet = new StorageDataSet();
    booleanCodeDataSet = new StorageDataSet();
    
    selPrivDataSet = new StorageDataSet();
    selPrivDataSet.addEditListener(new SelPrivDataSetEditListener());
    Column selPrivIdColumn = new Column();
    selPrivIdColumn.setModel("SYS_USER_PRIV.PRIV_ID");
    Column selPrivDescColumn = new Column();
    selPrivDescColumn.setModel("SYS_PRIVILEGE.DESCRIPTION");
    Column selPrivUnlimitedColumn = new Column();
    selPrivUnlimitedColumn.setVisible(0);
    selPrivUnlimitedColumn.setModel("SYS_USER_PRIV.UNLIMITED");
    Column selPrivUnlimitedDescColumn = new Column();
    // The pick list looks up this row's UNLIMITED in booleanCodeDataSet's CODE column and shows
    // the matching DESCRIPTION. For example, a row with UNLIMITED "T" shows the description stored
    // for code "T".
    selPrivUnlimitedDescColumn.setCalcType(3);
    selPrivUnlimitedDescColumn.setPickList(new PickListDescriptor(booleanCodeDataSet, new String[] {"CODE"},
      new String[] {"DESCRIPTION"}, new String[] {"UNLIMITED"}, "DESCRIPTION", true));
    selPrivUnlimitedDescColumn.setVisible(1);
    selPrivUnlimitedDescColumn.setModel("SYS_CODE_DESC.UNLIMITED_DESC");
    Column selPrivUgIdColumn = new Column();
    selPrivUgIdColumn.setVisible(0);
    selPrivUgIdColumn.setModel("SYS_USER_PRIV.UG_ID");
    Column selPrivUgNumColumn = new Column();
    selPrivUgNumColumn.setModel("SYS_UG.UG_NUM");
    Column selPrivUgNameColumn = new Column();
    selPrivUgNameColumn.setModel("SYS_UG.UG_NAME");
    Column selPrivUnitIdColumn = new Column();
    selPrivUnitIdColumn.setVisible(0);
    selPrivUnitIdColumn.setModel("SYS_USER_PRIV.UNIT_ID");
    Column selPrivUnitCodeColumn = new Column();
    selPrivUnitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
    Column selPrivUnitNameColumn = new Column();
    selPrivUnitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
    Column selPrivOwnerIdColumn = new Column();
    selPrivOwnerIdColumn.setVisible(0);
    selPrivOwnerIdColumn.setModel("SYS_USER_PRIV.OWNER_ID");
    Column selPrivUserIdColumn = new Column();
    selPrivUserIdColumn.setVisible(0);
    selPrivUserIdColumn.setModel("SYS_USER_PRIV.USER_ID");
    Column selPrivTypeColumn = new Column();
    selPrivTypeColumn.setModel("SYS_PRIVILEGE.PRIV_TYPE");
    // grantSelectedRows, PasteAction, removeMatchedRows and updateButtons address columns by names
    // such as PRIV_ID, UNLIMITED, UG_ID and UNIT_ID, so any model change here must be matched in
    // those methods.
    selPrivDataSet.setColumns(new Column[] {selPrivOwnerIdColumn, selPrivUserIdColumn, selPrivIdColumn,
      selPrivDescColumn, selPrivUnlimitedColumn, selPrivUnlimitedDescColumn, selPrivUgIdColumn, selPrivUgNumColumn,
      selPrivUgNameColumn, selPrivUnitIdColumn, selPrivUnitCodeColumn, selPrivUnitNameColumn, selPrivTypeColumn});
    
    availPrivDataSet = new StorageDataSet();
    availPrivDataSet.addRowFilterListener(new AvailPrivDataSetRowFilterListener());
    Column availPrivIdColumn = new Column();
    availPrivIdColumn.setModel("SYS_USER_PRIV.PRIV_ID");
    Column availPrivDescColumn = new Column();
    availPrivDescColumn.setModel("SYS_PRIVILEGE.DESCRIPTION");
    Column availPrivTypeColumn = new Column();
    availPrivTypeColumn.setModel("SYS_PRIVILEGE.PRIV_TYPE");
    // Only id, description and type. grantSelectedRows reads PRIV_ID, PRIV_TYPE and DESCRIPTION
    // from these rows.
    availPrivDataSet.setColumns(new Column[] {availPrivIdColumn, availPrivDescColumn, availPrivTypeColumn});
    
    selRoleDataSet = new StorageDataSet();
    selRoleDataSet.addEditListener(new SelRoleDataSetEditListener());
    Column selRoleIdColumn = new Column();
    selRoleIdColumn.setModel("SYS_USER_ROLE.ROLE_ID");
    Column selRoleDescColumn = new Column();
    selRoleDescColumn.setModel("SYS_ROLE.DESCRIPTION");
    Column selRoleUnlimitedColumn = new Column();
    selRoleUnlimitedColumn.setVisible(0);
    selRoleUnlimitedColumn.setModel("SYS_USER_ROLE.UNLIMITED");
    Column selRoleUnlimitedDescColumn = new Column();
    selRoleUnlimitedDescColumn.setCalcType(3);
    selRoleUnlimitedDescColumn.setPickList(new PickListDescriptor(booleanCodeDataSet, new String[] {"CODE"},
      new String[] {"DESCRIPTION"}, new String[] {"UNLIMITED"}, "DESCRIPTION", true));
    selRoleUnlimitedDescColumn.setVisible(1);
    selRoleUnlimitedDescColumn.setModel("SYS_CODE_DESC.UNLIMITED_DESC");
    Column selRoleUgIdColumn = new Column();
    selRoleUgIdColumn.setVisible(0);
    selRoleUgIdColumn.setModel("SYS_USER_ROLE.UG_ID");
    Column selRoleUgNumColumn = new Column();
    selRoleUgNumColumn.setModel("SYS_UG.UG_NUM");
    Column selRoleUgNameColumn = new Column();
    selRoleUgNameColumn.setModel("SYS_UG.UG_NAME");
    Column selRoleUnitIdColumn = new Column();
    selRoleUnitIdColumn.setVisible(0);
    selRoleUnitIdColumn.setModel("SYS_USER_ROLE.UNIT_ID");
    Column selRoleUnitCodeColumn = new Column();
    selRoleUnitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
    Column selRoleUnitNameColumn = new Column();
    selRoleUnitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
    Column selRoleOwnerIdColumn = new Column();
    selRoleOwnerIdColumn.setVisible(0);
    selRoleOwnerIdColumn.setModel("SYS_USER_ROLE.OWNER_ID");
    Column selRoleUserIdColumn = new Column();
    selRoleUserIdColumn.setVisible(0);
    selRoleUserIdColumn.setModel("SYS_USER_ROLE.USER_ID");
    selRoleDataSet.setColumns(new Column[] {selRoleOwnerIdColumn, selRoleUserIdColumn, selRoleIdColumn,
      selRoleDescColumn, selRoleUnlimitedColumn, selRoleUnlimitedDescColumn, selRoleUgIdColumn, selRoleUgNumColumn,
      selRoleUgNameColumn, selRoleUnitIdColumn, selRoleUnitCodeColumn, selRoleUnitNameColumn});
    
    availRoleDataSet = new StorageDataSet();
    availRoleDataSet.addRowFilterListener(new AvailRoleDataSetRowFilterListener());
    Column availRoleIdColumn = new Column();
    availRoleIdColumn.setModel("SYS_USER_ROLE.ROLE_ID");
    Column availRoleDescColumn = new Column();
    availRoleDescColumn.setModel("SYS_ROLE.DESCRIPTION");
    // Role grants read only ROLE_ID and DESCRIPTION from here.
    availRoleDataSet.setColumns(new Column[] {availRoleIdColumn, availRoleDescColumn});
    
    // Has the same three columns as unselUnitDataSet, which moveSelectedRows and
    // transferSelectedRows rely on when they copy rows between the two sets.
    selUnitDataSet = new StorageDataSet();
    selUnitDataSet.addEditListener(new SelUnitDataSetEditListener());
    Column selUnitIdColumn = new Column();
    selUnitIdColumn.setVisible(0);
    selUnitIdColumn.setModel("SYS_USER_ROLE.UNIT_ID");
    Column selUnitCodeColumn = new Column();
    selUnitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
    Column selUnitNameColumn = new Column();
    selUnitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
    selUnitDataSet.setColumns(new Column[] {selUnitIdColumn, selUnitCodeColumn, selUnitNameColumn});
    
    unselUnitDataSet = new StorageDataSet();
    unselUnitDataSet.addEditListener(new UnselUnitDataSetEditListener());
    // The row filter asks the unit filter panel of whichever tab is selected.
    unselUnitDataSet.addRowFilterListener(new UnselPrivUnitDataSetRowFilterListener());
    Column unselUnitIdColumn = new Column();
    unselUnitIdColumn.setVisible(0);
    unselUnitIdColumn.setModel("SYS_USER_ROLE.UNIT_ID");
    Column unselUnitCodeColumn = new Column();
    unselUnitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
    Column unselUnitNameColumn = new Column();
    unselUnitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
    unselUnitDataSet.setColumns(new Column[] {unselUnitIdColumn, unselUnitCodeColumn, unselUnitNameColumn});
    
    // The only set opened in buildUi. Its lines are entered by the user rather than loaded, and
    // grantSelectedRows reads its UNIT_ID, UNIT_CODE and UNIT_NAME as a unit scope.
    selLowerUnitDataSet = new StorageDataSet();
    selLowerUnitDataSet.addEditListener(new SelLowerUnitDataSetEditListener());
    Column lowerUnitIdColumn = new Column();
    lowerUnitIdColumn.setVisible(0);
    lowerUnitIdColumn.setModel("SYS_USER_ROLE.UNIT_ID");
    Column lowerUnitCodeColumn = new Column();
    // Custom editing opens the unit picker through SelLowerUnitCodeColumnEditListener, and the
    // change listener resolves any code into UNIT_ID and UNIT_NAME. UNIT_NAME itself cannot be
    // edited.
    lowerUnitCodeColumn.setCustomEditable(true);
    lowerUnitCodeColumn.addColumnCustomEditListener(new SelLowerUnitCodeColumnEditListener());
    lowerUnitCodeColumn.addColumnChangeListener(new SelLowerUnitCodeColumnChangeListener());
    lowerUnitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
    Column lowerUnitNameColumn = new Column();
    lowerUnitNameColumn.setEditable(false);
    lowerUnitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
    selLowerUnitDataSet.setColumns(new Column[] {lowerUnitIdColumn, lowerUnitCodeColumn, lowerUnitNameColumn});
    selLowerUnitDataSet.open();
    
    selUgDataSet = new StorageDataSet();
    selUgDataSet.addEditListener(new SelUgDataSetEditListener());
    Column selUgIdColumn = new Column();
    selUgIdColumn.setModel("SYS_USER_PRIV.UG_ID");
    Column selUgNumColumn = new Column();
    selUgNumColumn.setModel("SYS_UG.UG_NUM");
    Column selUgNameColumn = new Column();
    selUgNameColumn.setModel("SYS_UG.UG_NAME");
    selUgDataSet.setColumns(new Column[] {selUgIdColumn, selUgNumColumn, selUgNameColumn});
    
    unselUgDataSet = new StorageDataSet();
    unselUgDataSet.addEditListener(new UnselUgDataSetEditListener());
    Column unselUgIdColumn = new Column();
    unselUgIdColumn.setModel("SYS_USER_PRIV.UG_ID");
    Column unselUgNumColumn = new Column();
    unselUgNumColumn.setModel("SYS_UG.UG_NUM");
    Column unselUgNameColumn = new Column();
    unselUgNameColumn.setModel("SYS_UG.UG_NAME");
    unselUgDataSet.setColumns(new Column[] {unselUgIdColumn, unselUgNumColumn, unselUgNameColumn});
    
    // Log rows show GR_RV and UNLIMITED through code descriptions, plus the unit, UG, role,
    // privilege and operator columns and OP_TIME.
    logDataSet = new StorageDataSet();
    Column logGrRvColumn = new Column();
    logGrRvColumn.setVisible(0);
    logGrRvColumn.setModel("SYS_USER_PA.GR_RV");
    Column logGrRvDescColumn = new Column();
    logGrRvDescColumn.setCalcType(3);
    logGrRvDescColumn.setPickList(new PickListDescriptor(grRvCodeDataSet, new String[] {"CODE"},
      new String[] {"DESCRIPTION"}, new String[] {"GR_RV"}, "DESCRIPTION", true));
    logGrRvDescColumn.setVisible(1);
    logGrRvDescColumn.setModel("SYS_CODE_DESC.GR_RV_DESC");
    Column logUnlimitedColumn = new Column();
    logUnlimitedColumn.setVisible(0);
    logUnlimitedColumn.setModel("SYS_USER_ROLE.UNLIMITED");
    Column logUnlimitedDescColumn = new Column();
    logUnlimitedDescColumn.setCalcType(3);
    logUnlimitedDescColumn.setPickList(new PickListDescriptor(booleanCodeDataSet, new String[] {"CODE"},
      new String[] {"DESCRIPTION"}, new String[] {"UNLIMITED"}, "DESCRIPTION", true));
    logUnlimitedDescColumn.setVisible(1);
    logUnlimitedDescColumn.setModel("SYS_CODE_DESC.UNLIMITED_DESC");
    Column logUgNumColumn = new Column();
    logUgNumColumn.setModel("SYS_UG.UG_NUM");
    Column logUgNameColumn = new Column();
    logUgNameColumn.setModel("SYS_UG.UG_NAME");
    Column logUnitCodeColumn = new Column();
    logUnitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
    Column logUnitNameColumn = new Column();
    logUnitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
    Column logRoleIdColumn = new Column();
    logRoleIdColumn.setModel("SYS_USER_ROLE.ROLE_ID");
    Column logRoleDescColumn = new Column();
    logRoleDescColumn.setModel("SYS_ROLE.DESCRIPTION");
    Column logPrivIdColumn = new Column();
    logPrivIdColumn.setModel("SYS_USER_PRIV.PRIV_ID");
    Column logPrivDescColumn = new Column();
    logPrivDescColumn.setModel("SYS_PRIVILEGE.DESCRIPTION");
    Column logOprCodeColumn = new Column();
    logOprCodeColumn.setModel("OPR.OPR_CODE");
    Column logOprNameColumn = new Column();
    logOprNameColumn.setModel("OPR.OPR_NAME");
    Column logOpTimeColumn = new Column();
    logOpTimeColumn.setModel("SYS_USER_PA.OP_TIME");
    logDataSet.setColumns(new Column[] {logGrRvColumn, logGrRvDescColumn, logUnlimitedColumn, logUnlimitedDescColumn,
      logUgNumColumn, logUgNameColumn, logUnitCodeColumn, logUnitNameColumn, logRoleIdColumn, logRoleDescColumn,
      logPrivIdColumn, logPrivDescColumn, logOprCodeColumn, logOprNameColumn, logOpTimeColumn});
    
    setTitle(DataModel.getDefault().getCaption("SYS_USER_PRIV"));
    setResizable(true);
    // Closing through the window frame is routed by ThisDialogListener to confirmClose, so pending
    // edits prompt first.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new ThisDialogListener());
    
    mainToolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    getContentPane().add(mainToolBar, BorderLayout.NORTH);
    
    // setAction copies the action's name into the button text; clearing it afterwards leaves the
    // tool bar buttons with icons only.
    closeButton = new JButton();
    closeButton.setAction(closeAction);
    closeButton.setText("");
    mainToolBar.add(closeButton);
    mainToolBar.addSeparator();
    
    refreshButton = new JButton();
    refreshButton.setAction(refreshAction);
    refreshButton.setText("");
    mainToolBar.add(refreshButton);
    mainToolBar.addSeparator();
    
    saveButton = new JButton();
    saveButton.setAction(saveAction);
    saveButton.setText("");
    mainToolBar.add(saveButton);
    
    cancelButton = new JButton();
    cancelButton.setAction(cancelAction);
    cancelButton.setText("");
    mainToolBar.add(cancelButton);
    mainToolBar.addSeparator();
    
    copyButton = new JButton();
    copyButton.setAction(copyAction);
    copyButton.setText("");
    mainToolBar.add(copyButton);
    
    pasteButton = new JButton();
    pasteButton.setAction(pasteAction);
    pasteButton.setText("");
    mainToolBar.add(pasteButton);
    
    mainContentPanel = new JPanel();
    mainContentPanel.setLayout(new BorderLayout());
    getContentPane().add(mainContentPanel, BorderLayout.CENTER);
    
    infoPanel = new JPanel();
    GridBagLayout infoLayout = new GridBagLayout();
    // Columns of width 5 are spacers. Labels sit in columns 1, 4 and 7 and fields in 2, 5 and 8,
    // and the filler in column 9 takes the spare width so the fields stay on the left.
    infoLayout.rowHeights = new int[] {0, 5};
    infoLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    infoPanel.setLayout(infoLayout);
    infoPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("INFO"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    mainContentPanel.add(infoPanel, BorderLayout.NORTH);
    
    userCodeLabel = new JLabel();
    userCodeLabel.setText(DataModel.getDefault().getLabel("USER.USER_CODE"));
    infoPanel.add(userCodeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    // The header fields are read-only, and the startLoading hook fills them from the user row.
    userCodeField = new JdbTextField();
    userCodeField.setColumns(10);
    userCodeField.setEditable(false);
    infoPanel.add(userCodeField, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    userNumLabel = new JLabel();
    userNumLabel.setText(DataModel.getDefault().getLabel("USER.USER_NUM"));
    infoPanel.add(userNumLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    userNumField = new JdbTextField();
    userNumField.setEditable(false);
    userNumField.setColumns(10);
    infoPanel.add(userNumField, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    userNameLabel = new JLabel();
    userNameLabel.setText(DataModel.getDefault().getLabel("USER.USER_NAME"));
    infoPanel.add(userNameLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    userNameField = new JdbTextField();
    userNameField.setEditable(false);
    userNameField.setColumns(10);
    infoPanel.add(userNameField, new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    infoFillerPanel = new JPanel();
    infoPanel.add(infoFillerPanel, new GridBagConstraints(9, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    tabbedPane = new JTabbedPane();
    // Re-evaluates the buttons when the tab changes. The visibility check inside keeps it from
    // running while buildUi is still adding tabs.
    tabbedPane.addChangeListener(new ContentPaneChangeListener());
    mainContentPanel.add(tabbedPane, BorderLayout.CENTER);
    
    // privilege tab
    privilegePanel = new JPanel();
    GridBagLayout privilegeLayout = new GridBagLayout();
    privilegePanel.setLayout(privilegeLayout);
    // UnselPrivUnitDataSetRowFilterListener compares the selected tab's name with "privilegePanel"
    // and "rolePanel", so these names must stay in step with that listener.
    privilegePanel.setName("privilegePanel");
    tabbedPane.addTab(DataModel.getDefault().getCaption("SYS_PRIVILEGE"), null, privilegePanel, null);
    
    selPrivPanel = new JPanel();
    selPrivPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SELECTED_LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    selPrivPanel.setLayout(new BorderLayout());
    privilegePanel.add(selPrivPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    
    selPrivScroll = new TableScrollPane();
    selPrivPanel.add(selPrivScroll, BorderLayout.CENTER);
    
    selPrivTable = new JdbTable();
    selPrivTable.setEditable(false);
    selPrivTable.setName("selPrivTable");
    selPrivTable.addMouseListener(new SelPrivTableMouseListener());
    // Preferred sizes scale with the table's row height, here 15 by 18 rows.
    selPrivScroll.setPreferredSize(new Dimension(selPrivTable.getRowHeight() * 15, selPrivTable.getRowHeight() * 18));
    selPrivTable.setDataSet(selPrivDataSet);
    selPrivScroll.setViewportView(selPrivTable);
    
    selPrivFooterPanel = new JPanel();
    FlowLayout selPrivFooterLayout = new FlowLayout();
    selPrivFooterLayout.setAlignment(FlowLayout.RIGHT);
    selPrivFooterPanel.setLayout(selPrivFooterLayout);
    selPrivPanel.add(selPrivFooterPanel, BorderLayout.SOUTH);
    
    selPrivLineLabel = new JLabel();
    selPrivLineLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    selPrivFooterPanel.add(selPrivLineLabel);
    
    privLineCount = new JLabel();
    privLineCount.setText("0");
    selPrivFooterPanel.add(privLineCount);
    
    privButtonPanel = new JPanel();
    GridBagLayout privButtonLayout = new GridBagLayout();
    // Buttons sit in rows 0, 2, 4 and 6 with 5-pixel gap rows between them; every arrow column
    // uses the same grid.
    privButtonLayout.columnWidths = new int[] {5, 0, 5};
    privButtonLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0};
    privButtonPanel.setLayout(privButtonLayout);
    privilegePanel.add(privButtonPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    
    privMoveLeftButton = new JButton();
    // Each arrow button uses one of the four shared move actions, which tell the buttons apart by
    // event source.
    privMoveLeftButton.setAction(moveLeftAction);
    privButtonPanel.add(privMoveLeftButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    privMoveAllLeftButton = new JButton();
    privMoveAllLeftButton.setAction(moveAllLeftAction);
    privButtonPanel.add(privMoveAllLeftButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    privMoveRightButton = new JButton();
    privMoveRightButton.setAction(moveRightAction);
    privButtonPanel.add(privMoveRightButton, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    privMoveAllRightButton = new JButton();
    privMoveAllRightButton.setAction(moveAllRightAction);
    privButtonPanel.add(privMoveAllRightButton, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    privSplitPane = new JSplitPane();
    privSplitPane.setOneTouchExpandable(true);
    // Vertical split with the selectable list on top and the scope panel below, sharing extra
    // height equally.
    privSplitPane.setResizeWeight(0.5);
    privSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
    privilegePanel.add(privSplitPane, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    
    availPrivPanel = new JPanel();
    availPrivPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SELECTABLE_LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    availPrivPanel.setLayout(new BorderLayout());
    privSplitPane.setTopComponent(availPrivPanel);
    
    availPrivScroll = new TableScrollPane();
    availPrivPanel.add(availPrivScroll);
    
    availPrivTable = new JdbTable();
    availPrivTable.setEditable(false);
    availPrivTable.setName("availPrivTable");
    availPrivTable.addMouseListener(new AvailPrivTableMouseListener());
    privSplitPane.setPreferredSize(new Dimension(availPrivTable.getRowHeight() * 25, availPrivTable.getRowHeight() * 10));
    availPrivTable.setDataSet(availPrivDataSet);
    availPrivScroll.setViewportView(availPrivTable);
    
    availPrivFilterPanel = new DataSetFilterPanel();
    // This name is the suffix of the key under which initialize loads the panel's settings.
    availPrivFilterPanel.setName("availPrivShieldPanel");
    availPrivFilterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SHIELD_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    availPrivPanel.add(availPrivFilterPanel, BorderLayout.SOUTH);
    
    privScopePanel = new JPanel();
    privScopePanel.setLayout(new BorderLayout());
    privSplitPane.setRightComponent(privScopePanel);
    
    privScopeRadioPanel = new JPanel();
    GridBagLayout privScopeRadioLayout = new GridBagLayout();
    privScopeRadioLayout.columnWidths = new int[] {0, 0, 5, 0, 5, 0};
    privScopeRadioLayout.rowHeights = new int[] {5, 0};
    privScopeRadioPanel.setLayout(privScopeRadioLayout);
    privScopeRadioPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SCOPE"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    privScopePanel.add(privScopeRadioPanel, BorderLayout.NORTH);
    
    privGlobalRadio = new JRadioButton();
    privGlobalRadio.setAction(scopeGlobalRadioAction);
    privScopeRadioPanel.add(privGlobalRadio, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    privUnitRadio = new JRadioButton();
    privUnitRadio.setAction(scopeUnitRadioAction);
    privScopeRadioPanel.add(privUnitRadio, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    privHierarchyRadio = new JRadioButton();
    privHierarchyRadio.setAction(scopeHierarchyRadio);
    privScopeRadioPanel.add(privHierarchyRadio, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // All four privilege radios end up in privScopeGroup; the hierarchy radio is simply added
    // first.
    privScopeGroup.add(privHierarchyRadio);
    
    privUgRadio = new JRadioButton();
    privUgRadio.setAction(scopeUgRadioAction);
    privScopeRadioPanel.add(privUgRadio, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    privScopeGroup.add(privGlobalRadio);
    privScopeGroup.add(privUnitRadio);
    privScopeGroup.add(privUgRadio);
    // Global is selected at start, which matches the first card added to privCardPanel, the one
    // CardLayout shows first.
    privGlobalRadio.setSelected(true);
    
    privScopeFillerPanel = new JPanel();
    privScopeRadioPanel.add(privScopeFillerPanel, new GridBagConstraints(4, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    privCardPanel = new JPanel();
    privCardLayout = new CardLayout();
    privCardPanel.setLayout(privCardLayout);
    privScopePanel.add(privCardPanel);
    
    privGlobalPanel = new JPanel();
    privGlobalPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SYS_USER_ROLE.UNLIMITED"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
      null));
    privGlobalPanel.setLayout(new BorderLayout());
    // The card name is the panel name, and ScopeGlobalRadioAction shows it as "privGlobal".
    privGlobalPanel.setName("privGlobal");
    privCardPanel.add(privGlobalPanel, privGlobalPanel.getName());
    
    privHierarchyPanel = new JPanel();
    privHierarchyPanel.setLayout(new BorderLayout());
    privHierarchyPanel.setName("privHierarchyPanel");
    privCardPanel.add(privHierarchyPanel, privHierarchyPanel.getName());
    
    privLowerUnitToolBar = new JToolBar();
    privHierarchyPanel.add(privLowerUnitToolBar, BorderLayout.NORTH);
    
    privNewButton = new JButton();
    privNewButton.setAction(newLowerUnitAction);
    privNewButton.setText("");
    privLowerUnitToolBar.add(privNewButton);
    
    privBatchButton = new JButton();
    privBatchButton.setAction(lowerUnitBatchAction);
    privBatchButton.setText("");
    privLowerUnitToolBar.add(privBatchButton);
    
    privDeleteLineButton = new JButton();
    privDeleteLineButton.setAction(lowerUnitDeleteAction);
    privDeleteLineButton.setText("");
    privLowerUnitToolBar.add(privDeleteLineButton);
    
    privClearLinesButton = new JButton();
    privClearLinesButton.setAction(lowerUnitClearAction);
    privClearLinesButton.setText("");
    privLowerUnitToolBar.add(privClearLinesButton);
    
    privLowerUnitScroll = new TableScrollPane();
    privHierarchyPanel.add(privLowerUnitScroll, BorderLayout.CENTER);
    
    privLowerUnitTable = new JdbTable();
    privLowerUnitTable.setName("privLowerUnitTable");
    // Both hierarchy tables are bound to selLowerUnitDataSet, so lines entered on one tab appear
    // on the other.
    privLowerUnitTable.setDataSet(selLowerUnitDataSet);
    privLowerUnitScroll.setViewportView(privLowerUnitTable);
    
    privLowerUnitFooterPanel = new JPanel();
    FlowLayout privLowerUnitFooterLayout = new FlowLayout();
    privLowerUnitFooterLayout.setAlignment(FlowLayout.RIGHT);
    privLowerUnitFooterPanel.setLayout(privLowerUnitFooterLayout);
    privHierarchyPanel.add(privLowerUnitFooterPanel, BorderLayout.SOUTH);
    
    privLowerUnitLineLabel = new JLabel();
    privLowerUnitLineLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    privLowerUnitFooterPanel.add(privLowerUnitLineLabel);
    
    roleLineCount = new JLabel();
    roleLineCount.setText("0");
    privLowerUnitFooterPanel.add(roleLineCount);
    
    privUnitPanel = new JPanel();
    privUnitPanel.setLayout(new GridBagLayout());
    privUnitPanel.setName("privUnit");
    privCardPanel.add(privUnitPanel, privUnitPanel.getName());
    
    selPrivUnitPanel = new JPanel();
    selPrivUnitPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SELECTED_LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    selPrivUnitPanel.setLayout(new BorderLayout());
    privUnitPanel.add(selPrivUnitPanel, new GridBagConstraints(0, 0, 1, 1, 0.5, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    
    selPrivUnitScroll = new TableScrollPane();
    selPrivUnitPanel.add(selPrivUnitScroll);
    
    selPrivUnitTable = new JdbTable();
    selPrivUnitTable.setEditable(false);
    selPrivUnitTable.setName("selPrivUnitTable");
    selPrivUnitTable.addMouseListener(new SelPrivUnitTableMouseListener());
    selPrivUnitScroll.setPreferredSize(new Dimension(selPrivUnitTable.getRowHeight() * 15, selPrivUnitTable.getRowHeight() * 10));
    // selRoleUnitTable is bound to the same selUnitDataSet.
    selPrivUnitTable.setDataSet(selUnitDataSet);
    selPrivUnitScroll.setViewportView(selPrivUnitTable);
    
    selPrivUnitFooterPanel = new JPanel();
    FlowLayout selPrivUnitFooterLayout = new FlowLayout();
    selPrivUnitFooterLayout.setAlignment(FlowLayout.RIGHT);
    selPrivUnitFooterPanel.setLayout(selPrivUnitFooterLayout);
    selPrivUnitPanel.add(selPrivUnitFooterPanel, BorderLayout.SOUTH);
    
    selPrivUnitLineLabel = new JLabel();
    selPrivUnitLineLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    selPrivUnitFooterPanel.add(selPrivUnitLineLabel);
    
    selPrivUnitCount = new JLabel();
    selPrivUnitCount.setText("0");
    selPrivUnitFooterPanel.add(selPrivUnitCount);
    
    privUnitButtonPanel = new JPanel();
    GridBagLayout privUnitButtonLayout = new GridBagLayout();
    privUnitButtonLayout.columnWidths = new int[] {5, 0, 5};
    privUnitButtonLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0};
    privUnitButtonPanel.setLayout(privUnitButtonLayout);
    privUnitPanel.add(privUnitButtonPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    
    privUnitMoveLeftButton = new JButton();
    // Unit card arrows: MoveLeftAction moves chosen units from unselUnitDataSet into
    // selUnitDataSet.
    privUnitMoveLeftButton.setAction(moveLeftAction);
    privUnitButtonPanel.add(privUnitMoveLeftButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    privUnitMoveAllLeftButton = new JButton();
    privUnitMoveAllLeftButton.setAction(moveAllLeftAction);
    privUnitButtonPanel.add(privUnitMoveAllLeftButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    privUnitMoveRightButton = new JButton();
    privUnitMoveRightButton.setAction(moveRightAction);
    privUnitButtonPanel.add(privUnitMoveRightButton, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    privUnitMoveAllRightButton = new JButton();
    privUnitMoveAllRightButton.setAction(moveAllRightAction);
    privUnitButtonPanel.add(privUnitMoveAllRightButton, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    unselPrivUnitPanel = new JPanel();
    unselPrivUnitPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SELECTABLE_LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    unselPrivUnitPanel.setLayout(new BorderLayout());
    privUnitPanel.add(unselPrivUnitPanel, new GridBagConstraints(2, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    
    unselPrivUnitScroll = new TableScrollPane();
    unselPrivUnitPanel.add(unselPrivUnitScroll, BorderLayout.CENTER);
    
    unselPrivUnitTable = new JdbTable();
    unselPrivUnitTable.setEditable(false);
    unselPrivUnitTable.setName("unselPrivUnitTable");
    unselPrivUnitTable.addMouseListener(new UnselPrivUnitTableMouseListener());
    unselPrivUnitScroll.setPreferredSize(new Dimension(unselPrivUnitTable.getRowHeight() * 15, unselPrivUnitTable.getRowHeight() * 10));
    unselPrivUnitTable.setDataSet(unselUnitDataSet);
    unselPrivUnitScroll.setViewportView(unselPrivUnitTable);
    
    unselPrivUnitSouthPanel = new JPanel();
    unselPrivUnitSouthPanel.setLayout(new BorderLayout());
    unselPrivUnitPanel.add(unselPrivUnitSouthPanel, BorderLayout.SOUTH);
    
    unselPrivUnitFilterPanel = new DataSetFilterPanel();
    unselPrivUnitFilterPanel.setName("unselPrivUnitShieldPanel");
    unselPrivUnitFilterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SHIELD_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    unselPrivUnitSouthPanel.add(unselPrivUnitFilterPanel, BorderLayout.CENTER);
    
    unselPrivUnitFooterPanel = new JPanel();
    FlowLayout unselPrivUnitFooterLayout = new FlowLayout();
    unselPrivUnitFooterLayout.setAlignment(FlowLayout.RIGHT);
    unselPrivUnitFooterPanel.setLayout(unselPrivUnitFooterLayout);
    unselPrivUnitSouthPanel.add(unselPrivUnitFooterPanel, BorderLayout.SOUTH);
    
    unselPrivUnitLineLabel = new JLabel();
    unselPrivUnitLineLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    unselPrivUnitFooterPanel.add(unselPrivUnitLineLabel);
    
    unselPrivUnitCount = new JLabel();
    unselPrivUnitCount.setText("0");
    unselPrivUnitFooterPanel.add(unselPrivUnitCount);
    
    privUgPanel = new JPanel();
    privUgPanel.setLayout(new GridBagLayout());
    privUgPanel.setName("privUg");
    privCardPanel.add(privUgPanel, privUgPanel.getName());
    
    selPrivUgPanel = new JPanel();
    selPrivUgPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SELECTED_LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    selPrivUgPanel.setLayout(new BorderLayout());
    privUgPanel.add(selPrivUgPanel, new GridBagConstraints(0, 0, 1, 1, 0.5, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    
    selPrivUgScroll = new TableScrollPane();
    selPrivUgPanel.add(selPrivUgScroll);
    
    selPrivUgTable = new JdbTable();
    selPrivUgTable.setEditable(false);
    selPrivUgTable.setName("selPrivUgTable");
    selPrivUgTable.addMouseListener(new SelPrivUgTableMouseListener());
    selPrivUgScroll.setPreferredSize(new Dimension(selPrivUgTable.getRowHeight() * 15, selPrivUgTable.getRowHeight() * 10));
    selPrivUgTable.setDataSet(selUgDataSet);
    selPrivUgScroll.setViewportView(selPrivUgTable);
    
    selPrivUgFooterPanel = new JPanel();
    FlowLayout selPrivUgFooterLayout = new FlowLayout();
    selPrivUgFooterLayout.setAlignment(FlowLayout.RIGHT);
    selPrivUgFooterPanel.setLayout(selPrivUgFooterLayout);
    selPrivUgPanel.add(selPrivUgFooterPanel, BorderLayout.SOUTH);
    
    selPrivUgLineLabel = new JLabel();
    selPrivUgLineLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    selPrivUgFooterPanel.add(selPrivUgLineLabel);
    
    selPrivUgCount = new JLabel();
    selPrivUgCount.setText("0");
    selPrivUgFooterPanel.add(selPrivUgCount);
    
    privUgButtonPanel = new JPanel();
    GridBagLayout privUgButtonLayout = new GridBagLayout();
    privUgButtonLayout.columnWidths = new int[] {5, 0, 5};
    privUgButtonLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0};
    privUgButtonPanel.setLayout(privUgButtonLayout);
    privUgPanel.add(privUgButtonPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    
    privUgMoveLeftButton = new JButton();
    // UG card arrows work the same way between unselUgDataSet and selUgDataSet.
    privUgMoveLeftButton.setAction(moveLeftAction);
    privUgButtonPanel.add(privUgMoveLeftButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    privUgMoveAllLeftButton = new JButton();
    privUgMoveAllLeftButton.setAction(moveAllLeftAction);
    privUgButtonPanel.add(privUgMoveAllLeftButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    privUgMoveRightButton = new JButton();
    privUgMoveRightButton.setAction(moveRightAction);
    privUgButtonPanel.add(privUgMoveRightButton, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    privUgMoveAllRightButton = new JButton();
    privUgMoveAllRightButton.setAction(moveAllRightAction);
    privUgButtonPanel.add(privUgMoveAllRightButton, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    unselPrivUgPanel = new JPanel();
    unselPrivUgPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SELECTABLE_LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    unselPrivUgPanel.setLayout(new BorderLayout());
    privUgPanel.add(unselPrivUgPanel, new GridBagConstraints(2, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    
    unselPrivUgScroll = new TableScrollPane();
    unselPrivUgPanel.add(unselPrivUgScroll, BorderLayout.CENTER);
    
    unselPrivUgTable = new JdbTable();
    unselPrivUgTable.setEditable(false);
    unselPrivUgTable.setName("unselPrivUgTable");
    unselPrivUgTable.addMouseListener(new UnselPrivUgTableMouseListener());
    unselPrivUgScroll.setPreferredSize(new Dimension(unselPrivUgTable.getRowHeight() * 15, unselPrivUgTable.getRowHeight() * 10));
    unselPrivUgTable.setDataSet(unselUgDataSet);
    unselPrivUgScroll.setViewportView(unselPrivUgTable);
    
    unselPrivUgFooterPanel = new JPanel();
    FlowLayout unselPrivUgFooterLayout = new FlowLayout();
    unselPrivUgFooterLayout.setAlignment(FlowLayout.RIGHT);
    unselPrivUgFooterPanel.setLayout(unselPrivUgFooterLayout);
    unselPrivUgPanel.add(unselPrivUgFooterPanel, BorderLayout.SOUTH);
    
    unselPrivUgLineLabel = new JLabel();
    unselPrivUgLineLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    unselPrivUgFooterPanel.add(unselPrivUgLineLabel);
    
    unselPrivUgCount = new JLabel();
    unselPrivUgCount.setText("0");
    unselPrivUgFooterPanel.add(unselPrivUgCount);
    
    // role tab
    rolePanel = new JPanel();
    rolePanel.setLayout(new GridBagLayout());
    // This name is checked by UnselPrivUnitDataSetRowFilterListener.
    rolePanel.setName("rolePanel");
    tabbedPane.addTab(DataModel.getDefault().getCaption("SYS_ROLE"), null, rolePanel, null);
    
    selRolePanel = new JPanel();
    selRolePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SELECTED_LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    selRolePanel.setLayout(new BorderLayout());
    rolePanel.add(selRolePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    
    selRoleScroll = new TableScrollPane();
    selRolePanel.add(selRoleScroll);
    
    selRoleTable = new JdbTable();
    selRoleTable.setEditable(false);
    selRoleTable.setName("selRoleTable");
    selRoleTable.addMouseListener(new SelRoleTableMouseListener());
    selRoleScroll.setPreferredSize(new Dimension(selRoleTable.getRowHeight() * 15, selRoleTable.getRowHeight() * 18));
    selRoleTable.setDataSet(selRoleDataSet);
    selRoleScroll.setViewportView(selRoleTable);
    
    selRoleFooterPanel = new JPanel();
    FlowLayout selRoleFooterLayout = new FlowLayout();
    selRoleFooterLayout.setAlignment(FlowLayout.RIGHT);
    selRoleFooterPanel.setLayout(selRoleFooterLayout);
    selRolePanel.add(selRoleFooterPanel, BorderLayout.SOUTH);
    
    selRoleLineLabel = new JLabel();
    selRoleLineLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    selRoleFooterPanel.add(selRoleLineLabel);
    
    privLineCountLabel = new JLabel();
    privLineCountLabel.setText("0");
    selRoleFooterPanel.add(privLineCountLabel);
    
    roleButtonPanel = new JPanel();
    GridBagLayout roleButtonLayout = new GridBagLayout();
    roleButtonLayout.columnWidths = new int[] {5, 0, 5};
    roleButtonLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0};
    roleButtonPanel.setLayout(roleButtonLayout);
    rolePanel.add(roleButtonPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    roleMoveLeftButton = new JButton();
    roleMoveLeftButton.setAction(moveLeftAction);
    roleButtonPanel.add(roleMoveLeftButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    roleMoveAllLeftButton = new JButton();
    roleMoveAllLeftButton.setAction(moveAllLeftAction);
    roleButtonPanel.add(roleMoveAllLeftButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    roleMoveRightButton = new JButton();
    roleMoveRightButton.setAction(moveRightAction);
    roleButtonPanel.add(roleMoveRightButton, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    roleMoveAllRightButton = new JButton();
    roleMoveAllRightButton.setAction(moveAllRightAction);
    roleButtonPanel.add(roleMoveAllRightButton, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    roleSplitPane = new JSplitPane();
    roleSplitPane.setOneTouchExpandable(true);
    roleSplitPane.setResizeWeight(0.5);
    roleSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
    rolePanel.add(roleSplitPane, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    
    availRolePanel = new JPanel();
    availRolePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SELECTABLE_LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    availRolePanel.setLayout(new BorderLayout());
    // In a vertical split the left component is the top one, so the selectable roles sit above the
    // scope panel.
    roleSplitPane.setLeftComponent(availRolePanel);
    
    availRoleFilterPanel = new DataSetFilterPanel();
    availRoleFilterPanel.setName("availRoleShieldPanel");
    availRoleFilterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SHIELD_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    availRolePanel.add(availRoleFilterPanel, BorderLayout.SOUTH);
    
    availRoleScroll = new TableScrollPane();
    availRolePanel.add(availRoleScroll);
    
    availRoleTable = new JdbTable();
    availRoleTable.setEditable(false);
    availRoleTable.setName("availRoleTable");
    availRoleTable.addMouseListener(new AvailRoleTableMouseListener());
    roleSplitPane.setPreferredSize(new Dimension(availRoleTable.getRowHeight() * 25, availRoleTable.getRowHeight() * 10));
    selRoleTable.setDataSet(selRoleDataSet);
    availRoleTable.setDataSet(availRoleDataSet);
    availRoleScroll.setViewportView(availRoleTable);
    
    roleScopePanel = new JPanel();
    roleScopePanel.setLayout(new BorderLayout());
    roleSplitPane.setRightComponent(roleScopePanel);
    
    roleScopeRadioPanel = new JPanel();
    GridBagLayout roleScopeRadioLayout = new GridBagLayout();
    roleScopeRadioLayout.columnWidths = new int[] {0, 0, 5, 0, 5, 5};
    roleScopeRadioPanel.setLayout(roleScopeRadioLayout);
    roleScopeRadioPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SCOPE"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    roleScopePanel.add(roleScopeRadioPanel, BorderLayout.NORTH);
    
    roleGlobalRadio = new JRadioButton();
    roleGlobalRadio.setAction(scopeGlobalRadioAction);
    roleScopeRadioPanel.add(roleGlobalRadio, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    roleUnitRadio = new JRadioButton();
    roleUnitRadio.setAction(scopeUnitRadioAction);
    roleScopeRadioPanel.add(roleUnitRadio, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    roleHierarchyRadio = new JRadioButton();
    roleScopeGroup.add(roleHierarchyRadio);
    roleHierarchyRadio.setAction(scopeHierarchyRadio);
    roleScopeRadioPanel.add(roleHierarchyRadio, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    roleUgRadio = new JRadioButton();
    roleUgRadio.setAction(scopeUgRadioAction);
    roleScopeRadioPanel.add(roleUgRadio, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    roleScopeGroup.add(roleGlobalRadio);
    roleScopeGroup.add(roleUnitRadio);
    roleScopeGroup.add(roleUgRadio);
    // Global scope is selected first, which matches the first role card added.
    roleGlobalRadio.setSelected(true);
    
    roleScopeFillerPanel = new JPanel();
    FlowLayout roleScopeFillerLayout = new FlowLayout();
    roleScopeFillerPanel.setLayout(roleScopeFillerLayout);
    roleScopeRadioPanel.add(roleScopeFillerPanel, new GridBagConstraints(4, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    roleCardPanel = new JPanel();
    roleCardLayout = new CardLayout();
    roleCardPanel.setLayout(roleCardLayout);
    roleScopePanel.add(roleCardPanel);
    
    roleGlobalPanel = new JPanel();
    roleGlobalPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SYS_USER_ROLE.UNLIMITED"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
      null));
    // ScopeGlobalRadioAction shows this card under this exact name.
    roleGlobalPanel.setName("roleGlobalePanel");
    roleCardPanel.add(roleGlobalPanel, roleGlobalPanel.getName());
    
    roleHierarchyPanel = new JPanel();
    roleHierarchyPanel.setLayout(new BorderLayout());
    roleHierarchyPanel.setName("roleHierarchyPanel");
    roleCardPanel.add(roleHierarchyPanel, roleHierarchyPanel.getName());
    
    roleLowerUnitToolBar = new JToolBar();
    roleHierarchyPanel.add(roleLowerUnitToolBar, BorderLayout.NORTH);
    
    roleNewButton = new JButton();
    roleNewButton.setAction(newLowerUnitAction);
    roleNewButton.setText("");
    roleLowerUnitToolBar.add(roleNewButton);
    
    roleBatchButton = new JButton();
    roleBatchButton.setAction(lowerUnitBatchAction);
    roleBatchButton.setText("");
    roleLowerUnitToolBar.add(roleBatchButton);
    
    roleDeleteLineButton = new JButton();
    roleDeleteLineButton.setAction(lowerUnitDeleteAction);
    roleDeleteLineButton.setText("");
    roleLowerUnitToolBar.add(roleDeleteLineButton);
    
    roleClearLinesButton = new JButton();
    roleClearLinesButton.setAction(lowerUnitClearAction);
    roleClearLinesButton.setText("");
    roleLowerUnitToolBar.add(roleClearLinesButton);
    
    roleLowerUnitScroll = new TableScrollPane();
    roleHierarchyPanel.add(roleLowerUnitScroll, BorderLayout.CENTER);
    
    roleLowerUnitTable = new JdbTable();
    roleLowerUnitTable.setName("roleLowerUnitTable");
    // Same data set as privLowerUnitTable.
    roleLowerUnitTable.setDataSet(selLowerUnitDataSet);
    roleLowerUnitScroll.setViewportView(roleLowerUnitTable);
    
    roleLowerUnitFooterPanel = new JPanel();
    FlowLayout roleLowerUnitFooterLayout = new FlowLayout();
    roleLowerUnitFooterLayout.setAlignment(FlowLayout.RIGHT);
    roleLowerUnitFooterPanel.setLayout(roleLowerUnitFooterLayout);
    new FlowLayout().setAlignment(FlowLayout.RIGHT);
    roleHierarchyPanel.add(roleLowerUnitFooterPanel, BorderLayout.SOUTH);
    
    roleLowerUnitLineLabel = new JLabel();
    roleLowerUnitLineLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    roleLowerUnitFooterPanel.add(roleLowerUnitLineLabel);
    
    roleCount = new JLabel();
    roleCount.setText("0");
    roleLowerUnitFooterPanel.add(roleCount);
    
    roleUnitPanel = new JPanel();
    GridBagLayout roleUnitLayout = new GridBagLayout();
    roleUnitPanel.setLayout(roleUnitLayout);
    roleUnitPanel.setName("roleUnitPanel");
    roleCardPanel.add(roleUnitPanel, roleUnitPanel.getName());
    
    selRoleUnitPanel = new JPanel();
    selRoleUnitPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SELECTED_LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    selRoleUnitPanel.setLayout(new BorderLayout());
    roleUnitPanel.add(selRoleUnitPanel, new GridBagConstraints(0, 0, 1, 1, 0.5, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    
    selRoleUnitScroll = new TableScrollPane();
    selRoleUnitPanel.add(selRoleUnitScroll, BorderLayout.CENTER);
    
    selRoleUnitTable = new JdbTable();
    selRoleUnitTable.setEditable(false);
    selRoleUnitTable.setName("selRoleUnitTable");
    selRoleUnitScroll.setPreferredSize(new Dimension(selRoleUnitTable.getRowHeight() * 15, selRoleUnitTable.getRowHeight() * 10));
    // The role unit card shares selUnitDataSet, and below it unselUnitDataSet, with the privilege
    // unit card.
    selRoleUnitTable.setDataSet(selUnitDataSet);
    selRoleUnitScroll.setViewportView(selRoleUnitTable);
    
    selRoleUnitFooterPanel = new JPanel();
    FlowLayout selRoleUnitFooterLayout = new FlowLayout();
    selRoleUnitFooterLayout.setAlignment(FlowLayout.RIGHT);
    selRoleUnitFooterPanel.setLayout(selRoleUnitFooterLayout);
    selRoleUnitPanel.add(selRoleUnitFooterPanel, BorderLayout.SOUTH);
    
    selRoleUnitLineLabel = new JLabel();
    selRoleUnitLineLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    selRoleUnitFooterPanel.add(selRoleUnitLineLabel);
    
    selRoleUnitCount = new JLabel();
    selRoleUnitCount.setText("0");
    selRoleUnitFooterPanel.add(selRoleUnitCount);
    
    roleUnitButtonPanel = new JPanel();
    GridBagLayout roleUnitButtonLayout = new GridBagLayout();
    roleUnitButtonLayout.columnWidths = new int[] {5, 0, 5};
    roleUnitButtonLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0};
    roleUnitButtonPanel.setLayout(roleUnitButtonLayout);
    roleUnitPanel.add(roleUnitButtonPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    
    roleUnitMoveLeftButton = new JButton();
    roleUnitMoveLeftButton.setAction(moveLeftAction);
    roleUnitButtonPanel.add(roleUnitMoveLeftButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    roleUnitMoveAllLeftButton = new JButton();
    roleUnitMoveAllLeftButton.setAction(moveAllLeftAction);
    roleUnitButtonPanel.add(roleUnitMoveAllLeftButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    roleUnitMoveRightButton = new JButton();
    roleUnitMoveRightButton.setAction(moveRightAction);
    roleUnitButtonPanel.add(roleUnitMoveRightButton, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    roleUnitMoveAllRightButton = new JButton();
    roleUnitMoveAllRightButton.setAction(moveAllRightAction);
    roleUnitButtonPanel.add(roleUnitMoveAllRightButton, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    unselRoleUnitPanel = new JPanel();
    unselRoleUnitPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SELECTABLE_LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    unselRoleUnitPanel.setLayout(new BorderLayout());
    roleUnitPanel.add(unselRoleUnitPanel, new GridBagConstraints(2, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    
    unselRoleUnitScroll = new TableScrollPane();
    unselRoleUnitPanel.add(unselRoleUnitScroll, BorderLayout.CENTER);
    
    unselRoleUnitTable = new JdbTable();
    unselRoleUnitTable.setEditable(false);
    unselRoleUnitTable.setName("unselRoleUnitTable");
    unselRoleUnitScroll.setPreferredSize(new Dimension(unselRoleUnitTable.getRowHeight() * 15, unselRoleUnitTable.getRowHeight() * 10));
    unselRoleUnitTable.setDataSet(unselUnitDataSet);
    unselRoleUnitScroll.setViewportView(unselRoleUnitTable);
    
    unselRoleUnitSouthPanel = new JPanel();
    unselRoleUnitSouthPanel.setLayout(new BorderLayout());
    unselRoleUnitPanel.add(unselRoleUnitSouthPanel, BorderLayout.SOUTH);
    
    unselRoleUnitFilterPanel = new DataSetFilterPanel();
    unselRoleUnitFilterPanel.setName("unselRoleUnitShieldPanel");
    unselRoleUnitFilterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SHIELD_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    unselRoleUnitSouthPanel.add(unselRoleUnitFilterPanel, BorderLayout.CENTER);
    
    unselRoleUnitFooterPanel = new JPanel();
    FlowLayout unselRoleUnitFooterLayout = new FlowLayout();
    unselRoleUnitFooterLayout.setAlignment(FlowLayout.RIGHT);
    unselRoleUnitFooterPanel.setLayout(unselRoleUnitFooterLayout);
    unselRoleUnitSouthPanel.add(unselRoleUnitFooterPanel, BorderLayout.SOUTH);
    
    unselRoleUnitLineLabel = new JLabel();
    unselRoleUnitLineLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    unselRoleUnitFooterPanel.add(unselRoleUnitLineLabel);
    
    unselRoleUnitCount = new JLabel();
    unselRoleUnitCount.setText("0");
    unselRoleUnitFooterPanel.add(unselRoleUnitCount);
    
    roleUgPanel = new JPanel();
    GridBagLayout roleUgLayout = new GridBagLayout();
    roleUgPanel.setLayout(roleUgLayout);
    roleUgPanel.setName("roleUgPanel");
    roleCardPanel.add(roleUgPanel, roleUgPanel.getName());
    
    selRoleUgPanel = new JPanel();
    selRoleUgPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SELECTED_LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    selRoleUgPanel.setLayout(new BorderLayout());
    roleUgPanel.add(selRoleUgPanel, new GridBagConstraints(0, 0, 1, 1, 0.5, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    
    selRoleUgScroll = new TableScrollPane();
    selRoleUgPanel.add(selRoleUgScroll, BorderLayout.CENTER);
    
    selRoleUgTable = new JdbTable();
    selRoleUgTable.setEditable(false);
    selRoleUgTable.setName("selRoleUgTable");
    selRoleUgScroll.setPreferredSize(new Dimension(selRoleUgTable.getRowHeight() * 15, selRoleUgTable.getRowHeight() * 10));
    selRoleUgTable.setDataSet(selUgDataSet);
    selRoleUgScroll.setViewportView(selRoleUgTable);
    
    selRoleUgFooterPanel = new JPanel();
    FlowLayout selRoleUgFooterLayout = new FlowLayout();
    selRoleUgFooterLayout.setAlignment(FlowLayout.RIGHT);
    selRoleUgFooterPanel.setLayout(selRoleUgFooterLayout);
    selRoleUgPanel.add(selRoleUgFooterPanel, BorderLayout.SOUTH);
    
    selRoleUgLineLabel = new JLabel();
    selRoleUgLineLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    selRoleUgFooterPanel.add(selRoleUgLineLabel);
    
    selRoleUgCount = new JLabel();
    selRoleUgCount.setText("0");
    selRoleUgFooterPanel.add(selRoleUgCount);
    
    roleUgButtonPanel = new JPanel();
    GridBagLayout roleUgButtonLayout = new GridBagLayout();
    roleUgButtonLayout.columnWidths = new int[] {5, 0, 5};
    roleUgButtonLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0};
    roleUgButtonPanel.setLayout(roleUgButtonLayout);
    roleUgPanel.add(roleUgButtonPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    
    roleUgMoveLeftButton = new JButton();
    roleUgMoveLeftButton.setAction(moveLeftAction);
    roleUgButtonPanel.add(roleUgMoveLeftButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    roleUgMoveAllLeftButton = new JButton();
    roleUgMoveAllLeftButton.setAction(moveAllLeftAction);
    roleUgButtonPanel.add(roleUgMoveAllLeftButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    roleUgMoveRightButton = new JButton();
    roleUgMoveRightButton.setAction(moveRightAction);
    roleUgButtonPanel.add(roleUgMoveRightButton, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    roleUgMoveAllRightButton = new JButton();
    roleUgMoveAllRightButton.setAction(moveAllRightAction);
    roleUgButtonPanel.add(roleUgMoveAllRightButton, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    unselRoleUgPanel = new JPanel();
    unselRoleUgPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SELECTABLE_LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    unselRoleUgPanel.setLayout(new BorderLayout());
    roleUgPanel.add(unselRoleUgPanel, new GridBagConstraints(2, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    
    unselRoleUgScroll = new TableScrollPane();
    unselRoleUgPanel.add(unselRoleUgScroll, BorderLayout.CENTER);
    
    unselRoleUgTable = new JdbTable();
    unselRoleUgTable.setEditable(false);
    unselRoleUgTable.setName("unselRoleUgTable");
    unselRoleUgScroll.setPreferredSize(new Dimension(unselRoleUgTable.getRowHeight() * 15, unselRoleUgTable.getRowHeight() * 10));
    unselRoleUgTable.setDataSet(unselUgDataSet);
    unselRoleUgScroll.setViewportView(unselRoleUgTable);
    
    unselRoleUgFooterPanel = new JPanel();
    FlowLayout unselRoleUgFooterLayout = new FlowLayout();
    unselRoleUgFooterLayout.setAlignment(FlowLayout.RIGHT);
    unselRoleUgFooterPanel.setLayout(unselRoleUgFooterLayout);
    unselRoleUgPanel.add(unselRoleUgFooterPanel, BorderLayout.SOUTH);
    
    unselRoleUgLineLabel = new JLabel();
    unselRoleUgLineLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    unselRoleUgFooterPanel.add(unselRoleUgLineLabel);
    
    unselRoleUgCount = new JLabel();
    unselRoleUgCount.setText("0");
    unselRoleUgFooterPanel.add(unselRoleUgCount);
    
    // log tab
    logPanel = new JPanel();
    logPanel.setLayout(new BorderLayout());
    // While this tab is selected, refresh fetches only the log.
    logPanel.setName("logPanel");
    tabbedPane.addTab(DataModel.getDefault().getCaption("LOG"), null, logPanel, null);
    
    logFilterPanel = new JPanel();
    logFilterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("FILTER_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    GridBagLayout logFilterLayout = new GridBagLayout();
    logFilterLayout.rowHeights = new int[] {0, 5};
    logFilterLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    logFilterPanel.setLayout(logFilterLayout);
    logPanel.add(logFilterPanel, BorderLayout.NORTH);
    
    fromDateLabel = new JLabel();
    fromDateLabel.setText(DataModel.getDefault().getLabel("FROM_DATE"));
    logFilterPanel.add(fromDateLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    logFromDatePicker = new JDatePicker();
    logFilterPanel.add(logFromDatePicker, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    toDateLabel = new JLabel();
    toDateLabel.setText(DataModel.getDefault().getLabel("TO_DATE"));
    logFilterPanel.add(toDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    logToDatePicker = new JDatePicker();
    logFilterPanel.add(logToDatePicker, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    logFilterFillerPanel = new JPanel();
    logFilterPanel.add(logFilterFillerPanel, new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    logFooterPanel = new JPanel();
    FlowLayout logFooterLayout = new FlowLayout();
    logFooterLayout.setAlignment(FlowLayout.RIGHT);
    logFooterPanel.setLayout(logFooterLayout);
    logPanel.add(logFooterPanel, BorderLayout.SOUTH);
    
    logLineLabel = new JLabel();
    logLineLabel.setText(DataModel.getDefault().getCaption("LINE_COUNT"));
    logFooterPanel.add(logLineLabel);
    
    logCount = new JLabel();
    logCount.setText("0");
    logFooterPanel.add(logCount);
    
    logListPanel = new JPanel();
    logListPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    logListPanel.setLayout(new BorderLayout());
    logPanel.add(logListPanel);
    
    logScroll = new TableScrollPane();
    logListPanel.add(logScroll);
    
    logTable = new JdbTable();
    logTable.setEditable(false);
    logTable.setName("logTable");
    logScroll.setPreferredSize(new Dimension(logTable.getRowHeight() * 40, logTable.getRowHeight() * 18));
    logTable.setDataSet(logDataSet);
    logScroll.setViewportView(logTable);
    
    // Bottom panel passed to the worker in initialize.
    roleFooter = new JPanel();
    roleFooter.setLayout(new BorderLayout());
    getContentPane().add(roleFooter, BorderLayout.SOUTH);
  }
  
  /**
   * The tool bar actions load their icons from the class path only outside design time; at design
   * time they get no icon.
   */
  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), //
        Beans.isDesignTime() ? null : new ImageIcon(SysUserPaDialog.class.getClassLoader().
        getResource("com/jalratro/workbench/resources/buttons/close.png")));
        
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
    }
    
    /**
     * Takes the same path as closing the window.
     */
    public void actionPerformed(ActionEvent e) {
      confirmClose();
    }
  }
  
  private class RefreshAction extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), //
        Beans.isDesignTime() ? null : new ImageIcon(SysUserPaDialog.class.getClassLoader().
        getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
        
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
    }
    
    /**
     * Reloads the data for the selected tab; a null keys means there is nothing to load. The work
     * fills slots 0 to 5 on the privilege or role tab and slot 6 on the log tab. The other slots
     * stay null and the hook skips them.
     */
    public void actionPerformed(ActionEvent e) {
      if (keys == null) return;
      
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // Slots: 0 granted privileges, 1 allocatable privileges, 2 owner units, 3 SysUnitGroup
          // rows, 4 granted roles, 5 allocatable roles, 6 log.
          RecordSet[] rss = new RecordSet[7];
          
          if (tabbedPane.getSelectedComponent() == privilegePanel || //
            tabbedPane.getSelectedComponent() == rolePanel) {
            
            rss[0] = (RecordSet) fetchPrivileges();
            
            rss[1] = (RecordSet) fetchAllocatablePrivileges();
            
            rss[2] = (RecordSet) fetchOwnerUnits();
            
            rss[3] = (RecordSet) fetchUnitGroups();
            
            rss[4] = (RecordSet) fetchRoles();
            
            rss[5] = (RecordSet) fetchAllocatableRoles();
            
          } else if (tabbedPane.getSelectedComponent() == logPanel) {
            rss[6] = (RecordSet) fetchLog();
            
          }
          
          return rss;
        }
      });
      
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          worker.setHook(null);
          
          // Each set is reloaded only when its slot is filled, so refreshing the log leaves the
          // privilege and role data as it was.
          if (((RecordSet[]) result)[0] !=  null) {
            RecordSet rs = ((RecordSet[]) result)[0];
            
            // Emptied before loading so the reload replaces the rows rather than adding to them;
            // resetStatus then runs on the fresh rows.
            selPrivDataSet.empty();
            
            DataSetHelper.loadFromRecordSet(selPrivDataSet, rs, false, null);
            selPrivDataSet.first();
            
            DataSetHelper.resetStatus(selPrivDataSet);
          }
          
          if (((RecordSet[]) result)[1] !=  null) {
            RecordSet rs = ((RecordSet[]) result)[1];
            
            availPrivDataSet.empty();
            
            DataSetHelper.loadFromRecordSet(availPrivDataSet, rs, false, null);
            availPrivDataSet.first();
            
          }
          
          if (((RecordSet[]) result)[2] !=  null) {
            RecordSet rs = ((RecordSet[]) result)[2];
            
            unselUnitDataSet.empty();
            
            DataSetHelper.loadFromRecordSet(unselUnitDataSet, rs, false, null);
            
            // Units already chosen as scope are removed from the fresh list so that none shows in
            // both lists; selUnitDataSet itself is not reloaded.
            removeMatchedRows(unselUnitDataSet, selUnitDataSet);
            
            DataSetHelper.resetStatus(unselUnitDataSet);
            unselUnitDataSet.first();
          }
          
          if (((RecordSet[]) result)[3] !=  null) {
            RecordSet rs = ((RecordSet[]) result)[3];
            
            unselUgDataSet.empty();
            
            DataSetHelper.loadFromRecordSet(unselUgDataSet, rs, false, null);
            
            removeMatchedRows(unselUgDataSet, selUgDataSet);
            
            DataSetHelper.resetStatus(unselUgDataSet);
            unselUgDataSet.first();
          }
          
          if (((RecordSet[]) result)[4] !=  null) {
            RecordSet rs = ((RecordSet[]) result)[4];
            
            selRoleDataSet.empty();
            
            DataSetHelper.loadFromRecordSet(selRoleDataSet, rs, false, null);
            
            DataSetHelper.resetStatus(selRoleDataSet);
            selRoleDataSet.first();
          }
          
          if (((RecordSet[]) result)[5] !=  null) {
            RecordSet rs = ((RecordSet[]) result)[5];
            
            availRoleDataSet.empty();
            
            DataSetHelper.loadFromRecordSet(availRoleDataSet, rs, false, null);
            
            DataSetHelper.resetStatus(availRoleDataSet);
            availRoleDataSet.first();
          }
          
          if (((RecordSet[]) result)[6] !=  null) {
            RecordSet rs = ((RecordSet[]) result)[6];
            
            logDataSet.empty();
            
            DataSetHelper.loadFromRecordSet(logDataSet, rs, false, null);
            
            DataSetHelper.resetStatus(logDataSet);
            logDataSet.first();
          }
          
          initialLoad = false;
          
          // Sorts the selected privileges by PRIV_TYPE and then PRIV_ID, both ascending. The index
          // is dropped and added again on each refresh, so it is rebuilt over the newly loaded
          // rows.
          String[] columnsSelPriv= {"PRIV_TYPE", "PRIV_ID", };
          SortDescriptor sortDescriptorSelPriv = new SortDescriptor("SELUIDX$",
            columnsSelPriv, new boolean[2], Locale.getDefault().toString(),//
            1);
          selPrivDataSet.dropIndex(sortDescriptorSelPriv, null);
          
          selPrivDataSet.addIndex(sortDescriptorSelPriv, null);
          
          selPrivDataSet.first();
            
          // Same ordering for the allocatable privileges, under the index "UNSELUIDX$".
          String[] columnsUnselPriv= {"PRIV_TYPE", "PRIV_ID", };
          SortDescriptor sortDescriptorUnselPriv = new SortDescriptor("UNSELUIDX$",
            columnsUnselPriv, new boolean[2], Locale.getDefault().toString(),//
            1);
          availPrivDataSet.dropIndex(sortDescriptorUnselPriv, null);
          
          availPrivDataSet.addIndex(sortDescriptorUnselPriv, null);
          
          availPrivDataSet.first();
          
          // Counts and button states follow the new row counts.
          updateButtons();
        }
      });
      
      worker.start();
    }
  }
  
  private class SaveAction extends AbstractAction {
    SaveAction() {
      super(DataModel.getDefault().getCaption("SAVE"), //
        Beans.isDesignTime() ? null : new ImageIcon(SysUserPaDialog.class.getClassLoader().
        getResource("com/jalratro/workbench/resources/buttons/save.png")));
        
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE"));
    }
    
    public void actionPerformed(ActionEvent e) {
      save();
    }
  }
  
  private class CancelAction extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), //
        Beans.isDesignTime() ? null : new ImageIcon(SysUserPaDialog.class.getClassLoader().
        getResource("com/jalratro/workbench/resources/buttons/cancel.png")));
        
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CANCEL"));
    }
    
    /**
     * Discards unsaved edits. Both selected lists are reset and their flags cleared, the scope
     * lists are reset, and units or UG rows that are selected again are stripped from the
     * selectable lists. A half-edited hierarchy line is cancelled before that list is reset.
     */
    public void actionPerformed(ActionEvent e) {
      selPrivDataSet.reset();
      selPrivDataSet.first();
      privDirty = false;
      updateDirty(privDirty, privDirty);
      
      selRoleDataSet.reset();
      selRoleDataSet.first();
      roleDirty = false;
      updateDirty(privDirty, roleDirty);
      
      selUnitDataSet.reset();
      selUnitDataSet.first();
      removeMatchedRows(unselUnitDataSet, selUnitDataSet);
      unselUnitDataSet.first();
      
      selUgDataSet.reset();
      selUgDataSet.first();
      removeMatchedRows(unselUgDataSet, selUgDataSet);
      unselUgDataSet.first();
      
      // cancel drops an unposted edit on the current line before reset runs.
      selLowerUnitDataSet.cancel();
      selLowerUnitDataSet.reset();
      selLowerUnitDataSet.first();
    }
  }
  
  private class CopyAction extends AbstractAction {
    CopyAction() {
      super(DataModel.getDefault().getCaption("COPY"), //
        Beans.isDesignTime() ? null : new ImageIcon(SysUserPaDialog.class.getClassLoader().
        getResource("com/jalratro/workbench/resources/buttons/copy.png")));
        
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("COPY"));
    }
    
    /**
     * Copies the current selected roles and privileges into the default consumer's environment
     * under "UNIT_ROLE" and "UNIT_PRIV", where PasteAction reads them. Stored there, the copy can
     * be pasted into this dialog or another one until Copy runs again.
     */
    public void actionPerformed(ActionEvent e) {
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          RecordSet roleRs = new RecordSet();
          RecordSet privRs = new RecordSet();
          
          // Each RecordSet is posted after the data set has been saved into it.
          DataSetHelper.saveToRecordSet(selRoleDataSet, roleRs, true, null);
          roleRs.post();
          
          DataSetHelper.saveToRecordSet(selPrivDataSet, privRs, true, null);
          privRs.post();
          
          Consumer.getDefaultConsumer().registerEnv("UNIT_ROLE", roleRs);
          Consumer.getDefaultConsumer().registerEnv("UNIT_PRIV", privRs);
          
          return null;
        }
      });

      
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          worker.setHook(null);
        }
      });
      
      worker.start();
    }
  }
  
  private class PasteAction extends AbstractAction {
    PasteAction() {
      super(DataModel.getDefault().getCaption("PASTE"), //
        Beans.isDesignTime() ? null : new ImageIcon(SysUserPaDialog.class.getClassLoader().
        getResource("com/jalratro/workbench/resources/buttons/paste.png")));
        
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("PASTE"));
    }
    
    /**
     * Adds copied grants that the user does not yet hold. The work only reads the two environment
     * entries and returns null when both are missing, and the hook returns on null.
     */
    public void actionPerformed(ActionEvent e) {
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          
          RecordSet roleRs = (RecordSet) Consumer.getDefaultConsumer().getEnv("UNIT_ROLE");
          RecordSet privRs = (RecordSet) Consumer.getDefaultConsumer().getEnv("UNIT_PRIV");
          
          if (roleRs == null && privRs == null) {
            return null;
          } else
            return new RecordSet[] {roleRs, privRs};
        }
      });
      
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          worker.setHook(null);
          
          if (result == null) return;
          
          RecordSet roleRs = ((RecordSet[]) result)[0];
          RecordSet privRs = ((RecordSet[]) result)[1];

          int roleRsNum = roleRs.recordCount();
          int privRsNum = privRs.recordCount();
          
          // Snapshots of the current lists, taken before any pasted rows are added. A copied row
          // is skipped when its ROLE_ID, or PRIV_ID below, already appears in the snapshot,
          // whatever its scope; if the user holds role R for unit 5 only, a copied unlimited R row
          // is skipped. Copied rows for an id the user lacks are all added, for example R for
          // units 5 and 7.
          RecordSet selRoleRs = new RecordSet();
          RecordSet selPrivRs = new RecordSet();
          
          DataSetHelper.saveToRecordSet(selRoleDataSet, selRoleRs, true, null);
          selRoleRs.post();
          
          DataSetHelper.saveToRecordSet(selPrivDataSet, selPrivRs, true, null);
          selPrivRs.post();
          
          int selRoleRsNum = selRoleRs.recordCount();
          
          for (int i = 0; i < roleRsNum; i++) {
            Boolean flag = false;
            
            String roleId = roleRs.getRecord(i).getField("ROLE_ID").getString();
            String description = roleRs.getRecord(i).getField("DESCRIPTION").getString();
            String unlimited = roleRs.getRecord(i).getField("UNLIMITED").getString();
            String unlimitedDesc = roleRs.getRecord(i).getField("UNLIMITED_DESC").getString();
            BigDecimal ugId = roleRs.getRecord(i).getField("UG_ID").getNumber();
            String ugNum = roleRs.getRecord(i).getField("UG_NUM").getString();
            String ugName = roleRs.getRecord(i).getField("UG_NAME").getString();
            BigDecimal unitId = roleRs.getRecord(i).getField("UNIT_ID").getNumber();
            String unitCode = roleRs.getRecord(i).getField("UNIT_CODE").getString();
            String unitName = roleRs.getRecord(i).getField("UNIT_NAME").getString();
            BigDecimal ownerId = roleRs.getRecord(i).getField("OWNER_ID").getNumber();
            BigDecimal userId = roleRs.getRecord(i).getField("USER_ID").getNumber();
            
            for (int j = 0; j < selRoleRsNum; j ++) {

              if (roleId.equals(selRoleRs.getRecord(j).getField("ROLE_ID").getString())) {
                flag = true;
                break;
              }
            }
            
            if (flag == false) {
              // The added row marks the roles dirty through selRoleDataSet's edit listener, which
              // enables save.
              DataRow newRoleRow = new DataRow(selRoleDataSet);

              newRoleRow.setString("ROLE_ID", roleId);
              newRoleRow.setString("DESCRIPTION", description);
              newRoleRow.setString("UNLIMITED", unlimited);
              newRoleRow.setString("UNLIMITED_DESC", unlimitedDesc);
              newRoleRow.setBigDecimal("UG_ID", ugId);
              newRoleRow.setString("UG_NUM", ugNum);
              newRoleRow.setString("UG_NAME", ugName);
              newRoleRow.setBigDecimal("UNIT_ID", unitId);
              newRoleRow.setString("UNIT_CODE", unitCode);
              newRoleRow.setString("UNIT_NAME", unitName);
              newRoleRow.setBigDecimal("OWNER_ID", ownerId);
              newRoleRow.setBigDecimal("USER_ID", userId);
              
              selRoleDataSet.addRow(newRoleRow);
              selRoleDataSet.post();
            }
          }
          
          // Same check for privileges, against the snapshot of the privilege list.
          int selPrivRsNum = selPrivRs.recordCount();
          
          for (int i = 0; i < privRsNum; i++) {
            Boolean flag = false;
            
            String privId = privRs.getRecord(i).getField("PRIV_ID").getString();
            String description = privRs.getRecord(i).getField("DESCRIPTION").getString();
            String privType = privRs.getRecord(i).getField("PRIV_TYPE").getString();
            String unlimited = privRs.getRecord(i).getField("UNLIMITED").getString();
            String unlimitedDesc = privRs.getRecord(i).getField("UNLIMITED_DESC").getString();
            BigDecimal ugId = privRs.getRecord(i).getField("UG_ID").getNumber();
            String ugNum = privRs.getRecord(i).getField("UG_NUM").getString();
            String ugName = privRs.getRecord(i).getField("UG_NAME").getString();
            BigDecimal unitId = privRs.getRecord(i).getField("UNIT_ID").getNumber();
            String unitCode = privRs.getRecord(i).getField("UNIT_CODE").getString();
            String unitName = privRs.getRecord(i).getField("UNIT_NAME").getString();
            BigDecimal ownerId = privRs.getRecord(i).getField("OWNER_ID").getNumber();
            BigDecimal userId = privRs.getRecord(i).getField("USER_ID").getNumber();
            
            for (int j = 0; j < selPrivRsNum; j++) {
              if (privId.equals(selPrivRs.getRecord(j).getField("PRIV_ID").getString())) {
                flag = true;
                break;
              }
            }
            
            if (flag == false) {
              DataRow newPrivRow = new DataRow(selPrivDataSet);
              
              newPrivRow.setString("PRIV_ID", privId);
              newPrivRow.setString("DESCRIPTION", description);
              newPrivRow.setString("UNLIMITED", unlimited);
              newPrivRow.setString("UNLIMITED_DESC", unlimitedDesc);
              newPrivRow.setBigDecimal("UG_ID", ugId);
              newPrivRow.setString("UG_NUM", ugNum);
              newPrivRow.setString("UG_NAME", ugName);
              newPrivRow.setBigDecimal("UNIT_ID", unitId);
              newPrivRow.setString("UNIT_CODE", unitCode);
              newPrivRow.setString("UNIT_NAME", unitName);
              newPrivRow.setBigDecimal("OWNER_ID", ownerId);
              newPrivRow.setBigDecimal("USER_ID", userId);
              newPrivRow.setString("PRIV_TYPE", privType);
              
              selPrivDataSet.addRow(newPrivRow);
              selPrivDataSet.post();
            }
          }
          
        }
      });

      worker.start();
    }
  }
  
  /**
   * Shared by both unit radios. The source check picks which tab's card to show, and updateButtons
   * then applies the scope rules for that tab's left arrows.
   */
  private class ScopeUnitRadioAction extends AbstractAction {
    ScopeUnitRadioAction() {
      super(DataModel.getDefault().getCaption("SYS_UNIT"), null);
    }
    
    public void actionPerformed(ActionEvent e) {
      if (e.getSource().equals(privUnitRadio) && privUnitRadio.isSelected()) {
        privCardLayout.show(privCardPanel, "privUnit");
      }
      if (e.getSource().equals(roleUnitRadio) && roleUnitRadio.isSelected()) {
        roleCardLayout.show(roleCardPanel, "roleUnitPanel");
      }

      updateButtons();
    }
  }
  
  /**
   * The UG radios show the "privUg" or "roleUgPanel" card.
   */
  private class ScopeUgRadioAction extends AbstractAction {
    ScopeUgRadioAction() {
      super(DataModel.getDefault().getCaption("SYS_UG"), null);
    }
    
    public void actionPerformed(ActionEvent e) {

      if (e.getSource().equals(privUgRadio) && privUgRadio.isSelected()) {
        privCardLayout.show(privCardPanel, "privUg");
      }
      
      if (e.getSource().equals(roleUgRadio) && roleUgRadio.isSelected()) {
        roleCardLayout.show(roleCardPanel, "roleUgPanel");
      }

      updateButtons();
    }
  }
  
  /**
   * The hierarchy radios show the card named after that tab's hierarchy panel.
   */
  private class ScopeHierarchyRadio extends AbstractAction {
    ScopeHierarchyRadio() {
      super(DataModel.getDefault().getCaption("SYS_UNIT_HIER"), null);
    }
    
    public void actionPerformed(ActionEvent e) {

      if (e.getSource().equals(roleHierarchyRadio) && roleHierarchyRadio.isSelected()) {
        roleCardLayout.show(roleCardPanel, roleHierarchyPanel.getName());
      }
      
      if (e.getSource().equals(privHierarchyRadio) && privHierarchyRadio.isSelected()) {
        privCardLayout.show(privCardPanel, privHierarchyPanel.getName());
      }

      updateButtons();
    }
  }
  
  /**
   * The global radios show the unlimited card; the role card is named "roleGlobalePanel".
   */
  private class ScopeGlobalRadioAction extends AbstractAction {
    ScopeGlobalRadioAction() {
      super(DataModel.getDefault().getCaption("SYS_USER_PA.UNLIMITED"), null);
    }
    
    public void actionPerformed(ActionEvent e) {

      if (e.getSource().equals(privGlobalRadio) && privGlobalRadio.isSelected()) {
        privCardLayout.show(privCardPanel, "privGlobal");
      }

      if (e.getSource().equals(roleGlobalRadio) && roleGlobalRadio.isSelected()) {
        roleCardLayout.show(roleCardPanel, "roleGlobalePanel");
      }

      updateButtons();
    }
  }
  
  /**
   * Keeps a row when availPrivFilterPanel matches it. The refilter call in initialize runs this
   * again after each filter change.
   */
  private class AvailPrivDataSetRowFilterListener implements RowFilterListener {
    public void filterRow(ReadRow aRow, RowFilterResponse aResponse) {
      if (availPrivFilterPanel.match(aRow))
        aResponse.add();
      else
        aResponse.ignore();
    }
  }
  
  private class AvailRoleDataSetRowFilterListener implements RowFilterListener {
    public void filterRow(ReadRow aRow, RowFilterResponse aResponse) {
      if (availRoleFilterPanel.match(aRow))
        aResponse.add();
      else
        aResponse.ignore();
    }
  }
  
  /**
   * One set with two panels: the selected tab's name decides whose conditions apply, so switching
   * tabs can change which rows a refilter keeps.
   */
  private class UnselPrivUnitDataSetRowFilterListener implements RowFilterListener {
    public void filterRow(ReadRow aRow, RowFilterResponse aResponse) {
      
      if (tabbedPane.getSelectedComponent().getName().equals("rolePanel")) {
        if (unselRoleUnitFilterPanel.match(aRow))
          aResponse.add();
        else
          aResponse.ignore();
          
      } else if (tabbedPane.getSelectedComponent().getName().equals("privilegePanel")) {
        if (unselPrivUnitFilterPanel.match(aRow))
          aResponse.add();
        else
          aResponse.ignore();
          
      }
    }
  }
  
  /**
   * For privileges and roles, the right arrow only deletes the selected grants; the available
   * lists were never reduced, so nothing goes back. For units and UG rows, the selected rows
   * return to the selectable list.
   */
  private class MoveRightAction extends AbstractAction {
    MoveRightAction() {
      super(">", null);
    }
    
    public void actionPerformed(ActionEvent e) {
      
      if (e.getSource().equals(privMoveRightButton)) {
        
        removeSelectedRows(selPrivTable);
        
      }
      
      if (e.getSource().equals(privUnitMoveRightButton)) {
        
        transferSelectedRows(selPrivUnitTable, unselUnitDataSet);
        
      }
      
      if (e.getSource().equals(privUgMoveRightButton)) {
        
        transferSelectedRows(selPrivUgTable, unselUgDataSet);
        
      }
      
      if (e.getSource().equals(roleMoveRightButton)) {
        
        removeSelectedRows(selRoleTable);
        
      }
      
      if (e.getSource().equals(roleUnitMoveRightButton)) {
        
        transferSelectedRows(selRoleUnitTable, unselUnitDataSet);
        
      }
      
      if (e.getSource().equals(roleUgMoveRightButton)) {
        
        transferSelectedRows(selRoleUgTable, unselUgDataSet);
        
      }
      
    }
  }
  
  /**
   * For the privilege and role buttons, the selected scope radio picks the source for
   * grantSelectedRows, with type 0 for privileges and 1 for roles. The unit and UG buttons move
   * rows into the chosen lists.
   */
  private class MoveLeftAction extends AbstractAction {
    MoveLeftAction() {
      super("<", null);
    }
    
    public void actionPerformed(ActionEvent e) {
      
      if (e.getSource().equals(privMoveLeftButton)) {
        
        if (privUgRadio.isSelected()) {
          grantSelectedRows(availPrivTable, selPrivDataSet, selUgDataSet, 0);
        } else if (privUnitRadio.isSelected()) {
          grantSelectedRows(availPrivTable, selPrivDataSet, selUnitDataSet, 0);
        } else if (privHierarchyRadio.isSelected()) {
          // The hierarchy line being edited is posted first, so its code is resolved and checked
          // before grantSelectedRows reads the lines. A DataSetException goes to the registered
          // exception listeners, or is rethrown when there are none, and nothing is granted.
          try {
            selLowerUnitDataSet.post();
            grantSelectedRows(availPrivTable, selPrivDataSet, selLowerUnitDataSet, 0);
          } catch (DataSetException ex) {
            if (DataSetException.getExceptionListeners() != null) {
              DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(
              selLowerUnitDataSet, null, ex));
            } else
              throw ex;
            return;
          }
        } else {
          grantSelectedRows(availPrivTable, selPrivDataSet, null, 0);
        }
        
      }
      
      if (e.getSource().equals(privUnitMoveLeftButton)) {
        
        moveSelectedRows(unselPrivUnitTable, selUnitDataSet);
        
      }
      
      if (e.getSource().equals(privUgMoveLeftButton)) {
        
        moveSelectedRows(unselPrivUgTable, selUgDataSet);
        
      }
      
      if (e.getSource().equals(roleMoveLeftButton)) {
        
        if (roleUgRadio.isSelected()) {
          grantSelectedRows(availRoleTable, selRoleDataSet, selUgDataSet, 1);
        } else if (roleUnitRadio.isSelected()) {
          grantSelectedRows(availRoleTable, selRoleDataSet, selUnitDataSet, 1);
        } else if (roleHierarchyRadio.isSelected()) {
          try {
            selLowerUnitDataSet.post();
            grantSelectedRows(availRoleTable, selRoleDataSet, selLowerUnitDataSet, 1);
          } catch (DataSetException ex) {
            if (DataSetException.getExceptionListeners() != null) {
              DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(
              selLowerUnitDataSet, null, ex));
            } else
              throw ex;
            return;
          }
        } else {
          grantSelectedRows(availRoleTable, selRoleDataSet, null, 1);
        }
        
      }
      
      if (e.getSource().equals(roleUnitMoveLeftButton)) {
        
        moveSelectedRows(unselRoleUnitTable, selUnitDataSet);
        
      }
      
      if (e.getSource().equals(roleUgMoveLeftButton)) {
        
        moveSelectedRows(unselRoleUgTable, selUgDataSet);
        
      }
    }
  }
  
  /**
   * Changes to the selectable units affect only buttons and counts, not the dirty state.
   */
  private class UnselUnitDataSetEditListener extends EditAdapter {
    public void deleted(DataSet dataSet) {
      updateButtons();
    }
    
    public void added(DataSet dataSet) {
      updateButtons();
    }
  }
  
  /**
   * Any insert, add or delete marks the privileges dirty. selPrivTable is not editable, so rows
   * change through these events rather than through in-cell edits.
   */
  private class SelPrivDataSetEditListener extends EditAdapter {
    public void inserted(DataSet dataSet) {
      privDirty = true;
      
      updateDirty(privDirty, roleDirty);
    }
    
    public void added(DataSet dataSet) {
      privDirty = true;
      
      updateDirty(privDirty, roleDirty);
    }
    
    public void deleted(DataSet dataSet) {
      privDirty = true;
      
      updateDirty(privDirty, roleDirty);
    }
  }
  
  private class UnselUgDataSetEditListener extends EditAdapter {
    public void deleted(DataSet dataSet) {
      updateButtons();
    }
    
    public void added(DataSet dataSet) {
      updateButtons();
    }
  }
  
  /**
   * Changes to the chosen units refresh buttons and counts but do not set a dirty flag; only the
   * grants built from them do.
   */
  private class SelUnitDataSetEditListener extends EditAdapter {
    public void deleted(DataSet dataSet) {
      updateButtons();
    }
    
    public void added(DataSet dataSet) {
      updateButtons();
    }
  }
  
  private class SelUgDataSetEditListener extends EditAdapter {
    public void deleted(DataSet dataSet) {
      updateButtons();
    }
    
    public void added(DataSet dataSet) {
      updateButtons();
    }
  }
  
  /**
   * Before a line is added, checkUnitCode rejects it when its UNIT_CODE is an empty string.
   */
  private class SelLowerUnitDataSetEditListener extends EditAdapter {
    public void added(DataSet dataSet) {
      updateButtons();
    }
    
    public void adding(DataSet dataSet, ReadWriteRow insertRow) throws Exception {
      checkUnitCode(insertRow, null);
    }
    
    public void inserted(DataSet dataSet) {
      updateButtons();
    }
    
    public void deleted(DataSet dataSet) {
      updateButtons();
    }
  }
  
  /**
   * Throws ColumnRequiredException for the UNIT_CODE column when that string is empty; it is
   * thrown out of the adding event.
   */
  private void checkUnitCode(ReadWriteRow row, ReadRow detailRow) {

    if (row.getString("UNIT_CODE").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("UNIT_CODE"));
    }
    
  }
  
  /**
   * Resolves a UNIT_CODE entered on a hierarchy line. An empty code sets the value and the line's
   * UNIT_ID and UNIT_NAME to null. Otherwise currentUnit is reused when its UNIT_CODE equals the
   * new code, and SysUnitHelper.get looks the code up when it does not. The found unit's code
   * replaces the entered value, and its code, name and id are written to the line, which is then
   * posted.
   */
  private class SelLowerUnitCodeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant value) {
      try {
        String unitCode = value.getString();
        
        if (unitCode.length() == 0) {
          value.setNull(Variant.ASSIGNED_NULL);
          selLowerUnitDataSet.setAssignedNull("UNIT_ID");
          selLowerUnitDataSet.setAssignedNull("UNIT_NAME");
        } else {
          if (currentUnit == null || !currentUnit.getField("UNIT_CODE").getString().equals(unitCode)) {
            VariantHolder un = new VariantHolder();
            un.value = new TransientRecordSet();
            
            VariantHolder eem = new VariantHolder();
            
            if (!SysUnitHelper.get(null, 
              value.toString(), 
              null, 
              true, 
              SysUserPaDialog.this,
              un,
              eem))
            {
              // A failed lookup becomes a plain Exception with the helper's message, and the last
              // catch wraps it again as a DataAwareException on the UNIT_CODE column.
              throw new Exception((String) eem.value);
            } else {
              // Only the first returned record is used.
              currentUnit = ((RecordSet) un.value).getRecord(0);
              
              value.setString(currentUnit.getField("UNIT_CODE").getString());
            }
          }
          
          selLowerUnitDataSet.setString("UNIT_CODE", currentUnit.getField("UNIT_CODE").getString());
          selLowerUnitDataSet.setString("UNIT_NAME", currentUnit.getField("UNIT_NAME").getString());
          selLowerUnitDataSet.setBigDecimal("UNIT_ID", currentUnit.getField("UNIT_ID").getNumber());
        }
        
        // Posting here commits the line, after which updateButtons can enable the left arrows for
        // the hierarchy scope.
        selLowerUnitDataSet.post();
        
        updateButtons();
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(
          selLowerUnitDataSet, null, ex));
        } else
          throw ex;
      } catch (Exception ex) {
        throw new DataAwareException(1004, ex.getMessage(),
        selLowerUnitDataSet.getColumn("UNIT_CODE"));
      }
    }
  }
  
  /**
   * Opens the hierarchy unit picker for the owner held in the environment. Cancelling or picking
   * nothing returns null. Otherwise the first pick becomes currentUnit and its code is returned,
   * so the change listener finds the same code and skips the lookup.
   */
  private class SelLowerUnitCodeColumnEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet selected = SysHierarchyUnitSelectDialog.select(SysUserPaDialog.this,//
        (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), null, null, null, false);
      
      if (selected == null || selected.recordCount() == 0) {
        return null;
      } else {
        Variant value  = new Variant(Variant.STRING);

        currentUnit = selected.getRecord(0);
        
        value.setString(currentUnit.getField("UNIT_CODE").getString());
        
        return value;
      }
    }
  }
  
  /**
   * Adds a blank hierarchy line. A failure goes to the exception listeners with the scroll pane of
   * the tab whose button fired, or is rethrown when no listeners are registered.
   */
  private class NewLowerUnitAction extends AbstractAction {
    public NewLowerUnitAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), //
        Beans.isDesignTime() ? null : new ImageIcon(SysUserPaDialog.class.getClassLoader().
        getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
        
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }
    
    public void actionPerformed(ActionEvent e) {
      try {
        selLowerUnitDataSet.insertRow(false);
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          TableScrollPane ts = null;
          
          if (e.getSource() == privNewButton)  ts = privLowerUnitScroll;
          if (e.getSource() == roleNewButton)  ts = roleLowerUnitScroll;
          
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(
          selLowerUnitDataSet, ts, ex));
        } else
          throw ex;
        return;
      }
    }
  }
  
  /**
   * Adds one hierarchy line per unit picked. For each record, currentUnit is set before UNIT_CODE
   * is written, so the change listener sees a matching code and fills UNIT_ID and UNIT_NAME from
   * it without a lookup.
   */
  private class LowerUnitBatchAction extends AbstractAction {
    public LowerUnitBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), //
        Beans.isDesignTime() ? null : new ImageIcon(SysUserPaDialog.class.getClassLoader().
        getResource("com/jalratro/workbench/resources/buttons/batchDetail.png")));
        
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINES"));
    }
    
    public void actionPerformed(ActionEvent e) {
      try {
        RecordSet selected = null;
        
        if ((selected = SysHierarchyUnitSelectDialog.select(SysUserPaDialog.this,//
          (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), null, null, null, true)) != null) {
          
          for (int i = 0; i < selected.recordCount(); i ++) {
            currentUnit = selected.getRecord(i);
            
            selLowerUnitDataSet.insertRow(false);
            
            selLowerUnitDataSet.setString("UNIT_CODE", currentUnit.getField("UNIT_CODE").getString());
            
            selLowerUnitDataSet.post();
          }
          
          updateButtons();
        }
        
      } catch (DataSetException ex) {

      }
    }
  }
  
  /**
   * Deletes every hierarchy line; the deleted event then updates buttons and counts.
   */
  private class LowerUnitClearAction extends AbstractAction {
    LowerUnitClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      
      if (!Beans.isDesignTime()) 
        putValue(
          SMALL_ICON,
          new ImageIcon(
            getClass().getClassLoader().getResource(
              "com/jalratro/workbench/resources/buttons/clearDetail.png"
            )
          )
        );
      
      putValue(
        SHORT_DESCRIPTION, 
        DataModel.getDefault().getCaption("CLEAR_LINES")
      );
    }
    
    public void actionPerformed(ActionEvent e) {
      try {
        selLowerUnitDataSet.deleteAllRows();
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          TableScrollPane ts = null;
          
          if (e.getSource() == privBatchButton)  ts = privLowerUnitScroll;
          if (e.getSource() == roleBatchButton)  ts = roleLowerUnitScroll;
          
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(
          selLowerUnitDataSet, ts, ex));
        }
      }
    }
  }
  
  /**
   * Deletes the current hierarchy line.
   */
  private class LowerUnitDeleteAction extends AbstractAction {
    LowerUnitDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      
      if (!Beans.isDesignTime()) 
        putValue(
          SMALL_ICON,
          new ImageIcon(
            getClass().getClassLoader().getResource(
              "com/jalratro/workbench/resources/buttons/deleteDetail.png"
            )
          )
        );
      
      putValue(
        SHORT_DESCRIPTION, 
        DataModel.getDefault().getCaption("DELETE_LINE")
      );
    }
    
    public void actionPerformed(ActionEvent e) {
      try {
        selLowerUnitDataSet.deleteRow();
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          TableScrollPane ts = null;
          
          if (e.getSource() == privBatchButton)  ts = privLowerUnitScroll;
          if (e.getSource() == roleBatchButton)  ts = roleLowerUnitScroll;
          
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(
          selLowerUnitDataSet, ts, ex));
        }
      }
    } 
  }
  
  /**
   * Right double arrows: privileges or roles lose every granted row, while units and UG rows all
   * return to the selectable lists.
   */
  private class MoveAllRightAction extends AbstractAction {
    MoveAllRightAction() {
      super(">>", null);
    }
    
    public void actionPerformed(ActionEvent e) {
      if (e.getSource().equals(privMoveAllRightButton)) {
        selPrivDataSet.deleteAllRows();
      }
      
      if (e.getSource().equals(privUnitMoveAllRightButton)) {
        
        selPrivUnitTable.getDataSet().first();
        
        selPrivUnitTable.selectAll();
      
        transferAllRows(selPrivUnitTable, unselUnitDataSet);
      }
      
      if (e.getSource().equals(privUgMoveAllRightButton)) {
        
        selPrivUgTable.getDataSet().first();
        
        selPrivUgTable.selectAll();
      
        transferAllRows(selPrivUgTable, unselUgDataSet);
      }
      
      if (e.getSource().equals(roleMoveAllRightButton)) {
        selRoleDataSet.deleteAllRows();
      }
      
      if (e.getSource().equals(roleUnitMoveAllRightButton)) {
        
        selRoleUnitTable.getDataSet().first();
        
        selRoleUnitTable.selectAll();
      
        transferAllRows(selRoleUnitTable, unselUnitDataSet);
      }
      
      if (e.getSource().equals(roleUgMoveAllRightButton)) {
        
        selRoleUgTable.getDataSet().first();
        
        selRoleUgTable.selectAll();
      
        transferAllRows(selRoleUgTable, unselUgDataSet);
      }
    }
  }
  
  /**
   * Left double arrows grant every available privilege or role under the chosen scope, or move
   * every selectable unit or UG row into the chosen list.
   */
  private class MoveAllLeftAction extends AbstractAction {
    MoveAllLeftAction() {
      super("<<", null);
    }
    
    public void actionPerformed(ActionEvent e) {
      
      if (e.getSource().equals(privMoveAllLeftButton)) {
        
        availPrivTable.getDataSet().first();
        
        availPrivTable.selectAll();
        
        if (privUgRadio.isSelected()) {
          grantAllRows(availPrivTable, selPrivDataSet, selUgDataSet, 0);
        } else if (privUnitRadio.isSelected()) {
          grantAllRows(availPrivTable, selPrivDataSet, selUnitDataSet, 0);
        } else if (privHierarchyRadio.isSelected()) {
          // As in MoveLeftAction, a pending hierarchy line is posted before the grant.
          try {
            selLowerUnitDataSet.post();
            grantAllRows(availPrivTable, selPrivDataSet, selLowerUnitDataSet, 0);
          } catch (DataSetException ex) {
            if (DataSetException.getExceptionListeners() != null) {
              DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(
              selLowerUnitDataSet, null, ex));
            } else
              throw ex;
            return;
          }
        } else {
          grantAllRows(availPrivTable, selPrivDataSet, null, 0);
        }
        
      }
      
      if (e.getSource().equals(privUnitMoveAllLeftButton)) {
        
        unselPrivUnitTable.getDataSet().first();
        
        unselPrivUnitTable.selectAll();
      
        moveAllRows(unselPrivUnitTable, selUnitDataSet);
      }
      
      if (e.getSource().equals(privUgMoveAllLeftButton)) {
        
        unselPrivUgTable.getDataSet().first();
        
        unselPrivUgTable.selectAll();
      
        moveAllRows(unselPrivUgTable, selUgDataSet);
      }
      
      if (e.getSource().equals(roleMoveAllLeftButton)) {
        
        availRoleTable.getDataSet().first();
        
        availRoleTable.selectAll();
        
        if (roleUgRadio.isSelected()) {
          grantAllRows(availRoleTable, selRoleDataSet, selUgDataSet, 1);
        } else if (roleUnitRadio.isSelected()) {
          grantAllRows(availRoleTable, selRoleDataSet, selUnitDataSet, 1);
        } else if (roleHierarchyRadio.isSelected()) {
          try {
            selLowerUnitDataSet.post();
            grantAllRows(availRoleTable, selRoleDataSet, selLowerUnitDataSet, 1);
          } catch (DataSetException ex) {
            if (DataSetException.getExceptionListeners() != null) {
              DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(
              selLowerUnitDataSet, null, ex));
            } else
              throw ex;
            return;
          }
        } else {
          grantAllRows(availRoleTable, selRoleDataSet, null, 1);
        }
        
      }
      
      if (e.getSource().equals(roleUnitMoveAllLeftButton)) {
        
        unselRoleUnitTable.getDataSet().first();
        
        unselRoleUnitTable.selectAll();
      
        moveAllRows(unselRoleUnitTable, selUnitDataSet);
      }
      
      if (e.getSource().equals(roleUgMoveAllLeftButton)) {
        
        unselRoleUgTable.getDataSet().first();
        
        unselRoleUgTable.selectAll();
      
        moveAllRows(unselRoleUgTable, selUgDataSet);
      }
    }
  }
  
  /**
   * A double-click presses the arrow button only when it is enabled, so it obeys the same
   * permission and scope rules. doClick fires the action with that button as the source, which
   * routes it to the right branch.
   */
  private class AvailPrivTableMouseListener extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() >= 2) {
        if (privMoveLeftButton.isEnabled()) {
          privMoveLeftButton.doClick();
        }
      }
    }
  }
  
  private class AvailRoleTableMouseListener extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() >= 2) {
        if (roleMoveLeftButton.isEnabled()) {
          roleMoveLeftButton.doClick();
        }
      }
    }
  }
  
  private class SelPrivTableMouseListener extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() >= 2) {
        if (privMoveRightButton.isEnabled()) {
          privMoveRightButton.doClick();
        }
      }
    }
  }
  
  private class UnselPrivUgTableMouseListener extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() >= 2) {
        if (privUgMoveLeftButton.isEnabled()) {
          privUgMoveLeftButton.doClick();
        }
      }
    }
  }
  
  private class SelPrivUgTableMouseListener extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() >= 2) {
        if (privUgMoveRightButton.isEnabled()) {
          privUgMoveRightButton.doClick();
        }
      }
    }
  }
  
  private class UnselPrivUnitTableMouseListener extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() >= 2) {
        if (privUnitMoveLeftButton.isEnabled()) {
          privUnitMoveLeftButton.doClick();
        }
      }
    }
  }
  
  private class SelPrivUnitTableMouseListener extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() >= 2) {
        if (privUnitMoveRightButton.isEnabled()) {
          privUnitMoveRightButton.doClick();
        }
      }
    }
  }
  
  private class SelRoleTableMouseListener extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() >= 2) {
        if (roleMoveRightButton.isEnabled()) {
          roleMoveRightButton.doClick();
        }
      }
    }
  }
  
  /**
   * Marks the roles dirty on any delete, insert or add in selRoleDataSet.
   */
  private class SelRoleDataSetEditListener extends EditAdapter {
    public void deleted(DataSet dataS) {
      roleDirty = true;
      
      updateDirty(privDirty, roleDirty);
    }
    
    public void inserted(DataSet dataS) {
      roleDirty = true;
      
      updateDirty(privDirty, roleDirty);
    }
    
    public void added(DataSet dataS) {
      roleDirty = true;
      
      updateDirty(privDirty, roleDirty);
    }
  }
  
  /**
   * The first addTab in buildUi fires a change before the other tabs and buttons exist; the
   * isVisible check skips updateButtons until the dialog is showing.
   */
  private class ContentPaneChangeListener implements ChangeListener {
    public void stateChanged(ChangeEvent e) {
      if (isVisible()) updateButtons();
    }
  }
  
  /**
   * windowOpened starts the first load, so nothing is fetched before the dialog appears;
   * windowClosing goes through confirmClose.
   */
  private class ThisDialogListener extends WindowAdapter {
    public void windowClosing(WindowEvent e) {
      confirmClose();
    }
    
    public void windowOpened(WindowEvent e) {
      startLoading();
    }
  }
  
}
