/*
 * Column name and single-letter codes for system-sent versus user-sent messages.
 */
package com.jalratro.workbench.message.types;

public interface MessageSource
{
  public final static String ID_STRING = "MSG_SRC"; 
  public final static String SYSTEM = "S"; 
  public final static String USER = "U"; 
}
