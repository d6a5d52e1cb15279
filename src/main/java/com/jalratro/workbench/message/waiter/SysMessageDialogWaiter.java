/*
 * Lists the messages exchanged between the session user and one other person, named either by
 * personnel code or by id. It reads USER_ID and OWNER_ID from the session context, builds a WHERE
 * clause matching messages the session user sent to that person or received from them, keeping
 * only rows whose DELETED flag is F on the session user's side, and hands it with the caller's
 * condition to ProvideHelper.composeSql. Rows load into the RecordSet the caller placed in the
 * messages holder; any exception becomes error text and a false result.
 */
package com.jalratro.workbench.message.waiter;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.message.homeintf.SysMessageDialogHome;
import com.jalratro.workbench.message.types.MessageScope;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.HashMap;

public class SysMessageDialogWaiter
    implements SysMessageDialogHome
{
  /**
   * Joins each message to its receiver rows and to the personnel rows of sender (C) and receiver
   * (D); outer joins keep messages that have no receiver row.
   */
  private static final String BASE_SQL =
      "SELECT A.UNIT_ID, A.MSG_ID, A.SNDR_ID, C.PRSNL_CODE AS SNDR_CODE, " +
      "C.FULL_NAME AS SNDR_NAME, A.MSG_SRC, A.MSG_SCP, A.TITLE, " +
      "A.CONTENT, A.DETAIL, A.MTP_ID, A.PARM_STR, A.SENT, A.SENT_TIME, " +
      "$DATEVALUE$(A.SENT_TIME) AS SENT_DATE, B.RCVR_ID, " +
      "D.PRSNL_CODE AS RCVR_CODE, D.FULL_NAME AS RCVR_NAME, " +
      "B.READ_MARK FROM (((SYS_MSG A LEFT OUTER JOIN SYS_MSG_RCVR B " +
      "ON (A.UNIT_ID = B.UNIT_ID AND A.MSG_ID = B.MSG_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL C ON (A.SNDR_ID = C.PRSNL_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL D ON (B.RCVR_ID = D.PRSNL_ID))";

  public boolean list(Object user, Object condition,
                      VariantHolder<Object> messages, VariantHolder<String> error)
      throws RemoteException
  {
    try
    {
      String userCondition = null;
      BigDecimal userId = (BigDecimal) WaiterFactory.getSession().
          getContext().getTopic("USER_ID");
      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().
          getContext().getTopic("OWNER_ID");

      // A String is a personnel code, matched through the joined personnel rows; a BigDecimal is
      // matched against the id columns directly. The _1 parameters always bind the session user
      // and the _2 ones the other party.
      if (user instanceof String)
      {
        userCondition = "(A.SNDR_ID = :SNDR_ID_1 AND A.DELETED = :SNDR_DELETED AND D.PRSNL_CODE = :RCVR_CODE_2)" +
            " OR (B.RCVR_ID = :RCVR_ID_1 AND B.DELETED = :RCVR_DELETED AND C.PRSNL_CODE = :SNDR_CODE_2)";
      }
      else if (user instanceof BigDecimal)
      {
        userCondition = "(A.SNDR_ID = :SNDR_ID_1 AND A.DELETED = :SNDR_DELETED AND B.RCVR_ID = :RCVR_ID_2)" +
            " OR (B.RCVR_ID = :RCVR_ID_1 AND B.DELETED = :RCVR_DELETED AND A.SNDR_ID = :SNDR_ID_2)";
      }
      // Limits results to messages of the owner's unit plus any global-scope message whatever its
      // unit.
      String fullWhere = "(" + userCondition + ")" +
          " AND (A.UNIT_ID = :UNIT_ID OR A.MSG_SCP = :MSG_SCP) ";
      // The caller must put a RecordSet in messages.value beforehand; it is filled, not replaced.
      RecordSet recordSet = (RecordSet) messages.value;
      Connection connection = TxUnit.getConnection();
      NamedStatement statement = new NamedStatement(connection);
      // Pairs each alias with the expression behind it; SQL does not allow SELECT aliases in
      // WHERE, so a filter on these names needs the underlying expression.
      java.util.HashMap map = new HashMap();
      map.put("SNDR_CODE", "C.PRSNL_CODE");
      map.put("SNDR_NAME", "C.FULL_NAME");
      map.put("RCVR_CODE", "D.PRSNL_CODE");
      map.put("RCVR_NAME", "D.FULL_NAME");
      map.put("SENT_DATE", "$DATEVALUE$(A.SENT_TIME)");

      ProvideHelper.composeSql(statement,BASE_SQL,fullWhere, "", "", "A.SENT_TIME",
                               condition, map);
      // Binding must follow composeSql, which produces the statement text holding these named
      // parameters.
      statement.setBigDecimal("SNDR_ID_1", userId);
      statement.setString("SNDR_DELETED", "F");
      statement.setBigDecimal("RCVR_ID_1", userId);
      statement.setString("RCVR_DELETED", "F");
      // Binds only the _2 pair that the chosen condition text actually contains.
      if (user instanceof String)
      {
        statement.setString("SNDR_CODE_2",(String)user);
        statement.setString("RCVR_CODE_2",(String)user);
      }
      else if (user instanceof BigDecimal)
      {
        statement.setBigDecimal("SNDR_ID_2",(BigDecimal)user);
        statement.setBigDecimal("RCVR_ID_2",(BigDecimal)user);
      }
      statement.setBigDecimal("UNIT_ID", ownerId);
      statement.setString("MSG_SCP", MessageScope.GLOBAL);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), recordSet);
      statement.close();
      return true;
    }
    catch (Exception e)
    {
      // ExceptionFormat writes the failure into error; callers rely on the false result to know it
      // is set.
      ExceptionFormat.format(e, error);
      return false;
    }
  }

}
