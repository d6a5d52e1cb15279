/*
 * Builds a BillPrinter from a configuration resource named after the printer id plus .bpt. The
 * properties are loaded, and id is set to the requested printer id. The class named by the class
 * key is created by reflection and then receives the properties through loadProperties. A missing
 * resource raises an exception whose message comes from the package's Res bundle.
 */
package com.jalratro.workbench.device;

import com.jalratro.econnect.util.ResourceLocater;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Bill printer factory class.
 *
 */

public class BillPrinterFactory {
  /**
   * Every Throwable leaves as an Exception; one that is not an Exception keeps only its message.
   */
  public static BillPrinter getDevice(String printerId) throws Exception {
    try {
      Properties properties = new Properties();
      InputStream inputStream = null;

      inputStream = ResourceLocater.loadStream(new StringBuilder(String
          .valueOf(printerId)).append(BPT_FILE_EXT).toString());
      if (inputStream != null) {
        properties.load(inputStream);
        inputStream.close();
      } else
        throw new Exception(MessageFormat.format(messages
            .getString("MSG_BILL_PRINTER_CONFIGURATION_NOT_FOUND"),
            new Object[] { printerId }));

      // Overrides any id in the file, so loadProperties sees the id the printer was requested
      // with.
      properties.put("id", printerId);

      // The class must implement BillPrinter and have a public no-argument constructor.
      BillPrinter billPrinter = (BillPrinter) Class.forName(
          properties.getProperty("class")).newInstance();

      billPrinter.loadProperties(properties);
      return billPrinter;
    } catch (Throwable e) {
      if (e instanceof Exception)
        throw (Exception) e;
      else
        throw new Exception(e.getMessage());
    }
  }

  private static final String BPT_FILE_EXT = ".bpt";

  // Resources

  private static ResourceBundle messages = ResourceBundle
      .getBundle(new StringBuilder(String.valueOf(BillPrinterFactory.class
          .getPackage().getName())).append(".Res").toString());
}
