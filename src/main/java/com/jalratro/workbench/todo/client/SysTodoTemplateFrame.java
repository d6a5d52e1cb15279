/*
 * A desktop editing frame for to-do template rows, built on a single-dataset base frame. The
 * constructor builds the grid columns, two of which draw choices from in-memory lookup datasets.
 * The array returned by prepareData is read back by index in prepared: scope codes fill the scope
 * pick list, template-type phrases fill the type item list. The PRIV_ID value can be chosen
 * through a privilege selection dialog, both in the grid and in the search conditions. Each
 * accepted PRIV_ID is looked up remotely to fill the read-only privilege name.
 */
package com.jalratro.workbench.todo.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ItemListDescriptor;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysPhraseHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysPrivilegeFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysPrivilege;
import com.jalratro.workbench.todo.intf.SysTodoTemplate;
import com.jalratro.workbench.todo.types.TodoScope;
import com.jalratro.workbench.todo.types.TodoTemplateType;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.SystemColor;

public class SysTodoTemplateFrame extends SingleDataSetFrame {
	/**
	 * Rows for column04's scope pick list; created in buildColumns and filled in prepared from
	 * index 0.
	 */
	private StorageDataSet scopeDataSet;

	/**
	 * Phrase rows for the TTP_TYPE item list; filled in prepared from index 1.
	 */
	private StorageDataSet typeDataSet;

	@Override
	protected void prepared(Object data) throws Exception {
		// Relies on data being the two-element array built in prepareData, in the same order.
		RecordSet[] recordSets = (RecordSet[]) data;

		DataSetHelper.loadFromRecordSet(scopeDataSet, recordSets[0]);
		DataSetHelper.loadFromRecordSet(typeDataSet, recordSets[1]);
	}

	@Override
	protected Object prepareData() throws Exception {
		// Entity class and key column that the base frame works with.
		entityClass = SysTodoTemplate.class;

		keyColumns = new String[] { "TTP_ID" };

		RecordSet[] recordSets = new RecordSet[2];

		// Index order must match prepared: 0 is the scope code group, 1 is the template-type
		// phrase group.
		recordSets[0] = SysCodeHelper.getRecordSet(TodoScope.ID_STRING);
		recordSets[1] = SysPhraseHelper.getRecordSet(TodoTemplateType.ID_STRING);

		return recordSets;
	}

	@Override
	protected void validateData(ReadWriteRow row, ReadRow oldRow)
			throws Exception {
		if (row.getString("TTP_ID").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("TTP_ID"),
					listTable);
		}

		if (row.getString("TODO_SCP_DESC").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("TODO_SCP_DESC"),
					listTable);
		}

		if (row.getString("ENQUIRY").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("ENQUIRY"),
					listTable);
		}
	}

	@Override
	protected void checkPrivileges() throws Exception {
		// One holder is shared by all four checks, so each validate call may overwrite the
		// previous message.
		VariantHolder errorMessage = new VariantHolder();

		canView = SysUserPaHelper.validate(null, "SYS_TODO_TEMPLATE_VIEW",
				Global.UNKNOWN_ID, errorMessage);

		canInsert = SysUserPaHelper.validate(null, "SYS_TODO_TEMPLATE_ADD",
				Global.UNKNOWN_ID, errorMessage);

		canModify = SysUserPaHelper.validate(null, "SYS_TODO_TEMPLATE_MODIFY",
				Global.UNKNOWN_ID, errorMessage);

		canDelete = SysUserPaHelper.validate(null, "SYS_TODO_TEMPLATE_DELETE",
				Global.UNKNOWN_ID, errorMessage);
	}

	@Override
	protected void prepareConditions() {
		// Only the PRIV_ID condition gets a picker; the callback returns false for any other item
		// name.
		ConditionItemsHelper.bindPicker(conditionItems,
				new String[] { "PRIV_ID" }, new ConditionValuePickable() {
					public boolean pick(ConditionItem conditionItem,
							VariantHolder<Object> value) {
						Object picked = null;
						RecordSet recordSet = null;

						if (conditionItem.name.equals("PRIV_ID")) {
							recordSet = (new SysPrivilegeFrame()).select(
									SysTodoTemplateFrame.this, null, true, true);

							if (recordSet != null) {
								int count = recordSet.recordCount();

								// Several chosen rows become a String array, so three rows give
								// three PRIV_IDs. Otherwise the single PRIV_ID of the first row is
								// used.
								if (count > 1) {
									String[] values = new String[count];

									for (int i = 0; i < count; ++i) {
										values[i] = recordSet.getRecord(i)
												.getField("PRIV_ID")
												.getString();
									}

									picked = values;
								} else {
									picked = recordSet.getRecord(0)
											.getField("PRIV_ID").getString();
								}
							}
						}

						// The condition value is replaced only when something was picked, and the
						// return value tells the caller whether that happened.
						if (picked != null) {
							value.value = picked;
						}

						if (picked != null) {
							return true;
						} else {
							return false;
						}
					}

				});
	}

	public SysTodoTemplateFrame() {
		try {
			buildColumns();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Sizes the window from the preferred size that buildColumns sets on listTablePane.
		pack();
	}

	private void buildColumns() throws Exception {
		// Both lookup datasets must exist before the descriptors below reference them.
		scopeDataSet = new StorageDataSet();
		typeDataSet = new StorageDataSet();

		Column column01 = new Column();
		column01.setHeaderForeground(SystemColor.activeCaption);
		column01.setModel("SYS_TTP.TTP_ID");

		Column column02 = new Column();
		column02.setModel("SYS_TTP.TITLE");

		Column column03 = new Column();
		column03.setVisible(0);
		column03.setModel("SYS_TTP.TODO_SCP");

		Column column04 = new Column();
		column04.setHeaderForeground(SystemColor.activeCaption);
		column04.setPickList(new PickListDescriptor(scopeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "TODO_SCP" }, "DESCRIPTION", true));
		column04.setModel("SYS_CODE_DESC.TODO_SCP_DESC");

		Column column05 = new Column();
		// The custom editor fills PRIV_ID from the privilege dialog. The change listener then
		// checks the value and sets PRIV_NAME.
		column05.setCustomEditable(true);
		column05
				.addColumnCustomEditListener(new DataSetPrivIdColumnCustomEditListener());
		column05.addColumnChangeListener(new DataSetPrivIdColumnChangeListener());
		column05.setModel("SYS_TTP.PRIV_ID");

		Column column06 = new Column();
		// Read-only because DataSetPrivIdColumnChangeListener fills it.
		column06.setEditable(false);
		column06.setModel("SYS_PRIVILEGE.PRIV_NAME");

		Column column07 = new Column();
		column07.setHeaderForeground(SystemColor.activeCaption);
		column07.setModel("SYS_TTP.ENQUIRY");

		Column column08 = new Column();
		column08.setModel("SYS_TTP.MODULE");

		Column column09 = new Column();
		column09.setModel("SYS_TTP.METHOD");

		Column column10 = new Column();
		// Values come from the PHRASE column of typeDataSet; the true argument restricts entries
		// to that list.
		column10.setItemList(new ItemListDescriptor(typeDataSet, "PHRASE", true));
		column10.setModel("SYS_TTP.TTP_TYPE");

		// Array order here is the grid's column order.
		dataSet.setColumns(new Column[] { column01, column02, column03, column04, column05,
				column06, column07, column08, column09, column10 });

		setTitle(DataModel.getDefault().getCaption("SYS_TTP"));
		// The size scales with row height, 35 rows wide by 15 rows high, so a 16-pixel row gives
		// 560 by 240.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 35, listTable
				.getRowHeight() * 15));
	}

	private class DataSetPrivIdColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Returns null when the dialog yields no record set. Otherwise it returns a STRING Variant
		 * holding the first row's PRIV_ID.
		 */
		public Variant customEdit(DataSet dataSetThis, Column column) {
			Variant value = null;
			RecordSet recordSet;

			recordSet = (new SysPrivilegeFrame()).select(
					SysTodoTemplateFrame.this, null, false);

			if (recordSet != null) {
				value = new Variant(Variant.STRING);

				value.setString(recordSet.getRecord(0).getField("PRIV_ID")
						.getString());
			}

			return value;
		}

	}

	private class DataSetPrivIdColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSetThis, Column column,
				Variant newVariant) {
			// Clearing PRIV_ID stores an assigned null and clears PRIV_NAME too, with no remote
			// call.
			if (newVariant.getString().length() == 0) {
				newVariant.setNull(Variant.ASSIGNED_NULL);

				dataSetThis.setAssignedNull("PRIV_NAME");
			} else {
				SysPrivilege remoteConnection = (SysPrivilege) (new RMIProxy(
						Consumer.getDefaultConsumer().getSession()))
						.newStub(SysPrivilege.class);

				VariantHolder returnValue = new VariantHolder();

				// The holder is given an empty record set before the call for the server to fill.
				returnValue.value = new TransientRecordSet();

				VariantHolder errorMessage = new VariantHolder();

				try {
					// A false result becomes an exception carrying the server's message. That
					// exception, or any failure reading the first row, is rethrown as
					// DataAwareException code 1004 on this column.
					if (!remoteConnection.get(newVariant.getString(),
							returnValue, errorMessage)) {
						throw new Exception((String) errorMessage.value);
					}

					// PRIV_NAME takes the DESCRIPTION field of the first returned row.
					dataSetThis.setString("PRIV_NAME", ((RecordSet) returnValue.value)
							.getRecord(0).getField("DESCRIPTION").getString());
				} catch (Exception e) {
					throw new DataAwareException(1004,
							e.getMessage(), column, listTable);
				}
			}
		}
	}

}
