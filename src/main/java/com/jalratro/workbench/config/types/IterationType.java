/*
 * Pairs ITR_TYPE with one-letter codes E, A and O for ENUM, AND and OR iteration.
 */
package com.jalratro.workbench.config.types;

public interface IterationType {
	public static final String ID_STRING = "ITR_TYPE";
	
	public static final String ENUM = "E";
	public static final String AND = "A";
	public static final String OR = "O";
}
