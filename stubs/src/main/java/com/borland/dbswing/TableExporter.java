// Stand-in for com.borland.dbswing.TableExporter (Borland dbSwing), written for this project from its callers; not the original library.
package com.borland.dbswing;

import java.io.IOException;

/**
 * Writes a table to a file: open the file, optionally write one title line, write the rows, close.
 * Row values are plain Java objects (String, Number, java.util.Date and its sql subclasses,
 * Boolean, byte[], null).
 */
public interface TableExporter {

  void open(String path) throws IOException;

  void writeTitle(String[] titles) throws IOException;

  void writeRow(Object[] values) throws IOException;

  void close() throws IOException;
}
