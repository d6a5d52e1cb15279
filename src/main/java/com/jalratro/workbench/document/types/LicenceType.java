package com.jalratro.workbench.document.types;

/**
 * Holds only the ID_STRING that names the licence type code domain.
 */
public interface LicenceType {
  public static final String ID_STRING = "LIC_TYPE";

}
