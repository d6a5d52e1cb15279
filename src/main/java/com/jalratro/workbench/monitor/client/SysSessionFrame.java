/*
 * Shows session records in a single-table list frame whose columns come from SYS_SESSION plus the
 * USER, OWNER and SYS_MACHINE models, and lets a permitted user end a session. The constructor
 * builds the column set and trims the toolbar. The overridden hooks give the base frame the entity
 * interface and key column (prepareData), the access flags (checkPrivileges), selection pickers
 * for four filter conditions (prepareConditions) and the delete action (removeEntity). That delete
 * action asks the server to kill the session through a SysSession RMI stub instead of removing a
 * row itself.
 */
package com.jalratro.workbench.monitor.client;

import com.borland.dx.dataset.Column;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.monitor.intf.SysSession;
import com.jalratro.workbench.security.client.SysMachineFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.math.BigDecimal;

public class SysSessionFrame extends SingleDataSetFrame {

	public SysSessionFrame() {
		super();
		
		// Only the 0,0 origin lasts; pack() at the end of the constructor resizes the window from
		// the preferred sizes set in configureSessionColumns.
		setBounds(0, 0, 700, 500);
		
		configureSessionColumns();
		
		pack();
	}
	
	/**
	 * Builds 18 columns, each bound by a TABLE.FIELD model string; SESSION_ID, USER_ID, OWNER_ID
	 * and SVR_SSN_ID get setVisible(0) while the rest keep their default.
	 */
	private void configureSessionColumns() {
		Column sessionIdColumn = new Column(); {
			sessionIdColumn.setVisible(0);
			
			sessionIdColumn.setModel("SYS_SESSION.SESSION_ID");
		}
		
		Column userIdColumn = new Column(); {
			userIdColumn.setVisible(0);
			
			userIdColumn.setModel("SYS_SESSION.USER_ID");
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
			
			ownerIdColumn.setModel("SYS_SESSION.OWNER_ID");
		}
		
		Column ownerCodeColumn = new Column(); {
			ownerCodeColumn.setModel("OWNER.OWNER_CODE");
		}
		
		Column ownerNameColumn = new Column(); {
			ownerNameColumn.setModel("OWNER.OWNER_NAME");
		}
		
		Column machIdColumn = new Column(); {
			machIdColumn.setModel("SYS_SESSION.MACH_ID");
		}
		
		Column machNameColumn = new Column(); {
			machNameColumn.setModel("SYS_MACHINE.MACH_NAME");
		}
		
		Column machIpAddrColumn = new Column(); {
			machIpAddrColumn.setModel("SYS_SESSION.MACH_IP_ADDR");
		}
		
		Column svrIdColumn = new Column(); {
			svrIdColumn.setModel("SYS_SESSION.SVR_ID");
		}
		
		Column svcIdColumn = new Column(); {
			svcIdColumn.setModel("SYS_SESSION.SVC_ID");
		}
		
		Column svrPortNoColumn = new Column(); {
			svrPortNoColumn.setModel("SYS_SESSION.SVR_PORT_NO");
		}
		
		Column svrSsnIdColumn = new Column(); {
			svrSsnIdColumn.setVisible(0);
			
			svrSsnIdColumn.setModel("SYS_SESSION.SVR_SSN_ID");
		}
		
		Column loginTimeColumn = new Column(); {
			loginTimeColumn.setModel("SYS_SESSION.LOGIN_TIME");
		}
		
		Column deadlineColumn = new Column(); {
			deadlineColumn.setModel("SYS_SESSION.DEADLINE");
		}
		
		Column logoutTimeColumn = new Column(); {
			logoutTimeColumn.setModel("SYS_SESSION.LOGOUT_TIME");
		}
		
		// The array order is the column order of the data set; SESSION_ID has to stay in it
		// because prepareData names it as the key.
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
		
		setTitle(DataModel.getDefault().getCaption("SYS_SESSION"));
		
		// Both sides scale with the row height, so a 16-pixel row gives a pane of 560 by 240
		// pixels.
		listTablePane.setPreferredSize(
				new Dimension(listTable.getRowHeight() * 35, 
								listTable.getRowHeight() * 15));
		
		// The delete button is left visible, matching delete as the only right besides view that
		// checkPrivileges can grant.
		newButton.setVisible(false);
		saveButton.setVisible(false);
		cancelButton.setVisible(false);
		
		// The + 1 relies on the separator sitting right after refreshButton; if the toolbar order
		// changes, another component gets hidden.
		mainToolBar.getComponent(
				mainToolBar.getComponentIndex(refreshButton) + 1)
					.setVisible(false);//Separator after the refresh button
	}

	@Override
	protected Object prepareData() throws Exception {
		// Nothing is loaded here; the base frame only gets the entity interface and key column,
		// and null is returned as the data.
		entityClass = SysSession.class;
		
		keyColumns = new String[]{"SESSION_ID"};
		
		return null;
	}

	@Override
	protected void checkPrivileges() throws Exception {
		// Passed to validate as an out holder for both checks and not read afterwards.
		VariantHolder name = new VariantHolder();
		
		canView = SysUserPaHelper.validate(null, 
										"SYS_SESSION_VIEW", 
										Global.UNKNOWN_ID, 
										name);
				
		// Insert and modify are fixed off; only view and delete follow the validate results for
		// SYS_SESSION_VIEW and SYS_SESSION_DELETE.
		canInsert = false;
		
		canModify = false;
		
		canDelete = SysUserPaHelper.validate(null, 
											"SYS_SESSION_DELETE", 
											Global.UNKNOWN_ID, 
											name);
	}

	@Override
	protected void prepareConditions() {//For dialog choosing
		// Attaches one picker to the USER_NUM, USER_CODE, OWNER_CODE and MACH_ID condition items.
		ConditionItemsHelper.bindPicker(
				conditionItems, 
				new String[]{"USER_NUM", 
								"USER_CODE", 
								"OWNER_CODE",
								"MACH_ID"}, 
				new ConditionValuePickable() {
					// Opens the selection window that fits the condition name and turns the chosen
					// records into the value: one record gives a String, two or more a String[] in
					// selection order. A null selection or any other name leaves value as it was
					// and returns false.
					@Override
					public boolean pick(ConditionItem conditionItem,
										VariantHolder<Object> value) {
						Object result = null;
						
						String condName = conditionItem.name;
						
						RecordSet selection = null;
						
						// Read on every pick but used only by the personnel dialog for USER_NUM
						// and USER_CODE.
						BigDecimal ownerId = (BigDecimal)
								Consumer
								.getDefaultConsumer()
								.getEnv("OWNER_ID");						
						
						if (condName.equals("OWNER_CODE")) {
							// Owner codes are taken from the unit dialog's UNIT_CODE field.
							if ((selection = SysUnitSelectDialog.select(
									SysSessionFrame.this, null, true, false)) 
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
							// USER_NUM is filled from PRSNL_NUM; the USER_CODE branch below opens
							// the same dialog and reads PRSNL_CODE instead.
							if ((selection = SysOwnerPersonnelSelectDialog
												.select(
													SysSessionFrame.this,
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
													SysSessionFrame.this,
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
							// A fresh SysMachineFrame is created for each pick and used only for
							// its select call.
							if ((selection = new SysMachineFrame()
							.select(SysSessionFrame.this, null, true, true)) != null) {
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
						
						// value is written only when something was picked, so a cancelled dialog
						// does not clear it.
						if (result != null) {
							value.value = result;
						}
						
						return (result != null);						
					}
		});
	}

	@Override
	protected boolean isEntityMonoEditable() {
		return true;
	}	
	
	@Override
	protected void removeEntity(Object obj) throws Exception {
		// Creates a SysSession stub over the default consumer's session and calls kill with obj
		// and errMsg as an out holder; a false result throws a RemoteException carrying errMsg's
		// text, so the caller sees the failure.
		VariantHolder errMsg = new VariantHolder();
		
		if (!((SysSession)new RMIProxy(
				Consumer
				.getDefaultConsumer()
				.getSession())
		.newStub(SysSession.class))
		.kill(obj, errMsg)) {
			throw new RemoteException((String) errMsg.value);
		}
	}

}
