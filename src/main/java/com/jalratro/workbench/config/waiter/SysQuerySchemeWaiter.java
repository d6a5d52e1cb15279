/*
 * Reads and maintains query schemes for one query id: named schemes stored in SYS_QRP, plus one
 * default scheme whose filter and sort come from SCM_QRY. The default can be overridden per unit,
 * per person or per machine, and three system parameters decide which of those levels are active
 * on each call. listByQueryId returns the named schemes with the default placed first. add and
 * remove act only on named schemes. modify writes either a named scheme through the resolver or
 * the default at the most specific active level. Every method runs on the TxUnit connection,
 * reports failure by returning false with the formatted exception text in the error holder, and
 * checks the SYS_QUERY_CONFIG permission before any write.
 */
package com.jalratro.workbench.config.waiter;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysQuerySchemeHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 * 查询方案的读取、增加、修改与删除。
 */
public class SysQuerySchemeWaiter implements SysQuerySchemeHome {

	public SysQuerySchemeWaiter() {
		super();
	}

	/**
	 * 读取查询的方案列表，并在首位插入缺省方案；缺省方案的条件与排序按
	 * 机器、人员、单位、全局的优先顺序取第一个非空值。
	 */
	public boolean listByQueryId(String XQueryId,
			VariantHolder<RecordSet> XRecordSetHolder,
			VariantHolder<String> XErrorHolder) {
		try {
			// A single statement is reused for both queries; each prepare replaces the previous
			// SQL and its parameters.
			NamedStatement LStmt = new NamedStatement(TxUnit.getConnection());

			// Stored schemes are loaded into the caller's record set, or into a new one that is
			// placed in the holder when the holder is empty.
			RecordSet LRs = XRecordSetHolder.value != null ? XRecordSetHolder.value
					: new RecordSet();
			// The holder is assigned before any query runs, so on failure it still references this
			// record set, which may be partly loaded.
			XRecordSetHolder.value = LRs;

			LStmt.prepare("SELECT QRP_ID, QRP_NAME, FLTR_COND, SORT_LST, REMARKS "
					+ "FROM SYS_QRP WHERE QRY_ID = :QRY_ID");
			LStmt.setString("QRY_ID", XQueryId);

			// Named schemes are loaded first, so after the insert at index 0 below they sit after
			// the default row.
			RecordSetHelper.loadFromResultSet(LStmt.executeQuery(), LRs);

			// The three flags are reread on every call and decide which override columns, joins
			// and parameters appear in the SQL built below.
			SysParameterHome LSysParameterWaiter = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);
			boolean LIsUnitControlEnabled = BoolStr
					.getBoolean(LSysParameterWaiter
							.getValue("SCHEME_UNIT_CONTROL_ENABLED"));
			boolean LIsPersonnelControlEnabled = BoolStr
					.getBoolean(LSysParameterWaiter
							.getValue("SCHEME_PERSONNEL_CONTROL_ENABLED"));
			boolean LIsMachineControlEnabled = BoolStr
					.getBoolean(LSysParameterWaiter
							.getValue("SCHEME_MACHINE_CONTROL_ENABLED"));

			// The default scheme is marked by an empty QRP_ID; add and remove treat an empty
			// scheme id as this default and do nothing.
			Record LRecord = LRs.insert(0);
			LRecord.getField("QRP_ID").setString("");
			LRecord.getField("QRP_NAME").setString(DataModel.getDefault().getCaption("DEFAULT"));

			// Session topics are cast directly; each value is bound only when its control level is
			// enabled.
			BigDecimal LReqOwnerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			BigDecimal LReqUserId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("USER_ID");
			String LReqMachId = (String) WaiterFactory.getSession()
					.getContext().getTopic("MACHINE_ID");

			// Override columns get aliases only for enabled levels, so the later getString calls
			// read only columns that exist in the result.
			StringBuilder LBuff = new StringBuilder();
			if (LIsMachineControlEnabled)
				LBuff.append("SELECT ").append("D.FLTR_COND AS MACH_FLTR_COND, ");
			else
				LBuff.append("SELECT ");
			if (LIsPersonnelControlEnabled)
				LBuff.append("C.FLTR_COND AS PRSNL_FLTR_COND, ");
			if (LIsUnitControlEnabled)
				LBuff.append("B.FLTR_COND AS UNIT_FLTR_COND, ");
			LBuff.append("A.FLTR_COND, ");
			if (LIsMachineControlEnabled)
				LBuff.append("D.SORT_LST AS MACH_SORT_LST, ");
			if (LIsPersonnelControlEnabled)
				LBuff.append("C.SORT_LST AS PRSNL_SORT_LST, ");
			if (LIsUnitControlEnabled)
				LBuff.append("B.SORT_LST AS UNIT_SORT_LST, ");
			LBuff.append("A.SORT_LST ");

			// One opening parenthesis is emitted per enabled join, and each join ends with "))" to
			// close its ON clause and that parenthesis. With unit and machine enabled this gives
			// "FROM ((SCM_QRY A LEFT OUTER JOIN SCM_UNIT_QRY B ON (...)) LEFT OUTER JOIN
			// SCM_MACH_QRY D ON (...)) WHERE ...". Left joins keep the SCM_QRY row when no
			// override exists, with the override columns null.
			LBuff.append("FROM ").append(LIsUnitControlEnabled ? "(" : "")
					.append(LIsPersonnelControlEnabled ? "(" : "").append(
							LIsMachineControlEnabled ? "(" : "").append(
							"SCM_QRY A ").append(
							LIsUnitControlEnabled ? "LEFT OUTER JOIN "
									+ "SCM_UNIT_QRY B ON (A.QRY_ID = B.QRY_ID "
									+ "AND B.UNIT_ID = :UNIT_ID)) " : "")
					.append(
							LIsPersonnelControlEnabled ? "LEFT OUTER JOIN "
									+ "SCM_PRSNL_QRY C ON (A.QRY_ID = C.QRY_ID "
									+ "AND C.PRSNL_ID = :PRSNL_ID)) " : "")
					.append(
							LIsMachineControlEnabled ? "LEFT OUTER JOIN "
									+ "SCM_MACH_QRY D ON (A.QRY_ID = D.QRY_ID "
									+ "AND D.MACH_ID = :MACH_ID)) " : "")
					.append("WHERE A.QRY_ID = :QRY_ID");

			LStmt.prepare(LBuff.toString());
			// Parameters are bound only for enabled levels, matching the placeholders present in
			// the built SQL.
			if (LIsUnitControlEnabled)
				LStmt.setBigDecimal("UNIT_ID", LReqOwnerId);
			if (LIsPersonnelControlEnabled)
				LStmt.setBigDecimal("PRSNL_ID", LReqUserId);
			if (LIsMachineControlEnabled)
				LStmt.setString("MACH_ID", LReqMachId);
			LStmt.setString("QRY_ID", XQueryId);

			ResultSet LResultSet = LStmt.executeQuery();
			// Without an SCM_QRY row for the query, the default record gets only its id and name,
			// and FLTR_COND and SORT_LST stay unset.
			if (LResultSet.next()) {
				String LIniFltr = LResultSet.getString("FLTR_COND");
				String LUnitFltr = LIsUnitControlEnabled ? LResultSet
						.getString("UNIT_FLTR_COND") : null;
				String LPrsnlFltr = LIsPersonnelControlEnabled ? LResultSet
						.getString("PRSNL_FLTR_COND") : null;
				String LMachFltr = LIsMachineControlEnabled ? LResultSet
						.getString("MACH_FLTR_COND") : null;

				// Precedence cascades from machine to person to unit to global, and an empty
				// string counts as absent. Example: machine "", person "X", unit "Y", global "Z"
				// gives "X", because the person value replaces unit and then unit replaces global.
				// When every override is null or empty, the global value, possibly null, is kept.
				if (LMachFltr != null && LMachFltr.length() > 0)
					LPrsnlFltr = LMachFltr;

				if (LPrsnlFltr != null && LPrsnlFltr.length() > 0)
					LUnitFltr = LPrsnlFltr;

				if (LUnitFltr != null && LUnitFltr.length() > 0)
					LIniFltr = LUnitFltr;

				LRecord.getField("FLTR_COND").setString(LIniFltr);

				String LIniSort = LResultSet.getString("SORT_LST");
				String LUnitSort = LIsUnitControlEnabled ? LResultSet
						.getString("UNIT_SORT_LST") : null;
				String LPrsnlSort = LIsPersonnelControlEnabled ? LResultSet
						.getString("PRSNL_SORT_LST") : null;
				String LMachSort = LIsMachineControlEnabled ? LResultSet
						.getString("MACH_SORT_LST") : null;

				// The same cascade runs separately for the sort list, so the filter and the sort
				// can come from different levels.
				if (LMachSort != null && LMachSort.length() > 0)
					LPrsnlSort = LMachSort;

				if (LPrsnlSort != null && LPrsnlSort.length() > 0)
					LUnitSort = LPrsnlSort;

				if (LUnitSort != null && LUnitSort.length() > 0)
					LIniSort = LUnitSort;

				LRecord.getField("SORT_LST").setString(LIniSort);
			}
			LResultSet.close();
			LStmt.close();

			// The default row is posted whether or not the SCM_QRY row was found.
			LRecord.post();

			return true;
		} catch (Exception LException) {
			// Any exception, including SQL errors, is turned into text in XErrorHolder, and false
			// is returned.
			ExceptionFormat.format(LException, XErrorHolder);

			return false;
		}
	}

	/**
	 * 新增方案；方案号为空（缺省方案）时不做任何处理。
	 */
	public boolean add(String XQueryId, String XQryDescr, Record XRecord,
			VariantHolder<String> XErrorHolder) {
		try {
			// A null scheme id throws here; the catch reports it and the method returns false.
			if (XQryDescr.length() > 0) {
				SysUserPaHome LSysUserPaWaiter = (SysUserPaHome) WaiterFactory
						.getWaiter(SysUserPaHome.class);

				// validate fills XErrorHolder on refusal; rethrowing sends that text back through
				// the common catch so it is formatted the same way as other errors.
				if (!LSysUserPaWaiter.validate(null, "SYS_QUERY_CONFIG",
						Global.UNKNOWN_ID, XErrorHolder)) {
					throw new Exception(XErrorHolder.value);
				}

				// The caller's record is wrapped in a one-record delta built with its own format,
				// so the resolver can write it to SYS_QRP.
				DeltaRecordSet LDrs = new DeltaRecordSet(XRecord.getFormat());
				LDrs.append(0, 1, XRecord, null);

				ResolveHelper LResolver = new ResolveHelper();
				LResolver.db = TxUnit.getConnection();
				LResolver.table = "SYS_QRP";
				HashMap<String, String> LFkVals = new HashMap<String, String>();
				// The key columns come from the arguments, not from XRecord, so the stored row
				// always belongs to this query and scheme id.
				LFkVals.put("QRY_ID", XQueryId);
				LFkVals.put("QRP_ID", XQryDescr);
				LResolver.foreignKeyValues = LFkVals;
				LResolver.option = 1;
				LResolver.save(LDrs);
			}

			return true;
		} catch (Exception LException) {
			ExceptionFormat.format(LException, XErrorHolder);

			return false;
		}
	}

	/**
	 * 修改方案；方案号为空时保存缺省方案，按启用的控制级别写入机器、人员、
	 * 单位或全局设置，并删除条件与排序均为空的记录。
	 */
	public boolean modify(String XQueryId, String XQryDescr, Record XRecord,
			VariantHolder<String> XErrorHolder) {
		try {
			SysUserPaHome LSysUserPaWaiter = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// Unlike add and remove, the permission check runs before branching, so changing the
			// default scheme also requires it.
			if (!LSysUserPaWaiter.validate(null, "SYS_QUERY_CONFIG",
					Global.UNKNOWN_ID, XErrorHolder)) {
				throw new Exception(XErrorHolder.value);
			}

			NamedStatement LStmt = new NamedStatement(TxUnit.getConnection());

			// For a named scheme the stored row is reloaded and updated only when exactly one row
			// matches. When no row or several rows match, nothing is written and the method still
			// returns true.
			if (XQryDescr.length() > 0) {
				LStmt
						.prepare("SELECT QRP_NAME, FLTR_COND, SORT_LST, REMARKS FROM "
								+ "SYS_QRP WHERE QRY_ID = :QRY_ID AND QRP_ID = :QRP_ID");
				LStmt.setString("QRY_ID", XQueryId);
				LStmt.setString("QRP_ID", XQryDescr);

				RecordSet LRs = new RecordSet();
				RecordSetHelper.loadFromResultSet(LStmt.executeQuery(), LRs);

				LStmt.close();

				if (LRs.recordCount() == 1) {
					// The caller's values are copied onto the loaded record, so the delta is built
					// from the stored row and not from XRecord directly.
					LRs.getRecord(0).copyFrom(XRecord, null);
					DeltaRecordSet LDrs = new DeltaRecordSet();
					RecordSetHelper.saveToDeltaRecordSet(LRs, LDrs);

					ResolveHelper LResolver = new ResolveHelper();
					LResolver.db = TxUnit.getConnection();
					LResolver.table = "SYS_QRP";
					HashMap<String, String> LFkVals = new HashMap<String, String>();
					LFkVals.put("QRY_ID", XQueryId);
					LFkVals.put("QRP_ID", XQryDescr);
					LResolver.foreignKeyValues = LFkVals;
					LResolver.option = 4;
					LResolver.save(LDrs);
				}
			} else {
				SysParameterHome LSysParameterWaiter = (SysParameterHome) WaiterFactory
						.getWaiter(SysParameterHome.class);
				boolean LIsUnitControlEnabled = BoolStr
						.getBoolean(LSysParameterWaiter
								.getValue("SCHEME_UNIT_CONTROL_ENABLED"));
				boolean LIsPersonnelControlEnabled = BoolStr
						.getBoolean(LSysParameterWaiter
								.getValue("SCHEME_PERSONNEL_CONTROL_ENABLED"));
				boolean LIsMachineControlEnabled = BoolStr
						.getBoolean(LSysParameterWaiter
								.getValue("SCHEME_MACHINE_CONTROL_ENABLED"));

				// A null field becomes SQL NULL, while an empty string is written as given; the
				// delete steps below treat both as empty.
				String LReqSchemeFltr = XRecord.getField("FLTR_COND").isNull() ? null
						: XRecord.getField("FLTR_COND").getString();
				String LReqSchemeSort = XRecord.getField("SORT_LST").isNull() ? null
						: XRecord.getField("SORT_LST").getString();
				// This update changes nothing and serves only as an existence test. When it
				// affects zero rows, a bare SCM_QRY row is inserted, because listByQueryId selects
				// from SCM_QRY and returns no default filter or sort without it, even when
				// override rows exist.
				LStmt.prepare("UPDATE SCM_QRY SET FLTR_COND = FLTR_COND WHERE QRY_ID = :QRY_ID");
				LStmt.setString("QRY_ID", XQueryId);

				int LColCount = LStmt.executeUpdate();
				if (LColCount == 0) {
					LStmt
							.prepare("INSERT INTO SCM_QRY (QRY_ID) "
									+ "VALUES (:QRY_ID)");
					LStmt.setString("QRY_ID", XQueryId);

					LStmt.executeUpdate();
				}

				// Only the most specific enabled level is written. With machine control on, the
				// person and unit rows are left untouched even if those levels are also enabled.
				// Each level uses update first, then insert when no row was affected.
				if (LIsMachineControlEnabled) {
					String LReqMachId = (String) WaiterFactory.getSession()
							.getContext().getTopic("MACHINE_ID");

					LStmt
							.prepare("UPDATE SCM_MACH_QRY SET FLTR_COND = :FLTR_COND, "
									+ "SORT_LST = :SORT_LST WHERE QRY_ID = :QRY_ID "
									+ "AND MACH_ID = :MACH_ID");
					LStmt.setString("QRY_ID", XQueryId);
					LStmt.setString("MACH_ID", LReqMachId);

					LStmt.setString("FLTR_COND", LReqSchemeFltr);
					LStmt.setString("SORT_LST", LReqSchemeSort);

					LColCount = LStmt.executeUpdate();

					if (LColCount == 0) {
						LStmt
								.prepare("INSERT INTO SCM_MACH_QRY (QRY_ID, MACH_ID, FLTR_COND, "
										+ "SORT_LST) VALUES (:QRY_ID, :MACH_ID, :FLTR_COND, :SORT_LST)");
						LStmt.setString("QRY_ID", XQueryId);
						LStmt.setString("MACH_ID", LReqMachId);
						LStmt.setString("FLTR_COND", LReqSchemeFltr);
						LStmt.setString("SORT_LST", LReqSchemeSort);

						LStmt.executeUpdate();
					}

					// A row whose filter and sort are both null or zero-length is removed, so
					// clearing both values drops the override and listByQueryId falls back to the
					// next level.
					LStmt
							.prepare("DELETE FROM SCM_MACH_QRY WHERE QRY_ID = :QRY_ID AND "
									+ "MACH_ID = :MACH_ID AND (FLTR_COND IS NULL OR "
									+ "$STRLEN$(FLTR_COND) "
									+ "= 0) AND (SORT_LST IS NULL OR "
									+ "$STRLEN$(SORT_LST) = 0)");
					LStmt.setString("QRY_ID", XQueryId);
					LStmt.setString("MACH_ID", LReqMachId);

					LStmt.executeUpdate();
				} else if (LIsPersonnelControlEnabled) {
					BigDecimal LReqUserId = (BigDecimal) WaiterFactory
							.getSession().getContext().getTopic("USER_ID");

					LStmt
							.prepare("UPDATE SCM_PRSNL_QRY SET FLTR_COND = :FLTR_COND, "
									+ "SORT_LST = :SORT_LST WHERE QRY_ID = :QRY_ID AND "
									+ "PRSNL_ID = :PRSNL_ID");
					LStmt.setString("QRY_ID", XQueryId);
					LStmt.setBigDecimal("PRSNL_ID", LReqUserId);

					LStmt.setString("FLTR_COND", LReqSchemeFltr);
					LStmt.setString("SORT_LST", LReqSchemeSort);

					LColCount = LStmt.executeUpdate();
					if (LColCount == 0) {
						LStmt
								.prepare("INSERT INTO SCM_PRSNL_QRY (QRY_ID, PRSNL_ID, FLTR_COND, "
										+ "SORT_LST) VALUES (:QRY_ID, :PRSNL_ID, :FLTR_COND, :SORT_LST)");
						LStmt.setString("QRY_ID", XQueryId);
						LStmt.setBigDecimal("PRSNL_ID", LReqUserId);
						LStmt.setString("FLTR_COND", LReqSchemeFltr);
						LStmt.setString("SORT_LST", LReqSchemeSort);

						LStmt.executeUpdate();
					}

					LStmt
							.prepare("DELETE FROM SCM_PRSNL_QRY WHERE QRY_ID = :QRY_ID AND "
									+ "PRSNL_ID = :PRSNL_ID AND (FLTR_COND IS NULL OR "
									+ "$STRLEN$(FLTR_COND) "
									+ "= 0) AND (SORT_LST IS NULL OR "
									+ "$STRLEN$(SORT_LST) = 0)");
					LStmt.setString("QRY_ID", XQueryId);
					LStmt.setBigDecimal("PRSNL_ID", LReqUserId);

					LStmt.executeUpdate();
				} else if (LIsUnitControlEnabled) {
					BigDecimal LReqOwnerId = (BigDecimal) WaiterFactory
							.getSession().getContext().getTopic("OWNER_ID");

					LStmt
							.prepare("UPDATE SCM_UNIT_QRY SET FLTR_COND = :FLTR_COND, "
									+ "SORT_LST = :SORT_LST WHERE QRY_ID = :QRY_ID AND "
									+ "UNIT_ID = :UNIT_ID");
					LStmt.setString("QRY_ID", XQueryId);
					LStmt.setBigDecimal("UNIT_ID", LReqOwnerId);

					LStmt.setString("FLTR_COND", LReqSchemeFltr);
					LStmt.setString("SORT_LST", LReqSchemeSort);

					LColCount = LStmt.executeUpdate();
					if (LColCount == 0) {
						LStmt
								.prepare("INSERT INTO SCM_UNIT_QRY (QRY_ID, UNIT_ID, FLTR_COND, "
										+ "SORT_LST) VALUES (:QRY_ID, :UNIT_ID, :FLTR_COND, :SORT_LST)");
						LStmt.setString("QRY_ID", XQueryId);
						LStmt.setBigDecimal("UNIT_ID", LReqOwnerId);
						LStmt.setString("FLTR_COND", LReqSchemeFltr);
						LStmt.setString("SORT_LST", LReqSchemeSort);

						LStmt.executeUpdate();
					}

					LStmt
							.prepare("DELETE FROM SCM_UNIT_QRY WHERE QRY_ID = :QRY_ID AND "
									+ "UNIT_ID = :UNIT_ID AND (FLTR_COND IS NULL OR "
									+ "$STRLEN$(FLTR_COND) "
									+ "= 0) AND (SORT_LST IS NULL OR "
									+ "$STRLEN$(SORT_LST) = 0)");
					LStmt.setString("QRY_ID", XQueryId);
					LStmt.setBigDecimal("UNIT_ID", LReqOwnerId);

					LStmt.executeUpdate();
				} else {
					// With no level enabled, the SCM_QRY row guaranteed above is updated in place
					// and never deleted, because the default is read from it.
					LStmt
							.prepare("UPDATE SCM_QRY SET FLTR_COND = :FLTR_COND, "
									+ "SORT_LST = :SORT_LST WHERE QRY_ID = :QRY_ID");
					LStmt.setString("QRY_ID", XQueryId);

					LStmt.setString("FLTR_COND", LReqSchemeFltr);
					LStmt.setString("SORT_LST", LReqSchemeSort);

					LStmt.executeUpdate();
				}
			}

			LStmt.close();

			return true;
		} catch (Exception LException) {
			ExceptionFormat.format(LException, XErrorHolder);

			return false;
		}
	}

	/**
	 * 删除方案；方案号为空（缺省方案）时不做任何处理。
	 */
	public boolean remove(String XQueryId, String XQryDescr,
			VariantHolder<String> XErrorHolder) {
		try {
			// An empty scheme id denotes the default scheme, which cannot be removed, so true is
			// returned without any permission check.
			if (XQryDescr.length() > 0) {
				SysUserPaHome LSysUserPaWaiter = (SysUserPaHome) WaiterFactory
						.getWaiter(SysUserPaHome.class);

				if (!LSysUserPaWaiter.validate(null, "SYS_QUERY_CONFIG",
						Global.UNKNOWN_ID, XErrorHolder)) {
					throw new Exception(XErrorHolder.value);
				}

				ResolveHelper LResolver = new ResolveHelper();
				LResolver.db = TxUnit.getConnection();
				LResolver.table = "SYS_QRP";

				// The key is passed as the query id followed by the scheme id, the same pair that
				// add and modify set as QRY_ID and QRP_ID.
				LResolver
						.removeByKey(new Object[] { XQueryId, XQryDescr });
			}

			return true;
		} catch (Exception LException) {
			ExceptionFormat.format(LException, XErrorHolder);

			return false;
		}
	}
}
