/*
 * Supplies the socket definitions and grid-to-socket field maps that DataPipeline reads, because
 * the static block installs a Store as DataPipeline.definition. The socket list and its field rows
 * are fetched together by load() through a SysDataSocket stub on first use. Per-grid input and
 * output socket lists and field maps are fetched lazily through a SysDataPipelineDefinition stub
 * and kept in four maps keyed by grid name. Saves go to the server first, then patch any cached
 * record sets in place so later reads match without a refetch. clear() drops every cache, so the
 * next read fetches again.
 */
package com.jalratro.workbench.config.client;

import com.borland.dbswing.DataPipeline;
import com.borland.dbswing.DataPipelineDefinition;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.config.intf.SysDataPipelineDefinition;
import com.jalratro.workbench.config.intf.SysDataSocket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SysDataPipelineDefinitionHelper {

  /**
   * Both are filled together by load(); null means not loaded yet or cleared.
   */
  private static RecordSet
    socketList = null,
    socketDetails = null;
  /**
   * Each map is keyed by grid name and holds the record set the server returned for that grid; the
   * maps are created on first use and nulled by clear(), and a missing entry means the next read
   * fetches it.
   */
  private static HashMap<String, RecordSet>
    outputGridCache = null,
    outputMapCache = null,
    inputGridCache = null,
    inputMapCache = null;

  static {
    // Runs once, when this class is initialized, so the Store is DataPipeline's definition source
    // only after something has touched this class.
    DataPipeline.definition = new Store();
    // Hands BufferPool this class and the name of clear(), the static method that drops all caches
    // here.
    BufferPool.register(SysDataPipelineDefinitionHelper.class, "clear");
  }

  /**
   * Keeps no state of its own; every method reads or patches the outer class's static record sets
   * and caches.
   */
  private static class Store implements DataPipelineDefinition {

    @SuppressWarnings("unchecked")
    @Override
    public ArrayList<HashMap<String, Object>> listSocket() {
      // Only socketList is tested, since load() always assigns socketList and socketDetails
      // together.
      if (socketList == null) {
        SysDataPipelineDefinitionHelper.load();
      }
      // Each socket becomes a map of DS_NAME (the DSK_ID) and DS_CAP (the DSK_NAME); a record with
      // DSK_ID "S1" and DSK_NAME "Orders" yields {DS_NAME=S1, DS_CAP=Orders}.
      ArrayList result = new ArrayList<>();
      for (int i = 0; i < socketList.recordCount(); i++) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("DS_NAME", socketList.getRecord(i).getField("DSK_ID").getString());
        map.put("DS_CAP", socketList.getRecord(i).getField("DSK_NAME").getString());
        result.add(map);
      }
      return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public ArrayList<HashMap<String, Object>> fetchSocket(String dsName) {
      if (socketDetails == null) {
        SysDataPipelineDefinitionHelper.load();
      }
      ArrayList result = new ArrayList();
      // Scans the field rows of all sockets and keeps those of dsName in record order; an unknown
      // name yields an empty list.
      for (int i = 0; i < socketDetails.recordCount(); i++) {
        Record record = socketDetails.getRecord(i);
        if (record.getField("DSK_ID").getString().equals(dsName)) {
          HashMap map = new HashMap();
          map.put("COL_NAME", record.getField("FLD_ID").getString());
          result.add(map);
        }
      }
      return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public ArrayList<String> listSocketInputByGrid(String gridName) {
      if (inputGridCache == null) {
        inputGridCache = new HashMap<>();
      }
      // A missing entry triggers a remote fetch; a fetched record set with no rows is cached too
      // and is not fetched again until clear().
      RecordSet rs = inputGridCache.get(gridName);
      if (rs == null) {
        // A fresh stub is built on the default consumer's session for each fetch.
        SysDataPipelineDefinition intf = (SysDataPipelineDefinition) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysDataPipelineDefinition.class);
        VariantHolder value = new VariantHolder();
        // The server fills this empty record set through the holder, and the result is read back
        // from value.value below.
        value.value = new TransientRecordSet();
        VariantHolder message = new VariantHolder();
        try {
          // A false return becomes an exception carrying the server message, which the catch
          // rewraps as a RuntimeException with only that message; nothing is cached on failure.
          if (!intf.listSocketInputByGrid(gridName, value, message)) {
            throw new Exception((String) message.value);
          }
        } catch (Exception e) {
          throw new RuntimeException(e.getMessage());
        }

        rs = (RecordSet) value.value;
        inputGridCache.put(gridName, rs);
      }

      // Returns the DSK_ID of each cached row in record order.
      ArrayList result = new ArrayList();
      for (int i = 0; i < rs.recordCount(); i++) {
        result.add(rs.getRecord(i).getField("DSK_ID").getString());
      }
      return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public HashMap<String, String> fetchInputMap(String gridName, String dsName) {
      if (inputMapCache == null) {
        inputMapCache = new HashMap<>();
      }
      // One fetch brings the detail rows of every socket for the grid, so later calls for any
      // dsName on that grid reuse it.
      RecordSet rs = inputMapCache.get(gridName);
      if (rs == null) {
        SysDataPipelineDefinition intf = (SysDataPipelineDefinition) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysDataPipelineDefinition.class);
        VariantHolder value = new VariantHolder();
        value.value = new TransientRecordSet();
        VariantHolder message = new VariantHolder();
        try {
          if (!intf.listSocketInputDetailByGrid(gridName, value, message)) {
            throw new Exception((String) message.value);
          }
        } catch (Exception e) {
          throw new RuntimeException(e.getMessage());
        }

        rs = (RecordSet) value.value;
        inputMapCache.put(gridName, rs);
      }

      // Maps grid field to socket field; a row DSK_ID "S1", GRID_FLD_ID "QTY", SCK_FLD_ID "AMOUNT"
      // makes fetchInputMap(g, "S1") return {QTY=AMOUNT}, and a repeated grid field keeps the
      // later row.
      HashMap result = new HashMap();
      for (int i = 0; i < rs.recordCount(); i++) {
        if (rs.getRecord(i).getField("DSK_ID").getString().equals(dsName)) {
          result.put(rs.getRecord(i).getField("GRID_FLD_ID").getString(),
              rs.getRecord(i).getField("SCK_FLD_ID").getString());
        }
      }

      return result;
    }

    @Override
    public void saveInputMap(String gridName, String dsName, HashMap<String, String> fieldNameMap) {
      // The server save happens first and throws before any cache is touched, so a failed save
      // leaves the caches as they were.
      SysDataPipelineDefinition intf = (SysDataPipelineDefinition) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysDataPipelineDefinition.class);
      VariantHolder message = new VariantHolder();
      try {
        if (!intf.saveInputMap(gridName, dsName, fieldNameMap, message)) {
          throw new Exception((String) message.value);
        }
      } catch (Exception e) {
        throw new RuntimeException(e.getMessage());
      }

      if (inputGridCache == null) {
        inputGridCache = new HashMap<>();
      }
      // Cached sets are patched only if this grid was already fetched; otherwise the next read
      // fetches the saved state.
      RecordSet rs = inputGridCache.get(gridName);
      if (rs != null) {
        // The code treats a negative row as not found. An empty map drops dsName from the grid's
        // socket list; a non-empty map adds it when absent, and an existing row is left alone.
        int row = rs.locate(0, "DSK_ID", dsName, 0);
        if (fieldNameMap.size() <= 0) {
          if (row >= 0) {
            rs.delete(row);
          }
        } else if (row < 0) {
          // Only DSK_ID is set on the new row, which is the only field listSocketInputByGrid
          // reads.
          Record r = rs.append();
          r.getField("DSK_ID").setString(dsName);
          r.post();
        }
      }

      if (inputMapCache == null) {
        inputMapCache = new HashMap<>();
      }
      rs = inputMapCache.get(gridName);
      if (rs != null) {
        // Walks backwards so deleting a row does not shift the indices still to be visited.
        for (int i = rs.recordCount() - 1; i >= 0; i--) {
          if (rs.getRecord(i).getField("DSK_ID").getString().equals(dsName)) {
            rs.delete(i);
          }
        }
        // Re-adds one row per entry, with keys as grid field ids and values as socket field ids,
        // the layout fetchInputMap reads back.
        Iterator<String> i = fieldNameMap.keySet().iterator();
        while (i.hasNext()) {
          String key = i.next();
          Record r = rs.append();
          r.getField("DSK_ID").setString(dsName);
          r.getField("GRID_FLD_ID").setString(key);
          r.getField("SCK_FLD_ID").setString(fieldNameMap.get(key));
          r.post();
        }
      }
    }

    @SuppressWarnings("unchecked")
    @Override
    public ArrayList<String> listSocketOutputByGrid(String gridName) {
      if (outputGridCache == null) {
        outputGridCache = new HashMap<>();
      }
      // Same fetch-and-cache flow as listSocketInputByGrid, against the output cache and remote
      // call.
      RecordSet rs = outputGridCache.get(gridName);
      if (rs == null) {
        SysDataPipelineDefinition intf = (SysDataPipelineDefinition) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysDataPipelineDefinition.class);
        VariantHolder value = new VariantHolder();
        value.value = new TransientRecordSet();
        VariantHolder message = new VariantHolder();
        try {
          if (!intf.listSocketOutputByGrid(gridName, value, message)) {
            throw new Exception((String) message.value);
          }
        } catch (Exception e) {
          throw new RuntimeException(e.getMessage());
        }

        rs = (RecordSet) value.value;
        outputGridCache.put(gridName, rs);
      }

      ArrayList result = new ArrayList();
      for (int i = 0; i < rs.recordCount(); i++) {
        result.add(rs.getRecord(i).getField("DSK_ID").getString());
      }
      return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public HashMap<String, String> fetchOutputMap(String gridName, String dsName) {
      if (outputMapCache == null) {
        outputMapCache = new HashMap<>();
      }
      RecordSet rs = outputMapCache.get(gridName);
      if (rs == null) {
        SysDataPipelineDefinition intf = (SysDataPipelineDefinition) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysDataPipelineDefinition.class);
        VariantHolder value = new VariantHolder();
        value.value = new TransientRecordSet();
        VariantHolder message = new VariantHolder();
        try {
          if (!intf.listSocketOutputDetailByGrid(gridName,
              value, message)) {
            throw new Exception((String) message.value);
          }
        } catch (Exception e) {
          throw new RuntimeException(e.getMessage());
        }

        rs = (RecordSet) value.value;
        outputMapCache.put(gridName, rs);
      }

      // The output map is reversed against the input one: key is the socket field, value is the
      // grid field.
      HashMap result = new HashMap();
      for (int i = 0; i < rs.recordCount(); i++) {
        if (rs.getRecord(i).getField("DSK_ID").getString().equals(dsName)) {
          result.put(rs.getRecord(i).getField("SCK_FLD_ID").getString(),
              rs.getRecord(i).getField("GRID_FLD_ID").getString());
        }
      }

      return result;
    }

    @Override
    public void saveOutputMap(String gridName, String dsName, HashMap<String, String> fieldNameMap) {
      // Same order as saveInputMap: server save first, then patch only grids already cached.
      SysDataPipelineDefinition intf = (SysDataPipelineDefinition) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysDataPipelineDefinition.class);
      VariantHolder message = new VariantHolder();
      try {
        if (!intf.saveOutputMap(gridName, dsName, fieldNameMap, message)) {
          throw new Exception((String) message.value);
        }
      } catch (Exception e) {
        throw new RuntimeException(e.getMessage());
      }

      if (outputGridCache == null) {
        outputGridCache = new HashMap<>();
      }
      RecordSet rs = outputGridCache.get(gridName);
      if (rs != null) {
        int row = rs.locate(0, "DSK_ID", dsName, 0);
        if (fieldNameMap.size() <= 0) {
          if (row >= 0) {
            rs.delete(row);
          }
        } else if (row < 0) {
          Record r = rs.append();
          r.getField("DSK_ID").setString(dsName);
          r.post();
        }
      }

      if (outputMapCache == null) {
        outputMapCache = new HashMap<>();
      }
      rs = outputMapCache.get(gridName);
      if (rs != null) {
        for (int i = rs.recordCount() - 1; i >= 0; i--) {
          if (rs.getRecord(i).getField("DSK_ID").getString().equals(dsName)) {
            rs.delete(i);
          }
        }
        Iterator<String> i = fieldNameMap.keySet().iterator();
        while (i.hasNext()) {
          String key = i.next();
          Record r = rs.append();
          r.getField("DSK_ID").setString(dsName);
          // Here the keys of fieldNameMap are socket field ids, the opposite of saveInputMap,
          // matching fetchOutputMap's layout.
          r.getField("SCK_FLD_ID").setString(key);
          r.getField("GRID_FLD_ID").setString(fieldNameMap.get(key));
          r.post();
        }
      }
    }
  }

  /**
   * Fetches the socket list with a null first argument and then all field rows; both fields are
   * assigned only after both calls succeed, so a failure leaves the earlier values in place.
   */
  public static synchronized void load() {
    SysDataSocket intf = (SysDataSocket) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysDataSocket.class);
    VariantHolder
      list = new VariantHolder(),
      details = new VariantHolder();
    list.value = new TransientRecordSet();
    details.value = new TransientRecordSet();
    VariantHolder message = new VariantHolder();
    try {
      if (!intf.list(null, list, message)) {
        throw new Exception((String) message.value);
      }
      if (!intf.listAllDetail(details, message)) {
        throw new Exception((String) message.value);
      }
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage());
    }

    socketList = (RecordSet) list.value;
    socketDetails = (RecordSet) details.value;
  }

  /**
   * Nulls every cache; the Store's next read calls load() or refetches that grid.
   */
  public static synchronized void clear() {
    socketList
      = socketDetails = null;
    outputGridCache
      = outputMapCache
      = inputGridCache
      = inputMapCache = null;
  }

}
