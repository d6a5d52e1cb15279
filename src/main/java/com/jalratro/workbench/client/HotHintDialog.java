/*
 * Displays hints in one shared, undecorated, always-on-top window that never takes keyboard focus:
 * a draggable title label above an embedded browser showing HTML. The static methods act on the
 * lazily created instance, so showHint replaces the previous hint's title, content and displayer
 * rather than opening a second window. Clicking the browser passes the stored hint object to the
 * displayer, if one was given.
 */
package com.jalratro.workbench.client;

import com.jalratro.econnect.util.ExceptionFormat;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class HotHintDialog extends JDialog {
  private JPanel titlePanel;
  private JLabel titleLabel;
  private EmbeddedBrowser browser = null;
  private Object hintObject = null;
  private HotHintDetailDisplayable displayer = null;
  private Point pressPoint;
  private Point dialogOrigin;

  private static HotHintDialog instance = null;

  public HotHintDialog() {
    initialize();
  }

  public static HotHintDialog getInstance() {
    if (instance == null) {
      instance = new HotHintDialog();
    }

    return instance;
  }

  public static void showHint(Object hintObject, String title, String content,
                              HotHintDetailDisplayable displayer, Dimension size,
                              Point location) {
    HotHintDialog dialog = getInstance();

    dialog.hintObject = hintObject;
    dialog.titleLabel.setText(title);
    dialog.browser.setHTMLContent(content);
    // A hand cursor over the browser signals that clicking opens details, and appears only when a
    // displayer exists.
    dialog.displayer = displayer;
    ((Component) dialog.browser).setCursor((displayer == null) ? Cursor.getDefaultCursor()
                             : new Cursor(Cursor.HAND_CURSOR));

    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

    // Default size is a fifth of the screen width by a quarter of its height, and each positive
    // dimension in size overrides its part; on a 1920x1080 screen, size 500x0 gives 500x270.
    screenSize.width /= 5;
    screenSize.height /= 4;

    if (size != null) {
      if (size.width > 0) {
        screenSize.width = size.width;
      }

      if (size.height > 0) {
        screenSize.height = size.height;
      }
    }

    ((Component) dialog.browser).setPreferredSize(screenSize);
    dialog.pack();
    dialog.setLocation(location);
    dialog.setVisible(true);
  }

  public static boolean isHintVisible() {
    return (instance != null && instance.isVisible()) ? true : false;
  }

  public static void moveHint(int x, int y) {
    if (instance != null && instance.isVisible()) {
      instance.setLocation(x, y);
    }
  }

  public static void closeHint() {
    if (instance != null) {
      // Hides rather than disposes, so the same instance is reused by the next showHint.
      instance.setVisible(false);
    }
  }

  private void initialize() {
    // A non-focusable window lets the hint appear without taking focus from the window the user is
    // working in.
    this.setFocusableWindowState(false);
    this.setFocusable(false);
    this.setAlwaysOnTop(true);
    this.setUndecorated(true);
    this.setResizable(false);

    ((JComponent) this.getContentPane()).setOpaque(false);

    this.getRootPane().setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1,
        SystemColor.windowBorder));
    this.getContentPane().setLayout(new BorderLayout());

    titlePanel = new JPanel();
    titlePanel.setLayout(new BorderLayout());
    this.getContentPane().add(titlePanel, BorderLayout.NORTH);

    titleLabel = new JLabel();
    titleLabel.addMouseMotionListener(new TitleLabelMouseMotionListener());
    titleLabel.addMouseListener(new TitleLabelMouseListener());
    titleLabel.setCursor(new Cursor(Cursor.MOVE_CURSOR));
    titlePanel.add(titleLabel, BorderLayout.CENTER);

    // The browser implementation may be replaced through a system property.
    String browserClass = System.getProperty("hot_hint_embedded_browser");

    // A class named by the hot_hint_embedded_browser property must have a no-argument constructor
    // and be both an EmbeddedBrowser and a Component; any failure is printed and
    // DefaultEmbeddedBrowser is used instead.
    if (browserClass != null && browserClass.length() > 0) {
      try {
        browser = (EmbeddedBrowser) Class.forName(browserClass).newInstance();
      } catch (Throwable t) {
        System.out.println(ExceptionFormat.format(t));
      }
    }

    if (browser == null) {
      browser = new DefaultEmbeddedBrowser();
    }

    ((Component) browser).addMouseListener(new BrowserMouseListener());
    this.getContentPane().add((Component) browser, BorderLayout.CENTER);
  }

  private class TitleLabelMouseListener extends MouseAdapter {
    @Override
    public void mousePressed(MouseEvent e) {
      // Screen coordinates are used because the label moves with the dialog during a drag, which
      // would shift event-relative coordinates.
      pressPoint = MouseInfo.getPointerInfo().getLocation();
      dialogOrigin = getLocation();
    }
  }

  private class TitleLabelMouseMotionListener extends MouseMotionAdapter {
    @Override
    public void mouseDragged(MouseEvent e) {
      Point currentPoint = MouseInfo.getPointerInfo().getLocation();

      // Example: origin (100,200), press at (150,210) and pointer now at (170,260) place the
      // dialog at (120,250).
      setLocation(dialogOrigin.x + (currentPoint.x - pressPoint.x),
                  dialogOrigin.y + (currentPoint.y - pressPoint.y));
    }
  }

  private class BrowserMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      if (displayer != null) {
        displayer.display(hintObject);
      }
    }
  }
}
