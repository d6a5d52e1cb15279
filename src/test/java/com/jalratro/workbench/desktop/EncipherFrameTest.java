/*
 * Tests the encipher window in single and batch mode. Each result is decrypted with
 * Encrypter.decrypt to prove that it round-trips. Single mode turns the plaintext area into the
 * ciphertext area. Batch mode, on the second tab, fills ENC_TXT for every row of the frame's data
 * set when the same Encrypt button is pressed.
 */
package com.jalratro.workbench.desktop;

import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.desktop.ToolWindows.field;
import static com.jalratro.workbench.desktop.ToolWindows.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.util.Encrypter;

import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

class EncipherFrameTest {

  @Test
  void encryptsOneTextAndABatch() throws Exception {
    ToolWindows.assumeDisplay();
    EncipherFrame frame = onEdt(EncipherFrame::new);
    try {
      frame.setVisible(true);
      JButton encrypt = field(frame, "encryptButton");

      run(() -> {
        ((JTextArea) field(frame, "plaintextArea")).setText("secret text");
        encrypt.doClick();
      });
      String cipher = onEdt(((JTextArea) field(frame, "ciphertextArea"))::getText);
      // Single-mode output must be uppercase hexadecimal digits only.
      assertTrue(cipher.matches("[0-9A-F]+"), cipher);
      assertEquals("secret text", Encrypter.decrypt(cipher));

      // Batch mode: one ENC_TXT per PLN_TXT row, rows added with the tool's New line button.
      StorageDataSet rows = field(frame, "dataSet");
      run(() -> {
        ((JTabbedPane) field(frame, "tabbedPane")).setSelectedIndex(1);
        for (String text : new String[] {"one", "two"}) {
          ((JButton) field(frame, "newLineButton")).doClick();
          // Each new row is filled and posted before the next click adds another one.
          rows.setString("PLN_TXT", text);
          rows.post();
        }
        encrypt.doClick();
      });
      assertEquals(2, (int) onEdt(rows::getRowCount));
      for (int i = 0; i < 2; i++) {
        int row = i;
        // goToRow makes this row current, so the ENC_TXT read in the next call comes from the same
        // row.
        String plain = onEdt(() -> {
          rows.goToRow(row);
          return rows.getString("PLN_TXT");
        });
        String encrypted = onEdt(() -> rows.getString("ENC_TXT"));
        // The cipher text must differ from its plain text and still decrypt back to it.
        assertNotEquals(plain, encrypted);
        assertEquals(plain, Encrypter.decrypt(encrypted));
      }
    } finally {
      ToolWindows.dispose(frame);
    }
  }
}
