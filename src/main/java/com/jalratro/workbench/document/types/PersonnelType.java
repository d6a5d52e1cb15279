package com.jalratro.workbench.document.types;

/**
 * Holds the personnel type domain name and a single USER code.
 */
public interface PersonnelType {
  public static final String ID_STRING = "PRSNL_TYPE";

  public static final String USER = "US";

}
