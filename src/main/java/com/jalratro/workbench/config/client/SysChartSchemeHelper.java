/*
 * Supplies ChartPanel with a chart-scheme store backed by the remote SysChartScheme service, and
 * keeps a cache of scheme lists per grid. Loading the class runs the static block. That block
 * installs a Store as ChartPanel.schemeStore and registers clear with BufferPool, so the cache can
 * be emptied through the pool. Store.list returns a grid's set from the cache, or fetches and
 * caches it. add, modify and remove go straight to the service and leave the cache as it is, so
 * list returns the earlier set until clear runs.
 */
package com.jalratro.workbench.config.client;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.config.intf.SysChartScheme;
import com.jalratro.workbench.panelbase.ChartPanel;

import java.util.HashMap;

public class SysChartSchemeHelper {
  public static synchronized void load() {
  }

  public static synchronized void clear() {
    // Drops every cached set, so the next list call for each grid fetches from the server again.
    schemeSetCache.clear();
  }

  static {
    ChartPanel.schemeStore = new Store();

    BufferPool.register(SysChartSchemeHelper.class, "clear");
  }

  /**
   * Keyed by grid id; filled only by Store.list and emptied only by clear.
   */
  private static HashMap<String, RecordSet> schemeSetCache = new HashMap<String, RecordSet>();

  private static class Store implements ChartPanel.SchemeStore {
    public RecordSet list(String gridId) {
      RecordSet set = schemeSetCache.get(gridId);

      if (set == null) {
        try {
          SysChartScheme stub = (SysChartScheme) new RMIProxy(
              Consumer.getDefaultConsumer().getSession()).
              newStub(SysChartScheme.class);
          VariantHolder resultSetHolder = new VariantHolder(),
              paramHolder = new VariantHolder();

          // The result holder starts with an empty TransientRecordSet; after a successful call its
          // value is read back as the grid's set.
          resultSetHolder.value = new TransientRecordSet();

          if (!stub.listByGridId(gridId, resultSetHolder,
                                paramHolder)) {
            // On a false return, paramHolder carries the error text, which becomes this
            // exception's message.
            throw new Exception( (String) paramHolder.value);
          }

          set = (RecordSet) resultSetHolder.value;

          // Only a successful fetch is cached, so a grid whose fetch failed is asked for again on
          // the next call.
          schemeSetCache.put(gridId, set);
        }
        catch (Exception ex) {
          // Only the message is kept, so the original exception's type and stack trace do not
          // reach the caller.
          throw new RuntimeException(ex.getMessage());
        }
      }

      return set;
    }

    public void add(String gridId, String schemeName, Record fieldList) {
      try {
        SysChartScheme stub = (SysChartScheme) new RMIProxy(
            Consumer.getDefaultConsumer().getSession()).
            newStub(SysChartScheme.class);
        VariantHolder paramHolder = new VariantHolder();

        if (!stub.add(gridId, schemeName, fieldList, paramHolder)) {
          throw new Exception( (String) paramHolder.value);
        }
      }
      catch (Exception ex) {
        throw new RuntimeException(ex.getMessage());
      }
    }

    public void modify(String gridId, String schemeName, Record fieldList) {
      try {
        SysChartScheme stub = (SysChartScheme) new RMIProxy(
            Consumer.getDefaultConsumer().getSession()).
            newStub(SysChartScheme.class);
        VariantHolder paramHolder = new VariantHolder();

        if (!stub.modify(gridId, schemeName, fieldList, paramHolder)) {
          throw new Exception( (String) paramHolder.value);
        }
      }
      catch (Exception ex) {
        throw new RuntimeException(ex.getMessage());
      }
    }

    public void remove(String gridId, String schemeName) {
      try {
        SysChartScheme stub = (SysChartScheme) new RMIProxy(
            Consumer.getDefaultConsumer().getSession()).
            newStub(SysChartScheme.class);
        VariantHolder paramHolder = new VariantHolder();

        if (!stub.remove(gridId, schemeName, paramHolder)) {
          throw new Exception( (String) paramHolder.value);
        }
      }
      catch (Exception ex) {
        throw new RuntimeException(ex.getMessage());
      }
    }
  }
}
