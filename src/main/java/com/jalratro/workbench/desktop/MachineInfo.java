/*
 * Starts the machine-information tool in console or window mode. Arguments are scanned for
 * "mode=console", with the key matched without regard to case and the value matched exactly. In
 * console mode this machine's string is printed to standard output. Otherwise the help system is
 * chosen from MachineInfo.properties, defaulting to the class name, and MachineInfoFrame is shown.
 */
package com.jalratro.workbench.desktop;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.client.ClientInformation;
import com.jalratro.workbench.clientutil.HelpManager;

import java.io.InputStream;
import java.util.Properties;

public class MachineInfo {
  public static void main(String[] args) {
    try {
      boolean isConsoleMode = false;

      if (args != null) {
        for (int i = 0; i < args.length; ++i) {
          // Splitting on "=": "MODE=console" selects console mode, and so does "mode=console=x",
          // since piece 1 is still "console"; "mode=Console" and a bare "mode" do not.
          final String[] parameter = args[i].split("=");

          if (parameter.length >= 2) {
            if (parameter[0].equalsIgnoreCase("mode")) {
              if (parameter[1].equals("console")) {
                isConsoleMode = true;
                break;
              }
            }
          }
        }
      }

      if (isConsoleMode) {
        // The label caption is joined directly to the machine string, with no separator added.
        System.out.println(DataModel.getDefault().getLabel(
            "SYS_MACHINE.MACH_STR") + ClientInformation.getMachineString());
      } else {
        Properties properties = new Properties();
        InputStream inputStream = ResourceLocater
            .loadStream(MachineInfo.class.getSimpleName() + ".properties");

        if (inputStream != null) {
          properties.load(inputStream);
          inputStream.close();
        }

        String helpSystem = properties.getProperty("help_system");

        if ( (helpSystem == null) || (helpSystem.length() == 0)) {
          helpSystem = MachineInfo.class.getSimpleName();
        }

        HelpManager.load(helpSystem);

        new MachineInfoFrame().setVisible(true);
      }
    } catch (Exception ex) {
      // Failures in either mode are only printed.
      ex.printStackTrace();
    }
  }
}
