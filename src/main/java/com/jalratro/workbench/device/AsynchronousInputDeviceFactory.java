/*
 * Builds an AsynchronousInputDevice from a configuration resource named after the device id plus
 * .aip. The properties are loaded, and the id key is set to the requested id. The class named by
 * the class key is created by reflection and then receives the properties through loadProperties.
 * A missing resource raises an exception whose message comes from the package's Res bundle, with
 * the id filled in.
 */
package com.jalratro.workbench.device;

import com.jalratro.econnect.util.ResourceLocater;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Asynchronous input device factory class.
 *
 */

public class AsynchronousInputDeviceFactory {
  /**
   * Any Throwable, including class loading and cast errors, is rethrown as an Exception; one that
   * is not an Exception keeps only its message.
   */
  public static AsynchronousInputDevice getDevice(String deviceId)
      throws Exception {
    try {
      Properties properties = new Properties();
      InputStream inputStream = null;

      inputStream = ResourceLocater.loadStream(
          new StringBuilder(String.valueOf(deviceId)).append(AIP_FILE_EXT)
              .toString());
      if (inputStream != null) {
        properties.load(inputStream);
        inputStream.close();
      } else
        throw new Exception(MessageFormat.format(messages
            .getString("MSG_ASYNCHRONOUS_INPUT_DEVICE_CONFIGURATION_NOT_FOUND"),
            new Object[] { deviceId }));

      // Setting id here lets loadProperties see the requested id even when the file has its own id
      // entry.
      properties.put("id", deviceId);

      // The named class needs a public no-argument constructor and must implement
      // AsynchronousInputDevice; without a class key, Class.forName receives null and throws.
      AsynchronousInputDevice asynchronousInputDevice = (AsynchronousInputDevice) Class
          .forName(properties.getProperty("class")).newInstance();

      asynchronousInputDevice.loadProperties(properties);
      return asynchronousInputDevice;
    } catch (Throwable e) {
      if (e instanceof Exception)
        throw (Exception) e;
      else
        throw new Exception(e.getMessage());
    }
  }

  private static final String AIP_FILE_EXT = ".aip";

  // Resources

  private static ResourceBundle messages = ResourceBundle
      .getBundle(new StringBuilder(String
          .valueOf(AsynchronousInputDeviceFactory.class.getPackage().getName()))
          .append(".Res").toString());
}
