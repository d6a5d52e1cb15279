/*
 * Pairs CHT_TYPE with six chart codes, each spelled out in full capitals rather than cut to one
 * letter.
 */
package com.jalratro.workbench.config.types;

public interface ChartType {
	public static final String ID_STRING = "CHT_TYPE";
	public static final String PIE = "PIE";
	public static final String BAR = "BAR";
	public static final String AREA = "AREA";
	public static final String LINE = "LINE";
	public static final String POINT = "POINT";
	public static final String METER = "METER";
}
