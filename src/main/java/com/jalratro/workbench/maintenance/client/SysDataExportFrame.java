/*
 * Presents a window in which a user who holds the export permission picks data items and sends an
 * export request to the remote data guard service. The choices are the target directory, a date
 * range, remarks and a halt-on-error flag. On first open a background worker checks the permission
 * and fetches the exportable records, and its hook either closes the frame or builds a checkbox
 * tree from them. The tree and the editable "selected list" data set are kept in step lazily. Tree
 * clicks set selectionChanged, and the list is rebuilt when its tab is shown or an export starts.
 * List edits set listModified, and the tree is re-marked when the data tab is shown again. Export
 * gathers the options and the listed IDs and runs the remote call on the same worker.
 */
package com.jalratro.workbench.maintenance.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.swing.CheckTreeManager;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.maintenance.intf.SysDataGuard;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.AbstractAction;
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
import javax.swing.JTree;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class SysDataExportFrame extends FunctionFrame {
	/** Indicates whether the exportable list still needs loading. */
	private boolean needsLoad = true;

	/** Indicates whether this feature is allowed for current user */
	private boolean exportAllowed = false;

	/** Indicates whether selection in the tree has changed or not. */
	private boolean selectionChanged = false;

	/** Indicates whether modifications are made to {@link #selectedDataSet}. */
	private boolean listModified = false;

	/** When proceeding synchronization between tree and selected data set. */
	private boolean syncingSelection = false;

	/** Exportable record set instance. */
	private RecordSet exportableRecords = null;

	/**
	 * For quick look-up between selected list and tree selection.<p>
	 * Key is the data ID, value is the tree node.
	 */
	private HashMap<String, DefaultMutableTreeNode> nodesById = new HashMap<String, DefaultMutableTreeNode>();
	/**
	 * Adds checkbox selection to dataTree. Its selection model, not the tree's own, holds the
	 * user's choice. It is created in the constructor after jbInit because it needs the tree to
	 * exist.
	 */
	private CheckTreeManager checkTreeManager = null;

	/** Worker. */
	private VisibleWireWorker worker = new VisibleWireWorker();

	/** {@link ExportAction} instance. */
	private ExportAction exportAction = new ExportAction();

	/** {@link CloseAction} instance. */
	private CloseAction closeAction = new CloseAction();

	/** Constructs <code>SysDataExportFrame</code> instance. */
	public SysDataExportFrame() {
		setBounds(0, 0, 600, 400);

		try {
			// Field initializers run before this body, so closeAction and exportAction already
			// exist when jbInit binds the toolbar buttons to them.
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Must follow jbInit, which is where dataTree is created.
		checkTreeManager = new CheckTreeManager(dataTree);

		checkTreeManager.getSelectionModel().addTreeSelectionListener(
				new TreeSelectionListener() {
					public void valueChanged(TreeSelectionEvent e) {
						// Only flags the change. Copying the tree into the list on every click is
						// deferred to populateSelectedRows, which runs when the list tab opens or
						// an export starts.
						selectionChanged = true;
					}
				}
		);

		// Initialize the index
		selectedDataSet.addIndex(new SortDescriptor("UIDX$",
				new String[] {"DATA_ID"},
				new boolean[1],
				Locale.getDefault().toString(),
				3), null);

		// Shows an empty tree until the load worker's hook calls rebuildTree. The true argument
		// makes nodes report leaf status from their allowsChildren setting.
		dataTree.setModel(new DefaultTreeModel(null, true));

		pack();

		// Default export directory. ExportAction rejects the value if it is blank after trimming.
		directoryField.setText("dataguard");

		Calendar cal = Calendar.getInstance();

		// January 1st of last year
		cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 1);
		// The month is set before the day, so day 1 and later day 31 land in the intended months.
		// Both January and December have 31 days, so nothing rolls over.
		cal.set(Calendar.MONTH, Calendar.JANUARY);
		cal.set(Calendar.DATE, 1);

		fromDatePicker.setDate(cal.getTime());

		// December 31st of the same year
		cal.set(Calendar.MONTH, Calendar.DECEMBER);
		cal.set(Calendar.DATE, 31);

		toDatePicker.setDate(cal.getTime());
	}

	/**
	 * Checks permission for current user.<p>
	 *
	 * @throws Exception if permission validation fails.
	 */
	private void checkPermission() throws Exception {
		VariantHolder holder = new VariantHolder();

		// Runs inside the load worker's work(), so exportAllowed is already set when the hook
		// reads it to decide whether to close the frame.
		exportAllowed = SysUserPaHelper.validate(null,
				"SYS_DATA_EXPORT", Global.UNKNOWN_ID, holder);
	}

	/**
	 * Rebuilds the tree to reflect {@link #exportableRecords}.
	 */
	private void rebuildTree() {
		// Every node is rebuilt, so the old id-to-node entries would point at discarded nodes.
		nodesById.clear();

		NodeInfo ni = new NodeInfo();

		// The root uses "*" as its ID, which is also the parent key used for records whose
		// PARN_DATA_ID is null. Top-level records therefore attach to it through the same lookup.
		ni.dataId = "*";
		ni.isPath = true;
		ni.caption = DataModel.getDefault().getCaption("DATA");

		DefaultMutableTreeNode root = new DefaultMutableTreeNode(ni, true);

		nodesById.put(ni.dataId, root);

		DefaultTreeModel model = new DefaultTreeModel(root, true);

		dataTree.setModel(model);

		// With no records loaded, only the root is shown.
		if (exportableRecords == null) {
			return;
		}

		// Caches the last parent so that consecutive records sharing a parent skip the map lookup.
		// A parent must therefore appear earlier in the record order than its children.
		DefaultMutableTreeNode parentNode = root;
		String parnDataId = ni.dataId;

		for (int i = 0; i < exportableRecords.recordCount(); i++) {
			ni = new NodeInfo();
			ni.dataId = exportableRecords.getRecord(i).getField(
					"DATA_ID").getString();
			ni.isPath = BoolStr.getBoolean(exportableRecords.getRecord(
					i).getField("IS_PATH").getString());
			ni.caption = exportableRecords.getRecord(i).getField(
					"CAPTION").getString();

			// Search the parent node
			String newParnDataId = exportableRecords.getRecord(i).getField(
					"PARN_DATA_ID").isNull() ? "*" :
						exportableRecords.getRecord(i) .getField(
					"PARN_DATA_ID").getString();

			// Example: records A (no parent), B (parent A), C (parent A), D (parent X, not
			// loaded). A looks up "*" and goes under the root. B looks up A. C reuses the cached A
			// without a lookup. D finds no node for X and is skipped.
			if (!newParnDataId.equals(parnDataId)) {
				parentNode = nodesById.get(newParnDataId);

				if (parentNode != null) {
					// Record the parent ID
					parnDataId = newParnDataId;
				}
			}

			// Clearing parnDataId forces the next record to look its parent up again rather than
			// reuse a null parent.
			if (parentNode == null) {
				// No parent node found, the record is skipped
				parnDataId = null;

			} else {
				DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(ni, true);

				// Appending at the end keeps siblings in record order.
				parentNode.insert(newNode, parentNode.getChildCount());
				nodesById.put(ni.dataId, newNode);
			}
		}

		((DefaultTreeModel) dataTree.getModel()).reload();

		// Expand the first two level
		for (int i = 0; i < dataTree.getRowCount(); i++) {
			TreePath path = dataTree.getPathForRow(i);

			// Path count 1 is the root and 2 is a direct child, so only those get expanded, which
			// makes grandchildren visible but collapsed. Rows added by an expansion are picked up
			// by the growing getRowCount.
			if (path.getPathCount() <= 2) {
				dataTree.expandPath(path);
			}
		}

		// A fresh tree has no checks, so there is nothing pending to copy into the list.
		selectionChanged = false;
	}

	/**
	 * Marks the tree according to the stored {@link #selectedDataSet}.
	 */
	private void syncTreeSelection() {
		// Starts from an empty selection, so rows deleted from the list are unchecked. IDs with no
		// node in nodesById are ignored.
		checkTreeManager.getSelectionModel().clearSelection();

		// The loop below moves the cursor, so the current row is saved here and restored
		// afterwards. A negative value means there is no current row.
		int paneNo = this.selectedDataSet.getRow();
		ArrayList<TreePath> paths = new ArrayList<TreePath>();

		for (selectedDataSet.first(); selectedDataSet.inBounds(); selectedDataSet.next()) {
			String dataId = selectedDataSet.getString("DATA_ID");
			DefaultMutableTreeNode node = nodesById.get(dataId);

			if (node != null) {
				paths.add(new TreePath(node.getPath()));
			}
		}

		// Adding paths fires the tree selection listener, which sets selectionChanged. The flag is
		// cleared at the end so this programmatic change does not trigger a list rebuild.
		checkTreeManager.getSelectionModel().addSelectionPaths(
				paths.toArray(new TreePath[0]));

		if (paneNo >= 0) {
			selectedDataSet.goToRow(paneNo);
		}

		selectionChanged = false;
	}

	/**
	 * Repopulates {@link #selectedDataSet} according to current tree
	 * selection.
	 */
	private void populateSelectedRows() {
		// Makes the DATA_ID validator skip its checks while rows are filled in by code.
		syncingSelection = true;

		try {
			selectedDataSet.empty();

			TreePath[] paths = this.checkTreeManager.getSelectionPaths(TreeSelectionModel.CONTIGUOUS_TREE_SELECTION);

			if (paths == null) {
				return;
			}

			for (TreePath treePath : paths) {
				// Tree nodes flagged as paths are grouping entries and are not added to the list.
				// Only the other checked nodes become rows.
				NodeInfo ni = (NodeInfo) ((DefaultMutableTreeNode) treePath.getLastPathComponent()).getUserObject();

				// Exclude those paths
				if (!ni.isPath) {
					selectedDataSet.insertRow(false);
					selectedDataSet.setString("DATA_ID", ni.dataId);
					selectedDataSet.setString("CAPTION", ni.caption);
					selectedDataSet.post();
				}
			}

			// Each insert fires the added event, which sets listModified. The flag is reset below
			// because the list now matches the tree exactly.
			selectedDataSet.first();

			updateButtonStates();

			listModified = false;

		} finally {
			// Reset in finally so an exception here cannot leave validation switched off.
			syncingSelection = false;
		}
	}

	/**
	 * Updates buttons state based on data set records.
	 */
	private void updateButtonStates() {
		// Delete stays usable while an unposted new row exists, even when the row count is 0, so
		// that the row can be cancelled. Clear follows the same rule.
		this.deleteSelectedButton.setEnabled(selectedDataSet.isEditingNewRow()
				|| selectedDataSet.getRowCount() > 0);

		this.clearSelectedButton.setEnabled(
				this.deleteSelectedButton.isEnabled());
	}

	/**
	 * User object of the tree nodes.
	 */
	private class NodeInfo {
		private String dataId;
		private String caption;
		private boolean isPath;

		@Override
		public String toString() {
			// The tree renders nodes with toString, so each node shows its caption.
			return caption;
		}
	}

	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null); // title

			if (!Beans.isDesignTime()) {
				this.putValue(
						SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/close.png"))); // icon
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CLOSE")); // description
		}

		public void actionPerformed(ActionEvent e) {
			// The frame uses DO_NOTHING_ON_CLOSE, so closing happens in ThisInternalFrameListener,
			// which stops the worker and disposes the frame.
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	private class ExportAction extends AbstractAction {
		ExportAction() {
			super(DataModel.getDefault().getCaption("EXPORT"), null); // title

			if (!Beans.isDesignTime()) {
				this.putValue(
						SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/export.png"))); // icon
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"EXPORT")); // description
		}

		public void actionPerformed(ActionEvent e) {
			// The trimmed text is written back so that a value of spaces alone counts as empty and
			// the trimmed directory is what gets sent.
			directoryField.setText(directoryField.getText().trim());

			if (directoryField.getText().length() == 0) {
				JOptionPane.showMessageDialog(
						SysDataExportFrame.this,
						MessageFormat.format(
								DataModel.getDefault().getSentence(
								"MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption("DIRECTORY")),
								SysDataExportFrame.this.getTitle(),
								JOptionPane.ERROR_MESSAGE);

				directoryField.requestFocusInWindow();

				return;
			}

			Calendar calendar = Calendar.getInstance();
			final HashMap<String, Object> params = new HashMap<String, Object>();

			params.put("FROM_DATE", fromDatePicker.getDate());
			params.put("TO_DATE", toDatePicker.getDate());

			// Break down the From date
			if (fromDatePicker.getDate() != null) {
				calendar.setTime(fromDatePicker.getDate());
			}
			params.put("FROM_YEAR", calendar.get(Calendar.YEAR));
			// Calendar months are zero-based, so 1 is added. For example, December (11) becomes
			// 12.
			params.put("FROM_MONTH", calendar.get(Calendar.MONTH) + 1);
			params.put("FROM_TIME", calendar.getTime());

			// Break down the To date, extend to the next day
			if (toDatePicker.getDate() != null) {
				calendar.setTime(toDatePicker.getDate());
			}
			params.put("TO_YEAR", calendar.get(Calendar.YEAR));
			params.put("TO_MONTH", calendar.get(Calendar.MONTH) + 1);
			// TO_YEAR and TO_MONTH are read before the add, so they describe the chosen day. Only
			// TO_TIME moves to the next day, for example from December 31 to January 1 of the
			// following year.
			calendar.add(Calendar.DATE, 1);
			params.put("TO_TIME", calendar.getTime());

			params.put("REMARKS", remarksArea.getText());
			params.put("HALT_ON_ERROR", haltOnErrorBox.isSelected());

			// Pending tree clicks are copied into the list first, so the export uses the current
			// checks even if the list tab was never opened.
			if (selectionChanged) {
				populateSelectedRows();
			}

			if (selectedDataSet.getRowCount() == 0) {
				JOptionPane.showMessageDialog(
						SysDataExportFrame.this,
						MessageFormat.format(
								DataModel.getDefault().getSentence(
								"MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption("DATA")),
								SysDataExportFrame.this.getTitle(),
								JOptionPane.ERROR_MESSAGE);

				// Shows the tree tab so the user can check items.
				mainTabbedPane.setSelectedComponent(dataScrollPane);

				return;
			}

			final ArrayList<String> ids = new ArrayList<String>();

			// Collects IDs on the event thread before the worker starts. This leaves the list
			// cursor past the last row.
			for (selectedDataSet.first(); selectedDataSet.inBounds(); selectedDataSet.next()) {
				ids.add(selectedDataSet.getString("DATA_ID"));
			}

			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					VariantHolder alertHolder = new VariantHolder();

					// The service returns false on failure and puts a message in alertHolder,
					// which is rethrown so the worker treats the run as failed.
					if (!((SysDataGuard) new RMIProxy(Consumer.getDefaultConsumer().getSession()).
							newStub(SysDataGuard.class)).exportData(
									directoryField.getText(),
									params,
									ids.toArray(new String[0]),
									alertHolder)) {
						throw new RemoteException((String) alertHolder.value);
					}

					return null;
				}
			});

			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					JOptionPane.showMessageDialog(
							SysDataExportFrame.this,
							DataModel.getDefault().getSentence("MSG_DONE"),
							SysDataExportFrame.this.getTitle(),
							JOptionPane.INFORMATION_MESSAGE);

					// The hook clears itself so a later run on the shared worker does not reuse
					// this completion message.
					worker.setHook(null);
				}
			});

			worker.start();
		}
	}

	private class SelectedDataSetDataIdColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant newValue) {
			// Rows written by populateSelectedRows come straight from the tree and skip
			// validation.
			if (syncingSelection) {
				return;
			}

			// An empty value is allowed while editing. SelectedDataSetEditListener rejects it when
			// the row is posted.
			if (newValue.getString().length() == 0) {
				return;
			}

			// Re-entering the same ID is a no-op. A new ID must be an exportable record that is
			// not a path entry, or the edit is rejected with the column caption in the message.
			if (!ds.getString("DATA_ID").equals(newValue.getString())) {
				int row = -1;

				if (exportableRecords != null) {
					row = exportableRecords.locate(0, "DATA_ID", newValue
							.getString(), 0);
				}

				if (row < 0
						|| BoolStr.getBoolean(exportableRecords.getRecord(row)
								.getField("IS_PATH").getString())) {
					throw new RuntimeException(MessageFormat.format(
									DataModel.getDefault().getSentence(
											"MSG_FIELD_IS_INVALID"),
											column.getCaption()));
				}

				// Fills in the caption column, which is read-only in the table, from the matching
				// exportable record.
				ds.setString("CAPTION", exportableRecords.getRecord(row)
						.getField("CAPTION").getString());

				listModified = true;
			}
		}
	}

	private class SelectedDataSetEditListener extends EditAdapter {
		/**
		 * Blocks posting a new row without a data ID. Together with the column validator, this
		 * means every posted row names a non-path exportable record.
		 */
		public void adding(DataSet ds, ReadWriteRow insertRow) {
			if (ds.getString("DATA_ID").length() == 0) {
				throw new ColumnRequiredException(ds.getColumn("DATA_ID"));
			}
		}

		public void updating(DataSet ds, ReadWriteRow modifyRow, ReadRow oldRow) {
			if (ds.getString("DATA_ID").length() == 0) {
				throw new ColumnRequiredException(ds.getColumn("DATA_ID"));
			}
		}

		public void inserted(DataSet ds) {
			// Beginning a new row enables Delete so that the unposted row can be cancelled.
			updateButtonStates();
		}

		public void deleted(DataSet ds) {
			listModified = true;

			updateButtonStates();
		}

		public void added(DataSet ds) {
			listModified = true;

			updateButtonStates();
		}
	}

	private class ThisInternalFrameListener extends InternalFrameAdapter {
		@Override
		public void internalFrameOpened(InternalFrameEvent e) {
			// Loading happens only once. needsLoad is cleared only after a successful hook, so a
			// later open event after a failed load tries again.
			if (!needsLoad) {
				return;
			}

			worker.attachDesktop(
					SysDataExportFrame.this.getTitle(),
					3,
					footerPanel,
					new Object[] {
							toolBar,
							optionPanel,
							mainTabbedPane
					});

			worker.setWorker(new WireWorker.Worker() {
				/**
				 * Work begins.
				 *
				 * @return the exportable record set.
				 *
				 * @throws Throwable
				 *             if any exception occurs.
				 */
				public Object work() throws Throwable {
					// Sets exportAllowed before the listing call. The hook, not this method, acts
					// on the result.
					checkPermission();

					SysDataGuard dg = (SysDataGuard) new RMIProxy(Consumer
							.getDefaultConsumer().getSession()).newStub(
							SysDataGuard.class);

					VariantHolder recordsHolder = new VariantHolder();

					// Pre-filled with an empty record set for the service to fill in and return.
					recordsHolder.value = new TransientRecordSet();

					VariantHolder alertHolder = new VariantHolder();

					if (!dg.listExportable(recordsHolder, alertHolder)) {
						throw new Exception((String) alertHolder.value);
					} else {
						return recordsHolder.value;
					}
				}
			});

			worker.setHook(new WireWorker.Hook() {
				/**
				 * Main processing finished.
				 *
				 * @param result
				 *            the return value from
				 *            <code>work()</code>.
				 */
				public void hook(Object result) {
					worker.setHook(null);

					// A user without permission has the frame closed through the same closing path
					// as the Close button.
					if (!exportAllowed) {
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);

						return;
					} else {
						exportableRecords = (RecordSet) result;

						rebuildTree();

						needsLoad = false;
					}
				}
			});

			worker.start();
		}

		@Override
		public void internalFrameClosing(final InternalFrameEvent e) {
			// Stops any running load or export before the frame is disposed.
			worker.interrupt();

			SysDataExportFrame.this.dispose();
		}

		@Override
		public void internalFrameClosed(InternalFrameEvent e) {
			// Disposes the window, if any, that holds each toolbar, such as the separate window a
			// floated toolbar lives in.
			Container root = toolBar.getTopLevelAncestor();

			if (root instanceof Window) {
				((Window) root).dispose();
			}

			root = selectedToolBar.getTopLevelAncestor();

			if (root instanceof Window) {
				((Window) root).dispose();
			}
		}
	}

	private class ClearSelectedButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Discards any unposted new row first, since its empty ID would fail the required
			// check.
			selectedDataSet.cancel();
			selectedDataSet.deleteAllRows();
		}
	}

	private class DeleteSelectedButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			if (selectedDataSet.isEditingNewRow()) {
				// An unposted new row is cancelled rather than deleted.
				selectedDataSet.cancel();
			} else if (selectedDataSet.getRowCount() > 0) {
				selectedDataSet.deleteRow();
			}
		}
	}

	private class NewSelectedButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Passing false inserts after the current row. The row is not posted until DATA_ID has
			// been filled in.
			selectedDataSet.insertRow(false);
		}
	}

	private class MainPaneChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			if (mainTabbedPane.getSelectedComponent() == dataScrollPane) {
				try {
					// Leaving the list for the tree tab posts any pending edit. If validation
					// rejects it, the list tab is selected again so the user can correct the row.
					selectedDataSet.post();
				} catch (Exception ex) {
					mainTabbedPane.setSelectedComponent(selectedPanel);
					return;
				}

				if (listModified) {
					// Pushes list edits to the tree checks. syncTreeSelection also clears
					// selectionChanged, so the list is not rebuilt from those checks afterwards.
					syncTreeSelection();
					listModified = false;
				}
			} else if (mainTabbedPane.getSelectedComponent() == selectedPanel
					&& selectionChanged) {
				populateSelectedRows();
				selectionChanged = false;
			}
		}
	}

	/**
	 * Editable selected list with DATA_ID and CAPTION columns. The constructor adds a sort index
	 * on DATA_ID. ExportAction reads the export IDs from it.
	 */
	private StorageDataSet selectedDataSet;
	private Column dataIdColumn;
	private Column captionColumn;
	private JTree dataTree;
	private JScrollPane dataScrollPane;
	private JPanel optionPanel;
	private JTabbedPane mainTabbedPane;
	private JButton exportButton;
	private JToolBar toolBar;
	private JButton closeButton;
	private JPanel footerPanel;
	private JPanel selectedPanel;
	private JToolBar selectedToolBar;
	private JButton addSelectedButton;
	private JButton deleteSelectedButton;
	private JButton clearSelectedButton;
	private JdbTable selectedTable;
	private JTextArea remarksArea;
	private JScrollPane remarksScrollPane;
	private JLabel directoryLabel;
	private JTextField directoryField;
	private JLabel fromDateLabel;
	private JDatePicker fromDatePicker;
	private JLabel toDateLabel;
	private JDatePicker toDatePicker;
	private JCheckBox haltOnErrorBox;
	private TableScrollPane tableScrollPane;

	private void jbInit() throws Exception {
		// Created and opened before the table is bound to it and before the constructor adds its
		// index.
		this.selectedDataSet = new StorageDataSet();
		this.selectedDataSet.addEditListener(new SelectedDataSetEditListener());
		this.dataIdColumn = new Column();
		this.dataIdColumn.addColumnChangeListener(new SelectedDataSetDataIdColumnChangeListener());
		this.dataIdColumn.setModel("DATA.DATA_ID");
		this.captionColumn = new Column();
		this.captionColumn.setModel("DATA.CAPTION");
		// The caption is filled in by the DATA_ID validator, so users cannot type it.
		this.captionColumn.setEditable(false);
		this.selectedDataSet.setColumns(new Column[] {this.dataIdColumn,
				this.captionColumn});
		this.selectedDataSet.open();

		setTitle(DataModel.getDefault().getCaption("EXPORT"));
		getContentPane().setLayout(new GridBagLayout());
		setResizable(true);
		setMaximizable(true);
		setIconifiable(true);
		setClosable(true);
		// Lets ThisInternalFrameListener handle closing: it interrupts the worker and then
		// disposes the frame.
		setDefaultCloseOperation(javax.swing.JInternalFrame.DO_NOTHING_ON_CLOSE);
		addInternalFrameListener(new ThisInternalFrameListener());
		this.toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		getContentPane().add(this.toolBar, new GridBagConstraints(0, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		this.closeButton = new JButton();
		this.closeButton.setAction(this.closeAction);
		// Clears the action's caption so the toolbar shows only the icon. The action's description
		// remains the tooltip.
		this.closeButton.setText("");
		this.toolBar.add(this.closeButton);
		this.toolBar.addSeparator();
		this.exportButton = new JButton();
		this.exportButton.setAction(this.exportAction);
		this.exportButton.setText("");
		this.toolBar.add(this.exportButton);
		this.optionPanel = new JPanel();
		GridBagLayout optionPanelLayout = new GridBagLayout();
		// The entries sized 5 are spacer rows and columns: rows 1 and 3, and columns 0, 3, 6 and
		// 8. The directory field spans columns 2 through 7, above both date pickers and the
		// checkbox.
		optionPanelLayout.rowHeights = new int[] {0, 5, 0, 5};
		optionPanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 5};
		this.optionPanel.setLayout(optionPanelLayout);
		this.optionPanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("OPTION"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		getContentPane().add(this.optionPanel, new GridBagConstraints(0, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.directoryLabel = new JLabel();
		this.directoryLabel.setText(DataModel.getDefault().getLabel("DIRECTORY"));
		this.optionPanel.add(this.directoryLabel, new GridBagConstraints(1, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		this.directoryField = new JTextField();
		this.optionPanel.add(this.directoryField, new GridBagConstraints(2, 0, 6, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.fromDateLabel = new JLabel();
		this.fromDateLabel.setText(DataModel.getDefault().getLabel("FROM_DATE"));
		this.optionPanel.add(this.fromDateLabel, new GridBagConstraints(1, 2, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		this.fromDatePicker = new JDatePicker();
		this.optionPanel.add(this.fromDatePicker, new GridBagConstraints(2, 2, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.toDateLabel = new JLabel();
		this.toDateLabel.setText(DataModel.getDefault().getLabel("TO_DATE"));
		this.optionPanel.add(this.toDateLabel, new GridBagConstraints(4, 2, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		this.toDatePicker = new JDatePicker();
		this.optionPanel.add(this.toDatePicker, new GridBagConstraints(5, 2, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.haltOnErrorBox = new JCheckBox();
		this.haltOnErrorBox.setText(DataModel.getDefault().getCaption("HALT_ON_ERROR"));
		this.optionPanel.add(this.haltOnErrorBox, new GridBagConstraints(7, 2, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		this.mainTabbedPane = new JTabbedPane();
		// Tab switches drive the lazy sync between the tree and the list.
		this.mainTabbedPane.addChangeListener(new MainPaneChangeListener());
		getContentPane().add(this.mainTabbedPane, new GridBagConstraints(0, 2, 1, 1,
				1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		this.dataScrollPane = new JScrollPane();
		this.mainTabbedPane.addTab(DataModel.getDefault().getCaption("DATA"), null,
				this.dataScrollPane, null);
		this.dataTree = new JTree();
		this.dataTree.setVisibleRowCount(15);
		this.dataScrollPane.setViewportView(this.dataTree);
		this.selectedPanel = new JPanel();
		this.selectedPanel.setLayout(new BorderLayout());
		this.mainTabbedPane.addTab(DataModel.getDefault().getCaption("SELECTED_LIST"),
				null, this.selectedPanel, null);
		this.selectedToolBar = new JToolBar(DataModel.getDefault().getCaption("CONTENT"));
		this.selectedPanel.add(this.selectedToolBar, BorderLayout.NORTH);
		this.addSelectedButton = new JButton();
		this.addSelectedButton.addActionListener(new NewSelectedButtonActionListener());
		this.selectedToolBar.add(this.addSelectedButton);
		this.addSelectedButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
		this.deleteSelectedButton = new JButton();
		this.deleteSelectedButton.addActionListener(new DeleteSelectedButtonActionListener());
		// Disabled until updateButtonStates finds a row or an unposted new row.
		this.deleteSelectedButton.setEnabled(false);
		this.selectedToolBar.add(this.deleteSelectedButton);
		this.deleteSelectedButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
		this.clearSelectedButton = new JButton();
		this.clearSelectedButton.addActionListener(new ClearSelectedButtonActionListener());
		this.clearSelectedButton.setEnabled(false);
		this.selectedToolBar.add(this.clearSelectedButton);
		this.clearSelectedButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
		this.tableScrollPane = new TableScrollPane();
		this.selectedPanel.add(this.tableScrollPane, BorderLayout.CENTER);
		this.selectedTable = new JdbTable();
		this.selectedTable.setDataSet(this.selectedDataSet);
		this.tableScrollPane.setViewportView(this.selectedTable);
		// Sizes the list view to about 20 by 15 row heights, so its size follows the table's font.
		this.tableScrollPane.setPreferredSize(new Dimension(this.selectedTable
				.getRowHeight() * 20, this.selectedTable.getRowHeight() * 15));
		this.remarksScrollPane = new JScrollPane();
		this.mainTabbedPane.addTab(DataModel.getDefault().getCaption("REMARKS"), null,
				this.remarksScrollPane, null);
		this.remarksArea = new JTextArea();
		this.remarksScrollPane.setViewportView(this.remarksArea);
		this.footerPanel = new JPanel();
		getContentPane().add(this.footerPanel, new GridBagConstraints(0, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.footerPanel.setLayout(new BorderLayout());
	}
}
