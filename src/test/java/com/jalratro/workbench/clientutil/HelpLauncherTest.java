/*
 * Starts HelpLauncher.main with a help set name and a topic class, then searches the open windows
 * for a frame titled "Workbench tools" whose editor pane shows the page and anchor for that class.
 * Skipped when no display is available.
 */
package com.jalratro.workbench.clientutil;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class HelpLauncherTest {

  @Test
  void opensTheSampleHelpSetAtATopic() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
    // samples/help/Sample.hps names the JavaHelp driver and a helpset relative to the project root.
    System.setProperty("launch.directory", "samples/help");
    // Declared outside the try so finally can dispose the help window even when an assertion
    // fails.
    Frame help = null;
    try {
      HelpLauncher.main(new String[] {"Sample", "com.jalratro.workbench.desktop.DogToolFrame"});
      URL page = null;
      // Up to 100 tries, 100 ms apart, about ten seconds, since main returns before the help
      // window has shown and loaded its page.
      for (int i = 0; i < 100 && page == null; i++) {
        Thread.sleep(100);
        // A two-slot array carries the window and its page out of the lambda, which cannot assign
        // the loop's local variables.
        Object[] found = new Object[2];
        SwingUtilities.invokeAndWait(() -> {
          for (Window window : Window.getWindows()) {
            if (window instanceof Frame && window.isShowing() && "Workbench tools".equals(((Frame) window).getTitle())) {
              found[0] = window;
              JEditorPane pane = find(window);
              found[1] = pane == null ? null : pane.getPage();
            }
          }
        });
        help = (Frame) found[0];
        page = (URL) found[1];
      }
      assertNotNull(help, "no help window");
      assertNotNull(page, "no help page");
      assertTrue(page.toString().endsWith("tools.htm#DogTool"), page.toString());
    } finally {
      System.clearProperty("launch.directory");
      if (help != null) {
        Frame window = help;
        SwingUtilities.invokeAndWait(window::dispose);
      }
    }
  }

  /**
   * Depth-first search that returns the first JEditorPane under root, or null when there is none.
   */
  private static JEditorPane find(Container root) {
    for (Component child : root.getComponents()) {
      if (child instanceof JEditorPane) {
        return (JEditorPane) child;
      }
      if (child instanceof Container) {
        JEditorPane found = find((Container) child);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
