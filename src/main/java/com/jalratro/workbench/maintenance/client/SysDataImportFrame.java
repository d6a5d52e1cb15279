/*
 * Lets a user load a data archive from a directory through the remote SysDataGuard service,
 * inspect its metadata, choose which of its data items to import, and run the import with
 * transaction and halt-on-error options. When the frame first opens, a background job checks the
 * SYS_DATA_IMPORT permission, and its hook closes the frame if the check fails. Refresh fetches
 * the archive, fills the read-only overview fields and remarks, and loads every item into the
 * selected list. The arrow buttons move rows between two in-memory data sets. Import sends the
 * DATA_ID of each selected row to the server. Every remote call runs through the one shared
 * VisibleWireWorker: each caller sets a worker and a hook before start(), and each hook clears
 * itself when it runs.
 */
package com.jalratro.workbench.maintenance.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.Pattern;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.maintenance.intf.SysDataGuard;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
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
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Internal frame whose working state is the pair of StorageDataSets behind the two lists and the
 * archive fields filled by Refresh; the Import action reads its input from the selected data set
 * and the option check boxes.
 */
public class SysDataImportFrame extends FunctionFrame {
  private JCheckBox haltOnErrorBox;
  private JPanel overviewSpacerPanel;
  private JTextField opTimeField;
  private JLabel opTimeLabel;
  private JTextField oprNameField;
  private JLabel oprNameLabel;
  private JLabel toDateLabel;
  private JTextField oprCodeField;
  private JLabel oprCodeLabel;
  private JTextField toDateField;
  private JTextField fromDateField;
  private JLabel fromDateLabel;
  private JTextField dbVerField;
  private JLabel dbVerLabel;
  private JTextField systemIdField;
  private JLabel systemIdLabel;
  private JPanel overviewPanel;
  private Column selectableCaptionColumn;
  private Column selectableIdColumn;
  private StorageDataSet selectableDataSet;
  private JdbTable selectableTable;
  private TableScrollPane selectableScrollPane;
  private JdbTable selectedTable;
  private TableScrollPane selectedScrollPane;
  private JButton deselectAllButton;
  private JButton deselectButton;
  private JButton selectButton;
  private JButton selectAllButton;
  private JPanel selectablePanel;
  private JPanel transferButtonPanel;
  private JPanel selectedPanel;
  private JPanel dataPanel;
  private JCheckBox txRequiredBox;
  private JButton refreshButton;
  private Column selectedCaptionColumn;
  private Column selectedIdColumn;
  private StorageDataSet selectedDataSet;
  private JTextField directoryField;
  private JLabel directoryLabel;
  private JTextArea remarksArea;
  private JScrollPane remarksScrollPane;
  private JPanel optionPanel;
  private JTabbedPane tabbedPane;
  private JButton importButton;
  private JToolBar toolBar;
  private JButton closeButton;
  private JPanel bottomPanel;

  /**
   * Stays true until the permission check succeeds in the open hook, so the opened handler
   * attaches the worker and checks access only while this flag is true.
   */
  private boolean firstOpen = true;
  /**
   * Written by checkAccess on the worker and read by the open hook; it starts false, so the frame
   * closes unless validate returns true.
   */
  private boolean accessAllowed = false;
  /**
   * Record set from the last successful Refresh, assigned in the refresh hook and loaded into the
   * selected list there.
   */
  private RecordSet loadedRecordSet = null;
  /**
   * Single worker shared by the access check, Refresh and Import; each of them replaces the worker
   * and hook on this instance before calling start().
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  private RefreshAction refreshAction = new RefreshAction();
  private ImportAction importAction = new ImportAction();
  private CloseAction closeAction = new CloseAction();

  /**
   * initComponents throws Exception, but anything it throws is only printed, so construction
   * always completes. pack() then resizes the frame to the preferred sizes of its children,
   * replacing the 600x400 bounds. The directory field starts with a default value so Refresh can
   * be used at once.
   */
  public SysDataImportFrame() {
    setBounds(0, 0, 600, 400);
    try {
      initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }
    pack();
    this.directoryField.setText("dataguard");
  }

  /**
   * Validates the SYS_DATA_IMPORT function code with a null first argument and Global.UNKNOWN_ID,
   * and stores the boolean result for the open hook; paMask is a fresh holder passed in as the
   * out-parameter.
   */
  private void checkAccess() throws Exception {
    final VariantHolder paMask = new VariantHolder();
    this.accessAllowed = SysUserPaHelper.validate((String)null, "SYS_DATA_IMPORT", Global.UNKNOWN_ID, paMask);
  }

  /**
   * The select pair is enabled only when the selectable list has rows, and the deselect pair only
   * when the selected list has rows. The transfer listeners, the open hook and the refresh hook
   * call this after changing either data set.
   */
  private void updateButtonStates() {
    this.selectButton.setEnabled(!this.selectableDataSet.isEmpty());
    this.selectAllButton.setEnabled(this.selectButton.isEnabled());
    this.deselectButton.setEnabled(!this.selectedDataSet.isEmpty());
    this.deselectAllButton.setEnabled(this.deselectButton.isEnabled());
  }

  private void initComponents() throws Exception {
    // Both data sets use the same column models, DATA.DATA_ID and DATA.CAPTION, so the transfer
    // listeners can copyTo a row from one to the other.
    selectedDataSet = new StorageDataSet();
    selectedIdColumn = new Column();
    selectedIdColumn.setModel("DATA.DATA_ID");
    selectedCaptionColumn = new Column();
    selectedCaptionColumn.setModel("DATA.CAPTION");
    selectedDataSet.setColumns(new Column[] {selectedIdColumn, selectedCaptionColumn});
    selectedDataSet.open();
    selectableDataSet = new StorageDataSet();
    selectableIdColumn = new Column();
    selectableIdColumn.setModel("DATA.DATA_ID");
    selectableCaptionColumn = new Column();
    selectableCaptionColumn.setModel("DATA.CAPTION");
    selectableDataSet.setColumns(new Column[] {selectableIdColumn, selectableCaptionColumn});
    this.setTitle(DataModel.getDefault().getCaption("IMPORT"));
    this.getContentPane().setLayout(new GridBagLayout());
    
    this.setResizable(true);
    this.setMaximizable(true);
    this.setIconifiable(true);
    this.setClosable(true);
    // Closing is handled in ThisInternalFrameListener.internalFrameClosing, which interrupts the
    // worker before it disposes the frame, rather than through a default dispose.
    this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    this.addInternalFrameListener(new ThisInternalFrameListener());
  
    toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    this.getContentPane().add(
        toolBar,
        new GridBagConstraints(
          0, 0, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(0, 0, 0, 0), 0, 0));
    closeButton = new JButton();
    closeButton.setAction(closeAction);
    // setAction copies the action's name into the button text, so clearing it afterwards leaves
    // toolbar buttons with only the icon, and the SHORT_DESCRIPTION set by each action supplies
    // the tooltip.
    closeButton.setText("");
    toolBar.add(closeButton);
    toolBar.addSeparator();
    refreshButton = new JButton();
    refreshButton.setAction(refreshAction);
    refreshButton.setText("");
    toolBar.add(refreshButton);
    toolBar.addSeparator();
    importButton = new JButton();
    importButton.setAction(importAction);
    importButton.setText("");
    toolBar.add(importButton);
    
    optionPanel = new JPanel();
    GridBagLayout optionPanelGbl = new GridBagLayout();
    optionPanel.setLayout(optionPanelGbl);
    optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    this.getContentPane().add(
        optionPanel,
        new GridBagConstraints(
          0, 1, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(0, 0, 0, 0), 0, 0));
    directoryLabel = new JLabel();
    directoryLabel.setText(DataModel.getDefault().getLabel("DIRECTORY"));
    optionPanel.add(
        directoryLabel,
        new GridBagConstraints(
          1, 0, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST, GridBagConstraints.NONE,
          new Insets(0, 0, 0, 0), 0, 0));
    directoryField = new JTextField();
    optionPanel.add(
        directoryField,
        new GridBagConstraints(
          2, 0, 1, 1, 1.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(0, 0, 0, 0), 0, 0));
    txRequiredBox = new JCheckBox();
    txRequiredBox.setText(DataModel.getDefault().getCaption("TX_REQUIRED"));
    optionPanel.add(
        txRequiredBox,
        new GridBagConstraints(
          4, 0, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.NONE,
          new Insets(0, 0, 0, 0), 0, 0));
    haltOnErrorBox = new JCheckBox();
    haltOnErrorBox.setText(DataModel.getDefault().getCaption("HALT_ON_ERROR"));
    optionPanel.add(
        haltOnErrorBox,
        new GridBagConstraints(
          6, 0, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.NONE,
          new Insets(0, 0, 0, 0), 0, 0));
    // Columns 0, 3, 5 and 7 are fixed 5-pixel gutters around the label (1), directory field (2),
    // transaction box (4) and halt box (6); row 1 adds a 5-pixel bottom margin under the single
    // content row.
    optionPanelGbl.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 5};
    optionPanelGbl.rowHeights = new int[] {0, 5};
  
    tabbedPane = new JTabbedPane();
    this.getContentPane().add(
        tabbedPane,
        new GridBagConstraints(
          0, 2, 1, 1, 1.0, 1.0,
          GridBagConstraints.CENTER, GridBagConstraints.BOTH,
          new Insets(0, 0, 0, 0), 0, 0));
    dataPanel = new JPanel();
    dataPanel.setLayout(new GridBagLayout());
    tabbedPane.addTab(DataModel.getDefault().getCaption("DATA"), null, dataPanel, null);
    // On the Data tab the selected list sits in grid column 0 (left), the transfer buttons in
    // column 1 and the selectable list in column 2, so "<" moves a row leftward into the selected
    // list and ">" moves it back.
    selectedPanel = new JPanel();
    selectedPanel.setLayout(new BorderLayout());
    selectedPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SELECTED_LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    dataPanel.add(
        selectedPanel,
        new GridBagConstraints(
          0, 0, 1, 1, 1.0, 1.0,
          GridBagConstraints.CENTER, GridBagConstraints.BOTH,
          new Insets(0, 0, 0, 0), 0, 0));
    selectedScrollPane = new TableScrollPane();
    selectedPanel.add(selectedScrollPane, BorderLayout.CENTER);
    selectedTable = new JdbTable();
    selectedTable.setEditable(false);
    selectedTable.setDataSet(this.selectedDataSet);
    selectedScrollPane.setViewportView(selectedTable);
    // Preferred size is a multiple of the table's row height, 12 rows wide by 20 rows high; for
    // example a row height of 16 gives 192 by 320 pixels.
    selectedScrollPane.setPreferredSize(new Dimension(selectedTable.getRowHeight() * 12, selectedTable.getRowHeight() * 20));
    transferButtonPanel = new JPanel();
    GridBagLayout transferButtonPanelGbl = new GridBagLayout();
    transferButtonPanel.setLayout(transferButtonPanelGbl);
    dataPanel.add(
        transferButtonPanel,
        new GridBagConstraints(
          1, 0, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.BOTH,
          new Insets(0, 0, 0, 0), 0, 0));
    selectButton = new JButton();
    selectButton.addActionListener(new SelectButtonActionListener());
    selectButton.setText("<");
    transferButtonPanel.add(
        selectButton,
        new GridBagConstraints(
          1, 0, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(0, 0, 0, 0), 0, 0));
    selectAllButton = new JButton();
    selectAllButton.addActionListener(new SelectAllButtonActionListener());
    selectAllButton.setText("<<");
    transferButtonPanel.add(
        selectAllButton,
        new GridBagConstraints(
          1, 2, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(0, 0, 0, 0), 0, 0));
    deselectButton = new JButton();
    deselectButton.addActionListener(new DeselectButtonActionListener());
    deselectButton.setText(">");
    transferButtonPanel.add(
        deselectButton,
        new GridBagConstraints(
          1, 4, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(0, 0, 0, 0), 0, 0));
    deselectAllButton = new JButton();
    deselectAllButton.addActionListener(new DeselectAllButtonActionListener());
    deselectAllButton.setText(">>");
    transferButtonPanel.add(
        deselectAllButton,
        new GridBagConstraints(
          1, 6, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(0, 0, 0, 0), 0, 0));
    transferButtonPanelGbl.columnWidths = new int[] {5, 0, 5};
    // Buttons occupy rows 0, 2, 4 and 6; rows 1, 3 and 5 are 5-pixel gaps, and columns 0 and 2 are
    // 5-pixel side gutters.
    transferButtonPanelGbl.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0};
    selectablePanel = new JPanel();
    selectablePanel.setLayout(new BorderLayout());
    selectablePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SELECTABLE_LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    dataPanel.add(
        selectablePanel,
        new GridBagConstraints(
          2, 0, 1, 1, 1.0, 1.0,
          GridBagConstraints.CENTER, GridBagConstraints.BOTH,
          new Insets(0, 0, 0, 0), 0, 0));
    selectableScrollPane = new TableScrollPane();
    selectablePanel.add(selectableScrollPane);
    selectableTable = new JdbTable();
    selectableTable.setEditable(false);
    selectableTable.setDataSet(this.selectableDataSet);
    selectableScrollPane.setViewportView(selectableTable);
    selectableScrollPane.setPreferredSize(new Dimension(selectableTable.getRowHeight() * 12, selectableTable.getRowHeight() * 20));
  
    // Overview tab: read-only label/field pairs in two columns, filled from the archive map by the
    // refresh hook.
    overviewPanel = new JPanel();
    GridBagLayout overviewPanelGbl = new GridBagLayout();
    overviewPanel.setLayout(overviewPanelGbl);
    tabbedPane.addTab(DataModel.getDefault().getCaption("OVERVIEW"), null, overviewPanel, null);
    systemIdLabel = new JLabel();
    systemIdLabel.setText(DataModel.getDefault().getLabel("DATA_ARCH.SYSTEM_ID"));
    overviewPanel.add(
        systemIdLabel,
        new GridBagConstraints(
          1, 1, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST, GridBagConstraints.NONE,
          new Insets(0, 0, 0, 0), 0, 0));
    systemIdField = new JTextField();
    systemIdField.setEditable(false);
    overviewPanel.add(
        systemIdField,
        new GridBagConstraints(
          2, 1, 1, 1, 1.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(0, 0, 0, 0), 0, 0));
    dbVerLabel = new JLabel();
    dbVerLabel.setText(DataModel.getDefault().getLabel("DATA_ARCH.DB_VER"));
    overviewPanel.add(
        dbVerLabel,
        new GridBagConstraints(
          4, 1, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST, GridBagConstraints.NONE,
          new Insets(0, 0, 0, 0), 0, 0));
    dbVerField = new JTextField();
    dbVerField.setEditable(false);
    overviewPanel.add(
        dbVerField,
        new GridBagConstraints(
          5, 1, 1, 1, 1.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(0, 0, 0, 0), 0, 0));
    fromDateLabel = new JLabel();
    fromDateLabel.setText(DataModel.getDefault().getLabel("DATA_ARCH.FROM_DATE"));
    overviewPanel.add(
        fromDateLabel,
        new GridBagConstraints(
          1, 3, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST, GridBagConstraints.NONE,
          new Insets(0, 0, 0, 0), 0, 0));
    fromDateField = new JTextField();
    fromDateField.setEditable(false);
    overviewPanel.add(
        fromDateField,
        new GridBagConstraints(
          2, 3, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(0, 0, 0, 0), 0, 0));
    toDateLabel = new JLabel();
    toDateLabel.setText(DataModel.getDefault().getLabel("DATA_ARCH.TO_DATE"));
    overviewPanel.add(
        toDateLabel,
        new GridBagConstraints(
          4, 3, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST, GridBagConstraints.NONE,
          new Insets(0, 0, 0, 0), 0, 0));
    toDateField = new JTextField();
    toDateField.setEditable(false);
    overviewPanel.add(
        toDateField,
        new GridBagConstraints(
          5, 3, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(0, 0, 0, 0), 0, 0));
    oprCodeLabel = new JLabel();
    oprCodeLabel.setText(DataModel.getDefault().getLabel("OPR.OPR_CODE"));
    overviewPanel.add(
        oprCodeLabel,
        new GridBagConstraints(
          1, 5, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST, GridBagConstraints.NONE,
          new Insets(0, 0, 0, 0), 0, 0));
    oprCodeField = new JTextField();
    oprCodeField.setEditable(false);
    overviewPanel.add(
        oprCodeField,
        new GridBagConstraints(
          2, 5, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(0, 0, 0, 0), 0, 0));
    oprNameLabel = new JLabel();
    oprNameLabel.setText(DataModel.getDefault().getLabel("OPR.OPR_NAME"));
    overviewPanel.add(
        oprNameLabel,
        new GridBagConstraints(
          4, 5, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST, GridBagConstraints.NONE,
          new Insets(0, 0, 0, 0), 0, 0));
    oprNameField = new JTextField();
    oprNameField.setEditable(false);
    overviewPanel.add(
        oprNameField,
        new GridBagConstraints(
          5, 5, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(0, 0, 0, 0), 0, 0));
    opTimeLabel = new JLabel();
    opTimeLabel.setText(DataModel.getDefault().getLabel("DATA_ARCH.OP_TIME"));
    overviewPanel.add(
        opTimeLabel,
        new GridBagConstraints(
          1, 7, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST, GridBagConstraints.NONE,
          new Insets(0, 0, 0, 0), 0, 0));
    opTimeField = new JTextField();
    opTimeField.setEditable(false);
    overviewPanel.add(
        opTimeField,
        new GridBagConstraints(
          2, 7, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(0, 0, 0, 0), 0, 0));
    overviewSpacerPanel = new JPanel();
    overviewSpacerPanel.setLayout(new BorderLayout());
    // The spacer is the only cell with a vertical weight (1.0), so it absorbs the extra height and
    // keeps the field rows at the top of the tab.
    overviewPanel.add(
        overviewSpacerPanel,
        new GridBagConstraints(
          1, 8, 1, 1, 0.0, 1.0,
          GridBagConstraints.CENTER, GridBagConstraints.NONE,
          new Insets(0, 0, 0, 0), 0, 0));
    overviewPanelGbl.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    // Even rows 0 to 8 are 5-pixel gaps and odd rows 1 to 7 hold the four field rows; columns 0, 3
    // and 6 are gutters around the two label/field pairs.
    overviewPanelGbl.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5};
  
    remarksScrollPane = new JScrollPane();
    // Read-only text area that the refresh hook fills from the archive map's "ARCHIEVE" entry.
    tabbedPane.addTab(DataModel.getDefault().getCaption("REMARKS"), null, remarksScrollPane, null);
    remarksArea = new JTextArea();
    remarksArea.setEditable(false);
    remarksScrollPane.setViewportView(remarksArea);
  
    // Empty container passed to wireWorker.attachDesktop in the opened handler.
    bottomPanel = new JPanel();
    this.getContentPane().add(
        bottomPanel,
        new GridBagConstraints(
          0, 3, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(0, 0, 0, 0), 0, 0));
    bottomPanel.setLayout(new BorderLayout());
  }

  private class ThisInternalFrameListener extends InternalFrameAdapter {
    public ThisInternalFrameListener() {
    }
    /**
     * Attaches the worker to this frame (title, the value 3, bottomPanel and the toolbar, option
     * panel and tab pane), then runs checkAccess as the worker job. The hook either closes the
     * frame, if access was denied, or clears firstOpen and sets the button states.
     */
    public void internalFrameOpened(InternalFrameEvent e) {
      if (!firstOpen) return;
      wireWorker.attachDesktop(
          getTitle(),
          3,
          bottomPanel,
          new Object[] {
            toolBar,
            optionPanel,
            tabbedPane,
          });
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          checkAccess();
          return null;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // The hook removes itself first, so a later start() that sets no hook of its own will
          // not run this access logic again.
          wireWorker.setHook(null);
          if (!accessAllowed) {
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
            return;
          }
          firstOpen = false;
          updateButtonStates();
        }
      });
      wireWorker.start();
    }
    /**
     * Interrupting first stops any pending refresh or import job before the frame is disposed.
     */
    public void internalFrameClosing(InternalFrameEvent e) {
      wireWorker.interrupt();
      dispose();
    }
    /**
     * If the frame's top-level ancestor, found through the toolbar, is a Window, that window is
     * disposed too.
     */
    public void internalFrameClosed(InternalFrameEvent e) {
        Container topLevelAncestor = toolBar.getTopLevelAncestor();
        if (topLevelAncestor instanceof Window) {
            ((Window)topLevelAncestor).dispose();
        }
    }
  }

  /**
   * Moves the current row of the selectable list into the selected list: it opens a new row in the
   * target, copies the source row's values into it, and posts it before deleting the source.
   * Posting first makes sure the copy is stored before its only source row is removed.
   */
  private class SelectButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // An empty data set has no current row to copy, so the click does nothing.
      if (selectableDataSet.isEmpty()) return;
      selectedDataSet.insertRow(false);
      selectableDataSet.copyTo(selectedDataSet);
      selectedDataSet.post();
      selectableDataSet.deleteRow();
      updateButtonStates();
    }
  }

  /**
   * Starts at the first row and repeats the single-row move until the source is empty. The loop
   * relies on deleteRow to remove the current row and make another row current, so three
   * selectable rows take three passes.
   */
  private class SelectAllButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      selectableDataSet.first();
      while (!selectableDataSet.isEmpty()) {
        selectedDataSet.insertRow(false);
        selectableDataSet.copyTo(selectedDataSet);
        selectedDataSet.post();
        selectableDataSet.deleteRow();
      }
      updateButtonStates();
    }
  }

  /**
   * Mirror of the select listener: moves the current selected row back into the selectable list
   * with the same insert, copy, post and delete order.
   */
  private class DeselectButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      if (selectedDataSet.isEmpty()) return;
      selectableDataSet.insertRow(false);
      selectedDataSet.copyTo(selectableDataSet);
      selectableDataSet.post();
      selectedDataSet.deleteRow();
      updateButtonStates();
    }
  }

  /**
   * Empties the selected list into the selectable list one row at a time, the same way the
   * select-all listener works in the other direction.
   */
  private class DeselectAllButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      selectedDataSet.first();
      while (!selectedDataSet.isEmpty()) {
        selectableDataSet.insertRow(false);
        selectedDataSet.copyTo(selectableDataSet);
        selectableDataSet.post();
        selectedDataSet.deleteRow();
      }
      updateButtonStates();
    }
  }

  /**
   * The icon is loaded only outside design time, so a visual builder can create the action without
   * the image resource on its class path.
   */
  private class RefreshAction extends AbstractAction {
    public RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(
            Action.SMALL_ICON,
            new ImageIcon(this.getClass().getClassLoader() .getResource(
              "com/jalratro/workbench/resources/buttons/refresh.png")));
      }
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
    }
    public void actionPerformed(ActionEvent e) {
      // The trimmed text is written back, so the server receives the trimmed path and a field with
      // only spaces counts as empty; for example "  dataguard " becomes "dataguard".
      directoryField.setText(directoryField.getText().trim());
      if (directoryField.getText().length() == 0) {
        JOptionPane.showMessageDialog(
            SysDataImportFrame.this,
            MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
              new Object[] {DataModel.getDefault().getCaption("DIRECTORY")}),
            getTitle(),
            JOptionPane.ERROR_MESSAGE);
        directoryField.requestFocusInWindow();
        return;
      }
      // Creates a SysDataGuard stub over the default consumer's session and passes three holders
      // as out-parameters, preset with an empty HashMap and a TransientRecordSet. A false return
      // becomes an exception carrying the server's message; success returns the archive map and
      // record set in a two-element array.
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
              SysDataGuard dataGuard =
                (SysDataGuard)new RMIProxy(Consumer.getDefaultConsumer()
                .getSession()).newStub(SysDataGuard.class);
              VariantHolder archive = new VariantHolder();
              archive.value = new HashMap();
              VariantHolder recordSet = new VariantHolder();
              recordSet.value = new TransientRecordSet();
              VariantHolder errorMsg = new VariantHolder();
              if (!dataGuard.getArchive(
                directoryField.getText(), archive, recordSet, errorMsg)) {
          throw new Exception((String)errorMsg.value);
        }
        return new Object[] {archive.value, recordSet.value};
      }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        // Unpacks the result in the order the worker built it: index 0 is the archive map and
        // index 1 the record set. Missing string entries are set as they are, while a null date is
        // shown as an empty string instead of being formatted.
        public void hook(Object result) {
          wireWorker.setHook(null);
          HashMap archive = (HashMap)((Object[])result)[0];
              systemIdField.setText((String)archive.get("SYSTEM_ID"));
              dbVerField.setText((String)archive.get("DB_VER"));
              // FROM_DATE and TO_DATE use the date pattern; OP_TIME below uses the timestamp
              // pattern so the time of day is shown as well.
              SimpleDateFormat sdf = new SimpleDateFormat(Pattern.DATE);
              Date fromDate = (Date)archive.get("FROM_DATE");
              fromDateField.setText(fromDate == null ? "" : sdf.format(fromDate));
              Date toDate = (Date)archive.get("TO_DATE");
              toDateField.setText(toDate == null ? "" : sdf.format(toDate));
              oprCodeField.setText((String)archive.get("OPR_CODE"));
              oprNameField.setText((String)archive.get("OPR_NAME"));
              SimpleDateFormat tsf = new SimpleDateFormat(Pattern.TIMESTAMP);
              Date opTime = (Date)archive.get("OP_TIME");
              opTimeField.setText(opTime == null ? "" : tsf.format(opTime));
              remarksArea.setText((String)archive.get("ARCHIEVE"));
              loadedRecordSet = (RecordSet)((Object[])result)[1];
              // Both lists are cleared before the new record set is loaded, so after a refresh
              // every archive item starts in the selected list and the selectable list is empty.
              selectedDataSet.empty();
              selectableDataSet.empty();
              DataSetHelper.loadFromRecordSet(selectedDataSet, loadedRecordSet);
              updateButtonStates();
        }
      });
      wireWorker.start();
    }
  }

  /**
   * Fires the closing event instead of disposing directly, so the toolbar button takes the same
   * path as the frame's close box, including the worker interrupt.
   */
  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(
            Action.SMALL_ICON,
            new ImageIcon(this.getClass().getClassLoader().getResource(
              "com/jalratro/workbench/resources/buttons/close.png")));
      }
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
    }
    public void actionPerformed(ActionEvent e) {
      fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  private class ImportAction extends AbstractAction {
    ImportAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(
            Action.SMALL_ICON,
            new ImageIcon(this.getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/import.png")));
      }
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
    }

    /**
     * Checks the trimmed directory the same way Refresh does, then requires at least one selected
     * row; if there is none, it shows the error and switches to the Data tab.
     */
    public void actionPerformed(ActionEvent e) {
      directoryField.setText(directoryField.getText().trim());
      if (directoryField.getText().length() == 0) {
        JOptionPane.showMessageDialog(
            SysDataImportFrame.this,
            MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
              new Object[] {DataModel.getDefault().getCaption("DIRECTORY")}),
            getTitle(),
            JOptionPane.ERROR_MESSAGE);
        directoryField.requestFocusInWindow();
        return;
      }
      // Option flags go to the server as Boolean values under REQUIRED_TX and HALT_ON_ERROR, taken
      // from the check boxes when the action is clicked.
      final HashMap params =  new HashMap();
      params.put("REQUIRED_TX", Boolean.valueOf(txRequiredBox.isSelected()));
      params.put("HALT_ON_ERROR", Boolean.valueOf(haltOnErrorBox.isSelected()));
      if (selectedDataSet.getRowCount() == 0) {
        JOptionPane.showMessageDialog(
            SysDataImportFrame.this,
            MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
              new Object[] {DataModel.getDefault().getCaption("DATA")}),
            getTitle(),
            JOptionPane.ERROR_MESSAGE);
        tabbedPane.setSelectedComponent(dataPanel);
        return;
      }
      // Collects the DATA_ID of each selected row, in list order, before the worker starts, so the
      // job only uses this list and does not read the data set. The loop leaves the cursor past
      // the last row.
      final ArrayList ids = new ArrayList();
      selectedDataSet.first();
      while (selectedDataSet.inBounds()) {
        ids.add(selectedDataSet.getString("DATA_ID"));
        selectedDataSet.next();
      }
      // Calls importData with the directory, the option map and the ids as a String array; a false
      // return is turned into a RemoteException that carries the server's message.
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder errorMsg = new VariantHolder();
              if (!((SysDataGuard)new RMIProxy(Consumer.getDefaultConsumer()
                .getSession()).newStub(SysDataGuard.class)).importData(
              directoryField.getText(), params, (String[])ids .toArray(new String[0]),
              errorMsg)) {
            throw new RemoteException((String)errorMsg.value);
          }
          return null;
        }
      });
      // Shows the completion message and then clears the hook, so a later start() will not show it
      // again.
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          JOptionPane.showMessageDialog(
              SysDataImportFrame.this,
              DataModel.getDefault().getSentence("MSG_DONE"),
              getTitle(),
              JOptionPane.INFORMATION_MESSAGE);
          wireWorker.setHook(null);
        }
      });
      wireWorker.start();
    }
  }
}
