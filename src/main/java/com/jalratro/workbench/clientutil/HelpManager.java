/*
 * Holds the process-wide help driver. The load method builds a driver from a .hps properties file
 * whose class property names the driver class, and getDefault hands that driver out. When none was
 * loaded, getDefault installs one that does nothing. Load errors are printed and leave the current
 * driver in place.
 */
package com.jalratro.workbench.clientutil;

import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;

import java.awt.Component;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

public class HelpManager {
  private static HelpDriver helpDriver = null;

  private static ResourceBundle bundle = ResourceBundle
      .getBundle(HelpManager.class.getPackage().getName() + ".Res");//$NON-NLS-1$

  public static void load(String hps) {
    try {
      helpDriver = getHelpSystem(hps);
    } catch (Exception e) {
      System.out.println(ExceptionFormat.format(e));
    }
  }

  public static HelpDriver getDefault() {
    if (helpDriver == null) {
      // The no-op driver is cached, so callers can register help keys and show topics with no help
      // system loaded. A later successful load replaces it.
      helpDriver = new HelpDriver() {
        public void loadProperties(Properties properties) {

        }

        public void registerHelpKey(Component component, String helpTopic) {

        }

        public void showTopic(String topic) {

        }

        public void showTopTopic() {

        }
      };
    }

    return helpDriver;
  }

  /**
   * load the standard help system driver from specified *.hps file
   * 
   * @param hps
   *          Standard help system configuration file
   * @return standard help system driver instance
   */
  public static HelpDriver getHelpSystem(String hps) throws Exception {
    try {

      Properties properties = new Properties();
      InputStream inputStream = ResourceLocater.loadStream(hps + ".hps");//$NON-NLS-1$
      if (inputStream == null)
        throw new Exception(MessageFormat.format(bundle
            .getString("MSG_HELP_SYSTEM_CONFIGURATION_NOT_FOUND"), hps));//$NON-NLS-1$
      properties.load(inputStream);
      inputStream.close();

      // The name entry lets drivers locate related files; HtmlHelpDriver derives its default map
      // file from it as the name plus ".hmm".
      properties.setProperty("name", hps);//$NON-NLS-1$

      HelpDriver driver = null;
      Class<?> cls = Class.forName(properties.getProperty("class"));//$NON-NLS-1$
      driver = (HelpDriver) cls.newInstance();
      driver.loadProperties(properties);

      return driver;
    } catch (Throwable e) {
      if (e instanceof Exception)
        throw (Exception) e;
      throw new Exception(e.getMessage());
    }
  }
}
