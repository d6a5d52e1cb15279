/*
 * Runs the data pump window end to end between two in-memory H2 databases. Both get the same ITEM
 * table, and the destination starts with a stale row so the clear option can be checked. The pump
 * gets its source, destination and table list from DataPump.argTable and from .ds files in the
 * launch directory. The run is driven through the window and its prompts, and the destination rows
 * are read back after the frame is gone.
 */
package com.jalratro.workbench.desktop;

import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.clientutil.ServiceScreens.press;
import static com.jalratro.workbench.desktop.ToolWindows.field;
import static com.jalratro.workbench.desktop.ToolWindows.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataPumpFrameTest {
  /**
   * DB_CLOSE_DELAY=-1 keeps each in-memory database alive after its last connection closes, so the
   * pump's own connections see the tables made here.
   */
  private static final String SOURCE = "jdbc:h2:mem:pumpSource;DB_CLOSE_DELAY=-1";
  private static final String DESTINATION = "jdbc:h2:mem:pumpDestination;DB_CLOSE_DELAY=-1";

  @Test
  void copiesTheListedTablesBetweenTwoDataSources(@TempDir Path dir) throws Exception {
    ToolWindows.assumeDisplay();
    try (Connection source = DriverManager.getConnection(SOURCE);
         Connection destination = DriverManager.getConnection(DESTINATION)) {
      String table = "CREATE TABLE ITEM (ITEM_CODE VARCHAR(10) PRIMARY KEY, PRICE DECIMAL(12,2), SOLD_ON DATE)";
      source.createStatement().execute(table);
      source.createStatement().execute("INSERT INTO ITEM VALUES ('A001', 12.50, DATE '2024-01-15'), ('B010', 18.00, NULL)");
      destination.createStatement().execute(table);
      // This row must be gone after the run, since only the two source rows may remain.
      destination.createStatement().execute("INSERT INTO ITEM VALUES ('OLD', 1, NULL)");

      // Data sources are <name>.ds files of the launch directory; the list file names the tables.
      Files.writeString(dir.resolve("shop.ds"), "url=" + SOURCE + "\n");
      Files.writeString(dir.resolve("backup.ds"), "url=" + DESTINATION + "\n");
      // The # line is not listed, as the count of 2 below shows. The first real entry names no
      // table, which brings up the prompt answered below.
      Path list = Files.writeString(dir.resolve("tables.txt"), "# tables\nNO_SUCH_TABLE\nITEM\n");
      System.setProperty("launch.directory", dir.toString());
      // Set before the frame is created. These entries and the launch.directory property are
      // cleared in finally, so other tests start clean.
      DataPump.argTable.setProperty("source", "shop");
      DataPump.argTable.setProperty("destination", "backup");
      DataPump.argTable.setProperty("file", list.toString());
      DataPumpFrame frame = null;
      try {
        frame = onEdt(DataPumpFrame::new);
        DataPumpFrame pump = frame;
        run(() -> {
          ((JCheckBox) field(pump, "clearCheckBox")).setSelected(true);
          ((JButton) field(pump, "selectAllButton")).doClick();
        });
        // Select all must have selected both listed tables, NO_SUCH_TABLE and ITEM.
        assertEquals(2, (int) onEdt(() -> ((JList<?>) field(pump, "fileList")).getSelectedValuesList().size()));
        press(field(pump, "runButton"));

        // The missing table is reported with a retry/skip/abort prompt: skip it.
        String prompt = ToolWindows.answerDialog(10000, JOptionPane.NO_OPTION);
        assertNotNull(prompt);
        assertTrue(prompt.toUpperCase().contains("NO_SUCH_TABLE"), prompt);
        // The second dialog closes the run; any text will do.
        assertNotNull(ToolWindows.answerDialog(10000));
      } finally {
        System.clearProperty("launch.directory");
        DataPump.argTable.clear();
        ToolWindows.dispose(frame);
      }

      // Read after the frame is disposed, through the test's own connection. A001 keeps its
      // two-decimal price and its date, B010's null date survives the copy, and no third row (OLD)
      // may follow.
      Statement query = destination.createStatement();
      ResultSet rows = query.executeQuery("SELECT ITEM_CODE, PRICE, SOLD_ON FROM ITEM ORDER BY ITEM_CODE");
      assertTrue(rows.next());
      assertEquals("A001", rows.getString(1));
      assertEquals(new BigDecimal("12.50"), rows.getBigDecimal(2));
      assertEquals(java.sql.Date.valueOf("2024-01-15"), rows.getDate(3));
      assertTrue(rows.next());
      assertEquals("B010", rows.getString(1));
      assertEquals(null, rows.getDate(3));
      assertTrue(!rows.next(), "the destination was not cleared first");
    }
  }
}
