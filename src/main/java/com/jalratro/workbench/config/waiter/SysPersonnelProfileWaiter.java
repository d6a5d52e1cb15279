package com.jalratro.workbench.config.waiter;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysPersonnelProfileHome;
import com.jalratro.workbench.document.homeintf.SysPersonnelHome;
import com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves per-personnel overrides of system parameters. Values are kept in SYS_PRSNL_PF, and a
 * parameter without an override falls back to its SYS_PARAMETER default.
 */
public class SysPersonnelProfileWaiter implements SysPersonnelProfileHome {
	/**
	 * The personnel filter sits in the ON clause rather than in a WHERE, so every parameter still
	 * returns a row when the personnel has no override, with the B columns null. The effective
	 * value tests B.PARM_ID, not B.PARM_VAL, so an override row whose value is null gives a null
	 * PARM_VAL rather than the default.
	 */
	private static final String profileQuery =
		"SELECT A.PARM_ID, A.DESCRIPTION, A.PARM_VAL AS DFLT_PARM_VAL, " +
		"B.PARM_VAL AS PRSNL_PARM_VAL, " +
		"$IIF$(B.PARM_ID IS NULL, A.PARM_VAL, B.PARM_VAL) " +
		"AS PARM_VAL, A.SEQ_NUM FROM SYS_PARAMETER A LEFT OUTER JOIN SYS_PRSNL_PF B " +
		"ON (A.PARM_ID = B.PARM_ID AND B.PRSNL_ID = :PRSNL_ID)";

	/**
	 * Get a parameter by parameter ID and combining with the personnel profile.
	 * Returned columns are similar to list().
	 * @param personnelKey a <code>Object[]</code> which has two elements. The
	 * first one is the primary key value of the personnel which the profile
	 * belongs to. The second one is the requested parameter ID
	 * @param recordHolder optional. If its value is <code>null</code>, a new
	 * <code>RecordSet</code> is created. The record set receives the columns
	 * returned by list()
	 * @param messageHolder out, receives a message if the parameter is not found
	 * @return true if the parameter is found
	 * @throws RemoteException if an error occurs
	 */
	public boolean get(
		Object personnelKey,
		VariantHolder<Object> recordHolder,
		VariantHolder<String> messageHolder) throws RemoteException {
		try {
			// personnelKey must be a two-element Object[] holding a BigDecimal and then a String.
			// Any other shape fails the cast and surfaces as a RemoteException.
			BigDecimal prsnlId = (BigDecimal)((Object[])personnelKey)[0];
			String parmId = (String)((Object[])personnelKey)[1];

			// A null holder means only existence is checked. A holder with a null value gets a
			// fresh record set.
			if (recordHolder != null && recordHolder.value == null) recordHolder.value = new TransientRecordSet();
			RecordSet recordSet = recordHolder != null? (RecordSet)recordHolder.value: null;

			NamedStatement query = new NamedStatement(TxUnit.getConnection());
			query.prepare(profileQuery + " WHERE A.PARM_ID = :PARM_ID AND A.PRSNL_ENABLED = :PRSNL_ENABLED");
			query.setBigDecimal("PRSNL_ID", prsnlId);
			query.setString("PARM_ID", parmId);
			// Only parameters flagged 'T' for personnel use are visible, so a disabled parameter
			// is reported as not found.
			query.setString("PRSNL_ENABLED", "T");
			ResultSet preRecord = query.executeQuery();
			boolean gotOne;
			if (recordSet != null) {
				RecordSetHelper.loadFromResultSet(preRecord, recordSet);
				gotOne = recordSet.recordCount() > 0;
			} else {
				gotOne = preRecord.next();
			    preRecord.close();
			}
			query.close();
			if (!gotOne) {
				String action = DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT");
				String object = DataModel.getDefault().getCaption("SYS_PARAMETER");
				// messageHolder is written only here, and must be non-null whenever the parameter
				// may be missing.
				messageHolder.value = MessageFormat.format(action, new Object[] {object, parmId});
			}
			return gotOne;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * List the all the personnel profiles of a personnel.
	 * @param samplerHolder a <code>BigDecimal</code> which is the primary key value
	 * of the personnel whose profile is to be listed
	 * @param recordHolder in/out, a <code>RecordSet</code> which receives the
	 * following columns
	 *
     * <table>
     *   <tr bgcolor="#EEEEFF">
     *     <th align="left">
     *       Name
     *     </th>
     *     <th align="left">
     *       Description
     *     </th>
     *   </tr>
     *   <tr>
     *     <td align="left" valign="top">
	 *       PARM_ID
     *     </td>
     *     <td align="left" valign="top">
	 *       Parameter ID
     *     </td>
     *   </tr>
     *   <tr>
     *     <td align="left" valign="top">
	 *       DESCRIPTION
     *     </td>
     *     <td align="left" valign="top">
	 *       Parameter description
     *     </td>
     *   </tr>
     *   <tr bgcolor="#DDDDDD">
     *     <td align="left" valign="top">
	 *       DFLT_PARM_VAL
     *     </td>
     *     <td align="left" valign="top">
	 *       The default value
     *     </td>
     *   </tr>
     *   <tr>
     *     <td align="left" valign="top">
	 *       PRSNL_PARM_VAL
     *     </td>
     *     <td align="left" valign="top">
	 *       The personnel value
     *     </td>
     *   </tr>
     *   <tr bgcolor="#DDDDDD">
     *     <td align="left" valign="top">
	 *       PARM_VAL
     *     </td>
     *     <td align="left" valign="top">
	 *       The effective value, PRSNL_PARM_VAL if the personnel has a profile
	 *       record for the parameter, else DFLT_PARM_VAL
     *     </td>
     *   </tr>
     *   <tr>
     *     <td align="left" valign="top">
	 *       SEQ_NUM
     *     </td>
     *     <td align="left" valign="top">
	 *       Parameter sequence
     *     </td>
     *   </tr>
     * </table>
	 *
	 * @param messageHolder out, receives the error message in case of error
	 * @return true if no error occurs
	 */
	public boolean list(
		Object samplerHolder,
		VariantHolder<Object> recordHolder,
		VariantHolder<String> messageHolder) {
		try {
			BigDecimal prsnlId = (BigDecimal)samplerHolder;
			// The holder must already carry a RecordSet; unlike get(), none is created here.
			RecordSet recordSet = (RecordSet)recordHolder.value;

			NamedStatement query = new NamedStatement(TxUnit.getConnection());
			query.prepare(profileQuery +
				" WHERE A.PRSNL_ENABLED = :PRSNL_ENABLED ORDER BY A.PARM_ID");
			query.setBigDecimal("PRSNL_ID", prsnlId);
			query.setString("PRSNL_ENABLED", "T");
			RecordSetHelper.loadFromResultSet(query.executeQuery(), recordSet);
			query.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
		    return false;
		}

		return true;
	}

	/**
	 * Flush or save the personnel profiles of a personnel table.
	 * @param primaryKeyValue a <code>BigDecimal</code> which is the primary key
	 * value of the personnel whose profile is to be flushed
	 * @param deltaSet a <code>DeltaRecordSet</code> which is the delta set to be
	 * flushed
	 * @param samplerHolder out, its value is cleared
	 * @param messageHolder out, receives the error message in case of error
	 * @return true if no error occurs
	 */
	public boolean flush(
		Object primaryKeyValue,
		Object deltaSet,
		VariantHolder<Object> samplerHolder,
		VariantHolder<String> messageHolder) {
		try {
			DeltaRecordSet recordSet = (DeltaRecordSet)deltaSet;

			Map<String, String> map = new HashMap<String, String>();
			// The record-set column PRSNL_PARM_VAL is paired with PARM_VAL for the save.
			map.put("PRSNL_PARM_VAL", "PARM_VAL");

			//Update change states: an updated row (2) becomes added (1), deleted (3)
			//or unchanged (0) as the personnel value appears or disappears
			for (int i = 0; i < recordSet.recordCount(); i++) {
				// Empty strings count as no value. For example, old "" and new "5" becomes 1,
				// inserting an override. Old "5" and new "" becomes 3, deleting it. Both empty
				// becomes 0, so nothing is written. Both set stays 2, an update. Rows in any other
				// state pass through unchanged.
				switch (recordSet.getState(i)) {
					case 2:
						String perVal = recordSet.getNewRecord(i)
							.getField("PRSNL_PARM_VAL").getString();
						String oldPerVal = recordSet.getOldRecord(i)
							.getField("PRSNL_PARM_VAL").getString();
						if ((oldPerVal == null || oldPerVal.length() == 0) && (perVal != null && perVal.length() != 0))
							recordSet.setState(i, 1);
						else if ((oldPerVal != null && oldPerVal.length() != 0) && (perVal == null || perVal.length() == 0))
							recordSet.setState(i, 3);
						else if ((oldPerVal == null || oldPerVal.length() == 0) && (perVal == null || perVal.length() == 0))
                            recordSet.setState(i, 0);
						break;
				}
			}

			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "SYS_PRSNL_PF";

			Map<String, Object> fvs = new HashMap<String, Object>();
			// PRSNL_ID comes from the caller's key, because rows loaded by list() have no PRSNL_ID
			// column.
			fvs.put("PRSNL_ID", primaryKeyValue);
			helper.foreignKeyValues = fvs;

			helper.map = map;
			helper.option = 2;
			helper.save(recordSet);
			samplerHolder.value = null;

			BigDecimal prsnlId = (BigDecimal)primaryKeyValue;
			SysPersonnelHome personnelHome = (SysPersonnelHome) WaiterFactory.getWaiter(SysPersonnelHome.class);
			String actor = personnelHome.getCode(prsnlId);
			SysDataExchangePlugInHome dataExchangePlugInHome = (SysDataExchangePlugInHome) WaiterFactory.getWaiter(SysDataExchangePlugInHome.class);
			SysDownloadControlHome downloadControlHome = (SysDownloadControlHome) WaiterFactory.getWaiter(SysDownloadControlHome.class);
			// The change is registered only after the save, against the personnel's exchange map,
			// with the personnel code passed as both actor arguments.
			downloadControlHome.register(dataExchangePlugInHome.getPersonnelMap(prsnlId), Global.GLOBAL_ID, "SYS_PERSONNEL_PROFILE", actor, actor, "O");
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
			// Marks the transaction for rollback on any failure, since the save may already have
			// run when the registration fails.
			TxUnit.setRollback();
			return false;
		}

		return true;
	}
}
