/*
 * Shows a modal dialog that lists the address rows of one unit in a local StorageDataSet, edits
 * them and sends the changes to the remote SysUnitAddress service. In select mode it instead lets
 * the user pick one row. Construction builds the columns and widgets. Opening the window starts
 * the wireWorker to load hot-key settings, and its hook binds shortcuts and then queues the first
 * refresh. The modified flag and the worker's idle state decide which actions run. The row whose
 * LINE_NUM is zero is special: it skips validation, is cleared rather than deleted, and is the row
 * the static edit entry point returns.
 */
package com.jalratro.workbench.document.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.intf.SysUnitAddress;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class SysUnitAddressDialog extends JDialog {
  /**
   * The actions are created by field initializers, which run before any constructor body, so
   * buildUi can attach them to buttons and bindShortcuts can key them later.
   */
  private SysUnitAddressDialog.CloseAction closeAction = new SysUnitAddressDialog.CloseAction();
  private SysUnitAddressDialog.RefreshAction refreshAction = new SysUnitAddressDialog.RefreshAction();
  private SysUnitAddressDialog.NewAction newAction = new SysUnitAddressDialog.NewAction();
  private SysUnitAddressDialog.SaveAction saveAction = new SysUnitAddressDialog.SaveAction();
  private SysUnitAddressDialog.CancelAction cancelAction = new SysUnitAddressDialog.CancelAction();
  private SysUnitAddressDialog.SelectAction selectAction = new SysUnitAddressDialog.SelectAction();
  private SysUnitAddressDialog.GiveUpAction giveUpAction = new SysUnitAddressDialog.GiveUpAction();
  private SysUnitAddressDialog.DeleteAction deleteAction = new SysUnitAddressDialog.DeleteAction();
  private StorageDataSet dataSet;
  private JToolBar toolBar;
  private JButton closeButton;
  private JButton refreshButton;
  private JButton newButton;
  private JButton saveButton;
  private JButton cancelButton;
  private JButton deleteButton;
  private JPanel centerPanel;
  private JPanel listPanel;
  private TableScrollPane tableScrollPane;
  private JdbTable dataTable;
  private JPanel contentPanel;
  private JPanel southPanel;
  private JLabel lineNumLabel;
  private JdbTextField lineNumField;
  private JLabel postcodeLabel;
  private JdbTextField postcodeField;
  private JLabel provinceLabel;
  private JdbTextField provinceField;
  private JLabel cityLabel;
  private JdbTextField cityField;
  private JLabel districtLabel;
  private JdbTextField districtField;
  private JLabel addressLabel;
  private JPanel addressPanel;
  private JdbTextField addressField;
  private JdbButton addressButton;
  private JLabel lmCodeLabel;
  private JPanel lmCodePanel;
  private JdbTextField lmCodeField;
  private JdbButton lmCodeButton;
  private JLabel lmNameLabel;
  private JdbTextField lmNameField;
  private JPanel spacerPanel;
  private JPanel buttonPanel;
  private JButton selectButton;
  private JButton giveUpButton;
  /**
   * Runs each remote call off the event thread, then calls the installed hook, corrector or
   * resumer. Every data action checks isIdle first, so only one request runs at a time.
   */
  private VisibleWireWorker wireWorker;
  /**
   * Holds the raw hot-key parameter that loadHotKeys reads in the worker. It stays null until
   * then, and bindShortcuts parses it afterwards.
   */
  private String hotKeys;
  /**
   * keyStrokes and actions share keys, the short action names from bindShortcuts; an entry is
   * added to both maps or to neither.
   */
  private HashMap<String, KeyStroke> keyStrokes;
  private HashMap<String, Action> actions;
  /**
   * allowNew and allowEdit are written by edit or select after construction but before the window
   * opens. So they take effect only in code that runs after opening: bindShortcuts and
   * updateActions.
   */
  private boolean allowNew;
  private boolean allowEdit;
  /**
   * True while the data set holds changes not yet saved; drives updateActions and the close
   * prompt.
   */
  private boolean modified;
  /**
   * Set only by the select and give-up buttons; select() reads it after the modal dialog returns.
   */
  private boolean selected;
  /**
   * Unit whose addresses are listed and flushed. It is passed unchanged to the remote list and
   * flush calls.
   */
  private BigDecimal unitId;

  /**
   * Every constructor sets the same defaults and ends in setup. Only the owner window passed to
   * the superclass differs.
   */
  public SysUnitAddressDialog() {
    this.wireWorker = new VisibleWireWorker();
    this.hotKeys = null;
    this.keyStrokes = new HashMap<String, KeyStroke>();
    this.actions = new HashMap<String, Action>();
    this.allowNew = true;
    this.allowEdit = false;
    this.modified = false;
    this.selected = false;
    this.unitId = null;
    this.setup(false);
  }

  public SysUnitAddressDialog(boolean selectMode) {
    this.wireWorker = new VisibleWireWorker();
    this.hotKeys = null;
    this.keyStrokes = new HashMap<String, KeyStroke>();
    this.actions = new HashMap<String, Action>();
    this.allowNew = true;
    this.allowEdit = false;
    this.modified = false;
    this.selected = false;
    this.unitId = null;
    this.setup(selectMode);
  }

  public SysUnitAddressDialog(Frame frame, boolean selectMode) {
    super(frame);
    this.wireWorker = new VisibleWireWorker();
    this.hotKeys = null;
    this.keyStrokes = new HashMap<String, KeyStroke>();
    this.actions = new HashMap<String, Action>();
    this.allowNew = true;
    this.allowEdit = false;
    this.modified = false;
    this.selected = false;
    this.unitId = null;
    this.setup(selectMode);
  }

  public SysUnitAddressDialog(Dialog dialog, boolean selectMode) {
    super(dialog);
    this.wireWorker = new VisibleWireWorker();
    this.hotKeys = null;
    this.keyStrokes = new HashMap<String, KeyStroke>();
    this.actions = new HashMap<String, Action>();
    this.allowNew = true;
    this.allowEdit = false;
    this.modified = false;
    this.selected = false;
    this.unitId = null;
    this.setup(selectMode);
  }

  /**
   * Builds the widgets, sizes the list and shows either the toolbar (editing) or the button column
   * (selecting). It also hooks the data set so that any change marks the dialog modified.
   */
  private void setup(boolean selectMode) {
    try {
      this.buildUi();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    // Sizes the list in row heights: with 16-pixel rows it asks for 400 by 96 pixels, about six
    // visible rows.
    this.tableScrollPane.setPreferredSize(new Dimension(this.dataTable.getRowHeight() * 25, this.dataTable.getRowHeight() * 6));
    this.toolBar.setVisible(!selectMode);
    this.buttonPanel.setVisible(selectMode);
    // Packing after the visibility switch sizes the dialog for only the panel group that is shown.
    this.pack();
    this.addWindowListener(new SysUnitAddressDialog.ThisWindowListener());
    // modifying sets the flag only on its first change, so updateActions is not repeated for every
    // keystroke. adding and updating run validateRow, whose exception stops the post of a bad row.
    this.dataSet.addEditListener(new EditAdapter() {
      public void modifying(DataSet ds) {
        if (!SysUnitAddressDialog.this.modified) {
          SysUnitAddressDialog.this.modified = true;
          SysUnitAddressDialog.this.updateActions();
        }

      }

      public void adding(DataSet ds, ReadWriteRow row) throws Exception {
        SysUnitAddressDialog.this.validateRow(row);
      }

      public void updating(DataSet ds, ReadWriteRow row, ReadRow readRow) throws Exception {
        SysUnitAddressDialog.this.validateRow(row);
      }
    });
    // Catches changes that do not pass through the edit listener. The refresh and save hooks clear
    // the flag again after their own changes.
    this.dataSet.addDataChangeListener(new DataChangeAdapter() {
      public void dataChanged(DataChangeEvent e) {
        if (!SysUnitAddressDialog.this.modified) {
          SysUnitAddressDialog.this.modified = true;
          SysUnitAddressDialog.this.updateActions();
        }

      }
    });
  }

  private void buildUi() throws DataSetException, Exception {
    // Each column takes its type and caption from the named data-model entry. The LM columns carry
    // the linked person, and the last two columns are hidden helpers.
    this.dataSet = new StorageDataSet();
    Column column1 = new Column();
    column1.setModel("SYS_UNIT_ADDR.LINE_NUM");
    Column column2 = new Column();
    column2.setModel("SYS_UNIT_ADDR.POSTCODE");
    Column column3 = new Column();
    column3.setModel("SYS_UNIT_ADDR.PROVINCE");
    Column column4 = new Column();
    column4.setModel("SYS_UNIT_ADDR.CITY");
    Column column5 = new Column();
    column5.setModel("SYS_UNIT_ADDR.DISTRICT");
    Column column6 = new Column();
    column6.setModel("SYS_UNIT_ADDR.ADDRESS");
    column6.addColumnCustomEditListener(new SysUnitAddressDialog.MainDataSetAddressColumnCustomEditListener());
    Column column7 = new Column();
    column7.setModel("SYS_UNIT_ADDR.LM_ID");
    Column column8 = new Column();
    column8.setModel("LM.LM_CODE");
    // The LM code column is edited in two ways: a custom editor that picks a person, and a change
    // listener that checks typed codes and fills LM_ID and LM_NAME.
    column8.addColumnCustomEditListener(new SysUnitAddressDialog.MainDataSetLmCodeColumnCustomEditListener());
    column8.setCustomEditable(true);
    column8.addColumnChangeListener(new SysUnitAddressDialog.MainDataSetLmCodeColumnChangeListener());
    Column column9 = new Column();
    column9.setModel("LM.LM_NAME");
    Column column10 = new Column();
    column10.setModel("SYS_UNIT.TEL_NUM");
    column10.setVisible(0);
    // Aggregated maximum line number, used to number new rows
    Column column11 = new Column();
    column11.setModel("SYS_UNIT_ADDR.LINE_NUM");
    column11.setColumnName("MAX_LINE_NUM");
    column11.setCalcType(2);
    // validateRow reads this maximum to give new rows the next line number.
    column11.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    column11.setVisible(0);
    this.dataSet.setColumns(new Column[]{column1, column2, column3, column4, column5, column6, column7, column8, column9, column10, column11});
    // This caption is the edit-mode title; select() overwrites it after construction.
    this.setTitle(DataModel.getDefault().getCaption("SYS_UNIT_ADDR"));
    // Being modal, setVisible(true) in edit and select blocks until the dialog is disposed, so
    // they read the data set only after the user is done.
    this.setModal(true);
    this.getContentPane().setLayout(new BorderLayout(0, 0));
    this.toolBar = new JToolBar();
    this.getContentPane().add(this.toolBar, "North");
    this.closeButton = new JButton();
    this.closeButton.setAction(this.closeAction);
    // Clearing the text after setAction leaves each toolbar button icon-only; the action's tooltip
    // text stays.
    this.closeButton.setText("");
    this.toolBar.add(this.closeButton);
    this.toolBar.addSeparator();
    this.refreshButton = new JButton();
    this.refreshButton.setAction(this.refreshAction);
    this.refreshButton.setText("");
    this.toolBar.add(this.refreshButton);
    this.toolBar.addSeparator();
    this.newButton = new JButton();
    this.newButton.setAction(this.newAction);
    this.newButton.setText("");
    this.toolBar.add(this.newButton);
    this.saveButton = new JButton();
    this.saveButton.setAction(this.saveAction);
    this.saveButton.setText("");
    this.toolBar.add(this.saveButton);
    this.cancelButton = new JButton();
    this.cancelButton.setAction(this.cancelAction);
    this.cancelButton.setText("");
    this.toolBar.add(this.cancelButton);
    this.toolBar.addSeparator();
    this.deleteButton = new JButton();
    this.deleteButton.setAction(this.deleteAction);
    this.deleteButton.setText("");
    this.toolBar.add(this.deleteButton);
    this.centerPanel = new JPanel();
    this.centerPanel.setLayout(new BorderLayout(0, 0));
    this.getContentPane().add(this.centerPanel, "Center");
    this.listPanel = new JPanel();
    this.listPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    this.centerPanel.add(this.listPanel, "Center");
    this.listPanel.setLayout(new BorderLayout(0, 0));
    this.tableScrollPane = new TableScrollPane();
    this.listPanel.add(this.tableScrollPane);
    this.dataTable = new JdbTable();
    this.dataTable.setDataSet(this.dataSet);
    // The grid is read-only; the current row is edited through the bound fields below it.
    this.dataTable.setEditable(false);
    this.tableScrollPane.setViewportView(this.dataTable);
    this.contentPanel = new JPanel();
    this.contentPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("CONTENT"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    this.centerPanel.add(this.contentPanel, "South");
    GridBagLayout contentLayout = new GridBagLayout();
    // Columns 0, 3 and 6 are 5-pixel margins, and the field columns 2 and 5 share extra width. Odd
    // rows are 5-pixel gaps between the field rows.
    contentLayout.columnWeights = new double[]{0.0D, 0.0D, 1.0D, 0.0D, 0.0D, 1.0D, 0.0D};
    contentLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5};
    contentLayout.rowHeights = new int[]{0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
    this.contentPanel.setLayout(contentLayout);
    this.lineNumLabel = new JLabel();
    this.lineNumLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_ADDR.LINE_NUM"));
    this.contentPanel.add(this.lineNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.lineNumField = new JdbTextField();
    // Line numbers are assigned by validateRow, never typed.
    this.lineNumField.setEditable(false);
    this.lineNumField.setDataSet(this.dataSet);
    this.lineNumField.setColumnName("LINE_NUM");
    this.contentPanel.add(this.lineNumField, new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.postcodeLabel = new JLabel();
    this.postcodeLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_ADDR.POSTCODE"));
    this.contentPanel.add(this.postcodeLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.postcodeField = new JdbTextField();
    this.postcodeField.setDataSet(this.dataSet);
    this.postcodeField.setColumnName("POSTCODE");
    this.postcodeField.setColumns(15);
    this.contentPanel.add(this.postcodeField, new GridBagConstraints(2, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.provinceLabel = new JLabel();
    this.provinceLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_ADDR.PROVINCE"));
    this.contentPanel.add(this.provinceLabel, new GridBagConstraints(4, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.provinceField = new JdbTextField();
    this.provinceField.setDataSet(this.dataSet);
    this.provinceField.setColumnName("PROVINCE");
    this.provinceField.setColumns(15);
    this.contentPanel.add(this.provinceField, new GridBagConstraints(5, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.cityLabel = new JLabel();
    this.cityLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_ADDR.CITY"));
    this.contentPanel.add(this.cityLabel, new GridBagConstraints(1, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.cityField = new JdbTextField();
    this.cityField.setDataSet(this.dataSet);
    this.cityField.setColumnName("CITY");
    this.contentPanel.add(this.cityField, new GridBagConstraints(2, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.districtLabel = new JLabel();
    this.districtLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_ADDR.DISTRICT"));
    this.contentPanel.add(this.districtLabel, new GridBagConstraints(4, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.districtField = new JdbTextField();
    this.districtField.setDataSet(this.dataSet);
    this.districtField.setColumnName("DISTRICT");
    this.contentPanel.add(this.districtField, new GridBagConstraints(5, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.addressLabel = new JLabel();
    this.addressLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_ADDR.ADDRESS"));
    this.contentPanel.add(this.addressLabel, new GridBagConstraints(1, 6, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.addressPanel = new JPanel();
    // Spans grid columns 2 to 5, so the address field and its button run the full width of both
    // field pairs.
    this.contentPanel.add(this.addressPanel, new GridBagConstraints(2, 6, 4, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.addressPanel.setLayout(new BorderLayout(0, 0));
    this.addressField = new JdbTextField();
    this.addressField.setDataSet(this.dataSet);
    this.addressField.setColumnName("ADDRESS");
    this.addressPanel.add(this.addressField, "Center");
    this.addressButton = new JdbButton();
    this.addressButton.setDataSet(this.dataSet);
    this.addressButton.setColumnName("ADDRESS");
    this.addressButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    this.addressButton.setMargin(new Insets(0, 0, 0, 0));
    this.addressPanel.add(this.addressButton, "East");
    this.lmCodeLabel = new JLabel();
    this.lmCodeLabel.setText(DataModel.getDefault().getLabel("LM.LM_CODE"));
    this.contentPanel.add(this.lmCodeLabel, new GridBagConstraints(1, 8, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.lmCodePanel = new JPanel();
    this.contentPanel.add(this.lmCodePanel, new GridBagConstraints(2, 8, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.lmCodePanel.setLayout(new BorderLayout(0, 0));
    this.lmCodeField = new JdbTextField();
    this.lmCodeField.setDataSet(this.dataSet);
    this.lmCodeField.setColumnName("LM_CODE");
    this.lmCodePanel.add(this.lmCodeField, "Center");
    this.lmCodeButton = new JdbButton();
    this.lmCodeButton.setDataSet(this.dataSet);
    this.lmCodeButton.setColumnName("LM_CODE");
    this.lmCodeButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    this.lmCodeButton.setMargin(new Insets(0, 0, 0, 0));
    this.lmCodePanel.add(this.lmCodeButton, "East");
    this.lmNameLabel = new JLabel();
    this.lmNameLabel.setText(DataModel.getDefault().getLabel("LM.LM_NAME"));
    this.contentPanel.add(this.lmNameLabel, new GridBagConstraints(4, 8, 1, 1, 0.0D, 0.0D, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.lmNameField = new JdbTextField();
    // Filled by the LM code change listener from the person lookup.
    this.lmNameField.setEditable(false);
    this.lmNameField.setDataSet(this.dataSet);
    this.lmNameField.setColumnName("LM_NAME");
    this.contentPanel.add(this.lmNameField, new GridBagConstraints(5, 8, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.spacerPanel = new JPanel();
    // Its vertical weight of 1 takes any extra height, keeping the field rows packed at the top.
    this.contentPanel.add(this.spacerPanel, new GridBagConstraints(1, 9, 5, 1, 0.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    this.spacerPanel.setLayout(new BorderLayout(0, 0));
    this.buttonPanel = new JPanel();
    // Shown only in select mode, where setup hides the toolbar instead.
    this.getContentPane().add(this.buttonPanel, "East");
    GridBagLayout buttonLayout = new GridBagLayout();
    buttonLayout.columnWidths = new int[]{5, 0, 5};
    buttonLayout.rowHeights = new int[]{5, 0, 5, 0, 5};
    // Only the last gap row has weight, so the Select and Cancel buttons stay at the top of the
    // column.
    buttonLayout.rowWeights = new double[]{0.0D, 0.0D, 0.0D, 0.0D, 1.0D};
    this.buttonPanel.setLayout(buttonLayout);
    this.selectButton = new JButton();
    this.selectButton.setAction(this.selectAction);
    this.buttonPanel.add(this.selectButton, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.giveUpButton = new JButton();
    this.giveUpButton.setAction(this.giveUpAction);
    this.buttonPanel.add(this.giveUpButton, new GridBagConstraints(1, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // Left empty here; the worker's attachDesktop is given this panel when the window opens.
    this.southPanel = new JPanel();
    this.getContentPane().add(this.southPanel, "South");
    this.southPanel.setLayout(new BorderLayout(0, 0));
  }

  /**
   * Runs inside the worker off the event thread and only stores the parameter in a field. The null
   * it returns becomes the hook's result, which bindShortcuts ignores.
   */
  private Object loadHotKeys() {
    this.hotKeys = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
    return null;
  }

  /**
   * Called once by the opening hook, after loadHotKeys. It binds the five toolbar actions to keys,
   * locks fields by allowNew and allowEdit, and then starts the first refresh.
   */
  private void bindShortcuts(Object result) {
    // Parse "NAME=KEY;NAME=KEY" entries of the hot key parameter
    HashMap hotKeyMap = new HashMap();
    if (this.hotKeys != null) {
      String[] entries = this.hotKeys.split(";");
      int count = entries.length;

      for(int i = 0; i < count; ++i) {
        String hotKey = entries[i];
        // Keeps only non-empty entries that contain the separator before their last character. For
        // "RF=CTRL+F5;NW=;;SV" only RF is kept. A repeated name keeps its last value, since put
        // overwrites.
        if (hotKey.length() != 0 && hotKey.indexOf(61) >= 0 && hotKey.indexOf(61) != hotKey.length() - 1) {
          int p = hotKey.indexOf(61);
          hotKeyMap.put(hotKey.substring(0, p), hotKey.substring(p + 1));
        }
      }
    }

    // These three arrays are parallel: index i pairs a parameter name, its default key and its
    // action.
    String[] hotKeyNames = new String[]{"RF", "NW", "SV", "CA", "DL"};
    String[] defaultHotKeys = new String[]{"CTRL+R", "CTRL+N", "CTRL+S", "CTRL+Z", "CTRL+D"};
    Action[] hotKeyActions = new Action[]{this.refreshAction, this.newAction, this.saveAction, this.cancelAction, this.deleteAction};

    for(int i = 0; i < hotKeyNames.length; ++i) {
      String hotKey = hotKeyNames[i];
      String keyText = (String)hotKeyMap.get(hotKey);
      KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(keyText);
      // Say RF is absent: keyText is null, so CTRL+R is used. Say the parameter gives "RF=junk"
      // and it cannot be parsed: the action gets no key at all.
      if (keyStroke == null) {
        // An invalid configured key disables the shortcut; a missing one falls back to the default
        if (keyText != null) {
          continue;
        }

        keyText = defaultHotKeys[i];
        keyStroke = KeyStrokeHelper.buildKeyStroke(keyText);
      }

      this.keyStrokes.put(hotKey, keyStroke);
      this.actions.put(hotKey, hotKeyActions[i]);
      // Adds the key to the tooltip, so "Save" becomes "Save CTRL+S". The key text is shown as
      // configured, not as Swing would format it.
      hotKeyActions[i].putValue("ShortDescription", hotKeyActions[i].getValue("ShortDescription") + " " + keyText);
    }

    // Bindings go on the content pane and on the table. The table's own ancestor map is searched
    // before the content pane's, so a key the table already uses still reaches these actions while
    // the table has focus.
    InputMap inputMap = ((JComponent)this.getContentPane()).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap actionMap = ((JComponent)this.getContentPane()).getActionMap();
    Iterator keyIterator = this.actions.keySet().iterator();

    String key;
    while(keyIterator.hasNext()) {
      key = (String)keyIterator.next();
      inputMap.put(this.keyStrokes.get(key), key);
      actionMap.put(key, this.actions.get(key));
    }

    inputMap = this.dataTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    actionMap = this.dataTable.getActionMap();
    keyIterator = this.actions.keySet().iterator();

    while(keyIterator.hasNext()) {
      key = (String)keyIterator.next();
      inputMap.put(this.keyStrokes.get(key), key);
      actionMap.put(key, this.actions.get(key));
    }

    // Either flag false locks the five address fields. Only allowNew false also locks the address
    // picker and the LM code. So allowNew true with allowEdit false still lets the user pick an
    // address and a person.
    if (!this.allowNew || !this.allowEdit) {
      JdbTextField[] fields = new JdbTextField[]{this.postcodeField, this.provinceField, this.cityField, this.districtField, this.addressField};
      JdbTextField[] fieldArray = fields;
      int count = fields.length;

      for(int j = 0; j < count; ++j) {
        JdbTextField field = fieldArray[j];
        field.setEditable(false);
      }

      if (!this.allowNew) {
        this.addressButton.setEnabled(false);
        this.lmCodeField.setEditable(false);
        this.lmCodeButton.setEnabled(false);
      }
    }

    this.updateActions();
    // Refresh only runs when the worker is idle. Queuing it lets this hook return first; calling
    // actionPerformed directly also skips the action's enabled state.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        SysUnitAddressDialog.this.refreshAction.actionPerformed(new ActionEvent(SysUnitAddressDialog.this.refreshAction, 0, (String)SysUnitAddressDialog.this.refreshAction.getValue("ActionCommandKey")));
      }
    });
  }

  /**
   * Refresh is allowed only with nothing to lose, save and cancel only with changes. New and
   * delete follow allowNew, and delete also needs at least one row; allowEdit plays no part here.
   */
  private void updateActions() {
    this.refreshAction.setEnabled(!this.modified);
    this.newAction.setEnabled(this.allowNew);
    this.saveAction.setEnabled(this.modified);
    this.cancelAction.setEnabled(this.modified);
    this.deleteAction.setEnabled(this.allowNew && !this.dataSet.isEmpty());
  }

  /**
   * Runs on every post of an added or updated row, and its exceptions abort that post.
   */
  private void validateRow(ReadWriteRow row) {
    // The row with line number zero is exempt from validation and numbering
    if (!row.isNull("LINE_NUM") && row.getBigDecimal("LINE_NUM").compareTo(BigDecimal.ZERO) == 0) {
      return;
    }

    // Focus moves to the address field before the exception, so the user lands on the missing
    // value.
    if (row.getString("ADDRESS").length() == 0) {
      this.addressField.requestFocusInWindow();
      throw new ColumnRequiredException(row.getColumn("ADDRESS"), this.addressField);
    } else {
      if (row.isNull("LINE_NUM") || this.dataSet.isEditingNewRow()) {
        row.setBigDecimal("LINE_NUM", this.dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
      }

    }
  }

  /**
   * Decides how closing proceeds: without changes it stops any running request and closes. With
   * changes it asks whether to save first, discard, or stay.
   */
  private void confirmClose() {
    if (this.modified) {
      switch(JOptionPane.showConfirmDialog(this, DataModel.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"), this.getTitle(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
        case JOptionPane.YES_OPTION:
          // The save runs asynchronously, so closing is moved into a one-shot cleaner. It disposes
          // only if the save hook cleared modified; after a failed save the dialog stays open with
          // the changes.
          this.wireWorker.setCleaner(new WireWorker.Cleaner() {
            public void clean() {
              SysUnitAddressDialog.this.wireWorker.setCleaner(null);
              if (!SysUnitAddressDialog.this.modified) {
                SysUnitAddressDialog.this.dispose();
              }

            }
          });
          this.saveAction.actionPerformed(new ActionEvent(this.saveAction, 0, (String)this.saveAction.getValue("ActionCommandKey")));
          break;
        case JOptionPane.NO_OPTION:
          // Stops any running request before the changes are discarded and the dialog closes.
          this.wireWorker.interrupt();
          this.cancelAction.actionPerformed(new ActionEvent(this.cancelAction, 0, (String)this.saveAction.getValue("ActionCommandKey")));
          this.dispose();
          break;
        // Choosing cancel in the prompt, or closing the prompt itself, keeps the dialog open.
        case JOptionPane.CANCEL_OPTION:
        default:
          return;
      }
    } else {
      this.wireWorker.interrupt();
      this.dispose();
    }

  }

  /**
   * Copies the current row into a map keyed by column name. LINE_NUM and any column with a
   * non-zero calc type are left out, so the aggregate is dropped but hidden stored columns such as
   * TEL_NUM and LM_ID are included.
   */
  private HashMap<String, Object> collectValues() {
    HashMap map = new HashMap();
    // One Variant is reused for every column; each getAsObject call yields the value stored in the
    // map.
    Variant value = new Variant();
    Column[] columns = this.dataSet.getColumns();
    int count = columns.length;

    for(int i = 0; i < count; ++i) {
      Column col = columns[i];
      if (!col.getColumnName().equals("LINE_NUM") && col.getCalcType() == 0) {
        this.dataSet.getVariant(col.getColumnName(), value);
        map.put(col.getColumnName(), value.getAsObject());
      }
    }

    return map;
  }

  /**
   * Opens the editing dialog and blocks until it closes. It then returns the values of the row
   * numbered zero, or null when the set is empty or has no such row. The owner is the parent only
   * when it is a Dialog or a Frame; otherwise the dialog has no owner.
   */
  public static HashMap<String, Object> edit(Component parent, BigDecimal unitId, boolean allowNew, boolean allowEdit) {
    SysUnitAddressDialog dialog;
    if (parent != null && parent instanceof Dialog) {
      dialog = new SysUnitAddressDialog((Dialog)parent, false);
    } else if (parent != null && parent instanceof Frame) {
      dialog = new SysUnitAddressDialog((Frame)parent, false);
    } else {
      dialog = new SysUnitAddressDialog(false);
    }

    // These must be set before setVisible, since setVisible blocks and the opening hook reads
    // them.
    dialog.unitId = unitId;
    dialog.allowNew = allowNew;
    dialog.allowEdit = allowEdit;
    dialog.setLocationRelativeTo(parent);
    dialog.setVisible(true);
    if (!dialog.dataSet.isEmpty()) {
      DataRow lookupRow = new DataRow(dialog.dataSet, new String[]{"LINE_NUM"});
      lookupRow.setBigDecimal("LINE_NUM", BigDecimal.ZERO);
      if (dialog.dataSet.locate(lookupRow, 32)) {
        return dialog.collectValues();
      }
    }

    return null;
  }

  /**
   * Opens the dialog in select mode, with no adding or editing. It returns the current row's
   * values only when the user pressed Select on a non-empty list, and null otherwise. captionKey
   * picks the caption inside the title and defaults to the address table caption.
   */
  public static HashMap<String, Object> select(Component parent, String captionKey, BigDecimal unitId) {
    SysUnitAddressDialog dialog;
    if (parent != null && parent instanceof Dialog) {
      dialog = new SysUnitAddressDialog((Dialog)parent, true);
    } else if (parent != null && parent instanceof Frame) {
      dialog = new SysUnitAddressDialog((Frame)parent, true);
    } else {
      dialog = new SysUnitAddressDialog(true);
    }

    dialog.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("SELECT_OF"), new Object[]{DataModel.getDefault().getCaption(captionKey != null ? captionKey : "SYS_UNIT_ADDR")}));
    dialog.unitId = unitId;
    dialog.allowNew = false;
    dialog.allowEdit = false;
    dialog.allowEdit = false;
    dialog.setLocationRelativeTo(parent);
    dialog.setVisible(true);
    return dialog.selected ? dialog.collectValues() : null;
  }

  /**
   * Writes an address map into the current row of any data set. With fields "ZIP:POSTCODE;CITY",
   * map value POSTCODE goes to column ZIP and CITY to CITY. Names the data set lacks are skipped,
   * and each value is converted to the target column's type.
   */
  public static void setAddress(DataSet dataSet, String fields, HashMap<String, Object> addrMap) {
    // Each entry is "dataSetColumn" or "dataSetColumn:mapKey"
    String[] entries = fields.split(";");
    Variant value = new Variant();
    String[] entryList = entries;
    int count = entries.length;

    for(int i = 0; i < count; ++i) {
      String field = entryList[i];
      String[] vars = field.split(":");
      String dsVarName = vars[0];
      String mapVarName = vars.length > 1 ? vars[1] : dsVarName;
      if (dataSet.hasColumn(dsVarName) != null) {
        value.setAsObject(addrMap.get(mapVarName), dataSet.getColumn(dsVarName).getDataType());
        dataSet.setVariant(dsVarName, value);
      }
    }

  }

  /**
   * Closes without a choice, so select() returns null.
   */
  private class GiveUpAction extends AbstractAction {
    public GiveUpAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
      this.putValue("ShortDescription", DataModel.getDefault().getCaption("CANCEL"));
    }

    public void actionPerformed(ActionEvent e) {
      SysUnitAddressDialog.this.selected = false;
      SysUnitAddressDialog.this.dispose();
    }
  }

  /**
   * Does nothing on an empty list, so select() can only report a choice when there is a current
   * row to copy.
   */
  private class SelectAction extends AbstractAction {
    public SelectAction() {
      super(DataModel.getDefault().getCaption("SELECT"), null);
      this.putValue("ShortDescription", DataModel.getDefault().getCaption("SELECT"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!SysUnitAddressDialog.this.dataSet.isEmpty()) {
        SysUnitAddressDialog.this.selected = true;
        SysUnitAddressDialog.this.dispose();
      }
    }
  }

  /**
   * Ties the dialog's lifetime to its data set and worker. Opening registers the set and starts
   * the hot-key load, closing asks about unsaved work, and a closed window releases a floating
   * toolbar and deregisters the set.
   */
  private class ThisWindowListener extends WindowAdapter {
    @Override
    public void windowOpened(WindowEvent e) {
      DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(new DataSet[]{SysUnitAddressDialog.this.dataSet}, SysUnitAddressDialog.this);
      // Hands the worker the dialog title, the empty south panel and the three working areas.
      SysUnitAddressDialog.this.wireWorker.attachDesktop(SysUnitAddressDialog.this.getTitle(), 3, SysUnitAddressDialog.this.southPanel, new Component[]{SysUnitAddressDialog.this.toolBar, SysUnitAddressDialog.this.listPanel, SysUnitAddressDialog.this.contentPanel});
      // All three handlers first remove all three, so a later request does not reuse them. Success
      // goes on to bindShortcuts, while an error or the resumer path closes the dialog.
      SysUnitAddressDialog.this.wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          SysUnitAddressDialog.this.wireWorker.setHook(null);
          SysUnitAddressDialog.this.wireWorker.setCorrector(null);
          SysUnitAddressDialog.this.wireWorker.setResumer(null);
          SysUnitAddressDialog.this.bindShortcuts(result);
        }
      });
      SysUnitAddressDialog.this.wireWorker.setCorrector(new WireWorker.Corrector() {
        public void correct(Throwable th) {
          SysUnitAddressDialog.this.wireWorker.setHook(null);
          SysUnitAddressDialog.this.wireWorker.setCorrector(null);
          SysUnitAddressDialog.this.wireWorker.setResumer(null);
          SysUnitAddressDialog.this.dispose();
        }
      });
      SysUnitAddressDialog.this.wireWorker.setResumer(new WireWorker.Resumer() {
        public void resume() {
          SysUnitAddressDialog.this.wireWorker.setHook(null);
          SysUnitAddressDialog.this.wireWorker.setCorrector(null);
          SysUnitAddressDialog.this.wireWorker.setResumer(null);
          SysUnitAddressDialog.this.dispose();
        }
      });
      // The handlers are installed before start, so whatever the load ends with has a handler
      // waiting.
      SysUnitAddressDialog.this.wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          return SysUnitAddressDialog.this.loadHotKeys();
        }
      });
      SysUnitAddressDialog.this.wireWorker.start();
    }

    @Override
    public void windowClosing(WindowEvent e) {
      SysUnitAddressDialog.this.confirmClose();
    }

    @Override
    public void windowClosed(WindowEvent e) {
      // A toolbar dragged out to float sits in its own window rather than the content pane; that
      // window is disposed here so it does not outlive the dialog.
      if (SysUnitAddressDialog.this.toolBar.getParent() != SysUnitAddressDialog.this.getContentPane()) {
        Container window = SysUnitAddressDialog.this.toolBar.getTopLevelAncestor();
        if (window instanceof Window) {
          ((Window)window).dispose();
        }
      }

      DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(new DataSet[]{SysUnitAddressDialog.this.dataSet});
    }
  }

  private class SaveAction extends AbstractAction {
    public SaveAction() {
      super(DataModel.getDefault().getCaption("SAVE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/save.png")));
      }

      this.putValue("ShortDescription", DataModel.getDefault().getCaption("SAVE"));
    }

    /**
     * Acts only with changes and an idle worker. post first commits a pending edit through
     * validateRow, so a failing row stops the save before any delta is built or sent.
     */
    public void actionPerformed(ActionEvent e) {
      if (SysUnitAddressDialog.this.modified && SysUnitAddressDialog.this.wireWorker.isIdle()) {
        if (SysUnitAddressDialog.this.dataSet != null) {
          SysUnitAddressDialog.this.dataSet.post();
        }

        DeltaRecordSet drs = new DeltaRecordSet();
        DataSetHelper.saveToDeltaRecordSet(SysUnitAddressDialog.this.dataSet, drs, false, false);
        // After the server answers, any returned delta is copied back into the rows. mergeChanges
        // then makes the current contents the new unchanged state, and goToRow revisits the
        // current row so bound fields show the merged values.
        SysUnitAddressDialog.this.wireWorker.setHook(new WireWorker.Hook() {
          public void hook(Object result) {
            SysUnitAddressDialog.this.wireWorker.setHook(null);
            if (result != null) {
              DataSetHelper.backfillFromDeltaRecordSet(SysUnitAddressDialog.this.dataSet, (DeltaRecordSet)result);
            }

            SysUnitAddressDialog.this.dataSet.mergeChanges(false);
            SysUnitAddressDialog.this.modified = false;
            SysUnitAddressDialog.this.dataSet.goToRow(SysUnitAddressDialog.this.dataSet.getLongRow());
            SysUnitAddressDialog.this.updateActions();
          }
        });
        // Takes the delta when the worker is created and sends it with unitId to flush. A false
        // reply becomes an exception carrying the server's message; on success the filled result
        // is returned to the hook.
        class SaveWorker implements WireWorker.Worker {
          private Object request;

          public SaveWorker(Object request) {
            this.request = request;
          }

          public Object work() throws Throwable {
            VariantHolder result = new VariantHolder();
            VariantHolder message = new VariantHolder();
            if (!((SysUnitAddress)(new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SysUnitAddress.class)).flush(SysUnitAddressDialog.this.unitId, this.request, result, message)) {
              throw new Exception((String)message.value);
            } else {
              return result.value;
            }
          }
        }
        SysUnitAddressDialog.this.wireWorker.setWorker(new SaveWorker(drs));
        SysUnitAddressDialog.this.wireWorker.start();
      }

    }
  }

  private class RefreshAction extends AbstractAction {
    public RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
      if (!Beans.isDesignTime()) {
        this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
      }

      this.putValue("ShortDescription", DataModel.getDefault().getCaption("REFRESH"));
    }

    /**
     * Empties the set before the request, so the list is blank while loading. The hook loads the
     * returned record set and clears modified, since the load itself may have marked it.
     */
    public void actionPerformed(ActionEvent e) {
      if (SysUnitAddressDialog.this.wireWorker.isIdle()) {
        SysUnitAddressDialog.this.dataSet.empty();
        SysUnitAddressDialog.this.wireWorker.setWorker(new WireWorker.Worker() {
          public Object work() throws Throwable {
            VariantHolder result = new VariantHolder();
            result.value = new TransientRecordSet();
            VariantHolder message = new VariantHolder();
            if (!((SysUnitAddress)(new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SysUnitAddress.class)).list(SysUnitAddressDialog.this.unitId, result, message)) {
              throw new Exception((String)message.value);
            } else {
              return result.value;
            }
          }
        });
        SysUnitAddressDialog.this.wireWorker.setHook(new WireWorker.Hook() {
          public void hook(Object result) {
            SysUnitAddressDialog.this.wireWorker.setHook(null);
            DataSetHelper.loadFromRecordSet(SysUnitAddressDialog.this.dataSet, (RecordSet)result, true, null, -1);
            SysUnitAddressDialog.this.modified = false;
            if (!SysUnitAddressDialog.this.dataSet.isEmpty()) {
              // Moving to the first row is queued after the load has been handled; with no rows
              // only the actions are updated.
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  SysUnitAddressDialog.this.dataSet.first();
                  SysUnitAddressDialog.this.updateActions();
                }
              });
            } else {
              SysUnitAddressDialog.this.updateActions();
            }

          }
        });
        SysUnitAddressDialog.this.wireWorker.start();
      }
    }
  }

  private class NewAction extends AbstractAction {
    public NewAction() {
      super(DataModel.getDefault().getCaption("NEW"), null);
      if (!Beans.isDesignTime()) {
        this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/add.png")));
      }

      this.putValue("ShortDescription", DataModel.getDefault().getCaption("NEW"));
    }

    /**
     * Focus goes to the toolbar first, moving it off any bound field before the cursor moves. The
     * new row goes after the last one and is numbered by validateRow when posted.
     */
    public void actionPerformed(ActionEvent e) {
      if (SysUnitAddressDialog.this.wireWorker.isIdle()) {
        SysUnitAddressDialog.this.toolBar.requestFocusInWindow();
        SysUnitAddressDialog.this.dataSet.last();
        SysUnitAddressDialog.this.dataSet.insertRow(false);
        SysUnitAddressDialog.this.modified = true;
        SysUnitAddressDialog.this.updateActions();
        SysUnitAddressDialog.this.dataTable.requestFocusInWindow();
      }
    }
  }

  /**
   * Opens the person picker and returns the chosen person's code as the new LM code. The change
   * listener then validates that code, and a null return leaves the value unchanged.
   */
  private class MainDataSetLmCodeColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column col) {
      RecordSet result;
      if ((result = SysPersonnelSelectDialog.select(SysUnitAddressDialog.this, null, false, true)) != null) {
        Variant value = new Variant(Variant.STRING);
        value.setString(result.getRecord(0).getField("PRSNL_CODE").getString());
        return value;
      } else {
        return null;
      }
    }
  }

  private class MainDataSetLmCodeColumnChangeListener extends ColumnChangeAdapter {
    /**
     * An empty code clears the code, LM_ID and LM_NAME. Otherwise the person is looked up and the
     * row gets its id and full name. The typed value is replaced by the stored code, so the column
     * always holds the code as recorded.
     */
    public void validate(DataSet ds, Column col, Variant v) {
      if (v.getString().length() == 0) {
        v.setNull(Variant.ASSIGNED_NULL);
        ds.setAssignedNull("LM_ID");
        ds.setAssignedNull("LM_NAME");
      } else {
        VariantHolder result = new VariantHolder();
        result.value = new TransientRecordSet();
        VariantHolder message = new VariantHolder();

        try {
          if (!SysPersonnelHelper.get(null, v.toString(), null, true, SysUnitAddressDialog.this, result, message)) {
            throw new Exception((String)message.value);
          } else {
            RecordSet rs = (RecordSet)result.value;
            ds.setBigDecimal("LM_ID", rs.getRecord(0).getField("PRSNL_ID").getNumber());
            ds.setString("LM_NAME", rs.getRecord(0).getField("FULL_NAME").getString());
            v.setString(rs.getRecord(0).getField("PRSNL_CODE").getString());
          }
        } catch (Exception ex) {
          // Any lookup failure, including a false reply, rejects the value with an error tied to
          // the LM code field.
          throw new DataAwareException(1004, ex.getMessage(), col, SysUnitAddressDialog.this.lmCodeField);
        }
      }
    }
  }

  private class MainDataSetAddressColumnCustomEditListener implements ColumnCustomEditListener {
    /**
     * Shows the address editor seeded from the row's five address columns. On confirm it writes
     * all five back and returns the new ADDRESS value; on cancel it returns null and changes
     * nothing.
     */
    public Variant customEdit(DataSet ds, Column col) {
      String addressFields = "POSTCODE;PROVINCE;CITY;DISTRICT;ADDRESS";
      HashMap addrMap = AddressEditor.defaultEditor.edit(SysUnitAddressDialog.this, "SYS_UNIT_ADDR.ADDRESS", AddressEditor.getAddress(ds, addressFields));
      if (addrMap != null) {
        AddressEditor.setAddress(ds, addressFields, addrMap);
        Variant value = new Variant();
        value.setString(ds.getString(col.getColumnName()));
        return value;
      } else {
        return null;
      }
    }
  }

  private class CancelAction extends AbstractAction {
    public CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
      if (!Beans.isDesignTime()) {
        this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/cancel.png")));
      }

      this.putValue("ShortDescription", DataModel.getDefault().getCaption("CANCEL"));
    }

    /**
     * cancel drops a pending edit, and reset then discards every unsaved change. Moving to the
     * current row again refreshes the bound fields.
     */
    public void actionPerformed(ActionEvent e) {
      if (SysUnitAddressDialog.this.modified && SysUnitAddressDialog.this.wireWorker.isIdle()) {
        SysUnitAddressDialog.this.dataSet.cancel();
        SysUnitAddressDialog.this.dataSet.reset();
        SysUnitAddressDialog.this.modified = false;
        if (!SysUnitAddressDialog.this.dataSet.isEmpty()) {
          SysUnitAddressDialog.this.dataSet.goToRow(SysUnitAddressDialog.this.dataSet.getRow());
        }

        SysUnitAddressDialog.this.updateActions();
      }
    }
  }

  private class CloseAction extends AbstractAction {
    public CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
      }

      this.putValue("ShortDescription", DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      SysUnitAddressDialog.this.confirmClose();
    }
  }

  private class DeleteAction extends AbstractAction {
    public DeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/delete.png")));
      }

      this.putValue("ShortDescription", DataModel.getDefault().getCaption("DELETE"));
    }

    /**
     * Acts when rows exist or a new row is being entered, and only when the worker is idle.
     */
    public void actionPerformed(ActionEvent e) {
      if ((!SysUnitAddressDialog.this.dataSet.isEmpty() || SysUnitAddressDialog.this.dataSet.isEditingNewRow()) && SysUnitAddressDialog.this.wireWorker.isIdle()) {
        long[] rows;
        // With several rows selected, their view positions are turned into internal row ids before
        // anything is deleted. Deleting moves the rows after it, but internal ids keep naming the
        // same rows.
        if (SysUnitAddressDialog.this.dataTable.getSelectedRowCount() > 1) {
          int[] selRows = SysUnitAddressDialog.this.dataTable.getSelectedRows();
          rows = new long[selRows.length];

          for(int i = 0; i < selRows.length; ++i) {
            SysUnitAddressDialog.this.dataSet.goToRow(selRows[i]);
            rows[i] = SysUnitAddressDialog.this.dataSet.getInternalRow();
          }
        } else {
          rows = new long[]{SysUnitAddressDialog.this.dataSet.getInternalRow()};
        }

        long[] rowList = rows;
        int rowCount = rows.length;

        for(int k = 0; k < rowCount; ++k) {
          long row = rowList[k];
          // An unposted new row is simply cancelled. After the first pass no new row remains, so
          // later ids are handled normally.
          if (SysUnitAddressDialog.this.dataSet.isEditingNewRow()) {
            SysUnitAddressDialog.this.dataSet.cancel();
            continue;
          }
          SysUnitAddressDialog.this.dataSet.goToInternalRow(row);
          // The row with line number zero is only cleared, never deleted
          if (SysUnitAddressDialog.this.dataSet.getBigDecimal("LINE_NUM").compareTo(BigDecimal.ZERO) == 0) {
            Column[] cols = SysUnitAddressDialog.this.dataSet.getColumns();
            int count = cols.length;

            for(int j = 0; j < count; ++j) {
              Column col = cols[j];
              if (!col.getColumnName().equals("LINE_NUM") && col.getCalcType() == 0) {
                SysUnitAddressDialog.this.dataSet.setAssignedNull(col.getColumnName());
              }
            }
          } else {
            SysUnitAddressDialog.this.dataSet.deleteRow();
          }
        }

        // Marks the dialog modified even when only an unposted row was cancelled, so save and
        // cancel become available.
        SysUnitAddressDialog.this.modified = true;
        if (!SysUnitAddressDialog.this.dataSet.isEmpty()) {
          SysUnitAddressDialog.this.dataSet.goToRow(SysUnitAddressDialog.this.dataSet.getRow());
        }

        SysUnitAddressDialog.this.updateActions();
      }
    }
  }
}
