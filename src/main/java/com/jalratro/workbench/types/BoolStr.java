/*
 * Converts between booleans and the codes T and F, and gives a localized word for each value from
 * the package's Res bundle.
 */
package com.jalratro.workbench.types;

import java.util.ResourceBundle;

public class BoolStr {
  public static final String ID_STRING = "BOOLEAN";

  public static final String TRUE = "T";

  public static final String FALSE = "F";

  private static ResourceBundle bundle = ResourceBundle
      .getBundle(BoolStr.class.getPackage().getName() + ".Res");

  public static boolean getBoolean(String s) {
    // Case-insensitive: "t" and "T" give true; null and every other string give false.
    if (s != null && s.equalsIgnoreCase(TRUE))
      return true;
    else
      return false;
  }

  public static String getString(boolean b) {
    return b ? TRUE : FALSE;
  }

  public static String getDescription(boolean b) {
    if (b)
      return bundle.getString("MSG_TRUE");
    else
      return bundle.getString("MSG_FALSE");
  }
}
