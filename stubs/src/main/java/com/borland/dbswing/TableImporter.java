// Part of the stand-in for Borland dbSwing (com.borland.dbswing), written for this project; not the original library.
package com.borland.dbswing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Reads the files the exporters write: tab separated UTF-8 text (quoted values as
 * TextTableExporter writes them) and Excel workbooks (.xls, .xlsx; every sheet, in order). Each
 * line or sheet row becomes an array of values: String, Double, Boolean, java.util.Date or null.
 */
final class TableImporter {

  private TableImporter() {
  }

  static List<Object[]> read(File file) throws IOException {
    String name = file.getName().toLowerCase();
    if (name.endsWith(".xls") || name.endsWith(".xlsx")) {
      return readWorkbook(file);
    }
    return readText(file);
  }

  static List<Object[]> readText(File file) throws IOException {
    List<Object[]> rows = new ArrayList<>();
    StringBuilder all = new StringBuilder();
    try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file),
        StandardCharsets.UTF_8))) {
      char[] buffer = new char[8192];
      int n;
      while ((n = in.read(buffer)) > 0) {
        all.append(buffer, 0, n);
      }
    }
    int i = all.length() > 0 && all.charAt(0) == '\uFEFF' ? 1 : 0;
    List<Object> row = new ArrayList<>();
    StringBuilder value = new StringBuilder();
    boolean quoted = false;
    boolean any = false;
    for (; i < all.length(); i++) {
      char c = all.charAt(i);
      if (quoted) {
        if (c == '"') {
          if (i + 1 < all.length() && all.charAt(i + 1) == '"') {
            value.append('"');
            i++;
          } else {
            quoted = false;
          }
        } else {
          value.append(c);
        }
      } else if (c == '"' && value.length() == 0) {
        quoted = true;
        any = true;
      } else if (c == '\t') {
        row.add(value.toString());
        value.setLength(0);
        any = true;
      } else if (c == '\r' || c == '\n') {
        if (c == '\r' && i + 1 < all.length() && all.charAt(i + 1) == '\n') {
          i++;
        }
        row.add(value.toString());
        rows.add(row.toArray());
        row = new ArrayList<>();
        value.setLength(0);
        any = false;
      } else {
        value.append(c);
        any = true;
      }
    }
    if (any || value.length() > 0) {
      row.add(value.toString());
      rows.add(row.toArray());
    }
    return rows;
  }

  static List<Object[]> readWorkbook(File file) throws IOException {
    List<Object[]> rows = new ArrayList<>();
    try (Workbook workbook = WorkbookFactory.create(file, null, true)) {
      for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
        Sheet sheet = workbook.getSheetAt(s);
        // A later sheet that repeats the title line of the first (as the exporters write
        // it when a sheet is full) continues the rows without it.
        boolean skipTitle = s > 0 && !rows.isEmpty();
        for (int r = sheet.getFirstRowNum(); r <= sheet.getLastRowNum(); r++) {
          Row row = sheet.getRow(r);
          if (row == null || row.getLastCellNum() <= 0) {
            continue;
          }
          Object[] values = new Object[row.getLastCellNum()];
          for (int c = 0; c < values.length; c++) {
            values[c] = value(row.getCell(c));
          }
          if (skipTitle) {
            skipTitle = false;
            if (java.util.Arrays.equals(values, rows.get(0))) {
              continue;
            }
          }
          rows.add(values);
        }
      }
    }
    return rows;
  }

  private static Object value(Cell cell) {
    if (cell == null) {
      return null;
    }
    CellType type = cell.getCellType();
    if (type == CellType.FORMULA) {
      type = cell.getCachedFormulaResultType();
    }
    switch (type) {
    case STRING:
      return cell.getStringCellValue();
    case NUMERIC:
      if (DateUtil.isCellDateFormatted(cell)) {
        return cell.getDateCellValue();
      }
      return cell.getNumericCellValue();
    case BOOLEAN:
      return cell.getBooleanCellValue();
    default:
      return null;
    }
  }
}
