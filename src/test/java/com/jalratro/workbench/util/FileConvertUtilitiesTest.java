/*
 * Builds a three-field record set with one full row and one row holding only a code, and marshals
 * it. The bytes are written once as a .dat file and once zipped under the entry t.dat as a .datx
 * file. Each file is then converted to tab-separated text with
 * FileConvertUtilities.dataFileToPlainFile. The second argument marks the zipped input, and the
 * last decides whether a title line is written.
 */
package com.jalratro.workbench.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalratro.econnect.dataformat.DataType;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileConvertUtilitiesTest {

  @Test
  void writesADataFileAsTabSeparatedText(@TempDir Path dir) throws Exception {
    RecordFormat format = new RecordFormat("T");
    format.appendField(new RecordFieldFormat("CODE", "Code", DataType.VARCHAR, 10, 0));
    // The empty label makes the title line show the field name AMOUNT.
    format.appendField(new RecordFieldFormat("AMOUNT", "", DataType.NUMBER, 12, 2));
    format.appendField(new RecordFieldFormat("DUE", "Due", DataType.DATE, 0, 0));
    RecordSet set = new RecordSet(format);
    Record row = set.append();
    row.getField("CODE").setString("A1");
    row.getField("AMOUNT").setNumber(new BigDecimal("12.50"));
    row.getField("DUE").setAsObject(java.sql.Date.valueOf("2024-02-29"));
    // Only CODE is set in the second row; AMOUNT and DUE stay null and come out as empty columns.
    set.append().getField("CODE").setString("B2");
    set.post();
    byte[] bytes = set.marshal();

    Path dat = dir.resolve("t.dat");
    Files.write(dat, bytes);
    Path datx = dir.resolve("t.datx");
    // The entry name matches the plain file, so both conversions read identical bytes.
    try (OutputStream out = Files.newOutputStream(datx); ZipOutputStream zip = new ZipOutputStream(out)) {
      zip.putNextEntry(new ZipEntry("t.dat"));
      zip.write(bytes);
    }

    // A field without a label is titled with its name; null values are written empty.
    String expected = "Code\tAMOUNT\tDue\nA1\t12.50\t2024-02-29\nB2\t\t\n";
    FileConvertUtilities.dataFileToPlainFile(dat.toString(), false, dir.resolve("a.txt").toString(), "txt", true);
    // Line endings are normalised so the check does not depend on the platform's separator.
    assertEquals(expected, Files.readString(dir.resolve("a.txt"), StandardCharsets.UTF_8).replace("\r\n", "\n"));
    FileConvertUtilities.dataFileToPlainFile(datx.toString(), true, dir.resolve("b.txt").toString(), "txt", false);
    // Without the title line, the expected text starts after its first newline.
    assertEquals(expected.substring(expected.indexOf('\n') + 1),
        Files.readString(dir.resolve("b.txt"), StandardCharsets.UTF_8).replace("\r\n", "\n"));
  }
}
