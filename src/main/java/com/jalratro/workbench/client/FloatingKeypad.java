/*
 * Shows a shared keypad popup below, or if needed above, whichever editable, enabled text
 * component has focus. A global AWT focus listener shows the popup on focus gain and hides it when
 * focus leaves for something that is not a keypad target, and a daemon timer started by install
 * rechecks every 500 ms, re-showing the popup if it was closed while a target still has focus. The
 * static enabled flag gates every check, and the timer hides the popup while it is off.
 */
package com.jalratro.workbench.client;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.FocusEvent;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class FloatingKeypad {
  private static JPopupMenu popup;
  private static KeypadPanel keypadPanel;
  private static Timer timer;
  private static boolean enabled;
  private static AWTEventListener focusListener;
  
  static {
    popup = new JPopupMenu();
    // A non-focusable popup keeps focus in the text component, which would otherwise lose focus
    // and hide the keypad.
    popup.setFocusable(false);
    keypadPanel = new KeypadPanel();
    popup.add(keypadPanel);
    enabled = true;
    focusListener = new AWTEventListener() {
      @Override
      public void eventDispatched(AWTEvent event) {
        if (!(event instanceof FocusEvent)) {
          return;
        }
        
        FocusEvent focusEvent = (FocusEvent) event;
        
        if (isKeypadTarget(focusEvent.getComponent())) {
          if (focusEvent.getID() == FocusEvent.FOCUS_GAINED) {
            showPopup(focusEvent.getComponent());
          } else if (focusEvent.getID() == FocusEvent.FOCUS_LOST) {
            // Moving focus straight from one target to another keeps the popup open; the following
            // FOCUS_GAINED repositions it under the new target.
            if (!isKeypadTarget(focusEvent.getOppositeComponent())) {
              popup.setVisible(false);
            }
          }
        }
      }
    };
  }
  
  private static boolean isKeypadTarget(Component component) {
    if (enabled && component != null && component.isShowing()
        && component instanceof JTextComponent) {
      JTextComponent textComponent = (JTextComponent) component;
      
      if (textComponent.isEditable() && textComponent.isEnabled()) {
        return true;
      }
    }
    
    return false;
  }
  
  private static void showPopup(Component target) {
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    Dimension screen = toolkit.getScreenSize();
    Insets insets = toolkit.getScreenInsets(target.getGraphicsConfiguration());
    Point screenLocation = target.getLocationOnScreen();
    Dimension size = target.getSize();
    Dimension popupSize = popup.getPreferredSize();
    int popupY = size.height;
    
    // Show the keypad above the target when it does not fit below.
    if (screenLocation.y + size.height + popupSize.height > screen.height
        - insets.bottom && screenLocation.y - popupSize.height >= insets.top) {
      // Example: a 30-pixel target at y=900 on a 1080-pixel screen with a 40-pixel bottom inset
      // and a 200-pixel popup needs 1130 > 1040, with 700 free above, so the popup opens at y=-200
      // relative to the target.
      popupY = -popupSize.height;
    }
    
    popup.show(target, 0, popupY);
  }

  public static void install(String keyDefinitions) {
    // Removing first keeps repeated install calls from registering the listener twice.
    Toolkit.getDefaultToolkit().removeAWTEventListener(focusListener);
    keypadPanel.build(keyDefinitions);
    Toolkit.getDefaultToolkit().addAWTEventListener(focusListener,
        AWTEvent.FOCUS_EVENT_MASK);
    timer = new Timer(FloatingKeypad.class.getSimpleName(), true);
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        if (!enabled) {
          if (popup.isVisible()) {
            popup.setVisible(false);
          }
          
          return;
        }
        
        final Component focusOwner = KeyboardFocusManager
            .getCurrentKeyboardFocusManager().getFocusOwner();
        
        if (isKeypadTarget(focusOwner)) {
          // The timer runs on its own thread, so showing is handed to the event dispatch thread,
          // which checks visibility again before showing.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              if (!popup.isVisible()) {
                showPopup(focusOwner);
              }
            }
          });
        }
      }
    }, 500, 500);
  }

  public static void uninstall() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    
    Toolkit.getDefaultToolkit().removeAWTEventListener(focusListener);
  }
  
  public static boolean isEnabled() {
    return enabled;
  }
  
  public static void setEnabled(boolean enabled) {
    FloatingKeypad.enabled = enabled;
  }
}
