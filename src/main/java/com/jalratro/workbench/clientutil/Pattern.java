/*
 * Holds the default-locale date, time and timestamp patterns, read once when the class loads.
 */
package com.jalratro.workbench.clientutil;

import java.text.SimpleDateFormat;

public class Pattern {
  /**
   * The cast relies on the default DateFormat instance being a SimpleDateFormat. Later changes to
   * the default locale do not update these fields.
   */
  public static String DATE = ( (SimpleDateFormat) SimpleDateFormat.
                                     getDateInstance()).toPattern();
  public static String TIME = ( (SimpleDateFormat) SimpleDateFormat.
                                     getTimeInstance()).toPattern();
  public static String TIMESTAMP = ( (SimpleDateFormat) SimpleDateFormat.
                                          getDateTimeInstance()).toPattern();

  public Pattern() {
  }
}
