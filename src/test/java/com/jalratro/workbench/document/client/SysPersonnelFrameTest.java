package com.jalratro.workbench.document.client;

import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.document.client.MasterScreens.answer;
import static com.jalratro.workbench.document.client.MasterScreens.field;
import static com.jalratro.workbench.document.client.MasterScreens.go;
import static com.jalratro.workbench.document.client.MasterScreens.idle;
import static com.jalratro.workbench.document.client.MasterScreens.perform;
import static com.jalratro.workbench.document.client.MasterScreens.press;
import static com.jalratro.workbench.document.client.MasterScreens.row;
import static com.jalratro.workbench.document.client.MasterScreens.tool;
import static com.jalratro.workbench.document.client.MasterScreens.type;
import static com.jalratro.workbench.document.client.MasterScreens.waitFor;
import static com.jalratro.workbench.document.client.MasterScreens.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dx.dataset.DataSet;
import com.jalratro.workbench.desktop.Workbench;

import java.awt.Container;
import java.math.BigDecimal;

import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The personnel screen: personnel added (one refused without a name), their
 * addresses kept in the address dialog (line 0 is the person's own address, line 1 an address of
 * its own), changed and deleted; the personnel pickers list no more rows than their maximum.
 */
public class SysPersonnelFrameTest {

	@Test
	public void personnelAndTheirAddressesAreKept() throws Exception {
		try (MasterScreens s = MasterScreens.start("personnel")) {
			// Allows the address dialog's extra lines for this session.
			s.server.setParameter("PERSONNEL_MULTI_ADDRESS_ENABLED", "T");
			SysPersonnelFrame frame = s.launch(SysPersonnelFrame.class, null, null);
			DataSet personnel = field(frame, "masterDataSet");

			tool(frame, "NEW");
			type(frame, "prsnlCodeField", "P001");
			tool(frame, "SAVE");
			// A save without a full name is refused with a message naming it, and the new row
			// stays for the name to be typed.
			assertTrue(answer(JOptionPane.OK_OPTION).contains("Full name"));
			type(frame, "fullNameField", "Alice Wong");
			type(frame, "mobileNumField", "13800000001");
			tool(frame, "SAVE");
			idle(frame);
			tool(frame, "NEW");
			type(frame, "prsnlCodeField", "P002");
			type(frame, "fullNameField", "Bob Chan");
			tool(frame, "SAVE");
			idle(frame);
			// New personnel get status A, and a mobile number left blank is stored as null.
			assertEquals("Alice Wong|13800000001|A\nBob Chan|null|A\n", s.rows(
					"SELECT FULL_NAME, MOBILE_NUM, PRSNL_STATUS FROM SYS_PRSNL WHERE PRSNL_CODE IN ('P001', 'P002') ORDER BY PRSNL_CODE"));

			// Addresses: a second line added, then the own address and that line changed together.
			go(personnel, "PRSNL_CODE", "P001");
			idle(frame);
			perform(frame, "addressAction");
			SysPersonnelAddressDialog dialog = window(SysPersonnelAddressDialog.class);
			DataSet lines = field(dialog, "dataSet");
			idle(dialog);
			perform(dialog, "newAction");
			type(dialog, "cityField", "Macau");
			type(dialog, "addressField", "10 Praia Grande");
			perform(dialog, "saveAction");
			idle(dialog);
			// A new line deleted before it is saved goes at once.
			perform(dialog, "newAction");
			perform(dialog, "deleteAction");
			// Still two lines: the own address and the saved Macau line.
			assertEquals(2, (int) onEdt(lines::getRowCount));
			onEdt(() -> lines.goToRow(0));
			type(dialog, "addressField", "5 Taipa Road");
			onEdt(() -> lines.goToRow(1));
			type(dialog, "addressField", "10 Praia Grande, 3F");
			perform(dialog, "saveAction");
			idle(dialog);
			perform(dialog, "closeAction");
			waitFor(() -> !dialog.isShowing());
			// The own address goes to SYS_PRSNL and the other to SYS_PRSNL_ADDR, which holds only
			// that line.
			assertEquals("5 Taipa Road", s.value("SELECT ADDRESS FROM SYS_PRSNL WHERE PRSNL_CODE = 'P001'"));
			assertEquals("Macau|10 Praia Grande, 3F\n", s.rows(
					"SELECT A.CITY, A.ADDRESS FROM SYS_PRSNL_ADDR A JOIN SYS_PRSNL P ON P.PRSNL_ID = A.PRSNL_ID WHERE P.PRSNL_CODE = 'P001'"));
			// The screen shows the own address it got back from the dialog.
			assertEquals("5 Taipa Road", onEdt(() -> personnel.getString("ADDRESS")));

			go(personnel, "PRSNL_CODE", "P002");
			idle(frame);
			// Changes the name after moving to P002, then saves it.
			type(frame, "fullNameField", "Bob K. Chan");
			tool(frame, "SAVE");
			idle(frame);
			assertEquals("Bob K. Chan", s.value("SELECT FULL_NAME FROM SYS_PRSNL WHERE PRSNL_CODE = 'P002'"));
			tool(frame, "DELETE");
			// The delete asks for confirmation, answered YES.
			answer(JOptionPane.YES_OPTION);
			idle(frame);
			assertEquals(-1, row(personnel, "PRSNL_CODE", "P002"));
			// The person stays in the table with status D even though the screen no longer lists
			// it.
			assertEquals("D", s.value("SELECT PRSNL_STATUS FROM SYS_PRSNL WHERE PRSNL_CODE = 'P002'"));
		}
	}

	@Test
	public void thePersonnelPickerListsNoMoreThanTheMaximumRows() throws Exception {
		try (MasterScreens s = MasterScreens.start("personnelPickerRows")) {
			s.server.addUser(20, "P020", "Ann One", "ann");
			s.server.addUser(21, "P021", "Ben Two", "ben");
			// Queued with invokeLater so the test thread can locate the picker window.
			SwingUtilities.invokeLater(() -> SysPersonnelSelectDialog.select(Workbench.workArea, null, false, false));
			SysPersonnelSelectDialog picker = window(SysPersonnelSelectDialog.class);
			assertEquals(2, refreshWithMaximumRows(picker, 2));
		}
	}

	@Test
	public void theOwnersPersonnelPickerListsNoMoreThanTheMaximumRows() throws Exception {
		try (MasterScreens s = MasterScreens.start("ownerPersonnelPickerRows")) {
			s.server.addUser(20, "P020", "Ann One", "ann");
			s.server.addUser(21, "P021", "Ben Two", "ben");
			// The same check for the owner picker of owner 1.
			SwingUtilities.invokeLater(() -> SysOwnerPersonnelSelectDialog.select(Workbench.workArea, BigDecimal.ONE, null, false, false));
			SysOwnerPersonnelSelectDialog picker = window(SysOwnerPersonnelSelectDialog.class);
			assertEquals(2, refreshWithMaximumRows(picker, 2));
		}
	}

	/** Sets the picker's maximum rows, presses its Refresh and gives the number of rows listed. */
	private static int refreshWithMaximumRows(Container picker, int maximumRows) throws Exception {
		JSpinner spinner = field(picker, "maxRowsSpinner");
		onEdt(() -> {
			// The spinner value caps how many rows the next Refresh lists.
			spinner.setValue(maximumRows);
			return null;
		});
		DataSet list = field(picker, "listDataSet");
		press(picker, "Refresh");
		// Waits for the first rows, then counts them on the event thread; with a maximum of 2 the
		// count must be 2.
		waitFor(() -> list.getRowCount() > 0);
		return onEdt(list::getRowCount);
	}
}
