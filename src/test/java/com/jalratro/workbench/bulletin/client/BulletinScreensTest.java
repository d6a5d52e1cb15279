/*
 * Drives the bulletin frames through MessagingScreens against one signed-in test server. The tests
 * run in order because each uses what the one before left. Test 1 writes, saves and publishes a
 * bulletin, and tests 2 and 3 open the receiver wall frame that shows it. The helpers press
 * buttons, type into components looked up by field name, edit table cells and answer dialogs.
 * Stored values are read back with screens.value.
 */
package com.jalratro.workbench.bulletin.client;

import static com.jalratro.workbench.message.MessagingScreens.answer;
import static com.jalratro.workbench.message.MessagingScreens.cell;
import static com.jalratro.workbench.message.MessagingScreens.edit;
import static com.jalratro.workbench.document.client.MasterScreens.field;
import static com.jalratro.workbench.message.MessagingScreens.idle;
import static com.jalratro.workbench.message.MessagingScreens.onEdt;
import static com.jalratro.workbench.message.MessagingScreens.press;
import static com.jalratro.workbench.message.MessagingScreens.type;
import static com.jalratro.workbench.document.client.MasterScreens.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.message.MessagingScreens;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Bulletins as the administrator runs them from the menu: write one for his own unit ("*"),
 * save and publish it, then see it on the receiver wall display.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BulletinScreensTest {

	/**
	 * Stays null when assumeDisplay skips the class, which is why stop() checks it.
	 */
	private static MessagingScreens screens;

	@BeforeAll
	static void start() throws Exception {
		MessagingScreens.assumeDisplay();
		screens = MessagingScreens.start(new TestServer("bulletinscreens").signIn());
	}

	@AfterAll
	static void stop() throws Exception {
		if (screens != null) {
			screens.close();
		}
	}

	@Test
	@Order(1)
	void writeSaveAndPublishABulletin() throws Exception {
		SysBulletinFrame frame = screens.open(SysBulletinFrame.class);
		press(frame, "New");
		type(field(frame, "titleField"), "Office closed on Friday");
		type(field(frame, "contentArea"), "The office is closed on Friday for maintenance.");
		// A year ahead puts the expiry date after today. The date picker's spinner is set on the
		// EDT because it is a Swing component.
		Calendar nextYear = Calendar.getInstance();
		nextYear.add(Calendar.YEAR, 1);
		onEdt(() -> {
			((com.borland.dbswing.JdbDatePicker) field(frame, "expdDatePicker")).getSpinner().setValue(nextYear.getTime());
			return null;
		});

		// The receivers are units of the owner; "*" is the owner unit itself.
		press(frame, "New Line");
		JTable receivers = field(frame, "detailTable");
		// An unknown unit number raises a dialog, whose message answer() returns. The cell is then
		// set to "*", whose unit name the table shows as UNTITLED.
		edit(receivers, 0, "RCV_UNIT_NUM", "ZZ");
		assertEquals("Unknown Unit: ZZ", answer());
		edit(receivers, 0, "RCV_UNIT_NUM", "*");
		assertEquals("UNTITLED", cell(receivers, 0, "RCV_UNIT_NAME"));
		press(frame, "Save");
		idle(frame);
		// Save leaves the bulletin unpublished, and the stored receiver unit id for "*" is
		// expected to be 1.
		assertEquals("F", screens.value("SELECT PUBLISHED FROM SYS_BLTN WHERE TITLE = ?", "Office closed on Friday"));
		assertEquals("1", screens.value("SELECT B.RCV_UNIT_ID FROM SYS_BLTN A INNER JOIN SYS_BLTN_RCVR B"
				+ " ON (A.UNIT_ID = B.UNIT_ID AND A.BLTN_ID = B.BLTN_ID) WHERE A.TITLE = ?", "Office closed on Friday"));

		// Publishing is a separate button; it sets PUBLISHED to T and fills PUBL_TIME.
		press(field(frame, "publishButton"));
		idle(frame);
		assertEquals("T", screens.value("SELECT PUBLISHED FROM SYS_BLTN WHERE TITLE = ?", "Office closed on Friday"));
		assertNotNull(screens.value("SELECT PUBL_TIME FROM SYS_BLTN WHERE TITLE = ?", "Office closed on Friday"));
	}

	@Test
	@Order(2)
	void theWallDisplayShowsThePublishedBulletin() throws Exception {
		SysBulletinReceiverScreenFrame wall = screens.open(SysBulletinReceiverScreenFrame.class);
		// The wall frame fills its records itself, so the test waits until exactly one is there
		// before reading it.
		waitFor(() -> ((RecordSet) field(wall, "records")).recordCount() == 1);
		RecordSet shown = field(wall, "records");
		assertEquals("Office closed on Friday", shown.getRecord(0).getField("TITLE").getString());
		assertEquals("The office is closed on Friday for maintenance.", shown.getRecord(0).getField("CONTENT").getString());
	}

	@Test
	@Order(3)
	void aDisplayNarrowerThanOneCharacterShowsOneCharacterARow() throws Exception {
		SysBulletinReceiverScreenFrame wall = screens.open(SysBulletinReceiverScreenFrame.class);
		JPanel display = field(wall, "displayPanel");
		// assertTimeoutPreemptively runs the resize and the read of the lines in another thread
		// and gives up after 20 seconds, so a wrap that never ends fails the test instead of
		// hanging it.
		String rows = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
			onEdt(() -> {
				// Width 1 is narrower than any character, and the panel keeps its height.
				display.setSize(1, display.getHeight());
				return null;
			});
			return onEdt(() -> String.join("|", (List<String>) field(wall, "lines")));
		});
		// The regex puts "|" between every two characters, so "Office" becomes "O|f|f|i|c|e". Each
		// wrapped line must therefore hold exactly one character, spaces included.
		assertEquals("The office is closed on Friday for maintenance.".replaceAll("(?<=.)(?=.)", "|"), rows);
	}
}
