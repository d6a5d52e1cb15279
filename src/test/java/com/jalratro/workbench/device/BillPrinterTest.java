/*
 * Tests that bills reach the text bill printer "testbill" as one text file per page. One test
 * fills a two-row RecordSet and a parameter map, runs the receipt report with action print and
 * printer type billPrinter, and reads back page 0. The other hands a page-layout XML straight to
 * BillPrinter.printXml and checks the character grid it produces. Both tests read pages through
 * page(index), which maps page N to testbill.N.txt in BILLS. Each test deletes the pages it will
 * read beforehand, so a file left from an earlier run cannot satisfy the assertions.
 */
package com.jalratro.workbench.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.dataformat.DataType;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientutil.Report;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Bills on the text bill printer "testbill" (src/test/resources/testbill.bpt: 6 units a character,
 * 12 a line, files under target/device-test/bills): a receipt report printed through Report with
 * printer type billPrinter, and the line layout of a page-layout XML given directly.
 */
public class BillPrinterTest {

	/**
	 * Directory the printer writes its pages into. The static block creates it once per class
	 * load, so the first print has somewhere to write.
	 */
	private static final File BILLS = new File("target/device-test/bills");

	static {
		BILLS.mkdirs();
	}

	/**
	 * Reads every line of page index as UTF-8. A page that was never printed makes this throw,
	 * which fails the test instead of comparing against nothing.
	 */
	private static List<String> page(int index) throws Exception {
		return Files.readAllLines(new File(BILLS, "testbill." + index + ".txt").toPath(), StandardCharsets.UTF_8);
	}

	@Test
	public void receiptReportIsPrintedAsText() throws Exception {
		new File(BILLS, "testbill.0.txt").delete();
		RecordFormat format = new RecordFormat("RECEIPT");
		format.appendField(new RecordFieldFormat("PROD_NAME", "Product", DataType.VARCHAR, 40, 0));
		format.appendField(new RecordFieldFormat("AMOUNT", "Amount", DataType.NUMBER, 12, 2));
		RecordSet lines = new RecordSet(format);
		Record line = lines.append();
		line.getField("PROD_NAME").setString("Green tea");
		line.getField("AMOUNT").setNumber(new BigDecimal("12.50"));
		line = lines.append();
		line.getField("PROD_NAME").setString("Rice cake");
		line.getField("AMOUNT").setNumber(new BigDecimal("3.00"));
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("SHOP_NAME", "Tea House");
		parameters.put("TOTAL", "15.50");

		// The template is loaded from the classpath path given, with the parameters for the header
		// and total and the record set as its detail rows.
		Report report = new Report("com/jalratro/workbench/device/receipt.jrxml", parameters, lines);
		HashMap<String, String> run = new HashMap<String, String>();
		run.put("action", "print");
		run.put("printerType", "billPrinter");
		run.put("printerName", "testbill");
		report.run(run);

		List<String> page = page(0);
		assertEquals("               Tea House                ", page.get(0));
		assertEquals("----------------------------------------", page.get(2));
		assertEquals("Green tea                          12.50", page.get(3));
		assertEquals("Rice cake                           3.00", page.get(4));
		assertEquals("TOTAL                              15.50", page.get(5));

		// An unknown printer id is reported with the id it looked for.
		run.put("printerName", "nosuchprinter");
		// The same run map is reused with only printerName changed, so the failure can come only
		// from the unknown id.
		RuntimeException e = assertThrows(RuntimeException.class, () -> report.run(run));
		assertTrue(e.getMessage().contains("nosuchprinter"), e.getMessage());
	}

	@Test
	public void pageLayoutFromXml() throws Exception {
		new File(BILLS, "testbill.0.txt").delete();
		new File(BILLS, "testbill.1.txt").delete();
		// Two pages 120 wide (20 characters) and 48 high (4 lines): a boxed title over a vertical
		// rule between two columns, and a page with one right-aligned text.
		String xml = "<jasperPrint pageWidth='120' pageHeight='48'><page>"
				+ "<text textAlignment='Center'><reportElement x='0' y='0' width='120' height='12'/>"
				+ "<textContent>NO.42</textContent></text>"
				+ "<line><reportElement x='0' y='12' width='120' height='1'/></line>"
				+ "<text><reportElement x='0' y='24' width='54' height='12'/><textContent>A</textContent></text>"
				+ "<line><reportElement x='60' y='24' width='1' height='12'/></line>"
				+ "<text textAlignment='Right'><reportElement x='66' y='24' width='54' height='12'/>"
				+ "<textContent>9.90</textContent></text>"
				+ "</page><page><text textAlignment='Right'><reportElement x='0' y='0' width='120' height='12'/>"
				+ "<textContent>END</textContent></text></page></jasperPrint>";
		BillPrinter printer = BillPrinterFactory.getDevice("testbill");
		assertEquals("testbill", printer.getId());
		assertEquals("Receipt printer (text file)", printer.getName());
		printer.printXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

		List<String> first = page(0);
		// "NO.42" is centred in 20 columns: 15 spare columns split into 7 on the left and 8 on the
		// right.
		assertEquals("       NO.42        ", first.get(0));
		assertTrue(first.get(1).matches("-{20}"), first.get(1));
		// Text "A" sits at x=0, the vertical rule at x=60 becomes column 10, and "9.90" is
		// right-aligned in x=66..120, which is columns 11 to 19, so it occupies columns 16 to 19.
		assertEquals("A         |     9.90", first.get(2));
		assertEquals(4, first.size());
		// "END" is right-aligned in the 20 columns of the second page, after 17 spaces.
		assertEquals("                 END", page(1).get(0));
		// A document that is not XML prints nothing and leaves no page behind.
		new File(BILLS, "testbill.0.txt").delete();
		printer.printXml(new ByteArrayInputStream("not xml".getBytes(StandardCharsets.UTF_8)));
		assertFalse(new File(BILLS, "testbill.0.txt").exists());
	}
}
