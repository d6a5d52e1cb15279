/*
 * Converts a serialized record-set file, optionally the first entry of a zip, into an xls, xlsx or
 * text table. The whole source is read into memory and unmarshalled before the output file is
 * created. Each record's fields are then written as one row through the exporter chosen by
 * outType. Column titles come from field labels, falling back to names, and widths come from the
 * field formats.
 */
package com.jalratro.workbench.util;

import com.borland.dbswing.ExcelTableExporter;
import com.borland.dbswing.ExcelXTableExporter;
import com.borland.dbswing.TableExporter;
import com.borland.dbswing.TableFormattableExporter;
import com.borland.dbswing.TextTableExporter;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.zip.ZipInputStream;

public class FileConvertUtilities {

  private static ResourceBundle res = ResourceBundle.getBundle(
      FileConvertUtilities.class.getPackage().getName() + ".Res"
      );

  /**
   * Any existing output is deleted first, and a localized IOException is thrown if that fails.
   * outType "xls" or "xlsx" selects a spreadsheet exporter and anything else the text exporter. An
   * interrupt stops the export with InterruptedException and leaves a partly written file.
   */
  public static void dataFileToPlainFile(
      String sourcePath,
      boolean isZip,
      String outputPath,
      String outType,
      boolean needTitle
      ) throws java.lang.InterruptedException, DataException, IOException {
    File outPathF = new File(outputPath);
    if (outPathF.exists()) {
      if (!outPathF.getAbsoluteFile().delete()) {
        throw new IOException(MessageFormat.format(
            res.getString("MSG_FAILED_TO_DELETE_FILE"),
            outPathF.getName()
            ));
      }
    }
    RecordSet rs = new RecordSet();
    FileInputStream fis = new FileInputStream(
        new File(sourcePath)
        );
    ZipInputStream zis = null;
    try {
      InputStream is = isZip ?
          (zis = new ZipInputStream(fis)) :
          fis;
      // Moves to the first zip entry, which is the only one read.
      if (isZip) {
        ((ZipInputStream) is).getNextEntry();
      }
      // Copies the source in 0x8000-byte chunks, so the whole file is held in memory.
      ByteArrayOutputStream s = new ByteArrayOutputStream();
      byte[] b = new byte[0x8000];

      int k = 0;
      while ((k = is.read(b)) >= 0) {
        s.write(b, 0, k);
      }
      rs.unmarshal (s.toByteArray());
    } finally {
      if (zis != null) {
        zis.close();
        zis = null;
      }
      fis.close();
      fis = null;
    }
    // Created only after the source parses, so a failed read leaves no output file; any old one
    // was already deleted.
    outPathF.createNewFile();

    TableExporter out = outType.equals("xls") ?
        new ExcelTableExporter() :
        (outType.equals("xlsx") ?
          (TableExporter) new ExcelXTableExporter() :
          (TableExporter) new TextTableExporter());

    out.open(outputPath);
    try {
      ArrayList<RecordFieldFormat> rffl = rs.getFormat().getFields();
      String headline[] = new String[rffl.size()];
      int widths[] = new int[rffl.size()];
      for (int i = 0; i < rffl.size(); i++) {
        headline[i] = rffl.get(i).getLabel();
        if (headline[i] == null || headline[i].length() == 0) {
          headline[i] = rffl.get(i).getName();
        }
        widths[i] = rffl.get(i).getWidth();
      }
      // Widths are applied only by exporters that support formatting.
      if (out instanceof TableFormattableExporter) {
        ((TableFormattableExporter) out).setColumnWidths(widths);
      }
      if (needTitle) {
        out.writeTitle(headline);
      }

      int nr = rs.recordCount();
      // One array is refilled for every row, sized to the field count.
      Object[] ha = new Object[rffl.size()];
      for (int i = 0; i < nr; i++) {
        Record r = rs.getRecord(i);
        for (int j = 0; j < rffl.size(); j++) {
          ha[j] = r.getField(j).getAsObject();
        }
        out.writeRow(ha);
        // Checks for an interrupt after every tenth row; Thread.interrupted also clears the flag.
        if ((i + 1) % 10 == 0 && Thread.interrupted()) {
          throw new InterruptedException();
        }
      }
    } finally {
      // The exporter is closed on every path, including an interrupt or a field error.
      out.close();
    }
  }
}
