/*
 * Starts the data pump application. Command-line arguments of the form key=value are parsed into
 * the shared static argTable. An optional DataPump.properties can name a help system, which falls
 * back to the class's simple name. That help system is loaded and DataPumpFrame is shown; any
 * exception is only printed.
 */
package com.jalratro.workbench.desktop;

import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.clientutil.HelpManager;

import java.io.InputStream;
import java.util.Properties;

public class DataPump {

  public static Properties
    argTable = new Properties();

  public DataPump() {
  }

  public static void main(String[] args) {
    if (args != null) {
      for (int i = 0; i < args.length; i++) {
        // Only the first two "=" parts are kept: "a=b=c" stores "b", a bare "flag" stores "", and
        // a leading "=" gives an empty key that is skipped.
        String[] arg = args[i].split("=");
        if (arg[0].length() > 0) {
          argTable.put(arg[0], arg.length > 1 ? arg[1] : "");
        }
      }
    }

    try {
      Properties settings = new Properties();
      InputStream stream =
          ResourceLocater.loadStream(DataPump.class.getSimpleName() + ".properties");
      if (stream != null) {
        settings.load(stream);
        stream.close();
      }
      String helpSystemName = settings.getProperty("help_system");
      if (helpSystemName == null || helpSystemName.length() == 0) {
        helpSystemName = DataPump.class.getSimpleName();
      }
      HelpManager.load(helpSystemName);
      new DataPumpFrame().setVisible(true);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

}
