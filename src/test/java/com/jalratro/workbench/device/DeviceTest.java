/*
 * Tests each device type by asking its factory for a configured id and then checking what the
 * device visibly does: files under DIR, labels in a visible Swing frame, or the values placed in
 * VariantHolder results. The read and write helpers resolve paths against DIR, which is created
 * before any test runs. CardReader is the class the testmagcard configuration names, so the
 * factory must be able to instantiate it by name and pass it the file's properties.
 */
package com.jalratro.workbench.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.dataformat.VariantHolder;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The device library on this machine, each device built by its factory from its test
 * configuration in src/test/resources (files under target/device-test). Devices behind native
 * libraries run on the JNative stand-in, which has no library, so they report failure.
 */
public class DeviceTest {

	/**
	 * Root of every device file in these tests. The test configurations point their paths below
	 * it.
	 */
	private static final File DIR = new File("target/device-test");

	@BeforeAll
	public static void makeDirectory() {
		DIR.mkdirs();
	}

	private static String read(String path) throws IOException {
		// Decodes with the platform default charset, the same one write encodes with, so text
		// round-trips unchanged.
		return new String(Files.readAllBytes(new File(DIR, path).toPath()));
	}

	private static void write(String path, String text) throws IOException {
		File file = new File(DIR, path);
		// Creates the parent directory first, so that subfolders such as collector/ or input/
		// exist before the device looks for them.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}

	@Test
	public void cashDrawerWithoutItsLibraryDoesNotOpen() throws Exception {
		CashDrawer drawer = CashDrawerFactory.getDevice("testdrawer");
		assertEquals("Till drawer", drawer.getName());
		// A missing native library shows up as open() returning false, not as an exception.
		assertFalse(drawer.open());
		// An unknown id fails inside the factory, and the message must name the id it looked for.
		Exception e = assertThrows(Exception.class, () -> CashDrawerFactory.getDevice("nodrawer"));
		assertTrue(e.getMessage().contains("nodrawer"), e.getMessage());
	}

	/**
	 * Gathers label texts from every visible JFrame with the given title. collect only looks at
	 * the direct children of the content pane, and labels whose text is exactly "[" or "]" are
	 * skipped, so only content rows remain.
	 */
	private static List<String> rows(String title) {
		List<String> rows = new ArrayList<String>();
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof JFrame && frame.isVisible() && title.equals(frame.getTitle())) {
				collect(((JFrame) frame).getContentPane(), rows);
			}
		}
		return rows;
	}

	private static void collect(Container container, List<String> rows) {
		for (Component c : container.getComponents()) {
			if (c instanceof JLabel && !"[".equals(((JLabel) c).getText()) && !"]".equals(((JLabel) c).getText())) {
				rows.add(((JLabel) c).getText());
			}
		}
	}

	@Test
	public void customerDisplayShowsTheTillOnScreen() throws Exception {
		CustomerDisplay display = CustomerDisplayFactory.getDevice("testpole");
		HashMap<String, Object> context = new HashMap<String, Object>();
		context.put("SHOP", "S01");
		context.put("TOTAL", new BigDecimal("15.50"));
		context.put("NAME", "Green tea");
		context.put("AMOUNT", new BigDecimal("12.50"));
		display.welcome(context);
		assertTrue(display.orderSummaryRefreshable());
		display.displayOrderSummary(context);
		display.displayOrderLine(context);
		// Waits until events already queued on the Swing event thread have run, so label changes
		// posted there are in place before the frames are read.
		SwingUtilities.invokeAndWait(() -> { });

		// The title is taken from the display's own resource bundle, so the lookup matches
		// whatever locale the bundle resolves to.
		String title = ResourceBundle.getBundle(SimulativeLineCustomerDisplay.class.getName() + "Res")
				.getString("CUSTOMER_DISPLAYER");
		List<String> rows = rows(title);
		assertEquals(2, rows.size());
		// Row 0 is the order summary, 20 characters wide: "TOTAL" on the left and "15.50" on the
		// right. Row 1 is the order line, with the name on the left and the amount on the right.
		assertEquals("TOTAL", rows.get(0).substring(0, 5));
		assertTrue(rows.get(0).endsWith("15.50") && rows.get(0).length() == 20, rows.get(0));
		assertTrue(rows.get(1).startsWith("Green tea") && rows.get(1).endsWith("12.50"), rows.get(1));
		display.clear();
		// After clear, the first row's label text is empty.
		assertEquals("", rows(title).get(0));
	}

	@Test
	public void cardTerminalWithoutItsLibraryRefusesPayment() throws Exception {
		MisPos pos = MisPosFactory.getDevice("testicbc");
		// The capabilities come from the configuration and hold even though the library cannot be
		// loaded. Only the payment itself fails.
		assertTrue(pos.canPay() && pos.canCancel() && pos.needPrintBill());
		assertFalse(pos.canRefund());
		HashMap<String, Object> request = new HashMap<String, Object>();
		request.put("PAY_VAL", new BigDecimal("12.34"));
		VariantHolder<HashMap<String, Object>> result = new VariantHolder<HashMap<String, Object>>();
		VariantHolder<String> message = new VariantHolder<String>();
		// The failed payment leaves result.value null and reports the missing DLL by name in
		// message.
		assertFalse(pos.pay(request, result, message));
		assertTrue(message.value.contains("KeeperClient.dll"), message.value);
		assertNull(result.value);
	}

	@Test
	public void fileDogKeepsTheMachineIdentity() throws Exception {
		// Deleting the identity file makes the first load throw IOException. The second instance
		// built after store proves the values were persisted to the file and not just kept in
		// memory.
		new File(DIR, "machine.id").delete();
		Dog dog = DogFactory.getDevice("testdog");
		assertEquals("FILE", dog.getType());
		assertThrows(IOException.class, dog::load);
		dog.setMachineId("POS-01");
		dog.setMachineString("0123456789ABCDEF");
		dog.store();

		Dog again = DogFactory.getDevice("testdog");
		again.load();
		assertEquals("POS-01", again.getMachineId());
		assertEquals("0123456789ABCDEF", again.getMachineString());
		assertNotNull(again.getDeviceUid());
	}

	@Test
	public void fileSmsGatewayWritesEachMessageAsALine() throws Exception {
		SmsGateway gateway = SmsGatewayFactory.getDevice("testsms");
		VariantHolder<String> error = new VariantHolder<String>();
		// Sending before connect fails and fills the error holder.
		assertFalse(gateway.send("13800000000", "not connected", error));
		assertNotNull(error.value);

		gateway.connect();
		assertTrue(gateway.send("13800000000", "Your code is 4711", error));
		assertTrue(gateway.send("13900000000", "Order 42 shipped", error));
		gateway.disconnect();
		// Each message is appended as "number:text" followed by the platform line separator. The
		// file is read after disconnect.
		assertEquals("13800000000:Your code is 4711" + System.lineSeparator() + "13900000000:Order 42 shipped"
				+ System.lineSeparator(), read("sms/SMS_SEND.txt"));
	}

	@Test
	public void fileDataCollectorCopiesItsFileBothWays() throws Exception {
		write("collector/PD.txt", "6901234567892,3\n6901234567908,1\n");
		DataCollector collector = DataCollectorFactory.getDevice("testcollector");
		// Upload copies collector/PD.txt into exchange/PD.txt and returns that path.
		// downloadFile(null) copies in the other direction and overwrites the collector file.
		String uploaded = collector.uploadFile();
		assertEquals(new File(DIR, "exchange/PD.txt").getPath(), new File(uploaded).getPath());
		assertEquals("6901234567892,3\n6901234567908,1\n", read("exchange/PD.txt"));

		write("exchange/PD.txt", "6901234567892,Green tea,12.50\n");
		collector.downloadFile(null);
		assertEquals("6901234567892,Green tea,12.50\n", read("collector/PD.txt"));
	}

	@Test
	public void watchedFileDeliversItsInputOnce() throws Exception {
		AsynchronousInputDevice input = AsynchronousInputDeviceFactory.getDevice("testinput");
		BlockingQueue<String> received = new ArrayBlockingQueue<String>(4);
		// Every input string is offered to the queue. With capacity 4, more than four deliveries
		// would make add throw.
		input.addInputListener(received::add);
		input.open();
		try {
			write("input/INPUT.txt", "E2003412B802011812345678");
			assertEquals("E2003412B802011812345678", received.poll(5, TimeUnit.SECONDS));
			// After delivery the file is emptied rather than deleted. The 1.5 second poll then
			// checks that the same content is not delivered a second time.
			assertEquals("", read("input/INPUT.txt"));
			assertNull(received.poll(1500, TimeUnit.MILLISECONDS));
		} finally {
			input.close();
		}
	}

	@Test
	public void watchedFileIsReadAgainAfterItWasGone() throws Exception {
		AsynchronousInputDevice input = AsynchronousInputDeviceFactory.getDevice("testinput");
		BlockingQueue<String> received = new ArrayBlockingQueue<String>(4);
		input.addInputListener(received::add);
		input.open();
		try {
			new File(DIR, "input/INPUT.txt").delete();
			// Gives the watcher time to notice the file is gone before it is written again, so the
			// new content arrives as a fresh file.
			Thread.sleep(1500);
			write("input/INPUT.txt", "E2003412B802011887654321");
			assertEquals("E2003412B802011887654321", received.poll(5, TimeUnit.SECONDS));
		} finally {
			input.close();
		}
	}

	@Test
	public void outputFileHoldsTheLastWrite() throws Exception {
		SynchronousOutputDevice output = SynchronousOutputDeviceFactory.getDevice("testoutput");
		output.write("TOTAL 15.50");
		output.write("CHANGE 4.50");
		// Each write replaces the file's content, so only the second value remains.
		assertEquals("CHANGE 4.50", read("output/OUTPUT.txt"));
		// Input devices have no implementation here and "testcard" no configuration: neither is found.
		Exception e = assertThrows(Exception.class, () -> SynchronousInputDeviceFactory.getDevice("testinput"));
		assertTrue(e.getMessage().contains("testinput"), e.getMessage());
		assertThrows(Exception.class, () -> MagcardRWFactory.getDevice("testcard"));
	}

	/** A card reader is the class its .mrw names, handed the file's settings and its id. */
	@Test
	public void cardReaderIsBuiltFromItsConfiguration() throws Exception {
		MagcardRW reader = MagcardRWFactory.getDevice("testmagcard");
		assertTrue(reader instanceof CardReader);
		assertEquals("testmagcard", reader.getId());
		assertEquals("Counter card reader", reader.getName());
	}

	/** The reader a site would plug in; here it keeps only what the factory hands it. */
	public static class CardReader implements MagcardRW {
		/**
		 * Settings handed over by the factory. getId and getName read the "id" and "device_name"
		 * keys from them, so neither may be called before loadProperties.
		 */
		private Properties properties;

		public void loadProperties(Properties properties) {
			this.properties = properties;
		}

		public String getId() {
			return properties.getProperty("id");
		}

		public String getName() {
			return properties.getProperty("device_name");
		}

		/**
		 * Track 2 is the default for the no-argument read and write, which delegate to the track
		 * versions. Those throw UnsupportedOperationException, so only the id and name of this
		 * reader can be used.
		 */
		public int getDefaultTrack() {
			return 2;
		}

		public String read() {
			return read(getDefaultTrack());
		}

		public void write(String data) {
			write(getDefaultTrack(), data);
		}

		public String read(int track) {
			throw new UnsupportedOperationException();
		}

		public void write(int track, String data) {
			throw new UnsupportedOperationException();
		}
	}
}
