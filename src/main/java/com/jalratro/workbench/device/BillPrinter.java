/*
 * Contract for printers that are configured from properties and print from an XML input stream.
 */
package com.jalratro.workbench.device;

import java.io.InputStream;
import java.util.Properties;

public interface BillPrinter {
  void loadProperties(Properties p);

  String getId();

  String getName();

  void printXml(InputStream inputStream);
}
