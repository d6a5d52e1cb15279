/*
 * Reads and writes analysis template records kept in SYS_ATP (the header) and its three child
 * tables SYS_ATP_FLD, SYS_ATP_SORT and SYS_ATP_SUM, all keyed by ALM_ID, USER_ID and ATP_NUM. get
 * loads one template into up to four record sets, and list returns the headers the session user
 * may see. add, modify and remove write through a ResolveHelper bound to the TxUnit transaction
 * connection. No method throws on a database or permission failure: each returns false and puts
 * the message in errMsg, and the write methods also mark the transaction for rollback. After each
 * successful write the change is registered with SysDownloadControlHome under the identity
 * almId:userId:atpNum.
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
import com.jalratro.workbench.config.homeintf.SysAnalysisTempletHome;
import com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Record set slots use the same order in every method: header at index 0, fields at 1, sorts at 2,
 * sums at 3.
 */
public class SysAnalysisTempletWaiter implements SysAnalysisTempletHome {
  /**
   * SYS_ALM is joined with an inner join, so a template with no matching ALM_ID row is never
   * returned. The person and privilege joins are outer joins, so a missing match only leaves
   * USER_CODE, USER_NAME or PRIV_NAME null. There is no WHERE clause: get appends one and list
   * composes one, and the trailing space keeps the appended text apart.
   */
  private static final String   ATP_HEADER_QUERY =
    "SELECT A.ALM_ID,B.ALM_NAME,A.USER_ID, C.PRSNL_CODE AS USER_CODE, C.FULL_NAME AS USER_NAME,"
   +"A.ATP_NUM,A.ATP_NAME,A.ATP_TYPE,A.PRIV_ID,A.BND_TREE,A.COND_TREE,D.DESCRIPTION AS PRIV_NAME,"
   +"A.MAX_ROWS,A.DSP_MODE,A.KEY_FML,A.VAL_FML,A.TD_KEY,A.TD_CODE_TBL,A.TD_ARG_TYPE,A.DFLT_TD,"
   +"A.RPT_ID,A.DFLT_MDA_ID,A.DFLT_CHT_ID,A.REMARKS FROM ((("
   +"SYS_ATP A INNER JOIN "
   +"SYS_ALM B ON (A.ALM_ID=B."
   +"ALM_ID)) LEFT OUTER JOIN SYS_PRSNL"
   +" C ON (A.USER_ID=C.PRSNL_ID"
   +")) LEFT OUTER JOIN SYS_PRIVILEGE D "
   +"ON (A.PRIV_ID=D.PRIV_ID"
   +")) ";
  /**
   * This query and the two below end at alias A with no condition; get appends the same three-key
   * filter and a LINE_NUM, FLD_ID ordering to each.
   */
  private static final String   ATP_FIELD_QUERY =
    "SELECT A.FLD_ID,A.LINE_NUM"
    +",A.FLD_KIND,A.FLD_RS_ID"
    +",A.FLD_NAME,A.DATA_TYPE"
    +",A.DATA_LEN,A.DATA_DEC"
    +",A.WIDTH,A.CHAR_CASE"
    +",A.CODE_TBL,A.SUM_OPR"
    +",A.EXPRESSION FROM "
    +"SYS_ATP_FLD A ";
  private static final String   ATP_SORT_QUERY =
    "SELECT A.FLD_ID,A.LINE_NUM"
    +",A.TREND FROM SYS_ATP_SORT"
    +" A ";
  private static final String   ATP_SUM_QUERY =
    "SELECT A.FLD_ID,A.LINE_NUM"
    +",A.FLD_RS_ID,A.FLD_NAME"
    +",A.DATA_TYPE,A.DATA_LEN"
    +",A.DATA_DEC,A.WIDTH"
    +",A.CHAR_CASE,A.SUM_OPR"
    +",A.EXPRESSION FROM "
    +"SYS_ATP_SUM A";

  /**
   * objKey must be an Object[] holding USER_ID at 0 and ATP_NUM at 1. resultSets may be null, in
   * which case only existence is checked. It may hold a null value, in which case four new
   * TransientRecordSets are created and handed back through the holder. It may also hold a
   * caller's array, where a null slot skips that table's query.
   */
  public boolean get(String almId, Object objKey,
    VariantHolder<Object> resultSets, VariantHolder<String> errMsg)
    throws RemoteException {
    if (null!=resultSets&&null==resultSets.value)
      resultSets.value=new RecordSet[] {new TransientRecordSet(),
        new TransientRecordSet(),new TransientRecordSet(),
        new TransientRecordSet()};

    // Each slot is null when no holder is given, and that null is what skips the matching query
    // further down.
    RecordSet  headerRs=(null!=resultSets)
      ?((RecordSet [])resultSets.value)[0]:null,
               fieldRs=(null!=resultSets)
      ?((RecordSet [])resultSets.value)[1]:null,
      sortRs=(null!=resultSets)
      ?((RecordSet [])resultSets.value)[2]:null,
      sumRs=(null!=resultSets)
      ?((RecordSet [])resultSets.value)[3]:null;
    boolean         result;

    try {
      NamedStatement statement;
      ResultSet      rs;
      BigDecimal     userId;
      String         atpNum;

      statement=new NamedStatement(TxUnit.getConnection());
      // Going through toString accepts an Integer, String or BigDecimal key part; text that is not
      // numeric throws NumberFormatException, which the catch turns into a false result.
      userId=new BigDecimal(((Object [])objKey)[0].toString());
      atpNum=((Object [])objKey)[1].toString();

      statement.prepare(ATP_HEADER_QUERY+" WHERE A."+
        "ALM_ID=:ALM_ID AND A."
        +"USER_ID=:USER_ID"
        +" AND A.ATP_NUM=:"
        +"ATP_NUM");
      statement.setString("ALM_ID",almId);
      statement.setBigDecimal("USER_ID",userId);
      statement.setString("ATP_NUM",atpNum);
      rs=statement.executeQuery();

      // Existence is taken from the loaded header row count when a header set is wanted, and
      // otherwise from advancing the first result set.
      if (null!=headerRs) {
        RecordSetHelper.loadFromResultSet(statement.executeQuery(),headerRs);

        result=headerRs.recordCount()>0;
      } else {
        result=rs.next();
      }

      // Child rows come back ordered by LINE_NUM, with ties broken by FLD_ID.
      if (null!=fieldRs) {
        statement.prepare(ATP_FIELD_QUERY+" WHERE A."+
          "ALM_ID=:ALM_ID AND A."
          +"USER_ID=:USER_ID"
          +" AND A.ATP_NUM=:"
          +"ATP_NUM ORDER BY A.LINE_NUM"
          +",A.FLD_ID");
        statement.setString("ALM_ID",almId);
        statement.setBigDecimal("USER_ID",userId);
        statement.setString("ATP_NUM",atpNum);
        RecordSetHelper.loadFromResultSet(statement.executeQuery(),fieldRs);
      }

      if (null!=sortRs) {
        statement.prepare(ATP_SORT_QUERY+" WHERE A."+
          "ALM_ID=:ALM_ID AND A."
          +"USER_ID=:USER_ID"
          +" AND A.ATP_NUM=:"
          +"ATP_NUM ORDER BY A.LINE_NUM"
          +",A.FLD_ID");
        statement.setString("ALM_ID",almId);
        statement.setBigDecimal("USER_ID",userId);
        statement.setString("ATP_NUM",atpNum);
        RecordSetHelper.loadFromResultSet(statement.executeQuery(),sortRs);
      }

      if (null!=sumRs) {
        statement.prepare(ATP_SUM_QUERY+" WHERE A."+
          "ALM_ID=:ALM_ID AND A."
          +"USER_ID=:USER_ID"
          +" AND A.ATP_NUM=:"
          +"ATP_NUM ORDER BY A.LINE_NUM"
          +",A.FLD_ID");
        statement.setString("ALM_ID",almId);
        statement.setBigDecimal("USER_ID",userId);
        statement.setString("ATP_NUM",atpNum);
        RecordSetHelper.loadFromResultSet(statement.executeQuery(),sumRs);
      }

      statement.close();
      // The child queries have already run by this point, so their record sets are loaded even
      // when the key turns out to be unknown. The message fills MSG_UNKNOWN_OBJECT with the
      // SYS_ATP caption and the key; for example almId "A1", user 5 and number "T01" give
      // "A1:5:T01".
      if (!result) {

        throw new Exception(MessageFormat.format(DataModel.getDefault()
          .getSentence("MSG_UNKNOWN_OBJECT"),new Object[] {
          DataModel.getDefault().getCaption("SYS_ATP"),
          new StringBuilder().append(almId).append(":").append(userId).append(
          ":").append(atpNum).toString()}));
      }
    } catch (Exception ex) {
      // Every failure ends here, including the unknown-key exception thrown just above, and errMsg
      // gets the formatted exception text.
      result=false;
      ExceptionFormat.format(ex,errMsg);
    }
    return result;
  }

  /**
   * resultSets.value must already be a RecordSet to load into. criteria goes to
   * ProvideHelper.composeSql together with fieldMap, which maps the public column names to their
   * qualified columns in the header query. USER_CODE, DSP_MODE, DFLT_MDA_ID and DFLT_CHT_ID are
   * selected but have no entry in the map.
   */
  public boolean list(String almId,Object criteria,
    VariantHolder<Object> resultSets, VariantHolder<String> errMsg)
    throws RemoteException {
    boolean    result;

    try {
      RecordSet  rs=(RecordSet )resultSets.value;
      NamedStatement statement=new NamedStatement(TxUnit.getConnection());
      HashMap fieldMap=null;
      String condition=null;
      fieldMap=new HashMap();
      fieldMap.put("ALM_ID","A.ALM_ID");
      fieldMap.put("ALM_NAME","B.ALM_NAME");
      fieldMap.put("USER_ID","A.USER_ID");
      fieldMap.put("USER_NAME","C.FULL_NAME");
      fieldMap.put("ATP_NUM","A.ATP_NUM");
      fieldMap.put("ATP_NAME","A.ATP_NAME");
      fieldMap.put("ATP_TYPE","A.ATP_TYPE");
      fieldMap.put("PRIV_ID","A.PRIV_ID");
      fieldMap.put("PRIV_NAME","D.DESCRIPTION");
      fieldMap.put("MAX_ROWS","A.MAX_ROWS");
      fieldMap.put("KEY_FML","A.KEY_FML");
      fieldMap.put("VAL_FML","A.VAL_FML");
      fieldMap.put("TD_KEY","A.TD_KEY");
      fieldMap.put("TD_CODE_TBL","A.TD_CODE_TBL");
      fieldMap.put("TD_ARG_TYPE","A.TD_ARG_TYPE");
      fieldMap.put("DFLT_TD","A.DFLT_TD");
      fieldMap.put("RPT_ID","A.RPT_ID");
      fieldMap.put("REMARKS","A.REMARKS");
      // This fixed condition keeps rows of this almId whose ATP_TYPE is U only when USER_ID is the
      // session user. It also keeps every row whose ATP_TYPE is S, whoever owns it.
      condition="A.ALM_ID=:ALM_ID AND ((A.ATP_TYPE=:ATP_TYPE_1 AND A.USER_ID=:USER_ID) OR A.ATP_TYPE=:ATP_TYPE_2) ";

      // The session context must hold USER_ID as a BigDecimal, or the cast fails and list returns
      // false.
      BigDecimal uid=(BigDecimal)WaiterFactory.getSession()
          .getContext().getTopic("USER_ID");
      ProvideHelper.composeSql(statement,ATP_HEADER_QUERY,
          condition,"","","A.ALM_ID",criteria,fieldMap);
      // Parameters are set only after composeSql, which receives the condition text holding the
      // four named placeholders.
      statement.setString("ALM_ID",almId);
      statement.setString("ATP_TYPE_1","U");
      statement.setBigDecimal("USER_ID",uid);
      statement.setString("ATP_TYPE_2","S");
      RecordSetHelper.loadFromResultSet(statement.executeQuery(),rs);

      statement.close();
      result=true;
    } catch (Exception ex) {
      result=false;
      ExceptionFormat.format(ex,errMsg);
    }
    return result;
  }

  /**
   * recordSets must be a DeltaRecordSet[4]. syncId must be an Object[] holding the new USER_ID as
   * a BigDecimal and the new ATP_NUM as a String, and it is echoed back through outputParams. The
   * header check below sits outside the try, so a bad header throws IllegalArgumentException to
   * the caller instead of returning false.
   */
  public boolean add(String almId,Object syncId,Object recordSets,
    VariantHolder<Object> outputParams,VariantHolder<Object> outputSyncIds,
    VariantHolder<String> errMsg) throws RemoteException {
    DeltaRecordSet headerRs=((DeltaRecordSet[] )recordSets)[0],
      fieldRs=((DeltaRecordSet[] )recordSets)[1],
      sortRs=((DeltaRecordSet[] )recordSets)[2],
      sumRs=((DeltaRecordSet[] )recordSets)[3];
    // exactly one header record in state 1 is expected
    if (headerRs.recordCount()!=1||
      headerRs.getState(0)!=1)
      throw new IllegalArgumentException();

    boolean result;
    outputParams.value=syncId;
    try {
      // When validate refuses, its message in errMsg becomes the exception text, so
      // ExceptionFormat writes it back into errMsg.
      if (!((SysUserPaHome)WaiterFactory.
          getWaiter(SysUserPaHome.class)).
          validate(null, "SYS_ANALYSIS_TEMPLET_ADD",null,errMsg))
          throw new Exception(errMsg.value);
      ResolveHelper helper=new ResolveHelper();

      helper.db=TxUnit.getConnection();
      helper.table="SYS_ATP";
      helper.option=1;

      // The same key map stays on the helper while it is retargeted to each child table, so header
      // and children are saved under one key.
      HashMap foreignKeyValues=new HashMap();
      Object[]   keyValues=(Object[])outputParams.value;
      foreignKeyValues.put("ALM_ID",almId);
      foreignKeyValues.put("USER_ID",keyValues[0]);
      foreignKeyValues.put("ATP_NUM",keyValues[1]);
      helper.foreignKeyValues=foreignKeyValues;
      helper.save(headerRs);

      // A child table is saved only when its set has records. The helper is reused with its table
      // switched and childTables cleared.
      if (fieldRs.recordCount()>0) {

        helper.table="SYS_ATP_FLD";
        helper.childTables=null;
        // For rows whose FLD_KIND is S, the column-definition fields are cleared before saving.
        // add clears them only when fieldRs has records, and does so after the header is saved.
        for(int i=0;i<fieldRs.recordCount();i++){
              if(fieldRs.getNewRecord(i).getField(
                  "FLD_KIND").getString()
                  .equals("S")){
                 fieldRs.getNewRecord(i).
                 getField("FLD_RS_ID").clear();
                 fieldRs.getNewRecord(i).
                 getField("FLD_NAME").clear();
                 fieldRs.getNewRecord(i).
                 getField("DATA_TYPE").clear();
                 fieldRs.getNewRecord(i).
                 getField("DATA_LEN").clear();
                 fieldRs.getNewRecord(i).
                 getField("DATA_DEC").clear();
                 fieldRs.getNewRecord(i).
                 getField("WIDTH").clear();
                 fieldRs.getNewRecord(i).
                 getField("CHAR_CASE").clear();

              }
        }
        helper.save(fieldRs);

      }

      if (sortRs.recordCount()>0) {

        helper.table="SYS_ATP_SORT";
        helper.childTables=null;
        helper.save(sortRs);

      }

      if (sumRs.recordCount()>0) {

        helper.table="SYS_ATP_SUM";
        helper.childTables=null;
        helper.save(sumRs);

      }

      // These casts need syncId to hold a BigDecimal and a String. Any other type throws
      // ClassCastException after the rows are saved, and the rollback in the catch then undoes
      // them.
      BigDecimal  userId = (BigDecimal)keyValues[0];
      String atpNum = (String)keyValues[1];

      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
       .getContext().getTopic("OWNER_ID");
      // When the template user equals Global.GLOBAL_ID, register gets a null user map and
      // GLOBAL_ID as owner. Otherwise it gets getUserMap(userId, ownerId) and the session
      // OWNER_ID.
      boolean ownerIsAdmin = (userId.compareTo(Global.GLOBAL_ID) == 0);
      String identity = new StringBuilder().append(almId).append(":").append
             (userId).append(":").append(atpNum).toString();
      SysDataExchangePlugInHome dataPlugIn = (SysDataExchangePlugInHome)
                   WaiterFactory.getWaiter(SysDataExchangePlugInHome.class);
      SysDownloadControlHome downloadHome = (SysDownloadControlHome)
      WaiterFactory.getWaiter(SysDownloadControlHome.class);
      downloadHome.register(
                    ownerIsAdmin ? null :
                    dataPlugIn.getUserMap(userId,ownerId),
                    ownerIsAdmin ? Global.GLOBAL_ID : ownerId,
                    "SYS_ANALYSIS_TEMPLET",
                    identity,identity,"O");


      result=true;
    } catch (Exception ex) {
      result=false;
      ExceptionFormat.format(ex,errMsg);
      // Setting rollback undoes any saves the helper already made in this transaction; the method
      // still returns normally with false.
      TxUnit.setRollback();
    }
    return result;
  }

  /**
   * objKey is the current key [USER_ID, ATP_NUM], and outputParams.value holds the target key in
   * the same order. When they differ, changeKey moves the rows from the old key to the new one
   * before any save. The header record must be in state 2 here, where add requires state 1.
   */
  public boolean modify(String almId, Object objKey, Object recordSets,
      VariantHolder<Object> outputParams,
      VariantHolder<Object> outputSyncIds, VariantHolder<String> errMsg)
      throws RemoteException {
    DeltaRecordSet[] dsArr=(DeltaRecordSet[] )recordSets;
    DeltaRecordSet    headerRs=dsArr[0],
                        fieldRs =dsArr[1],
                        sortRs  =dsArr[2],
                        sumRs   =dsArr[3];
    // exactly one header record in state 2 is expected
    if (headerRs.recordCount()!=1||
      headerRs.getState(0)!=2)
      throw new IllegalArgumentException();
    boolean result;
    try {
      if(!((SysUserPaHome)WaiterFactory.
          getWaiter(SysUserPaHome.class)).
          validate(null,"SYS_ANALYSIS_TEMPLET_MODIFY",Global.UNKNOWN_ID,errMsg))
       throw new Exception(errMsg.value);
      Object[] keyValue=(Object[])objKey;
      Object[] syncIds=(Object[])outputParams.value;
      ResolveHelper helper=new ResolveHelper();
      helper.db=TxUnit.getConnection();
      helper.table="SYS_ATP";
      // Listing the three child tables on the header step lets changeKey cover the children as
      // well. Each child save below resets childTables to null.
      helper.childTables=new String[] {"SYS_ATP_FLD",
                         "SYS_ATP_SORT","SYS_ATP_SUM"};
      helper.option=1;
      HashMap foreignKeyValues=new HashMap();
      foreignKeyValues.put("ALM_ID",almId);
      // Key values come from the target key, so saved rows carry the new key; for example, a move
      // from [5,"T01"] to [5,"T02"] saves under T02. USER_ID goes through toString here, so any
      // numeric form is accepted.
      foreignKeyValues.put("USER_ID",new BigDecimal(syncIds[0].toString()));
      foreignKeyValues.put("ATP_NUM",syncIds[1].toString());
      helper.foreignKeyValues=foreignKeyValues;
      // Arrays.equals compares element by element with equals. BigDecimal equality depends on
      // scale, so 5 and 5.00 count as different and trigger changeKey.
      if (!Arrays.equals(keyValue,syncIds)) {
        helper.changeKey(new Object[]{almId,keyValue[0],keyValue[1]},
                         new Object[]{almId,syncIds[0],syncIds[1]});
      }

      // Here the S-row clearing runs before the header is saved, and the loop simply does nothing
      // when fieldRs is empty.
      for(int i=0;i<fieldRs.recordCount();i++)
             if(fieldRs.getNewRecord(i).getField(
                 "FLD_KIND").getString()
                 .equals("S")){
                fieldRs.getNewRecord(i).
                getField("FLD_RS_ID").clear();
                fieldRs.getNewRecord(i).
                getField("FLD_NAME").clear();
                fieldRs.getNewRecord(i).
                getField("DATA_TYPE").clear();
                fieldRs.getNewRecord(i).
                getField("DATA_LEN").clear();
                fieldRs.getNewRecord(i).
                getField("DATA_DEC").clear();
                fieldRs.getNewRecord(i).
                getField("WIDTH").clear();
                fieldRs.getNewRecord(i).
                getField("CHAR_CASE").clear();

              }

      helper.save(headerRs);

      if (fieldRs.recordCount()>0) {
        helper.table="SYS_ATP_FLD";
        helper.childTables=null;
        helper.save(fieldRs);
      }

      if (sortRs.recordCount()>0) {
        helper.table="SYS_ATP_SORT";
        helper.childTables=null;
        helper.save(sortRs);
      }

      if (sumRs.recordCount()>0) {
        helper.table="SYS_ATP_SUM";
        helper.childTables=null;
        helper.save(sumRs);
      }

      // The registered identity is built from objKey, the key passed in, whose parts must be a
      // BigDecimal and a String for these casts to work.
      BigDecimal  userId = (BigDecimal)keyValue[0];
      String atpNum = (String)keyValue[1];
      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
       .getContext().getTopic("OWNER_ID");
      boolean ownerIsAdmin = (userId.compareTo(Global.GLOBAL_ID) == 0);
      String identity = new StringBuilder().append(almId).append(":").append
             (userId).append(":").append(atpNum).toString();
      SysDataExchangePlugInHome dataPlugIn = (SysDataExchangePlugInHome)
                   WaiterFactory.getWaiter(SysDataExchangePlugInHome.class);
      SysDownloadControlHome downloadHome = (SysDownloadControlHome)
      WaiterFactory.getWaiter(SysDownloadControlHome.class);
      downloadHome.register(
                    ownerIsAdmin ? null :
                    dataPlugIn.getUserMap(userId,ownerId),
                    ownerIsAdmin ? Global.GLOBAL_ID : ownerId,
                    "SYS_ANALYSIS_TEMPLET",
                    identity,identity,"O");

      result=true;
    } catch (Exception ex) {
      result=false;
      ExceptionFormat.format(ex,errMsg);
      TxUnit.setRollback();
    }
    return result;
  }


  /**
   * objKey is [USER_ID, ATP_NUM], and the caller must pass the SYS_ANALYSIS_TEMPLET_DELETE
   * permission check first. Naming the three child tables lets removeByKey reach them together
   * with the SYS_ATP row for the key.
   */
  public boolean remove(String almId,Object objKey,VariantHolder<String> errMsg) throws RemoteException{
    boolean   result;
    Object[] keyValue;
    try{
        if(!((SysUserPaHome)WaiterFactory.
            getWaiter(SysUserPaHome.class)).
            validate(null, "SYS_ANALYSIS_TEMPLET_DELETE",Global.UNKNOWN_ID,errMsg))
         throw new Exception(errMsg.value);
        ResolveHelper helper=new ResolveHelper();
        helper.db=TxUnit.getConnection();
        helper.table="SYS_ATP";
        keyValue=(Object[])objKey;
        helper.childTables=new String[] {"SYS_ATP_FLD",
                           "SYS_ATP_SORT","SYS_ATP_SUM"};
        helper.removeByKey(new Object[]{almId,keyValue[0],keyValue[1]});

      // These casts require the key parts to be a BigDecimal and a String; a failure here comes
      // after the delete, which the rollback in the catch then undoes.
      BigDecimal  userId = (BigDecimal)keyValue[0];
      String atpNum = (String)keyValue[1];
      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
       .getContext().getTopic("OWNER_ID");
      boolean ownerIsAdmin = (userId.compareTo(Global.GLOBAL_ID) == 0);
      String identity = new StringBuilder().append(almId).append(":").append
             (userId).append(":").append(atpNum).toString();
      SysDataExchangePlugInHome dataPlugIn = (SysDataExchangePlugInHome)
             WaiterFactory.getWaiter(SysDataExchangePlugInHome.class);
      SysDownloadControlHome downloadHome = (SysDownloadControlHome)
             WaiterFactory.getWaiter(SysDownloadControlHome.class);
      // This registration matches the one in add and modify, except that the last argument is "D"
      // instead of "O".
      downloadHome.register(
                    ownerIsAdmin ? null :
                    dataPlugIn.getUserMap(userId,ownerId),
                    ownerIsAdmin ? Global.GLOBAL_ID : ownerId,
                    "SYS_ANALYSIS_TEMPLET",
                    identity,identity,"D");

        result=true;
    }catch(Exception ex){
        result=false;
        ExceptionFormat.format(ex,errMsg);
        // Rolling back undoes the delete when the permission check, the delete itself or the
        // registration fails.
        TxUnit.setRollback();
    }
    return result;
  }
}
