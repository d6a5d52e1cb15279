/*
 * Builds a configured MagcardRW from the resource named after the device id with the suffix .mrw.
 */
package com.jalratro.workbench.device;

import com.jalratro.econnect.util.ResourceLocater;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

public class MagcardRWFactory {
  private static ResourceBundle messages = ResourceBundle.getBundle(
      MagcardRWFactory.class.getPackage().getName() + ".Res");

  /**
   * Loads the properties, adds the id, creates the class named by the class property through its
   * no-argument constructor, and calls loadProperties on it. A missing resource throws an
   * Exception with a message from the package's Res bundle.
   */
  public static MagcardRW getDevice(String deviceId) throws Exception {
    try {
      Properties properties = new Properties();
      InputStream in = ResourceLocater.loadStream(deviceId + ".mrw");
      if (in == null) {
        throw new Exception(MessageFormat.format(
            messages.getString("MSG_MAGCARD_RW_CONFIGURATION_NOT_FOUND"),
            deviceId));
      }
      properties.load(in);
      in.close();
      properties.put("id", deviceId);
      MagcardRW magcardRW =
          (MagcardRW) Class.forName(properties.getProperty("class")).
          newInstance();
      magcardRW.loadProperties(properties);
      return magcardRW;
    }
    catch (Throwable ex) {
      // Errors and other throwables that are not Exceptions are rethrown as a plain Exception
      // carrying only their message.
      if (ex instanceof Exception) {
        throw (Exception) ex;
      }
      else {
        throw new Exception(ex.getMessage());
      }
    }
  }
}
