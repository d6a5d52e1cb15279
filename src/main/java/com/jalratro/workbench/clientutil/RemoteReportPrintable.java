/*
 * Contract for sending a report to a named printer, together with the constants for the report
 * type argument.
 */
package com.jalratro.workbench.clientutil;

import java.util.HashMap;

public interface RemoteReportPrintable {
  /**
   * Type values passed as print's type argument.
   */
  public static final String REPORT_TYPE_KEY = "KEY";

  public static final String REPORT_TYPE_DATA = "DATA";

  /**
   * Failures are reported by throwing.
   */
  public void print(String printer, String type, HashMap<String, Object> impDriverConfig,
                    Object data) throws Exception;
}
