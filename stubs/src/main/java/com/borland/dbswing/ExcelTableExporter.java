// Stand-in for com.borland.dbswing.ExcelTableExporter (Borland dbSwing), written for this project from its callers; not the original library.
package com.borland.dbswing;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Writes a table as an Excel 97-2003 workbook (.xls) through Apache POI.
 */
public class ExcelTableExporter extends WorkbookTableExporter {

  public ExcelTableExporter() {
  }

  protected Workbook createWorkbook() {
    return new HSSFWorkbook();
  }

  protected int getMaxRows() {
    return 65536;
  }

  protected int getMaxColumns() {
    return 256;
  }
}
