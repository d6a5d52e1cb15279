/*
 * Static helpers for the tool and client tests. Reflection reads private fields, polling loops
 * wait for conditions or message dialogs, and client helpers write a connection file, reset
 * launch.directory and close a ClientFrame without ending the JVM. Each waiting helper runs its
 * check on the event thread and sleeps 50 ms between tries on the calling thread, so it has to be
 * called from the test thread, not the event thread.
 */
package com.jalratro.workbench.desktop;

import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.borland.dbswing.JdbTable;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.workbench.TestServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Test support for the standalone tools and the client (beside clientutil.ServiceScreens): reads a
 * tool window's own fields, answers the message dialogs it opens, and starts and closes clients.
 * The tools' frames close with EXIT_ON_CLOSE, so tests only ever dispose them.
 */
final class ToolWindows {
  private ToolWindows() {
  }

  /** The tools are windows: their tests need a display (CI runs them under xvfb-run). */
  static void assumeDisplay() {
    assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
  }

  /** The value of a (private) field the tool's own code declares. */
  @SuppressWarnings("unchecked")
  static <T> T field(Object owner, String name) {
    try {
      // getDeclaredField looks only at the object's own class, so a field declared by a superclass
      // ends in IllegalStateException.
      Field field = owner.getClass().getDeclaredField(name);

      field.setAccessible(true);
      return (T) field.get(owner);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  static void run(Runnable action) throws Exception {
    // Blocks until the action has run; invokeAndWait throws when called on the event thread itself
    // and wraps an action's exception in InvocationTargetException.
    SwingUtilities.invokeAndWait(action);
  }

  /**
   * Waits for a shown message dialog, closes it with OK (or YES) and returns its message text;
   * null when none comes within the time.
   */
  static String answerDialog(long millis) throws Exception {
    return answerDialog(millis, JOptionPane.OK_OPTION);
  }

  /** As answerDialog(millis), closing the dialog with the given option (e.g. JOptionPane.NO_OPTION). */
  static String answerDialog(long millis, int option) throws Exception {
    // Polls every 50 ms until the deadline; each pass answers the first showing JDialog that holds
    // a JOptionPane.
    long end = System.currentTimeMillis() + millis;

    while (System.currentTimeMillis() < end) {
      String message = onEdt(() -> {
        for (Window window : Window.getWindows()) {
          if (window instanceof JDialog && window.isShowing()) {
            JOptionPane pane = find((JDialog) window, JOptionPane.class);

            if (pane != null) {
              StringBuilder text = new StringBuilder();

              collectText(pane, text);
              // Setting the pane's value before dispose makes this option the result for the code
              // that showed the dialog, e.g. what showConfirmDialog returns.
              pane.setValue(Integer.valueOf(option));
              window.dispose();
              // Only JLabel texts are gathered, joined with spaces and trimmed.
              return text.toString().trim();
            }
          }
        }
        return null;
      });

      if (message != null) {
        return message;
      }
      Thread.sleep(50);
    }
    return null;
  }

  /** Waits until the condition holds on the event thread. */
  static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;

    while (System.currentTimeMillis() < end) {
      // Boolean.TRUE.equals treats a null result as false.
      if (Boolean.TRUE.equals(onEdt(condition))) {
        return true;
      }
      Thread.sleep(50);
    }
    return false;
  }

  static void dispose(Window window) throws Exception {
    if (window != null) {
      run(window::dispose);
    }
  }

  /** Types into a cell of the new row (the one without a name yet, else the selected one). */
  static void type(JdbTable table, int column, String text) throws Exception {
    onEdt(() -> {
      // Starts from the selected row, or 0 when none is selected (-1), then takes the last row
      // whose first cell is null or empty; with rows "Echo" and "" it picks row 1.
      int row = Math.max(0, table.getSelectedRow());
      for (int i = 0; i < table.getRowCount(); i++) {
        Object name = table.getValueAt(i, 0);
        if (name == null || name.toString().length() == 0) {
          row = i;
        }
      }
      table.changeSelection(row, column, false, false);
      // editCellAt opens the editor, whose component is treated as a text component;
      // stopCellEditing then commits the text to the row.
      table.editCellAt(row, column);
      ((JTextComponent) table.getEditorComponent()).setText(text);
      table.getCellEditor().stopCellEditing();
      return null;
    });
  }

  /** Sets launch.directory back to a value read before (null: none). */
  static void launchDirectory(String directory) {
    if (directory == null) {
      System.clearProperty("launch.directory");
    } else {
      System.setProperty("launch.directory", directory);
    }
  }

  /** A new launch directory, set as launch.directory, holding test.con: the test server's connection. */
  static Path connectionTo(TestServer wb) throws IOException {
    Path directory = Files.createTempDirectory("client");
    // One key per line: the loopback address and the server's port, in a file named test.con so
    // that connection=test finds it.
    Files.writeString(directory.resolve("test.con"), "host=127.0.0.1\nport=" + wb.service.getPort() + "\n");
    System.setProperty("launch.directory", directory.toString());
    return directory;
  }

  /** Signs the client out and closes every window; ClientFrame's ending of the JVM is left out. */
  static void closeClient(ClientFrame frame) throws Exception {
    onEdt(() -> {
      // The frame is removed as session listener and loses its window listeners first, so signing
      // out and disposing don't trigger its own close handling, which ends the JVM.
      Consumer.getDefaultConsumer().removeListener(frame);
      for (WindowListener listener : frame.getWindowListeners()) {
        frame.removeWindowListener(listener);
      }
      frame.signOut();
      // Disposes every window the JVM knows, including dialogs the test left open.
      for (Window window : Window.getWindows()) {
        window.dispose();
      }
      return null;
    });
  }

  /**
   * Depth-first in component order, searching each child container before the next sibling; the
   * first match wins, and null comes back when none is found.
   */
  private static <T> T find(Container root, Class<T> type) {
    for (Component child : root.getComponents()) {
      if (type.isInstance(child)) {
        return type.cast(child);
      }
      if (child instanceof Container) {
        T found = find((Container) child, type);

        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private static void collectText(Container root, StringBuilder text) {
    for (Component child : root.getComponents()) {
      if (child instanceof JLabel && ((JLabel) child).getText() != null) {
        text.append(((JLabel) child).getText()).append(' ');
      }
      if (child instanceof Container) {
        collectText((Container) child, text);
      }
    }
  }
}
