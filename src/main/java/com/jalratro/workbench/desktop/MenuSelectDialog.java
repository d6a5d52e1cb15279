/*
 * Lets the user pick one menu from a read-only table and returns it from select as a Record, or
 * null when the dialog is cancelled or closed. Rows come from the SysMenu list call made by a
 * VisibleWireWorker when the window opens, and are loaded into a local StorageDataSet that the
 * table shows. Select and Cancel are Actions shared by the buttons and by hot keys, which the
 * constructor binds from the DEFAULT_HOT_KEYS system parameter with F9 and ESC as fallbacks.
 * SelectAction sets selected and disposes the dialog, which ends the modal wait in select so it
 * can copy the current row out.
 */
package com.jalratro.workbench.desktop;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.config.intf.SysMenu;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

public class MenuSelectDialog
    extends JDialog {
  /**
   * Field initializers run before the constructor body, so both Actions exist when initComponents
   * attaches them to the buttons and when the hot keys are bound.
   */
  private Action selectAction = new MenuSelectDialog.SelectAction();
  private Action cancelAction = new MenuSelectDialog.CancelAction();

  public MenuSelectDialog() {
    this.initComponents();
    this.pack();
    // The parameter is parsed as ';'-separated code=key entries, split at the first '='. Entries
    // with no '=' or ending in '=' are skipped, and a repeated code keeps its last value. For
    // example, "SL=F5;ES=;X" maps only SL to F5.
    String cs = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
    HashMap<String, String> hotKeys = new HashMap<String, String> ();
    if (cs.length() > 0) {
      for (String a : cs.split(";")) {
        if ( (a.length() != 0) && (a.indexOf('=') >= 0) &&
            (a.indexOf('=') != a.length() - 1)) {
          int p = a.indexOf('=');
          hotKeys.put(a.substring(0, p), a.substring(p + 1));
        }
      }
    }
    // keys, defaultHotKeys and actions are parallel arrays. Index 0 binds SL to selectAction with
    // F9 as its default, and index 1 binds ES to cancelAction with ESC.
    String[] keys = new String[] {
        "SL", "ES"};
    String[] defaultHotKeys = new String[] {
        "F9", "ESC"};
    Action[] actions = new Action[] {
        this.selectAction, this.cancelAction};

    // Bindings made on the content pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT fire while focus
    // is anywhere inside it. The code string links each InputMap entry to its ActionMap entry.
    InputMap inputMap = ( (JComponent) this.getContentPane()).
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap actionMap = ( (JComponent) this.getContentPane()).getActionMap();

    for (int i = 0; i < keys.length; i++) {
      String key = keys[i];
      String cs2 = hotKeys.get(key);
      KeyStroke ks = KeyStrokeHelper.buildKeyStroke(cs2);
      // A configured value that yields no KeyStroke leaves that action with no hot key at all. The
      // default is used only when the code has no entry and buildKeyStroke returns null for it.
      if (ks == null) {
        if (cs2 != null) {
          continue;
        }
        ks = KeyStrokeHelper.buildKeyStroke(defaultHotKeys[i]);
      }
      inputMap.put(ks, key);
      actionMap.put(key, actions[i]);
    }

    HelpManager.getDefault().registerHelpKey(this.getContentPane(),
                                             this.getClass().getName());
  }

  /**
   * Blocks in setVisible because the dialog is modal. On a selection, it copies the dataset's
   * column metadata into a RecordFormat built with "@", takes a DataRow snapshot of the current
   * row, and copies that snapshot into a Record of the same format.
   */
  public Record select() {
    this.setVisible(true);

    if (this.selected) {
      RecordFormat format = new RecordFormat("@");
      DataSetHelper.saveMetaToRecordFormat(this.dataSet, format);
      DataRow row = new DataRow(this.dataSet);
      this.dataSet.getDataRow(row);
      Record result = new Record(format);
      DataSetHelper.saveRowToRecord(row, result);

      return result;
    }
    else {
      return null;
    }
  }

  private void initComponents() {
    this.dataSet = new StorageDataSet();
    Column ColumnMenu1 = new Column();
    ColumnMenu1.setModel("SYS_MENU.MENU_ID");
    Column ColumnMenu2 = new Column();
    ColumnMenu2.setModel("SYS_MENU.DESCRIPTION");
    this.dataSet.setColumns(new Column[] {
                            ColumnMenu1, ColumnMenu2});
    this.dataSet.open();

    this.setTitle(DataModel.getDefault().getCaption("SYS_MENU"));
    this.addWindowListener(new ThisWindowListener());
    this.setModal(true);
    this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

    this.listPanel = new JPanel();
    this.listPanel.setBorder(new TitledBorder(null,
        DataModel.getDefault().getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    this.listPanel.setLayout(new BorderLayout());
    this.getContentPane().add(this.listPanel, BorderLayout.CENTER);

    this.scrollPane = new TableScrollPane();
    this.listPanel.add(this.scrollPane);

    this.table = new JdbTable();
    this.table.setEditable(false);
    this.table.setDataSet(this.dataSet);
    this.scrollPane.setViewportView(this.table);
    // Sized at 15 by 7 row heights, the same as the delete dialog's table.
    this.scrollPane.setPreferredSize(new Dimension(this.table.getRowHeight()
        * 15, this.table.getRowHeight() * 7));

    this.buttonPanel = new JPanel();
    GridBagLayout ButtonPanelLayout = new GridBagLayout();
    // 5-pixel gap columns and rows frame Select at (1,1) and Cancel at (1,3). The weighty 1 spacer
    // in row 4 keeps the buttons at the top.
    ButtonPanelLayout.columnWidths = new int[] {
        5, 0, 5};
    ButtonPanelLayout.rowHeights = new int[] {
        5, 0, 5, 0, 5};
    this.buttonPanel.setLayout(ButtonPanelLayout);
    this.getContentPane().add(this.buttonPanel, BorderLayout.EAST);

    this.selectButton = new JButton();
    // setAction takes the button text from the Action's name, the SELECT caption, and routes
    // clicks to the same handler as the hot key.
    this.selectButton.setAction(this.selectAction);
    this.buttonPanel.add(this.selectButton,
                         new GridBagConstraints(1, 1, 1, 1, 0, 0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));

    this.cancelButton = new JButton();
    this.cancelButton.setAction(this.cancelAction);
    this.buttonPanel.add(this.cancelButton,
                         new GridBagConstraints(1, 3, 1, 1, 0, 0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));

    this.spacerPanel = new JPanel();
    this.spacerPanel.setLayout(new BorderLayout());
    this.buttonPanel.add(this.spacerPanel,
                         new GridBagConstraints(1, 4, 1, 1, 0, 1,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));

    this.southPanel = new JPanel();
    this.southPanel.setLayout(new BorderLayout());
    this.getContentPane().add(this.southPanel, BorderLayout.SOUTH);
  }

  private StorageDataSet dataSet;
  private JPanel southPanel;
  private JPanel spacerPanel;
  private JButton cancelButton;
  private JButton selectButton;
  private JdbTable table;
  private TableScrollPane scrollPane;
  private JPanel buttonPanel;
  private JPanel listPanel;
  /**
   * Set only by SelectAction after its bounds check; select reads it once the dialog has been
   * disposed.
   */
  private boolean selected = false;

  private class ThisWindowListener
      extends WindowAdapter {
    public void windowOpened(WindowEvent e) {
      VisibleWireWorker listWorker = new VisibleWireWorker(
          MenuSelectDialog.this.getTitle()) {
        // Performs the SysMenu.list call, turning a false result into an Exception carrying
        // echo.value.
        protected Object work() throws Throwable {
          VariantHolder list = new VariantHolder();
          list.value = new TransientRecordSet();
          VariantHolder echo = new VariantHolder();

          boolean ok = ( (SysMenu) new RMIProxy(Consumer.getDefaultConsumer().
                        getSession()).newStub(SysMenu.class)).
                  list(null, list, echo);

          if (!ok) {
            throw new Exception( (String) echo.value);
          }

          return list.value;
        }

        protected void finished() {
          RecordSet result = (RecordSet) this.getValue();

          // With an empty result selectButton is disabled. Otherwise first() leaves the first row
          // current, so Select works without a click.
          DataSetHelper.loadFromRecordSet(MenuSelectDialog.this.dataSet, result);

          MenuSelectDialog.this.dataSet.first();

          MenuSelectDialog.this.selectButton.setEnabled(MenuSelectDialog.this.
              dataSet.getRowCount() > 0);
        }
      };

      // This list worker is given listPanel and buttonPanel as well as southPanel.
      listWorker.attachDesktop(MenuSelectDialog.this.getTitle(),
                               3,
                               MenuSelectDialog.this.southPanel,
                               new Object[] {
                               MenuSelectDialog.this.listPanel,
                               MenuSelectDialog.this.buttonPanel}
                               );
      listWorker.start();
    }
  }

  private class SelectAction
      extends AbstractAction {
    SelectAction() {
      // AbstractAction(name, icon): the caption becomes the button text, and no icon is set.
      super(DataModel.getDefault().getCaption("SELECT"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Disabling selectButton does not disable this Action, so the hot key can still reach it.
      // The inBounds check keeps the dialog open when there is no current row.
      if (!MenuSelectDialog.this.dataSet.inBounds()) {
        return;
      }

      MenuSelectDialog.this.selected = true;
      MenuSelectDialog.this.dispose();
    }
  }

  private class CancelAction
      extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // selected stays false, so select returns null; a title-bar close ends the same way.
      MenuSelectDialog.this.dispose();
    }
  }
}
