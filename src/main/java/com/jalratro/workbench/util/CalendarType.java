/*
 * Constants naming a calendar-type attribute and its solar and lunar codes.
 */
package com.jalratro.workbench.util;

public interface CalendarType {
  
  String ID_STRING = "CAL_TYPE";
  
  String SOLAR = "SL";
  
  String LUNAR = "LR";
}
