/*
 * A grid editor for download-control rows, each keyed by subsystem, unit, object type and a
 * from/to key pair, built on SingleDataSetFrame. initColumns defines the grid, in which hidden
 * code and ID columns are filled either by pick lists or by lookup listeners. prepareData fetches
 * two code record sets, and prepared loads them into the pick-list datasets. The subsystem and
 * unit columns share one hand-off: a custom-edit picker stores the chosen record in a field, and
 * the column's change listener reuses it when the code matches, otherwise looks the code up, then
 * clears it.
 */
package com.jalratro.workbench.exchange.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.exchange.intf.SysDownloadControl;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.maintenance.client.SysSubSystemFrame;
import com.jalratro.workbench.maintenance.intf.SysSubSystem;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.SystemColor;

/**
 * 下载控制窗口。
 */
public class SysDownloadControlFrame extends SingleDataSetFrame {
	/**
	 * Pick-list source for OBJ_TYPE_DESC; it stays empty until prepared loads the OBJ_TYPE code
	 * record set into it.
	 */
	private StorageDataSet objTypeDataSet;

    /**
     * Unit record passed from the unit picker to the unit change listener; it is reset to null
     * after each use, so a later typed code forces a fresh lookup.
     */
    private Record unitRecord = null;

    /**
     * Subsystem record passed from the subsystem picker to the subsystem change listener, with the
     * same reset-after-use rule as unitRecord.
     */
    private Record subsysRecord = null;

	/**
	 * Pick-list source for UPD_TYPE_DESC, loaded in prepared from the UPD_TYPE code record set.
	 */
	private StorageDataSet updTypeDataSet;

	public SysDownloadControlFrame() {
		setBounds(0, 0, 748, 464);
		// A failure in initColumns is only printed, so the frame is still packed and shown, but
		// possibly with no columns.
		try {
			initColumns();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		pack();
	}

	private void initColumns() throws Exception {
		// Both pick-list datasets must exist before their PickListDescriptors are built below,
		// since the descriptors take them as sources.
		updTypeDataSet = new StorageDataSet();
		objTypeDataSet = new StorageDataSet();

		Column subsysIdCol = new Column();
		subsysIdCol.setModel("SYS_SUBSYS.SUBSYS_ID");
		subsysIdCol.setHeaderForeground(SystemColor.activeCaption);
		subsysIdCol.addColumnCustomEditListener(
				new DataSetSubsysIdColumnCustomEditListener()
				);
		subsysIdCol.addColumnChangeListener(
				new DataSetSubsysIdColumnChangeListener()
				);

		Column subsysNameCol = new Column();
		subsysNameCol.setModel("SYS_SUBSYS.SUBSYS_NAME");
		subsysNameCol.setEditable(false);

		Column unitIdCol = new Column();
		unitIdCol.setModel("SYS_UNIT.UNIT_ID");
		// UNIT_ID is hidden because the unit change listener fills it from the looked-up unit
		// record.
		unitIdCol.setVisible(0);

		Column unitCodeCol = new Column();
		unitCodeCol.setModel("SYS_UNIT.UNIT_CODE");
		// Marking the column custom-editable lets the unit picker dialog supply the value through
		// the custom edit listener.
		unitCodeCol.setCustomEditable(true);
		unitCodeCol.addColumnCustomEditListener(
				new DataSetUnitCodeColumnCustomEditListener()
				);
		unitCodeCol.addColumnChangeListener(
				new DataSetUnitCodeColumnChangeListener()
				);

		Column unitNameCol = new Column();
		unitNameCol.setModel("SYS_UNIT.UNIT_NAME");
		unitNameCol.setEditable(false);

		Column objTypeCol = new Column();
		objTypeCol.setModel("SYS_DCT.OBJ_TYPE");
		objTypeCol.setVisible(0);

		Column objTypeDescCol = new Column();
		objTypeDescCol.setModel("SYS_CODE_DESC.OBJ_TYPE_DESC");
		objTypeDescCol.setHeaderForeground(SystemColor.activeCaption);
		// Choosing a description copies the matching row's CODE into the hidden OBJ_TYPE column,
		// which validateData and the key columns depend on.
		objTypeDescCol.setPickList(new PickListDescriptor(
				objTypeDataSet,
				new String[] {"CODE"},
				new String[] {"DESCRIPTION"},
				new String[] {"OBJ_TYPE"}, "DESCRIPTION", true
				));

		Column fromKeyCol = new Column();
		fromKeyCol.setModel("SYS_DCT.FROM_KEY");
		fromKeyCol.setHeaderForeground(SystemColor.activeCaption);

		Column toKeyCol = new Column();
		toKeyCol.setModel("SYS_DCT.TO_KEY");
		toKeyCol.setHeaderForeground(SystemColor.activeCaption);

		Column updTypeCol = new Column();
		updTypeCol.setModel("SYS_DCT.UPD_TYPE");
		updTypeCol.setVisible(0);

		Column updTypeDescCol = new Column();
		updTypeDescCol.setModel("SYS_CODE_DESC.UPD_TYPE_DESC");
		updTypeDescCol.setPickList(new PickListDescriptor(
				updTypeDataSet,
				new String[] {"CODE"},
				new String[] {"DESCRIPTION"},
				new String[] {"UPD_TYPE"}, "DESCRIPTION", true
				));
		updTypeDescCol.setHeaderForeground(SystemColor.activeCaption);

		Column genTimeCol = new Column();
		genTimeCol.setModel("SYS_DCT.GEN_TIME");
		genTimeCol.setEditable(false);

		// This array sets the grid's column order; the hidden columns are listed too, so each row
		// carries the IDs and codes used as keys.
		dataSet.setColumns(new Column[] {
				subsysIdCol,
				subsysNameCol,
				unitIdCol,
				unitCodeCol,
				unitNameCol,
				objTypeCol,
				objTypeDescCol,
				fromKeyCol,
				toKeyCol,
				updTypeCol,
				updTypeDescCol,
				genTimeCol
				});

		// The dataset is opened only after all columns are set.
		dataSet.open();

		this.setTitle(DataModel.getDefault().getCaption("SYS_DCT"));

		// Size scales with row height: a row height of 20 gives a pane of 700 by 300.
		listTablePane.setPreferredSize(
				new Dimension(
						listTable.getRowHeight() * 35,
						listTable.getRowHeight() * 15
						)
				);
	}

	/**
	 * Runs before prepared, which takes its return value; the five key columns together identify
	 * one download-control row, so UNIT_ID must be non-null before saving.
	 */
	protected Object prepareData() throws Exception {
		entityClass = SysDownloadControl.class;
		keyColumns = new String[] {
				"SUBSYS_ID", "UNIT_ID", "OBJ_TYPE", "FROM_KEY", "TO_KEY"
		};

		// The order matters: prepared reads index 0 as update types and index 1 as object types.
		return new RecordSet[] {
				SysCodeHelper.getRecordSet("UPD_TYPE"),
				SysCodeHelper.getRecordSet("OBJ_TYPE")};
	}

	protected void prepared(Object data) {
		// Fills the pick-list datasets that initColumns created but left empty.
		DataSetHelper.loadFromRecordSet(this.updTypeDataSet, ((RecordSet[])data)[0]);
		DataSetHelper.loadFromRecordSet(this.objTypeDataSet, ((RecordSet[])data)[1]);
	}

	protected void checkPrivileges() throws Exception {
		// One holder is shared by all four checks; each check passes a null first argument and
		// Global.UNKNOWN_ID, so they differ only by permission code.
		VariantHolder ownerID = new VariantHolder();

		this.canView =
			SysUserPaHelper.validate(null,
									 "SYS_DOWNLOAD_CONTROL_VIEW",
									 Global.UNKNOWN_ID,
									 ownerID);

		this.canInsert =
			SysUserPaHelper.validate(null,
									 "SYS_DOWNLOAD_CONTROL_ADD",
									 Global.UNKNOWN_ID,
									 ownerID);

		this.canModify =
			SysUserPaHelper.validate(null,
									 "SYS_DOWNLOAD_CONTROL_MODIFY",
									 Global.UNKNOWN_ID,
									 ownerID);

		this.canDelete =
			SysUserPaHelper.validate(null,
									 "SYS_DOWNLOAD_CONTROL_DELETE",
									 Global.UNKNOWN_ID,
									 ownerID);
	}

	/**
	 * Checks the four required columns in a fixed order; the first empty one throws
	 * ColumnRequiredException pointing at that column in the grid.
	 */
	protected void validateData(ReadWriteRow workRow,
								ReadRow editRow) throws Exception {
		if (workRow.getString("SUBSYS_ID").length() == 0) {
			throw new ColumnRequiredException(workRow.getColumn("SUBSYS_ID"),
											  this.listTable);
		}

		if (workRow.getString("OBJ_TYPE").length() == 0) {
			throw new ColumnRequiredException(workRow.getColumn("OBJ_TYPE"),
											  this.listTable);
		}

		if (workRow.getString("FROM_KEY").length() == 0) {
			throw new ColumnRequiredException(workRow.getColumn("FROM_KEY"),
											  this.listTable);
		}

        if (workRow.getString("TO_KEY").length() == 0) {
			throw new ColumnRequiredException(workRow.getColumn("TO_KEY"),
											  this.listTable);
        }

        // A unit is optional: a row with no unit gets Global.GLOBAL_ID, so the UNIT_ID key column
        // is never null on save.
        if (workRow.isNull("UNIT_ID")) {
            workRow.setBigDecimal("UNIT_ID", Global.GLOBAL_ID);
        }
	}

    protected void prepareConditions() {
		// Binds pick dialogs to the SUBSYS_ID and UNIT_CODE query conditions; every other
		// condition falls through with no value and returns false.
		ConditionItemsHelper.bindPicker(this.conditionItems,
										new String[] {"SUBSYS_ID", "UNIT_CODE"},
										new ConditionValuePickable() {
			public boolean pick(ConditionItem item,
								VariantHolder<Object> value) {
				Object value1 = null;

				String name = item.name;

				if(name.equals("SUBSYS_ID")) {
					RecordSet subsysSelectResult =
							new SysSubSystemFrame().select(
									SysDownloadControlFrame.this, null, true, true);

					if(subsysSelectResult != null) {
						int subsysCount = subsysSelectResult.recordCount();

						// With several selections the condition value becomes an array, so picking
						// three subsystems gives a String[3] of IDs, while a single pick gives a
						// plain String.
						if(subsysCount > 1) {
							String[] subsysIDs = new String[subsysCount];

							for(int i = 0;i < subsysCount;i++) {
								subsysIDs[i] = subsysSelectResult
										.getRecord(i)
										.getField("SUBSYS_ID")
										.getString();
							}

							value1 = subsysIDs;
						} else {
							value1 = subsysSelectResult.getRecord(0)
									.getField("SUBSYS_ID")
									.getString();
						}
					}
				} else if(name.equals("UNIT_CODE")) {
					RecordSet unitSelectResult = SysUnitSelectDialog.select(
							SysDownloadControlFrame.this, null, true, false);

					if(unitSelectResult != null) {
						int unitCount = unitSelectResult.recordCount();

						// Same single-or-array rule as the subsystem branch, using unit codes.
						if(unitCount > 1) {
							String[] unitCodes = new String[unitCount];

							for(int i = 0;i < unitCount;i++) {
								unitCodes[i] = unitSelectResult
										.getRecord(i)
										.getField("UNIT_CODE")
										.getString();
							}

							value1 = unitCodes;
						} else {
							value1 = unitSelectResult.getRecord(0)
									.getField("UNIT_CODE")
									.getString();
						}
					}
				}

				// The holder is only written when something was picked, so a cancelled dialog
				// keeps the old condition value and returns false.
				if(value1 != null) {
					value.value = value1;
				}

				if(value1 != null) {
					return true;
				} else {
					return false;
				}
			}
		});
	}

	private class DataSetSubsysIdColumnChangeListener
			extends ColumnChangeAdapter {
		/**
		 * Validates a typed or picked SUBSYS_ID and fills SUBSYS_NAME from the matching subsystem
		 * record.
		 */
		public void validate(DataSet ds, Column col, Variant newVal) {
			// A blank entry becomes an assigned null, and the name is cleared to match.
			if(newVal.toString().trim().length() == 0) {
				newVal.setNull(Variant.ASSIGNED_NULL);

				ds.setAssignedNull("SUBSYS_NAME");
			} else {
				// The server lookup is skipped only when the picker already stored a record with
				// this same ID.
				if((subsysRecord == null)
						|| !subsysRecord.getField("SUBSYS_ID").equals(newVal
						.getString())) {

					// validate the entered SUBSYS_ID
					SysSubSystem sysSubsys = (SysSubSystem) new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(SysSubSystem.class);

					VariantHolder outFetchCount = new VariantHolder();
					// The stub's get reads its result from element 0 of this preset array, which
					// is taken below as the subsystem record.
					outFetchCount.value = new TransientRecordSet[] {
							new TransientRecordSet(), null};

					VariantHolder msg = new VariantHolder();

					try {
						if(!sysSubsys.get(newVal.getString(), outFetchCount, msg)) {
							throw new Exception((String) msg.value);
						}

						subsysRecord =
								((RecordSet[])outFetchCount.value)[0].getRecord(0);
					} catch(Exception e) {
						// Any lookup failure, including a false return with its message, becomes a
						// DataAwareException with code 1004 tied to this column and the grid.
						throw new DataAwareException(
								1004, e.getMessage(),
								col, listTable);
					}
					// end validate
				}

				try {
					ds.setString("SUBSYS_NAME", subsysRecord.getField("SUBSYS_NAME")
							.getString());
				} finally {
					// The finally block clears the record even if setString fails, so a stale pick
					// is never reused for the next entry.
					subsysRecord = null; // clean up
				}
			}
		}
	}

	private class DataSetSubsysIdColumnCustomEditListener implements ColumnCustomEditListener {
		/**
		 * Opens the subsystem chooser, keeps the first selected record for the change listener,
		 * and returns its ID as the new cell value; null means the dialog was cancelled.
		 */
		public com.borland.dx.dataset.Variant customEdit(DataSet ds, Column col) {
			RecordSet subsysSelectResult =
					new SysSubSystemFrame().select(SysDownloadControlFrame.this,
							null, false);

			if(subsysSelectResult != null) {
				subsysRecord = subsysSelectResult.getRecord(0);

				Variant newSubsys = new Variant(Variant.STRING);
				newSubsys.setString(subsysRecord.getField("SUBSYS_ID")
						.getString());

				return newSubsys;
			}

			return null;
		}
	}

	private class DataSetUnitCodeColumnChangeListener
			extends ColumnChangeAdapter {
		/**
		 * Validates a unit code and fills the hidden UNIT_ID and UNIT_NAME from the unit record.
		 */
		public void validate(DataSet ds, Column col, Variant newVal) {
			if(newVal.getString().toString().length() == 0) {
				newVal.setNull(Variant.ASSIGNED_NULL);

				// A blank code clears both dependent columns along with the code itself.
				ds.setAssignedNull("UNIT_ID");

				ds.setAssignedNull("UNIT_NAME");
			} else {
				if((unitRecord == null)
						|| !unitRecord.getField("UNIT_CODE").equals(newVal
						.getString())) {

					VariantHolder unitSetH = new VariantHolder();
					unitSetH.value = new TransientRecordSet();

					VariantHolder msgH = new VariantHolder();

					try {
						if(!SysUnitHelper.get(null, newVal.toString(),
											  null, true,
											  SysDownloadControlFrame.this,
											  unitSetH,
											  msgH)
						   ) {
							throw new Exception((String) msgH.value);
						}

						// The entered value is replaced with UNIT_CODE from the returned record,
						// so the cell holds the code exactly as the lookup returned it.
						unitRecord = ((RecordSet) unitSetH.value).getRecord(0);

						newVal.setString(unitRecord.getField("UNIT_CODE")
										 .getString());
					} catch(Exception ex) {
						throw new DataAwareException(
								1004,
								ex.getMessage(), col,
								listTable);
					}
				}

				try {
					ds.setBigDecimal("UNIT_ID",
									 unitRecord.getField("UNIT_ID")
									 .getNumber());

					ds.setString("UNIT_NAME",
								 unitRecord.getField("UNIT_NAME")
								 .getString());
				} finally {
				    // Cleared after every use so the next edit cannot reuse this record.
				    unitRecord = null;
				}
			}
		}
	}

	private class DataSetUnitCodeColumnCustomEditListener
			implements ColumnCustomEditListener {
		/**
		 * Opens the unit chooser, stores the first chosen record for the change listener, and
		 * returns its UNIT_CODE; null leaves the cell unchanged.
		 */
		public com.borland.dx.dataset.Variant customEdit(DataSet ds, Column col) {
			RecordSet unitPickResult = SysUnitSelectDialog.select(
					SysDownloadControlFrame.this, null, false, false);

			if(unitPickResult != null) {
				unitRecord = unitPickResult.getRecord(0);

				Variant newUnit = new Variant(Variant.STRING);
				newUnit.setString(unitRecord.getField("UNIT_CODE").getString());

				return newUnit;
			}

			return null;
		}
	}
}
