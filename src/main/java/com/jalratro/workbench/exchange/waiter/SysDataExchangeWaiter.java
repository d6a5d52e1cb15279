/*
 * Serves the table transfer of a data-exchange session with a subsystem. start checks that the
 * environment map built by prepareStartEnvironment carries this database's version and creation
 * time. getDownloadList and getUploadList read pending entries from the SYS_DCT and SYS_UCT
 * control tables. download turns one entry into record sets keyed by table name, and upload writes
 * such a map back through the static delete, append, replace and upsert helpers. downloadComplete,
 * upload and remove consume control rows, and complete stamps the exchange time and log. Each
 * instance method turns exceptions into the error holder and returns false, and object types not
 * handled here go to the plug-in waiter.
 */
package com.jalratro.workbench.exchange.waiter;

import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.DataDictionary;
import com.jalratro.econnect.db.Database;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.exchange.homeintf.SysDataExchangeHome;
import com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.maintenance.homeintf.SysSubSystemHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Implements the exchange home interface but holds no instance state. Every call works only
 * through the transaction unit's connection, the waiter factory and the static helpers below.
 */
public class SysDataExchangeWaiter implements SysDataExchangeHome {
  /**
   * Message texts come from the bundle named after this package plus ".Res". Each key used below
   * must exist there, or getString throws MissingResourceException, which the callers' catch
   * blocks turn into the error result.
   */
  private static final ResourceBundle messageBundle = ResourceBundle
      .getBundle(SysDataExchangeWaiter.class.getPackage().getName()
          + ".Res");

  /**
   * Reads every row and column of the named table into a new transient record set. The statement
   * is closed after loading, and fetchTables prepares the same statement again for its next table.
   */
  public static RecordSet fetchTable(NamedStatement ns,
                                     String table) throws Exception {
    // The table name is concatenated into the SQL text, so it must be a bare identifier; every
    // caller here passes a literal table name.
    ns.prepare("SELECT * FROM " + table);
    TransientRecordSet ret = new TransientRecordSet();

    RecordSetHelper.loadFromResultSet(ns.executeQuery(), ret);

    ns.close();

    return ret;
  }

  /**
   * Fetches several whole tables through one statement into a map keyed by table name. A name
   * listed twice is fetched twice, and the later set replaces the earlier one. These keys are the
   * names upload later looks up with dt.get, so download and upload must agree on them.
   */
  public static HashMap<String, RecordSet> fetchTables(NamedStatement ns,
                                    String[] tables) throws Exception {
    HashMap<String, RecordSet> ret = new HashMap<String, RecordSet>();

    // Tables are fetched in array order; an empty array returns an empty map.
    for (int i = 0; i < tables.length; i++)
      ret.put(tables[i], fetchTable(ns, tables[i]));

    return ret;
  }

  /**
   * Removes every row of the named table, since there is no WHERE clause. replaceTable calls it
   * before the fresh rows are appended.
   */
  public static void deleteTable(NamedStatement ns,
                                 String table) throws Exception {
    ns.prepare("DELETE FROM " + table);
    ns.executeUpdate();
    ns.close();
  }

  /**
   * Empties each table in array order; an empty array does nothing.
   */
  public static void deleteTables(NamedStatement ns,
                                  String[] tables) throws Exception {
    for (int i = 0; i < tables.length; i++)
      deleteTable(ns, tables[i]);
  }

  /**
   * Inserts every record of source into table with one INSERT per record. Only source fields that
   * exist as columns of the table and are not blacklisted are bound. Fields the table lacks are
   * dropped silently rather than causing an error. If no field survives the filter, the method
   * returns without preparing or closing the statement.
   */
  public static void appendTable(NamedStatement ns,
                                 String table, RecordSet source,
                                 String[] blackList) throws Exception {
    Connection con = ns.getConnection();
    // A Database connection supplies its own dictionary; any other JDBC connection gets a new
    // DataDictionary built on it.
    DataDictionary dd =
        con instanceof Database ? ( (Database) con).getDictionary() :
        new DataDictionary(con);
    // fieldCount always equals fieldNames.size(): it is raised and lowered together with the list,
    // and the bind loop uses it as its bound.
    int fieldCount = 0;
    ArrayList fieldNames = new ArrayList();
    // fieldMapping runs parallel to fieldNames. Entry j holds the source field position for the
    // column named by fieldNames entry j, so removing one entry must remove the other at the same
    // position.
    ArrayList fieldMapping = new ArrayList();

    for (int i = 0; i < source.getFormat().fieldCount(); i++) {
      String s = source.getFormat().getFields().get(i)
          .getName();
      // Only source fields that the dictionary finds as columns of the target table are kept.
      if (dd.findColumn(table, s) != null) {
        fieldNames.add(s);
        fieldMapping.add(new Integer(i));
        fieldCount++;
      }
    }

    // Blacklisted names are removed from both parallel lists. A blacklisted name that was never
    // kept, or a null blacklist, changes nothing. indexOf finds only the first match, so a name
    // that appears twice in the source format loses only one copy per blacklist entry.
    if (blackList != null)
      for (String s: blackList) {
        int posi = fieldNames.indexOf(s);
        if (posi >= 0) {
          fieldNames.remove(posi);
          fieldMapping.remove(posi);
          fieldCount--;
        }
      }

    // With no columns left there is nothing to insert, so the method returns early.
    if (fieldNames.size() == 0)
      return;

    // Builds a named-parameter INSERT. For example, source fields ID, NAME and TMP, a table with
    // ID and NAME, and a blacklist holding NAME give INSERT INTO T(ID) VALUES (:ID). Each record
    // then binds its field at source position 0.
    StringBuffer sql = new StringBuffer();
    sql.append("INSERT INTO " + table + "(");
    for (int i = 0; i < fieldNames.size(); i++) {
      if (i > 0)
        sql.append(",");
      sql.append((String) fieldNames.get(i));
    }
    sql.append(") VALUES (");
    for (int i = 0; i < fieldNames.size(); i++) {
      if (i > 0)
        sql.append(",");
      sql.append(":" + (String) fieldNames.get(i));
    }
    sql.append(")");

    // One prepared INSERT serves all records; only the parameter values change between executions.
    ns.prepare(sql.toString());
    // An empty source prepares the INSERT but executes nothing before closing.
    for (int i = 0; i < source.recordCount(); i++) {
      Record r = source.getRecord(i);
      // Each kept column is bound from the record by source position through fieldMapping, not by
      // name. This setParameter overload is given no column type, unlike the calls in
      // overwriteTable.
      for (int j = 0; j < fieldCount; j++)
        ResolveHelper.setParameter(ns, (String) fieldNames.get(j),
                                 r.getField(((Integer) fieldMapping.get(j)).
                                            intValue()));

      ns.executeUpdate();
    }
    ns.close();
  }

  /**
   * Appends sources[i] into tables[i] for each index, applying the same blacklist to every table.
   * sources needs at least as many entries as tables.
   */
  public static void appendTables(NamedStatement ns, String[] tables,
                                  RecordSet[] sources, String[] blackList) throws
      Exception {
    for (int i = 0; i < tables.length; i++)
      appendTable(ns, tables[i], sources[i], blackList);
  }

  /**
   * Replaces the whole table content: it deletes every row, then inserts every record of source
   * with no blacklist. If the insert throws, the delete has already run and the exception
   * propagates; upload then marks the transaction unit for rollback.
   */
  public static void replaceTable(NamedStatement ns,
                                  String table,
                                  RecordSet source) throws Exception {
    deleteTable(ns, table);
    appendTable(ns, table, source, null);
  }

  /**
   * Replaces tables[i] with sources[i] for each index, in order.
   */
  public static void replaceTables(NamedStatement ns,
                                   String[] tables,
                                   RecordSet[] sources) throws Exception {
    for (int i = 0; i < tables.length; i++)
      replaceTable(ns, tables[i], sources[i]);
  }

  /**
   * Upserts each source record into table. It first tries an UPDATE keyed on the table's
   * primary-key columns and, when that changes no row, INSERTs the record. Non-key columns come
   * from the filtered source fields, but key values are read from the record by the key column
   * names. Each source record must therefore carry fields named like the key columns. Every bind
   * here passes the column data type from the dictionary.
   */
  public static void overwriteTable(NamedStatement ns,
                                    String table, RecordSet source,
                                    String[] blackList) throws Exception {
    Connection con = ns.getConnection();
    DataDictionary dd =
        con instanceof Database ? ( (Database) con).getDictionary() :
        new DataDictionary(con);
    // ns0 is the caller's statement and carries the UPDATE; ns1 is a second statement on the same
    // connection for the INSERT. Both stay prepared across the whole record loop and are closed at
    // the end.
    NamedStatement ns0 = ns, ns1 = new NamedStatement(con);
    // Key column names come from the table's primary key as the dictionary reports it. They drive
    // both the WHERE clause and the removal of keys from the SET list.
    String[] keyNames =
        dd.getKeyFieldNames(table, dd.getPrimaryKey(table));
    ArrayList fieldNames = new ArrayList();
    ArrayList fieldMapping = new ArrayList();

    // Keeps source fields that exist as table columns, together with their source positions,
    // exactly as appendTable does.
    for (int i = 0; i < source.getFormat().fieldCount(); i++) {
      String s = source.getFormat().getFields().get(i).
          getName();
      if (dd.findColumn(table, s) != null) {
        fieldNames.add(s);
        fieldMapping.add(new Integer(i));
      }
    }

    // Blacklisted names leave both lists. Key columns are not taken from these lists, so a
    // blacklisted key column is still used in the UPDATE's WHERE but is left out of the INSERT.
    if (blackList != null)
      for (String s: blackList) {
        int posi = fieldNames.indexOf(s);
        if (posi >= 0) {
          fieldNames.remove(posi);
          fieldMapping.remove(posi);
        }
      }

    // The copies keep every surviving column, keys included, for the INSERT. The originals are
    // then stripped of key columns to form the UPDATE's SET list.
    ArrayList fieldNames1 = (ArrayList) fieldNames.clone();
    ArrayList fieldMapping1 = (ArrayList) fieldMapping.clone();

    // Removes key columns from the SET list so the UPDATE never rewrites a key. fieldMapping
    // entries are removed at the same positions to keep the lists parallel.
    for (String s: keyNames) {
      int posi = fieldNames.indexOf(s);
      if (posi >= 0) {
        fieldNames.remove(posi);
        fieldMapping.remove(posi);
      }
    }

    StringBuffer sql = new StringBuffer();
    sql.append("UPDATE " + table + " SET ");
    // When every kept column is a key, the SET list would be empty, so the first key is assigned
    // to itself and the UPDATE only reports whether the row exists. For example, with key ID and
    // fields ID, NAME the result is UPDATE T SET NAME=:NAME WHERE ID=:ID. With field ID alone it
    // is UPDATE T SET ID=ID WHERE ID=:ID.
    if (fieldNames.size() > 0)
      for (int i = 0; i < fieldNames.size(); i++) {
        if (i > 0)
          sql.append(",");
        String s = (String) fieldNames.get(i);
        sql.append(s + "=:" + s);
      }
    else
      sql.append(keyNames[0] + "=" + keyNames[0]);

    // The WHERE clause ANDs every key column with its own named parameter, so a two-column key K1,
    // K2 yields WHERE K1=:K1 AND K2=:K2.
    sql.append(" WHERE ");
    for (int i = 0; i < keyNames.length; i++) {
      if (i > 0)
        sql.append(" AND ");
      sql.append(keyNames[i] + "=:" + keyNames[i]);
    }

    // The UPDATE is prepared before the buffer is reset, because the same buffer is reused for the
    // INSERT text.
    ns0.prepare(sql.toString());

    // The INSERT lists every column from the copies, keys included, in source field order.
    sql.setLength(0);
    sql.append("INSERT INTO " + table + "(");
    for (int i = 0; i < fieldNames1.size(); i++) {
      if (i > 0)
        sql.append(",");
      sql.append((String) fieldNames1.get(i));
    }
    sql.append(") VALUES (");
    for (int i = 0; i < fieldNames1.size(); i++) {
      if (i > 0)
        sql.append(",");
      sql.append(":" + (String) fieldNames1.get(i));
    }
    sql.append(")");

    ns1.prepare(sql.toString());

    // For each record, ns0 gets the SET values and the key values and then runs; ns1 is bound and
    // run only when the UPDATE touched no row.
    for (int i = 0; i < source.recordCount(); i++) {
      Record r = source.getRecord(i);
      // SET values are bound by source position through fieldMapping, with the column type looked
      // up in the dictionary for each bind.
      for (int j = 0; j < fieldNames.size(); j++)
        ResolveHelper.setParameter(ns0, (String) fieldNames.get(j),
                                 dd.getColumnDataType(table,
            (String) fieldNames.get(j)),
                                 r.getField(((Integer) fieldMapping.get(j)).
                                            intValue()));
      // Key values are fetched from the record by column name, not by position, so their place in
      // the source format does not matter.
      for (int j = 0; j < keyNames.length; j++)
        ResolveHelper.setParameter(ns0, keyNames[j],
                                 dd.getColumnDataType(table, keyNames[j]),
                                 r.getField(keyNames[j]));

      // An update count of 0 means no row with these keys exists, so the record is inserted with
      // every kept column, keys included. A count above 0 means the row was updated in place and
      // no insert follows.
      if (ns0.executeUpdate() == 0) {
        for (int j = 0; j < fieldNames1.size(); j++)
          ResolveHelper.setParameter(ns1, (String) fieldNames1.get(j),
                                   dd.getColumnDataType(table,
              (String) fieldNames1.get(j)),
                                   r.getField(((Integer) fieldMapping1.get(j)).
                                              intValue()));

        ns1.executeUpdate();
      }
    }
    // The caller's statement is closed here too, so the caller must prepare it again before
    // reusing it.
    ns0.close();
    ns1.close();
  }

  /**
   * Upserts sources[i] into tables[i]. blackList is either null for all tables or holds one entry
   * per table, and each entry may itself be null.
   */
  public static void overwriteTables(NamedStatement ns, String[] tables,
                                     RecordSet[] sources, String[][] blackList) throws
      Exception {
    for (int i = 0; i < tables.length; i++)
      overwriteTable(ns, tables[i], sources[i],
                     blackList == null ? null : blackList[i]);
  }

  /**
   * Deletes from table the rows whose key columns match each record of mainTable, with one DELETE
   * per record. Position j pairs the record field keyFieldNames[j] with the column keyNames[j], so
   * keyFieldNames needs at least as many entries as keyNames. An empty mainTable deletes nothing.
   * For example, field USER_ID with column SUBR_ID deletes rows whose SUBR_ID equals each record's
   * USER_ID.
   */
  public static void deleteSection(NamedStatement ns, RecordSet mainTable,
                                   String[] keyFieldNames, String table,
                                   String[] keyNames) throws Exception {
    StringBuffer sql = new StringBuffer();
    // Every caller in this class passes at least one key name; with none, the statement text would
    // end right after WHERE.
    sql.append("DELETE FROM " + table + " WHERE ");
    for (int i = 0; i < keyNames.length; i++) {
      if (i > 0)
        sql.append(" AND ");
      sql.append(keyNames[i] + "=:" + keyNames[i]);
    }

    ns.prepare(sql.toString());

    for (int i = 0; i < mainTable.recordCount(); i++) {
      Record r = mainTable.getRecord(i);
      // Every key parameter is set again for each record, so no value carries over from the
      // previous record.
      for (int j = 0; j < keyNames.length; j++)
        ResolveHelper.setParameter(ns, keyNames[j],
                                 r.getField(keyFieldNames[j]));

      ns.executeUpdate();
    }
    ns.close();
  }

  /**
   * Clears a section across several tables. For each table in order, it deletes the rows whose key
   * columns equal the same-named fields of each mainTable record. keyNames serve as both field
   * names and column names, so the master set must hold fields named like the columns.
   */
  public static void deleteSection(NamedStatement ns, RecordSet mainTable,
                                   String[] tables, String[] keyNames) throws
      Exception {
    // Each table gets its own prepare, run and close through the five-argument form.
    for (int i = 0; i < tables.length; i++)
      deleteSection(ns, mainTable, keyNames, tables[i], keyNames);
  }

  /**
   * Fills the environment map that travels with the exchange. A null map is replaced by a new one
   * stored back in the holder. The database version and creation time recorded here are the values
   * start compares later, and the plug-in may add its own entries afterwards. A failure puts the
   * formatted message into error and returns false without marking a rollback.
   */
  public boolean prepareStartEnvironment(VariantHolder<HashMap<String, Object>> environment,
                                         VariantHolder<String> error) {
    try {
      if (environment.value == null)
        environment.value = new HashMap<String, Object> ();
      HashMap<String, Object> env =
                                    environment.value;

      // Parameter values are read through the parameter waiter obtained from the factory.
      SysParameterHome sph = (SysParameterHome) WaiterFactory.getWaiter(
          SysParameterHome.class);
      // Stored under the same keys that start reads back, DATABASE_VERSION and
      // DATABASE_CREATED_TIME.
      env.put("DATABASE_VERSION", sph.getValue("DATABASE_VERSION"));
      env.put("DATABASE_CREATED_TIME",
              sph.getValue("DATABASE_CREATED_TIME"));

      ( (SysDataExchangePlugInHome) WaiterFactory.getWaiter(
          SysDataExchangePlugInHome.class)).prepareStartEnvironment(environment);
      return true;
    }
    catch (Exception e) {
      error.value = ExceptionFormat.format(e);
      return false;
    }
  }

  /**
   * Verifies that the environment describes this database, then hands the start to the plug-in.
   * Two checks must pass. The environment's DATABASE_VERSION must equal the local parameter. The
   * subsystem's DB_CRTD_TIME, formatted as yyyyMMddHHmmss, must equal the environment's
   * DATABASE_CREATED_TIME text. Any failure formats the exception into error, marks the
   * transaction unit for rollback and returns false.
   */
  public boolean start(String subSystemID, HashMap<String, Object> environment,
                       VariantHolder<String> error) {
    try {
      // A missing DATABASE_VERSION entry leaves this null. The equals call below then throws
      // NullPointerException, which the catch turns into a false result.
      String databaseVersion = (String) environment.get("DATABASE_VERSION");

      // A version mismatch throws MSG_INVALID_DATABASE_VERSION, with the environment's version
      // passed as the format argument.
      if (!databaseVersion.equals( ( (SysParameterHome) WaiterFactory.getWaiter(
          SysParameterHome.class)).getValue("DATABASE_VERSION")))
        throw new IllogicException(MessageFormat.format(messageBundle.
            getString("MSG_INVALID_DATABASE_VERSION"), databaseVersion));

      SysSubSystemHome ssh = (SysSubSystemHome) WaiterFactory.getWaiter(
          SysSubSystemHome.class);
      // The subsystem lookup works on a two-slot RecordSet array. Slot 0 starts as an empty
      // transient set and slot 1 starts null.
      VariantHolder rst = new VariantHolder();
      rst.value = new RecordSet[] {
                  new TransientRecordSet(), null};

      // A false return from the lookup already carries its message in error. It is rethrown so the
      // common catch applies the rollback mark.
      if (!ssh.get(subSystemID, rst, error))
        throw new IllogicException(error.value);

      // The creation time is taken from the first record of slot 0 only.
      Date dateOfCreation = ( (RecordSet[]) rst.value)[0].getRecord(0).
          getField("DB_CRTD_TIME").getTimestamp();

      // The pattern gives a 14-digit string of year, month, day, hour, minute and second, compared
      // as text. The stored DATABASE_CREATED_TIME value must use this same layout to match.
      if (!new SimpleDateFormat("yyyyMMddHHmmss").format(dateOfCreation).equals( (
          String) environment.get("DATABASE_CREATED_TIME")))
        throw new Exception(messageBundle.getString(
            "MSG_INVALID_DATABASE_COPY"));

      ( (SysDataExchangePlugInHome) WaiterFactory.getWaiter(
          SysDataExchangePlugInHome.class)).start(subSystemID, environment);

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, error);
      // The transaction unit is marked for rollback whichever check or call failed.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Ensures an environment map exists and lets the plug-in fill it for the completion step. Errors
   * return false without marking a rollback.
   */
  public boolean prepareCompleteEnvironment(VariantHolder<HashMap<String, Object>> environment,
                                            VariantHolder<String> error) {
    try {
      if (environment.value == null)
        environment.value = new HashMap<String, Object> ();

      ( (SysDataExchangePlugInHome) WaiterFactory.getWaiter(
          SysDataExchangePlugInHome.class)).prepareCompleteEnvironment(
          environment);
      return true;
    }
    catch (Exception e) {
      error.value = ExceptionFormat.format(e);
      return false;
    }
  }

  /**
   * Records that an exchange finished. It stamps the subsystem's EXCH_TIME, writes one SYS_DEX_LOG
   * row for each exchange type flagged in the environment, and then calls the plug-in's complete.
   * Any failure formats the error, marks rollback and returns false.
   */
  public boolean complete(String subSystemID, HashMap<String, Object> environment,
                          VariantHolder<String> error) {
    try {
      // The time is read once from the information waiter, and that single value is used for the
      // subsystem stamp and every log row.
      Date currentTime = ( (SysInformationHome) WaiterFactory.getWaiter(
          SysInformationHome.class)).now();
      // The statement uses the transaction unit's connection, so these writes share the unit's
      // commit or rollback.
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // Updates only the row for this subsystem ID; if none exists, nothing changes and no error
      // is raised.
      ns.prepare(
          "UPDATE SYS_SUBSYS SET EXCH_TIME = :EXCH_TIME WHERE SUBSYS_ID = :SUBSYS_ID");
      ns.setString("SUBSYS_ID", subSystemID);
      ns.setTimestamp("EXCH_TIME", new Timestamp(currentTime.getTime()));
      ns.executeUpdate();

      SysRefNumberHome srnh = (SysRefNumberHome) WaiterFactory.getWaiter(
          SysRefNumberHome.class);

      // The same statement is prepared again for the log insert, and its parameters are bound anew
      // after the prepare.
      ns.prepare(
          "INSERT INTO SYS_DEX_LOG (DEX_LOG_ID, SUBSYS_ID, SESSION_ID, DEX_TYPE, EXCH_TIME) VALUES (:DEX_LOG_ID, :SUBSYS_ID, :SESSION_ID, :DEX_TYPE, :EXCH_TIME)");
      // SUBSYS_ID, SESSION_ID and EXCH_TIME are bound once before the loop and reused by each
      // execution. Only DEX_LOG_ID and DEX_TYPE change per row.
      ns.setString("SUBSYS_ID", subSystemID);
      // The session ID is read from the current session context's GLOBAL_SESSION_ID topic. It must
      // be a BigDecimal, or the cast throws.
      ns.setBigDecimal("SESSION_ID",
                       (BigDecimal) WaiterFactory.getSession().getContext().
                       getTopic(
          "GLOBAL_SESSION_ID"));
      ns.setTimestamp("EXCH_TIME", new Timestamp(currentTime.getTime()));
      // Loops over the two type codes U and D; the environment keys are DEX_TYPE.U and DEX_TYPE.D.
      for (String t: new String[] {"U", "D"}) {
        // A missing flag or Boolean.FALSE writes no row, and a non-Boolean value makes the cast
        // throw. For example, DEX_TYPE.U true with DEX_TYPE.D absent writes a single row of type
        // U.
        Boolean flag = (Boolean) environment.get("DEX_TYPE." + t);
        if (flag != null && flag.booleanValue()) {
          // Each row draws a fresh DEX_LOG_ID from the reference-number waiter under
          // Global.GLOBAL_ID.
          ns.setBigDecimal("DEX_LOG_ID",
                           (BigDecimal) srnh.fetch("DEX_LOG_ID", Global.GLOBAL_ID, 1));
          ns.setString("DEX_TYPE", t);
          ns.executeUpdate();
        }
      }
      // Closed before the plug-in call, which therefore does not use this statement.
      ns.close();

      ( (SysDataExchangePlugInHome) WaiterFactory.getWaiter(
          SysDataExchangePlugInHome.class)).complete(subSystemID, environment);
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, error);
      // The log rows and the EXCH_TIME stamp are written in the transaction unit that is marked
      // here.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Builds the pending download list for a subsystem from SYS_DCT. The result is a list of
   * two-element arrays: the object type, and a record set of that type's UNIT_ID, FROM_KEY, TO_KEY
   * and UPD_TYPE rows. Types are ordered by their earliest GEN_TIME, so the oldest pending type
   * comes first. Errors return false without marking a rollback.
   */
  public boolean getDownloadList(String subSystemID, VariantHolder<Object> result,
                                 VariantHolder<String> error) {
    try {
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // The inner query finds each type's earliest GEN_TIME per subsystem; the outer query keeps
      // this subsystem's types in that order.
      ns.prepare(
          "SELECT OBJ_TYPE FROM (SELECT SUBSYS_ID, OBJ_TYPE, MIN(GEN_TIME) AS MIN_TIME FROM SYS_DCT GROUP BY SUBSYS_ID, OBJ_TYPE) A WHERE A.SUBSYS_ID = :SUBSYS_ID ORDER BY A.MIN_TIME");
      ns.setString("SUBSYS_ID", subSystemID);
      TransientRecordSet objTypes = new TransientRecordSet();

      RecordSetHelper.loadFromResultSet(ns.executeQuery(), objTypes);

      ArrayList objects = new ArrayList();
      // The per-type query is prepared once. SUBSYS_ID stays bound and only OBJ_TYPE is rebound on
      // each pass.
      ns.prepare(
          "SELECT UNIT_ID, FROM_KEY, TO_KEY, UPD_TYPE FROM SYS_DCT WHERE SUBSYS_ID = :SUBSYS_ID AND OBJ_TYPE = :OBJ_TYPE");
      ns.setString("SUBSYS_ID", subSystemID);
      for (int i = 0; i < objTypes.recordCount(); i++) {
        String objType = objTypes.getRecord(i).getField("OBJ_TYPE").getString();
        ns.setString("OBJ_TYPE", objType);
        TransientRecordSet tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        // Each list entry is an Object array with the type string at index 0 and its control rows
        // at index 1. For example, types SYS_CODE then SYS_USER give two arrays in that order.
        objects.add(new Object[] {
                    objType, tb});
      }
      // result holds a raw ArrayList; an empty control table gives an empty list, not null.
      result.value = objects;

      ns.close();
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, error);
      return false;
    }
  }

  /**
   * Collects the data for one download entry of objectType and returns it in result, usually as a
   * map from table name to record set. The entry supplies UNIT_ID, FROM_KEY and TO_KEY. FROM_KEY
   * and TO_KEY both equal to * means every matching row; otherwise rows whose key lies BETWEEN the
   * two strings are chosen. Unknown types go to the plug-in, which also receives the status and
   * message holders. Errors return false without marking a rollback.
   */
  public boolean download(String subSystemID, String objectType,
                          Object download, VariantHolder<Object> result,
                          VariantHolder<String> status, VariantHolder<Object> message,
                          VariantHolder<String> error) {
    try {
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // The entry must be a Record, or the cast throws and the catch reports it.
      Record downloadRecord = (Record) download;
      BigDecimal unitID = downloadRecord.getField("UNIT_ID").getNumber();
      String fromKey = downloadRecord.getField("FROM_KEY").getString(),
          toKey = downloadRecord.getField("TO_KEY").getString();
      // Everything is selected only when both keys are *; a single * takes part in BETWEEN as an
      // ordinary string.
      boolean downloadAll =
          fromKey.equals("*") && toKey.equals("*");
      String keyExp = "";

      // status is optional and cleared when given. result is cleared so that any branch that sets
      // nothing leaves null.
      if (status != null)
        status.value = null;
      result.value = null;

      // Branches that run their own queries put each record set into this map under its table name
      // and return it. Branches using fetchTables return that method's map instead.
      HashMap ob = new HashMap();

      // Whole-table types ignore UNIT_ID and the key range and return every row of each listed
      // table.
      if (objectType.equals("SYS_MENU"))
        result.value = fetchTables(ns, new String[] {
                                   "SYS_MENU", "SYS_MENU_DTL"});
      else if (objectType.equals("SYS_NAV"))
        result.value = fetchTables(ns, new String[] {
                                   "SYS_NAV", "SYS_NAV_DTL"});
      else if (objectType.equals("SYS_PARAMETER")) {
        // Sends every parameter except SYSTEM_ID, DATABASE_VERSION, OFFLINE and
        // DATABASE_CREATED_TIME. Since upload writes SYS_PARAMETER with overwriteTable, the
        // receiving side's rows for those four stay as they are.
        ns.prepare(
            "SELECT * FROM SYS_PARAMETER WHERE PARM_ID NOT IN (:PARM_ID_1, :PARM_ID_2, :PARM_ID_3, :PARM_ID_4)");
        TransientRecordSet tb = new TransientRecordSet();

        ns.setString("PARM_ID_1", "SYSTEM_ID");
        ns.setString("PARM_ID_2", "DATABASE_VERSION");
        ns.setString("PARM_ID_3", "OFFLINE");
        ns.setString("PARM_ID_4", "DATABASE_CREATED_TIME");
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_PARAMETER", tb);
        result.value = ob;
      }
      else if (objectType.equals("SYS_REF_NUMBER"))
        result.value = fetchTables(ns, new String[] {
                                   "SYS_REF_NUM", "SYS_REF_NUM_DTL"});
      else if (objectType.equals("SYS_CODE"))
        result.value = fetchTables(ns, new String[] {
                                   "SYS_CODE", "SYS_CODE_DTL"});
      else if (objectType.equals("SYS_PHRASE"))
        result.value = fetchTables(ns, new String[] {
                                   "SYS_PHRASE", "SYS_PHRASE_DTL"});
      else if (objectType.equals("SYS_FUNCTION"))
        result.value = fetchTables(ns, new String[] {
                                   "SYS_FUNCTION"});
      else if (objectType.equals("SYS_VERSION"))
        result.value = fetchTables(ns, new String[] {
                                   "SYS_VERSION", "SYS_VERSION_DTL"});
      else if (objectType.equals("SYS_CUTE_REPORT")) {
        // Report sections select SYS_CRP by CRP_ID range, and each detail query joins back to
        // SYS_CRP so it returns only the details of those same reports. The range clause is
        // appended and its keys bound only when not downloading all.
        ns.prepare("SELECT A.* FROM SYS_CRP A " +
                   (downloadAll ? "" : " WHERE A.CRP_ID BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        TransientRecordSet tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_CRP", tb);

        // B.* returns only the detail table's own columns, matching the layout appendTable inserts
        // on upload.
        ns.prepare("SELECT B.* FROM SYS_CRP A INNER JOIN SYS_CRP_FLD B ON (A.CRP_ID = B.CRP_ID)" +
                   (downloadAll ? "" : " WHERE A.CRP_ID BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_CRP_FLD", tb);

        ns.prepare("SELECT B.* FROM SYS_CRP A INNER JOIN SYS_CRP_PARM B ON (A.CRP_ID = B.CRP_ID)" +
                   (downloadAll ? "" : " WHERE A.CRP_ID BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_CRP_PARM", tb);

        ns.prepare("SELECT B.* FROM SYS_CRP A INNER JOIN SYS_CRP_SUM B ON (A.CRP_ID = B.CRP_ID)" +
                   (downloadAll ? "" : " WHERE A.CRP_ID BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_CRP_SUM", tb);
        result.value = ob;
      }
      else if (objectType.equals("SYS_ANALYSIS_MODEL")) {
        // Analysis models follow the same master-and-detail pattern keyed on ALM_ID, returning
        // SYS_ALM, SYS_ALM_ENT, SYS_ALM_FLD and SYS_ALM_PARM.
        ns.prepare("SELECT A.* FROM SYS_ALM A " +
                   (downloadAll ? "" : " WHERE A.ALM_ID BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        TransientRecordSet tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_ALM", tb);

        ns.prepare("SELECT B.* FROM SYS_ALM A INNER JOIN SYS_ALM_ENT B ON (A.ALM_ID = B.ALM_ID)" +
                   (downloadAll ? "" : " WHERE A.ALM_ID BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_ALM_ENT", tb);

        ns.prepare("SELECT B.* FROM SYS_ALM A INNER JOIN SYS_ALM_FLD B ON (A.ALM_ID = B.ALM_ID)" +
                   (downloadAll ? "" : " WHERE A.ALM_ID BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_ALM_FLD", tb);

        ns.prepare("SELECT B.* FROM SYS_ALM A INNER JOIN SYS_ALM_PARM B ON (A.ALM_ID = B.ALM_ID)" +
                   (downloadAll ? "" : " WHERE A.ALM_ID BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_ALM_PARM", tb);
        result.value = ob;
      }
      else if (objectType.equals("SYS_ANALYSIS_TEMPLET")) {
        // A colon in either key means the range applies to an expression over ALM_ID, USER_ID and
        // ATP_NUM with ':' literals between them, written in the statement's $-delimited token
        // form. Otherwise the range applies to ALM_ID alone. remove makes the same choice.
        if (fromKey.indexOf(':') >= 0 || toKey.indexOf(':') >= 0)
          keyExp =
              "(A.ALM_ID $+$ ':' $+$ $NUMBERTOSTR$(A.USER_ID) $+$ ':' $+$ A.ATP_NUM)";
        else
          keyExp = "A.ALM_ID";

        // An entry whose UNIT_ID equals Global.GLOBAL_ID selects templates whose USER_ID is that
        // same value. Any other unit selects templates of users whose OWNER_ID is the unit.
        if (unitID.compareTo(Global.GLOBAL_ID) == 0) {
          ns.prepare("SELECT A.* FROM SYS_ATP A WHERE A.USER_ID = :USER_ID" +
                     (downloadAll ? "" : (" AND " + keyExp + " BETWEEN :FROM_KEY AND :TO_KEY")));
          ns.setBigDecimal("USER_ID", Global.GLOBAL_ID);
          if (!downloadAll) {
            ns.setString("FROM_KEY", fromKey);
            ns.setString("TO_KEY", toKey);
          }
          TransientRecordSet tb = new TransientRecordSet();

          RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

          ob.put("SYS_ATP", tb);

          // Detail tables join on all three template key columns, ALM_ID, USER_ID and ATP_NUM, so
          // each detail row matches exactly one template.
          ns.prepare(
              "SELECT B.* FROM SYS_ATP A INNER JOIN SYS_ATP_FLD B ON (A.ALM_ID = B.ALM_ID AND A.USER_ID = B.USER_ID AND A.ATP_NUM = B.ATP_NUM) WHERE A.USER_ID = :USER_ID" +
              (downloadAll ? "" : (" AND " + keyExp + " BETWEEN :FROM_KEY AND :TO_KEY")));
          ns.setBigDecimal("USER_ID", Global.GLOBAL_ID);
          if (!downloadAll) {
            ns.setString("FROM_KEY", fromKey);
            ns.setString("TO_KEY", toKey);
          }
          tb = new TransientRecordSet();

          RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

          ob.put("SYS_ATP_FLD", tb);

          ns.prepare(
              "SELECT B.* FROM SYS_ATP A INNER JOIN SYS_ATP_SORT B ON (A.ALM_ID = B.ALM_ID AND A.USER_ID = B.USER_ID AND A.ATP_NUM = B.ATP_NUM) WHERE A.USER_ID = :USER_ID" +
              (downloadAll ? "" : (" AND " + keyExp + " BETWEEN :FROM_KEY AND :TO_KEY")));
          ns.setBigDecimal("USER_ID", Global.GLOBAL_ID);
          if (!downloadAll) {
            ns.setString("FROM_KEY", fromKey);
            ns.setString("TO_KEY", toKey);
          }
          tb = new TransientRecordSet();

          RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

          ob.put("SYS_ATP_SORT", tb);

          ns.prepare(
              "SELECT B.* FROM SYS_ATP A INNER JOIN SYS_ATP_SUM B ON (A.ALM_ID = B.ALM_ID AND A.USER_ID = B.USER_ID AND A.ATP_NUM = B.ATP_NUM) WHERE A.USER_ID = :USER_ID" +
              (downloadAll ? "" : (" AND " + keyExp + " BETWEEN :FROM_KEY AND :TO_KEY")));
          ns.setBigDecimal("USER_ID", Global.GLOBAL_ID);
          if (!downloadAll) {
            ns.setString("FROM_KEY", fromKey);
            ns.setString("TO_KEY", toKey);
          }
          tb = new TransientRecordSet();

          RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

          ob.put("SYS_ATP_SUM", tb);
        }
        else {
          // In the per-unit branch, SYS_USER links each template's USER_ID to the user's OWNER_ID,
          // which is compared with the entry's UNIT_ID.
          ns.prepare(
              "SELECT A.* FROM SYS_ATP A INNER JOIN SYS_USER B ON (A.USER_ID = B.USER_ID) WHERE B.OWNER_ID = :UNIT_ID" +
              (downloadAll ? "" : (" AND " + keyExp + " BETWEEN :FROM_KEY AND :TO_KEY")));
          ns.setBigDecimal("UNIT_ID", unitID);
          if (!downloadAll) {
            ns.setString("FROM_KEY", fromKey);
            ns.setString("TO_KEY", toKey);
          }
          TransientRecordSet tb = new TransientRecordSet();

          RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

          ob.put("SYS_ATP", tb);

          ns.prepare(
              "SELECT C.* FROM (SYS_ATP A INNER JOIN SYS_USER B ON (A.USER_ID = B.USER_ID)) INNER JOIN SYS_ATP_FLD C ON (A.ALM_ID = C.ALM_ID AND A.USER_ID = C.USER_ID AND A.ATP_NUM = C.ATP_NUM)WHERE B.OWNER_ID = :UNIT_ID" +
              (downloadAll ? "" : (" AND " + keyExp + " BETWEEN :FROM_KEY AND :TO_KEY")));
          ns.setBigDecimal("UNIT_ID", unitID);
          if (!downloadAll) {
            ns.setString("FROM_KEY", fromKey);
            ns.setString("TO_KEY", toKey);
          }
          tb = new TransientRecordSet();

          RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

          ob.put("SYS_ATP_FLD", tb);

          ns.prepare(
              "SELECT C.* FROM (SYS_ATP A INNER JOIN SYS_USER B ON (A.USER_ID = B.USER_ID)) INNER JOIN SYS_ATP_SORT C ON (A.ALM_ID = C.ALM_ID AND A.USER_ID = C.USER_ID AND A.ATP_NUM = C.ATP_NUM)WHERE B.OWNER_ID = :UNIT_ID" +
              (downloadAll ? "" : (" AND " + keyExp + " BETWEEN :FROM_KEY AND :TO_KEY")));
          ns.setBigDecimal("UNIT_ID", unitID);
          if (!downloadAll) {
            ns.setString("FROM_KEY", fromKey);
            ns.setString("TO_KEY", toKey);
          }
          tb = new TransientRecordSet();

          RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

          ob.put("SYS_ATP_SORT", tb);

          ns.prepare(
              "SELECT C.* FROM (SYS_ATP A INNER JOIN SYS_USER B ON (A.USER_ID = B.USER_ID)) INNER JOIN SYS_ATP_SUM C ON (A.ALM_ID = C.ALM_ID AND A.USER_ID = C.USER_ID AND A.ATP_NUM = C.ATP_NUM)WHERE B.OWNER_ID = :UNIT_ID" +
              (downloadAll ? "" : (" AND " + keyExp + " BETWEEN :FROM_KEY AND :TO_KEY")));
          ns.setBigDecimal("UNIT_ID", unitID);
          if (!downloadAll) {
            ns.setString("FROM_KEY", fromKey);
            ns.setString("TO_KEY", toKey);
          }
          tb = new TransientRecordSet();

          RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

          ob.put("SYS_ATP_SUM", tb);
        }
        // Both branches fill the same four table names, so upload reads SYS_ATP, SYS_ATP_FLD,
        // SYS_ATP_SORT and SYS_ATP_SUM either way.
        result.value = ob;
      }
      else if (objectType.equals("SYS_PRIVILEGE"))
        result.value = fetchTables(ns,
                                   new String[] {"SYS_PRIVILEGE", "SYS_PRIV_DEP",
                                   "SYS_ROLE", "SYS_ROLE_PRIV"});
      else if (objectType.equals("SYS_DOMAIN")) {
        // Domains are chosen by their unit's UNIT_CODE range. The second query returns the
        // matching SYS_UNIT rows, which upload upserts before appending the domains.
        ns.prepare(
            "SELECT A.* FROM (SYS_DOMAIN A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))" +
            (downloadAll ? "" :
             " WHERE B.UNIT_CODE BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        TransientRecordSet tb = new TransientRecordSet();
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_DOMAIN", tb);

        // Uses the same join and range as the domain query, so exactly the units of the sent
        // domains are returned.
        ns.prepare(
            "SELECT B.* FROM SYS_DOMAIN A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)" +
            (downloadAll ? "" :
             " WHERE B.UNIT_CODE BETWEEN :FROM_KEY AND :TO_KEY"));

        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_UNIT", tb);
        result.value = ob;
      }
      else if (objectType.equals("SYS_USER")) {
        // User sections are limited to users owned by the entry's UNIT_ID and, unless downloading
        // all, to PRSNL_NUM in the key range. The same base join drives all five queries, so the
        // tables describe the same set of users.
        ns.prepare(
            "SELECT A.* FROM (SYS_USER A INNER JOIN SYS_PRSNL_OWNER B ON (A.USER_ID = B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID)) WHERE A.OWNER_ID = :OWNER_ID" +
            (downloadAll ? "" : " AND B.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
        ns.setBigDecimal("OWNER_ID", unitID);
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        TransientRecordSet tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_USER", tb);

        ns.prepare(
            "SELECT C.* FROM (SYS_USER A INNER JOIN SYS_PRSNL_OWNER B ON (A.USER_ID = B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN SYS_USER_MACH C ON (A.USER_ID = C.USER_ID AND A.OWNER_ID = C.OWNER_ID) WHERE A.OWNER_ID = :OWNER_ID" +
            (downloadAll ? "" : " AND B.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
        ns.setBigDecimal("OWNER_ID", unitID);
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_USER_MACH", tb);

        ns.prepare(
            "SELECT C.* FROM (SYS_USER A INNER JOIN SYS_PRSNL_OWNER B ON (A.USER_ID = B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN SYS_PRSNL C ON (B.PRSNL_ID = C.PRSNL_ID) WHERE A.OWNER_ID = :OWNER_ID" +
            (downloadAll ? "" : " AND B.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
        ns.setBigDecimal("OWNER_ID", unitID);
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_PRSNL", tb);

        ns.prepare(
            "SELECT B.* FROM (SYS_USER A INNER JOIN SYS_PRSNL_OWNER B ON (A.USER_ID = B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID)) WHERE A.OWNER_ID = :OWNER_ID" +
            (downloadAll ? "" : " AND B.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
        ns.setBigDecimal("OWNER_ID", unitID);
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_PRSNL_OWNER", tb);

        // Classification rows are also restricted to personnel type US, in addition to the owner
        // and range filters.
        ns.prepare(
            "SELECT C.* FROM (SYS_USER A INNER JOIN SYS_PRSNL_OWNER B ON (A.USER_ID = B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN SYS_PRSNL_CLSF C ON (B.PRSNL_ID = C.PRSNL_ID AND B.OWNER_ID = C.OWNER_ID) WHERE C.PRSNL_TYPE = :PRSNL_TYPE AND A.OWNER_ID = :OWNER_ID" +
            (downloadAll ? "" : " AND B.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
        ns.setString("PRSNL_TYPE", "US");
        ns.setBigDecimal("OWNER_ID", unitID);
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_PRSNL_CLSF", tb);
        result.value = ob;
      }
      else if (objectType.equals("SYS_MACHINE")) {
        // Machines are chosen by MACH_ID range only; UNIT_ID is not used.
        ns.prepare("SELECT A.* FROM SYS_MACHINE A" +
                   (downloadAll ? "" :
                    " WHERE A.MACH_ID BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        TransientRecordSet tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_MACHINE", tb);
        result.value = ob;
      }
      else if (objectType.equals("SYS_UNIT_PRIVILEGE")) {
        // Only UNIT_ID is selected for SYS_UNIT here. upload uses these rows only as the key list
        // for deleteSection, not as unit data to write.
        ns.prepare(
            "SELECT A.UNIT_ID FROM (SYS_DOMAIN A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))" +
            (downloadAll ? "" :
             " WHERE B.UNIT_CODE BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        TransientRecordSet tb = new TransientRecordSet();
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_UNIT", tb);

        ns.prepare(
            "SELECT C.* FROM (SYS_DOMAIN A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) INNER JOIN SYS_UNIT_PRIV C ON (A.UNIT_ID = C.UNIT_ID)" +
            (downloadAll ? "" :
             " WHERE B.UNIT_CODE BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_UNIT_PRIV", tb);

        ns.prepare(
            "SELECT C.* FROM (SYS_DOMAIN A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) INNER JOIN SYS_UNIT_ROLE C ON (A.UNIT_ID = C.UNIT_ID)" +
            (downloadAll ? "" :
             " WHERE B.UNIT_CODE BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_UNIT_ROLE", tb);
        result.value = ob;
      }
      else if (objectType.equals("SYS_UNIT_PRIVILEGE_ALLOCATION")) {
        // The SYS_UNIT set again carries only UNIT_ID, which upload passes to the five-argument
        // deleteSection to clear SYS_UNIT_PA before appending.
        ns.prepare(
            "SELECT A.UNIT_ID FROM (SYS_DOMAIN A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))" +
            (downloadAll ? "" :
             " WHERE B.UNIT_CODE BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        TransientRecordSet tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_UNIT", tb);

        ns.prepare(
            "SELECT C.* FROM (SYS_DOMAIN A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) INNER JOIN SYS_UNIT_PA C ON (A.UNIT_ID = C.UNIT_ID) " +
            (downloadAll ? "" :
             " WHERE B.UNIT_CODE BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_UNIT_PA", tb);
        result.value = ob;
      }
      else if (objectType.equals("SYS_USER_PRIVILEGE")) {
        // SYS_USER carries just USER_ID and OWNER_ID, the pair upload uses to clear SYS_USER_PRIV
        // and SYS_USER_ROLE for these users.
        ns.prepare(
            "SELECT A.USER_ID, A.OWNER_ID FROM (SYS_USER A INNER JOIN SYS_PRSNL_OWNER B ON (A.USER_ID = B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID)) WHERE A.OWNER_ID = :OWNER_ID" +
            (downloadAll ? "" : " AND B.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
        ns.setBigDecimal("OWNER_ID", unitID);
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        TransientRecordSet tb = new TransientRecordSet();
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_USER", tb);

        ns.prepare(
            "SELECT C.* FROM (SYS_USER A INNER JOIN SYS_PRSNL_OWNER B ON (A.USER_ID = B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN SYS_USER_PRIV C ON (B.PRSNL_ID = C.USER_ID AND B.OWNER_ID = C.OWNER_ID) WHERE A.OWNER_ID = :OWNER_ID" +
            (downloadAll ? "" : " AND B.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
        ns.setBigDecimal("OWNER_ID", unitID);
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_USER_PRIV", tb);

        ns.prepare(
            "SELECT C.* FROM (SYS_USER A INNER JOIN SYS_PRSNL_OWNER B ON (A.USER_ID = B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN SYS_USER_ROLE C ON (B.PRSNL_ID = C.USER_ID AND B.OWNER_ID = C.OWNER_ID) WHERE A.OWNER_ID = :OWNER_ID" +
            (downloadAll ? "" : " AND B.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
        ns.setBigDecimal("OWNER_ID", unitID);
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_USER_ROLE", tb);
        result.value = ob;
      }
      else if (objectType.equals("SYS_USER_PRIVILEGE_ALLOCATION")) {
        ns.prepare(
            "SELECT A.USER_ID, A.OWNER_ID FROM (SYS_USER A INNER JOIN SYS_PRSNL_OWNER B ON (A.USER_ID = B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID)) WHERE A.OWNER_ID = :OWNER_ID" +
            (downloadAll ? "" : " AND B.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
        ns.setBigDecimal("OWNER_ID", unitID);
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        TransientRecordSet tb = new TransientRecordSet();
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_USER", tb);

        ns.prepare(
            "SELECT C.* FROM (SYS_USER A INNER JOIN SYS_PRSNL_OWNER B ON (A.USER_ID = B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN SYS_USER_PA C ON (B.PRSNL_ID = C.USER_ID AND B.OWNER_ID = C.OWNER_ID) WHERE A.OWNER_ID = :OWNER_ID" +
            (downloadAll ? "" : " AND B.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
        ns.setBigDecimal("OWNER_ID", unitID);
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_USER_PA", tb);
        result.value = ob;
      }
      else if (objectType.equals("SYS_UNIT_PROFILE")) {
        // Unit profiles send SYS_UNIT with UNIT_ID only, plus the SYS_UNIT_PF rows of units in the
        // UNIT_CODE range.
        ns.prepare("SELECT A.UNIT_ID FROM SYS_UNIT A" +
                   (downloadAll ? "" :
                    " WHERE A.UNIT_CODE BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        TransientRecordSet tb = new TransientRecordSet();
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_UNIT", tb);

        ns.prepare(
            "SELECT B.* FROM SYS_UNIT A INNER JOIN SYS_UNIT_PF B ON (A.UNIT_ID = B.UNIT_ID)" +
            (downloadAll ? "" :
             " WHERE A.UNIT_CODE BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_UNIT_PF", tb);
        result.value = ob;
      }
      else if (objectType.equals("SYS_PERSONNEL_PROFILE")) {
        // Personnel profiles are chosen by PRSNL_CODE range. SYS_PRSNL carries only PRSNL_ID, the
        // key list upload uses to delete SYS_PRSNL_PF.
        ns.prepare("SELECT A.PRSNL_ID FROM SYS_PRSNL A " +
                   (downloadAll ? "" :
                    " WHERE A.PRSNL_CODE BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        TransientRecordSet tb = new TransientRecordSet();
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_PRSNL", tb);

        ns.prepare(
            "SELECT B.* FROM SYS_PRSNL A INNER JOIN SYS_PRSNL_PF B ON (A.PRSNL_ID = B.PRSNL_ID) " +
            (downloadAll ? "" :
             " WHERE A.PRSNL_CODE BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_PRSNL_PF", tb);
        result.value = ob;
      }
      else if (objectType.equals("SYS_MACHINE_PROFILE")) {
        // Unlike the other key-list branches, this one returns full SYS_MACHINE rows; upload still
        // reads only MACH_ID from them.
        ns.prepare("SELECT A.* FROM SYS_MACHINE A" +
                   (downloadAll ? "" :
                    " WHERE A.MACH_ID BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        TransientRecordSet tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_MACHINE", tb);

        ns.prepare("SELECT B.* FROM SYS_MACHINE A INNER JOIN SYS_MACH_PF B ON (A.MACH_ID = B.MACH_ID) " +
                   (downloadAll ? "" :
                    " WHERE A.MACH_ID BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_MACH_PF", tb);
        result.value = ob;
      }
      else if (objectType.equals("SYS_UNIT_CODE")) {
        // Unit code details follow the unit-profile pattern, keyed by UNIT_ID and chosen by
        // UNIT_CODE range.
        ns.prepare("SELECT A.UNIT_ID FROM SYS_UNIT A" +
                   (downloadAll ? "" :
                    " WHERE A.UNIT_CODE BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }

        TransientRecordSet tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_UNIT", tb);

        ns.prepare(
            "SELECT B.* FROM SYS_UNIT A INNER JOIN SYS_UNIT_CODE_DTL B ON (A.UNIT_ID = B.UNIT_ID)" +
            (downloadAll ? "" :
             " WHERE A.UNIT_CODE BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_UNIT_CODE_DTL", tb);
        result.value = ob;
      }
      else if (objectType.equals("SYS_USER_QUICK_START")) {
        // SYS_USER carries only USER_ID for this type, and upload deletes SYS_USER_QS rows by
        // USER_ID alone, without OWNER_ID.
        ns.prepare(
            "SELECT A.USER_ID FROM (SYS_USER A INNER JOIN SYS_PRSNL_OWNER B ON (A.USER_ID = B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID)) WHERE A.OWNER_ID = :OWNER_ID" +
            (downloadAll ? "" : " AND B.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
        ns.setBigDecimal("OWNER_ID", unitID);
        ns.setString("FROM_KEY", fromKey);
        ns.setString("TO_KEY", toKey);
        TransientRecordSet tb = new TransientRecordSet();
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_USER", tb);

        ns.prepare(
            "SELECT C.* FROM (SYS_USER A INNER JOIN SYS_PRSNL_OWNER B ON (A.USER_ID = B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN SYS_USER_QS C ON (A.USER_ID = C.USER_ID) WHERE A.OWNER_ID = :OWNER_ID" +
            (downloadAll ? "" : " AND B.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
        ns.setBigDecimal("OWNER_ID", unitID);
        ns.setString("FROM_KEY", fromKey);
        ns.setString("TO_KEY", toKey);
        tb = new TransientRecordSet();
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_USER_QS", tb);
        result.value = ob;
      }
      else if (objectType.equals("SYS_USER_DEPUTY")) {
        // Deputies use the same owned-user selection, with details from SYS_USER_DPT joined on
        // USER_ID.
        ns.prepare(
            "SELECT A.USER_ID FROM (SYS_USER A INNER JOIN SYS_PRSNL_OWNER B ON (A.USER_ID = B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID)) WHERE A.OWNER_ID = :OWNER_ID" +
            (downloadAll ? "" : " AND B.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
        ns.setBigDecimal("OWNER_ID", unitID);
        ns.setString("FROM_KEY", fromKey);
        ns.setString("TO_KEY", toKey);
        TransientRecordSet tb = new TransientRecordSet();
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_USER", tb);

        ns.prepare(
            "SELECT C.* FROM (SYS_USER A INNER JOIN SYS_PRSNL_OWNER B ON (A.USER_ID = B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN SYS_USER_DPT C ON (A.USER_ID = C.USER_ID) WHERE A.OWNER_ID = :OWNER_ID" +
            (downloadAll ? "" : " AND B.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
        ns.setBigDecimal("OWNER_ID", unitID);
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        tb = new TransientRecordSet();
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_USER_DPT", tb);
        result.value = ob;
      }
      else if (objectType.equals("SYS_USER_DEPUTY_ASSIGNMENT")) {
        // Deputy assignments use the same owned-user selection, with details from SYS_USER_DA
        // joined on USER_ID.
        ns.prepare(
            "SELECT A.USER_ID FROM (SYS_USER A INNER JOIN SYS_PRSNL_OWNER B ON (A.USER_ID = B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID)) WHERE A.OWNER_ID = :OWNER_ID" +
            (downloadAll ? "" : " AND B.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
        ns.setBigDecimal("OWNER_ID", unitID);
        ns.setString("FROM_KEY", fromKey);
        ns.setString("TO_KEY", toKey);
        TransientRecordSet tb = new TransientRecordSet();
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_USER", tb);

        ns.prepare(
            "SELECT C.* FROM (SYS_USER A INNER JOIN SYS_PRSNL_OWNER B ON (A.USER_ID = B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN SYS_USER_DA C ON (A.USER_ID = C.USER_ID) WHERE A.OWNER_ID = :OWNER_ID" +
            (downloadAll ? "" : " AND B.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
        ns.setBigDecimal("OWNER_ID", unitID);
        ns.setString("FROM_KEY", fromKey);
        ns.setString("TO_KEY", toKey);
        tb = new TransientRecordSet();
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_USER_DA", tb);
        result.value = ob;
      }
      else if (objectType.equals("SYS_SESSION_HISTORY")) {
        result.value =
            fetchTables(ns, new String[] {"SYS_SESSION_H"});
      }
      else if (objectType.equals("SYS_CHECKPOINT"))
        result.value = fetchTables(ns, new String[] {"SYS_CKP"});
      else if (objectType.equals("SYS_AUDIT"))
        result.value = fetchTables(ns, new String[] {"SYS_AUDIT"});
      else if (objectType.equals("SYS_MESSAGE_TEMPLET"))
        result.value = fetchTables(ns, new String[] {"SYS_MTP"});
      else if (objectType.equals("SYS_MESSAGE_DEPLOY")) {
        // Message deployment returns the owned users, their SYS_MSG_FRND rows by USER_ID and their
        // SYS_MSG_SUBS rows by SUBR_ID. upload clears both tables by these same columns.
        ns.prepare(
            "SELECT A.USER_ID FROM (SYS_USER A INNER JOIN SYS_PRSNL_OWNER B ON (A.USER_ID = B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID)) WHERE A.OWNER_ID = :OWNER_ID" +
            (downloadAll ? "" : " AND B.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
        ns.setBigDecimal("OWNER_ID", unitID);
        ns.setString("FROM_KEY", fromKey);
        ns.setString("TO_KEY", toKey);
        TransientRecordSet tb = new TransientRecordSet();
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_USER", tb);

        ns.prepare(
            "SELECT C.* FROM (SYS_USER A INNER JOIN SYS_PRSNL_OWNER B ON (A.USER_ID = B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN SYS_MSG_FRND C ON (B.PRSNL_ID = C.USER_ID) WHERE A.OWNER_ID = :OWNER_ID" +
            (downloadAll ? "" : " AND B.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
        ns.setBigDecimal("OWNER_ID", unitID);
        ns.setString("FROM_KEY", fromKey);
        ns.setString("TO_KEY", toKey);
        tb = new TransientRecordSet();
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_MSG_FRND", tb);

        // Subscriptions join on SUBR_ID rather than USER_ID, matching the column upload deletes
        // by.
        ns.prepare(
            "SELECT C.* FROM (SYS_USER A INNER JOIN SYS_PRSNL_OWNER B ON (A.USER_ID = B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN SYS_MSG_SUBS C ON (B.PRSNL_ID = C.SUBR_ID) WHERE A.OWNER_ID = :OWNER_ID" +
            (downloadAll ? "" : " AND B.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
        ns.setBigDecimal("OWNER_ID", unitID);
        ns.setString("FROM_KEY", fromKey);
        ns.setString("TO_KEY", toKey);
        tb = new TransientRecordSet();
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_MSG_SUBS", tb);
        result.value = ob;
      }
      else if (objectType.equals("SYS_MESSAGE_HISTORYs"))
        result.value =
            fetchTables(ns,
                        new String[] {"SYS_MSG", "SYS_MSG_RCVR"});
      else if (objectType.equals("SYS_BULLETIN"))
        result.value =
            fetchTables(ns,
                        new String[] {"SYS_BLTN", "SYS_BLTN_RCVR"});
      else if (objectType.equals("SYS_UNIT")) {
        // SYS_UNIT rows are chosen by UNIT_CODE range, and upload upserts them with
        // overwriteTables.
        ns.prepare("SELECT A.* FROM SYS_UNIT A" +
                   (downloadAll ? "" :
                    " WHERE A.UNIT_CODE BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        TransientRecordSet tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_UNIT", tb);
        result.value = ob;
      }
      else if (objectType.equals("SYS_UNIT_GROUP")) {
        // Unit groups are limited to OWNER_ID equal to the entry's UNIT_ID and to UG_NUM in the
        // range; details join on UG_ID.
        ns.prepare(
            "SELECT A.* FROM SYS_UG A WHERE A.OWNER_ID = :OWNER_ID" +
            (downloadAll ? "" : " AND A.UG_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
        ns.setBigDecimal("OWNER_ID", unitID);
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        TransientRecordSet tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_UG", tb);

        ns.prepare(
            "SELECT B.* FROM SYS_UG A INNER JOIN SYS_UG_DTL B ON (A.UG_ID = B.UG_ID) WHERE A.OWNER_ID = :OWNER_ID" +
            (downloadAll ? "" : " AND A.UG_NUM BETWEEN :FROM_KEY AND :TO_KEY"));
        ns.setBigDecimal("OWNER_ID", unitID);
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_UG_DTL", tb);
        result.value = ob;
      }
      else if (objectType.equals("SYS_UNIT_HIERARCHY")) {
        // Hierarchies are selected by UNIT_HIER_ID range and sent with their SYS_UNIT_HIER_TYPE
        // and SYS_UNIT_HIER_DTL rows.
        ns.prepare("SELECT A.* FROM SYS_UNIT_HIER A" +
                   (downloadAll ? "" :
                    " WHERE A.UNIT_HIER_ID BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        TransientRecordSet tb = new TransientRecordSet();
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_UNIT_HIER", tb);

        ns.prepare(
            "SELECT B.* FROM SYS_UNIT_HIER A INNER JOIN SYS_UNIT_HIER_TYPE B ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID) " +
            (downloadAll ? "" :
             " WHERE A.UNIT_HIER_ID BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_UNIT_HIER_TYPE", tb);

        ns.prepare(
            "SELECT B.* FROM SYS_UNIT_HIER A INNER JOIN SYS_UNIT_HIER_DTL B ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID) " +
            (downloadAll ? "" :
             " WHERE A.UNIT_HIER_ID BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_UNIT_HIER_DTL", tb);
        result.value = ob;
      }
      else if (objectType.equals("SYS_PERSONNEL")) {
        ns.prepare("SELECT A.* FROM SYS_PRSNL A " +
                   (downloadAll ? "" :
                    " WHERE A.PRSNL_CODE BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        TransientRecordSet tb = new TransientRecordSet();
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_PRSNL", tb);
        result.value = ob;
      }
      else if (objectType.equals("SYS_SUBSYSTEM")) {
        // Subsystems are chosen by SUBSYS_ID range and sent with their SYS_OFFLINE_UNIT rows.
        ns.prepare("SELECT A.* FROM SYS_SUBSYS A " +
                   (downloadAll ? "" :
                    " WHERE A.SUBSYS_ID BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        TransientRecordSet tb = new TransientRecordSet();
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_SUBSYS", tb);

        ns.prepare(
            "SELECT B.* FROM SYS_SUBSYS A INNER JOIN SYS_OFFLINE_UNIT B ON (A.SUBSYS_ID = B.SUBSYS_ID) " +
            (downloadAll ? "" :
             " WHERE A.SUBSYS_ID BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_OFFLINE_UNIT", tb);
        result.value = ob;
      }
      else if (objectType.equals("SYS_UPLOAD_CONTROL"))
        result.value = fetchTables(ns, new String[] {"SYS_UCT"});
      else if (objectType.equals("SYS_DOWNLOAD_CONTROL"))
        result.value = fetchTables(ns, new String[] {"SYS_DCT"});
      else if (objectType.equals("SYS_EXCHANGE_LOG"))
        result.value = fetchTables(ns, new String[] {"SYS_DEX_LOG"});
      else if (objectType.equals("SCM_GRID"))
        result.value = fetchTables(ns, new String[] {"SCM_GRID"});
      else if (objectType.equals("SCM_UNIT_GRID")) {
        // Unit grids follow the unit-profile pattern: a UNIT_ID key list plus the SCM_UNIT_GRID
        // rows of those units.
        ns.prepare("SELECT A.UNIT_ID FROM SYS_UNIT A" +
                   (downloadAll ? "" :
                    " WHERE A.UNIT_CODE BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        TransientRecordSet tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_UNIT", tb);

        ns.prepare(
            "SELECT B.* FROM SYS_UNIT A INNER JOIN SCM_UNIT_GRID B ON (A.UNIT_ID = B.UNIT_ID)" +
            (downloadAll ? "" :
             " WHERE A.UNIT_CODE BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SCM_UNIT_GRID", tb);
        result.value = ob;
      }
      else if (objectType.equals("SCM_PERSONNEL_GRID")) {
        // Personnel grids send a PRSNL_ID key list chosen by PRSNL_CODE range plus the matching
        // SCM_PRSNL_GRID rows.
        ns.prepare("SELECT A.PRSNL_ID FROM SYS_PRSNL A " +
                   (downloadAll ? "" :
                    " WHERE A.PRSNL_CODE BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        TransientRecordSet tb = new TransientRecordSet();
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_PRSNL", tb);

        ns.prepare(
            "SELECT B.* FROM SYS_PRSNL A INNER JOIN SCM_PRSNL_GRID B ON (A.PRSNL_ID = B.PRSNL_ID) " +
            (downloadAll ? "" :
             " WHERE A.PRSNL_CODE BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SCM_PRSNL_GRID", tb);
        result.value = ob;
      }
      else if (objectType.equals("SCM_MACHINE_GRID")) {
        // Machine grids send full SYS_MACHINE rows in the MACH_ID range plus their SCM_MACH_GRID
        // rows.
        ns.prepare("SELECT A.* FROM SYS_MACHINE A" +
                   (downloadAll ? "" :
                    " WHERE A.MACH_ID BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        TransientRecordSet tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SYS_MACHINE", tb);

        ns.prepare("SELECT B.* FROM SYS_MACHINE A INNER JOIN SCM_MACH_GRID B ON (A.MACH_ID = B.MACH_ID) " +
                   (downloadAll ? "" :
                    " WHERE A.MACH_ID BETWEEN :FROM_KEY AND :TO_KEY"));
        if (!downloadAll) {
          ns.setString("FROM_KEY", fromKey);
          ns.setString("TO_KEY", toKey);
        }
        tb = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        ob.put("SCM_MACH_GRID", tb);
        result.value = ob;
      }
      else
        ( (SysDataExchangePlugInHome) WaiterFactory.getWaiter(
            SysDataExchangePlugInHome.class)).download(subSystemID,
            objectType, download, result, status, message);

      // Closing here covers the branches that prepared their own queries; fetchTables has already
      // closed the statement after each of its tables.
      ns.close();
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, error);
      return false;
    }
  }

  /**
   * Marks one download entry as delivered by deleting its SYS_DCT row, matched on all six columns.
   * A follow-up entry from dumpTime to * is stored only when exactly that one row was deleted, the
   * entry had TO_KEY *, UPD_TYPE was O and dumpTime is not null. The plug-in's downloadComplete
   * runs on every path that reaches the end. Failures mark rollback.
   */
  public boolean downloadComplete(String subSystemID, String objectType,
                                  Object download, String dumpTime,
                                  VariantHolder<String> error) {
    try {
      Record downloadRecord = (Record) download;
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // UNIT_ID, FROM_KEY, TO_KEY and UPD_TYPE come from the same entry record that download
      // received.
      BigDecimal unitID = downloadRecord.getField("UNIT_ID").getNumber();
      String fromKey = downloadRecord.getField("FROM_KEY").getString(),
          toKey = downloadRecord.getField("TO_KEY").getString(),
          updateType = downloadRecord.getField("UPD_TYPE").getString();

      ns.prepare(
          "DELETE FROM SYS_DCT WHERE SUBSYS_ID = :SUBSYS_ID AND UNIT_ID = :UNIT_ID AND OBJ_TYPE = :OBJ_TYPE AND FROM_KEY = :FROM_KEY AND TO_KEY = :TO_KEY AND UPD_TYPE = :UPD_TYPE");
      ns.setString("SUBSYS_ID", subSystemID);
      ns.setBigDecimal("UNIT_ID", unitID);
      ns.setString("OBJ_TYPE", objectType);
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.setString("UPD_TYPE", updateType);

      // Zero deleted rows, a closed range, any other UPD_TYPE or a null dumpTime skip the
      // follow-up entry. For example, an entry with FROM_KEY *, TO_KEY * and UPD_TYPE O, with
      // dumpTime D, deletes that row. It then leaves one row with FROM_KEY D, TO_KEY * and
      // UPD_TYPE O, stamped with the current time.
      if (ns.executeUpdate() == 1 && toKey.equals("*") &&
          updateType.equals("O") && dumpTime != null) {
        Date currentTime = ( (SysInformationHome) WaiterFactory.getWaiter(
            SysInformationHome.class)).now();

        // First tries to refresh an existing entry with the same subsystem, unit and type,
        // FROM_KEY equal to dumpTime and TO_KEY *, setting its UPD_TYPE and GEN_TIME.
        ns.prepare(
            "UPDATE SYS_DCT SET UPD_TYPE = :UPD_TYPE, GEN_TIME = :GEN_TIME WHERE SUBSYS_ID = :SUBSYS_ID AND UNIT_ID = :UNIT_ID AND  OBJ_TYPE = :OBJ_TYPE AND FROM_KEY = :FROM_KEY AND TO_KEY = :TO_KEY");
        ns.setString("UPD_TYPE", updateType);
        ns.setTimestamp("GEN_TIME", new Timestamp(currentTime.getTime()));
        ns.setString("SUBSYS_ID", subSystemID);
        ns.setBigDecimal("UNIT_ID", unitID);
        ns.setString("OBJ_TYPE", objectType);
        ns.setString("FROM_KEY", dumpTime);
        ns.setString("TO_KEY", "*");
        // A new entry is inserted only when no such row exists, so repeated completion with the
        // same dumpTime keeps a single row.
        if (ns.executeUpdate() == 0) {
          ns.prepare(
              "INSERT INTO SYS_DCT (SUBSYS_ID, UNIT_ID, OBJ_TYPE, FROM_KEY, TO_KEY, UPD_TYPE, GEN_TIME) VALUES (:SUBSYS_ID, :UNIT_ID, :OBJ_TYPE, :FROM_KEY, :TO_KEY, :UPD_TYPE, :GEN_TIME)");
          ns.setString("SUBSYS_ID", subSystemID);
          ns.setBigDecimal("UNIT_ID", unitID);
          ns.setString("OBJ_TYPE", objectType);
          ns.setString("FROM_KEY", dumpTime);
          ns.setString("TO_KEY", "*");
          ns.setString("UPD_TYPE", updateType);
          ns.setTimestamp("GEN_TIME", new Timestamp(currentTime.getTime()));
          ns.executeUpdate();
        }
      }
      // The statement is closed before the plug-in call, which also runs when no control row was
      // deleted.
      ns.close();

      ( (SysDataExchangePlugInHome) WaiterFactory.getWaiter(SysDataExchangePlugInHome.
          class)).
          downloadComplete(subSystemID, objectType, download, dumpTime);
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, error);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Builds the pending upload list from SYS_UCT in the same shape and order as getDownloadList:
   * object types by earliest GEN_TIME, each with its control rows.
   */
  public boolean getUploadList(String subSystemID, VariantHolder<Object> result,
                               VariantHolder<String> error) {
    try {
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // The same grouping query as the download list, run against the upload control table.
      ns.prepare(
          "SELECT OBJ_TYPE FROM (SELECT SUBSYS_ID, OBJ_TYPE, MIN(GEN_TIME) AS MIN_TIME FROM SYS_UCT GROUP BY SUBSYS_ID, OBJ_TYPE) A WHERE A.SUBSYS_ID = :SUBSYS_ID ORDER BY A.MIN_TIME");
      ns.setString("SUBSYS_ID", subSystemID);
      TransientRecordSet uploadTypes = new TransientRecordSet();
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), uploadTypes);

      ArrayList objects = new ArrayList();
      ns.prepare(
          "SELECT UNIT_ID, FROM_KEY, TO_KEY, UPD_TYPE FROM SYS_UCT WHERE SUBSYS_ID = :SUBSYS_ID AND OBJ_TYPE = :OBJ_TYPE");
      ns.setString("SUBSYS_ID", subSystemID);
      for (int i = 0; i < uploadTypes.recordCount(); i++) {
        String uploadType = uploadTypes.getRecord(i).getField("OBJ_TYPE").
            getString();
        ns.setString("OBJ_TYPE", uploadType);
        TransientRecordSet tb = new TransientRecordSet();
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), tb);

        objects.add(new Object[] {
                    uploadType, tb});
      }
      // An empty control table yields an empty list; errors return false without marking a
      // rollback.
      result.value = objects;

      ns.close();
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, error);
      return false;
    }
  }

  /**
   * Applies one uploaded section to the local tables. The matching SYS_UCT control row is removed
   * first; if none existed, the upload is refused unless OFFLINE is empty or reads true. An
   * open-ended O entry with a dumpTime leaves a follow-up control entry, as downloadComplete does
   * for SYS_DCT. The dump map, keyed by table name, is then written per object type while
   * UPLOADING is registered in the waiter environment. Failures mark rollback.
   */
  public boolean upload(String subSystemID, String objectType,
                        Object upload, Object dump, String dumpTime,
                        VariantHolder<String> error) {
    try {
      Record updateRecord = (Record) upload;
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      BigDecimal unitID = updateRecord.getField("UNIT_ID").getNumber();
      String fromKey = updateRecord.getField("FROM_KEY").getString(),
          toKey = updateRecord.getField("TO_KEY").getString(),
          updateType = updateRecord.getField("UPD_TYPE").getString();
      // dump must be a HashMap keyed by table name, in the shape the matching download branch
      // produces.
      HashMap dt = (HashMap) dump;

      // The control row is matched on all six columns taken from the entry record.
      ns.prepare(
          "DELETE FROM SYS_UCT WHERE SUBSYS_ID = :SUBSYS_ID AND UNIT_ID = :UNIT_ID AND OBJ_TYPE = :OBJ_TYPE AND FROM_KEY = :FROM_KEY AND TO_KEY = :TO_KEY AND UPD_TYPE = :UPD_TYPE");
      ns.setString("SUBSYS_ID", subSystemID);
      ns.setBigDecimal("UNIT_ID", unitID);
      ns.setString("OBJ_TYPE", objectType);
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.setString("UPD_TYPE", updateType);

      // When no control row matched, the OFFLINE parameter decides. An empty value or one BoolStr
      // reads as true lets the upload go on; any value read as false throws
      // MSG_UNEXPECTED_DATA_CAN_NOT_BE_UPLOADED.
      if (ns.executeUpdate() == 0) {
        String offline = ( (SysParameterHome) WaiterFactory.getWaiter(
            SysParameterHome.class)).getValue("OFFLINE");

        if (offline.length() > 0 && !BoolStr.getBoolean(offline))
          throw new Exception(messageBundle.getString(
              "MSG_UNEXPECTED_DATA_CAN_NOT_BE_UPLOADED"));
      }
      else if (toKey.equals("*") && updateType.equals("O") && dumpTime != null) {
        // Reached only when the control row was deleted and it was an open-ended O entry with a
        // dumpTime. It performs the same update-then-insert as downloadComplete, but against
        // SYS_UCT.
        Date currentTime = ( (SysInformationHome) WaiterFactory.getWaiter(
            SysInformationHome.class)).now();

        ns.prepare(
            "UPDATE SYS_UCT SET UPD_TYPE = :UPD_TYPE, GEN_TIME = :GEN_TIME WHERE SUBSYS_ID = :SUBSYS_ID AND UNIT_ID = :UNIT_ID AND  OBJ_TYPE = :OBJ_TYPE AND FROM_KEY = :FROM_KEY AND TO_KEY = :TO_KEY");
        ns.setString("UPD_TYPE", updateType);
        ns.setTimestamp("GEN_TIME", new Timestamp(currentTime.getTime()));
        ns.setString("SUBSYS_ID", subSystemID);
        ns.setBigDecimal("UNIT_ID", unitID);
        ns.setString("OBJ_TYPE", objectType);
        ns.setString("FROM_KEY", dumpTime);
        ns.setString("TO_KEY", "*");
        if (ns.executeUpdate() == 0) {
          ns.prepare(
              "INSERT INTO SYS_UCT (SUBSYS_ID, UNIT_ID, OBJ_TYPE, FROM_KEY, TO_KEY, UPD_TYPE, GEN_TIME) VALUES (:SUBSYS_ID, :UNIT_ID, :OBJ_TYPE, :FROM_KEY, :TO_KEY, :UPD_TYPE, :GEN_TIME)");
          ns.setString("SUBSYS_ID", subSystemID);
          ns.setBigDecimal("UNIT_ID", unitID);
          ns.setString("OBJ_TYPE", objectType);
          ns.setString("FROM_KEY", dumpTime);
          ns.setString("TO_KEY", "*");
          ns.setString("UPD_TYPE", updateType);
          ns.setTimestamp("GEN_TIME", new Timestamp(currentTime.getTime()));
          ns.executeUpdate();
        }
      }
      // UPLOADING is set to T before any table is written and removed in the finally block, so the
      // entry does not outlive this call even when a write throws.
      WaiterFactory.registerEnv("UPLOADING", "T");

      try {
        // Whole-table types use replaceTables: every local row is deleted and the uploaded rows
        // are appended.
        if (objectType.equals("SYS_MENU"))
          replaceTables(ns,
                        new String[] {"SYS_MENU", "SYS_MENU_DTL"},
                        new RecordSet[] {
                        (RecordSet) dt.get("SYS_MENU"),
                        (RecordSet) dt.get("SYS_MENU_DTL")});
        else if (objectType.equals("SYS_NAV"))
          replaceTables(ns,
                        new String[] {"SYS_NAV", "SYS_NAV_DTL"},
                        new RecordSet[] {
                        (RecordSet) dt.get("SYS_NAV"),
                        (RecordSet) dt.get("SYS_NAV_DTL")});
        else if (objectType.equals("SYS_PARAMETER"))
          overwriteTable(ns, "SYS_PARAMETER",
                         (RecordSet) dt.get("SYS_PARAMETER"), null);
        else if (objectType.equals("SYS_REF_NUMBER"))
          replaceTables(ns,
                        new String[] {"SYS_REF_NUM", "SYS_REF_NUM_DTL"},
                        new RecordSet[] {
                        (RecordSet) dt.get("SYS_REF_NUM"),
                        (RecordSet) dt.get("SYS_REF_NUM_DTL")});
        else if (objectType.equals("SYS_CODE"))
          replaceTables(ns,
                        new String[] {"SYS_CODE", "SYS_CODE_DTL"},
                        new RecordSet[] {
                        (RecordSet) dt.get("SYS_CODE"),
                        (RecordSet) dt.get("SYS_CODE_DTL")});
        else if (objectType.equals("SYS_PHRASE"))
          replaceTables(ns,
                        new String[] {"SYS_PHRASE", "SYS_PHRASE_DTL"},
                        new RecordSet[] {
                        (RecordSet) dt.get("SYS_PHRASE"),
                        (RecordSet) dt.get("SYS_PHRASE_DTL")});
        else if (objectType.equals("SYS_FUNCTION"))
          replaceTable(ns, "SYS_FUNCTION",
                       (RecordSet) dt.get("SYS_FUNCTION"));
        else if (objectType.equals("SYS_VERSION"))
          replaceTables(ns,
                        new String[] {"SYS_VERSION", "SYS_VERSION_DTL"},
                        new RecordSet[] {
                        (RecordSet) dt.get("SYS_VERSION"),
                        (RecordSet) dt.get("SYS_VERSION_DTL")});
        else if (objectType.equals("SYS_CUTE_REPORT")) {
          // Keyed sections are first cleared in the master and all three detail tables for every
          // CRP_ID in the uploaded SYS_CRP set, and then the uploaded rows are appended. Reports
          // absent from the upload keep their local rows.
          deleteSection(ns, (RecordSet) dt.get("SYS_CRP"),
                        new String[] {"SYS_CRP", "SYS_CRP_FLD",
                        "SYS_CRP_PARM", "SYS_CRP_SUM"},
                        new String[] {"CRP_ID"});

          appendTables(ns,
                       new String[] {"SYS_CRP", "SYS_CRP_FLD",
                       "SYS_CRP_PARM", "SYS_CRP_SUM"},
                       new RecordSet[] {
                       (RecordSet) dt.get("SYS_CRP"),
                       (RecordSet) dt.get("SYS_CRP_FLD"),
                       (RecordSet) dt.get("SYS_CRP_PARM"),
                       (RecordSet) dt.get("SYS_CRP_SUM")}, null);
        }
        else if (objectType.equals("SYS_ANALYSIS_MODEL")) {
          deleteSection(ns, (RecordSet) dt.get("SYS_ALM"),
                        new String[] {"SYS_ALM", "SYS_ALM_ENT", "SYS_ALM_FLD",
                        "SYS_ALM_PARM"},
                        new String[] {"ALM_ID"});

          appendTables(ns,
                       new String[] {"SYS_ALM", "SYS_ALM_ENT", "SYS_ALM_FLD",
                       "SYS_ALM_PARM"},
                       new RecordSet[] {
                       (RecordSet) dt.get("SYS_ALM"),
                       (RecordSet) dt.get("SYS_ALM_ENT"),
                       (RecordSet) dt.get("SYS_ALM_FLD"),
                       (RecordSet) dt.get("SYS_ALM_PARM")}, null);
        }
        else if (objectType.equals("SYS_ANALYSIS_TEMPLET")) {
          // Templates are cleared by the full three-column key, ALM_ID, USER_ID and ATP_NUM, in
          // each of the four tables before appending.
          deleteSection(ns, (RecordSet) dt.get("SYS_ATP"),
                        new String[] {"SYS_ATP", "SYS_ATP_FLD", "SYS_ATP_SORT",
                        "SYS_ATP_SUM"},
                        new String[] {"ALM_ID", "USER_ID", "ATP_NUM"});

          appendTables(ns,
                       new String[] {"SYS_ATP", "SYS_ATP_FLD", "SYS_ATP_SORT",
                       "SYS_ATP_SUM"},
                       new RecordSet[] {
                       (RecordSet) dt.get("SYS_ATP"),
                       (RecordSet) dt.get("SYS_ATP_FLD"),
                       (RecordSet) dt.get("SYS_ATP_SORT"),
                       (RecordSet) dt.get("SYS_ATP_SUM")}, null);
        }
        else if (objectType.equals("SYS_PRIVILEGE"))
          replaceTables(ns,
                        new String[] {"SYS_PRIVILEGE", "SYS_PRIV_DEP",
                        "SYS_ROLE", "SYS_ROLE_PRIV"},
                        new RecordSet[] {
                        (RecordSet) dt.get("SYS_PRIVILEGE"),
                        (RecordSet) dt.get("SYS_PRIV_DEP"),
                        (RecordSet) dt.get("SYS_ROLE"),
                        (RecordSet) dt.get("SYS_ROLE_PRIV")});
        else if (objectType.equals("SYS_DOMAIN")) {
          // Domains are removed by the uploaded UNIT_IDs, units are upserted so that existing unit
          // rows are updated rather than deleted, and then the domains are appended.
          deleteSection(ns, (RecordSet) dt.get("SYS_DOMAIN"),
                        new String[] {"SYS_DOMAIN"},
                        new String[] {"UNIT_ID"});

          overwriteTable(ns, "SYS_UNIT", (RecordSet) dt.get("SYS_UNIT"), null);
          appendTable(ns, "SYS_DOMAIN", (RecordSet) dt.get("SYS_DOMAIN"), null);
        }
        else if (objectType.equals("SYS_USER")) {
          // Users and their machine links are removed by USER_ID and OWNER_ID, and the personnel
          // tables are upserted. Users and links are then appended, so the uploaded rows replace
          // the local ones for those users.
          deleteSection(ns, (RecordSet) dt.get("SYS_USER"),
                        new String[] {"SYS_USER", "SYS_USER_MACH"},
                        new String[] {"USER_ID", "OWNER_ID"});

          overwriteTables(ns,
                          new String[] {"SYS_PRSNL", "SYS_PRSNL_OWNER",
                          "SYS_PRSNL_CLSF"},
                          new RecordSet[] {
                          (RecordSet) dt.get("SYS_PRSNL"),
                          (RecordSet) dt.get("SYS_PRSNL_OWNER"),
                          (RecordSet) dt.get("SYS_PRSNL_CLSF")}, null);

          appendTable(ns, "SYS_USER", (RecordSet) dt.get("SYS_USER"), null);
          appendTable(ns, "SYS_USER_MACH", (RecordSet) dt.get("SYS_USER_MACH"),
                      null);
        }
        else if (objectType.equals("SYS_MACHINE"))
          overwriteTable(ns, "SYS_MACHINE",
                         (RecordSet) dt.get("SYS_MACHINE"), null);
        else if (objectType.equals("SYS_UNIT_PRIVILEGE")) {
          deleteSection(ns, (RecordSet) dt.get("SYS_UNIT"),
                        new String[] {"SYS_UNIT_PRIV", "SYS_UNIT_ROLE"},
                        new String[] {"UNIT_ID"});

          appendTables(ns,
                       new String[] {"SYS_UNIT_PRIV", "SYS_UNIT_ROLE"},
                       new RecordSet[] {
                       (RecordSet) dt.get("SYS_UNIT_PRIV"),
                       (RecordSet) dt.get("SYS_UNIT_ROLE")}, null);
        }
        else if (objectType.equals("SYS_UNIT_PRIVILEGE_ALLOCATION")) {
          // The five-argument deleteSection pairs the SYS_UNIT field UNIT_ID with the SYS_UNIT_PA
          // column UNIT_ID.
          deleteSection(ns, (RecordSet) dt.get("SYS_UNIT"),
                        new String[] {"UNIT_ID"},
                        "SYS_UNIT_PA", new String[] {"UNIT_ID"});
          appendTable(ns, "SYS_UNIT_PA", (RecordSet) dt.get("SYS_UNIT_PA"),
                      null);
        }
        else if (objectType.equals("SYS_USER_PRIVILEGE")) {
          deleteSection(ns, (RecordSet) dt.get("SYS_USER"),
                        new String[] {"SYS_USER_PRIV", "SYS_USER_ROLE"},
                        new String[] {"USER_ID", "OWNER_ID"});

          appendTables(ns,
                       new String[] {"SYS_USER_PRIV", "SYS_USER_ROLE"},
                       new RecordSet[] {
                       (RecordSet) dt.get("SYS_USER_PRIV"),
                       (RecordSet) dt.get("SYS_USER_ROLE")}, null);
        }
        else if (objectType.equals("SYS_USER_PRIVILEGE_ALLOCATION")) {
          // User privilege allocations are cleared by the USER_ID and OWNER_ID pair read from the
          // uploaded SYS_USER key list.
          deleteSection(ns, (RecordSet) dt.get("SYS_USER"),
                        new String[] {"USER_ID", "OWNER_ID"},
                        "SYS_USER_PA", new String[] {"USER_ID", "OWNER_ID"});

          appendTable(ns, "SYS_USER_PA", (RecordSet) dt.get("SYS_USER_PA"),
                      null);
        }
        else if (objectType.equals("SYS_UNIT_PROFILE")) {
          deleteSection(ns, (RecordSet) dt.get("SYS_UNIT"),
                        new String[] {"UNIT_ID"},
                        "SYS_UNIT_PF", new String[] {"UNIT_ID"});

          appendTable(ns, "SYS_UNIT_PF", (RecordSet) dt.get("SYS_UNIT_PF"),
                      null);
        }
        else if (objectType.equals("SYS_PERSONNEL_PROFILE")) {
          deleteSection(ns, (RecordSet) dt.get("SYS_PRSNL"),
                        new String[] {"PRSNL_ID"},
                        "SYS_PRSNL_PF", new String[] {"PRSNL_ID"});
          appendTable(ns, "SYS_PRSNL_PF", (RecordSet) dt.get("SYS_PRSNL_PF"),
                      null);
        }
        else if (objectType.equals("SYS_MACHINE_PROFILE")) {
          deleteSection(ns, (RecordSet) dt.get("SYS_MACHINE"),
                        new String[] {"MACH_ID"},
                        "SYS_MACH_PF", new String[] {"MACH_ID"});
          appendTable(ns, "SYS_MACH_PF", (RecordSet) dt.get("SYS_MACH_PF"),
                      null);
        }
        else if (objectType.equals("SYS_UNIT_CODE")) {
          deleteSection(ns, (RecordSet) dt.get("SYS_UNIT"),
                        new String[] {"UNIT_ID"},
                        "SYS_UNIT_CODE_DTL", new String[] {"UNIT_ID"});
          appendTable(ns, "SYS_UNIT_CODE_DTL",
                      (RecordSet) dt.get("SYS_UNIT_CODE_DTL"), null);
        }
        else if (objectType.equals("SYS_USER_QUICK_START")) {
          deleteSection(ns, (RecordSet) dt.get("SYS_USER"),
                        new String[] {"USER_ID"},
                        "SYS_USER_QS", new String[] {"USER_ID"});
          appendTable(ns, "SYS_USER_QS", (RecordSet) dt.get("SYS_USER_QS"),
                      null);
        }
        else if (objectType.equals("SYS_USER_DEPUTY")) {
          deleteSection(ns, (RecordSet) dt.get("SYS_USER"),
                        new String[] {"USER_ID"},
                        "SYS_USER_DPT", new String[] {"USER_ID"});
          appendTable(ns, "SYS_USER_DPT", (RecordSet) dt.get("SYS_USER_DPT"),
                      null);
        }
        else if (objectType.equals("SYS_USER_DEPUTY_ASSIGNMENT")) {
          deleteSection(ns, (RecordSet) dt.get("SYS_USER"),
                        new String[] {"USER_ID"},
                        "SYS_USER_DA", new String[] {"USER_ID"});
          appendTable(ns, "SYS_USER_DA", (RecordSet) dt.get("SYS_USER_DA"),
                      null);
        }
        else if (objectType.equals("SYS_SESSION_HISTORY")) {
          replaceTables(ns,
                        new String[] {"SYS_SESSION_H"},
                        new RecordSet[] {(RecordSet) dt.get("SYS_SESSION_H")});
        }
        else if (objectType.equals("SYS_CHECKPOINT")) {
          replaceTables(ns,
                        new String[] {"SYS_CKP"},
                        new RecordSet[] {(RecordSet) dt.get("SYS_CKP")});
        }
        else if (objectType.equals("SYS_AUDIT")) {
          replaceTables(ns,
                        new String[] {"SYS_AUDIT"},
                        new RecordSet[] {(RecordSet) dt.get("SYS_AUDIT")});
        }
        else if (objectType.equals("SYS_MESSAGE_TEMPLET")) {
          replaceTables(ns,
                        new String[] {"SYS_MTP"},
                        new RecordSet[] {(RecordSet) dt.get("SYS_MTP")});
        }
        else if (objectType.equals("SYS_MESSAGE_DEPLOY")) {
          // SYS_MSG_FRND is cleared by USER_ID, while SYS_MSG_SUBS is cleared where SUBR_ID equals
          // each uploaded USER_ID, the same columns download selected by.
          deleteSection(ns, (RecordSet) dt.get("SYS_USER"),
                        new String[] {"USER_ID"},
                        "SYS_MSG_FRND", new String[] {"USER_ID"});
          deleteSection(ns, (RecordSet) dt.get("SYS_USER"),
                        new String[] {"USER_ID"},
                        "SYS_MSG_SUBS", new String[] {"SUBR_ID"});
          appendTables(ns, new String[] {"SYS_MSG_FRND", "SYS_MSG_SUBS"},
                       new RecordSet[] {(RecordSet) dt.get("SYS_MSG_FRND"),
                       (RecordSet) dt.get("SYS_MSG_SUBS")}, null);
        }
        else if (objectType.equals("SYS_MESSAGE_HISTORYs"))
          replaceTables(ns,
                        new String[] {"SYS_MSG", "SYS_MSG_RCVR"},
                        new RecordSet[] {
                        (RecordSet) dt.get("SYS_MSG"),
                        (RecordSet) dt.get("SYS_MSG_RCVR")});
        else if (objectType.equals("SYS_BULLETIN"))
          replaceTables(ns,
                        new String[] {"SYS_BLTN", "SYS_BLTN_RCVR"},
                        new RecordSet[] {
                        (RecordSet) dt.get("SYS_BLTN"),
                        (RecordSet) dt.get("SYS_BLTN_RCVR")});
        else if (objectType.equals("SYS_UNIT"))
          overwriteTables(ns,
                          new String[] {"SYS_UNIT"},
                          new RecordSet[] {(RecordSet) dt.get("SYS_UNIT")}, null);
        else if (objectType.equals("SYS_UNIT_GROUP")) {
          // Unit groups and their details are cleared by the uploaded UG_IDs before appending.
          deleteSection(ns, (RecordSet) dt.get("SYS_UG"),
                        new String[] {"SYS_UG", "SYS_UG_DTL"},
                        new String[] {"UG_ID"});
          appendTables(ns,
                       new String[] {"SYS_UG", "SYS_UG_DTL"},
                       new RecordSet[] {
                       (RecordSet) dt.get("SYS_UG"),
                       (RecordSet) dt.get("SYS_UG_DTL")}, null);
        }
        else if (objectType.equals("SYS_UNIT_HIERARCHY")) {
          deleteSection(ns, (RecordSet) dt.get("SYS_UNIT_HIER"),
                        new String[] {"SYS_UNIT_HIER", "SYS_UNIT_HIER_DTL"},
                        new String[] {"UNIT_HIER_ID"});

          appendTables(ns,
                       new String[] {"SYS_UNIT_HIER", "SYS_UNIT_HIER_DTL"},
                       new RecordSet[] {
                       (RecordSet) dt.get("SYS_UNIT_HIER"),
                       (RecordSet) dt.get("SYS_UNIT_HIER_DTL")}, null);
        }
        else if (objectType.equals("SYS_PERSONNEL"))
          overwriteTables(ns,
                          new String[] {"SYS_PRSNL"},
                          new RecordSet[] {(RecordSet) dt.get("SYS_PRSNL")}, null);
        else if (objectType.equals("SYS_SUBSYSTEM")) {
          deleteSection(ns, (RecordSet) dt.get("SYS_SUBSYS"),
                        new String[] {"SYS_SUBSYS", "SYS_OFFLINE_UNIT"},
                        new String[] {"SUBSYS_ID"});

          appendTables(ns,
                       new String[] {"SYS_SUBSYS", "SYS_OFFLINE_UNIT"},
                       new RecordSet[] {
                       (RecordSet) dt.get("SYS_SUBSYS"),
                       (RecordSet) dt.get("SYS_OFFLINE_UNIT")}, null);
        }
        else if (objectType.equals("SYS_UPLOAD_CONTROL"))
          replaceTables(ns,
                        new String[] {"SYS_UCT"},
                        new RecordSet[] {(RecordSet) dt.get("SYS_UCT")});
        else if (objectType.equals("SYS_DOWNLOAD_CONTROL"))
          replaceTables(ns,
                        new String[] {"SYS_DCT"},
                        new RecordSet[] {(RecordSet) dt.get("SYS_DCT")});
        else if (objectType.equals("SYS_EXCHANGE_LOG"))
          replaceTables(ns,
                        new String[] {"SYS_DEX_LOG"},
                        new RecordSet[] {(RecordSet) dt.get("SYS_DEX_LOG")});
        else if (objectType.equals("SCM_GRID"))
          replaceTable(ns, "SCM_GRID", (RecordSet) dt.get("SCM_GRID"));
        else if (objectType.equals("SCM_UNIT_GRID")) {
          // Grid tables are cleared by the key list from the master set and then appended,
          // following the profile pattern.
          deleteSection(ns, (RecordSet) dt.get("SYS_UNIT"),
                        new String[] {"UNIT_ID"},
                        "SCM_UNIT_GRID", new String[] {"UNIT_ID"});
          appendTable(ns, "SCM_UNIT_GRID", (RecordSet) dt.get("SCM_UNIT_GRID"),
                      null);
        }
        else if (objectType.equals("SCM_PERSONNEL_GRID")) {
          deleteSection(ns, (RecordSet) dt.get("SYS_PRSNL"),
                        new String[] {"PRSNL_ID"},
                        "SCM_PRSNL_GRID", new String[] {"PRSNL_ID"});
          appendTable(ns, "SCM_PRSNL_GRID", (RecordSet) dt.get("SCM_PRSNL_GRID"),
                      null);
        }
        else if (objectType.equals("SCM_MACHINE_GRID")) {
          deleteSection(ns, (RecordSet) dt.get("SYS_MACHINE"),
                        new String[] {"MACH_ID"},
                        "SCM_MACH_GRID", new String[] {"MACH_ID"});
          appendTable(ns, "SCM_MACH_GRID", (RecordSet) dt.get("SCM_MACH_GRID"),
                      null);
        }
        else
          ( (SysDataExchangePlugInHome) WaiterFactory.getWaiter(
              SysDataExchangePlugInHome.class)).upload(subSystemID, objectType,
              upload, dump, dumpTime);
      }
      finally {
        // Runs on success and failure alike. It removes the UPLOADING entry and closes the
        // statement before the outer catch sees any exception.
        WaiterFactory.deregisterEnv("UPLOADING");
        ns.close();
      }

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, error);
      // Marking rollback covers the control-row changes made before the table writes as well.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Handles a removal entry. It deletes the SYS_UCT control row with UPD_TYPE D and applies the
   * same OFFLINE check as upload when none matched. It then deletes local rows in the FROM_KEY to
   * TO_KEY range for the report, analysis-model and template types. The other listed types remove
   * nothing locally; unlisted types go to the plug-in. Failures mark rollback.
   */
  public boolean remove(String subSystemID, String objectType,
                        Object upload, VariantHolder<String> error) {
    try {
      Record updateRecord = (Record) upload;
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      BigDecimal unitID = updateRecord.getField("UNIT_ID").getNumber();
      String fromKey = updateRecord.getField("FROM_KEY").getString(),
          toKey = updateRecord.getField("TO_KEY").getString();

      ns.prepare(
          "DELETE FROM SYS_UCT  WHERE SUBSYS_ID = :SUBSYS_ID AND UNIT_ID = :UNIT_ID AND  OBJ_TYPE = :OBJ_TYPE AND FROM_KEY = :FROM_KEY AND TO_KEY = :TO_KEY AND UPD_TYPE = :UPD_TYPE");
      ns.setString("SUBSYS_ID", subSystemID);
      ns.setBigDecimal("UNIT_ID", unitID);
      ns.setString("OBJ_TYPE", objectType);
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      // UPD_TYPE is fixed to D here instead of being read from the entry record.
      ns.setString("UPD_TYPE", "D");
      if (ns.executeUpdate() == 0) {
        String offline = ( (SysParameterHome) WaiterFactory.getWaiter(
            SysParameterHome.class)).getValue("OFFLINE");

        // An empty OFFLINE value or one read as true lets the removal continue without a control
        // row; any value BoolStr reads as false throws MSG_UNEXPECTED_DATA_CAN_NOT_BE_REMOVED.
        if (offline.length() > 0 && !BoolStr.getBoolean(offline))
          throw new Exception(messageBundle.getString(
              "MSG_UNEXPECTED_DATA_CAN_NOT_BE_REMOVED"));
      }

      // These types need no local deletion, so the branch is empty; it still keeps them from
      // reaching the plug-in.
      if (objectType.equals("SYS_MENU") || objectType.equals("SYS_NAV") ||
          objectType.equals("SYS_PARAMETER") ||
          objectType.equals("SYS_REF_NUMBER") ||
          objectType.equals("SYS_CODE") ||
          objectType.equals("SYS_PHRASE") ||
          objectType.equals("SYS_FUNCTION") ||
          objectType.equals("SYS_VERSION")) {
      }
      else if (objectType.equals("SYS_CUTE_REPORT")) {
        // Detail tables are deleted before the SYS_CRP master, each where CRP_ID lies between the
        // two keys compared as strings. SYS_CRP_OBJ is cleared here as well.
        ns.prepare(
            "DELETE FROM SYS_CRP_FLD WHERE CRP_ID BETWEEN :FROM_KEY AND :TO_KEY");
        ns.setString("FROM_KEY", fromKey);
        ns.setString("TO_KEY", toKey);
        ns.executeUpdate();

        ns.prepare(
            "DELETE FROM SYS_CRP_OBJ WHERE CRP_ID BETWEEN :FROM_KEY AND :TO_KEY");
        ns.setString("FROM_KEY", fromKey);
        ns.setString("TO_KEY", toKey);
        ns.executeUpdate();

        ns.prepare(
            "DELETE FROM SYS_CRP_PARM WHERE CRP_ID BETWEEN :FROM_KEY AND :TO_KEY");
        ns.setString("FROM_KEY", fromKey);
        ns.setString("TO_KEY", toKey);
        ns.executeUpdate();

        ns.prepare(
            "DELETE FROM SYS_CRP_SUM WHERE CRP_ID BETWEEN :FROM_KEY AND :TO_KEY");
        ns.setString("FROM_KEY", fromKey);
        ns.setString("TO_KEY", toKey);
        ns.executeUpdate();

        // The master rows go last, after every table that refers to the same CRP_ID range has been
        // cleared.
        ns.prepare(
            "DELETE FROM SYS_CRP WHERE CRP_ID BETWEEN :FROM_KEY AND :TO_KEY");
        ns.setString("FROM_KEY", fromKey);
        ns.setString("TO_KEY", toKey);
        ns.executeUpdate();
      }
      else if (objectType.equals("SYS_ANALYSIS_MODEL")) {
        // Analysis-model detail tables, SYS_ALM_OBJ included, are cleared by ALM_ID range before
        // SYS_ALM itself.
        ns.prepare(
            "DELETE FROM SYS_ALM_ENT WHERE ALM_ID BETWEEN :FROM_KEY AND :TO_KEY");
        ns.setString("FROM_KEY", fromKey);
        ns.setString("TO_KEY", toKey);
        ns.executeUpdate();

        ns.prepare(
            "DELETE FROM SYS_ALM_FLD WHERE ALM_ID BETWEEN :FROM_KEY AND :TO_KEY");
        ns.setString("FROM_KEY", fromKey);
        ns.setString("TO_KEY", toKey);
        ns.executeUpdate();

        ns.prepare(
            "DELETE FROM SYS_ALM_OBJ WHERE ALM_ID BETWEEN :FROM_KEY AND :TO_KEY");
        ns.setString("FROM_KEY", fromKey);
        ns.setString("TO_KEY", toKey);
        ns.executeUpdate();

        ns.prepare(
            "DELETE FROM SYS_ALM_PARM WHERE ALM_ID BETWEEN :FROM_KEY AND :TO_KEY");
        ns.setString("FROM_KEY", fromKey);
        ns.setString("TO_KEY", toKey);
        ns.executeUpdate();

        ns.prepare(
            "DELETE FROM SYS_ALM WHERE ALM_ID BETWEEN :FROM_KEY AND :TO_KEY");
        ns.setString("FROM_KEY", fromKey);
        ns.setString("TO_KEY", toKey);
        ns.executeUpdate();
      }
      else if (objectType.equals("SYS_ANALYSIS_TEMPLET")) {
        // Makes the same key choice as download: a colon in either key selects the composite
        // expression. Here it uses unqualified column names, since each DELETE names a single
        // table.
        String tableKeyName, keyExpression = "";
        if (fromKey.indexOf(':') >= 0 || toKey.indexOf(':') >= 0)
          tableKeyName = keyExpression =
              "(ALM_ID $+$ ':' $+$ $NUMBERTOSTR$(USER_ID) $+$ ':' $+$ ATP_NUM)";
        else
          tableKeyName = "ALM_ID";

        // Template detail tables are deleted before SYS_ATP, with the chosen key expression pasted
        // into each statement's text.
        ns.prepare("DELETE FROM SYS_ATP_FLD WHERE " + tableKeyName +
                   " BETWEEN :FROM_KEY AND :TO_KEY");
        ns.setString("FROM_KEY", fromKey);
        ns.setString("TO_KEY", toKey);
        ns.executeUpdate();

        ns.prepare("DELETE FROM SYS_ATP_SORT WHERE " + tableKeyName +
                   " BETWEEN :FROM_KEY AND :TO_KEY");
        ns.setString("FROM_KEY", fromKey);
        ns.setString("TO_KEY", toKey);
        ns.executeUpdate();

        ns.prepare("DELETE FROM SYS_ATP_SUM WHERE " + tableKeyName +
                   " BETWEEN :FROM_KEY AND :TO_KEY");
        ns.setString("FROM_KEY", fromKey);
        ns.setString("TO_KEY", toKey);
        ns.executeUpdate();

        // SYS_ATP is deleted last, over the same range as its details.
        ns.prepare("DELETE FROM SYS_ATP WHERE " + tableKeyName +
                   " BETWEEN :FROM_KEY AND :TO_KEY");
        ns.setString("FROM_KEY", fromKey);
        ns.setString("TO_KEY", toKey);
        ns.executeUpdate();
      }
      else if (objectType.equals("SYS_PRIVILEGE")) {
      }
      else if (objectType.equals("SYS_DOMAIN")) {
      }
      else if (objectType.equals("SYS_USER")) {
      }
      else if (objectType.equals("SYS_MACHINE")) {
      }
      else if (objectType.equals("SYS_UNIT_PRIVILEGE")) {
      }
      else if (objectType.equals("SYS_UNIT_PRIVILEGE_ALLOCATION")) {
      }
      else if (objectType.equals("SYS_USER_PRIVILEGE")) {
      }
      else if (objectType.equals("SYS_USER_PRIVILEGE_ALLOCATION")) {
      }
      else if (objectType.equals("SYS_UNIT_PROFILE")) {
      }
      else if (objectType.equals("SYS_PERSONNEL_PROFILE")) {
      }
      else if (objectType.equals("SYS_MACHINE_PROFILE")) {
      }
      else if (objectType.equals("SYS_UNIT_CODE")) {
      }
      else if (objectType.equals("SYS_USER_QUICK_START")) {
      }
      else if (objectType.equals("SYS_USER_DEPUTY")) {
      }
      else if (objectType.equals("SYS_USER_DEPUTY_ASSIGNMENT")) {
      }
      else if (objectType.equals("SYS_SESSION_HISTORY")) {
      }
      else if (objectType.equals("SYS_CHECKPOINT")) {
      }
      else if (objectType.equals("SYS_AUDIT")) {
      }
      else if (objectType.equals("SYS_MESSAGE_TEMPLET")) {
      }
      else if (objectType.equals("SYS_MESSAGE_DEPLOY")) {
      }
      else if (objectType.equals("SYS_MESSAGE_HISTORYs")) {
      }
      else if (objectType.equals("SYS_BULLETIN")) {
      }
      else if (objectType.equals("SYS_UNIT")) {
      }
      else if (objectType.equals("SYS_UNIT_GROUP")) {
      }
      else if (objectType.equals("SYS_UNIT_HIERARCHY")) {
      }
      else if (objectType.equals("SYS_PERSONNEL")) {
      }
      else if (objectType.equals("SYS_SUBSYSTEM")) {
      }
      else if (objectType.equals("SYS_UPLOAD_CONTROL")) {
      }
      else if (objectType.equals("SYS_DOWNLOAD_CONTROL")) {
      }
      else if (objectType.equals("SYS_EXCHANGE_LOG")) {
      }
      else
        ( (SysDataExchangePlugInHome) WaiterFactory.getWaiter(
            SysDataExchangePlugInHome.class)).remove(subSystemID, objectType,
            upload);

      // Closed on every branch that returns normally, including those that prepared nothing after
      // the control-row delete.
      ns.close();
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, error);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Delegates the listing of clean-up work entirely to the plug-in; errors return false without
   * marking a rollback.
   */
  public boolean getCleanList(String subSystemID, VariantHolder<Object> result,
                              VariantHolder<String> error) {
    try {
      ( (SysDataExchangePlugInHome) WaiterFactory.getWaiter(
          SysDataExchangePlugInHome.class)).getCleanList(subSystemID, result);
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, error);
      return false;
    }
  }

  /**
   * Delegates one clean-up entry to the plug-in; unlike getCleanList, a failure here marks the
   * transaction unit for rollback.
   */
  public boolean clean(String subSystemID, String objectType,
                       Object clean, VariantHolder<String> error) {
    try {
      ( (SysDataExchangePlugInHome) WaiterFactory.getWaiter(
          SysDataExchangePlugInHome.class)).clean(subSystemID, objectType,
          clean);
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, error);
      TxUnit.setRollback();
      return false;
    }
  }
}
