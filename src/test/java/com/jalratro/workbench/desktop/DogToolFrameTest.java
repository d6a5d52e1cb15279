/*
 * Checks the dog tool window against a file-backed dog. A .dog properties file in a temporary
 * launch directory names the FileDog class and its data file, which starts as id=OLD-PC. The test
 * reads the machine id, writes a new one and checks it on disk. It then clears the field and reads
 * again, so the value shown must come from the file.
 */
package com.jalratro.workbench.desktop;

import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.clientutil.ServiceScreens.press;
import static com.jalratro.workbench.desktop.ToolWindows.field;
import static com.jalratro.workbench.desktop.ToolWindows.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DogToolFrameTest {

  @Test
  void readsAndWritesTheMachineIdOfAFileDog(@TempDir Path dir) throws Exception {
    ToolWindows.assumeDisplay();
    Path data = dir.resolve("machine.id");
    Files.writeString(data, "id=OLD-PC\n");
    Properties dog = new Properties();
    dog.setProperty("class", "com.jalratro.workbench.device.FileDog");
    dog.setProperty("file_name", data.toString());
    // Stored as class and file_name keys. The file's base name, dogtooltest, is the item chosen in
    // dogBox.
    try (OutputStream out = Files.newOutputStream(dir.resolve("dogtooltest.dog"))) {
      dog.store(out, null);
    }

    System.setProperty("launch.directory", dir.toString());
    DogToolFrame frame = null;
    try {
      frame = onEdt(DogToolFrame::new);
      DogToolFrame tool = frame;
      JTextField machineId = field(tool, "machineIdField");
      run(() -> {
        ((JComboBox<?>) field(tool, "dogBox")).setSelectedItem("dogtooltest");
        ((JButton) field(tool, "readButton")).doClick();
      });
      assertEquals("OLD-PC", onEdt(machineId::getText));

      run(() -> machineId.setText("NEW-PC"));
      press(field(tool, "writeButton"));
      // The write reports its result in a dialog, which is dismissed. The data file must then
      // begin with the new id.
      assertNotNull(ToolWindows.answerDialog(5000));
      assertTrue(Files.readString(data).startsWith("id=NEW-PC"), Files.readString(data));

      // Emptying the field first ensures that the NEW-PC shown next was read back and not left
      // over from the write.
      run(() -> {
        machineId.setText("");
        ((JButton) field(tool, "readButton")).doClick();
      });
      assertEquals("NEW-PC", onEdt(machineId::getText));
    } finally {
      System.clearProperty("launch.directory");
      ToolWindows.dispose(frame);
    }
  }
}
