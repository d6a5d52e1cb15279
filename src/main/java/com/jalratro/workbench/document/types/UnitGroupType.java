package com.jalratro.workbench.document.types;

/**
 * Holds only the ID_STRING that names the unit group type domain.
 */
public interface UnitGroupType {
  public static final String ID_STRING = "UG_TYPE";

}
