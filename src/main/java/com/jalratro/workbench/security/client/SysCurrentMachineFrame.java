/*
 * Shows and edits the record for the machine this client runs on, together with that machine's
 * parameter values. Opening the frame starts a background load of machine status codes and the
 * user's four permission flags, and the frame closes if that load fails or viewing is not allowed.
 * Otherwise a refresh fetches the current machine row and its parameter rows into two bound data
 * sets. Edits in either data set set the shared modified flag, which drives the Refresh, Save and
 * Cancel actions. Saving sends both change sets in one server call. All background calls go
 * through the single worker field, so each action first checks that it is idle.
 */
package com.jalratro.workbench.security.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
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
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.intf.SysMachineProfile;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.intf.SysCurrentMachine;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class SysCurrentMachineFrame extends FunctionFrame {
  private JdbComboBox machStatusCombo;
  private JLabel machStatusLabel;
  private JdbTextField machCkcField;
  private JLabel machCkcLabel;
  private JdbTextField machStrField;
  private JLabel machStrLabel;
  private JdbTextField lastLoginTimeField;
  private JdbTextField ipAddrField;
  private JdbTextField machIdField;
  private JPanel westPanel;
  private JPanel southPanel;
  private JdbTable parameterTable;
  private TableScrollPane parameterScrollPane;
  private JPanel parameterPanel;
  private JPanel infoPanel;
  private JTabbedPane tabbedPane;
  private JButton cancelButton;
  private JButton saveButton;
  private JButton refreshButton;
  private JButton closeButton;
  private JToolBar toolBar;
  private JLabel machIdLabel;
  private JPanel stretchPanel;
  private JLabel machNameLabel;
  private JdbTextField machNameField;
  private JLabel ipAddrLabel;
  private JLabel lastLoginTimeLabel;
  private JPanel remarksPanel;
  private JScrollPane remarksScrollPane;
  private JdbTextArea remarksArea;
  /**
   * Lookup source for the status pick list on the MACH_STATUS_DESC column. It is filled once from
   * the MACH_STATUS code record set in applyInitialData, and nothing in this class edits it.
   */
  private StorageDataSet machStatusDataSet;
  private JLabel ctrlUnitCodeLabel;
  private JdbTextField ctrlUnitCodeField;
  private JLabel ctrlUnitNameLabel;
  private JdbTextField ctrlUnitNameField;
  private JPanel operatorPanel;
  private JPanel leftSpacerPanel;
  private JLabel operatorLabel;
  private JdbLabel operatorCodeLabel;
  private JdbLabel operatorNameLabel;
  private JLabel updTimeCaptionLabel;
  private JdbLabel updTimeLabel;
  /**
   * Holds the machine row bound to the info tab, the remarks tab and the operator footer. It is
   * replaced on every refresh and sent as the first delta of every save.
   */
  private StorageDataSet machineDataSet;
  /**
   * Holds one row per parameter for the table on the parameter tab. Refresh fills it from the
   * profile list, and it is sent as the second delta of every save.
   */
  private StorageDataSet parameterDataSet;
  /**
   * Reference to the MACH_PARM_VAL column, kept so applyProfilePermission can make just that
   * column read-only.
   */
  private Column parameterValueColumn;
  /**
   * Set to false by the initial-load hook, so the open handler starts the permission and code load
   * at most once per frame.
   */
  private boolean initialLoadPending = true;
  /**
   * The four permission flags start false and are set only by loadPermissions on the worker. Until
   * that finishes, updateActionStates keeps Save and Cancel disabled.
   */
  private boolean canView = false;
  private boolean canModify = false;
  private boolean canViewProfile = false;
  private boolean canModifyProfile = false;
  /**
   * True while either data set holds unsaved edits. The modifying event sets it. Load, store,
   * refresh, save and cancel clear it. The closing handler reads it to decide whether to prompt.
   */
  boolean modified = false;
  /**
   * One worker is shared by the initial load, refresh and save. Each run sets its own hook,
   * corrector or resumer, and the handlers clear them so a later run does not inherit them.
   */
  private VisibleWireWorker worker = new VisibleWireWorker();
  private CloseAction closeAction = new CloseAction();
  private RefreshAction refreshAction = new RefreshAction();
  private SaveAction saveAction = new SaveAction();
  private CancelAction cancelAction = new CancelAction();

  /**
   * A failure while building the components is only printed, and pack still runs. The frame can
   * therefore come up with part of its layout missing rather than failing to construct.
   */
  public SysCurrentMachineFrame() {
    try {
      buildComponents();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    this.pack();
  }

  /**
   * Builds both data sets and their columns first, then the components bound to them. Binding a
   * field to a column name needs the data set's columns to exist already.
   */
  private void buildComponents() throws Exception {
    machStatusDataSet = new StorageDataSet();
    parameterDataSet = new StorageDataSet();
    // One listener class serves both data sets. Its updating and adding callbacks skip the
    // parameter data set, so only machine rows are validated.
    parameterDataSet.addEditListener(new DataSetEditListener());
    parameterDataSet.addLoadListener(new DataSetLoadListener());
    parameterDataSet.addStoreListener(new DataSetStoreListener());
    machineDataSet = new StorageDataSet();
    machineDataSet.addEditListener(new DataSetEditListener());
    machineDataSet.addStoreListener(new DataSetStoreListener());
    machineDataSet.addLoadListener(new DataSetLoadListener());
    // Each column takes its definition from the model name given to setModel. Of the sixteen
    // machine columns, only MACH_NAME and REMARKS are left editable here, which is why
    // applyEditPermission locks only their two fields.
    Column column1 = new Column();

    column1.setHeaderForeground(SystemColor.activeCaption);
    column1.setModel("SYS_MACHINE.MACH_ID");
    column1.setEditable(false);

    Column column2 = new Column();

    column2.setHeaderForeground(SystemColor.activeCaption);
    column2.setModel("SYS_MACHINE.MACH_NAME");

    Column column3 = new Column();

    column3.setModel("SYS_MACHINE.MACH_STR");
    column3.setEditable(false);

    Column column4 = new Column();

    column4.setModel("SYS_MACHINE.MACH_CKC");
    column4.setEditable(false);

    Column column5 = new Column();

    column5.setModel("SYS_MACHINE.IP_ADDR");
    column5.setEditable(false);

    Column column6 = new Column();

    column6.setModel("SYS_MACHINE.CTRL_UNIT_ID");
    // The CTRL_UNIT_ID column, and OPR_ID below, stay in the row so they travel with saves, but no
    // field in this frame is bound to them.
    column6.setVisible(0);

    Column column7 = new Column();

    column7.setModel("CTRL_UNIT.CTRL_UNIT_CODE");
    column7.setCustomEditable(false);
    column7.setEditable(false);

    Column column8 = new Column();

    column8.setEditable(false);
    column8.setModel("CTRL_UNIT.CTRL_UNIT_NAME");

    Column column9 = new Column();

    column9.setModel("SYS_MACHINE.LAST_LOGIN_TIME");
    column9.setEditable(false);

    Column column10 = new Column();

    column10.setModel("SYS_MACHINE.MACH_STATUS");
    column10.setEditable(false);

    Column column11 = new Column();

    column11.setHeaderForeground(SystemColor.activeCaption);
    column11.setCalcType(3);
    // The pick list matches the row's MACH_STATUS value against CODE in machStatusDataSet and
    // shows the matching DESCRIPTION. The combo on the info tab displays this column.
    column11.setPickList(
        new PickListDescriptor(
            machStatusDataSet,
            new String[] {"CODE"},
            new String[] {"DESCRIPTION"},
            new String[] {"MACH_STATUS"},
            "DESCRIPTION",
            true));
    column11.setModel("SYS_CODE_DESC.MACH_STATUS_DESC");
    column11.setEditable(false);

    Column column12 = new Column();

    column12.setVisible(0);
    column12.setEditable(false);
    column12.setModel("SYS_MACHINE.OPR_ID");

    Column column13 = new Column();

    column13.setEditable(false);
    column13.setModel("OPR.OPR_CODE");

    Column column14 = new Column();

    column14.setEditable(false);
    column14.setModel("OPR.OPR_NAME");

    Column column15 = new Column();

    column15.setEditable(false);
    column15.setModel("SYS_MACHINE.UPD_TIME");

    Column column16 = new Column();

    column16.setModel("SYS_MACHINE.REMARKS");
    // The columns are set and the data set is opened before any component binds to it. The
    // component setup later in this method relies on that order.
    machineDataSet.setColumns(
        new Column[] {
          column1,
          column2,
          column3,
          column4,
          column5,
          column6,
          column7,
          column8,
          column9,
          column10,
          column11,
          column12,
          column13,
          column14,
          column15,
          column16
        });
    machineDataSet.open();

    Column column17 = new Column();

    column17.setModel("SYS_PARAMETER.PARM_ID");
    column17.setEditable(false);

    Column column18 = new Column();

    column18.setModel("SYS_PARAMETER.DESCRIPTION");
    column18.setEditable(false);

    Column column19 = new Column();

    column19.setModel("SYS_PARAMETER.DFLT_PARM_VAL");
    column19.setEditable(false);

    Column column20 = new Column();

    // Whenever a parameter's machine value changes, this listener rewrites PARM_VAL for the same
    // row.
    column20.addColumnChangeListener(new MachPfDataSetMachParmValColumnChangeListener());
    column20.setModel("SYS_PARAMETER.MACH_PARM_VAL");
    parameterValueColumn = column20;

    Column column21 = new Column();

    column21.setEditable(false);
    column21.setModel("SYS_MACH_PF.PARM_VAL");

    Column column22 = new Column();

    column22.setEditable(false);
    column22.setModel("SYS_PARAMETER.SEQ_NUM");
    // These six columns define the parameter table. Only MACH_PARM_VAL is left editable, and
    // applyProfilePermission can lock that one too.
    parameterDataSet.setColumns(
        new Column[] {column17, column18, column19, column20, column21, column22});
    parameterDataSet.open();
    // Parameter rows come only from the server list, so the grid lets the user edit values but
    // never add or remove rows.
    parameterDataSet.setEnableInsert(false);
    parameterDataSet.setEnableDelete(false);

    // The CURRENT_VALUE caption is used as a MessageFormat pattern, with the SYS_MACHINE caption
    // as argument {0}.
    this.setTitle(
        MessageFormat.format(
            DataModel.getDefault().getCaption("CURRENT_VALUE"),
            DataModel.getDefault().getCaption("SYS_MACHINE")));
    // Closing does nothing by default, so every close goes through internalFrameClosing, which
    // decides whether to prompt, save or dispose.
    this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    this.addInternalFrameListener(new ThisInternalFrameListener());
    this.setIconifiable(true);
    this.setClosable(true);
    this.setResizable(true);
    this.setMaximizable(true);
    toolBar = new JToolBar();
    this.getContentPane().add(toolBar, BorderLayout.NORTH);
    closeButton = new JButton();
    closeButton.setAction(closeAction);
    // The text is cleared after the action is set, so the toolbar shows only the icon and the
    // caption remains as the tooltip.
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
    toolBar.addSeparator();
    cancelButton = new JButton();
    cancelButton.setAction(cancelAction);
    cancelButton.setText("");
    toolBar.add(cancelButton);
    tabbedPane = new JTabbedPane();
    this.getContentPane().add(tabbedPane);

    infoPanel = new JPanel();

    GridBagLayout gridBagLayout1 = new GridBagLayout();
    // Columns 0, 3 and 6 are 5-pixel gutters, and label/field pairs sit in columns 1–2 and 4–5. In
    // the rows, even indices are 5-pixel gaps, so content goes on odd rows 1, 3, 5 and so on up to
    // 15.
    gridBagLayout1.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    gridBagLayout1.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
    infoPanel.setLayout(gridBagLayout1);
    tabbedPane.addTab(
        MessageFormat.format(
            DataModel.getDefault().getCaption("INFO_OF"),
            DataModel.getDefault().getCaption("SYS_MACHINE")),
        null,
        infoPanel,
        null);
    machIdLabel = new JLabel();
    infoPanel.add(
        machIdLabel,
        new GridBagConstraints(
            1,
            1,
            1,
            1,
            0.0,
            0.0,
            java.awt.GridBagConstraints.WEST,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0),
            0,
            0));
    machIdLabel.setText(DataModel.getDefault().getLabel("SYS_MACHINE.MACH_ID"));
    machIdField = new JdbTextField();
    machIdField.setDataSet(machineDataSet);
    machIdField.setColumnName("MACH_ID");
    infoPanel.add(
        machIdField,
        new GridBagConstraints(
            2,
            1,
            1,
            1,
            1.0,
            0.0,
            java.awt.GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0),
            0,
            0));
    machNameLabel = new JLabel();
    machNameLabel.setForeground(SystemColor.activeCaption);
    infoPanel.add(
        machNameLabel,
        new GridBagConstraints(
            4,
            1,
            1,
            1,
            0.0,
            0.0,
            java.awt.GridBagConstraints.WEST,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0),
            0,
            0));
    machNameLabel.setText(DataModel.getDefault().getLabel("SYS_MACHINE.MACH_NAME"));
    machNameField = new JdbTextField();
    machNameField.setDataSet(machineDataSet);
    machNameField.setColumnName("MACH_NAME");
    infoPanel.add(
        machNameField,
        new GridBagConstraints(
            5,
            1,
            1,
            1,
            1.0,
            0.0,
            java.awt.GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0),
            0,
            0));
    ipAddrLabel = new JLabel();
    ipAddrLabel.setText(DataModel.getDefault().getLabel("SYS_MACHINE.IP_ADDR"));
    infoPanel.add(
        ipAddrLabel,
        new GridBagConstraints(
            1,
            3,
            1,
            1,
            0.0,
            0.0,
            java.awt.GridBagConstraints.WEST,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0),
            0,
            0));
    ipAddrField = new JdbTextField();
    ipAddrField.setDataSet(machineDataSet);
    ipAddrField.setColumnName("IP_ADDR");
    infoPanel.add(
        ipAddrField,
        new GridBagConstraints(
            2,
            3,
            1,
            1,
            0.0,
            0.0,
            java.awt.GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0),
            0,
            0));
    lastLoginTimeLabel = new JLabel();
    infoPanel.add(
        lastLoginTimeLabel,
        new GridBagConstraints(
            4,
            3,
            1,
            1,
            0.0,
            0.0,
            java.awt.GridBagConstraints.WEST,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0),
            0,
            0));
    lastLoginTimeLabel.setText(DataModel.getDefault().getLabel("SYS_MACHINE.LAST_LOGIN_TIME"));
    lastLoginTimeField = new JdbTextField();
    lastLoginTimeField.setDataSet(machineDataSet);
    lastLoginTimeField.setEditable(false);
    lastLoginTimeField.setColumnName("LAST_LOGIN_TIME");
    infoPanel.add(
        lastLoginTimeField,
        new GridBagConstraints(
            5,
            3,
            1,
            1,
            0.0,
            0.0,
            java.awt.GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0),
            0,
            0));
    machStrLabel = new JLabel();
    machStrLabel.setText(DataModel.getDefault().getLabel("SYS_MACHINE.MACH_STR"));
    infoPanel.add(
        machStrLabel,
        new GridBagConstraints(
            1,
            5,
            1,
            1,
            0.0,
            0.0,
            java.awt.GridBagConstraints.WEST,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0),
            0,
            0));
    machStrField = new JdbTextField();
    machStrField.setDataSet(machineDataSet);
    machStrField.setColumnName("MACH_STR");
    // The machine string field starts at column 2 with width 4, so it covers columns 2 to 5,
    // across the middle gutter and the second label column.
    infoPanel.add(
        machStrField,
        new GridBagConstraints(
            2,
            5,
            4,
            1,
            0.0,
            0.0,
            java.awt.GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0),
            0,
            0));
    machCkcLabel = new JLabel();
    machCkcLabel.setText(DataModel.getDefault().getLabel("SYS_MACHINE.MACH_CKC"));
    infoPanel.add(
        machCkcLabel,
        new GridBagConstraints(
            1,
            7,
            1,
            1,
            0.0,
            0.0,
            java.awt.GridBagConstraints.WEST,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0),
            0,
            0));
    machCkcField = new JdbTextField();
    machCkcField.setDataSet(machineDataSet);
    machCkcField.setColumnName("MACH_CKC");
    infoPanel.add(
        machCkcField,
        new GridBagConstraints(
            2,
            7,
            4,
            1,
            0.0,
            0.0,
            java.awt.GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0),
            0,
            0));
    ctrlUnitCodeLabel = new JLabel();
    infoPanel.add(
        ctrlUnitCodeLabel,
        new GridBagConstraints(
            1,
            9,
            1,
            1,
            0.0,
            0.0,
            java.awt.GridBagConstraints.WEST,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0),
            0,
            0));
    ctrlUnitCodeLabel.setText(DataModel.getDefault().getLabel("CTRL_UNIT.CTRL_UNIT_CODE"));
    ctrlUnitCodeField = new JdbTextField();
    ctrlUnitCodeField.setColumns(15);
    ctrlUnitCodeField.setDataSet(machineDataSet);
    ctrlUnitCodeField.setColumnName("CTRL_UNIT_CODE");
    infoPanel.add(
        ctrlUnitCodeField,
        new GridBagConstraints(
            2,
            9,
            1,
            1,
            1.0,
            0.0,
            java.awt.GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0),
            0,
            0));
    ctrlUnitNameLabel = new JLabel();
    infoPanel.add(
        ctrlUnitNameLabel,
        new GridBagConstraints(
            4,
            9,
            1,
            1,
            0.0,
            0.0,
            java.awt.GridBagConstraints.WEST,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0),
            0,
            0));
    ctrlUnitNameLabel.setText(DataModel.getDefault().getLabel("CTRL_UNIT.CTRL_UNIT_NAME"));
    ctrlUnitNameField = new JdbTextField();
    ctrlUnitNameField.setColumns(15);
    ctrlUnitNameField.setEditable(false);
    ctrlUnitNameField.setDataSet(machineDataSet);
    ctrlUnitNameField.setColumnName("CTRL_UNIT_NAME");
    infoPanel.add(
        ctrlUnitNameField,
        new GridBagConstraints(
            5,
            9,
            1,
            1,
            1.0,
            0.0,
            java.awt.GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0),
            0,
            0));
    machStatusLabel = new JLabel();
    machStatusLabel.setText(DataModel.getDefault().getLabel("SYS_MACHINE.MACH_STATUS"));
    infoPanel.add(
        machStatusLabel,
        new GridBagConstraints(
            1,
            11,
            1,
            1,
            0.0,
            0.0,
            java.awt.GridBagConstraints.WEST,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0),
            0,
            0));
    machStatusCombo = new JdbComboBox();
    machStatusCombo.setDataSet(machineDataSet);

    machStatusCombo.setPrototypeDisplayValue("");
    machStatusCombo.setColumnName("MACH_STATUS_DESC");
    infoPanel.add(
        machStatusCombo,
        new GridBagConstraints(
            2,
            11,
            1,
            1,
            0.0,
            0.0,
            java.awt.GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0),
            0,
            0));
    stretchPanel = new JPanel();
    stretchPanel.setLayout(new BorderLayout());
    // This panel carries the only vertical weight, 1.0, in row 12. It takes the spare height and
    // keeps the field rows packed at the top.
    infoPanel.add(
        stretchPanel,
        new GridBagConstraints(
            2,
            12,
            1,
            1,
            0.0,
            1.0,
            java.awt.GridBagConstraints.CENTER,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0),
            0,
            0));
    parameterPanel = new JPanel();
    parameterPanel.setLayout(new BorderLayout());
    tabbedPane.addTab(DataModel.getDefault().getCaption("SYS_PARAMETER"), null, parameterPanel, null);
    parameterScrollPane = new TableScrollPane();
    parameterPanel.add(parameterScrollPane, BorderLayout.CENTER);
    parameterTable = new JdbTable();
    parameterTable.setName("parameterTable");
    parameterScrollPane.setViewportView(parameterTable);
    parameterTable.setDataSet(parameterDataSet);
    remarksPanel = new JPanel();
    remarksPanel.setLayout(new BorderLayout());
    tabbedPane.addTab(DataModel.getDefault().getCaption("SYS_UNIT.REMARKS"), null, remarksPanel, null);
    remarksScrollPane = new JScrollPane();
    remarksPanel.add(remarksScrollPane);
    remarksArea = new JdbTextArea();
    remarksArea.setDataSet(machineDataSet);

    remarksArea.setRows(5);
    remarksArea.setColumnName("REMARKS");
    remarksScrollPane.setViewportView(remarksArea);
    southPanel = new JPanel();
    southPanel.setLayout(new BorderLayout());
    this.getContentPane().add(southPanel, BorderLayout.SOUTH);
    westPanel = new JPanel();
    southPanel.add(westPanel, BorderLayout.WEST);
    operatorPanel = new JPanel();

    GridBagLayout gridBagLayout1a = new GridBagLayout();
    // Here the 5-pixel gutters are columns 0, 3, 5 and 8. Content sits at columns 1, 2, 4, 6 and 7
    // of row 1.
    gridBagLayout1a.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5};
    gridBagLayout1a.rowHeights = new int[] {5, 0, 5};
    operatorPanel.setLayout(gridBagLayout1a);
    southPanel.add(operatorPanel, BorderLayout.EAST);
    leftSpacerPanel = new JPanel();
    // The spacer in column 0 takes all the horizontal weight. It pushes the operator and
    // update-time labels to the right edge of the panel.
    operatorPanel.add(
        leftSpacerPanel,
        new GridBagConstraints(
            0,
            1,
            1,
            1,
            1.0,
            0.0,
            java.awt.GridBagConstraints.CENTER,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0),
            0,
            0));
    operatorLabel = new JLabel();
    operatorPanel.add(
        operatorLabel,
        new GridBagConstraints(
            1,
            1,
            1,
            1,
            0.0,
            0.0,
            java.awt.GridBagConstraints.WEST,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0),
            0,
            0));
    operatorLabel.setText(DataModel.getDefault().getLabel("OPR"));
    operatorCodeLabel = new JdbLabel();
    operatorPanel.add(
        operatorCodeLabel,
        new GridBagConstraints(
            2,
            1,
            1,
            1,
            0.0,
            0.0,
            java.awt.GridBagConstraints.CENTER,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0),
            0,
            0));
    operatorCodeLabel.setDataSet(machineDataSet);
    operatorCodeLabel.setColumnName("OPR_CODE");
    operatorNameLabel = new JdbLabel();
    operatorPanel.add(
        operatorNameLabel,
        new GridBagConstraints(
            4,
            1,
            1,
            1,
            0.0,
            0.0,
            java.awt.GridBagConstraints.CENTER,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0),
            0,
            0));
    operatorNameLabel.setDataSet(machineDataSet);
    operatorNameLabel.setColumnName("OPR_NAME");
    updTimeCaptionLabel = new JLabel();
    operatorPanel.add(
        updTimeCaptionLabel,
        new GridBagConstraints(
            6,
            1,
            1,
            1,
            0.0,
            0.0,
            java.awt.GridBagConstraints.WEST,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0),
            0,
            0));
    updTimeCaptionLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.UPD_TIME"));
    updTimeLabel = new JdbLabel();
    updTimeLabel.setDataSet(machineDataSet);
    updTimeLabel.setColumnName("UPD_TIME");
    operatorPanel.add(
        updTimeLabel,
        new GridBagConstraints(
            7,
            1,
            1,
            1,
            0.0,
            0.0,
            java.awt.GridBagConstraints.CENTER,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0),
            0,
            0));
  }

  /**
   * Runs on the worker. Only slot 0 of the returned array is filled, with the MACH_STATUS code
   * record set, and applyInitialData reads that slot.
   */
  private Object fetchInitialData() throws Exception {
    Object[] results = new Object[5];

    try {
      results[0] = SysCodeHelper.getRecordSet("MACH_STATUS");
    } catch (Exception ex) {
      throw ex;
    }
    return results;
  }

  /**
   * Runs in the initial-load hook. It loads the status codes into the pick-list data set, and any
   * failure propagates to the hook, which then closes the frame.
   */
  private void applyInitialData(Object data) throws Exception {
    Object[] results = (Object[]) data;

    try {
      DataSetHelper.loadFromRecordSet(machStatusDataSet, (RecordSet) results[0]);
    } catch (Exception ex) {
      throw ex;
    }
    // The permission changes and the first refresh are queued with invokeLater, so they run after
    // the current hook has returned. By then loadPermissions has already set the flags on the
    // worker.
    SwingUtilities.invokeLater(
        new Runnable() {
          public void run() {
            applyEditPermission();
            applyProfilePermission();
            refreshButton.doClick();
          }
        });
  }

  /**
   * A machine row is rejected when its name is empty. The exception names machNameField so the
   * error can point at that field. previousRow is not consulted.
   */
  private void validateRow(ReadWriteRow row, ReadRow previousRow) throws Exception {
    if (row.getString("MACH_NAME").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("MACH_NAME"), machNameField);
    }
  }

  /**
   * Each flag takes the result of a validate call for its permission code. All four calls share
   * one actionId holder, and this runs on the worker thread before the initial-load hook.
   */
  private void loadPermissions() throws Exception {
    VariantHolder actionId = new VariantHolder();

    canView =
        SysUserPaHelper.validate(
            null, "SYS_CURRENT_MACHINE_VIEW", Global.UNKNOWN_ID, actionId);
    canModify =
        SysUserPaHelper.validate(
            null, "SYS_CURRENT_MACHINE_MODIFY", Global.UNKNOWN_ID, actionId);
    canViewProfile =
        SysUserPaHelper.validate(
            null,
            "SYS_CURRENT_MACHINE_PROFILE_VIEW",
            Global.UNKNOWN_ID,
            actionId);
    canModifyProfile =
        SysUserPaHelper.validate(
            null,
            "SYS_CURRENT_MACHINE_PROFILE_MODIFY",
            Global.UNKNOWN_ID,
            actionId);
  }

  /**
   * Computes the action states from modified and the permission flags. For example, with modified
   * true, canModify false and canModifyProfile true, Refresh is disabled while Save and Cancel are
   * enabled.
   */
  private void updateActionStates() {
    // Calls made off the event thread return without touching the actions. The next call made on
    // the event thread brings them back in line with modified.
    if (!SwingUtilities.isEventDispatchThread()) return;

    boolean refreshEnabled = !modified;
    boolean saveEnabled = modified && (canModify || canModifyProfile);
    boolean cancelEnabled = modified && (canModify || canModifyProfile);

    refreshAction.setEnabled(refreshEnabled);
    saveAction.setEnabled(saveEnabled);
    cancelAction.setEnabled(cancelEnabled);
  }

  /**
   * Users with modify rights keep both editable fields. Without it, the name field and the remarks
   * area become read-only, and the other machine fields were already locked at the column level.
   */
  private void applyEditPermission() {
    if (canModify) return;
    machNameField.setEditable(false);
    remarksArea.setEditable(false);
  }

  /**
   * With no view right, the parameter tab is disabled entirely. With view but no modify right, the
   * tab stays usable and only the value column becomes read-only.
   */
  private void applyProfilePermission() {
    if (!canViewProfile) {
      tabbedPane.setEnabledAt(tabbedPane.indexOfComponent(parameterPanel), false);
    } else if (!canModifyProfile) parameterValueColumn.setEditable(false);
  }

  /**
   * Lists the parameter rows for the machine whose id is stored in the consumer's MACHINE_ID
   * environment entry. A false return from the server becomes a RemoteException carrying the
   * server's message.
   */
  private RecordSet fetchMachineProfiles() throws Exception {
    VariantHolder recordSetHolder = new VariantHolder();
    VariantHolder messageHolder = new VariantHolder();

    recordSetHolder.value = new TransientRecordSet();
    String machineId = (String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID");
    SysMachineProfile profile =
        (SysMachineProfile) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(
            SysMachineProfile.class);
    // The server reports success through the boolean result, fills recordSetHolder with the rows
    // and puts the error text in messageHolder.
    if (!profile.list(
        machineId,
        recordSetHolder,
        messageHolder)) throw new RemoteException((String) messageHolder.value);

    return (RecordSet) recordSetHolder.value;
  }

  /**
   * Asks the server for the current machine's row through a SysCurrentMachine stub on the consumer
   * session. A false return becomes an Exception carrying the server's message.
   */
  private RecordSet fetchCurrentMachine() throws Exception {
    SysCurrentMachine env =
        (SysCurrentMachine) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(
            SysCurrentMachine.class);
    VariantHolder recordSetHolder = new VariantHolder();

    recordSetHolder.value = new TransientRecordSet();
    VariantHolder messageHolder = new VariantHolder();

    if (!env.refresh(recordSetHolder, messageHolder)) {
      throw new Exception((String) messageHolder.value);
    }
    return (RecordSet) recordSetHolder.value;
  }

  /**
   * Shared by both data sets. It validates machine rows before they are stored and marks the frame
   * as modified on the first edit of a row.
   */
  private class DataSetEditListener extends EditAdapter {
    @Override
    public void updating(DataSet srcDataSet, ReadWriteRow targetRow, ReadRow sourceRow)
        throws Exception {
      // The parameter data set is skipped, so validateRow never sees parameter rows, which have no
      // MACH_NAME column.
      if (srcDataSet.getStorageDataSet() == parameterDataSet) return;
      validateRow(targetRow, sourceRow);
    }

    @Override
    public void adding(DataSet srcDataSet, ReadWriteRow row) throws Exception {
      if (srcDataSet.getStorageDataSet() == parameterDataSet) return;
      validateRow(row, null);
    }

    /**
     * modifying fires when a row edit begins in either data set. Save and Cancel are therefore
     * enabled as soon as the user starts typing.
     */
    @Override
    public void modifying(DataSet dataSet) {
      modified = true;
      updateActionStates();
    }
  }

  /**
   * Fires after a data set is loaded. It clears modified so freshly loaded rows do not count as
   * unsaved edits.
   */
  private class DataSetLoadListener implements LoadListener {
    @Override
    public void dataLoaded(LoadEvent e) {
      modified = false;
      updateActionStates();
    }
  }

  /**
   * Fires after changes are stored in a data set and clears modified in the same way as a load.
   */
  private class DataSetStoreListener implements StoreListener {
    @Override
    public void dataStored(StoreEvent e) {
      modified = false;
      updateActionStates();
    }
  }

  /**
   * Discards unsaved edits in both data sets and returns the actions to their unmodified state.
   */
  private class CancelAction extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);

      if (!Beans.isDesignTime()) {
        putValue(
            Action.SMALL_ICON,
            new ImageIcon(
                this.getClass()
                    .getClassLoader()
                    .getResource("com/jalratro/workbench/resources/buttons/cancel.png")));
      }

      putValue(
          Action.SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("CANCEL"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // The edit in progress is cancelled first, then both data sets are reset.
      machineDataSet.cancel();
      machineDataSet.reset();
      parameterDataSet.cancel();
      parameterDataSet.reset();

      // modified is cleared explicitly after both resets, so Refresh is enabled again and Save and
      // Cancel are disabled.
      modified = false;
      updateActionStates();
    }
  }

  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);

      if (!Beans.isDesignTime()) {
        putValue(
            Action.SMALL_ICON,
            new ImageIcon(
                this.getClass()
                    .getClassLoader()
                    .getResource("com/jalratro/workbench/resources/buttons/close.png")));
      }

      putValue(
          Action.SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("CLOSE"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Sends the frame's own closing event, so the toolbar button goes through the same
      // unsaved-changes prompt as the title-bar close box.
      fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  private class MachPfDataSetMachParmValColumnChangeListener extends ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      // If the previous MACH_PARM_VAL was empty, PARM_VAL takes DFLT_PARM_VAL. Otherwise PARM_VAL
      // takes the previous value. For example, changing a value from "" to "5" with default "10"
      // sets PARM_VAL to "10", and changing from "5" to "7" sets it to "5".
      if (oldValue.getString().length() == 0)
        dataSet.setString("PARM_VAL", dataSet.getString("DFLT_PARM_VAL"));
      else dataSet.setString("PARM_VAL", oldValue.getString());
    }
  }

  private class RefreshAction extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);

      if (!Beans.isDesignTime()) {
        putValue(
            Action.SMALL_ICON,
            new ImageIcon(
                this.getClass()
                    .getClassLoader()
                    .getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
      }

      putValue(
          Action.SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("REFRESH"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // A request is ignored while any other load or save is running on the shared worker, rather
      // than queued.
      if (!worker.isIdle()) return;

      worker.setWorker(
          new WireWorker.Worker() {
            @Override
            public Object work() throws Throwable {
              // Both fetches run in one work call, machine row first. The hook depends on that
              // order when it reads the array by index.
              return new RecordSet[] {fetchCurrentMachine(), fetchMachineProfiles()};
            }
          });

      worker.setHook(
          new WireWorker.Hook() {
            @Override
            public void hook(Object result) {
              // Clears every handler left on the shared worker. Otherwise the close-on-error
              // corrector or resumer from the initial load would still apply to later runs.
              worker.setHook(null);
              worker.setCorrector(null);
              worker.setResumer(null);

              RecordSet machineRecordSet = ((RecordSet[]) result)[0];
              RecordSet profileRecordSet = ((RecordSet[]) result)[1];

              // Both data sets are emptied before loading, so rows from the previous refresh do
              // not remain alongside the new ones.
              machineDataSet.empty();
              parameterDataSet.empty();
              DataSetHelper.loadFromRecordSet(machineDataSet, machineRecordSet);
              DataSetHelper.loadFromRecordSet(parameterDataSet, profileRecordSet);
              modified = false;
              updateActionStates();
            }
          });

      worker.start();
    }
  }

  private class SaveAction extends AbstractAction {
    SaveAction() {
      super(DataModel.getDefault().getCaption("SAVE"), null);

      if (!Beans.isDesignTime()) {
        putValue(
            Action.SMALL_ICON,
            new ImageIcon(
                this.getClass()
                    .getClassLoader()
                    .getResource("com/jalratro/workbench/resources/buttons/save.png")));
      }

      putValue(
          Action.SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("SAVE"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Save is ignored unless both data sets are open and there are unsaved edits. A call made
      // from the closing prompt therefore does nothing when nothing changed.
      if (!machineDataSet.isOpen() || !parameterDataSet.isOpen() || !modified) return;
      if (!worker.isIdle()) return;
      worker.setWorker(
          new WireWorker.Worker() {
            @Override
            public Object work() throws Throwable {
              // Slot 0 holds the machine changes and slot 1 the parameter changes. The server call
              // and the hook both read the arrays in this order.
              DeltaRecordSet[] data = new DeltaRecordSet[2];
              for (int i = 0, n = data.length; i < n; i++) data[i] = new DeltaRecordSet();

              DataSetHelper.saveToDeltaRecordSet(machineDataSet, data[0]);
              DataSetHelper.saveToDeltaRecordSet(parameterDataSet, data[1]);

              VariantHolder result = new VariantHolder();
              VariantHolder message = new VariantHolder();
              SysCurrentMachine pl =
                  (SysCurrentMachine) new RMIProxy(
                      Consumer.getDefaultConsumer().getSession()).newStub(SysCurrentMachine.class);
              // One store call carries both change sets. A false result becomes an exception with
              // the server's message, and the hook is then not run for this save.
              if (!pl.store(
                  data, result, message)) throw new Exception((String) message.value);

              return (DeltaRecordSet[]) result.value;
            }
          });

      worker.setHook(
          new WireWorker.Hook() {
            public void hook(Object result) {
              worker.setHook(null);
              worker.setCorrector(null);
              worker.setResumer(null);

              // The server returns its delta arrays in the same order as the request: machine
              // first, then parameters.
              DeltaRecordSet machineDeltaRecordSet = ((DeltaRecordSet[]) result)[0];
              DeltaRecordSet profileDeltaRecordSet = ((DeltaRecordSet[]) result)[1];

              // Server values are copied back only when the returned delta holds at least one
              // record. A null or empty delta leaves the rows as they are.
              if (machineDeltaRecordSet != null && machineDeltaRecordSet.recordCount() > 0)
                DataSetHelper.backfillFromDeltaRecordSet(machineDataSet, machineDeltaRecordSet);

              if (profileDeltaRecordSet != null && profileDeltaRecordSet.recordCount() > 0)
                DataSetHelper.backfillFromDeltaRecordSet(parameterDataSet, profileDeltaRecordSet);

              // mergeChanges(true) is called after the backfill so the saved rows, including
              // values copied back from the server, count as unchanged from then on.
              machineDataSet.mergeChanges(true);
              parameterDataSet.mergeChanges(true);
              modified = false;
              updateActionStates();
            }
          });

      worker.start();
    }
  }

  private class ThisInternalFrameListener extends InternalFrameAdapter {
    @Override
    public void internalFrameOpened(InternalFrameEvent e) {
      // The handler can fire again after the first load, so it does nothing once
      // initialLoadPending has been cleared.
      if (!initialLoadPending) return;
      worker.attachDesktop(
          getTitle(),
          3,
          westPanel,
          new Component[] {toolBar, tabbedPane});

      // Registers both data sets with the shared exception adapter, with this frame as owner,
      // before any data is loaded into them.
      DataSetExceptionAdapter.getDefaultAdapter()
          .registerDataSets(
              new DataSet[] {machineDataSet, parameterDataSet}, SysCurrentMachineFrame.this);

      worker.setHook(
          new WireWorker.Hook() {
            @Override
            public void hook(Object data) {
              worker.setHook(null);
              worker.setCorrector(null);
              worker.setResumer(null);
              // The flag is cleared before the outcome is known, so a failed load is not retried
              // when the frame is opened again.
              initialLoadPending = false;

              boolean proceed = true;

              try {
                applyInitialData(data);
              } catch (Exception ex) {
                proceed = false;

                JOptionPane.showMessageDialog(
                    SysCurrentMachineFrame.this,
                    ExceptionFormat.format(ex),
                    SysCurrentMachineFrame.this.getTitle(),
                    JOptionPane.ERROR_MESSAGE);
              }

              // The frame closes either when loading the initial data threw or when the user lacks
              // the view permission. In both cases no refresh result is shown.
              if (!canView || !proceed) {
                fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);

                return;
              }
            }
          });

      // If the initial work throws, the handlers are cleared and the frame closes, because it
      // cannot run without the status codes and permissions.
      worker.setCorrector(
          new WireWorker.Corrector() {
            @Override
            public void correct(Throwable throwable) {
              worker.setHook(null);
              worker.setCorrector(null);
              worker.setResumer(null);

              fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
            }
          });

      // The resumer also clears the handlers and closes the frame, so the initial load never
      // leaves the frame open without data.
      worker.setResumer(
          new WireWorker.Resumer() {
            @Override
            public void resume() {
              worker.setHook(null);
              worker.setCorrector(null);
              worker.setResumer(null);

              fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
            }
          });

      worker.setWorker(
          new WireWorker.Worker() {
            @Override
            public Object work() throws Throwable {
              Object data = fetchInitialData();

              // Permissions are loaded after the codes and in the same work call. Both are
              // therefore ready before the hook applies them.
              loadPermissions();

              return data;
            }
          });
      worker.start();
    }

    @Override
    public void internalFrameClosing(InternalFrameEvent e) {
      // Only unsaved edits trigger the three-way prompt. With no edits, the frame stops the worker
      // and closes at once.
      if (modified) {
        switch (JOptionPane.showConfirmDialog(
            SysCurrentMachineFrame.this,
            DataModel.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"),
            SysCurrentMachineFrame.this.getTitle(),
            JOptionPane.YES_NO_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE)) {
          case JOptionPane.YES_OPTION:
            // A cleaner is set on the worker before the save starts, so the frame closes only
            // after the save it launches has finished without error.
            worker.setCleaner(
                new WireWorker.Cleaner() {
                  @Override
                  public void clean() {
                    worker.setCleaner(null);
                    // The cleaner clears itself so it acts only for this one save. It disposes the
                    // frame only if modified has been cleared once the worker finishes.
                    if (!modified) dispose();
                  }
                });
            // Runs the same path as the Save button, including its open, modified and idle checks.
            // If those checks stop the save, the frame stays open.
            saveAction.actionPerformed(
                new ActionEvent(saveAction, 0, (String)
                    saveAction.getValue(Action.ACTION_COMMAND_KEY)));
            break;

          // Cancel, or closing the prompt without a choice, keeps the frame open with its edits
          // intact.
          case JOptionPane.CANCEL_OPTION:
          default:
            break;

          // Choosing not to save stops any running work and disposes the frame, discarding the
          // edits.
          case JOptionPane.NO_OPTION:
            worker.interrupt();
            dispose();
        }
      } else {
        // Any worker run still in progress, such as a refresh, is interrupted before the frame is
        // disposed.
        worker.interrupt();
        dispose();
      }
    }

    @Override
    public void internalFrameClosed(InternalFrameEvent e) {
      // The toolbar's top-level ancestor is disposed only when it is a Window. For any other kind
      // of container the call is skipped.
      Container parentWindow = toolBar.getTopLevelAncestor();

      if (parentWindow instanceof Window) ((Window) parentWindow).dispose();

      // The machine data set is deregistered from the adapter it was registered with when the
      // frame opened.
      DataSetExceptionAdapter.getDefaultAdapter()
          .deregisterDataSets(new DataSet[] {machineDataSet});
    }
  }
}
