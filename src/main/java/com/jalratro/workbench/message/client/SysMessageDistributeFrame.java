/*
 * Edits message subscriptions, where each row ties a subscriber, a message template and an
 * optional sending unit to an expiry date, and is keyed on all three ids. Users type or pick
 * personnel numbers, template ids and unit numbers. The column change listeners resolve each typed
 * value to its hidden id and read-only name columns through server lookups, and the custom edit
 * listeners open pickers that return a number for the cell. Before a row is saved, validateData
 * requires a subscriber and a template, defaults the unit and checks any template privilege. The
 * batch action inserts rows from a dialog, skipping combinations the list already holds.
 */
package com.jalratro.workbench.message.client;

import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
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
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysPersonnelHelper;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.message.intf.SysMessageDistribute;
import com.jalratro.workbench.message.intf.SysMessageTemplate;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;

public class SysMessageDistributeFrame extends SingleDataSetFrame {
	private JButton batchButton;
	/**
	 * Read once when the frame is built and passed to every unit and personnel lookup and picker,
	 * and to the privilege check in validateData.
	 */
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
			.getEnv("OWNER_ID");

	public SysMessageDistributeFrame() {
		// An exception from column setup is printed and swallowed, so the frame is still packed
		// and shown even if its columns are incomplete.
		try {
			this.initComponents();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		pack();
	}

	@Override
	protected Object prepareData() throws Exception {
		entityClass = SysMessageDistribute.class;
		// A row is identified by subscriber, template and sending unit together, so one subscriber
		// may hold the same template once per unit.
		keyColumns = new String[] { "SUBR_ID", "MTP_ID", "LSND_UNIT_ID" };

		return null;
	}

	@Override
	protected void prepared(Object data) {
	}

	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder message = new VariantHolder();

		// Each flag is checked against a fixed privilege name with a null first argument and
		// Global.UNKNOWN_ID. The one message holder is reused, so only the last failure text
		// remains in it.
		canView = SysUserPaHelper.validate(null,
				"SYS_MESSAGE_DISTRIBUTE_VIEW", Global.UNKNOWN_ID, message);

		canInsert = SysUserPaHelper.validate(null,
				"SYS_MESSAGE_DISTRIBUTE_ADD", Global.UNKNOWN_ID, message);

		canModify = SysUserPaHelper.validate(null,
				"SYS_MESSAGE_DISTRIBUTE_MODIFY", Global.UNKNOWN_ID, message);

		canDelete = SysUserPaHelper.validate(null,
				"SYS_MESSAGE_DISTRIBUTE_DELETE", Global.UNKNOWN_ID, message);
	}

	@Override
	protected void validateData(ReadWriteRow row, ReadRow oldRow)
			throws Exception {
		// SUBR_NUM is checked rather than SUBR_ID because it is the visible, editable column that
		// the change listener resolves into the id.
		if (row.isNull("SUBR_NUM")) {
			throw new ColumnRequiredException(row.getColumn("SUBR_NUM"),
					listTable);
		}
		
		if (row.getString("MTP_ID").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("MTP_ID"),
					listTable);
		}

		// A blank sending unit is stored as Global.GLOBAL_ID, so the key column is never null. The
		// batch action builds its duplicate search with the same value.
		if (row.isNull("LSND_UNIT_ID")) {
			row.setBigDecimal("LSND_UNIT_ID", Global.GLOBAL_ID);
		}

		// PRIV_ID is copied from the chosen template by the MTP_ID change listener. When it is
		// set, the subscriber together with ownerId must hold that privilege at the row's unit,
		// otherwise the lookup's message becomes the error that rejects the row.
		if (row.getString("PRIV_ID").length() > 0) {
			VariantHolder message = new VariantHolder();

			if (!SysUserPaHelper.validate(new BigDecimal[] {
					row.getBigDecimal("SUBR_ID"), ownerId }, row
					.getString("PRIV_ID"), row.getBigDecimal("LSND_UNIT_ID"),
					message)) {
				throw new Exception((String) message.value);
			}
		}
	}

	private void initComponents() throws Exception {
		Column column0 = new Column();
		Column column1 = new Column();
		Column column2 = new Column();
		Column column3 = new Column();
		Column column4 = new Column();
		Column column5 = new Column();
		Column column6 = new Column();
		Column column7 = new Column();
		Column column8 = new Column();
		Column column9 = new Column();
		Column column10 = new Column();

		// Id columns stay hidden, number columns are editable through listeners, and name and
		// title columns are read-only, because those listeners fill them from the lookups.
		column0.setVisible(0);
		column0.setModel("SYS_MSG_SUBS.SUBR_ID");

		column1.setCustomEditable(true);
		column1.addColumnChangeListener(new DataSetSubrNumColumnChangeListener());
		column1
				.addColumnCustomEditListener(new DataSetSubrNumColumnCustomEditListener());
		// Typed subscriber numbers are forced to upper case before the personnel lookup sees them.
		column1.setCharacterCase(CharacterCase.upperCase);
		column1.setHeaderForeground(SystemColor.activeCaption);
		column1.setModel("SUBR.SUBR_NUM");

		column2.setModel("SUBR.SUBR_NAME");
		column2.setEditable(false);

		column3.setCustomEditable(true);
		column3.addColumnChangeListener(new DataSetMtpIdColumnChangeListener());
		column3
				.addColumnCustomEditListener(new DataSetMtpIdColumnCustomEditListener());
		column3.setHeaderForeground(SystemColor.activeCaption);
		column3.setModel("SYS_MSG_SUBS.MTP_ID");

		column4.setModel("SYS_MTP.TITLE");
		column4.setEditable(false);

		column5.setModel("SYS_MTP.MSG_FMT");
		column5.setEditable(false);

		column6.setModel("SYS_MTP.PRIV_ID");
		column6.setVisible(0);

		column7.setVisible(0);
		column7.setModel("SYS_MSG_SUBS.LSND_UNIT_ID");

		column8.setCustomEditable(true);
		column8
				.addColumnCustomEditListener(new DataSetLsndUnitNumColumnCustomEditListener());
		column8.addColumnChangeListener(new DataSetLsndUnitNumColumnChangeListener());
		column8.setModel("LSND_UNIT.LSND_UNIT_NUM");

		column9.setModel("LSND_UNIT.LSND_UNIT_NAME");
		column9.setEditable(false);

		column10.setModel("SYS_MSG_SUBS.EXPD_DATE");

		dataSet.setColumns(new Column[] { column0, column1, column2, column3,
				column4, column5, column6, column7, column8, column9, column10 });

		setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
				"DISTRIBUTION_OF"), DataModel.getDefault().getCaption(
				"SYS_MSG")));

		mainPane.setResizeWeight(1.0);
		mainToolBar.addSeparator();
		batchButton = new JButton();
		batchButton.setAction(batchAppendAction);
		batchButton.setText("");
		mainToolBar.add(batchButton);
		// The list is sized in row heights, 36 wide by 20 tall. A row height of 16 gives 576 by
		// 320 pixels.
		listTablePane.setPreferredSize(new Dimension(
				36 * listTable.getRowHeight(), 20 * listTable.getRowHeight()));
	}
	
	@Override
	protected void prepareConditions() {
		// Adds pickers to the SUBR_NUM and LSND_UNIT_NUM filter conditions. Several selected
		// records become a String array of numbers and a single record becomes a plain string. A
		// cancelled dialog leaves the value untouched and returns false.
		ConditionItemsHelper.bindPicker(conditionItems, new String[] { 
				"SUBR_NUM", "LSND_UNIT_NUM", }, 
				new ConditionValuePickable() {
	 		public boolean pick(ConditionItem item, VariantHolder<Object> value) {
	 			Object result = null;
	 			String name;
	 			name = item.name;		

				if (name.equals("LSND_UNIT_NUM")){
					RecordSet output;
		 			if ((output = SysOwnerUnitSelectDialog.select(
								SysMessageDistributeFrame.this, 
								ownerId,
								null, 
								true,
								true)) != null) {
		 				
						// With more than one record the condition receives an array. For example,
						// picking units A1 and B2 gives {"A1","B2"}, while picking only A1 gives
						// "A1".
						int recordCount = output.recordCount();
		
						if (recordCount > 1) {
							String[] r = new String[recordCount];
							
							for (int i=0; i<recordCount; i++) {
								r[i] = output.getRecord(i).getField("UNIT_NUM")
										.getString();
							}
							
							result = r;
						}
						else {
							result = output.getRecord(0).getField("UNIT_NUM")
									.getString();
						}
		 			}
				}else if(name.equals("SUBR_NUM")){
					RecordSet output;
		 			
		 			if ((output = SysOwnerPersonnelSelectDialog.select(
		 					SysMessageDistributeFrame.this, 
								ownerId, 
								"US",
								null, 
								true,
								true)) != null) {
		 				
						// Same handling as the unit branch, but reads PRSNL_NUM from the personnel
						// dialog, which is filtered with the "US" argument.
						int recordCount = output.recordCount();
		
						if (recordCount > 1) {
							String[] r = new String[recordCount];
							
							for (int i=0; i<recordCount; i++) {
								r[i] = output.getRecord(i).getField("PRSNL_NUM")
										.getString();
							}
							
							result = r;
						}
						else {
							result = output.getRecord(0).getField("PRSNL_NUM")
									.getString();
						}
		 			}
				}
	 			
	 			if (null != result) {
	 				value.value = result;
	 			}
				return null != result;
			}			
		});
	}
	
	/**
	 * Created with the frame and attached to the toolbar button in initComponents.
	 */
	protected BatchAppendAction batchAppendAction = new BatchAppendAction();
	
	private class BatchAppendAction extends AbstractAction {
		public BatchAppendAction() {
			super(DataModel.getDefault().getCaption("BATCH_NEW"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/batch.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"BATCH_NEW"));
		}

		public void actionPerformed(ActionEvent e) {
			RecordSet output;
			if ((output = SysMessageDistributeBatchAppendDialog.select(SysMessageDistributeFrame.this, true)) != null) {
				// A new row with no template yet is discarded, because posting it would fail the
				// MTP_ID check in validateData. Any other pending edit is posted so insertRow
				// starts from a saved row.
				if (dataSet.isEditingNewRow() && dataSet.isNull("MTP_ID")) {
					dataSet.cancel();
				} else {
					dataSet.post();
				}
				
				for (int j = 0; j < output.recordCount(); j++) {
					
					DataRow row = null;
					String lsndUnitNum = output.getRecord(j).getField(
							"LSND_UNIT_NUM").getString();
					
					
					// The search row matches what a saved row would hold. When no unit is given it
					// searches on LSND_UNIT_ID = GLOBAL_ID, the value validateData stores for a
					// blank unit, and otherwise on the unit number.
					if(lsndUnitNum.length() == 0){
						row = new DataRow(dataSet,
								new String[] { "SUBR_NUM", "MTP_ID", "LSND_UNIT_ID" });
					}else{
						row = new DataRow(dataSet,
								new String[] { "SUBR_NUM", "MTP_ID", "LSND_UNIT_NUM" });
					}

					row.setString("SUBR_NUM", output.getRecord(j)
							.getField("SUBR_NUM").getString());
					row.setString("MTP_ID", output.getRecord(j).getField(
							"MTP_ID").getString());
					
					if(lsndUnitNum.length() == 0){
						row.setBigDecimal("LSND_UNIT_ID", Global.GLOBAL_ID);
					}else{
						row.setString("LSND_UNIT_NUM", output.getRecord(j)
								.getField("LSND_UNIT_NUM").getString());
					}

					// Only insert combinations that are not already in the list
					if (!dataSet.locate(
							row,	32)) {
						// Values are written through the dataset, so the column change listeners
						// resolve subscriber, template and unit into ids and names before post
						// runs validateData. When the unit is blank, post stores GLOBAL_ID.
						dataSet.insertRow(false);

						dataSet.setString("SUBR_NUM", output.getRecord(j)
								.getField("SUBR_NUM").getString());
						dataSet
								.setString("MTP_ID", output.getRecord(j)
										.getField("MTP_ID").getString());
						
						if(output.getRecord(j)
								.getField("LSND_UNIT_NUM").getString().length() > 0){
							dataSet.setString("LSND_UNIT_NUM", output.getRecord(j)
								.getField("LSND_UNIT_NUM").getString());
						}
						
						if(!output.getRecord(j).getField("EXPD_DATE").isNull()){
							// The dialog's date is converted through its millisecond time, because
							// the dataset column takes a java.sql.Date.
							dataSet.setDate("EXPD_DATE", (new Date(output
									.getRecord(j).getField("EXPD_DATE").getDate().getTime())));
						}
						
						dataSet.post();
					}
				}
			}
		}
	}

	private class DataSetLsndUnitNumColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * An empty unit number clears the id, number and name together. Otherwise the unit is
		 * looked up within ownerId, the first record supplies the id and name, and the cell is
		 * rewritten to the number the lookup returned.
		 */
		public void validate(DataSet dataSet, Column column, Variant value) {
			if (value.getString().length() == 0) {
				dataSet.setAssignedNull("LSND_UNIT_ID");
				dataSet.setAssignedNull("LSND_UNIT_NUM");
				dataSet.setAssignedNull("LSND_UNIT_NAME");
			} else {
				VariantHolder output = new VariantHolder();

				output.value = new TransientRecordSet();
				
				VariantHolder message = new VariantHolder();
				
				try {
					if (SysUnitHelper.get(ownerId, value.toString(),
							null, true, SysMessageDistributeFrame.this,
							output, message)) {
						RecordSet os = (RecordSet) output.value;

						dataSet.setBigDecimal("LSND_UNIT_ID", os.getRecord(0)
								.getField("UNIT_ID").getNumber());
						dataSet.setString("LSND_UNIT_NAME", os.getRecord(0)
								.getField("UNIT_NAME").getString());

						value.setString(os.getRecord(0).getField("UNIT_NUM")
								.getString());
					} else {
						throw new Exception((String) message.value);
					}
				} catch (Exception e) {
					// Any failure, including a lookup that returns false, becomes a
					// DataAwareException with code 1004 tied to this column and the list table, so
					// the edit is rejected.
					throw new DataAwareException(1004, e.getMessage(), column, listTable);
				}
			}
		}
	}
	
	private class DataSetLsndUnitNumColumnCustomEditListener implements
	ColumnCustomEditListener {
	/**
	 * Opens the unit dialog for ownerId and returns the first selected UNIT_NUM as a string.
	 * Returning null on cancel leaves the cell unchanged.
	 */
	public Variant customEdit(DataSet dataSet, Column column) {
		RecordSet output = SysOwnerUnitSelectDialog.select(
				SysMessageDistributeFrame.this,
				ownerId,
				null,
				boundTree, 
				false, 
				true);
		
		if (output != null) {
			Variant result = new Variant(Variant.STRING);
			
			result.setString(output.getRecord(0).getField("UNIT_NUM").getString());
			
			return result;
		}
		
		return null;
	}
}

private class DataSetMtpIdColumnChangeListener extends ColumnChangeAdapter {
	 /**
	  * An empty template id clears the id and every field copied from the template, including
	  * PRIV_ID, so validateData then skips the privilege check.
	  */
	 public void validate(DataSet dataSet, Column column, Variant value) {
		 if (value.getString().length() == 0) {
			 dataSet.setAssignedNull("MTP_ID");
			 dataSet.setAssignedNull("TITLE");
			 dataSet.setAssignedNull("MSG_FMT");
			 dataSet.setAssignedNull("PRIV_ID");
		 } else {
			 // A new remote stub is created on the current consumer session for every validation.
			 SysMessageTemplate sysMessageTemplate =  (SysMessageTemplate)new RMIProxy(Consumer.
			 				getDefaultConsumer().getSession()).newStub(SysMessageTemplate.class);
			 
			 VariantHolder output = new VariantHolder();
			 
			 output.value = new TransientRecordSet();
			 
			 VariantHolder message = new VariantHolder();
			 
			 try {
				 // On success the template's id, title, format and privilege are copied into the
				 // row from the first returned record. On failure the server message is raised as
				 // error 1004 on this column.
				 if (sysMessageTemplate.get(value.getString(), output, message)) {
					 RecordSet os = (RecordSet) output.value;
 					 
					 dataSet.setString("MTP_ID", os.getRecord(0).getField("MTP_ID").
							 getString());
		 			 dataSet.setString("TITLE", os.getRecord(0).getField("TITLE").
							 getString());
		 			 dataSet.setString("MSG_FMT", os.getRecord(0).getField("MSG_FMT").
							 getString());
		 			 dataSet.setString("PRIV_ID", os.getRecord(0).getField("PRIV_ID").
							 getString());
				 } else {
					 throw new Exception((String) message.value);	
				 }
			 } catch (Exception e) {
				 throw new DataAwareException(1004,
						 e.getMessage(), column, listTable); 
			 }
		 }
	 }
}

private class DataSetMtpIdColumnCustomEditListener implements ColumnCustomEditListener {
	 public Variant customEdit(DataSet dataSet, Column column) {	 
		 RecordSet record;
		 
	 	// A fresh template frame is created each time and used only for its select dialog. Its
	 	// first selected MTP_ID goes back to the cell, and a cancel returns null so the cell is
	 	// kept.
	 	SysMessageTemplateFrame sysMessageTemplateFrame = new SysMessageTemplateFrame();
	 	
		 if ((record = sysMessageTemplateFrame.select(
		 		SysMessageDistributeFrame.this, null, false)) != null) {		 
			 Variant v = new Variant(Variant.STRING);
			 
			 v.setString(record.getRecord(0).getField("MTP_ID").getString());
			 
			 return v;
		 }
		 
		 return null;
	 }
}

	private class DataSetSubrNumColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Mirrors the unit listener for subscribers. A personnel number is resolved within ownerId
		 * with the "US" argument, PRSNL_ID fills SUBR_ID, FULL_NAME fills SUBR_NAME, and the cell
		 * is rewritten to the returned PRSNL_NUM.
		 */
		public void validate(DataSet dataSet, Column column, Variant value) {
			if (value.getString().length() == 0) {
				dataSet.setAssignedNull("SUBR_ID");
				dataSet.setAssignedNull("SUBR_Num");
				dataSet.setAssignedNull("SUBR_Name");
			} else {
				VariantHolder output = new VariantHolder();

				output.value = new TransientRecordSet();
				
				VariantHolder message = new VariantHolder();
				
				try {
					if (SysPersonnelHelper.get(ownerId, value.toString(),
							"US", true, SysMessageDistributeFrame.this,
							output, message)) {
						RecordSet os = (RecordSet) output.value;

						dataSet.setBigDecimal("SUBR_ID", os.getRecord(0)
								.getField("PRSNL_ID").getNumber());
						dataSet.setString("SUBR_NAME", os.getRecord(0)
								.getField("FULL_NAME").getString());

						value.setString(os.getRecord(0).getField("PRSNL_NUM")
								.getString());
					} else {
						throw new Exception((String) message.value);
					}
				} catch (Exception e) {
					// Lookup failures reject the edit as error 1004, the same code the unit and
					// template listeners use.
					throw new DataAwareException(1004, e.getMessage(), column, listTable);
				}
			}
		}
	}
	
	private class DataSetSubrNumColumnCustomEditListener implements
	ColumnCustomEditListener {
	/**
	 * Opens the personnel dialog with the same ownerId and "US" arguments as the lookup and
	 * returns the first selected PRSNL_NUM, or null when nothing is chosen.
	 */
	public Variant customEdit(DataSet dataSet, Column column) {
		RecordSet output = SysOwnerPersonnelSelectDialog.select(
				SysMessageDistributeFrame.this,
				ownerId, 
				"US",
				null, 
				false, 
				true);
		
		if (output != null) {
			Variant result = new Variant(Variant.STRING);
			
			result.setString(output.getRecord(0).getField("PRSNL_NUM").getString());
			
			return result;
		}
		
		return null;
	}
}
}
