/*
 * Contract for turning a list name into an array of values.
 */
package com.jalratro.workbench.clientutil;

public interface ParameterValueListable {
  public Object[] get(String name);
}
