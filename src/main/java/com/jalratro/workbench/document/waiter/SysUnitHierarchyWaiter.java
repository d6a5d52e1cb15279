/*
 * Implements the unit-hierarchy service: it reads and lists hierarchy headers with the unit types
 * each allows, saves and deletes them, and keeps the detail table that places units in a
 * hierarchy. Each detail row stores a HIERARCHY path of ancestor unit ids joined by '|'. A root
 * row has path "|" and no owner; a unit under parent 10 at the root gets "|10|", and its child
 * under 20 gets "|10|20|". Subtree reads and deletes match on that path with LIKE. Writes first
 * check a permission code through SysUserPaHome, then write through ResolveHelper or direct
 * statements on the TxUnit connection, then register a download entry for the hierarchy. Most
 * methods return false and put the error text in the message holder, while get, isSubordinate and
 * getRelations throw RemoteException instead.
 */
package com.jalratro.workbench.document.waiter;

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
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;
import com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class SysUnitHierarchyWaiter implements SysUnitHierarchyHome {
	/**
	 * Selects hierarchy headers. The left join on the detail row with a null OWNER_ID adds the
	 * hierarchy's root unit as ROOT_UNIT_ID, or null when no root has been placed yet. There is no
	 * WHERE clause here because callers append their own.
	 */
	private final static String hierarchyQuery = "SELECT A.UNIT_HIER_ID, A.UNIT_HIER_NAME, A.DESCRIPTION, A.VISIBLE, B.UNIT_ID AS ROOT_UNIT_ID FROM SYS_UNIT_HIER A LEFT OUTER JOIN SYS_UNIT_HIER_DTL B ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID AND B.OWNER_ID IS NULL)";
	/**
	 * Selects the unit types a hierarchy allows. The trailing space lets callers append a WHERE
	 * clause directly.
	 */
	private final static String typeQuery = "SELECT UNIT_TYPE FROM SYS_UNIT_HIER_TYPE ";

	/**
	 * Fills the two record sets with column structure only. "WHERE 1 = 2" matches no row, so
	 * loadFromResultSet sees the result columns but loads no data. A null element in the array
	 * skips its query.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean getStructure(VariantHolder<Object> recordSets, VariantHolder<String> message) {
		try {
			// A null holder value is replaced by two empty transient sets so the caller gets both
			// structures back.
			if (null == recordSets.value)
				recordSets.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet() };

			// Index 0 holds the hierarchy header set and index 1 the type set. get, add and modify
			// use the same order.
			RecordSet hierarchy = ((RecordSet[]) recordSets.value)[0];
			RecordSet type = ((RecordSet[]) recordSets.value)[1];
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			if (null != hierarchy) {
				stmt.prepare(hierarchyQuery + "WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), hierarchy);
			}

			if (null != type) {
				stmt.prepare(typeQuery + "WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), type);
			}

			stmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			return false;
		}
	}

	/**
	 * Loads one hierarchy header and its allowed types by id. When recordSets is null, it only
	 * checks that the header exists with rs.next(). The return value depends only on the header
	 * query, so a hierarchy with no type rows still counts as found. Errors are rethrown as
	 * RemoteException rather than written to message.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean get(Object unitHierarchy, VariantHolder<Object> recordSets, VariantHolder<String> message)
			throws RemoteException {
		try {
			if (null != recordSets && null == recordSets.value)
				recordSets.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet() };

			RecordSet hierarchy = null != recordSets ? ((RecordSet[]) recordSets.value)[0] : null;
			RecordSet type = null != recordSets ? ((RecordSet[]) recordSets.value)[1] : null;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			stmt.prepare(hierarchyQuery + " WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID ");
			stmt.setString("UNIT_HIER_ID", (String) unitHierarchy);

			boolean ok = false;
			ResultSet rs = stmt.executeQuery();

			if (null != hierarchy) {
				RecordSetHelper.loadFromResultSet(rs, hierarchy);
				// Zero header rows means the id is unknown, and the message below is then filled.
				ok = hierarchy.recordCount() > 0;
			} else
				ok = rs.next();

			if (null != type) {
				// The same statement is prepared again for the type query after the header result
				// has been read.
				stmt.prepare(typeQuery + " WHERE UNIT_HIER_ID = :UNIT_HIER_ID ");
				stmt.setString("UNIT_HIER_ID", (String) unitHierarchy);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), type);
			}

			stmt.close();

			// The text comes from the data model's MSG_UNKNOWN_OBJECT sentence, filled with the
			// hierarchy caption and the requested id.
			if (!ok)
				message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
						DataModel.getDefault().getCaption("SYS_UNIT_HIER"), unitHierarchy);

			return ok;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Lists hierarchy headers that match a caller-supplied filter. ProvideHelper composes the
	 * WHERE clause and orders by A.UNIT_HIER_ID. records.value must already hold a RecordSet; none
	 * is created here.
	 */
	@Override
	public boolean list(Object filter, VariantHolder<Object> records, VariantHolder<String> message) {
		try {
			RecordSet recordSet = (RecordSet) records.value;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			HashMap<String, String> map = new HashMap<String, String>();

			// The keys are the column names callers filter on, and the values are the qualified
			// SQL columns. ROOT_UNIT_ID maps to B.UNIT_ID because it is only an alias in
			// hierarchyQuery.
			map.put("UNIT_HIER_ID", "A.UNIT_HIER_ID");
			map.put("UNIT_HIER_NAME", "A.UNIT_HIER_NAME");
			map.put("DESCRIPTION", "A.DESCRIPTION");
			map.put("VISIBLE", "A.VISIBLE");
			map.put("ROOT_UNIT_ID", "B.UNIT_ID");

			// The loader's last argument is -1 when the SYSTEM.MULTI-HIERARCHY attribute is
			// enabled and 1 otherwise. listJoined and listJoinedEx use the same switch.
			ProvideHelper.composeSql(stmt, hierarchyQuery, "", "", "", "A.UNIT_HIER_ID", filter, map);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet, null, null,
					AttributeJudger.isEnabled("SYSTEM.MULTI-HIERARCHY") ? -1 : 1);
			stmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			return false;
		}
	}

	/**
	 * Creates a hierarchy. recordSets1 is the new hierarchy id, and recordSets2 is an array of two
	 * DeltaRecordSets: the header at index 0 and the types at index 1. The ADD permission is
	 * checked before anything is written.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean add(Object recordSets1, Object recordSets2, VariantHolder<Object> record, VariantHolder<Object> key,
			VariantHolder<String> message) {
		try {
			if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null,
					"SYS_UNIT_HIERARCHY_ADD", Global.UNKNOWN_ID, message))
				throw new Exception(message.value);

			// The new id is handed back through record and also becomes the foreign key for both
			// saves.
			record.value = recordSets1;

			ResolveHelper rh = new ResolveHelper();

			rh.db = TxUnit.getConnection();
			rh.table = "SYS_UNIT_HIER";
			// The first save targets the header table with the type table as its child.
			rh.childTables = new String[] { "SYS_UNIT_HIER_TYPE" };
			rh.option = 1;

			DeltaRecordSet hierarchy = ((DeltaRecordSet[]) recordSets2)[0];
			DeltaRecordSet type = ((DeltaRecordSet[]) recordSets2)[1];
			HashMap<String, Object> keyMap = new HashMap<String, Object>();

			// foreignKeyValues stays set for the second save, so the type rows are written under
			// the same UNIT_HIER_ID.
			keyMap.put("UNIT_HIER_ID", record.value);
			rh.foreignKeyValues = keyMap;
			rh.save(hierarchy);
			// The same helper is reused for the type rows. The table is switched and childTables
			// cleared only after the header has been saved.
			rh.table = "SYS_UNIT_HIER_TYPE";
			rh.childTables = null;
			rh.save(type);

			/* 单元层次下载 */
			String uh = (String) record.value;

			((SysDownloadControlHome) WaiterFactory.getWaiter(SysDownloadControlHome.class)).register(
					((SysDataExchangePlugInHome) WaiterFactory.getWaiter(SysDataExchangePlugInHome.class))
							.getUnitHierarchyMap(uh),
					Global.GLOBAL_ID, "SYS_UNIT_HIERARCHY", uh, uh, "O");

			return true;
		} catch (Exception e) {
			// The transaction is marked for rollback before the error is formatted into message,
			// so the caller sees failure together with the rollback request.
			TxUnit.setRollback();
			ExceptionFormat.format(e, message);

			return false;
		}
	}

	/**
	 * Updates a hierarchy. oldKey is the stored id, and record.value is the new id, which defaults
	 * to oldKey. recordSets has the same two-element layout as in add. Type changes can also
	 * remove detail rows that no longer qualify.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean modify(Object oldKey, Object recordSets, VariantHolder<Object> record, VariantHolder<Object> key,
			VariantHolder<String> message) {
		// A null new key means the id stays the same, so the equality check below skips changeKey.
		if (null == record.value)
			record.value = oldKey;

		try {
			if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null,
					"SYS_UNIT_HIERARCHY_MODIFY", Global.UNKNOWN_ID, message))
				throw new Exception(message.value);

			ResolveHelper rh = new ResolveHelper();

			rh.db = TxUnit.getConnection();
			rh.table = "SYS_UNIT_HIER";
			rh.childTables = new String[] { "SYS_UNIT_HIER_TYPE" };
			rh.option = 1;

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// The key change runs before the saves, and both saves use record.value as the foreign
			// key.
			if (!oldKey.equals(record.value))
				rh.changeKey(oldKey, record.value);

			DeltaRecordSet hierarchy = ((DeltaRecordSet[]) recordSets)[0];
			DeltaRecordSet type = ((DeltaRecordSet[]) recordSets)[1];

			// Only the first header row is compared. When its UNIT_HIER_ID changed, the detail
			// rows are moved to the new id with a direct UPDATE, because the detail table is not
			// among the helper's child tables.
			if (!hierarchy.getNewRecord(0).getField("UNIT_HIER_ID").getString()
					.equals(hierarchy.getOldRecord(0).getField("UNIT_HIER_ID").getString())) {
				stmt.prepare("UPDATE SYS_UNIT_HIER_DTL SET UNIT_HIER_ID = :NEW_UNIT_HIER_ID WHERE UNIT_HIER_ID = :OLD_UNIT_HIER_ID ");
				stmt.setString("NEW_UNIT_HIER_ID", hierarchy.getNewRecord(0).getField("UNIT_HIER_ID").getString());
				stmt.setString("OLD_UNIT_HIER_ID", hierarchy.getOldRecord(0).getField("UNIT_HIER_ID").getString());
				stmt.executeUpdate();
			}

			HashMap<String, Object> keyMap = new HashMap<String, Object>();

			keyMap.put("UNIT_HIER_ID", record.value);
			rh.foreignKeyValues = keyMap;
			rh.save(hierarchy);
			rh.table = "SYS_UNIT_HIER_TYPE";
			rh.childTables = null;

			// purge becomes true when any type row has state 2 and a UNIT_TYPE that differs
			// between its new and old record. For example, a row changed from type X to type Y
			// sets purge.
			boolean purge = false;

			if (type.recordCount() > 0)
				for (int i = 0; i < type.recordCount(); i++)
					if (type.getState(i) == 2 && !type.getNewRecord(i).getField("UNIT_TYPE")
							.getString().equals(type.getOldRecord(i).getField("UNIT_TYPE").getString()))
						purge = true;

			rh.save(type);

			// The purge deletes non-root detail rows whose owner and unit no longer have a
			// classification matching any type the hierarchy allows. Root rows, which have a null
			// OWNER_ID, are never deleted here.
			if (purge) {
				// This runs after rh.save(type), so NOT EXISTS checks against the type
				// rows as now stored.
				stmt.prepare("DELETE FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID "
						+ "AND OWNER_ID IS NOT NULL AND NOT EXISTS ( SELECT 1 FROM SYS_UNIT_CLSF B "
						+ "INNER JOIN SYS_UNIT_HIER_TYPE C ON (B.UNIT_TYPE = C.UNIT_TYPE) WHERE SYS_UNIT_HIER_DTL.UNIT_HIER_ID = C.UNIT_HIER_ID "
						+ "AND SYS_UNIT_HIER_DTL.OWNER_ID = B.OWNER_ID AND SYS_UNIT_HIER_DTL.UNIT_ID = B.UNIT_ID)");
				stmt.setString("UNIT_HIER_ID", (String) record.value);
				stmt.executeUpdate();
			}

			// The statement is closed only here because it serves both the rename UPDATE and the
			// purge DELETE.
			stmt.close();

			/* 单元层次下载 */
			String uh = (String) record.value;

			((SysDownloadControlHome) WaiterFactory.getWaiter(SysDownloadControlHome.class)).register(
					((SysDataExchangePlugInHome) WaiterFactory.getWaiter(SysDataExchangePlugInHome.class))
							.getUnitHierarchyMap(uh),
					Global.GLOBAL_ID, "SYS_UNIT_HIERARCHY", uh, uh, "O");

			return true;
		} catch (Exception e) {
			TxUnit.setRollback();
			ExceptionFormat.format(e, message);

			return false;
		}
	}

	/**
	 * Deletes a hierarchy header and its type rows by key after the DELETE permission check. It
	 * then registers the download with action "D", where the other writes use "O", and records an
	 * audit entry.
	 */
	@Override
	public boolean remove(Object key, VariantHolder<String> message) {
		try {
			if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null,
					"SYS_UNIT_HIERARCHY_DELETE", Global.UNKNOWN_ID, message))
				throw new Exception(message.value);

			ResolveHelper rh = new ResolveHelper();

			rh.db = TxUnit.getConnection();
			rh.table = "SYS_UNIT_HIER";
			rh.childTables = new String[] { "SYS_UNIT_HIER_TYPE" };
			rh.removeByKey(key);

			/* 单元层次下载 */
			String uh = (String) key;

			((SysDownloadControlHome) WaiterFactory.getWaiter(SysDownloadControlHome.class)).register(
					((SysDataExchangePlugInHome) WaiterFactory.getWaiter(SysDataExchangePlugInHome.class))
							.getUnitHierarchyMap(uh),
					Global.GLOBAL_ID, "SYS_UNIT_HIERARCHY", uh, uh, "D");

			// The audit receives a one-element array holding the deleted key.
			Object[] recordSets = { key };

			((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(null,
					"SYS_UNIT_HIERARCHY_DELETE", recordSets);

			return true;
		} catch (Exception e) {
			TxUnit.setRollback();
			ExceptionFormat.format(e, message);

			return false;
		}
	}

	/**
	 * Returns the root detail row of the hierarchy, the one with a null OWNER_ID, joined with the
	 * hierarchy name and the unit's code and name. If none is found it returns false, with
	 * MSG_UNKNOWN_ROOT_OF_UNIT_HIERARCHY from the package bundle formatted with the id.
	 */
	@Override
	public boolean getRoot(String filter, VariantHolder<Object> records, VariantHolder<String> message) {
		try {
			RecordSet recordSet = (RecordSet) records.value;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			stmt.prepare("SELECT A.UNIT_HIER_ID, A.HIERARCHY, B.UNIT_HIER_NAME, A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME "
							+ "FROM (SYS_UNIT_HIER_DTL A INNER JOIN SYS_UNIT_HIER B ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID)) "
							+ "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID) "
							+ "WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND A.OWNER_ID IS NULL ");
			stmt.setString("UNIT_HIER_ID", filter);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);
			stmt.close();

			boolean found = recordSet.recordCount() > 0;
			if (!found)
				message.value = MessageFormat.format(bundle.getString("MSG_UNKNOWN_ROOT_OF_UNIT_HIERARCHY"), filter);

			return found;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			return false;
		}
	}

	/**
	 * Loads detail rows of a hierarchy with unit, owner and classification columns. When stickUnit
	 * equals Global.UNKNOWN_ID, the whole hierarchy is read. Otherwise only that unit and its
	 * descendants are read. stickUnit must not be null, since compareTo is called on it.
	 */
	@Override
	public boolean getBranch(String stickUnitHier, BigDecimal stickUnit, String[] unitTypes,
			VariantHolder<Object> records, VariantHolder<String> message) {
		try {
			RecordSet recordSet = (RecordSet) records.value;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			String stickUPath = null;

			if (stickUnit.compareTo(Global.UNKNOWN_ID) != 0) {
				stmt.prepare(
						"SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
				stmt.setString("UNIT_HIER_ID", stickUnitHier);
				stmt.setBigDecimal("UNIT_ID", stickUnit);

				ResultSet rs = stmt.executeQuery();

				// The descendant pattern is the unit's own path plus its id and '|'. For unit 20
				// with path "|10|", the pattern "|10|20|%" matches "|10|20|" and "|10|20|30|". If
				// the unit is not in the hierarchy, "*" has no wildcard and matches only a path
				// equal to "*".
				if (rs.next())
					stickUPath = rs.getString("HIERARCHY") + stickUnit.toString() + "|%";
				else
					stickUPath = "*";
			}

			// The left joins keep root rows, whose OWNER_ID is null. UNIT_NUM falls back to the
			// unit code when there is no owner-specific number.
			String filterString = "SELECT A.UNIT_HIER_ID, A.UNIT_ID, A.OWNER_ID, F.UNIT_CODE AS OWNER_CODE, "
					+ "F.UNIT_NAME AS OWNER_NAME, A.HIERARCHY, B.UNIT_NAME, B.UNIT_CODE, $IIF$(C.UNIT_NUM IS NULL, B.UNIT_CODE, C.UNIT_NUM) AS UNIT_NUM, "
					+ "B.INPUT_CODE, B.LIC_TYPE, B.LIC_NUM, B.TEL_NUM, B.FAX_NUM, B.EMAIL_ADDR, B.POSTCODE, B.ADDRESS, "
					+ "B.WEBSITE, B.LM_ID, B.SHARED, B.CTRL_UNIT_ID, B.RECRUITABLE, B.SEQ_NUM, B.UNIT_STATUS, B.OPR_ID, "
					+ "B.UPD_TIME, B.REMARKS, D.UNIT_TYPE FROM (((SYS_UNIT_HIER_DTL A INNER JOIN SYS_UNIT B "
					+ "ON (A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.OWNER_ID = C.OWNER_ID "
					+ "AND A.UNIT_ID = C.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_CLSF D ON (A.OWNER_ID = D.OWNER_ID "
					+ "AND A.UNIT_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT F ON (A.OWNER_ID = F.UNIT_ID) "
					+ "WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND (";

			// The parentheses opened here are closed by the ORDER BY suffix, so the type filter
			// below applies only inside the OR group. The root row, or the branch unit itself, is
			// kept whatever its type.
			if (stickUnit.compareTo(Global.UNKNOWN_ID) == 0)
				filterString += "A.OWNER_ID IS NULL OR (1 = 1";
			else
				filterString += "A.UNIT_ID = :BRANCH_ID OR (A.HIERARCHY LIKE :HIERARCHY";

			// Unit types are put into the SQL as quoted literals, not bound. For example, ["A",
			// "O'B"] becomes " AND D.UNIT_TYPE IN ('A','O''B')". A null or empty array adds no
			// type filter.
			if (null != unitTypes && 0 != unitTypes.length) {
				StringBuffer sb3 = new StringBuffer(" AND D.UNIT_TYPE IN (");

				for (int i = 0; i < unitTypes.length; i++) {
					if (i > 0)
						sb3.append(',');

					// quotes are doubled so the value stays a literal
					sb3.append("'" + String.valueOf(unitTypes[i]).replace("'", "''") + "'");
				}

				filterString += sb3.toString() + ")";
			}

			// An ancestor's path is a prefix of each descendant's path, so sorting by HIERARCHY
			// lists parents before their children.
			filterString += ")) ORDER BY A.HIERARCHY, B.UNIT_CODE";

			stmt.prepare(filterString);
			stmt.setString("UNIT_HIER_ID", stickUnitHier);

			// These parameters are bound only in the case where their placeholders were added to
			// the SQL.
			if (stickUnit.compareTo(Global.UNKNOWN_ID) != 0) {
				stmt.setBigDecimal("BRANCH_ID", stickUnit);
				stmt.setString("HIERARCHY", stickUPath);
			}

			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);
			stmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			return false;
		}
	}

	/**
	 * Like getBranch, but narrows the result to one unit. A BigDecimal filter matches the unit id,
	 * and any other filter is cast to String and matched against the owner-specific unit number.
	 * When records is null, only existence is checked.
	 */
	@Override
	public boolean getNode(String stickUnitHier, BigDecimal stickUnit, Object filter, String[] unitTypes,
			VariantHolder<Object> records, VariantHolder<String> message) {
		try {
			if (records != null && records.value == null)
				records.value = new TransientRecordSet();

			RecordSet recordSet = records != null ? (RecordSet) records.value : null;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			String stickUPath = null;

			if (stickUnit.compareTo(Global.UNKNOWN_ID) != 0) {
				stmt.prepare(
						"SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
				stmt.setString("UNIT_HIER_ID", stickUnitHier);
				stmt.setBigDecimal("UNIT_ID", stickUnit);

				ResultSet rs = stmt.executeQuery();

				if (rs.next())
					stickUPath = rs.getString("HIERARCHY") + stickUnit.toString() + "|%";
				else
					stickUPath = "*";
			}

			String filterString = "SELECT A.UNIT_HIER_ID, A.UNIT_ID, A.OWNER_ID, F.UNIT_CODE AS OWNER_CODE, "
					+ "F.UNIT_NAME AS OWNER_NAME, A.HIERARCHY, B.UNIT_NAME, B.UNIT_CODE, $IIF$(C.UNIT_NUM IS NULL, B.UNIT_CODE, C.UNIT_NUM) AS UNIT_NUM, "
					+ "B.INPUT_CODE, B.LIC_TYPE, B.LIC_NUM, B.TEL_NUM, B.FAX_NUM, B.EMAIL_ADDR, B.POSTCODE, B.ADDRESS, "
					+ "B.WEBSITE, B.LM_ID, B.SHARED, B.CTRL_UNIT_ID, B.RECRUITABLE, B.SEQ_NUM, B.UNIT_STATUS, B.OPR_ID, "
					+ "B.UPD_TIME, B.REMARKS, D.UNIT_TYPE FROM (((SYS_UNIT_HIER_DTL A INNER JOIN SYS_UNIT B "
					+ "ON (A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER C ON "
					+ "(A.OWNER_ID = C.OWNER_ID AND A.UNIT_ID = C.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_CLSF D "
					+ "ON (A.OWNER_ID = D.OWNER_ID AND A.UNIT_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT F "
					+ "ON (A.OWNER_ID = F.UNIT_ID) WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID ";

			// The branch group is opened only for a known stickUnit and closed below. With
			// UNKNOWN_ID, the type filter that follows is applied at top level and restricts every
			// row.
			if (stickUPath != null)
				filterString += " AND (A.UNIT_ID = :BRANCH_ID OR (A.HIERARCHY LIKE :HIERARCHY";

			if (null != unitTypes && 0 != unitTypes.length) {
				StringBuffer sb3 = new StringBuffer(" AND D.UNIT_TYPE IN (");
				for (int i = 0; i < unitTypes.length; i++) {
					if (i > 0)
						sb3.append(',');
					// quotes are doubled so the value stays a literal
					sb3.append("'" + String.valueOf(unitTypes[i]).replace("'", "''") + "'");
				}
				filterString += sb3.toString() + ")";
			}

			if (stickUPath != null)
				filterString += "))";

			// The UNIT_NUM branch compares C.UNIT_NUM, so rows without an owner number never match
			// it, even though the select falls back to the unit code.
			if (filter instanceof BigDecimal) {
				filterString += " AND B.UNIT_ID = :UNIT_ID";
			} else {
				filterString += " AND C.UNIT_NUM = :UNIT_NUM";
			}

			stmt.prepare(filterString);
			stmt.setString("UNIT_HIER_ID", stickUnitHier);

			if (stickUPath != null) {
				stmt.setBigDecimal("BRANCH_ID", stickUnit);
				stmt.setString("HIERARCHY", stickUPath);
			}

			if (filter instanceof BigDecimal) {
				stmt.setBigDecimal("UNIT_ID", (BigDecimal) filter);
			} else {
				stmt.setString("UNIT_NUM", (String) filter);
			}

			ResultSet resultSet = stmt.executeQuery();

			boolean ok = false;

			if (recordSet != null) {
				RecordSetHelper.loadFromResultSet(resultSet, recordSet);
				ok = recordSet.recordCount() > 0;
			} else {
				// Without a target set, the first row decides the result and the result set is
				// closed here.
				ok = resultSet.next();
				resultSet.close();
			}

			stmt.close();

			// The message names the SYS_UNIT caption and the filter value that was not found.
			if (!ok)
				message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
						DataModel.getDefault().getCaption("SYS_UNIT"), filter);

			return ok;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			return false;
		}
	}

	/**
	 * Lists the visible hierarchies (VISIBLE = 'T') that contain the unit. Each row gives the
	 * unit's owner in that hierarchy and the hierarchy's root unit. There is one row per detail
	 * row of the unit.
	 */
	@Override
	public boolean listJoined(BigDecimal unit, VariantHolder<Object> records, VariantHolder<String> message) {
		try {
			RecordSet recordSet = (RecordSet) records.value;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			stmt.prepare("SELECT A.UNIT_HIER_ID, B.UNIT_HIER_NAME, A.OWNER_ID, C.UNIT_CODE AS OWNER_CODE, "
							+ "C.UNIT_NAME AS OWNER_NAME, D.UNIT_ID AS ROOT_UNIT_ID FROM ((SYS_UNIT_HIER_DTL A "
							+ "INNER JOIN SYS_UNIT_HIER B ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID)) LEFT OUTER JOIN SYS_UNIT C "
							+ "ON (A.OWNER_ID = C.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_HIER_DTL D ON (A.UNIT_HIER_ID = D.UNIT_HIER_ID "
							+ "AND D.OWNER_ID IS NULL) WHERE A.UNIT_ID = :UNIT_ID AND B.VISIBLE = :VISIBLE ORDER BY A.UNIT_HIER_ID");
			stmt.setBigDecimal("UNIT_ID", unit);
			stmt.setString("VISIBLE", "T");
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet, null, null,
					AttributeJudger.isEnabled("SYSTEM.MULTI-HIERARCHY") ? -1 : 1);
			stmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			return false;
		}
	}

	/**
	 * Lists visible hierarchies the unit could still join, as the UNION of two queries. The first
	 * query finds hierarchies where an owner of the unit is placed, the unit's classification
	 * under that owner is an allowed type, and the unit itself is not yet placed. The second query
	 * finds hierarchies that have no detail rows at all. UNION also removes duplicate rows.
	 */
	@Override
	public boolean listUnjoined(BigDecimal unit, VariantHolder<Object> records, VariantHolder<String> message) {
		try {
			RecordSet recordSet = (RecordSet) records.value;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			stmt.prepare("SELECT A.* FROM (SELECT B.UNIT_HIER_ID, D.UNIT_HIER_NAME, A.OWNER_ID, C.UNIT_CODE AS OWNER_CODE, "
							+ "C.UNIT_NAME AS OWNER_NAME, D.VISIBLE FROM (((SYS_UNIT_OWNER A INNER JOIN SYS_UNIT_HIER_DTL B "
							+ "ON (A.OWNER_ID = B.UNIT_ID)) INNER JOIN SYS_UNIT C ON (A.OWNER_ID = C.UNIT_ID)) INNER JOIN SYS_UNIT_HIER D "
							+ "ON (B.UNIT_HIER_ID = D.UNIT_HIER_ID)) WHERE A.UNIT_ID = :UNIT_ID AND "
							+ " EXISTS ( SELECT 1 FROM SYS_UNIT_CLSF BA INNER JOIN SYS_UNIT_HIER_TYPE BB ON (BA.UNIT_TYPE = BB.UNIT_TYPE) "
							+ "WHERE A.OWNER_ID = BA.OWNER_ID AND A.UNIT_ID = BA.UNIT_ID AND B.UNIT_HIER_ID = BB.UNIT_HIER_ID) AND NOT "
							+ "EXISTS (SELECT 1 FROM SYS_UNIT_HIER_DTL CA WHERE B.UNIT_HIER_ID = CA.UNIT_HIER_ID AND A.UNIT_ID = CA.UNIT_ID) "
							+ "UNION SELECT A.UNIT_HIER_ID, A.UNIT_HIER_NAME, B.UNIT_ID AS OWNER_ID, B.UNIT_CODE AS OWNER_CODE, B.UNIT_NAME "
							+ "AS OWNER_NAME, A.VISIBLE FROM SYS_UNIT_HIER A LEFT OUTER JOIN SYS_UNIT B ON (A.UNIT_HIER_ID = B.UNIT_NAME "
							+ "AND B.UNIT_ID IS NULL)WHERE NOT EXISTS (SELECT 1 FROM SYS_UNIT_HIER_DTL C WHERE A.UNIT_HIER_ID = C.UNIT_HIER_ID) "
							+ ") A WHERE A.VISIBLE = :VISIBLE ORDER BY A.UNIT_HIER_ID");
			stmt.setBigDecimal("UNIT_ID", unit);
			stmt.setString("VISIBLE", "T");
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);
			stmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			return false;
		}
	}

	/**
	 * Same as listJoined, but hidden hierarchies are included and VISIBLE is returned as a column.
	 */
	@Override
	public boolean listJoinedEx(BigDecimal unit, VariantHolder<Object> records, VariantHolder<String> message) {
		try {
			RecordSet recordSet = (RecordSet) records.value;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			stmt.prepare("SELECT A.UNIT_HIER_ID, B.UNIT_HIER_NAME, B.VISIBLE, A.OWNER_ID, C.UNIT_CODE AS OWNER_CODE, "
							+ "C.UNIT_NAME AS OWNER_NAME, D.UNIT_ID AS ROOT_UNIT_ID FROM ((SYS_UNIT_HIER_DTL A "
							+ "INNER JOIN SYS_UNIT_HIER B ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID)) LEFT OUTER JOIN SYS_UNIT C "
							+ "ON (A.OWNER_ID = C.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_HIER_DTL D ON (A.UNIT_HIER_ID = D.UNIT_HIER_ID "
							+ "AND D.OWNER_ID IS NULL) WHERE A.UNIT_ID = :UNIT_ID ORDER BY A.UNIT_HIER_ID");
			stmt.setBigDecimal("UNIT_ID", unit);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet, null, null,
					AttributeJudger.isEnabled("SYSTEM.MULTI-HIERARCHY") ? -1 : 1);
			stmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			return false;
		}
	}

	/**
	 * Same as listUnjoined without the visibility filter. VISIBLE comes third in the column list
	 * here.
	 */
	@Override
	public boolean listUnjoinedEx(BigDecimal unit, VariantHolder<Object> records, VariantHolder<String> message) {
		try {
			RecordSet recordSet = (RecordSet) records.value;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			stmt.prepare(
					"SELECT A.* FROM (SELECT B.UNIT_HIER_ID, D.UNIT_HIER_NAME, D.VISIBLE, A.OWNER_ID, C.UNIT_CODE AS OWNER_CODE, "
							+ "C.UNIT_NAME AS OWNER_NAME FROM (((SYS_UNIT_OWNER A INNER JOIN SYS_UNIT_HIER_DTL B "
							+ "ON (A.OWNER_ID = B.UNIT_ID)) INNER JOIN SYS_UNIT C ON (A.OWNER_ID = C.UNIT_ID)) INNER JOIN SYS_UNIT_HIER D "
							+ "ON (B.UNIT_HIER_ID = D.UNIT_HIER_ID)) WHERE A.UNIT_ID = :UNIT_ID AND "
							+ " EXISTS ( SELECT 1 FROM SYS_UNIT_CLSF BA INNER JOIN SYS_UNIT_HIER_TYPE BB ON (BA.UNIT_TYPE = BB.UNIT_TYPE) "
							+ "WHERE A.OWNER_ID = BA.OWNER_ID AND A.UNIT_ID = BA.UNIT_ID AND B.UNIT_HIER_ID = BB.UNIT_HIER_ID) AND NOT "
							+ "EXISTS (SELECT 1 FROM SYS_UNIT_HIER_DTL CA WHERE B.UNIT_HIER_ID = CA.UNIT_HIER_ID AND A.UNIT_ID = CA.UNIT_ID) "
							+ "UNION SELECT A.UNIT_HIER_ID, A.UNIT_HIER_NAME, A.VISIBLE, B.UNIT_ID AS OWNER_ID, B.UNIT_CODE AS OWNER_CODE, B.UNIT_NAME "
							+ "AS OWNER_NAME FROM SYS_UNIT_HIER A LEFT OUTER JOIN SYS_UNIT B ON (A.UNIT_HIER_ID = B.UNIT_NAME "
							+ "AND B.UNIT_ID IS NULL)WHERE NOT EXISTS (SELECT 1 FROM SYS_UNIT_HIER_DTL C WHERE A.UNIT_HIER_ID = C.UNIT_HIER_ID) "
							+ ") A ORDER BY A.UNIT_HIER_ID");
			stmt.setBigDecimal("UNIT_ID", unit);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);
			stmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			return false;
		}
	}

	/**
	 * Checks the JOIN permission, then calls recruit through the factory's waiter. The session's
	 * OWNER_ID is passed as the unit to place, and stickUnit as its parent. A null stickUnit
	 * therefore places the session owner as the root. recruit also runs its own permission check.
	 */
	@Override
	public boolean join(String stickUnitHier, BigDecimal stickUnit, VariantHolder<String> message) {
		try {
			if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null,
					"SYS_UNIT_HIERARCHY_JOIN", Global.UNKNOWN_ID, message))
				throw new Exception(message.value);

			// The session topic is cast to BigDecimal, so a value of another type fails here and
			// is reported through message.
			BigDecimal sticker = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			if (!((SysUnitHierarchyHome) WaiterFactory.getWaiter(SysUnitHierarchyHome.class)).recruit(stickUnitHier,
					sticker, stickUnit, message))
				throw new Exception(message.value);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			return false;
		}
	}

	/**
	 * Removes the session's owner unit and its subtree from the hierarchy by calling dismiss
	 * through the factory. The permission check happens inside dismiss.
	 */
	@Override
	public boolean quit(String stickUnitHier, VariantHolder<String> message) {
		try {
			BigDecimal sticker = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			if (!((SysUnitHierarchyHome) WaiterFactory.getWaiter(SysUnitHierarchyHome.class)).dismiss(stickUnitHier,
					sticker, message))
				throw new Exception(message.value);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			return false;
		}
	}

	/**
	 * Lists units placed directly under stickUnit, meaning detail rows whose OWNER_ID is
	 * stickUnit. The inner joins drop any unit that lacks an owner record or a classification
	 * under that owner.
	 */
	@Override
	public boolean listRecruited(String stickUnitHier, BigDecimal stickUnit, VariantHolder<Object> records,
			VariantHolder<String> message) {
		try {
			RecordSet recordSet = (RecordSet) records.value;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			stmt.prepare(" SELECT B.UNIT_ID, E.UNIT_CODE, C.UNIT_NUM, E.UNIT_NAME, D.UNIT_TYPE, E.UNIT_STATUS "
					+ "FROM ((((SYS_UNIT_HIER A INNER JOIN SYS_UNIT_HIER_DTL B ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID)) "
					+ "INNER JOIN SYS_UNIT_OWNER C ON (B.OWNER_ID = C.OWNER_ID AND B.UNIT_ID = C.UNIT_ID)) INNER JOIN "
					+ "SYS_UNIT_CLSF D ON (C.OWNER_ID = D.OWNER_ID AND C.UNIT_ID = D.UNIT_ID)) INNER JOIN SYS_UNIT E "
					+ "ON (B.UNIT_ID = E.UNIT_ID)) WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND B.OWNER_ID = :OWNER_ID ");
			stmt.setString("UNIT_HIER_ID", stickUnitHier);
			stmt.setBigDecimal("OWNER_ID", stickUnit);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);
			stmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			return false;
		}
	}

	/**
	 * Lists recruitable units ('T') owned by stickUnit whose classification is a type the
	 * hierarchy allows and that are not yet placed. A unit with several allowed classifications
	 * appears once per type.
	 */
	@Override
	public boolean listUnrecruited(String stickUnitHier, BigDecimal stickUnit, VariantHolder<Object> records,
			VariantHolder<String> message) {
		try {
			RecordSet recordSet = (RecordSet) records.value;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			stmt.prepare("SELECT A.UNIT_ID, D.UNIT_CODE, D.UNIT_NAME, D.INPUT_CODE, B.UNIT_TYPE FROM "
							+ "(((SYS_UNIT_OWNER A INNER JOIN SYS_UNIT_CLSF B ON (A.OWNER_ID = B.OWNER_ID AND A.UNIT_ID = B.UNIT_ID)) "
							+ "INNER JOIN SYS_UNIT_HIER_TYPE C ON (B.UNIT_TYPE = C.UNIT_TYPE)) INNER JOIN SYS_UNIT D "
							+ "ON (A.UNIT_ID = D.UNIT_ID)) WHERE A.OWNER_ID = :OWNER_ID AND C.UNIT_HIER_ID = :UNIT_HIER_ID "
							+ "AND D.RECRUITABLE = :RECRUITABLE AND NOT EXISTS ( SELECT 1 FROM SYS_UNIT_HIER_DTL BA WHERE "
							+ "BA.UNIT_HIER_ID = C.UNIT_HIER_ID AND BA.UNIT_ID = A.UNIT_ID) ");
			stmt.setString("UNIT_HIER_ID", stickUnitHier);
			stmt.setBigDecimal("OWNER_ID", stickUnit);
			stmt.setString("RECRUITABLE", "T");
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);
			stmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			return false;
		}
	}

	/**
	 * Places stickUnit in the hierarchy under sticker, or as the root when sticker is null. If the
	 * unit is already placed, message is set but the method still returns true and still registers
	 * the download.
	 */
	@Override
	public boolean recruit(String stickUnitHier, BigDecimal stickUnit, BigDecimal sticker,
			VariantHolder<String> message) {
		try {
			if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null,
					"SYS_UNIT_HIERARCHY_RECRUIT", Global.UNKNOWN_ID, message))
				throw new Exception(message.value);

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			String selectString1 = "SELECT UNIT_HIER_ID, UNIT_ID, OWNER_ID, HIERARCHY FROM SYS_UNIT_HIER_DTL "
					+ "WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID";
			String selectString2 = "SELECT UNIT_HIER_ID, UNIT_ID, OWNER_ID, HIERARCHY FROM SYS_UNIT_HIER_DTL "
					+ "WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID";
			String insertString = "INSERT INTO SYS_UNIT_HIER_DTL(UNIT_HIER_ID, UNIT_ID, OWNER_ID, HIERARCHY) "
					+ "VALUES(:UNIT_HIER_ID, :UNIT_ID, :OWNER_ID, :HIERARCHY)";

			stmt.prepare(selectString1);
			stmt.setString("UNIT_HIER_ID", stickUnitHier);
			stmt.setBigDecimal("UNIT_ID", stickUnit);

			ResultSet rs = stmt.executeQuery();

			if (rs.next()) {
				message.value = bundle.getString("MSG_UNIT_HAS_EXISTED_IN_UNIT_HIERARCHY");
			} else {
				// A root row gets path "|" and a null owner. dismiss relies on that "|" value to
				// detect the root.
				if (sticker == null) {
					stmt.prepare(insertString);
					stmt.setString("UNIT_HIER_ID", stickUnitHier);
					stmt.setBigDecimal("UNIT_ID", stickUnit);
					stmt.setBigDecimal("OWNER_ID", null);
					stmt.setString("HIERARCHY", "|");
					stmt.executeUpdate();
				} else {
					stmt.prepare(selectString2);
					stmt.setString("UNIT_HIER_ID", stickUnitHier);
					stmt.setBigDecimal("UNIT_ID", sticker);

					rs = stmt.executeQuery();

					// The child path is the parent's path plus the parent id and '|'. For a parent
					// of 10 with path "|", the child gets "|10|". A parent that is not in the
					// hierarchy fails with the unknown-unit message.
					if (rs.next()) {
						String soilHier = rs.getString("HIERARCHY");

						stmt.prepare(insertString);
						stmt.setString("UNIT_HIER_ID", stickUnitHier);
						stmt.setBigDecimal("UNIT_ID", stickUnit);
						stmt.setBigDecimal("OWNER_ID", sticker);
						stmt.setString("HIERARCHY", soilHier + sticker + "|");
						stmt.executeUpdate();
					} else
						throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
								DataModel.getDefault().getCaption("SYS_UNIT"), sticker));
				}
			}

			stmt.close();

			/* 单元层次下载 */
			String uh = stickUnitHier;

			((SysDownloadControlHome) WaiterFactory.getWaiter(SysDownloadControlHome.class)).register(
					((SysDataExchangePlugInHome) WaiterFactory.getWaiter(SysDataExchangePlugInHome.class))
							.getUnitHierarchyMap(uh),
					Global.GLOBAL_ID, "SYS_UNIT_HIERARCHY", uh, uh, "O");

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			return false;
		}
	}

	/**
	 * Removes a unit and its whole subtree from the hierarchy after the permission check. Removing
	 * the root, whose path is "|", clears every detail row of the hierarchy.
	 */
	@Override
	public boolean dismiss(String stickUnitHier, BigDecimal stickUnit, VariantHolder<String> message) {
		try {
			if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null,
					"SYS_UNIT_HIERARCHY_RECRUIT", Global.UNKNOWN_ID, message))
				throw new Exception(message.value);

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			String selectString = "SELECT UNIT_HIER_ID, UNIT_ID, OWNER_ID, HIERARCHY FROM SYS_UNIT_HIER_DTL "
					+ "WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID";
			String soilHier = null;

			stmt.prepare(selectString);
			stmt.setString("UNIT_HIER_ID", stickUnitHier);
			stmt.setBigDecimal("UNIT_ID", stickUnit);

			ResultSet rs = stmt.executeQuery();

			if (rs.next())
				soilHier = rs.getString("HIERARCHY");

			rs.close();

			if (soilHier.equals("|")) {
				stmt.prepare("DELETE FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID ");
				stmt.setString("UNIT_HIER_ID", stickUnitHier);
				stmt.executeUpdate();
			} else {
				stmt.prepare(
						"DELETE FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND (UNIT_ID = :UNIT_ID OR HIERARCHY LIKE :HIERARCHY) ");
				stmt.setString("UNIT_HIER_ID", stickUnitHier);
				stmt.setBigDecimal("UNIT_ID", stickUnit);
				// Putting '|' on both sides of the id keeps ids that share digits apart. For id
				// 20, "%|20|%" matches "|10|20|30|" but not "|10|200|".
				stmt.setString("HIERARCHY", "%|" + stickUnit + "|%");
				stmt.executeUpdate();
			}

			stmt.close();

			/* 单元层次下载 */
			String uh = stickUnitHier;

			((SysDownloadControlHome) WaiterFactory.getWaiter(SysDownloadControlHome.class)).register(
					((SysDataExchangePlugInHome) WaiterFactory.getWaiter(SysDataExchangePlugInHome.class))
							.getUnitHierarchyMap(uh),
					Global.GLOBAL_ID, "SYS_UNIT_HIERARCHY", uh, uh, "O");

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			return false;
		}
	}

	/**
	 * Returns true when underlingUnit sits anywhere below dominatorUnit in the same hierarchy. A
	 * null unitHierarchy searches all hierarchies. A unit is not its own subordinate, because its
	 * path does not contain its own id.
	 */
	@Override
	public boolean isSubordinate(String unitHierarchy, BigDecimal dominatorUnit, BigDecimal underlingUnit)
			throws RemoteException {
		try {
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			StringBuilder sb = new StringBuilder();

			sb.append("SELECT COUNT(*) AS CNT FROM SYS_UNIT_HIER_DTL A INNER JOIN SYS_UNIT_HIER_DTL B ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID) WHERE ");

			if (unitHierarchy != null)
				sb.append("A.UNIT_HIER_ID = :UNIT_HIER_ID AND ");

			sb.append("A.UNIT_ID = :UNIT_ID AND B.UNIT_ID = :SUB_UNIT_ID AND ");
			// dominatorUnit is written into the SQL text, and $+$ joins the dominator's path to
			// it. For a dominator 10 with path "|", the pattern "|10|%" matches an underling with
			// path "|10|20|".
			sb.append("B.HIERARCHY LIKE A.HIERARCHY $+$ '").append(dominatorUnit).append('|').append("%'");
			stmt.prepare(sb.toString());

			if (unitHierarchy != null)
				stmt.setString("UNIT_HIER_ID", unitHierarchy);

			stmt.setBigDecimal("UNIT_ID", dominatorUnit);
			stmt.setBigDecimal("SUB_UNIT_ID", underlingUnit);

			ResultSet rs = stmt.executeQuery();
			// COUNT(*) always returns exactly one row, so next() needs no check.
			rs.next();

			int count = rs.getInt("CNT");

			rs.close();
			stmt.close();

			if (count > 0)
				return true;
			else
				return false;
		} catch (Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}

	/**
	 * Returns the ids of the hierarchies where both units are placed and $POS$ of the dominator's
	 * path in the underling's path equals 1, ordered by id. When no hierarchy matches, the result
	 * is null rather than an empty array.
	 */
	@Override
	public String[] getRelations(BigDecimal dominatorUnit, BigDecimal underlingUnit) throws RemoteException {
		try {
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			StringBuilder sb = new StringBuilder();

			sb.append("SELECT A.UNIT_HIER_ID FROM SYS_UNIT_HIER_DTL A INNER JOIN SYS_UNIT_HIER_DTL B ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID) WHERE ");
			sb.append("A.UNIT_ID = :UNIT_ID AND B.UNIT_ID = :SUB_UNIT_ID AND ");
			sb.append("$POS$(B.HIERARCHY, A.HIERARCHY) = 1 ORDER BY A.UNIT_HIER_ID");
			stmt.prepare(sb.toString());
			stmt.setBigDecimal("UNIT_ID", dominatorUnit);
			stmt.setBigDecimal("SUB_UNIT_ID", underlingUnit);

			RecordSet recordSet = new TransientRecordSet();

			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);
			stmt.close();

			if (recordSet.recordCount() > 0) {
				String[] array = new String[recordSet.recordCount()];

				for (int i = 0; i < recordSet.recordCount(); i++) {
					array[i] = recordSet.getRecord(i).getField("UNIT_HIER_ID").getString();
				}

				return array;
			} else {
				return null;
			}
		} catch (Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}

	/**
	 * Messages are read from the "Res" bundle in this class's package. As a static final field, it
	 * is initialized when the class loads, before any method reads it, even though it is declared
	 * last.
	 */
	private static final ResourceBundle bundle = ResourceBundle
			.getBundle(SysUnitHierarchyWaiter.class.getPackage().getName() + ".Res");
}
