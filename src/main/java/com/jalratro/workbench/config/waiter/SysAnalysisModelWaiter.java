/*
 * Serves analysis-model records to remote callers: a header row in SYS_ALM plus entity, field,
 * parameter and object rows in four child tables. Reads fill record sets, and writes save client
 * deltas back. Record-set arrays are positional: header, entity, field, param, object. Each method
 * works on the connection of the current TxUnit and reports failure by returning false with the
 * message formatted into the error holder. The write methods first check a named permission
 * through SysUserPaHome, then save or delete rows, register the change with
 * SysDownloadControlHome, and mark the transaction for rollback on any failure.
 */
package com.jalratro.workbench.config.waiter;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysAnalysisModelHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class SysAnalysisModelWaiter implements SysAnalysisModelHome {
  //\u9001\u5ba2\u6237\u7aef\u5206\u6790\u6a21\u578bSQL
  private static final String ALM_HEADER_SQL = "SELECT A.ALM_ID,A.ALM_NAME,A.PRIV_ID,"
      + "B.DESCRIPTION AS PRIV_NAME,A.DS_ID,A.FLTR_COND,A.ALM_TYPE,A.REMARKS"
      + " FROM (SYS_ALM A LEFT OUTER JOIN SYS_PRIVILEGE B"
      + " ON (A.PRIV_ID=B.PRIV_ID))";

  /**
   * ALM_ID is filtered on in get but is not among the selected columns.
   */
  private static final String ENTITY_SQL = "SELECT A.ENT_ID,A.ENT_NAME,"
      + "A.LINE_NUM,A.ENT_TYPE,A.TBL_ID,A.SUB_ALM_ID,A.SUB_ATP_NUM,"
      + "A.SQL,A.REL_ENT_ID,A.REL_TYPE,A.REL_COND,A.FLTR_COND,A.VISIBLE"
      + " FROM SYS_ALM_ENT A";

  /**
   * Joined to SYS_PRIVILEGE the same way as the header, so each field row carries its own
   * PRIV_NAME.
   */
  private static final String FIELD_SQL = "SELECT A.ENT_ID,A.FLD_ID,A.LINE_NUM,"
      + "A.FLD_RS_ID,A.FLD_NAME,A.DATA_TYPE,A.DATA_LEN,A.DATA_DEC,A.WIDTH,"
      + "A.CHAR_CASE,A.CODE_TBL,A.EDT_FML,A.VISIBLE,A.PRIV_ID,"
      + "B.DESCRIPTION AS PRIV_NAME FROM (SYS_ALM_FLD A"
      + " LEFT OUTER JOIN SYS_PRIVILEGE B ON (A.PRIV_ID=B.PRIV_ID))";

  /**
   * No join here; parameter rows are read straight from SYS_ALM_PARM.
   */
  private static final String PARAM_SQL = "SELECT A.PARM_ID,A.LINE_NUM,"
      + "A.PARM_RS_ID,A.PARM_NAME,A.DATA_TYPE,A.DATA_LEN,A.DATA_DEC,"
      + "A.WIDTH,A.CHAR_CASE,A.VISIBLE,A.VAL_REQD,A.IGN_EMP,A.IS_ARRAY,"
      + "A.ITR_TYPE,A.PARM_DFLT_SRC,A.DFLT_FML,A.EDT_FML FROM SYS_ALM_PARM A";

  /**
   * Object rows also carry PRIV_NAME from the privilege join.
   */
  private static final String OBJECT_SQL = "SELECT A.OBJ_ID,A.OBJ_NAME,A.DSP_FML,"
      + "A.KEY_FLDS,A.PRIV_ID,B.DESCRIPTION AS PRIV_NAME"
      + " FROM SYS_ALM_OBJ A LEFT OUTER JOIN SYS_PRIVILEGE B"
      + " ON (A.PRIV_ID=B.PRIV_ID)";

  //\u9001\u5ba2\u6237\u7aef\u83b7\u5f97\u5206\u6790\u6a21\u578b\u8fde\u7ebf\u5904\u7406
  public boolean getStructure(final VariantHolder<Object> recordSets, final VariantHolder<String> error)
          throws RemoteException {
    // When the caller passes no array, five empty transient record sets are created so the caller
    // gets every structure; a supplied array is used as is, and a null slot skips that query.
    if (recordSets.value == null) {
      recordSets.value = new RecordSet[] {new TransientRecordSet(),
          new TransientRecordSet(), new TransientRecordSet(),
          new TransientRecordSet(), new TransientRecordSet()};
    }
    final RecordSet header = ((RecordSet[]) recordSets.value)[0];
    final RecordSet entity = ((RecordSet[]) recordSets.value)[1];
    final RecordSet field = ((RecordSet[]) recordSets.value)[2];
    final RecordSet param = ((RecordSet[]) recordSets.value)[3];
    // An array of only four sets is accepted, leaving the object slot null so its query is
    // skipped.
    final RecordSet object = ((RecordSet[]) recordSets.value).length > 4
        ? ((RecordSet[]) recordSets.value)[4] : null;
    try {
      // One statement is re-prepared for each query in turn, so all the queries run one after
      // another on the same connection.
      final NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      if (header != null) {
        // The always-false condition returns no rows, so each record set receives only the column
        // layout of its query.
        statement.prepare(ALM_HEADER_SQL + "WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), header);
      }
      if (entity != null) {
        statement.prepare(ENTITY_SQL + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), entity);
      }
      if (field != null) {
        statement.prepare(FIELD_SQL + "WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), field);
      }
      if (param != null) {
        statement.prepare(PARAM_SQL + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), param);
      }
      if (object != null) {
        statement.prepare(OBJECT_SQL + "WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), object);
      }
      statement.close();
    }
    catch (Exception e) {
      // Any failure, including SQL errors, becomes the error text and a false result.
      ExceptionFormat.format(e, error);
      return false;
    }
    return true;
  }

  //\u9001\u5ba2\u6237\u7aef\u83b7\u5f97\u6267\u884C\u5206\u6790\u6807\u51C6\u8FDE\u7EBF\u5904\u7406
  public boolean get(final Object almId,
                     final VariantHolder<Object> recordSets,
                     final VariantHolder<String> error) {
    // The key must be a String; it is bound as the ALM_ID parameter of every query below.
    final String almIdNew = (String) almId;
    // Unlike getStructure, a null holder is allowed: every record set is then null and only the
    // header query runs, as an existence check.
    if (recordSets != null && recordSets.value == null) {
      recordSets.value = new RecordSet[] {new TransientRecordSet(),
          new TransientRecordSet(), new TransientRecordSet(),
          new TransientRecordSet(), new TransientRecordSet()};
    }
    final RecordSet header = recordSets != null
        ? ((RecordSet[]) recordSets.value)[0] : null;
    final RecordSet entity = recordSets != null
        ? ((RecordSet[]) recordSets.value)[1] : null;
    final RecordSet field = recordSets != null
        ? ((RecordSet[]) recordSets.value)[2] : null;
    final RecordSet param = recordSets != null
        ? ((RecordSet[]) recordSets.value)[3] : null;
    // With a four-element array the object set stays null and its query is skipped.
    final RecordSet object = recordSets != null
        && ((RecordSet[]) recordSets.value).length >= 5
        ? ((RecordSet[]) recordSets.value)[4] : null;
    try {
      final NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      statement.prepare(ALM_HEADER_SQL + " WHERE A.ALM_ID=:ALM_ID");
      statement.setString("ALM_ID", almIdNew);
      final ResultSet result = statement.executeQuery();
      final boolean found;
      // With a header set, existence is judged by its loaded record count; without one, by whether
      // the result has a first row.
      if (header != null) {
        RecordSetHelper.loadFromResultSet(result, header);
        found = header.recordCount() > 0;
      } else {
        found = result.next();
      }
      if (entity != null) {
        // Child rows are ordered by LINE_NUM and then by their own id, so rows sharing a line
        // number still come back in a fixed order.
        statement.prepare(ENTITY_SQL +
                          " WHERE A.ALM_ID=:ALM_ID ORDER BY A.LINE_NUM,A.ENT_ID");
        statement.setString("ALM_ID", almIdNew);
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), entity);
      }
      if (field != null) {
        statement.prepare(FIELD_SQL +
                          " WHERE A.ALM_ID=:ALM_ID ORDER BY A.LINE_NUM,A.FLD_ID");
        statement.setString("ALM_ID", almIdNew);
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), field);
      }
      if (param != null) {
        statement.prepare(PARAM_SQL +
                          " WHERE A.ALM_ID=:ALM_ID ORDER BY A.LINE_NUM,A.PARM_ID");
        statement.setString("ALM_ID", almIdNew);
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), param);
      }
      if (object != null) {
        statement.prepare(OBJECT_SQL + " WHERE A.ALM_ID=:ALM_ID");
        statement.setString("ALM_ID", almIdNew);
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), object);
      }
      statement.close();
      // A missing model is reported only after the child queries have run; the exception is caught
      // below, so the caller gets false and MSG_UNKNOWN_OBJECT filled with the ALM_ID caption and
      // the key, e.g. "M01".
      if (!found) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
            DataModel.getDefault().getCaption("SYS_ALM.ALM_ID"),
            almIdNew));
      }
      // Reaching this point means found is true.
      return found;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, error);
      return false;
    }
  }

  public boolean list(final Object keyValue,
                      final VariantHolder<Object> recordSets,
                      final VariantHolder<String> error) throws
      RemoteException {
    // Only the header is filled here, and recordSets.value must hold a single RecordSet rather
    // than an array.
    final RecordSet header = (RecordSet) recordSets.value;
    // keyFields maps each record-set column name to the SQL expression it comes from, e.g.
    // PRIV_NAME to B.DESCRIPTION of the joined table; it goes to composeSql with keyValue and the
    // key column A.ALM_ID.
    final HashMap keyFields = new HashMap();
    keyFields.put("ALM_ID", "A.ALM_ID");
    keyFields.put("ALM_NAME", "A.ALM_NAME");
    keyFields.put("PRIV_ID", "A.PRIV_ID");
    keyFields.put("PRIV_NAME", "B.DESCRIPTION");
    keyFields.put("DS_ID", "A.DS_ID");
    keyFields.put("FLTR_COND", "A.FLTR_COND");
    keyFields.put("ALM_TYPE", "A.ALM_TYPE");
    keyFields.put("REMARKS", "A.REMARKS");
    try {
      final NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      ProvideHelper.composeSql(statement, ALM_HEADER_SQL, "", "", "",
                               "A.ALM_ID", keyValue, keyFields);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), header);
      statement.close();
    }
    catch (Exception e) {
      ExceptionFormat.format(e, error);
      return false;
    }
    return true;
  }

  //\u9001\u5ba2\u6237\u670D\u52A1\u5206\u6790\u6A21\u578B\u589E\u52A0\u5904\u7406
  public boolean add(final Object fun,
                     final Object recordSets,
                     final VariantHolder<Object> key,
                     final VariantHolder<Object> autoSet,
                     final VariantHolder<String> error) throws RemoteException {
    // All five delta sets are required here, unlike in the read methods, and each must be
    // non-null.
    final DeltaRecordSet header = ((DeltaRecordSet[]) recordSets)[0];
    final DeltaRecordSet entity = ((DeltaRecordSet[]) recordSets)[1];
    final DeltaRecordSet field = ((DeltaRecordSet[]) recordSets)[2];
    final DeltaRecordSet param = ((DeltaRecordSet[]) recordSets)[3];
    final DeltaRecordSet object = ((DeltaRecordSet[]) recordSets)[4];
    // state 1: the header record was added
    if (header.recordCount() != 1 || header.getState(0) != 1) {
      // This is thrown before the try block, so it reaches the caller instead of being written to
      // error.
      throw new IllegalArgumentException();
    }
    // The new model's key is taken from fun and echoed back through key.
    key.value = fun;
    try {
      // When validation fails, error.value becomes the exception message, so the catch formats it
      // and rolls back like any other failure.
      if (!( (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
          validate(null, "SYS_ANALYSIS_MODEL_ADD", Global.UNKNOWN_ID, error)) {
        throw new Exception(error.value);
      }
      final ResolveHelper helper = new ResolveHelper();
      helper.db = TxUnit.getConnection();
      helper.table = "SYS_ALM";
      helper.option = 1;
      final HashMap foreignKeys = new HashMap();
      // The map stays on the helper across every save below, so header and child rows are saved
      // with the same ALM_ID.
      foreignKeys.put("ALM_ID", key.value);
      helper.foreignKeyValues = foreignKeys;
      helper.save(header);
      // Empty child sets are skipped; childTables is cleared before each child save so the child
      // table is saved without children of its own.
      if (entity.recordCount() > 0) {
        helper.table = "SYS_ALM_ENT";
        helper.childTables = null;
        helper.save(entity);
      }
      if (field.recordCount() > 0) {
        helper.table = "SYS_ALM_FLD";
        helper.childTables = null;
        helper.save(field);
      }
      if (param.recordCount() > 0) {
        helper.table = "SYS_ALM_PARM";
        helper.childTables = null;
        helper.save(param);
      }
      if (object.recordCount() > 0) {
        helper.table = "SYS_ALM_OBJ";
        helper.childTables = null;
        helper.save(object);
      }
      ( (SysDownloadControlHome) WaiterFactory.getWaiter(SysDownloadControlHome.class)).
          register(null, Global.GLOBAL_ID, "SYS_ANALYSIS_MODEL",
                   (String) key.value, (String) key.value,
                   "O");
    }
    catch (Exception e) {
      ExceptionFormat.format(e, error);
      // Marks the current transaction unit for rollback, so a failure part way through does not
      // leave a partial model.
      TxUnit.setRollback();
      return false;
    }
    return true;
  }

  //\u9001\u5ba2\u6237\u7AEF\u66F4\u6539\u4E1A\u52A1\u5206\u6790\u6A21\u578B\u8FDE\u7EBF\u5904\u7406
  public boolean modify(final Object key,
                        final Object recordSets,
                        final VariantHolder<Object> autoSet,
                        final VariantHolder<Object> extras,
                        final VariantHolder<String> error) throws
      RemoteException {
    // Same five-slot layout as add; every slot must be non-null.
    final DeltaRecordSet header = ((DeltaRecordSet[]) recordSets)[0];
    final DeltaRecordSet entity = ((DeltaRecordSet[]) recordSets)[1];
    final DeltaRecordSet field = ((DeltaRecordSet[]) recordSets)[2];
    final DeltaRecordSet param = ((DeltaRecordSet[]) recordSets)[3];
    final DeltaRecordSet object = ((DeltaRecordSet[]) recordSets)[4];
    // state 2: the header record was modified
    if (header.recordCount() != 1 || header.getState(0) != 2) {
      // Thrown before the try, so a wrong header state reaches the caller directly.
      throw new IllegalArgumentException();
    }
    try {
      if (!( (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
          validate(null, "SYS_ANALYSIS_MODEL_MODIFY", Global.UNKNOWN_ID, error)) {
        throw new Exception(error.value);
      }
      final ResolveHelper helper = new ResolveHelper();
      helper.db = TxUnit.getConnection();
      helper.table = "SYS_ALM";
      // All four child tables are listed, as in remove.
      helper.childTables = new String[] {"SYS_ALM_ENT", "SYS_ALM_FLD",
          "SYS_ALM_PARM", "SYS_ALM_OBJ"};
      helper.option = 1;
      // autoSet.value carries the possibly new key and must be non-null. For example, with key
      // "M01" and autoSet "M02", changeKey("M01", "M02") runs before any save, and child rows are
      // saved with ALM_ID "M02".
      if (!autoSet.value.equals(key)) {
        helper.changeKey(key, autoSet.value);
      }
      final HashMap foreignKeys = new HashMap();
      // The foreign key is always the new value, so saved child rows follow a renamed model.
      foreignKeys.put("ALM_ID", autoSet.value);
      helper.foreignKeyValues = foreignKeys;
      //-----------update SYS_ALM-----------
      helper.save(header);
      // As in add, empty child deltas are skipped and childTables is cleared for each child save.
      if (entity.recordCount() > 0) {
        helper.table = "SYS_ALM_ENT";
        helper.childTables = null;
        helper.save(entity);
      }
      if (field.recordCount() > 0) {
        helper.table = "SYS_ALM_FLD";
        helper.childTables = null;
        helper.save(field);
      }
      if (param.recordCount() > 0) {
        helper.table = "SYS_ALM_PARM";
        helper.childTables = null;
        helper.save(param);
      }
      if (object.recordCount() > 0) {
        helper.table = "SYS_ALM_OBJ";
        helper.childTables = null;
        helper.save(object);
      }
      final SysDownloadControlHome down = (SysDownloadControlHome) WaiterFactory.
          getWaiter(SysDownloadControlHome.class);
      // A renamed model is registered twice: the old key with "D", then the new key with "O"; an
      // unchanged key gets only the "O" entry.
      if (!autoSet.value.equals(key)) {
        down.register(null, Global.GLOBAL_ID, "SYS_ANALYSIS_MODEL", (String) key,
                      (String) key, "D");
      }
      down.register(null, Global.GLOBAL_ID, "SYS_ANALYSIS_MODEL",
                    (String) autoSet.value, (String) autoSet.value,
                    "O");
    }
    catch (Exception e) {
      ExceptionFormat.format(e, error);
      TxUnit.setRollback();
      return false;
    }
    return true;
  }

  public boolean remove(final Object key, final VariantHolder<String> error) throws
      RemoteException {
    try {
      if (!( (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
          validate(null, "SYS_ANALYSIS_MODEL_DELETE", Global.UNKNOWN_ID, error)) {
        throw new Exception(error.value);
      }
      final ResolveHelper helper = new ResolveHelper();
      helper.db = TxUnit.getConnection();
      helper.table = "SYS_ALM";
      helper.childTables = new String[] {"SYS_ALM_ENT", "SYS_ALM_FLD",
          "SYS_ALM_PARM", "SYS_ALM_OBJ"};
      // removeByKey is given SYS_ALM with the four child tables listed, so the entity, field,
      // parameter and object tables are named alongside the header delete.
      helper.removeByKey(key);
      ( (SysDownloadControlHome) WaiterFactory.getWaiter(SysDownloadControlHome.class)).
          register(null, Global.GLOBAL_ID, "SYS_ANALYSIS_MODEL", (String) key,
                   (String) key, "D");
      //\u89E6\u53D1\u5BA1\u8BA1\u63A5\u53E3
      ( (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class))
          .audit(null, "SYS_ANALYSIS_MODEL_DELETE", new Object[] {key});
    }
    catch (Exception e) {
      // A failed permission check, delete, registration or audit all end here, so none of the
      // steps is kept once the rollback mark is set.
      ExceptionFormat.format(e, error);
      TxUnit.setRollback();
      return false;
    }
    return true;
  }
}
