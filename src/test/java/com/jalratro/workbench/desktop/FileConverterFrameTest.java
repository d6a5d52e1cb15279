/*
 * Converts the sample data file to an Excel 2007 workbook through the converter window and checks
 * the result with Apache POI. The file is copied under an archive-style name into a temporary
 * folder and an output folder is set. The run is confirmed by its closing dialog before the
 * workbook is opened.
 */
package com.jalratro.workbench.desktop;

import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.clientutil.ServiceScreens.press;
import static com.jalratro.workbench.desktop.ToolWindows.field;
import static com.jalratro.workbench.desktop.ToolWindows.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileConverterFrameTest {

  @Test
  void convertsTheSampleDataFileToXlsx(@TempDir Path dir) throws Exception {
    ToolWindows.assumeDisplay();
    // An archive-style name (group.table.n.dat) keeps all but its extension.
    Path data = dir.resolve("SYS.ITEM.0.dat");
    // The relative path needs the project root as the working directory.
    Files.copy(Path.of("samples/fileconverter/sample.dat"), data);
    Path out = Files.createDirectory(dir.resolve("out"));

    FileConverterFrame frame = onEdt(FileConverterFrame::new);
    try {
      run(() -> {
        ((JTextField) field(frame, "dataFileField")).setText(data.toString());
        ((JTextField) field(frame, "destDirField")).setText(out.toString());
        ((JRadioButton) field(frame, "excel2007TypeButton")).setSelected(true);
      });
      press(field(frame, "runButton"));
      // Waits up to 10 seconds for the end-of-run dialog and dismisses it; only then is the output
      // file read.
      assertNotNull(ToolWindows.answerDialog(10000));

      try (InputStream in = Files.newInputStream(out.resolve("SYS.ITEM.0.xlsx"));
           Workbook book = WorkbookFactory.create(in)) {
        Sheet sheet = book.getSheetAt(0);
        // getLastRowNum is zero-based, so 4 means rows 0 to 3: the header cell Code is in row 0,
        // and the checked values are in rows 2 and 3.
        assertEquals(4, sheet.getLastRowNum() + 1);
        assertEquals("Code", sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals("Rice cracker", sheet.getRow(2).getCell(1).getStringCellValue());
        assertEquals(18.0, sheet.getRow(3).getCell(2).getNumericCellValue());
      }
    } finally {
      ToolWindows.dispose(frame);
    }
  }
}
