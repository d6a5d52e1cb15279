/*
 * Drives the small browser frame through loading a local page, following a link and closing, then
 * checks the history file it writes. Two pages go into a temp directory, with a.html linking to
 * b.html. Any existing history file in the working directory is read first and is restored, or the
 * new one removed, in the finally block.
 */
package com.jalratro.workbench.desktop;

import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.desktop.ToolWindows.field;
import static com.jalratro.workbench.desktop.ToolWindows.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TinyBrowserFrameTest {

  @Test
  void opensPagesFollowsLinksAndSavesTheHistory(@TempDir Path dir) throws Exception {
    ToolWindows.assumeDisplay();
    Files.writeString(dir.resolve("a.html"), "<html><body><a href=\"b.html\">b</a></body></html>");
    Files.writeString(dir.resolve("b.html"), "<html><body>page b</body></html>");
    // The tool keeps its history in the working directory; an existing one is put back afterwards.
    Path history = Path.of("TinyBrowser.history");
    byte[] saved = Files.exists(history) ? Files.readAllBytes(history) : null;
    Files.deleteIfExists(history);

    TinyBrowserFrame frame = onEdt(TinyBrowserFrame::new);
    try {
      JComboBox<Object> urls = field(frame, "urlComboBox");
      JEditorPane page = field(frame, "editorPane");
      run(() -> frame.setVisible(true));
      // Selecting a path in the combo makes the frame load it; the wait then polls the editor's
      // page URL for up to 5 seconds.
      run(() -> urls.setSelectedItem(dir.resolve("a.html").toString()));
      assertTrue(ToolWindows.waitFor(() -> page.getPage() != null && page.getPage().toString().endsWith("/a.html"), 5000));

      // Resolves the relative link against the loaded page's URL, as following it would.
      URL link = new URL(page.getPage(), "b.html");
      // Fires the ACTIVATED event directly on the event thread instead of simulating a click.
      run(() -> page.fireHyperlinkUpdate(new HyperlinkEvent(page, HyperlinkEvent.EventType.ACTIVATED, link)));
      assertTrue(ToolWindows.waitFor(() -> page.getPage().toString().endsWith("/b.html"), 5000));
      // Each visited page adds one combo entry, so there are two after the link.
      assertEquals(2, (int) onEdt(urls::getItemCount));

      // Closing saves the history (the frame is told to dispose instead of ending the JVM).
      run(() -> {
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
      });
      Properties stored = new Properties();
      try (InputStream in = Files.newInputStream(history)) {
        stored.load(in);
      }
      assertTrue(stored.getProperty("url0").endsWith("/a.html"), stored.toString());
      assertTrue(stored.getProperty("url1").endsWith("/b.html"), stored.toString());
      // Exactly url0 and url1, with no other keys.
      assertEquals(2, stored.size());
    } finally {
      ToolWindows.dispose(frame);
      if (saved != null) {
        Files.write(history, saved);
      } else {
        Files.deleteIfExists(history);
      }
    }
  }
}
