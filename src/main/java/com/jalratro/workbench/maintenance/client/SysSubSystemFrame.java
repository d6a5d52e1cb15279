/*
 * Maintains subsystem records in a master-detail window: each master row describes one subsystem,
 * and the detail rows list the units attached to it. jbInit defines the columns of both data sets
 * and lays out the master form. The overridden hooks share state: prepareData reads parameters
 * into unitCodeTable and numPrefixRequired and returns the type code list. prepared expects that
 * array, and validateMaster and the unit code editor read the same fields. Unit codes typed or
 * picked in the detail grid are checked and expanded into unit id and name by a column change
 * listener, while the toolbar's generate action depends on the privileges read in checkPrivileges.
 */
package com.jalratro.workbench.maintenance.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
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
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.exchange.client.SysDataExchangeFrame;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.maintenance.intf.SysSubSystem;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.Beans;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;

public class SysSubSystemFrame extends MasterDetailFrame {
	/**
	 * Local copy of the SUBSYS_TYPE code list, filled in prepared; it is the pick list source for
	 * the type description column.
	 */
	private StorageDataSet subSysTypeDataSet;
	private JLabel subSysIdLabel;
	private JdbTextField subSysIdField;
	private JLabel subSysNameLabel;
	private JdbTextField subSysNameField;
	private JLabel numPrefixLabel;
	private JdbTextField numPrefixField;
	private JLabel exchTimeLabel;
	private JdbTextField exchTimeField;
	private JLabel dataDaysLabel;
	private JdbTextField dataDaysField;
	private JLabel subSysTypeLabel;
	private JdbComboBox subSysTypeCombo;
	private JLabel createTimeLabel;
	private JdbTextField createTimeField;
	private JButton generateButton;
	/**
	 * Shared by the toolbar button; its enabled state is recomputed in showStatus.
	 */
	private GenerateAction generateAction = new GenerateAction();

	/**
	 * Set only by checkPrivileges; while false, showStatus keeps the generate action disabled.
	 */
	private boolean canGenerate = false;
	/**
	 * Null until prepareData builds it from a system parameter; customEdit dereferences it, so
	 * picking unit codes relies on prepareData having run.
	 */
	private PatternedCodeTable unitCodeTable = null;
	/**
	 * Read from a system parameter in prepareData; it drives both the label colour in prepared and
	 * the prefix check in validateMaster.
	 */
	private boolean numPrefixRequired = false;

	/**
	 * Default constructor
	 */
	public SysSubSystemFrame() {
		super();
		// pack below replaces this size with the preferred size from the layout built in jbInit;
		// an exception in jbInit is only printed, and construction goes on with a partly built
		// form.
		this.setBounds(0, 0, 600, 400);
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();
	}

	private void jbInit() throws Exception {
		subSysTypeDataSet = new StorageDataSet();

		Column column0 = new Column();
		column0.setModel("SYS_SUBSYS.SUBSYS_ID");

		Column column1 = new Column();
		column1.setModel("SYS_SUBSYS.SUBSYS_NAME");

		Column column2 = new Column();
		column2.setModel("SYS_SUBSYS.SUBSYS_TYPE");
		// The raw code is hidden; users see and choose its description through the next column.
		column2.setVisible(0);

		Column column3 = new Column();
		column3.setCalcType(3);
		// Choosing a DESCRIPTION from subSysTypeDataSet copies that row's CODE into this row's
		// SUBSYS_TYPE; the type combo is bound to this column.
		column3.setPickList(new PickListDescriptor(subSysTypeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "SUBSYS_TYPE" }, "DESCRIPTION", true));
		column3.setModel("SYS_CODE_DESC.SUBSYS_TYPE_DESC");

		Column column4 = new Column();
		column4.setModel("SYS_SUBSYS.NUM_PREFIX");

		Column column5 = new Column();
		column5.setModel("SYS_SUBSYS.EXCH_TIME");

		Column column6 = new Column();
		column6.setModel("SYS_SUBSYS.DATA_DAYS");

		Column column7 = new Column();
		column7.setModel("SYS_SUBSYS.DB_CRTD_TIME");

		masterDataSet.setColumns(new Column[] { column0, column1, column2,
				column3, column4, column5, column6, column7 });

		Column column8 = new Column();
		column8.setModel("SYS_UNIT.UNIT_ID");
		// Hidden and never typed: the unit code change listener fills it from the looked-up unit.
		column8.setVisible(0);

		Column column9 = new Column();
		column9.setModel("SYS_UNIT.UNIT_CODE");
		// The custom editor returns a code; the change listener then validates it and fills in the
		// unit id and name.
		column9.setCustomEditable(true);
		column9.addColumnCustomEditListener(new DataSetUnitCodeColumnCustomEditListener());
		column9.addColumnChangeListener(new DataSetUnitCodeColumnChangeListener());

		Column column10 = new Column();
		column10.setModel("SYS_UNIT.UNIT_NAME");
		// Read-only, because only the change listener writes the unit name.
		column10.setEditable(false);

		Column column11 = new Column();
		column11.setModel("SYS_OFFLINE_UNIT.STP_TIME");
		column11.setEditable(false);

		detailDataSet.setColumns(new Column[] { column8, column9, column10,
				column11 });

		this.setTitle(DataModel.getDefault().getCaption("SYS_SUBSYS"));

		contentPane.setResizeWeight(1.0D);
		listPane.setResizeWeight(0.0D);
		mainPane.setResizeWeight(0.0D);

		// Sizes follow the table row height; with a row height of 16 the list gets 160x160 and the
		// detail pane 320x240.
		listTablePane
				.setPreferredSize(new Dimension(listTable.getRowHeight() * 10,
						listTable.getRowHeight() * 10));

		detailPane
				.setPreferredSize(new Dimension(
						detailTable.getRowHeight() * 20,
						detailTable.getRowHeight() * 15));

		GridBagLayout localGridBagLayout = new GridBagLayout();
		// Columns 0, 3 and 6 are 5-pixel gutters, with labels in columns 1 and 4 and fields in 2
		// and 5; odd rows are 5-pixel spacers between the component rows 0, 2, 4 and 6.
		localGridBagLayout.columnWidths = (new int[] { 5, 0, 0, 5, 0, 0, 5 });
		localGridBagLayout.rowHeights = (new int[] { 0, 5, 0, 5, 0, 5, 0, 5 });

		masterPanel.setLayout(localGridBagLayout);

		subSysIdLabel = new JLabel();
		// The caption colour marks a required field; validateMaster enforces it, and prepared
		// gives the prefix label the same colour when a prefix is required.
		subSysIdLabel.setForeground(SystemColor.activeCaption);
		masterPanel.add(subSysIdLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D,
				0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		subSysIdLabel.setText(DataModel.getDefault().getLabel(
				"SYS_SUBSYS.SUBSYS_ID"));

		subSysIdField = new JdbTextField();
		subSysIdField.setColumns(15);
		masterPanel.add(subSysIdField, new GridBagConstraints(2, 0, 1, 1, 1.0D,
				0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		subSysIdField.setDataSet(masterDataSet);
		subSysIdField.setColumnName("SUBSYS_ID");

		subSysNameLabel = new JLabel();
		masterPanel.add(subSysNameLabel, new GridBagConstraints(4, 0, 1, 1,
				0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		subSysNameLabel.setText(DataModel.getDefault().getLabel(
				"SYS_SUBSYS.SUBSYS_NAME"));

		subSysNameField = new JdbTextField();
		subSysNameField.setColumns(15);
		masterPanel.add(subSysNameField, new GridBagConstraints(5, 0, 1, 1,
				1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		subSysNameField.setDataSet(masterDataSet);
		subSysNameField.setColumnName("SUBSYS_NAME");

		subSysTypeLabel = new JLabel();
		subSysTypeLabel.setText(DataModel.getDefault().getLabel(
				"SYS_SUBSYS.SUBSYS_TYPE"));
		masterPanel.add(subSysTypeLabel, new GridBagConstraints(1, 2, 1, 1,
				0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		subSysTypeCombo = new JdbComboBox();
		subSysTypeCombo.setDataSet(masterDataSet);
		subSysTypeCombo.setColumnName("SUBSYS_TYPE_DESC");
		// An empty prototype sizes the combo from an empty string rather than from its longest
		// description; the horizontal fill stretches it to the cell.
		subSysTypeCombo.setPrototypeDisplayValue("");
		masterPanel.add(subSysTypeCombo, new GridBagConstraints(2, 2, 1, 1,
				0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		numPrefixLabel = new JLabel();
		masterPanel.add(numPrefixLabel, new GridBagConstraints(4, 2, 1, 1, 0.0D,
				0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		numPrefixLabel.setText(DataModel.getDefault().getLabel(
				"SYS_SUBSYS.NUM_PREFIX"));

		numPrefixField = new JdbTextField();
		masterPanel.add(numPrefixField, new GridBagConstraints(5, 2, 1, 1,
				0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		numPrefixField.setDataSet(masterDataSet);
		numPrefixField.setColumnName("NUM_PREFIX");

		dataDaysLabel = new JLabel();
		masterPanel.add(dataDaysLabel, new GridBagConstraints(1, 4, 1, 1, 0.0D,
				0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		dataDaysLabel.setText(DataModel.getDefault().getLabel(
				"SYS_SUBSYS.DATA_DAYS"));

		mainToolBar.addSeparator();

		generateButton = new JButton();
		generateButton.setAction(generateAction);
		// Clearing the text leaves only the action's icon, while the tooltip still comes from the
		// action.
		generateButton.setText("");
		mainToolBar.add(generateButton);

		dataDaysField = new JdbTextField();
		masterPanel.add(dataDaysField, new GridBagConstraints(2, 4, 1, 1, 0.0D,
				0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		dataDaysField.setDataSet(masterDataSet);
		dataDaysField.setColumnName("DATA_DAYS");

		createTimeLabel = new JLabel();
		createTimeLabel.setText(DataModel.getDefault().getLabel(
				"SYS_SUBSYS.DB_CRTD_TIME"));
		masterPanel.add(createTimeLabel, new GridBagConstraints(1, 6, 1, 1,
				0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		createTimeField = new JdbTextField();
		// Display only; the creation time is not edited here.
		createTimeField.setEditable(false);
		createTimeField.setDataSet(masterDataSet);
		createTimeField.setColumnName("DB_CRTD_TIME");
		masterPanel.add(createTimeField, new GridBagConstraints(2, 6, 1, 1,
				0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		exchTimeLabel = new JLabel();
		masterPanel.add(exchTimeLabel, new GridBagConstraints(4, 6, 1, 1, 0.0D,
				0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		exchTimeLabel.setText(DataModel.getDefault().getLabel(
				"SYS_SUBSYS.EXCH_TIME"));

		exchTimeField = new JdbTextField();
		// Display only, like the creation time.
		exchTimeField.setEditable(false);
		masterPanel.add(exchTimeField, new GridBagConstraints(5, 6, 1, 1, 0.0D,
				0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		exchTimeField.setDataSet(masterDataSet);
		exchTimeField.setColumnName("EXCH_TIME");
	}

	protected void showStatus() {
		super.showStatus();

		// Generation needs a current subsystem, no unsaved edits and the generate privilege.
		boolean enabled = !masterDataSet.isEmpty() && !isModified()
				&& canGenerate;

		// AbstractAction notifies listeners only when the value changes, so flipping it first
		// forces the button to be told the final state.
		generateAction.setEnabled(!enabled);
		generateAction.setEnabled(enabled);
	}

	protected Object prepareData() throws Exception {
		this.entityClass = SysSubSystem.class;
		this.keyColumns = new String[] { "SUBSYS_ID" };
		// Detail rows are keyed by UNIT_ID, the hidden column the change listener fills.
		this.detailKeyColumns.put(detailDataSet, new String[] { "UNIT_ID" });

		unitCodeTable = new PatternedCodeTable(
				SysParameterHelper.getValue("SUBSYSTEM_UNIT_TYPE"));
		numPrefixRequired = BoolStr.getBoolean(SysParameterHelper
				.getValue("SUBSYSTEM_NUMBER_PREFIX_REQUIRED"));

		// A one-element array; prepared reads the type code list at index 0.
		return new RecordSet[] { SysCodeHelper.getRecordSet("SUBSYS_TYPE") };
	}

	protected void prepared(Object data) {
		Object[] dataArray = (Object[]) data;

		// Loads the type codes that feed the type pick list.
		DataSetHelper.loadFromRecordSet(subSysTypeDataSet, (RecordSet) dataArray[0]);

		// Gives the prefix label the same required colour as the id label.
		if (numPrefixRequired)
			this.numPrefixLabel.setForeground(SystemColor.activeCaption);
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder privilegeSetHolder = new VariantHolder();

		// Every privilege is checked on its own against the same holder; only canGenerate is kept
		// in this class for showStatus.
		canView = SysUserPaHelper.validate(null, "SYS_SUB_SYSTEM_VIEW",
				Global.UNKNOWN_ID, privilegeSetHolder);
		canInsert = SysUserPaHelper.validate(null, "SYS_SUB_SYSTEM_ADD",
				Global.UNKNOWN_ID, privilegeSetHolder);
		canModify = SysUserPaHelper.validate(null, "SYS_SUB_SYSTEM_MODIFY",
				Global.UNKNOWN_ID, privilegeSetHolder);
		canDelete = SysUserPaHelper.validate(null, "SYS_SUB_SYSTEM_DELETE",
				Global.UNKNOWN_ID, privilegeSetHolder);
		canGenerate = SysUserPaHelper.validate(null, "SYS_SUB_SYSTEM_GENERATE",
				Global.UNKNOWN_ID, privilegeSetHolder);
	}

	protected void validateMaster(ReadWriteRow masterRow,
			ReadRow selectedDetailRow) throws Exception {
		// Focus moves to the field before the exception, so the user lands on the missing value.
		if (masterRow.getString("SUBSYS_ID").length() == 0) {
			subSysIdField.requestFocusInWindow();
			throw new ColumnRequiredException(
					masterRow.getColumn("SUBSYS_ID"), subSysIdField);
		}

		// The prefix is required only when the parameter read in prepareData says so.
		if (numPrefixRequired && masterRow.getString("NUM_PREFIX").length() == 0) {
			numPrefixField.requestFocusInWindow();
			throw new ColumnRequiredException(masterRow
					.getColumn("NUM_PREFIX"), numPrefixField);
		}
	}

	/**
	 * Checks the value of column "UNIT_CODE" of the detail data set. If it is
	 * empty, the unit id and name are cleared; otherwise the unit is looked up
	 * and its id, name and code are filled in.
	 */
	private class DataSetUnitCodeColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Validate the value of UNIT_CODE column.
		 * 
		 * @param dataSet
		 *            com.borland.dx.dataset.DataSet
		 * @param column
		 *            com.borland.dx.dataset.Column
		 * @param variant
		 *            com.borland.dx.dataset.Variant
		 */
		public void validate(DataSet dataSet, Column column, Variant variant) {
			// Runs whenever a unit code is set in the detail set, whether it was typed or returned
			// by the custom editor.
			String unitCode = variant.getString().toString();

			// An empty code clears the whole unit reference, so the row keeps no stale id or name.
			if (unitCode.length() == 0) {
				variant.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("UNIT_ID");
				dataSet.setAssignedNull("UNIT_NAME");
			}

			else {

				// The holder starts with an empty record set for the lookup to fill; errorHolder
				// receives the message when the lookup fails.
				VariantHolder unitHolder = new VariantHolder();
				unitHolder.value = new TransientRecordSet();

				VariantHolder errorHolder = new VariantHolder();

				try {
					// A failed lookup becomes an exception carrying the helper's message, handled
					// by the catch below.
					if (!SysUnitHelper.get(null, variant.toString(), null, true,
							SysSubSystemFrame.this, unitHolder, errorHolder))
						throw new Exception((String) errorHolder.value);

					RecordSet unitRs = (RecordSet) unitHolder.value;

					// Only the first record returned is used.
					dataSet.setString("UNIT_NAME", unitRs.getRecord(0)
							.getField("UNIT_NAME").getString());

					dataSet.setBigDecimal("UNIT_ID", unitRs.getRecord(0)
							.getField("UNIT_ID").getNumber());

					// Replaces the entered value with the code stored on the found unit.
					variant.setString(unitRs.getRecord(0).getField("UNIT_CODE")
							.getString());

				} catch (Exception e) {
					// Every failure, the lookup's own included, is rethrown as error 1004 tied to
					// this column and the list table, so the new code is not accepted.
					throw new DataAwareException(1004,
							e.getMessage(), column, listTable);
				}
			}

		}
	}

	/**
	 * Listens for the custom edit of the unit code column and lets the user
	 * choose a unit code.
	 */
	private class DataSetUnitCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Custom edit unit code column in the dataset. Opens a
		 * SysUnitSelectDialog to let you choose the unit code.
		 * 
		 * @param dataSet
		 *            com.borland.dx.dataset.DataSet
		 * @param column
		 *            com.borland.dx.dataset.Column
		 * @return the chosen code, or null if selecting was cancelled
		 */
		public com.borland.dx.dataset.Variant customEdit(DataSet dataSet,
				Column column) {
			// Fetches the unit code pattern with an empty key; any '|' in it becomes ';' before it
			// goes to the select dialog, and a null pattern is passed unchanged.
			String pattern = unitCodeTable.get(new String[0], null);

			if (pattern != null)
				pattern = pattern.replace('|', ';');

			RecordSet r;

			// A null result from the dialog means the choice was cancelled, and returning null
			// then leaves the column unchanged; otherwise only the first selected unit's code is
			// returned.
			if ((r = SysUnitSelectDialog.select(SysSubSystemFrame.this,
					pattern, null, false, true)) != null) {
				Variant v = new Variant(Variant.STRING);

				v.setString(r.getRecord(0).getField("UNIT_CODE").getString());

				return v;
			}

			return null;

		}
	}

	private class GenerateAction extends AbstractAction {
		GenerateAction() {
			super(DataModel.getDefault().getCaption("GENERATE"), null);

			// The icon is loaded only at run time, not inside a visual designer.
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/"
										+ "generate.png")));
			}

			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getPopUp(
					"GENERATE"));
		}

		/**
		 * Runs only when the cursor is on a row, and starts the data exchange function
		 * buildSubSystem for the current SUBSYS_ID.
		 */
		public void actionPerformed(ActionEvent event) {
			if (masterDataSet.inBounds()) {
				Workbench.launchFunction(SysDataExchangeFrame.class.getName(),
						"buildSubSystem", masterDataSet.getString("SUBSYS_ID"));
			}
		}
	}
}
