/*
 * Maintains machine records in an editable list, with a side panel holding the selected machine's
 * parameter values. The main dataSet holds SYS_MACHINE rows joined with control unit, status
 * description and operator columns. A control unit code can come from a picker dialog or be typed;
 * either way, the validate listener turns it into unit id and name, using unitRecord as shared
 * state. The parameter panel's inletDataSet is read and written through SysMachineProfileBean,
 * which calls the remote SysMachineProfile service with the current machine row's MACH_ID. Edit,
 * load and store listeners keep an inlet-modified flag that, with the privilege flags, decides
 * which actions showStatus and showInletStatus enable.
 */
package com.jalratro.workbench.security.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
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
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionNode;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientdataset.DeltaRecordSetResolver;
import com.jalratro.workbench.clientdataset.DeltaRecordSetWriter;
import com.jalratro.workbench.clientdataset.RecordSetProvider;
import com.jalratro.workbench.clientdataset.RecordSetReader;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.intf.SysMachineProfile;
import com.jalratro.workbench.desktop.MachineCkcGenerator;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.intf.SysMachine;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;

public class SysMachineFrame extends SingleDataSetFrame {

	/**
	 * The actions are built as field initializers, so they exist before the constructor body runs
	 * initComponents, which attaches them to buttons.
	 */
	private GenerateCkcAction generateCkcAction = new GenerateCkcAction();

	private MachPfAction machPfAction = new MachPfAction();

	private MachPfSaveAction machPfSaveAction = new MachPfSaveAction();

	private MachPfCancelAction machPfCancelAction = new MachPfCancelAction();

	/**
	 * Holds the MACH_STATUS code list loaded in prepared; it is the pick-list source for the
	 * status description column.
	 */
	private StorageDataSet statusDataSet;

	/**
	 * Parameter rows for the current machine, shown in inletPanel; loaded by recordSetProvider and
	 * saved by deltaResolver.
	 */
	private StorageDataSet inletDataSet;

	private JLabel lineCountLabel;

	private JLabel rowCountLabel;

	private JToggleButton machPfToggleButton;

	private JButton generateCkcButton;

	private JPanel statusPanel;

	private JdbTable inletTable;

	private TableScrollPane inletScrollPane;

	private JButton cancelButton;

	private JButton saveButton;

	private JToolBar inletToolBar;

	/**
	 * Set by the custom edit picker and read then cleared by the code column's validate listener,
	 * so a picked unit skips the server lookup.
	 */
	private Record unitRecord;

	/**
	 * Privilege flags filled by checkPrivileges and read by showStatus and showInletStatus.
	 */
	private boolean canGenerateCkc;

	private boolean canViewInlet;

	private boolean canModifyInlet;

	/**
	 * Must be declared before the provider and resolver, because their initializers pass it in and
	 * field initializers run in declaration order.
	 */
	private SysMachineProfileBean profileBean = new SysMachineProfileBean();

	/**
	 * Reads and writes both go through the one profileBean, so loading and saving use the same
	 * remote service and the same current MACH_ID.
	 */
	private RecordSetProvider recordSetProvider = new RecordSetProvider(
			profileBean, worker);

	private DeltaRecordSetResolver deltaResolver = new DeltaRecordSetResolver(
			profileBean, worker);

	/**
	 * SysMachineFrame
	 */
	public SysMachineFrame() {
		// An exception from initComponents is printed and construction continues to pack.
		try {
			initComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		pack();
	}

	/**
	 * initComponents
	 */
	private void initComponents() throws Exception {
		statusDataSet = new StorageDataSet();
		// Each column binds to a model path; the few with activeCaption header colour are set
		// apart visually in the table header.
		Column MACH_ID = new Column();
		MACH_ID.setHeaderForeground(SystemColor.activeCaption);
		MACH_ID.setModel("SYS_MACHINE.MACH_ID");
		Column MACH_NAME = new Column();
		MACH_NAME.setHeaderForeground(SystemColor.activeCaption);
		MACH_NAME.setModel("SYS_MACHINE.MACH_NAME");
		Column MACH_STR = new Column();
		MACH_STR.setModel("SYS_MACHINE.MACH_STR");
		Column MACH_CKC = new Column();
		MACH_CKC.setModel("SYS_MACHINE.MACH_CKC");
		Column IP_ADDR = new Column();
		IP_ADDR.setModel("SYS_MACHINE.IP_ADDR");
		Column CTRL_UNIT_ID = new Column();
		CTRL_UNIT_ID.setModel("SYS_MACHINE.CTRL_UNIT_ID");
		// The numeric unit id is hidden; users work with the code column, and the validate
		// listener fills the id from it.
		CTRL_UNIT_ID.setVisible(0);
		Column ctrlUnitCode = new Column();
		ctrlUnitCode.setModel("CTRL_UNIT.CTRL_UNIT_CODE");
		// Custom editing lets the code cell open the SysDomainFrame picker through the custom edit
		// listener.
		ctrlUnitCode.setCustomEditable(true);
		ctrlUnitCode
				.addColumnCustomEditListener(new DataSetCtrlUnitCodeColumnCustomEditListener());
		ctrlUnitCode
				.addColumnChangeListener(new DataSetCtrlUnitCodeColumnChangeListener());
		Column CTRL_UNIT_NAME = new Column();
		CTRL_UNIT_NAME.setEditable(false);
		CTRL_UNIT_NAME.setModel("CTRL_UNIT.CTRL_UNIT_NAME");
		Column LAST_LOGIN_TIME = new Column();
		LAST_LOGIN_TIME.setModel("SYS_MACHINE.LAST_LOGIN_TIME");
		LAST_LOGIN_TIME.setEditable(false);
		Column MACH_STATUS = new Column();
		MACH_STATUS.setVisible(0);
		MACH_STATUS.setModel("SYS_MACHINE.MACH_STATUS");
		Column machStatusDescription = new Column();
		machStatusDescription.setHeaderForeground(SystemColor.activeCaption);
		machStatusDescription.setCalcType(3);
		// The pick list matches this row's MACH_STATUS against CODE in statusDataSet and shows its
		// DESCRIPTION, so descriptions appear only once prepared has loaded statusDataSet.
		machStatusDescription.setPickList(new PickListDescriptor(statusDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "MACH_STATUS" }, "DESCRIPTION", true));
		machStatusDescription.setModel("SYS_CODE_DESC.MACH_STATUS_DESC");
		Column OPR_ID = new Column();
		OPR_ID.setVisible(0);
		OPR_ID.setEditable(false);
		OPR_ID.setModel("SYS_MACHINE.OPR_ID");
		Column OPR_CODE = new Column();
		OPR_CODE.setEditable(false);
		OPR_CODE.setModel("OPR.OPR_CODE");
		Column OPR_NAME = new Column();
		OPR_NAME.setEditable(false);
		OPR_NAME.setModel("OPR.OPR_NAME");
		Column UPD_TIME = new Column();
		UPD_TIME.setEditable(false);
		UPD_TIME.setModel("SYS_MACHINE.UPD_TIME");
		Column REMARKS = new Column();
		REMARKS.setModel("SYS_MACHINE.REMARKS");
		// The array order sets the column order of the dataset and the list table.
		dataSet.setColumns(new Column[] { MACH_ID, MACH_NAME, MACH_STR,
				MACH_CKC, IP_ADDR, CTRL_UNIT_ID, ctrlUnitCode, CTRL_UNIT_NAME,
				LAST_LOGIN_TIME, MACH_STATUS, machStatusDescription, OPR_ID,
				OPR_CODE, OPR_NAME, UPD_TIME, REMARKS });

		inletDataSet = new StorageDataSet();
		// These three listeners keep the inlet-modified flag: editing sets it, while loading or
		// storing clears it.
		inletDataSet.addEditListener(new MachPfDataSetEditListener());
		inletDataSet.addLoadListener(new MachPfDataSetLoadListener());
		inletDataSet.addStoreListener(new MachPfDataSetStoreListener());
		inletDataSet.setProvider(recordSetProvider);
		inletDataSet.setResolver(deltaResolver);
		// Insert and delete are off because the parameter rows come from the server; users only
		// change values.
		inletDataSet.setEnableDelete(false);
		inletDataSet.setEnableInsert(false);
		Column PARM_ID = new Column();
		PARM_ID.setModel("SYS_PARAMETER.PARM_ID");
		PARM_ID.setEditable(false);
		Column DESCRIPTION = new Column();
		DESCRIPTION.setModel("SYS_PARAMETER.DESCRIPTION");
		DESCRIPTION.setEditable(false);
		Column DFLT_PARM_VAL = new Column();
		DFLT_PARM_VAL.setModel("SYS_PARAMETER.DFLT_PARM_VAL");
		DFLT_PARM_VAL.setEditable(false);
		// MACH_PARM_VAL is the only column left editable; its change listener keeps PARM_VAL equal
		// to the effective value.
		Column MACH_PARM_VAL = new Column();
		MACH_PARM_VAL
				.addColumnChangeListener(new MachPfDataSetMachParmValColumnChangeListener());
		MACH_PARM_VAL.setModel("SYS_PARAMETER.MACH_PARM_VAL");
		Column PARM_VAL = new Column();
		PARM_VAL.setEditable(false);
		PARM_VAL.setModel("SYS_MACH_PF.PARM_VAL");
		Column SEQ_NUM = new Column();
		SEQ_NUM.setEditable(false);
		SEQ_NUM.setModel("SYS_PARAMETER.SEQ_NUM");
		inletDataSet.setColumns(new Column[] { PARM_ID, DESCRIPTION,
				DFLT_PARM_VAL, MACH_PARM_VAL, PARM_VAL, SEQ_NUM });

		this.setTitle(DataModel.getDefault().getCaption("SYS_MACHINE"));
		inletPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("SYS_PARAMETER"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		// Sizes scale with row height; at a 16-pixel row the list pane asks for 640 by 288 pixels.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
				* 40, listTable.getRowHeight() * 18));
		inletPanel.setLayout(new BorderLayout());
		mainToolBar.addSeparator();
		generateCkcButton = new JButton();
		generateCkcButton.setAction(generateCkcAction);
		// setAction copies the action name into the button text, so clearing it leaves the icon
		// plus the action's tooltip.
		generateCkcButton.setText("");
		mainToolBar.add(generateCkcButton);
		mainToolBar.addSeparator();
		machPfToggleButton = new JToggleButton();
		machPfToggleButton.setAction(machPfAction);
		machPfToggleButton.setText("");
		mainToolBar.add(machPfToggleButton);

		inletToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
				.getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption(
				"SYS_MACH_PF")));
		inletPanel.add(inletToolBar, BorderLayout.NORTH);
		saveButton = new JButton();
		saveButton.setAction(machPfSaveAction);
		saveButton.setText("");
		inletToolBar.add(saveButton);
		cancelButton = new JButton();
		cancelButton.setAction(machPfCancelAction);
		cancelButton.setText("");
		inletToolBar.add(cancelButton);
		statusPanel = new JPanel();
		inletPanel.add(statusPanel, BorderLayout.SOUTH);
		FlowLayout flowLayout2 = new FlowLayout();
		flowLayout2.setAlignment(FlowLayout.RIGHT);
		statusPanel.setLayout(flowLayout2);
		lineCountLabel = new JLabel();
		lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		statusPanel.add(lineCountLabel);
		rowCountLabel = new JLabel();
		rowCountLabel.setText("0");
		statusPanel.add(rowCountLabel);
		inletScrollPane = new com.borland.dbswing.TableScrollPane();
		inletPanel.add(inletScrollPane);
		inletTable = new JdbTable();
		inletTable.setName("machPfTable");
		inletTable.setDataSet(inletDataSet);
		inletScrollPane.setPreferredSize(new Dimension(inletTable
				.getRowHeight()
				* 5, inletTable.getRowHeight() * 15));
		inletScrollPane.setViewportView(inletTable);
		// The panel stays visible in a GUI designer, but at run time it starts hidden until
		// MachPfAction shows it.
		if (!Beans.isDesignTime()) {
			inletPanel.setVisible(false);
		}
	}

	/**
	 * prepareData
	 * 
	 * @return Object
	 * @throws Exception
	 */
	protected Object prepareData() throws Exception {
		// Entity class and key column are set here for the base frame; MACH_ID is the row key.
		entityClass = SysMachine.class;
		keyColumns = new String[] { "MACH_ID" };
		// The returned status code set is handed to prepared.
		return SysCodeHelper.getRecordSet("MACH_STATUS");
	}

	/**
	 * prepared
	 * 
	 * @param obj
	 *            Object
	 */
	protected void prepared(Object obj) {
		RecordSet recordSet = (RecordSet) obj;
		DataSetHelper.loadFromRecordSet(statusDataSet, recordSet);
		// The parameter provider is enabled only here, after the status codes have been loaded.
		recordSetProvider.setEnabled(true);
	}

	/**
	 * checkPrivileges
	 * 
	 * @throws Exception
	 */
	protected void checkPrivileges() throws Exception {
		// One holder is reused as the output slot for all five privilege checks.
		VariantHolder outVariantHolder = new VariantHolder();
		canView = SysUserPaHelper.validate(null, "SYS_MACHINE_VIEW",
				Global.UNKNOWN_ID, outVariantHolder);
		canInsert = SysUserPaHelper.validate(null, "SYS_MACHINE_ADD",
				Global.UNKNOWN_ID, outVariantHolder);
		canModify = SysUserPaHelper.validate(null, "SYS_MACHINE_MODIFY",
				Global.UNKNOWN_ID, outVariantHolder);
		canDelete = SysUserPaHelper.validate(null, "SYS_MACHINE_DELETE",
				Global.UNKNOWN_ID, outVariantHolder);
		canGenerateCkc = SysUserPaHelper.validate(null,
				"SYS_MACHINE_CKC_GENERATE", Global.UNKNOWN_ID,
				outVariantHolder);
		// Parameter privileges mirror the machine view and modify privileges.
		canViewInlet = canView;
		canModifyInlet = canModify;
	}

	protected boolean beforeRefresh() {
		// A machine id filter of "*" stands for the current machine
		for (ConditionNode node : (ArrayList<ConditionNode>) (ArrayList) filterTree.getNodes()) {
			if (node instanceof ConditionLeafNode) {
				ConditionLeafNode leaf = (ConditionLeafNode) node;
				if (leaf.name.equals("MACH_ID") && leaf.getString().equals("*")) {
					leaf.setString((String) Consumer.getDefaultConsumer()
							.getEnv("MACHINE_ID"));
				}
			}
		}
		return true;
	}

	/**
	 * validateData
	 * 
	 * @param readWriteRow
	 *            ReadWriteRow
	 * @param readRow
	 *            ReadRow
	 * @throws Exception
	 */
	protected void validateData(ReadWriteRow readWriteRow, ReadRow readRow)
			throws Exception {
		// An empty MACH_ID or MACH_NAME rejects the row with a ColumnRequiredException naming that
		// column.
		if (readWriteRow.getString("MACH_ID").length() == 0) {
			throw new ColumnRequiredException(
					readWriteRow.getColumn("MACH_ID"), listTable);
		}
		if (readWriteRow.getString("MACH_NAME").length() == 0) {
			throw new ColumnRequiredException(readWriteRow
					.getColumn("MACH_NAME"), listTable);
		}
		// A row saved without a status gets "A", the same value GenerateCkcAction writes.
		if (readWriteRow.getString("MACH_STATUS").length() == 0) {
			readWriteRow.setString("MACH_STATUS", "A");
		}
	}

	/**
	 * listInlet
	 * 
	 * @return boolean
	 */
	protected boolean listInlet() {
		// The cleaner removes itself before calling showStatus, so it runs once, after the worker
		// finishes this refresh.
		worker.setCleaner(new WireWorker.Cleaner() {
			public void clean() {
				worker.setCleaner(null);
				showStatus();
			}
		});
		// The refresh pulls rows through recordSetProvider into SysMachineProfileBean.read for the
		// current MACH_ID.
		inletDataSet.refresh();
		return false;
	}

	/**
	 * clearInlet
	 */
	protected void clearInlet() {
		// Empties the parameter rows locally without contacting the server.
		inletDataSet.empty();
	}

	/**
	 * flushInlet
	 * 
	 * @return boolean
	 */
	public boolean flushInlet() {
		// Same one-shot cleaner as listInlet, so the status is redrawn after the save completes.
		worker.setCleaner(new WireWorker.Cleaner() {
			public void clean() {
				worker.setCleaner(null);
				showStatus();
			}
		});
		// Changes go through deltaResolver to SysMachineProfileBean.write.
		inletDataSet.saveChanges();
		return false;
	}

	/**
	 * showStatus
	 */
	protected void showStatus() {
		super.showStatus();
		// Checksum generation needs the privilege and at least one machine row.
		generateCkcAction.setEnabled(canGenerateCkc && !dataSet.isEmpty());
		// The parameter panel can be opened only with view rights, a non-empty list and no unsaved
		// machine edits.
		boolean machPfEnabled = canViewInlet && !dataSet.isEmpty()
				&& !isModified();
		machPfAction.setEnabled(!machPfEnabled || !canViewInlet);
		machPfAction.setEnabled(machPfEnabled && canViewInlet);
	}

	/**
	 * showInletStatus
	 */
	public void showInletStatus() {
		// The toggle is disabled while parameter edits are pending, so the panel cannot be hidden
		// with unsaved values.
		machPfAction.setEnabled(canViewInlet && !isInletModified());
		machPfSaveAction.setEnabled(isInletModified());
		machPfCancelAction.setEnabled(isInletModified());
		// Parameters stay locked while the machine list has unsaved edits or the user lacks modify
		// rights.
		inletScrollPane.setEnabled(!isModified() && canModifyInlet);
		inletTable.setEnabled(!isModified() && canModifyInlet);
		// Shows the number of parameter rows currently loaded.
		rowCountLabel.setText(new StringBuilder().append(
				inletDataSet.getRowCount()).toString());
	}

	
	/**
	 * Lets the user pick a control unit from a SysDomainFrame selection dialog instead of typing
	 * its code.
	 */
	private class DataSetCtrlUnitCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			SysDomainFrame frame = new SysDomainFrame();
			RecordSet recordSet;
			// With no selection, null is returned and unitRecord is left as it was.
			if ((recordSet = frame.select(SysMachineFrame.this, null, false)) != null) {
				// Only the first selected record is used; it is kept so validate can reuse it
				// without asking the server.
				unitRecord = recordSet.getRecord(0);
				Variant variant = new Variant(Variant.STRING);
				variant.setString(unitRecord.getField("UNIT_CODE").getString());
				return variant;
			} else {
				return null;
			}
		}
	}

	
	private class DataSetCtrlUnitCodeColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Resolves the entered unit code into CTRL_UNIT_ID and CTRL_UNIT_NAME before the value is
		 * accepted.
		 */
		public void validate(DataSet dataSet, Column column, Variant variant) {
			// Clearing the code nulls the code, id and name together.
			if (variant.getString().length() == 0) {
				variant.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("CTRL_UNIT_ID");
				dataSet.setAssignedNull("CTRL_UNIT_NAME");
			} else {
				// A lookup happens when nothing was picked or when the typed code differs from the
				// picked record's code.
				if (unitRecord == null
						|| !unitRecord.getField("UNIT_CODE").getString().equals(
								variant.getString())) {
					VariantHolder outVariantHolder = new VariantHolder();
					outVariantHolder.value = new TransientRecordSet();
					VariantHolder diagnosisVariantHolder = new VariantHolder();
					try {
						// The server looks up the unit by code; on a false result, the diagnosis
						// text becomes the error.
						if (!SysUnitHelper.get(null, variant.toString(), null,
								true, SysMachineFrame.this, outVariantHolder,
								diagnosisVariantHolder)) {
							throw new Exception(
									(String) diagnosisVariantHolder.value);
						}
						unitRecord = ((RecordSet) outVariantHolder.value)
								.getRecord(0);
						// The code is rewritten from the record, so the cell holds the code
						// exactly as the server returns it.
						variant.setString(unitRecord.getField("UNIT_CODE")
								.getString());
					} catch (Exception e) {
						// Any lookup failure rejects the value with a DataAwareException carrying
						// the message and the code column.
						throw new DataAwareException(1004,
								e.getMessage(), column);
					}
				}
				dataSet.setBigDecimal("CTRL_UNIT_ID", unitRecord.getField(
						"UNIT_ID").getNumber());
				dataSet.setString("CTRL_UNIT_NAME", unitRecord.getField(
						"UNIT_NAME").getString());
				// Cleared so the next change to the code is resolved afresh.
				unitRecord = null;
			}
		}
	}

	/**
	 * Fills MACH_CKC from MACH_STR and sets status "A", for the current row or for every selected
	 * row.
	 */
	private class GenerateCkcAction extends AbstractAction {
		GenerateCkcAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"GENERATE_OBJECT"), DataModel.getDefault().getCaption(
					"SYS_MACHINE.MACH_CKC")), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/generate.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, MessageFormat.format(DataModel
					.getDefault().getCaption("GENERATE_OBJECT"), DataModel
					.getDefault().getCaption("SYS_MACHINE.MACH_CKC")));
		}

		public void actionPerformed(ActionEvent e) {
			try {
				if (listTable.getSelectedRowCount() > 1) {
					// The loading flag is raised for the batch and restored in the finally block,
					// even if one row fails.
					boolean oldLoading = loading;
					loading = true;
					try {
						// Selected view positions are turned into internal row ids first, so the
						// edit loop addresses rows by id rather than by positions that posting may
						// shift.
						int[] selectedRows = listTable.getSelectedRows();
						long[] internalRows = new long[selectedRows.length];
						for (int i = 0; i < selectedRows.length; i++) {
							dataSet.goToRow(selectedRows[i]);
							internalRows[i] = dataSet.getInternalRow();
						}
						for (long internalRow : internalRows) {
							dataSet.goToInternalRow(internalRow);
							// The checksum comes from MachineCkcGenerator applied to the row's
							// MACH_STR.
							dataSet.setString("MACH_CKC", MachineCkcGenerator
									.generate(dataSet.getString("MACH_STR")));
							dataSet.setString("MACH_STATUS", "A");
							dataSet.post();
						}
					} finally {
						loading = oldLoading;
					}
					// After the batch, the cursor re-enters the current row and the frame is
					// explicitly marked modified.
					dataSet.goToRow(dataSet.getRow());
					setModified(true);
				} else {
					// With one row or none selected, only the current row is updated and posted.
					dataSet.setString("MACH_CKC", MachineCkcGenerator
							.generate(dataSet.getString("MACH_STR")));
					dataSet.setString("MACH_STATUS", "A");
					dataSet.post();
				}
			} catch (Exception ex) {
				// Failures from either path are shown in an error dialog titled with the frame's
				// title.
				JOptionPane.showMessageDialog(SysMachineFrame.this,
						ExceptionFormat.format(ex), SysMachineFrame.this
								.getTitle(), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	
	private class MachPfAction extends AbstractAction {
		MachPfAction() {
			super(DataModel.getDefault().getCaption("SYS_PARAMETER"), null);
			if (!Beans.isDesignTime()) {
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(
								this.getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/parameter.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("SYS_PARAMETER"));
		}

		/**
		 * Each press flips the parameter panel between shown and hidden and keeps the toggle
		 * button in step.
		 */
		public void actionPerformed(ActionEvent e) {
			inletPanel.setVisible(!inletPanel.isVisible());
			machPfToggleButton.setSelected(inletPanel.isVisible());
			// The right side is cleared first and filled only when the panel is visible, so a
			// hidden panel takes no space.
			mainPane.setRightComponent(null);
			if (inletPanel.isVisible()) {
				mainPane.setRightComponent(inletPanel);
			}
			// Action states are redrawn and the frame is re-packed to fit the changed layout.
			showInletStatus();
			pack();
		}
	}

	private class MachPfCancelAction extends AbstractAction {
		MachPfCancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
			if (!Beans.isDesignTime()) {
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(
								this.getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/cancel.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CANCEL"));
		}

		public void actionPerformed(ActionEvent e) {
			// cancel drops the row edit in progress; reset then restores the rows to their last
			// loaded or saved state.
			inletDataSet.cancel();
			inletDataSet.reset();
			// The flag is cleared by hand because the reset path is not relied on to fire the load
			// listener.
			setInletModified(false);
		}
	}

	
	private class MachPfDataSetEditListener extends EditAdapter {
		/**
		 * Runs when a parameter row starts being edited, which enables save and cancel.
		 */
		public void modifying(DataSet dataSet) {
			setInletModified(true);
		}
	}

	
	private class MachPfDataSetLoadListener implements LoadListener {
		/**
		 * A fresh load starts with no pending parameter edits.
		 */
		public void dataLoaded(LoadEvent e) {
			setInletModified(false);
		}
	}

	
	private class MachPfDataSetMachParmValColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant variant) {
			// An empty machine value falls back to the default: with DFLT_PARM_VAL "10", clearing
			// gives PARM_VAL "10", and entering "20" gives "20".
			if (variant.getString().length() == 0) {
				dataSet.setString("PARM_VAL", dataSet.getString("DFLT_PARM_VAL"));
			} else {
				dataSet.setString("PARM_VAL", variant.getString());
			}
		}
	}

	private class MachPfDataSetStoreListener implements StoreListener {
		/**
		 * A successful save clears the pending-edit flag.
		 */
		public void dataStored(StoreEvent e) {
			setInletModified(false);
		}
	}

	private class MachPfSaveAction extends AbstractAction {
		MachPfSaveAction() {
			super(DataModel.getDefault().getCaption("SAVE"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/saveDetail.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("SAVE"));
		}

		public void actionPerformed(ActionEvent e) {
			// Saves pending parameter edits through deltaResolver; the store listener then clears
			// the modified flag.
			inletDataSet.saveChanges();
		}
	}

	/**
	 * Adapts the remote SysMachineProfile service to the reader and writer interfaces used by the
	 * provider and resolver.
	 */
	private class SysMachineProfileBean implements RecordSetReader,
			DeltaRecordSetWriter {
		/**
		 * read
		 * 
		 * @return RecordSet
		 * @throws RemoteException
		 */
		public RecordSet read() throws RemoteException {
			// The holder is seeded with an empty TransientRecordSet, which the remote list call
			// fills.
			VariantHolder recordSetVariantHolder = new VariantHolder();
			recordSetVariantHolder.value = new TransientRecordSet();
			VariantHolder diagnosisVariantHolder = new VariantHolder();
			// A new stub is created on the default consumer's session for each call.
			SysMachineProfile machineProfile = (SysMachineProfile) new RMIProxy(
					Consumer.getDefaultConsumer().getSession())
					.newStub(SysMachineProfile.class);
			// Parameters are fetched for whichever machine row is current at call time, so the
			// master cursor must be on the intended machine.
			if (!machineProfile.list(dataSet.getString("MACH_ID"),
					recordSetVariantHolder, diagnosisVariantHolder))
				throw new RemoteException(
						(String) diagnosisVariantHolder.value);
			return (RecordSet) recordSetVariantHolder.value;
		}

		/**
		 * write
		 * 
		 * @param deltaRecordSet
		 *            DeltaRecordSet
		 * @return DeltaRecordSet
		 * @throws RemoteException
		 */
		public DeltaRecordSet write(DeltaRecordSet deltaRecordSet)
				throws RemoteException {
			VariantHolder deltaRecordSetVariantHolder = new VariantHolder();
			VariantHolder diagnosisVariantHolder = new VariantHolder();
			SysMachineProfile machineProfile = (SysMachineProfile) new RMIProxy(
					Consumer.getDefaultConsumer().getSession())
					.newStub(SysMachineProfile.class);
			// Sends only the delta for the current MACH_ID; a false result turns the diagnosis
			// text into a RemoteException.
			if (!machineProfile.flush(dataSet.getString("MACH_ID"),
					deltaRecordSet, deltaRecordSetVariantHolder,
					diagnosisVariantHolder))
				throw new RemoteException(
						(String) diagnosisVariantHolder.value);
			// Returns the server's delta, which the resolver uses to reconcile the saved rows.
			return (DeltaRecordSet) deltaRecordSetVariantHolder.value;

		}
	}
}
