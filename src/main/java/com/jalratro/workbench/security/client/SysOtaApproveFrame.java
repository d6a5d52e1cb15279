/*
 * Shows SYS_OTA records, joined with applicant and unit numbers and names, as a read-only list
 * under the SYS_OTA_APPROVE right. Insert, modify and delete rights are off, and their toolbar
 * buttons are hidden. prepareData fetches four code tables, and prepared loads them into the
 * StorageDataSets behind the description pick-list columns, so each hidden code is shown as text.
 * The applicant and unit number conditions open selection dialogs. A detail button, also fired by
 * a double click on a row, opens a SysOtaFrame over the current data set, and closing this frame
 * first tries to close every frame in openFrames.
 */
package com.jalratro.workbench.security.client;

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
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.intf.SysOtaApprove;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class SysOtaApproveFrame extends SingleDataSetFrame {
	/**
	 * Created during field initialization, before the constructor body runs, so initialize can
	 * attach it to the detail button; showStatus turns it on or off by whether the list has rows.
	 */
	private DetailAction detailAction = new DetailAction();

	/**
	 * Lookup sources for the four description columns; they stay empty until prepared fills them
	 * from the code record sets.
	 */
	private StorageDataSet otaTypeSet;
	private StorageDataSet otaReasonSet;
	private StorageDataSet objTypeSet;
	private StorageDataSet otaStatusSet;

	public SysOtaApproveFrame() {
		setBounds(0, 0, 700, 500);
		initialize();
		// pack runs after initialize, so the frame size comes from the preferred sizes set there,
		// including the list pane size, and not from the 700 by 500 bounds alone.
		pack();
		addInternalFrameListener(new ThisInternalFrameListener());
		listTable.addMouseListener(new ListTableMouseListener());
	}

	private void initialize() {
		/* DataSet */
		otaTypeSet = new StorageDataSet();
		otaReasonSet = new StorageDataSet();
		objTypeSet = new StorageDataSet();
		otaStatusSet = new StorageDataSet();

		Column column_0 = new Column();
		column_0.setModel("SYS_OTA.OTA_ID");

		Column column_1 = new Column();
		column_1.setModel("SYS_OTA.APLCT_ID");
		// The id and code columns stay in the data set but are hidden; the number, name and
		// description columns are shown in their place.
		column_1.setVisible(0);

		Column column_2 = new Column();
		column_2.setModel("APLCT.APLCT_NUM");

		Column column_3 = new Column();
		column_3.setModel("APLCT.APLCT_NAME");

		Column column_4 = new Column();
		column_4.setModel("SYS_OTA.OWNER_ID");
		column_4.setVisible(0);

		Column column_5 = new Column();
		column_5.setModel("SYS_OTA.OTA_TYPE");
		column_5.setVisible(0);

		Column column_6 = new Column();
		column_6.setModel("SYS_CODE_DESC.OTA_TYPE_DESC");
		column_6.setCalcType(3);
		// Finds the otaTypeSet row whose CODE equals this row's OTA_TYPE and shows its
		// DESCRIPTION; until prepared loads otaTypeSet, no text can be found.
		column_6.setPickList(new PickListDescriptor(otaTypeSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "OTA_TYPE" }, "DESCRIPTION",
				true));

		Column column_7 = new Column();
		column_7.setModel("SYS_OTA.OTA_RSN");
		column_7.setVisible(0);

		Column column_8 = new Column();
		column_8.setModel("SYS_CODE_DESC.OTA_RSN_DESC");
		column_8.setCalcType(3);
		column_8.setPickList(new PickListDescriptor(otaReasonSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "OTA_RSN" }, "DESCRIPTION",
				true));

		Column column_9 = new Column();
		column_9.setModel("SYS_OTA.DESCRIPTION");

		Column column_10 = new Column();
		column_10.setModel("SYS_OTA.OTA_UNIT_ID");
		column_10.setVisible(0);

		Column column_11 = new Column();
		column_11.setModel("OTA_UNIT.OTA_UNIT_NUM");

		Column column_12 = new Column();
		column_12.setModel("OTA_UNIT.OTA_UNIT_NAME");

		Column column_13 = new Column();
		column_13.setModel("SYS_OTA.APP_TIME");

		Column column_14 = new Column();
		column_14.setModel("SYS_OTA.APV_TIME");

		Column column_15 = new Column();
		column_15.setModel("SYS_OTA.EXPD_TIME");

		Column column_16 = new Column();
		column_16.setModel("SYS_OTA.OBJ_TYPE");
		column_16.setVisible(0);

		Column column_17 = new Column();
		column_17.setModel("SYS_CODE_DESC.OBJ_TYPE_DESC");
		column_17.setCalcType(3);
		column_17.setPickList(new PickListDescriptor(objTypeSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "OBJ_TYPE" }, "DESCRIPTION",
				true));

		Column column_18 = new Column();
		column_18.setModel("SYS_OTA.OBJ_KEY");

		Column column_19 = new Column();
		column_19.setModel("SYS_OTA.OTA_STATUS");
		column_19.setVisible(0);

		Column column_20 = new Column();
		column_20.setModel("SYS_CODE_DESC.OTA_STATUS_DESC");
		column_20.setCalcType(3);
		column_20.setPickList(new PickListDescriptor(otaStatusSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "OTA_STATUS" }, "DESCRIPTION",
				true));

		// The order of this array fixes the column order in the list table.
		dataSet.setColumns(new Column[] { column_0, column_1, column_2,
				column_3, column_4, column_5, column_6, column_7, column_8,
				column_9, column_10, column_11, column_12, column_13,
				column_14, column_15, column_16, column_17, column_18,
				column_19, column_20 });

		dataSet.open();

		setTitle(DataModel.getDefault().getCaption("SYS_OTA_APPROVE"));
		// The size is counted in table rows: with a 20 pixel row height the pane asks for 800 by
		// 360 pixels.
		listTablePane.setPreferredSize(new Dimension(
				listTable.getRowHeight() * 40,
				listTable.getRowHeight() * 18));
		newButton.setVisible(false);
		saveButton.setVisible(false);
		cancelButton.setVisible(false);
		// Also hides the toolbar item that sits right after the cancel button, so this depends on
		// that item's position in the toolbar.
		mainToolBar.getComponent(
				mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(
				false);
		deleteButton.setVisible(false);

		detailButton = new JButton();
		detailButton.setAction(detailAction);
		// Clearing the text leaves only the action's icon on the button, and its tooltip comes
		// from SHORT_DESCRIPTION.
		detailButton.setText("");
		mainToolBar.add(detailButton);
	}

	@Override
	protected Object prepareData() throws Exception {
		entityClass = SysOtaApprove.class;
		// The array positions must match the ones read in prepared: 0 type, 1 reason, 2 object
		// type, 3 status.
		RecordSet[] recordSets = new RecordSet[4];

		recordSets[0] = SysCodeHelper.getRecordSet("OTA_TYPE");
		recordSets[1] = SysCodeHelper.getRecordSet("OTA_RSN");
		recordSets[2] = SysCodeHelper.getRecordSet("OBJ_TYPE");
		recordSets[3] = SysCodeHelper.getRecordSet("OTA_STATUS");
		return recordSets;
	}

	@Override
	protected void prepared(Object result) {
		RecordSet[] recordSets = (RecordSet[]) result;

		DataSetHelper.loadFromRecordSet(otaTypeSet, recordSets[0]);
		DataSetHelper.loadFromRecordSet(otaReasonSet, recordSets[1]);
		DataSetHelper.loadFromRecordSet(objTypeSet, recordSets[2]);
		DataSetHelper.loadFromRecordSet(otaStatusSet, recordSets[3]);
	}

	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder xidHolder = new VariantHolder();

		// Only viewing depends on the stored privilege check; the other three rights are always
		// off, which matches the buttons hidden in initialize.
		canView = SysUserPaHelper.validate(null,
				"SYS_OTA_APPROVE", Global.UNKNOWN_ID,
				xidHolder);
		canInsert = false;
		canModify = false;
		canDelete = false;
	}

	@Override
	protected void prepareConditions() {
		// Only these two condition items get a picker, so pick sees just APLCT_NUM or
		// OTA_UNIT_NUM; both dialogs are limited by the OWNER_ID taken from the consumer's
		// environment.
		ConditionItemsHelper.bindPicker(conditionItems,
				new String[] { "APLCT_NUM", "OTA_UNIT_NUM" },
				new ConditionValuePickable() {

					@Override
					public boolean pick(ConditionItem item,
							VariantHolder<Object> value) {
						Object result = null;
						String name = item.name;
						BigDecimal ownerID = (BigDecimal) Consumer
								.getDefaultConsumer().getEnv("OWNER_ID");

						if (name.equals("OTA_UNIT_NUM")) {
							RecordSet rs = SysOwnerUnitSelectDialog.select(
									SysOtaApproveFrame.this, ownerID, null, null,
									true, false);

							if (rs != null) {
								int count = rs.recordCount();

								// When several rows are selected, the condition gets an array of
								// numbers, so three units give a String[3]; when one is selected,
								// it gets a single string.
								if (count > 1) {
									String[] unitNumList = new String[count];

									for (int i = 0; i < count; i++) {
										unitNumList[i] = rs.getRecord(i)
												.getField("UNIT_NUM")
												.getString();
									}
									result = unitNumList;
								} else {
									result = rs.getRecord(0).getField("UNIT_NUM")
											.getString();
								}
							}
						} else {
							RecordSet rs = null;

							// The assignment inside the condition opens the personnel dialog only
							// for APLCT_NUM and keeps its result in rs for the block below.
							if (name.equals("APLCT_NUM")
									&& (rs = SysOwnerPersonnelSelectDialog
											.select(SysOtaApproveFrame.this,
													ownerID,
													"US", null, true, true)) != null) {
								int count = rs.recordCount();

								if (count > 1) {
									String[] prsnlNumList = new String[count];

									for (int i = 0; i < count; i++) {
										prsnlNumList[i] = rs.getRecord(i)
												.getField("PRSNL_NUM")
												.getString();
									}
									result = prsnlNumList;
								} else {
									result = rs.getRecord(0)
											.getField("PRSNL_NUM").getString();
								}
							}
						}
						// The holder is written only when something was picked, and the return
						// value tells the caller whether to use it; a cancelled dialog leaves the
						// condition value as it was and returns false.
						if (result != null) {
							value.value = result;
						}
						if (result != null) {
							return true;
						} else {
							return false;
						}
					}
				});
	}

	@Override
	protected void showStatus() {
		super.showStatus();
		// Detail needs a current row, so it is disabled when the list is empty.
		detailAction.setEnabled(!dataSet.isEmpty());

		// Clears any modified flag on each status refresh, since nothing in this frame can be
		// saved.
		if (isModified()) {
			setModified(false);
		}
	}

	private class ListTableMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			// A double click does the same as pressing the detail button, and only while that
			// button is enabled.
			if (e.getClickCount() >= 2) {
				if (detailButton.isEnabled()) {
					detailButton.doClick();
				}
			}
		}
	}

	private class ThisInternalFrameListener extends InternalFrameAdapter {
		@Override
		public void internalFrameClosing(InternalFrameEvent e) {
			boolean canClose = true;

			// Asks each detail frame to close in turn; the first one still visible afterwards is
			// brought to front and ends the loop, and a frame whose close throws is skipped.
			for (int i = 0; i < openFrames.size(); i++) {
				JInternalFrame tmpFrame = openFrames.get(i);

				try {
					tmpFrame.doDefaultCloseAction();

					if (tmpFrame.isVisible()) {
						tmpFrame.toFront();
						canClose = false;
						break;
					}
				} catch (Exception e2) {
				}
			}
			// The event's source is cleared only when a detail frame stayed open.
			if (!canClose) {
				e.setSource(null);
			}
		}
	}

	private class DetailAction extends AbstractAction {
		DetailAction() {
			super(DataModel.getDefault().getPopUp("DETAIL"), null);
			// The icon is loaded from the class path only at run time, not inside a GUI designer.
			if (!Beans.isDesignTime()) {
				putValue(
						SMALL_ICON,
						new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"com/jalratro/workbench/resources/buttons/detail.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getPopUp(
					"DETAIL"));
		}

		public void actionPerformed(ActionEvent e) {
			// Each new detail frame is given the openFrames list that the closing handler walks,
			// and this frame's dataSet holding the listed rows.
			new SysOtaFrame().bindParent(openFrames, dataSet, false);
		}
	}

	/**
	 * Passed to every detail frame through bindParent and walked by the closing handler.
	 */
	private ArrayList<JInternalFrame> openFrames = new ArrayList<JInternalFrame>();
	private JButton detailButton;
}
