/*
 * Holds the gender code values, with ID_STRING naming the code domain they belong to.
 */
package com.jalratro.workbench.document.types;

public interface Gender {
  public static final String ID_STRING = "GENDER";

  public static final String MALE = "M";

  public static final String FEMALE = "F";

  public static final String UNKNOWN = "U";

}
