/*
 * Pairs REL_TYPE with relation codes I, O, L and R for inner, outer, left and right.
 */
package com.jalratro.workbench.config.types;

public interface RelationType {
	public static final String ID_STRING = "REL_TYPE";
	
	public static final String INNER = "I";
	public static final String OUTER = "O";
	public static final String LEFT = "L";
	public static final String RIGHT = "R";
}
