/*
 * Manages system user accounts. Each user is stored as a SYS_USER row linked to a personnel record
 * (SYS_PRSNL) and to an owner unit through SYS_PRSNL_OWNER. Create, modify and remove keep the
 * personnel, owner-link and personnel-type records in step with the user row and its SYS_USER_MACH
 * machine rows. These write paths all run on the current TxUnit connection, and on any failure
 * they call TxUnit.setRollback so the sibling writes are undone together. Password, ID-string and
 * wild-card operations share updatePassword and validatePassword, and they look users up through
 * the registered SysUserHome waiter.
 */
package com.jalratro.workbench.security.waiter;

import com.jalratro.econnect.DataModel;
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
import com.jalratro.econnect.session.Session;
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.econnect.util.Encrypter;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysPersonnelHome;
import com.jalratro.workbench.document.homeintf.SysPersonnelOwnerHome;
import com.jalratro.workbench.document.homeintf.SysPersonnelTypeHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysDomainHome;
import com.jalratro.workbench.security.homeintf.SysUserHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.sms.homeintf.SmsHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.CkcUnit;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

public class SysUserWaiter implements SysUserHome {
  /**
   * Resource bundle for this package's user-facing error texts. It is assigned once in the static
   * block at the end of the class, so every method can read it without a null check.
   */
  private static final ResourceBundle messages;

  /**
   * Base query shared by get, list and getStructure, with no WHERE clause; callers always append
   * their own " WHERE ..." text. A is the owner link, B the personnel row and C the user row. The
   * inner join to D keeps only owners present in SYS_UNIT. E (control unit) and F (operator) are
   * left joins, so users without a control unit or operator still appear, with those columns null.
   */
  private static final String userSelectSql = "SELECT A.OWNER_ID, C.USER_ID, B.PRSNL_CODE AS USER_CODE, A.PRSNL_NUM AS USER_NUM, "
      + "B.SURNAME, B.GIVEN_NAME, B.FULL_NAME AS USER_NAME, B.GENDER, "
      + "B.ID_TYPE, B.ID_NUM, B.OFFICE_NUM, B.MOBILE_NUM, "
      + "B.HOME_NUM, B.FAX_NUM, B.TLGP_NUM, B.EMAIL_ADDR, B.IM_ID, "
      + "B.POSTCODE, B.PROVINCE, B.CITY, B.DISTRICT, B.ADDRESS, B.SHARED, "
      + "B.CTRL_UNIT_ID, E.UNIT_CODE AS CTRL_UNIT_CODE, E.UNIT_NAME AS CTRL_UNIT_NAME, "
      + "B.INPUT_CODE, B.SEQ_NUM, B.REMARKS, B.PRSNL_STATUS, "
      + "C.UP_EXPD_DATE, C.UP_FLT_TMS, C.UP_ACT_TIME, C.IP_ADDR, C.MACH_CTRL, "
      + "C.MENU_ID, C.PRIV_DATE_FML, C.USER_TYPE, C.USER_STATUS, " +
        "C.OPR_ID, F.PRSNL_CODE AS OPR_CODE, F.FULL_NAME AS OPR_NAME, " +
        "C.UPD_TIME " +
        "FROM ((((SYS_PRSNL_OWNER A " +
        "INNER JOIN SYS_PRSNL B ON (A.PRSNL_ID = B.PRSNL_ID)) " +
        "INNER JOIN SYS_USER C ON (A.OWNER_ID = C.OWNER_ID AND A.PRSNL_ID = C.USER_ID)) " +
        "INNER JOIN SYS_UNIT D ON (A.OWNER_ID = D.UNIT_ID)) " +
        "LEFT JOIN SYS_UNIT E ON (B.CTRL_UNIT_ID = E.UNIT_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL F " +
				"ON (C.OPR_ID = F.PRSNL_ID) ";
	/**
	 * Machine list for a user. It has no WHERE clause; get and getStructure append one, and the
	 * select exposes only MACH_ID and MACH_NAME.
	 */
	private static final String userMachineSelectSql =
      "SELECT A.MACH_ID, B.MACH_NAME " +
      "FROM SYS_USER_MACH A " +
      "INNER JOIN SYS_MACHINE B " +
      "ON (A.MACH_ID = B.MACH_ID)";

  /**
   * Upper bound for the loop in generateIdStringCard that draws and tests ID strings; it is not
   * read anywhere else.
   */
  private final int maxAttempts = 10;

  /**
   * Stores a new password for the user keyed by {USER_ID, OWNER_ID} after checking it against the
   * configured minimal length and matching rule. It also recomputes the expiry date from the
   * valid-period parameter. It never throws: any failure, including a rule rejection, is formatted
   * into err and false is returned, which callers turn back into an exception.
   */
  private boolean updatePassword(Object key, String userPswd, VariantHolder<String> err) {
    BigDecimal userId = (BigDecimal) ((Object[])key)[0];
    BigDecimal ownerId = (BigDecimal) ((Object[])key)[1];
    // The password is encrypted before any rule is checked, but the rules below test the plain
    // userPswd, so the length and pattern limits apply to what the user typed.
    String encryptedPswd = Encrypter.encrypt(userPswd);

    try {
      SysParameterHome paraHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
      String s = paraHome.getValue("USER_PASSWORD_MINIMAL_LENGTH").trim();
      // A blank or non-numeric minimal-length parameter leaves this at -1, which turns the length
      // rule off. For example, with a parameter of "8", the password "abc123" (six characters) is
      // rejected.
      int minimalLength = -1;
      try {
        minimalLength = Integer.parseInt(s);
      } catch (Exception e) {
      }
      if (minimalLength > 0 && userPswd.length() < minimalLength)
        throw new Exception(messages.getString("MSG_USER_PASSWORD_MUST_BE_LONG_ENOUGH"));
      // An empty matching rule disables the pattern check. Otherwise matches() demands that the
      // whole password fit the expression, not just a part of it.
      String regex = paraHome.getValue("USER_PASSWORD_MATCHING_RULE").trim();
      if (regex.length() > 0) {
        if (!Pattern.compile(regex).matcher(userPswd).matches()) {
          // Prefers a dedicated invalid-password sentence from the data model. If that is missing
          // or empty, it builds a generic field-is-invalid sentence around the caption of
          // SYS_USER.USER_PSWD.
          String message = DataModel.getDefault().getSentence("MSG_INVALID_USER_PASSWORD");
          if (message == null || message.length() == 0) {
            message = MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_INVALID"),
                DataModel.getDefault().getCaption("SYS_USER.USER_PSWD"));
          }
          throw new Exception(message);
        }
      }
      Date expiredDate = null;
      // An empty valid-period parameter leaves expiredDate null, and the UPDATE then writes NULL
      // into UP_EXPD_DATE, so the password never expires. Otherwise DateUtilities.getNextTime
      // derives the expiry from the period text and today's date taken from SysInformationHome.
      s = paraHome.getValue("USER_PASSWORD_VALID_PERIOD").trim();
      if (s.length() > 0) {
        expiredDate = DateUtilities.getNextTime(s, ((SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class)).date());
      }
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // The SQL text depends on expiredDate. The :UP_EXPD_DATE parameter exists only when a date
      // was computed, so the matching setDate below must stay under the same condition. Rows whose
      // USER_STATUS is D are excluded, so a deleted user's password is never changed.
      ns.prepare("UPDATE SYS_USER " +
                 "SET USER_PSWD = :USER_PSWD, " +
                 "UP_EXPD_DATE = " + (expiredDate != null ? ":UP_EXPD_DATE" : "NULL") + " " +
                 "WHERE USER_ID = :USER_ID " +
                 "AND OWNER_ID = :OWNER_ID " +
                 "AND USER_STATUS <> :USER_STATUS");
      if (expiredDate != null) ns.setDate("UP_EXPD_DATE", new java.sql.Date(expiredDate.getTime()));
      ns.setString("USER_PSWD", encryptedPswd);
      ns.setBigDecimal("USER_ID", userId);
      ns.setBigDecimal("OWNER_ID", ownerId);
      ns.setString("USER_STATUS", "D");
      // The number of affected rows is not checked. A key that matches no row still leads to a
      // true result.
      ns.executeUpdate();

      ns.close();
      return true;
    } catch (Exception se) {
      ExceptionFormat.format(se, err);
      return false;
    }
  }

  /**
   * Compares the count of SYS_USER rows with USER_STATUS A against the "users" property of the
   * running service's license, and throws when the count is over it. add and modify call it after
   * their row is written, so the new or changed row is already counted.
   */
  private void checkUserLimit() throws Exception {
    int userLimit = -1;
    try {
      // Any failure here (no session owner, no license, no "users" property, or a non-numeric
      // value) is swallowed and leaves userLimit at -1, which skips the check entirely.
      Service service = (Service) WaiterFactory.getSession().getOwner();
      userLimit = Integer.parseInt(service.getLicense().getProperty("users"));
    } catch (Exception e) {
    }
    if (userLimit > 0) {
      boolean exceed = false;
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare("SELECT COUNT(*) AS CNT FROM SYS_USER " +
                 "WHERE USER_STATUS = :USER_STATUS");
      ns.setString("USER_STATUS", "A");
      ResultSet rs = ns.executeQuery();
      // The test is strictly greater than the limit. With a limit of 50, the 50th user with status
      // A passes and the 51st raises MSG_USERS_EXCEEDS_LIMIT, which makes the calling method roll
      // back.
      if (rs.next() && rs.getInt("CNT") > userLimit) {
        exceed = true;
      }
      rs.close();
      ns.close();

      if (exceed) {
        throw new Exception(MessageFormat.format(messages.getString("MSG_USERS_EXCEEDS_LIMIT"), userLimit));
      }
    }
  }

  /**
   * Fills empty record sets with the column layout of the user and machine queries. Callers can
   * then build new records or deltas in the same shape that get returns.
   */
  @Override
  public boolean getStructure(VariantHolder<Object> result, VariantHolder<String> err) {
    try {
      // When the caller passes no holder value, a two-slot array of transient record sets is
      // created. When the caller supplies its own array, a null slot is skipped below.
      if (result.value == null) {
        result.value = new RecordSet[2];
        ((RecordSet[]) result.value)[0] = new TransientRecordSet();
        ((RecordSet[]) result.value)[1] = new TransientRecordSet();
      }
      RecordSet userRs = ((RecordSet[]) result.value)[0];
      RecordSet machineRs = ((RecordSet[]) result.value)[1];
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      if (userRs != null) {
        // "WHERE 1 = 2" makes the query return no rows, so loadFromResultSet brings over only the
        // column structure.
        ns.prepare(userSelectSql + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), userRs);
      }
      if (machineRs != null) {
        ns.prepare(userMachineSelectSql + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), machineRs);
      }

      ns.close();


      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, err);
      return false;
    }
  }

  /**
   * Looks up one user. The key is {id, ownerId}: the id may be a BigDecimal USER_ID or a String
   * user number or code, and ownerId may be null to search across owners. Unlike most methods
   * here, unexpected failures surface as RemoteException rather than through err. A missing user
   * only sets err and returns false.
   */
  @Override
  public boolean get(Object key, VariantHolder<Object> result, VariantHolder<String> err) throws RemoteException {
    try {
      Object userId = ((Object[])key)[0];
      BigDecimal ownerId = (BigDecimal) ((Object[])key)[1];
      TxUnit txUnit = null;
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      RecordSet userRs;
      RecordSet machineRs = null;

      // The result holder decides where rows go. A null holder value gets a fresh two-slot array.
      // An array receives both user and machine rows. A single RecordSet receives only user rows.
      // A null holder loads into a throwaway set, used only to answer found or not found.
      if (result != null && result.value == null) {
        result.value = new RecordSet[2];
        ((RecordSet[])result.value)[0] = new TransientRecordSet();
        ((RecordSet[])result.value)[1] = new TransientRecordSet();
      }
      Object userMachineRs = null;
      if (result != null && result.value != null) {
        if(result.value.getClass().isArray()) {
          userRs = ((RecordSet[])result.value)[0];
          machineRs = ((RecordSet[])result.value)[1];
        } else {
          userRs = (RecordSet) result.value;
        }
      } else {
        userRs = new TransientRecordSet();
      }

      // Tries up to three lookups in order and stops at the first that finds rows: by PRSNL_ID for
      // a BigDecimal id, by PRSNL_NUM for a String when an owner is given, then by PRSNL_CODE for
      // a String. For example, {"U001", owner 5} first tries PRSNL_NUM = 'U001' under owner 5, and
      // only if that is empty tries PRSNL_CODE = 'U001'.
      for (int i = 0; i < 3; i++) {
        String whereClause;
        // Without an owner, the owner filter is dropped and the lookup spans all owners.
        if (ownerId == null)
          whereClause = userSelectSql + " WHERE ";
        else
          whereClause = userSelectSql + " WHERE A.OWNER_ID = :OWNER_ID AND ";

        if (i == 0 && userId instanceof BigDecimal) { // User ID
          ns.prepare(whereClause + "A.PRSNL_ID = :USER_ID");

          if (ownerId != null) ns.setBigDecimal("OWNER_ID", ownerId);
          ns.setBigDecimal("USER_ID", (BigDecimal) userId);
        } else if (i == 1 && userId instanceof String && ownerId != null) { // User Num
          ns.prepare(whereClause + "A.PRSNL_NUM = :USER_NUM");

          ns.setBigDecimal("OWNER_ID", ownerId);
          ns.setString("USER_NUM", (String) userId);
        } else if (i == 2 && userId instanceof String) { // User Code
          ns.prepare(whereClause + "B.PRSNL_CODE = :USER_CODE");

          if (ownerId != null) ns.setBigDecimal("OWNER_ID", ownerId);
          ns.setString("USER_CODE", (String) userId);
        } else {
          continue;
        }

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), userRs);
        // The same statement object is re-prepared on each pass. Breaking here keeps the first
        // match and skips the remaining lookups.
        if (userRs.recordCount() > 0) break;
      }

      boolean found = userRs.recordCount() > 0;

      if (! found) {
        // A not-found result is reported through err with the given id inserted into the message,
        // and the method returns false rather than throwing.
        err.value = MessageFormat.format(messages.getString(userId instanceof Integer ?  "MSG_UNKNOWN_USER_ID" : "MSG_UNKNOWN_USER_NUM"), new Object[] { userId });
      } else {
        // The machine rows are keyed by the numeric USER_ID read from the found row, because the
        // caller may have supplied a number or code instead. The owner filter still uses ownerId
        // from the key.
        BigDecimal userIdNum = userRs.getRecord(0).getField("USER_ID").getNumber();
          if (machineRs != null) {
           ns.prepare(userMachineSelectSql + " WHERE A.USER_ID = :USER_ID AND A.OWNER_ID = :OWNER_ID");
           ns.setBigDecimal("USER_ID", userIdNum);
           ns.setBigDecimal("OWNER_ID", ownerId);
         RecordSetHelper.loadFromResultSet(ns.executeQuery(), machineRs);
          }
      }

      ns.close();

      return found;
    } catch (Exception e) {
      // ExceptionFormat.format(e) turns the exception into the text carried by the
      // RemoteException.
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  /**
   * Lists the users of the session's owner, leaving out rows whose personnel or user status is D.
   * The caller's condition is applied through ProvideHelper. The caller must hold SYS_USER_VIEW,
   * and result.value must already hold a RecordSet to load into.
   */
  @Override
  public boolean list(Object condition, VariantHolder<Object> result, VariantHolder<String> err) {
    try {
      if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class))
          .validate(null, "SYS_USER_VIEW", Global.UNKNOWN_ID, err)) {
        throw new Exception(err.value);
      }

      RecordSet userRs = (RecordSet) result.value;

      // Maps the client-side field names in the condition to the SQL column expressions of
      // userSelectSql. A condition field missing from this map cannot be resolved to a column, so
      // any field added to the query must also be added here.
      HashMap<String, String> fieldMapList = new HashMap<String, String>();
      fieldMapList.put("OWNER_ID", "A.OWNER_ID");
      fieldMapList.put("USER_ID", "C.USER_ID");
      fieldMapList.put("USER_CODE", "B.PRSNL_CODE");
      fieldMapList.put("USER_NUM", "A.PRSNL_NUM");
      fieldMapList.put("SURNAME", "B.SURNAME");
      fieldMapList.put("GIVEN_NAME", "B.GIVEN_NAME");
      fieldMapList.put("USER_NAME", "B.FULL_NAME");
      fieldMapList.put("GENDER", "B.GENDER");
      fieldMapList.put("ID_TYPE", "B.ID_TYPE");
      fieldMapList.put("ID_NUM", "B.ID_NUM");
      fieldMapList.put("OFFICE_NUM", "B.OFFICE_NUM");
      fieldMapList.put("MOBILE_NUM", "B.MOBILE_NUM");
      fieldMapList.put("HOME_NUM", "B.HOME_NUM");
      fieldMapList.put("FAX_NUM", "B.FAX_NUM");
      fieldMapList.put("TLGP_NUM", "B.TLGP_NUM");
      fieldMapList.put("EMAIL_ADDR", "B.EMAIL_ADDR");
      fieldMapList.put("IM_ID", "B.IM_ID");
      fieldMapList.put("POSTCODE", "B.POSTCODE");
      fieldMapList.put("PROVINCE", "B.PROVINCE");
      fieldMapList.put("CITY", "B.CITY");
      fieldMapList.put("DISTRICT", "B.DISTRICT");
      fieldMapList.put("ADDRESS", "B.ADDRESS");
      fieldMapList.put("SHARED", "B.SHARED");
      fieldMapList.put("CTRL_UNIT_ID", "B.CTRL_UNIT_ID");
      fieldMapList.put("CTRL_UNIT_CODE", "E.UNIT_CODE");
      fieldMapList.put("CTRL_UNIT_NAME", "E.UNIT_NAME");
      fieldMapList.put("INPUT_CODE", "B.INPUT_CODE");
      fieldMapList.put("SEQ_NUM", "B.SEQ_NUM");
      fieldMapList.put("REMARKS", "B.REMARKS");
      fieldMapList.put("PRSNL_STATUS", "B.PRSNL_STATUS");
      fieldMapList.put("UP_EXPD_DATE", "C.UP_EXPD_DATE");
      fieldMapList.put("UP_FLT_TMS", "C.UP_FLT_TMS");
      fieldMapList.put("UP_ACT_TIME", "C.UP_ACT_TIME");
      fieldMapList.put("IP_ADDR", "C.IP_ADDR");
      fieldMapList.put("MACH_CTRL", "C.MACH_CTRL");
      fieldMapList.put("MENU_ID", "C.MENU_ID");
      fieldMapList.put("PRIV_DATE_FML", "C.PRIV_DATE_FML");
      fieldMapList.put("USER_TYPE", "C.USER_TYPE");
      fieldMapList.put("USER_STATUS", "C.USER_STATUS");
      fieldMapList.put("OPR_ID", "C.OPR_ID");
      fieldMapList.put("OPR_CODE", "F.PRSNL_CODE");
      fieldMapList.put("OPR_NAME", "F.FULL_NAME");
      fieldMapList.put("UPD_TIME", "C.UPD_TIME");

      NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
      ProvideHelper.composeSql(namedStatement, userSelectSql,
                               "A.OWNER_ID = :OWNER_ID AND B.PRSNL_STATUS <> :PRSNL_STATUS AND C.USER_STATUS <> :USER_STATUS",
                               "", null, "A.PRSNL_NUM", condition, fieldMapList);
      // The owner always comes from the session context, not from the condition, so a caller sees
      // only users of its own owner.
      namedStatement.setBigDecimal("OWNER_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
      namedStatement.setString("PRSNL_STATUS", "D");
      namedStatement.setString("USER_STATUS", "D");
      ResultSet resultSet = namedStatement.executeQuery();

      RecordSetHelper.loadFromResultSet(resultSet, userRs);

      namedStatement.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, err);
      return false;
    }
  }

  /**
   * Creates a user from a two-element delta array {user delta, machine delta}. The first element
   * of the first argument is an existing personnel id, or null to create a new person. The
   * personnel record, owner link, personnel type "US", default password and download registration
   * are all written in this one transaction. The new key {USER_ID, OWNER_ID} is returned through
   * key.
   */
  @Override
  public boolean add(Object unused, Object delta, VariantHolder<Object> key, VariantHolder<Object> deltaOut, VariantHolder<String> err) {
    try {
      if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class))
          .validate(null, "SYS_USER_ADD", Global.UNKNOWN_ID, err)) {
        throw new Exception(err.value);
      }

      // Only the first new record of userDelta is used throughout; other records in the delta are
      // ignored.
      DeltaRecordSet userDelta = ((DeltaRecordSet[]) delta)[0];
      DeltaRecordSet machineDelta = ((DeltaRecordSet[]) delta)[1];

      HashMap<String, String> fieldmap = new HashMap<String, String>();
      SysPersonnelHome personnelHome = (SysPersonnelHome) WaiterFactory.getWaiter(SysPersonnelHome.class);
      SysPersonnelOwnerHome personnelOwnerHome = (SysPersonnelOwnerHome) WaiterFactory.getWaiter(SysPersonnelOwnerHome.class);
      SysPersonnelTypeHome personnelTypeHome = (SysPersonnelTypeHome) WaiterFactory.getWaiter(SysPersonnelTypeHome.class);
      VariantHolder<Object> personnelResult = new VariantHolder<Object>();
      personnelResult.value = new RecordSet();

      // With no personnel id, an empty personnel structure gets one appended record to receive the
      // user's code and name. With an id, the existing personnel record is loaded so the user is
      // attached to that person.
      if (((Object[]) unused)[0] == null) {
        if (!personnelHome.getStructure(personnelResult, err))
          throw new Exception(err.value);
        ((RecordSet) personnelResult.value).append();
      } else {
        if (!personnelHome.get(((Object[]) unused)[0], personnelResult, err))
          throw new Exception(err.value);
      }

      BigDecimal ownerId;
      // A delta without OWNER_ID takes the session's owner and writes it back into the record, so
      // the saved row and the returned key agree.
      if (userDelta.getNewRecord(0).getField("OWNER_ID").isNull()) {
        ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
        userDelta.getNewRecord(0).getField("OWNER_ID").setNumber(ownerId);
      } else {
        ownerId = userDelta.getNewRecord(0).getField("OWNER_ID").getNumber();
      }
      if (userDelta.getNewRecord(0).getField("USER_NUM").isNull() ||
          userDelta.getNewRecord(0).getField("USER_NUM").getString().length() == 0) {
        // A blank user number is drawn from the "USER_NUM" reference sequence for this owner. The
        // code then defaults to that number, so a user created with neither gets the same value in
        // both fields.
        String userNum = (String) ((SysRefNumberHome) WaiterFactory.getWaiter(SysRefNumberHome.class)).fetch("USER_NUM", ownerId, 1);
        userDelta.getNewRecord(0).getField("USER_NUM").setString(userNum);
        if (userDelta.getNewRecord(0).getField("USER_CODE").getString().length() == 0)
          userDelta.getNewRecord(0).getField("USER_CODE").setString(userNum);
      } else {
        // When the caller gave a number but no code, the code copies the number.
        if (userDelta.getNewRecord(0).getField("USER_CODE").getString().length() == 0)
          userDelta.getNewRecord(0).getField("USER_CODE").setString(userDelta.getNewRecord(0).getField("USER_NUM").getString());
      }

      RecordSet personnelRecordSet = (RecordSet) personnelResult.value;
      // The field map's keys are personnel fields and its values user fields: PRSNL_CODE takes
      // USER_CODE and FULL_NAME takes USER_NAME. The map is reused below, so entries added later
      // also apply to the copy back.
      fieldmap.clear();
      fieldmap.put("PRSNL_CODE", "USER_CODE");
      fieldmap.put("FULL_NAME", "USER_NAME");
      personnelRecordSet.getRecord(0).copyFrom(userDelta.getNewRecord(0), fieldmap);
      // Converts the edited personnel record into a delta so it can go through the personnel
      // waiter's own add or modify path.
      DeltaRecordSet personnelDelta = new DeltaRecordSet();
      RecordSetHelper.saveToDeltaRecordSet(personnelRecordSet, personnelDelta);
      VariantHolder<Object> personnelKey = new VariantHolder<Object>();
      VariantHolder<Object> personnelDeltaOut = new VariantHolder<Object>();
      personnelDeltaOut.value = new DeltaRecordSet();

      // A new person is always added. An existing person is modified only when the delta shows a
      // change and the person's CTRL_UNIT_ID equals this owner, so an owner does not rewrite
      // personnel data controlled by another unit.
      if (((Object[]) unused)[0] == null) {
        if (!personnelHome.add(((Object[]) unused)[0], personnelDelta, personnelKey, personnelDeltaOut, err))
          throw new Exception(err.value);
      } else {
        if (personnelDelta.recordCount() == 1 &&
            personnelRecordSet.getRecord(0).getField("CTRL_UNIT_ID").getNumber().compareTo(ownerId) == 0)
          if (!personnelHome.modify(((Object[]) unused)[0], personnelDelta, personnelKey, personnelDeltaOut, err))
            throw new Exception(err.value);
      }
      // Backfilling pulls the values produced by the personnel save (such as the generated
      // PRSNL_ID) into personnelRecordSet before they are copied onto the user.
      RecordSetHelper.backfillFromDeltaRecordSet(personnelRecordSet, ((DeltaRecordSet) personnelDeltaOut.value));

      // Adding PRSNL_ID to USER_ID makes the copy back set the user's id to the personnel id. This
      // is why USER_ID equals PRSNL_ID in every join of userSelectSql.
      fieldmap.put("PRSNL_ID", "USER_ID");
      personnelRecordSet.getRecord(0).copyTo(userDelta.getNewRecord(0), fieldmap);
      // MACH_CTRL defaults to "F" and USER_STATUS to "A" when the caller left them null.
      // USER_STATUS "A" is the value that checkUserLimit counts.
      if (userDelta.getNewRecord(0).getField("MACH_CTRL").isNull()) {
        userDelta.getNewRecord(0).getField("MACH_CTRL").setString("F");
      }
      if(userDelta.getNewRecord(0).getField("USER_STATUS").isNull()) {
        userDelta.getNewRecord(0).getField("USER_STATUS").setString("A");
      }
      // The operator fields and UPD_TIME are always overwritten from the session and the server
      // clock, whatever the caller sent.
      userDelta.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      userDelta.getNewRecord(0).getField("OPR_CODE").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
      userDelta.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      Date now = ((SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class)).now();
      userDelta.getNewRecord(0).getField("UPD_TIME").setTimestamp(now);

      BigDecimal userId = userDelta.getNewRecord(0).getField("USER_ID").getNumber();

      // The key is published before the database writes. If a later step fails, key still holds it
      // while the method returns false and the transaction rolls back.
      key.value = new Object[] {userId, ownerId};

      // ResolveHelper writes userDelta into SYS_USER. The USER_STATUS D mark and the
      // USER_ID/OWNER_ID foreign-key values are handed to it. PRIV_DATE_FML is left out of the
      // write, so this path never sets it.
      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "SYS_USER";
      rh.option = 1;
      HashMap<String, Object> deletedList = new HashMap<String, Object>();
      deletedList.put("USER_STATUS", "D");
      rh.deletedMarks = deletedList;
      HashMap<String, Object> foreignKey = new HashMap<String, Object>();
      foreignKey.put("USER_ID", userId);
      foreignKey.put("OWNER_ID", ownerId);
      rh.foreignKeyValues = foreignKey;
      rh.omitFields = new String[] {"PRIV_DATE_FML"};
      rh.save(userDelta);

      // The license limit is checked only when the saved status is "A", and only after the row
      // exists, so the new user is part of the count.
      if (userDelta.getNewRecord(0).getField("USER_STATUS").getString().equals("A")) {
        checkUserLimit();
      }
  
      // The machine rows go through the same helper with the deleted marks cleared, keeping the
      // foreignKeyValues set above for SYS_USER_MACH. An absent or empty machine delta writes
      // nothing.
      if(machineDelta != null && machineDelta.recordCount() > 0) {
        rh.deletedMarks = null;
        rh.table = "SYS_USER_MACH";
        rh.save(machineDelta);
      }

      // Ensure the person is associated with the owner
      VariantHolder<Object> personOwnerResult = new VariantHolder<Object>();
      personOwnerResult.value = new RecordSet();
      // Searches the person's existing owner links for this owner. A person added before under the
      // same owner keeps its link and only gets its number updated, instead of getting a duplicate
      // link.
      if (!personnelOwnerHome.list(userDelta.getNewRecord(0).getField("USER_ID").getNumber(), personOwnerResult, err)) {
        throw new Exception(err.value);
      }
      RecordSet personOwnerSet = (RecordSet) personOwnerResult.value;

      boolean personHome = false;
      for (int i = 0; i < personOwnerSet.recordCount(); i++) {
        if (personOwnerSet.getRecord(i).getField("OWNER_ID").getNumber().equals(ownerId)) {
          personHome = true;
          break;
        }
      }

      if (personHome) {
        if (!personnelOwnerHome.setNumber(userId, ownerId,
            userDelta.getNewRecord(0).getField("USER_NUM").getString(), err)) {
          throw new Exception(err.value);
        }
      } else {
        // The boolean result of this add is not checked, unlike the setNumber branch above.
        personnelOwnerHome.add(userId, ownerId, userDelta.getNewRecord(0).getField("USER_NUM").getString());
      }
      // Tags the person with personnel type "US" under this owner. remove later drops this same
      // type and deletes the owner link only when no other type remains.
      personnelTypeHome.add(userId, ownerId, "US");

      SysParameterHome paraHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
      String s = new String("");
      // A non-empty DEFAULT_USER_PASSWORD parameter is applied through updatePassword. The length
      // and pattern rules therefore also apply to the default, and a default that breaks them
      // makes the whole add fail and roll back.
      s = paraHome.getValue("DEFAULT_USER_PASSWORD");
      if (s.length() > 0) {
        if (!updatePassword(new Object[] { userId, ownerId }, s, err))
          throw new Exception(err.value);
      }

      // deltaOut returns the saved user and machine deltas, including the generated number, code,
      // defaults and operator fields. When no machine delta was given, the second slot stays an
      // empty delta.
      if (deltaOut != null) {
        DeltaRecordSet[] deltaSet = new DeltaRecordSet[2];
        deltaSet[0] = new DeltaRecordSet();
        deltaSet[1] = new DeltaRecordSet();
        RecordSetHelper.saveToDeltaRecordSet(userDelta, deltaSet[0]);
        if (machineDelta != null) {
          RecordSetHelper.saveToDeltaRecordSet(machineDelta, deltaSet[1]);
        }
        deltaOut.value = deltaSet;
      }
      // Registers the change with download control under this owner's user map, using the user
      // number as both key values, so exchange plug-ins pick the user up.
      String userNumber = userDelta.getNewRecord(0).getField("USER_NUM").getString();
      SysDataExchangePlugInHome exHome = (SysDataExchangePlugInHome) WaiterFactory.getWaiter(SysDataExchangePlugInHome.class);
      ((SysDownloadControlHome) WaiterFactory.getWaiter(SysDownloadControlHome.class))
          .register(exHome.getUserMap(userId, ownerId),  ownerId, "SYS_USER", userNumber, userNumber, "O");


      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, err);
      // Marks the shared transaction for rollback, so the personnel, user, owner-link and machine
      // writes made before the failure are all undone.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Updates a user from {user delta, machine delta}, keyed by {USER_ID, OWNER_ID}. The flow
   * mirrors add, but the personnel record must already exist. The owner link is touched only when
   * the user number changes, and no default password is applied.
   */
  @Override
  public boolean modify(Object key, Object delta, VariantHolder<Object> deltaKey, VariantHolder<Object> deltaOut, VariantHolder<String> err) {
    try {
      if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class))
          .validate(null, "SYS_USER_MODIFY", Global.UNKNOWN_ID, err)) {
        throw new Exception(err.value);
      }

      DeltaRecordSet userDelta = ((DeltaRecordSet[]) delta)[0];
      DeltaRecordSet machineDelta = ((DeltaRecordSet[]) delta)[1];
      BigDecimal userId = (BigDecimal) ((Object[])key)[0];
      BigDecimal ownerId = (BigDecimal) ((Object[])key)[1];


      // The key's owner must equal the session's owner; any other owner fails with an
      // IllegalArgumentException, which the catch below turns into a rollback and a false result.
      if (ownerId.compareTo((BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID")) != 0) {
        throw new IllegalArgumentException();
      }

      // The key does not change on modify, so it is echoed back as deltaKey.
      deltaKey.value = key;
      SysPersonnelHome personnelHome = (SysPersonnelHome) WaiterFactory.getWaiter(SysPersonnelHome.class);
      SysPersonnelOwnerHome personnelOwnerHome = (SysPersonnelOwnerHome) WaiterFactory.getWaiter(SysPersonnelOwnerHome.class);
      VariantHolder<Object> personnelResult = new VariantHolder<Object>();
      personnelResult.value = new RecordSet();
      // The personnel id equals the user id, so the first element of the user key also loads the
      // personnel record.
      if (!personnelHome.get(((Object[]) key)[0], personnelResult, err))
        throw new Exception(err.value);
      RecordSet personnelRecordSet = (RecordSet) personnelResult.value;

      // The code and name are copied from the user delta onto the personnel record. The resulting
      // personnel delta is empty when neither changed, and then the personnel modify below is
      // skipped.
      HashMap<String, String> fieldmap = new HashMap<String, String>();
      fieldmap.put("PRSNL_CODE", "USER_CODE");
      fieldmap.put("FULL_NAME", "USER_NAME");
      personnelRecordSet.getRecord(0).copyFrom(userDelta.getNewRecord(0), fieldmap);
      DeltaRecordSet personnelDelta = new DeltaRecordSet();
      RecordSetHelper.saveToDeltaRecordSet(personnelRecordSet, personnelDelta);

      // The person is updated only when something changed and the person's CTRL_UNIT_ID is this
      // owner. Otherwise the user row is still saved, but the personnel record keeps its own
      // values, and those are copied back into the user delta on the next step.
      if (personnelDelta.recordCount() == 1 &&
          personnelRecordSet.getRecord(0).getField("CTRL_UNIT_ID").getNumber().compareTo(ownerId) == 0) {
        VariantHolder<Object> personnelDeltaOut = new VariantHolder<Object>();
        personnelDeltaOut.value = new DeltaRecordSet();
        VariantHolder<Object> personnelKey = new VariantHolder<Object>();
        if (!personnelHome.modify(((Object[]) key)[0], personnelDelta, personnelKey, personnelDeltaOut, err))
          throw new Exception(err.value);
        RecordSetHelper.backfillFromDeltaRecordSet(personnelRecordSet, ((DeltaRecordSet) personnelDeltaOut.value));
      }

      // Copies back from personnel to user, so USER_CODE and USER_NAME in the saved delta and in
      // deltaOut reflect what the personnel record ends up holding.
      personnelRecordSet.getRecord(0).copyTo(userDelta.getNewRecord(0), fieldmap);
      Date now = ((SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class)).now();
      userDelta.getNewRecord(0).getField("UPD_TIME").setTimestamp(now);
      userDelta.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      userDelta.getNewRecord(0).getField("OPR_CODE").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
      userDelta.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));

      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "SYS_USER";
      rh.option = 1;
      HashMap<String, Object> deletedMarks = new HashMap<String, Object>();
      deletedMarks.put("STATUS", "D");
      rh.deletedMarks = deletedMarks;
      HashMap<String, Object> foreignKey = new HashMap<String, Object>();
      foreignKey.put("USER_ID", userId);
      foreignKey.put("OWNER_ID", ownerId);
      rh.foreignKeyValues = foreignKey;
      rh.omitFields = new String[] {"PRIV_DATE_FML"};
      rh.save(userDelta);

      // As in add, the license limit is checked after the row is saved. This means a modify that
      // sets status "A" can exceed the limit and roll back.
      if (userDelta.getNewRecord(0).getField("USER_STATUS").getString().equals("A")) {
        checkUserLimit();
      }

      if (machineDelta != null && machineDelta.recordCount() > 0) {
        rh.deletedMarks = null;
        rh.table = "SYS_USER_MACH";
        rh.save(machineDelta);
      }

      // The number lives on the owner link (PRSNL_NUM), not on SYS_USER. So a changed USER_NUM,
      // detected by comparing the new and old records, is written through the personnel-owner
      // waiter.
      if (!userDelta.getNewRecord(0).getField("USER_NUM").getString().equals(
          userDelta.getOldRecord(0).getField("USER_NUM").getString())) {
        if (!personnelOwnerHome.setNumber(userId, ownerId,
            userDelta.getNewRecord(0).getField("USER_NUM").getString(), err)) {
          throw new Exception(err.value);
        }
      }

      if (deltaOut != null) {
        DeltaRecordSet[] deltaSet = new DeltaRecordSet[2];
        deltaSet[0] = new DeltaRecordSet();
        deltaSet[1] = new DeltaRecordSet();

        RecordSetHelper.saveToDeltaRecordSet(userDelta, deltaSet[0]);
        if (machineDelta != null) {
          RecordSetHelper.saveToDeltaRecordSet(machineDelta, deltaSet[1]);
        }
        deltaOut.value = deltaSet;

      }
      // Re-registers the user for download under its current number, exactly as add does.
      String userNumber = userDelta.getNewRecord(0).getField("USER_NUM").getString();
      SysDataExchangePlugInHome exHome = (SysDataExchangePlugInHome) WaiterFactory.getWaiter(SysDataExchangePlugInHome.class);
      ((SysDownloadControlHome) WaiterFactory.getWaiter(SysDownloadControlHome.class))
          .register(exHome.getUserMap(userId, ownerId),  ownerId, "SYS_USER", userNumber, userNumber, "O");

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, err);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Soft-deletes a user of the session's owner. It blocks removal of the domain's administrator,
   * marks the SYS_USER row and its SYS_USER_MACH children with USER_STATUS D, then detaches the
   * "US" personnel type and, when no type is left, the owner link. Download control and the audit
   * log are told afterwards.
   */
  @Override
  public boolean remove(Object key, VariantHolder<String> err) {
    try {
      if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class))
          .validate(null, "SYS_USER_DELETE", Global.UNKNOWN_ID, err)) {
        throw new Exception(err.value);
      }

      BigDecimal userId = (BigDecimal) ((Object[])key)[0];
      BigDecimal ownerId = (BigDecimal) ((Object[])key)[1];

      // As in modify, only users of the session's owner may be removed.
      if (ownerId.compareTo((BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID")) != 0) {
        throw new IllegalArgumentException();
      }

      // isSa is true when this user is recorded as SA_ID of the domain whose UNIT_ID is the owner.
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare("SELECT SA_ID FROM SYS_DOMAIN " +
                 "WHERE UNIT_ID = :UNIT_ID " +
                 "AND SA_ID = :SA_ID");
      ns.setBigDecimal("UNIT_ID", ownerId);
      ns.setBigDecimal("SA_ID", userId);
      ResultSet sarec = ns.executeQuery();
      boolean isSa = sarec.next();
      sarec.close();
      ns.prepare("SELECT DOMAIN_STATUS FROM SYS_DOMAIN " +
                 "WHERE  UNIT_ID = :UNIT_ID");
      ns.setBigDecimal("UNIT_ID", ownerId);

      ResultSet rs = ns.executeQuery();
      if (rs.next()) {
        String domainStatus = rs.getString("DOMAIN_STATUS");        
        rs.close();
        // The domain administrator, or the user whose id equals Global.SA_ID, cannot be removed
        // while the owner's domain exists with a status other than "D". If the owner has no
        // SYS_DOMAIN row, neither rule applies and the removal goes on.
        if ((isSa || userId.compareTo(Global.SA_ID) == 0) && !domainStatus.equals("D"))
          throw new Exception(messages.getString("MSG_SA_CAN_NOT_BE_DELETED"));
      } else {
        rs.close();
      }

      SysPersonnelOwnerHome personnelOwnerHome = (SysPersonnelOwnerHome) WaiterFactory.getWaiter(SysPersonnelOwnerHome.class);
      SysPersonnelTypeHome personnelTypeHome = (SysPersonnelTypeHome) WaiterFactory.getWaiter(SysPersonnelTypeHome.class);
      SysInformationHome infoHome = (SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class);

      // removeByKey applies the deleted marks (USER_STATUS D and the current UPD_TIME) to SYS_USER
      // for this key, with SYS_USER_MACH handed over as a child table.
      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "SYS_USER";
      rh.childTables = new String[] { "SYS_USER_MACH" };
      HashMap<String,Object> deleteData = new HashMap<String,Object>();
      deleteData.put("USER_STATUS", "D");
      deleteData.put("UPD_TIME", infoHome.now());
      rh.deletedMarks = deleteData;
      rh.removeByKey(key);
      // The personnel type is dropped first so the list below sees only the remaining types. The
      // owner link goes only when the person holds no other type under this owner.
      personnelTypeHome.remove(userId, ownerId, "US");
      VariantHolder<Object> personnelResult = new VariantHolder<Object>();
      personnelResult.value = new RecordSet();

      if (!personnelTypeHome.list(userId, ownerId, personnelResult, err))
        throw new Exception(err.value);
      if (((RecordSet) personnelResult.value).recordCount() == 0)
        personnelOwnerHome.remove(userId, ownerId);

      String personnelResult_PRSNL_CODE = null;
      String personnelResult_PRSNL_NUM = null;
      // Reads the person's code and number under this owner for the download registration and the
      // audit entry. When no row matches, both values stay null and are passed on as null.
      ns.prepare("SELECT A.PRSNL_CODE, B.PRSNL_NUM " +
                 "FROM SYS_PRSNL A " +
                 "LEFT OUTER JOIN SYS_PRSNL_OWNER B " +
                 "ON (A.PRSNL_ID = B.PRSNL_ID) " +
                 "WHERE B.PRSNL_ID = :PRSNL_ID " +
                 "AND B.OWNER_ID = :OWNER_ID");
      ns.setBigDecimal("PRSNL_ID", userId);
      ns.setBigDecimal("OWNER_ID", ownerId);
      ResultSet resultSet = ns.executeQuery();

      if (resultSet.next()) {
        personnelResult_PRSNL_CODE = resultSet.getString("PRSNL_CODE");
        personnelResult_PRSNL_NUM = resultSet.getString("PRSNL_NUM");
      }

      resultSet.close();
      ns.close();
      SysDataExchangePlugInHome exHome = (SysDataExchangePlugInHome) WaiterFactory.getWaiter(SysDataExchangePlugInHome.class);
      ((SysDownloadControlHome) WaiterFactory.getWaiter(SysDownloadControlHome.class))
          .register(exHome.getUserMap(userId, ownerId),  ownerId, "SYS_USER", personnelResult_PRSNL_NUM, personnelResult_PRSNL_NUM, "O");
      // The audit key is the session's owner code plus the person's code.
      Object[] keyData = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
          personnelResult_PRSNL_CODE
      };
      SysAuditHome auditHome = (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class);
      auditHome.audit(null, "SYS_USER_DELETE", keyData);

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, err);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Changes a password after checking the current one. A null key means the session's own user,
   * with its identity taken from the session context. Otherwise the user is looked up and the
   * owner code is read from SysUnitHome. The check goes through validatePassword, so its retry
   * counting and lockout also apply here.
   */
  @Override
  public boolean changePassword(Object key, String userPswd, String newPswd,
      VariantHolder<String> err) {
    try {
      if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class))
          .validate(null, "SYS_PASSWORD_CHANGE", Global.UNKNOWN_ID, err)) {
        throw new Exception(err.value);
      }
      BigDecimal userId;
      String userNum;
      BigDecimal ownerId;
      String ownerCode;
      SysUserHome userHome = (SysUserHome) WaiterFactory.getWaiter(SysUserHome.class);

      // get is called through the registered SysUserHome waiter, so the key may be anything get
      // accepts: a USER_ID, number or code, with or without an owner.
      if (key != null) {
        VariantHolder<Object> personnelResult = new VariantHolder<Object>();
        personnelResult.value = new RecordSet();
        if (!userHome.get(key, personnelResult, err))
          throw new Exception(err.value);
        RecordSet resultSet = (RecordSet) personnelResult.value;
        userId = resultSet.getRecord(0).getField("USER_ID").getNumber();
        userNum = resultSet.getRecord(0).getField("USER_NUM").getString();
        ownerId = resultSet.getRecord(0).getField("OWNER_ID").getNumber();
        ownerCode = ((SysUnitHome) WaiterFactory.getWaiter(SysUnitHome.class)).getCode(ownerId);
      } else {
        userId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");
        userNum = (String) WaiterFactory.getSession().getContext().getTopic("USER_NUMBER");
        ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
        ownerCode = (String) WaiterFactory.getSession().getContext().getTopic("OWNER_CODE");
      }

      // A wrong or locked current password stops the change before anything is written.
      if (!userHome.validatePassword(new Object[] {userId, ownerId}, userPswd, err))
        throw new Exception(err.value);

      // The new password must pass the same rules as in updatePassword. A rejection is rethrown
      // here so the catch can roll back.
      if (!updatePassword(new Object[] {userId, ownerId}, newPswd, err))
        throw new Exception(err.value);

      Object[] keyData = new Object[] {
          ownerCode,
          userNum
      };

      SysAuditHome auditHome = (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class);
      auditHome.audit(null, "SYS_PASSWORD_CHANGE", keyData);

      // After the audit, the "changePassword" hook registered under this class name runs with
      // {userId, ownerId, newPswd}. The plain new password is part of the arguments.
      WedgeManager.run(SysUserWaiter.class.getName() + ".changePassword",
          new Object[] {userId, ownerId, newPswd});

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, err);
      TxUnit.setRollback();

      return false;
    }
  }

  /**
   * Sets a password without knowing the old one. Permission depends on whether the user belongs to
   * the caller's owner, and users without the passkey may not reset the password of the global SA
   * or of a domain administrator. No old password is checked, and the retry counter is left
   * untouched.
   */
  @Override
  public boolean resetPassword(Object key, String newPswd,
      VariantHolder<String> err) {
    try {
      SysUserHome userHome = (SysUserHome) WaiterFactory.getWaiter(SysUserHome.class);
      VariantHolder<Object> personnelResult = new VariantHolder<Object>();
      personnelResult.value = new RecordSet();
      // The key is resolved first, because the permission rules below need the user's real USER_ID
      // and OWNER_ID.
      if (!userHome.get(key, personnelResult, err))
        throw new Exception(err.value);
      RecordSet resultSet = (RecordSet) personnelResult.value;
      BigDecimal userId = resultSet.getRecord(0).getField("USER_ID").getNumber();
      BigDecimal ownerId = resultSet.getRecord(0).getField("OWNER_ID").getNumber();
      Object userKey = new Object[] {userId, ownerId};

      BigDecimal sessionOwnerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      BigDecimal sessionUserId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");
      SysUserPaHome paHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
      // For a user of the caller's own owner, either SYS_PASSWORD_RESET or
      // SYS_PASSWORD_IN_DOMAIN_RESET is enough. Both validate calls write err, so when both fail
      // the message that stays is from the second. For another owner, SYS_PASSWORD_RESET must be
      // granted for that owner id.
      if (ownerId.equals(sessionOwnerId)) {
        if (!paHome.validate(null, "SYS_PASSWORD_RESET", Global.UNKNOWN_ID, err)
            && !paHome.validate(null,  "SYS_PASSWORD_IN_DOMAIN_RESET", Global.UNKNOWN_ID, err))
          throw new Exception(err.value);
      } else {
        if (!paHome.validate(null, "SYS_PASSWORD_RESET", ownerId, err)) {
          throw new Exception(err.value);
        }
      }
      // The extra rule is skipped when the caller holds the passkey, is Global.SA_ID, or is
      // resetting its own password.
      boolean pcaPrivilege = paHome.hasPasskey();

      if (!pcaPrivilege
          && sessionUserId.compareTo(Global.SA_ID) != 0
          && sessionUserId.compareTo(userId) != 0 ) {
        boolean critical = false;
        // A target is critical when it is Global.SA_ID or is recorded as SA_ID of its owner's
        // domain. For example, an ordinary caller resetting the domain administrator of owner 7
        // gets MSG_CRITICAL_USER_PASSWORD_CAN_NOT_BE_RESET_BY_COMMON_USER.
        if (userId.equals(Global.SA_ID)) {
          critical = true;
        } else {
          SysDomainHome domainHome = (SysDomainHome) WaiterFactory.getWaiter(SysDomainHome.class);
          VariantHolder<Object> unitResult = new VariantHolder<Object>();
          unitResult.value = new RecordSet();
          if (!domainHome.get(ownerId, unitResult, err)) {
            throw new Exception(err.value);
          }
          if (((RecordSet) unitResult.value).getRecord(0).getField("SA_ID").getNumber().compareTo(userId) == 0) {
            critical = true;
          }
        }
        if (critical) {
          throw new Exception(messages.getString("MSG_CRITICAL_USER_PASSWORD_CAN_NOT_BE_RESET_BY_COMMON_USER"));
        }
      }

      // The new password must pass the same length, pattern and expiry handling as any other
      // password write.
      if (!updatePassword(userKey, newPswd, err))
        throw new Exception(err.value);

      String userNum = resultSet.getRecord(0).getField("USER_NUM").getString();
      String ownerCode = ((SysUnitHome) WaiterFactory.getWaiter(SysUnitHome.class)).getCode(ownerId);

      Object[] keyData = new Object[] {
          ownerCode,
          userNum
      };

      SysAuditHome auditHome = (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class);
      auditHome.audit(null, "SYS_PASSWORD_RESET", keyData);

      // After the audit, the "resetPassword" hook runs with the same argument layout as the
      // change-password hook.
      WedgeManager.run(SysUserWaiter.class.getName() + ".resetPassword",
          new Object[] {userId, ownerId, newPswd});

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, err);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Checks a password and keeps the lockout state. It returns false with MSG_RESTRICTED_USER when
   * the user is deleted, expired or locked, and false with MSG_INVALID_USER_PASSWORD on a mismatch
   * after counting the failure. On success it clears the counters and may schedule an expiry
   * reminder. It never throws; every failure goes into err.
   */
  @Override
  public boolean validatePassword(Object key, String userPswd,
      VariantHolder<String> err) {
    try {
      // A null password is treated as an empty string, so it is encrypted and compared rather than
      // failing on null.
      if (userPswd == null) userPswd = "";
      SysParameterHome paraHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
      Date now = ((SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class)).now();
      Object unitKey = ((Object[])key)[0];
      BigDecimal ownerId = (BigDecimal) ((Object[])key)[1];

      BigDecimal userId;

      // A numeric first key element is used as USER_ID directly. Anything else, such as a number
      // or code, is resolved through get first.
      if (unitKey instanceof BigDecimal) {
        userId = (BigDecimal) unitKey;
      } else {
        SysUserHome userHome = (SysUserHome) WaiterFactory.getWaiter(SysUserHome.class);
        VariantHolder<Object> result = new VariantHolder<Object>();
        result.value = new RecordSet();
        if (!userHome.get(key, result, err))
          throw new Exception(err.value);
        userId = ((RecordSet) result.value).getRecord(0).getField("USER_ID").getNumber();
      }

      // Stored passwords are compared in encrypted form: the candidate is encrypted the same way
      // and compared as a string.
      String encryptedPswd = Encrypter.encrypt(userPswd);
      BigDecimal maxRetryingTimes = BigDecimal.ZERO;
      // An empty USER_PASSWORD_RETRYABLE_TIMES leaves the limit at zero, which turns off both the
      // lockout filter and the lock period. A non-numeric value makes Long.valueOf throw, and the
      // check fails.
      String s = paraHome.getValue("USER_PASSWORD_RETRYABLE_TIMES").trim();
      if (s.length() > 0) {
        maxRetryingTimes = BigDecimal.valueOf(Long.valueOf(s).longValue()).setScale(0);
      }
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // A row comes back only when the user is not deleted and not expired. With a limit set, it
      // also needs failures below the limit or a lock time that is null or already past. Example:
      // limit 5, UP_FLT_TMS 5, UP_ACT_TIME 30 minutes ahead gives no row and the user counts as
      // restricted. Once that time passes, the row returns and the password is checked again.
      ns.prepare("SELECT USER_PSWD, UP_FLT_TMS, UP_EXPD_DATE " +
                 "FROM SYS_USER " +
                 "WHERE USER_ID = :USER_ID " +
                 "AND OWNER_ID = :OWNER_ID " +
                 "AND USER_STATUS <> :USER_STATUS " +
                 "AND (UP_EXPD_DATE IS NULL OR UP_EXPD_DATE > :UP_EXPD_DATE) " +
                 (maxRetryingTimes.compareTo(BigDecimal.ZERO) > 0 ?
                     " AND ((UP_FLT_TMS IS NULL OR UP_FLT_TMS < :UP_FLT_TMS) "
                         + " OR (UP_ACT_TIME IS NULL OR UP_ACT_TIME < :UP_ACT_TIME)) " : ""));

      ns.setBigDecimal("USER_ID", userId);
      ns.setBigDecimal("OWNER_ID", ownerId);
      ns.setString("USER_STATUS", "D");
      ns.setTimestamp("UP_EXPD_DATE", new Timestamp(now.getTime()));
      if (maxRetryingTimes.compareTo(BigDecimal.ZERO) > 0) {
        ns.setBigDecimal("UP_FLT_TMS", maxRetryingTimes);
        ns.setTimestamp("UP_ACT_TIME", new Timestamp(now.getTime()));
      }

      RecordSet userRs = new RecordSet();

      RecordSetHelper.loadFromResultSet(ns.executeQuery(), userRs);

      // A missing row reports a restriction without saying whether the user is unknown, expired or
      // locked.
      if (userRs.recordCount() <= 0) {
        throw new Exception(messages.getString("MSG_RESTRICTED_USER"));
      } else {
        if (!userRs.getRecord(0).getField("USER_PSWD").getString().equals(encryptedPswd)) {
          Date userAct_act_time = null;
          // The lock period is set when this failure reaches the limit. A null count counts as 0,
          // so the first failure makes 1. With a limit of 3 and a stored count of 2, 2 + 1 = 3 ≥
          // 3, so UP_ACT_TIME is set from USER_PASSWORD_LOCKED_PERIOD. If that parameter is empty,
          // only the counter grows and the time filter keeps letting the row through.
          if (maxRetryingTimes.compareTo(BigDecimal.ZERO) > 0
              && (userRs.getRecord(0).getField("UP_FLT_TMS").isNull() ? BigDecimal.ONE
                  : userRs.getRecord(0).getField("UP_FLT_TMS").getNumber().add(BigDecimal.ONE)).compareTo(maxRetryingTimes) >= 0) {
            s = paraHome.getValue("USER_PASSWORD_LOCKED_PERIOD").trim();
            if (s.length() > 0) {
              userAct_act_time = DateUtilities.getNextTime(s, now);
            }
          }

          // The counter is raised by SQL, so concurrent failures each add one. UP_ACT_TIME is
          // written only when a lock time was computed, and its parameter is bound under the same
          // condition.
          ns.prepare("UPDATE SYS_USER " +
                     "SET UP_FLT_TMS = $IIF$(UP_FLT_TMS IS NULL, 0, UP_FLT_TMS) + 1 " +
                     (userAct_act_time != null ? ", UP_ACT_TIME = :UP_ACT_TIME " : "") +
                     "WHERE USER_ID = :USER_ID " +
                     "AND OWNER_ID = :OWNER_ID");
          if (userAct_act_time != null) ns.setTimestamp("UP_ACT_TIME", new Timestamp(userAct_act_time.getTime()));
          ns.setBigDecimal("USER_ID", userId);
          ns.setBigDecimal("OWNER_ID", ownerId);
          ns.executeUpdate();

          // The failure count has already been written before this exception. The caller decides
          // whether the surrounding transaction keeps it.
          throw new Exception(messages.getString("MSG_INVALID_USER_PASSWORD"));
        }

        // A correct password resets both lockout columns. The IS NOT NULL test skips the write
        // when there is nothing to clear.
        ns.prepare("UPDATE SYS_USER " +
            "SET UP_FLT_TMS = NULL, UP_ACT_TIME = NULL " +
            "WHERE USER_ID = :USER_ID " +
            "AND OWNER_ID = :OWNER_ID " +
            "AND (UP_FLT_TMS IS NOT NULL OR UP_ACT_TIME IS NOT NULL) ");
        ns.setBigDecimal("USER_ID", userId);
        ns.setBigDecimal("OWNER_ID", ownerId);
        ns.executeUpdate();
        // Remind the user of an upcoming password expiration
        if (!userRs.getRecord(0).getField("UP_EXPD_DATE").isNull()
            && WaiterFactory.getEnv("USER_PASSWORD_EXIPRED_REMINDING") != null) {
          // A reminder is sent only when the password has an expiry date, the
          // USER_PASSWORD_EXIPRED_REMINDING environment entry exists and there is a session to
          // launch work on.
          if (WaiterFactory.getSession() != null) {
            int days = 0;
            try {
              // A missing or non-numeric reminder-days parameter leaves days at 0, which turns the
              // reminder off.
              days = Integer.parseInt(paraHome.getValue("USER_PASSWORD_EXPIRATION_REMINDING_DAYS_IN_ADVANCE"));
            } catch (Exception e) {
            }
            if (days > 0) {
              Date expired = userRs.getRecord(0).getField("UP_EXPD_DATE").getDate();
              // The reminder window opens "days" before expiry. For example, with expiry on the
              // 20th and days = 7, the window opens on the 13th, so a sign-in on the 13th or later
              // launches the reminder.
              Calendar calendar = Calendar.getInstance();
              calendar.setTime(expired);
              calendar.add(Calendar.DAY_OF_YEAR, -days);
              if (calendar.getTime().compareTo(now) <= 0) {
                final Date expiredDate = expired;
                final BigDecimal prsnlId = userId;
                final BigDecimal unitId = ownerId;
                ((Session) WaiterFactory.getSession()).launchClerk(new Runnable() {
                  // Runs on the session's clerk, off the validation path. It builds the
                  // SYS_PASSWORD_CHANGE template message for the user, with the expiry formatted
                  // as yyyy-MM-dd. Any failure to build or send is swallowed, so it never changes
                  // the validation result.
                  public void run() {
                    try {
                      VariantHolder<String> messageResult = new VariantHolder<String>();
                      SysMessageHome messageHome = (SysMessageHome) WaiterFactory.getWaiter(SysMessageHome.class);
                      if (!messageHome.send(messageHome.buildFromTempletByUser("SYS_PASSWORD_CHANGE",  unitId, prsnlId, new Object[]{ new SimpleDateFormat("yyyy-MM-dd").format(expiredDate) }, null), null, messageResult)){
                        throw new Exception(messageResult.value);
                      }
                    } catch (Exception e) {
                      // Do nothing
                    }
                  }
                });
              }
            }
          }
        }
      }

      // The statement is closed only on this success path; the failure paths leave through the
      // catch.
      ns.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, err);

      return false;
    }
  }

  /**
   * Resolves an ID string to the account it belongs to, if the ID_STRING_ENABLED parameter is
   * true. The result map holds OWNER_ID, DOMAIN_ID (null when the owner has no domain, because of
   * the left join), USER_ID, USER_NUM and the decrypted password.
   */
  @Override
  public boolean getIdStringCard( String idString, VariantHolder<HashMap<String,Object>> result, VariantHolder<String> err) throws RemoteException {
	  try {
		  SysParameterHome sysParameter = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
    	  String keyValue  = "ID_STRING_ENABLED".toString().trim();
    	  String enable = sysParameter.getValue(keyValue);
    	  if(!BoolStr.getBoolean(enable)) {
    	    throw new Exception(messages.getString("MSG_ID_STRING_IS_DISABLED"));
    	  }
		  NamedStatement ns = new NamedStatement(TxUnit.getConnection());
		  RecordSet userRs = new RecordSet();
		  HashMap<String,Object> resultMap = new HashMap<String,Object>();
		  // The query matches on ID_STR alone, with no owner or status filter, and only the first
		  // returned row is used.
		  ns.prepare(
			"SELECT C.DOMAIN_ID, A.OWNER_ID, B.PRSNL_NUM AS USER_NUM, A.USER_ID, A.USER_PSWD FROM"
			        + " (( SYS_USER A INNER JOIN SYS_PRSNL_OWNER B ON A.USER_ID = B.PRSNL_ID)"
			        + " LEFT JOIN SYS_DOMAIN C ON A.OWNER_ID = C.UNIT_ID)"
			        + " WHERE A.ID_STR = :ID_STR ");
		  ns.setString("ID_STR",idString);
		  ns.executeQuery();
		  RecordSetHelper.loadFromResultSet(ns.executeQuery(), userRs);
		  boolean found = userRs.recordCount() > 0;
		  // An unknown ID string sets err to the generic unknown-object sentence with the
		  // SYS_USER.ID_STR caption and returns false without throwing.
		  if(!found) {
		   err.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), 
		      DataModel.getDefault().getCaption("SYS_USER.ID_STR"), idString);
		   return false;
		  }
		  // USER_PSWD is stored encrypted and is decrypted here before being placed in the result
		  // map.
		  String decryPassword = Encrypter.decrypt(userRs.getRecord(0).getField("USER_PSWD").getString()) ;
		  resultMap.put("OWNER_ID",userRs.getRecord(0).getField("OWNER_ID").getNumber());
		  resultMap.put("DOMAIN_ID",userRs.getRecord(0).getField("DOMAIN_ID").getString());
		  resultMap.put("USER_ID",userRs.getRecord(0).getField("USER_ID").getNumber());
		  resultMap.put("USER_NUM",userRs.getRecord(0).getField("USER_NUM").getString());
		  resultMap.put("USER_PSWD",decryPassword);
		  ns.close();
		  result.value = resultMap;
		  return found;
	 } catch (Exception e) {
		 ExceptionFormat.format(e, err);
		 return false;
	 }
   }
  
  /**
   * Creates a numeric ID string for a user, stores it in SYS_USER.ID_STR and returns it through
   * value. The caller must hold SYS_ID_STRING_GENERATE. The user is found through get, so the key
   * may use any form get accepts.
   */
  @Override
  public boolean generateIdStringCard(Object key, VariantHolder<String> value, VariantHolder<String> err) throws RemoteException {
	  try {
		  if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class))
			          .validate(null, "SYS_ID_STRING_GENERATE", Global.UNKNOWN_ID, err)) {
			        throw new Exception(err.value);
		  }
		  SysUserHome userHome = (SysUserHome) WaiterFactory.getWaiter(SysUserHome.class);
		  VariantHolder<Object> variantObject = new VariantHolder<Object>();
		  variantObject.value = new RecordSet();
		  if (!userHome.get(key, variantObject, err)) {
		      throw new Exception(err.value);
		    }
		  BigDecimal userId = null;
		  String userNum = null;
		  BigDecimal ownerId = null;
		  RecordSet userRs = (RecordSet) variantObject.value;
		  userId = userRs.getRecord(0).getField("USER_ID").getNumber();
          ownerId = userRs.getRecord(0).getField("OWNER_ID").getNumber();
		  userNum = userRs.getRecord(0).getField("USER_NUM").getString();
		  NamedStatement ns = new NamedStatement(TxUnit.getConnection());
		  SysParameterHome sysParameter = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
		  // A blank ID_STRING_LENGTH falls back to 20 digits. A non-numeric value makes parseInt
		  // throw, and the method rolls back.
		  String length = sysParameter.getValue("ID_STRING_LENGTH").trim();
		  if(length.equals(null) || length.equals("")) {
			length = "20"; 
		  }
		  String idStr = "";
		  int len = Integer.parseInt(length);
		  // Each pass appends len random digits to idStr and asks SYS_USER whether that ID_STR is
		  // already taken. The loop breaks at the first value not found.
		  for(int i = 1; i < maxAttempts; i++) {
			for(int j = 0; j < len; j++ ) {
				// SecureRandom.nextInt(9) returns a value from 0 to 8, so each character is one of
				// those nine digits.
				int num = new SecureRandom().nextInt(9);
				idStr = idStr + num;			
			}
			RecordSet userRs2 = new RecordSet();
		    ns.prepare("SELECT ID_STR FROM SYS_USER WHERE ID_STR = :ID_STR ");
			ns.setString("ID_STR",idStr);
			ns.executeQuery();
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), userRs2);
			if(userRs2.recordCount() <= 0) {
				break;
		    }		
			if(i == maxAttempts) {
				throw new Exception(messages.getString("MSG_FAILED_TO_GENERATE_ID_STRING")); 
			}
		  }
		  // The UPDATE is keyed on the user found above and overwrites any ID string the user
		  // already had.
		  ns.prepare("UPDATE SYS_USER "
			    + "SET ID_STR = :ID_STR " 
			    + " WHERE USER_ID = :USER_ID AND OWNER_ID = :OWNER_ID ");
          ns.setBigDecimal("USER_ID", userId);
          ns.setBigDecimal("OWNER_ID", ownerId);
	      ns.setString("ID_STR", idStr); 
	      ns.executeUpdate();
		  ns.close();  
		  value.value = idStr;
		  String code = ((SysUnitHome) WaiterFactory.getWaiter(SysUnitHome.class)).getCode(ownerId);
	      Object[] keyData = new Object[] {
	          code,
	          userNum
	      };
	      ((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(null, "SYS_ID_STRING_CARD_GENERATE", keyData);
		  return true;
	  } catch (Exception e) {
		  ExceptionFormat.format(e, err);
		  TxUnit.setRollback();
		  return false;
	  }
  }
  
  /**
   * Clears the ID string of the user found through get, then audits it under the owner code and
   * user number. The caller must hold SYS_ID_STRING_ABOLISH.
   */
  @Override
  public boolean abolishIdStringCard(Object key, VariantHolder<String> err) throws RemoteException {
      try {
    	  if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class))
		          .validate(null, "SYS_ID_STRING_ABOLISH", Global.UNKNOWN_ID, err)) {
		        throw new Exception(err.value);
		  }
    	  SysUserHome userhome = (SysUserHome) WaiterFactory.getWaiter(SysUserHome.class);
		  VariantHolder<Object> variantObject = new VariantHolder<Object>();
		  variantObject.value = new RecordSet();
		  if (!userhome.get((Object[]) key, variantObject, err)) {
		      throw new Exception(err.value);
		  }
		  String userCode = ((String) ((Object[])key)[0]);
		  BigDecimal userId = (BigDecimal) ((Object[])key)[1];
		  String userNum = null;
		  BigDecimal ownerId = null;
		  RecordSet userRs = (RecordSet) variantObject.value;
		  userNum = userRs.getRecord(0).getField("USER_NUM").getString();
		  ownerId = userRs.getRecord(0).getField("OWNER_ID").getNumber();
		  // The UPDATE uses USER_ID and OWNER_ID taken from the found record, which replace the
		  // values read from the key.
		  userId = userRs.getRecord(0).getField("USER_ID").getNumber();
		  NamedStatement ns = new NamedStatement(TxUnit.getConnection());
		  ns.prepare("UPDATE SYS_USER "
				    + "SET ID_STR = NULL " 
				    + " WHERE USER_ID = :USER_ID AND OWNER_ID = :OWNER_ID");
		  ns.setBigDecimal("USER_ID", userId);
		  ns.setBigDecimal("OWNER_ID", ownerId);
		  ns.executeUpdate();
		  ns.close();
		  String code = ((SysUnitHome) WaiterFactory.getWaiter(SysUnitHome.class)).getCode(ownerId);
		  Object[] keyData = new Object[] {
	          code,
	          userNum
	      };
		  ((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(null, "SYS_ID_STRING_CARD_ABOLISH", keyData);
		  return true;
      } catch (Exception e) {
    	 ExceptionFormat.format(e, err);
    	 TxUnit.setRollback();
    	 return false;
      }
  }
  
  /**
   * Issues a sign-in wild card for a user and returns it in result. The permission rules mirror
   * resetPassword: either issue permission for the caller's own owner, the plain one checked
   * against the target owner otherwise.
   */
  @Override
  public boolean issueWildCard(Object key, VariantHolder<String> result, VariantHolder<String> err) throws RemoteException {
	  try {
		  SysUserHome userHome = (SysUserHome) WaiterFactory.getWaiter(SysUserHome.class);
		  VariantHolder<Object> variantObject = new VariantHolder<Object>();
		  variantObject.value = new RecordSet();
		  if (!userHome.get(key, variantObject, err)) {
		      throw new Exception(err.value);
		  }
		  RecordSet userRs = (RecordSet) variantObject.value;
		  BigDecimal ownerId = userRs.getRecord(0).getField("OWNER_ID").getNumber(); 
		  String userNum = userRs.getRecord(0).getField("USER_NUM").getString();
		  BigDecimal sessionOwnerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
	      SysUserPaHome paHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
	      // When both validate calls fail for the caller's own owner, err holds the message from
	      // the second.
	      if (ownerId.equals(sessionOwnerId)) {
	        if (!paHome.validate(null, "SYS_SIGN_IN_WILD_CARD_ISSUE", Global.UNKNOWN_ID, err)
	            && !paHome.validate(null,  "SYS_SIGN_IN_WILD_CARD_IN_DOMAIN_ISSUE", Global.UNKNOWN_ID, err))
	          throw new Exception(err.value);
	      } else {
	        if (!paHome.validate(null, "SYS_SIGN_IN_WILD_CARD_ISSUE", ownerId, err)) {
	          throw new Exception(err.value);
	        }
	      }
		  // The wild card is bound to the domain's DOMAIN_ID text, read from SysDomainHome for the
		  // user's owner.
		  SysDomainHome domainHome = (SysDomainHome) WaiterFactory.getWaiter(SysDomainHome.class);
		  VariantHolder<Object> unitResult = new VariantHolder<Object>();
		  unitResult.value = new RecordSet();
		  if (!domainHome.get(ownerId, unitResult, err))
	          throw new Exception(err.value);
		  String domainId = ((RecordSet) unitResult.value).getRecord(0).getField("DOMAIN_ID").getString();
		  Date refDate = ((SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class)).now();
		  SysParameterHome paraHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
		  String v = paraHome.getValue("SIGN_IN_WILD_CARD_VALID_PERIOD");
		  // The card comes from CkcUnit.generateDynamic with the decrypted
		  // SIGN_IN_WILD_CARD_CKC_KEY, the subject "userNum@domainId", the current time, the
		  // constant 10 and the SIGN_IN_WILD_CARD_VALID_PERIOD text. requestWildCard builds the
		  // same subject.
		  String wildCard = CkcUnit.generateDynamic(Encrypter.decrypt(paraHome.getValue("SIGN_IN_WILD_CARD_CKC_KEY")), userNum + '@' + domainId, refDate, 10, v);
		  result.value = wildCard;
		  ((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(null,
				"SYS_SIGN_IN_WILD_CARD_ISSUE", new Object[] { ((SysUnitHome) WaiterFactory.getWaiter(SysUnitHome.class))
						.getCode(ownerId), userNum });
		  return true;
	  } catch (Exception e) {
		  ExceptionFormat.format(e, err);
		  TxUnit.setRollback();
		  return false;
	  }
  }
  
  /**
   * Sends a sign-in wild card by SMS to a user who names the domain, the user and the password in
   * the map keys "domain", "user" and "password". It proves the password through validatePassword,
   * needs SYS_SIGN_IN_WILD_CARD_REQUEST for that user, and fails when the user has no mobile
   * number.
   */
  @Override
  public boolean requestWildCard(HashMap<String, Object> domainResultMap, VariantHolder<String> err) throws RemoteException {
	  try {
		  Object userCode = domainResultMap.get("user");
		  Object domainCode = domainResultMap.get("domain");
		  String pswd = (String) domainResultMap.get("password");
		  SysDomainHome domainHome = (SysDomainHome) WaiterFactory.getWaiter(SysDomainHome.class);
		  VariantHolder<Object> unitResult = new VariantHolder<Object>();
		  unitResult.value = new RecordSet();
		  // The domain is looked up by the value given, and its UNIT_ID becomes the owner for the
		  // user lookup.
		  if (!domainHome.get(domainCode, unitResult, err))
	          throw new Exception(err.value);
		  BigDecimal domainId = ((RecordSet) unitResult.value).getRecord(0).getField("UNIT_ID").getNumber();
		  String domainNum = ((RecordSet) unitResult.value).getRecord(0).getField("DOMAIN_ID").getString();
		  SysUserHome userHome = (SysUserHome) WaiterFactory.getWaiter(SysUserHome.class);
		  VariantHolder<Object> domainResult = new VariantHolder<Object>();
		  domainResult.value = new RecordSet();
		  Object userKey = new Object[] {userCode, domainId};
		  // The user key {userCode, UNIT_ID} goes through get, which tries it as a user number and
		  // then as a code within that owner.
		  if (!userHome.get(userKey, domainResult, err))
	          throw new Exception(err.value);
		  RecordSet domainSet = (RecordSet) domainResult.value;
		  BigDecimal userId = domainSet.getRecord(0).getField("USER_ID").getNumber(); 
		  BigDecimal ownerId = domainSet.getRecord(0).getField("OWNER_ID").getNumber(); 
		  // The key is rebuilt with the numeric ids, so validatePassword and the permission check
		  // use USER_ID directly.
		  userKey = new Object[] {userId, ownerId};
		  String userNum = domainSet.getRecord(0).getField("USER_NUM").getString(); 
		  String mobileNum = domainSet.getRecord(0).getField("MOBILE_NUM").getString().trim(); 
		  // A wrong password here counts toward the same lockout as a normal sign-in.
		  if (!userHome.validatePassword(userKey, pswd, err)) {
			throw new Exception(err.value);
		  }
		  SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
		  if (!userPaHome.validate(userKey, "SYS_SIGN_IN_WILD_CARD_REQUEST", Global.UNKNOWN_ID, err)) {
	          throw new Exception(err.value);
		  }
		  String wildCard = null;
		  // A blank mobile number, after trim, fails before any card is generated.
		  if (mobileNum.length() == 0) {
			throw new Exception(messages.getString("MSG_FAILED_TO_SEND_WILD_CARD_WHILE_MOBILE_NUMBER_IS_EMPTY"));
		  } else {
			Date refDate = ((SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class)).now();
			SysParameterHome paraHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
			String v = paraHome.getValue("SIGN_IN_WILD_CARD_VALID_PERIOD");
			wildCard = CkcUnit.generateDynamic(Encrypter.decrypt(paraHome.getValue("SIGN_IN_WILD_CARD_CKC_KEY")), userNum + '@' + domainNum, refDate, 10, v);  
		    // The passkey is granted only when the caller does not already hold it. The finally
		    // block revokes it under the same condition, so a passkey held beforehand is kept and
		    // one granted here never outlives the SMS write, even when that write fails.
		    boolean isGrantedPasskey = userPaHome.hasPasskey();
		    try {
		      if(!isGrantedPasskey) {
		    	userPaHome.grantPasskey();
		      }
		      SmsHome smsHome = (SmsHome) WaiterFactory.getWaiter(SmsHome.class);
	          VariantHolder<Object> smsResult = new VariantHolder<Object>();
	          smsResult.value = new RecordSet();
			  if (!smsHome.getStructure(smsResult, err)) {
				  throw new Exception(err.value);				 
			  }
			  RecordSet smsRecordSet = (RecordSet) smsResult.value;
		      // The SMS record is built in the SmsHome structure: TO_NUM gets the mobile number,
		      // CONTENT the wild card, SENT "T" and SNDR_ID the user. post commits the field edits
		      // to the record set before it is turned into a delta.
		      Record smsRecord = smsRecordSet.append();
	          smsRecord.getField("TO_NUM").setString(mobileNum);
	          smsRecord.getField("CONTENT").setString(wildCard);
	          smsRecord.getField("SENT").setString("T");
	          smsRecord.getField("SNDR_ID").setNumber(userId);
	          smsRecord.post();
	          DeltaRecordSet smsDelta = new DeltaRecordSet();
	          RecordSetHelper.saveToDeltaRecordSet(smsRecordSet, smsDelta);
	          VariantHolder<Object> smsKey = new VariantHolder<Object>();
	          VariantHolder<Object> smsDeltaOut = new VariantHolder<Object>();
	          // The SMS is stored under the user's owner with a null second key element, through
	          // the SMS waiter's normal add path.
	          if (!smsHome.add(new Object[] {ownerId, null}, smsDelta, smsKey, smsDeltaOut, err))
	              throw new Exception(err.value);
		    }finally {
		      if(!isGrantedPasskey) { 		        
		        userPaHome.revokePasskey();
		      }
		    }
		    ((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(ownerId,
				    "SYS_SIGN_IN_WILD_CARD_ISSUE", new Object[] { ((SysUnitHome) WaiterFactory.getWaiter(SysUnitHome.class))
						.getCode(ownerId), userNum });
		  }
		  return true;
	  } catch (Exception e) {
		  ExceptionFormat.format(e, err);
		  TxUnit.setRollback();
		  return false;
	  }
  }
  
  static {
    // The bundle name is built from this class's package plus ".Res", so the message bundle must
    // be in the same package as this class.
    messages = ResourceBundle.getBundle(SysUserWaiter.class.getPackage().getName() + ".Res");
  }
}
