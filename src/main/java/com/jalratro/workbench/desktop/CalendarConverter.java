/*
 * Starts the calendar converter as a standalone program. It picks a help set name from an optional
 * CalendarConverter.properties resource, loads that help set, then shows CalendarConverterFrame,
 * printing any exception instead of opening a window.
 */
package com.jalratro.workbench.desktop;

import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.clientutil.HelpManager;

import java.io.InputStream;
import java.util.Properties;

public class CalendarConverter {
  public static void main(String[] args) {
    try {
      Properties properties = new Properties();
      InputStream is = ResourceLocater.loadStream(CalendarConverter.class.getSimpleName() + ".properties");

      if (is != null) {
        properties.load(is);
        is.close();
      }

      String helpFileName = properties.getProperty("help_system");

      // A missing resource, a missing key or an empty value all fall back to the class's simple
      // name.
      if (helpFileName == null || helpFileName.length() == 0) {
        helpFileName = CalendarConverter.class.getSimpleName();
      }
      // Help must be loaded before the frame is built, because the frame's constructor registers a
      // help key with HelpManager.
      HelpManager.load(helpFileName);

      CalendarConverterFrame calendarConverterFrame = new CalendarConverterFrame();

      calendarConverterFrame.setVisible(true);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
