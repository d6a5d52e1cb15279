/*
 * Reads and maintains domains, where each domain is a SYS_DOMAIN row tied one-to-one to a SYS_UNIT
 * row through UNIT_ID. The reads getStructure, get and list all run selectSql, and get and list
 * drop rows whose domain or unit status is "D". The writes add, modify, remove and
 * confirmCandidate each check a permission through SysUserPaHome and then grant a passkey. Under
 * that passkey they write the unit, the domain row and the administrator user through other homes,
 * and revoke the passkey in a finally only if they granted it. After saving an active domain, add,
 * modify and confirmCandidate re-count active domains against the license limit. Each write then
 * notifies the domain plug-in; on failure it formats the error and marks the transaction for
 * rollback.
 */
package com.jalratro.workbench.security.waiter;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.server.Service;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysPersonnelHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysDomainHome;
import com.jalratro.workbench.security.homeintf.SysDomainPlugInHome;
import com.jalratro.workbench.security.homeintf.SysUserHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Holds only static fields, so each call works through the transaction connection from TxUnit, the
 * session context topics and homes fetched from WaiterFactory.
 */
public class SysDomainWaiter implements SysDomainHome {
	/**
	 * Message bundle named after this package plus ".Res"; it supplies the license-limit and
	 * unknown-domain messages formatted with MessageFormat below.
	 */
	private static final ResourceBundle messages = ResourceBundle.getBundle(SysDomainWaiter.class
		.getPackage().getName() + ".Res");

	/**
	 * Shared column list with no WHERE clause, so callers append " WHERE ..." or pass it to
	 * composeSql. A is the domain and B its unit; the inner join hides domains without a unit. The
	 * left joins add the administrator (C), that administrator's number within the unit as owner
	 * (D), the operator (E), B.LM_ID (F) and the controlling unit (G). Those name columns come
	 * back null when the referenced row is missing.
	 */
	private static final String selectSql = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, B.INPUT_CODE, B.LIC_TYPE, B.LIC_NUM, B.TEL_NUM, B.FAX_NUM, B.EMAIL_ADDR, B.POSTCODE, B.PROVINCE, B.CITY, B.DISTRICT, B.ADDRESS, B.WEBSITE, B.LM_ID, F.PRSNL_CODE AS LM_CODE, F.FULL_NAME AS LM_NAME, B.SHARED, B.CTRL_UNIT_ID, G.UNIT_CODE AS CTRL_UNIT_CODE, G.UNIT_NAME AS CTRL_UNIT_NAME, B.RECRUITABLE, B.SEQ_NUM, B.UNIT_STATUS, B.REMARKS, A.DOMAIN_ID, A.SA_ID, C.PRSNL_CODE AS SA_CODE, C.FULL_NAME AS SA_NAME, D.PRSNL_NUM AS SA_NUM, A.PRIV_DATE_FML, A.DOMAIN_STATUS, A.OPR_ID, E.PRSNL_CODE AS OPR_CODE, E.FULL_NAME AS OPR_NAME, A.UPD_TIME FROM ((((((SYS_DOMAIN A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL C ON (A.SA_ID = C.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER D ON (A.SA_ID = D.PRSNL_ID AND A.UNIT_ID = D.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL E ON (A.OPR_ID = E.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL F ON (B.LM_ID = F.PRSNL_ID)) LEFT OUTER JOIN SYS_UNIT G ON (B.CTRL_UNIT_ID = G.UNIT_ID))";

	// Finds or creates the administrator personnel of the domain and registers a user for it.
	private Record resolveSaUser(BigDecimal ownerId, BigDecimal saId) throws Exception {
		// The caller's OWNER_ID is saved here and put back in the finally below, so an exception
		// cannot leave the session pointing at the new domain.
		BigDecimal olderOwnerId = (BigDecimal) WaiterFactory.getSession().getContext()
			.getTopic("OWNER_ID");
		// From here on, every home called in this method runs with OWNER_ID set to the domain's
		// unit id.
		WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);

		try {
			SysUnitHome sysUnitHome = (SysUnitHome) WaiterFactory.getWaiter(SysUnitHome.class);
			SysPersonnelHome sysPrsnlHome;
			// The administrator code is the unit code plus "SA"; for unit code "U01" it is
			// "U01SA". It serves both as PRSNL_CODE and as the user's USER_NUM.
			String sa_code = sysUnitHome.getCode(ownerId) + "SA";
			VariantHolder result = new VariantHolder();
			VariantHolder error = new VariantHolder();
			RecordSet personnelRecordSet = null;
			DeltaRecordSet deltaPersonnelRecordSet;
			VariantHolder keyV;
			VariantHolder deltaV;
			// Without an administrator id, personnel is looked up by the derived code, and a new
			// personnel record is created only when none exists. This lets a repeated call reuse
			// the earlier administrator.
			if (saId == null) {
				sysPrsnlHome = (SysPersonnelHome) WaiterFactory
					.getWaiter(SysPersonnelHome.class);
				result.value = new TransientRecordSet();
				if (sysPrsnlHome.get(sa_code, result, error)) {
					personnelRecordSet = (RecordSet) result.value;
				} else {
					if (sysPrsnlHome.getStructure(result, error)) {
						personnelRecordSet = (RecordSet) result.value;
						// Builds one blank personnel record from the structure: code as derived,
						// SHARED "F", status "A", controlled by the domain's unit.
						personnelRecordSet.append();
						personnelRecordSet.getRecord(0).getField("PRSNL_CODE")
							.setString(sa_code);
						personnelRecordSet.getRecord(0).getField("SHARED").setString("F");
						personnelRecordSet.getRecord(0).getField("PRSNL_STATUS")
							.setString("A");
						personnelRecordSet.getRecord(0).getField("CTRL_UNIT_ID")
							.setNumber(ownerId);
						// The new record goes to the personnel home as a delta. The backfill
						// copies the generated values, including PRSNL_ID, back into the record
						// read at the end of this branch.
						deltaPersonnelRecordSet = new DeltaRecordSet();
						RecordSetHelper
							.saveToDeltaRecordSet(personnelRecordSet, deltaPersonnelRecordSet);
						keyV = new VariantHolder();
						deltaV = new VariantHolder();
						deltaV.value = new DeltaRecordSet();
						if (!sysPrsnlHome.add(null, deltaPersonnelRecordSet, keyV, deltaV,
							error)) {
							throw new Exception((String) error.value);
						}
						RecordSetHelper.backfillFromDeltaRecordSet(personnelRecordSet,
							(DeltaRecordSet) deltaV.value);
					} else {
						throw new Exception((String) error.value);
					}
				}
				// Both branches above leave the personnel in record 0, so the id is always read
				// from there.
				saId = personnelRecordSet.getRecord(0).getField("PRSNL_ID").getNumber();
			} else {
				// With an administrator id given, the existing personnel is loaded by that id.
				sysPrsnlHome = (SysPersonnelHome) WaiterFactory
					.getWaiter(SysPersonnelHome.class);
				result.value = new TransientRecordSet();
				if (sysPrsnlHome.get(saId, result, error)) {
					personnelRecordSet = (RecordSet) result.value;
				}
			}

			SysUserHome sysUserHome = (SysUserHome) WaiterFactory.getWaiter(SysUserHome.class);
			// The user structure comes back as an array of two record sets; only index 0 is used,
			// and add below is called with the same two-slot shape and a null second slot.
			result.value = new TransientRecordSet[] {
				new TransientRecordSet(), null
			};
			if (sysUserHome.getStructure(result, error)) {
				RecordSet set = ((RecordSet[]) result.value)[0];
				set.append();
				// Maps user fields to personnel fields, so copyFrom fills USER_ID, USER_CODE and
				// USER_NAME from PRSNL_ID, PRSNL_CODE and FULL_NAME.
				HashMap map = new HashMap();
				map.put("USER_ID", "PRSNL_ID");
				map.put("USER_CODE", "PRSNL_CODE");
				map.put("USER_NAME", "FULL_NAME");
				set.getRecord(0).copyFrom(personnelRecordSet.getRecord(0), map);
				set.getRecord(0).getField("OWNER_ID").setNumber(ownerId);

				// The administrator's menu comes from the DEFAULT_SA_MENU_ID parameter.
				String menu_id = ((SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class)).getValue("DEFAULT_SA_MENU_ID");
				set.getRecord(0).getField("MENU_ID").setString(menu_id);
				set.getRecord(0).getField("USER_NUM").setString(sa_code);
				set.getRecord(0).getField("CTRL_UNIT_ID").setNumber(ownerId);

				DeltaRecordSet deltaUserRecordSet = new DeltaRecordSet();
				RecordSetHelper.saveToDeltaRecordSet(set, deltaUserRecordSet);

				VariantHolder keyV1 = new VariantHolder();
				VariantHolder deltaV1 = new VariantHolder();
				// The user key is the pair (personnel id, owner unit id); modify and remove
				// address the administrator user by the same pair.
				Object[] keys = {
					saId, ownerId
				};
				// On success the generated values are backfilled and record 0 is returned; add and
				// confirmCandidate read USER_ID, USER_CODE and USER_NAME from it.
				if (sysUserHome.add(keys, new DeltaRecordSet[] {
					deltaUserRecordSet, null
				}, keyV1, deltaV1, error)) {
					DeltaRecordSet[] dArray = (DeltaRecordSet[]) deltaV1.value;
					RecordSetHelper.backfillFromDeltaRecordSet(set, dArray[0]);
					return set.getRecord(0);
				}
				// Both failure paths throw with the text the failing home put into error.
				throw new Exception((String) error.value);
			}
			throw new Exception((String) error.value);
		} finally {
			// Restores the caller's owner even when a step above threw.
			WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", olderOwnerId);
		}
	}

	// Fails when more active domains exist than the license allows.
	private void checkDomainLimit() throws Exception {
		// -1 means no limit. A missing or empty "domains" license property, any exception while
		// reading or parsing it, and a value of zero all skip the count, since only positive
		// values are checked.
		int maxDomains = -1;

		try {
			String maxDomainsProp = ((Service) WaiterFactory.getSession().getOwner()).getLicense()
				.getProperty("domains");
			if (maxDomainsProp != null && maxDomainsProp.length() > 0) {
				maxDomains = Integer.parseInt(maxDomainsProp);
			}
		} catch (Exception e) {
		}

		if (maxDomains > 0) {
			int cnt = 0;
			// Callers run this after saving, so the count already includes the domain just
			// written.
			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			ps.prepare("SELECT COUNT(*) AS CNT FROM SYS_DOMAIN WHERE DOMAIN_STATUS = :DOMAIN_STATUS");
			ps.setString("DOMAIN_STATUS", "A");
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				cnt = rs.getInt("CNT");
			}

			rs.close();
			ps.close();
			// The count may equal the limit. With a limit of 5, five active domains pass, and a
			// sixth gives 6 > 5 and throws; the caller then formats the message and rolls back.
			if (cnt > maxDomains) {
				throw new Exception(MessageFormat.format(messages
					.getString("MSG_DOMAINS_EXCEED_LICENSE_LIMIT"), new Object[] {
					maxDomains
				}));
			}
		}
	}

	/**
	 * Returns the column layout only, because "WHERE 1 = 2" matches no row. With a null result the
	 * layout is loaded into a throwaway set and only success is reported. Failures return false
	 * with the formatted error.
	 */
	@Override
	public boolean getStructure(VariantHolder<Object> result, VariantHolder<String> error)
		throws RemoteException {
		try {
			if (result != null && result.value == null) {
				result.value = new TransientRecordSet();
			}

			// r is a new set only when result itself is null, because a null result.value was
			// already replaced above.
			Object r = result != null ? (RecordSet) result.value : null;
			if (r == null) {
				r = new TransientRecordSet();
			}

			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			ps.prepare(selectSql + " WHERE 1 = 2");
			RecordSetHelper.loadFromResultSet(ps.executeQuery(), (RecordSet) r);
			ps.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	/**
	 * A BigDecimal key is matched against UNIT_ID and any other key is cast to String and matched
	 * against DOMAIN_ID. Domains and units with status "D" are never found. Unlike the other
	 * methods, failures here, including a key of another type, surface as RemoteException instead
	 * of a false return.
	 */
	@Override
	public boolean get(Object key, VariantHolder<Object> result, VariantHolder<String> error)
		throws RemoteException {
		try {
			if (result != null && result.value == null) {
				result.value = new TransientRecordSet();
			}

			// With a null result holder, only existence is tested, and nothing is loaded.
			RecordSet a = result != null ? (RecordSet) result.value : null;
			String sql = selectSql + " WHERE " + "A.DOMAIN_STATUS <> :DOMAIN_STATUS AND B.UNIT_STATUS <> :UNIT_STATUS AND ";
			if (key instanceof BigDecimal) {
				sql = sql + "A.UNIT_ID = :UNIT_ID";
			} else {
				sql = sql + "A.DOMAIN_ID = :DOMAIN_ID";
			}

			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			ps.prepare(sql);
			ps.setString("DOMAIN_STATUS", "D");
			ps.setString("UNIT_STATUS", "D");
			if (key instanceof BigDecimal) {
				ps.setBigDecimal("UNIT_ID", (BigDecimal) key);
			} else {
				ps.setString("DOMAIN_ID", (String) key);
			}

			ResultSet rs = ps.executeQuery();
			boolean found;
			if (a != null) {
				RecordSetHelper.loadFromResultSet(rs, a);
				found = a.recordCount() > 0;
			} else {
				found = rs.next();
				rs.close();
			}

			ps.close();
			// A miss returns false with an unknown-unit or unknown-domain message that shows the
			// key.
			if (!found) {
				error.value = MessageFormat.format(messages.getString(key instanceof BigDecimal
					? "MSG_UNKNOWN_DOMAIN_UNIT_ID"
					: "MSG_UNKNOWN_DOMAIN_ID"), new Object[] {
					key
				});
			}

			return found;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Requires the SYS_DOMAIN_VIEW permission. The filter is turned into SQL by composeSql against
	 * selectSql, with deleted domains and units always excluded.
	 */
	@Override
	public boolean list(Object filter, VariantHolder<Object> result, VariantHolder<String> error)
		throws RemoteException {
		try {
			SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
				.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate((Object) null, "SYS_DOMAIN_VIEW", Global.UNKNOWN_ID,
				error)) {
				throw new Exception(error.value);
			} else {
				// The caller must supply a RecordSet in result; unlike get, none is created here.
				RecordSet a = (RecordSet) result.value;
				NamedStatement ps = new NamedStatement(TxUnit.getConnection());
				// Maps each result column name to its qualified source column in selectSql, so
				// filter conditions on a name such as "SA_CODE" are written against
				// "C.PRSNL_CODE".
				HashMap names = new HashMap();
				names.put("UNIT_ID", "A.UNIT_ID");
				names.put("UNIT_CODE", "B.UNIT_CODE");
				names.put("UNIT_NAME", "B.UNIT_NAME");
				names.put("INPUT_CODE", "B.INPUT_CODE");
				names.put("LIC_TYPE", "B.LIC_TYPE");
				names.put("LIC_NUM", "B.LIC_NUM");
				names.put("TEL_NUM", "B.TEL_NUM");
				names.put("FAX_NUM", "B.FAX_NUM");
				names.put("EMAIL_ADDR", "B.EMAIL_ADDR");
				names.put("POSTCODE", "B.POSTCODE");
				names.put("PROVINCE", "B.PROVINCE");
				names.put("CITY", "B.CITY");
				names.put("DISTRICT", "B.DISTRICT");
				names.put("ADDRESS", "B.ADDRESS");
				names.put("WEBSITE", "B.WEBSITE");
				names.put("LM_ID", "B.LM_ID");
				names.put("LM_CODE", "F.PRSNL_CODE");
				names.put("LM_NAME", "F.FULL_NAME");
				names.put("SHARED", "B.SHARED");
				names.put("CTRL_UNIT_ID", "B.CTRL_UNIT_ID");
				names.put("CTRL_UNIT_CODE", "G.UNIT_CODE");
				names.put("CTRL_UNIT_NAME", "G.UNIT_NAME");
				names.put("RECRUITABLE", "B.RECRUITABLE");
				names.put("SEQ_NUM", "B.SEQ_NUM");
				names.put("UNIT_STATUS", "B.UNIT_STATUS");
				names.put("REMARKS", "B.REMARKS");
				names.put("DOMAIN_ID", "A.DOMAIN_ID");
				names.put("SA_ID", "A.SA_ID");
				names.put("SA_CODE", "C.PRSNL_CODE");
				names.put("SA_NAME", "C.FULL_NAME");
				names.put("SA_NUM", "D.PRSNL_NUM");
				names.put("PRIV_DATE_FML", "A.PRIV_DATE_FML");
				names.put("DOMAIN_STATUS", "A.DOMAIN_STATUS");
				names.put("OPR_ID", "A.OPR_ID");
				names.put("OPR_CODE", "E.PRSNL_CODE");
				names.put("OPR_NAME", "E.FULL_NAME");
				names.put("UPD_TIME", "A.UPD_TIME");
				ProvideHelper.composeSql(ps, selectSql, "A.DOMAIN_STATUS <> :DOMAIN_STATUS AND B.UNIT_STATUS <> :UNIT_STATUS", "",
					"", "DOMAIN_ID", filter, names);
				// Both parameters belong to the fixed condition passed to composeSql, so they are
				// bound after it has prepared the statement.
				ps.setString("DOMAIN_STATUS", "D");
				ps.setString("UNIT_STATUS", "D");
				RecordSetHelper.loadFromResultSet(ps.executeQuery(), a);
				ps.close();
				return true;
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	/**
	 * Requires SYS_DOMAIN_ADD. A null ownerKey creates a new unit from the incoming record;
	 * otherwise the existing unit is loaded. Then the domain row and its administrator are saved.
	 * resultKey receives the unit key and resultValue a delta of the saved domain.
	 */
	@Override
	public boolean add(Object ownerKey, Object value, VariantHolder<Object> resultKey,
		VariantHolder<Object> resultValue, VariantHolder<String> error) throws RemoteException {
		try {
			SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
				.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate((Object) null, "SYS_DOMAIN_ADD", Global.UNKNOWN_ID,
				error)) {
				throw new Exception(error.value);
			} else {
				// The caller's current owner decides below whether an existing unit may be
				// changed.
				BigDecimal olderOwnerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
				ResolveHelper helper = new ResolveHelper();
				helper.db = TxUnit.getConnection();
				DeltaRecordSet deltaDomainRecordSets = (DeltaRecordSet) value;
				SysInformationHome sysInfoHome = (SysInformationHome) WaiterFactory
					.getWaiter(SysInformationHome.class);
				// Remembers whether a passkey was already held, so the finally revokes only one
				// granted here.
				boolean preKey = sysUserPaHome.hasPasskey();

				try {
					sysUserPaHome.grantPasskey();
					SysUnitHome sysUnitHome = (SysUnitHome) WaiterFactory
						.getWaiter(SysUnitHome.class);
					VariantHolder unitResult = new VariantHolder();
					unitResult.value = new TransientRecordSet();
					RecordSet unitRs;
					// For a new unit the record starts from the unit structure; for an existing
					// one it must be found by ownerKey, or the add fails.
					if (ownerKey == null) {
						if (!sysUnitHome.getStructure(unitResult, error)) {
							throw new Exception(error.value);
						}

						unitRs = (RecordSet) unitResult.value;
						unitRs.append();
					} else if (!sysUnitHome.get(ownerKey, unitResult, error)) {
						throw new Exception(error.value);
					} else {
						unitRs = (RecordSet) unitResult.value;
					}

					// Fields of the incoming domain record overwrite the unit's fields, and a unit
					// without a status gets "A".
					unitRs.getRecord(0).copyFrom(deltaDomainRecordSets.getNewRecord(0), null);
					if (unitRs.getRecord(0).getField("UNIT_STATUS").isNull()) {
						unitRs.getRecord(0).getField("UNIT_STATUS").setString("A");
					}

					DeltaRecordSet deltaUnitRecordSets = new DeltaRecordSet();
					RecordSetHelper.saveToDeltaRecordSet(unitRs, deltaUnitRecordSets);
					VariantHolder unitResultValue = new VariantHolder();
					unitResultValue.value = new DeltaRecordSet();
					// Adding the unit puts the new unit key into resultKey, which becomes the
					// domain's UNIT_ID and the administrator's owner below.
					if (ownerKey == null) {
						if (!sysUnitHome.add(ownerKey, deltaUnitRecordSets, resultKey,
							unitResultValue, error)) {
							throw new Exception(error.value);
						}

						RecordSetHelper.backfillFromDeltaRecordSet(unitRs,
							(DeltaRecordSet) unitResultValue.value);
					} else {
						// An existing unit is written only when the delta holds exactly one record
						// and the unit's CTRL_UNIT_ID equals the caller's OWNER_ID. With OWNER_ID
						// 10, a unit controlled by 10 is modified, and one controlled by 20 is
						// left as stored while the domain is still saved.
						resultKey.value = ownerKey;
						if (deltaUnitRecordSets.recordCount() == 1 && unitRs
							.getRecord(0).getField("CTRL_UNIT_ID").getNumber()
							.compareTo(olderOwnerId) == 0) {
							if (!sysUnitHome
								.modify(ownerKey, deltaUnitRecordSets, resultKey,
									unitResultValue, error)) {
								throw new Exception(error.value);
							}

							RecordSetHelper.backfillFromDeltaRecordSet(unitRs,
								(DeltaRecordSet) unitResultValue.value);
						}
					}

					// Copies the unit fields, with any generated values, back into the domain
					// record so it carries UNIT_ID and the unit columns.
					unitRs.getRecord(0).copyTo(deltaDomainRecordSets.getNewRecord(0), null);
					// Stamps the operator from the session's USER_ID, USER_NUMBER and USER_NAME
					// topics and the time from the information home.
					deltaDomainRecordSets.getNewRecord(0)
						.getField("OPR_ID")
						.setNumber(
							(BigDecimal) WaiterFactory.getSession().getContext()
								.getTopic("USER_ID"));
					deltaDomainRecordSets.getNewRecord(0)
						.getField("OPR_CODE")
						.setString(
							(String) WaiterFactory.getSession().getContext()
								.getTopic("USER_NUMBER"));
					deltaDomainRecordSets.getNewRecord(0)
						.getField("OPR_NAME")
						.setString(
							(String) WaiterFactory.getSession().getContext()
								.getTopic("USER_NAME"));
					deltaDomainRecordSets.getNewRecord(0).getField("UPD_TIME")
						.setTimestamp(sysInfoHome.now());
					// A null SA_ID makes resolveSaUser find or create the administrator from the
					// unit code.
					BigDecimal saId = null;
					if (!deltaDomainRecordSets.getNewRecord(0).getField("SA_ID").isNull()) {
						saId = deltaDomainRecordSets.getNewRecord(0).getField("SA_ID")
							.getNumber();
					}

					// The administrator user's id, code and name then overwrite the SA fields of
					// the domain record.
					Record record = this.resolveSaUser((BigDecimal) resultKey.value, saId);
					deltaDomainRecordSets.getNewRecord(0).getField("SA_ID")
						.setNumber(record.getField("USER_ID").getNumber());
					deltaDomainRecordSets.getNewRecord(0).getField("SA_CODE")
						.setString(record.getField("USER_CODE").getString());
					deltaDomainRecordSets.getNewRecord(0).getField("SA_NAME")
						.setString(record.getField("USER_NAME").getString());
					// The save writes SYS_DOMAIN with UNIT_ID fixed to the unit key and
					// DOMAIN_STATUS "D" as the deleted mark; PRIV_DATE_FML is listed in
					// omitFields.
					helper.table = "SYS_DOMAIN";
					helper.option = 1;
					HashMap foreignKeys = new HashMap();
					foreignKeys.put("UNIT_ID", resultKey.value);
					helper.foreignKeyValues = foreignKeys;
					HashMap deletedMarks = new HashMap();
					deletedMarks.put("DOMAIN_STATUS", "D");
					helper.deletedMarks = deletedMarks;
					helper.omitFields = new String[] {
						"PRIV_DATE_FML"
					};
					helper.save(deltaDomainRecordSets);
					// The license limit is checked only when the saved status is "A", and after
					// the save so the new domain is counted.
					if (deltaDomainRecordSets.getNewRecord(0).getField("DOMAIN_STATUS")
						.getString().equals("A")) {
						this.checkDomainLimit();
					}

					// The result is a fresh delta built from the saved domain record.
					DeltaRecordSet s = new DeltaRecordSet();
					RecordSetHelper.saveToDeltaRecordSet(deltaDomainRecordSets, s);
					resultValue.value = s;
				} finally {
					// A passkey the caller already held stays in place.
					if (!preKey) {
						sysUserPaHome.revokePasskey();
					}

				}

				((SysDomainPlugInHome) WaiterFactory.getWaiter(SysDomainPlugInHome.class))
					.added(deltaDomainRecordSets.getNewRecord(0).getField("UNIT_ID").getNumber());
				// After the plug-in is told of the new unit, and with the passkey already revoked,
				// the domain's unit code is registered with download control for that unit's
				// domain map.
				BigDecimal unitId = deltaDomainRecordSets.getNewRecord(0).getField("UNIT_ID").getNumber();
				String unitCode = deltaDomainRecordSets.getNewRecord(0).getField("UNIT_CODE").getString();
				SysDataExchangePlugInHome sysDePlugInHome = (SysDataExchangePlugInHome) WaiterFactory
					.getWaiter(SysDataExchangePlugInHome.class);
				((SysDownloadControlHome) WaiterFactory.getWaiter(SysDownloadControlHome.class))
					.register(sysDePlugInHome.getDomainMap(unitId), Global.GLOBAL_ID, "SYS_DOMAIN",
						unitCode, unitCode, "O");
				return true;
			}
		} catch (Exception e) {
			// Every failure, including a failed permission check, is reported through error and
			// also marks the whole transaction for rollback, undoing the unit and user written
			// above.
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Requires SYS_DOMAIN_MODIFY. key is the unit key, which must already exist; the unit is
	 * updated under the same ownership rule as add. The domain row is saved only when its
	 * administrator user exists.
	 */
	@Override
	public boolean modify(Object key, Object value, VariantHolder<Object> resultKey,
		VariantHolder<Object> resultValue, VariantHolder<String> error) throws RemoteException {
		try {
			SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
				.getWaiter(SysUserPaHome.class);

			if (!sysUserPaHome.validate((Object) null, "SYS_DOMAIN_MODIFY", Global.UNKNOWN_ID,
				error)) {
				throw new Exception(error.value);
			}
			BigDecimal olderOwnerId = (BigDecimal) WaiterFactory.getSession()
				.getContext().getTopic("OWNER_ID");
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			DeltaRecordSet deltaDomainValue = (DeltaRecordSet) value;
			SysInformationHome sysInfoHome = (SysInformationHome) WaiterFactory
				.getWaiter(SysInformationHome.class);
			// resultKey is set first, so it already holds the unit key when used as the user key
			// and the foreign key below.
			resultKey.value = key;
			boolean preKey = sysUserPaHome.hasPasskey();

			try {
				sysUserPaHome.grantPasskey();
				SysUnitHome sysUnitHome = (SysUnitHome) WaiterFactory
					.getWaiter(SysUnitHome.class);
				VariantHolder unitResult = new VariantHolder();
				unitResult.value = new TransientRecordSet();
				if (!sysUnitHome.get(key, unitResult, error)) {
					throw new Exception(error.value);
				}

				RecordSet unitRs = (RecordSet) unitResult.value;
				// Incoming domain fields overwrite the loaded unit, and the unit is modified only
				// when the delta holds exactly one record and CTRL_UNIT_ID equals the caller's
				// OWNER_ID.
				unitRs.getRecord(0).copyFrom(deltaDomainValue.getNewRecord(0), null);
				DeltaRecordSet deltaUnitRecordSets = new DeltaRecordSet();
				RecordSetHelper.saveToDeltaRecordSet(unitRs, deltaUnitRecordSets);
				if (deltaUnitRecordSets.recordCount() == 1 && unitRs
					.getRecord(0).getField("CTRL_UNIT_ID").getNumber()
					.compareTo(olderOwnerId) == 0) {
					VariantHolder unitResultValue = new VariantHolder();
					unitResultValue.value = new DeltaRecordSet();
					if (!sysUnitHome.modify(key, deltaUnitRecordSets, resultKey,
						unitResultValue, error)) {
						throw new Exception(error.value);
					}

					RecordSetHelper.backfillFromDeltaRecordSet(unitRs,
						(DeltaRecordSet) unitResultValue.value);
				}

				// The unit values flow back into the domain record before it is saved.
				unitRs.getRecord(0).copyTo(deltaDomainValue.getNewRecord(0), null);
				SysUserHome sysUserHome = (SysUserHome) WaiterFactory
					.getWaiter(SysUserHome.class);
				VariantHolder userResult = new VariantHolder();
				// The administrator user is looked up by (SA_ID, unit key); if there is no such
				// user, modify fails before anything is saved to the domain.
				Object[] userKey = {
					deltaDomainValue.getNewRecord(0).getField("SA_ID").getNumber(),
					resultKey.value
				};
				if (!sysUserHome.get(userKey, userResult, error)) {
					throw new Exception(error.value);
				}

				// The operator is stamped here from USER_ID, USER_CODE and USER_NAME.
				deltaDomainValue.getNewRecord(0)
					.getField("OPR_ID")
					.setNumber(
						(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("USER_ID"));
				deltaDomainValue.getNewRecord(0)
					.getField("OPR_CODE")
					.setString(
						(String) WaiterFactory.getSession().getContext()
							.getTopic("USER_CODE"));
				deltaDomainValue.getNewRecord(0)
					.getField("OPR_NAME")
					.setString(
						(String) WaiterFactory.getSession().getContext()
							.getTopic("USER_NAME"));
				deltaDomainValue.getNewRecord(0).getField("UPD_TIME")
					.setTimestamp(sysInfoHome.now());
				// Same save settings as add, except that no deleted mark is passed.
				helper.table = "SYS_DOMAIN";
				helper.option = 1;
				HashMap foreignKeys = new HashMap();
				foreignKeys.put("UNIT_ID", resultKey.value);
				helper.foreignKeyValues = foreignKeys;
				helper.omitFields = new String[] {
					"PRIV_DATE_FML"
				};
				helper.save(deltaDomainValue);
				// An active domain is re-counted against the license limit after saving.
				if (deltaDomainValue.getNewRecord(0).getField("DOMAIN_STATUS").getString()
					.equals("A")) {
					this.checkDomainLimit();
				}

				DeltaRecordSet s = new DeltaRecordSet();
				RecordSetHelper.saveToDeltaRecordSet(deltaDomainValue, s);
				resultValue.value = s;
			} finally {
				if (!preKey) {
					sysUserPaHome.revokePasskey();
				}

			}

			((SysDomainPlugInHome) WaiterFactory.getWaiter(SysDomainPlugInHome.class))
				.modified(deltaDomainValue.getNewRecord(0).getField("UNIT_ID").getNumber());
			// Notifies the plug-in, then re-registers the unit code with download control, outside
			// the passkey block.
			BigDecimal unitId1 = deltaDomainValue.getNewRecord(0).getField("UNIT_ID").getNumber();
			String unitCode1 = deltaDomainValue.getNewRecord(0).getField("UNIT_CODE").getString();
			SysDataExchangePlugInHome sysDePlugInHome1 = (SysDataExchangePlugInHome) WaiterFactory
				.getWaiter(SysDataExchangePlugInHome.class);
			((SysDownloadControlHome) WaiterFactory.getWaiter(SysDownloadControlHome.class))
				.register(sysDePlugInHome1.getDomainMap(unitId1), Global.GLOBAL_ID, "SYS_DOMAIN",
					unitCode1, unitCode1, "O");
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Requires SYS_DOMAIN_DELETE; key must be the unit id as a BigDecimal. The domain row and then
	 * its administrator user are removed, and the removal is announced and audited.
	 */
	@Override
	public boolean remove(Object key, VariantHolder<String> error) throws RemoteException {
		try {
			SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
				.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate((Object) null, "SYS_DOMAIN_DELETE", Global.UNKNOWN_ID,
				error)) {
				throw new Exception(error.value);
			}
			BigDecimal unitId = (BigDecimal) key;
			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			// The administrator id, domain id and unit code are read before the removal, because
			// the user removal, the download-control entry and the audit all need them afterwards.
			ps.prepare("SELECT A.DOMAIN_ID, A.SA_ID, B.UNIT_CODE FROM SYS_DOMAIN A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID) WHERE A.UNIT_ID = :UNIT_ID");
			ps.setBigDecimal("UNIT_ID", (BigDecimal) key);
			ResultSet rs = ps.executeQuery();
			rs.next();
			BigDecimal saId = rs.getBigDecimal("SA_ID");
			String domainId = rs.getString("DOMAIN_ID");
			String unitCode = rs.getString("UNIT_CODE");
			rs.close();
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "SYS_DOMAIN";
			HashMap deletedMarks = new HashMap();
			deletedMarks.put("DOMAIN_STATUS", "D");
			helper.deletedMarks = deletedMarks;
			// Removes by the unit key, with DOMAIN_STATUS "D" as the deleted mark.
			helper.removeByKey(key);
			boolean preKey = sysUserPaHome.hasPasskey();
			BigDecimal olderOwnerId = (BigDecimal) WaiterFactory.getSession()
				.getContext().getTopic("OWNER_ID");

			try {
				sysUserPaHome.grantPasskey();
				SysUserHome sysUserHome = (SysUserHome) WaiterFactory
					.getWaiter(SysUserHome.class);
				// The user is removed with OWNER_ID switched to the removed domain's unit; the
				// finally restores the caller's owner and revokes the passkey in either outcome.
				WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", (BigDecimal) key);
				if (!sysUserHome.remove(new Object[] {
					saId, key
				}, error)) {
					throw new Exception(error.value);
				}
			} finally {
				if (!preKey) {
					sysUserPaHome.revokePasskey();
				}

				WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", olderOwnerId);
			}

			((SysDomainPlugInHome) WaiterFactory.getWaiter(SysDomainPlugInHome.class))
				.removed(unitId);
			// The download control entry uses the unit code read before the removal.
			SysDataExchangePlugInHome sysDePlugInHome = (SysDataExchangePlugInHome) WaiterFactory
				.getWaiter(SysDataExchangePlugInHome.class);
			((SysDownloadControlHome) WaiterFactory.getWaiter(SysDownloadControlHome.class))
				.register(sysDePlugInHome.getDomainMap(unitId), Global.GLOBAL_ID, "SYS_DOMAIN",
					unitCode, unitCode, "O");
			// The audit entry records the removed domain's id.
			Object[] auditArgs = new Object[] {
				domainId
			};
			((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(null,
				"SYS_DOMAIN_DELETE", auditArgs);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Requires SYS_DOMAIN_ADD. Makes the unit an active domain with an administrator found or
	 * created from the unit code. The existing SYS_DOMAIN row is updated; when none exists, a row
	 * is inserted whose DOMAIN_ID is the unit code. The license limit is checked afterwards.
	 */
	@Override
	public boolean confirmCandidate(BigDecimal unitId, VariantHolder<String> error)
		throws RemoteException {
		try {
			SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
				.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate((Object) null, "SYS_DOMAIN_ADD", Global.UNKNOWN_ID, error)) {
				throw new Exception(error.value);
			}
			SysInformationHome sysInfoHome = (SysInformationHome) WaiterFactory
				.getWaiter(SysInformationHome.class);
			BigDecimal oprId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");
			// One timestamp is taken up front and used by both the update and the insert.
			Timestamp updTime = new Timestamp(sysInfoHome.now().getTime());
			boolean preKey = sysUserPaHome.hasPasskey();

			try {
				sysUserPaHome.grantPasskey();
				NamedStatement ps = new NamedStatement(TxUnit.getConnection());
				// The administrator is resolved before the domain row is written, since SA_ID
				// needs its id.
				Record saRecord = this.resolveSaUser(unitId, (BigDecimal) null);
				BigDecimal saId = saRecord.getField("USER_ID").getNumber();
				ps.prepare("UPDATE SYS_DOMAIN SET SA_ID = :SA_ID, DOMAIN_STATUS = :DOMAIN_STATUS, OPR_ID = :OPR_ID, UPD_TIME = :UPD_TIME WHERE UNIT_ID = :UNIT_ID ");
				ps.setBigDecimal("SA_ID", saId);
				ps.setString("DOMAIN_STATUS", "A");
				ps.setBigDecimal("OPR_ID", oprId);
				ps.setTimestamp("UPD_TIME", updTime);
				ps.setBigDecimal("UNIT_ID", unitId);
				int i = ps.executeUpdate();
				// Zero updated rows means the unit has no domain row yet, so one is inserted with
				// the same values.
				if (i == 0) {
					String domainId = ((SysUnitHome) WaiterFactory.getWaiter(SysUnitHome.class))
						.getCode(unitId);
					ps.prepare("INSERT INTO SYS_DOMAIN (UNIT_ID, DOMAIN_ID, SA_ID, DOMAIN_STATUS, OPR_ID, UPD_TIME) VALUES (:UNIT_ID, :DOMAIN_ID, :SA_ID, :DOMAIN_STATUS, :OPR_ID, :UPD_TIME)");
					ps.setBigDecimal("UNIT_ID", unitId);
					ps.setString("DOMAIN_ID", domainId);
					ps.setBigDecimal("SA_ID", saId);
					ps.setString("DOMAIN_STATUS", "A");
					ps.setBigDecimal("OPR_ID", oprId);
					ps.setTimestamp("UPD_TIME", updTime);
					ps.executeUpdate();
				}

				ps.close();
				// Runs after the write, so this domain counts as active; exceeding the limit rolls
				// everything back, including the administrator.
				this.checkDomainLimit();
			} finally {
				if (!preKey) {
					sysUserPaHome.revokePasskey();
				}

			}

			((SysDomainPlugInHome) WaiterFactory.getWaiter(SysDomainPlugInHome.class)).added(unitId);
			// Only the domain plug-in is notified here; no download control entry is registered.
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}
}
