// Part of the stand-in for Borland dbSwing (com.borland.dbswing), written for this project; not the original library.
package com.borland.dbswing;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Common part of the spreadsheet exporters (Apache POI). Numbers become numeric cells, dates and
 * times date cells with a matching format, booleans boolean cells, everything else text. When a
 * sheet is full, the rows go on in a new sheet that repeats the title line.
 */
abstract class WorkbookTableExporter implements TableFormattableExporter {

  private String path;
  private Workbook workbook;
  private Sheet sheet;
  private int rowIndex;
  private String[] titles;
  private int[] widths;
  private CellStyle titleStyle, dateStyle, timeStyle, timestampStyle;

  /** A new empty workbook of the exporter's file format. */
  protected abstract Workbook createWorkbook();

  /** The largest number of rows of one sheet. */
  protected abstract int getMaxRows();

  /** The largest number of columns of one sheet. */
  protected abstract int getMaxColumns();

  /** Writes the workbook and releases what it holds. */
  protected void finish(Workbook workbook, OutputStream out) throws IOException {
    workbook.write(out);
  }

  public void setColumnWidths(int[] widths) {
    this.widths = widths == null ? null : widths.clone();
    if (sheet != null) {
      applyWidths();
    }
  }

  public void open(String path) throws IOException {
    if (workbook != null) {
      close();
    }
    this.path = path;
    // The file is created now so that a bad path fails here, not at close.
    new FileOutputStream(path).close();
    workbook = createWorkbook();
    Font bold = workbook.createFont();
    bold.setBold(true);
    titleStyle = workbook.createCellStyle();
    titleStyle.setFont(bold);
    short dateFormat = workbook.createDataFormat().getFormat(TableValues.DATE_PATTERN);
    short timeFormat = workbook.createDataFormat().getFormat(TableValues.TIME_PATTERN);
    short timestampFormat = workbook.createDataFormat().getFormat(TableValues.TIMESTAMP_PATTERN);
    dateStyle = workbook.createCellStyle();
    dateStyle.setDataFormat(dateFormat);
    timeStyle = workbook.createCellStyle();
    timeStyle.setDataFormat(timeFormat);
    timestampStyle = workbook.createCellStyle();
    timestampStyle.setDataFormat(timestampFormat);
    titles = null;
    sheet = null;
  }

  private void newSheet() {
    sheet = workbook.createSheet("Sheet" + (workbook.getNumberOfSheets() + 1));
    rowIndex = 0;
    applyWidths();
    if (titles != null) {
      writeTitleRow();
    }
  }

  private void applyWidths() {
    if (widths == null) {
      return;
    }
    for (int i = 0; i < widths.length && i < getMaxColumns(); i++) {
      if (widths[i] > 0) {
        // Width in 1/256 of a character, at most 255 characters.
        sheet.setColumnWidth(i, Math.min(widths[i] + 2, 255) * 256);
      }
    }
  }

  private void checkOpen() throws IOException {
    if (workbook == null) {
      throw new IOException("The exporter is not open");
    }
  }

  public void writeTitle(String[] titles) throws IOException {
    checkOpen();
    this.titles = titles == null ? new String[0] : titles.clone();
    if (sheet == null) {
      newSheet();
    } else {
      writeTitleRow();
    }
  }

  private void writeTitleRow() {
    Row row = sheet.createRow(rowIndex++);
    for (int i = 0; i < titles.length && i < getMaxColumns(); i++) {
      Cell cell = row.createCell(i);
      cell.setCellValue(titles[i] == null ? "" : titles[i]);
      cell.setCellStyle(titleStyle);
    }
  }

  public void writeRow(Object[] values) throws IOException {
    checkOpen();
    if (sheet == null || rowIndex >= getMaxRows()) {
      newSheet();
    }
    Row row = sheet.createRow(rowIndex++);
    for (int i = 0; values != null && i < values.length && i < getMaxColumns(); i++) {
      Object value = values[i];
      if (value == null) {
        continue;
      }
      Cell cell = row.createCell(i);
      if (value instanceof Number) {
        if (value instanceof BigDecimal && ((BigDecimal) value).precision() > 15) {
          // More digits than a spreadsheet number keeps: written as text so none are lost.
          cell.setCellValue(((BigDecimal) value).toPlainString());
        } else {
          cell.setCellValue(((Number) value).doubleValue());
        }
      } else if (value instanceof Boolean) {
        cell.setCellValue(((Boolean) value).booleanValue());
      } else if (value instanceof java.util.Date) {
        cell.setCellValue((java.util.Date) value);
        cell.setCellStyle(value instanceof java.sql.Time ? timeStyle
            : value instanceof java.sql.Date ? dateStyle : timestampStyle);
      } else {
        String text = TableValues.toText(value);
        // A cell holds at most 32767 characters.
        cell.setCellValue(text.length() > 32767 ? text.substring(0, 32767) : text);
      }
    }
  }

  public void close() throws IOException {
    if (workbook == null) {
      return;
    }
    Workbook w = workbook;
    workbook = null;
    sheet = null;
    try {
      if (w.getNumberOfSheets() == 0) {
        w.createSheet("Sheet1");
      }
      try (OutputStream out = new FileOutputStream(path)) {
        finish(w, out);
      }
    } finally {
      w.close();
    }
  }
}
