/*
 * Pairs the identifier ATP_TYPE with two one-letter codes, S for system and U for user.
 */
package com.jalratro.workbench.config.types;

public interface AnalysisTempletType {
	public static final String ID_STRING = "ATP_TYPE";
	
	public static final String SYSTEM = "S";
	public static final String USER = "U";
}
