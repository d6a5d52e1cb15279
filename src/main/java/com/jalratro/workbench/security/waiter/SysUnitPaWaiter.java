/*
 * Keeps track of which roles and privileges each unit holds. It answers queries on them, works out
 * a unit's effective privileges, and writes grant and revoke changes along with an audit trail.
 * Most methods resolve the unit the same way: the explicit argument, else the session's OWNER_ID
 * topic, else Global.UNKNOWN_ID. Query methods fill a RecordSet the caller places in dataHolder;
 * on failure they put a formatted message in errorHolder and return false instead of throwing.
 * allocate saves delta record sets through ResolveHelper, with UnitPaAdapter as listener, which
 * logs every insert and delete into SYS_UNIT_PA and clears matching user grants on delete. Every
 * statement runs on TxUnit.getConnection(), so all work in one call shares the current
 * transaction.
 */
package com.jalratro.workbench.security.waiter;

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
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUnitPaHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class SysUnitPaWaiter implements SysUnitPaHome {
  /**
   * Message templates are loaded from the Res bundle of this class's own package; the MSG_ keys
   * used below must exist there, or getString throws.
   */
  private static final ResourceBundle messages =
      ResourceBundle.getBundle(SysUnitPaWaiter.class.getPackage().getName()
          + ".Res");


  /**
   * Confirms that the unit holds privId by running an update that sets PRIV_ID to itself, so the
   * row is touched but not changed. The affected-row count tells whether the pair exists. Unlike
   * the boolean methods, failures propagate to the caller as exceptions.
   */
  @Override
  public void lockPrivilege(Object ownerIdParam, String privId) throws Exception {
    // The cast throws ClassCastException if something other than a BigDecimal or null is passed;
    // null casts to null and goes to the session lookup.
    BigDecimal ownerId = (BigDecimal) ownerIdParam;
    if (ownerIdParam == null) {
      ownerId =
          (BigDecimal) WaiterFactory.getSession().getContext()
              .getTopic("OWNER_ID");
    }
    if (ownerId == null) {
      // When neither an argument nor a session OWNER_ID is available, queries run against
      // Global.UNKNOWN_ID.
      ownerId = Global.UNKNOWN_ID;
    }

    Connection db = TxUnit.getConnection();

    NamedStatement statement = new NamedStatement(db);
    statement.prepare("UPDATE SYS_UNIT_PRIV SET PRIV_ID = PRIV_ID WHERE UNIT_ID = :UNIT_ID AND "
        + "PRIV_ID = :PRIV_ID");
    statement.setBigDecimal("UNIT_ID", ownerId);
    statement.setString("PRIV_ID", privId);
    int count = statement.executeUpdate();
    statement.close();

    // A count of zero means no SYS_UNIT_PRIV row matches this unit and privilege, so the caller
    // receives an exception whose message includes both ids.
    if (count == 0) {
      throw new Exception(MessageFormat.format(messages
          .getString("MSG_UNIT_PRIVILEGE_NOT_EXSIT"),
          new Object[] { ownerId, privId }));
    }
  }

  /**
   * Same as lockPrivilege but for SYS_UNIT_ROLE: a self-assigning update whose zero count raises
   * an exception naming the unit and role.
   */
  @Override
  public void lockRole(Object ownerIdParam, String roleId) throws Exception {
    BigDecimal ownerId = (BigDecimal) ownerIdParam;
    if (ownerIdParam == null) {
      ownerId =
          (BigDecimal) WaiterFactory.getSession().getContext()
              .getTopic("OWNER_ID");
    }
    if (ownerId == null) {
      ownerId = Global.UNKNOWN_ID;
    }

    Connection db = TxUnit.getConnection();

    NamedStatement statement = new NamedStatement(db);
    statement.prepare("UPDATE SYS_UNIT_ROLE SET ROLE_ID = ROLE_ID WHERE UNIT_ID = :UNIT_ID AND "
        + "ROLE_ID = :ROLE_ID");
    statement.setBigDecimal("UNIT_ID", ownerId);
    statement.setString("ROLE_ID", roleId);
    int count = statement.executeUpdate();
    statement.close();

    if (count == 0) {
      throw new Exception(MessageFormat.format(messages
          .getString("MSG_UNIT_ROLE_NOT_EXSIT"),
          new Object[] { ownerId, roleId }));
    }
  }

  /**
   * Lists the roles assigned directly to the unit, ordered by ROLE_ID. Because of the LEFT OUTER
   * JOIN, a role missing from SYS_ROLE still appears, with a null DESCRIPTION.
   */
  @SuppressWarnings("unchecked")
  @Override
  public boolean getRoles(Object ownerIdParam, VariantHolder<Object> dataHolder,
      VariantHolder<String> errorHolder) {
    try {
      BigDecimal ownerId = (BigDecimal) ownerIdParam;
      if (ownerIdParam == null) {
        ownerId =
            (BigDecimal) WaiterFactory.getSession().getContext()
                .getTopic("OWNER_ID");
      }
      if (ownerId == null) {
        ownerId = Global.UNKNOWN_ID;
      }

      // The caller must pass the SYS_UNIT_PRIVILEGE_VIEW check first. When validate returns false,
      // the message it left in errorHolder is rethrown so the catch block reformats it through
      // ExceptionFormat.
      if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class))
          .validate(null, "SYS_UNIT_PRIVILEGE_VIEW", Global.UNKNOWN_ID,
              errorHolder)) {
        throw (new Exception(errorHolder.value));
      }

      // The RecordSet is supplied by the caller and filled in place; a value of another type fails
      // the cast and is reported through errorHolder.
      RecordSet resultSet = (RecordSet) dataHolder.value;

      Connection db = TxUnit.getConnection();

      NamedStatement statement = new NamedStatement(db);
      statement.prepare("SELECT A.ROLE_ID, B.DESCRIPTION FROM SYS_UNIT_ROLE A "
          + "LEFT OUTER JOIN SYS_ROLE B ON (A.ROLE_ID = B.ROLE_ID) "
          + "WHERE A.UNIT_ID = :UNIT_ID ORDER BY A.ROLE_ID");
      statement.setBigDecimal("UNIT_ID", ownerId);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), resultSet);
      statement.close();

      return true;

    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      return false;
    }
  }

  /**
   * Lists the unit's directly assigned privileges with type. The INNER JOIN drops any
   * SYS_UNIT_PRIV row whose privilege is absent from SYS_PRIVILEGE, unlike the outer join in
   * getRoles.
   */
  @SuppressWarnings("unchecked")
  @Override
  public boolean getPrivileges(Object ownerIdParam, VariantHolder<Object> dataHolder,
      VariantHolder<String> errorHolder) {
    try {
      BigDecimal ownerId = (BigDecimal) ownerIdParam;
      if (ownerIdParam == null) {
        ownerId =
            (BigDecimal) WaiterFactory.getSession().getContext()
                .getTopic("OWNER_ID");
      }
      if (ownerId == null) {
        ownerId = Global.UNKNOWN_ID;
      }

      // Uses the same SYS_UNIT_PRIVILEGE_VIEW gate as getRoles.
      if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class))
          .validate(null, "SYS_UNIT_PRIVILEGE_VIEW", Global.UNKNOWN_ID,
              errorHolder)) {
        throw (new Exception(errorHolder.value));
      }

      RecordSet resultSet = (RecordSet) dataHolder.value;

      Connection db = TxUnit.getConnection();

      NamedStatement statement = new NamedStatement(db);
      statement.prepare("SELECT A.PRIV_ID, B.DESCRIPTION, B.PRIV_TYPE FROM SYS_UNIT_PRIV A "
          + "INNER JOIN SYS_PRIVILEGE B ON (A.PRIV_ID = B.PRIV_ID) "
          + "WHERE A.UNIT_ID = :UNIT_ID ORDER BY A.PRIV_ID");
      statement.setBigDecimal("UNIT_ID", ownerId);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), resultSet);
      statement.close();

      return true;

    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      return false;
    }
  }

  /**
   * Lists active units holding a role, ordered by unit code. There is no permission check and no
   * owner resolution here.
   */
  @SuppressWarnings("unchecked")
  @Override
  public boolean getUnitsByRole(Object roleIdParam, VariantHolder<Object> dataHolder,
      VariantHolder<String> errorHolder) {
    try {
      String roleId = (String) roleIdParam;

      RecordSet unitSet = (RecordSet) dataHolder.value;

      Connection db = TxUnit.getConnection();

      NamedStatement statement = new NamedStatement(db);
      // Because B.UNIT_STATUS is tested in WHERE, rows where the outer join found no SYS_UNIT
      // match have a null status and are dropped, so only units that exist with status A are
      // returned.
      statement.prepare("SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME FROM"
          + " (SYS_UNIT_ROLE A LEFT OUTER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))"
          + " WHERE A.ROLE_ID = :ROLE_ID AND B.UNIT_STATUS = :UNIT_STATUS "
          + " ORDER BY B.UNIT_CODE");
      statement.setString("ROLE_ID", roleId);
      statement.setString("UNIT_STATUS", "A");
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), unitSet);
      statement.close();

    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      return false;
    }
    return true;
  }

  /**
   * Mirror of getUnitsByRole for SYS_UNIT_PRIV. The same WHERE filter on B.UNIT_STATUS limits
   * results to existing units with status A.
   */
  @SuppressWarnings("unchecked")
  @Override
  public boolean getUnitsByPrivilege(Object privIdParam, VariantHolder<Object> dataHolder,
      VariantHolder<String> errorHolder) {
    try {
      String privId = (String) privIdParam;

      RecordSet unitSet = (RecordSet) dataHolder.value;

      Connection db = TxUnit.getConnection();

      NamedStatement statement = new NamedStatement(db);
      statement.prepare("SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME FROM"
          + " (SYS_UNIT_PRIV A LEFT OUTER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))"
          + " WHERE A.PRIV_ID = :PRIV_ID AND B.UNIT_STATUS = :UNIT_STATUS "
          + " ORDER BY B.UNIT_CODE");
      statement.setString("PRIV_ID", privId);
      statement.setString("UNIT_STATUS", "A");
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), unitSet);
      statement.close();

    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      return false;
    }
    return true;
  }

  /**
   * Returns true when the unit holds privId by any of four paths: directly, as a dependent of a
   * direct privilege, through a role, or as a dependent of a role's privilege. Only one level of
   * SYS_PRIV_DEP is followed.
   */
  @Override
  public boolean validate(Object ownerIdParam, String privId, VariantHolder<String> errorHolder) {
    try {
      BigDecimal ownerId = (BigDecimal) ownerIdParam;
      if (ownerIdParam == null) {
        ownerId =
            (BigDecimal) WaiterFactory.getSession().getContext()
                .getTopic("OWNER_ID");
      }
      if (ownerId == null) {
        ownerId = Global.UNKNOWN_ID;
      }

      // A local scratch set holds the single COUNT row; it is not exposed to the caller.
      RecordSet privSet = new TransientRecordSet();

      Connection db = TxUnit.getConnection();

      NamedStatement statement = new NamedStatement(db);
      // Each UNION branch needs its own parameter names, so the same unit and privilege are bound
      // four times below. For example, if the unit holds role R, R grants P1, and SYS_PRIV_DEP has
      // (P1, P2), then validate for P2 matches the fourth branch and CNT becomes 1.
      statement.prepare("SELECT COUNT(*) AS CNT FROM ("
          + " SELECT A.UNIT_ID, A.PRIV_ID FROM SYS_UNIT_PRIV A"
          + " WHERE A.UNIT_ID = :UNIT_ID1 AND A.PRIV_ID = :PRIV_ID1"
          + " UNION SELECT A.UNIT_ID, B.DEP_PRIV_ID AS PRIV_ID FROM SYS_UNIT_PRIV A"
          + " INNER JOIN SYS_PRIV_DEP B ON (A.PRIV_ID = B.PRIV_ID)"
          + " WHERE A.UNIT_ID = :UNIT_ID2 AND B.DEP_PRIV_ID = :PRIV_ID2" + " UNION"
          + " SELECT A.UNIT_ID, B.PRIV_ID FROM SYS_UNIT_ROLE A"
          + " INNER JOIN SYS_ROLE_PRIV B ON (A.ROLE_ID = B.ROLE_ID)"
          + " WHERE A.UNIT_ID = :UNIT_ID3 AND B.PRIV_ID = :PRIV_ID3" + " UNION"
          + " SELECT A.UNIT_ID, C.DEP_PRIV_ID AS PRIV_ID FROM (SYS_UNIT_ROLE A"
          + " INNER JOIN SYS_ROLE_PRIV B ON (A.ROLE_ID = B.ROLE_ID)) INNER JOIN"
          + " SYS_PRIV_DEP C ON (B.PRIV_ID = C.PRIV_ID)"
          + " WHERE A.UNIT_ID = :UNIT_ID4 AND C.DEP_PRIV_ID = :PRIV_ID4" + " ) M ");
      statement.setBigDecimal("UNIT_ID1", ownerId);
      statement.setString("PRIV_ID1", privId);
      statement.setBigDecimal("UNIT_ID2", ownerId);
      statement.setString("PRIV_ID2", privId);
      statement.setBigDecimal("UNIT_ID3", ownerId);
      statement.setString("PRIV_ID3", privId);
      statement.setBigDecimal("UNIT_ID4", ownerId);
      statement.setString("PRIV_ID4", privId);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), privSet);
      statement.close();

      // check privilege
      if (privSet.getRecord(0).getField("CNT").getInt() == 0) {
        // COUNT(*) always yields exactly one row, so record 0 exists. A zero count becomes an
        // exception that the catch converts into errorHolder text and a false result.
        throw (new Exception((MessageFormat.format(
            messages.getString("MSG_USER_PRIVILEGE_NOT_GRANTED"),
            new Object[] { privId }))));
      }

    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      return false;
    }

    return true;
  }

  /**
   * Lists the unit's effective privileges, using the same four-path union as validate but without
   * per-branch filters. The result is joined to SYS_PRIVILEGE for descriptions and ordered by
   * B.PRIV_ID. UNION removes duplicates, so a privilege reached by several paths appears once.
   */
  @SuppressWarnings("unchecked")
  @Override
  public boolean listFinal(Object ownerIdParam, Object filter, VariantHolder<Object> dataHolder,
      VariantHolder<String> errorHolder) {
    try {
      BigDecimal ownerId = (BigDecimal) ownerIdParam;
      if (ownerIdParam == null) {
        ownerId =
            (BigDecimal) WaiterFactory.getSession().getContext()
                .getTopic("OWNER_ID");
      }
      if (ownerId == null) {
        ownerId = Global.UNKNOWN_ID;
      }

      RecordSet resultSet = (RecordSet) dataHolder.value;

      Connection db = TxUnit.getConnection();
      NamedStatement statement = new NamedStatement(db);

      // composeSql receives this map together with the caller's filter; it pairs each result
      // column name with its B-qualified column.
      HashMap<String, String> fieldMap = new HashMap<>();
      fieldMap.put("PRIV_ID", "B.PRIV_ID");
      fieldMap.put("DESCRIPTION", "B.DESCRIPTION");
      fieldMap.put("PRIV_SCP", "B.PRIV_SCP");
      fieldMap.put("PRIV_TYPE", "B.PRIV_TYPE");

      ProvideHelper
          .composeSql(
              statement,
              "SELECT B.PRIV_ID, B.DESCRIPTION, B.PRIV_SCP, B.PRIV_TYPE FROM ("
                  + " SELECT A.UNIT_ID, A.PRIV_ID FROM"
                  + " SYS_UNIT_PRIV A"
                  + " UNION SELECT A.UNIT_ID, B.DEP_PRIV_ID AS PRIV_ID FROM"
                  + " SYS_UNIT_PRIV A"
                  + " INNER JOIN SYS_PRIV_DEP B ON (A.PRIV_ID = B.PRIV_ID)"
                  + " UNION"
                  + " SELECT A.UNIT_ID, B.PRIV_ID FROM"
                  + " SYS_UNIT_ROLE A"
                  + " INNER JOIN SYS_ROLE_PRIV B ON (A.ROLE_ID = B.ROLE_ID)"
                  + " UNION"
                  + " SELECT A.UNIT_ID, C.DEP_PRIV_ID AS PRIV_ID FROM"
                  + " (SYS_UNIT_ROLE A INNER JOIN SYS_ROLE_PRIV B ON (A.ROLE_ID = B.ROLE_ID)) INNER JOIN"
                  + " SYS_PRIV_DEP C ON (B.PRIV_ID = C.PRIV_ID)"
                  + " ) M INNER JOIN SYS_PRIVILEGE B ON (M.PRIV_ID = B.PRIV_ID)",
              " M.UNIT_ID = :UNIT_ID", "", "", "B.PRIV_ID", filter, fieldMap);
      // The unit id is bound after composeSql, which is given the statement and the condition text
      // containing :UNIT_ID.
      statement.setBigDecimal("UNIT_ID", ownerId);

      RecordSetHelper.loadFromResultSet(statement.executeQuery(), resultSet);
      statement.close();

    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      return false;
    }

    return true;
  }

  /**
   * Reads the unit's raw PRIV_DATE_FML text from SYS_DOMAIN. dateHolder gets null when the unit
   * has no SYS_DOMAIN row or the column is null.
   */
  @Override
  public boolean getDateFormual(Object ownerIdParam, VariantHolder<String> dateHolder,
      VariantHolder<String> errorHolder) {
    try {
      BigDecimal ownerId = (BigDecimal) ownerIdParam;
      if (ownerIdParam == null) {
        ownerId =
            (BigDecimal) WaiterFactory.getSession().getContext()
                .getTopic("OWNER_ID");
      }
      if (ownerId == null) {
        ownerId = Global.UNKNOWN_ID;
      }

      Connection db = TxUnit.getConnection();

      NamedStatement statement = new NamedStatement(db);
      statement
          .prepare("SELECT PRIV_DATE_FML FROM SYS_DOMAIN WHERE UNIT_ID = :UNIT_ID");
      statement.setBigDecimal("UNIT_ID", ownerId);
      ResultSet resultSet = statement.executeQuery();
      if (resultSet.next()) {
        dateHolder.value = resultSet.getString("PRIV_DATE_FML");
      } else {
        dateHolder.value = null;
      }

      // Only this method and getStartingDate hold a ResultSet directly; it is closed before its
      // statement.
      resultSet.close();
      statement.close();

    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      return false;
    }

    return true;
  }

  /**
   * Turns the unit's PRIV_DATE_FML into a date. An empty or missing formula gives null. An
   * 8-character formula is parsed as a yyyyMMdd date. Otherwise the formula is read as a number
   * followed by Y, M or D, and that many units are subtracted from SysInformationHome.date().
   */
  @Override
  public boolean getStartingDate(Object ownerIdParam, VariantHolder<Date> startingDate,
      VariantHolder<String> errorHolder) {
    try {
      BigDecimal ownerId = (BigDecimal) ownerIdParam;
      if (ownerIdParam == null) {
        ownerId =
            (BigDecimal) WaiterFactory.getSession().getContext()
                .getTopic("OWNER_ID");
      }
      if (ownerId == null) {
        ownerId = Global.UNKNOWN_ID;
      }

      Connection db = TxUnit.getConnection();

      NamedStatement statement = new NamedStatement(db);
      statement
          .prepare("SELECT PRIV_DATE_FML FROM SYS_DOMAIN WHERE UNIT_ID = :UNIT_ID");
      statement.setBigDecimal("UNIT_ID", ownerId);
      ResultSet resultSet = statement.executeQuery();
      if (resultSet.next()) {
        String formula = resultSet.getString("PRIV_DATE_FML");
        if (formula == null || formula.length() == 0) {
          startingDate.value = null;
        } else {
          // The current date is fetched before parsing because the inner catch falls back to it.
          Date now =
              ((SysInformationHome) WaiterFactory
                  .getWaiter(SysInformationHome.class)).date();
          try {
            // Length alone chooses the branch, so any 8-character formula takes the absolute-date
            // path, even one ending in a unit letter.
            if (formula.length() == 8) {
              startingDate.value =
                  new SimpleDateFormat("yyyyMMdd").parse(formula);
            } else {
              Calendar calendar = Calendar.getInstance();
              calendar.setTime(now);
              // Y, M or D
              char sign = formula.charAt(formula.length() - 1);
              if (sign == 'Y') {
                calendar.add(Calendar.YEAR,
                    -Integer.parseInt(formula.substring(0, formula.length() - 1)));
              } else if (sign == 'M') {
                calendar.add(Calendar.MONTH,
                    -Integer.parseInt(formula.substring(0, formula.length() - 1)));
              } else if (sign == 'D') {
                calendar.add(Calendar.DAY_OF_MONTH,
                    -Integer.parseInt(formula.substring(0, formula.length() - 1)));
              }
              startingDate.value = calendar.getTime();
            }
          } catch (Exception e) {
            // Any parse failure, such as a non-numeric prefix in "xD" or a bad 8-character date,
            // yields the current date instead of an error.
            startingDate.value = now;
          }
        }
      } else {
        startingDate.value = null;
      }

      resultSet.close();
      statement.close();

    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      return false;
    }

    return true;
  }

  /**
   * Returns the roles this unit may assign. The unit equal to Global.HQ_ID gets every row of
   * SYS_ROLE; any other unit gets only the roles it holds, the same query as getRoles but without
   * the view check.
   */
  @SuppressWarnings("unchecked")
  @Override
  public boolean getAllocatableRoles(Object ownerIdParam, VariantHolder<Object> dataHolder,
      VariantHolder<String> errorHolder) {
    try {
      BigDecimal ownerId = (BigDecimal) ownerIdParam;
      if (ownerIdParam == null) {
        ownerId =
            (BigDecimal) WaiterFactory.getSession().getContext()
                .getTopic("OWNER_ID");
      }
      if (ownerId == null) {
        ownerId = Global.UNKNOWN_ID;
      }

      RecordSet resultSet = (RecordSet) dataHolder.value;

      Connection db = TxUnit.getConnection();

      NamedStatement statement = new NamedStatement(db);

      // compareTo is used rather than equals so that BigDecimals differing only in scale, such as
      // 1 and 1.0, still match HQ.
      if (ownerId.compareTo(Global.HQ_ID) == 0) {
        statement.prepare("SELECT A.ROLE_ID, A.DESCRIPTION FROM "
            + "SYS_ROLE A ORDER BY A.ROLE_ID");
      } else {
        statement.prepare("SELECT A.ROLE_ID, B.DESCRIPTION FROM SYS_UNIT_ROLE A "
            + "LEFT OUTER JOIN SYS_ROLE B ON (A.ROLE_ID = B.ROLE_ID) "
            + "WHERE A.UNIT_ID = :UNIT_ID ORDER BY A.ROLE_ID");
        statement.setBigDecimal("UNIT_ID", ownerId);
      }

      RecordSetHelper.loadFromResultSet(statement.executeQuery(), resultSet);
      statement.close();

    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      return false;

    }

    return true;
  }

  /**
   * Privilege counterpart of getAllocatableRoles: HQ sees all of SYS_PRIVILEGE, and other units
   * see only their directly assigned privileges.
   */
  @SuppressWarnings("unchecked")
  @Override
  public boolean getAllocatablePrivileges(Object ownerIdParam, VariantHolder<Object> dataHolder,
      VariantHolder<String> errorHolder) {
    try {
      BigDecimal ownerId = (BigDecimal) ownerIdParam;
      if (ownerIdParam == null) {
        ownerId =
            (BigDecimal) WaiterFactory.getSession().getContext()
                .getTopic("OWNER_ID");
      }
      if (ownerId == null) {
        ownerId = Global.UNKNOWN_ID;
      }

      RecordSet resultSet = (RecordSet) dataHolder.value;

      Connection db = TxUnit.getConnection();

      NamedStatement statement = new NamedStatement(db);

      if (ownerId.compareTo(Global.HQ_ID) == 0) {
        statement.prepare("SELECT A.PRIV_ID, A.DESCRIPTION, A.PRIV_TYPE FROM "
            + "SYS_PRIVILEGE A ORDER BY A.PRIV_ID");
      } else {
        statement.prepare("SELECT A.PRIV_ID, B.DESCRIPTION, B.PRIV_TYPE FROM SYS_UNIT_PRIV A "
            + "INNER JOIN SYS_PRIVILEGE B ON (A.PRIV_ID = B.PRIV_ID) "
            + "WHERE A.UNIT_ID = :UNIT_ID ORDER BY A.PRIV_ID");
        statement.setBigDecimal("UNIT_ID", ownerId);
      }

      RecordSetHelper.loadFromResultSet(statement.executeQuery(), resultSet);
      statement.close();

    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      return false;

    }

    return true;
  }

  /**
   * Applies role and privilege changes to a unit in one transaction, after checking
   * SYS_UNIT_PRIVILEGE_MODIFY. Privileges are saved first, then roles, then the change is
   * registered for download. Any failure marks the transaction for rollback.
   */
  @Override
  public boolean allocate(Object ownerIdParam, Object roleChanges, Object privilegeChanges,
      VariantHolder<String> errorHolder) {
    try {
      // Check privilege
      if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class))
          .validate(null, "SYS_UNIT_PRIVILEGE_MODIFY", Global.UNKNOWN_ID,
              errorHolder)) {
        throw (new Exception(errorHolder.value));
      }

      BigDecimal ownerId =
          ownerIdParam == null ? (BigDecimal) WaiterFactory.getSession()
              .getContext().getTopic("OWNER_ID")
              : (BigDecimal) ownerIdParam;

      SysRefNumberHome sysRefNumberHome =
          (SysRefNumberHome) WaiterFactory
              .getWaiter(SysRefNumberHome.class);

      // store privileges
      DeltaRecordSet deltaRecordSet = (DeltaRecordSet) privilegeChanges;
      // One UNIT_PA_ID is fetched per changed record, so the adapter has an id for each log row.
      // For example, 2 inserts and 1 delete fetch 3 ids, and idno reaches 3.
      int count = deltaRecordSet.recordCount();
      if (count > 0) {
        ResolveHelper resolveHelper = new ResolveHelper();
        resolveHelper.db = TxUnit.getConnection();

        resolveHelper.table = "SYS_UNIT_PRIV";

        resolveHelper.option = 1;
        Object ids =
            sysRefNumberHome.fetch("UNIT_PA_ID", Global.GLOBAL_ID, count);
        resolveHelper.listener = new UnitPaAdapter(resolveHelper.db, ownerId,
            ids);

        HashMap<String, Object> foreignKeyValues = new HashMap<>();
        foreignKeyValues.put("UNIT_ID", ownerId);
        resolveHelper.foreignKeyValues = foreignKeyValues;

        // Each delta set gets a fresh ResolveHelper and UnitPaAdapter, so the id arrays and idno
        // counters of privileges and roles never mix.
        resolveHelper.save(deltaRecordSet);
      }

      // store roles
      deltaRecordSet = (DeltaRecordSet) roleChanges;
      // Role changes repeat the privilege pattern against SYS_UNIT_ROLE, drawing from the same
      // UNIT_PA_ID sequence.
      count = deltaRecordSet.recordCount();
      if (count > 0) {
        ResolveHelper resolveHelper = new ResolveHelper();
        resolveHelper.db = TxUnit.getConnection();

        resolveHelper.table = "SYS_UNIT_ROLE";

        resolveHelper.option = 1;
        Object ids =
            sysRefNumberHome.fetch("UNIT_PA_ID", Global.GLOBAL_ID, count);
        resolveHelper.listener = new UnitPaAdapter(resolveHelper.db, ownerId,
            ids);

        HashMap<String, Object> foreignKeyValues = new HashMap<>();
        foreignKeyValues.put("UNIT_ID", ownerId);
        resolveHelper.foreignKeyValues = foreignKeyValues;

        resolveHelper.save(deltaRecordSet);
      }

      // Register the unit's privileges for download
      String unitCode =
          ((SysUnitHome) WaiterFactory.getWaiter(SysUnitHome.class))
              .getCode(ownerId);
      SysDataExchangePlugInHome dataExchPlugInH =
          (SysDataExchangePlugInHome) WaiterFactory
              .getWaiter(SysDataExchangePlugInHome.class);
      ((SysDownloadControlHome) WaiterFactory
          .getWaiter(SysDownloadControlHome.class)).register(
          dataExchPlugInH.getDomainMap(ownerId), Global.GLOBAL_ID,
          "SYS_UNIT_PRIVILEGE", unitCode, unitCode, "O");

    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      // Marking the transaction for rollback undoes a privilege save that already succeeded when
      // the role save or the registration fails.
      TxUnit.setRollback();
      return false;

    }

    return true;
  }

  /**
   * Stores the formula text for the unit without validating it. It should follow the forms
   * getStartingDate understands, since unreadable text there silently becomes the current date. If
   * no SYS_DOMAIN row exists, the update affects nothing and still returns true.
   */
  @Override
  public boolean setDateFormula(Object ownerIdParam, String formula,
      VariantHolder<String> errorHolder) {
    try {
      BigDecimal ownerId = (BigDecimal) ownerIdParam;
      if (ownerIdParam == null) {
        ownerId =
            (BigDecimal) WaiterFactory.getSession().getContext()
                .getTopic("OWNER_ID");
      }
      if (ownerId == null) {
        ownerId = Global.UNKNOWN_ID;
      }

      Connection db = TxUnit.getConnection();

      NamedStatement statement = new NamedStatement(db);
      statement
          .prepare("UPDATE SYS_DOMAIN SET PRIV_DATE_FML = :PRIV_DATE_FML WHERE UNIT_ID = :UNIT_ID");
      statement.setBigDecimal("UNIT_ID", ownerId);
      statement.setString("PRIV_DATE_FML", formula);
      statement.executeUpdate();
      statement.close();

    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      return false;
    }

    return true;
  }

  /**
   * Reads the SYS_UNIT_PA audit rows written by UnitPaAdapter for one unit, filtered by the caller
   * and ordered by OP_TIME. The role, privilege and operator joins are outer joins because each
   * log row carries either a role or a privilege, and the operator may be missing.
   */
  @SuppressWarnings("unchecked")
  @Override
  public boolean viewLog(Object ownerIdParam, Object filter, VariantHolder<Object> dataHolder,
      VariantHolder<String> errorHolder) throws RemoteException {
    try {
      BigDecimal ownerId = (BigDecimal) ownerIdParam;
      if (ownerIdParam == null) {
        ownerId =
            (BigDecimal) WaiterFactory.getSession().getContext()
                .getTopic("OWNER_ID");
      }
      if (ownerId == null) {
        ownerId = Global.UNKNOWN_ID;
      }

      RecordSet resultSet = (RecordSet) dataHolder.value;

      Connection db = TxUnit.getConnection();
      NamedStatement statement = new NamedStatement(db);

      ProvideHelper
          .composeSql(
              statement,
              "SELECT A.GR_RV, E.UNIT_CODE, E.UNIT_NAME, B.ROLE_ID,"
                  + " B.DESCRIPTION AS ROLE_DESC, C.PRIV_ID, C.DESCRIPTION AS PRIV_DESC,"
                  + " D.PRSNL_CODE AS OPR_CODE, D.FULL_NAME AS OPR_NAME, A.OP_TIME"
                  + " FROM ((((SYS_UNIT_PA A INNER JOIN SYS_UNIT E ON (A.UNIT_ID = E.UNIT_ID))"
                  + " LEFT OUTER JOIN SYS_ROLE B ON (A.ROLE_ID = B.ROLE_ID))"
                  + " LEFT OUTER JOIN SYS_PRIVILEGE C ON (A.PRIV_ID = C.PRIV_ID))"
                  + " LEFT OUTER JOIN SYS_PRSNL D ON (A.OPR_ID = D.PRSNL_ID))",
              " A.UNIT_ID = :UNIT_ID", "", "", " A.OP_TIME", filter, null);
      statement.setBigDecimal("UNIT_ID", ownerId);

      RecordSetHelper.loadFromResultSet(statement.executeQuery(), resultSet);
      statement.close();

    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      return false;

    }
    return true;
  }

  /**
   * Listener for one ResolveHelper save. It writes an audit row for every inserted or deleted
   * record, using the pre-fetched ids in order, and clears user-level grants whenever the unit
   * loses a role or privilege.
   */
  private class UnitPaAdapter extends ResolveAdapter {
    private NamedStatement insertStatement = null;
    private NamedStatement privDeleteStatement = null;
    private NamedStatement roleDeleteStatement = null;
    private BigDecimal ownerId;
    /**
     * Pre-fetched UNIT_PA_ID values; idno is the index of the next unused one.
     */
    private Object ids[];
    private int idno;

    public UnitPaAdapter(Connection db, BigDecimal ownerId, Object ids)
        throws Exception {
      this.ownerId = ownerId;

      // A fetch may return either an array or a single value, and a single value is wrapped so
      // indexing works the same way for both.
      if (ids.getClass().isArray()) {
        this.ids = (Object[]) ids;
      } else {
        this.ids = new Object[] { ids };
      }
      this.idno = 0;

      SysInformationHome informationHome =
          (SysInformationHome) WaiterFactory
              .getWaiter(SysInformationHome.class);

      // The timestamp is taken once, so every audit row written by this adapter shares the same
      // OP_TIME.
      Timestamp timestamp = new Timestamp(informationHome.now().getTime());

      BigDecimal userId =
          (BigDecimal) WaiterFactory.getSession().getContext()
              .getTopic("USER_ID");

      // The unit, operator and time parameters are constant for the adapter's life, so they are
      // bound once here; writeUnitPa binds only the per-row values.
      insertStatement = new NamedStatement(db);
      insertStatement
          .prepare("INSERT INTO SYS_UNIT_PA (UNIT_PA_ID, UNIT_ID, GR_RV,"
              + " ROLE_ID, PRIV_ID, OPR_ID, OP_TIME)"
              + " VALUES (:UNIT_PA_ID, :UNIT_ID, :GR_RV, :ROLE_ID, :PRIV_ID,"
              + " :OPR_ID, :OP_TIME)");
      insertStatement.setBigDecimal("UNIT_ID", ownerId);
      insertStatement.setBigDecimal("OPR_ID", userId);
      insertStatement.setTimestamp("OP_TIME", timestamp);
    }

    /**
     * Updates are allowed through and, having no after-hook here, leave no audit row and consume
     * no id.
     */
    @Override
    public boolean beforeUpdate(Record origRecord, Record record)
        throws DataException {
      return true;
    }

    /**
     * A record that has a ROLE_ID field is logged as a role change with PRIV_ID null; otherwise
     * PRIV_ID is read and ROLE_ID stays null. Both fields are set on every call so that values
     * from a previous row on the reused statement never carry over.
     */
    private void writeUnitPa(Record record, String grRv) throws DataException {
      try {
        // If more rows are logged than ids were fetched, the index overflows and surfaces as a
        // DataException.
        BigDecimal unitPaId = (BigDecimal) ids[idno++];
        String gr = grRv;
        String roleId = null;
        String privId = null;
        if (record.getField("ROLE_ID") != null) {
          roleId = record.getField("ROLE_ID").getString();
        } else {
          privId = record.getField("PRIV_ID").getString();
        }
        insertStatement.setBigDecimal("UNIT_PA_ID", unitPaId);
        insertStatement.setString("GR_RV", gr);
        insertStatement.setString("ROLE_ID", roleId);
        insertStatement.setString("PRIV_ID", privId);
        insertStatement.executeUpdate();
      } catch (Exception e) {
        // Every failure is rethrown as a DataException carrying only the original message, which
        // is how the listener signals ResolveHelper.
        throw (new DataException(e.getMessage()));
      }
    }

    @Override
    public void afterInsert(Record record) throws DataException {
      // Inserts are logged with GR_RV "G".
      writeUnitPa(record, "G");
    }

    @Override
    public void afterDelete(Record record) throws DataException {
      // Deletes are logged with GR_RV "R" before the user-level cleanup runs.
      writeUnitPa(record, "R");
      try {
        // sync SYS_USER_ROLE / SYS_USER_PRIV
        if (record.getField("ROLE_ID") != null) {
          // The delete statements are created on first use and reused, but prepare runs on every
          // call before the parameters are rebound.
          if (roleDeleteStatement == null) {
            roleDeleteStatement = new NamedStatement(TxUnit.getConnection());
          }
          roleDeleteStatement
              .prepare("DELETE FROM SYS_USER_ROLE WHERE OWNER_ID = :OWNER_ID AND ROLE_ID = :ROLE_ID");
          roleDeleteStatement.setBigDecimal("OWNER_ID", ownerId);
          roleDeleteStatement.setString("ROLE_ID",
              record.getField("ROLE_ID").getString());
          roleDeleteStatement.executeUpdate();
        } else {
          if (privDeleteStatement == null) {
            privDeleteStatement = new NamedStatement(TxUnit.getConnection());
          }
          privDeleteStatement
              .prepare("DELETE FROM SYS_USER_PRIV WHERE OWNER_ID = :OWNER_ID AND PRIV_ID = :PRIV_ID");
          privDeleteStatement.setBigDecimal("OWNER_ID", ownerId);
          privDeleteStatement.setString("PRIV_ID",
              record.getField("PRIV_ID").getString());
          privDeleteStatement.executeUpdate();
        }
      } catch (SQLException e) {
        // Only SQLException is converted here; other exceptions from the record accessors
        // propagate unchanged.
        throw (new DataException(e.getMessage()));
      }
    }
  }
}
