/*
 * Reads and changes a user's roles and privileges within an owner. The user and owner IDs are
 * passed as a two-element array, or taken from the session when ids is null. Read calls run named
 * SQL through NamedStatement on the TxUnit connection and load the rows into a RecordSet the
 * caller places in result.value; a failure is reported as false with a formatted message in error.
 * Checks first classify the user with getRelation: the system administrator passes everything, and
 * a domain administrator is judged by SysUnitPaHome. Anyone else is judged on their own grants
 * plus those of users who list them as deputy, reached directly, through roles, or through
 * dependent privileges. A session passkey skips every check, and allocate saves role and privilege
 * deltas while UserPaAdapter logs each grant and revocation into SYS_USER_PA.
 */
package com.jalratro.workbench.security.waiter;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.Session;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysOwnerPersonnelHome;
import com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysDomainHome;
import com.jalratro.workbench.security.homeintf.SysUnitPaHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Server-side implementation of SysUserPaHome, obtained through WaiterFactory. It keeps no
 * per-call state, and several methods call other methods of the same interface through
 * WaiterFactory.getWaiter rather than through this.
 */
public class SysUserPaWaiter implements SysUserPaHome {
  /**
   * The sign-in, offline/online and not-granted messages come from the Res bundle in this package,
   * which is loaded once when the class is initialized.
   */
  private static final ResourceBundle bundle = ResourceBundle.getBundle(
      SysUserPaWaiter.class.getPackage().getName() + ".Res");

  /**
   * Builds the default {USER_ID, OWNER_ID} pair from the session context; every public method uses
   * it when ids is null. Because && binds tighter than ||, the pair is accepted in two cases: when
   * both topics are set, or when the session is a service link whose family is not WEB. In the
   * second case a missing ID becomes Global.UNKNOWN_ID. Any other session, such as a WEB link
   * without an owner, gets the sign-in-required exception.
   */
  private Object getSessionIds() throws Exception {
    // Get USER_ID of this session
    BigDecimal usrId = (BigDecimal) WaiterFactory.getSession().getContext().
        getTopic("USER_ID");
    // Get OWNER_ID of this session
    BigDecimal ownId = (BigDecimal) WaiterFactory.getSession().getContext().
        getTopic("OWNER_ID");
    if ( (usrId != null && ownId != null) ||
        WaiterFactory.getSession().isServiceLink() &&
        !"WEB".equalsIgnoreCase( ( (Session) WaiterFactory.getSession())
                                .getFamily())) {
      if (usrId == null) {
        usrId = Global.UNKNOWN_ID;
      }
      if (ownId == null) {
        ownId = Global.UNKNOWN_ID;
      }
      // User first and owner second is the order every caller unpacks at indexes 0 and 1.
      return new Object[] {
          usrId, ownId};
    }
    else {
      throw new Exception(bundle.getString("MSG_SIGN_IN_IS_REQUIRED"));
    }
  }

  /**
   * Classifies the user against the owner. It returns 0 when the user equals Global.SA_ID, and 1
   * when the user equals the SA_ID field of the first domain record that SysDomainHome.get
   * returns. Every other case returns 2, including a missing domain, an empty record set, a null
   * field or any exception, so those users fall through to the grant-by-grant checks instead of
   * seeing an error.
   */
  private int getRelation(BigDecimal ownerId, BigDecimal userId) {
    if (userId.compareTo(Global.SA_ID) == 0) {
      return 0;
    }

    VariantHolder usrOwnerId = new VariantHolder();
    try {
      SysDomainHome sysDomainHome = (SysDomainHome)
          WaiterFactory.getWaiter(SysDomainHome.class);
      VariantHolder sysDomain = new VariantHolder();
      // The holder is given an empty TransientRecordSet before the call, and record 0 of it is
      // read once get returns true.
      sysDomain.value = new TransientRecordSet();
      if (!sysDomainHome.get(ownerId, sysDomain, usrOwnerId)) {
        return 2; //stranger
      }
      if (userId.compareTo( ( (RecordSet) sysDomain.value).getRecord(0).
                           getField("SA_ID").getNumber()) == 0) {
        return 1; //domain administrator
      }
      else {
        return 2; //stranger
      }
    }
    catch (Exception ex) {
      return 2; //stranger
    }
  }

  /**
   * 获取拥有给定用户的给定身份（通过权限）所拥有的角色清单
   *
   * @param ids Object
   * @param result VariantHolder
   * @param error VariantHolder
   * @return boolean
   */
  public boolean getRoles(Object ids, VariantHolder<Object> result, VariantHolder<String> error) {
    try {
      BigDecimal usrId, ownId;
      // A null ids falls back to the session pair. A non-null value must be an Object[] holding
      // BigDecimal user and owner IDs; anything else fails the casts below, and the method returns
      // false.
      if (ids == null) {
        ids = this.getSessionIds();
      }
      usrId = (BigDecimal) ( (Object[]) ids)[0];
      ownId = (BigDecimal) ( (Object[]) ids)[1];

      // The view check passes ids as null, so it tests the signed-in caller's
      // SYS_USER_PRIVILEGE_VIEW, not the privileges of the user being listed. Global.UNKNOWN_ID as
      // the unit makes validate accept any grant of that privilege, whatever its unit.
      SysUserPaHome abilHome = (SysUserPaHome)
                               WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!abilHome.validate(null, "SYS_USER_PRIVILEGE_VIEW", Global.UNKNOWN_ID,
                             error)) {
        throw new Exception(error.value);
      }

      // result.value must already hold a RecordSet; the query rows are loaded into that
      // caller-owned object, and result is never reassigned.
      RecordSet recordSet = (RecordSet) result.value;
      Connection conn = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(conn);

      //Prepare SQL statements
      String sql =
          "SELECT A.ROLE_ID, B.DESCRIPTION, A.UNLIMITED, A.UG_ID, D.UG_NUM, D.UG_NAME, A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME "
          +
          "FROM ((SYS_USER_ROLE A INNER JOIN SYS_ROLE B ON (A.ROLE_ID = B.ROLE_ID)) "
          +
          "LEFT OUTER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) " +
          "LEFT OUTER JOIN SYS_UG D ON (A.UG_ID = D.UG_ID) " +

          "WHERE A.OWNER_ID = :OWNER_ID AND A.USER_ID = :USER_ID " +
          "ORDER BY A.ROLE_ID";
      // The inner join to SYS_ROLE drops assignments whose role has no SYS_ROLE row. Unit and
      // unit-group names are outer-joined, so they stay null when UNIT_ID or UG_ID matches
      // nothing.
      stmt.prepare(sql);

      //Execute query
      stmt.setBigDecimal("OWNER_ID", ownId);
      stmt.setBigDecimal("USER_ID", usrId);
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);
      stmt.close();

      return true;
    }
    catch (Exception ex) {
      // ExceptionFormat.format writes the failure text into error. Every read method here reports
      // failures this way and returns false instead of throwing.
      ExceptionFormat.format(ex, error);

      return false;
    }
  }


  /**
   * 获取拥有给定用户的给定身份（通过权限）所拥有的权限清单
   *
   * @param ids Object
   * @param result VariantHolder
   * @param error VariantHolder
   * @return boolean
   */
  public boolean getPrivileges(Object ids, VariantHolder<Object> result,
                               VariantHolder<String> error) {
    try {
      BigDecimal usrId, ownId;
      if (ids == null) {
        ids = this.getSessionIds();
      }
      usrId = (BigDecimal) ( (Object[]) ids)[0];
      ownId = (BigDecimal) ( (Object[]) ids)[1];

      SysUserPaHome abilHome = (SysUserPaHome)
                               WaiterFactory.getWaiter(SysUserPaHome.class);
      // Same caller-side view check as getRoles, again against the session user rather than the
      // listed one.
      if (!abilHome.validate(null, "SYS_USER_PRIVILEGE_VIEW", Global.UNKNOWN_ID,
                             error)) {
        throw new Exception(error.value);
      }

      // Same shape as getRoles, but over SYS_USER_PRIV joined to SYS_PRIVILEGE, with PRIV_TYPE
      // added and the rows ordered by PRIV_ID.
      RecordSet recordSet = (RecordSet) result.value;
      Connection conn = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(conn);

      //Prepare SQL statements
      String sql =
          "SELECT A.PRIV_ID, B.DESCRIPTION,B.PRIV_TYPE, A.UNLIMITED, A.UG_ID, D.UG_NUM, D.UG_NAME, A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME "
          +
          "FROM ((SYS_USER_PRIV A INNER JOIN SYS_PRIVILEGE B ON (A.PRIV_ID = B.PRIV_ID)) "
          +
          "LEFT OUTER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) " +
          "LEFT OUTER JOIN SYS_UG D ON (A.UG_ID = D.UG_ID) " +
          "WHERE A.OWNER_ID = :OWNER_ID AND A.USER_ID = :USER_ID " +
          "ORDER BY A.PRIV_ID";
      stmt.prepare(sql);

      //Execute query
      stmt.setBigDecimal("OWNER_ID", ownId);
      stmt.setBigDecimal("USER_ID", usrId);
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);
      stmt.close();

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);

      return false;
    }
  }

  /**
   * 包含给定角色的所有用户清单（每个用户身份一条记录）
   *
   * @param roleId Object
   * @param result VariantHolder
   * @param error VariantHolder
   * @return boolean
   */
  public boolean getUsersByRole(Object roleId,
                                VariantHolder<Object> result,
                                VariantHolder<String> error) {
    try {
      // roleId must be a String; any other type fails the cast, and the method returns false.
      String roleId1 = (String) roleId;
      RecordSet recordSet = (RecordSet) result.value;
      Connection conn = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(conn);

      //Prepare SQL statement
      String sql =
          "SELECT A.USER_ID, A.OWNER_ID, " +
          "B.PRSNL_CODE AS USER_CODE, C.PRSNL_NUM AS USER_NUM, B.FULL_NAME AS USER_NAME " +
          "FROM (((SYS_USER_ROLE A " +
          "LEFT OUTER JOIN SYS_PRSNL B ON (A.USER_ID = B.PRSNL_ID)) " +
          "LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.USER_ID = C.PRSNL_ID AND A.OWNER_ID = C.OWNER_ID)) " +
          "LEFT OUTER JOIN SYS_USER D ON(A.USER_ID = D.USER_ID AND A.OWNER_ID = D.OWNER_ID)) " +
          "WHERE A.OWNER_ID = :OWNER_ID AND A.ROLE_ID = :ROLE_ID AND D.USER_STATUS = :USER_STATUS " +
          "ORDER BY B.PRSNL_CODE";
      // Only users whose SYS_USER row in this owner has USER_STATUS 'A' are listed: the WHERE
      // condition on D removes rows where the outer join found no SYS_USER match. Personnel code,
      // number and name stay null when SYS_PRSNL or SYS_PRSNL_OWNER has no match.
      stmt.prepare(sql);

      //Execute query
      stmt.setBigDecimal("OWNER_ID",
                         (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
      stmt.setString("ROLE_ID", roleId1);
      stmt.setString("USER_STATUS", "A");
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);
      stmt.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);

      return false;
    }

  }

  /**
   * 包含给定权限的所有用户清单（每个用户身份一条记录）
   *
   * @param privId Object
   * @param result VariantHolder
   * @param error VariantHolder
   * @return boolean
   */
  public boolean getUsersByPrivilege(Object privId,
                                     VariantHolder<Object> result,
                                     VariantHolder<String> error) {
    try {
      // Mirror of getUsersByRole over SYS_USER_PRIV, matching PRIV_ID instead of ROLE_ID, with the
      // same active-status filter and session owner.
      String privId1 = (String) privId;
      RecordSet recordSet = (RecordSet) result.value;
      Connection conn = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(conn);

      //Prepare SQL statement
      String sql =
          "SELECT A.USER_ID, A.OWNER_ID, " +
          "B.PRSNL_CODE AS USER_CODE, C.PRSNL_NUM AS USER_NUM, B.FULL_NAME AS USER_NAME " +
          "FROM (((SYS_USER_PRIV A " +
          "LEFT OUTER JOIN SYS_PRSNL B ON (A.USER_ID = B.PRSNL_ID)) " +
          "LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.USER_ID = C.PRSNL_ID AND A.OWNER_ID = C.OWNER_ID)) " +
          "LEFT OUTER JOIN SYS_USER D ON(A.USER_ID = D.USER_ID AND A.OWNER_ID = D.OWNER_ID)) " +
          "WHERE A.OWNER_ID = :OWNER_ID AND A.PRIV_ID = :PRIV_ID AND D.USER_STATUS = :USER_STATUS " +
          "ORDER BY B.PRSNL_CODE";
      stmt.prepare(sql);

      //Execute query
      stmt.setBigDecimal("OWNER_ID",
                         (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
      stmt.setString("PRIV_ID", privId1);
      stmt.setString("USER_STATUS", "A");
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);
      stmt.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);

      return false;
    }
  }

  /**
   * Lists the privileges the user can exercise in the owner, each with an UNLIMITED flag of 'T' or
   * 'F'. The SQL text depends on getRelation, and every branch passes it to
   * ProvideHelper.composeSql together with the caller's queryParams before executing.
   */
  public boolean listSummary(Object ids, Object queryParams, VariantHolder<Object> result,
                             VariantHolder<String> error) {
    try {
      BigDecimal usrId, ownId;
      if (ids == null) {
        ids = this.getSessionIds();
      }
      usrId = (BigDecimal) ( (Object[]) ids)[0];
      ownId = (BigDecimal) ( (Object[]) ids)[1];

      RecordSet recordSet = (RecordSet) result.value;
      Connection conn = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(conn);

      int relationType = this.getRelation(ownId, usrId);
      // System administrator: every SYS_PRIVILEGE row, each reported as unlimited.
      if (relationType == 0) { //system administrator
        String sql = "SELECT PRIV_ID, DESCRIPTION, PRIV_SCP, PRIV_TYPE, 'T' AS UNLIMITED " +
            "FROM SYS_PRIVILEGE";

        ProvideHelper.composeSql(stmt, sql, "", "", "",
                                 "PRIV_ID", queryParams, null);
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);
        stmt.close();
      }
      else if (relationType == 1) { //domain administrator
        // Domain administrator: the owner ID is used as a UNIT_ID. The privileges are those
        // granted to that unit directly or through its roles, each widened by one level of
        // SYS_PRIV_DEP dependents, and all are reported as unlimited. UNION removes duplicates
        // across the four arms, and fieldFormulas maps the output column names to the B.*
        // expressions given to composeSql.
        HashMap fieldFormulas = new HashMap();
        fieldFormulas.put("PRIV_ID", "B.PRIV_ID");
        fieldFormulas.put("DESCRIPTION", "B.DESCRIPTION");
        fieldFormulas.put("PRIV_SCP", "B.PRIV_SCP");
        fieldFormulas.put("PRIV_TYPE", "B.PRIV_TYPE");
        String sql =
            "SELECT B.PRIV_ID, B.DESCRIPTION, B.PRIV_SCP, B.PRIV_TYPE, 'T' AS UNLIMITED " +
            "FROM (SELECT A.UNIT_ID, A.PRIV_ID " +
            "FROM SYS_UNIT_PRIV A " +
            "WHERE A.UNIT_ID = " + ownId + " " +
            "UNION " +
            "SELECT A.UNIT_ID, B.DEP_PRIV_ID AS PRIV_ID " +
            "FROM SYS_UNIT_PRIV A INNER JOIN SYS_PRIV_DEP B ON (A.PRIV_ID = B.PRIV_ID) " +
            "WHERE A.UNIT_ID = " + ownId + " " +
            "UNION " +
            "SELECT A.UNIT_ID, B.PRIV_ID " +
            "FROM SYS_UNIT_ROLE A INNER JOIN SYS_ROLE_PRIV B ON (A.ROLE_ID = B.ROLE_ID) " +
            "WHERE A.UNIT_ID = " + ownId + " " +
            "UNION " +
            "SELECT A.UNIT_ID, C.DEP_PRIV_ID AS PRIV_ID " +
            "FROM (SYS_UNIT_ROLE A INNER JOIN SYS_ROLE_PRIV B ON (A.ROLE_ID = B.ROLE_ID)) " +
            "INNER JOIN SYS_PRIV_DEP C ON (B.PRIV_ID = C.PRIV_ID) " +
            "WHERE A.UNIT_ID = " + ownId + ") M " +
            "INNER JOIN SYS_PRIVILEGE B ON (M.PRIV_ID = B.PRIV_ID) ";
        ProvideHelper.composeSql(stmt, sql, "", "", "",
                                 "B.PRIV_ID", queryParams, fieldFormulas);
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);
        stmt.close();
      }
      else { //stranger

        //Prepare SQL statement to get deputy users
        String sql =
            "SELECT A.USER_ID " +
            "FROM SYS_USER A INNER JOIN SYS_USER_DPT B ON (A.USER_ID = B.USER_ID) " +
            "WHERE A.OWNER_ID = :OWNER_ID AND B.DEPUTY_ID = :USER_ID";
        // Finds users in this owner for whom the caller is listed as DEPUTY_ID in SYS_USER_DPT;
        // their grants count as the caller's own in the query below.
        stmt.prepare(sql);

        //Execute query
        stmt.setBigDecimal("USER_ID", usrId);
        stmt.setBigDecimal("OWNER_ID", ownId);
        RecordSet busList = new RecordSet();
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), busList);
        stmt.close();

        //Get user IDs string
        String userIds = "";
        // Joins the user IDs with commas. For example, IDs 7 and 9 give "7, 9", which becomes
        // A.USER_ID IN (usrId, 7, 9). With no rows the string stays empty, and each WHERE uses
        // A.USER_ID = usrId instead, so no empty IN list is produced.
        for (int i = 0; i < busList.recordCount(); i++) {
          if (i > 0) {
            userIds = userIds + ", ";
          }
          userIds = userIds +
              busList.getRecord(i).getField("USER_ID").getNumber();
        }

        HashMap fieldFormulas = new HashMap();
        fieldFormulas.put("PRIV_ID", "B.PRIV_ID");
        fieldFormulas.put("DESCRIPTION", "B.DESCRIPTION");
        fieldFormulas.put("PRIV_SCP", "B.PRIV_SCP");
        fieldFormulas.put("PRIV_TYPE", "B.PRIV_TYPE");

        //Execute query
        sql =
            "SELECT B.PRIV_ID, B.DESCRIPTION, B.PRIV_SCP, B.PRIV_TYPE, N.UNLIMITED " +
            "FROM (SELECT M.OWNER_ID, M.USER_ID, M.PRIV_ID, $IIF$(SUM(M.SEED) > 0, 'T', 'F') AS UNLIMITED " +
            "FROM (SELECT DISTINCT A.OWNER_ID, A.USER_ID, A.PRIV_ID, $IIF$(A.UNLIMITED = 'T', 1, 0) AS SEED " +
            "FROM SYS_USER_PRIV A " +
            "WHERE " +
            (userIds.equals("") ?
             "A.USER_ID = " + usrId :
             "A.USER_ID IN (" + usrId + ", " + userIds + ")") +
            " AND A.OWNER_ID = " + ownId +
            " UNION " +
            "SELECT DISTINCT A.OWNER_ID, A.USER_ID, B.DEP_PRIV_ID AS PRIV_ID, " +
            "$IIF$(A.UNLIMITED = '" + "T" + "', 1, 0) AS SEED " +
            "FROM SYS_USER_PRIV A INNER JOIN SYS_PRIV_DEP B ON (A.PRIV_ID = B.PRIV_ID) " +
            "WHERE " +
            (userIds.equals("") ?
             "A.USER_ID = " + usrId :
             "A.USER_ID IN (" + usrId + ", " + userIds + ")") +
            " AND A.OWNER_ID = " + ownId +
            " UNION " +
            "SELECT DISTINCT A.OWNER_ID, A.USER_ID, B.PRIV_ID, " +
            "$IIF$(A.UNLIMITED = '" + "T" + "', 1, 0) AS SEED " +
            "FROM SYS_USER_ROLE A INNER JOIN SYS_ROLE_PRIV B ON (A.ROLE_ID = B.ROLE_ID) " +
            "WHERE " +
            (userIds.equals("") ?
             "A.USER_ID = " + usrId :
             "A.USER_ID IN (" + usrId + ", " + userIds + ")") +
            " AND A.OWNER_ID = " + ownId +
            " UNION " +
            "SELECT DISTINCT A.OWNER_ID, A.USER_ID, C.DEP_PRIV_ID AS PRIV_ID, " +
            "$IIF$(A.UNLIMITED = '" + "T" + "', 1, 0) AS SEED " +
            "FROM (SYS_USER_ROLE A INNER JOIN SYS_ROLE_PRIV B ON (A.ROLE_ID = B.ROLE_ID)) " +
            "INNER JOIN SYS_PRIV_DEP C ON (B.PRIV_ID = C.PRIV_ID) " +
            "WHERE " +
            (userIds.equals("") ?
             "A.USER_ID = " + usrId :
             "A.USER_ID IN (" + usrId + ", " + userIds + ")") +
            " AND A.OWNER_ID = " + ownId + ") M " +
            "GROUP BY M.OWNER_ID, M.USER_ID, M.PRIV_ID " +
            ") N " +
            "INNER JOIN SYS_PRIVILEGE B ON (N.PRIV_ID = B.PRIV_ID)";
        // Each of the four arms yields one SEED per grant, 1 when the grant is unlimited and 0
        // otherwise. The GROUP BY sums the seeds per owner, user and privilege, so a privilege
        // reached unlimited through any path becomes 'T'. For example, a limited direct grant (0)
        // plus an unlimited role grant (1) sum to 1 and give 'T'. Because USER_ID is part of the
        // grouping, a privilege held by both the caller and a deputized user comes back once per
        // user.
        ProvideHelper.composeSql(stmt, sql, "", "", "",
                                 "B.PRIV_ID", queryParams, fieldFormulas);
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);
        stmt.close();
      }

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);

      return false;
    }
  }

  /**
   * Turns a stored PRIV_DATE_FML into a date. Null or empty gives null, and any eight-character
   * text is read as an absolute yyyyMMdd date. Anything else is a count followed by Y, M or D,
   * subtracted from the given date: "3M" yields three months before it, "10D" ten days before it.
   * A trailing letter other than Y, M or D leaves the date unchanged. A count that does not parse,
   * as in "xD" or a bare "D", makes the catch return date itself.
   */
  private Date parseDateFormula(String formula, Date date) {
    if (formula == null || formula.length() == 0) {
      return null;
    }

    try {
      if (formula.length() == 8) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        return sdf.parse(formula);
      }
      else {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        char unit = formula.charAt(formula.length() - 1);
        if (unit == 'Y') {
          cal.add(Calendar.YEAR,
                  -Integer.parseInt(formula.substring(0, formula.length() -
                                                      1)));
        }
        else if (unit == 'M') {
          cal.add(Calendar.MONTH,
                  -Integer.parseInt(formula.substring(0, formula.length() -
                                                      1)));
        }
        else if (unit == 'D') {
          cal.add(Calendar.DAY_OF_MONTH,
                  -Integer.parseInt(formula.substring(0, formula.length() -
                                                      1)));
        }

        return cal.getTime();
      }
    }
    catch (Exception e) {
      return date;
    }
  }

  public boolean getDateFormual(Object ids, VariantHolder<String> result,
                                VariantHolder<String> error) {
    try {
      BigDecimal usrId, ownId;
      if (ids == null) {
        ids = this.getSessionIds();
      }
      usrId = (BigDecimal) ( (Object[]) ids)[0];
      ownId = (BigDecimal) ( (Object[]) ids)[1];

      Connection conn = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(conn);

      String sql =
          "SELECT PRIV_DATE_FML FROM SYS_USER " +
          "WHERE USER_ID = :USER_ID AND OWNER_ID = :OWNER_ID";
      stmt.prepare(sql);
      stmt.setBigDecimal("USER_ID", usrId);
      stmt.setBigDecimal("OWNER_ID", ownId);
      ResultSet rs = stmt.executeQuery();
      // A user with no SYS_USER row in this owner gets null in result and still a true return; the
      // formula is passed back as raw text, not parsed.
      if (rs.next()) {
        result.value = rs.getString("PRIV_DATE_FML");
      }
      else {
        result.value = null;
      }

      rs.close();
      stmt.close();

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);

      return false;
    }
  }

  /**
   * Derives a date bound from three sources: the user's own PRIV_DATE_FML, the formulas of users
   * who list the caller as deputy, and SysUnitPaHome.getStartingDate for the owner. A null result
   * means none of them sets a bound.
   */
  public boolean getStartingDate(Object ids, VariantHolder<Date> result,
                                 VariantHolder<String> error) {
    try {
      BigDecimal usrId, ownId;
      if (ids == null) {
        ids = this.getSessionIds();
      }
      usrId = (BigDecimal) ( (Object[]) ids)[0];
      ownId = (BigDecimal) ( (Object[]) ids)[1];

      // Relative formulas are measured back from the date SysInformationHome reports, not from the
      // local clock.
      Date curDate = ( (SysInformationHome) WaiterFactory.getWaiter(
          SysInformationHome.class)).date();

      Connection conn = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(conn);

      ResultSet rs = null;
      String sql = null;
      Date minDate = null;
      String fml = null;

      sql =
          "SELECT PRIV_DATE_FML FROM SYS_USER " +
          "WHERE USER_ID = :USER_ID AND OWNER_ID = :OWNER_ID";
      stmt.prepare(sql);
      stmt.setBigDecimal("USER_ID", usrId);
      stmt.setBigDecimal("OWNER_ID", ownId);
      rs = stmt.executeQuery();
      if (rs.next()) {
        fml = rs.getString("PRIV_DATE_FML");
      }
      rs.close();
      // A user without a formula gets null here, and the deputy loop is skipped, so the user's own
      // bound stays null whatever the deputized users have stored.
      minDate = this.parseDateFormula(fml, curDate);
      if (minDate != null) {
        stmt.prepare(
            "SELECT A.PRIV_DATE_FML FROM SYS_USER A INNER JOIN SYS_USER_DPT B ON (A.USER_ID = B.USER_ID) WHERE A.OWNER_ID = :OWNER_ID AND B.DEPUTY_ID = :USER_ID");
        stmt.setBigDecimal("USER_ID", usrId);
        stmt.setBigDecimal("OWNER_ID", ownId);
        rs = stmt.executeQuery();
        // Among deputized users the earliest date wins, and any one without a formula removes the
        // bound entirely. For example, user "1M" and deputy "3M" give three months back, while a
        // deputy with an empty formula makes minDate null and stops the scan.
        while (rs.next()) {
          Date temp = this.parseDateFormula(rs.getString("PRIV_DATE_FML"),
                                            curDate);
          if (temp == null) {
            minDate = null;
            break;
          }
          if (temp.before(minDate)) {
            minDate = temp;
          }
        }
        rs.close();
      }

      SysUnitPaHome sysUnitPaHome = (SysUnitPaHome) WaiterFactory.getWaiter(
          SysUnitPaHome.class);
      VariantHolder sysUnitPaResult = new VariantHolder();
      if (sysUnitPaHome.getStartingDate(ownId, sysUnitPaResult, error)) {
        Date temp = (Date) sysUnitPaResult.value;
        // The user's date and the unit's date are merged by taking the later of the two when both
        // exist. For example, a user date one month back and a unit date one week back give the
        // week-back date. If only one is non-null it is used, and if both are null so is the
        // result.
        if (minDate != null || temp != null) {
          if (minDate == null && temp != null) {
            result.value = temp;
          }
          else if (minDate != null && temp == null) {
            result.value = minDate;
          }
          else {
            result.value = minDate.compareTo(temp) > 0 ? minDate : temp;
          }
        }
        else {
          result.value = null;
        }
      }
      else {
        // A failure in SysUnitPaHome reuses its message, already in error, as the exception text.
        throw new Exception(error.value);
      }

      stmt.close();

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);

      return false;
    }

  }

  /**
   * Looks up the privilege's description and PRIV_SCP and applies the OFFLINE system parameter:
   * scope "OL" is refused when OFFLINE is true, "OF" is refused when it is false, and any other
   * scope passes either way. An unknown PRIV_ID throws the data model's unknown-object message.
   * The statement is closed here, and validate and examine prepare it again for their own queries.
   */
  private String loadPrivilegeDescription(NamedStatement stmt, String privId) throws Exception {
    boolean offline = BoolStr.getBoolean( ( (SysParameterHome) WaiterFactory.getWaiter(
        SysParameterHome.class)).
                                         getValue("OFFLINE"));

    //Prepare SQL to retrieve privilege information
    String sql =
        "SELECT DESCRIPTION, PRIV_SCP FROM SYS_PRIVILEGE WHERE PRIV_ID = :PRIV_ID";
    stmt.prepare(sql);

    //Execute query
    stmt.setString("PRIV_ID", privId);
    ResultSet rs = stmt.executeQuery();
    if (!rs.next()) { //Not found
      throw new Exception(MessageFormat.format(DataModel.getDefault().
          getSentence("MSG_UNKNOWN_OBJECT"),
          DataModel.getDefault().getCaption("SYS_PRIVILEGE"), privId));
    }

    //Found
    String privDesc = rs.getString("DESCRIPTION");
    String privScp = rs.getString("PRIV_SCP");
    rs.close();
    stmt.close();
    if (privScp.equals("OL") && offline) {
      throw new Exception(MessageFormat.format(bundle.getString(
          "MSG_PRIVILEGE_DISABLED_WHEN_OFFLINE"), privId));
    }
    else if (privScp.equals("OF") && !offline) {
      throw new Exception(MessageFormat.format(bundle.getString(
          "MSG_PRIVILEGE_DISABLED_WHEN_ONLINE"), privId));
    }

    return privDesc;
  }

  /**
   * Returns true when the user holds privId for the given unit; otherwise it returns false with
   * the not-granted or lookup message in error. When the passkey environment entry equals
   * Boolean.TRUE, every check passes before any session or database access.
   */
  public boolean validate(Object ids, String privId, BigDecimal unitId,
                          VariantHolder<String> error) {
    Object passkey = WaiterFactory.getEnv("USER_PRIVILEGE_PASSKEY");
    if (passkey != null && passkey.equals(Boolean.TRUE)) {
      return true;
    }

    try {
      BigDecimal usrId, ownId;
      if (ids == null) {
        ids = this.getSessionIds();
      }
      usrId = (BigDecimal) ( (Object[]) ids)[0];
      ownId = (BigDecimal) ( (Object[]) ids)[1];
      // A null unit becomes Global.GLOBAL_ID, which below accepts only unlimited grants.
      // Global.UNKNOWN_ID instead accepts any grant of the privilege, whatever its unit.
      if (unitId == null) {
        unitId = Global.GLOBAL_ID;
      }

      Connection conn = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(conn);
      String sql;

      //Get privilege description
      String privDesc = this.loadPrivilegeDescription(stmt,privId);

      // The relation is tested only after the privilege lookup, so even the system administrator
      // fails for an unknown privilege or one whose scope does not match the OFFLINE setting.
      int relationType = this.getRelation(ownId, usrId);
      if (relationType == 0) {
        return true;
      }
      else if (relationType == 1) { // if user is domain administrator
        SysUnitPaHome abilHome = (SysUnitPaHome)
                                 WaiterFactory.getWaiter(SysUnitPaHome.class);

        // A domain administrator is judged on what the owner unit itself holds, with no unit
        // filter. On refusal, the unit's message in error is replaced by the not-granted message
        // built here.
        if (!abilHome.validate(ownId, privId, error)) {
          throw new Exception(MessageFormat.format(bundle.getString(
              "MSG_USER_PRIVILEGE_NOT_GRANTED"),
                                                   privId, privDesc));
        }
      }
      else { // if user is stranger
        //Prepare SQL statement to get deputy users
        sql =
            "SELECT A.USER_ID " +
            "FROM SYS_USER A INNER JOIN SYS_USER_DPT B ON (A.USER_ID = B.USER_ID) " +
            "WHERE A.OWNER_ID = :OWNER_ID AND B.DEPUTY_ID = :USER_ID";
        // Same deputy lookup as in listSummary; here the deputized IDs come before usrId in the IN
        // list.
        stmt.prepare(sql);

        //Execute query
        stmt.setBigDecimal("USER_ID", usrId);
        stmt.setBigDecimal("OWNER_ID", ownId);
        RecordSet busList = new RecordSet();
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), busList);

        //Get user IDs string
        String userIds = "";
        for (int i = 0; i < busList.recordCount(); i++) {
          if (i > 0) {
            userIds = userIds + ", ";
          }
          userIds = userIds +
              busList.getRecord(i).getField("USER_ID").getNumber();
        }

        sql =
            "SELECT COUNT(*) AS CNT FROM ( " +
            "SELECT A.OWNER_ID, A.USER_ID, A.PRIV_ID, A.UNLIMITED, A.UNIT_ID, B.MBR_ID " +
            "FROM SYS_USER_PRIV A " +
            "LEFT OUTER JOIN SYS_UG_DTL B ON (A.UG_ID = B.UG_ID) " +
            "WHERE " +
            (userIds.equals("") ?
             "A.USER_ID = " + usrId :
             "A.USER_ID IN (" + userIds + ", " + usrId + ")") +
            " AND A.OWNER_ID = " + ownId + " AND " +
            "A.PRIV_ID = '" + privId + "'" +
            (unitId.equals(Global.UNKNOWN_ID) ? "" :
             (" AND (A.UNLIMITED = 'T'" +
              (unitId.equals(Global.GLOBAL_ID) ? "" :
               " OR A.UNIT_ID = " + unitId + " OR B.MBR_ID = " + unitId) +
              ")")) + " UNION " +
            "SELECT A.OWNER_ID, A.USER_ID, B.DEP_PRIV_ID AS PRIV_ID, A.UNLIMITED, A.UNIT_ID, C.MBR_ID " +
            "FROM (SYS_USER_PRIV A INNER JOIN SYS_PRIV_DEP B ON (A.PRIV_ID = B.PRIV_ID)) " +
            "LEFT OUTER JOIN SYS_UG_DTL C ON (A.UG_ID = C.UG_ID) " +
            "WHERE " +
            (userIds.equals("") ?
             "A.USER_ID = " + usrId :
             "A.USER_ID IN (" + userIds + ", " + usrId + ")") +
            " AND A.OWNER_ID = " + ownId + " AND " +
            "B.DEP_PRIV_ID = '" + privId + "'" +
            (unitId.equals(Global.UNKNOWN_ID) ? "" :
             (" AND (A.UNLIMITED = 'T'" +
              (unitId.equals(Global.GLOBAL_ID) ? "" :
               " OR A.UNIT_ID = " + unitId + " OR C.MBR_ID = " + unitId) +
              ")")) + " UNION " +
            "SELECT A.OWNER_ID, A.USER_ID, B.PRIV_ID, A.UNLIMITED, A.UNIT_ID, C.MBR_ID " +
            "FROM (SYS_USER_ROLE A INNER JOIN SYS_ROLE_PRIV B ON (A.ROLE_ID = B.ROLE_ID)) " +
            "LEFT OUTER JOIN SYS_UG_DTL C ON (A.UG_ID = C.UG_ID) " +
            "WHERE " +
            (userIds.equals("") ?
             "A.USER_ID = " + usrId :
             "A.USER_ID IN (" + userIds + ", " + usrId + ")") +
            " AND A.OWNER_ID = " + ownId + " AND " +
            "B.PRIV_ID = '" + privId + "'" +
            (unitId.equals(Global.UNKNOWN_ID) ? "" :
             (" AND (A.UNLIMITED = 'T'" +
              (unitId.equals(Global.GLOBAL_ID) ? "" :
               " OR A.UNIT_ID = " + unitId + " OR C.MBR_ID = " + unitId) +
              ")")) +
            "UNION " +
            "SELECT A.OWNER_ID, A.USER_ID, C.DEP_PRIV_ID AS PRIV_ID, A.UNLIMITED, A.UNIT_ID, D.MBR_ID " +
            "FROM ((SYS_USER_ROLE A INNER JOIN SYS_ROLE_PRIV B ON (A.ROLE_ID = B.ROLE_ID)) " +
            "INNER JOIN SYS_PRIV_DEP C ON (B.PRIV_ID = C.PRIV_ID)) " +
            "LEFT OUTER JOIN SYS_UG_DTL D ON (A.UG_ID = D.UG_ID) " +
            "WHERE " +
            (userIds.equals("") ?
             "A.USER_ID = " + usrId :
             "A.USER_ID IN (" + userIds + ", " + usrId + ")") +
            " AND A.OWNER_ID = " + ownId + " AND " +
            "C.DEP_PRIV_ID = '" + privId + "'" +
            (unitId.equals(Global.UNKNOWN_ID) ? "" :
             (" AND (A.UNLIMITED = 'T'" +
              (unitId.equals(Global.GLOBAL_ID) ? "" :
               " OR A.UNIT_ID = " + unitId + " OR D.MBR_ID = " + unitId) +
              ")")) + ") M ";
        // The count query unions the same four grant paths as listSummary, so the privilege may be
        // the granted one or a dependent reached through SYS_PRIV_DEP. Each arm gets a unit
        // filter. UNKNOWN_ID adds none, and GLOBAL_ID requires UNLIMITED 'T'. Any other unit, say
        // 42, accepts UNLIMITED 'T', UNIT_ID 42, or a grant whose unit group lists member 42 in
        // SYS_UG_DTL.
        stmt.prepare(sql);

        RecordSet resultset = new RecordSet();
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), resultset);
        stmt.close();

        // COUNT(*) always yields exactly one row, so record 0 exists; a count of zero means no
        // grant path matched.
        if (resultset.getRecord(0).getField("CNT").getInt() == 0) {
          throw new Exception(MessageFormat.format(bundle.getString(
              "MSG_USER_PRIVILEGE_NOT_GRANTED"),
                                                   privId, privDesc));
        }
      }

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);

      return false;
    }
  }

  /**
   * Validates privIds[i] against unitIds[i] one pair at a time; unitIds must be at least as long
   * as privIds. results and errors are sized and assigned before the passkey check, so the caller
   * always gets arrays. Under the passkey every result is true and the errors keep null entries.
   */
  public boolean batchValidate(Object ids, String[] privIds,
                               BigDecimal[] unitIds, VariantHolder<Boolean[]> results,
                               VariantHolder<String[]> errors, VariantHolder<String> message) {
    Boolean[] result = new Boolean[privIds.length];
    results.value = result;
    if (errors != null) {
      errors.value = new String[privIds.length];
    }
    Object passkey = WaiterFactory.getEnv("USER_PRIVILEGE_PASSKEY");
    if (passkey != null && passkey.equals(Boolean.TRUE)) {
      for (int i = 0; i < result.length; i++) {
        result[i] = true;
      }
      return true;
    }
    try {
      SysUserPaHome userPaHome = (SysUserPaHome)
                                 WaiterFactory.getWaiter(SysUserPaHome.class);
      VariantHolder myError = new VariantHolder();

      // validate reports a denial as false rather than as an exception, so one refused privilege
      // does not stop the rest. The shared myError is copied only for refused items. The method
      // returns false only when something throws, with the text in message.
      for (int i = 0; i < result.length; i++) {
        result[i] = userPaHome.validate(ids, privIds[i],
                                        unitIds[i], myError);
        if (!result[i] && errors != null) {
          errors.value[i] = (String) myError.value;
        }
      }
    }
    catch (Exception e) {
      message.value = ExceptionFormat.format(e);
      return false;
    }
    return true;
  }

  /**
   * The return value says whether the user holds privId at all, and granted says whether that
   * holding is unlimited. For a system or domain administrator availableUnitIds is set to null;
   * for an ordinary user it carries the units the grants cover. No particular unit is tested here,
   * unlike validate.
   */
  public boolean examine(Object ids, String privId, VariantHolder<Boolean> granted,
                         VariantHolder<Object> availableUnitIds, VariantHolder<String> error) {
    Object passkey = WaiterFactory.getEnv("USER_PRIVILEGE_PASSKEY");
    if (passkey != null && passkey.equals(Boolean.TRUE)) {
      granted.value = true;
      availableUnitIds.value = null;
      return true;
    }

    try {
      BigDecimal usrId, ownId;
      if (ids == null) {
        ids = this.getSessionIds();
      }
      usrId = (BigDecimal) ( (Object[]) ids)[0];
      ownId = (BigDecimal) ( (Object[]) ids)[1];

      Connection conn = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(conn);
      String sql;

      //Get privilege description
      String privDesc = this.loadPrivilegeDescription(stmt,privId);

      int relationType = this.getRelation(ownId, usrId);
      if (relationType == 0) {
        granted.value = true;
        availableUnitIds.value = null;
        return true;
      }
      else if (relationType == 1) { // if user is domain administrator
        SysUnitPaHome abilHome = (SysUnitPaHome)
                                 WaiterFactory.getWaiter(SysUnitPaHome.class);
        // A domain administrator counts as unlimited whenever the owner unit holds the privilege.
        // When it does not, false is returned with the unit's message in error, and granted is
        // left as it was.
        if (abilHome.validate(ownId, privId, error)) {
          granted.value = true;
          availableUnitIds.value = null;
          return true;
        }
        else {
          return false;
        }
      }
      else { // if user is stranger
        //Prepare SQL statement to get deputy users
        sql =
            "SELECT A.USER_ID " +
            "FROM SYS_USER A INNER JOIN SYS_USER_DPT B ON (A.USER_ID = B.USER_ID) " +
            "WHERE A.OWNER_ID = :OWNER_ID AND B.DEPUTY_ID = :USER_ID";
        stmt.prepare(sql);

        //Execute query
        stmt.setBigDecimal("USER_ID", usrId);
        stmt.setBigDecimal("OWNER_ID", ownId);
        RecordSet busList = new RecordSet();
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), busList);
        stmt.close();

        //Get user IDs string
        String userIds = "";
        for (int i = 0; i < busList.recordCount(); i++) {
          if (i > 0) {
            userIds = userIds + ", ";
          }
          userIds = userIds +
              busList.getRecord(i).getField("USER_ID").getNumber();
        }

        //Execute query
        sql =
            "SELECT DISTINCT M.UNLIMITED, M.UNIT_ID, M.MBR_ID FROM ( " +
            "SELECT A.OWNER_ID, A.USER_ID, A.PRIV_ID, A.UNLIMITED, A.UNIT_ID, B.MBR_ID " +
            "FROM SYS_USER_PRIV A " +
            "LEFT OUTER JOIN SYS_UG_DTL B ON (A.UG_ID = B.UG_ID)  " +
            "WHERE " +
            (userIds.equals("") ?
             "A.USER_ID = " + usrId :
             "A.USER_ID IN (" + userIds + ", " + usrId + ")") +
            " AND A.OWNER_ID = " + ownId + " AND" +
            " A.PRIV_ID = '" + privId + "'" +
            " UNION" +
            " SELECT A.OWNER_ID, A.USER_ID, B.DEP_PRIV_ID AS PRIV_ID, A.UNLIMITED, A.UNIT_ID, C.MBR_ID" +
            " FROM (SYS_USER_PRIV A INNER JOIN SYS_PRIV_DEP B ON (A.PRIV_ID = B.PRIV_ID))" +
            " LEFT OUTER JOIN SYS_UG_DTL C ON (A.UG_ID = C.UG_ID)" +
            " WHERE " +
            (userIds.equals("") ?
             "A.USER_ID = " + usrId :
             "A.USER_ID IN (" + userIds + ", " + usrId + ")") +
            " AND A.OWNER_ID = " + ownId + " AND" +
            " B.DEP_PRIV_ID = '" + privId + "'" +
            " UNION" +
            " SELECT A.OWNER_ID, A.USER_ID, B.PRIV_ID, A.UNLIMITED, A.UNIT_ID, C.MBR_ID" +
            " FROM (SYS_USER_ROLE A INNER JOIN SYS_ROLE_PRIV B ON (A.ROLE_ID = B.ROLE_ID)) " +
            " LEFT OUTER JOIN SYS_UG_DTL C ON (A.UG_ID = C.UG_ID)" +
            " WHERE " +
            (userIds.equals("") ?
             "A.USER_ID = " + usrId :
             "A.USER_ID IN (" + userIds + ", " + usrId + ")") +
            " AND A.OWNER_ID = " + ownId + " AND" +
            " B.PRIV_ID = '" + privId + "'" +
            " UNION" +
            " SELECT A.OWNER_ID, A.USER_ID, C.DEP_PRIV_ID AS PRIV_ID, A.UNLIMITED, A.UNIT_ID, D.MBR_ID" +
            " FROM ((SYS_USER_ROLE A INNER JOIN SYS_ROLE_PRIV B ON (A.ROLE_ID = B.ROLE_ID))" +
            " INNER JOIN SYS_PRIV_DEP C ON (B.PRIV_ID = C.PRIV_ID))" +
            " LEFT OUTER JOIN SYS_UG_DTL D ON (A.UG_ID = D.UG_ID)" +
            " WHERE " +
            (userIds.equals("") ?
             "A.USER_ID = " + usrId :
             "A.USER_ID IN (" + userIds + ", " + usrId + ")") +
            " AND A.OWNER_ID = " + ownId + " AND C.DEP_PRIV_ID = '" + privId +
            "' ) M";
        // Same four grant paths as validate but without a unit filter, keeping only the distinct
        // combinations of UNLIMITED, UNIT_ID and MBR_ID.
        stmt.prepare(sql);

        RecordSet resultset = new RecordSet();
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), resultset);
        stmt.close();

        if (resultset.recordCount() > 0) {
          HashMap unitIdSet = new HashMap();
          granted.value = false;

          // An unlimited row sets granted to true and ends the scan. Each limited row adds its
          // non-null UNIT_ID and MBR_ID to the HashMap keys, which act as a set, so a unit reached
          // both directly and through a group is listed once.
          for (int i = 0; i < resultset.recordCount(); i++) {
            if (BoolStr.getBoolean(
                resultset.getRecord(i).getField("UNLIMITED").getString())) {
              granted.value = true;
              availableUnitIds.value = null;
              break;
            }
            else {
              if (!resultset.getRecord(i).getField("UNIT_ID").isNull()) {
                unitIdSet.put(resultset.getRecord(i).getField("UNIT_ID").
                              getNumber(), null);
              }
              if (!resultset.getRecord(i).getField("MBR_ID").isNull()) {
                unitIdSet.put(resultset.getRecord(i).getField("MBR_ID").
                              getNumber(), null);
              }
            }
          }
          // The collected keys become a BigDecimal array: rows with UNIT_ID 10 and group members
          // 10 and 12 give the two entries 10 and 12.
          availableUnitIds.value = unitIdSet.keySet().toArray(new BigDecimal[0]);
          return true;
        }
        else {
          // No grant through any path is a refusal reported with the not-granted message, without
          // an exception.
          error.value = MessageFormat.format(bundle.getString(
              "MSG_USER_PRIVILEGE_NOT_GRANTED"),
                                             privId, privDesc);
          return false;
        }
      }
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);

      return false;
    }
  }

  /**
   * Runs examine for each privilege and spreads its results over parallel arrays. granted[i] is
   * examine's return value, allGranted[i] is its unlimited flag, and availableUnitIds[i] is its
   * unit list when the grant is limited. The outer unit array is created as BigDecimal[][], so
   * each slot takes a BigDecimal[] or stays null.
   */
  public boolean batchExamine(Object ids, String[] privIds,
                              VariantHolder<Boolean[]> granted,
                              VariantHolder<Boolean[]> allGranted,
                              VariantHolder<Object[]> availableUnitIds,
                              VariantHolder<String[]> errors,
                              VariantHolder<String> message) {
    granted.value = new Boolean[privIds.length];
    allGranted.value = new Boolean[privIds.length];
    availableUnitIds.value = new BigDecimal[privIds.length][];
    if (errors != null) {
      errors.value = new String[privIds.length];
    }
    Object passkey = WaiterFactory.getEnv("USER_PRIVILEGE_PASSKEY");
    // Under the passkey every entry is granted and unlimited, and the unit lists stay null.
    if (passkey != null && passkey.equals(Boolean.TRUE)) {
      for (int i = 0; i < allGranted.value.length; i++) {
        granted.value[i] = true;
        allGranted.value[i] = true;
      }
      return true;
    }
    try {
      SysUserPaHome userPaHome = (SysUserPaHome)
                                 WaiterFactory.getWaiter(SysUserPaHome.class);
      VariantHolder myGranted = new VariantHolder();
      VariantHolder myAvailableUnitIds = new VariantHolder();
      VariantHolder myError = new VariantHolder();

      for (int i = 0; i < privIds.length; i++) {
        granted.value[i] = userPaHome.examine(ids, privIds[i],
            myGranted, myAvailableUnitIds, myError);
        // allGranted and the unit list are filled only for granted items. A refused item leaves
        // both null and records examine's message when errors is given.
        if (granted.value[i]) {
          allGranted.value[i] = (Boolean) myGranted.value;
          if (! allGranted.value[i]) {
            availableUnitIds.value[i] = myAvailableUnitIds.
                value;
          }
        }
        else {
          if (errors != null) {
            errors.value[i] = (String) myError.value;
          }
        }
      }

    }
    catch (Exception e) {
      message.value = ExceptionFormat.format(e);
      return false;
    }
    return true;
  }


  /**
   *
   * @param ids Object
   * @param result VariantHolder
   * @param error VariantHolder
   * @return boolean
   */
  public boolean getAllocatableRoles(Object ids, VariantHolder<Object> result,
                                     VariantHolder<String> error) {
    // Lists the roles the user may hand on. Administrators (relation 0 or 1) get whatever
    // SysUnitPaHome allows the owner unit; everyone else gets only the roles they hold with
    // UNLIMITED 'T'. Deputized users are not consulted here.
    try {
      BigDecimal usrId, ownId;
      if (ids == null) {
        ids = this.getSessionIds();
      }
      usrId = (BigDecimal) ( (Object[]) ids)[0];
      ownId = (BigDecimal) ( (Object[]) ids)[1];

      int relationType = this.getRelation(ownId, usrId);
      if (relationType == 0 || relationType == 1) { //if user is administrator
        SysUnitPaHome sysUnitPaHome = (SysUnitPaHome) WaiterFactory.getWaiter(
            SysUnitPaHome.class);
        // Both administrator relations delegate, so the system administrator gets the same list as
        // a domain administrator of this owner, and result is passed on as received.
        if (!sysUnitPaHome.getAllocatableRoles(ownId, result, error)) {
          throw new Exception(error.value);
        }
      }
      else { //if user is stranger
        // The ordinary-user branch needs a RecordSet already in result.value; DISTINCT collapses
        // several unlimited assignments of the same role into one row.
        RecordSet recordSet = (RecordSet) result.value;
        Connection conn = TxUnit.getConnection();
        NamedStatement stmt = new NamedStatement(conn);

        //Prepare SQL statements
        String sql =
            "SELECT DISTINCT A.ROLE_ID, B.DESCRIPTION " +
            "FROM (SYS_USER_ROLE A INNER JOIN SYS_ROLE B ON (A.ROLE_ID = B.ROLE_ID)) " +
            "WHERE A.OWNER_ID = :OWNER_ID AND A.USER_ID = :USER_ID AND A.UNLIMITED = :UNLIMITED "
            +
            "ORDER BY A.ROLE_ID";
        stmt.prepare(sql);

        //Execute query
        stmt.setBigDecimal("OWNER_ID", ownId);
        stmt.setBigDecimal("USER_ID", usrId);
        stmt.setString("UNLIMITED", "T");
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);
        stmt.close();
      }

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);

      return false;
    }

  }

  /**
   * Privilege counterpart of getAllocatableRoles, reading SYS_USER_PRIV joined to SYS_PRIVILEGE,
   * with the same administrator delegation and unlimited-only rule.
   */
  public boolean getAllocatablePrivileges(Object ids, VariantHolder<Object> result,
                                          VariantHolder<String> error) {
    try {
      BigDecimal usrId, ownId;
      if (ids == null) {
        ids = this.getSessionIds();
      }
      usrId = (BigDecimal) ( (Object[]) ids)[0];
      ownId = (BigDecimal) ( (Object[]) ids)[1];

      int relationType = this.getRelation(ownId, usrId);
      if (relationType == 0 || relationType == 1) { //if user is administrator
        SysUnitPaHome sysUnitPaHome = (SysUnitPaHome) WaiterFactory.getWaiter(
            SysUnitPaHome.class);
        if (!sysUnitPaHome.getAllocatablePrivileges(ownId, result, error)) {
          throw new Exception(error.value);
        }
      }
      else { //if user is stranger
        RecordSet recordSet = (RecordSet) result.value;
        Connection conn = TxUnit.getConnection();
        NamedStatement stmt = new NamedStatement(conn);

        //Prepare SQL statements
        String sql =
            "SELECT DISTINCT A.PRIV_ID, B.DESCRIPTION " +
            "FROM (SYS_USER_PRIV A INNER JOIN SYS_PRIVILEGE B ON (A.PRIV_ID = B.PRIV_ID)) "
            +
            "WHERE A.OWNER_ID = :OWNER_ID AND A.USER_ID = :USER_ID AND A.UNLIMITED = :UNLIMITED "
            +
            "ORDER BY A.PRIV_ID";
        stmt.prepare(sql);

        //Execute query
        stmt.setBigDecimal("OWNER_ID", ownId);
        stmt.setBigDecimal("USER_ID", usrId);
        stmt.setString("UNLIMITED", "T");
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);
        stmt.close();
      }

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);

      return false;
    }
  }

  /**
   * Saves role and privilege changes for the target user and logs them. userRoles and
   * userPrivileges must be DeltaRecordSets. Each is saved through ResolveHelper with a
   * UserPaAdapter that writes one SYS_USER_PA row per inserted or deleted record. Afterwards the
   * user's privilege document is registered with SysDownloadControlHome.
   */
  public boolean allocate(Object ids, Object userRoles, Object userPrivileges,
                          VariantHolder<String> error) {
    try {
      BigDecimal usrId, ownId;
      if (ids == null) {
        ids = this.getSessionIds();
      }
      usrId = (BigDecimal) ( (Object[]) ids)[0];
      ownId = (BigDecimal) ( (Object[]) ids)[1];

      //校验
      SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(
          SysUserPaHome.class);
      // The modify check passes ids as null, so it tests the session caller, not the user whose
      // grants are being changed.
      if (!sysUserPaHome.validate(null, "SYS_USER_PRIVILEGE_MODIFY",
                                  Global.UNKNOWN_ID, error)) {
        throw new Exception(error.value);
      }

      SysRefNumberHome sysRefNumberHome = (SysRefNumberHome)
                                          WaiterFactory.getWaiter(
                                              SysRefNumberHome.class);
      Object userPaIds;
      // One NamedStatement serves both adapters, and each adapter's constructor prepares the
      // SYS_USER_PA insert on it. The role save must therefore finish before the privilege adapter
      // is built, and the statement is closed only after both saves.
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      //Process user roles
      DeltaRecordSet userRoles_ = (DeltaRecordSet) userRoles;
      int recordCount = userRoles_.recordCount();
      if (recordCount > 0) {
        ResolveHelper resolver = new ResolveHelper();
        resolver.db = TxUnit.getConnection();
        resolver.table = "SYS_USER_ROLE";
        resolver.option = 1;
        // One USER_PA_ID is fetched per delta record. The adapter uses them in order, one per
        // afterInsert or afterDelete, while updates use none.
        userPaIds = sysRefNumberHome.fetch("USER_PA_ID",
            Global.GLOBAL_ID, recordCount);
        resolver.listener = this.new UserPaAdapter(stmt, usrId, ownId,
                                                   userPaIds);

        HashMap foreignKeyValues = new HashMap();
        foreignKeyValues.put("USER_ID", usrId);
        foreignKeyValues.put("OWNER_ID", ownId);
        resolver.foreignKeyValues = foreignKeyValues;

        resolver.save(userRoles_);
      }

      //Process user privileges
      DeltaRecordSet userPrivileges_ = (DeltaRecordSet) userPrivileges;
      recordCount = userPrivileges_.recordCount();
      if (recordCount > 0) {
        for (int i = 0; i < recordCount; i++) {
          // Null UG_ID and UNIT_ID in the new privilege records become -1 before saving; role
          // records get no such substitution.
          if (userPrivileges_.getNewRecord(i).getField("UG_ID").isNull()) {
            userPrivileges_.getNewRecord(i).getField("UG_ID").setNumber(new
                BigDecimal(-1));
          }
          if (userPrivileges_.getNewRecord(i).getField("UNIT_ID").isNull()) {
            userPrivileges_.getNewRecord(i).getField("UNIT_ID").setNumber(new
                BigDecimal(-1));
          }
        }
        ResolveHelper resolver = new ResolveHelper();
        resolver.db = TxUnit.getConnection();
        resolver.table = "SYS_USER_PRIV";
        resolver.option = 1;
        userPaIds = sysRefNumberHome.fetch("USER_PA_ID",
            Global.GLOBAL_ID,
            recordCount);
        resolver.listener = this.new UserPaAdapter(stmt, usrId, ownId,
                                                   userPaIds);

        HashMap foreignKeyValues = new HashMap();
        foreignKeyValues.put("USER_ID", usrId);
        foreignKeyValues.put("OWNER_ID", ownId);
        resolver.foreignKeyValues = foreignKeyValues;

        resolver.save(userPrivileges_);
      }

      stmt.close();

      //发布此用户的权限控制单据
      String domNum = ( (SysOwnerPersonnelHome) WaiterFactory.getWaiter(
          SysOwnerPersonnelHome.class)).getNumber(usrId, ownId);
      SysDataExchangePlugInHome plugInHome = (SysDataExchangePlugInHome)
          WaiterFactory.getWaiter(SysDataExchangePlugInHome.class);
      SysDownloadControlHome downctlHome = (SysDownloadControlHome)
                                           WaiterFactory.getWaiter(
          SysDownloadControlHome.class);
      // The user's number from SysOwnerPersonnelHome fills both number arguments of the
      // SYS_USER_PRIVILEGE registration, together with the user map from
      // SysDataExchangePlugInHome.
      downctlHome.register(plugInHome.getUserMap(usrId, ownId), ownId,
                           "SYS_USER_PRIVILEGE", domNum, domNum,
                           "O");

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      // Unlike the read methods, a failure here also calls TxUnit.setRollback, because role rows,
      // privilege rows and log rows may already have been written on the transaction's connection.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Stores the formula text unchanged on the user's SYS_USER row, with no format check. A value
   * parseDateFormula cannot read later falls back to the reference date. A missing row changes
   * nothing and still returns true.
   */
  public boolean setDateFormula(Object ids, String dateFormula,
                                VariantHolder<String> error) {
    try {
      BigDecimal usrId, ownId;
      if (ids == null) {
        ids = this.getSessionIds();
      }
      usrId = (BigDecimal) ( (Object[]) ids)[0];
      ownId = (BigDecimal) ( (Object[]) ids)[1];

      Connection conn = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(conn);

      String sql =
          "UPDATE SYS_USER SET PRIV_DATE_FML = :PRIV_DATE_FML " +
          "WHERE USER_ID = :USER_ID AND OWNER_ID = :OWNER_ID";
      stmt.prepare(sql);
      stmt.setBigDecimal("USER_ID", usrId);
      stmt.setBigDecimal("OWNER_ID", ownId);
      stmt.setString("PRIV_DATE_FML", dateFormula);
      stmt.executeUpdate();
      stmt.close();

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);

      return false;
    }
  }

  /**
   * Lists the SYS_USER_PA history that UserPaAdapter writes, with GR_RV 'G' for inserted and 'R'
   * for deleted assignments. The rows are outer-joined to the names of groups, units, roles,
   * privileges and the operator. The user and owner condition is handed to composeSql as named
   * parameters, which are bound only after that call.
   */
  public boolean viewLog(Object ids, Object queryParams, VariantHolder<Object> result,
                         VariantHolder<String> error) {
    try {
      BigDecimal usrId, ownId;
      if (ids == null) {
        ids = this.getSessionIds();
      }
      usrId = (BigDecimal) ( (Object[]) ids)[0];
      ownId = (BigDecimal) ( (Object[]) ids)[1];

      RecordSet recordSet = (RecordSet) result.value;
      Connection conn = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(conn);

      HashMap fieldFormulas = new HashMap();
      fieldFormulas.put("OP_TIME", "A.OP_TIME");
      String sql =
          "SELECT A.GR_RV, A.UNLIMITED, " +
          "B.UG_NUM, B.UG_NAME, " +
          "C.UNIT_CODE, C.UNIT_NAME, " +
          "D.ROLE_ID, D.DESCRIPTION AS ROLE_DESC, " +
          "E.PRIV_ID, E.DESCRIPTION AS PRIV_DESC, " +
          "F.PRSNL_CODE AS OPR_CODE, F.FULL_NAME AS OPR_NAME, " +
          "A.OP_TIME " +
          "FROM ((((SYS_USER_PA A " +
          "LEFT OUTER JOIN SYS_UG B ON (A.UG_ID = B.UG_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) " +
          "LEFT OUTER JOIN SYS_ROLE D ON (A.ROLE_ID = D.ROLE_ID)) " +
          "LEFT OUTER JOIN SYS_PRIVILEGE E ON (A.PRIV_ID = E.PRIV_ID)) " +
          "LEFT OUTER JOIN SYS_PRSNL F ON (A.OPR_ID = F.PRSNL_ID)";
      ProvideHelper.composeSql(stmt, sql,
                               " A.USER_ID = :USER_ID AND A.OWNER_ID = :OWNER_ID ",
                               "", "", "A.OP_TIME", queryParams,
                               fieldFormulas);
      stmt.setBigDecimal("OWNER_ID", ownId);
      stmt.setBigDecimal("USER_ID", usrId);
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);
      stmt.close();

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);

      return false;
    }

  }

  /**
   * Sets the environment entry that validate, batchValidate, examine and batchExamine test first.
   * While it equals Boolean.TRUE, they grant everything without looking at the session or the
   * database.
   */
  public void grantPasskey() {
    WaiterFactory.registerEnv("USER_PRIVILEGE_PASSKEY", true);
  }

  /**
   * Removes the entry, so the next checks go back to the session and database rules.
   */
  public void revokePasskey() {
    WaiterFactory.deregisterEnv("USER_PRIVILEGE_PASSKEY");
  }

  /**
   * Tests the type explicitly, where the checks use equals(Boolean.TRUE); both forms accept only a
   * true Boolean.
   */
  public boolean hasPasskey() {
    Object passkey = WaiterFactory.getEnv("USER_PRIVILEGE_PASSKEY");
    if (passkey != null && passkey instanceof Boolean && ( (Boolean) passkey).booleanValue()) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * ResolveHelper listener that logs each saved assignment into SYS_USER_PA. Values shared by one
   * save (user, owner, operator and time) are bound once in the constructor. Each callback binds
   * the remaining fields and executes the shared insert.
   */
  private class UserPaAdapter
      extends ResolveAdapter {
    private NamedStatement stmt;
    private Object[] userPaIds;
    /**
     * Index of the next unused USER_PA_ID; each saveRecord call consumes one, so there must be at
     * least as many IDs as logged records.
     */
    private int stepIdx;

    public UserPaAdapter(NamedStatement stmt, BigDecimal userId,
                         BigDecimal ownerId,
                         Object userPaIds) throws Exception {
      this.stmt = stmt;

      // SysRefNumberHome.fetch may return a single value or an array, and both are turned into an
      // array here.
      if (userPaIds.getClass().isArray()) {
        this.userPaIds = (Object[]) userPaIds;
      }
      else {
        this.userPaIds = new Object[] {
            userPaIds};
      }

      // The operator is the session's USER_ID, which can differ from the target userId. The time
      // is taken once, so every log row from one save carries the same OP_TIME.
      BigDecimal oprId = (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("USER_ID");
      SysInformationHome timeh = (SysInformationHome)
          WaiterFactory.getWaiter(SysInformationHome.class);
      Timestamp opTime = new Timestamp(timeh.now().getTime());

      String sql =
          "INSERT INTO SYS_USER_PA (USER_PA_ID, USER_ID, OWNER_ID, GR_RV, UNLIMITED, UG_ID, UNIT_ID, ROLE_ID, PRIV_ID, OPR_ID, OP_TIME) "
          +
          "VALUES (:USER_PA_ID, :USER_ID, :OWNER_ID, :GR_RV, :UNLIMITED, :UG_ID, :UNIT_ID, :ROLE_ID, :PRIV_ID, :OPR_ID, :OP_TIME)";
      stmt.prepare(sql);

      this.stepIdx = 0;

      stmt.setBigDecimal("USER_ID", userId);
      stmt.setBigDecimal("OWNER_ID", ownerId);
      stmt.setBigDecimal("OPR_ID", oprId);
      stmt.setTimestamp("OP_TIME", opTime);
    }

    private void saveRecord(Record fieldGroup, String grRv) throws
        DataException {
      try {
        BigDecimal userPaId = (BigDecimal) this.userPaIds[this.stepIdx];
        this.stepIdx++;
        String grRv1 = grRv;
        String unlimited = fieldGroup.getField("UNLIMITED").getString();
        BigDecimal ugId = fieldGroup.getField("UG_ID").getNumber();
        BigDecimal unitId = fieldGroup.getField("UNIT_ID").getNumber();
        String roleId = null;
        String privId = null;
        // A record that has a ROLE_ID field is logged as a role assignment with PRIV_ID null;
        // otherwise PRIV_ID is read and ROLE_ID stays null. Both parameters are bound on every
        // execution, so no value carries over from the previous row.
        if (fieldGroup.getField("ROLE_ID") != null) {
          roleId = fieldGroup.getField("ROLE_ID").getString();
        }
        else {
          privId = fieldGroup.getField("PRIV_ID").getString();
        }

        this.stmt.setBigDecimal("USER_PA_ID", userPaId);
        this.stmt.setString("GR_RV", grRv1);
        this.stmt.setString("UNLIMITED", unlimited);
        this.stmt.setBigDecimal("UG_ID", ugId);
        this.stmt.setBigDecimal("UNIT_ID", unitId);
        this.stmt.setString("ROLE_ID", roleId);
        this.stmt.setString("PRIV_ID", privId);

        this.stmt.executeUpdate();
      }
      catch (Exception ex) {
        // Any failure is rethrown as a DataException carrying only the message, the exception type
        // the ResolveAdapter callbacks declare.
        throw new DataException(ex.getMessage());
      }
    }

    /**
     * Updates are accepted as they are, are not logged and use no USER_PA_ID.
     */
    public boolean beforeUpdate(Record oldFieldGroup, Record newFieldGroup) throws
        DataException {
      return true;
    }

    /**
     * Inserted assignments are logged with GR_RV 'G' from the new record's values.
     */
    public void afterInsert(Record newFieldGroup) throws DataException {
      this.saveRecord(newFieldGroup, "G");
    }

    /**
     * Deleted assignments are logged with GR_RV 'R' from the old record's values.
     */
    public void afterDelete(Record oldFieldGroup) throws DataException {
      this.saveRecord(oldFieldGroup, "R");
    }
  }
}
