package com.jalratro.workbench.document.types;

/**
 * Holds personnel status codes. UnitStatus uses the same letters, so a bare code is read through
 * its ID_STRING domain.
 */
public interface PersonnelStatus {
  public static final String ID_STRING = "PRSNL_STATUS";

  public static final String ACTIVE = "A";

  public static final String INACTIVE = "I";

  public static final String DELETED = "D";

}
