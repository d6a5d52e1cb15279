/*
 * Shows a read-only, filterable list of SMS log entries. The list is fetched from the Sms service
 * with a scope of user, domain or all, chosen by three toolbar radio buttons. The hooks work
 * together as follows: checkPrivileges sets the view flags, prepareData names the entity and its
 * keys and returns the BOOLEAN codes, prepared loads those codes behind the sent-status pick list
 * and enables the radios, and listEntity queries with the selected scope. A footer shows the
 * totals of success and failed counts, computed by aggregate columns over the loaded rows.
 */
package com.jalratro.workbench.sms.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.sms.intf.Sms;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class SmsHistoryFrame extends SingleDataSetFrame {
	private JRadioButton globalRadio;
	private JRadioButton domainRadio;
	private ButtonGroup radioGroup;
	private JRadioButton userRadio;
	private JPanel spacerPanel;
	private JdbLabel failedCountLabel;
	private JLabel failedLabel;
	private JdbLabel successCountLabel;
	private JLabel successLabel;
	/**
	 * Holds the CODE and DESCRIPTION rows that the SENT_DESC pick list looks up.
	 */
	private StorageDataSet codeDataSet;
	/**
	 * Set in checkPrivileges and read in prepared to enable the domain radio. canViewGlobal plays
	 * the same part for the all radio.
	 */
	private boolean canViewUnit = false;
	private boolean canViewGlobal = false;

	/**
	 * setBounds gives an initial size, but pack afterwards resizes the frame to its preferred
	 * sizes. An exception while building components is only printed, and construction continues.
	 */
	public SmsHistoryFrame() {
		setBounds(0, 0, 700, 500);
		try {
			initComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		pack();
	}

	/**
	 * Columns are bound to data-model entries by name. Those hidden with setVisible(0) carry ids
	 * and the raw SENT flag, which the list keeps but does not display.
	 */
	private void initComponents() throws Exception {
		codeDataSet = new StorageDataSet();
		Column column;
		column = new Column();
		column.setModel("SYS_UNIT.UNIT_ID");
		column.setVisible(0);
		Column column1;
		column1 = new Column();
		column1.setModel("SYS_UNIT.UNIT_CODE");
		Column column2;
		column2 = new Column();
		column2.setModel("SYS_UNIT.UNIT_NAME");
		Column column3;
		column3 = new Column();
		column3.setModel("SMS_LOG.SNDR_ID");
		column3.setVisible(0);
		Column column4;
		column4 = new Column();
		column4.setModel("SNDR.SNDR_CODE");
		Column column5;
		column5 = new Column();
		column5.setModel("SNDR.SNDR_NAME");
		Column column6;
		column6 = new Column();
		column6.setModel("SMS_LOG.SMS_ID");
		column6.setVisible(0);
		Column column7;
		column7 = new Column();
		column7.setModel("SMS_LOG.TO_NUM");
		Column column8;
		column8 = new Column();
		column8.setModel("SMS_LOG.CONTENT");
		Column column9;
		column9 = new Column();
		column9.setModel("SMS_UNIT_SA.OP_TIME");
		Column column10;
		column10 = new Column();
		column10.setModel("SMS_LOG.SENT");
		column10.setVisible(0);
		Column column11;
		column11 = new Column();
		column11.setModel("SYS_CODE_DESC.SENT_DESC");
		// SENT_DESC is filled by matching the row's SENT value against CODE in codeDataSet and
		// showing the matching DESCRIPTION.
		column11.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "SENT" }, "DESCRIPTION", true));
		column11.setPrecision(10);
		Column column12;
		column12 = new Column();
		column12.setModel("SMS_LOG.SENT_TIME");
		Column column13;
		column13 = new Column();
		column13.setModel("SMS_LOG.SUCCESS_NUM");
		Column column14;
		column14 = new Column();
		column14.setModel("SMS_LOG.SUCCESS_CNT");
		Column column15;
		column15 = new Column();
		column15.setModel("SMS_LOG.FAILED_NUM");
		Column column16;
		column16 = new Column();
		column16.setModel("SMS_LOG.FAILED_CNT");
		Column column17;
		// TTL_SUCCESS_CNT reuses the SUCCESS_CNT model under a new name, summed with no grouping
		// columns, so it holds one total over all loaded rows. column18 does the same for
		// FAILED_CNT. The footer labels bind to these two names.
		column17 = new Column();
		column17.setModel("SMS_LOG.SUCCESS_CNT");
		column17.setColumnName("TTL_SUCCESS_CNT");
		column17.setAgg(new AggDescriptor(null, "SUCCESS_CNT",
				new SumAggOperator()));
		column17.setCalcType(2);
		Column column18;
		column18 = new Column();
		column18.setModel("SMS_LOG.FAILED_CNT");
		column18.setColumnName("TTL_FAILED_CNT");
		column18.setAgg(new AggDescriptor(null, "FAILED_CNT",
				new SumAggOperator()));
		column18.setCalcType(2);
		dataSet.setColumns(new Column[] { column, column1, column2, column3,
				column4, column5, column6, column7, column8, column9, column10,
				column11, column12, column13, column14, column15, column16,
				column17, column18 });
		setTitle(DataModel.getDefault().getCaption("SMS_LOG"));
		mainPane.setResizeWeight(1D);
		// Sized in row heights: with a 20-pixel row, the preferred size is 700 by 300 pixels.
		listTablePane.setPreferredSize(new Dimension(
				listTable.getRowHeight() * 35, listTable.getRowHeight() * 15));
		newButton.setVisible(false);
		saveButton.setVisible(false);
		cancelButton.setVisible(false);
		deleteButton.setVisible(false);
		// The toolbar component that follows the cancel button is hidden too, as every editing
		// button has been removed.
		mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1)
				.setVisible(false);
		GridBagLayout gridBagLayout = new GridBagLayout();
		// The layout has seven columns: 5-pixel gaps at 0, 3 and 6, and the two label/value pairs
		// at 1 to 2 and 4 to 5. The spacer in column 6 has weight 1 and takes all extra width,
		// which keeps the pairs to the left.
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		footerExtendedPanel.setLayout(gridBagLayout);
		successLabel = new JLabel();
		successLabel.setText(DataModel.getDefault().getLabel(
				"SMS_LOG.SUCCESS_CNT"));
		footerExtendedPanel.add(
				successLabel,
				new GridBagConstraints(1, 0, 1, 1, 0,
						0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		successCountLabel = new JdbLabel();
		successCountLabel.setText("0");
		successCountLabel.setDataSet(dataSet);
		successCountLabel.setColumnName("TTL_SUCCESS_CNT");
		footerExtendedPanel.add(
				successCountLabel,
				new GridBagConstraints(2, 0, 1, 1, 0,
						0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		failedLabel = new JLabel();
		failedLabel.setText(DataModel.getDefault().getLabel(
				"SMS_LOG.FAILED_CNT"));
		footerExtendedPanel.add(
				failedLabel,
				new GridBagConstraints(4, 0, 1, 1, 0,
						0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		failedCountLabel = new JdbLabel();
		failedCountLabel.setText("0");
		failedCountLabel.setDataSet(dataSet);
		failedCountLabel.setColumnName("TTL_FAILED_CNT");
		footerExtendedPanel.add(
				failedCountLabel,
				new GridBagConstraints(5, 0, 1, 1, 0,
						0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		spacerPanel = new JPanel();
		footerExtendedPanel.add(
				spacerPanel,
				new GridBagConstraints(6, 0, 1, 1, 1D,
						0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// One ButtonGroup keeps a single scope selected. The listeners only switch the filter
		// schema, while listEntity reads the selection when it fetches.
		radioGroup = new ButtonGroup();
		userRadio = new JRadioButton();
		userRadio.addItemListener(new UserRadioItemListener());
		radioGroup.add(userRadio);
		userRadio.setText(DataModel.getDefault().getCaption(
				"SYS_USER"));
		mainToolBar.add(userRadio);
		domainRadio = new JRadioButton();
		domainRadio.addItemListener(new DomainRadioItemListener());
		radioGroup.add(domainRadio);
		domainRadio.setText(DataModel.getDefault().getCaption(
				"SYS_DOMAIN"));
		mainToolBar.add(domainRadio);
		globalRadio = new JRadioButton();
		globalRadio.addItemListener(new GlobalRadioItemListener());
		radioGroup.add(globalRadio);
		globalRadio.setText(DataModel.getDefault().getCaption("ALL"));
		mainToolBar.add(globalRadio);
	}

	/**
	 * The returned BOOLEAN code set has the RecordSet form that prepared loads into codeDataSet.
	 */
	@Override
	protected Object prepareData() throws Exception {
		SmsHistoryFrame SmsHistoryFrame = this;
		SmsHistoryFrame.entityClass = com.jalratro.workbench.sms.intf.Sms.class;
		SmsHistoryFrame.keyColumns = new String[] { "UNIT_ID", "SMS_ID" };
		return SysCodeHelper.getRecordSet("BOOLEAN");
	}

	/**
	 * Insert, modify and delete are always off, so the frame never edits. Each wider scope needs
	 * its own permission, checked separately from canView.
	 */
	@Override
	protected void checkPrivileges() throws Exception {
		SmsHistoryFrame SmsHistoryFrame = this;
		VariantHolder vh;
		vh = new VariantHolder();
		SmsHistoryFrame.canView = SysUserPaHelper.validate(null, "SMS_HISTORY_VIEW",
				Global.UNKNOWN_ID, vh);
		SmsHistoryFrame.canInsert = false;
		SmsHistoryFrame.canModify = false;
		SmsHistoryFrame.canDelete = false;

		canViewUnit = SysUserPaHelper.validate(null,
				"SMS_HISTORY_UNIT_VIEW", Global.UNKNOWN_ID, vh);
		canViewGlobal = SysUserPaHelper.validate(null,
				"SMS_HISTORY_GLOBAL_VIEW", Global.UNKNOWN_ID, vh);
	}

	@Override
	protected void prepared(Object param) {
		// param must be a RecordSet of codes. Its rows replace the contents of codeDataSet.
		RecordSet sexCodes = (RecordSet) param;
		DataSetHelper.loadFromRecordSet(codeDataSet, sexCodes);
		SmsHistoryFrame SmsHistoryFrame = this;
		// OP_TIME is left out of both the condition and sort choices, which share one array.
		SmsHistoryFrame.omitConditionItems = new String[] { "OP_TIME" };
		SmsHistoryFrame.omitSortItems = SmsHistoryFrame.omitConditionItems;

		// Selecting the user radio fires its listener, so the filter panel starts on the USER
		// schema. Each radio is then enabled only for a scope the user may view.
		userRadio.setSelected(true);
		userRadio.setEnabled(canView);
		domainRadio.setEnabled(canViewUnit);
		globalRadio.setEnabled(canViewGlobal);
	}

	@Override
	protected void prepareConditions() {
		// Both SNDR_CODE and UNIT_CODE open a selection dialog. One pick yields a single String
		// code, and several picks yield a String array; choosing three senders, for example, gives
		// three PRSNL_CODE values.
		ConditionItemsHelper.bindPicker(this.conditionItems, new String[] {
				"SNDR_CODE", "UNIT_CODE" }, new ConditionValuePickable() {
			@Override
			public boolean pick(ConditionItem item, VariantHolder<Object> value) {
				RecordSet rtn;
				String itemName = item.name;
				Object valRtn = null;

				if (itemName.equals("SNDR_CODE")) {
					rtn = SysPersonnelSelectDialog.select(SmsHistoryFrame.this,
							null, false, true);

					if (rtn != null) {
						int sz = rtn.recordCount();

						if (sz > 1) {
							valRtn = new String[sz];

							for (int i = 0; i < sz; i++) {
								((String[]) valRtn)[i] = rtn.getRecord(i)
										.getField("PRSNL_CODE").getString();
							}
						} else {
							valRtn = rtn.getRecord(0).getField("PRSNL_CODE")
									.getString();
						}
					}
				} else if (itemName.equals("UNIT_CODE")) {
					rtn = SysUnitSelectDialog.select(SmsHistoryFrame.this, null, true, false);

					if (rtn != null) {
						int sz = rtn.recordCount();

						if (sz > 1) {
							valRtn = new String[sz];

							for (int i = 0; i < sz; i++) {
								((String[]) valRtn)[i] = rtn.getRecord(i)
										.getField("UNIT_CODE").getString();
							}
						} else {
							valRtn = rtn.getRecord(0).getField(
									"UNIT_CODE").getString();
						}
					}
				}

				// When the dialog returns null, value is left unchanged and false is returned.
				if (valRtn != null)
					value.value = valRtn;

				return valRtn != null;
			}
		});
	}

	/**
	 * A new Sms stub is made on every fetch, and param is passed to listEx unchanged. The scope is
	 * G if the all radio is selected, else D for domain, else U, so U is sent when no radio is
	 * selected. Rows come back in the TransientRecordSet placed in rtn beforehand, and a false
	 * return becomes an exception carrying the service message.
	 */
	@Override
	protected Object listEntity(Object param) throws Exception {
		VariantHolder rtn = new VariantHolder();
		VariantHolder errMsg = new VariantHolder();
		rtn.value = new TransientRecordSet();
		RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer()
				.getSession());
		Object stub = proxy.newStub(Sms.class);

		if (!((Sms) stub).listEx(globalRadio.isSelected() ? "G" : domainRadio
				.isSelected() ? "D" : "U", param, rtn, errMsg)) {
			throw new Exception((String) errMsg.value);
		}

		return (RecordSet) rtn.value;
	}

	/**
	 * Acts only on SELECTED, because a switch also sends DESELECTED to the previous radio. It
	 * swaps the filter panel's schema and resets the list pane to its preferred sizes so the new
	 * panel fits. The other two listeners work the same way.
	 */
	private class DomainRadioItemListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				dataSetFilterPanel.setSchema("DOMAIN");
				listPane.resetToPreferredSizes();
			}
		}
	}

	private class GlobalRadioItemListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				dataSetFilterPanel.setSchema("GLOBAL");
				listPane.resetToPreferredSizes();
			}
		}
	}

	private class UserRadioItemListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				dataSetFilterPanel.setSchema("USER");
				listPane.resetToPreferredSizes();
			}
		}
	}
}
