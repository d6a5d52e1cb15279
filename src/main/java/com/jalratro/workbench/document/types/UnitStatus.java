package com.jalratro.workbench.document.types;

/**
 * Holds unit status codes. These are the same letters PersonnelStatus uses, so the ID_STRING tells
 * the two domains apart.
 */
public interface UnitStatus {
  public static final String ID_STRING = "UNIT_STATUS";

  public static final String ACTIVE = "A";

  public static final String INACTIVE = "I";

  public static final String DELETED = "D";

}
