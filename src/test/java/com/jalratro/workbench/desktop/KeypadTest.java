/*
 * Starts the on-screen keypad with Keypad.main and checks that its keys type into whichever other
 * window has focus. A plain frame with one text field takes focus first. The keypad window is then
 * found among all open windows, and six keys are clicked, one of them backspace. Finally the
 * field's text and its focus are checked.
 */
package com.jalratro.workbench.desktop;

import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.desktop.ToolWindows.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.workbench.client.KeypadFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class KeypadTest {

  @Test
  void keysTypeIntoTheFocusedWindow() throws Exception {
    ToolWindows.assumeDisplay();
    JFrame target = onEdt(JFrame::new);
    JTextField field = new JTextField(20);
    KeypadFrame keypad = null;
    try {
      run(() -> {
        target.add(field);
        target.pack();
        target.setLocation(400, 300);
        target.setVisible(true);
        // Focus is only requested here; the wait below confirms the field got it before any key is
        // pressed.
        field.requestFocusInWindow();
      });
      assertTrue(ToolWindows.waitFor(field::isFocusOwner, 5000), "the target field has no focus");

      // The layout comes from the shipped Keypad.properties (4 x 4 keys: digits, DEC, BACK, ...).
      Keypad.main(new String[0]);
      keypad = onEdt(() -> {
        for (Window window : Window.getWindows()) {
          if (window instanceof KeypadFrame && window.isShowing()) {
            return (KeypadFrame) window;
          }
        }
        return null;
      });
      assertNotNull(keypad);
      // 7, 8, . and 5 are typed, BS removes the 5, and 9 follows, so the field must read 78.9.
      for (String caption : new String[] {"7", "8", ".", "5", "BS", "9"}) {
        JButton key = key(keypad, caption);
        run(key::doClick);
        // The pause gives each keystroke time to reach the target before the next click.
        Thread.sleep(100);
      }
      assertTrue(ToolWindows.waitFor(() -> "78.9".equals(field.getText()), 5000), field.getText());
      // Focus must still be on the field, so clicking keys did not pull it onto the keypad.
      assertEquals(field, onEdt(() -> target.getFocusOwner()));
    } finally {
      ToolWindows.dispose(keypad);
      ToolWindows.dispose(target);
    }
  }

  /**
   * Depth-first search for a button whose caption matches exactly. It returns null when none does,
   * and key::doClick on that null throws at once.
   */
  private static JButton key(Container root, String caption) {
    for (Component child : root.getComponents()) {
      if (child instanceof JButton && caption.equals(((JButton) child).getText())) {
        return (JButton) child;
      }
      if (child instanceof Container) {
        JButton found = key((Container) child, caption);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
