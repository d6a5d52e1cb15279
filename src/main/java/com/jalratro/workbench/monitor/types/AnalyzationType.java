/*
 * String constants for the analyzation type column key and its two type codes.
 */
package com.jalratro.workbench.monitor.types;

public interface AnalyzationType {
    public final static String ID_STRING = "ALZ_TYPE";

    public final static String CUTE_REPORT = "CRP";
    public final static String ALALYSIS_MODEL = "ALM";
}
