/*
 * Server-side handler for the SYS_MACHINE table: it reads machine rows joined with their control
 * unit and operator, saves client change sets, stamps login times and inserts newly registered
 * machines. All queries share selectMachineSql and take their connection from
 * TxUnit.getConnection. Public methods report failure by returning false with text in errorHolder,
 * except get, which throws RemoteException, and use and register, which let exceptions propagate.
 * Writes that can leave a machine with status "A" are followed by checkMachineLimit, which
 * compares the count of such rows with the license's "machines" property. After a save or
 * registration each machine id is passed to SysDownloadControlHome.register, and deletions are
 * audited.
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
import com.jalratro.econnect.server.ServerSession;
import com.jalratro.econnect.server.Service;
import com.jalratro.econnect.session.Context;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysMachineHome;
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

/**
 * Holds no instance state. selectMachineSql ends after its joins with no WHERE clause and no
 * trailing space, so each caller appends its own filter text directly after the closing
 * parentheses. The outer joins keep machines that have no control unit or operator; for those rows
 * the unit and operator code and name columns come back null.
 */
public class SysMachineWaiter implements SysMachineHome {
  /**
   * Sql for machines list 
   */
  static private final String
  selectMachineSql =
      "SELECT A.MACH_ID, A.MACH_NAME, A.MACH_STR, A.MACH_CKC, " +
      "A.IP_ADDR, A.CTRL_UNIT_ID, B.UNIT_CODE AS CTRL_UNIT_CODE, " +
      "B.UNIT_NAME AS CTRL_UNIT_NAME, LAST_LOGIN_TIME, MACH_STATUS, " +
      "A.OPR_ID, C.PRSNL_CODE AS OPR_CODE, C.FULL_NAME AS OPR_NAME, " +
      "A.UPD_TIME, A.REMARKS " +
      "FROM ((SYS_MACHINE A LEFT OUTER JOIN SYS_UNIT B " +
      "ON (A.CTRL_UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL C " +
      "ON (A.OPR_ID = C.PRSNL_ID))"; ;

    /**
     * Check the number of active machines doesn't exceed the licensed
     * limit
     */
    private void checkMachineLimit() throws Exception {
      // Check machine limit
          int
          maxMachines = -1;
          // Any failure here leaves maxMachines at -1, which turns the check off: no owner
          // session, an owner that is not a Service, a missing property, or text that is not an
          // integer.
          try {
              maxMachines =
                  Integer.parseInt((String) ( (Service) WaiterFactory.getSession().getOwner()).
                                  getLicense().getProperty("machines"));
              
          }
          catch (Exception ex) {
              // Ignores
          }
          // Zero or a negative limit also means no limit is enforced.
          if (maxMachines > 0) {
              boolean
              exceeded = false;
              NamedStatement
              ns = new NamedStatement(TxUnit.getConnection());
              ns.prepare(
                  "SELECT COUNT(*) AS CNT FROM SYS_MACHINE WHERE MACH_STATUS = :MACH_STATUS"
                  );
              ns.setString("MACH_STATUS", "A");
              ResultSet
              rs = ns.executeQuery();
              if (rs.next()) {
                  // The comparison is strict, so reaching the limit is allowed. With a limit of 5,
                  // a count of 5 passes and a count of 6 throws.
                  exceeded = rs.getInt("CNT") > maxMachines;
              }
              rs.close();
              ns.close();
              // Callers run this after their rows are written, so the count already includes the
              // machines just added or activated.
              if (exceeded) {
                  throw new Exception(MessageFormat.format(messages.getString(
                      "MSG_MACHINES_EXCEEDS_LIMIT"), maxMachines));
              }
          }
    }
    /**
     * Loaded once when the class initializes, from a bundle named after this package plus ".Res".
     * A missing bundle makes class initialization fail.
     */
    private static final ResourceBundle
    messages = ResourceBundle.getBundle(SysMachineWaiter.class.getPackage().
                                        getName() + ".Res");

      /**
       * Returns data structure of Machines
       * @param dataHolder VariantHolder The RecordSet
       * @param errorHolder VariantHolder
       * @return boolean
       */
      public boolean getStructure(VariantHolder<Object> dataHolder,
                                         VariantHolder<String> errorHolder) {
          try {
              // An existing record set from the caller is reused and filled; one is created only
              // when none was supplied.
              if (dataHolder.value == null)
                  dataHolder.value = new TransientRecordSet();
              RecordSet
              rs = (RecordSet)dataHolder.value;

              Connection
              conn = TxUnit.getConnection();
              NamedStatement
              ns = new NamedStatement(conn);
              ns.prepare(selectMachineSql + "WHERE 1 = 2");
              // The query returns no rows, so only the column structure
              // is loaded into the record set.
              RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
              ns.close();
              return true;
          }
          catch (Exception ex) {
              ExceptionFormat.format(ex, errorHolder);
              return false;
          }
      }

      /**
       * Get only one machine
       * @param pk Object The machine id, or "*" for the session's machine.
       * @param dataHolder VariantHolder The recordset with only one record.
       * @param errorHolder VariantHolder
       * @return boolean
       */
      public boolean get(Object pk, VariantHolder<Object> dataHolder,
                                VariantHolder<String> errorHolder) throws RemoteException {
          try {
              String
              machineId = (String)pk;
              // "*" means the caller's own machine; its id is taken from the session context topic
              // MACHINE_ID. A null pk throws here and is rethrown below as a RemoteException.
              if (machineId.equals("*")) {
                  Context
                  context = WaiterFactory.getSession().getContext();
                  machineId = (String) context.getTopic("MACHINE_ID");
              }
              // A null dataHolder is allowed and turns the call into an existence check that loads
              // no data.
              if (dataHolder != null && dataHolder.value == null)
                  dataHolder.value = new TransientRecordSet();
              RecordSet
              rs = (dataHolder != null) ? (RecordSet)dataHolder.value : null;
              Connection
              conn = TxUnit.getConnection();
              NamedStatement
              ns = new NamedStatement(conn);
              ns.prepare(selectMachineSql + "WHERE MACH_ID = :MACH_ID");
              ns.setString("MACH_ID", machineId);
              ResultSet
              rst = ns.executeQuery();
              boolean
              found = false;
              // With a record set, all matching rows are loaded and found means at least one was
              // loaded. Without one, only the first row is probed and the cursor is closed
              // directly.
              if (rs != null) {
                  RecordSetHelper.loadFromResultSet(rst, rs);
                  found = rs.recordCount() > 0;
              }
              else {
                  found = rst.next();
                  rst.close();
              }
              ns.close();
              // Not finding the id is not an exception: the method returns false with a formatted
              // message, while real errors leave through the catch as RemoteException.
              if (!found) {
                 errorHolder.value = MessageFormat.format(messages.getString("MSG_UNKNOWN_MACH_ID"),
                                                                                            machineId);
              }
              return found;
          }
          catch(Exception ex) {
              throw new RemoteException(ExceptionFormat.format(ex));
          }
      }

      /**
       * Returns all machines
       * @param condition Object The filter condition.
       * @param dataHolder VariantHolder The RecordSet with the result.
       * @param errorHolder VariantHolder
       * @return boolean
       */
      public boolean list(Object condition, VariantHolder<Object> dataHolder,
                                 VariantHolder<String> errorHolder) {
          try {
              // The caller needs the SYS_MACHINE_VIEW privilege. On refusal, validate's message
              // becomes the exception text, and the catch reformats it into errorHolder.
              if(!((SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class)).
                 validate(null, "SYS_MACHINE_VIEW", Global.UNKNOWN_ID,
                          errorHolder)) {
                  throw new Exception(errorHolder.value);
              };
              // Unlike getStructure and get, no record set is created here, so the caller must
              // supply one in dataHolder.
              RecordSet
              rs = (RecordSet)dataHolder.value;

              // Maps each result field name to the expression it is selected from. A SELECT-list
              // alias such as CTRL_UNIT_CODE cannot itself be referenced in SQL filter clauses, so
              // the qualified source column is needed.
              HashMap<String,String>
              alias = new HashMap<String,String>();
              alias.put("MACH_ID", "A.MACH_ID");
              alias.put("MACH_NAME", "A.MACH_NAME");
              alias.put("MACH_STR", "A.MACH_STR");
              alias.put("MACH_CKC", "A.MACH_CKC");
              alias.put("IP_ADDR", "A.IP_ADDR");
              alias.put("CTRL_UNIT_ID","A.CTRL_UNIT_ID");
              alias.put("CTRL_UNIT_CODE","B.UNIT_CODE");
              alias.put("CTRL_UNIT_NAME","B.UNIT_NAME");
              alias.put("LAST_LOGIN_TIME", "A.LAST_LOGIN_TIME");
              alias.put("MACH_STATUS", "A.MACH_STATUS");
              alias.put("UNIT_STATUS", "A.UNIT_STATUS");
              alias.put("OPR_ID", "A.OPR_ID");
              alias.put("OPR_CODE", "C.PRSNL_CODE");
              alias.put("OPR_NAME", "C.FULL_NAME");
              alias.put("UPD_TIME", "A.UPD_TIME");
              alias.put("REMARKS", "A.REMARKS");

              Connection
              conn = TxUnit.getConnection();
              NamedStatement
              ns = new NamedStatement(conn);
              ProvideHelper.composeSql(
              ns,
              selectMachineSql,
              "","","",
              "A.MACH_ID",
              condition,
              alias
              );

              RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
              ns.close();
              return true;
          }
          catch(Exception ex) {
              ExceptionFormat.format(ex, errorHolder);
              return false;
          }

      }

      /**
       * Updates the data with a recordset that has the changes.
       * @param data DeltaRecordSet All changes that must be updated in the
       * database.
       * @param dataHolder VariantHolder If no errors, the saved changes
       * @param errorHolder VariantHolder
       * @return boolean
       */
      public boolean flush(Object data, VariantHolder<Object> dataHolder,
                                  VariantHolder<String> errorHolder) {
          try {
              // The delta carries a state per record, and the privilege is chosen from it: 1
              // requires SYS_MACHINE_ADD, 2 requires SYS_MACHINE_MODIFY and 3 requires
              // SYS_MACHINE_DELETE.
              DeltaRecordSet
              records = (DeltaRecordSet)data;

              // Get Now
              Date
              now = ((SysInformationHome)WaiterFactory.getWaiter(SysInformationHome.class)).
                    now();
              SysUserPaHome
              sysUserPaHome = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
              // Check user privilege
              boolean
              authorizeAdd = false,
              authorizeModify = false,
              authorizeDelete = false,
              checkMachineLimit = false;
              // Each authorize flag makes its privilege check run at most once per flush, however
              // many records share that state. The first refusal aborts the whole flush before
              // anything is written.
              for (int i = 0; i < records.recordCount(); i++) {
                  if (records.getState(i) == 1) {
                      if (!authorizeAdd) {
                          if(!sysUserPaHome.validate(null,
                                               "SYS_MACHINE_ADD",
                             Global.UNKNOWN_ID,
                             errorHolder)) {
                              throw new Exception(errorHolder.value);
                          };
                          authorizeAdd = true;
                      }
                      // The flag becomes true once any added or modified record has a new
                      // MACH_STATUS of "A". For example, an added row with "I" followed by a
                      // modified row with "A" sets it on the second record. Deleted rows never set
                      // it.
                      if (!checkMachineLimit) {
                          checkMachineLimit = records.getNewRecord(i).getField(
                              "MACH_STATUS").getString().equals("A");
                      }
                  }
                  else if (records.getState(i) ==
                           2) {
                      if (!authorizeModify) {
                          if(!sysUserPaHome.validate(null, "SYS_MACHINE_MODIFY",
                             Global.UNKNOWN_ID,
                             errorHolder)) {
                              throw new Exception(errorHolder.value);
                          };
                          authorizeModify = true;
                      }
                      if (!checkMachineLimit) {
                          checkMachineLimit = records.getNewRecord(i).getField(
                              "MACH_STATUS").getString().equals("A");
                      }
                  }
                  else if (records.getState(i) ==
                           3) {
                      if (!authorizeDelete) {
                          if(!sysUserPaHome.validate(null, "SYS_MACHINE_DELETE",
                            Global.UNKNOWN_ID,
                            errorHolder)) {
                              throw new Exception(errorHolder.value);
                          };
                          authorizeDelete = true;
                      }
                  }
                  // Every record, deleted ones included, is stamped with the session user's id,
                  // code and name and with one shared timestamp, so all rows of a flush get the
                  // same UPD_TIME.
                  records.getNewRecord(i).getField("OPR_ID").setNumber(
                  (BigDecimal)WaiterFactory.getSession()
                  .getContext()
                  .getTopic("USER_ID"));
                  records.getNewRecord(i).getField("OPR_CODE").setString
                  ((String) WaiterFactory.getSession()
                   .getContext()
                   .getTopic("USER_CODE"));
                  records.getNewRecord(i).getField("OPR_NAME").setString
                  ((String) WaiterFactory.getSession()
                   .getContext()
                   .getTopic("USER_NAME"));
                  records.getNewRecord(i).getField("UPD_TIME").setTimestamp(now);
              }

              // Flush changes to database
              ResolveHelper
              resolver = new ResolveHelper();
              // The resolver takes its connection from TxUnit.getConnection, as checkMachineLimit
              // does.
              resolver.db = TxUnit.getConnection();
              resolver.table = "SYS_MACHINE";
              resolver.childTables = new String[] {"SYS_MACH_PF"};
              resolver.option = 4;
              
              resolver.save(records);
              
              // The local flag has the same name as the method; Java keeps variables and methods
              // apart, so this call still resolves to the method. The check runs once, after the
              // save, so the count includes the rows just written. If the limit is exceeded, the
              // exception reaches the catch, which calls TxUnit.setRollback.
              if (checkMachineLimit) {
                  // Checks the machines license limit
                  checkMachineLimit();
              }              // Return the saved records through the holder
              DeltaRecordSet
              savedRecords = new DeltaRecordSet();
              // The saved changes are copied into a fresh DeltaRecordSet for the caller rather
              // than handing back the input object.
              RecordSetHelper.saveToDeltaRecordSet(records, savedRecords);
              dataHolder.value = savedRecords;
              // Export Data
              SysDataExchangePlugInHome
              dataExchange = (SysDataExchangePlugInHome)WaiterFactory.getWaiter(SysDataExchangePlugInHome.class);
              SysDownloadControlHome
              downloadControl = (SysDownloadControlHome)WaiterFactory.getWaiter(SysDownloadControlHome.class);
              // Every record in the delta is passed to downloadControl.register, deleted ones
              // included. The id is read from each record's new values.
              for (int i = 0; i < records.recordCount(); i++) {
                  String
                  machId = records.getNewRecord(i).getField("MACH_ID").
                           getString();
                  downloadControl.register(
                     dataExchange.getMachineMap(machId),
                     Global.GLOBAL_ID,
                     "SYS_MACHINE",
                     machId,
                     machId,
                     "O");
              }
              // Audit trail
              SysAuditHome
              sysAuditHome = (SysAuditHome)WaiterFactory.getWaiter(SysAuditHome.class);
              for (int i = 0; i < records.recordCount(); i++) {
                  // Only deletions are audited, and the id comes from the old values of the
                  // record.
                  if (records.getState(i) == 3) {
                      sysAuditHome.audit(null,
                                     "SYS_MACHINE_DELETE",
                                     new Object[]{records.getOldRecord(i).getField(
                                    "MACH_ID").getString()});
                  }
              }
              return true;
          }
          catch (Exception ex) {
              ExceptionFormat.format(ex, errorHolder);
              // Failures after resolver.save, such as the limit check, export registration or
              // auditing, also reach this rollback request.
              TxUnit.setRollback();
              return false;
          }          

      }

      /**
       * Sets the LAST_LOGIN_TIME field of the session's machine.
       * @param MACH_ID String
       * @throws Exception
       */
      public void use(String MACH_ID) throws Exception {
          ServerSession
          session = (ServerSession)WaiterFactory.getSession();
          Context
          context = session.getContext();
          Date
          now = ((SysInformationHome)WaiterFactory.getWaiter(SysInformationHome.class))
                .now();
          NamedStatement
          ns = new NamedStatement(TxUnit.getConnection());
          ns.prepare("UPDATE SYS_MACHINE SET LAST_LOGIN_TIME = :LAST_LOGIN_TIME " +
                     "WHERE MACH_ID = :MACH_ID");
          // The row updated is the one whose id is in the session context topic MACHINE_ID, not
          // the value of the MACH_ID argument.
          ns.setString("MACH_ID", (String) context.getTopic("MACHINE_ID"));
          // The time comes from SysInformationHome.now and is converted to a Timestamp for the
          // statement.
          ns.setTimestamp("LAST_LOGIN_TIME", new Timestamp(now.getTime()));
          ns.executeUpdate();
          ns.close();

      }

      /**
       * Registers a new machine.
       * @param mc_id String
       * @param mc_ik Object
       * @throws Exception
       */
      public void register(String mc_id, Object mc_ik) throws Exception {
          NamedStatement
          ns = new NamedStatement(TxUnit.getConnection());
          ns.prepare("INSERT INTO SYS_MACHINE " +
                     "(MACH_ID, MACH_NAME, MACH_STR, MACH_CKC, MACH_STATUS) " +
                     "VALUES (:MACH_ID, :MACH_NAME, :MACH_STR, :MACH_CKC, " +
                     ":MACH_STATUS) ");
          // mc_ik must be a Record carrying MACH_NAME, MACH_STR, MACH_CKC and MACH_STATUS fields.
          // Any other object fails this cast before anything is inserted.
          Record
          record = (Record)mc_ik;
          ns.setString("MACH_ID", mc_id);
          ns.setString("MACH_NAME", record.getField("MACH_NAME").getString());
          ns.setString("MACH_STR", record.getField("MACH_STR").getString());
          ns.setString("MACH_CKC", record.getField("MACH_CKC").getString());
          ns.setString("MACH_STATUS", record.getField("MACH_STATUS").getString());
          ns.executeUpdate();
          ns.close();
          // The limit is checked only when the new machine is inserted as "A". When it is
          // exceeded, the exception propagates to the caller after the insert has already been
          // run.
          if (record.getField("MACH_STATUS").getString().equals("A")) {
              checkMachineLimit();
          }          // Export machine data to the remote machine
          SysDataExchangePlugInHome exchangeHome = (SysDataExchangePlugInHome)
              WaiterFactory.getWaiter(SysDataExchangePlugInHome.class);
          SysDownloadControlHome
          downloadControl = (SysDownloadControlHome)WaiterFactory.getWaiter(SysDownloadControlHome.class);
          // The new machine is passed to downloadControl.register with the same arguments that
          // flush uses for saved records.
          downloadControl.register(
                                  exchangeHome.getMachineMap(mc_id),
                                  Global.GLOBAL_ID,
                                  "SYS_MACHINE",
                                  mc_id,
                                  mc_id,
                                  "O");
      }
}
