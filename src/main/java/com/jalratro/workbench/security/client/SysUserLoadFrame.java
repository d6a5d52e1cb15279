/*
 * Internal frame for preparing a batch of system user rows in an in-memory dataset and sending the
 * whole batch to the remote SysUserLoad service. On first open, one background worker fetches five
 * lookup record sets and checks the SYS_USER_LOAD permission; its hook fills the picklist
 * datasets, or closes the frame if the load fails or the user is not permitted. While rows are
 * edited, column listeners turn a typed user code into personnel fields (remote SysPersonnel) and
 * a machine id into a machine name (remote SysMachine). Ditto stores the selected row in
 * pendingRecord, and New then copies it into the freshly inserted row. refreshControls keeps the
 * actions and the line count in step with listDataSet's row count.
 */
package com.jalratro.workbench.security.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.intf.SysMenu;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.intf.SysPersonnel;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.intf.SysMachine;
import com.jalratro.workbench.security.intf.SysUserLoad;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * The inner actions and listeners all work on the same listDataSet, worker and flags declared
 * below.
 */
public class SysUserLoadFrame extends FunctionFrame {
	/**
	 * Lookup datasets filled by loadLookupData; each is the picklist source for one or more
	 * description columns of listDataSet.
	 */
	private StorageDataSet userStatusSet;
	private StorageDataSet personnelStatusSet;
	private StorageDataSet userTypeSet;
	private StorageDataSet menuSet;
	/**
	 * The rows being prepared: shown by listTable, checked by the edit listener and sent as a
	 * whole by Generate.
	 */
	private StorageDataSet listDataSet;
	private StorageDataSet booleanSet;
	private JToolBar toolBar;
	private JPanel listPanel;
	private JdbTable listTable;
	private JLabel lineCountValue;
	private JLabel lineCountLabel;
	private JPanel footerPanel;
	private TableScrollPane tableScrollPane;
	private JPanel desktopPanel;
	private JButton closeButton;
	private JButton newButton;
	private JButton dittoButton;
	private JButton importButton;
	private JButton removeButton;
	private JButton clearButton;
	private JButton generateButton;

	/**
	 * True while the user-code change listener writes personnel fields, so a change event fired
	 * during those writes returns at once instead of starting another remote lookup.
	 */
	private boolean updatingUserCode = false;
	/**
	 * Cleared by the opening hook whether or not the load succeeded, so later open events never
	 * repeat the lookup load.
	 */
	private boolean firstOpen = true;
	/**
	 * One worker runs both the opening load and Generate; its worker, hook, corrector and resumer
	 * are reassigned for each job.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();

	/**
	 * Written by checkPermission on the worker's job and read later by the opening hook.
	 */
	private boolean permitted;

	/**
	 * Set by DittoAction and consumed by applyPendingRecord right after NewAction inserts a row;
	 * null means New gives a blank row.
	 */
	private Record pendingRecord = null;

	/**
	 * Actions are built as field initializers, which run before the constructor body, so buildUi
	 * can bind the toolbar buttons to them.
	 */
	private CloseAction closeAction = new CloseAction();
	private ClearAction clearAction = new ClearAction();
	private NewAction newAction = new NewAction();
	private RemoveAction removeAction = new RemoveAction();
	private GenerateAction generateAction = new GenerateAction();
	private ImportAction importAction = new ImportAction();
	private DittoAction dittoAction = new DittoAction();

	/**
	 * Errors from buildUi are only printed, so the frame is still packed with whatever parts were
	 * built.
	 */
	public SysUserLoadFrame() {
		try {
			this.buildUi();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.pack();
	}

	/**
	 * Copies the pending record into the current (just inserted) row by column name. It skips
	 * columns whose calc type is not 0, which are the description columns set to 3 below and
	 * filled from their picklists. The field is cleared so that the next New gives a blank row
	 * again.
	 */
	private void applyPendingRecord() {
		if (this.pendingRecord == null) {
			return;
		}

		for (int i = 0; i < this.listDataSet.getColumnCount(); i++) {
			if (this.listDataSet.getColumn(i).getCalcType() == 0) {
				Variant v = new Variant();

				DataSetHelper.loadValueFromField(0, v,
						this.pendingRecord.getField(this.listDataSet.getColumn(i).getColumnName()));
				this.listDataSet.setVariant(i, v);
			}
		}

		this.pendingRecord = null;
		this.refreshControls();
	}

	/**
	 * Only the boolean result is kept; the message the validator fills in is discarded.
	 */
	private void checkPermission() throws Exception {
		VariantHolder message = new VariantHolder();

		this.permitted = SysUserPaHelper.validate(null, "SYS_USER_LOAD", Global.UNKNOWN_ID, message);
	}

	/**
	 * Creates the lookup datasets and the 28 columns of listDataSet, each bound through its model
	 * name, then builds the toolbar, the table and the footer.
	 */
	private void buildUi() throws Exception {
		this.userStatusSet = new StorageDataSet();
		this.personnelStatusSet = new StorageDataSet();
		this.menuSet = new StorageDataSet();
		this.userTypeSet = new StorageDataSet();
		this.booleanSet = new StorageDataSet();
		this.listDataSet = new StorageDataSet();
		// Listeners are attached before the columns are set and the set is opened, so every
		// inserted row gets its defaults and every post is checked.
		this.listDataSet.addDataChangeListener(new ListDataSetDataChangeListener());
		this.listDataSet.addEditListener(new ListDataSetEditListener());
		//
		Column column1 = new Column();

		column1.setVisible(0);
		column1.setModel("SYS_USER.OWNER_ID");

		//
		Column column2 = new Column();

		column2.setVisible(0);
		column2.setModel("SYS_USER.USER_ID");

		//
		Column column3 = new Column();

		// The user-code column is custom editable so that its editor can open the personnel
		// selection dialog; its change listener fills the other user fields.
		column3.addColumnChangeListener(new ListDataSetUserCodeColumnChangeListener());
		column3.addColumnCustomEditListener(new ListDataSetUserCodeColumnCustomEditListener());
		column3.setCustomEditable(true);
		column3.setModel("USER.USER_CODE");

		//
		Column column4 = new Column();

		column4.setHeaderForeground(SystemColor.activeCaption);
		column4.setModel("USER.USER_NUM");

		//
		Column column5 = new Column();

		column5.setHeaderForeground(SystemColor.activeCaption);
		column5.setModel("USER.USER_NAME");

		//
		Column column6 = new Column();

		column6.setModel("SYS_USER.UP_EXPD_DATE");

		//
		Column column7 = new Column();

		column7.setModel("SYS_USER.UP_FLT_TMS");

		//
		Column column8 = new Column();

		column8.setModel("SYS_USER.UP_ACT_TIME");

		//
		Column column9 = new Column();

		column9.setModel("SYS_USER.IP_ADDR");

		//
		Column column10 = new Column();

		column10.setVisible(0);
		column10.setModel("SYS_USER.MACH_CTRL");

		//
		Column column11 = new Column();

		column11.setHeaderForeground(SystemColor.activeCaption);
		column11.setCalcType(3);
		// This picklist matches booleanSet's CODE to this set's MACH_CTRL and shows DESCRIPTION;
		// the other description columns below follow the same pattern with their own lookup set
		// and key column.
		column11.setPickList(new PickListDescriptor(this.booleanSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "MACH_CTRL" }, "DESCRIPTION", true));
		column11.setModel("SYS_CODE_DESC.MACH_CTRL_DESC");

		//
		Column column12 = new Column();

		column12.setCustomEditable(true);
		column12.setModel("SYS_MACHINE.MACH_ID");
		// Machine id input is checked against the server in the change listener's validate, and
		// the custom editor offers a machine selection frame.
		column12.addColumnCustomEditListener(new MachineDataSetMachIdColumnCustomEditListener());
		column12.addColumnChangeListener(new MachineDataSetMachIdColumnChangeListener());

		//
		Column column13 = new Column();

		column13.setEditable(false);
		column13.setModel("SYS_MACHINE.MACH_NAME");

		//
		Column column14 = new Column();

		column14.setVisible(0);
		column14.setModel("SYS_USER.MENU_ID");

		//
		Column column15 = new Column();

		column15.setCalcType(3);
		// The menu lookup is keyed by MENU_ID, not CODE, because menuSet comes from SysMenu.list
		// rather than SysCodeHelper.
		column15.setPickList(new PickListDescriptor(this.menuSet, new String[] { "MENU_ID" },
				new String[] { "DESCRIPTION" }, new String[] { "MENU_ID" }, "DESCRIPTION", true));
		column15.setModel("SYS_MENU.MENU_NAME");

		//
		Column column16 = new Column();

		column16.setModel("SYS_USER.PRIV_DATE_FML");

		//
		Column column17 = new Column();

		column17.setVisible(0);
		column17.setModel("SYS_USER.USER_TYPE");

		//
		Column column18 = new Column();

		column18.setCalcType(3);
		column18.setPickList(new PickListDescriptor(this.userTypeSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "USER_TYPE" }, "DESCRIPTION", true));
		column18.setModel("SYS_CODE_DESC.USER_TYPE_DESC");

		//
		Column column19 = new Column();

		column19.setVisible(0);
		column19.setModel("SYS_USER.USER_STATUS");

		//
		Column column20 = new Column();

		column20.setHeaderForeground(SystemColor.activeCaption);
		column20.setCalcType(3);
		column20.setPickList(new PickListDescriptor(this.userStatusSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "USER_STATUS" }, "DESCRIPTION", true));
		column20.setModel("SYS_CODE_DESC.USER_STATUS_DESC");

		//
		Column column21 = new Column();

		column21.setVisible(0);
		column21.setModel("SYS_PRSNL.SHARED");

		//
		Column column22 = new Column();

		column22.setCalcType(3);
		column22.setVisible(0);
		// booleanSet also serves the SHARED flag, so one boolean code list backs two description
		// columns.
		column22.setPickList(new PickListDescriptor(this.booleanSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "SHARED" }, "DESCRIPTION", true));
		column22.setModel("SYS_CODE_DESC.SHARED_DESC");

		//
		Column column23 = new Column();

		column23.setVisible(0);
		column23.setModel("SYS_PRSNL.PRSNL_STATUS");

		//
		Column column24 = new Column();

		column24.setVisible(0);
		column24.setCalcType(3);
		column24.setPickList(new PickListDescriptor(this.personnelStatusSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "PRSNL_STATUS" }, "DESCRIPTION", true));
		column24.setModel("SYS_CODE_DESC.PRSNL_STATUS_DESC");

		//
		Column column25 = new Column();

		column25.setVisible(0);
		column25.setModel("SYS_USER.OPR_ID");

		//
		Column column26 = new Column();

		column26.setModel("OPR.OPR_CODE");

		//
		Column column27 = new Column();

		column27.setModel("OPR.OPR_NAME");

		//
		Column column28 = new Column();

		column28.setModel("SYS_USER.UPD_TIME");

		//
		this.listDataSet
				.setColumns(new Column[] { column1, column2, column3, column4, column5, column6, column7, column8, column9,
						column10, column11, column12, column13, column14, column15, column16, column17, column18, column19,
						column20, column21, column22, column23, column24, column25, column26, column27, column28 });
		// Opened here so that NewAction's isOpen check passes from the start.
		this.listDataSet.open();

		this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("LOADER_OF"),
				DataModel.getDefault().getCaption("SYS_USER")));
		this.getContentPane().setLayout(new BorderLayout());
		// The close box does nothing by itself; closing goes through internalFrameClosing, which
		// stops the worker before disposing.
		this.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		this.addInternalFrameListener(new ThisInternalFrameListener());
		this.setResizable(true);
		this.setMaximizable(true);
		this.setIconifiable(true);
		this.setClosable(true);
		this.toolBar = new JToolBar(
				MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
						DataModel.getDefault().getCaption("SYS_USER")));
		this.getContentPane().add(this.toolBar, BorderLayout.NORTH);
		this.closeButton = new JButton();
		this.closeButton.setAction(this.closeAction);
		// Clearing the text after setAction leaves an icon-only button, with the action's
		// SHORT_DESCRIPTION as its tooltip.
		this.closeButton.setText("");
		this.toolBar.add(this.closeButton);
		this.toolBar.addSeparator();
		this.newButton = new JButton();
		this.newButton.setAction(this.newAction);
		this.newButton.setText("");
		this.toolBar.add(this.newButton);
		this.dittoButton = new JButton();
		this.dittoButton.setAction(this.dittoAction);
		this.dittoButton.setText("");
		this.toolBar.add(this.dittoButton);
		this.importButton = new JButton();
		this.importButton.setAction(this.importAction);
		this.importButton.setText("");
		this.toolBar.add(this.importButton);
		this.toolBar.addSeparator();
		this.removeButton = new JButton();
		this.removeButton.setAction(this.removeAction);
		this.removeButton.setText("");
		this.toolBar.add(this.removeButton);
		this.clearButton = new JButton();
		this.clearButton.setAction(this.clearAction);
		this.clearButton.setText("");
		this.toolBar.add(this.clearButton);
		this.toolBar.addSeparator();
		this.generateButton = new JButton();
		this.generateButton.setAction(this.generateAction);
		this.generateButton.setText("");
		this.toolBar.add(this.generateButton);
		this.toolBar.addSeparator();
		this.listPanel = new JPanel();
		this.listPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LIST"),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		this.listPanel.setLayout(new BorderLayout());
		this.getContentPane().add(this.listPanel, BorderLayout.CENTER);
		this.listTable = new JdbTable();
		this.listTable.setName("listTable");
		this.listTable.setDataSet(this.listDataSet);
		this.tableScrollPane = new TableScrollPane();
		// Size is given in row heights, 35 wide by 20 high; with 16-pixel rows that is 560 by 320
		// pixels.
		this.tableScrollPane.setPreferredSize(new Dimension(35 * this.listTable.getRowHeight(), 20 * this.listTable.getRowHeight()));
		this.tableScrollPane.setViewportView(this.listTable);
		this.listPanel.add(this.tableScrollPane, BorderLayout.CENTER);
		this.footerPanel = new JPanel();
		FlowLayout flowLayout = new FlowLayout();

		flowLayout.setAlignment(FlowLayout.RIGHT);
		this.footerPanel.setLayout(flowLayout);
		this.listPanel.add(this.footerPanel, BorderLayout.SOUTH);
		this.lineCountLabel = new JLabel();
		this.lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		this.footerPanel.add(this.lineCountLabel);
		this.lineCountValue = new JLabel();
		this.lineCountValue.setText("0");
		this.footerPanel.add(this.lineCountValue);
		// Empty panel handed to worker.attachDesktop on first open.
		this.desktopPanel = new JPanel();
		this.desktopPanel.setLayout(new BorderLayout());
		this.getContentPane().add(this.desktopPanel, BorderLayout.SOUTH);
	}

	/**
	 * The array indices must match the order used by fetchLookupData: 0 boolean, 1 user status, 2
	 * menus, 3 user type, 4 personnel status; a mismatch would fill the wrong picklist.
	 */
	private void loadLookupData(Object result) throws Exception {
		DataSetHelper.loadFromRecordSet(this.booleanSet, ((RecordSet[]) result)[0]);
		DataSetHelper.loadFromRecordSet(this.userStatusSet, ((RecordSet[]) result)[1]);
		DataSetHelper.loadFromRecordSet(this.menuSet, ((RecordSet[]) result)[2]);
		DataSetHelper.loadFromRecordSet(this.userTypeSet, ((RecordSet[]) result)[3]);
		DataSetHelper.loadFromRecordSet(this.personnelStatusSet, ((RecordSet[]) result)[4]);
	}

	/**
	 * Runs inside the worker's job, off the event thread. Four lists come from SysCodeHelper and
	 * the menu list from the remote SysMenu service.
	 */
	private Object fetchLookupData() throws Exception {
		RecordSet[] temp = new RecordSet[5];

		temp[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		temp[1] = SysCodeHelper.getRecordSet("USER_STATUS");
		//
		VariantHolder menuMsg = new VariantHolder();

		// The holder is given an empty TransientRecordSet for the remote call to fill.
		menuMsg.value = new TransientRecordSet();
		//
		VariantHolder message = new VariantHolder();

		if (!((SysMenu) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysMenu.class)).list(null, menuMsg, message)) {
			// A refused menu list becomes a RemoteException carrying the server's message.
			throw new RemoteException((String) message.value);
		}

		temp[2] = (RecordSet) menuMsg.value;
		temp[3] = SysCodeHelper.getRecordSet("USER_TYPE");
		temp[4] = SysCodeHelper.getRecordSet("PRSNL_STATUS");

		return temp;
	}

	/**
	 * Remove is enabled when rows exist or a new row is still being edited; Clear, Ditto and
	 * Generate follow the same state. For example, after Clear all four are off, and right after
	 * New they are on even before the row is posted.
	 */
	private void refreshControls() {
		this.removeAction.setEnabled(this.listDataSet.getRowCount() > 0 || this.listDataSet.isEditingNewRow());
		this.clearAction.setEnabled(this.removeAction.isEnabled());
		this.dittoAction.setEnabled(this.removeAction.isEnabled());
		this.generateAction.setEnabled(this.removeAction.isEnabled());

		this.lineCountValue.setText(Integer.toString(this.listDataSet.getRowCount()));
	}

	/**
	 * Reads the current row of listDataSet; the row argument is only used to find the Column for
	 * the exception, so the failing cell can be pointed at in listTable. MACH_ID is required only
	 * when MACH_CTRL reads true through BoolStr; with the insert default "F" it may stay empty.
	 */
	private void checkRequiredColumns(DataSet ds, ReadWriteRow row, ReadRow org) throws Exception {
		if (this.listDataSet.isNull("USER_NUM")) {
			throw new ColumnRequiredException(row.getColumn("USER_NUM"), this.listTable);
		}

		if (this.listDataSet.isNull("USER_NAME")) {
			throw new ColumnRequiredException(row.getColumn("USER_NAME"), this.listTable);
		}

		if (BoolStr.getBoolean(this.listDataSet.getString("MACH_CTRL"))) {
			if (this.listDataSet.isNull("MACH_ID")) {
				throw new ColumnRequiredException(row.getColumn("MACH_ID"), this.listTable);
			}
		}
	}

	private class ClearAction extends AbstractAction {
		ClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR"), null);

			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON,
						new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}

			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR"));
		}

		public void actionPerformed(ActionEvent e) {
			// Removes every row; refreshControls then disables the row actions and resets the
			// count to 0.
			listDataSet.deleteAllRows();
			refreshControls();
		}
	}

	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);

			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON,
						new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
			}

			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			// Fires the same closing event as the title bar close box, so both paths share
			// internalFrameClosing.
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	private class DittoAction extends AbstractAction {
		DittoAction() {
			super(DataModel.getDefault().getCaption("DITTO"), null);

			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON,
						new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/copy.png")));
			}

			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DITTO"));
		}

		public void actionPerformed(ActionEvent e) {
			// Does nothing when no table row is selected.
			if (listTable.getSelectedRowCount() <= 0) {
				return;
			}
			//
			DataRow row = new DataRow(listDataSet);

			// Copies the selected table row's values into a standalone DataRow shaped like
			// listDataSet.
			listDataSet.getDataRow(listTable.getSelectedRow(), row);
			//
			RecordFormat format = new RecordFormat("@");

			// The record format is built from the dataset's own metadata, so field names equal the
			// column names that applyPendingRecord looks up.
			DataSetHelper.saveMetaToRecordFormat(listDataSet, format);
			pendingRecord = new Record(format);
			DataSetHelper.saveRowToRecord(row, pendingRecord);
			// The new row picks up the copied record
			newButton.doClick();
		}
	}

	private class GenerateAction extends AbstractAction {
		GenerateAction() {
			super(DataModel.getDefault().getCaption("GENERATE"), null);

			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON,
						new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/generate.png")));
			}

			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("GENERATE"));
		}

		/**
		 * Posts any row still being edited first, so it is included in the batch and goes through
		 * checkRequiredColumns; an empty set returns before any remote call. A refused generate
		 * throws with the server's message.
		 */
		public void actionPerformed(ActionEvent e) {
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					if (listDataSet.isEditing()) {
						listDataSet.post();
					}

					if (listDataSet.getRowCount() <= 0) {
						return null;
					}

					VariantHolder message = new VariantHolder();
					RecordSet list = new RecordSet();

					// Every row of listDataSet is copied into the record set sent to the server.
					DataSetHelper.saveToRecordSet(listDataSet, list, true, null);
					if (!((SysUserLoad) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysUserLoad.class)).generate(null,
							list, message)) {
						throw new Exception((String) message.value);
					}

					return null;
				}
			});

			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// After the job, the list is emptied and re-bound to the table before the done
					// message is shown.
					listDataSet.deleteAllRows();
					listTable.setDataSet(listDataSet);
					JOptionPane.showMessageDialog(SysUserLoadFrame.this, DataModel.getDefault().getSentence("MSG_DONE"),
							SysUserLoadFrame.this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
				}
			});

			worker.start();
		}
	}

	private class ImportAction extends AbstractAction {
		ImportAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);

			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON,
						new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/import.png")));
			}

			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
		}

		public void actionPerformed(ActionEvent e) {
			// Row import is left to the table's own file loader.
			listTable.loadFromFile();
		}
	}

	private class ListDataSetDataChangeListener extends DataChangeAdapter {
		public void dataChanged(DataChangeEvent event) {
			// Events with ID 3 don't refresh the controls; every other data change does.
			if (event.getID() == 3) {
				return;
			}

			refreshControls();
		}

		@Override
		public void postRow(DataChangeEvent e) throws Exception {
			DataSet data = listTable.getDataSet();

			if (data == null) {
				data = listDataSet;
			}

			if (!data.isOpen()) {
				return;
			}

			super.postRow(e);
		}
	}

	private class ListDataSetEditListener extends EditAdapter {
		public void inserted(DataSet ds) {
			// Defaults are written as each row is inserted, so the status and flag descriptions
			// show at once and MACH_ID stays optional until MACH_CTRL is switched on.
			ds.setString("SHARED", "T"); // Default to "T"

			ds.setString("USER_STATUS", "A"); // Default to "A"
			ds.setString("PRSNL_STATUS", "A"); // Default to "A"
			ds.setString("MACH_CTRL", "F"); // Default to "F"
		}

		/**
		 * Both new and edited rows pass through checkRequiredColumns, so no row can be posted
		 * without USER_NUM and USER_NAME.
		 */
		public void adding(DataSet ds, ReadWriteRow row) throws Exception {
			checkRequiredColumns(ds, row, null);
		}

		public void updating(DataSet ds, ReadWriteRow row, ReadRow org) throws Exception {
			checkRequiredColumns(ds, row, org);
		}
	}

	// USER_CODE->USER_ID

	private class ListDataSetUserCodeColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * The Variant passed in is treated as the entered user code. An empty code sets USER_ID
		 * and USER_CODE to assigned null; otherwise the code is looked up in the remote
		 * SysPersonnel service.
		 */
		public void changed(DataSet data, Column c, Variant oldValue) {
			if (updatingUserCode) {
				return;
			}

			if (oldValue.getString().length() == 0) // Input null
			{
				oldValue.setNull(Variant.ASSIGNED_NULL);
				data.setAssignedNull("USER_ID");
				data.setAssignedNull("USER_CODE");
			}
			else {
				SysPersonnel helper = (SysPersonnel) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysPersonnel.class);
				VariantHolder personnel = new VariantHolder();

				personnel.value = new TransientRecordSet();
				//
				VariantHolder message = new VariantHolder();

				try {
					// When found, record 0 gives USER_ID from PRSNL_ID and USER_NAME from
					// FULL_NAME, and USER_NUM takes the typed code. Every other record field whose
					// name matches a column, except USER_CODE and USER_ID, is then copied too; for
					// example a PRSNL_STATUS field overwrites the insert default "A".
					if (helper.get(oldValue.getString(), personnel, message)) {
						RecordSet rs = (RecordSet) personnel.value;
						Record f = ((RecordSet) personnel.value).getRecord(0);

						// The flag is reset in finally, so a failing set call can't leave later
						// code changes ignored.
						updatingUserCode = true;
						try {
							data.setBigDecimal("USER_ID", rs.getRecord(0).getField("PRSNL_ID").getNumber());
							data.setString("USER_NUM", oldValue.getString());
							data.setString("USER_NAME", rs.getRecord(0).getField("FULL_NAME").getString());
							for (int i = 0; i < f.fieldCount(); i++) {
								String fieldName = f.getFormat().getFields().get(i).getName();

								if (!fieldName.equals("USER_CODE") && !fieldName.equals("USER_ID") && data.hasColumn(fieldName) != null) {
									data.setVariant(fieldName, DataSetHelper.getValueFromField(data.getColumn(fieldName).getDataType(), f.getField(fieldName)));
								}
							}
						}
						finally {
							updatingUserCode = false;
						}
					}
					else {
						// Not found: USER_ID and USER_NAME are cleared, while USER_NUM keeps its
						// previous value.
						data.setAssignedNull("USER_ID");
						data.setAssignedNull("USER_NAME");
					}
				}
				catch (Exception e) {
					// Lookup errors are only printed; fields already written before the failure
					// stay in the row.
					e.printStackTrace();
				}
			}
		}
	}

	// USER_CODE Custom Edit Listener

	private class ListDataSetUserCodeColumnCustomEditListener implements ColumnCustomEditListener {
		/**
		 * Builds the condition tree for the personnel selection: an AND root whose first child is
		 * an OWNER_ID = leaf holding the consumer environment's OWNER_ID, with an OR joint after
		 * it. It returns the first selected record's PRSNL_CODE as a string, which then goes
		 * through the change listener above, or null when the dialog returns nothing.
		 */
		public Variant customEdit(DataSet data, Column column) {
			ConditionTree tree = new ConditionTree();

			tree.setRoot(new ConditionJointNode("AND")); // Joint in AND by
															// default
			ConditionJointNode jnode = new ConditionJointNode("OR");

			tree.addChildFirst(tree.getRoot(), jnode);
			ConditionLeafNode lnode = new ConditionLeafNode("OWNER_ID", 1, "=");

			lnode.setNumber((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
			tree.addChildFirst(tree.getRoot(), lnode);

			RecordSet select;

			if ((select = SysPersonnelSelectDialog.select(SysUserLoadFrame.this, tree, false, true)) != null) {
				Variant result = new Variant(Variant.STRING);

				result.setString(select.getRecord(0).getField("PRSNL_CODE").getString());

				return result;
			}

			return null;
		}
	}

	// MACH_ID->MACH_NAME

	private class MachineDataSetMachIdColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Blank input, after trimming, becomes assigned null and MACH_NAME is left as it is.
		 * Otherwise the id is fetched from the remote SysMachine service; on success the value is
		 * replaced by the server's MACH_ID and MACH_NAME is filled in.
		 */
		public void validate(DataSet data, Column c, Variant v) throws Exception {
			if (v.getString().trim().length() == 0) // Input null
			{
				v.setNull(Variant.ASSIGNED_NULL);
			}
			else {
				SysMachine helper = (SysMachine) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysMachine.class);
				VariantHolder machine = new VariantHolder();

				machine.value = new TransientRecordSet();
				//
				VariantHolder message = new VariantHolder();

				try {
					if (!helper.get(v.getString(), machine, message)) {
						throw new Exception((String) message.value);
					}

					Record m = ((RecordSet) machine.value).getRecord(0);

					v.setString(m.getField("MACH_ID").getString());
					data.setString("MACH_NAME", m.getField("MACH_NAME").getString());
				}
				catch (Exception e) {
					// Both a refused lookup and a failed call are rethrown as a DataAwareException
					// tied to this column and listTable, so the edit is rejected.
					throw new DataAwareException(1004, e.getMessage(), c, listTable);
				}
			}
		}
	}

	// MACH_ID Custom Edit Listener

	private class MachineDataSetMachIdColumnCustomEditListener implements ColumnCustomEditListener {
		/**
		 * Opens the machine selection frame and returns the first selected MACH_ID, which then
		 * passes through validate above; it returns null when nothing is selected.
		 */
		public Variant customEdit(DataSet data, Column column) {
			SysMachineFrame face = new SysMachineFrame();
			RecordSet select;

			if ((select = face.select(SysUserLoadFrame.this, null, false, false)) != null) {
				Variant result = new Variant(Variant.STRING);

				result.setString(select.getRecord(0).getField("MACH_ID").getString());

				return result;
			}

			return null;
		}
	}

	private class NewAction extends AbstractAction {
		public NewAction() {
			super(DataModel.getDefault().getCaption("NEW"), null);

			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON,
						new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/add.png")));
			}

			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW"));
		}

		/**
		 * The inserted listener sets its defaults during insertRow, and applyPendingRecord then
		 * overwrites them with any copied row.
		 */
		public void actionPerformed(ActionEvent e) {
			if (!listDataSet.isOpen()) {
				return;
			}

			listDataSet.insertRow(false);
			applyPendingRecord();
		}
	}

	private class RemoveAction extends AbstractAction {
		RemoveAction() {
			super(DataModel.getDefault().getCaption("DELETE"), null);

			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON,
						new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}

			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE"));
		}

		public void actionPerformed(ActionEvent e) {
			// Deletes the current row, then updates the actions and the line count.
			listDataSet.deleteRow();
			refreshControls();
		}
	}

	private class ThisInternalFrameListener extends InternalFrameAdapter {
		@Override
		public void internalFrameClosed(InternalFrameEvent e) {
			// If the toolbar's top-level ancestor is a Window, it is disposed too; the dataset
			// registered on open is then deregistered.
			Container c = toolBar.getTopLevelAncestor();

			if (c instanceof Window) {
				((Window) c).dispose();
			}

			DataSetExceptionAdapter.getDefaultAdapter()
					.deregisterDataSets(new DataSet[] { listDataSet });
		}

		@Override
		public void internalFrameClosing(InternalFrameEvent e) {
			// Interrupts any running job before disposing, so a late hook doesn't run against a
			// disposed frame.
			worker.interrupt();
			dispose();
		}

		@Override
		public void internalFrameOpened(InternalFrameEvent e) {
			// The lookup load runs on the first open only.
			if (!firstOpen) {
				return;
			}

			worker.attachDesktop(SysUserLoadFrame.this.getTitle(), 3, desktopPanel,
					new Component[] { toolBar, listPanel, footerPanel });
			// Registration is paired with deregisterDataSets in internalFrameClosed.
			DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(new DataSet[] { listDataSet }, SysUserLoadFrame.this);
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// Lookups are fetched before the permission check; both run in the job, and
					// permitted is read only in the hook.
					Object temp = fetchLookupData();

					checkPermission();

					return temp;
				}
			});
			// The corrector and resumer both clear every handler and close the frame.
			// GenerateAction later sets only a worker and a hook, so a corrector left in place
			// would close the frame whenever a Generate job failed.
			worker.setCorrector(new WireWorker.Corrector() {
				public void correct(Throwable error) {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			worker.setResumer(new WireWorker.Resumer() {
				public void resume() {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			// Clears the handlers and marks the first open done, then loads the lookups; a load
			// error is shown as a message, and either a load error or a missing permission closes
			// the frame, otherwise the controls are refreshed.
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);
					firstOpen = false;

					boolean success = true;

					try {
						loadLookupData(result);
					}
					catch (Exception ee) {
						success = false;
						JOptionPane.showMessageDialog(SysUserLoadFrame.this, ExceptionFormat.format(ee), SysUserLoadFrame.this.getTitle(),
								JOptionPane.ERROR_MESSAGE);
					}

					if (!permitted || !success) {
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
					else {
						refreshControls();
					}
				}
			});
			worker.start();
		}
	}
}
