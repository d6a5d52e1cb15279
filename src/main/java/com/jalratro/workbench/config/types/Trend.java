/*
 * Pairs TREND with A for ascending and D for descending.
 */
package com.jalratro.workbench.config.types;

public interface Trend {
	public static final String ID_STRING = "TREND";
	
	public static final String ASCENDING = "A";
	public static final String DESCENDING = "D";
}
