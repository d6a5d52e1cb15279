/*
 * Serves code types and their code values to the client from static caches filled by remote calls.
 * load fetches all types and all detail rows in one pass and indexes the details by CODE_TYPE.
 * getRecordSet builds per-type value sets sorted by SEQ_NUM, then by CODE, from those details. For
 * a non-global unit whose type has the UNIT_IDP flag set, it instead fetches and caches that
 * unit's own set remotely. clear, registered with BufferPool, drops the detail and set caches, so
 * the next lookup rebuilds them.
 */
package com.jalratro.workbench.config.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.config.intf.SysCode;
import com.jalratro.workbench.config.intf.SysUnitCode;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.awt.Component;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Hashtable;

public class SysCodeHelper {
  /**
   * Maps unit ID to code type to record set, for unit-specific code lists.
   */
  private static Hashtable<BigDecimal, Hashtable<String, RecordSet>> unitSetCache;
  
  private static RecordSet codes = null;
  
  private static RecordSet allDetails = null;
  
  private static Index typeIndex = new Index(new String[] { "CODE_TYPE" });
  
  /**
   * Maps code type to a sorted record set for global code lists.
   */
  private static Hashtable<String, RecordSet> setCache = new Hashtable<String, RecordSet>();
  
  static {
    unitSetCache = new Hashtable<BigDecimal, Hashtable<String, RecordSet>>();
    BufferPool.register(SysCodeHelper.class, "clear");
  }
  
  /**
   * Does nothing while both caches are filled. A false result or exception from either remote call
   * is rethrown as a RuntimeException carrying only the message.
   */
  public static synchronized void load() {
    if (codes != null && allDetails != null)
      return; 
    SysCode bean = (SysCode)(new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SysCode.class);
    VariantHolder recordSet = new VariantHolder();
    VariantHolder eResMsg = new VariantHolder();
    try {
      recordSet.value = new TransientRecordSet();
      if (!bean.list(null, recordSet, eResMsg))
        throw new RuntimeException((String)eResMsg.value); 
      codes = (RecordSet)recordSet.value;
      recordSet.value = new TransientRecordSet();
      if (!bean.listAllDetail(recordSet, eResMsg))
        throw new RuntimeException((String)eResMsg.value); 
      allDetails = (RecordSet)recordSet.value;
      typeIndex.build(allDetails);
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage());
    } 
  }
  
  /**
   * Drops allDetails, so the next load call fetches both the type list and the details again.
   */
  public static synchronized void clear() {
    allDetails = null;
    setCache.clear();
    unitSetCache.clear();
  }
  
  /**
   * Returns null when the type is not found.
   */
  public static Record getType(String codeType) {
    if (codes == null)
      load(); 
    int index = codes.locate(0, "CODE_TYPE", codeType, 0);
    return (index >= 0) ? codes.getRecord(index) : null;
  }
  
  public static RecordSet getRecordSet(BigDecimal unitIdp, String codeType) {
    // Unit mode requires both a non-global unit ID and a type whose UNIT_IDP flag is true. An
    // unknown type falls back to the global list.
    boolean unitMode = (unitIdp.compareTo(Global.GLOBAL_ID) != 0);
    RecordSet result = null;
    if (unitMode) {
      Record code = getType(codeType);
      if (code == null || !BoolStr.getBoolean(code.getField("UNIT_IDP").getString()))
        unitMode = false; 
    } 
    if (!unitMode) {
      if (allDetails == null)
        load(); 
      result = setCache.get(codeType);
      // Builds the set once per type, then serves it from setCache. An unknown type yields an
      // empty set, which is also cached.
      if (result == null) {
        Record[] records = typeIndex.list(codeType);
        result = new RecordSet(allDetails.getFormat());
        result.setTrace(false);
        if (records != null) {
          // Insert each record ordered by SEQ_NUM, then by CODE.
          int r;
          // Insertion sort. For SEQ_NUM/CODE inputs (2,B), (1,C), (1,A): B goes to slot 0, C goes
          // before B, and A goes before C, giving A, C, B. A record equal on both keys is placed
          // after the existing one.
          for (r = 0; r < records.length; r++) {
            int s = 0;
            for (s = 0; s < result.recordCount(); s++) {
              int ret = result.getRecord(s).getField("SEQ_NUM").getNumber().compareTo(records[r].getField("SEQ_NUM").getNumber());
              if (ret > 0 || (ret == 0 && result.getRecord(s).getField("CODE").getString().compareTo(records[r].getField("CODE").getString()) > 0))
                break; 
            } 
            // Inserts clones so the cached set does not share record objects with allDetails.
            result.insert((Record)records[r].clone(), s);
          } 
        } 
        setCache.put(codeType, result);
      } 
    } else {
      Hashtable<String, RecordSet> table = unitSetCache.get(unitIdp);
      if (table != null)
        result = table.get(codeType); 
      // A cache miss triggers a remote listDetail call. The returned set is cached as received,
      // without the SEQ_NUM sort used for global sets.
      if (result == null) {
        SysUnitCode bean = (SysUnitCode)(new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SysUnitCode.class);
        VariantHolder sh = new VariantHolder();
        sh.value = new TransientRecordSet();
        VariantHolder eResMsg = new VariantHolder();
        try {
          if (!bean.listDetail(unitIdp, codeType, sh, eResMsg))
            throw new RuntimeException((String)eResMsg.value); 
        } catch (RemoteException e) {
          throw new RuntimeException(e.getMessage());
        } 
        result = (RecordSet)sh.value;
        if (table == null) {
          table = new Hashtable<String, RecordSet>();
          unitSetCache.put(unitIdp, table);
        } 
        table.put(codeType, result);
      } 
    } 
    return result;
  }
  
  public static RecordSet getRecordSet(String codeType) {
    return getRecordSet(Global.GLOBAL_ID, codeType);
  }
  
  public static RecordSet[] getRecordSets(BigDecimal unitIdp, String[] codeTypes) {
    RecordSet[] result = new RecordSet[codeTypes.length];
    for (int r = 0; r < codeTypes.length; r++)
      result[r] = getRecordSet(unitIdp, codeTypes[r]); 
    return result;
  }
  
  public static RecordSet[] getRecordSets(String[] codeTypes) {
    return getRecordSets(Global.GLOBAL_ID, codeTypes);
  }
  
  /**
   * Throws a RuntimeException with a localized unknown-object message, naming the type and code as
   * "type:code", when the code is missing.
   */
  public static Record getByCode(BigDecimal unitIdp, String codeType, String code) {
    RecordSet set = getRecordSet(unitIdp, codeType);
    int r = set.locate(0, "CODE", code, 0);
    if (r >= 0)
      return set.getRecord(r); 
    throw new RuntimeException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), new Object[] { DataModel.getDefault().getCaption("SYS_CODE"), String.valueOf(codeType) + ":" + code }));
  }
  
  public static Record getByCode(String codeType, String code) {
    return getByCode(Global.GLOBAL_ID, codeType, code);
  }
  
  public static RecordSet select(Component parent, BigDecimal unitIdp, String codeType, boolean checkBoxSelection) {
    return SysCodeSelectDialog.select(parent, unitIdp, codeType, checkBoxSelection);
  }
  
  public static RecordSet select(Component parent, String codeType, boolean checkBoxSelection) {
    return select(parent, Global.GLOBAL_ID, codeType, checkBoxSelection);
  }
}
