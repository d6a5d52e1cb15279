/*
 * Pairs FLD_KIND with two codes: NORMAL is stored as S, not N, and CALCULATE as C.
 */
package com.jalratro.workbench.config.types;

public interface FieldKind {
	public static final String ID_STRING = "FLD_KIND";
	public static final String NORMAL = "S";
	
	public static final String CALCULATE = "C";
}
