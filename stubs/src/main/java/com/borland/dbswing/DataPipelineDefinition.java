// Stand-in for com.borland.dbswing.DataPipelineDefinition (Borland dbSwing), written for this project from its callers; not the original library.
package com.borland.dbswing;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Where {@link DataPipeline} finds its sockets and the field maps between a grid (a
 * {@link JdbTable}, known by {@link JdbTable#getID()}) and a socket.
 * <ul>
 * <li>{@link #listSocket()}: every socket, as maps with "DS_NAME" (its id) and "DS_CAP" (its
 * caption);</li>
 * <li>{@link #fetchSocket(String)}: the fields of one socket, as maps with "COL_NAME";</li>
 * <li>input maps go from grid field to socket field, output maps from socket field to grid field;
 * saving an empty map removes the socket from the grid's list.</li>
 * </ul>
 */
public interface DataPipelineDefinition {

  ArrayList<HashMap<String, Object>> listSocket();

  ArrayList<HashMap<String, Object>> fetchSocket(String dsName);

  ArrayList<String> listSocketInputByGrid(String gridName);

  HashMap<String, String> fetchInputMap(String gridName, String dsName);

  void saveInputMap(String gridName, String dsName, HashMap<String, String> fieldNameMap);

  ArrayList<String> listSocketOutputByGrid(String gridName);

  HashMap<String, String> fetchOutputMap(String gridName, String dsName);

  void saveOutputMap(String gridName, String dsName, HashMap<String, String> fieldNameMap);
}
