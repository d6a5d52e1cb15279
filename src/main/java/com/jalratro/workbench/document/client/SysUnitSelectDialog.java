/*
 * Shows a modal picker over unit rows and returns the chosen rows as a RecordSet through the
 * static select methods. select builds the dialog under the nearest Dialog or Frame, copies the
 * bound condition tree and options into it, and then blocks in setVisible until the dialog closes;
 * resultSet stays null unless SelectAction gets past its early return. On first open a background
 * load reads status codes and parameters, merges a status condition into boundTree and seeds the
 * filter panel. RefreshAction then fetches rows on the wire worker, keeps only granted unit ids
 * when an access function code is set, and loads the rows into unitDataSet. In stepping mode rows
 * move between unitDataSet and selectedDataSet, and SelectAction returns selectedDataSet instead
 * of the table selection.
 */
package com.jalratro.workbench.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.intf.SysUnit;
import com.jalratro.workbench.document.intf.SysUnitOfType;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * buildComponents fills the widget fields from initialize, so each constructor must finish before
 * select touches listTable or steppingCheckBox. The action fields are created during field
 * initialization, which is why they already exist when buildComponents hands them to the buttons.
 */
public class SysUnitSelectDialog extends JDialog {
  private JPanel centerPanel = null;
  /**
   * Holds the rows from the last refresh. Its row filter asks shieldPanel about each row, so the
   * list table shows only the rows shieldPanel matches. Stepping moves delete rows from here and
   * add them back.
   */
  private StorageDataSet unitDataSet;
  private JdbTable listTable;
  private TableScrollPane listScrollPane;
  private JButton selectButton = null;
  private JButton cancelButton = null;
  private JPanel listPanel = null;
  private DataSetFilterPanel filterPanel = null;
  private JPanel eastPanel = null;
  private JPanel spacerPanel = null;
  private JButton markAllButton = null;
  private JButton findButton = null;
  private JButton findNextButton = null;
  private SelectAction selectAction = new SelectAction();
  private CancelAction cancelAction = new CancelAction();
  private JButton defaultButton = null;
  private MarkAllAction markAllAction = new MarkAllAction();
  private FindAction findAction = new FindAction();
  private FindNextAction findNextAction = new FindNextAction();
  private JPanel southPanel = null;
  /**
   * Runs both the first-open load and each refresh off the event thread. RefreshAction gives up
   * while the worker is busy, and each job installs its own worker and hook on this shared
   * instance.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  private RefreshAction refreshAction = new RefreshAction();
  /**
   * A non-empty value makes refresh list through SysUnitOfType with this type; null or empty makes
   * it list through SysUnit.
   */
  private String unitType = null;
  /**
   * Fixed condition sent as "bound" with every refresh, separate from the user's filter. select
   * loads the caller's tree into it, and the first-open hook may add a status leaf under an AND.
   */
  private ConditionTree boundTree = new ConditionTree();
  /**
   * The value select returns; it is null until SelectAction builds it.
   */
  private RecordSet resultSet = null;
  private boolean multiSelect = false;
  /**
   * When set, refresh asks SysUserPaHelper which unit ids are granted for this code and drops the
   * rows that are not granted.
   */
  private String accessFunctionCode = null;
  /**
   * When true, the first-open hook queues one refresh instead of waiting for the user to ask for
   * one.
   */
  private boolean autoRefresh = false;
  /**
   * Search key built by FindAction and reused by FindNextAction; updateButtons enables Next only
   * while this is non-null.
   */
  private DataRow foundRow = null;
  private MoveLeftAction moveLeftAction = new MoveLeftAction();
  private MoveAllLeftAction moveAllLeftAction = new MoveAllLeftAction();
  private MoveRightAction moveRightAction = new MoveRightAction();
  private MoveAllRightAction moveAllRightAction = new MoveAllRightAction();
  private AdvancedSelectAction advancedSelectAction = new AdvancedSelectAction();
  private JPanel westPanel = null;
  private JPanel selectedPanel = null;
  private TableScrollPane selectedScrollPane = null;
  private JdbTable selectedTable = null;
  private JPanel summaryPanel = null;
  private JLabel lineCountLabel = null;
  private JLabel lineCountValue = null;
  private JPanel moveButtonsPanel = null;
  private JButton moveLeftButton = null;
  private JButton moveAllLeftButton = null;
  private JButton moveRightButton = null;
  private JButton moveAllRightButton = null;
  private JCheckBox steppingCheckBox = null;
  /**
   * Target of stepping moves. It is cloned from unitDataSet's structure and marked non-editable,
   * so rows reach it only through moveRows.
   */
  private StorageDataSet selectedDataSet;
  /**
   * Mirrors the stepping checkbox. It decides whether double-clicks move rows and whether
   * SelectAction reads selectedDataSet or the list selection.
   */
  private boolean steppingMode = false;
  /**
   * The first-open hook clears this, so the load runs once even if windowOpened fires again.
   */
  private boolean needsLoad = true;	
  /**
   * Second filter panel. Its conditions are applied locally by ListDataSetRowFilterListener and
   * are never sent with a refresh.
   */
  private DataSetFilterPanel shieldPanel = null;
  /**
   * Read from the SHIELD_INACTIVE_UNIT parameter during the first-open load; when true, a status
   * condition is added and the status pick list is trimmed.
   */
  private boolean shieldInactive = false;
	/**
	 * Put into the filter's UNIT_STATUS field whenever the filter initializes; "*" leaves that
	 * field untouched. The first-open load overwrites it from UNIT_SELECT_DEFAULT_UNIT_STATUS,
	 * upper-cased and trimmed, and forces it back to "A" when shielding is on.
	 */
	private String defaultUnitStatus = "A";
  /**
   * Asks SysUnitFindDialog for a column and a value, then locates a matching row in unitDataSet.
   */
  private class FindAction extends AbstractAction {
    FindAction() {
      super(DataModel.getDefault().getCaption("SEARCH"), null);
    }

    public void actionPerformed(ActionEvent ae) {
      // find returns null on cancel; otherwise index 0 is used as the column name and index 1 as
      // the text to match in that column.
      String[] findSpec = new SysUnitFindDialog(SysUnitSelectDialog.this).find();
      if (findSpec != null) {
        // The key row holds only the chosen column, so locate compares that column alone.
        SysUnitSelectDialog.this.foundRow = new DataRow(unitDataSet, findSpec[0]);
        SysUnitSelectDialog.this.foundRow.setString(findSpec[0], findSpec[1]);
        SysUnitSelectDialog.this.unitDataSet.locate(SysUnitSelectDialog.this.foundRow,
                                       41);
      }
      else
        SysUnitSelectDialog.this.foundRow = null;
      SysUnitSelectDialog.this.updateButtons();
    }
  }

  /**
   * A double-click on the list picks rows. Outside stepping mode it clicks Select; in stepping
   * mode it moves the highlighted rows to the selected list. Either way it acts only when the
   * matching button is enabled.
   */
  private class ListTableMouseListener extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
      if(!SysUnitSelectDialog.this.steppingMode){
        if(e.getClickCount() >= 2 && SysUnitSelectDialog.this.selectButton.isEnabled())
          SysUnitSelectDialog.this.selectButton.doClick();
      } else {
        if(e.getClickCount() >= 2 && SysUnitSelectDialog.this.moveLeftButton.isEnabled())
          moveRows(listTable, selectedDataSet);
      }
    }
  }

  private class MarkAllAction extends AbstractAction {
    MarkAllAction() {
      super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
    }

    public void actionPerformed(ActionEvent ae) {
      // updateButtons enables this action only for multi-select dialogs that have rows.
      SysUnitSelectDialog.this.listTable.selectAll();
    }
  }

  /**
   * Runs locate again with the key that FindAction stored. Unlike FindAction, it does not call
   * updateButtons afterwards.
   */
  private class FindNextAction extends AbstractAction {
    FindNextAction() {
      super(DataModel.getDefault().getCaption("NEXT"), null);
    }

    public void actionPerformed(ActionEvent ae) {
      SysUnitSelectDialog.this.unitDataSet.locate(SysUnitSelectDialog.this.foundRow,
                                  11);

    }
  }

  /**
   * Reloads unitDataSet from the server. The bound tree and the filter panel's tree go out
   * together, RefreshWorker makes the call on wireWorker, and RefreshHook loads the result back on
   * completion.
   */
  private class RefreshAction extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
    }

    public void actionPerformed(ActionEvent ae) {
      SysUnitSelectDialog.this.unitDataSet.empty();
      HashMap requestMap = new HashMap();

      // The list calls receive this map as their conditions object, with the "bound" and "filter"
      // entries side by side.
      requestMap.put("bound", SysUnitSelectDialog.this.boundTree);
      requestMap.put("filter", SysUnitSelectDialog.this.filterPanel.buildFilterTree());

      // Only one request runs at a time; if the worker is busy, this click starts nothing.
      if (!SysUnitSelectDialog.this.wireWorker.isIdle())
        return;

      // Runs off the event thread and reads only the dialog's plain fields, never its widgets. Its
      // return value is passed to RefreshHook.
      class RefreshWorker implements WireWorker.Worker {
        private Object conditions;

        public RefreshWorker(Object conditions) {
          this.conditions = conditions;
        }

        public Object work() throws Throwable {
          VariantHolder resultHolder = new VariantHolder();

          // The remote call fills this holder; it starts out as an empty TransientRecordSet.
          resultHolder.value = new TransientRecordSet();

          VariantHolder errorHolder = new VariantHolder();

          // A non-empty unitType routes through SysUnitOfType; otherwise SysUnit lists the units
          // that match the conditions. A false return turns the message in errorHolder into a
          // RemoteException, which ends the work before any rows load.
          if (SysUnitSelectDialog.this.unitType != null && SysUnitSelectDialog.this.unitType.length() != 0) {
            if (!((SysUnitOfType) new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                newStub(SysUnitOfType.class)).list(
                SysUnitSelectDialog.this.unitType, this.conditions, resultHolder,
                errorHolder))
              throw new RemoteException((String) errorHolder.value);
          }
          else {
            if (!((SysUnit) new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                newStub(SysUnit.class)).list(
                this.conditions, resultHolder, errorHolder))
              throw new RemoteException((String) errorHolder.value);
          }

          // Access is checked on the client after the list returns. If the check itself fails,
          // every row is removed; with wildcard access all rows stay; otherwise only the rows
          // whose UNIT_ID appears in the granted array are kept.
          if (SysUnitSelectDialog.this.accessFunctionCode != null) {
            RecordSet resultSet = (RecordSet) resultHolder.value;
            VariantHolder wildcardGrantedHolder = new VariantHolder();
            VariantHolder unitIdsGrantedHolder = new VariantHolder();

            if (!SysUserPaHelper.examine(null, SysUnitSelectDialog.this.accessFunctionCode,
                                         wildcardGrantedHolder, unitIdsGrantedHolder,
                                         errorHolder)) {
              resultSet.clear();
            }
            else if (!((Boolean) wildcardGrantedHolder.value).booleanValue()) {
              BigDecimal[] unitIdsGranted = (BigDecimal[]) unitIdsGrantedHolder.
                  value;

              // Walks backwards so that delete(i) never shifts an index still to be visited. With
              // 3 records where only index 1 is not granted, i=2 is kept, i=1 is deleted, and i=0
              // is checked at its unchanged position.
              for (int i = resultSet.recordCount() - 1; i >= 0; --i) {
                boolean recordFound = false;

                // BigDecimal.equals also compares scale, so ids 5 and 5.0 count as different here.
                BigDecimal unitId = resultSet.getRecord(i).getField("UNIT_ID").
                    getNumber();

                // A linear search, so the cost is records times granted ids.
                for (int j = 0; j < unitIdsGranted.length; ++j) {
                  if (unitId.equals(unitIdsGranted[j])) {
                    recordFound = true;
                    break;
                  }
                }

                if (!recordFound)
                  resultSet.delete(i);
              }
            }
          }

          return resultHolder.value;
        }
      }

      SysUnitSelectDialog.this.wireWorker.setWorker(new RefreshWorker(requestMap));

      // Runs with the worker's result once the work is done.
      class RefreshHook implements WireWorker.Hook {
        public void hook(Object result) {
          // Detaches itself first, so the worker no longer carries this hook afterwards.
          SysUnitSelectDialog.this.wireWorker.setHook(null);

          // Loads the returned records into unitDataSet, where the shield row filter then decides
          // which rows the table shows.
          DataSetHelper.loadFromRecordSet(
              SysUnitSelectDialog.this.unitDataSet, (RecordSet) result, true, null);

          if (!SysUnitSelectDialog.this.unitDataSet.isEmpty())
            SysUnitSelectDialog.this.unitDataSet.first();
          // selectedDataSet was cloned before any data arrived. If the loaded format has more
          // columns, the selected list gets the result's metadata so that moved rows fit.
          if (SysUnitSelectDialog.this.selectedDataSet.getColumnCount() < 
        		  SysUnitSelectDialog.this.unitDataSet.getColumnCount()) {
        	  DataSetHelper.loadMetaFromRecordFormat(
        			SysUnitSelectDialog.this.selectedDataSet , ((RecordSet) result).getFormat());
        	  SysUnitSelectDialog.this.selectedDataSet.open();
          }
          SysUnitSelectDialog.this.updateButtons();
        }
      }

      SysUnitSelectDialog.this.wireWorker.setHook(new RefreshHook());

      SysUnitSelectDialog.this.wireWorker.start();
    }
  }

  /**
   * Applies shieldPanel's conditions as a local row filter: matching rows are added to the view
   * and the others are ignored. The shield panel's filter listener calls refilter, which runs this
   * check again for the rows.
   */
  private class ListDataSetRowFilterListener implements RowFilterListener {
    public void filterRow(ReadRow readRow, RowFilterResponse response){
      if(SysUnitSelectDialog.this.shieldPanel.match(readRow))
        response.add();
      else
        response.ignore();
    }
  }
  
  /**
   * Builds resultSet from the chosen rows and disposes the dialog, which lets select return the
   * set.
   */
  private class SelectAction extends AbstractAction {
    SelectAction() {
      super(DataModel.getDefault().getCaption("SELECT"), null);
    }

    public void actionPerformed(ActionEvent ae) {
      RecordFormat format;
      DataRow row;
      // In stepping mode every row of selectedDataSet is returned in its current order, whatever
      // is highlighted.
      if (SysUnitSelectDialog.this.steppingMode) {
        if (SysUnitSelectDialog.this.selectedDataSet.rowCount() < 0)
          return;
        // The record format comes from the dataset's columns, so each result record carries the
        // same columns, including UNIT_ID.
        format = new RecordFormat("@");
        DataSetHelper.saveMetaToRecordFormat(selectedDataSet, format);

        SysUnitSelectDialog.this.resultSet = new RecordSet(format);
        SysUnitSelectDialog.this.resultSet.setTrace(false);

        row = new DataRow(SysUnitSelectDialog.this.selectedDataSet);
        for (int i = 0; i < SysUnitSelectDialog.this.selectedDataSet.rowCount(); ++i) {
          SysUnitSelectDialog.this.selectedDataSet.getDataRow(i, row);

          Record record = new Record(format);

          DataSetHelper.saveRowToRecord(row, record);

          SysUnitSelectDialog.this.resultSet.append(record);
        }
      } else { 
        // With no highlighted row nothing is built and the dialog stays open.
        if (SysUnitSelectDialog.this.listTable.getSelectedRow() < 0)
          return;

        format = new RecordFormat("@");
        DataSetHelper.saveMetaToRecordFormat(SysUnitSelectDialog.this.unitDataSet, format);

        SysUnitSelectDialog.this.resultSet = new RecordSet(format);
        SysUnitSelectDialog.this.resultSet.setTrace(false);

        row = new DataRow(SysUnitSelectDialog.this.unitDataSet);
        int[] selectedRows = SysUnitSelectDialog.this.listTable.getSelectedRows();
        for (int i = 0, cnt = selectedRows.length; i < cnt; ++i) {
          int selectedRow = selectedRows[i];
          // Each selected index is read through the table's own dataset, the one it displays.
          SysUnitSelectDialog.this.listTable.getDataSet().getDataRow(selectedRow, row);

          Record record = new Record(format);

          DataSetHelper.saveRowToRecord(row, record);

          SysUnitSelectDialog.this.resultSet.append(record);
        }
      }
      // Disposing ends the modal setVisible call inside select, which then returns resultSet.
      SysUnitSelectDialog.this.dispose();
    }
  }

  /**
   * Closes without building resultSet, so select returns null.
   */
  private class CancelAction extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
    }

    public void actionPerformed(ActionEvent ae) {
      SysUnitSelectDialog.this.dispose();
    }
  }

  /**
   * Moves the highlighted list rows into the selected list in the west panel. Like the other move
   * actions, it acts only when its own button is the event source.
   */
  private class MoveLeftAction extends AbstractAction {
    MoveLeftAction() {
      super("<", null);
    }

    public void actionPerformed(ActionEvent e) {
      if(e.getSource().equals(moveLeftButton)){
        moveRows(listTable, selectedDataSet);
      }
    }
  }

  /**
   * Moves every row in the list table to the selected list.
   */
  private class MoveAllLeftAction extends AbstractAction {
    MoveAllLeftAction() {
      super("<<", null);
    }

    public void actionPerformed(ActionEvent e) {
      if(e.getSource().equals(moveAllLeftButton)){
        moveAllRows(listTable, selectedDataSet);
      }
    }
  }
  
  /**
   * Moves the highlighted rows of the selected list back into unitDataSet.
   */
  private class MoveRightAction extends AbstractAction {
    MoveRightAction() {
      super(">", null);
    }

    public void actionPerformed(ActionEvent e) {
      if(e.getSource().equals(moveRightButton)){
        moveRows(selectedTable, unitDataSet);
      }
    }
  }

  /**
   * Moves every row of the selected list back into unitDataSet.
   */
  private class MoveAllRightAction extends AbstractAction {
    MoveAllRightAction() {
      super(">>", null);
    }

    public void actionPerformed(ActionEvent e) {
      if(e.getSource().equals(moveAllRightButton)){
        moveAllRows(selectedTable, unitDataSet);
      }
    }
  }

  /**
   * Follows the checkbox state. Ticked shows the west panel and hides and disables Mark All;
   * unticked reverses both. It then repacks and recentres the dialog.
   */
  private class AdvancedSelectAction extends AbstractAction {
    AdvancedSelectAction() {
      super(DataModel.getDefault().getCaption("STEPPING"), null);
    }

    public void actionPerformed(ActionEvent e) {
      if(steppingCheckBox.isSelected()){
        westPanel.setVisible(true);
        steppingMode = true;
        markAllButton.setVisible(false);
        markAllButton.setEnabled(false);
      } else {
        westPanel.setVisible(false);
        steppingMode = false;
        markAllButton.setVisible(true);
        markAllButton.setEnabled(true);
      }

      // pack resizes the dialog to fit the west panel. The size is clamped to the screen only to
      // compute the centred location, so a 1400-wide dialog on a 1280-wide screen is placed at
      // x=0.
      pack();
      Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension dlgSize = getSize();
      if(dlgSize.height > scrSize.height)
        dlgSize.height = scrSize.height;
      if(dlgSize.width > scrSize.width)
        dlgSize.width = scrSize.width;
      setLocation((scrSize.width - dlgSize.width) / 2, (scrSize.height - dlgSize.height) / 2);
      updateButtons();

    }
  }

  /**
   * Every constructor runs initialize; the data load waits until the window opens.
   */
  public SysUnitSelectDialog() {
    super();
    initialize();
  }

  public SysUnitSelectDialog(Frame owner) {
    super(owner);
    initialize();
  }

  public SysUnitSelectDialog(Dialog owner) {
    super(owner);
    initialize();
  }

  /**
   * Builds the widgets, loads the settings stored for both filter panels, binds hot keys and
   * registers the first-open load. buildComponents must run first because every later step uses
   * the panels it creates.
   */
  private void initialize() {
    // pack further down replaces this size with the content's preferred size.
    setBounds(0, 0, 700, 500);
    try {
      buildComponents();
    }
    catch (Exception e) {
	  e.printStackTrace();
    }

    // The config key is the class name with slashes plus "#" and the panel name, for example
    // "com/jalratro/workbench/document/client/SysUnitSelectDialog#filterPanel".
    filterPanel.loadConfig(unitDataSet, SysUnitSelectDialog.class.getName().replace('.', '/') +
        "#" + filterPanel.getName());
    // When the filter panel shows its refresh button, that button runs refreshAction and becomes
    // the default button. The default button is set again to defaultButton at the end of
    // initialize, which replaces this choice.
    if (filterPanel.getRefreshButton().isVisible()) { 
    	filterPanel.getRefreshButton().setAction(refreshAction);
    	getRootPane().setDefaultButton(filterPanel.getRefreshButton());
    }
    shieldPanel.loadConfig(unitDataSet, SysUnitSelectDialog.class.getName().replace('.', '/') + "#" +
        this.shieldPanel.getName());
    // Every change in the shield panel refilters the list table's dataset locally, with no server
    // call.
    shieldPanel.addFilterListener(
        new DataSetFilterPanel.FilterListener() {
          public void filter(ReadRow readRow) {
            SysUnitSelectDialog.this.listTable.getDataSet().refilter();
          }
        }
    );

    pack();

    // DEFAULT_HOT_KEYS is a semicolon list of CODE=KEY pairs; for example "SL=F8;ES=ESC" maps SL
    // to F8 and ES to ESC. Empty tokens, tokens without "=" and tokens ending in "=" are skipped,
    // and a repeated code keeps its last value.
    String defaultHotKeys = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
    HashMap hotKeys = new HashMap();

    if (defaultHotKeys.length() > 0) {
      String[] tokens = defaultHotKeys.split(";");

      for (int i = 0, cnt = tokens.length; i < cnt; ++i) {
        String token = tokens[i];

        if (token.length() == 0 || token.indexOf('=') < 0 || token.indexOf('=') == token.length() - 1)
          continue;

        int offset = token.indexOf('=');

        hotKeys.put(token.substring(0, offset), token.substring(offset + 1));
      }
    }

    // The three arrays are parallel: index i pairs a code, its default stroke and the action it
    // fires, so all three must be edited together.
    String[] actionKeys = {"SL", "ES", "MA", "FD", "FN"};
    String[] defaultKeys = {"F9", "ESC", "CTRL+A", "CTRL+F", "F3"};
    Action[] actions = {selectAction, cancelAction, markAllAction, findAction, findNextAction};
    InputMap inputs = ((JComponent) getContentPane()).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap actionMaps = ((JComponent) getContentPane()).getActionMap();

    for (int i = 0; i < actionKeys.length; i++) {
    	String actionKey = actionKeys[i];
    	String hotKey = (String) hotKeys.get(actionKey);
    	KeyStroke hotkeyKS;
      
      // A configured value that cannot be parsed leaves that action with no hot key at all. Only a
      // code with no configured value falls back to its default.
      if ((hotkeyKS = KeyStrokeHelper.buildKeyStroke(hotKey)) == null && hotKey != null)
      	// configured but not a valid key stroke
      	continue;
      
      if (hotkeyKS == null)
      	hotkeyKS = KeyStrokeHelper.buildKeyStroke(defaultKeys[i]);
      // The bindings use WHEN_ANCESTOR_OF_FOCUSED_COMPONENT on the content pane, so they fire
      // while focus is anywhere inside it.
      inputs.put(hotkeyKS, actionKey);
      actionMaps.put(actionKey, actions[i]);
    }
    HelpManager.getDefault().registerHelpKey(getRootPane(), getClass().getName());
    this.getRootPane().setDefaultButton(this.defaultButton);
    // The first load runs only once the window is shown, and it hands the title, southPanel and
    // the centre and east panels to the worker.
    this.addWindowListener(new WindowAdapter() {
      public void windowOpened(WindowEvent we) {
        if (!SysUnitSelectDialog.this.needsLoad)
          return;

        SysUnitSelectDialog.this.wireWorker.attachDesktop(
            SysUnitSelectDialog.this.getTitle(), 3, 
            SysUnitSelectDialog.this.southPanel,  
            new Component[] {SysUnitSelectDialog.this.centerPanel, SysUnitSelectDialog.this.eastPanel});

        SysUnitSelectDialog.this.wireWorker.setWorker(new WireWorker.Worker(){
          public Object work() throws Throwable {
            // Runs off the event thread. It fetches the UNIT_STATUS code set and reads the two
            // parameters into fields that the hook below uses.
            RecordSet unitStatusSet = SysCodeHelper.getRecordSet("UNIT_STATUS");

            SysUnitSelectDialog.this.shieldInactive = 
          		BoolStr.getBoolean(SysParameterHelper.getValue("SHIELD_INACTIVE_UNIT"));
          	SysUnitSelectDialog.this.defaultUnitStatus = 
          		SysParameterHelper.getValue("UNIT_SELECT_DEFAULT_UNIT_STATUS")
            	.toUpperCase().trim();

            return unitStatusSet;
          }
        });
        SysUnitSelectDialog.this.wireWorker.setHook(new WireWorker.Hook(){
          public void hook(Object result){
            // Set first so that later windowOpened calls skip the whole load.
            SysUnitSelectDialog.this.needsLoad = false;
            
            // merge the active-status condition into boundTree
            if (SysUnitSelectDialog.this.shieldInactive) {
              // The leaf compares UNIT_STATUS with "A". An empty tree takes the leaf as its root,
              // and an AND root gets it as its last child. Any other root, such as a single leaf
              // or an OR joint, moves under a new AND root next to the leaf. For example, a root
              // UNIT_TYPE='X' becomes AND(UNIT_TYPE='X', UNIT_STATUS='A').
              ConditionLeafNode shieldingNode = 
                  new ConditionLeafNode("UNIT_STATUS", 22, "=");

              shieldingNode.setString("A"); 
            	if (SysUnitSelectDialog.this.boundTree.getRoot() == null) {
                SysUnitSelectDialog.this.boundTree.setRoot(shieldingNode);
            	} else if (SysUnitSelectDialog.this.boundTree.getRoot() instanceof ConditionJointNode &&
  								   ((ConditionJointNode) SysUnitSelectDialog.this.boundTree.getRoot()).
  									joinType.equals("AND")) {
  					SysUnitSelectDialog.this.boundTree.addChildLast(
  					    SysUnitSelectDialog.this.boundTree.getRoot(), shieldingNode);
            } else {
              ConditionNode originNode = SysUnitSelectDialog.this.boundTree.getRoot();
              SysUnitSelectDialog.this.boundTree.setRoot(new ConditionJointNode("AND"));
              SysUnitSelectDialog.this.boundTree.addChildLast(
                  SysUnitSelectDialog.this.boundTree.getRoot(), originNode);
              SysUnitSelectDialog.this.boundTree.addChildLast(
                  SysUnitSelectDialog.this.boundTree.getRoot(), shieldingNode);
            }
          }
          
          // adjust the filter panel
    	    if (SysUnitSelectDialog.this.shieldInactive) {
    	      // Shielding forces the filter default to "A", overriding the parameter value read by
    	      // the worker.
    	      SysUnitSelectDialog.this.defaultUnitStatus = "A";
    	      // The adjuster removes the pick-list entries with code "I" and with a null code from
    	      // the status description column, leaving them out of the filter's choices.
    	      SysUnitSelectDialog.this.filterPanel.adjuster = 
    	          new DataSetFilterPanel.Adjuster() {
    	            public void adjust(DataSet filterDataSet) {
    	              // filter out status pick list
    	              Column statusColumn = filterDataSet.hasColumn("UNIT_STATUS$DESC");
    	              if (statusColumn != null) {
                      DataSet statusPickDataSet = 
                          statusColumn.getPickList().getPickListDataSet();
                      DataRow inactivePick = 
                          new DataRow(statusPickDataSet, "CODE");

                      inactivePick.setString("CODE", "I");
                      // locate uses a key row holding only CODE, and deleteRow removes the row
                      // that locate moved to.
                      if (statusPickDataSet.locate(inactivePick, 32))
                        statusPickDataSet.deleteRow();

                      inactivePick.setString("CODE", null);
                      if (statusPickDataSet.locate(inactivePick, 32))
                        statusPickDataSet.deleteRow();
    	              }
    	            }
            };
    	      SysUnitSelectDialog.this.filterPanel.adjustFilter();
    	    }
          // The initializer sets the filter's UNIT_STATUS to defaultUnitStatus, unless the filter
          // dataset lacks that column or the default is "*". The initializeFilter call right after
          // applies it once now.
          SysUnitSelectDialog.this.filterPanel.initializer = 
              new DataSetFilterPanel.Initializer() {
                public void initialize(DataSet filterDataSet) {
                  if (SysUnitSelectDialog.this.filterPanel.getFilterDataSet().hasColumn(
                      "UNIT_STATUS") != null &&
                      !SysUnitSelectDialog.this.defaultUnitStatus.equals("*"))
                    filterDataSet.setString("UNIT_STATUS", 
                                            SysUnitSelectDialog.this.defaultUnitStatus);
                }
              };
          SysUnitSelectDialog.this.filterPanel.initializeFilter();
          
          // With autoRefresh the refresh is queued with invokeLater, so it starts after this hook
          // returns; otherwise only the controls are updated.
          if (SysUnitSelectDialog.this.autoRefresh)
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                SysUnitSelectDialog.this.refreshAction.actionPerformed(
                    new ActionEvent(SysUnitSelectDialog.this.refreshAction,
                                    0,
                                    (String) SysUnitSelectDialog.this.refreshAction.
                                    getValue(Action.ACTION_COMMAND_KEY)));
              }
            });
          else
            SysUnitSelectDialog.this.updateButtons();
          }
        });
      	// Both the failure path and the resume path just update the controls. These stay attached
      	// for later refreshes, because RefreshAction replaces only the worker and the hook.
      	SysUnitSelectDialog.this.wireWorker.setCorrector(new WireWorker.Corrector(){
          public void correct(Throwable t){
            SysUnitSelectDialog.this.updateButtons();
          }
        });
      
        SysUnitSelectDialog.this.wireWorker.setResumer(new WireWorker.Resumer(){
          public void resume(){
            SysUnitSelectDialog.this.updateButtons();
          }
        });

        SysUnitSelectDialog.this.wireWorker.start();
      }
    });
  }

  /**
   * Recomputes which actions and move buttons are enabled and updates the count of selected rows.
   * Select needs a highlighted list row, or in multi-select stepping mode at least one row in the
   * selected table. Mark All needs multiSelect and rows, Find needs rows, and Next also needs a
   * stored key. For example, stepping with 0 selected rows disables Select even if a list row is
   * highlighted.
   */
  private void updateButtons() {
    boolean selectEnabled = SysUnitSelectDialog.this.listTable.getSelectedRowCount() > 0;

    if (this.multiSelect && this.steppingMode)
      selectEnabled = this.selectedTable.getRowCount() > 0;
    
    boolean markEnabled = this.multiSelect && this.unitDataSet.getRowCount() > 0;
    boolean findEnabled = this.unitDataSet.getRowCount() > 0;
    boolean findNextEnabled = findEnabled && this.foundRow != null;

    this.selectAction.setEnabled(selectEnabled);
    this.markAllAction.setEnabled(markEnabled);
    this.findAction.setEnabled(findEnabled);
    this.findNextAction.setEnabled(findNextEnabled);
    // The move-in pair depends on unitDataSet being open with rows, and the move-out pair depends
    // on selectedDataSet in the same way.
    if (this.unitDataSet.getRowCount() != 0 && this.unitDataSet.isOpen()) {
      moveLeftButton.setEnabled(true);
      moveAllLeftButton.setEnabled(true);
    }
    else {
      moveLeftButton.setEnabled(false);
      moveAllLeftButton.setEnabled(false);
    }

    if (this.selectedDataSet.getRowCount() != 0 && this.selectedDataSet.isOpen()) {
      moveRightButton.setEnabled(true);
      moveAllRightButton.setEnabled(true);
    } else {
      moveRightButton.setEnabled(false);
      moveAllRightButton.setEnabled(false);
    }
    lineCountValue.setText("" + selectedDataSet.rowCount()); 
  }
  /**
   * Copies the highlighted rows of fromTable into toDataSet, skipping any whose UNIT_CODE is
   * already there. It then deletes every highlighted row from the source, copied or not. Moving
   * codes A and B when B is already present adds only A but removes both from the source.
   */
  private void moveRows(JdbTable fromTable, DataSet toDataSet){
    if (fromTable.getSelectedRow() < 0)
      return;

    DataSet fromDataSet = fromTable.getDataSet();

    int[] selectedRows = fromTable.getSelectedRows();

    DataRow fromRow = new DataRow(fromDataSet);
    DataRow toRow = new DataRow(toDataSet);
    // The lookup row carries only UNIT_CODE, so duplicates are detected by code alone.
    DataRow findRow = new DataRow(toDataSet, new String[] {"UNIT_CODE"});
    for (int r = 0, rc = selectedRows.length; r < rc; ++r) {
      int selectedRow = selectedRows[r];

      fromDataSet.getDataRow(selectedRow, fromRow);

      findRow.setString("UNIT_CODE", fromRow.getString("UNIT_CODE"));

      if (!toDataSet.locate(findRow, 32)) {         
      	fromRow.copyTo(toRow);
        toDataSet.addRow(toRow);
        toDataSet.last();
      }
    }

    // Positions are turned into internal row ids before any deletion, because deleting by position
    // would shift the later indexes: after index 1 is deleted, the old index 3 becomes 2.
    long[] internalRows = new long[selectedRows.length];

    for (int i = 0; i < selectedRows.length; ++i) {
      int row = selectedRows[i];

      fromDataSet.goToRow(row);

      internalRows[i] = fromDataSet.getInternalRow();
    }

    for (int r = 0, rc = internalRows.length; r < rc; ++r) {
      long internalRow = internalRows[r];

      fromDataSet.goToInternalRow(internalRow);
      fromDataSet.deleteRow();
    }

    // Both datasets are posted so that the deletions and additions are committed before the counts
    // are read.
    fromDataSet.post();
    toDataSet.post();
    updateButtons();
  }
  
  /**
   * Highlights every row of fromTable and reuses moveRows; an empty table returns at once.
   */
  private void moveAllRows(JdbTable fromTable, DataSet toDataSet){
    if (fromTable.getRowCount() <= 0)
      return;

    fromTable.selectAll();
    moveRows(fromTable, toDataSet);
  }

  /**
   * On the selected table, a double-click in stepping mode moves the highlighted rows back to the
   * list when the move-back button is enabled.
   */
  private class UnitTableMouseListener extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
      if(SysUnitSelectDialog.this.steppingMode){
        if(e.getClickCount() >= 2 && SysUnitSelectDialog.this.moveRightButton.isEnabled())
          moveRows(selectedTable, unitDataSet);
      }
    }
  }

  /**
   * Same as the full form, with no access function code.
   */
  public static RecordSet select(Component parent, String unitType, ConditionTree boundTree,
                                 boolean multiSelect, boolean autoRefresh) {
    return SysUnitSelectDialog.select(parent, unitType, boundTree, multiSelect, autoRefresh, null);
  }

  /**
   * Owns the dialog by parent when parent is a Dialog or Frame, else by the nearest such ancestor,
   * else by nothing. It then configures the dialog and blocks until it is hidden or disposed. It
   * returns the RecordSet built by SelectAction, or null otherwise.
   */
  public static RecordSet select(Component parent, String unitType, ConditionTree boundTree,
                                 boolean multiSelect, boolean autoRefresh,
                                 String accessFunctionCode) {
    SysUnitSelectDialog dialog = null;

    if (parent instanceof Dialog)
      dialog = new SysUnitSelectDialog((Dialog) parent);
    else if (parent instanceof Frame)
      dialog = new SysUnitSelectDialog((Frame) parent);
    else {
      Container ancestor = parent.getParent();

      while (ancestor != null && !(ancestor instanceof Dialog) &&
             !(ancestor instanceof Frame))
        ancestor = ancestor.getParent();

      if (ancestor != null) {
        if (ancestor instanceof Dialog)
          dialog = new SysUnitSelectDialog((Dialog) ancestor);
        else
          dialog = new SysUnitSelectDialog((Frame) ancestor);
      }
      else
        dialog = new SysUnitSelectDialog();
    }

    dialog.unitType = unitType;
    dialog.setLocationRelativeTo(parent);

    // The caller's tree is loaded into the dialog's own ConditionTree through marshal and
    // unmarshal; a null tree leaves that tree empty.
    if (boundTree != null)
      dialog.boundTree.unmarshal(boundTree.marshal());
    dialog.multiSelect = multiSelect;
    // Single selection means Select returns at most one record outside stepping mode.
    if(multiSelect)
      dialog.listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    else
      dialog.listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // The stepping checkbox is shown only for multi-select. When UNIT_STEPPING_SELECT_BY_DEFAULT
    // is true, doClick ticks it and fires AdvancedSelectAction, so the dialog opens in stepping
    // mode.
    dialog.steppingCheckBox.setVisible(multiSelect);
    if(multiSelect && BoolStr.getBoolean(SysParameterHelper.getValue("UNIT_STEPPING_SELECT_BY_DEFAULT"))){
      dialog.steppingCheckBox.requestFocus();
      dialog.steppingCheckBox.doClick();
    }

    // Cleared before showing, so select returns null unless SelectAction builds a set.
    dialog.resultSet = null;
    dialog.autoRefresh = autoRefresh;

    dialog.accessFunctionCode = (accessFunctionCode != null &&
                                 accessFunctionCode.length() >= 0) ?
        accessFunctionCode : null;
    // This call returns only once the modal dialog is hidden or disposed.
    dialog.setVisible(true);

    return dialog.resultSet;
  }

  /**
   * Passes no unit type, so refresh lists through SysUnit.
   */
  public static RecordSet select(Component parent, ConditionTree boundTree, boolean multiSelect, boolean autoRefresh) {
    return select(parent, null, boundTree, multiSelect, autoRefresh);
  }

  /**
   * Creates unitDataSet with eight columns and the shield row filter, and clones its structure for
   * the selected list. It lays out the west region (selected list and move buttons, hidden until
   * stepping), the centre (filter, list and shield panels), the east (action buttons) and the
   * south (worker area).
   */
  private void buildComponents() throws Exception {
    Column unitIdColumn, unitCodeColumn, unitNameColumn, inputCodeColumn,
        telNumColumn, unitAddressColumn, lmNameColumn, unitStatusColumn;

    this.unitDataSet = new StorageDataSet();
    this.unitDataSet.addRowFilterListener(new ListDataSetRowFilterListener());
    
    unitIdColumn = new Column();
    // Each column's model names a source field. initialize loads the filter panels' settings
    // against these columns.
    unitIdColumn.setModel("SYS_UNIT.UNIT_ID");
    unitIdColumn.setVisible(0);
    unitCodeColumn = new Column();
    unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
    unitNameColumn = new Column();
    unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
    inputCodeColumn = new Column();
    inputCodeColumn.setModel("SYS_UNIT.INPUT_CODE");
    telNumColumn = new Column();
    telNumColumn.setModel("SYS_UNIT.TEL_NUM");
    unitAddressColumn = new Column();
    unitAddressColumn.setModel("SYS_UNIT.ADDRESS");
    lmNameColumn = new Column();
    lmNameColumn.setModel("LM.LM_NAME");
    unitStatusColumn = new Column();
    unitStatusColumn.setModel("SYS_UNIT.UNIT_STATUS");

    unitIdColumn.setVisible(0);

    this.unitDataSet.setColumns(new Column[] {unitIdColumn, unitCodeColumn, unitNameColumn,
        inputCodeColumn, telNumColumn, unitAddressColumn, lmNameColumn, unitStatusColumn});

    this.unitDataSet.open();
    // Cloning after open gives the selected list the same columns; RefreshHook widens it later if
    // results bring more columns.
    this.selectedDataSet = this.unitDataSet.cloneDataSetStructure();
    this.selectedDataSet.setEditable(false);
    this.selectedDataSet.open();

    // Modal, so select blocks in setVisible until the dialog closes.
    this.setModal(true);
    this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("SELECT_OF"),
                                       DataModel.getDefault().getCaption("SYS_UNIT")));
    this.westPanel = new JPanel();
    GridBagLayout layout1 = new GridBagLayout();
    westPanel.setLayout(layout1);
    westPanel.setVisible(false);
    this.getContentPane().add(this.westPanel, BorderLayout.WEST);
    this.selectedPanel = new JPanel();
    this.selectedPanel.setBorder(
      new TitledBorder(null, DataModel.getDefault().getCaption("SELECTED_LIST"),
                       TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
                       null, null));
    this.selectedPanel.setLayout(new BorderLayout());
    this.westPanel.add(this.selectedPanel,
            new GridBagConstraints(0, 0, 1, 1, 0.5, 1.0,
                                   GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                   new Insets(0, 0, 0, 0), 0, 0));
    this.selectedScrollPane = new TableScrollPane();
    this.selectedPanel.add(this.selectedScrollPane, BorderLayout.CENTER);
    this.selectedTable = new JdbTable();
    this.selectedTable.setName("unitTable");
    this.selectedTable.addMouseListener(new UnitTableMouseListener());
    this.selectedTable.setDataSet(this.selectedDataSet);
    this.selectedScrollPane.setViewportView(this.selectedTable);
    // Pane sizes follow the table's row height: a 16-pixel row gives a 160×320 selected pane, and
    // the list below gets 352×320.
    this.selectedScrollPane.setPreferredSize(new Dimension(
            selectedTable.getRowHeight() * 10,
            selectedTable.getRowHeight() * 20));
    this.summaryPanel = new JPanel();
    this.selectedPanel.add(this.summaryPanel, BorderLayout.SOUTH);
    GridBagLayout layout5 = new GridBagLayout();
    // Rows and columns of 5 pixels frame the label and the count, and the weighted first column
    // pushes both to the right.
    layout5.rowHeights = new int[] {5, 0, 5};
    layout5.columnWidths = new int[] {5, 0, 0, 5};
    layout5.columnWeights = new double[] {1.0, 0.0, 0.0, 0.0};
    this.summaryPanel.setLayout(layout5);
    this.lineCountLabel = new JLabel();
    this.lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    this.summaryPanel.add(this.lineCountLabel,
            new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.CENTER,
                                   GridBagConstraints.NONE,
                                   new Insets(0, 0, 0, 0), 0, 0));
    this.lineCountValue = new JLabel();
    this.lineCountValue.setText("0");
    this.summaryPanel.add(this.lineCountValue,
            new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.CENTER,
                                   GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                                   0, 0));
    this.moveButtonsPanel = new JPanel();
    GridBagLayout layout4 = new GridBagLayout();
    layout4.columnWidths = new int[] {5, 0, 5};
    // The move buttons sit in rows 0, 2, 4 and 6, with 5-pixel gaps in the odd rows.
    layout4.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0};
    this.moveButtonsPanel.setLayout(layout4);
    this.westPanel.add(this.moveButtonsPanel,
            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.CENTER,
                                   GridBagConstraints.BOTH,
                                   new Insets(0, 0, 0, 0), 0, 0));
    this.moveLeftButton = new JButton();
    this.moveLeftButton.setAction(moveLeftAction);
    this.moveButtonsPanel.add(this.moveLeftButton,
            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));
    this.moveAllLeftButton = new JButton();
    this.moveAllLeftButton.setAction(moveAllLeftAction);
    this.moveButtonsPanel.add(moveAllLeftButton,
            new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,new Insets(0, 0, 0, 0),
                                   0, 0));
    this.moveRightButton = new JButton();
    moveRightButton.setAction(this.moveRightAction);
    this.moveButtonsPanel.add(moveRightButton,
            new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));

    this.moveAllRightButton = new JButton();
    this.moveAllRightButton.setAction(this.moveAllRightAction);
    this.moveButtonsPanel.add(moveAllRightButton,
            new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));
    this.centerPanel = new JPanel();
    this.centerPanel.setLayout(new BorderLayout());
    this.getContentPane().add(this.centerPanel, BorderLayout.CENTER);
    filterPanel = new DataSetFilterPanel();
    filterPanel.setBorder(
        new TitledBorder(null, DataModel.getDefault().getCaption("FILTER_CONDITIONS"),
                         TitledBorder.DEFAULT_JUSTIFICATION,
                         TitledBorder.DEFAULT_POSITION, null, null));
    filterPanel.setName("filterPanel");

    this.centerPanel.add(this.filterPanel, BorderLayout.PAGE_START);
    this.listPanel = new JPanel();
    this.listPanel.setBorder(
        new TitledBorder(null, DataModel.getDefault().getCaption("LIST"),
                         TitledBorder.DEFAULT_JUSTIFICATION,
                         TitledBorder.DEFAULT_POSITION, null, null));
    this.listPanel.setLayout(new BorderLayout());
    this.centerPanel.add(this.listPanel, BorderLayout.CENTER);

    this.listScrollPane = new TableScrollPane();
    this.listPanel.add(this.listScrollPane, BorderLayout.CENTER);

    this.listTable = new JdbTable();
    this.listTable.setName("listTable");
    this.listTable.addMouseListener(new ListTableMouseListener());
    this.listTable.setEditable(false);    
    this.listTable.setDataSet(this.unitDataSet);
    this.listScrollPane.setPreferredSize(new Dimension(
            listTable.getRowHeight() * 22, 
            listTable.getRowHeight() * 20));
    this.listScrollPane.setViewportView(this.listTable);
    this.eastPanel = new JPanel();
    GridBagLayout layout3 = new GridBagLayout();
    layout3.columnWidths = new int[] {5, 0, 5};
    // Controls sit in odd rows and the even rows are 5-pixel gaps. The spacer in gap row 6 carries
    // the vertical weight, pushing Mark All, Find and Next to the bottom.
    layout3.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
    this.eastPanel.setLayout(layout3);
    this.getContentPane().add(this.eastPanel, BorderLayout.EAST);
    this.selectButton = new JButton();
    this.selectButton.setAction(this.selectAction);
    this.eastPanel.add(this.selectButton,
            new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));
    this.cancelButton = new JButton();
    this.cancelButton.setAction(this.cancelAction);
    this.eastPanel.add(this.cancelButton,
            new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));
    this.steppingCheckBox = new JCheckBox();
    this.steppingCheckBox.setAction(this.advancedSelectAction);
    this.eastPanel.add(this.steppingCheckBox,
            new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                                   GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL,
                                   new Insets(0, 0, 0, 0), 0, 0));

    spacerPanel = new JPanel();
    this.eastPanel.add(this.spacerPanel,
                       new GridBagConstraints(1, 6, 1, 1, 0.0, 1.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.BOTH,
                                              new Insets(0, 0, 0, 0), 0, 0));

    markAllButton = new JButton();
    markAllButton.setAction(this.markAllAction);
    this.eastPanel.add(this.markAllButton,
                       new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    findButton = new JButton();
    findButton.setAction(this.findAction);
    this.eastPanel.add(this.findButton,
                       new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    findNextButton = new JButton();
    findNextButton.setAction(this.findNextAction);
    this.eastPanel.add(this.findNextButton,
                       new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    // Left empty here; the first-open load hands it to the worker through attachDesktop.
    this.southPanel = new JPanel();
    this.southPanel.setLayout(new BorderLayout());
    this.getContentPane().add(this.southPanel, BorderLayout.SOUTH);
    shieldPanel = new DataSetFilterPanel();
    shieldPanel.setName("shieldPanel");
    shieldPanel.setBorder(
        new TitledBorder(null, DataModel.getDefault().getCaption("SHIELD_CONDITIONS"),
                         TitledBorder.DEFAULT_JUSTIFICATION,
                         TitledBorder.DEFAULT_POSITION, null, null));
    // The shield panel sits below the list, and its conditions filter the loaded rows locally.
    this.centerPanel.add(this.shieldPanel, BorderLayout.PAGE_END);
  }
}
