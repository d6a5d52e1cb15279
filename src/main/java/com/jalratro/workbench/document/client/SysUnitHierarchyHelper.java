/*
 * Caches unit hierarchies fetched through the remote SysUnitHierarchy service: the full list once,
 * and joined lists per owner id. load fills the full list and also warms the joined list for the
 * session owner, while clear, registered with BufferPool, drops both. Server failures surface as
 * RuntimeException carrying the server's message.
 */
package com.jalratro.workbench.document.client;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;

import java.math.BigDecimal;
import java.util.HashMap;

public class SysUnitHierarchyHelper {
  private static RecordSet allRecords = null;
  /**
   * Keyed by the resolved owner id, so a null key appears only when the session's OWNER_ID is
   * itself null.
   */
  private static HashMap<BigDecimal, RecordSet> joinedCache =
      new HashMap<BigDecimal, RecordSet>();

  public SysUnitHierarchyHelper() {
  }

  public static synchronized void load() {
    if (allRecords == null) {
      SysUnitHierarchy sysUnitHierarchy = (SysUnitHierarchy) (new RMIProxy(
          Consumer.getDefaultConsumer().
          getSession())).newStub(SysUnitHierarchy.class);
      VariantHolder vh = new VariantHolder();

      vh.value = new TransientRecordSet();
      VariantHolder errorHolder = new VariantHolder();

      try {
        if (!sysUnitHierarchy.list(null, vh, errorHolder))
          throw new Exception( (String) errorHolder.value);

      }
      catch (Exception ex) {
        throw new RuntimeException(ex.getMessage());
      }

      allRecords = (RecordSet) vh.value;
    }

    // Runs even when allRecords was already loaded, priming the joined cache for the session
    // owner.
    getJoinedRecordSet();
  }

  public static synchronized void clear() {
    allRecords = null;
    joinedCache.clear();
  }

  static {
    BufferPool.register(SysUnitHierarchyHelper.class, "clear");
  }

  public static RecordSet getRecordSet() {
    if (allRecords == null)
      load();

    return allRecords;
  }

  public static RecordSet getJoinedRecordSet(BigDecimal ownerId) {
    if (ownerId == null) {
      // A null owner is resolved to the session's OWNER_ID before the cache lookup.
      ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
    }

    RecordSet joinedRecords = joinedCache.get(ownerId);

    if (joinedRecords == null) {
      SysUnitHierarchy sysUnitHierarchy = (SysUnitHierarchy) (new RMIProxy(
          Consumer.getDefaultConsumer().
          getSession())).newStub(SysUnitHierarchy.class);
      VariantHolder vh = new VariantHolder();

      vh.value = new TransientRecordSet();
      VariantHolder errorHolder = new VariantHolder();

      try {
        if (!sysUnitHierarchy.listJoined(ownerId, vh, errorHolder))
        throw new Exception( (String) errorHolder.value);

      }
      catch (Exception ex) {
        throw new RuntimeException(ex.getMessage());
      }
      joinedRecords = (RecordSet) vh.value;
      joinedCache.put(ownerId, joinedRecords);
    }
    return joinedRecords;
  }

  public static RecordSet getJoinedRecordSet() {
    return getJoinedRecordSet(null);
  }
}
