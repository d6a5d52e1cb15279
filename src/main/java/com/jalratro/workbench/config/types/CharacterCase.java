/*
 * Pairs CHAR_CASE with three one-letter codes, N, U and L, for normal, upper and lower case. Other
 * types use U for user or unit, so a code means something only together with its type.
 */
package com.jalratro.workbench.config.types;

public interface CharacterCase {
	public static final String ID_STRING = "CHAR_CASE";	
	public static final String NORMAL = "N";
	public static final String UPPER = "U";
	public static final String LOWER = "L";
}
