/*
 * Looks up people of a given personnel type in SYS_PRSNL: get finds one person by numeric id or by
 * code, and list returns rows picked by a caller's filter. Both use the same base SELECT, which
 * joins the controlling unit and the operator's own personnel row for their codes and names. Both
 * also require a SYS_PRSNL_CLSF row with the requested type. get rethrows any failure as
 * RemoteException, while list reports failures through the message holder and returns false.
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
import com.jalratro.workbench.document.homeintf.SysPersonnelOfTypeHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class SysPersonnelOfTypeWaiter implements SysPersonnelOfTypeHome {

  /**
   * Has no WHERE clause, so get appends its own and list passes it to ProvideHelper.composeSql.
   * The left joins keep people whose unit or operator has no matching row, with nulls in those
   * columns.
   */
  private static final String baseQuery =
      "SELECT A.PRSNL_ID, A.PRSNL_CODE, A.SURNAME, A.GIVEN_NAME, "
          + "A.FULL_NAME, A.GENDER, A.ID_TYPE, A.ID_NUM, A.OFFICE_NUM, "
          + "A.MOBILE_NUM ,A.HOME_NUM, A.FAX_NUM, A.EMAIL_ADDR, A.POSTCODE, "
          + "A.PROVINCE, A.CITY, A.DISTRICT, A.ADDRESS, A.SHARED "
          + ",A.CTRL_UNIT_ID, B.UNIT_CODE AS CTRL_UNIT_CODE, "
          + "B.UNIT_NAME AS CTRL_UNIT_NAME, A.SEQ_NUM, A.OPR_ID, "
          + "C.PRSNL_CODE AS OPR_CODE, C.FULL_NAME AS OPR_NAME, A.UPD_TIME, "
          + "A.REMARKS, A.PRSNL_STATUS " + "FROM ((SYS_PRSNL A "
          + "LEFT OUTER JOIN SYS_UNIT B ON (A.CTRL_UNIT_ID = B.UNIT_ID)) "
          + "LEFT OUTER JOIN SYS_PRSNL C ON (A.OPR_ID = C.PRSNL_ID))";

  /**
   * Null until the first lookup by code reads SHIELD_INACTIVE_PERSONNEL. After that the value is
   * kept in this static field, so later changes to the parameter are not picked up here.
   */
  private static Boolean shieldInactive = null;

  /**
   * The key's runtime type picks the lookup: a BigDecimal is matched against PRSNL_ID, and
   * anything else is cast to String and matched against PRSNL_CODE, so another type ends as
   * RemoteException.
   */
  public boolean get(Object key, String personnelType,
      VariantHolder<Object> records, VariantHolder<String> message)
      throws RemoteException {
    try {
      // An empty holder gets a fresh record set to load into, while a null holder means only
      // existence is checked.
      if (records != null && records.value == null) {
        records.value = new TransientRecordSet();
      }
      RecordSet rs = (RecordSet) (records == null ? null : records.value);

      // Only lookups by code are restricted to active personnel, and only when the parameter is set
      boolean isActive = !(key instanceof BigDecimal);

      if (isActive) {

        if (shieldInactive == null) {
          shieldInactive =
              BoolStr
                  .getBoolean(((SysParameterHome) WaiterFactory
                      .getWaiter(SysParameterHome.class))
                      .getValue("SHIELD_INACTIVE_PERSONNEL"));
        }
        // From here isActive picks the status test: true keeps only status A, and false keeps
        // every status except D. Example: key "E01" with the parameter true gives A.PRSNL_CODE =
        // :PRSNL_CODE AND A.PRSNL_STATUS = 'A', while key 1001 gives A.PRSNL_ID = :PRSNL_ID AND
        // A.PRSNL_STATUS <> 'D'.
        isActive = shieldInactive;
      }
      String query =
          baseQuery
              + "WHERE "
              + (key instanceof BigDecimal ? "A.PRSNL_ID = :PRSNL_ID"
                  : "A.PRSNL_CODE = :PRSNL_CODE")
              + " AND "
              + (isActive ? "A.PRSNL_STATUS = :PRSNL_STATUS"
                  : "A.PRSNL_STATUS <> :PRSNL_STATUS")
              + " AND EXISTS (SELECT 1 FROM SYS_PRSNL_CLSF Y "
              + "WHERE A.PRSNL_ID = Y.PRSNL_ID AND Y.PRSNL_TYPE = :PRSNL_TYPE)";

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(query);

      ns.setString("PRSNL_STATUS", isActive ? "A" : "D");
      ns.setString("PRSNL_TYPE", personnelType);

      if (key instanceof BigDecimal) {
        ns.setBigDecimal("PRSNL_ID", (BigDecimal) key);
      } else {
        ns.setString("PRSNL_CODE", (String) key);
      }

      boolean ret = false;
      ResultSet resultset = ns.executeQuery();

      // With a record set, every matching row is loaded and counted. Without one, only the first
      // row is fetched to prove existence.
      if (rs != null) {
        RecordSetHelper.loadFromResultSet(resultset, rs);
        ret = rs.recordCount() > 0;
      } else {
        ret = resultset.next();
        resultset.close();
      }
      ns.close();

      // message is dereferenced only on a miss.
      if (!ret) {
        message.value =
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                DataModel.getDefault().getCaption("SYS_PRSNL"), key);
      }

      return ret;

    } catch (Exception e) {
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  public boolean list(String personnelType, Object filter,
      VariantHolder<Object> records, VariantHolder<String> message)
      throws RemoteException {
    try {
      // Unlike in get, records and its value must be non-null, because rows are loaded straight
      // into this record set.
      RecordSet rs = (RecordSet) records.value;

      // Keys match the base query's column aliases and map them to qualified columns of the joined
      // tables; the map is handed to composeSql with the filter.
      HashMap<String, String> fieldMap = new HashMap<String, String>();
      fieldMap.put("PRSNL_ID", "A.PRSNL_ID");
      fieldMap.put("PRSNL_CODE", "A.PRSNL_CODE");
      fieldMap.put("SURNAME", "A.SURNAME");
      fieldMap.put("GIVEN_NAME", "A.GIVEN_NAME");
      fieldMap.put("FULL_NAME", "A.FULL_NAME");
      fieldMap.put("GENDER", "A.GENDER");
      fieldMap.put("ID_TYPE", "A.ID_TYPE");
      fieldMap.put("ID_NUM", "A.ID_NUM");
      fieldMap.put("OFFICE_NUM", "A.OFFICE_NUM");
      fieldMap.put("MOBILE_NUM", "A.MOBILE_NUM");
      fieldMap.put("HOME_NUM", "A.HOME_NUM");
      fieldMap.put("FAX_NUM", "A.FAX_NUM");
      fieldMap.put("EMAIL_ADDR", "A.EMAIL_ADDR");
      fieldMap.put("POSTCODE", "A.POSTCODE");
      fieldMap.put("PROVINCE", "A.PROVINCE");
      fieldMap.put("CITY", "A.CITY");
      fieldMap.put("DISTRICT", "A.DISTRICT");
      fieldMap.put("ADDRESS", "A.ADDRESS");
      fieldMap.put("SHARED", "A.SHARED");
      fieldMap.put("CTRL_UNIT_ID", "A.CTRL_UNIT_ID");
      fieldMap.put("CTRL_UNIT_CODE", "B.UNIT_CODE");
      fieldMap.put("CTRL_UNIT_NAME", "B.UNIT_NAME");
      fieldMap.put("SEQ_NUM", "A.SEQ_NUM");
      fieldMap.put("OPR_ID", "A.OPR_ID");
      fieldMap.put("OPR_CODE", "C.PRSNL_CODE");
      fieldMap.put("OPR_NAME", "C.FULL_NAME");
      fieldMap.put("UPD_TIME", "A.UPD_TIME");
      fieldMap.put("PRSNL_STATUS", "A.PRSNL_STATUS");
      fieldMap.put("REMARKS", "A.REMARKS");

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // Nothing else prepares ns, so composeSql has to prepare it before the two parameters below
      // are bound. The fixed condition drops status D and requires the requested type.
      ProvideHelper.composeSql(
          ns,

          baseQuery,
          "A.PRSNL_STATUS <> :PRSNL_STATUS"
              + " AND EXISTS (SELECT 1 FROM SYS_PRSNL_CLSF Y "
              + "WHERE A.PRSNL_ID = Y.PRSNL_ID AND Y.PRSNL_TYPE = :PRSNL_TYPE)",
          "",
          "",

          "A.PRSNL_CODE", filter, fieldMap);

      ns.setString("PRSNL_STATUS", "D");
      ns.setString("PRSNL_TYPE", personnelType);
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);

      ns.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      return false;
    }
  }

}
