/*
 * Stand-in for JIDE's HssfTableUtils (not in jide-oss), written for this project from its
 * callers; not the original library. Writes what a JTable shows (its column names, then every
 * row) to a sheet of an .xls workbook through Apache POI. A CellValueConverter can change each
 * value before it is written and choose the cell's data format.
 */
package com.jidesoft.hssf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;

public class HssfTableUtils {

    /** Turns a table value into the value written, and picks its data format (-1: by type). */
    public interface CellValueConverter {
        Object convert(JTable table, Object value, int row, int column);

        int getDataFormat(JTable table, Object value, int row, int column);
    }

    /**
     * Writes the table to the file as a sheet of the given name. With append the sheet is added to
     * the workbook already in the file (when there is one); otherwise the file is replaced.
     */
    public static boolean export(JTable table, String fileName, String sheetName, boolean append,
            CellValueConverter converter) throws IOException {
        File file = new File(fileName);
        Workbook workbook;
        if (append && file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                workbook = new HSSFWorkbook(in);
            }
        } else {
            workbook = new HSSFWorkbook();
        }
        try {
            writeSheet(workbook, table, sheetName, converter);
            try (OutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
        } finally {
            workbook.close();
        }
        return true;
    }

    static void writeSheet(Workbook workbook, JTable table, String sheetName, CellValueConverter converter) {
        String base = WorkbookUtil.createSafeSheetName(sheetName == null || sheetName.isEmpty() ? "Sheet" : sheetName);
        String name = base;
        for (int i = 2; workbook.getSheet(name) != null; i++) {
            name = WorkbookUtil.createSafeSheetName(base + " (" + i + ")");
        }
        Sheet sheet = workbook.createSheet(name);

        CellStyle headerStyle = workbook.createCellStyle();
        Font bold = workbook.createFont();
        bold.setBold(true);
        headerStyle.setFont(bold);
        Map<Integer, CellStyle> formatStyles = new HashMap<>();
        short dateFormat = workbook.createDataFormat().getFormat("yyyy-mm-dd");
        short dateTimeFormat = workbook.createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss");

        int columns = table.getColumnCount();
        Row header = sheet.createRow(0);
        for (int c = 0; c < columns; c++) {
            Cell cell = header.createCell(c);
            cell.setCellValue(table.getColumnName(c));
            cell.setCellStyle(headerStyle);
        }
        for (int r = 0; r < table.getRowCount(); r++) {
            Row row = sheet.createRow(r + 1);
            for (int c = 0; c < columns; c++) {
                Object value = table.getValueAt(r, c);
                int format = -1;
                if (converter != null) {
                    value = converter.convert(table, value, r, c);
                    format = converter.getDataFormat(table, value, r, c);
                }
                if (value == null) {
                    continue;
                }
                Cell cell = row.createCell(c);
                if (value instanceof Number) {
                    cell.setCellValue(((Number) value).doubleValue());
                } else if (value instanceof Boolean) {
                    cell.setCellValue((Boolean) value);
                } else if (value instanceof Date) {
                    cell.setCellValue((Date) value);
                    if (format < 0) {
                        format = isMidnight((Date) value) ? dateFormat : dateTimeFormat;
                    }
                } else if (value instanceof Calendar) {
                    cell.setCellValue((Calendar) value);
                    if (format < 0) {
                        format = dateTimeFormat;
                    }
                } else {
                    cell.setCellValue(value.toString());
                }
                if (format >= 0) {
                    int f = format;
                    cell.setCellStyle(formatStyles.computeIfAbsent(f, k -> {
                        CellStyle style = workbook.createCellStyle();
                        style.setDataFormat((short) f);
                        return style;
                    }));
                }
            }
        }
        for (int c = 0; c < columns; c++) {
            sheet.setColumnWidth(c, Math.min(255 * 256, Math.max(8, table.getColumnModel().getColumn(c).getWidth() / 7) * 256));
        }
    }

    private static boolean isMidnight(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0
                && c.get(Calendar.MILLISECOND) == 0;
    }
}
