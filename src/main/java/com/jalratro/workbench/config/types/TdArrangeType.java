/*
 * Pairs TD_ARG_TYPE with two arrangement codes, C for by column and V for by value.
 */
package com.jalratro.workbench.config.types;

public interface TdArrangeType {
	public static final String ID_STRING = "TD_ARG_TYPE";
	
	public static final String BY_COLUMN = "C";
	public static final String BY_VALUE = "V";	
}
