/*
 * Checks the machine-information tool two ways: console mode prints the machine string that
 * MachineInformation reports, and in the frame the refresh button puts that same string into its
 * text field. The console test swaps System.out for a buffer and always puts the real stream back;
 * the frame test needs a display and disposes the frame itself.
 */
package com.jalratro.workbench.desktop;

import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.desktop.ToolWindows.field;
import static com.jalratro.workbench.desktop.ToolWindows.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.util.Encrypter;
import com.jalratro.econnect.util.MachineInformation;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class MachineInfoTest {

  @Test
  void printsTheMachineStringInConsoleMode() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Autoflush is on and the charset is UTF-8, so the buffer is decoded below with the same
    // charset it was written in.
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      MachineInfo.main(new String[] {"MODE=console"});
    } finally {
      System.setOut(out);
    }
    String gene = MachineInformation.getInstance().getGene();
    // Only the end of the trimmed output is compared, so text printed before the string does not
    // matter; the whole output is the failure message.
    assertTrue(printed.toString("UTF-8").trim().endsWith(gene), printed.toString("UTF-8"));
    // The machine string carries the machine id as its fourth field.
    assertEquals(MachineInformation.getInstance().getId(), Encrypter.decrypt(gene).split(";")[3]);
  }

  @Test
  void showsTheMachineStringOnRefresh() throws Exception {
    ToolWindows.assumeDisplay();
    MachineInfoFrame frame = onEdt(MachineInfoFrame::new);
    try {
      run(() -> ((JButton) field(frame, "refreshButton")).doClick());
      assertEquals(MachineInformation.getInstance().getGene(),
          onEdt(((JTextField) field(frame, "machineStrField"))::getText));
    } finally {
      ToolWindows.dispose(frame);
    }
  }
}
