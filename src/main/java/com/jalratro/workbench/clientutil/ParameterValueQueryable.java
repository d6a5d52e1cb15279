/*
 * Contract for deriving a value from a row, given the source column spec.
 */
package com.jalratro.workbench.clientutil;

import com.borland.dx.dataset.ReadRow;

public interface ParameterValueQueryable {
  public Object query(ReadRow row, String sourceColumn);
}
