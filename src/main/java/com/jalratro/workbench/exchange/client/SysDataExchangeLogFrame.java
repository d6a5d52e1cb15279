/*
 * Shows the data exchange log as a list in a SingleDataSetFrame whose new, delete, save and cancel
 * buttons are hidden. initLayout defines twelve columns and turns the stored DEX_TYPE code into a
 * description through a pick list backed by a separate dataset. The overridden hooks supply the
 * rest: checkPrivileges sets canView from the SYS_DATA_EXCHANGE_LOG_VIEW right, and prepareData
 * names the SysDataExchangeLog entity and its key and fetches the DEX_TYPE codes. prepared loads
 * the array that prepareData returned into the pick-list dataset. prepareConditions attaches
 * selection dialogs to four query conditions.
 */
package com.jalratro.workbench.exchange.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysMachineFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.math.BigDecimal;

public class SysDataExchangeLogFrame extends SingleDataSetFrame {
	/**
	 * Holds the CODE and DESCRIPTION rows for DEX_TYPE. initLayout creates it empty and only
	 * prepared fills it.
	 */
	private StorageDataSet dexTypeDataSet;

	/**
	 * Layout errors are printed rather than thrown, and pack runs either way.
	 */
	public SysDataExchangeLogFrame() {
		try {
			initLayout();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		pack();
	}

	private void initLayout() {
		this.dexTypeDataSet = new StorageDataSet();

		Column column0 = new Column();
		column0.setModel("SYS_DEX_LOG.DEX_LOG_ID");

		Column column1 = new Column();
		column1.setModel("USER.USER_NUM");

		Column column2 = new Column();
		column2.setModel("USER.USER_CODE");

		Column column3 = new Column();
		column3.setModel("USER.USER_NAME");

		Column column4 = new Column();
		column4.setModel("OWNER.OWNER_CODE");

		Column column5 = new Column();
		column5.setModel("OWNER.OWNER_NAME");

		Column column6 = new Column();
		column6.setModel("SYS_SESSION_H.MACH_ID");

		Column column7 = new Column();
		column7.setModel("SYS_SUBSYS.SUBSYS_ID");

		Column column8 = new Column();
		column8.setModel("SYS_SUBSYS.SUBSYS_NAME");

		Column column9 = new Column();
		column9.setModel("SYS_DEX_LOG.DEX_TYPE");
		// The raw code stays hidden; column10 displays its description.
		column9.setVisible(0);

		Column column10 = new Column();
		column10.setModel("SYS_CODE_DESC.DEX_TYPE_DESC");
		// Looks up the pick-list row whose CODE equals this row's DEX_TYPE and shows its
		// DESCRIPTION, so a log row whose DEX_TYPE matches a CODE gets that row's text.
		column10.setPickList(new PickListDescriptor(this.dexTypeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "DEX_TYPE" }, "DESCRIPTION", true));

		Column column11 = new Column();
		column11.setModel("SYS_DEX_LOG.EXCH_TIME");

		this.dataSet.setColumns(new Column[] { column0, column1, column2,
				column3, column4, column5, column6, column7, column8, column9,
				column10, column11 });

		this
				.setTitle(DataModel.getDefault().getCaption("SYS_DEX_LOG"));

		// Size scales with row height, 35 rows wide by 15 tall; at a 20-pixel row that is 700 by
		// 300 pixels.
		this.listTablePane.setPreferredSize(new Dimension(this.listTable
				.getRowHeight() * 35, this.listTable.getRowHeight() * 15));
		
		this.newButton.setVisible(false);
		this.deleteButton.setVisible(false);
		this.saveButton.setVisible(false);
		this.cancelButton.setVisible(false);
		// Hides the toolbar component just after refreshButton, so this depends on the base
		// frame's toolbar order.
		this.mainToolBar.getComponent(
				this.mainToolBar.getComponentIndex(refreshButton) + 1)
				.setVisible(false);
	}

	/**
	 * Only canView is set, checked against Global.UNKNOWN_ID; the message in msg is not used.
	 */
	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder msg = new VariantHolder();
		this.canView = SysUserPaHelper.validate(null,
				"SYS_DATA_EXCHANGE_LOG_VIEW", Global.UNKNOWN_ID, msg);
	}

	@Override
	protected Object prepareData() throws Exception {
		// entityClass and keyColumns are assigned here, with DEX_LOG_ID as the only key.
		this.entityClass = com.jalratro.workbench.exchange.intf.SysDataExchangeLog.class;
		this.keyColumns = new String[] { "DEX_LOG_ID" };
		return new RecordSet[] { SysCodeHelper.getRecordSet("DEX_TYPE") };
	}
	
	@Override
	protected void prepared(Object data) {
		RecordSet[] results = (RecordSet[]) data;

		// results[0] is the DEX_TYPE code set that prepareData returned as the first array
		// element.
		DataSetHelper.loadFromRecordSet(this.dexTypeDataSet, results[0]);
	}
	@Override
	protected void prepareConditions() {
		// One picker serves all four condition names and dispatches on conditionItem.name.
		ConditionItemsHelper.bindPicker(this.conditionItems, new String[] {
				"USER_NUM", "USER_CODE", "OWNER_CODE", "MACH_ID" },
				new ConditionValuePickable() {
					// Sets the holder and returns true only when a value was picked. One selected
					// record gives a single string, while several give a String array of all of
					// them; for example, picking three machines yields three MACH_IDs.
					@Override
					public boolean pick(ConditionItem conditionItem,
							VariantHolder<Object> valueObjectHolder) {
						Object value = null;

						String key = conditionItem.name;

						// The session owner from the client environment is passed to both
						// personnel dialogs; the unit dialog receives null instead.
						BigDecimal sessionOwnerId = (BigDecimal) Consumer
								.getDefaultConsumer().getEnv("OWNER_ID");

						// OWNER_CODE is filled from the UNIT_CODE of the selected units.
						if (key.equals("OWNER_CODE")) {
							RecordSet rs = SysUnitSelectDialog
									.select(SysDataExchangeLogFrame.this, null, true, false);

							if (rs != null) {
								int count = rs.recordCount();
								if (count > 1) {
									String[] code = new String[count];
									for (int i = 0; i < count; i++) {
										code[i] = rs.getRecord(i).getField(
												"UNIT_CODE").getString();
									}
									value = code;
								} else {
									value = rs.getRecord(0).getField(
											"UNIT_CODE").getString();
								}
							}
						}  else if (key.equals("USER_NUM")) {
							// USER_NUM and USER_CODE open the same personnel dialog and differ
							// only in the field read, PRSNL_NUM or PRSNL_CODE.
							RecordSet rs = SysOwnerPersonnelSelectDialog
									.select(SysDataExchangeLogFrame.this, sessionOwnerId, "US",
											null, true, true);

							if (rs != null) {
								int count = rs.recordCount();
								if (count > 1) {
									String[] code = new String[count];
									for (int i = 0; i < count; i++) {
										code[i] = rs.getRecord(i).getField(
												"PRSNL_NUM").getString();
									}
									value = code;
								} else {
									value = rs.getRecord(0).getField(
											"PRSNL_NUM").getString();
								}
							}
						} else if (key.equals("USER_CODE")) {
							RecordSet rs = SysOwnerPersonnelSelectDialog
									.select(SysDataExchangeLogFrame.this, sessionOwnerId, "US",
											null, true, true);

							if (rs != null) {
								int count = rs.recordCount();
								if (count > 1) {
									String[] code = new String[count];
									for (int i = 0; i < count; i++) {
										code[i] = rs.getRecord(i).getField(
												"PRSNL_CODE").getString();
									}
									value = code;
								} else {
									value = rs.getRecord(0).getField(
											"PRSNL_CODE").getString();
								}
							}
						} else if (key.equals("MACH_ID")) {
							// A new SysMachineFrame is created for each pick to act as the
							// selector.
							SysMachineFrame elf = new SysMachineFrame();
							RecordSet rs = elf.select(SysDataExchangeLogFrame.this,
									null, true, true);
							if (rs != null) {
								int count = rs.recordCount();
								if (count > 1) {
									String[] code = new String[count];
									for (int i = 0; i < count; i++) {
										code[i] = rs.getRecord(i).getField(
												"MACH_ID").getString();
									}
									value = code;
								} else {
									value = rs.getRecord(0).getField("MACH_ID")
											.getString();
								}
							}
						}
						// A null RecordSet, or a name outside the four, leaves value null, so the
						// holder keeps its previous content and false is returned.
						if (value != null) {
							valueObjectHolder.value = value;
						}
						return (value != null);
					}

				});
	}
}
