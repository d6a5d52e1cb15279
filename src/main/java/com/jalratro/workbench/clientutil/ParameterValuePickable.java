/*
 * Contract for letting the user choose values of a parameter type in a dialog under a parent
 * component.
 */
package com.jalratro.workbench.clientutil;

import com.jalratro.econnect.dataformat.VariantHolder;

import java.awt.Component;
import java.util.HashMap;

public interface ParameterValuePickable {
  /**
   * Returns whether a choice was made and places the choice in pickedValue, shaped by
   * multiSelected.
   */
  public boolean pick(Component parentComponent, String typeDesc,
                      HashMap<String, String> options,
                      boolean multiSelected, VariantHolder<Object> pickedValue);
}
