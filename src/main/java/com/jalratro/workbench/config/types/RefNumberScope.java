/*
 * Pairs REF_NUM_SCP with two scopes, G for global and U for unit.
 */
package com.jalratro.workbench.config.types;

public interface RefNumberScope {
	public static final String ID_STRING = "REF_NUM_SCP";
	
	public static final String GLOBAL = "G";
	public static final String UNIT = "U";
}
