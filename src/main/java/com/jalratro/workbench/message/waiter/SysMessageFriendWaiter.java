/*
 * Reads and saves the message friends of the user held in the session context, in SYS_MSG_FRND.
 * Every query is built on friendQuery, which joins each friend to SYS_PRSNL for code and name, and
 * every read or save is scoped to the session's USER_ID. getStructure returns only the column
 * layout, get looks up one friend, list returns a filtered list, and flush saves a delta. get
 * throws RemoteException on failure, while the other methods report through errorHolder and return
 * false.
 */
package com.jalratro.workbench.message.waiter;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.message.homeintf.SysMessageFriendHome;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class SysMessageFriendWaiter implements SysMessageFriendHome {

	/**
	 * Because this is an INNER JOIN, a friend whose FRND_ID has no SYS_PRSNL row is never
	 * returned.
	 */
	private final static String friendQuery =
		//1             2                    3              4
		"SELECT A.FRND_ID, B.PRSNL_CODE AS FRND_CODE, B.FULL_NAME AS FRND_NAME, A.GRP_NAME "
		+ "FROM SYS_MSG_FRND A INNER JOIN SYS_PRSNL B ON (A.FRND_ID = B.PRSNL_ID)";

	public boolean getStructure(VariantHolder<Object> value,
								VariantHolder<String> errorHolder) {
		try {
			// The holder itself must not be null; only an empty holder gets a new
			// TransientRecordSet.
			if (value.value == null) {
				value.value = new TransientRecordSet();
			}
			RecordSet rs = (RecordSet) value.value;

			Connection conn = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(conn);

			// The condition 1 = 2 is never true, so no rows come back and the record set receives
			// only the columns FRND_ID, FRND_CODE, FRND_NAME and GRP_NAME.
			stmt.prepare(friendQuery + " WHERE 1 = 2");

			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
			stmt.close();

			return true;
		}
		catch (Exception ex) {
			ExceptionFormat.format(ex, errorHolder);
			return false;
		}
	}

	public boolean get(Object o, VariantHolder<Object> value,
					   VariantHolder<String> errorHolder) throws RemoteException {
		try {
			BigDecimal userId = (BigDecimal) WaiterFactory.getSession().
				getContext().getTopic("USER_ID");
			BigDecimal id = (BigDecimal) o;

			boolean returnValue = false;
			// A null holder turns get into a plain existence check; no record set is created and
			// no rows are loaded.
			if (value != null && value.value == null) {
				value.value = new TransientRecordSet();
			}
			RecordSet rs = value != null ? (RecordSet) value.value : null;

			Connection conn = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(conn);

			String sql = friendQuery + " WHERE " +
				"A.USER_ID = :USER_ID AND A.FRND_ID = :FRND_ID";
			stmt.prepare(sql);
			stmt.setBigDecimal("USER_ID", userId);
			stmt.setBigDecimal("FRND_ID", id);
			ResultSet set = stmt.executeQuery();

			// With a record set, the friend is found when at least one row is loaded. Without one,
			// set.next() answers the same question, and the result set is closed here because
			// nothing else reads it.
			if (rs != null) {
				RecordSetHelper.loadFromResultSet(set, rs);
				returnValue = (rs.recordCount() > 0);
			}
			else {
				returnValue = set.next();
				set.close();
			}
			stmt.close();

			// A missing friend is not an error. It returns false with errorHolder set from the
			// MSG_UNKNOWN_OBJECT sentence, the SYS_MSG_FRND caption and the requested id.
			if (!returnValue) {
				errorHolder.value = MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
					DataModel.getDefault().getCaption("SYS_MSG_FRND"), id);
			}
			return returnValue;
		}
		catch (Exception ex) {
			// Unlike the other methods, get leaves errorHolder alone on failure and throws a
			// RemoteException carrying the formatted text.
			throw new RemoteException(ExceptionFormat.format(ex));
		}
	}

	public boolean list(Object o, VariantHolder<Object> value,
						VariantHolder<String> errorHolder) {
		try {
			BigDecimal userId = (BigDecimal) WaiterFactory.getSession().
				getContext().getTopic("USER_ID");

			// Unlike get, list creates no default, so value.value must already hold a RecordSet.
			RecordSet rs = (RecordSet) value.value;

			Connection conn = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(conn);

			// Only the code and name fields are mapped to their SYS_PRSNL columns. Rows are
			// ordered by group name, then by personnel code.
			HashMap fieldMap = new HashMap();
			fieldMap.put("FRND_CODE", "B.PRSNL_CODE");
			fieldMap.put("FRND_NAME", "B.FULL_NAME");

			ProvideHelper.composeSql(stmt, friendQuery,
									 "A.USER_ID = :USER_ID",
									 "",
									 "",
									 "A.GRP_NAME, B.PRSNL_CODE",
									 o,
									 fieldMap);

			stmt.setBigDecimal("USER_ID", userId);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
			stmt.close();

			return true;
		}
		catch (Exception ex) {
			ExceptionFormat.format(ex, errorHolder);
			return false;
		}
	}

	public boolean flush(Object o, VariantHolder<Object> value,
						 VariantHolder<String> errorHolder) {

		try {
			BigDecimal userId = (BigDecimal) WaiterFactory.getSession().
				getContext().getTopic("USER_ID");

			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			rh.table = "SYS_MSG_FRND";
			rh.option = 1;
			HashMap fkv = new HashMap();
			// The session's USER_ID is given as the foreign key value, so saved rows belong to the
			// current user.
			fkv.put("USER_ID", userId);
			rh.foreignKeyValues = fkv;

			rh.save( (DeltaRecordSet) o);

			if (value != null) {
				value.value = null;
			}

			return true;
		}
		catch (Exception ex) {
			ExceptionFormat.format(ex, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}
}
