/*
 * Looks up units of the type given by unitType in SYS_UNIT, joined to the names of their line
 * manager, controlling unit and operator, leaving out units whose status is "D". get checks for or
 * loads one unit by ID or by code. Lookups by code may be narrowed to status "A" by a system
 * parameter that is read once and then cached. list loads many units through ProvideHelper from
 * the same base select. Both methods run on TxUnit.getConnection(), so they share the caller's
 * connection.
 */
package com.jalratro.workbench.document.waiter;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysUnitOfTypeHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class SysUnitOfTypeWaiter implements SysUnitOfTypeHome {
	/**
	 * Every join is a LEFT OUTER JOIN, so a unit with no line manager, controlling unit or
	 * operator still comes back, with nulls in its LM_, CTRL_UNIT_ and OPR_ columns. Both methods
	 * append their own WHERE clause, so this string must not contain one.
	 */
	private static final String UNIT_SELECT = "SELECT A.UNIT_ID, A.UNIT_CODE, A.UNIT_NAME, "
			+ "A.INPUT_CODE, A.LIC_TYPE, A.LIC_NUM, "
			+ "A.TEL_NUM, A.FAX_NUM, A.EMAIL_ADDR, "
			+ "A.POSTCODE, A.PROVINCE, A.CITY, A.DISTRICT, A.ADDRESS, "
			+ "A.WEBSITE, A.LM_ID, B.PRSNL_CODE AS LM_CODE, "
			+ "B.FULL_NAME AS LM_NAME, A.SHARED, "
			+ "A.CTRL_UNIT_ID, C.UNIT_CODE AS CTRL_UNIT_CODE, "
			+ "C.UNIT_NAME AS CTRL_UNIT_NAME, A.RECRUITABLE, "
			+ "A.SEQ_NUM, A.UNIT_STATUS, A.OPR_ID, "
			+ " D.PRSNL_CODE AS OPR_CODE, " + "D.FULL_NAME AS OPR_NAME, "
			+ "A.UPD_TIME, " + "A.REMARKS "
			+ "FROM (((SYS_UNIT A LEFT OUTER JOIN " + "SYS_PRSNL B " + "ON "
			+ "(A.LM_ID = B.PRSNL_ID)) LEFT OUTER JOIN "
			+ "SYS_UNIT C ON (A.CTRL_UNIT_ID = C.UNIT_ID)) "
			+ "LEFT OUTER JOIN "
			+ "SYS_PRSNL D ON (A.OPR_ID = D.PRSNL_ID))";

	/**
	 * Cached value of the SHIELD_INACTIVE_UNIT parameter, where null means not yet read. It is
	 * loaded on the first lookup by code and then shared by every instance for the life of the
	 * class, so a later change to the parameter is not seen.
	 */
	private static Boolean shieldInactive = null;

	/**
	 * Returns true when a matching unit exists. If result is non-null, its record set (created
	 * when empty) receives the rows. On a miss, message gets MSG_UNKNOWN_OBJECT naming the unit,
	 * so message must be non-null then. Any failure is rethrown as RemoteException.
	 */
	public boolean get(Object unit, String unitType, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			boolean shield = false;

			if (result != null) {
				if (result.value == null) {
					result.value = new TransientRecordSet();
				}
			}
			RecordSet records = result != null ? (RecordSet) result.value
					: null;
			// Only lookups by code can be narrowed; a BigDecimal ID always uses the <> "D" test,
			// whatever the parameter says.
			shield = !(unit instanceof BigDecimal);

			if (shield) {
				if (shieldInactive == null) {
					shieldInactive = BoolStr
							.getBoolean(((SysParameterHome) WaiterFactory
									.getWaiter(SysParameterHome.class))
									.getValue("SHIELD_INACTIVE_UNIT"));
				}
				shield = shieldInactive;
			}
			// The status operator here and the value set below are paired: shield true gives
			// UNIT_STATUS = 'A', and false gives UNIT_STATUS <> 'D'. For example, code "U01" with
			// the parameter true matches only if U01 has status "A". ID 12 matches under any
			// status but "D".
			String sql = UNIT_SELECT
					+ " WHERE "
					+ (unit instanceof BigDecimal ? "A.UNIT_ID = :UNIT_ID"
							: "A.UNIT_CODE = :UNIT_CODE") + " AND "
					+ (shield ? "A.UNIT_STATUS = :UNIT_STATUS"
							: "A.UNIT_STATUS <> :UNIT_STATUS")
					+ " AND EXISTS (SELECT 1 FROM SYS_UNIT_CLSF Y "
					+ "WHERE A.UNIT_ID = Y.UNIT_ID AND Y.UNIT_TYPE = :UNIT_TYPE)";
			NamedStatement statement = new NamedStatement(
					TxUnit.getConnection());

			statement.prepare(sql);

			if ((unit instanceof BigDecimal)) {
				statement.setBigDecimal("UNIT_ID", (BigDecimal) unit);
			} else {
				statement.setString("UNIT_CODE", (String) unit);
			}
			statement.setString("UNIT_STATUS", shield ? "A" : "D");
			statement.setString("UNIT_TYPE", unitType);

			ResultSet rs = statement.executeQuery();
			boolean found;
			// Without a record set only existence matters, so a single row is read and the result
			// set is closed.
			if (records != null) {
				RecordSetHelper.loadFromResultSet(rs, records);
				found = records.recordCount() > 0;
			} else {
				found = rs.next();
				rs.close();
			}

			statement.close();

			if (!found) {
				message.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_UNKNOWN_OBJECT"), new Object[] {
						DataModel.getDefault().getCaption("SYS_UNIT"), unit });
			}
			return found;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Loads every unit of unitType whose status is not "D" into the RecordSet already held by
	 * result, which must not be null here, unlike in get. unit and A.UNIT_CODE are passed to
	 * composeSql as the filter. Errors go into message and false is returned instead of throwing.
	 */
	@SuppressWarnings("unchecked")
	public boolean list(String unitType, Object unit, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			RecordSet records = (RecordSet) result.value;
			// Keys are the output names used in UNIT_SELECT, each mapped to the qualified column
			// that produces it, for composeSql.
			HashMap columns = new HashMap();
			columns.put("UNIT_ID", "A.UNIT_ID");
			columns.put("UNIT_CODE", "A.UNIT_CODE");
			columns.put("UNIT_NAME", "A.UNIT_NAME");
			columns.put("INPUT_CODE", "A.INPUT_CODE");
			columns.put("LIC_TYPE", "A.LIC_TYPE");
			columns.put("LIC_NUM", "A.LIC_NUM");
			columns.put("TEL_NUM", "A.TEL_NUM");
			columns.put("FAX_NUM", "A.FAX_NUM");
			columns.put("EMAIL_ADDR", "A.EMAIL_ADDR");
			columns.put("POSTCODE", "A.POSTCODE");
			columns.put("PROVINCE", "A.PROVINCE");
			columns.put("CITY", "A.CITY");
			columns.put("DISTRICT", "A.DISTRICT");
			columns.put("ADDRESS", "A.ADDRESS");
			columns.put("WEBSITE", "A.WEBSITE");
			columns.put("LM_ID", "A.LM_ID");
			columns.put("LM_CODE", "B.PRSNL_CODE");
			columns.put("LM_NAME", "B.FULL_NAME");
			columns.put("SHARED", "A.SHARED");
			columns.put("UNIT_STATUS", "A.UNIT_STATUS");
			columns.put("CTRL_UNIT_ID", "A.CTRL_UNIT_ID");
			columns.put("CTRL_UNIT_CODE", "C.UNIT_CODE");
			columns.put("CTRL_UNIT_NAME", "C.UNIT_NAME");
			columns.put("RECRUITABLE", "A.RECRUITABLE");
			columns.put("SEQ_NUM", "A.SEQ_NUM");
			columns.put("OPR_ID", "A.OPR_ID");
			columns.put("OPR_CODE", "D.PRSNL_CODE");
			columns.put("OPR_NAME", "D.FULL_NAME");
			columns.put("UPD_TIME", "A.UPD_TIME");
			columns.put("REMARKS", "A.REMARKS");

			NamedStatement statement = new NamedStatement(
					TxUnit.getConnection());
			ProvideHelper
					.composeSql(
							statement,
							UNIT_SELECT,
							"A.UNIT_STATUS <> :UNIT_STATUS AND EXISTS (SELECT 1 FROM SYS_UNIT_CLSF Y "
									+ "WHERE A.UNIT_ID = Y.UNIT_ID AND Y.UNIT_TYPE = :UNIT_TYPE)",
							"", "", "A.UNIT_CODE", unit, columns);
			// The fixed condition given to composeSql still contains :UNIT_STATUS and :UNIT_TYPE,
			// so both are bound here before the query runs.
			statement.setString("UNIT_STATUS", "D");
			statement.setString("UNIT_TYPE", unitType);

			RecordSetHelper.loadFromResultSet(statement.executeQuery(), records);

			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
		}
		return false;
	}
}
