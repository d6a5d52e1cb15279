/*
 * Codes for an on/off setting; OFF shares "F" with BoolStr.FALSE.
 */
package com.jalratro.workbench.types;

public class Switch {
  public static final String ID_STRING = "SWITCH";

  public static final String ON = "O";

  public static final String OFF = "F";
}
