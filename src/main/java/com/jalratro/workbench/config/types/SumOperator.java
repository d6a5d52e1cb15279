/*
 * Pairs SUM_OPR with six three-letter operator codes. COUNT is CNT while ROW_COUNT is RWC, so the
 * two stay distinct.
 */
package com.jalratro.workbench.config.types;

public interface SumOperator {
	public static final String ID_STRING = "SUM_OPR";
	
	public static final String SUM = "SUM";
	public static final String AVERAGE = "AVG";
	public static final String COUNT = "CNT";
	public static final String MAXIMAL = "MAX";
	public static final String MINIMAL = "MIN";
	public static final String ROW_COUNT = "RWC";
}
