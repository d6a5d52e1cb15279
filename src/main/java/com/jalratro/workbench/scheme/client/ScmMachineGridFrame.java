/*
 * Edits SCM_MACH_GRID rows, each giving a grid's row colours and layout for one machine, keyed by
 * grid and machine identifiers. MACH_ID can be typed or picked from the machine selection dialog.
 * Either way its change listener resolves the machine and fills the read-only MACH_NAME column.
 * The dialog listener passes its chosen record to the change listener through the selectedMachine
 * field, which lets the change listener skip a server lookup when the identifiers match. The
 * change listener clears that field after every non-blank value.
 */
package com.jalratro.workbench.scheme.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.scheme.intf.ScmMachineGrid;
import com.jalratro.workbench.security.client.SysMachineFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysMachine;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.SystemColor;

public class ScmMachineGridFrame extends SingleDataSetFrame {
	public ScmMachineGridFrame() {
		try {
			// A failure while building columns is only printed, and the frame is packed anyway.
			initColumns();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();
	}

	private void initColumns() throws Exception {
		Column column;

		column = new Column();
		column.setHeaderForeground(SystemColor.activeCaption);
		column.setModel("SCM_MACH_GRID.GRID_ID");

		Column column1 = new Column();
		column1.setModel("SCM_MACH_GRID.MACH_ID");
		column1.setHeaderForeground(SystemColor.activeCaption);
		// Custom editing lets this cell open the machine dialog, and the change listener checks
		// every new value whether it was picked or typed.
		column1.setCustomEditable(true);
		column1.addColumnCustomEditListener(new DataSetMachineIdColumnCustomEditListener());
		column1.addColumnChangeListener(new DataSetMachineIdColumnChangeListener());
		Column column2 = new Column();
		column2.setModel("SYS_MACHINE.MACH_NAME");
		// This column is filled only by the MACH_ID change listener.
		column2.setEditable(false);
		Column column3 = new Column();
		column3.setModel("SCM_MACH_GRID.ROW_BG");
		Column column4 = new Column();
		column4.setModel("SCM_MACH_GRID.ROW_FG");
		Column column5 = new Column();
		column5.setModel("SCM_MACH_GRID.LAYOUT");
		dataSet.setColumns(new Column[] { column, column1, column2, column3,
				column4, column5 });
		setTitle(DataModel.getDefault().getCaption("SCM_MACH_GRID"));

		listTablePane
				.setPreferredSize(new Dimension(listTable.getRowHeight() * 35,
						listTable.getRowHeight() * 18));
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder opMsg = new VariantHolder();

		canView = SysUserPaHelper.validate(null, "SCM_MACHINE_GRID_VIEW",
				Global.UNKNOWN_ID, opMsg);
		canInsert = SysUserPaHelper.validate(null, "SCM_MACHINE_GRID_ADD",
				Global.UNKNOWN_ID, opMsg);
		canModify = SysUserPaHelper.validate(null, "SCM_MACHINE_GRID_MODIFY",
				Global.UNKNOWN_ID, opMsg);
		canDelete = SysUserPaHelper.validate(null, "SCM_MACHINE_GRID_DELETE",
				Global.UNKNOWN_ID, opMsg);
	}

	protected Object prepareData() throws Exception {
		entityClass = ScmMachineGrid.class;
		// A row is identified by the pair, so the same grid may have one entry per machine.
		keyColumns = new String[] { "GRID_ID", "MACH_ID" };
		uniqueColumns = new String[] { "GRID_ID", "MACH_ID" };

		return null;
	}

	protected void validateData(ReadWriteRow rowBuffer, ReadRow rowDataStore)
			throws Exception {
		if (rowBuffer.getString("GRID_ID").length() == 0)
			throw new ColumnRequiredException(rowBuffer.getColumn("GRID_ID"),
					listTable);
		// The machine is required as well as the grid.
		if (rowBuffer.getString("MACH_ID").length() == 0)
			throw new ColumnRequiredException(rowBuffer.getColumn("MACH_ID"),
					listTable);
	}

	/**
	 * Set by a dialog pick or by the lookup in validate, and reset to null in validate's finally
	 * block.
	 */
	private Record selectedMachine;

	private class DataSetMachineIdColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			// Blank input, including input that is only spaces, sets both MACH_ID and MACH_NAME to
			// assigned nulls.
			if (newValue.getString().trim().length() == 0) {
				newValue.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("MACH_ID");
				dataSet.setAssignedNull("MACH_NAME");
			} else {
				// For example, picking machine M01 in the dialog leaves selectedMachine holding
				// M01, so the value M01 matches and no server call is made. Typing M02 instead
				// finds no matching record and fetches it.
				if (selectedMachine == null
						|| !selectedMachine.getField("MACH_ID").getString()
								.equals(newValue.getString())) {
					SysMachine machine = (SysMachine) new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(SysMachine.class);
					VariantHolder data = new VariantHolder();
					data.value = new TransientRecordSet();
					VariantHolder opMsg = new VariantHolder();

					try {
						// A false result carries its reason in opMsg. On success the first record
						// returned is taken as the machine.
						if (!machine.get(newValue.getString(), data, opMsg))
							throw new Exception((String) opMsg.value);
						else
							selectedMachine = ((RecordSet) data.value)
									.getRecord(0);
					} catch (Exception e) {
						// Any lookup failure is rethrown as a data-aware error with code 1004,
						// tied to this column and listTable.
						throw new DataAwareException(1004,
								e.getMessage(), column, listTable);
					}
				}
				try {
					dataSet.setString("MACH_ID", selectedMachine.getField(
							"MACH_ID").getString());
					dataSet.setString("MACH_NAME", selectedMachine.getField(
							"MACH_NAME").getString());
				} finally {
					// Clearing the field in finally means the next value, even the same
					// identifier, triggers a fresh lookup unless a dialog pick sets the field
					// again.
					selectedMachine = null;
				}
			}
		}
	}

	private class DataSetMachineIdColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			SysMachineFrame dialog = new SysMachineFrame();
			RecordSet selected = dialog.select(ScmMachineGridFrame.this, null,
					false, false);

			// Returns null when the dialog returns no selection. Otherwise the first selected
			// record is kept for validate, and only its MACH_ID is returned as the new cell value.
			if (selected != null) {
				selectedMachine = selected.getRecord(0);

				Variant variant = new Variant(Variant.STRING);
				variant.setString(selectedMachine.getField("MACH_ID")
						.getString());

				return variant;
			} else
				return null;
		}
	}
}
