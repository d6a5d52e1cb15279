/*
 * Column name and single-letter codes for message scope; listing binds GLOBAL.
 */
package com.jalratro.workbench.message.types;

public interface MessageScope
{
  public final static String ID_STRING = "MSG_SCP"; 
  public final static String GLOBAL = "G"; 
  public final static String UNIT = "U"; 
}
