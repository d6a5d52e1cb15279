/*
 * Pairs ENT_TYPE with one-letter codes T, M and S for table, model and SQL entities.
 */
package com.jalratro.workbench.config.types;

public interface EntityType {
	public static final String ID_STRING = "ENT_TYPE";
	
	public static final String TABLE = "T";
	public static final String MODEL = "M";
	public static final String SQL = "S";

}
