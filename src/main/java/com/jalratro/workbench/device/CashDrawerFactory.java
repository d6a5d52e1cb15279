/*
 * Builds a CashDrawer from a configuration resource named after the drawer id plus .cdw. The
 * properties are loaded, and id is set to the requested drawer id. The class named by the class
 * key is created by reflection and configured through loadProperties. A missing resource raises an
 * exception whose message comes from the package's Res bundle, with the id filled in.
 */
package com.jalratro.workbench.device;

import com.jalratro.econnect.util.ResourceLocater;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Cash drawer factory class.
 *
 */

public class CashDrawerFactory {
  /**
   * Failures of every kind, including reflection and cast errors, reach the caller as an
   * Exception.
   */
  public static CashDrawer getDevice(String drawerId) throws Exception {
    try {
      Properties properties = new Properties();
      InputStream inputStream = null;

      inputStream = ResourceLocater.loadStream(new StringBuilder(String
          .valueOf(drawerId)).append(CDW_FILE_EXT).toString());
      if (inputStream != null) {
        properties.load(inputStream);
        inputStream.close();
      } else
        throw new Exception(MessageFormat.format(messages
            .getString("MSG_CASH_DRAWER_CONFIGURATION_NOT_FOUND"),
            new Object[] { drawerId }));

      // Replaces any id from the file with the requested drawer id before loadProperties sees it.
      properties.put("id", drawerId);

      // The class must implement CashDrawer and have a public no-argument constructor.
      CashDrawer cashDrawer = (CashDrawer) Class
          .forName(properties.getProperty("class")).newInstance();

      cashDrawer.loadProperties(properties);
      return cashDrawer;
    } catch (Throwable e) {
      if (e instanceof Exception)
        throw (Exception) e;
      else
        throw new Exception(e.getMessage());
    }
  }

  private static final String CDW_FILE_EXT = ".cdw";

  // Resources

  private static ResourceBundle messages = ResourceBundle
      .getBundle(new StringBuilder(String.valueOf(CashDrawerFactory.class
          .getPackage().getName())).append(".Res").toString());
}
