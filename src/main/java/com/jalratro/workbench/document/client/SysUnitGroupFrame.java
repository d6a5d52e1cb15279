/*
 * Edits unit groups in a master-detail window: each master row holds a group number, name, group
 * type, unit type and operator, and its detail rows list member units by code. The constructor
 * calls buildUi, which defines the columns of both datasets and binds the master fields to them.
 * prepareData returns the group-type and unit-type code lists, and prepared loads them into the
 * two pick-list datasets by array index. A typed or picked member code passes through a column
 * change listener, which resolves it into MBR_ID and MBR_NAME. showRowStatus applies owner-based
 * editability to the master components.
 */
package com.jalratro.workbench.document.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowStatus;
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
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.CharacterCaseAdapter;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.intf.SysUnitGroup;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.util.ResourceBundle;

import javax.swing.JLabel;

/**
 * Works on the inherited masterDataSet, detailDataSet, listTable, detailTable, masterComponents
 * and can* permission flags, which the methods below fill or read.
 */
public class SysUnitGroupFrame extends MasterDetailFrame {
	/**
	 * Pick-list source for UNIT_TYPE_DESC; prepared adds a blank first row, so a unit type can be
	 * left empty.
	 */
	private StorageDataSet unitTypeDataSet;
	private JdbComboBox unitTypeComboBox;
	private JLabel unitTypeLabel;
	private JdbTextField ugNameField;
	private JdbTextField ugNumField;
	private JdbComboBox ugTypeComboBox;
	private JLabel ugNameLabel;
	private JLabel ugNumLabel;
	private JLabel ugTypeLabel;
	/**
	 * Pick-list source for UG_TYPE_DESC; it gets no blank row, and validateMaster requires
	 * UG_TYPE.
	 */
	private StorageDataSet ugTypeDataSet;

	/**
	 * The bundle is named after this package plus ".Res" and is loaded once for the class; it
	 * supplies the owner/member conflict message.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(SysUnitGroupFrame.class.getPackage().getName() + ".Res");

	public SysUnitGroupFrame() {
		super();
		// Exceptions from buildUi are printed and swallowed, so pack still runs and the frame is
		// still created even if part of the layout was not built.
		try {
			buildUi();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();
	}

	private void buildUi() throws Exception {
		ugTypeDataSet = new StorageDataSet();
		unitTypeDataSet = new StorageDataSet();

		Column column;
		// The chained assignment keeps a named reference to each column for the setColumns array
		// while it is configured through the shared variable.
		Column ugId = column = new Column();
		column.setModel("SYS_UG.UG_ID");
		// setVisible(0) hides id and code columns from the tables; their values still travel with
		// each row.
		column.setVisible(0);

		Column ownerId = column = new Column();
		column.setModel("SYS_UG.OWNER_ID");
		column.setVisible(0);

		Column ugNum = column = new Column();
		column.setModel("SYS_UG.UG_NUM");

		Column ugName = column = new Column();
		column.setModel("SYS_UG.UG_NAME");

		Column ugType = column = new Column();
		column.setModel("SYS_UG.UG_TYPE");
		column.setVisible(0);

		Column ugTypeDesc = column = new Column();
		column.setModel("SYS_CODE_DESC.UG_TYPE_DESC");
		// Choosing a DESCRIPTION from ugTypeDataSet copies that row's CODE into this row's hidden
		// UG_TYPE column, which is the value that validateMaster checks.
		column.setPickList(new PickListDescriptor(ugTypeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "UG_TYPE" }, "DESCRIPTION", true));

		Column unitType = column = new Column();
		column.setModel("SYS_UG.UNIT_TYPE");
		column.setVisible(0);

		Column unitTypeDesc = column = new Column();
		column.setModel("SYS_CODE_DESC.UNIT_TYPE_DESC");
		column.setPickList(new PickListDescriptor(unitTypeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "UNIT_TYPE" }, "DESCRIPTION", true));

		Column oprId = column = new Column();
		column.setModel("SYS_UG.OPR_ID");
		column.setVisible(0);

		Column oprNum = column = new Column();
		column.setModel("OPR.OPR_NUM");

		Column oprName = column = new Column();
		column.setModel("OPR.OPR_NAME");

		Column updTime = column = new Column();
		column.setModel("SYS_UG.UPD_TIME");

		// The array order sets the master column order in the list table.
		masterDataSet.setColumns(new Column[] { ugId, ownerId, ugNum, ugName,
				ugType, ugTypeDesc, unitType, unitTypeDesc, oprId, oprNum,
				oprName, updTime });

		Column mbrId = column = new Column();
		column.setModel("SYS_UG_DTL.MBR_ID");
		column.setVisible(0);

		Column mbrCode = column = new Column();
		column.setModel("MBR.MBR_CODE");
		// The header gets the same activeCaption colour as the required master labels;
		// validateDetail rejects an empty MBR_CODE.
		column.setHeaderForeground(SystemColor.activeCaption);
		// A custom-editable column opens DataSetUnitCodeColumnCustomEditListener; typed and picked
		// codes both then go through DataSetUnitCodeColumnChangeListener.validate.
		column.setCustomEditable(true);
		column.addColumnCustomEditListener(new DataSetUnitCodeColumnCustomEditListener());
		column.addColumnChangeListener(new DataSetUnitCodeColumnChangeListener());

		Column mbrName = column = new Column();
		column.setModel("MBR.MBR_NAME");
		// MBR_NAME is read-only because the change listener fills it from the unit lookup.
		column.setEditable(false);

		detailDataSet.setColumns(new Column[] { mbrId, mbrCode, mbrName });

		setTitle(DataModel.getDefault().getCaption("SYS_UG"));

		// Sizes come from the row height: with 16-pixel rows the list pane wants 160 by 240 pixels
		// and the detail pane 160 by 160.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
				* 10, listTable.getRowHeight() * 15));
		detailPane.setPreferredSize(new Dimension(detailTable.getRowHeight()
				* 10, detailTable.getRowHeight() * 10));

		formPane.setResizeWeight(0.0D);

		GridBagLayout gridBagLayout = new GridBagLayout();
		// Columns 0, 3 and 6 are 5-pixel gutters, with labels at 1 and 4 and fields at 2 and 5;
		// rows 0 and 2 hold components, and rows 1 and 3 are 5-pixel spacers.
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		gridBagLayout.rowHeights = new int[] { 0, 5, 0, 5 };
		masterPanel.setLayout(gridBagLayout);

		ugNumLabel = new JLabel();
		ugNumLabel.setForeground(SystemColor.activeCaption);
		masterPanel.add(ugNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D,
				0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ugNumLabel.setText(DataModel.getDefault().getLabel("SYS_UG.UG_NUM"));

		ugNumField = new JdbTextField();
		ugNumField.setColumns(6);
		masterPanel.add(ugNumField, new GridBagConstraints(2, 0, 1, 1, 0.0D,
				0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ugNumField.setDataSet(masterDataSet);
		ugNumField.setColumnName("UG_NUM");

		ugNameLabel = new JLabel();
		ugNameLabel.setForeground(SystemColor.activeCaption);
		masterPanel.add(ugNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D,
				0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ugNameLabel.setText(DataModel.getDefault().getLabel("SYS_UG.UG_NAME"));

		ugNameField = new JdbTextField();
		// Only the name field has weightx 1.0, so it takes all extra horizontal space.
		masterPanel.add(ugNameField, new GridBagConstraints(5, 0, 1, 1, 1.0D,
				0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		ugNameField.setDataSet(masterDataSet);
		ugNameField.setColumnName("UG_NAME");

		ugTypeLabel = new JLabel();
		ugTypeLabel.setForeground(SystemColor.activeCaption);
		masterPanel.add(ugTypeLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D,
				0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ugTypeLabel.setText(DataModel.getDefault().getLabel("SYS_UG.UG_TYPE"));

		ugTypeComboBox = new JdbComboBox();
		// A prototype of ten 'A' characters fixes the combo width whatever the description lengths
		// are.
		ugTypeComboBox.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 10));
		masterPanel.add(ugTypeComboBox, new GridBagConstraints(2, 2, 1, 1, 0.0D,
				0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		ugTypeComboBox.setDataSet(masterDataSet);
		// The combo is bound to the description column; the pick list writes the matching code
		// into UG_TYPE.
		ugTypeComboBox.setColumnName("UG_TYPE_DESC");

		// Unlike the other master labels this one keeps its default colour, and validateMaster
		// does not require UNIT_TYPE.
		unitTypeLabel = new JLabel();
		masterPanel.add(unitTypeLabel, new GridBagConstraints(4, 2, 1, 1, 0.0D,
				0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		unitTypeLabel.setText(DataModel.getDefault().getLabel(
				"SYS_UG.UNIT_TYPE"));

		unitTypeComboBox = new JdbComboBox();
		unitTypeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar(
				'A', 10));
		masterPanel.add(unitTypeComboBox, new GridBagConstraints(5, 2, 1, 1,
				0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		unitTypeComboBox.setDataSet(masterDataSet);
		unitTypeComboBox.setColumnName("UNIT_TYPE_DESC");
	}

	/**
	 * The order of the array, UG_TYPE first and UNIT_TYPE second, must match the indices that
	 * prepared reads back.
	 */
	protected Object prepareData() throws Exception {
		entityClass = SysUnitGroup.class;
		keyColumns = new String[] { "UG_ID" };
		detailKeyColumns.put(detailDataSet, new String[] { "MBR_ID" });

		RecordSet[] result = new RecordSet[2];
		result[0] = SysCodeHelper.getRecordSet("UG_TYPE");
		result[1] = SysCodeHelper.getRecordSet("UNIT_TYPE");

		return result;
	}

	protected void prepared(Object result) {
		RecordSet ugTypeSet = ((RecordSet[]) result)[0];
		RecordSet unitTypeSet = ((RecordSet[]) result)[1];

		DataSetHelper.loadFromRecordSet(ugTypeDataSet, ugTypeSet);
		DataSetHelper.loadFromRecordSet(unitTypeDataSet, unitTypeSet);

		// insertRow(true) after first() puts the new row at the top; its null CODE and empty
		// DESCRIPTION let a user clear the unit type.
		unitTypeDataSet.first();
		unitTypeDataSet.insertRow(true);
		unitTypeDataSet.setAssignedNull("CODE");
		unitTypeDataSet.setString("DESCRIPTION", "");

		ugNumField.addKeyListener(new CharacterCaseAdapter(1));
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder errorCodeHolder = new VariantHolder();

		// All four checks share errorCodeHolder, so after this method it holds only what the last
		// call left in it.
		canView = SysUserPaHelper.validate(null, "SYS_UNIT_GROUP_VIEW",
				Global.UNKNOWN_ID, errorCodeHolder);
		canInsert = SysUserPaHelper.validate(null, "SYS_UNIT_GROUP_ADD",
				Global.UNKNOWN_ID, errorCodeHolder);
		canModify = SysUserPaHelper.validate(null, "SYS_UNIT_GROUP_MODIFY",
				Global.UNKNOWN_ID, errorCodeHolder);
		canDelete = SysUserPaHelper.validate(null, "SYS_UNIT_GROUP_DELETE",
				Global.UNKNOWN_ID, errorCodeHolder);
	}

	/**
	 * The checks run in the order type, number, name; the first empty field gets focus and throws,
	 * so each save reports one missing field.
	 */
	protected void validateMaster(ReadWriteRow sourceRow, ReadRow committedRow)
			throws Exception {
		if (sourceRow.getString("UG_TYPE").length() == 0) {
			ugTypeComboBox.requestFocusInWindow();

			throw new ColumnRequiredException(sourceRow.getColumn("UG_TYPE"),
					ugTypeComboBox);
		}

		if (sourceRow.getString("UG_NUM").length() == 0) {
			ugNumField.requestFocusInWindow();

			throw new ColumnRequiredException(sourceRow.getColumn("UG_NUM"),
					ugNumField);
		}

		if (sourceRow.getString("UG_NAME").length() == 0) {
			ugNameField.requestFocusInWindow();

			throw new ColumnRequiredException(sourceRow.getColumn("UG_NAME"),
					ugNameField);
		}
	}

	protected void validateDetail(DataSet detailDataSet,
			ReadWriteRow sourceRow, ReadRow committedRow) throws Exception {
		// Only the member dataset is checked, and every other detail dataset passes unchecked.
		if (detailDataSet == this.detailDataSet) {
			if (sourceRow.getString("MBR_CODE").length() == 0) {
				// The error points at detailTable because no separate field edits the member code.
				throw new ColumnRequiredException(sourceRow
						.getColumn("MBR_CODE"), detailTable);
			}
		}
	}

	// Only the owner of the unit group may edit the remaining master components.
	private void setEditableByOwner() {
		// Only new rows (no owner yet) and rows owned by the current consumer's OWNER_ID make the
		// remaining master components editable.
		boolean editable = masterDataSet.isNull("OWNER_ID") || masterDataSet.getBigDecimal("OWNER_ID").compareTo(
				(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID")) == 0;

		// The four skipped fields keep whatever state the base frame gave them, and only the other
		// components are switched by ownership.
		for (DataSetAware dataSetAware : masterComponents.keySet()) {
			if (dataSetAware == unitTypeComboBox) {
				continue;
			}

			if (dataSetAware == ugTypeComboBox) {
				continue;
			}

			if (dataSetAware == ugNumField) {
				continue;
			}

			if (dataSetAware == ugNameField) {
				continue;
			}

			// A false flag marks a component that is never editable, so ownership must not enable
			// it.
			if (masterComponents.get(dataSetAware).booleanValue()) {
				DataSetHelper.enableDataAwareComponent(dataSetAware, editable);
			}
		}
	}

	protected void showRowStatus() {
		// Editability changes only when the master has rows and allows updates, or when the
		// current row was inserted.
		if ((!masterDataSet.isEmpty() && masterDataSet.isEnableUpdate())
				|| ((masterDataSet.getStatus() & RowStatus.INSERTED) != 0)) {
			setEditableByOwner();
		}
	}

	/**
	 * The OPR_NUM condition gets a picker that opens a personnel dialog filtered by the current
	 * OWNER_ID. One chosen record gives a single PRSNL_NUM string, and three chosen records give a
	 * String array of three numbers. On cancel the holder is left unchanged and false is returned.
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(conditionItems,
				new String[] { "OPR_NUM" }, new ConditionValuePickable() {
					public boolean pick(ConditionItem conditionItem,
							VariantHolder<Object> valueHolder) {
						Object value = null;

						String conditionName = conditionItem.name;
						BigDecimal ownerId = (BigDecimal) Consumer
								.getDefaultConsumer().getEnv("OWNER_ID");

						RecordSet recordSet;

						if (conditionName.equals("OPR_NUM")) {
							recordSet = SysOwnerPersonnelSelectDialog.select(
									SysUnitGroupFrame.this, ownerId, null,
									true, true);

							if (recordSet != null) {
								int recordCount = recordSet.recordCount();

								if (recordCount > 1) {
									String[] localValue = new String[recordCount];

									for (int i = 0; i < recordCount; i++) {
										localValue[i] = recordSet.getRecord(i)
												.getField("PRSNL_NUM")
												.getString();
									}

									value = localValue;
								} else {
									value = recordSet.getRecord(0).getField(
											"PRSNL_NUM").getString();
								}
							}
						}

						if (value != null) {
							valueHolder.value = value;
						}

						if (value != null) {
							return true;
						} else {
							return false;
						}
					}
				});
	}

	/**
	 * Resolves a member code typed or picked into MBR_CODE, fills MBR_ID and MBR_NAME, and rejects
	 * codes that cannot be used.
	 */
	private class DataSetUnitCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// Empty input sets the code to an assigned null and clears MBR_ID and MBR_NAME, so the
			// row holds no stale member.
			if (newValue.getString().toString().length() == 0) {
				newValue.setNull(Variant.ASSIGNED_NULL);

				dataSet.setAssignedNull("MBR_ID");
				dataSet.setAssignedNull("MBR_NAME");
			} else {
				VariantHolder recordSetHolder = new VariantHolder();
				// The holder starts with an empty TransientRecordSet, which the SysUnitHelper.get
				// call fills with the matching unit.
				recordSetHolder.value = new TransientRecordSet();

				VariantHolder errorCodeHolder = new VariantHolder();

				try {
					// A false result becomes an exception carrying the returned error code text,
					// which the catch below wraps.
					if (!SysUnitHelper.get(null, newValue.toString(), null,
							true, SysUnitGroupFrame.this, recordSetHolder,
							errorCodeHolder)) {
						throw new Exception((String) errorCodeHolder.value);
					}

					Record record = ((RecordSet) recordSetHolder.value)
							.getRecord(0);

					// The typed value is replaced with the stored UNIT_CODE of the record that was
					// found.
					newValue.setString(record.getField("UNIT_CODE").getString());

					// A unit whose UNIT_ID equals the consumer's OWNER_ID is the group owner
					// itself and cannot also be a member.
					if (record.getField("UNIT_ID").getNumber().compareTo(
							(BigDecimal) Consumer.getDefaultConsumer()
									.getEnv("OWNER_ID")) == 0) {
						// On a new row the code and name are cleared before the rejection, so
						// nothing half-filled remains.
						if (dataSet.isEditingNewRow()) {
							dataSet.setString("MBR_CODE", null);
							dataSet.setString("MBR_NAME", null);
						}

						throw new Exception(
								resourceBundle
										.getString("MSG_OWNER_AND_MEMBER_CAN_NOT_BE_SAME_IN_UNIG_GROUP"));
					}

					dataSet.setString("MBR_NAME", record.getField("UNIT_NAME")
							.getString());
					dataSet.setBigDecimal("MBR_ID", record.getField("UNIT_ID")
							.getNumber());
				} catch (Exception e) {
					// Every failure, from the lookup or from the owner rule, is rethrown as
					// DataAwareException 1004 with its message and tied to this column and
					// listTable, so the new value is rejected.
					throw new DataAwareException(1004, e.getMessage(), column,
							listTable);
				}
			}
		}
	}

	private class DataSetUnitCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Returns the first selected UNIT_CODE as a string Variant, which the change listener then
		 * validates; returning null on cancel leaves the cell unchanged.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet;

			if ((recordSet = SysUnitSelectDialog.select(
					SysUnitGroupFrame.this, null, false, false)) != null) {
				Variant newValue = new Variant(Variant.STRING);

				newValue.setString(recordSet.getRecord(0).getField("UNIT_CODE")
						.getString());

				return newValue;
			} else {
				return null;
			}
		}
	}
}
