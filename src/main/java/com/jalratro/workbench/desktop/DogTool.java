/*
 * Starts the Dog tool: it reads the optional DogTool.properties, takes help_system from it (or
 * "DogTool" when the value is blank), loads that help system, then shows a DogToolFrame. Any
 * failure is printed and no frame appears.
 */
package com.jalratro.workbench.desktop;

import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.clientutil.HelpManager;

import java.io.InputStream;
import java.util.Properties;

/**
 * 软件狗工具入口类
 */

public class DogTool {
  public DogTool() {
  }

  public static void main(String[] args) {
    try {
      Properties configure = new Properties();
      InputStream is = ResourceLocater.loadStream(DogTool.class.getSimpleName() +
          ".properties");
      if (is != null) {
        configure.load(is);
        is.close();
      }

      String system = configure.getProperty("help_system");
      if ( (system == null) || (system.length() == 0)) {
        system = DogTool.class.getSimpleName();
      }
      HelpManager.load(system);

      (new DogToolFrame()).setVisible(true);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
