/*
 * Holds only the template type column name; no codes are defined.
 */
package com.jalratro.workbench.message.types;

public interface MessageTemplateType
{
  public final static String ID_STRING = "MTP_TYPE"; 
}
