/*
 * Checks that the check-code generator refuses to issue codes without a usable key, in single and
 * batch mode. Both modes use this machine's own string from MachineInformation. Each press of
 * Generate must show the invalid-key message and leave the code empty.
 */
package com.jalratro.workbench.desktop;

import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.clientutil.ServiceScreens.press;
import static com.jalratro.workbench.desktop.ToolWindows.field;
import static com.jalratro.workbench.desktop.ToolWindows.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.util.MachineInformation;

import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class MachineCkcGeneratorFrameTest {

  @Test
  void refusesToIssueCheckCodesWithoutAValidLicenceKey() throws Exception {
    ToolWindows.assumeDisplay();
    MachineCkcGeneratorFrame frame = onEdt(MachineCkcGeneratorFrame::new);
    try {
      // Taken from the desktop resource bundle so the assertions follow the current wording.
      String invalid = ResourceBundle.getBundle("com.jalratro.workbench.desktop.Res").getString("MSG_INVALID_KEY");
      JTextField ckc = field(frame, "ckcField");
      String machineString = MachineInformation.getInstance().getGene();
      run(() -> {
        ((JTextField) field(frame, "machStrField")).setText(machineString);
        ((JTextField) field(frame, "licenseIdField")).setText("LIC00001");
        ((JTextField) field(frame, "keyField")).setText("0123456789ABCDEF");
      });

      press(field(frame, "generateButton"));
      assertEquals(invalid, ToolWindows.answerDialog(5000));
      // The refused key leaves ckcField empty.
      assertEquals("", onEdt(ckc::getText));

      // Batch mode: the machine id is read from each machine string; without a key no code is made.
      StorageDataSet rows = field(frame, "dataSet");
      run(() -> {
        ((JTextField) field(frame, "keyField")).setText("");
        ((JTabbedPane) field(frame, "tabbedPane")).setSelectedIndex(1);
        ((JButton) field(frame, "newLineButton")).doClick();
        // Setting MACH_STR alone must fill MACH_ID with this machine's id, taken from the string.
        rows.setString("MACH_STR", machineString);
      });
      assertEquals(MachineInformation.getInstance().getId(), onEdt(() -> rows.getString("MACH_ID")));
      press(field(frame, "generateButton"));
      assertEquals(invalid, ToolWindows.answerDialog(5000));
      // MACH_CKC must stay null after the refusal.
      assertTrue(onEdt(() -> rows.isNull("MACH_CKC")));
    } finally {
      ToolWindows.dispose(frame);
    }
  }
}
