/*
 * Contract for building a Report from data and driver settings.
 */
package com.jalratro.workbench.clientutil;

import java.util.HashMap;

public interface ReportBuildable {
  public Report build(Object data, HashMap<String, Object> impDriverConfig) throws Exception;
}
