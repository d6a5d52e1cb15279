/*
 * Starts the browser application. It reads TinyBrowser.properties if ResourceLocater finds it, and
 * takes the help system name from its help_system key, falling back to the class name when the key
 * is absent or empty. It then loads that help system and shows the main frame. Any exception is
 * printed and startup stops.
 */
package com.jalratro.workbench.desktop;

import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.clientutil.HelpManager;

import java.io.InputStream;
import java.util.Properties;

/**
 * Tiny Browser.
 */
public class TinyBrowser {
  /**
   * The application entrance.
   * 
   * @param args the command line arguments
   */
  public static void main(String[] args) {
    try {
      Properties props = new Properties();
      InputStream is = ResourceLocater.loadStream(TinyBrowser.class
          .getSimpleName() + ".properties");

      if (is != null) {
        props.load(is);
        is.close();
      }

      String helpSystemName = props.getProperty("help_system");

      if (helpSystemName == null || helpSystemName.length() == 0) {
        helpSystemName = TinyBrowser.class.getSimpleName();
      }

      HelpManager.load(helpSystemName);
      new TinyBrowserFrame().setVisible(true);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
