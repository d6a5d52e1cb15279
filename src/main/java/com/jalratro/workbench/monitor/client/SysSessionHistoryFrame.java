/*
 * Shows read-only session history rows in a single-table list frame whose columns come from
 * SYS_SESSION_H plus the USER, OWNER and SYS_MACHINE models. Compared with SysSessionFrame, it
 * also makes the table non-editable, hides the delete button and defines no removeEntity.
 * prepareData passes SysSessionHistory and the SESSION_ID key to the base frame, and prepared is
 * overridden as a no-op. The same four filter conditions get pickers that fill user, owner or
 * machine values from selection dialogs.
 */
package com.jalratro.workbench.monitor.client;

import com.borland.dx.dataset.Column;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.monitor.intf.SysSessionHistory;
import com.jalratro.workbench.security.client.SysMachineFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.math.BigDecimal;

public class SysSessionHistoryFrame extends SingleDataSetFrame {

	public SysSessionHistoryFrame() {
		super();
		
		// pack() at the end of the constructor replaces the 700x500 size with the preferred size;
		// only the origin is kept.
		setBounds(0, 0, 700, 500);
		
		configureSessionHistoryColumns();
		pack();
	}
	
	/**
	 * Builds the same 18 columns as the live-session frame, with the fields read from
	 * SYS_SESSION_H; the four id-like columns get setVisible(0).
	 */
	private void configureSessionHistoryColumns() {
		Column sessionIdColumn = new Column(); {
			sessionIdColumn.setVisible(0);
			
			sessionIdColumn.setModel("SYS_SESSION_H.SESSION_ID");
		}
		
		Column userIdColumn = new Column(); {
			userIdColumn.setVisible(0);
			
			userIdColumn.setModel("SYS_SESSION_H.USER_ID");
		}
		
		Column userNumColumn = new Column(); {
			userNumColumn.setModel("USER.USER_NUM");
		}
		
		Column userCodeColumn = new Column(); {
			userCodeColumn.setModel("USER.USER_CODE");
		}
		
		Column userNameColumn = new Column(); {
			userNameColumn.setModel("USER.USER_NAME");
		}
		
		Column ownerIdColumn = new Column(); {
			ownerIdColumn.setVisible(0);
			
			ownerIdColumn.setModel("SYS_SESSION_H.OWNER_ID");
		}
		
		Column ownerCodeColumn = new Column(); {
			ownerCodeColumn.setModel("OWNER.OWNER_CODE");
		}
		
		Column ownerNameColumn = new Column(); {
			ownerNameColumn.setModel("OWNER.OWNER_NAME");
		}
		
		Column machIdColumn = new Column(); {
			machIdColumn.setModel("SYS_SESSION_H.MACH_ID");
		}
		
		Column machNameColumn = new Column(); {
			machNameColumn.setModel("SYS_MACHINE.MACH_NAME");
		}
		
		Column machIpAddrColumn = new Column(); {
			machIpAddrColumn.setModel("SYS_SESSION_H.MACH_IP_ADDR");
		}
		
		Column svrIdColumn = new Column(); {
			svrIdColumn.setModel("SYS_SESSION_H.SVR_ID");
		}
		
		Column svcIdColumn = new Column(); {
			svcIdColumn.setModel("SYS_SESSION_H.SVC_ID");
		}
		
		Column svrPortNoColumn = new Column(); {
			svrPortNoColumn.setModel("SYS_SESSION_H.SVR_PORT_NO");
		}
		
		Column svrSsnIdColumn = new Column(); {
			svrSsnIdColumn.setVisible(0);
			
			svrSsnIdColumn.setModel("SYS_SESSION_H.SVR_SSN_ID");
		}
		
		Column loginTimeColumn = new Column(); {
			loginTimeColumn.setModel("SYS_SESSION_H.LOGIN_TIME");
		}
		
		Column deadlineColumn = new Column(); {
			deadlineColumn.setModel("SYS_SESSION_H.DEADLINE");
		}
		
		Column logoutTimeColumn = new Column(); {
			logoutTimeColumn.setModel("SYS_SESSION_H.LOGOUT_TIME");
		}
		
		// SESSION_ID is the key named in prepareData, so it must stay in this array; the array
		// order is the column order.
		dataSet.setColumns(new Column[]{
				sessionIdColumn, 
				userIdColumn, 
				userNumColumn,
				userCodeColumn, 
				userNameColumn, 
				ownerIdColumn,
				ownerCodeColumn,
				ownerNameColumn,
				machIdColumn,
				machNameColumn,
				machIpAddrColumn,
				svrIdColumn,
				svcIdColumn,
				svrPortNoColumn,
				svrSsnIdColumn,
				loginTimeColumn,
				deadlineColumn,
				logoutTimeColumn});
		
		setTitle(DataModel.getDefault().getCaption("SYS_SESSION_H"));
		
		// At a 20-pixel row height the pane asks for 700 by 300 pixels.
		listTablePane.setPreferredSize(
												new Dimension(listTable.getRowHeight() * 35, 
																			listTable.getRowHeight() * 15));
		
		// Turning off editing and hiding new, delete, save and cancel leave only viewing, refresh
		// and the toolbar's other tools.
		listTable.setEditable(false);
		
		newButton.setVisible(false);
		deleteButton.setVisible(false);
		saveButton.setVisible(false);
		cancelButton.setVisible(false);
		
		// Assumes the separator comes right after refreshButton; moving toolbar items would hide a
		// different component.
		mainToolBar.getComponent(
				mainToolBar.getComponentIndex(refreshButton) + 1)
					.setVisible(false);//Separator after the refresh button
	}
	
	@Override
	protected Object prepareData() throws Exception {
		// Returns null as data; only the entity interface and key column are handed to the base
		// frame.
		entityClass = SysSessionHistory.class;
		
		keyColumns = new String[]{"SESSION_ID"};
		
		return null;
	}

	/**
	 * An empty override, so whatever the base class does in prepared is skipped here;
	 * SysSessionFrame keeps the inherited step.
	 */
	@Override
	protected void prepared(Object data) {}

	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder name = new VariantHolder();
		
		// Only SYS_SESSION_HISTORY_VIEW is checked; the three edit flags below are set true
		// without any check.
		canView = SysUserPaHelper.validate(null, 
										"SYS_SESSION_HISTORY_VIEW", 
										Global.UNKNOWN_ID, 
										name);
				
		canInsert = true;
		
		canModify = true;
		
		canDelete = true;
	}

	@Override
	protected void prepareConditions() {
		// Binds the same picker logic as SysSessionFrame to the USER_NUM, USER_CODE, OWNER_CODE
		// and MACH_ID conditions, with this frame as the dialogs' parent.
		ConditionItemsHelper.bindPicker(
				conditionItems, 
				new String[]{"USER_NUM", 
								"USER_CODE", 
								"OWNER_CODE",
								"MACH_ID"}, 
				new ConditionValuePickable() {
					// Returns true and sets value only when a dialog returns a selection, for
					// example two picked units give a String[] of both UNIT_CODE values.
					@Override
					public boolean pick(ConditionItem conditionItem,
										VariantHolder<Object> value) {
						Object result = null;
						
						String condName = conditionItem.name;
						
						RecordSet selection = null;
						
						// Only passed on to the personnel dialog; the unit and machine branches
						// ignore it.
						BigDecimal ownerId = (BigDecimal)
								Consumer
								.getDefaultConsumer()
								.getEnv("OWNER_ID");						
						
						if (condName.equals("OWNER_CODE")) {
							if ((selection = SysUnitSelectDialog.select(
									SysSessionHistoryFrame.this, null, true, false)) 
									!= null) {
								int coords = selection.recordCount();
								
								if (coords > 1) {
									String[] ownerCodes = new String[coords];
									
									for (int i = 0; i < coords; i ++) {
										ownerCodes[i] = selection.getRecord(i)
															.getField("UNIT_CODE")
															.getString();
									}
									
									result = ownerCodes;
								} else {
									result = selection.getRecord(0)
														.getField("UNIT_CODE")
														.getString();
								}
							}
						} else if (condName.equals("USER_NUM")) {
							// PRSNL_NUM of the chosen personnel becomes the USER_NUM condition;
							// the USER_CODE branch reads PRSNL_CODE from the same dialog.
							if ((selection = SysOwnerPersonnelSelectDialog
												.select(
													SysSessionHistoryFrame.this,
													ownerId,
													"US",
													null,
													true,
													true)) != null) {
								int coords = selection.recordCount();
								
								if (coords > 1) {
									String[] personnelNums = new String[coords];
									
									for (int i = 0; i < coords; i ++) {
										personnelNums[i] = selection
															.getRecord(i)
															.getField("PRSNL_NUM")
															.getString();
									}
									
									result = personnelNums;
								} else {
									result = selection
												.getRecord(0)
												.getField("PRSNL_NUM")
												.getString();
								}
							}
						} else if (condName.equals("USER_CODE")) {
							if ((selection = SysOwnerPersonnelSelectDialog
												.select(
													SysSessionHistoryFrame.this,
													ownerId,
													"US",
													null,
													true,
													true)) != null) {
								int coords = selection.recordCount();
								
								if (coords > 1) {
									String[] personnelCodes = new String[coords];
									
									for (int i = 0; i < coords; i ++) {
										personnelCodes[i] = selection
															.getRecord(i)
															.getField("PRSNL_CODE")
															.getString();
									}
									
									result = personnelCodes;
								} else {
									result = selection
												.getRecord(0)
												.getField("PRSNL_CODE")
												.getString();
								}
							}
						} else if (condName.equals("MACH_ID")) {
							// The machine picker's MACH_ID field is copied straight into the
							// MACH_ID condition.
							if ((selection = new SysMachineFrame()
							.select(SysSessionHistoryFrame.this, null, true, true)) != null) {
								int coords = selection.recordCount();
								
								if (coords > 1) {
									String[] macIds = new String[coords];
									
									for (int i = 0; i < coords; i ++) {
										macIds[i] = selection
													.getRecord(i)
													.getField("MACH_ID")
													.getString();
									}
									
									result = macIds;
								} else {
									result = selection
												.getRecord(0)
												.getField("MACH_ID")
												.getString();
								}
							}
						}
						
						// An unmatched name or a cancelled dialog keeps result null, which leaves
						// value unchanged and returns false.
						if (result != null) {
							value.value = result;
						}
						
						return (result != null);						
					}
		});
	}
}
