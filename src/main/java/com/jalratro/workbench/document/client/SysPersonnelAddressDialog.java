/*
 * Modal Swing dialog that loads the address rows for one filterKey from a server stub into a local
 * StorageDataSet, then edits and saves them or lets the user pick one. The table and text fields
 * are bound to that data set. Every server call runs through the shared VisibleWireWorker: a
 * worker does the call and a hook gets the result back. When the window opens, the worker first
 * loads the hot-key settings, then installKeyBindings binds the shortcuts and starts the first
 * refresh. A dirty flag, set by the data set listeners and cleared after a load, save or cancel,
 * decides which actions are enabled and whether closing asks first. The static edit and select
 * methods build the dialog, block while it is shown, and return one row's column values or null.
 */
package com.jalratro.workbench.document.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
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
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.intf.SysPersonnelAddress;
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

/**
 * In edit mode (selectMode false) the toolbar is shown. In select mode the toolbar is hidden and
 * only the Select and Cancel buttons on the east side are shown.
 */
public class SysPersonnelAddressDialog extends JDialog {

	/**
	 * The actions are created as field initialisers, so they exist before setup runs and
	 * buildComponents can attach them to the buttons.
	 */
	private CloseAction closeAction = new CloseAction();
	private RefreshAction refreshAction = new RefreshAction();
	private NewAction newAction = new NewAction();
	private SaveAction saveAction = new SaveAction();
	private CancelAction cancelAction = new CancelAction();
	private SelectAction selectAction = new SelectAction();
	private GiveUpAction giveUpAction = new GiveUpAction();
	private DeleteAction deleteAction = new DeleteAction();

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
	private JdbTable table;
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
	private JPanel footerPanel;
	private JPanel buttonPanel;
	private JButton selectButton;
	private JButton giveUpButton;
	/**
	 * The one worker is shared by hot-key loading, refresh and save. Each action checks isIdle
	 * before it sets a hook and worker and calls start, so only one job is set up at a time.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	/**
	 * Stays null until loadHotKeys runs on the worker. It is read afterwards by
	 * installKeyBindings.
	 */
	private String hotKeys = null;
	/**
	 * Both maps are keyed by the codes RF, NW, SV, CA and DL, and installKeyBindings fills them
	 * together. An action gets no entry when its configured key text cannot be parsed.
	 */
	private HashMap<String, KeyStroke> keyStrokes = new HashMap<String, KeyStroke>();
	private HashMap<String, Action> actions = new HashMap<String, Action>();
	/**
	 * addable enables New, Delete and the address button. contentEditable lets the text fields be
	 * edited. dirty marks unsaved changes. confirmed is set to true only by SelectAction. The
	 * static methods set addable and contentEditable after construction, but before the window
	 * opens and installKeyBindings reads them.
	 */
	private boolean addable = true, contentEditable = false, dirty = false,
			confirmed = false;
	/**
	 * Sent to the server with both list and flush, so it selects which address rows this dialog
	 * loads and saves.
	 */
	private BigDecimal filterKey = null;

	
	public SysPersonnelAddressDialog() {
		setup(false);
	}
	
	public SysPersonnelAddressDialog(boolean selectMode) {
		setup(selectMode);
	}

	
	public SysPersonnelAddressDialog(Frame owner, boolean selectMode) {
		super(owner);
		setup(selectMode);
	}

	
	public SysPersonnelAddressDialog(Dialog owner, boolean selectMode) {
		super(owner);
		setup(selectMode);
	}
	
	/**
	 * Runs the same steps for every constructor. The list area is sized at 25 by 6 row heights, so
	 * a row height of 16 gives 400 by 96 pixels. The mode decides whether the toolbar or the
	 * select buttons are visible. The listeners are added after the components and data set exist.
	 */
	private void setup(boolean selectMode) {
		try {
			buildComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		tableScrollPane.setPreferredSize(new Dimension(table.getRowHeight()
				* 25, table.getRowHeight() * 6));
		toolBar.setVisible(!selectMode);
		buttonPanel.setVisible(selectMode);
		pack();		
		addWindowListener(new ThisWindowListener());
		// The first edit marks the dialog dirty and refreshes the action states once. Later edits
		// skip this while dirty is already set. validateRow runs before a new or changed row is
		// posted, and its exception rejects the post.
		dataSet.addEditListener(new EditAdapter() {

			@Override
			public void modifying(DataSet dataSet) {
				if (!dirty) {
					dirty = true;
					updateActionStates();
				}
			}

			@Override
			public void adding(DataSet dataSet, ReadWriteRow newRow)
					throws Exception {
				validateRow(newRow);
			}

			@Override
			public void updating(DataSet dataSet, ReadWriteRow newRow,
					ReadRow oldRow) throws Exception {
				validateRow(newRow);
			}
			
		});
		// Data changes also mark the dialog dirty. ListHook sets dirty back to false after
		// loadFromRecordSet, so loading rows does not leave the dialog looking edited.
		dataSet.addDataChangeListener(new DataChangeAdapter() {
			
			@Override
			public void dataChanged(DataChangeEvent event) {
				if (!dirty) {
					dirty = true;
					updateActionStates();
				}
			}
			
		});
	}
	
	/**
	 * Each column takes its metadata from the data model name it is given. The last column,
	 * MAX_LINE_NUM, is hidden and aggregates the largest LINE_NUM over the set (no group columns).
	 * validateRow reads it to number new rows.
	 */
	private void buildComponents() throws DataSetException, Exception {
		dataSet = new StorageDataSet();
	    
	    Column lineNumColumn = new Column();  
	    lineNumColumn.setModel("SYS_PRSNL_ADDR.LINE_NUM"); 
	    
	    Column postcodeColumn = new Column();  
	    postcodeColumn.setModel("SYS_PRSNL_ADDR.POSTCODE"); 
	    
	    Column provinceColumn = new Column();  
	    provinceColumn.setModel("SYS_PRSNL_ADDR.PROVINCE"); 
	    
	    Column cityColumn = new Column();  
	    cityColumn.setModel("SYS_PRSNL_ADDR.CITY"); 
	    
	    Column districtColumn = new Column();  
	    districtColumn.setModel("SYS_PRSNL_ADDR.DISTRICT"); 
	    
	    Column addressColumn = new Column();  
	    addressColumn.setModel("SYS_PRSNL_ADDR.ADDRESS");
	    addressColumn.addColumnCustomEditListener(new MainDataSetAddressColumnCustomEditListener());
	    
	    // Aggregated maximum of LINE_NUM, used to number new rows
	    Column maxLineNumColumn = new Column();  
	    // This column shares the LINE_NUM model but has its own name. Its non-zero calc type makes
	    // getValues and DeleteAction skip it.
	    maxLineNumColumn.setModel("SYS_PRSNL_ADDR.LINE_NUM");  
	    maxLineNumColumn.setColumnName("MAX_LINE_NUM");  
	    maxLineNumColumn.setCalcType(2);  
	    maxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));  
	    maxLineNumColumn.setVisible(0);
	    
	    // getValues iterates the columns in this order, and DeleteAction clears them in this
	    // order.
	    dataSet.setColumns(new Column[] { lineNumColumn, postcodeColumn, provinceColumn, cityColumn, districtColumn, addressColumn, maxLineNumColumn });
	    
	    setTitle(DataModel.getDefault().getCaption("SYS_PRSNL_ADDR")); 
	    // Being modal makes setVisible(true) in edit and select block until the dialog is
	    // disposed. Those methods rely on this to read the results afterwards.
	    setModal(true);
	    getContentPane().setLayout(new BorderLayout(0, 0));
	    toolBar = new JToolBar();
	    getContentPane().add(toolBar, BorderLayout.NORTH);
	    closeButton = new JButton();
	    closeButton.setAction(closeAction);
	    closeButton.setText("");
	    toolBar.add(closeButton);
	    toolBar.addSeparator();
	    refreshButton = new JButton();
	    refreshButton.setAction(refreshAction);
	    refreshButton.setText("");
	    toolBar.add(refreshButton);
	    toolBar.addSeparator();
	    newButton = new JButton();
	    newButton.setAction(newAction);
	    newButton.setText("");
	    toolBar.add(newButton);
	    saveButton = new JButton();
	    saveButton.setAction(saveAction);
	    saveButton.setText("");
	    toolBar.add(saveButton);
	    cancelButton = new JButton();
	    cancelButton.setAction(cancelAction);
	    cancelButton.setText("");
	    toolBar.add(cancelButton);
	    toolBar.addSeparator();
	    deleteButton = new JButton();
	    deleteButton.setAction(deleteAction);
	    deleteButton.setText("");
	    toolBar.add(deleteButton);
	    centerPanel = new JPanel();
	    centerPanel.setLayout(new BorderLayout(0, 0));
	    getContentPane().add(centerPanel, BorderLayout.CENTER);
	    listPanel = new JPanel();
	    listPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));  
	    centerPanel.add(listPanel, BorderLayout.CENTER);
	    listPanel.setLayout(new BorderLayout(0, 0));
	    tableScrollPane = new TableScrollPane();
	    listPanel.add(tableScrollPane);
	    table = new JdbTable();
	    table.setDataSet(dataSet);
	    // The table is only for browsing. Values are edited in the bound fields below it. The
	    // line-number field is also read-only, because validateRow assigns the numbers.
	    table.setEditable(false);
	    tableScrollPane.setViewportView(table);
	    contentPanel = new JPanel();
	    contentPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("CONTENT"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));  
	    centerPanel.add(contentPanel, BorderLayout.SOUTH);
	    GridBagLayout gbl_contentPanel = new GridBagLayout();
	    // Grid columns 0, 3 and 6 and rows 1, 3, 5 and 7 are 5-pixel gaps. Columns 2 and 5, which
	    // hold the fields, take the extra width.
	    gbl_contentPanel.columnWeights = new double[]{0.0, 0.0, 1.0, 0.0, 0.0, 1.0, 0.0};
	    gbl_contentPanel.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5};
	    gbl_contentPanel.rowHeights = new int[]{0, 5, 0, 5, 0, 5, 0, 5};
	    contentPanel.setLayout(gbl_contentPanel);
	    lineNumLabel = new JLabel();
	    lineNumLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL_ADDR.LINE_NUM")); 
	    contentPanel.add(lineNumLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    lineNumField = new JdbTextField();
	    lineNumField.setEditable(false);
	    lineNumField.setDataSet(dataSet);
	    lineNumField.setColumnName("LINE_NUM");
	    contentPanel.add(lineNumField, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	    postcodeLabel = new JLabel();
	    postcodeLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL_ADDR.POSTCODE")); 
	    contentPanel.add(postcodeLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    postcodeField = new JdbTextField();
	    postcodeField.setDataSet(dataSet);
	    postcodeField.setColumnName("POSTCODE");
	    postcodeField.setColumns(15);
	    contentPanel.add(postcodeField, new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	    provinceLabel = new JLabel();
	    provinceLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL_ADDR.PROVINCE")); 
	    contentPanel.add(provinceLabel, new GridBagConstraints(4, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    provinceField = new JdbTextField();
	    provinceField.setDataSet(dataSet);
	    provinceField.setColumnName("PROVINCE");
	    provinceField.setColumns(15);
	    contentPanel.add(provinceField, new GridBagConstraints(5, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	    cityLabel = new JLabel();
	    cityLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL_ADDR.CITY")); 
	    contentPanel.add(cityLabel, new GridBagConstraints(1, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    cityField = new JdbTextField();
	    cityField.setDataSet(dataSet);
	    cityField.setColumnName("CITY");
	    contentPanel.add(cityField, new GridBagConstraints(2, 4, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	    districtLabel = new JLabel();
	    districtLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL_ADDR.DISTRICT")); 
	    contentPanel.add(districtLabel, new GridBagConstraints(4, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    districtField = new JdbTextField();
	    districtField.setDataSet(dataSet);
	    districtField.setColumnName("DISTRICT");
	    contentPanel.add(districtField, new GridBagConstraints(5, 4, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	    addressLabel = new JLabel();
	    addressLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL_ADDR.ADDRESS")); 
	    contentPanel.add(addressLabel, new GridBagConstraints(1, 6, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    addressPanel = new JPanel();
	    contentPanel.add(addressPanel, new GridBagConstraints(2, 6, 4, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	    addressPanel.setLayout(new BorderLayout(0, 0));
	    addressField = new JdbTextField();
	    addressField.setDataSet(dataSet);
	    addressField.setColumnName("ADDRESS");
	    addressPanel.add(addressField, BorderLayout.CENTER);
	    // Bound to the same ADDRESS column as the text field next to it. installKeyBindings
	    // disables it when rows are not addable.
	    addressButton = new JdbButton();
	    addressButton.setDataSet(dataSet);
	    addressButton.setColumnName("ADDRESS");
	    addressButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
	    addressButton.setMargin(new Insets(0, 0, 0, 0));
	    addressPanel.add(addressButton, BorderLayout.EAST);
	    footerPanel = new JPanel();
	    // The footer in row 7 has vertical weight 1, so it takes any spare height below the
	    // fields.
	    contentPanel.add(footerPanel, new GridBagConstraints(1, 7, 5, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	    footerPanel.setLayout(new BorderLayout(0, 0));
	    buttonPanel = new JPanel();
	    // This panel is only visible in select mode. southPanel below is handed to
	    // wireWorker.attachDesktop when the window opens.
	    getContentPane().add(buttonPanel, BorderLayout.EAST);
	    GridBagLayout gbl_buttonPanel = new GridBagLayout();
	    gbl_buttonPanel.columnWidths = new int[]{5, 0, 5};
	    gbl_buttonPanel.rowHeights = new int[]{5, 0, 5, 0, 5};
	    gbl_buttonPanel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 1.0};
	    buttonPanel.setLayout(gbl_buttonPanel);
	    selectButton = new JButton();
	    selectButton.setAction(selectAction);
	    buttonPanel.add(selectButton, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    giveUpButton = new JButton();
	    giveUpButton.setAction(giveUpAction);
	    buttonPanel.add(giveUpButton, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    southPanel = new JPanel();
	    getContentPane().add(southPanel, BorderLayout.SOUTH);
	    southPanel.setLayout(new BorderLayout(0, 0));

	  }
	
	/**
	 * Runs on the worker. The parameter is stored in a field rather than returned, and
	 * installKeyBindings ignores its result argument.
	 */
	private Object loadHotKeys() {
		hotKeys = SysParameterHelper.getValue("DEFAULT_HOT_KEYS"); 
		return null;
	}

	/**
	 * Parses hotKeys as semicolon-separated CODE=KEY pairs. Empty entries, entries without '=' and
	 * entries ending in '=' are skipped. For example, "RF=F5;NW=;x" keeps only RF mapped to F5.
	 * The split is at the first '=', so "A=B=C" maps A to "B=C".
	 */
	private void installKeyBindings(Object result) {
		HashMap<String, String> defs = new HashMap<String, String>();
		if (hotKeys != null) {
			for (String kv : hotKeys.split(";")) {
				if (kv.length() == 0 || kv.indexOf('=') < 0
						|| kv.indexOf('=') == kv.length() - 1) {
					continue;
				}
				int equalsSignPosition = kv.indexOf('=');
				String key = kv.substring(0, equalsSignPosition);
				String value = kv.substring(equalsSignPosition + 1);
				defs.put(key, value);
			}
		}
		String[] initialKeys = new String[] {"RF", "NW", "SV", "CA", "DL"};
		String[] initialValues = new String[] {
				"CTRL+R",
				"CTRL+N",
				"CTRL+S",
				"CTRL+Z",
				"CTRL+D"
		};
		Action[] initialActions = new Action[] {refreshAction, newAction, saveAction, cancelAction, deleteAction};
		// A configured key that builds a keystroke is used. A configured key that does not build
		// one leaves that action unbound. An action with no entry gets its default, so a missing
		// DL gets CTRL+D.
		for (int i = 0; i < initialKeys.length; i++) {
			String key = initialKeys[i];
			String value = defs.get(key);
			KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(value);
			if (keyStroke == null) {
				if (value != null) {
					continue;
				}
				value = initialValues[i];
				keyStroke = KeyStrokeHelper.buildKeyStroke(value);
			}
			keyStrokes.put(key, keyStroke);
			actions.put(key, initialActions[i]);
			// The key text is appended to the tooltip after a space, so the tooltip shows the
			// caption followed by the shortcut.
			initialActions[i]
					.putValue(
							AbstractAction.SHORT_DESCRIPTION,
							initialActions[i].getValue(AbstractAction.SHORT_DESCRIPTION)
									+ " " + value);
		}
		// The same bindings go on the content pane for any focused descendant, and again on the
		// table's own maps.
		InputMap inputMap = ((JComponent) getContentPane())
				.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = ((JComponent) getContentPane()).getActionMap();
		for (String key : actions.keySet()) {
			inputMap.put(keyStrokes.get(key), key);
			actionMap.put(key, actions.get(key));
		}
		inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		actionMap = table.getActionMap();
		for (String key : actions.keySet()) {
			inputMap.put(keyStrokes.get(key), key);
			actionMap.put(key, actions.get(key));
		}
		// The text fields are locked when either flag is false. The address button is disabled
		// only when rows are not addable, so an addable dialog with read-only content keeps the
		// button.
		if (!addable || !contentEditable) {
			for (JdbTextField tf : new JdbTextField[] {postcodeField,
					provinceField, cityField, districtField, addressField}) {
				tf.setEditable(false);
			}
			if (!addable) {
				addressButton.setEnabled(false);
			}
		}
		updateActionStates();
		// Deferred to a later event, so the first list load starts after the current hook, which
		// cleared the hook, corrector and resumer, has returned.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				refreshAction.actionPerformed(new ActionEvent(refreshAction,
						0, (String) refreshAction
								.getValue(AbstractAction.ACTION_COMMAND_KEY)));
			}

		});
	}

	/**
	 * Refresh is offered only when there are no unsaved changes, because it empties the data set.
	 * Save and Cancel are offered only while dirty. Delete needs addable and at least one row.
	 */
	private void updateActionStates() {
		refreshAction.setEnabled(!dirty);
		newAction.setEnabled(addable);
		saveAction.setEnabled(dirty);
		cancelAction.setEnabled(dirty);
		deleteAction.setEnabled(addable && !dataSet.isEmpty());
	}
	
	private void validateRow(ReadWriteRow row) {
		if (!row.isNull("LINE_NUM")
				&& row.getBigDecimal("LINE_NUM").compareTo(BigDecimal.ZERO) == 0) {
			return;
		}
		if (row.getString("ADDRESS").length() == 0) { 
			addressField.requestFocusInWindow();
			throw new ColumnRequiredException(row.getColumn("ADDRESS"), addressField);
		}
		// A row being inserted is renumbered even when it already holds a LINE_NUM.
		if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
			row.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM")
						.add(BigDecimal.ONE));
		}
	}

	private void confirmClose() {
		if (dirty) {
			// Yes saves and then closes. No drops the changes and closes. Cancel, or
			// closing the prompt itself, leaves the dialog open.
			switch (JOptionPane
					.showConfirmDialog(
							this,
							DataModel
									.getDefault()
									.getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"),
							getTitle(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
			case JOptionPane.YES_OPTION:
				// The cleaner removes itself when the worker calls it. It closes the dialog only
				// if dirty is false by then. A save that fails leaves dirty set, so the dialog
				// stays open with the changes.
				wireWorker.setCleaner(new WireWorker.Cleaner() {

					@Override
					public void clean() {
						wireWorker.setCleaner(null);
						if (!dirty) {
							dispose();
						}
					}
					
				});
				saveAction.actionPerformed(new ActionEvent(saveAction, 0,
						(String) saveAction
								.getValue(AbstractAction.ACTION_COMMAND_KEY)));
				break;
			case JOptionPane.NO_OPTION:
				// Stops any running job, throws the changes away through cancelAction, then closes
				// without saving.
				wireWorker.interrupt();
				cancelAction.actionPerformed(new ActionEvent(cancelAction, 0,
						(String) saveAction
								.getValue(AbstractAction.ACTION_COMMAND_KEY)));
				dispose();
				break;
			case JOptionPane.CANCEL_OPTION:
			default:
				break;
			}
		} else {
			// Nothing is unsaved, so any running job is stopped and the dialog closes at once.
			wireWorker.interrupt();
			dispose();
		}
	}

	/**
	 * Reads the current row only. Each column except LINE_NUM and the calculated MAX_LINE_NUM is
	 * put into the map under its name, which gives POSTCODE, PROVINCE, CITY, DISTRICT and ADDRESS.
	 */
	private HashMap<String, Object> getValues() {
		HashMap<String, Object> values = new HashMap<String, Object>();
		Variant variant = new Variant();
		for (Column column : dataSet.getColumns()) {
			if (column.getColumnName().equals("LINE_NUM")
					|| column.getCalcType() != 0) {
				continue;
			}
			dataSet.getVariant(column.getColumnName(), variant);
			values.put(column.getColumnName(), variant.getAsObject());
		}
		return values;
	}
	
	/**
	 * The owner is picked by the parent's type, and with no usable parent the dialog has no owner.
	 * The result is not the row the user was on. It is the values of the row whose LINE_NUM is 0,
	 * or null when the set is empty or has no such row.
	 */
	public static HashMap<String, Object> edit(Component parent, final BigDecimal filterKey, boolean addable, boolean contentEditable) {
		SysPersonnelAddressDialog dialog;
		if (parent != null && parent instanceof java.awt.Dialog) {
			dialog = new SysPersonnelAddressDialog((java.awt.Dialog) parent,
					false);
		} else if (parent != null && parent instanceof java.awt.Frame) {
			dialog = new SysPersonnelAddressDialog((java.awt.Frame) parent,
					false);
		} else {
			dialog = new SysPersonnelAddressDialog(false);
		}
		dialog.filterKey = filterKey;
		dialog.addable = addable;
		dialog.contentEditable = contentEditable;
		dialog.setLocationRelativeTo(parent);
		// Blocks here until the dialog is disposed, because the dialog is modal.
		dialog.setVisible(true); 
		if (!dialog.dataSet.isEmpty()) {
			DataRow row = new DataRow(dialog.dataSet, new String[] { "LINE_NUM" });
			row.setBigDecimal("LINE_NUM", BigDecimal.ZERO);
			if (dialog.dataSet.locate(row, 32)) {
				return dialog.getValues();
			}
		}
		return null;
	}

	/**
	 * Select mode never allows editing. The result is the current row's values only if
	 * SelectAction closed the dialog. Cancel, the window's close button or an empty list gives
	 * null.
	 */
	public static HashMap<String, Object> select(Component parent, String title, final BigDecimal filterKey) {
		SysPersonnelAddressDialog dialog;
		if (parent != null && parent instanceof java.awt.Dialog) {
			dialog = new SysPersonnelAddressDialog((java.awt.Dialog) parent, true);
		} else if (parent != null && parent instanceof java.awt.Frame) {
			dialog = new SysPersonnelAddressDialog((java.awt.Frame) parent, true);
		} else {
			dialog = new SysPersonnelAddressDialog(true);
		}
		// The title fills the SELECT_OF caption with the caption of the given title key, or with
		// SYS_PRSNL_ADDR when title is null.
		dialog.setTitle(
				MessageFormat.format(DataModel.getDefault().getCaption("SELECT_OF"), 
						DataModel.getDefault().getCaption(title != null ? title : "SYS_PRSNL_ADDR"))); 
		dialog.filterKey = filterKey;
		dialog.addable = false;
		dialog.contentEditable = false;
		dialog.contentEditable = false;
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true); 
		if (dialog.confirmed) {
			return dialog.getValues();
		} else {
			return null;
		}
	}

	/**
	 * Each entry in addressFields is "target:source" or a single name used for both. For example,
	 * "ZIP:POSTCODE;CITY" sets column ZIP from the map's POSTCODE and column CITY from CITY. Names
	 * the data set does not have are skipped. Each value is converted to the target column's data
	 * type.
	 */
	public static void setAddress(DataSet dataSet, String addressFields, HashMap<String, Object> address) {
		Variant variant = new Variant();
		for (String nn : addressFields.split(";")) {
			String[] ns = nn.split(":");
			String tn = ns[0];
			String n = ns.length > 1 ? ns[1] : tn;
			if (dataSet.hasColumn(tn) != null) {
				variant.setAsObject(address.get(n), dataSet.getColumn(tn).getDataType());
				dataSet.setVariant(tn, variant);
			}
		}
	}
	
	/**
	 * Opens the address editor on the current row's five address columns. If the editor returns
	 * values, all five are written back to the row and the edited column's new text is returned.
	 * If the editor returns null, null is returned.
	 */
	private class MainDataSetAddressColumnCustomEditListener implements ColumnCustomEditListener {

		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			String addressFields = "POSTCODE;PROVINCE;CITY;DISTRICT;ADDRESS";
			HashMap address = AddressEditor.defaultEditor.edit(SysPersonnelAddressDialog.this, "SYS_PRSNL_ADDR.ADDRESS", AddressEditor.getAddress(dataSet, addressFields));
			if (address != null) {
				AddressEditor.setAddress(dataSet, addressFields, address);
				Variant variant = new Variant();
				variant.setString(dataSet.getString(column.getColumnName()));
				return variant;
			} else {
				return null;
			}
		}
		
	}

	/**
	 * Window events start the loading when the window opens, and closing goes through the same
	 * confirmation as the Close action.
	 */
	private class ThisWindowListener extends WindowAdapter {

		@Override
		public void windowOpened(WindowEvent e) {
			// Registration is paired with the deregistration in windowClosed.
			DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(
					new DataSet[] { dataSet }, SysPersonnelAddressDialog.this);
			wireWorker.attachDesktop(getTitle(),
					3, southPanel,
					new Component[] { toolBar, listPanel, contentPanel });
			// Each of the three callbacks clears all three, so none of them fires again for later
			// refresh or save jobs, which set only their own hook. A successful hot-key load goes
			// on to installKeyBindings. A corrected error or a resume closes the dialog.
			wireWorker.setHook(new WireWorker.Hook() {

				@Override
				public void hook(Object result) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					installKeyBindings(result);
				}

			});
			wireWorker.setCorrector(new WireWorker.Corrector() {

				@Override
				public void correct(Throwable throwable) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					dispose();
				}

			});
			wireWorker.setResumer(new WireWorker.Resumer() {

				@Override
				public void resume() {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					dispose();
				}

			});
			wireWorker.setWorker(new WireWorker.Worker() {

				@Override
				public Object work() throws Throwable {
					return loadHotKeys();
				}

			});
			wireWorker.start();
		}

		@Override
		public void windowClosing(WindowEvent e) {
			confirmClose();
		}

		@Override
		public void windowClosed(WindowEvent e) {
			// A floating toolbar is no longer a child of the content pane and sits in its own
			// window. That window is disposed here, so it does not outlive the dialog.
			if (toolBar.getParent() != getContentPane()) {
				Container parent = toolBar.getTopLevelAncestor();
				if (parent instanceof Window) {
					((Window) parent).dispose();
				}
			}
			DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(
					new DataSet[] { dataSet });
		}

	}
	
	/**
	 * The same path as the window's close button, so unsaved changes are prompted in both cases.
	 */
	private class CloseAction extends AbstractAction {

		public CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null); 
			if (!Beans.isDesignTime()) {
				putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
			}
			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			confirmClose();
		}

	}
	
	private class RefreshAction extends AbstractAction {

		public RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null); 
			if (!Beans.isDesignTime()) {
				putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
			}
			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			// Ignored while another job is running, so a load never overlaps a save.
			if (!wireWorker.isIdle()) {
				return;
			}
			// Rows are cleared before the server call, so the list stays empty until ListHook
			// loads the result.
			dataSet.empty();
			
			class ListWorker implements WireWorker.Worker {

				@Override
				public Object work() throws Throwable {
					VariantHolder recordSetVh = new VariantHolder();
					recordSetVh.value = new TransientRecordSet();
					VariantHolder messageVh = new VariantHolder();
					final SysPersonnelAddress sptValue = 
		 	    	   (SysPersonnelAddress) (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SysPersonnelAddress.class);                          
		 	    	// On failure the server's message becomes the exception text, and the hook
		 	    	// does not run with a result.
		 	    	if (sptValue.list(filterKey, recordSetVh, messageVh)) {
		 	    		return recordSetVh.value;
		 	    	} else {
		 	    		throw new Exception((String) messageVh.value);
		 	    	}
				}
				
			}
			
			wireWorker.setWorker(new ListWorker());
			
			class ListHook implements WireWorker.Hook {

				@Override
				public void hook(Object result) {
					wireWorker.setHook(null);
					// After loading, dirty is cleared, because the load itself fired data-change
					// events. Moving to the first row is deferred to a later event, and only when
					// there are rows.
					DataSetHelper.loadFromRecordSet(dataSet, (RecordSet) result, true, null, -1);
					dirty = false;
					if (!dataSet.isEmpty()) {
						SwingUtilities.invokeLater(new Runnable() {

							@Override
							public void run() {
								dataSet.first();
								updateActionStates();
							}

						});
					} else {
						updateActionStates();
					}
				}

			}
			
			wireWorker.setHook(new ListHook());
			wireWorker.start();
		}

	}

	/**
	 * Adds an empty row after the last one. LINE_NUM is not set here. validateRow numbers the row
	 * when it is posted.
	 */
	private class NewAction extends AbstractAction {

		public NewAction() {
			super(DataModel.getDefault().getCaption("NEW"), null); 
			if (!Beans.isDesignTime()) {
				putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/add.png")));
			}
			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			if (!wireWorker.isIdle()) {
				return;
			}
			// Focus leaves the bound fields before the insert, and then returns to the table.
			toolBar.requestFocusInWindow();
			dataSet.last();
			dataSet.insertRow(false);
			dirty = true;
			updateActionStates();
			table.requestFocusInWindow();
		}

	}

	private class SaveAction extends AbstractAction {

		public SaveAction() {
			super(DataModel.getDefault().getCaption("SAVE"), null); 
			if (!Beans.isDesignTime()) {
				putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/save.png")));
			}
			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			// Nothing happens when the dialog is clean or the worker is busy.
			if (!dirty || !wireWorker.isIdle()) {
				return;
			}
			if (dataSet != null) {
				// Posting runs validateRow on the row being edited. If it throws, the action ends
				// before anything is collected or sent.
				dataSet.post();
			}
			final DeltaRecordSet deltaRs = new DeltaRecordSet();
			// Only the pending changes are collected into the delta that SaveWorker sends to flush
			// together with filterKey.
			DataSetHelper.saveToDeltaRecordSet(dataSet, deltaRs, false, false);
			class SaveHook implements WireWorker.Hook {

				@Override
				public void hook(Object result) {
					wireWorker.setHook(null);
					// If the server returns a delta, its values are backfilled into the rows.
					// mergeChanges then marks every change as saved, so a later Cancel cannot undo
					// them.
					if (result != null) {
						DataSetHelper.backfillFromDeltaRecordSet(dataSet,
								(DeltaRecordSet) result);
					}
					dataSet.mergeChanges(false);
					dirty = false;
					// Returns to the current row after merging, so the bound controls show the
					// saved values.
					dataSet.goToRow(dataSet.getLongRow());
					updateActionStates();
				}

			}
			wireWorker.setHook(new SaveHook());
			class SaveWorker implements WireWorker.Worker {

				private Object delta;

				public SaveWorker(Object delta) {
					this.delta = delta;
				}

				@Override
				public Object work() throws Throwable {
					VariantHolder affected = new VariantHolder();
					VariantHolder message = new VariantHolder();
					if (!((SysPersonnelAddress) (new RMIProxy(Consumer
							.getDefaultConsumer().getSession())).newStub(SysPersonnelAddress.class)).flush(
							filterKey, delta, affected, message)) {
						throw new Exception((String) message.value);
					}
					return affected.value;
				}
				
			}
			wireWorker.setWorker(new SaveWorker(deltaRs));
			wireWorker.start();
		}

	}

	/**
	 * Drops the row being edited, then reverts the changes not yet merged by a load or save.
	 * Afterwards the dialog is clean again.
	 */
	private class CancelAction extends AbstractAction {

		public CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null); 
			if (!Beans.isDesignTime()) {
				putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/cancel.png")));
			}
			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CANCEL"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			if (!dirty || !wireWorker.isIdle()) {
				return;
			}
			dataSet.cancel();
			dataSet.reset();
			dirty = false;
			if (!dataSet.isEmpty()) {
				dataSet.goToRow(dataSet.getRow());
			}
			updateActionStates();
		}

	}

	/**
	 * An empty list cannot be confirmed. select reads the current row's values once the dialog is
	 * disposed.
	 */
	private class SelectAction extends AbstractAction {

		public SelectAction() {
			super(DataModel.getDefault().getCaption("SELECT"), null); 
			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SELECT"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			if (dataSet.isEmpty()) {
				return;
			}
			confirmed = true;
			dispose();
		}

	}
	
	private class GiveUpAction extends AbstractAction {

		public GiveUpAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null); 
			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CANCEL"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			confirmed = false;
			dispose();
		}

	}

	/**
	 * The affected rows are collected as internal row ids before anything changes, because
	 * deleting rows shifts table positions. With more than one row selected, each selected table
	 * row is visited to read its id. Otherwise only the current row is used.
	 */
	private class DeleteAction extends AbstractAction {

		public DeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE"), null); 
			if (!Beans.isDesignTime()) {
				putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/delete.png")));
			}
			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			if ((dataSet.isEmpty() && !dataSet.isEditingNewRow()) || !wireWorker.isIdle()) {
				return;
			}
			long[] rows;
			if (table.getSelectedRowCount() > 1) {
				int[] selectedRows = table.getSelectedRows();
				rows = new long[selectedRows.length];
				for (int i = 0; i < selectedRows.length; i++) {
					dataSet.goToRow(selectedRows[i]);
					rows[i] = dataSet.getInternalRow();
				}
			} else {
				rows = new long[] { dataSet.getInternalRow() };
			}
			for (long row : rows) {
				// A new, unposted row is cancelled rather than deleted. The loop then moves on
				// without going to the stored row.
				if (dataSet.isEditingNewRow()) {
					dataSet.cancel();
					continue;
				}
				dataSet.goToInternalRow(row);
				// Line 0 is never deleted, only its contents are cleared
				if (dataSet.getBigDecimal("LINE_NUM").compareTo(BigDecimal.ZERO) == 0) { 
					for (Column column : dataSet.getColumns()) {
						if (column.getColumnName().equals("LINE_NUM")
								|| column.getCalcType() != 0) {
							continue;
						}
						dataSet.setAssignedNull(column.getColumnName());
					}
				} else {
					dataSet.deleteRow();
				}
			}
			// Deletions and cleared values stay pending in the data set until Save sends them.
			// Cancel can still revert them.
			dirty = true;
			if (!dataSet.isEmpty()) {
				dataSet.goToRow(dataSet.getRow());
			}
			updateActionStates();
		}

	}
}
