/*
 * Shared separator characters and reserved ids: BigDecimal ids for global, unknown, HQ and SA, and
 * string markers for global, unknown and current unit.
 */
package com.jalratro.workbench.types;

import java.math.BigDecimal;

public interface Global {
  public static final char SEPARATOR_HIERARCHY = '|';

  public static final char SEPARATOR_ELEMENT = ';';

  public static final BigDecimal GLOBAL_ID = BigDecimal.ZERO;

  public static final BigDecimal UNKNOWN_ID = new BigDecimal(-1);

  /**
   * HQ_ID and SA_ID both equal one, so comparing them cannot tell them apart.
   */
  public static final BigDecimal HQ_ID = BigDecimal.ONE;

  public static final BigDecimal SA_ID = BigDecimal.ONE;

  /**
   * "*" serves as global id, current unit code and current unit number alike.
   */
  public static final String GLOBAL_STRING_ID = "*";

  public static final String UNKNOWN_STRING_ID = "#";

  public static final String CURRENT_UNIT_CODE = "*";

  public static final String CURRENT_UNIT_NUMBER = "*";

}
