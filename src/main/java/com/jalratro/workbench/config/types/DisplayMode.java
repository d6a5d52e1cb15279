/*
 * Pairs DSP_MODE with three two-letter codes, TB, MD and CT, for table, multi-dimension and chart
 * display.
 */
package com.jalratro.workbench.config.types;

public interface DisplayMode {
	public static final String ID_STRING = "DSP_MODE";

	public static final String TABLE = "TB";
	public static final String MULTI_DIMENSION_ANALYSIS = "MD";
	public static final String CHART_ANALYSIS = "CT";
	
	
}
