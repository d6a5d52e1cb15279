/*
 * Reads and saves per-grid display settings (row foreground, row background and layout) kept in a
 * base SCM_GRID row that can be overridden per unit, per personnel and per machine. Three system
 * parameters switch each override level on or off. The read path joins only the enabled override
 * tables and, for each column, takes the machine value first, then personnel, then unit, then the
 * base value. The write path first makes sure the base row exists, then writes only to the most
 * specific enabled level, keyed by the unit, user or machine id from the session context.
 */
package com.jalratro.workbench.scheme.waiter;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.scheme.homeintf.ScmGridStoreHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.util.HashMap;

public class ScmGridStoreWaiter implements ScmGridStoreHome {

	/**
	 * Returns one row per grid, or only the row for gridId when it is not null, with ROW_FG,
	 * ROW_BG and LAYOUT already resolved across the enabled levels. Each enabled level adds one
	 * opening $IIF$ before the base column and one closing parenthesis after it. With all three
	 * levels on, ROW_FG reads $IIF$(D…, D.ROW_FG, $IIF$(C…, C.ROW_FG, $IIF$(B…, B.ROW_FG,
	 * A.ROW_FG))). A colour counts only when it is non-null and non-empty.
	 */
	private RecordSet queryGridLayouts(String gridId) throws Exception {
		SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory
				.getWaiter(SysParameterHome.class);
		boolean unitControlEnabled = BoolStr.getBoolean(sysParameterHome
				.getValue("SCHEME_UNIT_CONTROL_ENABLED"));
		boolean personnelControlEnabled = BoolStr.getBoolean(sysParameterHome
				.getValue("SCHEME_PERSONNEL_CONTROL_ENABLED"));
		boolean machineControlEnabled = BoolStr.getBoolean(sysParameterHome
				.getValue("SCHEME_MACHINE_CONTROL_ENABLED"));

		// The session ids are read even when their level is off; they are bound only for the joins
		// actually added below.
		BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
				.getContext().getTopic("OWNER_ID");
		BigDecimal personnelId = (BigDecimal) WaiterFactory.getSession()
				.getContext().getTopic("USER_ID");
		String machineId = (String) WaiterFactory.getSession().getContext()
				.getTopic("MACHINE_ID");
		
		NamedStatement ns = new NamedStatement(TxUnit.getConnection());
		// On ACCESS the layout of each level comes back as a separate column (MACH_LAYOUT,
		// PRSNL_LAYOUT, UNIT_LAYOUT and the base LAYOUT) and is merged in Java after the query. On
		// other databases the same order is applied in SQL, testing layouts with IS NOT NULL only.
		// Each enabled join opens one parenthesis before SCM_GRID A and closes it at its own end,
		// nesting the joins. Left outer joins keep grids that have no override row; the override
		// columns are then null and the base value wins.
		ns.prepare(
				new StringBuilder("SELECT A.GRID_ID, ")
				.append(machineControlEnabled?"$IIF$(D.ROW_FG IS NOT NULL AND $STRLEN$(D.ROW_FG) > 0, D.ROW_FG, ":"")
				.append(personnelControlEnabled?"$IIF$(C.ROW_FG IS NOT NULL AND $STRLEN$(C.ROW_FG) > 0, C.ROW_FG, ":"")
				.append(unitControlEnabled?"$IIF$(B.ROW_FG IS NOT NULL AND $STRLEN$(B.ROW_FG) > 0, B.ROW_FG, ":"")
				.append("A.ROW_FG")
				.append(unitControlEnabled?")":"")
				.append(personnelControlEnabled?")":"")
				.append(machineControlEnabled?")":"")
				.append(" AS ROW_FG, ")
				.append(machineControlEnabled?"$IIF$(D.ROW_BG IS NOT NULL AND $STRLEN$(D.ROW_BG) > 0, D.ROW_BG, ":"")
				.append(personnelControlEnabled?"$IIF$(C.ROW_BG IS NOT NULL AND $STRLEN$(C.ROW_BG) > 0, C.ROW_BG, ":"")
				.append(unitControlEnabled?"$IIF$(B.ROW_BG IS NOT NULL AND $STRLEN$(B.ROW_BG) > 0, B.ROW_BG, ":"")
				.append("A.ROW_BG")
				.append(unitControlEnabled?")":"")
				.append(personnelControlEnabled?")":"")
				.append(machineControlEnabled?")":"")
				.append(" AS ROW_BG, ")
				.append(ns.getDbms().equals("ACCESS")?
					(new StringBuilder(machineControlEnabled?"D.LAYOUT AS MACH_LAYOUT, ":""))
					.append(personnelControlEnabled?"C.LAYOUT AS PRSNL_LAYOUT, ":"")
					.append(unitControlEnabled?"B.LAYOUT AS UNIT_LAYOUT, ":"")
					.append("A.LAYOUT ")
				.toString():
					(new StringBuilder(machineControlEnabled?"$IIF$(D.LAYOUT IS NOT NULL, D.LAYOUT, ":""))
					.append(personnelControlEnabled?"$IIF$(C.LAYOUT IS NOT NULL, C.LAYOUT, ":"")
					.append(unitControlEnabled?"$IIF$(B.LAYOUT IS NOT NULL, B.LAYOUT, ":"")
					.append("A.LAYOUT")
						.append(unitControlEnabled?")":"")
						.append(personnelControlEnabled?")":"")
						.append(machineControlEnabled?")":"")
					.append(" AS LAYOUT ")
				.toString())
				.append("FROM ")
				.append(unitControlEnabled?"(":"")
				.append(personnelControlEnabled?"(":"")
				.append(machineControlEnabled?"(":"")
				.append("SCM_GRID A ")
				.append(unitControlEnabled?"LEFT OUTER JOIN SCM_UNIT_GRID B ON (A.GRID_ID = B.GRID_ID AND B.UNIT_ID = :UNIT_ID)) ":"")
				.append(personnelControlEnabled?"LEFT OUTER JOIN SCM_PRSNL_GRID C ON (A.GRID_ID = C.GRID_ID AND C.PRSNL_ID = :PRSNL_ID)) ":"")
				.append(machineControlEnabled?"LEFT OUTER JOIN SCM_MACH_GRID D ON (A.GRID_ID = D.GRID_ID AND D.MACH_ID = :MACH_ID)) ":"")
				.append(gridId != null?"WHERE A.GRID_ID = :GRID_ID":"")
				.toString()
		);
		// Placeholders exist in the SQL only for the joins and WHERE clause that were added, so
		// each is bound only under the same condition.
		if (unitControlEnabled) {
			ns.setBigDecimal("UNIT_ID", unitId);
		}
		if (personnelControlEnabled) {
			ns.setBigDecimal("PRSNL_ID", personnelId);
		}
		if (machineControlEnabled) {
			ns.setString("MACH_ID", machineId);
		}
		if (gridId != null) {
			ns.setString("GRID_ID", gridId);
		}

		RecordSet rs = new TransientRecordSet();
		RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
		ns.close();
		// The ACCESS layouts are merged so that the first non-empty value among machine, personnel
		// and unit wins, else the base LAYOUT stays. Example: machine "", personnel "P", unit "U"
		// leaves personnel "P", makes unit "P", so LAYOUT becomes "P". Disabled levels contribute
		// "" and never win.
		if (ns.getDbms().equals("ACCESS")) {
			rs.setTrace(false);
			for (int i = 0; i < rs.recordCount(); i++) {
				String layout = rs.getRecord(i).getField("LAYOUT").getString();
				String unitLayout = unitControlEnabled?
						rs.getRecord(i).getField("UNIT_LAYOUT").getString():"";
				String prsnlLayout = personnelControlEnabled?
						rs.getRecord(i).getField("PRSNL_LAYOUT").getString():"";
				String machLayout = machineControlEnabled?
						rs.getRecord(i).getField("MACH_LAYOUT").getString():"";
				if (machLayout.length() > 0) {
					prsnlLayout = machLayout;
				}
				if (prsnlLayout.length() > 0) {
					unitLayout = prsnlLayout;
				}
				if (unitLayout.length() > 0) {
					layout = unitLayout;
				}
				// The resolved value is written back into LAYOUT and posted, so callers read a
				// single LAYOUT column on every database.
				rs.getRecord(i).getField("LAYOUT").setString(layout);
				rs.getRecord(i).post();
			}
			rs.setTrace(true);
		}
		return rs;
	}

	@Override
	public boolean list(VariantHolder<Object> result,
			VariantHolder<String> exception) throws RemoteException {
		try {
			// A null id drops the WHERE clause, so every grid is returned; errors come back
			// through the exception holder and a false return instead of being thrown.
			result.value = queryGridLayouts(null);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, exception);
			return false;
		}
	}

	@Override
	public boolean fetch(String id, VariantHolder<Object> result,
			VariantHolder<String> exception) throws RemoteException {
		try {
			RecordSet rs = queryGridLayouts(id);
			// Only the first row is used, turned into a map with the keys ROW_FG, ROW_BG and
			// LAYOUT, the same shape store reads.
			if (rs.recordCount() > 0) {
				HashMap<String, String> m= new HashMap<String, String>();
				m.put("ROW_FG", rs.getRecord(0).getField("ROW_FG").getString());
				m.put("ROW_BG", rs.getRecord(0).getField("ROW_BG").getString());
				m.put("LAYOUT", rs.getRecord(0).getField("LAYOUT").getString());
				result.value = m;
			} else {
				// A missing grid still returns true, with a null result.
				result.value = null;
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, exception);
			return false;
		}
	}

	/**
	 * Saves gridLayout, which must be a HashMap<String, String> with the keys ROW_FG, ROW_BG and
	 * LAYOUT, at the single most specific enabled level: machine, else personnel, else unit, else
	 * the base SCM_GRID row. Each level requires its own permission. On failure the message goes
	 * into exception, the transaction is marked for rollback and false is returned.
	 */
	public boolean store(String id, Object gridLayout,
			VariantHolder<String> exception) throws RemoteException {
		try {
			SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);
			boolean unitControlEnabled = BoolStr.getBoolean(sysParameterHome
					.getValue("SCHEME_UNIT_CONTROL_ENABLED"));
			boolean personnelControlEnabled = BoolStr.getBoolean(sysParameterHome
					.getValue("SCHEME_PERSONNEL_CONTROL_ENABLED"));
			boolean machineControlEnabled = BoolStr.getBoolean(sysParameterHome
					.getValue("SCHEME_MACHINE_CONTROL_ENABLED"));

			@SuppressWarnings("unchecked")
			HashMap<String, String> m = (HashMap<String, String>) gridLayout;
			String rowFg = m.get("ROW_FG");
			String rowBg = m.get("ROW_BG");
			String layout = m.get("LAYOUT");
			// Empty strings are stored as NULL, which lets the cleanup DELETE below match a level
			// whose values were all cleared.
			if (rowFg != null && rowFg.length() == 0) {
				rowFg = null;
			}
			if (rowBg != null && rowBg.length() == 0) {
				rowBg = null;
			}
			if (layout != null && layout.length() == 0) {
				layout = null;
			}

			// The no-op UPDATE (ROW_FG = ROW_FG) only reports whether the base row exists; when it
			// matches zero rows, a row with just GRID_ID is inserted. The read path starts from
			// SCM_GRID A, so without this row no override could be found. It runs before any
			// permission check, so a refused check relies on the rollback in the catch block.
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare(
				"UPDATE SCM_GRID SET ROW_FG = ROW_FG WHERE GRID_ID = :GRID_ID");
			stmt.setString("GRID_ID", id);
			if (stmt.executeUpdate() == 0) {
				stmt.prepare("INSERT INTO SCM_GRID (GRID_ID) VALUES (:GRID_ID)");
				stmt.setString("GRID_ID", id);
				stmt.executeUpdate();
			}

			SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// validate fills exception when permission is refused; its message is rethrown so the
			// common catch reports it.
			if (machineControlEnabled) {
				if (!sysUserPaHome.validate(null, "SCM_MACHINE_GRID_MODIFY",
						Global.UNKNOWN_ID, exception)) {
					throw new Exception(exception.value);
				}
				
				String machineId = (String) WaiterFactory.getSession()
						.getContext().getTopic("MACHINE_ID");

				// The UPDATE runs first, and the row is inserted only when it touched zero rows.
				// The statement object is reused, so every parameter is bound again after each
				// prepare.
				stmt.prepare("UPDATE SCM_MACH_GRID SET ROW_FG = :ROW_FG, ROW_BG = :ROW_BG, LAYOUT = :LAYOUT WHERE GRID_ID = :GRID_ID AND MACH_ID = :MACH_ID");
				stmt.setString("GRID_ID", id);
				stmt.setString("MACH_ID", machineId);
				stmt.setString("ROW_FG", rowFg);
				stmt.setString("ROW_BG", rowBg);
				stmt.setString("LAYOUT", layout);
				if (stmt.executeUpdate() == 0) {
					stmt.prepare("INSERT INTO SCM_MACH_GRID (GRID_ID, MACH_ID, ROW_FG, ROW_BG, LAYOUT)"
							+ " VALUES (:GRID_ID, :MACH_ID, :ROW_FG, :ROW_BG, :LAYOUT)");
					stmt.setString("GRID_ID", id);
					stmt.setString("MACH_ID", machineId);
					stmt.setString("ROW_FG", rowFg);
					stmt.setString("ROW_BG", rowBg);
					stmt.setString("LAYOUT", layout);
					stmt.executeUpdate();
				}
				// Removes the override row when all three values ended up empty, so clearing a
				// level lets the read fall back to the next one. LAYOUT is tested only for NULL
				// because empty layouts were already turned into NULL above.
				stmt.prepare("DELETE FROM SCM_MACH_GRID WHERE GRID_ID = :GRID_ID AND MACH_ID = :MACH_ID AND (ROW_FG IS NULL OR $STRLEN$(ROW_FG) = 0) AND (ROW_BG IS NULL OR $STRLEN$(ROW_BG) = 0) AND (LAYOUT IS NULL)");			
				stmt.setString("GRID_ID", id);
				stmt.setString("MACH_ID", machineId);
				stmt.executeUpdate();
				
			} else if (personnelControlEnabled) {
				if (!sysUserPaHome.validate(null,
						"SCM_PERSONNEL_GRID_MODIFY", Global.UNKNOWN_ID,
						exception)) {
					throw new Exception(exception.value);
				}
				
				// Personnel overrides are keyed by the session USER_ID.
				BigDecimal personnelId = (BigDecimal) WaiterFactory
						.getSession().getContext().getTopic("USER_ID");
				
				stmt.prepare("UPDATE SCM_PRSNL_GRID SET ROW_FG = :ROW_FG, ROW_BG = :ROW_BG, LAYOUT = :LAYOUT WHERE GRID_ID = :GRID_ID AND PRSNL_ID = :PRSNL_ID");
				stmt.setString("GRID_ID", id);
				stmt.setBigDecimal("PRSNL_ID", personnelId);
				stmt.setString("ROW_FG", rowFg);
				stmt.setString("ROW_BG", rowBg);
				stmt.setString("LAYOUT", layout);
				if (stmt.executeUpdate() == 0) {
					stmt.prepare("INSERT INTO SCM_PRSNL_GRID (GRID_ID, PRSNL_ID, ROW_FG, ROW_BG, LAYOUT)"
							+ " VALUES (:GRID_ID, :PRSNL_ID, :ROW_FG, :ROW_BG, :LAYOUT)");
					stmt.setString("GRID_ID", id);
					stmt.setBigDecimal("PRSNL_ID", personnelId);
					stmt.setString("ROW_FG", rowFg);
					stmt.setString("ROW_BG", rowBg);
					stmt.setString("LAYOUT", layout);
					stmt.executeUpdate();
				}
				stmt.prepare("DELETE FROM SCM_PRSNL_GRID WHERE GRID_ID = :GRID_ID AND PRSNL_ID = :PRSNL_ID AND (ROW_FG IS NULL OR $STRLEN$(ROW_FG) = 0) AND (ROW_BG IS NULL OR $STRLEN$(ROW_BG) = 0) AND (LAYOUT IS NULL)");			
				stmt.setString("GRID_ID", id);
				stmt.setBigDecimal("PRSNL_ID", personnelId);
				stmt.executeUpdate();
				
			} else if (unitControlEnabled) {
				if (!sysUserPaHome.validate(null, "SCM_UNIT_GRID_MODIFY",
						Global.UNKNOWN_ID, exception)) {
					throw new Exception(exception.value);
				}
				
				// Unit overrides are keyed by the session OWNER_ID.
				BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
						.getContext().getTopic("OWNER_ID");

				stmt.prepare("UPDATE SCM_UNIT_GRID SET ROW_FG = :ROW_FG, ROW_BG = :ROW_BG, LAYOUT = :LAYOUT WHERE GRID_ID = :GRID_ID AND UNIT_ID = :UNIT_ID");
				stmt.setString("GRID_ID", id);
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.setString("ROW_FG", rowFg);
				stmt.setString("ROW_BG", rowBg);
				stmt.setString("LAYOUT", layout);
				if (stmt.executeUpdate() == 0) {
					stmt.prepare("INSERT INTO SCM_UNIT_GRID (GRID_ID, UNIT_ID, ROW_FG, ROW_BG, LAYOUT)"
							+ " VALUES (:GRID_ID, :UNIT_ID, :ROW_FG, :ROW_BG, :LAYOUT)");
					stmt.setString("GRID_ID", id);
					stmt.setBigDecimal("UNIT_ID", unitId);
					stmt.setString("ROW_FG", rowFg);
					stmt.setString("ROW_BG", rowBg);
					stmt.setString("LAYOUT", layout);
					stmt.executeUpdate();
				}
				stmt.prepare("DELETE FROM SCM_UNIT_GRID WHERE GRID_ID = :GRID_ID AND UNIT_ID = :UNIT_ID AND (ROW_FG IS NULL OR $STRLEN$(ROW_FG) = 0) AND (ROW_BG IS NULL OR $STRLEN$(ROW_BG) = 0) AND (LAYOUT IS NULL)");			
				stmt.setString("GRID_ID", id);
				stmt.setBigDecimal("UNIT_ID", unitId);
				stmt.executeUpdate();
				
			} else {
				// With no override level enabled, the base row itself is updated; the upsert at
				// the top guarantees it exists.
				if (!sysUserPaHome.validate(null, "SCM_GRID_MODIFY",
						Global.UNKNOWN_ID, exception)) {
					throw new Exception(exception.value);
				}

				stmt.prepare("UPDATE SCM_GRID SET ROW_FG = :ROW_FG, ROW_BG = :ROW_BG, LAYOUT = :LAYOUT WHERE GRID_ID = :GRID_ID");
				stmt.setString("GRID_ID", id);
				stmt.setString("ROW_FG", rowFg);
				stmt.setString("ROW_BG", rowBg);
				stmt.setString("LAYOUT", layout);
				stmt.executeUpdate();
			}
			stmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, exception);
			// The rollback also covers the base-row insert made before the permission check.
			TxUnit.setRollback();

			return false;
		}
	}
}
