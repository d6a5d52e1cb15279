/*
 * Lists an owner's unit groups and the members of one group, each optionally narrowed to a
 * semicolon-separated list of unit types. Both methods turn the type list into numbered
 * placeholders UNIT_TYPE_0, UNIT_TYPE_1 and so on. They pass the condition and the caller's filter
 * to ProvideHelper.composeSql with no field map, bind the same numbered values, and load the rows
 * into the RecordSet already in recordHolder. Errors go into messageHolder and make the method
 * return false.
 */
package com.jalratro.workbench.document.waiter;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.document.homeintf.SysOwnerUnitGroupHome;

import java.math.BigDecimal;

public class SysOwnerUnitGroupWaiter implements SysOwnerUnitGroupHome {
	/**
	 * Lists the owner's groups; with types, a group is kept when its UNIT_TYPE is NULL or in the
	 * list, so untyped groups always appear. For example, "A;B" becomes
	 * ":UNIT_TYPE_0,:UNIT_TYPE_1", bound to "A" and "B".
	 */
	public boolean list(BigDecimal ownerId, String unitTypes, Object filter, VariantHolder<Object> recordHolder, VariantHolder<String> messageHolder)
			throws RemoteException {
		try {
			RecordSet cursor = (RecordSet)recordHolder.value;
			
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			// Null or empty gives no types and no type condition. String.split drops trailing
			// empties, so "A;" yields one type, while "A;;B" yields three, the middle one being
			// "".
			String[] unitTypeList = unitTypes != null && unitTypes.length() > 0 ? unitTypes.split(";") : new String[0];
			String quoteUnitTypes = "";
			for (int i = 0; i < unitTypeList.length; i++) {
				if (quoteUnitTypes.length() > 0) {
					quoteUnitTypes += ',';
				}
				// Each unit type is passed as a bound parameter
				quoteUnitTypes += ":UNIT_TYPE_" + i;
			}
			ProvideHelper.composeSql(statement, "SELECT UG_ID, UG_NAME, OWNER_ID, UG_NUM, UG_TYPE, UNIT_TYPE FROM SYS_UG",
					"OWNER_ID = :OWNER_ID" + 
					(quoteUnitTypes.length() > 0 ? " AND (UNIT_TYPE IS NULL OR UNIT_TYPE IN (" + quoteUnitTypes + "))" : ""), "", "", "UG_NUM", filter, null);
			statement.setBigDecimal("OWNER_ID", ownerId);
			// Uses the same index as the placeholder loop, so each UNIT_TYPE_i is bound to the
			// i-th value.
			for (int i = 0; i < unitTypeList.length; i++) {
				statement.setString("UNIT_TYPE_" + i, unitTypeList[i]);
			}
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), cursor);
			statement.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Lists the members of one group with their number under the group's owner. Because
	 * SYS_UNIT_OWNER is inner-joined, a member with no owner link is dropped. With types, a member
	 * is kept only if SYS_UNIT_CLSF classifies it under that owner with one of the types; unlike
	 * list, there is no NULL-type exception.
	 */
	public boolean listMember(BigDecimal ugId, String unitTypes, Object filter, VariantHolder<Object> recordHolder, VariantHolder<String> messageHolder)
			throws RemoteException {
		try {
			RecordSet cursor = (RecordSet)recordHolder.value;
			
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			String[] unitTypeList = unitTypes != null && unitTypes.length() > 0 ? unitTypes.split(";") : new String[0];
			String quoteUnitTypes = "";
			for (int i = 0; i < unitTypeList.length; i++) {
				if (quoteUnitTypes.length() > 0) {
					quoteUnitTypes += ',';
				}
				// Each unit type is passed as a bound parameter
				quoteUnitTypes += ":UNIT_TYPE_" + i;
			}
			// The derived table A joins group, detail and unit to get each member's code and name,
			// and the outer join to SYS_UNIT_OWNER adds UNIT_NUM as MBR_NUM.
			ProvideHelper.composeSql(statement, "SELECT A.OWNER_ID, A.MBR_ID, A.UNIT_CODE AS MBR_CODE, B.UNIT_NUM AS MBR_NUM, A.UNIT_NAME AS MBR_NAME FROM "
					+ "(SELECT A.UG_ID, A.OWNER_ID, B.MBR_ID, C.UNIT_CODE, C.UNIT_NAME FROM ((SYS_UG A INNER JOIN SYS_UG_DTL B ON (A.UG_ID = B.UG_ID)) INNER JOIN SYS_UNIT C ON (B.MBR_ID = C.UNIT_ID))) A "
					+ "INNER JOIN SYS_UNIT_OWNER B ON (A.OWNER_ID = B.OWNER_ID AND A.MBR_ID = B.UNIT_ID)",
					"A.UG_ID = :UG_ID" + 
					(quoteUnitTypes.length() > 0 ? " AND EXISTS (SELECT 1 FROM SYS_UNIT_CLSF C WHERE A.OWNER_ID = C.OWNER_ID AND A.MBR_ID = C.UNIT_ID AND C.UNIT_TYPE IN (" + quoteUnitTypes + "))" : ""), "", "", "B.UNIT_NUM", filter, null);
			statement.setBigDecimal("UG_ID", ugId);
			for (int i = 0; i < unitTypeList.length; i++) {
				statement.setString("UNIT_TYPE_" + i, unitTypeList[i]);
			}
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), cursor);
			statement.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
			return false;
		}
		
		return true;
	}
}
