/*
 * Shows the roles and privileges assigned to one unit next to those that can still be allocated,
 * lets the user move rows between the paired lists, and saves, cancels, copies, pastes or views a
 * date-filtered log of the assignments. Opening the window calls loadData, which fetches the unit
 * header, the code list for the log lookup and the view and modify permissions in a worker. Its
 * hook then fires the refresh action, which fetches what the visible tab needs. Moves change the
 * selected data sets, and their edit listeners set the dirty flags. Every change ends in
 * refreshButtons, and all remote work goes through the one shared wireWorker.
 */
package com.jalratro.workbench.security.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.security.intf.SysDomain;
import com.jalratro.workbench.security.intf.SysUnitPa;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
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

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Every tab, list and flag lives in this one dialog instance, so nothing is shared between two
 * open dialogs except the values that CopyAction stores in the consumer environment.
 */
public class SysUnitPaDialog extends JDialog {
	
	
	/**
	 * Filter panel for availRoleSet; AvailRoleDataSetRowFilterListener asks it, row by row,
	 * whether an available role is shown.
	 */
	private DataSetFilterPanel roleFilterPanel;
	/**
	 * Lookup source for the GR_RV_DESC pick list column of logDataSet; loadData fills it from the
	 * GR_RV code record set.
	 */
	private StorageDataSet codeDataSet;
	private StorageDataSet logDataSet;
	/**
	 * Available sets hold what the owner may allocate, minus what is already selected; the
	 * selected sets hold the unit's current assignments and are the only sets that save sends.
	 */
	private StorageDataSet availRoleSet;
	private StorageDataSet selRoleSet;
	private StorageDataSet availPrivSet;
	private StorageDataSet selPrivSet;
	private JPanel logListPanel;
	private JPanel logFilterFiller;
	private JPanel infoFiller;
	private JPanel southPanel;
	private JLabel logCountValue;
	private JLabel logCountLabel;
	private JPanel logFooterPanel;
	private JdbTable logTable;
	private TableScrollPane logScrollPane;
	private JDatePicker toDatePicker;
	private JLabel toDateLabel;
	private JDatePicker fromDatePicker;
	private JLabel fromDateLabel;
	private JPanel logFilterPanel;
	private JPanel logPanel;
	private JdbTable availPrivTable;
	private TableScrollPane availPrivScrollPane;
	private JButton removeAllPrivButton;
	private JButton removePrivButton;
	private JButton addAllPrivButton;
	private JButton addPrivButton;
	private JLabel selPrivCountValue;
	private JLabel selPrivCountLabel;
	private JPanel selPrivFooterPanel;
	private JdbTable selPrivTable;
	private TableScrollPane selPrivScrollPane;
	private JPanel availPrivPanel;
	private JPanel privButtonPanel;
	private JPanel selPrivPanel;
	private JPanel privilegePanel;
	private JdbTable availRoleTable;
	private TableScrollPane availRoleScrollPane;
	private JButton removeAllRoleButton;
	private JButton removeRoleButton;
	private JButton addAllRoleButton;
	private JButton addRoleButton;
	private JLabel selRoleCountValue;
	private JLabel selRoleCountLabel;
	private JPanel selRoleFooterPanel;
	private JdbTable selRoleTable;
	private TableScrollPane selRoleScrollPane;
	private JPanel availRolePanel;
	private JPanel roleButtonPanel;
	private JPanel selRolePanel;
	private JPanel rolePanel;
	private JTabbedPane mainTabbedPane;
	private JTextField unitNameField;
	private JLabel domainNameLabel;
	private JTextField unitCodeField;
	private JLabel domainCodeLabel;
	private JPanel infoPanel;
	private JPanel centerPanel;
	private JButton cancelButton;
	private JButton saveButton;
	private JButton refreshButton;
	private JButton closeButton;
	private JButton copyButton;
	private JButton pasteButton;
	private JToolBar toolBar;
	private DataSetFilterPanel privFilterPanel;

	/**
	 * Taken from the UNIT_ID of the record loaded in loadData's hook. Every fetch and the save use
	 * this field, and RefreshAction does nothing while it is still null.
	 */
	private BigDecimal unitId;
	/**
	 * One worker is reused by every action; each action replaces its worker and hook before
	 * calling start, so a new run takes over the current worker and hook settings.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	/**
	 * Reused across log queries; buildLogFilter replaces its root on every call, so no condition
	 * carries over from the previous query.
	 */
	private ConditionTree conditionTree = new ConditionTree();

	/**
	 * True while there are unsaved moves; setDirty keeps it in step with the two flags below and
	 * refreshes the buttons.
	 */
	private boolean dirty = false;
	private boolean selPrivChanged = false;
	private boolean selRoleChanged = false;
	private BigDecimal currentUnitId = null;
	/**
	 * Makes loadData a one-time step; the loadData hook and the refresh hook both set it to false.
	 */
	private boolean firstLoad = true;
	/**
	 * While true, refreshButtons returns at once and leaves every button and count as it was.
	 */
	private boolean locked = false;
	/**
	 * Both stay false until checkPermissions runs inside the loadData worker, so the save, cancel
	 * and move buttons stay disabled until then.
	 */
	private boolean canView;
	private boolean canModify;

	private CloseAction closeAction = new CloseAction();
	private RefreshAction refreshAction = new RefreshAction();
	private SaveAction saveAction = new SaveAction();
	private CancelAction cancelAction = new CancelAction();
	CopyAction copyAction = new CopyAction();
	PasteAction pasteAction = new PasteAction();
	/**
	 * Each move action is shared by the privilege and role buttons and picks its lists from the
	 * event source.
	 */
	private MoveLeftAction moveLeftAction = new MoveLeftAction();
	private MoveAllLeftAction moveAllLeftAction = new MoveAllLeftAction();
	private MoveRightAction moveRightAction = new MoveRightAction();
	private MoveAllRightAction moveAllRightAction = new MoveAllRightAction();
	
	/**
	 * The owner is the frame that execute finds above the caller; init builds the window, but data
	 * loading waits until the window is opened.
	 */
	public SysUnitPaDialog(Frame owner, BigDecimal unitId,boolean modal){
		super(owner, modal);
		// currentUnitId holds the id passed to this dialog. loadData queries with this value,
		// not with the unitId field.
		this.currentUnitId = unitId;
		init();
	}
	
	/**
	 * Same as the frame constructor, for callers whose nearest window is a dialog.
	 */
	public SysUnitPaDialog(Dialog owner, BigDecimal unitId, boolean modal){
		super(owner, modal);
		this.currentUnitId = unitId;
		init();
	}

	/**
	 * The order matters: buildComponents must create the filter panels and available sets before
	 * loadConfig and the listeners are attached, and pack must come after everything is added.
	 */
	private void init(){
		try{
			buildComponents();
		}catch (Exception e){
			e.printStackTrace();
		}
	
		// The filter settings are stored under the class path plus the panel name, for example
		// com/jalratro/workbench/security/client/SysUnitPaDialog#availPrivShieldPanel.
		privFilterPanel.loadConfig(availPrivSet, SysUnitPaDialog.class.getName().replace('.', '/') + '#' + privFilterPanel.getName());
		// Changing a filter condition calls refilter, which runs AvailPrivDataSetRowFilterListener
		// again over every available privilege row.
		privFilterPanel.addFilterListener(new DataSetFilterPanel.FilterListener(){
			public void filter(ReadRow readrow) {
				availPrivSet.refilter();
			}
		});
		
		roleFilterPanel.loadConfig(availRoleSet, SysUnitPaDialog.class.getName().replace('.', '/') + '#' + roleFilterPanel.getName());
		roleFilterPanel.addFilterListener(new DataSetFilterPanel.FilterListener(){
			public void filter(ReadRow readrow) {
				availRoleSet.refilter();
			}
		});
		
	    // pack sizes the window from the preferred sizes set in buildComponents, such as the
	    // 15-row square scroll panes.
	    this.pack();
	    HelpManager.getDefault().registerHelpKey(this.getRootPane(), this.getClass().getName());     
	    // The worker is tied to this dialog's title, south panel, toolbar and center panel before
	    // any worker runs.
	    wireWorker.attachDesktop(getTitle(), 3, southPanel, new Component[] {toolBar, centerPanel});
	}

	/**
	 * Walks up the parent chain to the nearest JFrame or JDialog and uses it as owner. For
	 * example, a button inside a panel of a JDialog yields that JDialog. If the chain ends without
	 * a window, nothing is created or shown.
	 */
	public static void execute(Component parent, BigDecimal unitId, boolean modal){
		SysUnitPaDialog dialog = null;
		Component c = parent;
		while (c != null && !(c instanceof JFrame) && !(c instanceof JDialog))
			c = c.getParent();
		if (c != null) {
			if (c instanceof JFrame)
				dialog = new SysUnitPaDialog((JFrame) c, unitId, modal);
			else if (c instanceof JDialog)
				dialog = new SysUnitPaDialog((JDialog) c, unitId, modal);
		}
		if (dialog == null)
			return;
		
		// For a modal dialog, setVisible blocks the caller until the dialog is disposed.
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
	}
	
	/**
	 * Runs only on the first window opening. Its worker fetches the header and code list and
	 * checks permissions; its hook fills the header fields and then triggers the first refresh.
	 */
	private void loadData(){
		if (!firstLoad) {
				return;
		}
		wireWorker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				RecordSet[] recordSet = new RecordSet[2];
				// The query uses currentUnitId, because the unitId field is still null at this
				// point.
				BigDecimal unitId = currentUnitId;
				VariantHolder[] header = {new VariantHolder(), new VariantHolder()};
				header[1].value = new TransientRecordSet();
				// The remote call fills header[1] with the unit record set and, on failure, puts a
				// message into header[0], which becomes the RemoteException text.
				if (!((SysDomain) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysDomain.class)).get(unitId, header[1], header[0]))
					throw new RemoteException((String)header[0].value);
					
				recordSet[0] = (RecordSet) header[1].value;
				recordSet[1] = SysCodeHelper.getRecordSet("GR_RV");
				// Permissions are checked inside the worker, so canView and canModify are set
				// before the hook reads them.
				checkPermissions();
				return recordSet;
			}
		});

		wireWorker.setHook(new WireWorker.Hook() {
			public void hook(Object result){
				// The hook clears itself first so it cannot run for a later start of the shared
				// worker.
				wireWorker.setHook(null);
				// Without view permission the worker is interrupted and the dialog disposed.
				if (!canView){
					wireWorker.interrupt();
					dispose();
				}
				RecordSet[] rss = (RecordSet[]) result;

				// Only the first record is read. From here on, the unitId field is what every
				// fetch and the save use.
				unitId = rss[0].getRecord(0).getField("UNIT_ID").getNumber();
				unitCodeField.setText(rss[0].getRecord(0).getField("UNIT_CODE").getString());
				unitNameField.setText(rss[0].getRecord(0).getField("UNIT_NAME").getString());
				
				DataSetHelper.loadFromRecordSet(codeDataSet,
						rss[1]);
				// firstLoad is cleared before the refresh, and by now unitId is set, so
				// RefreshAction passes its null check and loads the tab that is showing.
				firstLoad = false;
				refreshAction.actionPerformed(new ActionEvent(refreshAction,
						0, (String) refreshAction
								.getValue(Action.ACTION_COMMAND_KEY)));
			}
		});

		wireWorker.start();
	}
	
	/**
	 * All fetch methods share one pattern: header[1] starts as an empty TransientRecordSet that
	 * the server fills, header[0] receives the error text, and a false return becomes a
	 * RemoteException. Here the query is for the privileges already assigned to unitId.
	 */
	private Object fetchPrivileges() throws RemoteException {
		VariantHolder[] header = {new VariantHolder(), new VariantHolder()};
		header[1].value = new TransientRecordSet();
		if (!((SysUnitPa) new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(SysUnitPa.class)).getPrivileges(
				unitId, header[1], header[0]))
			throw new RemoteException((String) header[0].value);

		return (RecordSet) header[1].value;
	}

	/**
	 * Allocatable lists are asked for by the session's OWNER_ID, not by unit, so they can include
	 * entries the unit already holds; excludeSelected removes those after loading.
	 */
	private Object fetchAllocatablePrivileges() throws RemoteException {
		VariantHolder[] header = {new VariantHolder(), new VariantHolder()};
		header[1].value = new TransientRecordSet();
		BigDecimal ownerId = ((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
		if (!((SysUnitPa) new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(SysUnitPa.class)).getAllocatablePrivileges(
				ownerId, header[1], header[0]))
			throw new RemoteException((String) header[0].value);

		return (RecordSet) header[1].value;
	}

	/**
	 * Roles currently assigned to unitId, loaded into selRoleSet by the refresh hook.
	 */
	private Object fetchRoles() throws RemoteException {
		VariantHolder[] header = {new VariantHolder(), new VariantHolder()};
		header[1].value = new TransientRecordSet();

		if (!((SysUnitPa) new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(SysUnitPa.class)).getRoles(unitId,
				header[1], header[0]))
			throw new RemoteException((String) header[0].value);

		return (RecordSet) header[1].value;
	}

	/**
	 * Roles the owner may hand out, keyed by OWNER_ID like fetchAllocatablePrivileges.
	 */
	private Object fetchAllocatableRoles() throws RemoteException {
		VariantHolder[] header = {new VariantHolder(), new VariantHolder()};
		header[1].value = new TransientRecordSet();
		BigDecimal ownerId = ((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
		if (!((SysUnitPa) new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(SysUnitPa.class)).getAllocatableRoles(
				ownerId, header[1], header[0]))
			throw new RemoteException((String) header[0].value);

		return (RecordSet)header[1].value;
	}
	
	/**
	 * The log query for unitId is narrowed by the date condition that buildLogFilter reads from
	 * the two date pickers at call time.
	 */
	private Object fetchLog() throws RemoteException {
		VariantHolder[] header = { new VariantHolder(), new VariantHolder() };
		header[1].value = new TransientRecordSet();
		
		if (!((SysUnitPa) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysUnitPa.class)).viewLog(unitId, buildLogFilter(), header[1], header[0]))
				throw new RemoteException((String) header[0].value);
		return (RecordSet) header[1].value;
	}
	
	// Removes from availSet every row that is already in selectedDataSet.
	private void excludeSelected(StorageDataSet availSet, StorageDataSet selectedDataSet) {
		// The key column is chosen from availSet, PRIV_ID before ROLE_ID. A set with neither
		// column is left as it is.
		DataRow dataRow = null;
		if (availSet.hasColumn("PRIV_ID") != null) {
			dataRow = new DataRow(availSet, "PRIV_ID");
		} else if (availSet.hasColumn("ROLE_ID") != null) {
			dataRow = new DataRow(availSet, "ROLE_ID");
		} else {
			return;
		}
		// availSet.reset() runs before any matching. CancelAction calls this method after
		// resetting the selected set, so the available list is rebuilt against the restored
		// selection rather than adjusted move by move.
		availSet.reset();
		selectedDataSet.first();
		// Each selected row's key is copied into dataRow and looked up in availSet; a hit is
		// deleted. For example, selected PRIV_IDs A and B against available A and C leaves only C
		// available.
		for (int i = 0; i < selectedDataSet.getRowCount(); i++, selectedDataSet.next()) {
			if (selectedDataSet.hasColumn("PRIV_ID") != null) {
				dataRow.setString("PRIV_ID", selectedDataSet.getString("PRIV_ID"));
			} else {
				dataRow.setString("ROLE_ID", selectedDataSet.getString("ROLE_ID"));
			}
			if (availSet.locate(dataRow, 32))
				availSet.deleteRow();
		}
		// Both cursors go back to the first row so the tables open at the top.
		availSet.first();
		selectedDataSet.first();
	}

	/**
	 * A single date gives one comparison leaf: from only gives OP_TIME >= from, to only gives
	 * OP_TIME <= to. Both dates give one leaf holding from at index 0 and to at index 1. With
	 * neither date, the AND root has no children. The tree is returned in a map under the key
	 * filter.
	 */
	private Object buildLogFilter() {
		HashMap parameter = new HashMap();
		conditionTree.setRoot(new ConditionJointNode("AND"));
		Date fromDate = fromDatePicker.getDate();
		Date toDate = toDatePicker.getDate();
		if (fromDate != null && toDate == null) {
			ConditionLeafNode nodeDate = new ConditionLeafNode("OP_TIME", 11, ">=");
			nodeDate.setDate(fromDate);
			conditionTree.addChildLast(conditionTree.getRoot(), nodeDate);
		} else if (fromDate == null && toDate != null) {
			ConditionLeafNode nodeDate = new ConditionLeafNode("OP_TIME", 11, "<=");
			nodeDate.setDate(toDate);
			conditionTree.addChildLast(conditionTree.getRoot(), nodeDate);	
		} else if (fromDate != null && toDate != null){
			ConditionLeafNode nodeDate = new ConditionLeafNode("OP_TIME", 11, "BT");
			nodeDate.setDate(0, fromDate);
			nodeDate.setDate(1, toDate);
			conditionTree.addChildLast(conditionTree.getRoot(), nodeDate);					
		}
			parameter.put("filter", conditionTree);
		return parameter;
	}
	
	/**
	 * Works in two passes. The first copies each selected row into t, posting each one, and
	 * records its internal row id. The second deletes by those ids. Deleting in the first pass
	 * would shift the view indexes of later selections: with rows 2 and 5 selected, deleting 2
	 * would make the old row 5 become row 4. The add and delete fire the edit listeners that set
	 * the dirty flags.
	 */
	private void moveSelectedRows(final JdbTable availTable, final DataSet t) { 
		// With no row selected there is nothing to move.
		if (availTable.getSelectedRow() < 0)
			return;
		DataSet dataset = availTable.getDataSet();
		int[] selectedRowIndexes = availTable.getSelectedRows();
		DataRow dataRow = new DataRow(dataset);
		DataRow dataRow_t = new DataRow(t);
		long[] selectedRowInternals = new long[selectedRowIndexes.length];
		for (int i = 0; i < selectedRowIndexes.length; i++) {
			
			dataset.getDataRow(selectedRowIndexes[i], dataRow);
			dataRow.copyTo(dataRow_t);
			t.addRow(dataRow_t);
			t.post();
			dataset.goToRow(selectedRowIndexes[i]);
			selectedRowInternals[i] = dataset.getInternalRow();
		}
		for (int i = 0; i < selectedRowInternals.length; i++) {
			dataset.goToInternalRow(selectedRowInternals[i]);
			dataset.deleteRow();
		}
	}
	
	/**
	 * Only the rows the table shows are selected, so for an available list with active filter
	 * conditions only the rows that pass the filter are moved.
	 */
	private void moveAllRows(final JdbTable availTable, final DataSet t) {
		availTable.selectAll();
		moveSelectedRows(availTable, t);
	}

	/**
	 * Mirror of moveSelectedRows, with the selected table as source and an available set as
	 * target; it uses the same two-pass copy, then delete by internal row.
	 */
	private void moveSelectedRowsBack(final JdbTable selectedTable,
			final DataSet availSet) {
		if (selectedTable.getSelectedRow() < 0)
			return;
		DataSet dataset = selectedTable.getDataSet();
		int[] selectedRowIndexes = selectedTable.getSelectedRows();
		DataRow dataRow = new DataRow(dataset);
		DataRow dataRow_t = new DataRow(availSet);
		long[] selectedRowInternals = new long[selectedRowIndexes.length];
		for (int i = 0; i < selectedRowIndexes.length; i++) {
			dataset.getDataRow(selectedRowIndexes[i], dataRow);
			dataRow.copyTo(dataRow_t);
			availSet.addRow(dataRow_t);
			availSet.post();
			dataset.goToRow(selectedRowIndexes[i]);
			selectedRowInternals[i] = dataset.getInternalRow();
		}
		for (int i = 0; i < selectedRowInternals.length; i++) {
			dataset.goToInternalRow(selectedRowInternals[i]);
			dataset.deleteRow();
		}
	}
	
	/**
	 * Selects every row of the selected table and moves them through the same two-pass copy and
	 * delete into availSet.
	 */
	private void moveAllRowsBack(final JdbTable selectedTable,
			final DataSet availSet) {
		selectedTable.selectAll();
		moveSelectedRows(selectedTable, availSet);
	}
	
	private boolean isDirty() {
		return dirty;
	}
	
	/**
	 * Every change of the flag also refreshes the buttons, so save, cancel, refresh and the log
	 * tab follow it at once.
	 */
	private void setDirty(boolean dirty) {
		this.dirty = dirty;
		refreshButtons();
	}

	/**
	 * Sets the two flags from SysUserPaHelper.validate for the view and modify privilege names.
	 * canView decides in loadData whether the dialog stays open; canModify gates save, cancel and
	 * every move button.
	 */
	private void checkPermissions() throws Exception {
		VariantHolder error = new VariantHolder();
 
		canView = SysUserPaHelper.validate(null, "SYS_UNIT_PRIVILEGE_VIEW", Global.UNKNOWN_ID ,error);
		canModify = SysUserPaHelper.validate(null, "SYS_UNIT_PRIVILEGE_MODIFY", Global.UNKNOWN_ID, error);
	}

	/**
	 * Only the privilege and role tabs drive the buttons. While dirty, refresh and the log tab are
	 * disabled so a reload cannot overwrite unsaved moves. Each add or remove pair needs an open,
	 * non-empty source list and modify permission. For example, with canModify true, three
	 * available privileges and no selected ones, add is enabled and remove is not.
	 */
	private void refreshButtons() {
		if (locked)
			return;
		if (mainTabbedPane.getSelectedComponent() == privilegePanel
				|| mainTabbedPane.getSelectedComponent() == rolePanel) {
			refreshAction.setEnabled(!isDirty());
			saveAction.setEnabled(isDirty() && canModify);
			cancelAction.setEnabled(isDirty() && canModify);
			int windex = mainTabbedPane.indexOfComponent(logPanel);
			mainTabbedPane.setEnabledAt(windex, !isDirty());
		
			if(availPrivSet.getRowCount() != 0 && availPrivSet.isOpen() && canModify){
				addPrivButton.setEnabled(true);
				addAllPrivButton.setEnabled(true);
			} else{
				addPrivButton.setEnabled(false);
				addAllPrivButton.setEnabled(false);
			}
			
			if(selPrivSet.getRowCount() != 0 && selPrivSet.isOpen() && canModify){
				removePrivButton.setEnabled(true);
				removeAllPrivButton.setEnabled(true);
			} else{
				removePrivButton.setEnabled(false);
				removeAllPrivButton.setEnabled(false);
			}
			
			if(availRoleSet.getRowCount() != 0 && availRoleSet.isOpen() && canModify){
				addRoleButton.setEnabled(true);
				addAllRoleButton.setEnabled(true);
			} else{
				addRoleButton.setEnabled(false);
				addAllRoleButton.setEnabled(false);
			}
			
			if(selRoleSet.getRowCount() != 0 && selRoleSet.isOpen() && canModify){
				removeRoleButton.setEnabled(true);
				removeAllRoleButton.setEnabled(true);
			} else{
				removeRoleButton.setEnabled(false);
				removeAllRoleButton.setEnabled(false);
			}
		} else {
			saveAction.setEnabled(false);
			cancelAction.setEnabled(false);
		}
		// The counts are updated on every call, whichever tab is showing.
		refreshCounts();
	}
	
	/**
	 * Shows the row counts of the two selected sets in their footers.
	 */
	private void refreshCounts() {
		selPrivCountValue.setText(Integer.toString(selPrivSet.getRowCount()));
		selRoleCountValue.setText(Integer.toString(selRoleSet.getRowCount()));
	}
	
	/**
	 * Both the close button and the window close box end here. Without unsaved changes the worker
	 * is interrupted and the dialog disposed at once.
	 */
	private void confirmClose() {
		if (isDirty()){
			// Yes saves and closes after the save. Cancel, or closing the prompt, keeps the
			// dialog open. No drops the changes and closes.
			switch (JOptionPane.showConfirmDialog(this, DataModel.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"),
					getTitle(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
			case JOptionPane.YES_OPTION:
				// The cleaner disposes only if the save's hook has cleared dirty, so a save that
				// leaves dirty set keeps the dialog open.
				wireWorker.setCleaner(new WireWorker.Cleaner() {
					public void clean() {
						wireWorker.setCleaner(null);	
						if(!dirty){
							dispose();
						}
					}
				});
				saveAction.actionPerformed(new ActionEvent(saveAction, 0, (String) saveAction.getValue(Action.ACTION_COMMAND_KEY)));
				break;
			case JOptionPane.CANCEL_OPTION:
			case JOptionPane.CLOSED_OPTION:
				return;
			// Any other answer, that is No, drops the pending changes and closes.
			default:
				wireWorker.interrupt();	
				dispose();
			}
		} else {
			wireWorker.interrupt();	
			dispose();
		}
	}
	
	/**
	 * Data sets are built before the tables and the pick list that refer to them, and codeDataSet
	 * is created first because the log pick list binds to it.
	 */
	private void buildComponents() throws Exception {
		this.codeDataSet = new StorageDataSet();

		this.selPrivSet = new StorageDataSet();
		this.selPrivSet.addEditListener(new SelPrivDataSetEditListener());
		
		Column col_PRIV_ID = new Column();
		// col_PRIV_ID is hidden and modeled on SYS_UNIT_PA.UNIT_ID, so selPrivSet differs from
		// availPrivSet only by this hidden column.
		col_PRIV_ID.setVisible(0);
		col_PRIV_ID.setModel("SYS_UNIT_PA.UNIT_ID");
		
		Column col_PRIV_ID1 = new Column();
		col_PRIV_ID1.setModel("SYS_UNIT_PA.PRIV_ID");
		
		Column col_DESCRIPTION = new Column();
		col_DESCRIPTION.setModel("SYS_PRIVILEGE.DESCRIPTION");
		
		Column col_PRIV_TYPE = new Column();
		col_PRIV_TYPE.setModel("SYS_PRIVILEGE.PRIV_TYPE");
		this.selPrivSet.setColumns(new Column[] { col_PRIV_ID, col_PRIV_ID1, col_DESCRIPTION, col_PRIV_TYPE });
		
		this.availPrivSet = new StorageDataSet();
		// The edit listener keeps the add buttons in step with the row count, and the row filter
		// applies privFilterPanel.
		this.availPrivSet.addEditListener(new UnselPrivDataSetEditListener());
		this.availPrivSet.addRowFilterListener(new AvailPrivDataSetRowFilterListener());
		
		Column col_PRIV_ID2 = new Column();
		col_PRIV_ID2.setModel("SYS_UNIT_PA.PRIV_ID");
		
		Column col_DESCRIPTION1 = new Column();
		col_DESCRIPTION1.setModel("SYS_PRIVILEGE.DESCRIPTION");
		
		Column col_PRIV_TYPE1 = new Column();
		col_PRIV_TYPE1.setModel("SYS_PRIVILEGE.PRIV_TYPE");
		this.availPrivSet.setColumns(new Column[] { col_PRIV_ID2, col_DESCRIPTION1, col_PRIV_TYPE1});
				
		this.selRoleSet = new StorageDataSet();
		this.selRoleSet.addEditListener(new SelRoleDataSetEditListener());
		
		Column col_UNIT_ID = new Column();
		col_UNIT_ID.setVisible(0);
		col_UNIT_ID.setModel("SYS_UNIT_PA.UNIT_ID");
		
		Column col_ROLE_ID = new Column();
		col_ROLE_ID.setModel("SYS_UNIT_PA.ROLE_ID");
		
		Column col_DESCRIPTION2 = new Column();
		col_DESCRIPTION2.setModel("SYS_ROLE.DESCRIPTION");
		this.selRoleSet.setColumns(new Column[] { col_UNIT_ID, col_ROLE_ID,col_DESCRIPTION2});
		
		this.availRoleSet = new StorageDataSet();
		this.availRoleSet.addRowFilterListener(new AvailRoleDataSetRowFilterListener());
		this.availRoleSet.addEditListener(new UnselRoleDataSetEditListener());
		
		Column col_ROLE_ID1 = new Column();
		col_ROLE_ID1.setModel("SYS_UNIT_PA.ROLE_ID");
		
		Column col_DESCRIPTION3 = new Column();
		col_DESCRIPTION3.setModel("SYS_ROLE.DESCRIPTION");
		this.availRoleSet.setColumns(new Column[] { col_ROLE_ID1,col_DESCRIPTION3 });
		
		this.logDataSet = new StorageDataSet();
		
		Column col_GR_RV = new Column();
		col_GR_RV.setModel("SYS_UNIT_PA.GR_RV");
		
		Column col_GR_RV_DESC = new Column();
		col_GR_RV_DESC.setCalcType(3);
		// GR_RV_DESC is looked up in codeDataSet by matching CODE to this set's GR_RV and shows
		// that code's DESCRIPTION.
		col_GR_RV_DESC.setPickList(new PickListDescriptor(codeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "GR_RV" }, "DESCRIPTION", true));
		col_GR_RV_DESC.setVisible(1);
		col_GR_RV_DESC.setModel("SYS_CODE_DESC.GR_RV_DESC");
		
		Column col_UNIT_CODE = new Column();
		col_UNIT_CODE.setModel("SYS_UNIT.UNIT_CODE");
		
		Column col_UNIT_NAME = new Column();
		col_UNIT_NAME.setModel("SYS_UNIT.UNIT_NAME");
		

		Column col_ROLE_ID2 = new Column();
		col_ROLE_ID2.setModel("SYS_ROLE.ROLE_ID");
		
		Column col_DESCRIPTION4 = new Column();
		col_DESCRIPTION4.setModel("SYS_ROLE.DESCRIPTION");
		
		Column col_PRIV_ID3 = new Column();
		col_PRIV_ID3.setModel("SYS_PRIVILEGE.PRIV_ID");
		
		Column col_DESCRIPTION5 = new Column();
		col_DESCRIPTION5.setModel("SYS_PRIVILEGE.DESCRIPTION");
		
		Column col_OPR_CODE = new Column();
		col_OPR_CODE.setModel("OPR.OPR_CODE");
		
		Column col_OPR_NAME = new Column();
		col_OPR_NAME.setModel("OPR.OPR_NAME");
		
		Column col_OP_TIME = new Column();
		col_OP_TIME.setModel("SYS_UNIT_PA.OP_TIME");
		
		this.logDataSet.setColumns(new Column[] { col_GR_RV, col_GR_RV_DESC, col_UNIT_CODE,col_UNIT_NAME,col_ROLE_ID2,col_DESCRIPTION4,col_PRIV_ID3,col_DESCRIPTION5,col_OPR_CODE,col_OPR_NAME,col_OP_TIME});
		
		this.setTitle(DataModel.getDefault().getCaption("SYS_UNIT_PRIV"));
		this.setResizable(true);
		// Closing the window does nothing by itself; ThisDialogListener sends it through
		// confirmClose so unsaved changes are prompted for.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new ThisDialogListener());

		this.toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		this.getContentPane().add(toolBar, BorderLayout.NORTH);
		
		this.closeButton = new JButton();
		this.closeButton.setAction(this.closeAction);
		// The action also sets a text; clearing it leaves an icon-only button whose tooltip comes
		// from SHORT_DESCRIPTION.
		this.closeButton.setText("");
		toolBar.add(this.closeButton);
		toolBar.addSeparator();
		
		this.refreshButton = new JButton();
		this.refreshButton.setAction(this.refreshAction);
		this.refreshButton.setText("");
		toolBar.add(this.refreshButton);
		toolBar.addSeparator();

		this.saveButton = new JButton();
		this.saveButton.setAction(this.saveAction);
		this.saveButton.setText("");
		toolBar.add(this.saveButton);
		
		this.cancelButton = new JButton();
		this.cancelButton.setAction(this.cancelAction);
		this.cancelButton.setText("");
		toolBar.add(this.cancelButton);
		toolBar.addSeparator();
		
		this.copyButton = new JButton();
		this.copyButton.setAction(this.copyAction);
		this.copyButton.setText("");
		toolBar.add(this.copyButton);
		
		this.pasteButton = new JButton();
		this.pasteButton.setAction(this.pasteAction);
		this.pasteButton.setText("");
		toolBar.add(this.pasteButton);
		
		this.centerPanel = new JPanel();
		this.centerPanel.setLayout(new BorderLayout());
		this.getContentPane().add(this.centerPanel, BorderLayout.CENTER);
		
		this.infoPanel = new JPanel();
		this.infoPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("INFO"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout infoPanelGridBagLayout = new GridBagLayout();
		// The 5-pixel rows and columns act as spacing; labels and fields sit in columns 1, 2, 4
		// and 5, and the filler in column 6 takes the spare width because its weightx is 1.
		infoPanelGridBagLayout.rowHeights = new int[] {0, 5};
		infoPanelGridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
		this.infoPanel.setLayout(infoPanelGridBagLayout);
		this.centerPanel.add(this.infoPanel, BorderLayout.NORTH);
		
		this.domainCodeLabel = new JLabel();
		this.domainCodeLabel.setText(DataModel.getDefault().getLabel("SYS_DOMAIN.DOMAIN_CODE"));
		this.infoPanel.add(this.domainCodeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		this.unitCodeField = new JTextField();
		this.unitCodeField.setColumns(20);
		this.unitCodeField.setEditable(false);
		this.infoPanel.add(this.unitCodeField, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		this.domainNameLabel = new JLabel();
		this.domainNameLabel.setText(DataModel.getDefault().getLabel("SYS_DOMAIN.DOMAIN_NAME"));
		this.infoPanel.add(this.domainNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		this.unitNameField = new JTextField();
		this.unitNameField.setEditable(false);
		this.unitNameField.setColumns(30);
		this.infoPanel.add(this.unitNameField, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		this.infoFiller = new JPanel();
		this.infoPanel.add(this.infoFiller, new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.mainTabbedPane = new JTabbedPane();
		// Switching tabs refreshes the buttons, because which buttons apply depends on the
		// selected tab.
		this.mainTabbedPane.addChangeListener(new ContentPaneChangeListener());
		this.centerPanel.add(this.mainTabbedPane, BorderLayout.CENTER);
		
		this.privilegePanel = new JPanel();
		this.privilegePanel.setName("privilegePanel");
		GridBagLayout privilegePanelGridBagLayout = new GridBagLayout();
		this.privilegePanel.setLayout(privilegePanelGridBagLayout);
		// The privilege tab is added first and so is selected at open; a refresh on it loads the
		// privilege and role lists together.
		this.mainTabbedPane.addTab(DataModel.getDefault().getCaption("SYS_PRIVILEGE"), null, this.privilegePanel, null);

		this.selPrivPanel = new JPanel();
		this.selPrivPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SELECTED_LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		this.selPrivPanel.setLayout(new BorderLayout());
		// The selected list is at gridx 0 on the left, the buttons in the middle and the available
		// list on the right, which is why < moves into the selected list.
		this.privilegePanel.add(this.selPrivPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		this.selPrivScrollPane = new TableScrollPane();
		this.selPrivPanel.add(this.selPrivScrollPane, BorderLayout.CENTER);

		this.selPrivTable = new JdbTable();
		this.selPrivTable.setEditable(false);
		this.selPrivTable.setName("selPrivTable");
		this.selPrivTable.addMouseListener(new SelPrivTableMouseListener());
		this.selPrivTable.setDataSet(this.selPrivSet);
		// The scroll pane is sized to 15 row heights in each direction.
		this.selPrivScrollPane.setPreferredSize(new Dimension(this.selPrivTable.getRowHeight() * 15, this.selPrivTable.getRowHeight() * 15));
		this.selPrivScrollPane.setViewportView(this.selPrivTable);
		
		selPrivFooterPanel = new JPanel();
		FlowLayout selPrivFooterPanelFlowLayout = new FlowLayout();
		selPrivFooterPanelFlowLayout.setAlignment(FlowLayout.RIGHT);
		this.selPrivFooterPanel.setLayout(selPrivFooterPanelFlowLayout);
		this.selPrivPanel.add(this.selPrivFooterPanel, BorderLayout.SOUTH);

		this.selPrivCountLabel = new JLabel();
		this.selPrivCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		this.selPrivFooterPanel.add(this.selPrivCountLabel);
		
		this.selPrivCountValue = new JLabel();
		this.selPrivCountValue.setText("0");
		this.selPrivFooterPanel.add(this.selPrivCountValue);
		
		this.privButtonPanel = new JPanel();
		GridBagLayout privButtonPanelGridBagLayout = new GridBagLayout();
		// Gap rows of 5 pixels separate the four buttons, placed in rows 0, 2, 4 and 6.
		privButtonPanelGridBagLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0};
		privButtonPanelGridBagLayout.columnWidths = new int[] {5, 0, 5};
		this.privButtonPanel.setLayout(privButtonPanelGridBagLayout);
		this.privilegePanel.add(this.privButtonPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		this.addPrivButton = new JButton();
		// The role tab's add button uses the same action; MoveLeftAction tells them apart by the
		// event source.
		this.addPrivButton.setAction(this.moveLeftAction);
		this.privButtonPanel.add(this.addPrivButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		this.addAllPrivButton = new JButton();
		this.addAllPrivButton.setAction(this.moveAllLeftAction);
		this.privButtonPanel.add(this.addAllPrivButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		this.removePrivButton = new JButton();
		this.removePrivButton.setAction(this.moveRightAction);
		this.privButtonPanel.add(this.removePrivButton, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		this.removeAllPrivButton = new JButton();
		this.removeAllPrivButton.setAction(this.moveAllRightAction);
		this.privButtonPanel.add(this.removeAllPrivButton, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.availPrivPanel = new JPanel();
		this.availPrivPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SELECTABLE_LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		this.availPrivPanel.setLayout(new BorderLayout());
		this.privilegePanel.add(this.availPrivPanel, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		this.privFilterPanel = new DataSetFilterPanel();
		// This name is part of the key init uses with loadConfig, so renaming the panel changes
		// where its filter settings are stored.
		this.privFilterPanel.setName("availPrivShieldPanel");
		this.privFilterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SHIELD_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		this.availPrivPanel.add(this.privFilterPanel, BorderLayout.SOUTH);
		
		this.availPrivScrollPane = new TableScrollPane();
		this.availPrivPanel.add(this.availPrivScrollPane);
		
		this.availPrivTable = new JdbTable();
		this.availPrivTable.setEditable(false);
		// The table's name differs from the field name; only the field name appears elsewhere in
		// this dialog.
		this.availPrivTable.setName("unselPrivTable");
		this.availPrivTable.addMouseListener(new UnselPrivTableMouseListener());
		this.availPrivScrollPane.setPreferredSize(new Dimension(this.availPrivTable.getRowHeight() * 15, this.availPrivTable.getRowHeight() * 15));
		this.availPrivTable.setDataSet(this.availPrivSet);
		this.availPrivScrollPane.setViewportView(this.availPrivTable);

		this.rolePanel = new JPanel();
		this.rolePanel.setName("rolePanel");
		GridBagLayout rolePanelGridBagLayout = new GridBagLayout();
		this.rolePanel.setLayout(rolePanelGridBagLayout);
		this.mainTabbedPane.addTab(DataModel.getDefault().getCaption("SYS_ROLE"), null, this.rolePanel, null);

		this.selRolePanel = new JPanel();
		this.selRolePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SELECTED_LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		this.selRolePanel.setLayout(new BorderLayout());
		this.rolePanel.add(this.selRolePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		

		this.selRoleScrollPane = new TableScrollPane();
		this.selRolePanel.add(this.selRoleScrollPane, BorderLayout.CENTER);
		
		this.selRoleTable = new JdbTable();
		this.selRoleTable.setEditable(false);
		this.selRoleTable.setName("selRoleTable");
		this.selRoleTable.addMouseListener(new SelRoleTableMouseListener());
		this.selRoleScrollPane.setPreferredSize(new Dimension(this.selRoleTable.getRowHeight() * 15, this.selRoleTable.getRowHeight() * 15));
		this.selRoleTable.setDataSet(this.selRoleSet);
		this.selRoleScrollPane.setViewportView(this.selRoleTable);
		
		selRoleFooterPanel = new JPanel();
		FlowLayout selRoleFooterPanelFlowLayout = new FlowLayout();
		selRoleFooterPanelFlowLayout.setAlignment(FlowLayout.RIGHT);
		this.selRoleFooterPanel.setLayout(selRoleFooterPanelFlowLayout);
		this.selRolePanel.add(this.selRoleFooterPanel, BorderLayout.SOUTH);
		
		this.selRoleCountLabel = new JLabel();
		this.selRoleCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		this.selRoleFooterPanel.add(this.selRoleCountLabel);
		
		this.selRoleCountValue = new JLabel();
		this.selRoleCountValue.setText("0");
		this.selRoleFooterPanel.add(this.selRoleCountValue);
		
		this.roleButtonPanel = new JPanel();
		GridBagLayout roleButtonPanelGridBagLayout = new GridBagLayout();
		roleButtonPanelGridBagLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0};
		roleButtonPanelGridBagLayout.columnWidths = new int[] {5, 0, 5};
		this.roleButtonPanel.setLayout(roleButtonPanelGridBagLayout);
		this.rolePanel.add(this.roleButtonPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		this.addRoleButton = new JButton();
		// Same four actions as the privilege buttons; each action checks its source against all
		// its buttons.
		this.addRoleButton.setAction(this.moveLeftAction);
		this.roleButtonPanel.add(this.addRoleButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		this.addAllRoleButton = new JButton();
		this.addAllRoleButton.setAction(this.moveAllLeftAction);
		this.roleButtonPanel.add(this.addAllRoleButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		this.removeRoleButton = new JButton();
		this.removeRoleButton.setAction(this.moveRightAction);
		this.roleButtonPanel.add(this.removeRoleButton, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		this.removeAllRoleButton = new JButton();
		this.removeAllRoleButton.setAction(this.moveAllRightAction);
		this.roleButtonPanel.add(this.removeAllRoleButton, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		this.availRolePanel = new JPanel();
		this.availRolePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SELECTABLE_LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		this.availRolePanel.setLayout(new BorderLayout());
		this.rolePanel.add(this.availRolePanel, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		this.roleFilterPanel = new DataSetFilterPanel();
		// Like the privilege filter, the name is part of the config key built in init.
		this.roleFilterPanel.setName("availRoleShieldPanel");
		this.roleFilterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SHIELD_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		this.availRolePanel.add(this.roleFilterPanel, BorderLayout.SOUTH);
		
		this.availRoleScrollPane = new TableScrollPane();
		this.availRolePanel.add(this.availRoleScrollPane, BorderLayout.CENTER);
		
		this.availRoleTable = new JdbTable();
		this.availRoleTable.setEditable(false);
		this.availRoleTable.setName("unselRoleTable");
		this.availRoleTable.addMouseListener(new UnselRoleTableMouseListener());
		this.availRoleScrollPane.setPreferredSize(new Dimension(this.availRoleTable.getRowHeight() * 15, this.availRoleTable.getRowHeight() * 15));
		this.availRoleTable.setDataSet(this.availRoleSet);
		this.availRoleScrollPane.setViewportView(this.availRoleTable);
		
		this.logPanel = new JPanel();
		this.logPanel.setName("logPanel");
		this.logPanel.setLayout(new BorderLayout());
		// The log tab comes third; refreshButtons disables it while there are unsaved moves.
		this.mainTabbedPane.addTab(DataModel.getDefault().getCaption("LOG"), null, this.logPanel, null);
		
		this.logFilterPanel = new JPanel();
		this.logFilterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("FILTER_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout logFilterPanelGridBagLayout = new GridBagLayout();
		logFilterPanelGridBagLayout.rowHeights = new int[] {0, 5};
		logFilterPanelGridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
		this.logFilterPanel.setLayout(logFilterPanelGridBagLayout);
		this.logPanel.add(this.logFilterPanel, BorderLayout.NORTH);
		
		this.fromDateLabel = new JLabel();
		this.fromDateLabel.setText(DataModel.getDefault().getLabel("FROM_DATE"));
		this.logFilterPanel.add(this.fromDateLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		this.fromDatePicker = new JDatePicker();
		this.logFilterPanel.add(this.fromDatePicker, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		this.toDateLabel = new JLabel();
		this.toDateLabel.setText(DataModel.getDefault().getLabel("TO_DATE"));
		this.logFilterPanel.add(this.toDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		this.toDatePicker = new JDatePicker();
		this.logFilterPanel.add(this.toDatePicker, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		this.logFilterFiller = new JPanel();
		this.logFilterPanel.add(this.logFilterFiller, new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		this.logFooterPanel = new JPanel();
		FlowLayout logFooterPanelFlowLayout = new FlowLayout();
		logFooterPanelFlowLayout.setAlignment(FlowLayout.RIGHT);
		this.logFooterPanel.setLayout(logFooterPanelFlowLayout);
		this.logPanel.add(this.logFooterPanel, BorderLayout.SOUTH);
		
		this.logCountLabel = new JLabel();
		this.logCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		this.logFooterPanel.add(this.logCountLabel);
		
		this.logCountValue = new JLabel();
		this.logCountValue.setText("0");
		this.logFooterPanel.add(this.logCountValue);

		this.logListPanel = new JPanel();
		this.logListPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		this.logListPanel.setLayout(new BorderLayout());
		this.logPanel.add(this.logListPanel);
		
		this.logScrollPane = new TableScrollPane();
		this.logListPanel.add(this.logScrollPane);
		
		this.logTable = new JdbTable();
		this.logTable.setEditable(false);
		this.logTable.setName("logTable");
		this.logTable.setDataSet(this.logDataSet);
		// The log table is twice as wide as the list tables, 30 by 15 row heights.
		this.logScrollPane.setPreferredSize(new Dimension(this.logTable.getRowHeight() * 30, this.logTable.getRowHeight() * 15));
		this.logScrollPane.setViewportView(this.logTable);
		
		// This panel is handed to wireWorker.attachDesktop in init.
		this.southPanel = new JPanel();
		this.southPanel.setLayout(new BorderLayout());
		this.getContentPane().add(this.southPanel, BorderLayout.SOUTH);
	}

	/**
	 * Loading waits for windowOpened, so the fetch starts only after the dialog is shown.
	 */
	private class ThisDialogListener extends WindowAdapter{
		public void windowOpened(WindowEvent e){
			loadData();
		}
		
		public void windowClosing(WindowEvent e){
			confirmClose();
		}
	}

	/**
	 * Tab selection fires while buildComponents is still adding tabs and before many fields exist;
	 * the isVisible check keeps refreshButtons from running then.
	 */
	private class ContentPaneChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			if (isVisible())
				refreshButtons();
		}
	}
	
	/**
	 * Each toolbar action loads its icon from the class path only outside design time and uses its
	 * caption as the tooltip.
	 */
	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);

			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(SysUnitPaDialog.class
						.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLOSE"));

		}

		public void actionPerformed(ActionEvent actioneven) {
			confirmClose();
		}
	}

	private class RefreshAction extends AbstractAction {
		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);

			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(SysUnitPaDialog.class
						.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("REFRESH"));
		}

		/**
		 * Does nothing until loadData has set unitId.
		 */
		public void actionPerformed(ActionEvent actioneven) {
			if (unitId == null)
				return;
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					RecordSet[] recordSets = new TransientRecordSet[5];
					// The privilege and role tabs fetch all four lists into slots 0 to 3; the log
					// tab fetches only slot 4. Slots left null are skipped by the hook, so a log
					// refresh leaves the lists untouched and the other way round.
					if (mainTabbedPane.getSelectedComponent() == privilegePanel
							|| mainTabbedPane.getSelectedComponent() == rolePanel) {
						recordSets[0] = (TransientRecordSet) fetchPrivileges();
						recordSets[1] = (TransientRecordSet) fetchAllocatablePrivileges();
						recordSets[2] = (TransientRecordSet) fetchRoles();
						recordSets[3] = (TransientRecordSet) fetchAllocatableRoles();
					} else if (mainTabbedPane.getSelectedComponent() == logPanel){
						recordSets[4] = (RecordSet) fetchLog();
					}
					
					return recordSets;
				}
			});
			
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					wireWorker.setHook(null);
	
					RecordSet rs = null;
					if (((RecordSet[]) result)[0] != null) {
						rs = ((RecordSet[]) result)[0];
						// Selected lists are reloaded before the available ones, so
						// excludeSelected matches against the fresh selection. resetStatus marks
						// the loaded rows as the baseline that cancel returns to.
						selPrivSet.empty();
						DataSetHelper.loadFromRecordSet(selPrivSet, rs,
								false, null);
						DataSetHelper.resetStatus(selPrivSet);
						selPrivSet.first();
					}

					if (((RecordSet[]) result)[1] != null) {
						rs = ((RecordSet[]) result)[1];
						availPrivSet.empty();
						DataSetHelper.loadFromRecordSet(availPrivSet, rs,
								false, null);
						// The available set is not reset after loading; excludeSelected removes
						// the rows already assigned.
						excludeSelected(availPrivSet, selPrivSet);
						availPrivSet.first();
					}

					if (((RecordSet[]) result)[2] != null) {
						rs = ((RecordSet[]) result)[2];
						selRoleSet.empty();
						DataSetHelper.loadFromRecordSet(selRoleSet, rs,
								false, null);
						DataSetHelper.resetStatus(selRoleSet);
						selRoleSet.first();
					}

					if (((RecordSet[]) result)[3] != null) {
						rs = ((RecordSet[]) result)[3];
						availRoleSet.empty();
						DataSetHelper.loadFromRecordSet(availRoleSet, rs,
								false, null);
						excludeSelected(availRoleSet, selRoleSet);
						availRoleSet.first();
					}
					
					if (((RecordSet[]) result)[4] != null) {
						rs = ((RecordSet[]) result)[4];
						logDataSet.empty();
						DataSetHelper.loadFromRecordSet(logDataSet, rs,
								false, null);
						DataSetHelper.resetStatus(logDataSet);
						logDataSet.first();
					}
					// Clears firstLoad as the loadData hook does, then updates buttons and counts
					// for the reloaded data.
					firstLoad = false;
					refreshButtons();
				}
			});
			
			wireWorker.start();
		}
	}

	private class SaveAction extends AbstractAction {
		SaveAction() {
			super(DataModel.getDefault().getCaption("SAVE"), null);

			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(SysUnitPaDialog.class
						.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/save.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("SAVE"));
		}

		/**
		 * Sends the changes of both selected sets with unitId in one allocate call. The worker
		 * throws on a false return, carrying the server's message.
		 */
		public void actionPerformed(ActionEvent actioneven) {
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					VariantHolder error = new VariantHolder();
					DeltaRecordSet roleSet = new DeltaRecordSet();
					DeltaRecordSet privSet = new DeltaRecordSet();
					// Each selected set is turned into a delta record set of its changes since the
					// last merge or reset.
					DataSetHelper.saveToDeltaRecordSet(selRoleSet, roleSet,
							false, false);
					DataSetHelper.saveToDeltaRecordSet(selPrivSet, privSet,
							false, false);
					if (!((SysUnitPa) new RMIProxy(Consumer.getDefaultConsumer()
							.getSession()).newStub(SysUnitPa.class)).allocate(
							unitId, roleSet, privSet, error))
						throw new RemoteException((String) error.value);

					return null;
				}
			});
			
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					wireWorker.setHook(null);

					// mergeChanges makes the current rows the new baseline, so a later cancel
					// returns to the saved state, and clearing the flags clears dirty through
					// setDirty.
					selPrivSet.mergeChanges(false);
					selRoleSet.mergeChanges(false);
					selPrivChanged = false;
					selRoleChanged = false;
					setDirty(selPrivChanged || selRoleChanged);
				}
			});
			
			wireWorker.start();
		}
	}

	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);

			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(SysUnitPaDialog.class
						.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/cancel.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CANCEL"));
		}

		/**
		 * Restores the last loaded or saved state. Each selected set is reset first and its
		 * available set rebuilt from it, so the order within each block must stay.
		 */
		public void actionPerformed(ActionEvent actionevent) {
			selPrivSet.reset();
			DataSetHelper.resetStatus(selPrivSet);
			excludeSelected(availPrivSet, selPrivSet);
			selPrivSet.first();
			availPrivSet.first();
			selPrivChanged = false;
			
			selRoleSet.reset();
			DataSetHelper.resetStatus(selRoleSet);
			excludeSelected(availRoleSet, selRoleSet);
			selRoleSet.first();
			availRoleSet.first();
			selRoleChanged = false;
			
			setDirty(false);
		}
	}
	
	/**
	 * Stores snapshots of the two selected lists in the consumer environment under UNIT_ROLE and
	 * UNIT_PRIV, where PasteAction in any dialog of this kind can read them, for example to give
	 * one unit another unit's assignments.
	 */
	private class CopyAction extends AbstractAction {
		CopyAction() {
			super(DataModel.getDefault().getCaption("COPY"), null);

			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(SysUnitPaDialog.class
						.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/copy.png")));
			putValue(Action.SHORT_DESCRIPTION,DataModel.getDefault().getCaption("COPY"));
		}

		public void actionPerformed(ActionEvent actioneven) {
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// These locals shadow the fields, so the fields are reached through
					// SysUnitPaDialog.this.
					RecordSet selRoleSet = new RecordSet();
					RecordSet selPrivSet = new RecordSet();
					DataSetHelper.saveToRecordSet(SysUnitPaDialog.this.selRoleSet,
							selRoleSet, true, null);
					selRoleSet.post();
					DataSetHelper.saveToRecordSet(SysUnitPaDialog.this.selPrivSet,
							selPrivSet, true, null);
					selPrivSet.post();
					
					Consumer.getDefaultConsumer().registerEnv("UNIT_ROLE", selRoleSet);
					Consumer.getDefaultConsumer().registerEnv("UNIT_PRIV", selPrivSet);
					return null;
				}
			});
			
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					wireWorker.setHook(null);
				}
			});
			
			wireWorker.start();
		}
	}
	
	private class PasteAction extends AbstractAction {
		PasteAction() {
			super(DataModel.getDefault().getCaption("PASTE"), null);
			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(SysUnitPaDialog.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/paste.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("PASTE"));
		}

		/**
		 * Reads the two stored snapshots. If neither exists, the worker returns null and the hook
		 * returns without changes.
		 */
		public void actionPerformed(ActionEvent actioneven) {
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					RecordSet selRoleSet = (RecordSet) Consumer.getDefaultConsumer().getEnv("UNIT_ROLE");
					RecordSet selPrivSet = (RecordSet) Consumer.getDefaultConsumer().getEnv("UNIT_PRIV");
					
					if (selRoleSet == null && selPrivSet == null) {
						return null;
					} else {
						Object[] recordSets = new RecordSet[2];
						recordSets[0] = selRoleSet;
						recordSets[1] = selPrivSet;
						
						return recordSets;
					}
				}
			});
			
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					wireWorker.setHook(null);
					boolean tip;
					if (result == null){
						return;
					}
					
					RecordSet newSelRoleSet = ((RecordSet[]) result)[0];
					RecordSet newSelPrivSet = ((RecordSet[]) result)[1];
					int rcc = newSelRoleSet.recordCount();
					int rc = newSelPrivSet.recordCount();
					
					// The current selection is snapshotted before any rows are added; incoming
					// rows are checked against this snapshot only.
					RecordSet oldSelRoleSet = new RecordSet();
					RecordSet oldSelPrivSet = new RecordSet();
					DataSetHelper.saveToRecordSet(selRoleSet,oldSelRoleSet, true, null);
					oldSelRoleSet.post();
					DataSetHelper.saveToRecordSet(selPrivSet,oldSelPrivSet, true, null);
					oldSelPrivSet.post();
					int ocrcc = oldSelRoleSet.recordCount();
					// An incoming role whose ROLE_ID is already selected is skipped; any other is
					// added with the UNIT_ID of its record and removed from the available roles if
					// found there. For example, current roles R1 and copied roles R1 and R2 add
					// only R2.
					for (int i = 0; i < rcc; i++) {
						tip = false;
						String roleId = newSelRoleSet.getRecord(i).getField("ROLE_ID").getString();
						String description = newSelRoleSet.getRecord(i).getField("DESCRIPTION").getString();
						BigDecimal unitId = newSelRoleSet.getRecord(i).getField("UNIT_ID").getNumber();
						
						for (int j = 0; j < ocrcc; j++) {
							if (roleId.equals(oldSelRoleSet.getRecord(j).getField("ROLE_ID").getString())){
								tip = true;
								break;
							}
						}
						
						if (!tip) {
							// Adding the row fires SelRoleDataSetEditListener, which sets the
							// dirty flag so the paste can be saved or cancelled.
							DataRow dr = new DataRow(selRoleSet);
							dr.setBigDecimal("UNIT_ID", unitId);
							dr.setString("ROLE_ID", roleId);
							dr.setString("DESCRIPTION", description);
							selRoleSet.addRow(dr);
							DataRow dataRow = new DataRow(availRoleSet, "ROLE_ID");
							dataRow.setString("ROLE_ID", roleId);
							if (availRoleSet.locate(dataRow, 32))
								availRoleSet.deleteRow();
							selRoleSet.post();
							availRoleSet.post();
						}
					}
					
					int ocrc = oldSelPrivSet.recordCount();
					// Privileges follow the same rule, keyed by PRIV_ID, and also carry PRIV_TYPE
					// into the new row.
					for (int i = 0; i < rc; i++) {
						tip = false;
						BigDecimal unitId = newSelPrivSet.getRecord(i).getField("UNIT_ID").getNumber();
						String privId = newSelPrivSet.getRecord(i).getField("PRIV_ID").getString();
						String description = newSelPrivSet.getRecord(i).getField("DESCRIPTION").getString();
						String privType = newSelPrivSet.getRecord(i).getField("PRIV_TYPE").getString();
						
						for (int j = 0; j < ocrc; j++) {
							if (privId.equals(oldSelPrivSet.getRecord(j).getField("PRIV_ID").getString())){
								tip = true;
								break;
							}
						}
						
						if (!tip) {
							DataRow dr = new DataRow(selPrivSet);
							dr.setBigDecimal("UNIT_ID", unitId);
							dr.setString("PRIV_ID", privId);
							dr.setString("DESCRIPTION", description);
							dr.setString("PRIV_TYPE", privType);
							selPrivSet.addRow(dr);
							DataRow dataRow = new DataRow(availPrivSet, "PRIV_ID");
							dataRow.setString("PRIV_ID", privId);
							if (availPrivSet.locate(dataRow, 32))
								availPrivSet.deleteRow();
							selPrivSet.post();
							availPrivSet.post();
						}
					}
				}
			});
			
			wireWorker.start();
		}
	}

	/**
	 * Moves the selected rows from an available table into the matching selected set.
	 */
	private class MoveLeftAction extends AbstractAction {
		MoveLeftAction() {
			super("<", null);
		}

		public void actionPerformed(ActionEvent actionevent) {
			if (actionevent.getSource().equals(addPrivButton))
				moveSelectedRows(availPrivTable, selPrivSet);
			if (actionevent.getSource().equals(addRoleButton))
				moveSelectedRows(availRoleTable, selRoleSet);
		}
	}

	/**
	 * Moves every row shown in an available table into the matching selected set.
	 */
	private class MoveAllLeftAction extends AbstractAction {
		MoveAllLeftAction() {
			super("<<", null);
		}

		public void actionPerformed(ActionEvent actionevent) {
			if (actionevent.getSource().equals(addAllPrivButton))
				moveAllRows(availPrivTable, selPrivSet);
			if (actionevent.getSource().equals(addAllRoleButton))
				moveAllRows(availRoleTable, selRoleSet);
		}
	}

	/**
	 * Moves the selected rows of a selected table back to the matching available set.
	 */
	private class MoveRightAction extends AbstractAction {
		MoveRightAction() {
			super(">", null);
		}

		public void actionPerformed(ActionEvent actionevent) {
			if (actionevent.getSource().equals(removePrivButton))
				moveSelectedRowsBack(selPrivTable, availPrivSet);
			if (actionevent.getSource().equals(removeRoleButton))
				moveSelectedRowsBack(selRoleTable, availRoleSet);
		}
	}

	/**
	 * Moves every row of a selected table back to the matching available set.
	 */
	private class MoveAllRightAction extends AbstractAction {
		MoveAllRightAction() {
			super(">>", null);
		}

		public void actionPerformed(ActionEvent actionevent) {
			if (actionevent.getSource().equals(removeAllPrivButton))
				moveAllRowsBack(selPrivTable, availPrivSet);
			if (actionevent.getSource().equals(removeAllRoleButton))
				moveAllRowsBack(selRoleTable, availRoleSet);
		}
	}
	
	/**
	 * Any add or delete in selPrivSet, from a move, a paste or a load, marks the privileges
	 * changed and the dialog dirty.
	 */
	private class SelPrivDataSetEditListener extends EditAdapter {	
		public void deleted(DataSet dataSet) {
			selPrivChanged = true;
			setDirty(true);
		}
		
		public void added(DataSet dataSet) {
			selPrivChanged = true;
			setDirty(true);
		}
	}
	
	/**
	 * Same rule for selRoleSet, using the role flag.
	 */
	private class SelRoleDataSetEditListener extends EditAdapter {	
		public void deleted(DataSet dataSet) {
			selRoleChanged = true;
			setDirty(true);
		}
		
		public void added(DataSet dataSet) {
			selRoleChanged = true;
			setDirty(true);
		}
	}
	
	/**
	 * Available lists don't affect dirty; their changes only refresh the buttons so add follows
	 * the row count.
	 */
	private class UnselPrivDataSetEditListener extends EditAdapter {	
		public void deleted(DataSet dataSet) {
			refreshButtons();
		}
		
		public void added(DataSet dataSet) {
			refreshButtons();
		}
	}

	private class UnselRoleDataSetEditListener extends EditAdapter {	
		public void deleted(DataSet dataSet) {
			refreshButtons();
		}
		
		public void added(DataSet dataSet) {
			refreshButtons();
		}
	}

	/**
	 * A row stays visible only if privFilterPanel matches it; refilter from the panel's listener
	 * runs this again for all rows.
	 */
	private class AvailPrivDataSetRowFilterListener implements RowFilterListener {
		public void filterRow(ReadRow readRow, RowFilterResponse response) {
			if(privFilterPanel.match(readRow)){
				response.add();
			}else{
				response.ignore();
			}
		}
	}
	
	/**
	 * Same rule for available roles, using roleFilterPanel.
	 */
	private class AvailRoleDataSetRowFilterListener implements RowFilterListener {
		public void filterRow(ReadRow readRow, RowFilterResponse response) {
			if(roleFilterPanel.match(readRow)){
				response.add();
			}else{
				response.ignore();
			}
		}
	}
	
	/**
	 * A double-click acts through the remove button and only while it is enabled, so it honours
	 * modify permission and the empty-list state.
	 */
	private class SelPrivTableMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent mouseevent) {
			if (mouseevent.getClickCount() >= 2 && removePrivButton.isEnabled()) {
				removePrivButton.doClick();
			}
		}
	}
	
	/**
	 * A double-click on an available privilege adds it, under the same enabled check.
	 */
	private class UnselPrivTableMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent mouseevent) {
			if (mouseevent.getClickCount() >= 2 && addPrivButton.isEnabled()) {
				addPrivButton.doClick();
			}
		}
	}
	
	/**
	 * A double-click on a selected role removes it, if the remove button is enabled.
	 */
	private class SelRoleTableMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent mouseevent) {
			if (mouseevent.getClickCount() >= 2 && removeRoleButton.isEnabled()) {
				removeRoleButton.doClick();
			}
		}
	}
	
	/**
	 * A double-click on an available role adds it, if the add button is enabled.
	 */
	private class UnselRoleTableMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent mouseevent) {
			if (mouseevent.getClickCount() >= 2 && addRoleButton.isEnabled()) {
				addRoleButton.doClick();
			}
		}
	}
	
}
