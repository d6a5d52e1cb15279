/*
 * Manages the SYS_SESSION table, which holds one row per logged-in session. log inserts a row
 * built from the current server session's channel properties and context topics, then stores the
 * new id in the context topic GLOBAL_SESSION_ID. remove reads that topic to delete the same row,
 * so log must run before remove within a session. getStructure, get and list all read through one
 * shared join query. list and kill first check a permission through the SysUserPaHome waiter; kill
 * ends a session through the local console waiter or through a stub on a link to the service
 * holding it, then deletes its row.
 */
package com.jalratro.workbench.monitor.waiter;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.homeintf.ConsoleHome;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.ServerSession;
import com.jalratro.econnect.server.Service;
import com.jalratro.econnect.session.Context;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.session.Session;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysSessionHistoryHome;
import com.jalratro.workbench.monitor.homeintf.SysSessionHome;
import com.jalratro.workbench.monitor.intf.SysSession;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class SysSessionWaiter implements SysSessionHome {
  /**
   * Messages come from the Res bundle in this class's package; kill reads its remote-kill error
   * text from here.
   */
  private final static ResourceBundle messages = ResourceBundle.getBundle(SysSessionWaiter.class.getPackage().getName() +
                                                                          ".Res");

  /**
   * All joins are left outer, so every SYS_SESSION row is returned even with no matching user,
   * unit, machine or domain, and the unmatched columns such as USER_NAME come back null. Callers
   * append their own WHERE clause.
   */
  private static final String SELECT_SQL = "SELECT A.SESSION_ID, A.USER_ID, B.PRSNL_NUM AS USER_NUM, C.PRSNL_CODE AS USER_CODE, C.FULL_NAME AS USER_NAME, A.OWNER_ID, D.UNIT_CODE AS OWNER_CODE,F.DOMAIN_ID, D.UNIT_NAME AS OWNER_NAME, A.MACH_ID, E.MACH_NAME, A.MACH_IP_ADDR, A.SVR_ID, A.SVC_ID, A.SVR_IP_ADDR, A.SVR_PORT_NO, A.SVR_SSN_ID, A.LOGIN_TIME, A.DEADLINE, A.LOGOUT_TIME FROM ((((SYS_SESSION A LEFT OUTER JOIN SYS_PRSNL_OWNER B ON (A.OWNER_ID = B.OWNER_ID AND A.USER_ID = B.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL C ON (A.USER_ID = C.PRSNL_ID)) LEFT OUTER JOIN SYS_UNIT D ON (A.OWNER_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_MACHINE E ON (A.MACH_ID = E.MACH_ID)) LEFT OUTER JOIN SYS_DOMAIN F ON (A.OWNER_ID = F.UNIT_ID)";

  /**
   * Fills data with the query's columns and no rows, allocating a TransientRecordSet when
   * data.value is null. A failure is written into error and returns false instead of being thrown.
   */
  public boolean getStructure(VariantHolder<Object> data,
                              VariantHolder<String> error) throws RemoteException {
    try {
      if (data.value == null) {
        data.value = new TransientRecordSet();
      }

      RecordSet result = (RecordSet)data.value;

      Connection con = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(con);

      // An always-false condition loads only the column structure
      stmt.prepare(SELECT_SQL + "WHERE 1 = 2");

      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), result);

      stmt.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, error);

      return false;
    }
  }

  /**
   * Looks up one session by its BigDecimal key. With a non-null data holder the rows are loaded
   * into it, and found means at least one row came back; with data null, only rs.next() decides
   * and nothing is copied.
   */
  public boolean get(Object pKey, VariantHolder<Object> data,
                     VariantHolder<String> error) throws RemoteException {
    try {
      BigDecimal sessionId = (BigDecimal)pKey;

      if (data != null && data.value == null) {
        data.value = new TransientRecordSet();
      }

      RecordSet result = data != null ? (RecordSet)data.value : null;

      Connection con = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(con);

      stmt.prepare(SELECT_SQL + " WHERE A.SESSION_ID = :SESSION_ID");
      stmt.setBigDecimal("SESSION_ID", sessionId);

      ResultSet rs = stmt.executeQuery();

      boolean found;

      if (result != null) {
        RecordSetHelper.loadFromResultSet(rs, result);
        found = result.recordCount() > 0;
      } else {
        found = rs.next();
        rs.close();
      }

      stmt.close();

      // A missing session returns false with MSG_UNKNOWN_OBJECT filled with the SYS_SESSION
      // caption and the id; any exception, unlike in list, is rethrown as RemoteException rather
      // than returned in error.
      if (!found) {
        error.value = MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
            DataModel.getDefault().getCaption("SYS_SESSION"),
            sessionId);
      }

      return found;
    } catch (Exception e) {
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  /**
   * Requires the SYS_SESSION_VIEW permission, checked against Global.UNKNOWN_ID; a refusal makes
   * the method return false. data.value must already hold a RecordSet, because unlike get this
   * method allocates nothing.
   */
  public boolean list(Object pCriteria, VariantHolder<Object> data,
                      VariantHolder<String> error) throws RemoteException {
    try {
      SysUserPaHome paWaiter = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.
          class);
      if (!paWaiter.validate(null,
                             "SYS_SESSION_VIEW",
                             Global.UNKNOWN_ID, error)) {
        throw new Exception(error.value);
      }
      RecordSet result = (RecordSet)data.value;

      // Pairs each result field name with its source column in SELECT_SQL, e.g. OWNER_NAME with
      // D.UNIT_NAME, and is handed to composeSql together with the criteria.
      HashMap keyMap = new HashMap();
      keyMap.put("SESSION_ID", "A.SESSION_ID");
      keyMap.put("USER_ID", "A.USER_ID");
      keyMap.put("USER_NUM", "B.PRSNL_NUM");
      keyMap.put("USER_CODE", "C.PRSNL_CODE");
      keyMap.put("USER_NAME", "C.FULL_NAME");
      keyMap.put("OWNER_ID", "A.OWNER_ID");
      keyMap.put("OWNER_CODE", "D.UNIT_CODE");
      keyMap.put("OWNER_NAME", "D.UNIT_NAME");
      keyMap.put("MACH_ID", "A.MACH_ID");
      keyMap.put("MACH_NAME", "E.MACH_NAME");
      keyMap.put("MACH_IP_ADDR", "A.MACH_IP_ADDR");
      keyMap.put("SVR_ID", "A.SVR_ID");
      keyMap.put("SVC_ID", "A.SVC_ID");
      keyMap.put("SVR_IP_ADDR", "A.SVR_IP_ADDR");
      keyMap.put("SVR_PORT_NO", "A.SVR_PORT_NO");
      keyMap.put("SVR_SSN_ID", "A.SVR_SSN_ID");
      keyMap.put("LOGIN_TIME", "A.LOGIN_TIME");
      keyMap.put("DEADLINE", "A.DEADLINE");
      keyMap.put("LOGOUT_TIME", "A.LOGOUT_TIME");

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      ProvideHelper.composeSql(
          stmt, SELECT_SQL, "", "",
          "",
          "SESSION_ID", pCriteria,
          keyMap);

      ResultSet rs = stmt.executeQuery();
      RecordSetHelper.loadFromResultSet(rs, result);

      stmt.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, error);
      return false;
    }
  }

  /**
   * Needs an active ServerSession. The client address and the server address and port come from
   * its channel, the server and service names come from the owner chain, and the user, owner and
   * machine ids come from context topics. The id is drawn from the SESSION_ID counter, and the
   * login time comes from SysInformationHome.now().
   */
  public void log() throws Exception {
    ServerSession session = (ServerSession)WaiterFactory.getSession();

    String clientAddr = (String)session.getChannel()
        .getProperty("remoteAddress");
    String svrIPAddr = (String)session.getChannel().getProperty("localAddress");
    int svrPortNo = ( (Integer)session.getChannel().getProperty("localPort")).
        intValue();
    Context context = session.getContext();

    BigDecimal sessionId = (BigDecimal)((SysRefNumberHome)WaiterFactory.
                                        getWaiter(SysRefNumberHome.class)).
        fetch("SESSION_ID", Global.GLOBAL_ID, 1);
    Date now = ((SysInformationHome)WaiterFactory.getWaiter(SysInformationHome.
        class)).now();

    Connection con = TxUnit.getConnection();
    NamedStatement stmt = new NamedStatement(con);

    stmt.prepare("INSERT INTO SYS_SESSION" +
                 " (SESSION_ID, USER_ID, OWNER_ID, MACH_ID, MACH_IP_ADDR" +
                 ", SVR_ID, SVC_ID, SVR_IP_ADDR, SVR_PORT_NO, SVR_SSN_ID, LOGIN_TIME)" +
                 " VALUES (:SESSION_ID, :USER_ID, :OWNER_ID, :MACH_ID, :MACH_IP_ADDR" +
                 ", :SVR_ID, :SVC_ID, :SVR_IP_ADDR, :SVR_PORT_NO, :SVR_SSN_ID, :LOGIN_TIME)");

    stmt.setBigDecimal("SESSION_ID", sessionId);
    stmt.setBigDecimal("USER_ID", (BigDecimal)context.getTopic("USER_ID"));
    stmt.setBigDecimal("OWNER_ID", (BigDecimal)context.getTopic("OWNER_ID"));
    stmt.setString("MACH_ID", (String)context.getTopic("MACHINE_ID"));
    stmt.setString("MACH_IP_ADDR", clientAddr);
    stmt.setString("SVR_ID", session.getOwner().getOwner().getName());
    stmt.setString("SVC_ID", session.getOwner().getName());
    stmt.setString("SVR_IP_ADDR", svrIPAddr);
    stmt.setBigDecimal("SVR_PORT_NO", new BigDecimal(svrPortNo));
    stmt.setString("SVR_SSN_ID", context.getSessionId());
    stmt.setTimestamp("LOGIN_TIME", new Timestamp(now.getTime()));

    stmt.executeUpdate();

    stmt.close();

    // Registering the id is the only way remove can find this row later; the 1 here is the same
    // value that remove passes to deregisterTopic.
    context.registerTopic("GLOBAL_SESSION_ID", sessionId, 1);
  }

  /**
   * The history waiter's log is called first, while the SYS_SESSION row still exists. The topic is
   * deregistered only after the delete succeeds, so a failing delete leaves the topic in place.
   */
  public void remove() throws Exception {
    ( (SysSessionHistoryHome)WaiterFactory.getWaiter(SysSessionHistoryHome.class)).
        log();

    Context context = ( (ServerSession)WaiterFactory.getSession()).getContext();

    BigDecimal sessionId = (BigDecimal)context.getTopic("GLOBAL_SESSION_ID");

    Connection con = TxUnit.getConnection();
    NamedStatement stmt = new NamedStatement(con);

    stmt.prepare("DELETE FROM SYS_SESSION" +
                 " WHERE SESSION_ID = :SESSION_ID");
    stmt.setBigDecimal("SESSION_ID", sessionId);

    stmt.executeUpdate();

    stmt.close();

    context.deregisterTopic("GLOBAL_SESSION_ID", 1);
  }

  /**
   * Needs the SYS_SESSION_DELETE permission. The session's server, service and server-side session
   * id are read first; if no row matches, no session is ended and only the DELETE runs. Any
   * failure, including a refused kill, returns false with the exception message in pErrorText.
   */
  public boolean kill(Object pKey, VariantHolder<String> pErrorText) throws RemoteException {
    try {
    SysUserPaHome paWaiter = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.
        class);
    if (!paWaiter.validate(null,
                           "SYS_SESSION_DELETE",
                           Global.UNKNOWN_ID, pErrorText)) {
      throw new Exception(pErrorText.value);
    }
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare("SELECT SVR_ID, SVC_ID, SVR_SSN_ID FROM SYS_SESSION " +
                   "WHERE SESSION_ID = :SESSION_ID");
      stmt.setBigDecimal("SESSION_ID", (BigDecimal)pKey);

      RecordSet rs = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);

      if (rs.recordCount() > 0) {
        Service service = WaiterFactory.getSession().getOwner();
        String svrId = rs.getRecord(0).getField("SVR_ID").getString();
        String svcId = rs.getRecord(0).getField("SVC_ID").getString();
        String sessionId = rs.getRecord(0).getField("SVR_SSN_ID").getString();

        // A match on both the server name and the service name means the session runs on this
        // service, so the console waiter ends it by its server-side session id.
        if (svrId.equals(service.getOwner().getName()) && svcId.equals(service.getName())) {
          ConsoleHome waiter = (ConsoleHome)WaiterFactory.getWaiter(ConsoleHome.class);
          if (!waiter.kill(new String[]{sessionId}, pErrorText)) {
            throw new Exception(pErrorText.value);
          }
        } else {
          // The session lives on another service; it can only be killed through a link to it
          Session link = service.getLink(svcId + "@" + svrId);
          // The link is named service@server; for example, SVC_ID "svcA" and SVR_ID "srv1" give
          // "svcA@srv1". If there is no such link, the kill stops with the bundle message.
          if (link == null) {
            throw new Exception(messages.getString("MSG_REMOTE_SESSION_CAN_NOT_BE_KILLED"));
          } else {
            SysSession waiter = (SysSession)new RMIProxy(link).newStub(SysSession.class);

            // The remote call receives the same key and error holder, so a refusal on the other
            // side shows up here as pErrorText.
            if (!waiter.kill(pKey, pErrorText)) {
              throw new Exception(pErrorText.value);
            }
          }
        }
      }

      // The row is deleted whether the session was ended here, ended remotely, or not found; the
      // same statement object is reused by preparing it again.
      stmt.prepare("DELETE FROM SYS_SESSION" +
                 " WHERE SESSION_ID = :SESSION_ID");
      stmt.setBigDecimal("SESSION_ID", (BigDecimal)pKey);
      stmt.executeUpdate();

      stmt.close();

      return true;
    } catch (Exception e) {
      pErrorText.value = e.getMessage();

      return false;
    }
  }
}
