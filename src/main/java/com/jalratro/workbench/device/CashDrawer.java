/*
 * Contract for cash drawers that are configured from properties and whose open call returns a
 * boolean.
 */
package com.jalratro.workbench.device;

import java.util.Properties;

/**
 * Cash drawer interface.
 *
 */

public interface CashDrawer {
  void loadProperties(Properties p);

  String getId();

  String getName();

  boolean open();
}
