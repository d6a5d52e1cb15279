/*
 * Pairs PARM_DFLT_SRC with codes C, V and P, naming a constant, a variable or another parameter as
 * where a default comes from.
 */
package com.jalratro.workbench.config.types;

public interface ParameterDefaultSource {
	public static final String ID_STRING = "PARM_DFLT_SRC";

	public static final String CONSTANT = "C";
	public static final String VARIABLE = "V";
	public static final String PARAMETER = "P";
}
