// Stand-in for com.borland.dbswing.ExcelXTableExporter (Borland dbSwing), written for this project from its callers; not the original library.
package com.borland.dbswing;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Writes a table as an Excel 2007 workbook (.xlsx) through Apache POI, streaming the rows so that
 * large tables need little memory.
 */
public class ExcelXTableExporter extends WorkbookTableExporter {

  public ExcelXTableExporter() {
  }

  protected Workbook createWorkbook() {
    return new SXSSFWorkbook(200);
  }

  protected int getMaxRows() {
    return 1048576;
  }

  protected int getMaxColumns() {
    return 16384;
  }

  protected void finish(Workbook workbook, OutputStream out) throws IOException {
    super.finish(workbook, out);
    ((SXSSFWorkbook) workbook).dispose();
  }
}
