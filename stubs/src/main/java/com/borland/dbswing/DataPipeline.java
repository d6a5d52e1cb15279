// Stand-in for com.borland.dbswing.DataPipeline (Borland dbSwing), written for this project from its callers; not the original library.
package com.borland.dbswing;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Variant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Moves rows between grids through named sockets. A grid ({@link JdbTable}, known by
 * {@link JdbTable#getID()}) sends its selected rows into a socket: each socket field takes the
 * value of the grid field that the grid's output map names for it. Another grid takes the rows of
 * a socket: for each row it appends a row to its data set and fills each of its fields from the
 * socket field that its input map names. The sockets, their fields and the maps come from
 * {@link #definition}; the rows a socket holds stay in this process until the next send replaces
 * them.
 */
public class DataPipeline {

  /** Where the sockets and field maps are defined; null: no pipeline. */
  public static DataPipelineDefinition definition = null;

  private static final Map<String, List<HashMap<String, Object>>> sockets = new HashMap<>();

  private DataPipeline() {
  }

  /** The caption of a socket (its name when the definition has none). */
  static String caption(String dsName) {
    for (HashMap<String, Object> socket : definition.listSocket()) {
      if (dsName.equals(socket.get("DS_NAME"))) {
        Object cap = socket.get("DS_CAP");
        return cap == null || cap.toString().length() == 0 ? dsName : cap.toString();
      }
    }
    return dsName;
  }

  /** The field names of a socket. */
  static List<String> fields(String dsName) {
    List<String> fields = new ArrayList<>();
    for (HashMap<String, Object> field : definition.fetchSocket(dsName)) {
      Object name = field.get("COL_NAME");
      if (name != null) {
        fields.add(name.toString());
      }
    }
    return fields;
  }

  /** The number of rows a socket holds. */
  static synchronized int size(String dsName) {
    List<HashMap<String, Object>> rows = sockets.get(dsName);
    return rows == null ? 0 : rows.size();
  }

  /**
   * Sends rows of a table (the selected ones; all when none is selected) into a socket, replacing
   * what it held. Returns the number of rows sent.
   */
  static int send(JdbTable table, String dsName) {
    DataSet ds = table.getDataSet();
    HashMap<String, String> map = definition.fetchOutputMap(table.getID(), dsName);
    List<String> fields = fields(dsName);
    int[] rows = table.getSelectedRows();
    if (rows.length == 0) {
      rows = new int[ds.getRowCount()];
      for (int i = 0; i < rows.length; i++) {
        rows[i] = i;
      }
    }
    List<HashMap<String, Object>> out = new ArrayList<>();
    Variant v = new Variant();
    for (int row : rows) {
      HashMap<String, Object> values = new HashMap<>();
      for (String field : fields) {
        String gridField = map.get(field);
        if (gridField != null && ds.hasColumn(gridField) != null) {
          ds.getVariant(gridField, row, v);
          values.put(field, v.isNull() ? null : v.getAsObject());
        }
      }
      out.add(values);
    }
    synchronized (DataPipeline.class) {
      sockets.put(dsName, out);
    }
    return out.size();
  }

  /**
   * Appends the rows of a socket to a table's data set, each posted. Stops at the first refused
   * row (reported to the data set exception listeners). Returns the number of rows added.
   */
  static int receive(JdbTable table, String dsName) {
    HashMap<String, String> map = definition.fetchInputMap(table.getID(), dsName);
    List<HashMap<String, Object>> rows;
    synchronized (DataPipeline.class) {
      rows = sockets.get(dsName);
      rows = rows == null ? new ArrayList<>() : new ArrayList<>(rows);
    }
    return TableTransfer.appendRows(table, rows, (ds, values) -> {
      for (Map.Entry<String, String> entry : map.entrySet()) {
        Column c = ds.hasColumn(entry.getKey());
        if (c == null || c.isCalculated() || !values.containsKey(entry.getValue())) {
          continue;
        }
        Object value = values.get(entry.getValue());
        Variant v = new Variant();
        if (value == null) {
          v.setAssignedNull();
        } else {
          v.setAsObject(value, c.getDataType());
        }
        ds.setVariant(c.getColumnName(), v);
      }
    }, (values, e) -> e);
  }
}
