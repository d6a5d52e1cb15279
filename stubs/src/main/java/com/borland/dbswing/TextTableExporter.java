// Stand-in for com.borland.dbswing.TextTableExporter (Borland dbSwing), written for this project from its callers; not the original library.
package com.borland.dbswing;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes a table as UTF-8 text, one line per row, values separated by tabs. A value that holds a
 * tab, a line break or a double quote is put in double quotes with inner quotes doubled, so
 * {@link TableImporter} reads the file back unchanged. Dates are written as yyyy-MM-dd, times as
 * HH:mm:ss, timestamps as yyyy-MM-dd HH:mm:ss, numbers in plain notation.
 */
public class TextTableExporter implements TableExporter {

  private Writer writer;

  public TextTableExporter() {
  }

  public void open(String path) throws IOException {
    close();
    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8));
  }

  public void writeTitle(String[] titles) throws IOException {
    writeLine(titles);
  }

  public void writeRow(Object[] values) throws IOException {
    writeLine(values);
  }

  private void writeLine(Object[] values) throws IOException {
    if (writer == null) {
      throw new IOException("The exporter is not open");
    }
    StringBuilder line = new StringBuilder();
    for (int i = 0; values != null && i < values.length; i++) {
      if (i > 0) {
        line.append('\t');
      }
      line.append(quote(TableValues.toText(values[i])));
    }
    line.append("\r\n");
    writer.write(line.toString());
  }

  static String quote(String text) {
    if (text.indexOf('\t') < 0 && text.indexOf('\n') < 0 && text.indexOf('\r') < 0
        && text.indexOf('"') < 0) {
      return text;
    }
    return '"' + text.replace("\"", "\"\"") + '"';
  }

  public void close() throws IOException {
    if (writer != null) {
      try {
        writer.close();
      } finally {
        writer = null;
      }
    }
  }
}
